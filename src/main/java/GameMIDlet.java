/*
 * The first startApp takes the Display, builds a GameScreen, shows it and starts its frame thread;
 * later startApp calls change nothing, and exit ends the MIDlet through destroyApp and
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public Display display = null;
    private GameScreen screen = null;

    public void startApp() {
        if (screen == null) {
            display = Display.getDisplay (this);
            screen = new GameScreen (this);
            display.setCurrent (screen);
            screen.startThread();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp (boolean unconditional) {
    }

    public final void exit() {
        destroyApp (true);
        notifyDestroyed();
    }
}
