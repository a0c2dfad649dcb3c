/*
 * Animates a sprite from per-state image arrays and moves it on a grid of cells in fixed-point
 * coordinates. Image arrays are kept in a Hashtable keyed by state. playSteps starts a step
 * sequence, each draw starts the next step once the previous animation stops, and onSequenceEnd
 * fires as the last step starts. Movement runs moveWithDirection, then chooseDirection, then
 * moveToward. moveToward changes heading only at rest or on a cell boundary and stops at
 * boundaries, carrying the rest of the distance in offsetX and offsetY.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Directions are indexed 0 = up, 1 = down, 2 = left, 3 = right, 4 = none.
 * Positions are fixed point values with 12 fractional bits.
 */
public class TileSprite
  extends AnimatedSprite
{
  /** Direction after a clockwise turn, indexed by direction. */
  public static final int[] turnCw = {3, 2, 0, 1, 4};
  /** Direction after a counter-clockwise turn, indexed by direction. */
  public static final int[] turnCcw = {2, 3, 1, 0, 4};
  /** Vertical cell step, indexed by direction. */
  public static final int[] dy = {-1, +1, 0, 0, 0};
  /** Horizontal cell step, indexed by direction. */
  public static final int[] dx = {0, 0, -1, +1, 0};
  /**
   * Direction for a step, indexed [dy + 1][dx + 1]: [0][1] is up 0, [1][0] left 2, [1][2] right 3,
   * [2][1] down 1, and the others none 4.
   */
  public static final int[][] turnTable = 
  {
    {
      4, 0, 4
    }
    , {
        2, 4, 3
      }
    , {
        4, 1, 4
    }
  }
  ;
  protected Hashtable images = new Hashtable();
  /** 
   * Horizontal offset of the bounding rectangle with respect to the sprite's
   * origin.
   */
  protected int boundX;
  /** 
   * Vertical offset of the bounding rectangle with respect to the sprite's
   * origin.
   */
  protected int boundY;
  protected int boundW;
  protected int boundH;
  protected int width;
  protected int height;
  /**
   * MIN_VALUE, so the first showImage call always loads frames.
   */
  protected int currentImageKey = Integer.MIN_VALUE;
  protected int state;
  /**
   * Current sequence of {frame rate or -1, image state} rows; null when none is running.
   */
  protected int[][] steps;
  protected int direction = 4;
  protected int lastDirection = 4;
  /**
   * Distance still owed after a move stopped at a cell boundary, in fixed point.
   */
  protected int offsetX;
  protected int offsetY;
  protected int stepIndex;

  public TileSprite(TileSheet sheet, int[][] inSequences) 
  {
    this.width = sheet.tileWidth;
    this.height = sheet.tileHeight;
    loadImages(sheet, inSequences);
    setBounds(0, 0, width, height);
  }

  /**
   * images and frames are shared by reference with other; steps, direction and offsets keep their
   * defaults.
   */
  public TileSprite(TileSprite other) 
  {
    images = other.images;
    setBounds(other.boundX, other.boundY, other.boundW, other.boundH);
    posX = other.posX;
    posY = other.posY;
    frames = other.frames;
    playing = other.playing;
    width = other.width;
    height = other.height;
  }

  public void setBounds(int x, int y, int width, int height) 
  {
    this.boundX = x;
    this.boundY = y;
    this.boundW = width;
    this.boundH = height;
  }

  public void setInset(int by) 
  {
    // For example, a 16 by 16 sprite with by 2 gets bounds (2, 2, 12, 12).
    setBounds(by, by, width - by * 2, height - by * 2);
  }

  public boolean collidesWith(TileSprite other) 
  {
    // Strict comparisons: boxes that only share an edge do not collide.
    if (((other.posX >> 12) + other.boundX + other.boundW > (posX >> 12) + boundX) && ((other.posY >> 12) + other.boundY + other.boundH > (posY >> 12) + boundY) && ((other.posX >> 12) + other.boundX < (posX >> 12) + boundX + boundW) && ((other.posY >> 12) + other.boundY < (posY >> 12) + boundY + boundH)) 
    {
      return true;
    }
    return false;
  }

  public void loadImages(TileSheet sheet, int[][] sequences) 
  {
    for (int i = 0; i < sequences.length; i++) 
    {
      int state = sequences[i][0];
      Image[] images = sheet.getTiles(sequences[i][1], sequences[i][2]);
      // A repeated state replaces the earlier array, since Hashtable.put overwrites.
      this.images.put(new Integer(state), images);
    }
  }

  public void resetOffset() 
  {
    offsetX = 0;
    offsetY = 0;
  }

  public static int directionOf(DirectionFlags flags) 
  {
    // Up wins over down, down over left, and left over right; no flag gives 4.
    int direction = 4;
    if (flags.up) 
    {
      direction = 0;
    }
    else if (flags.down) 
    {
      direction = 1;
    }
    else if (flags.left) 
    {
      direction = 2;
    }
    else if (flags.right) 
    {
      direction = 3;
    }
    return direction;
  }

  public static int chooseDirection(DirectionFlags flags, int direction, boolean clearDirection) 
  {
    if (clearDirection) 
    {
      direction = 4;
    }
    // Off a cell, only a same-axis flag may change heading: when moving left, up is ignored, but
    // right reverses to 3.
    if (direction == 4) 
    {
      direction = directionOf(flags);
    }
    else if (flags.up && direction != 2 && direction != 3) 
    {
      direction = 0;
    }
    else if (flags.down && direction != 2 && direction != 3) 
    {
      direction = 1;
    }
    else if (flags.left && direction != 0 && direction != 1) 
    {
      direction = 2;
    }
    else if (flags.right && direction != 0 && direction != 1) 
    {
      direction = 3;
    }
    return direction;
  }

  public boolean moveWithDirection(DirectionFlags flags, int stepX, int stepY, int newOffsetX, int newOffsetY) 
  {
    boolean clearDirection = false;
    CellPos cell = new CellPos(posX >> 12, posY >> 12);
    // Aligned when the whole-unit position is a multiple of the cell size on both axes.
    clearDirection = cell.x % stepX == 0 && cell.y % stepY == 0;
    int newDirection = chooseDirection(flags, direction, clearDirection);
    return moveToward(newDirection, stepX, stepY, newOffsetX, newOffsetY);
  }

  /**
   * A new dir may not take effect immediately, because sprites must move in
   * fixed directions inside cells, and only change direction while at rest or
   * aligned to a cell.
   */
  public boolean moveToward(int dir, int stepX, int stepY, int dx2, int dy2) 
  {
    final CellPos cell = new CellPos(posX >> 12, posY >> 12);
    final int tx0 = cell.x / stepX;
    final int ty0 = cell.y / stepY;
    boolean atCell = cell.x % stepX == 0 && cell.y % stepY == 0;
    boolean moved = offsetX != 0 || offsetY != 0;
    int dx1 = offsetX;
    int dy1 = offsetY;
    // Heading and distance change only when nothing is owed or the sprite is aligned; otherwise
    // the owed offset keeps moving it the old way.
    if (!moved || atCell) 
    {
      direction = dir;
      if (direction != 4) 
      {
        lastDirection = direction;
      }
      dx1 = dx2;
      dy1 = dy2;
    }
    int stepX2 = dx[direction];
    int stepY2 = dy[direction];
    final FixedPos target = new FixedPos(posX + stepX2 * dx1, posY + stepY2 * dy1);
    CellPos targetCell = toCell(target);
    // Floor division, since / truncates toward zero: with stepX 16, x = -1 gives (-1 - 16 + 1) /
    // 16 = -1, not 0.
    int lax = targetCell.x < 0 ? (targetCell.x - stepX + 1) / stepX : targetCell.x / stepX;
    int lay = targetCell.y < 0 ? (targetCell.y - stepY + 1) / stepY : targetCell.y / stepY;
    boolean newCell = lax != tx0 || lay != ty0;
    if (newCell) 
    {
      int modX = 0;
      int modY = 0;
      final int width1 = stepX << 12;
      final int height1 = stepY << 12;
      // Leaving an aligned spot, the step is clamped to one cell, stepX << 12. With stepX 16 and
      // dx1 70000, it moves 65536, owes 4464 and returns true.
      if (atCell) 
      {
        boolean done = false;
        if (dx1 > width1) 
        {
          dx1 = width1;
          done = true;
        }
        if (dy1 > height1) 
        {
          dy1 = height1;
          done = true;
        }
        offsetX = Math.abs((dx2 - dx1) * stepX2);
        offsetY = Math.abs((dy2 - dy1) * stepY2);
        posX += dx1 * stepX2;
        posY += dy1 * stepY2;
        // An unclamped step fits, so nothing is owed and the result is false.
        if (!done) 
        {
          resetOffset();
        }
        return done;
      }
      else if (direction == 0 || direction == 2) 
      {
        // Up or left stops at the current cell's origin; * binds before <<, so this is (tx0 *
        // stepX) << 12.
        modX = (tx0 * stepX << 12) - posX;
        modY = (ty0 * stepY << 12) - posY;
      }
      else if (direction != 4) 
      {
        modX = ((tx0 + stepX2) * stepX << 12) - posX;
        modY = ((ty0 + stepY2) * stepY << 12) - posY;
      }
      modX = Math.abs(modX);
      modY = Math.abs(modY);
      // The part past the boundary is owed for a later call.
      offsetX = Math.abs((dx1 - modX) * stepX2);
      offsetY = Math.abs((dy1 - modY) * stepY2);
      posX += modX * stepX2;
      posY += modY * stepY2;
      return true;
    }
    else 
    {
      // Same cell: take the whole step and clear what was owed.
      posX = target.x;
      posY = target.y;
      resetOffset();
    }
    return false;
  }

  public boolean hasMoreSteps() 
  {
    if (steps != null && stepIndex < steps.length) 
    {
      return true;
    }
    return false;
  }

  protected void runStep() 
  {
    if (hasMoreSteps()) 
    {
      final int type = steps[stepIndex][0];
      final int state = steps[stepIndex][1];
      if (type == -1) 
      {
        showImage(state);
        restartOnce();
      }
      else 
      {
        setImageAndStep(state, type);
      }
      stepIndex++;
      if (stepIndex >= steps.length) 
      {
        // steps is cleared before the callback, so a handler that calls playSteps keeps its new
        // sequence.
        int[][] lsteps = steps;
        steps = null;
        onSequenceEnd(lsteps);
      }
    }
  }

  public void playSteps(int[][] steps2) 
  {
    steps = steps2;
    stepIndex = 0;
    // Only the first step starts here; draw starts the rest.
    runStep();
  }

  public Image[] getImages(int state) 
  {
    return (Image[])images.get(new Integer(state));
  }

  public boolean showImage(int state) 
  {
    // The same state returns false without calling setFrames.
    if (state == currentImageKey) 
    {
      return false;
    }
    Image[] frames = getImages(state);
    currentImageKey = state;
    setFrames(frames);
    return true;
  }

  public void setImageAndState(int state, int frameRate) 
  {
    showImage(state);
    playLoop(frameRate);
  }

  public void setImageAndStep(int state, int frameRate) 
  {
    showImage(state);
    playOnce(frameRate);
  }

  public void draw(Graphics g) 
  {
    super.draw(g);
    // When the previous step's animation has stopped, the next step starts and is drawn in the
    // same call.
    if (hasMoreSteps() && !playing) 
    {
      runStep();
      super.draw(g);
    }
  }

  public void onSequenceEnd(int[][] steps2) 
  {
  }

  public static CellPos toCell(FixedPos pos) 
  {
    // >> 12 drops the fraction bits and rounds toward negative infinity, so -1 gives -1.
    return new CellPos(pos.x >> 12, pos.y >> 12);
  }

  public static boolean sameCell(CellPos first, CellPos second) 
  {
    if (first.x == second.x && first.y == second.y) 
    {
      return true;
    }
    return false;
  }
}
