// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int n = total(stripLengths);
        if (indices.length < n) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < n; i++) {
            if (indices[i] < 0 || indices[i] > 65535) {
                throw new IllegalArgumentException("index out of range");
            }
        }
        this.indices = new int[n];
        System.arraycopy(indices, 0, this.indices, 0, n);
    }

    // Implicit indices firstIndex, firstIndex + 1, ...
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int n = total(stripLengths);
        if (firstIndex < 0 || firstIndex + n > 65536) {
            throw new IllegalArgumentException();
        }
        indices = new int[n];
        for (int i = 0; i < n; i++) {
            indices[i] = firstIndex + i;
        }
    }

    private int total(int[] lengths) {
        if (lengths.length == 0) {
            throw new IllegalArgumentException();
        }
        int n = 0;
        for (int len : lengths) {
            if (len < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            n += len;
        }
        stripLengths = lengths.clone();
        return n;
    }
}
