// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    public static final int SLERP = 177;
    public static final int SQUAD = 179;
    public static final int STEP = 180;
    public static final int LOOP = 193;

    // SPLINE is sampled as LINEAR and SQUAD as SLERP.
    int interpolation;
    boolean loop;
    int duration;
    int[] times;       // ascending
    float[][] values;

    /**
     * Package-private, unlike M3G's public constructor, so only the Loader makes sequences.
     */
    KeyframeSequence() {
    }

    public int getDuration() {
        return duration;
    }

    // The value at the given sequence time.
    float[] sample(int time) {
        int n = times.length;
        if (loop && duration > 0) {
            time = (time % duration + duration) % duration;
        }
        int k = n - 1; // the last keyframe at or before time, -1 if none
        while (k >= 0 && times[k] > time) {
            k--;
        }
        if (!loop && (k < 0 || k == n - 1)) {
            return values[Math.max(k, 0)];
        }
        // from keyframe a to keyframe c; with LOOP the segment may run past the end into the next round
        int a = k < 0 ? n - 1 : k;
        int c = (k + 1) % n;
        float start = times[a] - (k < 0 ? duration : 0);
        float end = times[c] + (k == n - 1 ? duration : 0);
        if (interpolation == STEP || end <= start) {
            return values[a];
        }
        float s = (time - start) / (end - start);
        if (interpolation == SLERP || interpolation == SQUAD) {
            return slerp(values[a], values[c], s);
        }
        float[] r = new float[values[a].length];
        for (int i = 0; i < r.length; i++) {
            r[i] = values[a][i] + (values[c][i] - values[a][i]) * s;
        }
        return r;
    }

    // Spherical interpolation between unit quaternions a and b, along the shorter arc.
    static float[] slerp(float[] a, float[] b, float s) {
        float cos = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        float sign = cos < 0 ? -1 : 1;
        cos *= sign;
        float wa = 1 - s;
        float wb = s;
        if (cos < 0.9999f) {
            double angle = Math.acos(cos);
            double sin = Math.sin(angle);
            wa = (float) (Math.sin(wa * angle) / sin);
            wb = (float) (Math.sin(wb * angle) / sin);
        }
        float[] r = new float[4];
        for (int i = 0; i < 4; i++) {
            r[i] = wa * a[i] + sign * wb * b[i];
        }
        return r;
    }
}
