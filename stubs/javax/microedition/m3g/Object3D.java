// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

import java.util.ArrayList;

public abstract class Object3D implements Cloneable {
    int userID;
    ArrayList<AnimationTrack> tracks = new ArrayList<AnimationTrack>();

    Object3D() {
    }

    // Searches this object and the scene graph below it (group children, skeletons).
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        // Only nodesBelow is searched; M3G searches every reachable object.
        for (Object3D o : nodesBelow()) {
            Object3D found = o.find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The nodes directly below this one: group children, a skinned mesh's skeleton.
    Object3D[] nodesBelow() {
        return new Object3D[0];
    }

    // A shallow copy: enough for the mode objects (CompositingMode, PolygonMode) the game copies.
    public Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    public AnimationTrack getAnimationTrack(int index) {
        return tracks.get(index);
    }

    // Applies the tracks whose controller is active at the given world time, here and below.
    // Returns 0: no promise is made on how long the result stays valid.
    public int animate(int time) {
        for (AnimationTrack t : tracks) {
            AnimationController c = t.controller;
            if (c != null && c.isActive(time)) {
                // Tracks are not blended by weight as in M3G: the last active track wins.
                apply(t.property, t.sequence.sample(c.sequenceTime(time)));
            }
        }
        for (Object3D o : nodesBelow()) {
            o.animate(time);
        }
        return 0;
    }

    void apply(int property, float[] value) {
    }
}
