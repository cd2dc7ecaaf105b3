// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import java.util.ArrayList;
import java.util.List;

public class Group extends Node {
    ArrayList<Node> children = new ArrayList<Node>();

    public Group() {
    }

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child.parent == this) {
            return;
        }
        if (child.parent != null || child instanceof World) {
            throw new IllegalArgumentException("child already has a parent or is a World");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is this Group or one of its ancestors");
            }
        }
        children.add(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this && children.remove(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.addAll(children);
    }

    // Children are duplicated with the group, as the spec says.
    void duplicated() {
        super.duplicated();
        ArrayList<Node> old = children;
        children = new ArrayList<Node>();
        for (Node n : old) {
            Node copy = (Node) n.duplicate();
            children.add(copy);
            copy.parent = this;
        }
    }
}
