import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A sprite bank record: image modules, frames built from module parts, and animations. */
public class SpriteData {
    // Registry by sprite id; ids are one byte.
    public static SpriteData[] sprites = new SpriteData[256];

    public int id;
    // 3 bytes a module: [3m] unused, [3m+1] width, [3m+2] height
    public byte[] modules;
    // 2 bytes a frame: delay (low 7 bits), part count
    public byte[] frameInfo;
    // frameParts[f]: 4 bytes a part: dx, dy (signed), module, flags (bit0 flip X, bit1 flip Y)
    public byte[][] frameParts;
    // animations[a]: [0] frame count, [1+k] frame index
    public byte[][] animations;

    // source position of each module in the image
    private short[] moduleX;
    private short[] moduleY;
    // own image, only for a record that names one (resource 187, drawn without an Actor)
    private Image image;

    /**
     * Returns the sprite registered under the record's id, parsing and registering the record
     * first if the slot is empty. Clearing a slot forces the next load to parse again.
     */
    public static SpriteData load(byte[] data) {
        // The id is the record's first byte, so the registry is checked before any parsing and a
        // record is parsed once per id.
        SpriteData sprite = sprites[data[0] & 0xff];
        if (sprite == null) {
            sprite = new SpriteData();
            sprite.load(data, 0);
            sprites[sprite.id] = sprite;
        }
        return sprite;
    }

    /**
     * Record layout (big-endian):
     *   u8 id
     *   u8 moduleCount M, then M x { u16 x, u16 y, u8 w, u8 h }   (source rectangle in the image)
     *   u8 frameCount F, then F x { u8 delay, u8 partCount P, then P x { s8 dx, s8 dy, u8 module, u8 flags } }
     *   u8 animationCount A, then A x { u8 frameCount K, then K x u8 frameIndex }
     *   optional (resource 187): s16 image resource id, -1 for none
     */
    public void load(byte[] data, int offset) {
        int pos = offset;
        id = data[pos++] & 0xff;

        int count = data[pos++] & 0xff;
        modules = new byte[count * 3];
        moduleX = new short[count];
        moduleY = new short[count];
        for (int m = 0; m < count; m++) {
            // Stored as short, so a u16 above 32767 reads negative here; paintModule masks it back
            // with 0xffff.
            moduleX[m] = (short)(((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
            moduleY[m] = (short)(((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff));
            modules[m * 3 + 1] = data[pos + 4];
            modules[m * 3 + 2] = data[pos + 5];
            pos += 6;
        }

        count = data[pos++] & 0xff;
        frameInfo = new byte[count * 2];
        frameParts = new byte[count][];
        for (int f = 0; f < count; f++) {
            // The delay byte is kept as it stands, with its high bit.
            frameInfo[f * 2] = data[pos++];
            int parts = data[pos++] & 0xff;
            frameInfo[f * 2 + 1] = (byte)parts;
            frameParts[f] = new byte[parts * 4];
            System.arraycopy(data, pos, frameParts[f], 0, parts * 4);
            pos += parts * 4;
        }

        count = data[pos++] & 0xff;
        animations = new byte[count][];
        for (int a = 0; a < count; a++) {
            // The frame count byte is copied along with the indices, so animations[a][0] is the
            // count.
            int frames = data[pos] & 0xff;
            animations[a] = new byte[1 + frames];
            System.arraycopy(data, pos, animations[a], 0, 1 + frames);
            pos += 1 + frames;
        }

        // The image id is read only when two bytes remain after the animations; a negative id
        // means no image.
        if (pos + 2 <= data.length) {
            int imageId = (short)(((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
            if (imageId >= 0) {
                GameResources.markUsed(imageId);
                GameResources.loadResources(-1);
                image = GameResources.getImage(imageId);
            }
        }
    }

    /** Draws module `module` of the actor's image at (x,y); transform bit0 mirrors X, bit1 Y. */
    public void drawModule(Actor actor, int module, int x, int y, int transform, Graphics g) {
        paintModule(actor.image, module, x, y, transform, g);
    }

    /**
     * Draws frame `frame` with the record's own image, its origin at (x,y) moved back by (hx,hy).
     * flags bit0 mirrors the frame horizontally and bit1 vertically, as Actor.drawParts does.
     */
    public void draw(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        x -= hx;
        y -= hy;
        int parts = frameInfo[frame * 2 + 1] & 0xff;
        for (int i = 0; i < parts; i++) {
            int dx = frameParts[frame][i * 4];
            int dy = frameParts[frame][i * 4 + 1];
            int module = frameParts[frame][i * 4 + 2] & 0xff;
            int transform = frameParts[frame][i * 4 + 3] & 3;
            int px = x + dx;
            int py = y + dy;
            if ((flags & 1) != 0) {
                // Mirrored, the part is placed so that its far edge lands where its near edge was:
                // dx 3 and width 10 give px = x - 13.
                px = x - dx - (modules[module * 3 + 1] & 0xff);
                transform ^= 1;
            }
            if ((flags & 2) != 0) {
                py = y - dy - (modules[module * 3 + 2] & 0xff);
                transform ^= 2;
            }
            paintModule(image, module, px, py, transform, g);
        }
    }

    private void paintModule(Image img, int module, int x, int y, int transform, Graphics g) {
        int w = modules[module * 3 + 1] & 0xff;
        int h = modules[module * 3 + 2] & 0xff;
        // An actor or record may have no image, and an empty module has nothing to draw.
        if (img == null || w == 0 || h == 0)
            return;
        int trans;
        // Bit0 alone mirrors X. Bit1 alone is a Y flip, done as mirror plus a half turn. Both bits
        // make a plain half turn.
        switch (transform & 3) {
        case 1:
            trans = Sprite.TRANS_MIRROR;
            break;
        case 2:
            trans = Sprite.TRANS_MIRROR_ROT180;
            break;
        case 3:
            trans = Sprite.TRANS_ROT180;
            break;
        default:
            trans = Sprite.TRANS_NONE;
            break;
        }
        g.drawRegion(img, moduleX[module] & 0xffff, moduleY[module] & 0xffff, w, h, trans, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
