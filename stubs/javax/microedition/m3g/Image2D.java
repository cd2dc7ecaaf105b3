// Part of the stand-in for the JSR-184 M3G API (no served package exists).
// Pixels are not kept: nothing is drawn.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    int format;
    int width;
    int height;

    public Image2D(int format, Object image) {
        // A non-Image object throws ClassCastException here, where M3G throws
        // IllegalArgumentException.
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }

    Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
