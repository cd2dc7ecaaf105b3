import javax.microedition.midlet.MIDlet;

/** The game's MIDlet. */
public class GloftMD3D extends MIDlet {
    public static GloftMD3D instance;
    public static GloftMD3D midlet;
    public static boolean paused;
    public static boolean resumed;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public boolean isBarHighlighted() {
        return false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void resetScene() {
    }
}
