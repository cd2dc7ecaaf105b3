// Part of the stand-in for the JSR-184 M3G API (no served package exists).
// Only a parameter type: the game passes null, and the Loader skips Material objects.
package javax.microedition.m3g;

public class Material extends Object3D {
}
