// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    int culling = 160; // CULL_BACK
    int shading = 165; // SHADE_SMOOTH
    boolean twoSidedLighting;
    boolean localCameraLighting;

    /**
     * Unlike M3G, invalid modes are accepted.
     */
    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setLocalCameraLightingEnable(boolean enable) {
        localCameraLighting = enable;
    }

    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLighting = enable;
    }
}
