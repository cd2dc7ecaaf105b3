// Part of the stand-in for the JSR-184 M3G API (no served package exists).
// Maps world time to sequence time; a track without a controller is not applied.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    float speed = 1;
    float weight = 1;
    int activeStart;
    int activeEnd;
    float referenceSequenceTime;
    int referenceWorldTime;

    boolean isActive(int time) {
        return weight > 0 && (activeStart == activeEnd || time >= activeStart && time < activeEnd);
    }

    int sequenceTime(int time) {
        return Math.round(referenceSequenceTime + speed * (time - referenceWorldTime));
    }
}
