import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Canvas that runs the frame loop on its own thread, paints the current state from stateStack, and
 * draws billboard sprites and flat quads through M3G.
 */
public class GameCanvas extends Canvas implements Runnable {
    private static int resourceIndex = 0;
    private static DataInputStream resourceStream = null;
    public static byte[] resourceBuffer;
    private static byte resourceMode;
    private static byte resourceState;
    public static int previousKeys;
    public static int currentKeys;
    public static int lastKeyCode;
    public static int idleKeyCode;
    public static int keyHoldCount;
    public static int keyRepeatCount;
    public static int deferredRelease = 0;
    public static int[] keyQueue = new int[16];
    public static int[] valueTable;
    public static int stateValue;
    public static boolean optionFlag;
    public static int loadProgress = 0;
    public static Image cursorImage;
    public static boolean fullRedraw = true;
    public static Image blinkImage;
    public static int blinkCounter = 0;
    public static boolean hideHint = false;
    public static boolean showHint = true;
    public static int resumeDelay;
    public static boolean inGame;
    public static boolean wasHidden;
    public static boolean ready;
    public static byte subState;
    public static int messageId;
    public static int gameMode;
    public static GameData gameData;
    public static Actor[] labelActors;
    public static Actor[] playerActors = new Actor[3];
    public static Actor[] menuActors = new Actor[12];
    public static int playerCount;
    public static int selectedPlayer;
    public static Actor selectionActor;
    public static boolean loaded;
    public static int gamePhase;
    public static int phaseTimer;
    public static String[] labels = new String[2];
    public static int[][] layoutValues = new int[2][4];
    public static Actor backgroundActor;
    public static long lastKeyPressTime;
    public static boolean redrawAll;
    public static long timerStart;
    public static int[] stateStack;
    public static int stateDepth;
    public static Graphics3D graphics3D;
    public static Background sceneBackground;
    public static Background previewBackground;
    public static World world;
    public static World previewWorld;
    public static boolean previewTextured;
    public static Camera[] cameras;
    public static Transform previewTransform;
    public static boolean alternateView;
    public static float[] previewPosition;
    public static final short[] quadVertices;
    public static final short[] spriteCorners;
    public static final short[] spriteTexCoords;
    public static final int[] stripIndices;
    public static float[] spritePositions;
    public static int[] spriteColors;
    public static int[] spriteAlphas;
    public static int[] spriteSizes;
    public static Transform tempTransform;
    public static int spriteCount;
    public static VertexBuffer spriteVertexBuffer;
    public static VertexArray spritePositionArray;
    public static TriangleStripArray spriteStrips;
    public static short[] spriteVertexData;
    public static float[] cornerBuffer;
    public static Appearance spriteAppearance;
    public static VertexBuffer quadVertexBuffer;
    public static TriangleStripArray quadStrip;
    public static Appearance quadAppearance;
    public long lastPaintTime = 0L;
    public long paintTime;
    public static boolean unlimitedFrameRate;
    public boolean running = true;
    public boolean canResume;
    public static boolean keepFullClip;
    public static boolean fullClipOnce;
    public static Graphics screenGraphics;
    public static Graphics currentGraphics;
    public volatile boolean painting;
    public static long frameTime;
    public long previousFrameTime;
    public static int frameDelta;
    public static int frameCount;
    public Font cheatFont = Font.getFont(32, 0, 0);
    public boolean cheatMenuVisible;
    public static Random random;
    public static boolean started;
    public static int currentSound;
    public static long soundStartTime;
    public static long[] soundDurations;
    public static boolean loopSound;
    public static int loopSoundId;
    public static Class skinnedMeshClass;

