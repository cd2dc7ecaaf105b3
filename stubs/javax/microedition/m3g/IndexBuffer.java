// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
    IndexBuffer() {
    }
}
