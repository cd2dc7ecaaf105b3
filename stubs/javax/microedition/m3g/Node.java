// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    float alphaFactor = 1;
    boolean pickingEnable = true;

    Node() {
    }

    /**
     * No 0..1 range check, unlike M3G.
     */
    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnable = enable;
    }

    void apply(int property, float[] v) {
        if (property == AnimationTrack.ALPHA) {
            alphaFactor = Math.max(0, Math.min(1, v[0]));
        } else {
            super.apply(property, v);
        }
    }
}
