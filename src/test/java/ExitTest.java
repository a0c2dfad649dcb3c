/*
 * Checks that choosing Exit from the Options list ends the running game MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Main game = Phone.start();
        Phone.choose("Exit");
        Phone.waitFor("end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
