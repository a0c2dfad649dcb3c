/**
 * Heading request from a mover: four direction flags, a blocked flag and a frame count; copyFrom
 * copies all six.
 */
public class DirectionFlags
{
  public boolean left;
  public boolean right;
  public boolean up;
  public boolean down;
  public boolean blocked;
  public int frameCount;

  public void copyFrom(DirectionFlags m)
  {
    left = m.left;
    right = m.right;
    up = m.up;
    down = m.down;
    blocked = m.blocked;
    frameCount = m.frameCount;
  }
}
