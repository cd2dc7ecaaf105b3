// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;

public abstract class Object3D implements Cloneable {
    int userID;
    Hashtable<Integer, byte[]> userParameters;
    ArrayList<AnimationTrack> tracks = new ArrayList<AnimationTrack>();

    Object3D() {
    }

    public Object3D find(int userID) {
        return find(userID, new IdentityHashMap<Object3D, Object3D>());
    }

    private Object3D find(int id, IdentityHashMap<Object3D, Object3D> seen) {
        if (userID == id) {
            return this;
        }
        seen.put(this, this);
        ArrayList<Object3D> refs = new ArrayList<Object3D>();
        references(refs);
        for (Object3D o : refs) {
            if (!seen.containsKey(o)) {
                Object3D found = o.find(id, seen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Adds the objects this one refers to (the getReferences set of the spec), nulls left out.
    void references(List<Object3D> out) {
        out.addAll(tracks);
    }

    static void add(List<Object3D> out, Object3D o) {
        if (o != null) {
            out.add(o);
        }
    }

    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.tracks = new ArrayList<AnimationTrack>(tracks);
            copy.duplicated();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    // Called on a fresh shallow copy so that it can stop sharing mutable state with the original.
    void duplicated() {
    }

    public void addAnimationTrack(AnimationTrack track) {
        if (!animatable(track.property)) {
            throw new IllegalArgumentException("property " + track.property + " is not animatable here");
        }
        insertTrack(track);
    }

    // Tracks are kept ordered by target property, so tracks of one property are adjacent.
    void insertTrack(AnimationTrack track) {
        for (AnimationTrack t : tracks) {
            if (t == track || (t.property == track.property && t.sequence.components != track.sequence.components)) {
                throw new IllegalArgumentException("track added twice, or of another size than its property's");
            }
        }
        int i = 0;
        while (i < tracks.size() && tracks.get(i).property <= track.property) {
            i++;
        }
        tracks.add(i, track);
    }

    public AnimationTrack getAnimationTrack(int index) {
        return tracks.get(index);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }

    boolean animatable(int property) {
        return false;
    }

    // Animates this object and every object reachable from it.
    public int animate(int time) {
        IdentityHashMap<Object3D, Object3D> seen = new IdentityHashMap<Object3D, Object3D>();
        ArrayList<Object3D> todo = new ArrayList<Object3D>();
        todo.add(this);
        int validity = Integer.MAX_VALUE;
        while (!todo.isEmpty()) {
            Object3D o = todo.remove(todo.size() - 1);
            if (seen.put(o, o) == null) {
                validity = Math.min(validity, o.applyTracks(time));
                o.references(todo);
            }
        }
        return validity;
    }

    private int applyTracks(int time) {
        int validity = Integer.MAX_VALUE;
        for (int i = 0; i < tracks.size(); ) {
            int property = tracks.get(i).property;
            float[] sum = new float[tracks.get(i).sequence.components];
            float weights = 0;
            for (; i < tracks.size() && tracks.get(i).property == property; i++) {
                AnimationTrack t = tracks.get(i);
                AnimationController c = t.controller;
                if (c != null && c.isActive(time) && c.weight > 0) {
                    float[] sample = t.sequence.sample(c.position(time));
                    for (int k = 0; k < sum.length; k++) {
                        sum[k] += c.weight * sample[k];
                    }
                    weights += c.weight;
                    validity = 0;
                }
            }
            if (weights > 0) {
                update(property, sum);
            }
        }
        return validity;
    }

    // Sets an animated property from the weighted sum of the samples of its tracks.
    void update(int property, float[] value) {
    }
}
