// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

public class Background extends Object3D {
    boolean colorClearEnable = true;

    public void setColorClearEnable(boolean enable) {
        colorClearEnable = enable;
    }
}
