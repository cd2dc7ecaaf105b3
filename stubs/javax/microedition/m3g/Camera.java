// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

public class Camera extends Node {
    static final int GENERIC = 48;
    static final int PARALLEL = 49;
    static final int PERSPECTIVE = 50;

    int projection = GENERIC;
    Transform matrix = new Transform();

    /**
     * Unchecked, unlike M3G, which throws IllegalArgumentException if a value is not positive or
     * fovy is 180 or more.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    // Copies the projection matrix into transform (if given) and returns the projection type.
    public int getProjection(Transform transform) {
        if (transform != null) {
            transform.set(matrix);
        }
        return projection;
    }

    // PERSPECTIVE takes the vertical field of view in degrees, PARALLEL the view height.
    void set(int type, float fovy, float aspect, float near, float far) {
        projection = type;
        float d = near - far;
        float h = type == PERSPECTIVE ? (float) Math.tan(Math.toRadians(fovy) / 2) : fovy / 2;
        float[] m = matrix.m;
        matrix.setIdentity();
        m[0] = 1 / (aspect * h);
        m[5] = 1 / h;
        if (type == PERSPECTIVE) {
            m[10] = (near + far) / d;
            m[11] = 2 * near * far / d;
            m[14] = -1;
            m[15] = 0;
        } else {
            m[10] = 2 / d;
            m[11] = (near + far) / d;
        }
    }
}
