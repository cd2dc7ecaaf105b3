/*
 * Represents one animated or custom-drawn on-screen element and keeps it in one of three static
 * draw lists that are each sorted by sortKey. load pulls the sprite data and image through
 * GameResources, and advanceFrame steps the current animation using per-frame delays from
 * SpriteData. updateLists walks all three lists either to animate (null Graphics) or to draw. When
 * drawing, it computes a per-actor value and passes it to draw, which switches on spriteId to
 * choose between drawing sprite modules and many fixed drawing routines. Several of those routines
 * reuse frame, animIndex, pendingAnim and looping as sizes, colors, text indexes or mode switches
 * instead of animation state. The static helpers build per-set color tables and run the aim
 * prediction through Unit.trace.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{

    /**
     * Screen position of the actor; setPosition truncates both values to 16 bits, while set stores
     * them unchanged.
     */
    public int x;

    public int y;

    public Image image;

    /**
     * Ticks since the last frame change; advanceFrame increments it and compares it against
     * frameDelay.
     */
    public byte frameTimer;

    /**
     * Filled by load; advanceFrame, isLastFrame and drawParts dereference it, so an actor built
     * with the no-argument constructor must be loaded before it is animated or drawn through
     * sprite data.
     */
    public SpriteData sprite;

    /**
     * Chooses the branch taken in draw and updateLists. load copies it from sprite.id, but set may
     * overwrite it, while sprite data lookups always go through sprite.id.
     */
    public int spriteId;

    /**
     * Row of SpriteData animations currently played. Some draw routines reuse it as a labelTexts
     * index, a box height or a mode selector.
     */
    public int animIndex;

    /**
     * -1 means no queued animation; otherwise advanceFrame switches to it on the next tick. Text
     * routines treat the value 1 as "centered", and drawSlider uses it as a fill color.
     */
    public int pendingAnim;

    /**
     * Position within the current animation. Several draw routines reuse it as a number to print,
     * a width or an extra text argument.
     */
    public short frame;

    /**
     * Bit 1 mirrors the sprite horizontally and bit 2 vertically in drawParts.
     */
    public byte flags;

    /**
     * Ticks each frame lasts, taken from the low seven bits of the frame's frameInfo entry.
     */
    public byte frameDelay;

    /**
     * When the last frame is passed, true wraps back to frame 0 and false holds the last frame;
     * several draw routines also use it as a mode switch.
     */
    public boolean looping;

    /**
     * Decides which updateLists pass visits this actor: persistent actors only when persistentOnly
     * is true, the others only when it is false.
     */
    public boolean persistent;

    /**
     * Makes a persistent actor be drawn once by the drawing pass; updateLists clears it after that
     * pass.
     */
    public boolean drawn;

    /**
     * Ten entries per set, indexed by set number (0 to 9); filled on demand by initColors.
     */
    public static int offsetTable[][] = new int[10][];

    public static int colorTable[][] = new int[10][];

    public static int alphaMask = 255;

    /**
     * Heads of the three draw lists, each a singly linked chain through next in ascending sortKey
     * order; created by the static initializer.
     */
    public static Actor lists[];

    private Actor next;

    /**
     * Both default to 0, so a new actor sorts with key 0 into list 0 until setOrder changes them.
     */
    private int sortKey;

    private int listIndex;

    /**
     * The constructor arguments are kept here so copy can reload an equivalent actor.
     */
    public int loadSprite;

    public int loadImage;

    public int loadExtra;

    public int loadReserved;

    public boolean loadRelease;

    public int loadOption;

    /**
     * Leaves sprite null; load must be called before sprite-based animation or drawing.
     */
    public Actor()
    {
        pendingAnim = -1;
        frameDelay = 1;
        looping = true;
    }

    /**
     * Uses no extra resource and releases the resources once loading is done.
     */
    public Actor(int spriteRes, int imageRes)
    {
        this(spriteRes, imageRes, -1, 0, true, 0);
    }

    /**
     * Resources are loaded first, and the arguments are stored only after load returns.
     */
    public Actor(int spriteRes, int imageRes, int extraRes, int reserved, boolean release, int option)
    {
        pendingAnim = -1;
        frameDelay = 1;
        looping = true;
        load(spriteRes, imageRes, extraRes, reserved, release, option);
        loadSprite = spriteRes;
        loadImage = imageRes;
        loadExtra = extraRes;
        loadReserved = reserved;
        loadRelease = release;
        loadOption = option;
    }

    /**
     * Reloads through the resource system with the same arguments. Position, animation state,
     * flags and list membership are not carried over.
     */
    public Actor copy()
    {
        return new Actor(loadSprite, loadImage, loadExtra, loadReserved, loadRelease, loadOption);
    }

    // -99 leaves the corresponding value unchanged
    public void set(int spriteIdArg, int x, int y, int frameArg, int animArg, int pendingArg, int sortKeyArg, int listArg, boolean persistentArg)
    {
        // x and y have no -99 sentinel and are always overwritten.
        if(spriteIdArg != -99)
            spriteId = (short)spriteIdArg;
        this.x = x;
        this.y = y;
        if(frameArg != -99)
            frame = (short)frameArg;
        if(animArg != -99)
            animIndex = animArg;
        if(pendingArg != -99)
            pendingAnim = pendingArg;
        // setOrder runs before persistent is assigned, so if the actor is reinserted,
        // insertIntoList sees the old persistent value when deciding whether to set drawn.
        setOrder(sortKeyArg, listArg);
        persistent = persistentArg;
    }

    /**
     * All requested resources are marked used before a single loadResources call, so getByteArray
     * and getImage can return them. spriteRes is always read, so it must name a valid resource
     * even though the -1 checks skip it for marking.
     */
    public void load(int spriteRes, int imageRes, int extraRes, int reserved, boolean release, int option)
    {
        if(spriteRes != -1)
            GameResources.markUsed(spriteRes);
        if(imageRes != -1)
            GameResources.markUsed(imageRes);
        if(extraRes != -1)
            GameResources.markUsed(extraRes);
        GameResources.loadResources(-1);
        // The decoded SpriteData and the Image are held in fields, so they remain usable after the
        // resources are marked unused below.
        sprite = SpriteData.load(GameResources.getByteArray(spriteRes));
        spriteId = sprite.id;
        if(imageRes != -1)
            image = GameResources.getImage(imageRes);
        // With release, the resources are marked unused again and loadResources runs a second time
        // to act on the change.
        if(release)
        {
            if(extraRes != -1)
                GameResources.markUnused(extraRes);
            if(imageRes != -1)
                GameResources.markUnused(imageRes);
            if(spriteRes != -1)
                GameResources.markUnused(spriteRes);
            GameResources.loadResources(-1);
        }
    }

    /**
     * Runs once per animation tick. A queued animation takes priority and restarts from frame 0
     * without waiting for the delay. Otherwise the frame advances once frameTimer reaches
     * frameDelay.
     */
    private void advanceFrame()
    {
        frameTimer++;
        if(pendingAnim != -1)
        {
            animIndex = pendingAnim;
            frame = 0;
            frameTimer = 0;
            pendingAnim = -1;
        } else
        if(frameTimer >= frameDelay)
        {
            frameTimer = 0;
            frame++;
            // Entry 0 of an animation row is its frame count. For example, with 4 frames, stepping
            // past frame 3 gives 4, which becomes 0 when looping or falls back to 3 when not.
            if(frame >= (SpriteData.sprites[sprite.id].animations[animIndex][0] & 0xff))
                if(looping)
                    frame = 0;
                else
                    frame--;
        }
        // The delay is recomputed every tick from the current frame: animations[anim][1+frame]
        // gives a sprite frame index f, and the low seven bits of frameInfo[f*2] give the tick
        // count.
        frameDelay = (byte)(SpriteData.sprites[sprite.id].frameInfo[(SpriteData.sprites[sprite.id].animations[animIndex][1 + frame] & 0xff) << 1] & 0x7f);
    }

    /**
     * Switches immediately rather than through pendingAnim, cancels any queued animation, and
     * always turns looping back on.
     */
    public void setAnim(int animIdx)
    {
        animIndex = (short)animIdx;
        pendingAnim = -1;
        resetAnim();
        looping = true;
    }

    public void setLooping(boolean flag)
    {
        looping = flag;
    }

    public void setPosition(int x, int y)
    {
        this.x = (short)x;
        this.y = (short)y;
    }

    public Image getImage()
    {
        return image;
    }

    public void setImage(Image image)
    {
        this.image = image;
    }

    /**
     * Searches only the list named by the current listIndex.
     */
    public boolean isInList()
    {
        return isInList(this, listIndex);
    }

    public void insertIntoList()
    {
        insertIntoList(this, listIndex);
    }

    public void removeFromList()
    {
        removeFromList(this);
    }

    public void setFlag(boolean flag, byte mask)
    {
        if(flag)
            flags |= mask;
        else
            flags &= ~mask;
    }

    /**
     * The actor is unlinked before sortKey or listIndex change, because removeFromList locates the
     * list through listIndex and insertion places the actor by sortKey. A negative argument keeps
     * the current value, and an actor that was not linked stays unlinked.
     */
    public void setOrder(int sortKey, int listIndex)
    {
        boolean wasInList = isInList();
        if(wasInList)
            removeFromList();
        if(sortKey >= 0)
            this.sortKey = sortKey;
        if(listIndex >= 0)
            this.listIndex = listIndex;
        if(wasInList)
            insertIntoList();
    }

    public boolean isLastFrame()
    {
        // An animation with a frame count of 0 compares against -1 and never matches.
        return frame == (SpriteData.sprites[sprite.id].animations[animIndex][0] & 0xff) - 1;
    }

    public void resetAnim()
    {
        frame = 0;
        // A null sprite gives a delay of 0. Because the timer starts equal to the delay, the first
        // advanceFrame after a reset moves straight past frame 0.
        frameDelay = sprite != null ? (byte)(SpriteData.sprites[sprite.id].frameInfo[(SpriteData.sprites[sprite.id].animations[animIndex][1 + frame] & 0xff) << 1] & 0x7f) : 0;
        frameTimer = frameDelay;
    }

    /**
     * Draws filled discs of size pixels. Types above 8 first fill the whole disc with color 0 and
     * then repaint a 7-pixel horizontal band through its middle in the type's own color. Two
     * smaller, progressively lighter discs are then drawn toward the top-left.
     */
    public static void drawBubble(Graphics g, int type, int x, int y, int size)
    {
        g.setClip(x, y, size, size + 5);
        int color = 0xffffff - GameResources.bubbleColors[type];
        int shift = type > 8 ? 2 : 3;
        // Each channel of the complementary color is shifted separately and masked, so bits never
        // spill into the neighbouring channel. For example, with base 0x0000ff, the complement is
        // 0xffff00 and a shift of 3 gives 0x1f1f00.
        int dimmer = 0xff0000 & (color & 0xff0000) >> shift | 0xff00 & (color & 0xff00) >> shift | 0xff & (color & 0xff) >> shift;
        if(type > 8)
            g.setColor(GameResources.bubbleColors[0]);
        else
            g.setColor(GameResources.bubbleColors[type]);
        g.fillArc(x, y, size, size, 0, 360);
        if(type > 8)
        {
            g.setClip(x, y + (size >> 1) - 3, size, 7);
            g.setColor(GameResources.bubbleColors[type]);
            g.fillArc(x, y, size, size, 0, 360);
        }
        // Adding the dimmer (or twice the dimmer) cannot carry between channels, because each
        // channel grows by at most (255-c)/4 twice. With base 0x0000ff this gives 0x1f1fff, then
        // 0x3e3eff.
        g.setColor(GameResources.bubbleColors[type] + dimmer);
        g.fillArc(x + 1, y + 1, size - 6, size - 6, 0, 360);
        g.setColor(GameResources.bubbleColors[type] + (dimmer << 1));
        g.fillArc(x + 2, y + 2, size - 10, size - 10, 0, 360);
    }

    /**
     * value is ignored and the actor's fields drive the output. In looping mode it draws a pulsing
     * ring with frame printed inside; otherwise it draws the image listed at counterImages[frame],
     * so frame must be a valid index there.
     */
    public void drawCounter(int value, int x, int y, Graphics g)
    {
        g.setClip(x, y, 20, 20);
        if(looping)
        {
            drawn = true;
            // Brightness follows the low four bits of blinkCounter. For example, a count of 3
            // scales red by 255-48 = 207.
            int counterColor = GameResources.scaleColor(0xff0000, 0xff - (GameResources.blinkCounter & 0xf) * 16);
            g.setClip(0, 0, 240, 320);
            g.setColor(counterColor);
            g.drawArc(x - 1, y - 1, 21, 21, 0, 360);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT here and in the other drawImage calls.
            GameResources.drawCenteredText(g, Integer.toString(frame), x + 10, y + 2, 0);
        } else
        {
            g.drawImage(GameResources.getImage(GameResources.counterImages[frame]), x, y, 20);
        }
    }

    /**
     * Paints black strips across the 240x320 screen: a top strip 52 or 92 pixels tall, and a
     * bottom strip from y=227 to the bottom edge.
     */
    public void drawBars(Graphics g)
    {
        if(GameResources.narrowTopBar)
        {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 52);
            g.fillRect(0, 227, 240, 93);
        } else
        {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 92);
            g.fillRect(0, 227, 240, 93);
        }
    }

    /**
     * animIndex selects the mode and value chooses how much is drawn. In mode 0, values 2 and 3
     * draw the largest ellipse and fall through to the medium one, value 1 draws only the medium
     * one, and all of 0 to 3 then draw the smallest one. Any other value draws nothing.
     */
    public void drawIcon(int value, int x, int y, Graphics g)
    {
        g.setColor(0xffffff);
        g.setClip(0, 0, 240, 320);
        if(animIndex == 0)
        {
            switch(value)
            {
            case 2:
            case 3:
                g.fillArc(x - 90, y - 30, 55, 40, 0, 360);

            case 1:
                g.fillArc(x - 45, y + 5, 10, 8, 0, 360);
                break;

            case 0:
                break;

            default:
                return;
            }
            g.fillArc(x - 30, y + 10, 5, 4, 0, 360);
        } else
        if(animIndex == 1)
        {
            g.setColor(0xffffff);
            g.fillArc(x - 90, y - 30, 55, 40, 0, 360);
            g.fillArc(x - 45, y + 5, 10, 8, 0, 360);
            g.fillArc(x - 30, y + 10, 5, 4, 0, 360);
            g.setColor(0);
            // Draws value%3+1 black dots spaced 8 pixels apart, so values 0, 1 and 2 give one, two
            // and three dots.
            for(int dot = 0; dot <= value % 3; dot++)
                g.fillArc((x - 71) + dot * 8, y - 10, 4, 4, 0, 360);

        } else
        if(animIndex == 2)
        {
            g.setColor(0xffffff);
            g.fillArc(x - 90, y - 30, 55, 40, 0, 360);
            g.fillArc(x - 45, y + 5, 10, 8, 0, 360);
            g.fillArc(x - 30, y + 10, 5, 4, 0, 360);
            g.setColor(0xffffff);
            g.drawImage(GameResources.getImage(28), x - 70, y - 20, 20);
        }
    }

    /**
     * value is the fill height in pixels, from 0 to 138. The clip shows only the bottom value
     * pixels of image 81. For example, with value 69, the clip starts at y+69 and is 69 pixels
     * tall.
     */
    public void drawBar(int value, int x, int y, Graphics g)
    {
        if(GloftMD3D.instance.isBarHighlighted())
        {
            g.setClip(0, 0, 240, 320);
            g.drawImage(GameResources.getImage(82), x - 3, y - 3, 20);
        }
        int offset = 138 - value;
        g.setClip(x, y + offset, 6, 138 - offset);
        g.drawImage(GameResources.getImage(81), x, y, 20);
    }

    public void drawRays(int angle, int x, int y, Graphics g)
    {
        // pixel offsets of the extra lines that thicken the ray for the given angle
        int offX = 0;
        int offY = 0;
        int offX2 = 0;
        int offY2 = 0;
        boolean doubleLine = false;
        // The angle circle is split into sectors. Sectors close to an axis add one parallel line
        // offset by a pixel, and diagonal sectors add two, so the ray appears thicker at every
        // angle.
        if(angle < 10 || angle > 245)
        {
            offY = 1;
        } else
        if(angle < 52)
        {
            doubleLine = true;
            offX = 1;
            offY = 1;
            offX2 = 1;
        } else
        if(angle < 74)
            offX = 1;
        else
        if(angle < 117)
        {
            doubleLine = true;
            offX = 1;
            offY = -1;
            offY2 = -1;
        } else
        if(angle < 138)
            offY = -1;
        else
        if(angle < 181)
        {
            doubleLine = true;
            offX = -1;
            offY = -1;
            offX2 = -1;
        } else
        if(angle < 202)
            offX = -1;
        else
        {
            doubleLine = true;
            offX = -1;
            offY = 1;
            offY2 = 1;
        }
        int start = 0;
        boolean negated = false;
        if(start < 0)
        {
            start *= -1;
            negated = true;
        }
        int end = start + 128;
        int state = 0;
        if(angle > start && angle < end)
        {
            state = 1;
        } else
        if(end == 256)
        {
            if(angle == start || angle == 0)
                state = 2;
        } else
        if(angle == start || angle == end)
            state = 2;
        // Half a turn is added, so the ray points away from the aim angle. The >>14 steps treat
        // the cosIndex and sinIndex results as fixed point with 14 fraction bits, and y is
        // subtracted because screen y grows downward.
        angle += 128;
        int length = 175;
        int endX = x + (GameResources.cosIndex(angle) * length >> 14);
        int endY = y - (GameResources.sinIndex(angle) * length >> 14);
        g.setClip(0, 0, 240, 320);
        // Entry 3 of a colorTable row is colors[0] from initColors, selected by the current
        // player's cue style.
        g.setColor(colorTable[GameResources.cueStyles[GameResources.currentPlayer]][3]);
        g.drawLine(x + offX, y + offY, endX + offX, endY + offY);
        if(doubleLine)
            g.drawLine(x + offX2, y + offY2, endX + offX2, endY + offY2);
        g.drawLine(x, y, endX, endY);
    }

    /**
     * Prints the shared label for animIndex in font 4, centered when pendingAnim is 1 and
     * otherwise with the plain call. A null or empty label draws nothing.
     */
    public void drawText(int align, int x, int y, Graphics g)
    {
        String text = "";
        if(GameResources.labelTexts[animIndex] != null && GameResources.labelTexts[animIndex].length() > 0)
        {
            text = text + GameResources.labelTexts[animIndex];
            if(pendingAnim == 1)
            {
                GameResources.setFont(4);
                GameResources.drawCenteredText(g, text, x, y, 1);
            } else
            {
                GameResources.setFont(4);
                GameResources.drawText(g, text, x, y, 1);
            }
        }
    }

    /**
     * Like drawText but passes frame as the last drawing argument and sets no font, so the
     * currently selected font is used; value is ignored.
     */
    public void drawTextScaled(int value, int x, int y, Graphics g)
    {
        String text = "";
        g.setClip(0, 0, 240, 320);
        if(GameResources.labelTexts[animIndex] != null && GameResources.labelTexts[animIndex].length() > 0)
        {
            text = text + GameResources.labelTexts[animIndex];
            if(pendingAnim == 1)
                GameResources.drawCenteredText(g, text, x, y, frame);
            else
                GameResources.drawText(g, text, x, y, frame);
        }
    }

    /**
     * Multi-line variant that forwards frame and pendingAnim, with a fixed final argument of 4.
     */
    public void drawLabel(int value, int x, int y, Graphics g)
    {
        if(GameResources.labelTexts[animIndex] != null && GameResources.labelTexts[animIndex].length() > 0)
            GameResources.drawTextLines(g, GameResources.labelTexts[animIndex], x, y, frame, pendingAnim, 4);
    }

    public static void drawOverlay(int align, int x, int y, Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        GameResources.drawStatsBox(g, x, y);
    }

    /**
     * frame is used as the box width and animIndex as its height.
     */
    public void drawClipped(int value, int x, int y, Graphics g)
    {
        g.setClip(x, y, frame, animIndex);
        GameResources.fillFramedRect(g, x, y, frame, animIndex, 0);
    }

    /**
     * Looping selects a framed strip spanning the full width but clipped to the actor's box;
     * otherwise a white rounded box the size of the actor is drawn.
     */
    public void drawClippedBg(int value, int x, int y, Graphics g)
    {
        g.setClip(x, y, frame, animIndex);
        if(looping)
            GameResources.fillFramedRect(g, 0, y, 240, animIndex, 0);
        else
            GameResources.fillRoundBox(g, x, y, frame, animIndex, 0xffffff, 0);
    }

    /**
     * Draws a 14x10 box filled with pendingAnim as its RGB color, with arrows on both sides. When
     * frame is 1, the arrows alternate between blue and red with bit 0 of blinkCounter; otherwise
     * they use the blue border color still set.
     */
    public void drawSlider(Graphics g)
    {
        g.setClip(x, y - 1, 15, 11);
        g.setColor(pendingAnim);
        g.fillRect(x, y - 1, 14, 10);
        g.setColor(0x333399);
        g.drawRect(x, y - 1, 14, 10);
        if(frame == 1)
            g.setColor((GameResources.blinkCounter & 1) != 0 ? 0x333399 : 0xff0000);
        drawArrows(g, x, y - 1);
        if(looping)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.fillRect(x + 4, y + 4, 7, 4);
            g.drawArc(x + 5, y + 1, 4, 3, 0, 360);
        }
    }

    public void drawArrows(Graphics g, int x, int y)
    {
        int base = 5;
        int hl = 2;
        int step = 1;
        g.setClip(x - base - hl, y + base - hl, x - base - hl, y + base);
        g.drawLine(x - base, y + base - hl, x - base, y + base + hl);
        g.drawLine(x - base - step, y + base - hl + step, x - base - step, (y + base + hl) - step);
        g.drawLine(x - base - hl, y + base, x - base - hl, y + base);
        g.setClip(x + 14 + base, y + base - hl, x + 14 + base + hl, y + base);
        g.drawLine(x + 14 + base, y + base - hl, x + 14 + base, y + base + hl);
        g.drawLine(x + 14 + base + step, y + base - hl + step, x + 14 + base + step, (y + base + hl) - step);
        g.drawLine(x + 14 + base + hl, y + base, x + 14 + base + hl, y + base);
    }

    /**
     * Does nothing unless forceUpdate is set. Probes are synchronised and the shot is prepared on
     * the cue ball probe before predictAim traces it.
     */
    public void updatePrediction(Graphics g)
    {
        if(GameResources.forceUpdate)
        {
            Unit.syncProbes();
            GameResources.prepareShot(GameResources.cueBall.probe, true);
            predictAim(g, looping);
        }
    }

    public void drawBand(Graphics g, int c1, int c2)
    {
        g.setClip(0, y - 4, 240, 14);
        g.setColor(c1);
        g.fillRect(0, y - 3, 240, 13);
        g.setColor(c2);
        g.drawLine(0, y - 3, 240, y - 3);
        g.drawLine(0, y + 9, 240, y + 9);
    }

    /**
     * size is 320. The first loop hatches the upper-left triangle with anti-diagonal lines every 2
     * pixels, and the second hatches the lower-right one, covering the 320x320 square, which the
     * clip trims to the screen.
     */
    public static void drawGrid(Graphics g, int color)
    {
        int size = Math.max(240, 320);
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        for(int pos = 0; pos <= size; pos += 2)
            g.drawLine(0, pos, pos, 0);

        for(int pos = size; pos >= 0; pos -= 2)
            g.drawLine(size, pos, pos, size);

    }

    /**
     * align is handed to drawTextScaled, which ignores it. The arrows sit 7 pixels left of x and
     * blink only in looping mode.
     */
    public void drawLabelAt(Graphics g, int align)
    {
        drawTextScaled(align, x, y, g);
        if(looping)
            g.setColor((GameResources.blinkCounter & 1) != 0 ? 0x333399 : 0xff0000);
        else
            g.setColor(0x333399);
        drawArrows(g, x - 7, y - 1);
    }

    /**
     * animIdx here is a sprite frame index, not an animation row. frameInfo[f*2+1] holds the part
     * count, and each part takes four bytes in frameParts: signed dx and dy, a module index, and
     * flip flags.
     */
    public void drawParts(int animIdx, int offsetX, int offsetY, Graphics g)
    {
        int partCount = SpriteData.sprites[sprite.id].frameInfo[(animIdx << 1) + 1] & 0xff;
        int sid = spriteId;
        for(int i = 0; i < partCount; i++)
        {
            byte dx = SpriteData.sprites[sprite.id].frameParts[animIdx][(i << 2) + 0];
            byte dy = SpriteData.sprites[sprite.id].frameParts[animIdx][(i << 2) + 1];
            int partIdx = SpriteData.sprites[sprite.id].frameParts[animIdx][(i << 2) + 2] & 0xff;
            byte partFlags = SpriteData.sprites[sprite.id].frameParts[animIdx][(i << 2) + 3];
            int transform = 0;
            int px;
            if((flags & 1) != 0)
            {
                // When mirroring, the part is placed on the other side of offsetX by also
                // subtracting the module width. For example, with dx=5, a width of 10 and
                // offsetX=100, the unflipped part spans 105 to 115 and the flipped part spans 85
                // to 95.
                px = offsetX - dx - (SpriteData.sprites[sprite.id].modules[partIdx * 3 + 1] & 0xff);
                // The part's own flip bit is inverted when the actor is mirrored, so a part that
                // was already flipped ends up unflipped.
                if((partFlags & 1) == 0)
                    transform |= 1;
            } else
            {
                px = offsetX + dx;
                if((partFlags & 1) != 0)
                    transform |= 1;
            }
            int py;
            if((flags & 2) != 0)
            {
                py = offsetY - dy - (SpriteData.sprites[sprite.id].modules[partIdx * 3 + 2] & 0xff);
                if((partFlags & 2) == 0)
                    transform |= 2;
            } else
            {
                py = offsetY + dy;
                if((partFlags & 2) != 0)
                    transform |= 2;
            }
            sprite.drawModule(this, partIdx, px, py, transform, g);
        }

    }

    /**
     * align is the value computed by updateLists. For most ids it is a sprite frame index, but for
     * ids 27, 24 and 77 it is a bar height, an angle or an icon value.
     */
    public void draw(int align, Graphics g)
    {
        switch(spriteId)
        {
        default:
            drawParts(align, x, y, g);
            break;

        case 27:
            drawBar(align, x, y, g);
            break;

        case 82:
            // Draws image 185 in 15-pixel strips just above and just below the rectangle held in
            // clipRect.
            g.setClip(GameResources.clipRect[0], GameResources.clipRect[1] - 15, GameResources.clipRect[2], 15);
            g.drawImage(GameResources.getImage(185), 0, 0, 20);
            g.setClip(GameResources.clipRect[0], GameResources.clipRect[1] + GameResources.clipRect[3], GameResources.clipRect[2], 15);
            g.drawImage(GameResources.getImage(185), 0, 0, 20);
            break;

        case 55:
            drawClippedBg(align, x, y, g);
            break;

        case 60:
            drawClipped(align, x, y, g);
            break;

        case 43:
            drawOverlay(align, x, y, g);
            break;

        // These ids produce no drawing here.
        case -1:
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 66:
        case 83:
            break;

        case 61:
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            // Draws a black square with a three-line frame around the 20x20 counter area and then
            // the counter itself.
            g.fillRect(x - 2, y - 2, 24, 24);
            g.setColor(0x444466);
            g.drawRect(x - 2, y - 2, 23, 23);
            g.drawRect(x, y, 19, 19);
            g.setColor(0x9999cc);
            g.drawRect(x - 1, y - 1, 21, 21);
            drawCounter(align, x, y, g);
            break;

        case 39:
            drawTextScaled(align, x, y, g);
            break;

        case 77:
            drawIcon(align, x, y, g);
            break;

        case 78:
            drawBars(g);
            break;

        case 93:
            drawText(align, x, y, g);
            break;

        case 90:
            drawLabelAt(g, align);
            break;

        case 81:
            drawSlider(g);
            break;

        case 41:
            drawBand(g, 0x444466, 0x9999cc);
            break;

        case 92:
            drawGrid(g, 0x404040);
            break;

        case 79:
            drawLabel(align, x, y, g);
            break;

        case 89:
            if(!GloftMD3D.instance.isPaused())
                GameResources.drawPulseDot(g, frame);
            break;

        case 24:
            // Rays are skipped while paused and while the top of the state stack is 69.
            if(GameResources.stateStack[GameResources.stackTop] != 69 && !GloftMD3D.instance.isPaused())
                drawRays(align, x, y, g);
            break;

        case 99:
            drawParts(align, x, y, g);
            // Draws the sprite and then the current player's name centered at (120,190).
            GameResources.drawCenteredText(g, GameResources.playerNames[GameResources.currentPlayer], 120, 190, 0);
            break;
        }
    }

    public static boolean isInList(Actor actor, int list)
    {
        if(actor == null)
            return false;
        // Linear walk comparing references; a null actor is never reported as linked.
        for(Actor node = lists[list]; node != null; node = node.next)
            if(actor == node)
                return true;

        return false;
    }

    // inserts the actor into the list, keeping it ordered by ascending sort key
    public static void insertIntoList(Actor actor, int list)
    {
        if(actor == null)
            return;
        Actor actor1 = lists[list];
        do
        {
            // An actor already in this list is left where it is; linking it again would make the
            // chain loop back on itself.
            if(actor1 == null)
                break;
            if(actor == actor1)
                return;
            actor1 = actor1.next;
        } while(true);
        // A persistent actor is marked drawn on insertion so the next drawing pass of updateLists
        // paints it even when bonusTriggered is off.
        if(actor.persistent)
            actor.drawn = true;
        if(lists[list] == null)
        {
            actor.next = null;
            lists[list] = actor;
        } else
        if(lists[list].next == null)
        {
            // Using <= places a new actor before existing nodes with an equal key. For example,
            // inserting key 3 into keys 1,3,5 gives 1,3(new),3,5, and the new actor is drawn
            // first.
            if(actor.sortKey <= lists[list].sortKey)
            {
                actor.next = lists[list];
                lists[list] = actor;
            } else
            {
                lists[list].next = actor;
                actor.next = null;
            }
        } else
        if(actor.sortKey <= lists[list].sortKey)
        {
            actor.next = lists[list];
            lists[list] = actor;
        } else
        {
            actor1 = lists[list];
            Actor actor2;
            // actor1 trails actor2, so the loop stops with actor1 as the last node whose key is
            // below the new actor's key.
            for(actor2 = lists[list].next; actor2 != null; actor2 = actor2.next)
                if(actor.sortKey <= actor2.sortKey)
                    break;
                else
                    actor1 = actor2;

            if(actor2 == null)
            {
                actor1.next = actor;
                actor.next = actor2;
            } else
            {
                actor1.next = actor;
                actor.next = actor2;
            }
        }
    }

    /**
     * Locates the list through actor.listIndex, so it must run before listIndex changes. An actor
     * not found in that list leaves the list unchanged.
     */
    public static void removeFromList(Actor actor)
    {
        int list = actor.listIndex;
        Actor actor1 = lists[list];
        if(actor1 == actor)
        {
            lists[list] = actor.next;
            // Clearing next keeps the detached actor from still pointing into the chain.
            actor.next = null;
        } else
        {
            do
            {
                if(actor1 == null)
                    break;
                if(actor1.next == actor)
                {
                    actor1.next = actor.next;
                    actor.next = null;
                    break;
                }
                actor1 = actor1.next;
            } while(true);
        }
    }

    // with a null Graphics the actors are animated, otherwise they are drawn
    public static void updateLists(Graphics g, boolean persistentOnly)
    {
        // Lists are processed in order 0, 1 and 2, and each list from head to tail, so later
        // actors are painted over earlier ones.
        int list = 0;
        do
        {
            if(list >= 3)
                break;
            Actor actor = lists[list];
            do
            {
                if(actor == null)
                    break;
                boolean visit = true;
                if(persistentOnly)
                {
                    if(actor.persistent)
                    {
                        if(g != null)
                        {
                            if(!GameResources.bonusTriggered && !actor.drawn)
                                visit = false;
                            else
                                actor.drawn = false;
                        }
                    } else
                    {
                        visit = false;
                    }
                } else
                if(actor.persistent)
                    visit = false;
                if(visit)
                {
                    if(g == null)
                    {
                        switch(actor.spriteId)
                        {
                        default:
                            // Frames do not advance while hasBonus is set.
                            if(!GameResources.hasBonus)
                                actor.advanceFrame();
                            break;

                        // These ids take no animation step in this pass.
                        case -1:
                        case 16:
                            break;

                        case 24:
                            break;

                        case 27:
                            // The gauge bar frame is scaled from a value in 1<<14 fixed point to
                            // 0..138 pixels. For example, a shotPower of 8192 gives 8192*138>>14
                            // = 69.
                            actor.frame = (short)((GameResources.shotPower * 138) >> 14);
                            break;

                        case 39:
                            break;

                        case 41:
                            break;

                        case 43:
                            break;

                        case 55:
                            break;

                        case 60:
                            break;

                        case 61:
                            break;

                        case 77:
                            break;

                        case 78:
                            break;

                        case 79:
                            break;

                        case 81:
                            break;

                        case 82:
                            break;

                        case 83:
                            break;

                        case 84:
                            break;

                        case 89:
                            break;

                        case 90:
                            break;

                        case 92:
                            break;

                        case 93:
                            break;
                        }
                    } else
                    {
                        // Actors whose id is not handled below, such as 16, 39 and 81, receive 0.
                        int animIdx = 0;
                        switch(actor.spriteId)
                        {
                        case 16:
                        case 39:
                        case 41:
                        case 43:
                        case 55:
                        case 60:
                        case 61:
                        case 79:
                        case 83:
                        case 84:
                        case 89:
                        case 90:
                        case 92:
                        case 93:
                            break;

                        case 77:
                            // Icon actors receive the current iconState, which drawIcon uses as
                            // its value.
                            animIdx = GameResources.iconState;
                            break;

                        case -1:
                        case 81:
                        case 82:
                            break;

                        case 78:
                            break;

                        case 27:
                            // Same scaling as the animation pass: the bar is drawn with a fill
                            // height of (shotPower*138)>>14, and drawBar clips to that height.
                            animIdx = (GameResources.shotPower * 138) >> 14;
                            break;

                        default:
                            // Maps the current animation frame to the sprite frame index that
                            // drawParts reads.
                            animIdx = SpriteData.sprites[actor.sprite.id].animations[actor.animIndex][1 + actor.frame] & 0xff;
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 66:
                            animIdx = SpriteData.sprites[actor.sprite.id].animations[actor.animIndex][1 + actor.frame] & 0xff;
                            break;

                        case 24:
                            // aimDirection is passed y-component first, and the resulting angle
                            // drives drawRays.
                            animIdx = GameResources.angleOf(GameResources.aimDirection[1], GameResources.aimDirection[0]);
                            break;
                        }
                        actor.draw(animIdx, g);
                    }
                }
                // next is read after the visit, so the walk follows whatever link the actor holds
                // at that point.
                actor = actor.next;
            } while(true);
            list++;
        } while(true);
    }

    /**
     * Paints black rectangles from dividerOffset to the bottom of the screen, starting at
     * dividerY-92 and at dividerY+148 and reaching the right edge.
     */
    public static void clearArea()
    {
        GameResources.screenGraphics.setClip(0, 0, 240, 320);
        GameResources.screenGraphics.setColor(0);
        GameResources.screenGraphics.fillRect(GameResources.dividerY - 92, GameResources.dividerOffset, 240 - (GameResources.dividerY - 92), 320 - GameResources.dividerOffset);
        GameResources.screenGraphics.fillRect(GameResources.dividerY + 148, GameResources.dividerOffset, 240 - (GameResources.dividerY + 148), 320 - GameResources.dividerOffset);
    }

    /**
     * Clears the cue ball probe's motion and the turn timer before a prediction trace. A nonzero
     * power is replaced by the fixed value 0x12c000, and a zero power stays zero.
     */
    public static void resetCueProbe()
    {
        GameResources.turnTimer = 0;
        GameResources.cueBall.probe.speed = 0;
        GameResources.cueBall.probe.spin = 0;
        GameResources.assignVector(GameResources.cueBall.probe.velocity, 0, 0);
        GameResources.cueBall.probe.bounces = 0;
        if(GameResources.cueBall.probe.power != 0)
            GameResources.cueBall.probe.power = 0x12c000;
    }

    // runs one prediction pass and stores the resulting aim points
    public static void predictAim(Graphics g, boolean flag)
    {
        // The trace runs only when the aim is marked dirty, and the flag is cleared afterwards;
        // the probe's power is zeroed on every call.
        if(GameResources.aimDirty)
        {
            int attempts = 0;
            int limit = 1000;
            GameResources.hitPredicted = false;
            resetCueProbe();
            Unit.pending = 1;
            // Because attempts must be below 1, at most one trace that returns a nonnegative limit
            // is processed. A negative result resets the limit to 1000, and the loop continues
            // only while Unit.pending is nonzero.
            while(Unit.pending != 0 && attempts < 1)
            {
                Unit.pending = 0;
                limit = Unit.trace(Unit.units, limit, true);
                if(limit >= 0)
                {
                    if(Unit.lastContact.kind == 1)
                    {
                        GameResources.predictedUnit = Unit.contactUnit;
                        // The stored point lies 27 units along the contacted unit's direction,
                        // with y negated to match the other aim coordinates.
                        GameResources.objectBallAimX = GameResources.predictedUnit.posX + GameResources.predictedUnit.direction[0] * 27;
                        GameResources.objectBallAimY = -(GameResources.predictedUnit.posY + GameResources.predictedUnit.direction[1] * 27);
                    } else
                    {
                        GameResources.predictedUnit = null;
                    }
                    // Contact kinds 1, 8 and 16 set hitPredicted; any other kind ends the loop
                    // without setting it.
                    if(Unit.lastContact.kind != 1 && Unit.lastContact.kind != 8 && Unit.lastContact.kind != 16)
                        attempts = 1;
                    else
                        GameResources.hitPredicted = true;
                    attempts++;
                } else
                {
                    limit = 1000;
                }
            }
            GameResources.aimDirty = false;
            GameResources.ghostX = GameResources.cueBall.probe.posX;
            GameResources.ghostY = -GameResources.cueBall.probe.posY;
            Unit unit = GameResources.cueBall.probe;
            // Above a power of 16384, the aim point lies 27 units along the probe's direction;
            // otherwise it is the probe's final position.
            if(unit.power > 16384)
            {
                GameResources.aimX = unit.posX + unit.direction[0] * 27;
                GameResources.aimY = -(unit.posY + unit.direction[1] * 27);
            } else
            {
                GameResources.aimX = GameResources.ghostX;
                GameResources.aimY = GameResources.ghostY;
            }
        }
        GameResources.cueBall.probe.power = 0;
    }

    // builds the ten-entry color and offset tables for a set from six values in resource 127
    public static void initColors(int animSet)
    {
        // A set that is already built is returned without change.
        if(colorTable[animSet] != null && offsetTable[animSet] != null)
            return;
        // Resource 127 is loaded once and cached in colorData for all later sets.
        if(GameResources.colorData == null)
        {
            GameResources.markUsed(127);
            GameResources.loadResources(-1);
            GameResources.colorData = GameResources.getByteArray(127);
        }
        // Each set takes 24 bytes, read as six big-endian ints. For example, set 2 reads bytes 48
        // to 71.
        int idx = animSet * 24;
        int colors[] = new int[6];
        for(int c = 0; c < 6; c++)
        {
            colors[c] = GameResources.readIntBE(GameResources.colorData, idx);
            idx += 4;
        }

        colorTable[animSet] = new int[10];
        offsetTable[animSet] = new int[10];
        int pos = 0;
        // The ten entries form three groups. Entries 0, 4 and 8 hold 2, entries 1, 5 and 9 hold
        // colors[4] and colors[5], entries 2 and 6 hold 100 and 70, and entries 3 and 7 hold the
        // pairs colors[0]/colors[1] and colors[2]/colors[3].
        colorTable[animSet][pos] = 2;
        offsetTable[animSet][pos] = 2;
        pos++;
        colorTable[animSet][pos] = colors[4];
        offsetTable[animSet][pos] = colors[5];
        pos++;
        colorTable[animSet][pos] = 100;
        offsetTable[animSet][pos] = 100;
        pos++;
        colorTable[animSet][pos] = colors[0];
        offsetTable[animSet][pos] = colors[1];
        pos++;
        colorTable[animSet][pos] = 2;
        offsetTable[animSet][pos] = 2;
        pos++;
        colorTable[animSet][pos] = colors[4];
        offsetTable[animSet][pos] = colors[5];
        pos++;
        colorTable[animSet][pos] = 70;
        offsetTable[animSet][pos] = 70;
        pos++;
        colorTable[animSet][pos] = colors[2];
        offsetTable[animSet][pos] = colors[3];
        pos++;
        colorTable[animSet][pos] = 2;
        offsetTable[animSet][pos] = 2;
        pos++;
        colorTable[animSet][pos] = colors[4];
        offsetTable[animSet][pos] = colors[5];
        pos++;
        colors = null;
    }

    /**
     * Writes into the shared labelTexts slot for animIndex, so every actor using the same
     * animIndex shows the new text.
     */
    public void setText(String text)
    {
        GameResources.labelTexts[animIndex] = text;
    }

    static 
    {
        lists = new Actor[3];
    }
}
