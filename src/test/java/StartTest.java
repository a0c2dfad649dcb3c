/*
 * Starts the game through Phone and checks the state it opens in: the title screen on a
 * MenuCanvas, the brick and sprite set 29 loaded, and a tile width of 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsTheSheetAndShowsTheTitle() {
        Main game = Phone.start();
        assertEquals(Event.TITLE, game.screen);
        assertTrue(game.canvas instanceof MenuCanvas);
        assertNotNull(game.brick);
        assertNotNull(game.spriteSet.getImages(29));
        assertEquals(20, game.tileWidth);
    }
}
