// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    int vertexCount;
    int components;
    int componentSize;
    short[] values; // byte arrays are held sign-extended

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
            || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        vertexCount = numVertices;
        components = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        check(firstVertex, numVertices, values.length, 2);
        System.arraycopy(values, 0, this.values, firstVertex * components, numVertices * components);
    }

    public void get(int firstVertex, int numVertices, short[] values) {
        check(firstVertex, numVertices, values.length, 2);
        System.arraycopy(this.values, firstVertex * components, values, 0, numVertices * components);
    }

    private void check(int first, int count, int length, int size) {
        if (componentSize != size) {
            throw new IllegalStateException("component size is " + componentSize);
        }
        if (count < 0 || length < count * components) {
            throw new IllegalArgumentException();
        }
        if (first < 0 || first + count > vertexCount) {
            throw new IndexOutOfBoundsException();
        }
    }

    void duplicated() {
        values = values.clone();
    }
}
