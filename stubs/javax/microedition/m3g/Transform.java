// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
// A 4x4 float matrix, row-major as Transform.get/set order it.
package javax.microedition.m3g;

public class Transform {
    float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform transform) {
        set(transform);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void invert() {
        float[] inv = new float[16];
        float[] a = new float[32];
        for (int r = 0; r < 4; r++) {
            System.arraycopy(m, r * 4, a, r * 8, 4);
            a[r * 8 + 4 + r] = 1;
        }
        // Gauss-Jordan elimination with partial pivoting on the 4x8 matrix [M | I].
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r * 8 + c]) > Math.abs(a[p * 8 + c])) {
                    p = r;
                }
            }
            if (a[p * 8 + c] == 0) {
                throw new ArithmeticException("matrix is not invertible");
            }
            for (int k = 0; k < 8; k++) {
                float t = a[c * 8 + k];
                a[c * 8 + k] = a[p * 8 + k];
                a[p * 8 + k] = t;
            }
            float d = a[c * 8 + c];
            for (int k = 0; k < 8; k++) {
                a[c * 8 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                float f = a[r * 8 + c];
                if (r != c && f != 0) {
                    for (int k = 0; k < 8; k++) {
                        a[r * 8 + k] -= f * a[c * 8 + k];
                    }
                }
            }
        }
        for (int r = 0; r < 4; r++) {
            System.arraycopy(a, r * 8 + 4, inv, r * 4, 4);
        }
        m = inv;
    }

    public void postMultiply(Transform transform) {
        mul(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        mul(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        mul(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    // Rotation by angle degrees about the axis, counter-clockwise when looking down the axis.
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        mul(rotation(angle, ax / len, ay / len, az / len));
    }

    static float[] rotation(float angle, float x, float y, float z) {
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1 - c;
        return new float[] {
            c + x * x * t, x * y * t - z * s, x * z * t + y * s, 0,
            y * x * t + z * s, c + y * y * t, y * z * t - x * s, 0,
            z * x * t - y * s, z * y * t + x * s, c + z * z * t, 0,
            0, 0, 0, 1};
    }

    // Each group of 4 floats is an (x, y, z, w) column vector, replaced by M times it.
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    void mul(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                r[i * 4 + j] = m[i * 4] * b[j] + m[i * 4 + 1] * b[4 + j]
                    + m[i * 4 + 2] * b[8 + j] + m[i * 4 + 3] * b[12 + j];
            }
        }
        m = r;
    }
}
