// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    int projection = GENERIC;
    float[] params = new float[4]; // fovy, aspect ratio, near, far
    Transform matrix = new Transform();

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
            throw new IllegalArgumentException();
        }
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || aspectRatio <= 0 || near == far) {
            throw new IllegalArgumentException();
        }
        set(PARALLEL, fovy, aspectRatio, near, far);
    }

    public void setGeneric(Transform transform) {
        projection = GENERIC;
        matrix.set(transform);
    }

    // Writes the projection matrix into transform (if not null) and returns the projection type.
    public int getProjection(Transform transform) {
        if (transform != null) {
            transform.set(matrix);
        }
        return projection;
    }

    private void set(int type, float fovy, float aspect, float near, float far) {
        projection = type;
        params = new float[] {fovy, aspect, near, far};
        float d = far - near;
        if (type == PERSPECTIVE) {
            float h = (float) Math.tan(Math.toRadians(fovy) / 2);
            matrix.set(new float[] {
                1 / (aspect * h), 0, 0, 0,
                0, 1 / h, 0, 0,
                0, 0, -(near + far) / d, -2 * near * far / d,
                0, 0, -1, 0});
        } else {
            matrix.set(new float[] {
                2 / (aspect * fovy), 0, 0, 0,
                0, 2 / fovy, 0, 0,
                0, 0, -2 / d, -(near + far) / d,
                0, 0, 0, 1});
        }
    }

    boolean animatable(int property) {
        return property == AnimationTrack.FIELD_OF_VIEW || property == AnimationTrack.NEAR_DISTANCE
            || property == AnimationTrack.FAR_DISTANCE || super.animatable(property);
    }

    void update(int property, float[] v) {
        int i = property == AnimationTrack.FIELD_OF_VIEW ? 0 : property == AnimationTrack.NEAR_DISTANCE ? 2
            : property == AnimationTrack.FAR_DISTANCE ? 3 : -1;
        if (i < 0) {
            super.update(property, v);
        } else if (projection != GENERIC) {
            float[] p = params.clone();
            p[i] = i == 0 && projection == PERSPECTIVE ? Math.max(0.0001f, Math.min(179.9999f, v[0])) : v[0];
            if (p[2] != p[3] && (projection == PARALLEL || p[2] > 0 && p[3] > 0)) {
                set(projection, p[0], p[1], p[2], p[3]);
            }
        }
    }

    void duplicated() {
        super.duplicated();
        params = params.clone();
        matrix = new Transform(matrix);
    }
}
