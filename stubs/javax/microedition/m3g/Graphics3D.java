// Part of the stand-in for the JSR-184 M3G API (no served package exists).
// Graphics3D draws nothing: it binds, clears and renders as the API says, but no pixel changes.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private Camera camera;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (!(target instanceof Graphics || target instanceof Image2D) || (hints & ~(2 | 4 | 8 | 16)) != 0) {
            throw new IllegalArgumentException();
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    // Only the camera is kept, for the state checks of render: nothing is projected.
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
    }

    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException();
        }
        if (!(node instanceof Mesh || node instanceof Group)) {
            throw new IllegalArgumentException();
        }
        bound();
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        if (vertices == null || triangles == null || appearance == null) {
            throw new NullPointerException();
        }
        bound();
    }

    private void bound() {
        if (target == null || camera == null) {
            throw new IllegalStateException(target == null ? "no target bound" : "no camera set");
        }
    }
}
