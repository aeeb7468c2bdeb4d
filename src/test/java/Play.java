import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host and drives a GameScreen one frame at a time:
 * its thread stopped, keys pressed and released, each frame painted into an offscreen Image.
 */
final class Play {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int STAR = 42;

    final GameMIDlet midlet;
    final GameScreen screen;
    final Image image;
    final Graphics graphics;

    /** Starts GameMIDlet anew, as a user does, and takes the screen that it makes. */
    static Play launched() {
        Headless.main (new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        GameScreen screen = (GameScreen) shown (midlet, null);
        screen.stopThread();
        try {
            // The game thread ends within one more frame of 100 ms.
            Thread.sleep (200);
        } catch (InterruptedException e) {
            throw new IllegalStateException (e);
        }
        return new Play (midlet, (GameScreen) shown (midlet, screen));
    }

    /** The running MIDlet's screen, started anew if none runs or an earlier test ended it. */
    static Play started() {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            return launched();
        }
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return new Play (midlet, (GameScreen) shown (midlet, null));
    }

    /** A new game screen on the running MIDlet, made current as GameMIDlet makes its own. */
    static Play fresh() {
        GameMIDlet midlet = started().midlet;
        GameScreen screen = new GameScreen (midlet);
        midlet.display.setCurrent (screen);
        return new Play (midlet, (GameScreen) shown (midlet, screen));
    }

    /**
     * Waits for the display's event thread to show the screen (any screen where it is null), then
     * for the paint that it queues on showing it, so that no paint of its own races the test.
     */
    static Object shown (GameMIDlet midlet, Object screen) {
        for (int i = 0; i < 200; i++) {
            Object current = midlet.display.getCurrent();
            if (current != null && (screen == null || current == screen)) {
                CountDownLatch painted = new CountDownLatch (1);
                midlet.display.callSerially (painted::countDown);
                try {
                    painted.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException (e);
                }
                return current;
            }
            try {
                Thread.sleep (10);
            } catch (InterruptedException e) {
                throw new IllegalStateException (e);
            }
        }
        throw new IllegalStateException ("the screen was never shown");
    }

    /** A fresh screen whose four purchase items are set bought by the test alone. */
    static Play bought() {
        Play play = fresh();
        for (int i = 0; i < 4; i++) {
            BaseCanvas.purchase.bought[i] = true;
        }
        return play;
    }

    private Play (GameMIDlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
        screen.stopThread();
        image = Image.createImage (screen.getWidth(), screen.getHeight());
        graphics = image.getGraphics();
    }

    /** One turn of BaseCanvas.run: the tick, then a paint. */
    void frame() {
        if (++GameUtils.tick == 120) {
            GameUtils.tick = 0;
        }
        screen.paint (graphics);
    }

    void frames (int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Presses a key for one frame. */
    void press (int keyCode) {
        screen.keyPressed (keyCode);
        frame();
        screen.keyReleased (keyCode);
    }

    /** Plays frames until the screen reaches the state; fails after a thousand. */
    void until (int state) {
        for (int i = 0; screen.state != state; i++) {
            if (i == 1000) {
                throw new AssertionError ("state " + screen.state + " never became " + state);
            }
            frame();
        }
    }

    /** From the main menu's start entry to the first talk scene, or to its purchase gate. */
    void startGame() {
        screen.setState ((byte) 3);
        screen.selection = 1;
        fire();
        if (screen.state == 12) {
            until (13);
            frame();
        }
    }

    /** Pages through story 0 to the first round's play. */
    void startRound() {
        startGame();
        while (screen.state == 13) {
            fire();
        }
        until (4);
    }

    /** Moves the cursor with the arrow keys to within 3 px of the point. */
    void moveTo (int x, int y) {
        while (screen.curX < x - 3) {
            press (key (Canvas.RIGHT));
        }
        while (screen.curX > x + 3) {
            press (key (Canvas.LEFT));
        }
        while (screen.curY < y - 3) {
            press (key (Canvas.DOWN));
        }
        while (screen.curY > y + 3) {
            press (key (Canvas.UP));
        }
    }

    /**
     * Waits out the countdown, fires on every difference, then waits for the win screen. The cursor
     * is set on each one, as walking it there could outlast hard difficulty's clock.
     */
    void winRound() {
        while (screen.gameState == 0) {
            frame();
        }
        for (int i = 0; i < screen.curBoneIndex.length; i++) {
            int[] bone = screen.bones[screen.curBoneIndex[i]];
            screen.curX = bone[0] + screen.camX + bone[2] / 2;
            screen.curY = bone[1] + screen.camY + bone[3] / 2;
            fire();
        }
        while (screen.gameState == 1) {
            frame();
        }
    }

    int key (int gameAction) {
        return screen.getKeyCode (gameAction);
    }

    void fire() {
        press (key (Canvas.FIRE));
    }

    int pixel (int x, int y) {
        int[] rgb = new int[1];
        image.getRGB (rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
