/*
 * Grid-walking sprite that moves across the game board, stops against non-empty cells, and breaks,
 * destroys or pushes what it walks into. update acts only in state 105 and counts down state 104
 * waits. A push creates a block sprite that moveStep slides a cell at a time, carrying Chaser
 * sprites it meets and possibly the player. On landing, moveStep writes the block back into the
 * board and scores what it crushed. Board chars, shake timers, sprite lists and counters all live
 * on the shared Main object.
 */
import java.util.Vector;

public class Walker extends TileSprite {
	protected Main game;
	private final int[][] blinkSteps = {{5, 8}, {5, 8}, {5, 8}, {5, 8}};
	public final int[][] dyingSteps = {{5, 17},{5, 17},{5, 17},{5, 17},
		{5, 27},{5, 17},{5, 27},{5, 17},{10, 27}};
	public boolean moving;
	private TileSprite movement;
	private char movingType;
	private int dirY;
	private int dirX;
	private int moveDir;
	/**
	 * Sprites carried by the current slide, positioned behind the block in list order.
	 */
	private Vector pushed;
	public boolean canPush;
	public boolean canDefuse;
	public boolean canBreakWall;
	public boolean timeLimited;
	public boolean canLink;
	public boolean canSwap;
	public boolean tracksStuck;
	protected int model;
	/**
	 * lastCell, lastInput and stuckTicks record the cell and input from the last blocked check and
	 * how long that input has been held there.
	 */
	private CellPos lastCell;
	private int lastInput;
	private int stuckTicks;
	/**
	 * Added to the carried count when the block lands, and set to -1 while the player rides along
	 * so the player is not counted.
	 */
	private int pushBonus;
	private int moveSpeed;
	private int waitTicks;
	
	public Walker(TileSprite source, Main game, int model) {
		super(source);
		lastCell = new CellPos(0, 0);
		moveSpeed = 4;
		this.model = model;
		canDefuse = canPush = canBreakWall = true;
		this.game = game;
		setInset(2);
		state = 105;
		reset();
		clearMovement();
	}
	
	public void reset() {
		direction = 4;
		resetOffset();
		showImage(model + 1);
		frameRate = 10;
		restartLoop();
		pause();
	}
	
	public void startWait(int duration) {
		state = 104;
		waitTicks = duration;
	}
	
	/**
	 * Returns true once the walker is back in state 105. A 333 wait ticked by 200 ends on the
	 * second call.
	 */
	public boolean tickWait(int time) {
		waitTicks = Math.max(waitTicks - time, 0);
		if ((state == 104) && (waitTicks <= 0))
			state = 105;
		return (state == 105);
	}
	
	public void startMove(int direction){
		setImageAndState(model + direction, 8);
		moveSpeed = direction;
		// update acts only in states 104 and 105, so a walker in state 5 is moved only by the
		// slide that carries it.
		state = 5;
	}

	public void startBlink() {
		state = 107;
		playSteps(blinkSteps);
	}
	
	public void startDying() {
		state = 108;
		playSteps(dyingSteps);
	}
	
	public void onSequenceEnd(int[][] steps) {
		
	}
	
	public DirectionFlags nextDirections(boolean endOfStep, int newX, int newY) {
		return new DirectionFlags();
	}
	
