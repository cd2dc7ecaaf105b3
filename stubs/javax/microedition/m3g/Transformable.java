// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

/**
 * Keeps translation, a quaternion, scale and a free matrix, composed in that order.
 */
public abstract class Transformable extends Object3D {
    float[] translation = {0, 0, 0};
    float[] scale = {1, 1, 1};
    float[] orientation = {0, 0, 0, 1}; // unit quaternion (x, y, z, w)
    Transform transform = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation = new float[] {tx, ty, tz};
    }

    public void setScale(float sx, float sy, float sz) {
        scale = new float[] {sx, sy, sz};
    }

    // angle in degrees about the axis
    public void setOrientation(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle gives identity here, where M3G throws
        // IllegalArgumentException.
        if (angle == 0 || len == 0) {
            orientation = new float[] {0, 0, 0, 1};
        } else {
            float s = (float) Math.sin(Math.toRadians(angle) / 2) / len;
            orientation = new float[] {ax * s, ay * s, az * s, (float) Math.cos(Math.toRadians(angle) / 2)};
        }
    }

    public void setTransform(Transform transform) {
        // Accepts any matrix, where M3G throws IllegalArgumentException unless the bottom row is 0
        // 0 0 1.
        if (transform == null) {
            this.transform.setIdentity();
        } else {
            this.transform.set(transform);
        }
    }

    // translation * orientation * scale * general transform
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        float w = Math.max(-1, Math.min(1, orientation[3]));
        float half = (float) Math.acos(w);
        transform.postRotate((float) Math.toDegrees(2 * half), orientation[0], orientation[1], orientation[2]);
        transform.postScale(scale[0], scale[1], scale[2]);
        transform.mul(this.transform.m);
    }

    void apply(int property, float[] v) {
        if (property == AnimationTrack.TRANSLATION) {
            setTranslation(v[0], v[1], v[2]);
        } else if (property == AnimationTrack.SCALE) {
            setScale(v[0], v[v.length == 3 ? 1 : 0], v[v.length == 3 ? 2 : 0]);
        } else if (property == AnimationTrack.ORIENTATION) {
            float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2] + v[3] * v[3]);
            if (len > 0) {
                orientation = new float[] {v[0] / len, v[1] / len, v[2] / len, v[3] / len};
            }
        }
    }
}
