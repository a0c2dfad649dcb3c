/*
 * Runs a tile-based maze game on top of Event: it loads one tile sheet, builds each level as a
 * char grid of 'W' border, 'B' brick, ' ' open, 'E' target and 'D' diamond cells, and drives the
 * per-frame play loop. Screen hooks come in show/tick pairs (title, intro, level complete, game
 * over) that set a message and count messageTimer down to finishScreen. updateLevel rebuilds the
 * board when level differs from lastLevel and otherwise just repositions sprites. updateGame
 * advances levelTimer, spawns Chaser drops onto queued target cells, scores collisions, redraws
 * changed cells into the back buffer and ends the level. Board writes go through setCell and
 * clearCell so targetCells and diamondCells stay in step with the grid, and loadAssets must run
 * before startLevel because drawing uses its images and tile sizes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Main extends Event {
    /**
     * Model ids handed to the sprite constructors: DROP_MODEL for each spawned Chaser,
     * CHASER_MODEL for the player's Walker.
     */
    public static final int DROP_MODEL = 9;
    public static final int CHASER_MODEL = 0;
    /**
     * Reference frame length; updateGame scales every speed by step / FRAME_SPEED_MS, so a 40 ms
     * frame moves sprites at their nominal speed.
     */
    private static final int FRAME_SPEED_MS = 40;
    /**
     * Pixel margin around the playfield inside the back buffer: drawCell offsets by it, the buffer
     * size adds it twice, drawBorder paints a 3-pixel frame in it, and updateGame translates g by
     * it before overlays.
     */
    public static final int BRD_X = 3;
    public static final int BRD_Y = 3;
    private static final int GAME_WAIT_MS = 1000;
    /**
     * Message lifetimes in ms; MSG_EFFECT is the blink period, so a label toggles every 250 ms in
     * drawQueuedMessages.
     */
    private static final int MSG_DURATION = 2000;
    private static final int FEEDBACK_DURATION_MS = 3000;
    private static final int MSG_EFFECT = 500;

    public int areaWidth;
    public int areaHeight;
    /**
     * Indexed by elapsed seconds / 10: 25 s gives index 2 and 2000 points, and 60 s or more falls
     * past the end and gives 0.
     */
    private final int[] timeBonusTable = {5000, 5000, 2000, 1000, 500, 10};
    private int bufW;
    private int bufH;
    public int tileWidth;
    public int tileHeight;
    private LcgRandom random;
    private int gameOverCount;
    /**
     * Sized [areaHeight + 2][areaWidth + 2] and indexed [y][x]; playable cells are rows
     * 1..areaHeight and columns 1..areaWidth, ringed by 'W'.
     */
    public char[][] board;
    private Image backBuffer;
    private Graphics backGraphics;
    public TileSprite spriteSet;
    public Walker player;
    private Image flashBrick;
    private Image glowHint;
    private Image lifeIcon;
    public Image brick;
    public Image glow;
    public Image emptyImage;
    private TileSheet scMedium;
    /**
     * Fixed-point speeds with 11 fractional bits, set per level in startLevel and rescaled per
     * frame in updateGame.
     */
    public int speedLow;
    public int speedMid;
    public int speedHigh;
    public int speedMax;
    /**
     * bonusTriggered is raised by setCell when three diamonds line up; updateGame consumes it and
     * sets bonusAwarded so the bonus pays at most once per level until startLevel clears both.
     */
    private boolean bonusAwarded;
    private boolean bonusTriggered;
    /**
     * Ordered queue of 'E' cells; pollTargetCell takes from the front, so drops spawn in the order
     * targets were placed.
     */
    private Vector targetCells;
    private Vector diamondCells;
    public Vector sprites;
    private long gameTime;
    private String[] lastMessage;
    private boolean dropIncoming = false;
    private int messageTimer;
    private int lastLevel = -1;
    /**
     * Both lists are drained by removeFinishedSprites; a sprite in both gets one replay of image
     * 21 before it is removed and scored.
     */
    private Vector activeSprites;
    private Vector deadSprites;
    /**
     * maxActiveDrops caps drops alive at once, activeDrops counts those alive, and dropsRemaining
     * counts those not yet spawned.
     */
    private int maxActiveDrops;
    public int activeDrops;
    public int dropsRemaining;
    public int flashTimer;
    public boolean bonusHintShown;
    public int animationTime;
    private int baseExtraLifeScore;
    private boolean bonusShowing;
    private int bonusPoints;
    private int nextTimer;
    /**
     * Milliseconds since each border side (0 top, 1 bottom, 2 left, 3 right) was shaken;
     * resetPositions sets them to 100000 so no side flickers.
     */
    public int[] shakeTimers = new int[4];
    private int bonusCountdown;
    public int levelTimer;
    /**
     * Each entry is an Object[7]: x, y, large flag, text, start time in levelTimer ms, duration
     * and blink period.
     */
    private Vector queuedMessages = new Vector();

    /**
     * Loads the colour or monochrome sheet, doubles it, cuts it into 20x16 tiles and picks the
     * fixed tiles used for bricks, diamonds and lives; setProgress reports loading progress at 5,
     * 75 and 100.
     */
    public void loadAssets() {
        random = new LcgRandom();
        setProgress(5);
        Image img = TileSheet.loadForDisplay(this, "/images/all_col.png", "/images/all_bw.png");

        // Tiles are cut at 20x16 from the doubled sheet, and tileWidth and tileHeight drive every
        // board-to-pixel conversion below.
        Image big = TileSheet.stretchImage(img, img.getWidth() * 2, img.getHeight() * 2, false);
        tileWidth = 20;
        tileHeight = 16;
        scMedium = new TileSheet(big, tileWidth, tileHeight);
        // Twenty rows of three ints, read by the TileSprite constructor.
        int[][] mediumSpec = new int[20][];
        mediumSpec[0] = new int[]{0, 0, 2};
        mediumSpec[1] = new int[]{1, 2, 2};
        mediumSpec[2] = new int[]{3, 4, 2};
        mediumSpec[3] = new int[]{2, 6, 2};
        mediumSpec[4] = new int[]{8, 8, 2};
        mediumSpec[5] = new int[]{9, 10, 2};
        mediumSpec[6] = new int[]{10, 12, 2};
        mediumSpec[7] = new int[]{11, 14, 2};
        mediumSpec[8] = new int[]{12, 16, 2};
        mediumSpec[9] = new int[]{17, 18, 2};
        mediumSpec[10] = new int[]{19, 20, 2};
        mediumSpec[11] = new int[]{20, 22, 2};
        mediumSpec[12] = new int[]{22, 27, 1};
        mediumSpec[13] = new int[]{23, 27, 2};
        mediumSpec[14] = new int[]{24, 29, 3};
        mediumSpec[15] = new int[]{21, 24, 3};
        mediumSpec[16] = new int[]{25, 32, 1};
        mediumSpec[17] = new int[]{26, 32, 2};
        mediumSpec[18] = new int[]{29, 33, 1};
        mediumSpec[19] = new int[]{27, 34, 1};

        spriteSet = new TileSprite(scMedium, mediumSpec);

        setProgress(75);
        // Fixed indices into scMedium.tiles; changing the sheet layout means changing these
        // indices.
        brick = scMedium.tiles[27];
        flashBrick = scMedium.tiles[28];

        // plain black tile for open cells
        emptyImage = Image.createImage(brick.getWidth(), brick.getHeight());
        Graphics g = emptyImage.getGraphics();
        // Opaque black, so an open cell fully covers a brick previously painted there.
        g.setColor(0xff000000);
        g.fillRect(0, 0, emptyImage.getWidth(), emptyImage.getHeight());

        glow = scMedium.tiles[32];
        glowHint = scMedium.tiles[33];
        lifeIcon = scMedium.tiles[35];
        setProgress(100);
    }

    /**
     * Maps LcgRandom's output into 0..range-1 by modulo and sign flip, for example -7 % 3 = -1
     * becomes 1; range must be positive or the modulo throws.
     */
    private int nextRandom(int range) {
        int i = LcgRandom.nextRandom() % range;
        return (i < 0) ? -i : i;
    }

    /**
     * Each layout phase in startLevel reseeds from the level number, so the same level always
     * generates the same board.
     */
    private void setRandomSeed(int s) {
        LcgRandom.seed = s;
    }

    /**
     * Opens the brick at (y0, x0) and walks up to 10 straight segments of 2, 4, 6 or 8 cells. A
     * direction is usable only if its next cell is brick and neither side neighbour of that cell
     * is open, which keeps corridors from running alongside each other. Returns at once if the
     * start is not brick and stops early when all four directions are blocked or a segment breaks
     * into an open cell.
     */
    private void carvePath(int y0, int x0) {
        if (board[y0][x0] != 'B') {
            return;
        }
        setCell(y0, x0, ' ');
        int depthLimit = 10;
        for (int depth = 0; depth < depthLimit; depth++) {
            // The first pick is 1..3; direction 0 is only reached through the rotation below,
            // which cycles (dir + 1) % 4.
            int dir = nextRandom(3) + 1;
            int sideA = TileSprite.turnCw[dir];
            int sideB = TileSprite.turnCcw[dir];
            int turnCount = 0;
            int dy = TileSprite.dy[dir];
            int dx = TileSprite.dx[dir];
            // rotate until the next cell is solid and does not touch another path
            while (turnCount < 4 && (getCell(y0 + (dy = TileSprite.dy[dir]), x0 + (dx = TileSprite.dx[dir])) != 'B'
                    || getCell(y0 + dy + TileSprite.dy[sideA], x0 + dx + TileSprite.dx[sideA]) == ' '
                    || getCell(y0 + dy + TileSprite.dy[sideB], x0 + dx + TileSprite.dx[sideB]) == ' ')) {
                turnCount++;
                dir = (dir + 1) % 4;
                sideA = TileSprite.turnCw[dir];
                sideB = TileSprite.turnCcw[dir];
            }

            if (turnCount >= 4) {
                // no direction to walk into
                break;
            }

            // nextRandom(4) is 0..3, so len is 2, 4, 6 or 8 cells.
            int len = (nextRandom(4) + 1) * 2;
            char c = 0;
            for (int i = 0; i < len; i++) {
                x0 += dx;
                y0 += dy;
                // c keeps the first non-brick cell met, or stays 'B' when the whole segment was
                // carved and the next turn starts from its end.
                if ((c = getCell(y0, x0)) != 'B') {
                    break;
                }
                setCell(y0, x0, ' ');
            }
            // Stepping back leaves (y0, x0) on the last carved cell instead of inside the 'W'
            // ring.
            if (c == 'W') {
                // edge reached, step back
                x0 -= dx;
                y0 -= dy;
            }
            // Meeting an open cell means this corridor joined an existing one, so carving stops
            // there.
            if (c == ' ') {
                return;
            }
        }
    }

    /**
     * Drops the previous level's buffer, layers, board and sprite lists, sizes the playfield from
     * the screen and difficulty, generates the layout and sets speeds and counts; sprites stays
     * empty until updateGame spawns drops.
     */
    private void startLevel(int lvl) {
        backBuffer = null;
        backGraphics = null;
        clearLayers();
        board = null;
        clearVector(sprites);
        clearVector(targetCells);
        clearVector(diamondCells);
        clearVector(activeSprites);
        clearVector(deadSprites);

        resetLayers();
        player = null;

        System.gc();

        activeSprites = new Vector();
        deadSprites = new Vector();

        bonusAwarded = false;
        bonusTriggered = false;
        bonusHintShown = false;
        bonusShowing = false;

        // Levels 0-2 give 0, 3-4 give 1, later levels 2; bonus levels force 2, then lvl % 6 == 0
        // forces 0, overriding the bonus rule. Each step widens the area by two cells per axis.
        int diff = lvl <= 2 ? 0 : (lvl <= 4 ? 1 : 2);

        if (isBonusLevel()) {
            diff = 2;
        }
        if (lvl % 6 == 0) {
            diff = 0;
        }

        // A 240-pixel-wide screen gives 240 / 20 = 12, clamped to 11; with diff 1 the area becomes
        // 13 cells wide.
        int wx = Math.max(7, Math.min(11, width / tileWidth));
        int wy = Math.max(7, Math.min(11, height / tileHeight));
        areaWidth = wx + diff * 2;
        areaHeight = wy + diff * 2;


        // With areaWidth 11 the buffer is 3 * 2 + 11 * 20 = 226 pixels wide.
        int w = BRD_X * 2 + areaWidth * tileWidth;
        int h = BRD_Y * 2 + areaHeight * tileHeight;

        // setSize is only called when the buffer dimensions change from the previous level.
        if (w != bufW || h != bufH) {
            bufW = w;
            bufH = h;
            setSize(bufW, bufH);
        }
        backBuffer = Image.createImage(bufW, bufH);
        backGraphics = backBuffer.getGraphics();
        // Targets per level: 3 for levels 0-1, 6 for 2-4, 9 for 5-6 and 12 afterwards.
        int targets = lvl < 2 ? 3 : (lvl < 5 ? 6 : (lvl < 7 ? 9 : 12));
        maxActiveDrops = lvl < 2 ? 3 : (lvl < 5 ? 3 : 4);
        int rate = lvl < 2 ? 9 : (lvl < 5 ? 12 : (lvl < 7 ? 15 : 15));
        int diamonds = 3;
        // Speeds are fixed-point with 11 fractional bits scaled by rate/10. Example: rate 12
        // gives speedLow 2048*12/10 = 2457, and speedMax 4915.
        speedLow = (1 << 11) * rate / 10;
        speedMid = (1 << 11) * 3 / 2 * rate / 10;
        speedHigh = (1 << 11) * 3 / 2 * rate / 10;
        speedMax = (1 << 11) * 2 * rate / 10;
        nextTimer = 30000;
        // Bonus levels use the largest counts and double the mid and max speeds on top of the
        // rate.
        if (isBonusLevel()) {
            maxActiveDrops = 4;
            targets = 12;
            diamonds = 4;
            speedMid *= 2;
            speedMax *= 2;

            queueMessage(width / 2, height / 2 - 24, true, "Bonus level", FEEDBACK_DURATION_MS, MSG_EFFECT);
        }

        board = new char[areaHeight + 2][areaWidth + 2];

        diamondCells = new Vector();
        targetCells = new Vector();

        int seed = lvl + 1;
        int maxpos = areaWidth * areaHeight;
        // Fill everything with 'W' first, then the interior with 'B', so carving and scans always
        // meet a wall before the array edge.
        for (int y = 0; y < areaHeight + 2; y++) {
            for (int x = 0; x < areaWidth + 2; x++) {
                board[y][x] = 'W';
            }
        }
        for (int y = 1; y < areaHeight + 1; y++) {
            for (int x = 1; x < areaWidth + 1; x++) {
                board[y][x] = 'B';
            }
        }

        setRandomSeed(seed * 10);
        // Carving from the centre, the four corners and then every odd cell; carvePath skips
        // starts that are already open.
        carvePath(areaHeight / 2 + 1, areaWidth / 2 + 1);
        carvePath(1, 1);
        carvePath(1, areaWidth);
        carvePath(areaHeight, 1);
        carvePath(areaHeight, areaWidth);
        for (int y = 1; y < areaHeight + 1; y += 2) {
            for (int x = 1; x < areaWidth + 1; x += 2) {
                carvePath(y, x);
            }
        }

        setRandomSeed(seed * 17);

        // scan forward for a brick cell; after a full round open cells are accepted
        char cell = 'B';
        // idx maps to row idx / areaWidth + 1 and column idx % areaWidth + 1, so with areaWidth 11
        // idx 25 is row 3, column 4. Once cell switches to ' ' it stays so for the remaining
        // picks; an 'E' already placed is never a match.
        for (int pick = 0; pick < targets; pick++) {
            int idx = nextRandom(maxpos);
            int start = idx;
            int pickY;
            int pickX;
            for (; board[pickY = idx / areaWidth + 1][pickX = idx % areaWidth + 1] != cell; idx %= maxpos) {
                if (start == ++idx % maxpos) {
                    cell = ' ';
                }
            }
            setCell(pickY, pickX, 'E');
        }

        setRandomSeed(seed * 3);
        cell = 'B';
        // Diamonds are placed only in rows and columns 2..size-1, one cell in from the edge; with
        // an 11x11 area innerpos is 81 and idx 10 maps to row 3, column 3.
        int innerpos = (areaWidth - 2) * (areaHeight - 2);
        for (int pick = 0; pick < diamonds; pick++) {
            int idx = nextRandom(innerpos);
            int start = idx;
            for (; board[idx / (areaWidth - 2) + 2][idx % (areaWidth - 2) + 2] != cell; idx %= innerpos) {
                if (start == ++idx % innerpos) {
                    cell = ' ';
                }
            }
            // setCell also records the diamond and may raise the bonus hint or trigger if
            // placements line up.
            setCell(idx / (areaWidth - 2) + 2, idx % (areaWidth - 2) + 2, 'D');
        }
        // Paints every playable cell into the back buffer; later changes repaint single cells via
        // drawCell.
        drawGrid();
        dropsRemaining = targets;
        activeDrops = 0;

        sprites = new Vector();

        // Only the player exists now; chasers are created by updateGame as targets are polled.
        player = new Walker(spriteSet, this, CHASER_MODEL);
        player.tracksStuck = true;
        System.gc();
    }

    /**
     * Paints a 3-pixel green frame, then overdraws a side in black during even 200 ms windows of
     * its first 1000 ms after a shake, making that side flicker.
     */
    private void drawBorder() {
        Graphics g = backGraphics;

        g.setColor(0xff28a828); // green
        for (int i = 0; i < 3; i++) {
            g.drawRect(i, i, bufW - i * 2 - 1, bufH - i * 2 - 1);
        }
        g.setColor(0xff000000); // black
        for (int i = 0; i < 4; i++) {
            // For example 450 ms gives 450 / 200 = 2, even, so the side is blacked out; 250 ms
            // gives 1 and the side stays green.
            if (shakeTimers[i] < 1000 && (shakeTimers[i] / 200) % 2 == 0) {
                int thick = 3;
                int x = 0, y = 0;
                boolean h = false;
                if (i == 3) {
                    x = bufW - thick;
                }
                if (i == 1) {
                    y = bufH - thick;
                }
                if (i == 2 || i == 3) {
                    h = true;
                }

                for (int j = 0; j < thick; j++) {
                    if (h) {
                        g.drawLine(x + j, y + thick, x + j, y + bufH - thick - 1);
                    } else {
                        g.drawLine(x + thick, y + j, x + bufW - thick - 1, y + j);
                    }
                }
            }
        }
    }

    /**
     * 'E' cells are drawn as plain bricks so targets look like bricks until updateGame flashes
     * them; 'W' cells are never drawn.
     */
    private void drawGrid() {
        for (int y = 1; y < areaHeight + 1; y++) {
            for (int x = 1; x < areaWidth + 1; x++) {
                switch (board[y][x]) {
                case ' ':
                    drawCell(x, y, emptyImage);
                    break;
                case 'B':
                case 'E':
                    drawCell(x, y, brick);
                    break;
                case 'D':
                    drawCell(x, y, glow);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Takes 1-based board coordinates: cell (1, 1) lands at pixel (3, 3) in the back buffer.
     */
    public void drawCell(int x, int y, Image sp) {
        backGraphics.drawImage(sp, BRD_X + (x - 1) * tileWidth, BRD_Y + (y - 1) * tileHeight, Graphics.TOP |
            Graphics.LEFT);
    }

    /**
     * Returns the longest run of cell, capped at limit, that starts at any listed position and
     * goes in any of the four directions; three diamonds in a row give 3 when counted from either
     * end.
     */
    private int bonusCounter(Vector og, char cell, int limit) {
        int count = 0;
        for (int i = 0; i < og.size(); i++) {
            CellPos t = ((CellPos) og.elementAt(i));
            count = Math.max(countRun(cell, t.x, t.y, 0, 1, limit), count);
            count = Math.max(countRun(cell, t.x, t.y, 1, 0, limit), count);
            count = Math.max(countRun(cell, t.x, t.y, 0, -1, limit), count);
            count = Math.max(countRun(cell, t.x, t.y, -1, 0, limit), count);
        }
        return count;
    }

    /**
     * The start cell itself counts, and getCell's '\0' off the board ends a run.
     */
    private int countRun(char cell, int x, int y, int dx, int dy, int limit) {
        int count;
        for (count = 0; (getCell(y, x) == cell) && count < limit; count++) {
            x += dx;
            y += dy;
        }
        return count;
    }

    /**
     * Writing 'E' or 'D' removes any existing entry first, so a position is listed at most once.
     * Two aligned diamonds set bonusHintShown and three set bonusTriggered, both only before the
     * bonus is awarded. Other chars leave the lists untouched; clearCell is the path that also
     * drops entries.
     */
    public void setCell(int y, int x, char cell) {
        board[y][x] = cell;
        if (cell == 'E') {
            removeCellFrom(targetCells, x, y);
            targetCells.addElement(new CellPos(x, y));
        } else if (cell == 'D') {
            removeCellFrom(diamondCells, x, y);
            diamondCells.addElement(new CellPos(x, y));
            int count = bonusCounter(diamondCells, 'D', 3);
            if (count >= 2 && !bonusAwarded) {
                bonusHintShown = true;
            }
            if (count == 3 && !bonusAwarded) {
                bonusTriggered = true;
            }
        }
    }

    /**
     * Unlike setCell, this recomputes the hint both ways, so breaking a diamond pair hides it
     * again; bonusTriggered is not lowered here.
     */
    public void clearCell(int y, int x) {
        char cell = board[y][x];
        board[y][x] = ' ';
        if (cell == 'E') {
            removeCellFrom(targetCells, x, y);
        } else if (cell == 'D') {
            removeCellFrom(diamondCells, x, y);
            int count = bonusCounter(diamondCells, 'D', 3);
            if (count >= 2 && !bonusAwarded) {
                bonusHintShown = true;
            } else {
                bonusHintShown = false;
            }
        }
    }

    /**
     * Removes only the first matching position; a null vector is a no-op.
     */
    private void removeCellFrom(Vector v, int x, int y) {
        CellPos t = new CellPos(x, y);
        int vl = 0;
        if (v != null) {
            vl = v.size();
        }
        for (int s = 0; s < vl; s++) {
            if (TileSprite.sameCell(t, (CellPos) v.elementAt(s))) {
                v.removeElementAt(s);
                break;
            }
        }
    }

    /**
     * Out-of-range coordinates return '\0' instead of throwing, which lets carvePath and countRun
     * probe past the border.
     */
    public char getCell(int y, int x) {
        if ((x < 0) || (x >= areaWidth + 2) || (y < 0) || (y >= areaHeight + 2)) {
            return '\0';
        }
        return board[y][x];
    }

    /**
     * Sprites listed here are scored for 750 and removed by removeFinishedSprites once they stop
     * playing.
     */
    public void addExpiringSprite(TileSprite sprite) {
        deadSprites.addElement(sprite);
    }

    public void addActiveSprite(TileSprite sprite) {
        activeSprites.addElement(sprite);
    }


    /**
     * Recording lastLevel makes later updateLevel calls for the same level only reposition sprites
     * instead of regenerating the board.
     */
    private void enterLevel(int lvl) {
        Chaser.instanceCount = 0;
        startLevel(lvl);
        resetPositions();

        lastLevel = lvl;
        gameTime = 0L;
        levelTimer = 0;
    }

    /**
     * The player starts at pixel (px * tileWidth, py * tileHeight), which is board cell (px + 1,
     * py + 1); for an 11-wide area that is column 6, the centre cell carvePath opened first.
     */
    private void resetPositions() {
        int px = areaWidth / 2, py = areaHeight / 2;
        player.setPosition(px * tileWidth, py * tileHeight);
        player.reset();
        player.startWait(GAME_WAIT_MS);
        player.clearMovement();

        // Layers are rebuilt from scratch: back buffer as background, then the player, then every
        // existing chaser.
        clearLayers();

        System.gc();

        setBackground(backBuffer);
        addSprite(player);

        for (int i = 0; i < sprites.size(); i++) {
            addSprite((Chaser) sprites.elementAt(i));
        }
        animationTime = 0;
        for (int i = 0; i < shakeTimers.length; i++) {
            shakeTimers[i] = 100000;
        }
    }

    /**
     * Clears sprite layers and sets a black background; drawMessage then paints lastMessage over
     * it.
     */
    private void setMessage(String[] msg) {
        clearLayers();
        System.gc();
        messageBackground = 0xff000000;
        lastMessage = msg;
    }

    public void showTitle(Graphics g) {
        setMessage(new String[]{
            null, "Welcome to", "Atomic Rocky"
        });
    }

    /**
     * Lines are centred on width / 2, starting one font height down and one font height apart;
     * null entries draw nothing but still take a line.
     */
    private void drawMessage(Graphics g) {
        paintBackground(g);

        if (lastMessage != null) {
            g.setColor(0xffffffff);
            int x_0 = width / 2;
            int fh = g.getFont().getHeight();

            int y_0 = fh;
            for (int i = 0; i < lastMessage.length; i++, y_0 += fh) {
                if (lastMessage[i] != null) {
                    g.drawString(lastMessage[i], x_0, y_0, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    public void tickTitle(Graphics g) {
        drawMessage(g);
    }

    /**
     * lastLevel -1 makes the first updateLevel build the level, and baseExtraLifeScore 0 restarts
     * the extra-life count.
     */
    public void resetState() {
        score = 0;
        lives = 4;
        lastLevel = -1;
        baseExtraLifeScore = 0;
    }

    /**
     * Clearing lastMessage makes tickIntro build the level text on its first tick, after level is
     * known.
     */
    public void showIntro(Graphics g) {
        lastMessage = null;

        messageTimer = 2000;
    }

    /**
     * Shows the level number (level is zero-based, so level 0 reads "Level: 1") and one life icon
     * per life. finishScreen is called when the 2000 ms run out, but this frame is still drawn.
     */
    public void tickIntro(Graphics g) {
        messageTimer = Math.max(messageTimer - frameMs, 0);

        if (messageTimer == 0) {
            finishScreen();
        }
        String header = isBonusLevel() ? "Bonus level!" : "Level: ".concat(String.valueOf(level + 1));
        if (lastMessage == null) {
            setMessage(new String[]{header, !isBonusLevel() ? "Lives left" : null});
        }
        drawMessage(g);

        if (!isBonusLevel()) {
            // Icons are tileWidth wide with 5-pixel gaps; 3 lives take 3 * 20 + 5 * 2 = 70 pixels,
            // starting at width / 2 - 35.
            int offsetX = (lives * tileWidth) + (5 * (Math.max(0, lives - 1)));
            int lx = width / 2 - (offsetX / 2);
            int ly = height / 2;
            for (int i = 0; i < lives; i++) {
                g.drawImage(lifeIcon, lx, ly, Graphics.TOP | Graphics.LEFT);
                lx += tileWidth + 5;
            }
        }
    }

    /**
     * A change of level builds a new board; the same level, as after losing a life, only resets
     * sprite positions.
     */
    public void updateLevel(Graphics g) {
        if (lastLevel != level) {
            enterLevel(level);
        } else {
            resetPositions();
        }
    }

    /**
     * 42 s shows "0m 42s" and earns timeBonusTable[4] = 500. On bonus levels the bonus is paid
     * only when no drop is active or left to spawn.
     */
    public void showLevelComplete(Graphics g) {
        int time = levelTimer / 1000;
        int min = time / 60, sec = time % 60;
        int bonusidx = time / 10;
        int bonus = 0;
        if (bonusidx < timeBonusTable.length) {
            bonus = timeBonusTable[bonusidx];
        }
        boolean hasBonus = !isBonusLevel() || (isBonusLevel() && activeDrops == 0 && dropsRemaining == 0);

        setMessage(new String[]{
            "Level complete!",
            "Time: ".concat(String.valueOf(min)).concat("m ").concat(String.valueOf(sec)).concat("s"),
            hasBonus ? "Timebonus: ".concat(String.valueOf(bonus)) : null
        });

        if (hasBonus) {
            addScore(bonus, -1, -1);
        }
        // levelTimer restarts here, so the bonus is based only on the level just finished.
        levelTimer = 0;

        messageTimer = 7000;
    }

    public void tickLevelComplete(Graphics g) {
        messageTimer = Math.max(messageTimer - frameMs, 0);
        if (messageTimer == 0) {
            finishScreen();
        }

        drawMessage(g);
    }

    public void showGameOver(Graphics g) {
        gameOverCount++;

        setMessage(new String[]{
            "Game Over",
            "Score: ".concat(String.valueOf(score))
        });
        messageTimer = 2000;
    }

    public void tickGameOver(Graphics g) {
        messageTimer = Math.max(messageTimer - frameMs, 0);

        if (messageTimer == 0) {
            finishScreen();
        }
        drawMessage(g);
    }

    public static void clearVector(Vector vec) {
        if (vec != null) {
            vec.removeAllElements();
        }
    }

    /**
     * Shallow copy, so loops can iterate while sprites is changed by the calls they make.
     */
    public static Vector copyVector(Vector b) {
        Vector a = new Vector(b.size());
        for (int i = 0; i < b.size(); i++) {
            a.addElement(b.elementAt(i));
        }
        return a;
    }

    public CellPos pollTargetCell(int x, int y) {
        // x and y are not read. The next queued target is returned whatever the position is, or
        // null when none is left.
        CellPos t = null;
        if (targetCells != null && targetCells.size() > 0) {
            t = (CellPos) targetCells.elementAt(0);
            targetCells.removeElementAt(0);
        }
        return t;
    }

    /**
     * Returns the index of the first chaser colliding with sp, or -1 if none does.
     */
    public int indexOfSprite(TileSprite sp) {
        for (int i = 0; i < sprites.size(); i++) {
            if (sp.collidesWith((Chaser) sprites.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passing -1 for either coordinate skips the score popup.
     */
    public void addScore(int points, int messageSX, int messageSY) {
        score += points;
        if (messageSX != -1 && messageSY != -1) {
            queueMessage(messageSX, messageSY, false, String.valueOf(points), MSG_DURATION, MSG_EFFECT);
        }
        // one extra life for every 30000 points
        int gain = (score / 30000) - (baseExtraLifeScore / 30000);
        if (gain > 0) {
            lives += gain;
            baseExtraLifeScore = (score / 30000) * 30000;
            queueMessage(width / 2, height / 2 + 10, true, "Extra life!", FEEDBACK_DURATION_MS, MSG_EFFECT);
        }
    }

    /**
     * When won is true, finishes all moves, forces out pending active and dead sprites, restarts
     * chasers in states 0 and 1, moves those in states 104, 105 and 108 to corner columns, then
     * goes to finishScreen on bonus levels or nextLevel otherwise. Otherwise only finishScreen is
     * called. Queued messages are dropped either way.
     */
    private void endLevel(boolean won) {
        if (won) {
            player.finishMove();
            Vector temp = copyVector(sprites);
            for (int i = 0; i < temp.size(); i++) {
                Chaser c = (Chaser) temp.elementAt(i);
                c.finishMove();
            }
            // With stop set, every pending dead sprite is removed and still scores 750.
            removeFinishedSprites(true);

            for (int i = 0; i < sprites.size(); i++) {
                Chaser c = (Chaser) sprites.elementAt(i);
                int mod = c.state;
                if (mod == 1 || mod == 0) {
                    c.startIdle();
                    c.startChase();
                }
            }

            int idx = 0;
            for (int i = 0; i < sprites.size(); i++) {
                Chaser c = (Chaser) sprites.elementAt(i);
                int mod = c.state;
                if (mod == 105 || mod == 108 || mod == 104) {
                    // place the sprite on the first open cell of a corner column
                    int dir = idx < 2 ? 1 : -1;
                    int fi = idx < 2 ? 1 : areaHeight;
                    int x = idx != 2 && idx != 0 ? areaWidth : 1;

                    for (; fi <= areaHeight && fi >= 1 && board[fi][x] != ' '; fi += dir) {
                    }
                    // If the column has no open cell the scan runs past the board, and the clamp
                    // pulls it back to the last row checked.
                    fi = Math.min(areaHeight, Math.max(fi, 1));
                    c.setPosition((x - 1) * tileWidth, (fi - 1) * tileHeight);
                    c.startChase();
                    c.startWait(GAME_WAIT_MS);

                    idx = (idx + 3) % 4;
                }
            }
            if (isBonusLevel()) {
                finishScreen();
            } else {
                nextLevel();
            }

        } else {
            finishScreen();
        }

        clearVector(queuedMessages);
    }

    /**
     * Runs one frame: bonus handling, drop spawning, target flashing, collisions, movement and
     * drawing, then cleanup. It returns early once endLevel is called.
     */
    public void updateGame(Graphics g) {
        // The step is clamped to 1..300 ms, so a 0 ms frame counts as 1 and a 500 ms stall as 300.
        int step = Math.max(1, Math.min(frameMs, 300));
        levelTimer += step;
        for (int i = 0; i < shakeTimers.length; i++) {
            shakeTimers[i] += step;
        }
        // Speeds scale with the elapsed time relative to the 40 ms reference frame, and with the
        // tile width. Example: speedLow 2457, step 40 and tileWidth 20 give 4914.
        int lowspeed = ((speedLow * step) / FRAME_SPEED_MS) * tileWidth / 10;
        int midspeed = ((speedMid * step) / FRAME_SPEED_MS) * tileWidth / 10;
        int hispeed = ((speedHigh * step) / FRAME_SPEED_MS) * tileWidth / 10;
        int maxspeed = ((speedMax * step) / FRAME_SPEED_MS) * tileWidth / 10;

        // Pays 6000 if any diamond lies on the outer ring of the playfield, 15000 otherwise, then
        // pauses the play section below for 1000 ms while the popups show.
        if (bonusTriggered) {
            bonusAwarded = true;

            boolean safe = false;
            for (int i = 0; i < diamondCells.size(); i++) {
                CellPos t = (CellPos) diamondCells.elementAt(i);
                if (t.x == 1 || t.x == areaWidth || t.y == 1 || t.y == areaHeight) {
                    safe = true;
                    break;
                }
            }
            bonusPoints = safe ? 6000 : 15000;
            int fh = g.getFont().getHeight();
            int outx = width / 2;
            int outy = height / 2 - fh;
            addScore(bonusPoints, -1, -1);

            queueMessage(outx, outy, true, "EXTRA BONUS", MSG_DURATION, MSG_EFFECT);
            queueMessage(outx, outy + ((fh * 4) / 5), true, String.valueOf(bonusPoints), MSG_DURATION, MSG_EFFECT);

            bonusCountdown = 1000;
            bonusTriggered = false;
            bonusShowing = true;
        }
        if (bonusShowing && bonusCountdown > 0) {
            bonusCountdown = Math.max(0, bonusCountdown - step);
            if (bonusCountdown == 0) {
                bonusShowing = false;
                bonusHintShown = false;
            }
        }

        if (!bonusShowing) {
            CellPos cpos = TileSprite.toCell(new FixedPos(player.posX, player.posY));

            // For example, 5 remaining, a cap of 3 and 1 active give 2 new drops this frame.
            int canSpawn = Math.min(dropsRemaining, maxActiveDrops - activeDrops);

            // With the player stopped, no drop active and none able to spawn, the level ends with
            // won false.
            if (!player.moving && activeDrops <= 0 && canSpawn == 0) {
                endLevel(false);
                return;
            }

            for (int i = 0; i < canSpawn; i++) {
                dropIncoming = true;
                dropsRemaining--;
                activeDrops++;
                // The drop's cell is opened and painted black at once, removing that target from
                // the board.
                CellPos target = pollTargetCell(cpos.x / tileWidth, cpos.y / tileHeight);
                Chaser c = new Chaser(spriteSet, this, DROP_MODEL);

                sprites.addElement(c);
                // Non-bonus drops get attackChance level * 5 capped at 20. From level 1, drops
                // spawned when dropsRemaining becomes even get extra abilities; on bonus levels
                // the same parity splits turn behaviour.
                c.attackChance = Math.min(20, level * 5);
                if (isBonusLevel()) {
                    c.canDefuse = true;
                    c.canPush = true;
                    c.canLink = true;
                    c.canSwap = false;
                    c.attackChance = 60;
                    if (dropsRemaining % 2 == 0) {
                        c.turnChance = 50;
                        c.wanderChance = 10;
                    } else {
                        c.turnChance = 20;
                    }
                } else if (level > 0 && dropsRemaining % 2 == 0) {
                    c.canPush = true;
                    c.canLink = true;
                    c.canSwap = false;
                    c.attackChance = 40;
                    c.turnChance = 25;
                }
                addSprite(c, true);
                c.setPosition((target.x - 1) * tileWidth, (target.y - 1) * tileHeight);
                board[target.y][target.x] = ' ';
                drawCell(target.x, target.y, emptyImage);
            }
            if (dropIncoming) {
                // Every spawn restarts the 5000 ms flash for the remaining targets.
                flashTimer = 5000;
                dropIncoming = false;
            }

            if (flashTimer > 0) {
                flashTimer = Math.max(0, flashTimer - step);
                // While more than 2000 ms remain, pending targets blink between flashBrick and
                // brick every 333 ms. Once the timer reaches zero they end on brick.
                boolean active = (flashTimer / 333) % 2 != 0;
                boolean blinking = flashTimer >= 2000;
                Image tile = active && blinking ? flashBrick : brick;
                tile = flashTimer == 0 ? brick : tile;
                for (int i = 0; i < targetCells.size(); i++) {
                    CellPos tar = (CellPos) targetCells.elementAt(i);
                    drawCell(tar.x, tar.y, tile);
                }
            }

            if (player.state == 107 && !player.playing) {
                endLevel(true);
                return;
            }

            if (player.state != 107) {
                for (int i = 0; i < sprites.size(); i++) {
                    Chaser other = (Chaser) sprites.elementAt(i);
                    // Each chaser in state 108 touching the player scores 250 and is removed; i--
                    // keeps the loop on the element that slid into this index.
                    if (other.state == 108 && player.collidesWith(other)) {
                        addScore(250, other.posX >> 12, other.posY >> 12);
                        sprites.removeElementAt(i--);
                        removeSprite(other);
                        activeDrops--;
                    }
                }
                // Any chaser still overlapping the player starts its blink.
                if (indexOfSprite(player) != -1) {
                    player.startBlink();
                }
            }
            player.moveStep(maxspeed, true);
            player.update(directions, step, hispeed, hispeed);
            if (player.state != 107) {
                nextTimer = Math.max(0, nextTimer - step);
                // Iterates a copy because moveStep and stepTo may change sprites.
                Vector temp = copyVector(sprites);
                int turns = 0;
                Chaser other = null;
                int attack = 0;
                for (int i = 0; i < temp.size(); i++) {
                    Chaser c = (Chaser) temp.elementAt(i);
                    c.moveStep(midspeed, true);
                    c.stepTo(step, lowspeed);
                    other = c;

                    if (c.turnChance >= 60) {
                        turns++;
                    }
                    if (c.attackChance >= 20) {
                        attack++;
                    }
                }
                // After the 30000 ms from startLevel, if no chaser has turnChance 60 or more, the
                // last one iterated gets 90, and this repeats every frame while the condition
                // holds.
                if (turns == 0 && other != null && nextTimer == 0) {
                    other.turnChance = 90;
                    other.wanderChance = 10;
                }
                // If no chaser has attackChance of 20 or more, the first gets level * 20 capped at
                // 80, so at level 0 it gets 0.
                if (attack == 0 && sprites.size() > 0) {
                    ((Chaser) sprites.elementAt(0)).attackChance = Math.min(level * 20, 80);
                }
            }
        }

        animationTime += step;

        // While the hint is shown, diamonds alternate between glow and glowHint every 500 ms.
        boolean warning = animationTime / 500 % 2 != 0 && bonusHintShown;
        Image glowFrame = warning ? glowHint : glow;

        for (int i = 0; i < diamondCells.size(); i++) {
            CellPos con = (CellPos) diamondCells.elementAt(i);
            drawCell(con.x, con.y, glowFrame);
        }

        drawBorder();

        drawSprite(g, player);

        // Overlays and messages below are drawn in playfield coordinates, shifted by the border
        // margin.
        g.translate(BRD_X, BRD_Y);

        paintOverlay(g);
        drawQueuedMessages(g);
        removeFinishedSprites(false);
    }

    /**
     * Sprites that stopped playing, or every sprite when stop is true, leave activeSprites; those
     * also marked dead replay image 21 once, and the rest are removed. Finished dead sprites are
     * then removed and score 750.
     */
    private void removeFinishedSprites(boolean stop) {
        for (int i = 0; i < activeSprites.size(); i++) {
            TileSprite sdead = (TileSprite) activeSprites.elementAt(i);
            if (!sdead.playing || stop) {
                activeSprites.removeElementAt(i);
                i--;

                if (deadSprites.contains(sdead)) {
                    sdead.showImage(21);
                    sdead.restartOnce();
                } else {
                    removeSprite(sdead);
                }
            }
        }
        for (int i = 0; i < deadSprites.size(); i++) {
            TileSprite sdead = (TileSprite) deadSprites.elementAt(i);
            if (!sdead.playing || stop) {
                removeSprite(sdead);

                deadSprites.removeElementAt(i);
                i--;
                addScore(750, sdead.posX >> 12, sdead.posY >> 12);
            }
        }
    }

    /**
     * An entry shows until levelTimer passes start + duration, then is removed. With a 500 ms
     * effect it is drawn in 250 ms windows 0, 2, 4 and hidden in 1, 3, 5.
     */
    private void drawQueuedMessages(Graphics g) {
        for (int i = 0; i < queuedMessages.size(); i++) {
            Object[] obj = (Object[]) queuedMessages.elementAt(i);
            int x = ((Integer) obj[0]).intValue();
            int y = ((Integer) obj[1]).intValue();
            boolean large = ((Boolean) obj[2]).booleanValue();
            String message = (String) obj[3];
            int start = ((Integer) obj[4]).intValue();
            int duration = ((Integer) obj[5]).intValue();
            int effect = ((Integer) obj[6]).intValue();

            if (levelTimer < start + duration) {
                if (large) {
                    paintLarge(g);
                } else {
                    paintSmall(g);
                }
                boolean enabled = true;
                if (effect != 0) {
                    int cycleIndex = (levelTimer - start) / (effect / 2);
                    enabled = cycleIndex % 2 == 0;
                }
                if (enabled) {
                    drawLabel(g, x, y, message);
                }
            } else {
                queuedMessages.removeElementAt(i--);
            }

        }
    }

    /**
     * The start time is stamped from levelTimer, so expiry and blinking follow level time rather
     * than wall time.
     */
    private void queueMessage(int x, int y, boolean large, String message, int duration, int effect) {
        queuedMessages.addElement(new Object[]{
            new Integer(x), new Integer(y),
            new Boolean(large), message,
            new Integer(levelTimer),
            new Integer(duration),
            new Integer(effect)
        });
    }

    /**
     * Clamps x so the centred text cannot start left of 0, paints a black box from y + 2 down by
     * the font baseline behind it, and restores the caller's colour afterwards.
     */
    private void drawLabel(Graphics g, int x, int y, String message) {
        int tempcolor = g.getColor();
        int stringwidth = g.getFont().stringWidth(message);
        if (x - (stringwidth / 2) < 0) {
            x = stringwidth / 2;
        }

        g.setColor(0xff000000);
        g.fillRect(x - (stringwidth / 2), y + 2,
            stringwidth, g.getFont().getBaselinePosition());

        g.setColor(0xffffffff);
        g.drawString(message, x, y, Graphics.TOP | Graphics.HCENTER);
        g.setColor(tempcolor);
    }

    // every fourth level is a bonus level
    public boolean isBonusLevel() {
        // level is zero-based, so level 3, shown as "Level: 4", is the first bonus level, followed
        // by 7 and 11.
        return (level + 1) % 4 == 0;
    }
}
