import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Canvas holding the 3D scene, camera choice and a screen stack whose top is
 * screenStack[scriptPos].
 */
public class GameResources extends Canvas implements Runnable{
    private static int counter = 0;
    public static byte[] charMap;
    private static byte keyState;
    private static int tokenPos = 0;
    public static int cursorIndex;
    public static int effectCount;
    public static int foulState;
    public static int pendingCount;
    public static int[] viActionSlots = new int[8];
    public static int loadCount;
    public static boolean forceUpdate;
    public static boolean musicEnabled = true;
    public static boolean keysEnabled;
    public static boolean soundReady;
    public static boolean showScene = true;
    public static boolean hasSaved = false;
    public static int attackOffsetA;
    public static int attackOffsetB;
    public static int attackOffsetC;
    public static int attackOffsetD;
    public static int attackOffsetE;
    public static int attackOffsetF;
    public static Unit menuSprite2;
    public static byte cameraMode;
    public static int mode;
    public static boolean shootingFlag;
    public static boolean cameraLocked;
    public static byte lastAttackSide;
    public static boolean cameraLocked2;
    public static int[] cameraOffset2 = makeVector(0, 0);
    public static int[] cameraVec = makeVector(0, 0);
    /**
     * With toOffset this comes to (int)(131072 * 5.31806) >> 14 = 42 world units.
     */
    public static int cameraZ = 131072;
    public static Unit battleSprite;
    public static Unit enemySprite;
    public static Actor menuSprite;
    public static Actor bottomButton;
    public static boolean animating;
    public static int glowLevel;
    public static int shopTimer;
    public static int[][] levelInfo;
    public static int[] lastCursor = new int[2];
    public static int activeSlot;
    public static short[] savedX = new short[32];
    public static Unit currentTrack;
    public static int turnIndex;
    public static Unit[] dotSprites = new Unit[16];
    public static int[] savedIndices = new int[16];
    public static boolean autoMode = true;
    public static boolean refreshPending;
    public static int[] palette;
    public static int mode2;
    public static Actor pauseMenu;
    public static int delayCounter;
    public static StringBuffer[][] nameBuffers = new StringBuffer[3][1];
    public static SpriteData[] spriteData;
    public static String nameText;
    public static int[] screenStack;
    public static int scriptPos;
    public static Graphics3D graphics3D;
    public static Background clearBackground;
    public static Background background;
    public static World tableWorld;
    public static Mesh tableMesh;
    public static World levelWorld;
    public static World[] characterWorlds;
    public static World effectWorld;
    public static CompositingMode compositeMode;
    public static Mesh cueMesh;
    public static Transform cueTransform;
    public static Camera[] cameras;
    public static Camera mainCamera;
    public static Transform cameraTransform;
    public static Transform tempTransform;
    public static Transform worldTransform;
    public static float[] vectorA;
    public static float[] vectorB;
    public static SceneHelper sceneHelper;
    public static float lastHeading;
    public static float zoomOffset;
    public static float[] screenPos;
    public static boolean hudVisible;
    public static int shiftBits;
    public static boolean initialized;
    public static final String[] modelNames;
    public static final short[][] nodeIds;
    public static int lastWidth;
    public static int lastHeight;
    public static Transform sceneTransform;
    public static int cameraBaseY;
    public static int floorY;
    public static final float cueHeight;
    public static float playerY;
    public static Transform viewTransform;
    public static float offsetY;
    public static float offsetZ;
    public static float tiltAngle;
    public static float rotateAngle;
    public static float sideOffset;
    public static boolean restoreOnShow;
    public static int blinkCounter;
    /**
     * Both class fields are cached on first use.
     */
    public static Class cameraClass;
    public static Class nodeClass;

    private void popScreen() {
        // The outgoing screen gets state 2 while its id is still on the stack. Entering screens
        // get state 0.
        applyState(screenStack[scriptPos], 2, false);
        screenStack[scriptPos--] = -1;
    }
    
