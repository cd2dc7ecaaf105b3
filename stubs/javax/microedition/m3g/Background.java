// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import java.util.List;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;
    Image2D image;
    int imageModeX = BORDER;
    int imageModeY = BORDER;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;
    boolean colorClearEnable = true;
    boolean depthClearEnable = true;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnable = enable;
    }

    void references(List<Object3D> out) {
        super.references(out);
        add(out, image);
    }
}
