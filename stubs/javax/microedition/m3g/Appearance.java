// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
package javax.microedition.m3g;

import java.util.List;

public class Appearance extends Object3D {
    int layer;
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Fog fog;
    Material material;
    Texture2D[] textures = new Texture2D[VertexBuffer.MAX_TEXTURE_UNITS];

    public Appearance() {
    }

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) {
            throw new IllegalArgumentException();
        }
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

    void references(List<Object3D> out) {
        super.references(out);
        add(out, compositingMode);
        add(out, fog);
        add(out, polygonMode);
        add(out, material);
        for (Texture2D t : textures) {
            add(out, t);
        }
    }

    void duplicated() {
        textures = textures.clone();
    }
}
