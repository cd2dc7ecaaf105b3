import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

/** The 3D ball set, hung into each venue's World. */
public class SceneHelper {
    public static Group sceneNode;
    public static boolean closeView;

    public void setCamera(Camera camera) {
    }

    public void render(Transform transform) {
    }
}
