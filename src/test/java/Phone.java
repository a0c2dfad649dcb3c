import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game in MicroEmulator's headless phone and works its keys as a player does.
 */
public class Phone {
    static Main game;

    static Main start() {
        // Main is loaded by the system class loader, so the emulator's MIDlet is the same Main
        // class the tests cast to and read.
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Main);
        game = (Main) MIDletBridge.getCurrentMIDlet();
        waitFor("the title", () -> game.screen == Event.TITLE);
        return game;
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Each wait polls every 10 ms and fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            pause(10);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the task on the phone's event thread, between two frames. */
    static void onPhone(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the task on the event thread, serialized with the frames, and the
        // latch holds the test until it has run.
        Display.getDisplay(game).callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Holds the key of a game action until the condition holds. */
    static void hold(int action, String what, BooleanSupplier until) {
        int key = game.canvas.getKeyCode(action);
        press(key);
        try {
            // The key is released in finally, so a failed wait does not leave it held for the next
            // test.
            waitFor(what, until);
        } finally {
            release(key);
        }
    }

    /** Presses and releases a button of the phone's keypad, such as SOFT1 or SELECT. */
    static void button(String name) {
        J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getName().equals(name)) {
                keypad.buttonPressed(b, '\0');
                keypad.buttonReleased(b, '\0');
                return;
            }
        }
        fail("no button " + name);
    }

    /** Opens the Nokia canvas's Options list with the left soft key. */
    static List options() {
        tap(-6);
        waitFor("Options list", () -> display().getCurrent() instanceof List);
        return (List) display().getCurrent();
    }

    /** Runs a command from the Options list with its OK, on the right soft key. */
    static void command(String label) {
        choose(label);
        waitFor("canvas", () -> display().getCurrent() == game.canvas);
    }

    static void choose(String label) {
        List list = options();
        int i = 0;
        // A label that is not in the list runs past its end, and getString throws.
        while (!list.getString(i).equals(label)) {
            i++;
        }
        int chosen = i;
        // The selection is set on the phone's thread, and then SOFT2 gives OK.
        onPhone(() -> list.setSelectedIndex(chosen, true));
        button("SOFT2");
    }

    /** Starts a new game with the Start command and goes straight to the board of a level. */
    static void play(int level) {
        Walker old = game.player;
        command("Start");
        onPhone(() -> {
            // With the level set first, finishScreen takes INTRO straight to PLAY on that level.
            game.level = level;
            game.finishScreen();
        });
        // A new player object shows that the level's board has been built.
        waitFor("board", () -> game.player != null && game.player != old);
        // past the frame that builds the board, the player waits a second before it can move
        onPhone(() -> { });
        waitFor("player", () -> game.player.state == 105);
    }

    /** Takes the level's chasers away; the level goes on, as they still count as active. */
    static void clearChasers() {
        onPhone(() -> {
            for (int i = 0; i < game.sprites.size(); i++) {
                // Each chaser is removed from the draw layers and then from the list, while
                // activeDrops is left unchanged.
                game.removeSprite((TileSprite) game.sprites.elementAt(i));
            }
            game.sprites.removeAllElements();
        });
    }

    /** Puts a hatched chaser on a cell; a held one waits there until it is let go. */
    static Chaser chaser(int x, int y, boolean held) {
        Chaser c = new Chaser(game.spriteSet, game, Main.DROP_MODEL);
        onPhone(() -> {
            c.startIdle();
            c.playSteps(null);
            c.startChase();
            if (held) {
                c.startWait(600000);
            }
            // Column 1 starts at pixel 0, the first pixel inside the wall.
            c.setPosition((x - 1) * game.tileWidth, (y - 1) * game.tileHeight);
            game.sprites.addElement(c);
            // Added beneath the other layers, so the player is drawn over it.
            game.addSprite(c, true);
        });
        return c;
    }

    /** Lays cells on the board along a row, from column x to the right. */
    static void lay(int x, int y, String cells) {
        onPhone(() -> {
            for (int i = 0; i < cells.length(); i++) {
                if (cells.charAt(i) == ' ') {
                    game.clearCell(y, x + i);
                } else {
                    game.setCell(y, x + i, cells.charAt(i));
                }
            }
        });
    }

    static int col(TileSprite s) {
        // Shifting right by 12 turns 20.12 fixed point into pixels. With 16-pixel tiles, pixel 40
        // is column 40 / 16 + 1 = 3.
        return (s.posX >> 12) / game.tileWidth + 1;
    }

    static int row(TileSprite s) {
        return (s.posY >> 12) / game.tileHeight + 1;
    }

    /** On the cell's first pixel, as the walkers take it: a step may leave a part of a pixel over. */
    static boolean onCell(TileSprite s, int x, int y) {
        return s.posX >> 12 == (x - 1) * game.tileWidth && s.posY >> 12 == (y - 1) * game.tileHeight;
    }
}
