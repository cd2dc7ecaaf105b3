// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public static final int NONE = 144;

    Node parent;
    boolean renderingEnable = true;
    boolean pickingEnable = true;
    float alphaFactor = 1;
    int scope = -1;
    int zTarget = NONE;
    int yTarget = NONE;
    Node zReference;
    Node yReference;

    Node() {
    }

    public void setAlphaFactor(float alphaFactor) {
        if (alphaFactor < 0 || alphaFactor > 1) {
            throw new IllegalArgumentException();
        }
        this.alphaFactor = alphaFactor;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnable = enable;
    }

    boolean animatable(int property) {
        return property == AnimationTrack.ALPHA || property == AnimationTrack.PICKABILITY
            || property == AnimationTrack.VISIBILITY || super.animatable(property);
    }

    void update(int property, float[] v) {
        if (property == AnimationTrack.ALPHA) {
            alphaFactor = Math.max(0, Math.min(1, v[0]));
        } else if (property == AnimationTrack.PICKABILITY) {
            pickingEnable = v[0] >= 0.5f;
        } else if (property == AnimationTrack.VISIBILITY) {
            renderingEnable = v[0] >= 0.5f;
        } else {
            super.update(property, v);
        }
    }

    void duplicated() {
        super.duplicated();
        parent = null;
    }
}
