// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    public static final int LINEAR = 176;
    public static final int SLERP = 177;
    public static final int SPLINE = 178;
    public static final int SQUAD = 179;
    public static final int STEP = 180;
    public static final int CONSTANT = 192;
    public static final int LOOP = 193;

    int interpolation;
    int components;
    boolean loop;
    int duration;
    int first;
    int last;
    int[] times;
    float[][] values;
    float[][] in; // SPLINE tangents, or SQUAD intermediate quaternions, made when first sampled
    float[][] out;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        if (numKeyframes < 1 || numComponents < 1 || interpolation < LINEAR || interpolation > STEP
            || ((interpolation == SLERP || interpolation == SQUAD) && numComponents != 4)) {
            throw new IllegalArgumentException();
        }
        this.interpolation = interpolation;
        components = numComponents;
        times = new int[numKeyframes];
        values = new float[numKeyframes][numComponents];
        last = numKeyframes - 1;
    }

    public int getDuration() {
        return duration;
    }

    // Quaternion keyframes are normalized, as the spec says.
    void setKeyframe(int index, int time, float[] value) {
        times[index] = time;
        values[index] = value.clone();
        if (interpolation == SLERP || interpolation == SQUAD) {
            values[index] = normalize(values[index]);
        }
        in = null;
    }

    private int next(int k) {
        return k == last ? first : k == times.length - 1 ? 0 : k + 1;
    }

    private int prev(int k) {
        return k == first ? last : k == 0 ? times.length - 1 : k - 1;
    }

    private int delta(int k) {
        return k == last ? duration - times[last] + times[first] : times[next(k)] - times[k];
    }

    // Tangent scale at keyframe k for the segment before (incoming) or after it; 0 at open ends.
    private float tangentScale(int k, boolean incoming) {
        if (!loop && (k == first || k == last)) {
            return 0;
        }
        float sum = delta(k) + delta(prev(k));
        return sum == 0 ? 0 : 2 * (incoming ? delta(prev(k)) : delta(k)) / sum;
    }

    private void prepare() {
        for (int k = first; k != last; k = next(k)) {
            if (times[next(k)] < times[k]) {
                throw new IllegalStateException("keyframe times are not in order");
            }
        }
        if (times[last] > duration || (loop && duration <= 0)) {
            throw new IllegalStateException("keyframe past the duration");
        }
        in = new float[times.length][];
        out = new float[times.length][];
        int k = first;
        do {
            float[] p = values[prev(k)], c = values[k], n = values[next(k)];
            float sIn = tangentScale(k, true), sOut = tangentScale(k, false);
            if (interpolation == SQUAD) {
                float[] cfd = lin(logDiff(c, n), 0.5f, logDiff(p, c), 0.5f);
                in[k] = mul(c, exp(lin(logDiff(p, c), 0.5f, cfd, -0.5f * sIn)));
                out[k] = mul(c, exp(lin(cfd, 0.5f * sOut, logDiff(c, n), -0.5f)));
            } else {
                in[k] = new float[components];
                out[k] = new float[components];
                for (int i = 0; i < components; i++) {
                    in[k][i] = 0.5f * (n[i] - p[i]) * sIn;
                    out[k][i] = 0.5f * (n[i] - p[i]) * sOut;
                }
            }
            k = next(k);
        } while (k != first);
    }

    float[] sample(int time) {
        if (in == null) {
            prepare();
        }
        if (loop) {
            time = ((time % duration) + duration) % duration;
            if (time < times[first]) {
                time += duration;
            }
        } else if (time < times[first]) {
            return values[first].clone();
        } else if (time >= times[last]) {
            return values[last].clone();
        }
        int start = first;
        while (start != last && times[next(start)] <= time) {
            start = next(start);
        }
        if (time == times[start] || interpolation == STEP) {
            return values[start].clone();
        }
        float s = (time - times[start]) / (float) delta(start);
        int end = next(start);
        float[] a = values[start], b = values[end];
        if (interpolation == SLERP) {
            return slerp(a, b, s);
        } else if (interpolation == SQUAD) {
            return slerp(slerp(a, b, s), slerp(out[start], in[end], s), 2 * s * (1 - s));
        }
        float[] r = new float[components];
        for (int i = 0; i < components; i++) {
            if (interpolation == LINEAR) {
                r[i] = a[i] + s * (b[i] - a[i]);
            } else {
                float s2 = s * s, s3 = s2 * s;
                r[i] = (2 * s3 - 3 * s2 + 1) * a[i] + (s3 - 2 * s2 + s) * out[start][i]
                    + (3 * s2 - 2 * s3) * b[i] + (s3 - s2) * in[end][i];
            }
        }
        return r;
    }

    // Quaternions are (x, y, z, w).
    static float[] normalize(float[] q) {
        float n = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        return n == 0 ? new float[] {0, 0, 0, 1} : new float[] {q[0] / n, q[1] / n, q[2] / n, q[3] / n};
    }

    static float[] mul(float[] a, float[] b) {
        return new float[] {
            a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
            a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
            a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
            a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    // log(conj(a) b), a 3-vector
    static float[] logDiff(float[] a, float[] b) {
        float[] d = mul(new float[] {-a[0], -a[1], -a[2], a[3]}, b);
        float len = (float) Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        float f = len < 1e-6f ? 1 : (float) Math.atan2(len, d[3]) / len;
        return new float[] {d[0] * f, d[1] * f, d[2] * f};
    }

    static float[] exp(float[] v) {
        float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        float f = len < 1e-6f ? 1 : (float) Math.sin(len) / len;
        return new float[] {v[0] * f, v[1] * f, v[2] * f, (float) Math.cos(len)};
    }

    // a * sa + b * sb for 3-vectors
    static float[] lin(float[] a, float sa, float[] b, float sb) {
        return new float[] {a[0] * sa + b[0] * sb, a[1] * sa + b[1] * sb, a[2] * sa + b[2] * sb};
    }

    static float[] slerp(float[] a, float[] b, float s) {
        float dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        float sign = dot < 0 ? -1 : 1;
        dot *= sign;
        float wa = 1 - s, wb = s;
        if (dot < 0.9995f) {
            double theta = Math.acos(dot);
            wa = (float) (Math.sin(wa * theta) / Math.sin(theta));
            wb = (float) (Math.sin(wb * theta) / Math.sin(theta));
        }
        float[] r = new float[4];
        for (int i = 0; i < 4; i++) {
            r[i] = wa * a[i] + sign * wb * b[i];
        }
        return normalize(r);
    }

    void duplicated() {
        times = times.clone();
        values = values.clone();
    }
}
