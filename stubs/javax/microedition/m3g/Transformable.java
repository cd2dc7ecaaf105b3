// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float[] translation = new float[3];
    float[] scale = {1, 1, 1};
    float[] orientation = {0, 0, 0, 1}; // unit quaternion (x, y, z, w)
    Transform transform = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        setTranslation(translation[0] + tx, translation[1] + ty, translation[2] + tz);
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void scale(float sx, float sy, float sz) {
        setScale(scale[0] * sx, scale[1] * sy, scale[2] * sz);
    }

    public void getScale(float[] xyz) {
        System.arraycopy(scale, 0, xyz, 0, 3);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = quaternion(angle, ax, ay, az);
    }

    // Post-multiplies the orientation by the given rotation.
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] a = orientation;
        float[] b = quaternion(angle, ax, ay, az);
        orientation = new float[] {
            a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
            a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
            a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
            a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    // Gives angle (degrees) and axis; the axis is undefined for a zero angle.
    public void getOrientation(float[] angleAxis) {
        float w = Math.max(-1, Math.min(1, orientation[3]));
        float s = (float) Math.sqrt(1 - w * w);
        angleAxis[0] = (float) Math.toDegrees(2 * Math.acos(w));
        for (int i = 0; i < 3; i++) {
            angleAxis[i + 1] = s > 0 ? orientation[i] / s : 0;
        }
    }

    static float[] quaternion(float angle, float ax, float ay, float az) {
        if (angle == 0) {
            return new float[] {0, 0, 0, 1};
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double half = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half) / len;
        return new float[] {ax * s, ay * s, az * s, (float) Math.cos(half)};
    }

    public void setTransform(Transform transform) {
        if (transform == null) {
            this.transform.setIdentity();
        } else {
            this.transform.set(transform);
        }
    }

    public void getTransform(Transform transform) {
        transform.set(this.transform);
    }

    // C = T R S M
    public void getCompositeTransform(Transform transform) {
        float[] q = orientation;
        float x = q[0], y = q[1], z = q[2], w = q[3];
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        transform.mul(new float[] {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
            0, 0, 0, 1});
        transform.postScale(scale[0], scale[1], scale[2]);
        transform.postMultiply(this.transform);
    }

    boolean animatable(int property) {
        return property == AnimationTrack.ORIENTATION || property == AnimationTrack.SCALE
            || property == AnimationTrack.TRANSLATION;
    }

    void update(int property, float[] v) {
        if (property == AnimationTrack.TRANSLATION) {
            setTranslation(v[0], v[1], v[2]);
        } else if (property == AnimationTrack.SCALE) {
            setScale(v[0], v.length == 3 ? v[1] : v[0], v.length == 3 ? v[2] : v[0]);
        } else if (property == AnimationTrack.ORIENTATION) {
            float n = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2] + v[3] * v[3]);
            orientation = n > 0 ? new float[] {v[0] / n, v[1] / n, v[2] / n, v[3] / n} : new float[] {0, 0, 0, 1};
        }
    }

    void duplicated() {
        translation = translation.clone();
        scale = scale.clone();
        transform = new Transform(transform);
    }
}
