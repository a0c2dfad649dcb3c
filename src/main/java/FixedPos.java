/**
 * A position in 20.12 fixed point; TileSprite.toCell turns it into a CellPos.
 */
public class FixedPos
{
  public int x;
  public int y;

  /**
   * Both values carry 12 fraction bits, so 4096 is one pixel and 6144 is one and a half.
   */
  public FixedPos(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
}
