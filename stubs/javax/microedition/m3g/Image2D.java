// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format;
    int width;
    int height;
    boolean mutable;
    byte[] pixels;
    byte[] palette;

    // The pixels of an lcdui Image are not kept: nothing is drawn.
    public Image2D(int format, Object image) {
        this(format, size(image)[0], size(image)[1]);
        mutable = false;
    }

    private static int[] size(Object image) {
        if (!(image instanceof Image)) {
            throw image == null ? new NullPointerException() : new IllegalArgumentException();
        }
        return new int[] {((Image) image).getWidth(), ((Image) image).getHeight()};
    }

    Image2D(int format, int width, int height) {
        if (bytesPerPixel(format) == 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = width;
        this.height = height;
        mutable = true;
    }

    static int bytesPerPixel(int format) {
        return format == RGBA ? 4 : format == RGB ? 3 : format == LUMINANCE_ALPHA ? 2
            : format == ALPHA || format == LUMINANCE ? 1 : 0;
    }
}