    private void setBaseScreen(int i1) {
        // Every pushed screen leaves first, top down, before the base is swapped.
        while (scriptPos > 0) {
            popScreen();
        }
        applyState(screenStack[0], 2, false);
        screenStack[0] = i1;
        applyState(i1, 0, false);
    }
    
    private void pushScreen(int i1) {
        scriptPos++;
        screenStack[scriptPos] = i1;
        applyState(i1, 0, false);
    }
    
    private void replaceTop(int i1) {
        applyState(screenStack[scriptPos], 2, false);
        screenStack[scriptPos] = i1;
        applyState(i1, 0, false);
    }
    
    private void setSlotId(int i1) {
        // loadCount must be in 0..7.
        viActionSlots[loadCount] = i1;
        onKey(i1, 0, false);
    }
    
    private void openSlotMenu() {
        mode2 = activeSlot;
        lastAttackSide = 1;
        pushScreen(6);
    }

    private static void vibrate(int i1) {
        // Vibration is gated by musicEnabled.
        if (musicEnabled) {
            System.out.println("Vibrar" + i1);
            Display.getDisplay(GloftMD3D.instance).vibrate(i1);
        }
    }

    public static void unloadWorld() {
        if (levelWorld != null) {
            for (int i = 0; i < cameras.length; i++) {
                ((Group) levelWorld).removeChild(cameras[i]);
            }
            ((Group) levelWorld).removeChild(SceneHelper.sceneNode);
            levelWorld = null;
            System.gc();
        }
    }

