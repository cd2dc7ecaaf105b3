// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

/**
 * Stores settings unchecked; M3G throws IllegalArgumentException for unknown blending or
 * thresholds outside 0..1.
 */
public class CompositingMode extends Object3D {
    int blending = 68; // REPLACE
    float alphaThreshold;
    boolean depthTestEnable = true;
    boolean depthWriteEnable = true;
    boolean colorWriteEnable = true;
    boolean alphaWriteEnable = true;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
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
