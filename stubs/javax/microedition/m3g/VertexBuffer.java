// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

/**
 * Position and texture-coordinate scale and bias are dropped here, while M3G keeps them.
 */
public class VertexBuffer extends Object3D {
    int defaultColor = 0xFFFFFFFF;
    VertexArray positions;
    VertexArray normals;
    VertexArray[] texCoords = new VertexArray[4];

    public void setDefaultColor(int ARGB) {
        defaultColor = ARGB;
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }
}
