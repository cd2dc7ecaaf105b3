import javax.microedition.lcdui.Graphics;

/** A sprite bank record: image modules, frames built from module parts, and animations. */
public class SpriteData {
    public static SpriteData[] sprites = new SpriteData[64];

    public int id;
    public byte[] modules;
    public byte[] frameInfo;
    public byte[][] frameParts;
    public byte[][] animations;

    public static SpriteData load(byte[] data) {
        SpriteData sprite = new SpriteData();
        sprite.load(data, 0);
        return sprite;
    }

    public void load(byte[] data, int offset) {
    }

    public void drawModule(Actor actor, int module, int x, int y, int transform, Graphics g) {
    }

    public void draw(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
    }
}
