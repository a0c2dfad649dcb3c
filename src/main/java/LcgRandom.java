/**
 * Same seed step as Chaser.nextRandom, but on a separate static seed that every constructor call
 * resets from the clock.
 */
public class LcgRandom
{
  public static int seed;

  public LcgRandom()
  {
    seed = (int)System.currentTimeMillis();
  }

  public static int nextRandom()
  {
    final int ma = 171;
    final int mc = 30269;
    seed = (seed * ma) % mc + 1;
    return seed & 0x7FFFFFFF;
  }
}
