/*
 * Drives the Nokia canvas's keys: the middle soft key starts a game as FIRE does, and the left
 * soft key opens an Options list of Start and Exit whose Cancel returns to the screen the game was
 * on. An OK on an empty list returns to the game canvas.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class NokiaPhoneTest {
    @Test
    public void softKeysOpenTheOptionsListAndMiddleKeyIsFire() {
        Main game = Phone.start();
        Phone.tap(-5);
        Phone.waitFor("intro after the middle soft key", () -> game.screen == Event.INTRO);
        Phone.onPhone(() -> game.finishScreen());

        List list = Phone.options();
        assertEquals(2, list.size());
        assertEquals("Start", list.getString(0));
        assertEquals("Exit", list.getString(1));
        Phone.button("SOFT1");
        Phone.waitFor("canvas after Cancel", () -> Phone.display().getCurrent() == game.canvas);
        assertEquals(Event.PLAY, game.screen);

        Phone.command("Start");
        assertEquals(Event.INTRO, game.screen);

        // OK on an Options list with no command in it runs nothing
        MenuCanvas bare = new MenuCanvas();
        bare.attach(game);
        bare.setCommandListener(game);
        bare.keyPressed(-6);
        Phone.waitFor("the empty list", () -> Phone.display().getCurrent() instanceof List);
        List empty = (List) Phone.display().getCurrent();
        assertEquals(0, empty.size());
        bare.commandAction(game.okCommand, empty);
        Phone.waitFor("canvas after OK", () -> Phone.display().getCurrent() == game.canvas);
    }
}
