// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    float alphaThreshold;
    boolean depthTestEnable = true;
    boolean depthWriteEnable = true;
    boolean colorWriteEnable = true;
    boolean alphaWriteEnable = true;
    float depthOffsetFactor;
    float depthOffsetUnits;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException();
        }
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        if (threshold < 0 || threshold > 1) {
            throw new IllegalArgumentException();
        }
        alphaThreshold = threshold;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnable = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnable = enable;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWriteEnable = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWriteEnable = enable;
    }
}
