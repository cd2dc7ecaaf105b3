// Part of the stand-in for the JSR-184 M3G API (no served package exists).
// The bone bindings are read by the Loader but not kept: nothing is drawn.
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {
    Group skeleton;

    SkinnedMesh() {
    }

    public Group getSkeleton() {
        return skeleton;
    }

    Object3D[] nodesBelow() {
        return new Object3D[] {skeleton};
    }
}
