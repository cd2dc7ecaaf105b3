/*
 * Builds two meshes for each of the 16 ball numbers, a four-sided and an eight-sided prism, and
 * draws each visible ball in immediate mode by offsetting a caller's transform. Only the
 * four-sided meshes join the shared sceneNode group. setCamera gives Graphics3D the camera that
 * render then draws through.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The 3D ball set. sceneNode is hung into each venue's World; render draws the 16 balls at their
 * Units' positions (GameResources.ballsByNumber), with the close-up mesh when closeView is set.
 */
public class SceneHelper {
    public static Group sceneNode = new Group();
    public static boolean closeView;
    private Mesh[] far = new Mesh[16];
    private Mesh[] near = new Mesh[16];
    private Transform ballTransform = new Transform();
    private Transform cameraTransform = new Transform();

    public SceneHelper() {
        for (int i = 0; i < 16; i++) {
            far[i] = ballMesh(4, i);
            near[i] = ballMesh(8, i);
            sceneNode.addChild(far[i]);
        }
    }

    /** A ball of radius 4.25 table pixels as a strip of quads around its vertical axis. */
    private static Mesh ballMesh(int sides, int number) {
        // Each of sides+1 columns holds a bottom and a top vertex; the extra column repeats angle
        // 0 so the strip closes, e.g. 4 sides give 10 vertices and 8 triangles.
        short[] points = new short[(sides + 1) * 6];
        for (int i = 0; i <= sides; i++) {
            double a = 2 * Math.PI * i / sides;
            short x = (short) Math.round(Math.cos(a) * 22);
            short z = (short) Math.round(Math.sin(a) * 22);
            points[i * 6] = x;
            points[i * 6 + 1] = -22;
            points[i * 6 + 2] = z;
            points[i * 6 + 3] = x;
            points[i * 6 + 4] = 22;
            points[i * 6 + 5] = z;
        }
        // Two-byte components with scale 1 and no bias, so the shorts are used as they stand.
        VertexArray positions = new VertexArray(points.length / 3, 3, 2);
        positions.set(0, points.length / 3, points);
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(positions, 1.0F, null);
        // Ball 0 is white, ball 8 near-black, every other number the same red.
        vertices.setDefaultColor(number == 0 ? 0xffffff : number == 8 ? 0x101010 : 0xc02020);
        int[] strip = new int[points.length / 3];
        for (int i = 0; i < strip.length; i++) {
            strip[i] = i;
        }
        return new Mesh(vertices, new TriangleStripArray(strip, new int[] {strip.length}), new Appearance());
    }

    public void setCamera(Camera camera) {
        camera.getCompositeTransform(cameraTransform);
        Graphics3D.getInstance().setCamera(camera, cameraTransform);
    }

    public void render(Transform transform) {
        // The near meshes never join sceneNode and are drawn only here.
        Mesh[] meshes = closeView ? near : far;
        for (int i = 0; i < 16; i++) {
            Unit ball = GameResources.ballsByNumber[i];
            if (ball == null || ball.hidden || ball.removed) {
                continue;
            }
            // Starting again from the caller's transform keeps one ball's offset from adding to
            // the next.
            ballTransform.set(transform);
            // Lifting by the half-height 22 puts the mesh's lowest vertices on the transform's y =
            // 0 plane.
            ballTransform.postTranslate(GameResources.unitX(i), 22, GameResources.unitZ(i));
            Graphics3D.getInstance().render(meshes[i], ballTransform);
        }
    }
}
