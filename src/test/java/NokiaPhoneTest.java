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
    }
}