	public void update(DirectionFlags dirs, int time, int xMin, int yMin) {
		if (state == 104) {
			tickWait(time);
			return;
		}
		
		if (state != 105) return;
		FixedPos oldPosition = new FixedPos(posX, posY);
		boolean stepping = true;
		// Loops so that a walker reaching a cell boundary can turn and keep moving within one
		// call. The loop ends when moveWithDirection reports no further movement, something blocks
		// the way, or the state changes.
		while (stepping) {
			CellPos cell = new CellPos(posX >> 12, posY >> 12);
			// At a cell boundary both pixel coordinates are multiples of the tile size. Board
			// cells count from 1, so a board index is pixel/tile + 1.
			boolean endOfStep = (cell.x % game.tileWidth == 0) && (cell.y % game.tileHeight == 0);
			if (dirs == null) {
				// Asked only on the first pass, and later passes reuse the same flags.
				dirs = nextDirections(endOfStep, cell.x + game.tileWidth, cell.y + game.tileHeight);
			}
			int newDir = directionOf(dirs);
			int d = newDir;
			if (endOfStep) {
				int cx = (cell.x / game.tileWidth) + 1;
				int cy = (cell.y / game.tileHeight) + 1;
				
				// dies at a border whose timer is about to run out
				if (timeLimited && (state == 105)
				&& (((cx == 1) && (game.shakeTimers[2] < 1000))
				|| ((cy == 1) && (game.shakeTimers[0] < 1000))
				|| ((cy == game.areaHeight) && (game.shakeTimers[1] < 1000))
				|| ((cx == game.areaWidth) && (game.shakeTimers[3] < 1000)))) {
					startDying();
					resetOffset();
					return;
				}
				
				// direction 4 means no direction
				if (d != 4) lastDirection = d;
				// With no new input the walker keeps its last direction, so it only stops by
				// facing 4 if it has never been given one.
				d = lastDirection;
				int dx = TileSprite.dx[d];
				int dy = TileSprite.dy[d];
				// A space ahead lets the walk go on, and any other cell stops stepping here.
				char cellType = game.board[cy + dy][cx + dx];
				if ((d == 4) || (cellType == ' ')) {
				}
				else {
					char cellType2 = game.getCell(cy + 2*dy, cx + 2*dx);
					stepping = false;
					if (tracksStuck) {
						// blocked is forced at the same cell after the same direction has been
						// held for 200 time units, or at once when the input goes from none to the
						// current direction.
						if ((cx == lastCell.x) && (cy == lastCell.y)) {
							if ((lastInput == newDir) && (newDir != 4))
								stuckTicks += time;
							else stuckTicks = 0;
							
							if ((stuckTicks >= 200)
							|| ((lastInput == 4) && (newDir == d)))
								dirs.blocked = true;
						}
						else stuckTicks = 0;
						
						lastCell.x = cx;
						lastCell.y = cy;
						lastInput = newDir;
					}
					
					if (dirs.blocked) {
						int x = cx + dx;
						int y = cy + dy;
						
						// A wall breaks only while that side's timer is above 1000, and breaking
						// it resets the timer to 0.
						if ((cellType == 'W') && canBreakWall && (game.shakeTimers[d] > 1000)) {
							game.shakeTimers[d] = 0;
						}
						else if ((cellType == 'B') || (cellType == 'E') || (cellType == 'D')) {
							boolean canPush = (cellType2 == ' ') && this.canPush;
							// With something behind it, or with canSwap set, the cell is destroyed
							// instead of pushed: always for 'B', for 'E' only with canDefuse, and
							// never for 'D'.
							boolean defuse = ((cellType2 != ' ') || canSwap)
								&& ((cellType == 'B') || ((cellType == 'E') && canDefuse));
							
							if (defuse) canPush = false;
							// A push starts only when no earlier block is still sliding. The cell
							// is emptied and the walker waits 333 before moving again.
							if (defuse || (canPush && !moving)) {
								game.clearCell(y, x);
								game.drawCell(x, y, game.emptyImage);
								if ((cellType == 'E') && defuse) game.dropsRemaining--;
								startWait(333);
								showImage(model + d);
								restartLoop();
							}
							
							if (defuse){
								// One-shot explosion at the destroyed cell, registered as expiring
								// only for 'E'.
								TileSprite explosion = new TileSprite(game.spriteSet);
								explosion.setPosition((x - 1) * game.tileWidth, (y - 1) * game.tileHeight);
								explosion.showImage(24);
								explosion.restartOnce();
								game.addSprite(explosion, true);
								game.addActiveSprite(explosion);
								if (cellType == 'E') game.addExpiringSprite(explosion);
							}
							else if (canPush && !moving) {
								movingType = cellType;
								
								movement = new TileSprite(game.spriteSet);
								// Tile 25 for 'D', 23 for 'E' while flashTimer is positive,
								// otherwise 22.
								int block = 22;
								if (cellType == 'D') block = 25;
								else if (cellType == 'B') block = 22;
								else if ((cellType == 'E') && (game.flashTimer > 0)) block = 23;
								else block = 22;
								
								movement.setPosition((x - 1) * game.tileWidth, (y - 1) * game.tileHeight);
								movement.setImageAndState(block, 4);
								game.addSprite(movement);
								
								dirX = dx;
								dirY = dy;
								// Insets the sliding block's bounds by 2 pixels on the sides
								// along its motion, so it does not collide with neighbours it
								// slides past.
								int insW = Math.abs(dy) * 2;
								int insH = Math.abs(dx) * 2;
								movement.setBounds(insW, insH, game.tileWidth - 2 * insW, game.tileHeight - 2 * insH);
								
								moveDir = d;
								moving = true;
							}
						}
					}
				}
			}
			
			// A wait or death started above ends the loop and snaps the offset.
			if (state != 105) stepping = false;
			if (stepping) stepping = moveWithDirection(dirs,
				game.tileWidth, game.tileHeight, xMin, yMin);
			else resetOffset();
			
			if (state == 105) {
				// The walk animation pauses with no input and no motion, restarts when showImage
				// returns true, resumes while moving, and pauses otherwise.
				int moved = ((oldPosition.x == posX) && (oldPosition.y == posY)) ? 0 : 1;				
				if ((moved == 0) && (d == 4)) pause();
				else if (showImage(model + lastDirection)) restartLoop();
				else if (moved != 0) resume();
				else pause();
			}
		}
	}
	
