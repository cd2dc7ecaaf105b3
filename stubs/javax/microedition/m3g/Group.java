// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

import java.util.ArrayList;

public class Group extends Node {
    ArrayList<Node> children = new ArrayList<Node>();

    // A node has one parent at most.
    public void addChild(Node child) {
        if (child.parent == this) {
            return;
        }
        // Unlike M3G, a World, the group itself or one of its ancestors is accepted.
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        children.add(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.remove(child);
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    Object3D[] nodesBelow() {
        return children.toArray(new Object3D[children.size()]);
    }
}
