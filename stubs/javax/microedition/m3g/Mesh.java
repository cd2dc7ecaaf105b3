// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

/**
 * Keeps its arguments unchecked: a null vertex buffer or submesh doesn't throw, unlike M3G's
 * NullPointerException.
 */
public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    Mesh() {
    }

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[] {submesh};
        this.appearances = new Appearance[] {appearance};
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }
}
