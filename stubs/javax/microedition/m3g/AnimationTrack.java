// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import java.util.List;

public class AnimationTrack extends Object3D {
    public static final int ALPHA = 256;
    public static final int AMBIENT_COLOR = 257;
    public static final int COLOR = 258;
    public static final int CROP = 259;
    public static final int DENSITY = 260;
    public static final int DIFFUSE_COLOR = 261;
    public static final int EMISSIVE_COLOR = 262;
    public static final int FAR_DISTANCE = 263;
    public static final int FIELD_OF_VIEW = 264;
    public static final int INTENSITY = 265;
    public static final int MORPH_WEIGHTS = 266;
    public static final int NEAR_DISTANCE = 267;
    public static final int ORIENTATION = 268;
    public static final int PICKABILITY = 269;
    public static final int SCALE = 270;
    public static final int SHININESS = 271;
    public static final int SPECULAR_COLOR = 272;
    public static final int SPOT_ANGLE = 273;
    public static final int SPOT_EXPONENT = 274;
    public static final int TRANSLATION = 275;
    public static final int VISIBILITY = 276;

    KeyframeSequence sequence;
    AnimationController controller;
    int property;

    public AnimationTrack(KeyframeSequence sequence, int property) {
        int n = sequence.components;
        boolean ok;
        switch (property) {
            case AMBIENT_COLOR: case COLOR: case DIFFUSE_COLOR: case EMISSIVE_COLOR: case SPECULAR_COLOR:
            case TRANSLATION:
                ok = n == 3;
                break;
            case CROP:
                ok = n == 2 || n == 4;
                break;
            case ORIENTATION:
                ok = n == 4;
                break;
            case SCALE:
                ok = n == 1 || n == 3;
                break;
            case MORPH_WEIGHTS:
                ok = true;
                break;
            default:
                ok = n == 1 && property >= ALPHA && property <= VISIBILITY;
        }
        if (!ok) {
            throw new IllegalArgumentException("property " + property + " does not fit " + n + " components");
        }
        this.sequence = sequence;
        this.property = property;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(sequence);
        add(out, controller);
    }
}