    public static void loadLevel(int i1) {
        try {
            unloadWorld();
            levelWorld = loadWorld(modelNames[i1]);
            // Flag 32 gives every level mesh the single shared compositeMode, so drawScene can
            // switch depth testing for the whole level by changing that one object.
            applyFlags(levelWorld, 32);
            for (int j = 0; j < nodeIds[i1].length; j++) {
                Node node = (Node) ((Object3D) levelWorld).find(nodeIds[i1][j]);
                if (node != null) {
                    // Layer -1 makes these nodes draw before layer-0 geometry.
                    applyFlags(node, 128);
                }
            }

            // Matches on exact class, so a subclass of Camera is not found. Children are checked
            // before any subgroup is searched.
            mainCamera = (Camera) findChild(levelWorld, cameraClass == null ? (cameraClass = loadClass("javax.microedition.m3g.Camera")) : cameraClass);
            for (int j = 0; j < cameras.length; j++) {
                if (cameras[j] != null) {
                    ((Group) levelWorld).addChild(cameras[j]);
                }
            }
            ((Group) levelWorld).addChild(SceneHelper.sceneNode);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadModels() {
        try {
            characterWorlds = new World[4];
            characterWorlds[0] = loadWorld("/deputy.m3g");
            characterWorlds[3] = loadWorld("/richard.m3g");
            characterWorlds[2] = loadWorld("/elisa.m3g");
            characterWorlds[1] = loadWorld("/allison.m3g");

            for (int i = 0; i < characterWorlds.length; i++) {
                applyFlags(characterWorlds[i], 3);
                Mesh mesh = (Mesh) ((Object3D) characterWorlds[i]).find(294);
                if (mesh != null) {
                    // Shares the cue's Appearance object rather than a copy, so blending changes
                    // made to the cue in renderFrame also apply to this mesh. cueMesh must already
                    // be loaded, as initScene ensures.
                    mesh.setAppearance(0, cueMesh.getAppearance(0));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void initScene() {
        if (initialized) {
            return;
        }
        graphics3D = Graphics3D.getInstance();
        clearBackground = new Background();
        clearBackground.setColorClearEnable(true);
        background = new Background();
        // Leaves the color buffer alone so the 2D sprite painted before bindTarget in drawScene
        // stays under the 3D scene.
        background.setColorClearEnable(false);
        compositeMode = new CompositingMode();
        // 68 is REPLACE. Fragments with alpha below 0.5 are still dropped by the threshold. Depth
        // flags set here are overwritten every frame in drawScene.
        compositeMode.setBlending(68);
        compositeMode.setAlphaThreshold(0.5F);
        compositeMode.setDepthWriteEnable(false);
        compositeMode.setDepthTestEnable(false);
        compositeMode.setAlphaWriteEnable(false);
        try {
            tableWorld = loadWorld("/table_hires.m3g");
            applyFlags(tableWorld, 3);
            tableMesh = (Mesh) ((Object3D) tableWorld).find(27);
            applyFlags(tableMesh, 32);
            cueMesh = (Mesh) ((Object3D) loadWorld("/cue.m3g")).find(19);
            cueMesh.getAppearance(0).getCompositingMode().setColorWriteEnable(true);
            applyFlags((Node) cueMesh, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        cueTransform = new Transform();
        cameraTransform = new Transform();
        tempTransform = new Transform();
        worldTransform = new Transform();

       
        vectorA = new float[4];
        vectorB = new float[3];

        cameras = new Camera[7];
        for (int i = 0; i < cameras.length; i++) {
            cameras[i] = new Camera();
        }
        sceneHelper = new SceneHelper();
        initGeometry();
        int[] imageIds = {20, 21, 22, 19};
        for (int i = 0; i < imageIds.length; i++) {
            markUsed(imageIds[i]);
        }

        // Must run after cueMesh is loaded, since loadModels borrows its appearance.
        loadResources(-1);
        loadModels();

        // Set only at the end, so an interrupted init runs again from the start.
        initialized = true;
    }

    public void updateViewport() {
        // Rebuilds projections only when the canvas size changes. Both values start at 0, so the
        // first call always sets them.
        if (lastWidth != getWidth() || lastHeight != getHeight()) {
            lastWidth = getWidth();
            lastHeight = getHeight();

            float aspect = (float) lastWidth / (float) lastHeight;
            cameras[2].setPerspective(30, aspect, 200, 5500);
            cameras[3].setPerspective(50, aspect, 50, 5500);
            cameras[0].setPerspective(70, aspect, 100, 5500);
            cameras[4].setPerspective(30, aspect, 800, 5500);
            cameras[5].setPerspective(30, aspect, 800, 5500);
            cameras[6].setPerspective(30, aspect, 800, 6000);
        }
    }
  

    public static World loadWorld(String path) {
        Object3D[] objects = null;
        try {
            objects = Loader.load(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int worldIndex = 0;
        World world = null;
        // Only the first World in the file is used. Other loose top-level nodes are parented under
        // it so that one render call draws them all.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof World) {
                world = (World) objects[i];
                worldIndex = i;
                break;
            }
        }
        if (world == null) {
            return null;
        }
        for (int i = 0; i < objects.length; i++) {
            if (i != worldIndex) {
                if ((nodeClass == null ? (nodeClass = loadClass("javax.microedition.m3g.Node")) : nodeClass).isInstance(objects[i])) {
                    ((Group) world).addChild((Node) objects[i]);
                } else {
                    objects[i] = null;
                }
            }
        }
        return world;
    }

    public static Object3D findChild(Group group, Class type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChild(i).getClass() == type) {
                return group.getChild(i);
            }
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChild(i) instanceof Group) {
                Object3D found = findChild((Group) group.getChild(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Flag bits: 1 depth test, 2 depth write, 4 copy compositing mode, 8 copy polygon mode,
    // 0x20 shared compositing mode, 0x40 drop child meshes, 0x80 layer -1.
    public static void applyFlags(Node node, int flags) {
        Mesh mesh;
        Appearance appearance;
        CompositingMode compositingMode;
        if (node instanceof Group) {
            Group group = (Group) node;
            if ((flags & 0x40) != 0) {
                // Children are copied out first because removing a child shifts the indices of
                // those after it.
                Node[] nodes = new Node[group.getChildCount()];
                for (int j = 0; j < group.getChildCount(); j++) {
                    nodes[j] = group.getChild(j);
                }
                for (int j = 0; j < nodes.length; j++) {
                    if (nodes[j] instanceof Mesh) {
                        group.removeChild(nodes[j]);
                    }
                }
            }
            for (int j = 0; j < group.getChildCount(); j++) {
                applyFlags(group.getChild(j), flags);
            }
        }
        if (node instanceof SkinnedMesh) {
            // Meshes hanging directly under skeleton groups are removed.
            applyFlags(((SkinnedMesh) node).getSkeleton(), flags | 0x40);
        }
        if (node instanceof Mesh) {
            mesh = (Mesh) node;
            mesh.setPickingEnable(false);
            // Dropping normals and materials renders every mesh unlit.
            mesh.getVertexBuffer().setNormals(null);
            for (int j = 0; j < mesh.getSubmeshCount(); j++) {
                appearance = mesh.getAppearance(j);
                if (appearance == null) {
                    appearance = new Appearance();
                    mesh.setAppearance(j, appearance);
                }
                appearance.setMaterial(null);
                if ((flags & 128) != 0) {
                    appearance.setLayer(-1);
                }
                compositingMode = appearance.getCompositingMode();
                if ((flags & 32) != 0) {
                    compositingMode = compositeMode;
                    appearance.setCompositingMode(compositingMode);
                } else if (compositingMode == null) {
                    compositingMode = new CompositingMode();
                    appearance.setCompositingMode(compositingMode);
                } else if ((flags & 4) != 0) {
                    // Copied so that changing depth flags here does not alter other meshes that
                    // share the original mode.
                    compositingMode = (CompositingMode) ((Object3D) compositingMode).duplicate();
                    appearance.setCompositingMode(compositingMode);
                }
                if ((flags & 32) == 0) {
                    compositingMode.setDepthTestEnable((flags & 1) != 0);
                    compositingMode.setDepthWriteEnable((flags & 2) != 0);
                }
                if (appearance.getPolygonMode() == null) {
                    appearance.setPolygonMode(new PolygonMode());
                } else if ((flags & 8) != 0) {
                    appearance.setPolygonMode((PolygonMode) ((Object3D) appearance.getPolygonMode()).duplicate());
                }
                Texture2D texture = appearance.getTexture(0);
                if (texture != null) {
                    // 228 is FUNC_REPLACE, so the texture color is used as is.
                    texture.setBlending(228);
                }
            }
        }
    }

    // Fixed-point table coordinates to 3D world units.
    public static float unitX(int i) {
        // The coordinate is scaled, then shifted right by 14 bits, then offset. The shift floors
        // toward negative infinity, so -1 maps to -1, not 0. A product beyond the int range
        // saturates when cast.
        return 670.0057F + ((int) (5.168192F * dotSprites[i].posX) >> 14);
    }

    public static float unitZ(int i) {
        return -398.4933F + ((int) (5.31806F * dotSprites[i].posZ) >> 14);
    }

    public static float toX(int i) {
        return 670.0057F + ((int) (5.168192F * i) >> 14);
    }

    public static float toZ(int i) {
        // Example: 0x4C000 = 311296; 311296 * 5.31806 = 1655491; >> 14 = 101; result -297.49.
        return -398.4933F + ((int) (5.31806F * i) >> 14);
    }

    /**
     * Uses the Z scale whichever axis the offset lies on.
     */
    public static float toOffset(int i) {
        return (int) (5.31806F * (float) i) >> 14;
    }

    public static float cameraAngle() {
        return angleOf(cameraVec[1], cameraVec[0]) * 360.0F / 256.0F;
    }

    public void projectPoint(float[] point, Camera camera, Transform transform) {
        worldTransform.set(transform);
        worldTransform.invert();
        worldTransform.transform(point);
        // The projection is applied to the camera-space point, so the point must arrive in world
        // space with w = 1.
        camera.getProjection(worldTransform);
        worldTransform.transform(point);
        float halfW = getWidth() >> 1;
        float halfH = getHeight() >> 1;
        // Divides by clip w to get normalized coordinates in -1..1, then maps them to pixels with
        // y flipped. For example, (0,0) on a 240x320 screen gives (119.5, 160). worldTransform is
        // overwritten.
        float invW = 1.0F / point[3];
        float px = point[0] * invW;
        float py = point[1] * invW;
        point[0] = px * halfW - 0.5F + halfW;
        point[1] = -py * halfH - 0.0F + halfH;
    }

    public void renderFrame(Camera camera, boolean showSprite) {
        int particleColor;
        graphics3D.render(tableWorld, null);
        if (screenStack[scriptPos] == 8) {
            float x1 = toX(shootingFlag ? -3080192 : -262144);
            float z1 = toZ(0x4C000);
            float x2 = toX(-3964928);
            float z2 = toZ(2113536);
            // Moves glowLevel bits 16-23 up to bits 23-30 and keeps the low 24 bits white, so the
            // top byte comes only from glowLevel bits 17-23 and never exceeds 0x7F. For example,
            // 0xFF0000 gives 0x7FFFFFFF.
            particleColor = 0xFFFFFF | (glowLevel & 0xFF0000) << 7;
            addParticleQuad(x1, cameraBaseY + 5, z1, x2, cameraBaseY + 5, z2, particleColor);
        }
        // Must be set before setCamera and render of the scene helper.
        SceneHelper.closeView = camera == cameras[2] || camera == cameras[3];
        sceneHelper.setCamera(camera);
        sceneTransform.setIdentity();
        sceneTransform.postTranslate(0.0F, floorY, 0.0F);
        sceneHelper.render(sceneTransform);
        if (showSprite) {
            cueTransform.setIdentity();
            cueTransform.postTranslate(unitX(0), cueHeight, unitZ(0));
            cueTransform.postRotate(cameraAngle() + 90, 0.0F, 1.0F, 0.0F);
            cueTransform.postTranslate(0.0F, -(toOffset(cameraOffset2[1]) / 3), -(toOffset(cameraOffset2[0]) / 3));
            if (cameraLocked2) {
                cueTransform.postRotate(45.0F, 0.0F, 0.0F, 1.0F);
            }
            cueTransform.postTranslate(sideOffset + toOffset(cameraZ), 0.0F, 0.0F);
            ((Node) cueMesh).setAlphaFactor(refreshPending ? 0.6F : 1);
            // 64 is ALPHA. The 0.6 alpha factor only shows under ALPHA blending; REPLACE ignores
            // it.
            cueMesh.getAppearance(0).getCompositingMode().setBlending(refreshPending ? 64 : 68);
            graphics3D.render(cueMesh, cueTransform);
        }
        if (bottomButton.isActive() && autoMode) {
            float x1 = toX(dotSprites[0].posX);
            float z1 = toZ(dotSprites[0].posZ);
            float x2 = toX(-attackOffsetB);
            float z2 = toZ(attackOffsetA);
            // The first row excludes the bit that the brighter second row sets, so shiftBits picks
            // which part is highlighted.
            int mask = 2 << shiftBits;
            clearParticles();
            addParticleRow(x1, floorY, z1, x2, floorY, z2, 7, 20, 16777215, 192, 0xFE & ~mask);
            if (hasSaved) {
                float x3 = toX(-attackOffsetD);
                float z3 = toZ(attackOffsetC);
                addParticleRow(x2, floorY, z2, x3, floorY, z3, 3, 20, 16777215, 192, 254);
                flushParticles();
                if (menuSprite2 != null) {
                    int colorIndex = menuSprite2.number;
                    if (mode == 1 && colorIndex != 8) {
                        // In mode 1, numbers below 8 use palette entry 1 and numbers above 8 use
                        // entry 3. For example, 5 gives 1 and 12 gives 3.
                        colorIndex = colorIndex < 8 ? 1 : 3;
                    }
                    float x4 = toX(-attackOffsetF);
                    float z4 = toZ(attackOffsetE);
                    clearParticles();
                    addParticleRow(x2, floorY, z2, x4, floorY, z4, 4, 20, palette[colorIndex], 192, 254);
                    flushParticles();
                }
                clearParticles();
                addParticle(x2, floorY, z2, 50, 16777215, 255, true);
                addParticleRow(x1, floorY, z1, x2, floorY, z2, 7, 30, 16777215, 255, mask);
                flushParticles();
            } else {
                flushParticles();
            }

        }

    }

    public void drawScene(Graphics graphics) {
        updateViewport();
        graphics.setColor(0);
        // Clears only the top 100 pixels.
        graphics.fillRect(0, 0, getWidth(), 100);
        int screen = screenStack[scriptPos];
        int introFlag = 0;
        int cameraZPos;
        int pauseActive;
        int depthOn;
        if (battleSprite.actor.isActive() && screen != 21) {
            introFlag = 1;
        }
        Camera cameraObj;
        if (showScene) {
            battleSprite.actor.paint(graphics);
        }
        if (pauseMenu == null || !pauseMenu.isActive()) {
            pauseActive = 0;
        } else {
            pauseActive = 1;
        }
        graphics3D.bindTarget(graphics, true, 0);
        graphics3D.clear(background);
        // The order of these branches is the camera priority. Only the first matching case
        // applies.
        if (screenStack[0] == 60) {
            cameraTransform.setIdentity();
            // The loaded camera's own transform is replaced by identity.
            cameraObj = mainCamera;
        } else if (pauseActive != 0) {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(0.0F, 1000.0F, -1000.0F);
            cameraTransform.postRotate(rotateAngle, 0.0F, 1.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, 0.0F, -1800.0F);
            cameraTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(-15, 1.0F, 0.0F, 0.0F);
            cameraObj = cameras[6];
        } else if (refreshPending) {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(unitX(0), playerY, unitZ(0));
            cameraTransform.postRotate(cameraAngle() + 180, 0.0F, 1.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, 0.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, offsetY, offsetZ + sideOffset * 2);
            cameraTransform.postRotate(-5, 1.0F, 0.0F, 0.0F);
            cameraObj = cameras[3];
        } else if (hudVisible) {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(0.0F, 3000.0F, 0.0F);
            cameraTransform.postRotate(-90, 1.0F, 0.0F, 0.0F);
            cameraTransform.postRotate(-90.0F, 0.0F, 0.0F, 1.0F);
            cameraObj = cameras[5];
        } else if (introFlag != 0 && lastCursor[activeSlot] == -1) {
            float delta;
            float correction;
            // While restoreOnShow is set, the heading stays frozen.
            if (!restoreOnShow) {
                // Ease the heading halfway towards the aim angle, taking the short way round.
                delta = cameraAngle() - lastHeading;
                // Example: lastHeading 350 with aim 10 gives delta -340, so the heading becomes
                // -10; correction 20 then moves it to 0.
                if (delta >= 180) {
                    lastHeading = (float) (lastHeading + 360);
                } else if (delta <= -180) {
                    lastHeading = (float) (lastHeading - 360);
                }
                correction = cameraAngle() - lastHeading;
                lastHeading = (float) (lastHeading + correction / 2);
            }
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(unitX(0), cueHeight, unitZ(0));
            cameraTransform.postRotate(lastHeading + 180.0F, 0.0F, 1.0F, 0.0F);
            // Pitch grows with zoom: zoomOffset 600 gives -40 degrees.
            cameraTransform.postRotate(-30 - 10 * zoomOffset / 600, 1.0F, 0.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, 100, 600 + sideOffset * 2 + zoomOffset);
            cameraObj = cameras[2];
        } else if (currentTrack != null && Math.abs(turnIndex) <= 20) {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(toX(currentTrack.posX), cameraBaseY + 50, toZ(currentTrack.posZ));
            cameraTransform.postRotate(currentTrack.heading, 0.0F, 1.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, 100, 200);
            cameraTransform.postRotate(-25, 1.0F, 0.0F, 0.0F);
            cameraObj = cameras[0];
        } else {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(-1600, 1900, 0);
            cameraTransform.postRotate(-90, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(tiltAngle, 1, 0.0F, 0.0F);
            cameraObj = cameras[4];
        }
        ((Transformable) cameraObj).setTransform(cameraTransform);
        ((Transformable) cameraObj).getCompositeTransform(viewTransform);
        graphics3D.setCamera(cameraObj, viewTransform);
        depthOn = cameraObj == mainCamera || cameraObj == cameras[6] ? 1 : 0;
        // Must be set before rendering levelWorld, because the level meshes and the table surface
        // share this mode. Only the level's own camera and the pause view get depth.
        compositeMode.setDepthTestEnable(depthOn != 0);
        compositeMode.setDepthWriteEnable(depthOn != 0);
        graphics3D.render(levelWorld, null);
        if (pauseActive != 0 && effectWorld != null) {
            switch (pauseMenu.animationId) {
                case 72:
                    ((Object3D) effectWorld).animate(3000 - delayCounter);
                    break;
                default:
                    ((Object3D) effectWorld).animate(6200 - delayCounter);
                    break;
            }
            worldTransform.setIdentity();
            worldTransform.postTranslate(0.0F, 0.0F, -1000);
            graphics3D.render(effectWorld, worldTransform);
        } else {
            renderFrame(cameraObj, introFlag != 0);
        }
        graphics3D.releaseTarget();
        if (screenStack[scriptPos] == 8) {
            screenPos[0] = toX(dotSprites[0].posX);
            screenPos[1] = floorY;
            screenPos[2] = toZ(dotSprites[0].posZ);
            screenPos[3] = 1;
            projectPoint(screenPos, cameraObj, viewTransform);
            // Pulses 10..17..10 over 16 ticks. For example, blinkCounter 12 gives 7 - 4 = 3, so
            // 13.
            cameraZPos = 10 + ((blinkCounter & 0xF) > 7 ? 7 - (blinkCounter & 7) : blinkCounter & 7);
            screenPos[1] -= 1.0F;
            // Anchors RIGHT|VCENTER, LEFT|VCENTER, HCENTER|BOTTOM and HCENTER|TOP put the four
            // images left of, right of, above and below the point. These are the images marked
            // used in initScene.
            graphics.drawImage(getImage(20), (int) screenPos[0] - cameraZPos, (int) screenPos[1], 10);
            graphics.drawImage(getImage(21), (int) screenPos[0] + cameraZPos, (int) screenPos[1], 6);
            graphics.drawImage(getImage(22), (int) screenPos[0], (int) screenPos[1] - cameraZPos, 33);
            graphics.drawImage(getImage(19), (int) screenPos[0], (int) screenPos[1] + cameraZPos, 17);
        }
        if (refreshPending) {
            screenPos[0] = 0.0F;
            screenPos[1] = 0.0F;
            screenPos[2] = 0.0F;
            screenPos[3] = 1;
            cueTransform.setIdentity();
            cueTransform.postTranslate(unitX(0), cueHeight, unitZ(0));
            cueTransform.postRotate(cameraAngle() + 90, 0.0F, 1.0F, 0.0F);
            // The point sits 25 units along the cue's axis from its origin. It is projected to a
            // screen dot.
            cueTransform.postTranslate(-25, -(toOffset(cameraOffset2[1]) / 3), -(toOffset(cameraOffset2[0]) / 3));
            cueTransform.transform(screenPos);
            projectPoint(screenPos, cameraObj, viewTransform);
            graphics.setColor(255);
            graphics.fillArc((int) screenPos[0] - 3, (int) screenPos[1] - 3, 7, 7, 0, 360);
        }
    }

    
}
