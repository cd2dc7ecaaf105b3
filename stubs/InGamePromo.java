/*
 * Stand-in for the maker's in-game promotion module ("more games"), which no registry serves.
 * It is an ad module, so it is not rebuilt: it says it is available, paints a plain page and
 * leaves on the back action, so that the game's own "more games" state runs and returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class InGamePromo {
    private static int width = 240;
    private static int height = 320;
    private static String title = "";

    public static void setupDisplay(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void enter(String message, int mode) {
        title = message;
    }

    /** Returns true when the player leaves the page: the game's back action is 26. */
    public static boolean update(int action) {
        return action == 26;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
    }
}
