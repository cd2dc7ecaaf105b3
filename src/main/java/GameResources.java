import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;

/**
 * Nearly all state is static, so it is shared by every instance of this canvas. Only a few fields,
 * such as instanceState, softKeyActors and the paint timing fields, belong to one instance.
 */
public class GameResources extends Canvas implements Runnable
{
    public static boolean isActive2 = false;
    public static int loadState2;
    /**
     * Parallel to resFlags: slot i here and byte i there describe the same resource. Both are
     * sized 188 by initTables, and they are null until it runs.
     */
    private static Object[] resources;
    /**
     * Bit 0x1 marks a resource as used. Bit 0x2 selects which of the two counter rows in
     * frameOffsets markUsed and markUnused adjust.
     */
    private static byte[] resFlags;
    /**
     * Three rows of 21 ints. Entries 0 to 20 hold group sizes, entries 21 to 41 one counter row,
     * and entries 42 to 62 another. Group g's counters sit at g + 21 and g + 42.
     */
    private static int[] frameOffsets;
    private static int activeSet = 0;
    private static int fadeState = 0;
    private static int waitTimer = 0;
    private static DataInputStream resIn = null;
    private static int pendingCount = 0;
    private static int cachedCount = 0;
    private static Player[] snds = new Player[16];
    private static int pos;
    private static boolean tipsOn = false;
    private static int curPl;
    public static byte[] charMap;
    public static StringBuffer logMsg;
    private static Actor font;
    private static Image[] fontTiles = {null, null, null, null};
    private static int currentFontIndex = -1;
    private static byte charSpacing;
    private static byte spaceWidth;
    private static byte flagsHigh;
    private static byte baseline;
    private static int tokenPos = 0;
    private static int tokenStart = 0;
    private static int colorScheme = -1;
    public static int keyPressed;
    public static int keysPressed;
    public static int currentState;
    public static int initialState;
    public static int frameTicks;
    public static int frameTick;
    public static int pendingKeyCode = 0;
    public static boolean audioEnabled;
    public static int[] keyQueue = new int[16];
    public static int[] colorTable;
    public static int[] offsets;
    public static Unit activeShape = null;
    public static Actor currentMenu;
    public static Unit currentActor2;
    public static Unit activeUnit = null;
    public static int cursor = 0;
    public static int commandCount;
    public static int dataOffset;
    public static int[] glyphWidths = null;
    public static int cloneCount;
    public static int selectedItem;
    public static int cursorIndex;
    public static int effectCount;
    public static int rowFlag;
    public static int lastKey;
    public static int activeMask;
    public static boolean hasTarget;
    public static int[] activeMask2 = new int[8];
    public static int[] holdCounters = new int[2];
    public static int levelIndex;
    public static int heldMask;
    public static boolean bonusA;
    public static boolean bonusB;
    public static Unit[] sprites;
    public static int frameCount;
    public static int segX0;
    public static int menuAnchor;
    public static int defaultIndex;
    public static int[] slotIds = new int[8];
    public static int loadCount;
    public static int levelCount;
    public static int hitCount;
    public static int liveCount;
    public static int[] scoreTable;
    public static int[][] cellLinks = new int[5][2];
    public static boolean attackEnabled;
    public static boolean rightEnabled;
    public static Unit currentActor;
    public static int frameTimer;
    public static int bestScore2;
    public static int bestIndex;
    public static Object[][] actionQueue = new Object[60][5];
    public static int lastRow;
    public static int bottomRow;
    public static int[] actionValues = new int[24];
    public static int actionCount;
    public static int pressedRow;
    public static byte lives;
    public static boolean forceUpdate;
    public static int attemptCount;
    public static int phase = 0;
    public static int[] bufferInts = new int[8];
    public static int stackTop;
    public static long timeLeftMs = 90000L;
    public static boolean timeUp = false;
    public static Image logoImage;
    public static boolean dirtyFlag;
    public static Actor cameraPivot;
    public static String pendingText = null;
    public static boolean active = true;
    public static boolean musicEnabled = true;
    public static boolean isActive = false;
    public static boolean flagTick = false;
    public static boolean sfxOn = false;
    public static Image backImage;
    public static int blinkFrame = 0;
    public static boolean cheatUnlocked = false;
    public static boolean cheatAllowed = true;
    public static boolean blinkOn;
    public static int focusState;
    public static boolean keysEnabled;
    public static boolean vibrateOn;
    public static boolean bonusTaken;
    public static boolean compactLayout;
    public static boolean ambientOn;
    public static byte modeByte;
    public static int[] cameraPosArray = null;
    public static boolean[] mediumFlags = new boolean[2];
    public static boolean paused;
    public static int pendingIndex = -1;
    public static int menuOffset;
    public static boolean soundLoaded;
    public static boolean needsRepaint;
    public static boolean hudVisible;
    public static boolean inputLocked;
    public static boolean gameOver;
    public static boolean levelDone;
    public static boolean raceStarted;
    public static boolean raceFinished;
    public static boolean countdownActive;
    public static boolean boostActive;
    public static boolean crashed;
    public static boolean offTrack;
    public static boolean lapCompleted;
    public static boolean newRecord;
    public static boolean replayMode;
    public static boolean soundOn = true;
    public static boolean demoMode = false;
    public static int lapCount;
    public static int lapTime;
    public static int bestLapTime;
    public static int raceTime;
    public static int position;
    public static int speed;
    public static Unit playerUnit;
    public static byte gear;
    public static int rpm;
    public static int[] playerPos = makeVector(0, 0);
    public static boolean braking;
    public static boolean accelerating;
    public static int steering;
    public static int turnRate;
    public static int trackIndex;
    public static int carIndex;
    public static int[][][] trackData;
    public static boolean[] unlockedTracks;
    public static int checkpoint;
    public static int nextCheckpoint;
    public static int segmentIndex;
    public static int segmentOffset;
    public static int distance;
    public static int totalDistance;
    public static int opponentCount;
    public static int difficulty;
    public static int menuIndex;
    public static int subMenuIndex;
    public static boolean menuOpen;
    public static int scrollY;
    public static int stepSize = 40;
    public static int lowerBound = -128;
    public static boolean confirmPending;
    public static boolean dialogOpen;
    public static byte[] saveData;
    public static byte[] settingsData;
    public static byte settingsVersion;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textLines;
    public static boolean textScrolling;
    public static int textPage;
    public static boolean textDone;
    public static String[] menuLabels;
    public static int[][] labelBounds;
    /**
     * Entry i is i << 16, i.e. i * 65536, for i = 0 to 8. For example, entry 3 is 196608.
     */
    public static int[] fixedSteps = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};
    public static byte selectedCar;
    public static boolean viewChanged;
    public static boolean viewLocked;
    public static boolean viewReset;
    public static byte viewMode;
    public static byte viewCount;
    public static boolean showMap;
    public static boolean showSpeed;
    public static boolean showTimer;
    public static boolean showPosition;
    public static int[] cameraTarget = makeVector(0, 0);
    public static boolean nitroReady;
    public static boolean nitroActive;
    public static boolean nitroUsed;
    public static int nitroAmount;
    public static int nitroMax;
    public static boolean shadowsEnabled = true;
    public static boolean fogEnabled;
    public static boolean skyEnabled;
    public static long lastUpdate;
    public static boolean restartRequested = false;
    public static int[] cameraOffset = makeVector(0, 0);
    public static int cameraDistance = 131072;
    public static Unit leaderUnit;
    public static Unit followerUnit;
    public static Unit targetUnit;
    public static Unit ghostUnit;
    public static String[] messageTexts = new String[50];
    public static Actor[] messageActors = new Actor[50];
    public static Actor titleActor;
    public static Actor subtitleActor;
    public static Actor hintActor;
    public static Actor footerActor;
    public static Actor headerActor;
    public static Actor[] menuItems;
    public static Actor[] menuIcons;
    public static Actor[] cornerActors = new Actor[4];
    public static Actor leftSoftKey;
    public static Actor rightSoftKey;
    public static Actor centerKey;
    public static Actor backKey;
    public static String[] helpTexts;
    public static Actor[] helpPages;
    public static Actor[] arrowActors = new Actor[2];
    public static int helpPage = -1;
    public static int helpLine = -1;
    public static Actor[] countdownActors = new Actor[3];
    public static Actor speedLabel;
    public static Actor lapLabel;
    public static Actor timeLabel;
    public static Actor positionLabel;
    public static Actor gearLabel;
    public static boolean labelsVisible;
    public static boolean labelsDirty;
    public static Actor[] hudActors = new Actor[12];
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static boolean hudCompact;
    public static int hudAlpha;
    public static int hudFrame;
    public static Actor pauseBox;
    public static Actor pauseTitle;
    public static Actor pauseText;
    public static boolean pauseVisible;
    public static boolean pauseDirty;
    public static boolean resumePending;
    public static int[] panelLeft = new int[4];
    public static int[] panelRight = new int[4];
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelColor;
    public static int panelBorder;
    public static int panelMargin;
    public static ResourceLoader resourceLoader;
    public static Actor loadingBar;
    public static Actor loadingText;
    public static Actor loadingIcon;
    public static int loadingProgress;
    public static int loadingTotal;
    public static int loadingStep;
    public static Actor dialogBox;
    public static Actor dialogText;
    public static String[] placeholders = {"%a", "%p"};
    public static int resultPosition;
    public static int resultTime;
    public static int resultPoints;
    public static int resultBonus;
    public static Unit[][] gridUnits = new Unit[75][2];
    public static int gridRows;
    public static int gridCols;
    public static int gridOriginX;
    public static int gridOriginY;
    public static int gridCellSize;
    public static boolean gridVisible;
    public static int gridScrollX;
    public static int gridScrollY;
    public static boolean trackUnlocked;
    public static boolean carUnlocked;
    public static boolean cupUnlocked;
    public static boolean modeUnlocked;
    public static boolean extraUnlocked;
    public static int[][] cupResults;
    public static int cupIndex = 1;
    public static int cupCount = 7;
    /**
     * 1023 is 0x3FF, so bits 0 to 9 are all set.
     */
    public static int unlockMask = 1023;
    public static int unlockProgress = 0;
    public static int points;
    public static int totalPoints;
    public static int rank;
    public static int prize;
    public static int money;
    public static boolean championshipWon;
    public static int raceIndex;
    public static int raceCount;
    public static int opponentIndex;
    public static int[] opponentOrder;
    public static byte[] opponentData;
    public static byte[] opponentFlags;
    public static int opponentSkill;
    public static int opponentSpeed;
    public static byte[] opponentCars;
    public static int[] bestTimes = new int[2];
    public static String[] bestNames = new String[2];
    public static int recordIndex;
    public static int recordTime;
    public static int recordLap;
    public static int recordTrack;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    public static boolean keySoftRight;
    public static boolean keyStar;
    public static boolean keyPound;
    public static boolean keyAny;
    public static boolean keyReleased;
    public static boolean keyRepeat;
    public static boolean keyLock;
    public static int scaleSmall = 4096;
    public static int scaleLarge = 16384;
    public static int scaleCurrent;
    public static int scaleTarget;
    public static int scaleStep;
    public static boolean scaling;
    public static int[][] shakeOffsets = new int[2][4];
    public static int[][] shakeTargets;
    public static int shakeTimer;
    public static boolean shakeActive;
    public static boolean flashActive;
    public static int flashTimer;
    public static int flashColor;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int[] fadeSteps = new int[2];
    public static short[] soundQueue = new short[32];
    public static short[] soundDelays = new short[32];
    public static byte[] streamBuffer = new byte[160];
    public static int streamOffset;
    public static int streamLength;
    public static int streamState;
    public static int streamRepeat;
    public static int streamCursor;
    public static Unit[] wheelUnits;
    public static Unit bodyUnit;
    public static int bodyFrame;
    public static Unit shadowUnit;
    public static Unit[] smokeUnits = new Unit[6];
    public static Unit[] sparkUnits = new Unit[16];
    public static int[][] sparkPositions = new int[15][2];
    public static int sparkCount;
    public static int sparkTimer;
    public static boolean sparksOn;
    public static boolean smokeOn;
    public static boolean[] sparkActive = new boolean[16];
    public static int[] sparkLife = new int[16];
    public static int[] sparkSpeed = new int[16];
    public static Unit[] debrisUnits = new Unit[16];
    public static int[] debrisX = new int[2];
    public static int[] debrisY = new int[2];
    public static int debrisCount;
    public static boolean debrisOn;
    public static int debrisTimer;
    public static boolean particlesEnabled = true;
    public static int particleLimit;
    public static boolean particlesPaused;
    public static Actor resultBox;
    public static Actor resultTitle;
    public static Actor resultText;
    public static String[] resultLines;
    public static boolean resultShown;
    public static boolean resultSaved;
    public static long resultTimestamp;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static boolean resetRequested;
    public static int[] saveSlots = new int[2];
    public static int saveVersion;
    public static int[] savedTimes;
    public static int[] savedPoints;
    public static int savedCup;
    public static boolean saveDirty;
    public static boolean saveFailed = false;
    public static int saveDelay = 750;
    public static boolean optionSound;
    public static boolean optionMusic;
    public static boolean optionVibrate;
    public static boolean optionHints;
    public static boolean optionUnits;
    public static int optionLanguage;
    /**
     * A static field read through a null reference does not throw, because no object is
     * dereferenced. recordIndex is still its default 0 when this initializer runs, so optionVolume
     * starts at 92.
     */
    public static int optionVolume = 92 - ((GameResources) null).recordIndex * 92;
    public static int optionDetail;
    public static Actor[] optionActors = new Actor[6];
    public static Actor optionCursor;
    public static int optionIndex;
    public static int optionCount;
    public static int optionScroll;
    public static boolean optionsOpen;
    public static boolean optionsChanged;
    public static String[] optionLabels = new String[5];
    public static boolean introPending = true;
    public static int introFrame;
    public static Actor introActor;
    public static boolean introSkippable = true;
    public static Actor splashActor;
    public static int splashFrame;
    public static int splashTimer;
    public static int splashIndex;
    public static int splashCount;
    public static boolean splashDone;
    public static int creditsScroll;
    public static int creditsLine = -1;
    public static int creditsPage = -1;
    public static String[] creditsLines;
    public static String versionText;
    public static String vendorText;
    public static int tickerX;
    public static int tickerWidth;
    public static int tickerSpeed;
    public static boolean tickerOn;
    public static boolean tickerLoop;
    public static boolean[] softKeyShown = new boolean[2];
    public static boolean softKeysDirty;
    public static int[] softKeyCodes = new int[8];
    public static int[] softKeyX = new int[2];
    public static int[][] keyMap = new int[3][8];
    public static int keyMapIndex;
    public static StringBuffer[][] inputBuffers = new StringBuffer[3][1];
    public static int inputCursor;
    public static int inputLength;
    public static int inputMode;
    public static String[] inputLabels;
    public static int[] inputValues;
    public static SpriteData[] spriteData;
    public static long spriteTimestamp;
    public int instanceState;
    public Actor[] softKeyActors = new Actor[2];
    public static int screenWidth;
    public static int screenOffset;
    public static long idleTime;
    public static String statusText;
    public static int[] clipStack;
    public static int clipDepth;
    public static Graphics3D graphics3D;
    public static Background background;
    public static Background overlayBackground;
    public static World world;
    public static Mesh carMesh;
    public static World menuWorld;
    public static World[] trackWorlds;
    public static World currentWorld;
    public static boolean worldLoaded;
    public static CompositingMode compositing;
    public static Mesh shadowMesh;
    public static Transform carTransform;
    public static Camera[] cameras;
    public static Camera camera;
    public static Transform cameraTransform;
    public static Transform worldTransform;
    public static Transform tempTransform;
    public static float[] cameraPosition;
    public static float[] cameraRotation;
    public static SceneHelper sceneHelper;
    public static float cameraYaw;
    public static float cameraPitch;
    public static float[] orientation;
    public static boolean cameraFollow;
    public static int cameraMode;
    public static int cameraTimer;
    public static boolean highDetail;
    public static final String[] trackFiles;
    public static final short[][] trackNodeIds;
    public static int trackSegments;
    public static int trackLength;
    public static Transform spinTransform;
    public static int viewDistance;
    public static int farDistance;
    public static final float farPlane;
    public static float drawDistance;
    public static final float[] cameraAngles;
    public static Transform menuTransform;
    public static float menuX;
    public static float menuY;
    public static float menuZ;
    public static float menuTilt;
    public static float menuScale;
    public static float menuSpin;
    public static float menuRadius;
    public static float[] skyOffset;
    public static final short[] quadPositions;
    public static final short[] quadCoords;
    public static final short[] quadTexCoords;
    public static final int[] quadStripOrder;
    public static float[] billboardSize;
    public static int[] billboardX;
    public static int[] billboardY;
    public static int[] billboardZ;
    public static Transform billboardTransform;
    public static int billboardCount;
    public static VertexBuffer quadBuffer;
    public static VertexArray quadVertexArray;
    public static TriangleStripArray quadStrip;
    public static short[] stripLengths;
    public static float[] quadBias;
    public static Appearance quadAppearance;
    public static VertexBuffer shadowBuffer;
    public static TriangleStripArray shadowStrip;
    public static Appearance shadowAppearance;
    public static int renderFlags;
    public long lastPaintTime = 0L;
    public long frameStart;
    public static boolean paintPending;
    public boolean firstFrame = true;
    public boolean hidden;
    public static boolean interrupted;
    public static boolean resumed;
    public static boolean drawBackground;
    public static boolean drawWorld;
    public static boolean drawHud;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public volatile boolean running;
    public static long startTime;
    public long previousFrameTime;
    public static int touchX;
    public static int touchY;
    public static boolean repaintAll;
    public static boolean firstPaint;
    /**
     * In MIDP, 32 is FACE_MONOSPACE and the two zeros are STYLE_PLAIN and SIZE_MEDIUM.
     */
    public Font menuFont = Font.getFont(32, 0, 0);
    public boolean shown;
    public boolean sizeChanged;
    public int frameDelay;
    public static Random random;
    public static boolean randomSeeded;
    public static int timerIndex;
    public static long timerStart;
    public static long[] timerDurations;
    public static boolean timerRunning;
    public static boolean timerExpired;
    public static int timerSlot;
    public static Class canvasClass;
    public static Class midletClass;
    public static Class resourceClass;

    static {
        // Fills the 3 x 1 grid so no slot is null. A capacity of 5 is only the starting size; a
        // StringBuffer grows past it when more is appended.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 1; col++) {
                GameResources.inputBuffers[row][col] = new StringBuffer(5);
            }
        }
        GameResources.inputLabels = new String[4];
        GameResources.inputValues = new int[4];
        GameResources.spriteData = new SpriteData[16];
        GameResources.screenWidth = 320;
        GameResources.screenOffset = 0;
        GameResources.idleTime = 0L;
        GameResources.statusText = null;
        GameResources.clipStack = new int[8];
        GameResources.orientation = new float[4];
        GameResources.highDetail = false;
        // Paired by index with trackNodeIds. The two arrays must keep the same length and order.
        trackFiles = new String[] { "/alabama_high.m3g", "/sanantonio_high.m3g", "/lasvegas_high.m3g", "/talahassee_high.m3g" };
        // Only the first track has node ids. The other rows are empty arrays, so a loop over them
        // does nothing.
        trackNodeIds = new short[][] { { 166, 171 }, new short[0], new short[0], new short[0] };
        GameResources.spinTransform = new Transform();
        GameResources.viewDistance = 450;
        GameResources.farDistance = 465;
        // A final copy of farDistance as it is here (465). Later changes to farDistance leave
        // farPlane unchanged. drawDistance starts at the same value but can be reassigned.
        farPlane = GameResources.farDistance;
        GameResources.drawDistance = GameResources.farDistance;
        cameraAngles = new float[] { -225.0F, 45.0F, 180.0F, 0.0F, -135.0F, -45.0F };
        GameResources.menuTransform = new Transform();
        GameResources.menuX = 0.0F;
        GameResources.menuY = 50.0F;
        GameResources.menuZ = -200.0F;
        GameResources.menuTilt = -45.0F;
        GameResources.menuScale = 1.0F;
        GameResources.menuRadius = 220.0F;
        GameResources.skyOffset = new float[] { 0.0F, -300.0F, -3000.0F };
        // Four corners, three components each (x, y, z), of a square from -1 to 1 at z = 0. In
        // order they are bottom-left, bottom-right, top-right and top-left.
        quadPositions = new short[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 };
        // The same four corners with a fourth component of 1 per vertex. That makes 16 values, not
        // 12.
        quadCoords = new short[] { -1, -1, 0, 1, 1, -1, 0, 1, 1, 1, 0, 1, -1, 1, 0, 1 };
        // Two values per corner, in the same corner order. v is 1 at y = -1 and 0 at y = 1, so the
        // image's top row lands on the top edge.
        quadTexCoords = new short[] { 0, 1, 1, 1, 1, 0, 0, 0 };
        // Strip order 0, 1, 3, 2 gives triangles (0,1,3) and (1,3,2), which together cover the
        // square. Order 0, 1, 2, 3 would give (0,1,2) and (1,2,3); these overlap on one half and
        // leave the top-left corner empty.
        quadStripOrder = new int[] { 0, 1, 3, 2 };
        GameResources.drawBackground = true;
        GameResources.drawWorld = true;
        GameResources.drawHud = true;
        GameResources.startTime = System.currentTimeMillis();
        GameResources.repaintAll = true;
        GameResources.firstPaint = true;
        GameResources.timerIndex = -1;
        GameResources.timerStart = -1L;
        // Sixteen slots; only slot 0 is non-zero here.
        GameResources.timerDurations = new long[] { 25000L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L };
        GameResources.timerRunning = false;
        GameResources.timerExpired = false;
        GameResources.timerSlot = -1;
    }
    
    /**
     * The cast returns null for an empty slot. It throws ClassCastException if the slot holds
     * another type; the same applies to getImage.
     */
    public static byte[] getBytes2(final int index) {
        return (byte[])resources[index];
    }
    
    public static Image getImage(final int index) {
        return (Image)resources[index];
    }
    
    // The high half selects the string table, the low half the entry in it.
    public static String getString(final int id) {
        // >>> keeps the table index non-negative even when bit 31 is set. For example, id
        // 0x00030005 reads entry 5 of the String[] in resources[3].
        return ((String[])resources[id >>> 16])[id & 0xFFFF];
    }
    
    // Returns the group a resource index falls into, using the group sizes at the start of frameOffsets.
    private static int groupIndex(final int index) {
        // Requires 0 <= index < 188, the sum of the 21 sizes. A larger index walks past entry 20
        // into the counter rows. Example: index 18 gives group 0 (18 - 19 < 0); index 19 gives
        // group 1 (19 - 19 = 0, then 0 - 16 < 0); index 187 gives group 20.
        int group = -1;
        int remaining = index;
        do {
            ++group;
            remaining -= frameOffsets[group];
        } while (remaining >= 0);
        return group;
    }
    
    // Reads a variable-length integer: 7 bits per byte, high bit set while more bytes follow.
    private static int readVarInt(final DataInputStream dataInputStream) {
        // Groups arrive most significant first. Bytes 0x81 0x05 give (1 << 7) | 5 = 133.
        int value = 0;
        try {
            int b;
            do {
                // readByte is signed, so the high bit shows up as b < 0. On a read failure the
                // loop stops and the bits gathered so far are returned: 0 if the first read fails.
                // More than five bytes shift the early bits out of the int.
                b = dataInputStream.readByte();
                value = (value << 7 | (b & 0x7F));
            } while (b < 0);
        }
        catch (Exception ex) {}
        return value;
    }
    
    /**
     * Replaces all three tables. Every cached resource is dropped, all flags clear, and both
     * counter rows restart at 0. pendingCount and cachedCount are left as they were. loadState2 =
     * 1 marks the tables as untouched since this call.
     */
    public static void initTables() {
        GameResources.loadState2 = 1;
        GameResources.resources = new Object[188];
        GameResources.resFlags = new byte[188];
        // 63 = 3 * 21: one size row and two counter rows.
        GameResources.frameOffsets = new int[63];
        // These 21 sizes sum to 188, the length of resources and resFlags, so every valid index
        // falls in groups 0 to 20.
        GameResources.frameOffsets[0] = 19;
        GameResources.frameOffsets[1] = 16;
        GameResources.frameOffsets[2] = 5;
        GameResources.frameOffsets[3] = 3;
        GameResources.frameOffsets[4] = 3;
        GameResources.frameOffsets[5] = 5;
        GameResources.frameOffsets[6] = 1;
        GameResources.frameOffsets[7] = 3;
        GameResources.frameOffsets[8] = 3;
        GameResources.frameOffsets[9] = 3;
        GameResources.frameOffsets[10] = 3;
        GameResources.frameOffsets[11] = 4;
        GameResources.frameOffsets[12] = 4;
        GameResources.frameOffsets[13] = 7;
        GameResources.frameOffsets[14] = 7;
        GameResources.frameOffsets[15] = 36;
        GameResources.frameOffsets[16] = 22;
        GameResources.frameOffsets[17] = 25;
        GameResources.frameOffsets[18] = 15;
        GameResources.frameOffsets[19] = 3;
        GameResources.frameOffsets[20] = 1;
    }
    
    // Sets the "used" bit and updates the per-group counters at offsets 21 and 42.
    public static void markUsed(final int index) {
        // Acts only when bit 0x1 is clear, so a second call on an already used index changes
        // nothing.
        if ((GameResources.resFlags[index] & 0x1) == 0x0) {
            final byte[] flags = GameResources.resFlags;
            final int slot = index;
            flags[slot] |= 0x1;
            // Never decremented, so it counts transitions to used since class load, not resources
            // currently in use.
            ++GameResources.pendingCount;
            final int group = groupIndex(index);
            // Bit 0x2 is read, never changed, here. One counter row tracks resources without it
            // and the other resources with it. markUnused undoes exactly this step, so a
            // used/unused pair restores both counters.
            if ((GameResources.resFlags[index] & 0x2) == 0x0) {
                final int[] counts = GameResources.frameOffsets;
                final int counter = group + 21;
                ++counts[counter];
            }
            else {
                final int[] counts = GameResources.frameOffsets;
                final int counter = group + 42;
                --counts[counter];
            }
            // Only moves 1 to 2, on the first change after initTables. Any other state is left
            // alone.
            if (GameResources.loadState2 == 1) {
                GameResources.loadState2 = 2;
            }
        }
    }
    
    /**
     * Mirror of markUsed. It acts only when bit 0x1 is set and reverses the same counter that
     * markUsed changed for that index.
     */
    public static void markUnused(final int index) {
        if ((GameResources.resFlags[index] & 0x1) != 0x0) {
            final byte[] flags = GameResources.resFlags;
            final int slot = index;
            // -2 is 0xFE, so this clears bit 0x1 and keeps bit 0x2 and the others.
            flags[slot] &= (byte)-2;
            // Never decremented, like pendingCount.
            ++GameResources.cachedCount;
            final int group = groupIndex(index);
            if ((GameResources.resFlags[index] & 0x2) != 0x0) {
                final int[] counts = GameResources.frameOffsets;
                final int counter = group + 42;
                ++counts[counter];
            }
            else {
                final int[] counts = GameResources.frameOffsets;
                final int counter = group + 21;
                --counts[counter];
            }
            if (GameResources.loadState2 == 1) {
                GameResources.loadState2 = 2;
            }
        }
    }
}
