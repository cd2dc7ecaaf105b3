// Part of the stand-in for the JSR-184 M3G API (no served package exists).
package javax.microedition.m3g;

/**
 * Keeps appearance settings in fields; setLayer takes any value, unlike M3G, which throws
 * IllegalArgumentException outside -63..63.
 */
public class Appearance extends Object3D {
    int layer;
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Fog fog;
    Material material;
    Texture2D[] textures = new Texture2D[4];

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }
}
