// Part of the stand-in for the JSR-184 M3G API (no served package exists).
// Graphics3D draws no 3D: bindTarget, clear and setCamera are accepted and do nothing, and
// rendering a World paints its viewport black, a blank placeholder for the scene it would cover.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Unlike M3G, binding twice or binding a target that is neither Graphics nor Image2D does not
     * throw.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(Node node, Transform transform) {
        if (node instanceof World && target instanceof Graphics) {
            Graphics g = (Graphics) target;
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }
}
