/*
 * Runs the game as a MIDlet with a fixed cycle of screens. startApp builds a canvas class chosen
 * by name, hands this object to it as the Loader, and starts a thread. That thread's run loads the
 * assets once, then repaints about every 40 ms. render dispatches the current screen: its entry
 * handler once after each screen change, then its frame handler on every frame. Subclasses supply
 * the handlers and call finishScreen or nextLevel to move on. Keys become held-direction flags,
 * and a vector of sprites drawn in insertion order forms the layers over a scrolled background.
 * render and newGame synchronize on this object, so a command never resets the game in the middle
 * of a frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game, runs its frames and screens, and keeps the keys and sprite layers.
 */
public abstract class Event extends MIDlet implements CommandListener, Runnable {
    /**
     * Target frame length: run sleeps for what is left of it after the repaint, so a 15 ms frame
     * sleeps 25 ms, and a frame over 40 ms still sleeps 1 ms.
     */
    private static final int FRAME_MS = 40;
    // Screens, in the order finishScreen moves through them; -1 while the assets load.
    static final int TITLE = 0;
    static final int INTRO = 1;
    static final int PLAY = 2;
    static final int COMPLETE = 3;
    static final int GAME_OVER = 4;

    /**
     * The same object as canvas, cast in startApp, so the chosen canvas class must implement
     * Loader or startApp throws ClassCastException.
     */
    public static Loader loader;
    public Canvas canvas;
    public Command okCommand = new Command("OK", Command.OK, 1);
    private Command startCommand = new Command("Start", Command.SCREEN, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    public int width;
    public int height;
    public int score;
    public int lives;
    public int level;
    /**
     * Milliseconds since the previous render, set at the start of each render.
     */
    public int frameMs;
    public int messageBackground;
    /**
     * Held arrows, set on press and cleared on release; blocked is cleared on any key release.
     */
    public DirectionFlags directions = new DirectionFlags();

    private Thread thread;
    private boolean loaded;
    private int progress;
    /**
     * Set by onHide and cleared by onShow; while it is true, run skips the repaint, so no screen
     * handler runs.
     */
    private boolean hidden;
    private long lastFrame;
    /**
     * Package-visible so tests can read it; it stays -1 until run has loaded the assets.
     */
    int screen = -1;
    /**
     * False until the current screen's entry handler has run; setScreen clears it.
     */
    private boolean entered;
    /**
     * Sprites painted by paintOverlay, element 0 first, so later elements draw over earlier ones.
     */
    private Vector layers = new Vector();
    private Image background;
    private int worldWidth;
    private int worldHeight;

    public abstract void loadAssets();

    public abstract void resetState();

    public abstract void showTitle(Graphics g);

    public abstract void tickTitle(Graphics g);

    public abstract void showIntro(Graphics g);

    public abstract void tickIntro(Graphics g);

    public abstract void updateLevel(Graphics g);

    public abstract void updateGame(Graphics g);

    public abstract void showLevelComplete(Graphics g);

    public abstract void tickLevelComplete(Graphics g);

    public abstract void showGameOver(Graphics g);

    public abstract void tickGameOver(Graphics g);

    /**
     * Runs on first start and on each resume after pauseApp. The canvas is built once, but every
     * call starts a new thread; the old one has already left its loop because pauseApp cleared the
     * field.
     */
    protected void startApp() {
        if (canvas == null) {
            // MenuCanvas is loaded by name only where the phone has the Nokia UI API
            String name = "PlainCanvas";
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                name = "MenuCanvas";
            } catch (ClassNotFoundException e) {
            }
            try {
                // Any failure to create the canvas, such as a missing class or no public
                // no-argument constructor, makes startApp throw a RuntimeException.
                canvas = (Canvas) Class.forName(name).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            loader = (Loader) canvas;
            loader.attach(this);
            canvas.addCommand(startCommand);
            canvas.addCommand(exitCommand);
            canvas.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        width = canvas.getWidth();
        height = canvas.getHeight();
        // Read again on every start and passed to the loader, so layout follows the canvas's
        // current size.
        loader.onSizeChanged(width, height);
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp() {
        // run loops only while this field holds the running thread, so clearing it ends the loop
        // at its next check.
        thread = null;
    }

    protected void destroyApp(boolean unconditional) {
        thread = null;
    }

    public void run() {
        // Assets load on the game thread the first time only; a resume skips straight to the loop.
        if (!loaded) {
            loadAssets();
            loaded = true;
            // Until here loaded is false, so every render draws only the progress bar.
            setScreen(TITLE);
        }
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // While hidden no frame runs.
            if (!hidden) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Called while loadAssets runs, before the frame loop starts, so it repaints at once to show
     * the new percent.
     */
    public void setProgress(int percent) {
        progress = percent;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Runs the current screen: its first handler once on entering it, then its frame handler.
     */
    public synchronized void render(Graphics g) {
        long now = System.currentTimeMillis();
        frameMs = (int) (now - lastFrame);
        lastFrame = now;
        // Undoes the translation left by the previous frame's drawSprite, so each frame starts at
        // the screen origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setFont(Font.getDefaultFont());
        if (!loaded) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xffffff);
            g.drawRect(width / 4, height / 2 - 4, width / 2, 8);
            // Integer arithmetic from left to right: a 176-pixel screen gives an 88-pixel outline,
            // and at 50 percent 88 * 50 / 100 = 44 pixels are filled.
            g.fillRect(width / 4, height / 2 - 4, width / 2 * progress / 100, 8);
            return;
        }
        // On the first frame of a screen, its entry handler and then its frame handler both run in
        // the same call.
        if (!entered) {
            entered = true;
            switch (screen) {
            case TITLE:
                showTitle(g);
                break;
            case INTRO:
                showIntro(g);
                break;
            case PLAY:
                updateLevel(g);
                break;
            case COMPLETE:
                showLevelComplete(g);
                break;
            case GAME_OVER:
                showGameOver(g);
                break;
            }
        }
        switch (screen) {
        case TITLE:
            tickTitle(g);
            break;
        case INTRO:
            tickIntro(g);
            break;
        case PLAY:
            updateGame(g);
            break;
        case COMPLETE:
            tickLevelComplete(g);
            break;
        case GAME_OVER:
            tickGameOver(g);
            break;
        }
    }

    /**
     * Runs nothing itself; the next render sees entered false and calls the new screen's entry
     * handler.
     */
    private void setScreen(int next) {
        screen = next;
        entered = false;
    }

    /**
     * A command can come on another thread than the frames, so the new game waits for the frame
     * being drawn.
     */
    private synchronized void newGame() {
        // Reached both from the Start command, on any screen, and from FIRE on the title.
        level = 0;
        resetState();
        setScreen(INTRO);
    }

    /**
     * Moves through TITLE, INTRO, PLAY and COMPLETE, then back to INTRO for the next level, and
     * from GAME_OVER to TITLE. Only nextLevel ever sets GAME_OVER.
     */
    public void finishScreen() {
        switch (screen) {
        case TITLE:
            newGame();
            break;
        case INTRO:
            setScreen(PLAY);
            break;
        case PLAY:
            setScreen(COMPLETE);
            break;
        case COMPLETE:
            // level rises only after a completed level; a replay after a lost life keeps it.
            level++;
            setScreen(INTRO);
            break;
        case GAME_OVER:
            setScreen(TITLE);
            break;
        }
    }

    /**
     * The player was caught: a life is lost, and the same level starts again while any is left.
     */
    public void nextLevel() {
        lives--;
        // With 2 lives, lives drops to 1 and INTRO replays the same level; with 1 life, it drops
        // to 0 and the game goes to GAME_OVER.
        setScreen(lives > 0 ? INTRO : GAME_OVER);
    }

    /**
     * The time it was hidden is not counted in the next frame.
     */
    public void onShow() {
        hidden = false;
        // Resets the frame clock, so frameMs for the next frame covers only time since the show.
        lastFrame = System.currentTimeMillis();
    }

    public void onHide() {
        hidden = true;
    }

    public void handleKeyPress(int keyCode) {
        int action = canvas.getGameAction(keyCode);
        // FIRE starts a game only on the title; setDirection ignores it, so it sets no direction
        // on any screen.
        if (action == Canvas.FIRE && screen == TITLE) {
            finishScreen();
        }
        setDirection(action, true);
    }

    public void handleKeyRelease(int keyCode) {
        setDirection(canvas.getGameAction(keyCode), false);
        // Cleared on every release, including keys that are not arrows.
        directions.blocked = false;
    }

    private void setDirection(int action, boolean held) {
        if (action == Canvas.UP) {
            directions.up = held;
        } else if (action == Canvas.DOWN) {
            directions.down = held;
        } else if (action == Canvas.LEFT) {
            directions.left = held;
        } else if (action == Canvas.RIGHT) {
            directions.right = held;
        }
    }

    /**
     * Start begins a new game from any screen. For Exit, destroyApp stops the frame loop before
     * notifyDestroyed ends the MIDlet.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == startCommand) {
            newGame();
        } else if (command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    public void addSprite(TileSprite sprite) {
        layers.addElement(sprite);
    }

    /**
     * Index 0 is painted first, so a sprite added beneath is drawn under every other layer.
     */
    public void addSprite(TileSprite sprite, boolean beneath) {
        if (beneath) {
            layers.insertElementAt(sprite, 0);
        } else {
            layers.addElement(sprite);
        }
    }

    public void removeSprite(TileSprite sprite) {
        layers.removeElement(sprite);
    }

    public void clearLayers() {
        layers.removeAllElements();
        background = null;
    }

    /**
     * Unlike clearLayers, this swaps in a new vector and keeps the background.
     */
    public void resetLayers() {
        layers = new Vector();
    }

    public void setBackground(Image image) {
        background = image;
    }

    public void setSize(int w, int h) {
        worldWidth = w;
        worldHeight = h;
    }

    /**
     * Scrolls the view over the world so the sprite stays on screen, centred where the world's
     * edges allow, and paints the background there.
     */
    public void drawSprite(Graphics g, TileSprite sprite) {
        // posX is fixed point, so >> 12 gives pixels. The sprite's centre is put at the screen's
        // centre, then clamped to the world. With a 320-pixel world, a 176-pixel screen and a
        // 16-pixel sprite: at pixel 200 the shift is 200 + 8 - 88 = 120; at pixel 10 it is -70,
        // clamped to 0; at pixel 300 it is 220, clamped to 144. A world narrower than the screen
        // gives a negative upper bound, which max turns into 0.
        int x = Math.max(0, Math.min(worldWidth - width, (sprite.posX >> 12) + sprite.width / 2 - width / 2));
        int y = Math.max(0, Math.min(worldHeight - height, (sprite.posY >> 12) + sprite.height / 2 - height / 2));
        g.translate(-x, -y);
        paintBackground(g);
    }

    public void paintBackground(Graphics g) {
        g.setColor(messageBackground);
        // Undoes the scroll in the coordinates, so the fill covers exactly the visible screen
        // whatever the shift.
        g.fillRect(-g.getTranslateX(), -g.getTranslateY(), width, height);
        if (background != null) {
            // Drawn at the world origin, so it scrolls with the view.
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paintOverlay(Graphics g) {
        for (int i = 0; i < layers.size(); i++) {
            ((TileSprite) layers.elementAt(i)).draw(g);
        }
    }

    public void paintLarge(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
    }

    public void paintSmall(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }
}
