/**
 * A position in whole units: pixels in TileSprite, board cells in Main.
 */
public class CellPos
{
  public int x;
  public int y;

  /**
   * Fields are public and mutable, so every holder of a shared CellPos sees a change to it.
   */
  public CellPos(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
}
