// Part of the stand-in for the JSR-184 M3G API (no served package exists).
// A 4x4 matrix, row-major; vectors are columns multiplied on the right.
package javax.microedition.m3g;

public class Transform {
    float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    // Gauss-Jordan elimination: the row operations that turn a copy of m into the identity
    // turn the identity into the inverse.
    public void invert() {
        float[] a = m.clone();
        float[] r = new Transform().m;
        for (int c = 0; c < 4; c++) {
            int p = c; // pivot row: the largest entry in column c
            for (int i = c + 1; i < 4; i++) {
                if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c])) {
                    p = i;
                }
            }
            float d = a[p * 4 + c];
            if (d == 0) {
                throw new ArithmeticException("singular matrix");
            }
            swapAndDivide(a, c, p, d);
            swapAndDivide(r, c, p, d);
            for (int i = 0; i < 4; i++) {
                float f = a[i * 4 + c];
                for (int k = 0; i != c && k < 4; k++) {
                    a[i * 4 + k] -= f * a[c * 4 + k];
                    r[i * 4 + k] -= f * r[c * 4 + k];
                }
            }
        }
        m = r;
    }

    // Swaps rows c and p, then divides the new row c by d.
    private static void swapAndDivide(float[] x, int c, int p, float d) {
        for (int k = 0; k < 4; k++) {
            float t = x[p * 4 + k];
            x[p * 4 + k] = x[c * 4 + k];
            x[c * 4 + k] = t / d;
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        mul(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        mul(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    // angle in degrees, counter-clockwise about the axis
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle is ignored here; M3G throws IllegalArgumentException.
        if (angle == 0 || len == 0) {
            return;
        }
        float x = ax / len, y = ay / len, z = az / len;
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1 - c;
        mul(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    // Each 4 floats (x, y, z, w) are replaced by this matrix times them.
    public void transform(float[] vectors) {
        // Trailing floats past a multiple of 4 are left unchanged; M3G throws
        // IllegalArgumentException.
        for (int i = 0; i + 3 < vectors.length; i += 4) {
            float[] v = {vectors[i], vectors[i + 1], vectors[i + 2], vectors[i + 3]};
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * v[0] + m[r * 4 + 1] * v[1] + m[r * 4 + 2] * v[2] + m[r * 4 + 3] * v[3];
            }
        }
    }

    // this = this * b
    void mul(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 16; i++) {
            int row = i / 4 * 4, col = i % 4;
            r[i] = m[row] * b[col] + m[row + 1] * b[4 + col] + m[row + 2] * b[8 + col] + m[row + 3] * b[12 + col];
        }
        m = r;
    }
}
