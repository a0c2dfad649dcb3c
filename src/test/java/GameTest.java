/*
 * Plays the game in the headless phone and checks its rules: fixed walled boards, cell-by-cell
 * walking, sliding and crushing blocks, hatching and breaking eggs, wall shaking, the diamond
 * bonus, lives, level end, scrolling, and pausing while hidden. Each test starts a fresh game
 * through play, which also records the player's starting cell in px and py. The cells around that
 * spot are then laid with Phone.lay, and chasers are removed or placed, so results do not depend
 * on the level's layout. Direct writes to game fields go through Phone.onPhone, between frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    /**
     * One MIDlet serves the whole class; each test starts a new game on it through play.
     */
    static Main game;
    // the player's cell at the start of a level
    int px;
    int py;

    @BeforeClass
    public static void startPhone() {
        game = Phone.start();
    }

    private void play(int level) {
        Phone.play(level);
        // The centre of the play area in 1-based board columns; for example, an areaWidth of 11
        // gives column 6. Columns 0 and areaWidth + 1 are wall.
        px = game.areaWidth / 2 + 1;
        py = game.areaHeight / 2 + 1;
    }

    private static char[][] copy(char[][] board) {
        char[][] c = new char[board.length][];
        for (int y = 0; y < board.length; y++) {
            // Clones each row, so later changes to the board do not show in the snapshot.
            c[y] = (char[]) board[y].clone();
        }
        return c;
    }

    private static int count(char[][] board, char cell) {
        int n = 0;
        for (int y = 0; y < board.length; y++) {
            for (int x = 0; x < board[y].length; x++) {
                n += board[y][x] == cell ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void levelBoardIsTheSameEachTimeAndWalled() {
        play(2);
        char[][] first = copy(game.board);
        // The board includes a ring of wall around the play area, hence the +2.
        int w = game.areaWidth + 2;
        int h = game.areaHeight + 2;
        for (int x = 0; x < w; x++) {
            assertEquals('W', first[0][x]);
            assertEquals('W', first[h - 1][x]);
        }
        for (int y = 0; y < h; y++) {
            assertEquals('W', first[y][0]);
            assertEquals('W', first[y][w - 1]);
        }
        // six eggs, of which three have hatched at once, and three diamonds
        assertEquals(3, count(first, 'E'));
        assertEquals(3, count(first, 'D'));
        assertEquals(3, game.sprites.size());

        // The same level number builds the same board; a different level builds a different one.
        play(2);
        assertArrayEquals(first, copy(game.board));
        play(1);
        assertFalse(java.util.Arrays.deepEquals(first, game.board));
    }

    @Test
    public void heldArrowWalksCellByCellAndNotIntoABlock() {
        play(0);
        Phone.clearChasers();
        // a corridor to the left that ends at a diamond block that has no room to slide
        Phone.lay(px - 4, py, "BD   ");
        // The row laid from px - 4 reads B, D, then open cells up to px, so the player walks left
        // until it stands on px - 2, next to the diamond.
        Phone.hold(Canvas.LEFT, "walk to the block", () -> Phone.onCell(game.player, px - 2, py));
        // After the key is released, the pause gives any remaining movement time to show before
        // checking that the player did not go on into the diamond.
        Phone.pause(300);
        assertEquals(px - 2, Phone.col(game.player));
        assertEquals(py, Phone.row(game.player));
        assertEquals('D', game.board[py][px - 3]);

        // The diamond has a block behind it, so pushing sets blocked instead of moving it.
        Phone.hold(Canvas.LEFT, "a push against it", () -> game.directions.blocked);
        assertTrue(Phone.onCell(game.player, px - 2, py));
        assertEquals('D', game.board[py][px - 3]);
    }

    /** Pushes the block left of the player, and waits until it has landed. */
    private void pushLeft() {
        // Waits for the push to start and then to finish; the player stays moving while the block
        // slides.
        Phone.hold(Canvas.LEFT, "the push", () -> game.player.moving);
        Phone.waitFor("the block to land", () -> !game.player.moving);
    }

    @Test
    public void pushedBlockSlidesUntilItStops() {
        play(0);
        Phone.clearChasers();
        // The row reads B, open, open, B, open from px - 4, so the block at px - 1 slides left
        // until the block at px - 4 stops it at px - 3.
        Phone.lay(px - 4, py, "B  B ");
        pushLeft();
        assertEquals('B', game.board[py][px - 3]);
        assertEquals(' ', game.board[py][px - 2]);
        assertEquals(' ', game.board[py][px - 1]);
        // No chaser is in the way, so a push alone scores nothing.
        assertEquals(0, game.score);
    }

    /**
     * The egg at px + 1 has a block behind it and so has no room to slide; pushing it right breaks
     * it. The assertions expect the break to use up the one drop added here.
     */
    private void breakEgg() {
        Phone.clearChasers();
        Phone.onPhone(() -> game.dropsRemaining++);
        Phone.lay(px + 1, py, "EB");
        int before = game.score;
        Phone.hold(Canvas.RIGHT, "the egg to break", () -> game.board[py][px + 1] == ' ');
        // The cell clears before the points arrive, so the test waits for the score separately.
        Phone.waitFor("the egg's points", () -> game.score != before);
        assertEquals(before + 750, game.score);
        assertEquals(0, game.dropsRemaining);
    }

    @Test
    public void eggBlockWithNoRoomBehindBreaksFor750() {
        play(0);
        breakEgg();
        assertEquals(' ', game.board[py][px + 1]);
        assertEquals('B', game.board[py][px + 2]);

        // a spent explosion still draws when it is paused
        TileSprite explosion = new TileSprite(game.spriteSet);
        explosion.showImage(24);
        explosion.playOnce(1000);
        Phone.pause(50);
        Graphics g = Image.createImage(game.width, game.height).getGraphics();
        explosion.draw(g);
        // The test expects the run to have ended by a draw 50 ms into a 1000 ms playOnce.
        assertFalse(explosion.playing);
        explosion.pause();
        explosion.draw(g);
    }

    @Test
    public void slidingBlockCrushesAChaserFor400() {
        play(0);
        Phone.clearChasers();
        Phone.lay(px - 4, py, "B  B ");
        // The held chaser at px - 2 lies in the block's path; the crush pays 400, removes it from
        // sprites and lowers activeDrops by one.
        Chaser c = Phone.chaser(px - 2, py, true);
        int drops = game.activeDrops;
        pushLeft();
        assertEquals(400, game.score);
        assertFalse(game.sprites.contains(c));
        assertEquals(drops - 1, game.activeDrops);
        assertEquals('B', game.board[py][px - 3]);

        // a chaser's block carries the player along, then crushes a chaser beyond
        play(0);
        Phone.clearChasers();
        Phone.lay(px - 3, py, "B   B ");
        Chaser beyond = Phone.chaser(px - 2, py, true);
        Chaser pusher = Phone.chaser(px + 2, py, true);
        Phone.onPhone(() -> {
            // Taken out of sprites so the game does not drive it, then made to push left and
            // stepped by hand until it stops, all in one event-thread call.
            game.sprites.removeElement(pusher);
            pusher.startChase();
            pusher.canPush = true;
            pusher.canLink = true;
            pusher.canSwap = false;
            DirectionFlags left = new DirectionFlags();
            left.left = true;
            left.blocked = true;
            pusher.update(left, 40, 4096, 4096);
            while (pusher.moving) {
                pusher.moveStep(4096, true);
            }
        });
        assertEquals(400, game.score);
        assertFalse(game.sprites.contains(beyond));
        // The same state that caught() waits for as the player's blink.
        assertEquals(107, game.player.state);
    }

    @Test
    public void chasersHatchFromEggBlocksAndMove() {
        play(2);
        // Notes every egg cell before the hatch, to check that the new chaser appears on one of
        // them and leaves that cell empty.
        java.util.Vector<String> eggs = new java.util.Vector<>();
        for (int y = 1; y <= game.areaHeight; y++) {
            for (int x = 1; x <= game.areaWidth; x++) {
                if (game.board[y][x] == 'E') {
                    eggs.addElement(x + "," + y);
                }
            }
        }
        // one chaser goes, so the next egg hatches
        Chaser gone = (Chaser) game.sprites.elementAt(0);
        Phone.onPhone(() -> {
            game.sprites.removeElement(gone);
            game.removeSprite(gone);
            game.activeDrops--;
        });
        Phone.waitFor("a new chaser", () -> game.sprites.size() == 3 && !game.sprites.contains(gone));
        Chaser c = (Chaser) game.sprites.lastElement();
        int x = Phone.col(c);
        int y = Phone.row(c);
        assertTrue(eggs.contains(x + "," + y));
        assertEquals(' ', game.board[y][x]);
        // A new chaser starts below 105, the state play waits for before the player can move, and
        // reaches it as it sets off.
        assertTrue(c.state < 105);
        Phone.waitFor("the chaser to move", () -> c.state == 105 && (Phone.col(c) != x || Phone.row(c) != y));
        assertTrue(c.playing);

        // on a cell, a chaser heading up a corridor goes on, and only a block is a way to attack
        Phone.clearChasers();
        Chaser on = new Chaser(game.spriteSet, game, Main.DROP_MODEL);
        on.wanderChance = 100;
        assertTrue(chaserWay(on, 0, "B B", "B B", "B B").up);
        assertFalse(chaserWay(on, 100, "   ", "   ", "   ").blocked);
        assertTrue(chaserWay(on, 100, "BBB", "B B", "BBB").blocked);
    }

    /** Lays the three rows around the player's cell, and asks the chaser there for its way. */
    private DirectionFlags chaserWay(Chaser c, int attackChance, String above, String row, String below) {
        Phone.lay(px - 1, py - 1, above);
        Phone.lay(px - 1, py, row);
        Phone.lay(px - 1, py + 1, below);
        DirectionFlags way = new DirectionFlags();
        Phone.onPhone(() -> {
            c.attackChance = attackChance;
            // Copies the result inside the event, so later changes to the chaser's own flags do
            // not alter what is returned.
            way.copyFrom(c.nextDirections(true, px * game.tileWidth, py * game.tileHeight));
        });
        return way;
    }

    @Test
    public void shakenWallStunsChaserThatPays250OrChasesAgain() {
        play(0);
        Phone.clearChasers();
        // Clears row py from column 1 up to px - 1, so holding LEFT walks the player to the left
        // wall.
        Phone.lay(1, py, repeat(' ', px - 1));
        Phone.lay(1, py + 1, " B");
        Phone.lay(1, py - 1, "B");
        Phone.lay(1, py - 2, " B");
        Chaser walkedOver = Phone.chaser(1, py + 1, true);
        Chaser leftAlone = Phone.chaser(1, py - 2, true);
        // Walking into the left wall shakes it; only shakeTimers[2] is expected to fall below
        // 1000, and the other three stay above it.
        Phone.hold(Canvas.LEFT, "the wall to flash", () -> game.shakeTimers[2] < 1000);
        assertTrue(game.shakeTimers[0] > 1000 && game.shakeTimers[1] > 1000 && game.shakeTimers[3] > 1000);
        Phone.onPhone(() -> {
            // Letting both held chasers go at once puts them where the shake can stun them.
            walkedOver.startWait(0);
            leftAlone.startWait(0);
        });
        Phone.waitFor("the stun", () -> walkedOver.state == 108 && leftAlone.state == 108);

        // The player, standing at column 1, presses DOWN onto the stunned chaser below, which pays
        // 250; the one left alone recovers and chases again.
        Phone.hold(Canvas.DOWN, "the stunned chaser to go", () -> !game.sprites.contains(walkedOver));
        assertEquals(250, game.score);
        Phone.waitFor("the chase again", () -> leftAlone.state == 105);
    }

    /** Pushes a diamond left into the middle of two others on column cx. */
    private void lineUpDiamonds(int cx) {
        Phone.clearChasers();
        Phone.onPhone(() -> {
            for (int y = 1; y <= game.areaHeight; y++) {
                for (int x = 1; x <= game.areaWidth; x++) {
                    if (game.board[y][x] == 'D') {
                        game.clearCell(y, x);
                    }
                }
            }
        });
        // At column 1 the wall at column 0 stops the diamond, so no stopping block is laid.
        if (cx > 1) {
            Phone.lay(cx - 1, py, "B");
        }
        Phone.lay(cx, py, repeat(' ', px - cx));
        Phone.lay(px - 1, py, "D");
        Phone.lay(cx, py - 1, "D");
        Phone.lay(cx, py + 1, "D");
        pushLeft();
        assertEquals('D', game.board[py][cx]);
    }

    private static String repeat(char c, int n) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < n; i++) {
            s.append(c);
        }
        return s.toString();
    }

    @Test
    public void threeDiamondsInALinePayTheBonus() {
        play(0);
        lineUpDiamonds(px - 2);
        Phone.waitFor("the bonus", () -> game.score != 0);
        // A line in the open pays 15000, while the same line against the wall pays 6000.
        assertEquals(15000, game.score);

        play(0);
        lineUpDiamonds(1);
        Phone.waitFor("the bonus", () -> game.score != 0);
        assertEquals(6000, game.score);
    }

    private void caught() {
        // A held chaser placed on the player's own cell catches it at once.
        Phone.chaser(px, py, true);
        Phone.waitFor("the blink", () -> game.player.state == 107);
    }

    @Test
    public void caughtCostsALifeAndReplaysTheLevelUntilGameOver() {
        play(0);
        char[][] board = game.board;
        char[][] cells = copy(board);
        caught();
        Phone.waitFor("the intro again", () -> game.screen == Event.INTRO);
        // A new game has four lives, so one catch leaves three, and the level stays 0.
        assertEquals(3, game.lives);
        assertEquals(0, game.level);
        Phone.waitFor("the board again", () -> game.screen == Event.PLAY);
        Phone.waitFor("the player", () -> game.player.state == 105);
        // The replay keeps the same board array with the same cells.
        assertSame(board, game.board);
        assertArrayEquals(cells, copy(game.board));

        // With one life left, the next catch leads to GAME_OVER, and the game's own screens then
        // return to TITLE.
        Phone.onPhone(() -> game.lives = 1);
        caught();
        Phone.waitFor("Game Over", () -> game.screen == Event.GAME_OVER);
        Phone.waitFor("the title", () -> game.screen == Event.TITLE);
    }

    @Test
    public void caughtOnABonusLevelEndsTheLevel() {
        play(3);
        assertTrue(game.isBonusLevel());
        caught();
        Phone.waitFor("the end of the level", () -> game.screen == Event.COMPLETE);
        // Lives stay at 4: a catch on a bonus level costs no life.
        assertEquals(4, game.lives);
    }

    @Test
    public void levelWithoutChasersOrEggsIsCompleteWithATimeBonus() {
        play(2);
        assertFalse(game.isBonusLevel());
        Phone.clearChasers();
        Phone.onPhone(() -> {
            // With no active or remaining drops, the level ends even though the board is
            // unchanged.
            game.activeDrops = 0;
            game.dropsRemaining = 0;
        });
        Phone.waitFor("the end of the level", () -> game.screen == Event.COMPLETE);
        Phone.waitFor("the time bonus", () -> game.score != 0);
        assertEquals(5000, game.score);
        // From COMPLETE, finishScreen raises level to 3, which is a bonus level.
        Phone.onPhone(() -> game.finishScreen());
        assertEquals(Event.INTRO, game.screen);
        assertEquals(3, game.level);
        assertTrue(game.isBonusLevel());
    }

    @Test
    public void everyThirtyThousandPointsGiveALifeInEachGame() {
        play(0);
        // 29500 + 750 = 30250 passes 30000 and gives a fifth life; the second game repeats this to
        // show the threshold starts again with each game.
        Phone.onPhone(() -> game.score = 29500);
        breakEgg();
        assertEquals(5, game.lives);

        play(0);
        Phone.onPhone(() -> game.score = 29500);
        breakEgg();
        assertEquals(5, game.lives);
    }

    @Test
    public void viewFollowsThePlayerWithinTheBoard() {
        play(5);
        // How far the view can scroll: the board's pixel width plus a BRD_X margin on each side,
        // less the screen width.
        int scroll = (2 * Main.BRD_X + game.areaWidth * game.tileWidth) - game.width;
        assertTrue(scroll > 0);
        int[] shifts = new int[3];
        Phone.onPhone(() -> {
            Graphics g = Image.createImage(game.width, game.height).getGraphics();
            int[] cols = {1, game.areaWidth, game.areaWidth / 2 + 1};
            for (int i = 0; i < cols.length; i++) {
                // The player is put on the first, last and middle columns. Only the x translation
                // is reset between calls, as only the x shift is checked.
                game.player.setPosition((cols[i] - 1) * game.tileWidth, 0);
                g.translate(-g.getTranslateX(), 0);
                game.drawSprite(g, game.player);
                shifts[i] = -g.getTranslateX();
            }
        });
        assertEquals(0, shifts[0]);
        assertEquals(scroll, shifts[1]);
        // For example, with areaWidth 21, 16-pixel tiles and a 176-pixel screen, this is 10 * 16 +
        // 8 - 88 = 80.
        assertEquals((game.areaWidth / 2) * game.tileWidth + game.tileWidth / 2 - game.width / 2, shifts[2]);
    }

    @Test
    public void nothingMovesOrCountsDownWhileHidden() {
        // the intro's two seconds do not run out while the Options list hides it
        Phone.command("Start");
        Phone.options();
        // 2200 ms is longer than the intro's two seconds, so the intro would have ended had it
        // been running.
        Phone.pause(2200);
        Phone.button("SOFT1");
        Phone.waitFor("canvas", () -> Phone.display().getCurrent() == game.canvas);
        Phone.pause(200);
        assertEquals(Event.INTRO, game.screen);
        Phone.waitFor("the board", () -> game.screen == Event.PLAY && game.levelTimer > 0);

        Phone.options();
        int time = game.levelTimer;
        int x = game.player.posX;
        Phone.pause(300);
        // While the list hides the canvas, neither the level timer nor the player's position
        // changes.
        assertEquals(time, game.levelTimer);
        assertEquals(x, game.player.posX);
        Phone.button("SOFT1");
        Phone.waitFor("the frames again", () -> game.levelTimer > time);
    }
}