    public void renderPreview(Graphics graphics) {
        setupPreview();
        graphics3D.bindTarget(graphics, true, 0);
        graphics3D.clear(previewBackground);
        graphics3D.setCamera(cameras[6], null);
        previewTransform.setIdentity();
        previewTransform.postTranslate(previewPosition[0], previewPosition[1], previewPosition[2]);
        if (previewWorld != null) {
            // The class is looked up once and cached in skinnedMeshClass. The cast fails if
            // findObject returns a node of another type.
            Mesh mesh = (SkinnedMesh) findObject(previewWorld, skinnedMeshClass == null ? (skinnedMeshClass = loadClass("javax.microedition.m3g.SkinnedMesh")) : skinnedMeshClass);
            // The default color and texture are changed only for this render. They are restored
            // after it, so other users of the shared mesh keep the textured look.
            mesh.getVertexBuffer().setDefaultColor(previewTextured ? -1 : -16777216);
            Texture2D texture = mesh.getAppearance(0).getTexture(0);
            mesh.getAppearance(0).setTexture(0, previewTextured ? texture : null);
            graphics3D.render(previewWorld, previewTransform);
            mesh.getVertexBuffer().setDefaultColor(-1);
            mesh.getAppearance(0).setTexture(0, texture);
        }
        graphics3D.releaseTarget();
    }