	/**
	 * 4096 is one pixel in 20.12 fixed point, and no carrying is checked here.
	 */
	public void finishMove() {
		while (moving) moveStep(4096, false);
	}
	
	public void moveStep(int remainder, boolean checkPushed) {
		if (moving) {
			if ((movingType == 'D') && game.bonusHintShown)
				movement.showImage((game.animationTime / 500) % 2 == 0 ? 25 : 29);
			boolean sliding = true;
			while (sliding) {
				FixedPos oldPosition = new FixedPos(movement.posX, movement.posY);
				CellPos cell = new CellPos(movement.posX >> 12, movement.posY >> 12);
				// The block is moved one whole cell ahead so the overlap checks look at the next
				// cell, and it is restored further down.
				int stepX = (dirX * game.tileWidth) << 12;
				int stepY = (dirY * game.tileHeight) << 12;
				movement.posX += stepX;
				movement.posY += stepY;
				if (checkPushed) {
					// Each sprite found is taken off the sprite list, so the search ends once
					// nothing more overlaps.
					for (int index = game.indexOfSprite(movement);
					index != -1; index = game.indexOfSprite(movement)) {
						Chaser crushed = (Chaser)game.sprites.elementAt(index);
						// a carried player stays last, as the landing counts it out
						pushed.insertElementAt(crushed, 0);
						game.sprites.removeElement(crushed);
						crushed.startMove(moveDir);
						crushed.finishMove();
					}
					
					if (canLink
					&& (game.player.state == 105) && movement.collidesWith(game.player)) {
						game.player.startMove(moveDir);
						pushBonus =- 1;
						pushed.addElement(game.player);
					}
				}
				
				FixedPos newPosition = new FixedPos(movement.posX, movement.posY);
				// Carried sprites are stacked from the probe position, each one pixel further in x
				// and y than the one before.
				for (int index = 0; index < pushed.size(); index++) {
					AnimatedSprite sprite = (Walker)pushed.elementAt(index);
					sprite.posX = newPosition.x;
					sprite.posY = newPosition.y;
					newPosition.x += 4096;
					newPosition.y += 4096;
				}
				
				movement.posX = oldPosition.x;
				movement.posY = oldPosition.y;
				boolean onCell = ((cell.x % game.tileWidth) == 0)
					&& ((cell.y % game.tileHeight) == 0);
				int cx = (cell.x / game.tileWidth) + 1;
				int cy = (cell.y / game.tileHeight) + 1;
				char cellType = game.board[cy + dirY][cx + dirX];
				// The slide stops at a cell boundary when the board cell ahead is not empty.
				if (onCell && (cellType != ' ')) {
					game.setCell(cy, cx, movingType);
					// 'E' and 'B' are drawn as brick, and anything else as glow.
					game.drawCell(cx, cy, ((movingType == 'E')
						|| (movingType == 'B')) ? game.brick
						: game.glow);
					game.removeSprite(movement);
					int count = pushed.size() + pushBonus;
					game.activeDrops -= count;
					// Crushed count to score: 1 gives 400 and 2 gives 1600, then (count-2)*3200,
					// so 4 crushed give 6400.
					int score = count == 0 ? 0 : count == 1 ? 400
						: count == 2 ? 1600 : (count - 2) * 3200;
						if (score > 0) game.addScore(score, cell.x, cell.y);
						for (int index = 0; index < count; index++) {
						Chaser crushed = (Chaser)pushed.elementAt(index);
						game.removeSprite(crushed);
					}
					// A nonzero bonus means the player rode the block, so the player blinks.
					if (pushBonus != 0) game.player.startBlink();
					pushed.removeAllElements();
					pushBonus = 0;
					sliding = false;
					moving = false;
				}
				if (sliding)
					sliding = movement.moveToward(moveDir,
					game.tileWidth, game.tileHeight, remainder, remainder);
				else movement.resetOffset();
			}
		}
		else movement = null;
	}
	
	/**
	 * Also called from the constructor, where pushed is still null before the first Vector is
	 * made.
	 */
	public void clearMovement() {
		Main.clearVector(pushed);
		pushed = new Vector();
		moving = false;
		movingType = (char)0;
		movement = null;
	}
}
