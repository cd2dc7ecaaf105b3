// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import java.util.ArrayList;
import java.util.List;

public class SkinnedMesh extends Mesh {
    Group skeleton;
    ArrayList<Bone> bones = new ArrayList<Bone>();

    static class Bone {
        Node node;
        int weight;
        int firstVertex;
        int vertexCount;
    }

    public SkinnedMesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances, Group skeleton) {
        super(vertices, submeshes, appearances);
        if (skeleton == null) {
            throw new NullPointerException();
        }
        if (skeleton instanceof World || skeleton.parent != null) {
            throw new IllegalArgumentException("skeleton is a World or already has a parent");
        }
        this.skeleton = skeleton;
        skeleton.parent = this;
    }

    public Group getSkeleton() {
        return skeleton;
    }

    public void addTransform(Node bone, int weight, int firstVertex, int numVertices) {
        if (bone == null) {
            throw new NullPointerException();
        }
        Node n = bone;
        while (n != null && n != skeleton) {
            n = n.parent;
        }
        if (n == null || weight <= 0 || numVertices <= 0) {
            throw new IllegalArgumentException();
        }
        if (firstVertex < 0 || firstVertex + numVertices > 65536) {
            throw new IndexOutOfBoundsException();
        }
        Bone b = new Bone();
        b.node = bone;
        b.weight = weight;
        b.firstVertex = firstVertex;
        b.vertexCount = numVertices;
        bones.add(b);
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(skeleton);
    }

    // The skeleton is duplicated with the mesh; the bone entries still name the original bones.
    void duplicated() {
        super.duplicated();
        skeleton = (Group) skeleton.duplicate();
        skeleton.parent = this;
        bones = new ArrayList<Bone>(bones);
    }
}
