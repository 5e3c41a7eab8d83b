import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftVSPG extends MIDlet {
    public static GloftVSPG instance;
    public static GameState canvas = null;

    public GloftVSPG() {
        instance = this;
    }

    /**
     * The canvas is built only on the first start; a resume after pauseApp keeps the existing
     * GameState and its progress.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameState();
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.running = true;
        // The emulator resumes a paused MIDlet without showing the canvas again.
        canvas.showNotify();
    }

    /**
     * Stops the game loop before reporting the pause, so nothing keeps running while the MIDlet is
     * paused.
     */
    public void pauseApp() {
        // A pause need not hide the canvas: hideNotify stops the music and opens the in-game menu.
        canvas.hideNotify();
        canvas.running = false;
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        // Clearing the current displayable before notifying destruction leaves nothing on screen
        // for the platform to repaint once the MIDlet is gone.
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
