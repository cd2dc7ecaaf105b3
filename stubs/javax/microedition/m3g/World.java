// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import java.util.List;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public World() {
    }

    void references(List<Object3D> out) {
        super.references(out);
        add(out, activeCamera);
        add(out, background);
    }
}
