// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import java.util.List;

public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes == null) {
            throw new NullPointerException();
        }
        if (submeshes.length == 0 || (appearances != null && appearances.length < submeshes.length)) {
            throw new IllegalArgumentException();
        }
        for (IndexBuffer b : submeshes) {
            if (b == null) {
                throw new NullPointerException();
            }
        }
        this.vertices = vertices;
        this.submeshes = submeshes.clone();
        this.appearances = new Appearance[submeshes.length];
        if (appearances != null) {
            System.arraycopy(appearances, 0, this.appearances, 0, submeshes.length);
        }
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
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

    void references(List<Object3D> out) {
        super.references(out);
        add(out, vertices);
        for (int i = 0; i < submeshes.length; i++) {
            add(out, submeshes[i]);
            add(out, appearances[i]);
        }
    }

    void duplicated() {
        super.duplicated();
        submeshes = submeshes.clone();
        appearances = appearances.clone();
    }
}
