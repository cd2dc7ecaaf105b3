// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
// Only a parameter type here: the game passes null for it, and the loader keeps a file's Fog bare.
package javax.microedition.m3g;

public class Fog extends Object3D {
    public Fog() {
    }
}
