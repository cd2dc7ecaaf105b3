// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import java.util.List;

public class VertexBuffer extends Object3D {
    static final int MAX_TEXTURE_UNITS = 4;

    int defaultColor = 0xFFFFFFFF;
    VertexArray positions;
    float positionScale = 1;
    float[] positionBias = new float[3];
    VertexArray normals;
    VertexArray colors;
    VertexArray[] texCoords = new VertexArray[MAX_TEXTURE_UNITS];
    float[] texCoordScale = new float[MAX_TEXTURE_UNITS];
    float[][] texCoordBias = new float[MAX_TEXTURE_UNITS][3];

    public VertexBuffer() {
    }

    public void setDefaultColor(int ARGB) {
        defaultColor = ARGB;
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        check(0, positions, positions == null || positions.components == 3, bias, 3);
        this.positions = positions;
        positionScale = scale;
        positionBias = bias == null ? new float[3] : new float[] {bias[0], bias[1], bias[2]};
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index < 0 || index >= MAX_TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException();
        }
        int components = texCoords == null ? 0 : texCoords.components;
        check(3 + index, texCoords, components < 4, bias, components);
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        texCoordBias[index] = new float[3];
        if (bias != null) {
            System.arraycopy(bias, 0, texCoordBias[index], 0, components);
        }
    }

    public void setNormals(VertexArray normals) {
        check(1, normals, normals == null || normals.components == 3, null, 0);
        this.normals = normals;
    }

    // Arrays must have the right component count and the vertex count of the arrays in the other slots.
    private void check(int slot, VertexArray array, boolean componentsOk, float[] bias, int biasLength) {
        if (!componentsOk || (bias != null && bias.length < biasLength)) {
            throw new IllegalArgumentException();
        }
        VertexArray[] all = {positions, normals, colors, texCoords[0], texCoords[1], texCoords[2], texCoords[3]};
        for (int i = 0; i < all.length; i++) {
            if (array != null && all[i] != null && i != slot && all[i].vertexCount != array.vertexCount) {
                throw new IllegalArgumentException("vertex count differs from the other arrays");
            }
        }
    }

    void references(List<Object3D> out) {
        super.references(out);
        add(out, positions);
        add(out, normals);
        add(out, colors);
        for (VertexArray a : texCoords) {
            add(out, a);
        }
    }

    void duplicated() {
        texCoords = texCoords.clone();
        texCoordScale = texCoordScale.clone();
        texCoordBias = texCoordBias.clone();
    }
}
