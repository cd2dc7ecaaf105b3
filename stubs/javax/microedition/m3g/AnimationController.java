// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
// Maps world time to sequence time for the tracks that use it; a track without one is not applied.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    float speed = 1;
    float weight = 1;
    int activeStart;
    int activeEnd;
    float referenceSequenceTime;
    int referenceWorldTime;

    public AnimationController() {
    }

    boolean isActive(int worldTime) {
        return activeStart == activeEnd || (worldTime >= activeStart && worldTime < activeEnd);
    }

    int position(int worldTime) {
        return Math.round(referenceSequenceTime + speed * (worldTime - referenceWorldTime));
    }
}
