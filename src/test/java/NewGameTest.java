/*
 * Starts a game with FIRE on the title and checks that it begins on the first level with four
 * lives, then checks that the Start command during play restores both lives and score.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void fireOnTheTitleOrStartGivesLevelOneWithFourLives() {
        Main game = Phone.start();
        Phone.tap(game.canvas.getKeyCode(Canvas.FIRE));
        Phone.waitFor("intro", () -> game.screen == Event.INTRO);
        assertEquals(0, game.level);
        assertEquals(4, game.lives);
        Phone.waitFor("board after the intro", () -> game.screen == Event.PLAY && game.board != null);

        Phone.onPhone(() -> {
            game.lives = 1;
            game.score = 500;
        });
        Phone.command("Start");
        assertEquals(Event.INTRO, game.screen);
        assertEquals(4, game.lives);
        assertEquals(0, game.score);
    }
}
