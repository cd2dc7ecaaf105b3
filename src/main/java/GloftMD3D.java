import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It makes the GameResources canvas once and hands the life cycle on to it:
 * the canvas reads paused and resumed, and its run loop calls destroyApp when the game ends.
 */
public class GloftMD3D extends MIDlet {
    public static GloftMD3D instance;
    public static boolean paused;
    public static boolean resumed;
    private GameResources canvas;

    public GloftMD3D() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every resume, so the canvas is made only on the first call and
        // keeps the game's state across pauses.
        if (canvas == null) {
            canvas = new GameResources();
        }
        canvas.onStart();
    }

    protected void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        instance = null;
        notifyDestroyed();
    }

    /** The power bar is highlighted while the power meter runs (state 17). */
    public boolean isBarHighlighted() {
        // Only the state on top of the stack counts, so a state pushed over 17 ends the highlight.
        return GameResources.stateStack[GameResources.stackTop] == 17;
    }

    /** The power meter and the aim rays are hidden while the game or its pause menu is up. */
    public boolean isPaused() {
        return paused || GameResources.stateStack[GameResources.stackTop] == 26;
    }

    /** Leaving a match drops the venue's 3D world. */
    public void resetScene() {
        GameResources.unloadWorld();
    }
}
