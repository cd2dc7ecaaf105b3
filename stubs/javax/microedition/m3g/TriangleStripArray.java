// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int[] indices;
    int[] stripLengths;

    /**
     * Strip lengths are not validated, unlike M3G.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices.clone();
        this.stripLengths = stripLengths.clone();
    }
}
