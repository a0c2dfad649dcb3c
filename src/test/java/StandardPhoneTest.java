/*
 * Starts the game through Phone, checks that it draws on a PlainCanvas, presses SOFT2 to reach the
 * intro with four lives, then presses SOFT1 and waits until the emulator's current MIDlet is no
 * longer this game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StandardPhoneTest {
    @Test
    public void runsOnPlainCanvasWithCommandsOnSoftKeys() {
        Main game = Phone.start();
        assertTrue(game.canvas instanceof PlainCanvas);
        Phone.button("SOFT2");
        Phone.waitFor("intro after Start", () -> game.screen == Event.INTRO);
        assertEquals(4, game.lives);
        Phone.button("SOFT1");
        Phone.waitFor("end after Exit", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game);
    }
}