    public static void initSprites() {
        spriteColors = new int[16];
        spriteAlphas = new int[16];
        spriteSizes = new int[16];
        spritePositions = new float[48];
        tempTransform = new Transform();
        cornerBuffer = new float[spriteCorners.length];
        spriteVertexData = new short[192];
        spritePositionArray = new VertexArray(64, 3, 2);
        VertexArray texCoords = new VertexArray(64, 2, 2);
        for (int i = 0; i < 16; i++) {
            // Every sprite's vertex block gets the same texture coordinates, offset by one block
            // per sprite.
            texCoords.set(i * spriteTexCoords.length / 2, spriteTexCoords.length / 2, spriteTexCoords);
        }
        spriteVertexBuffer = new VertexBuffer();
        // renderSprites overwrites this default color before every render.
        spriteVertexBuffer.setDefaultColor(-2130706433);
        spriteVertexBuffer.setPositions(spritePositionArray, 1.0F, null);
        spriteVertexBuffer.setTexCoords(0, texCoords, 1.0F, null);
        int[] stripLengths = new int[16];
        for (int i = 0; i < 16; i++) {
            stripLengths[i] = 4;
        }
        // one four-vertex strip per sprite
        int[] indices = new int[64];
        for (int i = 0; i < 16; i++) {
            // The base strip order is offset by 4 vertices per sprite, so strip i only uses
            // vertices 4i to 4i + 3.
            indices[i * 4 + 0] = stripIndices[0] + i * 4;
            indices[i * 4 + 1] = stripIndices[1] + i * 4;
            indices[i * 4 + 2] = stripIndices[2] + i * 4;
            indices[i * 4 + 3] = stripIndices[3] + i * 4;
        }
        spriteStrips = new TriangleStripArray(indices, stripLengths);
        VertexArray quadPositions = new VertexArray(quadVertices.length / 3, 3, 2);
        quadPositions.set(0, quadVertices.length / 3, quadVertices);
        quadVertexBuffer = new VertexBuffer();
        // The quad positions use a scale of 2.0. drawQuad's divide-by-4 sizing works against this
        // scale.
        quadVertexBuffer.setPositions(quadPositions, 2.0F, null);
        quadStrip = new TriangleStripArray(stripIndices, new int[]{4});
        try {
            // Format 100 is Image2D.RGBA, so the texture keeps its alpha for the blending below.
            Image2D image = new Image2D(100, Image.createImage("/ball_icon_00_16.png"));
            Texture2D texture = new Texture2D(image);
            CompositingMode spriteMode = new CompositingMode();
            // 64 is CompositingMode.ALPHA.
            spriteMode.setBlending(64);
            spriteMode.setAlphaWriteEnable(true);
            spriteMode.setDepthTestEnable(false);
            spriteMode.setDepthWriteEnable(false);
            spriteMode.setColorWriteEnable(true);
            // Fragments with alpha below 0.25 are discarded instead of blended.
            spriteMode.setAlphaThreshold(0.25F);
            PolygonMode polygonMode = new PolygonMode();
            // 162 is PolygonMode.CULL_NONE, so a sprite shows from either side. 164 is SHADE_FLAT.
            polygonMode.setCulling(162);
            polygonMode.setShading(164);
            polygonMode.setLocalCameraLightingEnable(false);
            polygonMode.setTwoSidedLightingEnable(false);
            spriteAppearance = new Appearance();
            spriteAppearance.setFog(null);
            spriteAppearance.setTexture(0, texture);
            spriteAppearance.setMaterial(null);
            spriteAppearance.setCompositingMode(spriteMode);
            spriteAppearance.setPolygonMode(polygonMode);
            // Layer 9 is drawn after lower layers in the same render pass.
            spriteAppearance.setLayer(9);
            quadAppearance = new Appearance();
            CompositingMode quadMode = new CompositingMode();
            quadMode.setBlending(64);
            quadMode.setDepthWriteEnable(false);
            quadAppearance.setCompositingMode(quadMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addSprite(float x, float y, float z, int size, int color, int alpha, boolean visible) {
        // Only 15 of the 16 slots can be filled. The 16th vertex block is always zeroed by
        // renderSprites.
        if (spriteCount < 15) {
            spritePositions[spriteCount * 3 + 0] = x;
            spritePositions[spriteCount * 3 + 1] = y;
            spritePositions[spriteCount * 3 + 2] = z;
            spriteSizes[spriteCount] = size;
            spriteColors[spriteCount] = color;
            spriteAlphas[spriteCount] = alpha;
            spriteCount++;
        }
    }

    public static void addSpriteLine(float x1, float y1, float z1, float x2, float y2, float z2, int steps, int size, int color, int alpha,
            int mask) {
        // With steps of 0 these divisions give infinite or NaN steps, but the loop then never runs
        // and no sprite is added.
        float stepX = (x2 - x1) / steps;
        float stepY = (y2 - y1) / steps;
        float stepZ = (z2 - z1) / steps;
        // a sprite is added at each step whose bit is set in mask
        for (int i = 0; i < steps; i++) {
            // Java masks the shift count to 5 bits, so for steps above 32 the mask pattern
            // repeats. The end point itself is never placed. For example, with steps 4 and mask
            // 0b0101, sprites go at x1 and x1 + 2 * stepX.
            if ((mask & 1 << i) != 0) {
                addSprite(x1, y1, z1, size, color, alpha, true);
            }
            x1 += stepX;
            y1 += stepY;
            z1 += stepZ;
        }
    }

    public static void drawQuad(float x1, float y, float z1, float x2, float y2, float z2, int color) {
        float centerX = (x1 + x2) / 2.0F;
        float centerZ = (z1 + z2) / 2.0F;
        float scaleX = Math.abs(x2 - x1) / 4.0F;
        float scaleZ = Math.abs(z2 - z1) / 4.0F;
        tempTransform.setIdentity();
        tempTransform.postTranslate(centerX, y, centerZ);
        tempTransform.postScale(scaleX, 1.0F, scaleZ);
        // Post-multiplied, so the rotation acts on the vertices first. It turns the quad's local y
        // axis into z, and the z scale above then sets the quad's depth.
        tempTransform.postRotate(-90.0F, 1.0F, 0.0F, 0.0F);
        // The default color is shared state of quadVertexBuffer, so it is set again on every call.
        quadVertexBuffer.setDefaultColor(color);
        Graphics3D.getInstance().render(quadVertexBuffer, quadStrip, quadAppearance, tempTransform);
    }

    public static void clearSprites() {
        spriteCount = 0;
    }

    public static void renderSprites() {
        int index = 0;
        Transformable node = SceneGraph.sceneNode;
        // Sprites are walked from newest to oldest. Each one fills the next block of
        // spriteVertexData, so the last sprite added gets vertex block 0.
        for (int sprite = spriteCount - 1; sprite >= 0; sprite--) {
            int size = spriteSizes[sprite];
            // This assumes the stored color has a zero top byte. Any bits there would be ORed into
            // the alpha.
            int color = spriteAlphas[sprite] << 24 | spriteColors[sprite];
            spriteVertexBuffer.setDefaultColor(color);
            node.setTranslation(spritePositions[sprite * 3 + 0], spritePositions[sprite * 3 + 1], spritePositions[sprite * 3 + 2]);
            // The size is halved as an int before it becomes the scale, so odd sizes round down.
            // For example, 16 gives 8.0 and 5 gives 2.0.
            float scale = size >> 1;
            node.setScale(scale, scale, scale);
            node.getCompositeTransform(tempTransform);
            for (int i = 0; i < spriteCorners.length; i++) {
                cornerBuffer[i] = spriteCorners[i];
            }
            tempTransform.transform(cornerBuffer);
            // keep x, y, z of each transformed corner and drop w
            int source = 0;
            for (int corner = 0; corner < cornerBuffer.length / 4; corner++) {
                // The float-to-short cast truncates toward zero. Coordinates outside the short
                // range wrap instead of clamping.
                spriteVertexData[index++] = (short) (int) cornerBuffer[source++];
                spriteVertexData[index++] = (short) (int) cornerBuffer[source++];
                spriteVertexData[index++] = (short) (int) cornerBuffer[source++];
                source++;
            }
        }
        // The slots of unused sprites are zeroed. This collapses their strips onto one point, so
        // they draw nothing.
        for (; index < spriteVertexData.length; index++) {
            spriteVertexData[index] = 0;
        }
        spritePositionArray.set(0, spriteVertexData.length / 3, spriteVertexData);
        Graphics3D.getInstance().render(spriteVertexBuffer, spriteStrips, spriteAppearance, null);
    }

    public GameCanvas() {
        random = new Random();
        setFullScreenMode(true);
        DisplayUtil.setupDisplay(GloftMD3D.midlet, this, 240, 320);
        Display.getDisplay(GloftMD3D.midlet).setCurrent(this);
        // The thread starts last, after the canvas is set current.
        new Thread(this).start();
    }

    public void onStart() {
        if (GloftMD3D.paused) {
            Display.getDisplay(GloftMD3D.midlet).setCurrent(this);
        }
        // Loading and the first state run only once. Later calls only resume and repaint.
        if (!started) {
            started = true;
            loadGame();
            stateDepth = 0;
            stateStack[0] = 0;
            handleState(0, 0, false);
        }
        GloftMD3D.paused = false;
        canResume = true;
        repaint();
    }

    public void run() {
        // The loop ends when running is cleared or the midlet is gone. Only with a midlet left is
        // destroyApp called.
        while (running && GloftMD3D.midlet != null) {
            if (!GloftMD3D.paused) {
                repaint();
                serviceRepaints();
                updateTimer();
            }
            Thread.yield();
        }
        if (GloftMD3D.midlet != null) {
            GloftMD3D.midlet.destroyApp(true);
        }
    }

    public boolean isOverlayState() {
        // Only the top of the state stack is checked.
        switch (stateStack[stateDepth]) {
            case 17:
            case 18:
            case 19:
                return true;
            default:
                return false;
        }
    }

    public boolean isBackgroundState() {
        // The bottom of the stack decides this. For base state 4, the top state can still turn the
        // background off.
        switch (stateStack[0]) {
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 26:
            case 40:
            case 44:
            case 55:
            case 56:
            case 58:
            case 60:
            case 61:
            case 64:
            case 65:
                return true;
            case 4:
                switch (stateStack[stateDepth]) {
                    case 69:
                    case 79:
                        return false;
                    default:
                        return true;
                }
            default:
                return false;
        }
    }

    public synchronized void paint(Graphics g) {
        // currentSound is -1 when nothing is playing. Otherwise it indexes soundDurations.
        if (currentSound != -1 && System.currentTimeMillis() - soundStartTime > soundDurations[currentSound]) {
            currentSound = -1;
        }
        // The looping sound is kept only while the top state is 37 or 74. Any other state cancels
        // it.
        if (stateStack[stateDepth] != 37 && stateStack[stateDepth] != 74) {
            loopSound = false;
            loopSoundId = -1;
        } else if (loopSound) {
            playSound(loopSoundId, true, 1);
        }
        paintTime = System.currentTimeMillis();
        // a long gap between paints is treated as a suspend and resume
        if (paintTime - lastPaintTime > 2000L && lastPaintTime != 0L) {
            hideNotify();
            showNotify();
        }
        lastPaintTime = paintTime;
        // The painting flag keeps a paint from starting while another is still inside the state
        // handlers.
        if (!painting && !GloftMD3D.paused) {
            updateTimer();
            screenGraphics = g;
            currentGraphics = g;
            // The first paint after a resume only marks actors dirty and returns, so nothing is
            // drawn in that frame.
            if (GloftMD3D.resumed) {
                if (stateStack[stateDepth] == 26 || stateStack[stateDepth] == 28 || gameMode == 7) {
                    backgroundActor.dirty = true;
                    for (int i = 0; i < 9; i++) {
                        menuActors[i].dirty = true;
                    }
                    selectionActor.dirty = true;
                    if (stateStack[stateDepth] == 28) {
                        for (int i = 0; i < playerCount; i++) {
                            playerActors[i].dirty = true;
                        }
                        if (messageId == 6553632 || messageId == 6553633) {
                            selectedPlayer = 1;
                            selectionActor.posY = playerActors[selectedPlayer].posY + 1;
                        }
                    }
                }
                if (stateStack[stateDepth] == 1) {
                    selectionActor.dirty = true;
                    reloadState(1);
                }
                GloftMD3D.resumed = false;
                Thread.yield();
                return;
            }
            painting = true;
            waitFrame();
            processInput(true);
            handleState(stateStack[stateDepth], 1, true);
            // This is true only in the frame where bit 0x80 goes from released to pressed, so
            // holding the key toggles once.
            if ((currentKeys & ~previousKeys & 0x80) != 0 && inGame) {
                alternateView = !alternateView;
            }
            // Order sets layering: the background first, then the two actor passes, then cursors,
            // hints and the cheat box on top.
            if (isBackgroundState()) {
                g.setClip(0, 0, getWidth(), getHeight());
                drawBackground(g);
            }
            handleState(stateStack[stateDepth], 3, false);
            redrawAll = true;
            Actor.paintAll(null, true);
            Actor.paintAll(screenGraphics, true);
            // keepFullClip keeps the full-screen clip every frame. fullClipOnce gives it for this
            // frame only and is cleared below.
            if (keepFullClip || fullClipOnce) {
                g.setClip(0, 0, 240, 320);
            }
            if (!keepFullClip) {
                fullClipOnce = false;
            }
            Actor.paintAll(null, false);
            Actor.paintAll(g, false);
            if (stateStack[stateDepth] == 2) {
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.setFont(Font.getFont(0, 0, 0));
                try {
                    g.drawString(getString(6488064), 120, 276, 17);
                } catch (Exception e) {}
            }
            if (stateStack[stateDepth] == 37 && !hideHint && showHint && blinkImage != null && DisplayUtil.isReady()) {
                // The counter runs through 0 to 19. The hint shows on 0 to 10 and is hidden on 11
                // to 19.
                blinkCounter = (blinkCounter + 1) % 20;
                if (blinkCounter <= 10 && menuActors[6] != null && menuActors[6].posY > 150 - blinkImage.getHeight()) {
                    g.setClip(0, 150, 240, 75);
                    int x;
                    int y;
                    if (countLines(getString(6553612)) < 95) {
                        x = 185;
                        y = menuActors[6].posY;
                    } else {
                        x = 100;
                        y = menuActors[6].posY + 5;
                    }
                    g.drawImage(blinkImage, x, y, 0);
                }
            }
            int cursorX = 185;
            if (stateStack[stateDepth] == 37) {
                for (int i = 0; i < 4; i++) {
                    if (menuActors[2 + i] != null) {
                        // When the cursor is above this point, the clip set earlier in this paint
                        // stays in force.
                        if (menuActors[2 + i].posY > 150 - cursorImage.getHeight()) {
                            g.setClip(0, 150, 240, 75);
                        }
                        int cursorY = menuActors[2 + i].posY - 5;
                        g.drawImage(cursorImage, cursorX, cursorY, 0);
                    }
                }
            }
            if (stateStack[stateDepth] == 26) {
                if (menuActors[4].posY > 150 - cursorImage.getHeight()) {}
                g.setClip(0, 150, 240, 75);
                int cursorY = menuActors[4].posY - 5;
                g.drawImage(cursorImage, cursorX, cursorY, 0);
            }
            if (stateStack[stateDepth] == 38 && gameMode == 7) {
                for (int i = 1; i < 3; i++) {
                    if (menuActors[i].posY > 150 - cursorImage.getHeight()) {}
                    g.setClip(0, 100, 240, 75);
                    int x = 222;
                    int y = menuActors[i].posY - 5;
                    g.drawImage(cursorImage, x, y, 0);
                }
            }
            if (cheatMenuVisible) {
                g.setColor(0);
                g.setClip(30, 30, 180, 110);
                g.fillRect(30, 30, 180, 110);
                g.setColor(65535);
                g.setFont(cheatFont);
                g.drawString("Key 1: Move cue ball", 40, 40, 20);
                g.drawString("Key 2: Replay shot", 40, 53, 20);
                g.drawString("Key 3: Win", 40, 66, 20);
                g.drawString("Key 4: Lose", 40, 79, 20);
                g.drawString("Key 5: Unlock all", 40, 92, 20);
                g.drawString("Key *: Exit cheat", 40, 118, 20);
            }
            painting = false;
            // a release that arrived in the same frame as its press clears the keys now
            if (deferredRelease != 0) {
                lastKeyCode = idleKeyCode;
                previousKeys = 0;
                keyHoldCount = 0;
                keyRepeatCount = 0;
                // XOR with itself sets the bits to zero.
                currentKeys ^= currentKeys;
                deferredRelease = 0;
            }
            if (labelActors != null && labelActors[0] != null && labelActors[0].isVisible()) {
                // The x is moved right by half the label width from posX.
                drawCenteredText(g, labels[0], labelActors[0].posX + (textWidth(labels[0]) >> 1), labelActors[0].posY, 0);
            }
        }
    }

    public void waitFrame() {
        frameCount++;
        previousFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        // frameTime starts at 0, so the first delta is huge and is zeroed below.
        frameDelta = (int) (frameTime - previousFrameTime);
        // hold each frame to at least 50 ms
        while (frameDelta < 50 && !unlimitedFrameRate) {
            Thread.yield();
            frameTime = System.currentTimeMillis();
            frameDelta = (int) (frameTime - previousFrameTime);
        }
        // A gap over 200 ms, such as a stall or a resume, counts as a zero-length frame instead of
        // one large step.
        if (frameDelta > 200) {
            frameDelta = 0;
        }
    }

    public void hideNotify() {
        GloftMD3D.resumed = false;
        GloftMD3D.paused = true;
        if (inGame || gamePhase == 4 || gamePhase == 3) {
            keepFullClip = true;
            fullClipOnce = true;
        }
        fullRedraw = true;
        if (stateStack[stateDepth] == 26) {
            selectedPlayer = 1;
        }
        wasHidden = true;
        stopPlayer();
        stopPlayer();
        // Key state is cleared so no key stays held across the suspend.
        lastKeyCode = idleKeyCode;
        previousKeys = 0;
        keyHoldCount = 0;
        keyRepeatCount = 0;
        currentKeys ^= currentKeys;
        canResume = true;
    }

    public void showNotify() {
        if (canResume) {
            if (wasHidden) {
                if (stateStack[stateDepth] != 0 && stateStack[stateDepth] != 1) {
                    setPendingRedraw(true);
                }
                redrawAll = true;
                wasHidden = false;
            }
            GloftMD3D.resumed = true;
            GloftMD3D.paused = false;
            resumeDelay = 2;
            lastKeyCode = idleKeyCode;
            previousKeys = 0;
            keyHoldCount = 0;
            keyRepeatCount = 0;
            currentKeys ^= currentKeys;
            // shift the timer by the time spent hidden
            if (timerStart != 0L) {
                // Moves the start forward by the time since the last frame. For example,
                // timerStart 1000, frameTime 5000 and now 8000 give 4000, so the 3000 ms away are
                // not counted.
                timerStart = timerStart - frameTime + System.currentTimeMillis();
            }
        }
        // Messages are compared by their numeric id.
        if (stateStack[stateDepth] == 28 && messageId == 6553629) {
            reloadState(28);
        }
        if (currentSound != -1) {
            playSound(currentSound, true, 1);
        }
    }

    public void keyPressed(int keyCode) {
        setKey(mapKey(keyCode), 1);
        lastKeyPressTime = frameTime;
    }

    public void keyReleased(int keyCode) {
        // a key released in the same frame as its press is released after the next paint
        if (lastKeyPressTime != frameTime) {
            deferredRelease = 0;
            setKey(mapKey(keyCode), 0);
        } else {
            // Only whether this is nonzero is tested. The key code itself is not used to pick
            // which key to clear.
            deferredRelease = keyCode;
        }
    }

    /**
     * Turns the checked exception into an Error so this can be called inside an expression.
     */
    public static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
