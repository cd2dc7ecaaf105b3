// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    // The animated properties applied here; other targets load but do nothing.
    public static final int ALPHA = 256;
    public static final int ORIENTATION = 268;
    public static final int SCALE = 270;
    public static final int TRANSLATION = 275;

    KeyframeSequence sequence;
    AnimationController controller;
    int property;

    /**
     * Package-private, unlike M3G's public constructor, so only the Loader makes tracks.
     */
    AnimationTrack() {
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }
}
