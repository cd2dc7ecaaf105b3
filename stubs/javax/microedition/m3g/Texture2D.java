// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    Image2D image;
    int blending = 227; // FUNC_MODULATE

    /**
     * The image is not validated, unlike M3G.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
