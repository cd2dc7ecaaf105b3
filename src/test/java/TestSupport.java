/*
 * Gives tests a Graphics subclass that logs each drawRegion call as an int array and keeps its own
 * clip rectangle, plus reflective get and set of private static fields by class and field name.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Shared test set-up: a Graphics that records drawRegion calls, and private static access. */
public class TestSupport {

    /** Records each drawRegion as {srcX, srcY, w, h, transform, x, y}; needs no device. */
    public static class RecordingGraphics extends Graphics {
        /**
         * Holds one int[7] per drawRegion in call order; the image and the anchor are not
         * recorded.
         */
        public Vector calls = new Vector();
        /**
         * The clip starts at 0, 0, 240, 320 and changes only through setClip.
         */
        private int cx, cy, cw = 240, ch = 320;

        public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
            calls.addElement(new int[] { sx, sy, w, h, transform, x, y });
        }

        public int[] call(int i) {
            return (int[])calls.elementAt(i);
        }

        public void setClip(int x, int y, int w, int h) {
            cx = x;
            cy = y;
            cw = w;
            ch = h;
        }

        public int getClipX() { return cx; }
        public int getClipY() { return cy; }
        public int getClipWidth() { return cw; }
        public int getClipHeight() { return ch; }
    }

    /**
     * Works on static fields only, since the field is read and written with a null instance;
     * setAccessible opens private ones.
     */
    public static void setStatic(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object getStatic(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
