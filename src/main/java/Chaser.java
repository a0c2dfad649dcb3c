/**
 * Moves a board chaser: the idle and alert animations run in turn, then chase mode starts, and
 * nextDirections picks a heading whenever the chaser is on a cell. nextDirections reads game.board
 * around that cell and re-plans away from plain corridors or on a random roll. It can steer toward
 * game.player and fills one reused DirectionFlags object. All chasers share one static random
 * seed.
 */
public class Chaser
  extends Walker
{
  /**
   * Counts constructed chasers; each takes the current count as its index, so indexes run 0, 1, 2
   * in creation order.
   */
  public static int instanceCount;
  private DirectionFlags flags;
  /** Sequential number of this instance. */
  public int index;
  /**
   * Percent chances: a roll of nextRandom() % 100, which is 0 to 99, succeeds when below the
   * value, so 0 never fires and 100 always does.
   */
  public int turnChance;
  public int stepCount;
  public int attackChance;
  public int wanderChance;
  public static int randomSeed = (int)System.currentTimeMillis();
  /**
   * Rows are {frame rate, image state} for runStep: image 24 once at rate 6, then image 20 four
   * times at rate 5.
   */
  private final int[][] idleSteps = 
  {
    
    {
      6, 24
    }
    , {
        5, 20
      }
    , {
        5, 20
      }
    , {
        5, 20
      }
    , {
        5, 20
    }
  }
  ;
  private final int[][] alertSteps = 
  {
    
    {
      5, 19
    }
    , {
        10, 10
    }
  }
  ;
  private int lastX;
  private int lastY;
  private int stuckCount;

  public int nextRandom()
  {
    final int ma = 171;
    final int mc = 30269;
    // 171 * seed can overflow int, and Java's remainder keeps the dividend's sign; the mask clears
    // the sign bit so callers' % 100 stays in 0..99.
    randomSeed = (randomSeed * ma) % mc + 1;
    return randomSeed & 0x7FFFFFFF;
  }

  public Chaser(TileSprite other, Main game, int model)
  {
    super(other, game ,model);
    direction = 0;
    index = instanceCount++;
    state = 0;
    playSteps(idleSteps);
    timeLimited = true;
    canBreakWall = false;
    canDefuse = false;
    canSwap = true;
    this.canPush = false;
    setBounds(0, 0, 0, 0);
    this.flags = new DirectionFlags();
    turnChance = 0;
    stepCount = 0;
    attackChance = 20;
    wanderChance = 25;
  }

  public void startIdle()
  {
    setInset(2);
    playSteps(alertSteps);
    state = 1;
  }

  public void startChase()
  {
    showImage(10);
    state = 105;
    activate();
  }

  /**
   * Starts the walk animation looping, so the chaser stays drawn while it chases.
   */
  public void activate()
  {
    restartLoop();
  }

  /**
   * runStep calls this as the last step starts, not when it ends, so the next sequence's first
   * step replaces that step at once.
   */
  public void onSequenceEnd(int[][] steps)
  {
    if (steps == idleSteps)
    {
      startIdle();
    }
    else if (steps == alertSteps)
    {
      startChase();
    }
    else if (steps == dyingSteps)
    {
      startChase();
    }
  }

  public DirectionFlags nextDirections(boolean isOnCell, int x, int y)
  {
    // Off-cell calls return the previous flags unchanged; the same object is returned on every
    // call.
    if (isOnCell)
    {
      int cellX = x / game.tileWidth;
      int cellY = y / game.tileHeight;
      final char aheadCell = game.board[cellY + dy[direction]][cellX + dx[direction]];
      final char leftCell = game.board[cellY + dy[turnCcw[direction]]][cellX + dx[turnCcw[direction]]];
      final char rightCell = game.board[cellY + dy[turnCw[direction]]][cellX + dx[turnCw[direction]]];
      int dir = direction;
      // True when the chaser moved since the last on-cell call; eight motionless calls in a row
      // also force it true below.
      boolean turn = !(this.lastX >> 12 == this.posX >> 12 && this.lastY >> 12 == this.posY >> 12);
      if (turn)
      {
        stuckCount = 0;
      }
      else
      {
        stuckCount++;
      }
      this.lastX = this.posX;
      this.lastY = this.posY;
      if (stuckCount >= 8)
      {
        stuckCount = 0;
        turn = true;
      }
      // re-plan unless only the way ahead is open (a plain corridor)
      boolean randomTurn = !(aheadCell == ' ' 
            && leftCell != ' ' 
            && rightCell != ' ') 
            && turn 
          || nextRandom() % 100 < wanderChance;
      // The randomTurn test above groups as (not a corridor and turn) or the wander roll, which is
      // drawn only when the first part is false. turnChance starts at 0, so this stays false until
      // it is raised.
      boolean useTurnChance = nextRandom() % 100 < turnChance;
      boolean attack = nextRandom() % 100 < attackChance;
      boolean turnBack = false;
      if (randomTurn)
      {
        boolean search = true;
        if (useTurnChance)
        {
          // Player position to cell plus one: a posX of 40 << 12 with tileWidth 16 gives 40 / 16 +
          // 1 = 3.
          final int playerCellX = game.player.posX 
                >> 12;
          final int playerCellY = game.player.posY >> 12;
          int playerTargetX = playerCellX / game.tileWidth + 1;
          int playerTargetY = playerCellY / game.tileHeight + 1;
          int distX = cellX - playerTargetX;
          int distY = cellY - playerTargetY;
          // The longer axis wins and ties go vertical: a positive distX means the player lies to
          // the left, so dir is 2.
          if (Math.abs(distX) > Math.abs(distY))
          {
            dir = distX > 0 ? 2 : 3;
          }
          else 
          {
            dir = distY > 0 ? 0 : 1;
          }
          // A 'B' tile toward the player is taken only on a successful attack roll, and it sets
          // blocked in the result.
          final char joiningTile = game.board[cellY + dy[dir]][cellX + dx[dir]];
          if (joiningTile == ' ')
          {
            search = false;
          }
          else if (attack && joiningTile == 'B')
          {
            turnBack = true;
            search = false;
          }
        }
        if (search)
        {
          // A coin flip picks the try order: turnCw gives right, left, up, down; turnCcw gives
          // left, right, down, up.
          int[] dirTable = nextRandom() % 2 == 0 ? turnCw : turnCcw;
          for (int pass = 0; pass < 2; pass++)
          {
            for (int i = 0; i < 4; i++)
            {
              dir = dirTable[i];
              char joiningTile = game.board[cellY + dy[dir]][cellX + dx[dir]];
              // Pass 0 skips the reverse heading turnCw[turnCw[direction]] and pass 1 allows it.
              // If nothing matches, dir keeps the last entry tried.
              if (joiningTile == ' ' && pass == 0 && dir != turnCw[turnCw[direction]]
                    || joiningTile == ' ' && pass == 1 
                  || joiningTile == 'B' && attack)
              {
                pass = 2;
                if (joiningTile == 'B')
                {
                  turnBack = true;
                }
                break;
              }
            }
          }
        }
      }
      flags.down = dir == 1;
      flags.up = dir == 0;
      flags.left = dir == 2;
      flags.right = dir == 3;
      flags.blocked = turnBack;
    }
    return flags;
  }

  public void stepTo(int time, int stepSize)
  {
    update(null, time, stepSize, stepSize);
  }
}
