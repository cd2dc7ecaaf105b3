import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so it is shared by every instance of this canvas. Only a few fields,
 * such as introStage, introButtons and the paint timing fields, belong to one instance.
 */
public class GameResources extends Canvas implements Runnable
{
    public static boolean returnToMenu = false;
    public static int resourceLoadState = 0;
    // loaded resources
    /**
     * Parallel to resFlags: slot i here and byte i there describe the same resource. Both are
     * sized 188 by initTables, and they are null until it runs.
     */
    private static Object[] resources;
    /**
     * Low two bits: 1 means pending load, 2 means pending unload.
     */
    // per-resource state flags
    /**
     * Bit 0x1 marks a resource as used. Bit 0x2 selects which of the two counter rows in
     * frameOffsets markUsed and markUnused adjust.
     */
    private static byte[] resFlags = null;
    /**
     * Group g uses entries g, g+21 and g+42, so 63 entries are needed.
     */
    // per group: resource count, pending loads, pending unloads
    /**
     * Three rows of 21 ints. Entries 0 to 20 hold group sizes, entries 21 to 41 one counter row,
     * and entries 42 to 62 another. Group g's counters sit at g + 21 and g + 42.
     */
    private static int[] frameOffsets = null;
    private static int loadGroup = 0;
    public static int frameCounter = 0;
    private static int loadRemaining = 0;
    private static DataInputStream dataStream = null;
    // how many pending
    private static int pendingCount = 0;
    // how many cached
    // Display state
    private static int cachedCount = 0;
    // Audio stuff
    private static Player[] players = new Player[16];
    private static int openPlayerCount = 0;
    public static boolean paused = false;
    private static int curPl = 0;
    // Character-to-glyph index map
    public static byte[] charMap;
    public static StringBuffer logBuffer;
    // Font sprite
    private static Actor font;
    private static Image[] icons = {null, null, null, null};
    private static int currentFontIndex = -1;
    // Font metric bytes
    // Extra spacing after each glyph
    // Width of characters without a glyph
    private static byte charSpacing;
    private static byte spaceWidth;
    private static byte flagsHigh;
    private static byte baseline;
    // token-related
    private static int tokenPos = 0;
    private static int ignoredKeys = 0;
    private static int tokenStart = 0;
    /**
     * Starts at -1 so the first setColorScheme(0) is not skipped by its cache check.
     */
    private static int colorScheme = -1;
    // Input state
    // Key state before the last update
    public static int keyPressed;
    // All keys pressed bitmask
    public static int keysPressed;
    // Current read index into key queue
    // Current write index into key queue
    // Key index
    // Frame timer for key repeat
    public static int currentState;
    public static int initialState;
    public static int frameTicks;
    public static int frameTick;
    public static int deferredRelease = 0;
    public static boolean audioEnabled;
    /**
     * Indices wrap with & 15, and one slot is always left empty to tell full from empty, so at
     * most 15 events are queued.
     */
    // 16-entry key event ring buffer
    public static int[] keyQueue = new int[16];
    // Pre-computed sine table
    public static int[] sineTable;
    // Pre-computed isqrt table
    public static int[] colorTable;
    // Level parsing state
    // Head of the unit list
    public static Unit firstBall = null;
    // Actor of the entry being parsed
    public static Actor parsedActor;
    // Unit of the entry being parsed
    public static Unit parsedUnit = null;
    // Tail of the unit list
    public static Unit lastBall = null;
    // Read position in the level data
    public static int cursor = 0;
    // Count from level header
    public static int entryCount;
    // Tracks dynamic offset for extra byte arrays
    public static int extraCursor;
    // Previous wall point, null at the start of a chain
    public static int[] previousWallPoint = null;
    // Wall segments made so far
    public static int segmentCount;
    // Next wall segment slot counted from index 18
    public static int upperSegmentSlot;
    // Next wall segment slot counted from index 0
    public static int lowerSegmentSlot;
    // Next wall corner slot
    public static int cornerCount;
    public static int flags;
    public static int lastKey;
    // Bits set for units that left the bounds
    public static int respotMask;
    public static boolean hasTarget;
    /**
     * Four ints per slot, at (currentPlayer << 2) + n. With length 8, currentPlayer must be 0 or
     * 1, or the lookups throw ArrayIndexOutOfBoundsException. Word 0 is matched against collisionIdA
     * bits in states 11, 14, 15 and 17. Word 1 decides badFirstHit in state 11.
     */
    /**
     * Four masks per j, at (j << 2) + k.
     */
    /**
     * Two groups of four ints, one per slot. Index (slot << 2) + k picks field k of a slot, so
     * slot must be 0 or 1.
     */
    public static int[] playerBallMasks = new int[8];
    public static int[] foulStreaks = new int[2];
    public static int cushionBallMask;
    public static int pottedMask;
    public static boolean pottedInTargetPocket;
    public static boolean pottedInWrongPocket;
    public static Unit[] currentPair;
    public static int collisionTypeB;
    public static int[] refereeStates = new int[8];
    public static int refereeTop;
    public static int aiSearchPass;
    public static int collisionIdA;
    public static int phaseStep;
    /**
     * Four levels of 14 stats each, indexed as level * 14 + stat.
     */
    public static int[] aiLevelStats;
    // Per planning stage: first and last index into actionQueue
    public static int[][] actionRanges = new int[5][2];
    public static boolean routeSearchEnabled;
    public static boolean extendedSearchEnabled;
    public static Unit scanUnit;
    public static int bestActionScore;
    public static int bestIndex;
    // Each action: [0] unit, [1] position, [2] direction, [3] next action, [4] score coefficients
    public static Object[][] actionQueue = new Object[60][5];
    /**
     * Next free slot in actionQueue. enqueueAction never checks it against 60, so callers stop
     * first.
     */
    public static int actionQueueSize;
    // Per candidate: [0] action index, [1] score, [2] weight
    public static int[] actionValues = new int[24];
    /**
     * Never above 8, the capacity of actionValues; callers check before calling setScore.
     */
    public static int actionCount;
    public static int chosenAction;
    public static byte aiSearchRetries;
    public static boolean forceUpdate;
    public static int placementAttempt;
    public static int phase = 0;
    public static int[] aiStates = new int[8];
    public static int aiStateTop = 0;
    // AI planner: the search phase, and the balls already ruled out in this phase (bit n+1)
    public static int searchPhase;
    public static int ruledOutMask;
    /**
     * A match starts with 90000 ms, i.e. 90 seconds.
     */
    /**
     * Time limit in milliseconds. The label made in state 60 shows timeLeftMs / 1000, so 90000
     * reads as 90. State 37 sets it back to 90000 on every update.
     */
    public static long timeLeftMs = 90000L;
    public static boolean leavingGame = false;
    public static Image cursorImage;
    public static boolean delayMenuEntry;
    public static Actor timeLabel;
    public static String timePrefix = null;
    public static boolean musicEnabled = true;
    // the next pause menu opens on "resume"; set again by hideNotify
    public static boolean firstPause = true;
    public static boolean inMainMenu = false;
    public static boolean showingAbout = false;
    public static boolean hintPaused = false;
    public static Image blinkImage;
    public static int igpCounter = 0;
    public static boolean cheatUnlocked = false;
    public static boolean cheatAllowed = true;
    public static boolean aimingShot;
    public static int pendingMenuRedraws;
    public static boolean vibrateOn;
    public static boolean redrawOnResume;
    public static boolean cardsShiftedRight;
    public static boolean reviewMode;
    public static byte textMode;
    public static boolean[] eightBallNoticePending = new boolean[2];
    public static boolean hasBonus;
    public static int highlightIndex = -1;
    public static int previewCue;
    public static boolean wasHidden;
    public static boolean redrawIntro;
    public static boolean resumeShot;
    public static boolean simPaused;
    public static boolean aimPaused;
    public static boolean powerPaused;
    public static boolean strikePaused;
    public static boolean replayPaused;
    public static boolean placePaused;
    public static boolean tipShown;
    public static boolean viewPaused;
    public static boolean tablePaused;
    public static boolean replayAnimPaused;
    public static boolean cursorWasVisible;
    public static boolean overlayWasVisible;
    public static boolean aimDirty = true;
    public static boolean hitPredicted = false;
    public static int ghostY;
    public static int ghostX;
    public static int aimY;
    public static int aimX;
    public static int objectBallAimY;
    public static int objectBallAimX;
    public static Unit predictedUnit;
    public static byte tossChoice;
    public static int cueTick;
    /**
     * Cue ball position saved when state 43 takes the ball for placement; it is restored before
     * state 58 is pushed.
     */
    public static int[] savedCuePos = makeVector(0, 0);
    public static boolean cueBallReady;
    public static boolean specialEvent = false;
    public static int linesPerPage;
    public static int pageCount;
    public static int pageIndex;
    public static int selectedRuleSet;
    public static int[][][] resourceTable;
    public static boolean[] loadedStages;
    public static int loadStage;
    public static int maxLoaded;
    public static int loadStepTotal;
    public static int loadProgress;
    public static int loadPhase;
    public static int completedCount;
    public static int loadItem;
    public static int currentResource;
    public static boolean logoVisible;
    public static int currentOffset;
    /**
     * Grows by 15 each splash frame while the logo is visible.
     */
    public static int splashBallX = 40;
    /**
     * Rises by 14 a frame for the first 12 splash frames, then falls by 3 a frame.
     */
    public static int resourceSize = -128;
    public static boolean gameOver;
    public static boolean pauseMenuReleased;
    // Actor records, 9 bytes each
    public static byte[] saveData;
    public static byte gameType;
    public static int gameMode;
    public static int menuSelection;
    public static int mode;
    public static int promptId;
    public static int listType;
    public static boolean confirmSelected;
    public static int profile;
    public static boolean skipIntro;
    public static String[] highScoreNames;
    public static int[][] highScoreData;
    /**
     * These are steps of 1.0 in 16.16 fixed point, from 0 to 8.
     */
    /**
     * Entry n equals n << 16. Adding one to a base message id moves only the upper 16 bits, so
     * each level gets its own id (index 2 adds 131072).
     */
    /**
     * Each entry is the index times 65536. Adding opponentOffsets[n] to a line id changes only its
     * upper 16 bits and leaves the low 16 bits alone. For opponent 2, 5701632 + 131072 gives
     * 5832704.
     */
    /**
     * Entry i is i << 16, i.e. i * 65536, for i = 0 to 8. For example, entry 3 is 196608.
     */
    public static int[] opponentOffsets = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};
    public static byte delayTimer;
    public static boolean placementRestricted;
    public static boolean canRetry;
    public static boolean placingCueBall;
    public static byte targetBall;
    public static byte matchResult;
    public static boolean ballInHand;
    public static boolean respotPending;
    public static boolean shotTaken;
    public static boolean cueRaised;
    public static int[] cueTipOffset = makeVector(0, 0);
    public static boolean freeLookLocked;
    public static boolean bonusRound;
    public static int lastPower;
    public static int shotPower;
    public static boolean powerRising = true;
    public static boolean confirmed;
    public static boolean freeView;
    public static long shotStartTime;
    public static boolean alternateSound = false;
    public static int[] aimDirection = makeVector(0, 0);
    /**
     * Power value restored after every turn (state 22 exit and the restart prompts). State 19
     * strikes once it has fallen to 69632 or below.
     */
    /**
     * With toOffset this comes to (int)(131072 * 5.31806) >> 14 = 42 world units.
     */
    public static int cueDistance = 131072;
    public static Unit cue;
    // Unit of type 0
    public static Unit cueBall;
    // Unit of type 8
    public static Unit eightBall;
    public static String[] labelTexts = new String[50];
    public static Actor[] labelPool = new Actor[50];
    public static Actor menuSprite;
    public static Actor cheatIcon;
    public static Actor profileTitle;
    public static Actor profileLabel;
    public static Actor bottomButton;
    public static Actor betLabel;
    public static Actor[] powerMeters;
    public static Actor[] targetBallBadges;
    public static Actor[] cursorSprites = new Actor[4];
    public static Actor rightPortrait;
    public static Actor hintSprite;
    public static Actor challengeIntroSprite;
    public static String[] opponentNames;
    public static Actor[] buttons = new Actor[4];
    public static Actor[] softKeyLabels = new Actor[2];
    public static int savedRightSoftKeyId = -1;
    public static int savedLeftSoftKeyId = -1;
    public static Actor[] choiceLabels = new Actor[3];
    public static Actor resultSprite;
    public static Actor scrollMask;
    public static Actor aiThinkingSprite;
    public static Actor logoSprite;
    public static Actor ballMarker;
    public static boolean careerIntroShown;
    public static boolean resultDismissed;
    public static Actor[] buttonList = new Actor[12];
    public static int currentScreen;
    public static int itemCount;
    public static int messageId;
    public static boolean dialogMenu;
    public static int messageIdAlt;
    public static int blinkIndex;
    public static Actor cueSprite;
    public static Actor barSprite;
    public static Actor backdrop;
    public static boolean menuRefresh;
    public static boolean dialogOpen;
    public static boolean useClipRect;
    public static int[] clipRect = new int[4];
    public static int carouselPhase;
    public static int levelCellMask;
    public static int carouselCenterY;
    public static int carouselScroll;
    public static int barRestX;
    public static Actor loadingBar;
    public static Actor interruptOverlay;
    public static Actor messageItem;
    public static int loadingProgress;
    public static int loadingTotal;
    public static int messageLineCount;
    public static Actor footerBar;
    public static Actor arrowUp;
    public static String[] placeholders = {"%a", "%p"};
    public static int pulseTargetColor;
    public static Unit[][] collisionList = new Unit[75][2];
    public static int collisionCount;
    public static int collisionIndex;
    public static int tutorialIndex;
    public static int tutorialKeys;
    public static int selectedUnit;
    public static boolean tutorialDone;
    public static boolean tutorialPending;
    // what the last unlock changed (bits 1, 4, 8) and the challenge it opened
    public static int unlockChanges;
    public static int lastUnlockedChallenge;
    public static boolean showIntroTip;
    public static int[][] tutorialTexts;
    /**
     * Bit n set means level n is unlocked. Only level 0 starts unlocked.
     */
    public static int unlockMask = 1;
    public static int opponentUnlockMask = 7;
    /**
     * 1023 is 0x3FF, so bits 0 to 9 are all set.
     */
    public static int unlockedChallenges = 1023;
    public static int contactBallMask = 0;
    public static int challengeIndex;
    public static int badgeStartFrame;
    public static boolean keepState;
    public static int challengeGoal;
    public static int scrollIndex;
    public static int previousTournamentCursor;
    public static int[] challengeVenues;
    public static byte[] pattern;
    public static byte[] challengeList;
    public static int colorA;
    public static int attemptsLeft;
    public static byte[] palette;
    public static int[] aiLevels = new int[2];
    public static String[] playerNames = new String[2];
    public static int currentPlayer;
    public static int activeSide;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    // referee (runRefereeState): a first ball contact was seen this shot, and what its states made of it
    public static boolean contactSeen;
    public static boolean badFirstHit;
    public static boolean allowInput;
    public static boolean dragging;
    public static boolean paletteFlag;
    public static boolean pushPrompt;
    public static boolean cleanPushOut;
    public static boolean pushOut;
    public static int moveStep = 16384;
    public static int maxBet;
    public static int bet;
    public static int minBet;
    public static int[][] shotBonusTally = new int[2][4];
    public static int[][] tierStakes;
    public static boolean bankShot;
    public static boolean hintMode;
    public static int kissedMask;
    public static int bankedMask;
    public static int shotStreak;
    public static int potCount;
    public static int[] characterSlots = new int[2];
    public static short[] savedX = new short[32];
    public static short[] savedY = new short[32];
    public static byte[] deltaBytes = new byte[160];
    public static int replaySteps;
    public static int recordedFrames;
    public static int replayFrame;
    public static Unit[] ballSnapshot;
    public static Unit focusUnit;
    public static int cursorX;
    public static Unit ghostBall;
    public static Unit[] pocketUnits = new Unit[6];
    public static Unit[] ballsByNumber = new Unit[16];
    public static int[][] aimTargets = new int[15][2];
    public static int sparkCount;
    public static int sparkTimer;
    public static boolean sparksOn;
    public static boolean dirty;
    public static boolean[] savedVisible = new boolean[16];
    public static int[] savedXs = new int[16];
    public static int[] savedYs = new int[16];
    public static Unit[] savedItems = new Unit[16];
    public static int[] savedPos = new int[2];
    public static int[] savedPair = new int[2];
    public static int visibleCount;
    // the power kept with the table by saveState
    public static int savedTick;
    public static boolean savedMoving;
    public static int targetSlot;
    public static boolean aimGuideOn = true;
    public static boolean particlesPaused;
    public static Actor spinPanel;
    public static Actor bottomLabel;
    public static Actor cursorSprite;
    public static String[] labels;
    public static boolean resultShown;
    public static boolean resultSaved;
    public static long lastKeyPressTime;
    public static boolean freeLook;
    public static boolean needsRedraw;
    public static boolean refreshPending;
    public static int[] cueStyles = new int[2];
    public static int saveVersion;
    // colour of each ball number (0 cue, 1-7 and their stripes 9-15, 8 black) for the aim guide
    public static int[] ballColors = {0xFFFFFF, 0xFFD000, 0x2040FF, 0xFF2020, 0x8020A0, 0xFF8000, 0x20A040, 0x802020,
            0x202020, 0xFFD000, 0x2040FF, 0xFF2020, 0x8020A0, 0xFF8000, 0x20A040, 0x802020};
    public static boolean saveDirty;
    public static boolean saveFailed = false;
    public static int cameraDelay = 750;
    public static boolean optionSound;
    public static boolean optionMusic;
    public static boolean optionVibrate;
    public static boolean confirmToClose;
    public static boolean optionUnits;
    /** currentPlayer is still 0 when this initializer runs, so dividerY starts at 92. */
    public static int dividerY = 92 - currentPlayer * 92;
    public static int dividerOffset;
    public static Actor[] animSprites = new Actor[6];
    public static Actor celebration;
    public static int resultCode;
    public static int celebrationAnim;
    public static int celebrationTime;
    public static boolean celebrationLooping;
    public static boolean redrawDone;
    /** A shot bonus or foul animation is waiting for state 55. */
    public static boolean showingCelebration;
    public static String[] menuLabels = new String[5];
    public static boolean introPending = true;
    public static int introFrame;
    public static Actor coinSprite;
    public static boolean showHints = true;
    public static Actor trophySprite;
    public static int splashFrame;
    public static int splashTimer;
    public static int versusLabelLeftX;
    public static int versusLabelRightX;
    public static boolean splashDone;
    public static int nextState;
    public static int creditsLine = -1;
    public static int returnState = -1;
    public static String[] pageLines;
    public static String pageText;
    public static String pageTitle;
    public static int lineCount;
    public static int itemStringIndex;
    public static int visibleItems;
    public static boolean tickerOn;
    public static boolean bonusTriggered;
    public static boolean[] groupCommentPending = new boolean[2];
    public static boolean softKeysDirty;
    public static int[] cheatKeys = new int[8];
    public static int[] softKeyIds = new int[2];
    public static int[][] profileRecords = new int[3][8];
    public static StringBuffer[][] nameBuffers = new StringBuffer[3][1];
    public static int queueHead;
    public static int queueTail;
    public static int messageIndex;
    public static String[] messages;
    public static int[] messageSides;
    public static SpriteData[] spriteData;
    public static long pauseDuration;
    public int introStage;
    public Actor[] introButtons = new Actor[2];
    public static int minX;
    public static int maxX;
    public static long lastTickMs;
    public static String statusText;
    public static int[] stateStack;
    public static int stackTop;
    public static Graphics3D graphics3D;
    public static Background clearBackground;
    public static Background background;
    public static World tableWorld;
    public static Mesh tableMesh;
    public static World levelWorld;
    public static World[] characterWorlds;
    public static World effectWorld;
    public static boolean previewTextured;
    public static CompositingMode compositeMode;
    public static Mesh cueMesh;
    public static Transform cueTransform;
    public static Camera[] cameras;
    public static Camera introAnimation;
    public static Transform cameraTransform;
    public static Transform worldTransform;
    public static float[] vectorA;
    public static float[] vectorB;
    public static SceneHelper sceneHelper;
    public static float lastHeading;
    public static float cameraZoom;
    public static float[] screenPos;
    public static boolean viewHeld;
    public static int cameraMode;
    public static int shiftBits;
    public static boolean viewChanged;
    public static final String[] venueSceneFiles;
    public static final short[][] nodeIds;
    public static int lastWidth;
    public static int lastHeight;
    public static Transform sceneTransform;
    public static int cameraBaseY;
    public static int floorY;
    public static final float cueHeight;
    public static float drawDistance;
    // Physics & angle tables
    public static final float[] cameraAngles;
    public static Transform viewTransform;
    public static float menuX;
    public static float menuY;
    public static float menuZ;
    public static float menuTilt;
    public static float menuScale;
    public static float cueAngle;
    public static float sideOffset;
    public static float[] skyOffset;
    public static final short[] quadVertices;
    public static final short[] spriteCorners;
    public static final short[] quadTexCoords;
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
    public static int renderFlags;
    public long lastPaintTime = 0L;
    public long paintTime;
    public static boolean unlimitedFrameRate;
    public boolean exitRequested = true;
    public boolean canResume;
    public static boolean suspended;
    public static boolean introActive;
    public static boolean drawBackground;
    public static boolean drawWorld;
    public static boolean drawHud;
    public static Graphics screenGraphics;
    public static Graphics gfx;
    public volatile boolean painting;
    public static long frameTime;
    public long previousFrameTime;
    public static int frameDelta;
    public static int blinkCounter;
    public static boolean repaintAll;
    public static boolean firstPaint;
    /**
     * In MIDP, 32 is FACE_MONOSPACE and the two zeros are STYLE_PLAIN and SIZE_MEDIUM.
     */
    public Font cheatFont = Font.getFont(32, 0, 0);
    public boolean shown;
    public boolean cheatMenuOpen;
    public int frameDelay;
    public static Random random;
    public static boolean started;
    public static int currentSound;
    public static long timerStart;
    public static long[] timerDurations;
    public static boolean timerRunning;
    // sound effects (the sound option); the menu's looping music and the computer's search have
    // their own flags
    public static boolean effectsOn;
    public static boolean loopSound;
    public static boolean aiSearching;
    public static int loopSoundId;
    public static Class canvasClass;
    /**
     * Both class fields are cached on first use.
     */
    public static Class cameraClass;
    public static Class nodeClass;

    public static boolean foulPrompt;
    public static final int EIGHT_BALL_RACK_ID = 144;
    public static final int NINE_BALL_RACK_ID = 145;
    public static final int CHALLENGE_ANY_3 = 10;
    public static final int CHALLENGE_ANY_5 = 11;
    public static final int CHALLENGE_ANY_10 = 12;
    public static final int CHALLENGE_BALLS_9_TO_13 = 13;
    public static final int CHALLENGE_BALLS_1_TO_8 = 14;
    private static final int ARRAY_STEP = 4;
    public static boolean refreshHud;
    public static boolean restoreOnShow;
    public static int pageCounter;
    public static int animTime = 0;
    public static boolean arrowHidden;
    public static boolean autoWin;
    public static boolean betShown;
    public static int blinkTick;
    public static int bonusFrame;
    public static boolean breakAimShown;
    public static boolean breakDone;
    public static boolean breakSelected;
    public static int[] bubbleColors = new int[16];
    public static boolean careerComplete;
    public static boolean cheatMenu;
    public static int cheatProgress;
    public static boolean cheatsEnabled;
    public static byte[] colorData;
    public static int[] counterImages = new int[16];
    public static SpriteData cueInfo;
    // no code locks a venue, so all four can be chosen
    public static int[] cueUnlocked = {1, 1, 1, 1};
    public static int fadeStep;
    public static boolean firstContact;
    public static boolean forcedWin;
    public static boolean foulRule;
    public static boolean freeBallPrompt;
    public static boolean groupPrompt;
    public static int iconState = 0;
    public static boolean inMenu;
    public static Actor interruptLabel;
    public static boolean isBreak;
    public static int lastBalance;
    public static int loadTimer;
    public static boolean loading;
    public static boolean menuActive;
    public static boolean menuDirty;
    public static boolean menuVisible;
    public static boolean messageFresh;
    public static boolean narrowTopBar = false;
    public static int otherPlayer;
    public static boolean overlayActive;
    public static String pendingMessage;
    public static int powerThreshold;
    public static boolean replayFinished;
    public static boolean replayReady;
    public static int rotateSpeed = 4096;
    public static boolean rotating;
    public static int savedShotCount;
    public static int scrollDir;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int selectedCue;
    public static int shotCount;
    public static boolean showRules;
    public static boolean showTrails;
    public static int simTicks;
    public static boolean simulating;
    public static boolean skipInterrupt;
    public static boolean soundChoice;
    public static int[] splashData;
    public static int[] splashData2;
    public static int storedAiLevel;
    public static int storedOpponent;
    public static boolean tableView;
    public static boolean tossShown;
    public static int tossTime;
    public static int tournamentCount;
    public static int tournamentCursor;
    public static boolean trackBalls;
    public static int trainingStep;
    public static int trophyDelay;
    public static boolean trophyShown;
    public static int turnTimer = 0;
    public static boolean tutorialFinished;
    public static boolean tutorialSeen;
    public static int tutorialStep;
    public static boolean tutorialWaiting;
    public static int unlockedStyles;
    public static String upsellText;
    public static int winner;

    static {
        // Fills the 3 x 1 grid so no slot is null. A capacity of 5 is only the starting size; a
        // StringBuffer grows past it when more is appended.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 1; col++) {
                GameResources.nameBuffers[row][col] = new StringBuffer(5);
            }
        }
        GameResources.messages = new String[4];
        GameResources.messageSides = new int[4];
        GameResources.spriteData = new SpriteData[16];
        GameResources.minX = 320;
        GameResources.maxX = 0;
        GameResources.lastTickMs = 0L;
        GameResources.statusText = null;
        GameResources.stateStack = new int[8];
        GameResources.screenPos = new float[4];
        GameResources.viewChanged = false;
        // Paired by index with nodeIds. The two arrays must keep the same length and order.
        venueSceneFiles = new String[] { "/alabama_high.m3g", "/sanantonio_high.m3g", "/lasvegas_high.m3g", "/talahassee_high.m3g" };
        // Only the first track has node ids. The other rows are empty arrays, so a loop over them
        // does nothing.
        nodeIds = new short[][] { { 166, 171 }, new short[0], new short[0], new short[0] };
        GameResources.sceneTransform = new Transform();
        GameResources.cameraBaseY = 450;
        GameResources.floorY = 465;
        // A final copy of floorY as it is here (465). Later changes to floorY leave
        // cueHeight unchanged. drawDistance starts at the same value but can be reassigned.
        cueHeight = GameResources.floorY;
        GameResources.drawDistance = GameResources.floorY;
        cameraAngles = new float[] { -225.0F, 45.0F, 180.0F, 0.0F, -135.0F, -45.0F };
        GameResources.viewTransform = new Transform();
        GameResources.menuX = 0.0F;
        GameResources.menuY = 50.0F;
        GameResources.menuZ = -200.0F;
        GameResources.menuTilt = -45.0F;
        GameResources.menuScale = 1.0F;
        GameResources.sideOffset = 220.0F;
        GameResources.skyOffset = new float[] { 0.0F, -300.0F, -3000.0F };
        // Four corners, three components each (x, y, z), of a square from -1 to 1 at z = 0. In
        // order they are bottom-left, bottom-right, top-right and top-left.
        quadVertices = new short[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 };
        // The same four corners with a fourth component of 1 per vertex. That makes 16 values, not
        // 12.
        spriteCorners = new short[] { -1, -1, 0, 1, 1, -1, 0, 1, 1, 1, 0, 1, -1, 1, 0, 1 };
        // Two values per corner, in the same corner order. v is 1 at y = -1 and 0 at y = 1, so the
        // image's top row lands on the top edge.
        quadTexCoords = new short[] { 0, 1, 1, 1, 1, 0, 0, 0 };
        // Strip order 0, 1, 3, 2 gives triangles (0,1,3) and (1,3,2), which together cover the
        // square. Order 0, 1, 2, 3 would give (0,1,2) and (1,2,3); these overlap on one half and
        // leave the top-left corner empty.
        stripIndices = new int[] { 0, 1, 3, 2 };
        GameResources.drawBackground = true;
        GameResources.drawWorld = true;
        GameResources.drawHud = true;
        GameResources.frameTime = System.currentTimeMillis();
        GameResources.repaintAll = true;
        GameResources.firstPaint = true;
        GameResources.currentSound = -1;
        GameResources.timerStart = -1L;
        // Sixteen slots; only slot 0 is non-zero here.
        GameResources.timerDurations = new long[] { 25000L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L };
        GameResources.timerRunning = false;
        GameResources.loopSound = false;
        GameResources.loopSoundId = -1;
    }
    
    /**
     * The cast returns null for an empty slot. It throws ClassCastException if the slot holds
     * another type; the same applies to getImage.
     */
    public static byte[] getByteArray(final int index) {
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
     * counter rows restart at 0. pendingCount and cachedCount are left as they were. resourceLoadState =
     * 1 marks the tables as untouched since this call.
     */
    public static void initTables() {
        GameResources.resourceLoadState = 1;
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
            if (GameResources.resourceLoadState == 1) {
                GameResources.resourceLoadState = 2;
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
            if (GameResources.resourceLoadState == 1) {
                GameResources.resourceLoadState = 2;
            }
        }
    }









	// Loads the pending resources group by group; a budget of -1 means no time limit
	public static int loadResources(int frameBudgetMs) {
		int iNumResourcesLoaded = 0;

		loading: {
			if (resourceLoadState == 1) {
				iNumResourcesLoaded = -1; // loaded
				break loading;
			}

			resourceLoadState = 3;
			int indexBase = 0;
			int meta;

			if (cachedCount > 0) {
				// unload the resources flagged for removal
				for (int group = 0; group < 21; ++group) {
					meta = frameOffsets[group];
					// Walks the group's records until its pending-unload count reaches zero, so
					// the count must match the entries actually flagged 2 in that group.
					while (frameOffsets[group + 42] > 0) {
						if ((resFlags[indexBase] & 0x03) == 2) {
							--cachedCount;
							resources[indexBase] = null;
							resFlags[indexBase] &= ~2;
							--frameOffsets[group + 42];
						}
						++indexBase;
						--meta;
					}
					// meta is what is left of this group's record count, so adding it puts
					// indexBase at the first index of the next group.
					indexBase += meta;
				}
				System.gc();
			}

			resourceLoadState = 4;
			indexBase = frameCounter;
			long t0 = System.currentTimeMillis();

			for (int resourceGroup = loadGroup; resourceGroup < 21; ++resourceGroup) {
				// When resuming inside the group whose stream is still open, only the records not
				// yet walked remain.
				meta = loadGroup == resourceGroup && dataStream != null
						? loadRemaining
						: frameOffsets[resourceGroup];
				loadRemaining = meta;

				if (frameOffsets[resourceGroup + 21] > 0) { // If there's something
													// to actually
													// load...
					try {
						if (loadGroup != resourceGroup || dataStream == null) {
							// Each group is a separate resource named by its number, for example
							// "/7" for group 7.
							dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream("/" + String.valueOf(resourceGroup)));
							// otherwise the stream is still open from a previous call
							loadGroup = resourceGroup;
						}

						while (frameOffsets[resourceGroup + 21] > 0) { // Load
																	// the
																	// data...
							int resourceSize = readVarInt(dataStream);

							// Low bits equal to 1 mark a pending load. After loading, 0x06 is
							// OR-ed in, so the low bits become 3.
							if ((resFlags[indexBase] & 0x3) == 1) {
								++iNumResourcesLoaded;
								--pendingCount;
								byte[] data;

								switch (dataStream.readUnsignedByte()) { // read
																			// type
									case 3: // string array
										--resourceSize;
										String[] als = new String[readVarInt(dataStream)];

										for (int i = 0; i < als.length; ++i) {
											data = new byte[readVarInt(dataStream)];
											dataStream.read(data);
											als[i] = new String(data);
											data = null;
										}

										resources[indexBase] = als;
										data = null;
										break;
									case 4: // image
										--resourceSize;
										data = new byte[resourceSize];
										dataStream.read(data);
										resources[indexBase] = Image.createImage(data, 0, resourceSize);
										data = null;
										break;
									default:
										--resourceSize;
										data = new byte[resourceSize];
										dataStream.read(data);
										resources[indexBase] = data;
										data = null;
								}

								resFlags[indexBase] |= 0x06;
								--frameOffsets[resourceGroup + 21];
								System.gc();
								Thread.yield();
								long t1 = System.currentTimeMillis();

								// The budget is only checked after a resource is loaded, so each
								// call loads at least one resource even with a budget of 0.
								if (frameBudgetMs != -1 && t1 - t0 >= frameBudgetMs) {
									// the time budget is used up
									++indexBase;
									frameCounter = indexBase;
									--meta;
									loadRemaining = meta;

									if (loadRemaining == 0) {
										if (pendingCount == 0) { // nothing left pending
											resourceLoadState = 1;
											break loading;
										}

										++loadGroup;
										++indexBase;
										frameCounter = indexBase;
										loadRemaining = 0;

										try {
											if (dataStream != null) {
												dataStream.close();
												dataStream = null;
												System.gc();
											}
										} catch (Exception exeption) {
										}

										resourceLoadState = 2;
										break loading;
									} else
										resourceLoadState = 2;

									// Returns with the stream open and the position saved, so the
									// next call resumes mid-group.
									return iNumResourcesLoaded;
								}
							} else
								dataStream.skip(resourceSize);

							++indexBase;
							--meta;
							loadRemaining = meta;
						}

						dataStream.close();
						dataStream = null;
						System.gc();
					} catch (Exception exception) {
					}
				}

				// Records left unread once the group has no more pending loads are never read from
				// the stream; this jumps their indices.
				indexBase += meta;
				frameCounter = indexBase;
				loadRemaining = meta;
			}

			resourceLoadState = 1; // loaded
		}

		loadGroup = 0;
		frameCounter = 0;
		loadRemaining = 0;

		try {
			if (dataStream != null) {
				dataStream.close();
				dataStream = null;
				System.gc();
			}
		} catch (Exception exception) {
		}

		return iNumResourcesLoaded;
	}

	/**
	 * Maps a sound index to the resource id handed to getByteArray. Indices 11 and 12 share one id,
	 * and -1 means no sound.
	 */
	private static int opcodeFor(int soundIndex) {
		switch (soundIndex) {
			case 0:
				return 172;
			case 1:
				return 171;
			case 2:
				return 173;
			case 3:
				return 170;
			case 4:
				return 169;
			case 5:
				return 178;
			case 6:
				return 181;
			case 7:
				return 174;
			case 8:
				return 179;
			case 9:
				return 175;
			case 10:
				return 177;
			case 11:
				return 180;
			case 12:
				return 180;
			case 13:
				return 176;
			case 14:
				return 182;
			case 15:
				return 183;
			default:
				return -1;
		}
	}

	public static void stopAllPlayers() {
		paused = false;
		openPlayerCount = 0;
		curPl = -1;

		for (int i = 0; i < players.length; ++i) {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
		}

		System.gc();
	}

	private static Player createPlayer(int resourceId, String contentType) {
		ByteArrayInputStream bais = null;
		Player player = null;
		bais = new ByteArrayInputStream(getByteArray(resourceId));

		try {
			if (bais != null) {
				player = Manager.createPlayer(bais, contentType);
				bais.close();
				bais = null;
			}
		} catch (Exception exception) {
		}

		return player;
	}

	private static void preparePlayer(int soundIndex) {
		String contentType;

		int opcode = opcodeFor(soundIndex);

		if (opcode == -1)
			return;

		if (players[soundIndex] != null)
			return;

		try {
			// At most two players stay prepared. Before a new one is created, open players are
			// closed from the lowest index up until fewer than two remain.
			if (openPlayerCount >= 2) {
				for (int pn = 0; pn < players.length; ++pn) {
					if (players[pn] != null) {
						players[pn].close();
						players[pn] = null;
						--openPlayerCount;
						if (openPlayerCount < 2)
							break;
					}
				}
			}

			System.gc();
			// Indices 14 and 15 are WAV; all lower indices are MIDI.
			contentType = soundIndex >= 14 ? "audio/x-wav" : (soundIndex >= 4 ? "audio/midi" : "audio/midi");
			players[soundIndex] = createPlayer(opcode, contentType);
			players[soundIndex].realize();
			players[soundIndex].prefetch();
			++openPlayerCount;
		} catch (Exception exception) {
		}
	}

	public static void preloadPlayers() {
		for (int soundIndex = 15; soundIndex > 13; soundIndex--) {
			preparePlayer(soundIndex);
		}

		// Forces the count to 2, so the next preparePlayer closes the lowest-index open player
		// first.
		openPlayerCount = 2;
	}

	public static void playMusic(int soundIndex, boolean flag, int extra) {
		if (!introActive || soundIndex == -1)
			return;

		stopPlayer();

		try {
			if (curPl != -1) {
				paused = false;
				curPl = -1;
			}

			if (players[soundIndex] == null) {
				preparePlayer(soundIndex);
			}

			if (players[soundIndex] != null) {
				paused = true;
				players[soundIndex].start();
				curPl = soundIndex;
			}
		} catch (Exception exception) {
		}
	}

	public static void stopPlayer() {
		if (curPl < 0)
			return;

		try {
			players[curPl].stop();
			paused = false;
			curPl = -1;
		} catch (Exception exception) {
		}
	}

	public static boolean isSoundPlaying(int soundIndex) {
		if (soundIndex == -1 || players[soundIndex] == null)
			return false;
		else
			return players[soundIndex].getState() == 400;
	}

	public static void playSound(int soundIndex, boolean flag, int extra) {
		if (effectsOn && soundIndex != -1)
			playMusic(soundIndex, flag, 1);
	}

	public static int getCurrentPlayer() {
		// Only indices 0 to 4 are reported, and only while they are started.
		if (curPl > 4 || curPl == -1 || players[curPl] == null)
			return -1;

		if (players[curPl].getState() != 400)
			return -1;

		return curPl;
	}

	private static void loadSoundSet(boolean minimal) {
		if (minimal) {
			markUsed(172);
			markUsed(178);
		} else {
			markUsed(171);
			markUsed(173);
			markUsed(170);
			markUsed(169);
			markUsed(181);
			markUsed(182);
			markUsed(174);
			markUsed(178);
			markUsed(180);
			markUsed(176);
			markUsed(179);
			markUsed(175);
			markUsed(177);
			markUsed(183);
		}

		// Loads synchronously, without a time budget.
		loadResources(-1);
	}

	private static void unloadSoundSet(boolean minimal) {
		if (minimal) {
			markUnused(172);
			markUnused(178);
		} else {
			markUnused(171);
			markUnused(173);
			markUnused(170);
			markUnused(169);
			markUnused(181);
			markUnused(182);
			markUnused(174);
			markUnused(178);
			markUnused(180);
			markUnused(176);
			markUnused(179);
			markUnused(175);
			markUnused(177);
			markUnused(183);
		}

		loadResources(-1);
	}

	public static int readShortLE(byte[] data, int offset) {
		// Unsigned 16-bit little-endian, e.g. {0x34, 0x12} gives 0x1234 = 4660.
		return ((data[offset] & 0xff) << 0) + ((data[offset + 1] & 0xff) << 8);
	}

	public static int readIntBE(byte[] data, int offset) {
		// Big-endian. A first byte of 0x80 or more gives a negative result.
		return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + ((data[offset + 3] & 0xff) << 0);
	}

	public static int randomInt(int bound) {
		int iRandom = new Random().nextInt();

		// With bound > 0 the result lies in 0..bound-1, because the remainder is taken before the
		// sign is removed.
		if (bound > 0)
			iRandom %= bound;

		iRandom = iRandom < 0 ? -iRandom : iRandom;
		return iRandom;
	}

	/**
	 * Scales the channels so the brightest one equals level, keeping their ratio. Alpha is
	 * dropped. level must be 0..255, and black divides by zero.
	 */
	public static int scaleColor(int color, int level) {
		int r = (color & 0xff0000) >> 16;
		int g = (color & 0x00ff00) >> 8;
		int b = (color & 0x0000ff) >> 0;

		int max = r > g ? r : g;
		max = max > b ? max : b;

		// For example, 0x804020 at level 255 gives 0xFF7F3F (128→255, 64→127, 32→63).
		r = r * level / max;
		g = g * level / max;
		b = b * level / max;

		return (r << 16) | (g << 8) | (b << 0);
	}

	public static int bitCount(int value) {
		int iCount = 0;

		while (value != 0) {
			if ((value & 0x01) != 0)
				++iCount;

			// An unsigned shift, so negative values also reach zero.
			value >>>= 1;
		}

		return iCount;
	}

	/**
	 * Returns the position of the highest set bit, for example 0x10 gives 4; 0 gives -1.
	 */
	public static int numberOfLeadingZeros(int value) {
		int iShift = 31;

		while (value != 0) {
			if ((value & 0x80000000) != 0)
				return iShift;

			value <<= 1;
			--iShift;
		}

		return -1;
	}

	private static String replaceTokens(String text, String[] tokens, String[] replacements) {
		int iLastIndex = 0;

		int iLength = text.length();

		int[] a2iLengths = new int[tokens.length];

		StringBuffer sb = new StringBuffer(iLength);

		for (int i = 0; i < tokens.length; ++i) {
			a2iLengths[i] = tokens[i].length();
		}

		for (int pos = 0; pos < iLength; ++pos) {
			for (int i = 0; i < tokens.length; ++i) {
				// The comparison is case-sensitive, and when several tokens match at the same
				// position the earliest in the array wins.
				if ((pos + a2iLengths[i] <= iLength) && text.regionMatches(false, pos, tokens[i], 0, a2iLengths[i])) {
					if (iLastIndex < pos)
						sb.append(text.substring(iLastIndex, pos)); // extract
																		// what's
																		// between
																		// the
																		// last
																		// token
																		// and
																		// current
																		// token

					sb.append(replacements[i]); // get the replacement
					iLastIndex = pos + a2iLengths[i]; // skip past the token
					pos = iLastIndex - 1; // the loop's ++pos tests the character after it
					break;
				}
			}
		}

		if (iLastIndex < iLength)
			sb.append(text.substring(iLastIndex, iLength));

		return sb.toString();
	}

	/**
	 * Only the first occurrence is replaced; the text is returned unchanged if target is absent.
	 */
	private static String replaceFirst(String text, String target, String replacement) {
		int iIndex = text.indexOf(target);

		if (iIndex < 0)
			return text;

		StringBuffer sb = new StringBuffer(text);
		sb.delete(iIndex, iIndex + target.length());
		sb.insert(iIndex, replacement);

		return sb.toString();
	}

	private static String replaceIntPlaceholder(String text, int value) {
		// %i = Integer
		return replaceFirst(text, "%i", Integer.toString(value));
	}

	public static void drawTextLines(Graphics graphics, String text, int x, int y, int fontIndex, int skipLines, int maxLines) {
		int iLines = 0;
		String s = null;

		tokenPos = 0;

		while (true) {
			if (iLines >= skipLines)
				break;

			s = nextToken(text);

			if (s == null)
				return;

			++iLines;
		}

		for (int i = 0; i < maxLines; ++i) {
			s = nextToken(text);

			if (s == null)
				break;

			drawCenteredText(graphics, s, x, y, fontIndex);
			// Carries a font switched by "_n" over to the following lines.
			fontIndex = currentFontIndex;

			// Line step is 1.25 × baseline, for example baseline 12 gives 15.
			y += 5 * baseline >> 2;
		}
	}

	public static String wrapText(String text, int maxWidth) {
		String s = null;
		int wordWidth = 0;
		// Starts at minus one space, so the space added with the first word cancels out.
		int lineWidth = -spaceWidth;
		int tabOffset = 0;
		int lastBreak = -1; // last break position, a space or a hyphen

		if (text.length() == 0)
			return text;

		if (logBuffer == null)
			logBuffer = new StringBuffer(text);
		else {
			logBuffer.ensureCapacity(text.length());
			logBuffer.insert(0, text);
		}

		for (int i = 0; i < logBuffer.length(); ++i) {
			byte ch = (byte) logBuffer.charAt(i);
			byte next = 32;

			if (i + 1 < logBuffer.length())
				next = (byte) logBuffer.charAt(i + 1);

			// Break points are a space (unless it is followed by '!', '?', ':' or ';', which keeps
			// punctuation on the same line), '|', 0x7F or '-'.
			if (((ch == 32) && (next != 33) && (next != 63) && (next != 58) && (next != 59)) || (ch == 124) || (ch == 127) || (ch == 45)) {
				// When the finished word no longer fits, the previous break point becomes a soft
				// newline (0x7F). After a hyphen the 0x7F is inserted so the hyphen stays on the
				// first line.
				if (((tabOffset + lineWidth) + wordWidth) + spaceWidth > maxWidth) {
					if ((byte) logBuffer.charAt(lastBreak) == 45) // hyphen
					{
						logBuffer.insert(lastBreak + 1, (char) 127);
						wordWidth += (SpriteData.sprites[35].modules[136] & 0xff);
					} else
						logBuffer.setCharAt(lastBreak, (char) 127);

					lineWidth = wordWidth;
				} else
					lineWidth += wordWidth + spaceWidth;

				if (ch == 124) {
					// '|' is a hard newline and also clears the tab indent. A soft newline keeps
					// it, so wrapped lines stay indented.
					lineWidth = -spaceWidth;
					tabOffset = 0;
				} else if (ch == 127) {
					lineWidth = -spaceWidth;
				}

				wordWidth = 0;
				lastBreak = i;
			} else if ((ch == 37) && (i + 1 < logBuffer.length()) && (logBuffer.charAt(i + 1) == (byte) 116)) {
				tabOffset += flagsHigh;
			} else if (ch == 95) {
				// pass
			} else {
				ch = charMap[ch & 0xff];

				if (ch >= 0)
					wordWidth = (wordWidth + (SpriteData.sprites[35].modules[(ch * 3) + 1] & 0xff)) + charSpacing;
				else
					wordWidth += spaceWidth;
			}
		}

		if (((tabOffset + lineWidth) + wordWidth) + spaceWidth > maxWidth) {
			if ((byte) logBuffer.charAt(lastBreak) == 45)
				logBuffer.insert(lastBreak + 1, (char) 127);
			else
				logBuffer.setCharAt(lastBreak, (char) 127);
		}

		s = logBuffer.toString();
		logBuffer = null;
		return s;
	}

	/**
	 * Returns the pixel width of the widest line, not a line count; empty text gives 0.
	 */
	private static int countLines(String text) {
		int iMax = 0;
		int iWidth = 0;
		String s = null;

		if (text.length() == 0)
			return 0;

		tokenPos = 0;

		s = nextToken(text);

		while (s != null) {
			iWidth = textWidth(s);

			if (iWidth > iMax)
				iMax = iWidth;

			s = nextToken(text);
		}

		return iMax;
	}

	/**
	 * Splits on '|' and 0x7F using static state. Callers set tokenPos to 0 to start over and must
	 * not interleave two texts. tokenStart == -1 means the last segment has been returned.
	 */
	private static String nextToken(String text) {
		boolean bHasMore = false;
		String sReturn = null;
		byte[] abBytes = null;

		if (tokenPos == 0)
			tokenStart = 0;

		if (tokenStart == -1)
			return null;

		bHasMore = false;

		abBytes = text.getBytes();

		tokenPos = tokenStart;

		while (tokenPos < abBytes.length) {
			if ((abBytes[tokenPos] == (byte) 124) || (abBytes[tokenPos] == (byte) 127)) {
				bHasMore = true;
				break;
			}

			++tokenPos;
		}

		if (bHasMore) {
			// iLength is 0 if:
			// - it's an empty line that preceeds the end of a buffer
			// - it's a string with 2 consecutive separators
			if ((tokenPos - tokenStart) == 0) {
				tokenStart = tokenPos + 1;
				++tokenPos;
				sReturn = "";
			} else {
				sReturn = text.substring(tokenStart, tokenPos);
				tokenStart = tokenPos + 1;
			}
		} else {
			sReturn = text.substring(tokenStart, abBytes.length);
			tokenStart = -1;
		}

		return sReturn;
	}

	/**
	 * Segments are the separators plus one; empty text gives 0.
	 */
	private static int countTokens(String text) {
		int iReturn = 1;
		byte[] abBytes = null;

		abBytes = text.getBytes();

		for (int i = 0; i < abBytes.length; ++i) {
			if ((abBytes[i] == (byte) 124) || (abBytes[i] == (byte) 127)) // '|'
				++iReturn;
		}

		if (abBytes.length == 0)
			return 0;

		return iReturn;
	}

	private static boolean colorsClose(int color1, int color2, int tolerance) {
		if ((Math.abs(((color1 & 0xff0000) >> 16) - ((color2 & 0xff0000) >> 16)) < tolerance) && (Math.abs(((color1 & 0xff00) >> 8) - ((color2 & 0xff00) >> 8)) < tolerance) && (Math.abs(((color1 & 0xff) - (color2 & 0xff))) < tolerance))
			return true;

		return false;
	}

	private static Image recolorImage(int primaryColor, int secondaryColor) {
		Image img = null;
		int[] colors = new int[icons[0].getWidth() * icons[0].getHeight()]; // w * h of the first font image
		img = null;

		icons[0].getRGB(colors, 0, icons[0].getWidth(), 0, 0, icons[0].getWidth(), icons[0].getHeight());

		for (int i = colors.length - 1; i >= 0; --i) {
			// colorsClose compares only the RGB channels, each needing a difference under 10;
			// alpha is ignored.
			if (colorsClose(colors[i], -18, 10))
				colors[i] = primaryColor;
			else if (colorsClose(colors[i], -12316263, 10))
				colors[i] = secondaryColor;
			else
				colors[i] = 0xff00ff; // make sure all other colors are
										// transparent: magenta
		}

		// With processAlpha true, 0x00FF00FF has alpha 0 and is fully transparent. primaryColor
		// and secondaryColor need an alpha of 0xFF to be drawn opaque.
		img = Image.createRGBImage(colors, icons[0].getWidth(), icons[0].getHeight(), true);
		colors = null;
		System.gc();

		return img;
	}

	public static int drawLines(Graphics graphics, String text, int x, int y, int fontIndex) {
		String s = null;
		int iLines = 0;
		tokenPos = 0;

		while (true) {
			s = nextToken(text);

			if (s == null)
				break;

			drawCenteredText(graphics, s, x, y, fontIndex);
			fontIndex = currentFontIndex;

			y += baseline;
			++iLines;
		}

		return iLines;
	}

	public static int drawCenteredText(Graphics graphics, String text, int x, int y, int fontIndex) {
		int iWidth = textWidth(text);

		// center the text on x
		drawText(graphics, text, x - (iWidth >> 1), y, fontIndex);
		return iWidth;
	}

	/**
	 * Skips setImage when the font is unchanged. fontIndex must index a loaded entry of icons (0
	 * to 3).
	 */
	public static void setFont(int fontIndex) {
		if (currentFontIndex == fontIndex)
			return;

		currentFontIndex = fontIndex;
		font.setImage(icons[currentFontIndex]);
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int fontIndex) {
		int iHorizontalOffset = 0;
		int iVerticalOffset = 0;
		int iSpecialFlag = 0;
		byte glyph = 0;
		int iClipX, iClipY, iClipWidth, iClipHeight;
		setFont(fontIndex);

		byte[] abData = null;

		abData = text.getBytes();

		iClipX = graphics.getClipX();
		iClipY = graphics.getClipY();
		iClipWidth = graphics.getClipWidth();
		iClipHeight = graphics.getClipHeight();

		for (int i = 0; i < abData.length; ++i) {
			// The caller's clip is set again before each glyph, so a clip changed while drawing
			// one glyph does not carry over.
			graphics.setClip(iClipX, iClipY, iClipWidth, iClipHeight);

			if (abData[i] == (byte) 95) {
				// '_' followed by a digit selects the font

				++i;

				if (i >= abData.length)
					break;

				switch (abData[i]) {
					case 49:
						setFont(1);
						break;

					case 50:
						setFont(2);
						break;

					default:
						setFont(0);
						break;
				}
			} else if ((abData[i] == (byte) 37) && (i + 1 < abData.length) && (abData[i + 1] == (byte) 116)) {
				// "%t" is a tab
				++i;
				iSpecialFlag += flagsHigh;
			} else if (abData[i] == (byte) 124) {
				iHorizontalOffset = 0;
				iVerticalOffset += baseline;
				iSpecialFlag = 0;
			} else if (abData[i] == (byte) 127) {
				// A soft newline keeps the tab indent in iSpecialFlag; only '|' clears it.
				iHorizontalOffset = 0;
				iVerticalOffset += baseline;
			} else {
				glyph = charMap[abData[i] & 0xff];

				// special character handling
				if ((text.charAt(i) == 'ê') || (text.charAt(i) == 'û') || (text.charAt(i) == 'â'))
					glyph = 78;

				// '^' plus u, d, l or r selects glyphs 73 to 76. With any other letter the glyph
				// from charMap['^'] is kept, and the letter after '^' is still consumed.
				if (abData[i] == (byte) 94) { // The ^ char
					++i;

					if (i >= abData.length)
						break;

					// special glyph overrides
					switch (abData[i]) {
						case 117:
							glyph = 73;
							break;

						case 100:
							glyph = 74;
							break;

						case 108:
							glyph = 75;
							break;

						case 114:
							glyph = 76;
							break;
					}
				}

				// A negative charMap entry has no glyph and advances by spaceWidth.
				if (glyph >= 0) {
					// draw
					int offsetUp = 0;

					// Glyphs from 56 up, except 64 and 72, are drawn 3 pixels higher.
					if ((glyph >= 56) && (glyph != 64) && (glyph != 72))
						offsetUp = -3;

					font.sprite.drawModule(font, glyph, ((x + iHorizontalOffset) + iSpecialFlag), ((y + iVerticalOffset) + offsetUp), 0, graphics);

					if (text.charAt(i) == 'û')
						font.sprite.drawModule(font, 20, ((x + iHorizontalOffset) + iSpecialFlag), y + iVerticalOffset, 0, graphics);
					else if (text.charAt(i) == 'â')
						font.sprite.drawModule(font, 0, ((x + iHorizontalOffset) + iSpecialFlag), y + iVerticalOffset, 0, graphics);

					iHorizontalOffset = (iHorizontalOffset + (SpriteData.sprites[35].modules[(glyph * 3) + 1] & 0xff)) + charSpacing;
				} else
					iHorizontalOffset += spaceWidth;
			}
		}
	}

	public static void drawTextVertical(Graphics graphics, String text, int x, int y, int fontIndex) {
		int iHorizontalOffset = 0;
		int iVerticalOffset = 0;
		byte glyph = 0;

		setFont(fontIndex);

		byte[] abData = null;

		abData = text.getBytes();

		for (int i = 0; i < abData.length; ++i) {
			if (abData[i] == (byte) 95) {
				// '_' followed by a digit selects the font

				++i;

				if (i >= abData.length)
					break;

				switch (abData[i]) {
					case 49:
						setFont(1);
						break;

					case 50:
						setFont(2);
						break;

					default:
						setFont(0);
						break;
				}
			} else {
				glyph = charMap[abData[i] & 0xff];

				if (abData[i] == (byte) 94) {
					++i;

					if (i >= abData.length)
						break;

					switch (abData[i]) {
						case 117:
							glyph = 73;
							break;

						case 100:
							glyph = 74;
							break;

						case 108:
							glyph = 75;
							break;

						case 114:
							glyph = 76;
							break;
					}
				}

				if (glyph < 0)
					iVerticalOffset += spaceWidth;
				else {
					font.sprite.drawModule(font, glyph, x + iHorizontalOffset, y + iVerticalOffset, 0, graphics);
					// Advances by the third modules entry of the glyph, where horizontal text
					// uses the second.
					iVerticalOffset = (iVerticalOffset + (SpriteData.sprites[35].modules[(glyph * 3) + 2] & 0xff)) + charSpacing;
				}
			}
		}
	}

    /**
     * Static holder for font, key input, fixed-point math, record store and level loading; the math
     * helpers use 14 fractional bits (16384 = 1.0).
     */





    /**
     * Sums advance widths in pixels; charSpacing is added after every glyph, including the last,
     * so with the default of -1 glyphs overlap by one pixel.
     */
    public static int textWidth(String s) {
        int width = 0;
        byte[] chars = s.getBytes();
        for (int i = 0; i < chars.length; i++) {
            // '_' consumes itself and the next character, and neither adds width; a trailing '_'
            // just ends the loop.
            if (chars[i] == '_') {
                i++; // skip the character following '_'
                continue;
            }
            int j = charMap[chars[i] & 0xFF];
            if (j >= 0) {
                // Glyph entries are 3 bytes each, and the second byte is the width; charMap needs
                // 256 entries because bytes are masked to 0..255.
                width += (SpriteData.sprites[35].modules[j * 3 + 1] & 0xFF) + charSpacing;
            } else {
                width += spaceWidth;
            }
        }
        return width;
    }

    private static void setFontMetrics(int spacing, int space, int flags, int baseline) {
        charSpacing = (byte)spacing;
        spaceWidth = (byte)space;
        flagsHigh = (byte)flags;
        GameResources.baseline = (byte)baseline;
    }

    private static void resetFontMetrics() {
        charSpacing = -1;
        spaceWidth = 4;
        flagsHigh = 12;
        baseline = 11;
    }

    public static void setColorScheme(int scheme) {
        // Rebuilding recolors an image, so an unchanged scheme returns early.
        if (colorScheme == scheme) return;

        colorScheme = scheme;
        int primaryColor = 0;
        int secondaryColor = 0;
        switch (colorScheme) {
        case 0:
            // Colors are 0xAARRGGBB ints: -1 is opaque white and -16777216 opaque black; an
            // unknown scheme leaves both at 0.
            primaryColor = -12648245;
            secondaryColor = -1;
            break;
        case 1:
            primaryColor = -1;
            secondaryColor = -8387323;
            break;
        case 2:
            primaryColor = -16776961;
            secondaryColor = -1;
            break;
        case 3:
            primaryColor = -1;
            secondaryColor = -16777216;
            break;
        case 4:
            primaryColor = -65536;
            secondaryColor = -16777216;
        }

        icons[1] = recolorImage(primaryColor, secondaryColor);
        // Runs after icons[1] is replaced, so the previous recolored image can be collected.
        System.gc();
    }

    private static void loadResources() {
        markUsed(129);
        loadResources(-1);
        charMap = getByteArray(129);
        if (icons[0] == null) {
            // Cleared only when the font is reloaded below; a second call keeps the loaded font.
            SpriteData.sprites[35] = null;
            markUsed(14);
            markUsed(77);
            loadResources(-1);
            icons[0] = getImage(77);
            font = new Actor(14, -1);
            font.image = icons[0];
            markUnused(77);
            markUnused(14);
            loadResources(-1);
            setColorScheme(0);
            resetFontMetrics();
        }

        if (icons[2] == null) {
            icons[2] = recolorImage(-65536, -18);
        }

        if (icons[3] == null) {
            icons[3] = recolorImage(-4276546, -12316263);
        }
    }

    /**
     * Packs the pressed flag into bit 31 and the key flag into the low bits. Flags outside
     * 1..8388607 are dropped, including the 0 that mapKey returns for unmapped keys.
     */
    public static void setKey(int keyFlag, int pressed) {
        frameTick = 0;

        if (pressed == 0) {
            frameTicks = -1;
        }

        // A full queue is emptied entirely and the repeat timers cleared, rather than dropping
        // only the new event.
        if ((initialState + 1 & 15) == currentState) {
            currentState = initialState;
            ignoredKeys = 0;
            frameTicks = 0;
            frameTick = 0;
            return;
        }
        if (keyFlag > 0 && keyFlag < 8388608) {
            keyQueue[initialState] = pressed << 31 | keyFlag;
            initialState = initialState + 1 & 15;
            return;
        }
    }

    /**
     * Applies queued events to keysPressed, stopping a key's second change within one call unless
     * flushAll is set, so a quick press and release still shows for one update.
     */
    public static void updateKeys(boolean flushAll) {
        int changed = 0;
        int debounceState = 0;
        int repeat = 0;
        if (keysPressed != 0) {
            // Clamping the step to 127 keeps one long frame from triggering a repeat; a repeat
            // needs 400 accumulated ticks while a key is held and audioEnabled is set.
            frameTick += Math.min(frameDelta, 127);
            if (frameTick >= 400 && audioEnabled) {
                frameTick = 0;
                repeat = 1;
            }
        }

        while (currentState != initialState && debounceState == 0) {
            int isPress = keyQueue[currentState] >>> 31;
            int mask = keyQueue[currentState] & 2147483647;
            int scan;
            // This key already changed in this update; a press is consumed and flips it back only
            // if the pending state has it released.
            if ((changed & mask) != 0 && !flushAll) {
                if (isPress == 1) {
                    if (((keysPressed ^ changed) & mask) == 0) {
                        changed ^= mask;
                    }
                    currentState = currentState + 1 & 15;
                    continue;
                }

                for (scan = currentState + 1 & 15; scan != initialState && keyQueue[scan] != keyQueue[currentState]; scan = scan + 1 & 15) {
                }

                if (scan == initialState) {
                    debounceState = 1;
                } else {
                    currentState = currentState + 1 & 15;
                }
            } else {
                // Toggles the pending bit only if it differs from the event's state, so a
                // duplicate event has no effect.
                if (((keysPressed ^ changed) & mask) != (isPress == 1 ? mask : 0)) {
                    changed ^= mask;
                }

                currentState = currentState + 1 & 15;
            }
        }

        ignoredKeys = keysPressed;
        keysPressed ^= changed;
        if (repeat != 0) {
            // With ignoredKeys as the complement, keysPressed & ~ignoredKeys equals keysPressed, so
            // every held key reads as a fresh edge.
            ignoredKeys = ~keysPressed;
        }
        // the screens read the held keys as keyPressed and the last frame's as ignoredKeys
        keyPressed = keysPressed;
    }

    public static int mapKey(int key) {
        // Side effect on every call: for '0'..'9' this leaves the digit value, for other keys an
        // unrelated number.
        frameTicks = key - 48;
        switch (key) {
        case -22:
            return 16384;
        case -21:
            return 32768;
        case -5:
        case 8:
            return 2097152;
        case -4:
            return 524288;
        case -3:
            return 262144;
        case -2:
            return 1048576;
        case -1:
            return 131072;
        case 35:
            return 1024;    // '#'
        case 42:
            return 2048;    // '*'
        case 48:
            return 1;       // '0'
        case 49:
            return 2;       // '1'
        case 50:
            return 4;       // '2'
        case 51:
            return 8;       // '3'
        case 52:
            return 16;      // '4'
        case 53:
            return 32;      // '5'
        case 54:
            return 64;      // '6'
        case 55:
            return 128;     // '7'
        case 56:
            return 256;     // '8'
        case 57:
            return 512;     // '9'
        default:
            return 0;
        }
    }

    /**
     * Returns sqrt(|value| << 14) with the sign of value, i.e. sqrt(|value|) << 7. colorTable[n]
     * holds 16 * sqrt(n), and each branch shifts the index below 256 and scales back. Example:
     * 16384 -> colorTable[64] + 1 = 129, corrected to 128, then << 7 gives 16384.
     */
    public static int isqrt(int value) {
        int abs = Math.abs(value);
        // Zero returns 1 instead of 0.
        if (abs == 0) {
            return 1;
        }
        int estimate;
        int root;
        if (abs >= 65536) {
            if (abs >= 16777216) {
                if (abs >= 268435456) {
                    if (abs >= 1073741824) {
                        if (abs >= Integer.MAX_VALUE) {
                            return 1023;
                        }

                        estimate = colorTable[abs >> 24] << 8;
                    } else {
                        estimate = colorTable[abs >> 22] << 7;
                    }
                } else if (abs >= 67108864) {
                    estimate = colorTable[abs >> 20] << 6;
                } else {
                    estimate = colorTable[abs >> 18] << 5;
                }
            } else if (abs >= 1048576) {
                if (abs >= 4194304) {
                    estimate = colorTable[abs >> 16] << 4;
                } else {
                    estimate = colorTable[abs >> 14] << 3;
                }
            } else if (abs >= 262144) {
                estimate = colorTable[abs >> 12] << 2;
            } else {
                estimate = colorTable[abs >> 10] << 1;
            }

            // One Newton step refines the table estimate
            root = (estimate + 1 + abs / estimate) / 2;
            // The Newton step may land one above the true root; this makes root the floor.
            if (root * root > abs) {
                root--;
            }

            root <<= 7;
            return value > 0 ? root : -root;
        }
        if (abs >= 256) {
            if (abs >= 4096) {
                if (abs >= 16384) {
                    estimate = (colorTable[abs >> 8] >> 0) + 1;
                } else {
                    estimate = (colorTable[abs >> 6] >> 1) + 1;
                }
            } else if (abs >= 1024) {
                estimate = (colorTable[abs >> 4] >> 2) + 1;
            } else {
                estimate = (colorTable[abs >> 2] >> 3) + 1;
            }

            if (estimate * estimate > abs) {
                estimate--;
            }

            estimate <<= 7;
            return value > 0 ? estimate : -estimate;
        }
        estimate = (colorTable[abs] >> 4) << 7;
        return value > 0 ? estimate : -estimate;
    }

    /**
     * Angles are 256 steps per turn; only the low 8 bits count, so negative angles wrap.
     */
    public static int sinIndex(int angle) {
        angle &= 255;
        if (angle < 64) return sineTable[angle];
        // Reads index 64, so the table needs at least 65 entries for the quarter wave.
        if (angle < 128) return sineTable[128 - angle];
        if (angle < 192) return -sineTable[angle - 128];
        return -sineTable[256 - angle];
    }

    public static int cosIndex(int angle) {
        angle &= 255;
        if (angle < 64) return sineTable[64 - angle];
        if (angle < 128) return -sineTable[angle - 64];
        if (angle < 192) return -sineTable[192 - angle];
        return sineTable[angle - 192];
    }

    public static int cosFine(int angle) {
        // 1048576 is a quarter turn in fine units (64 << 14).
        return sinFine(1048576 - angle);
    }

    /**
     * Fine angles carry 14 fraction bits per table step (4194304 per turn) and interpolate
     * linearly between cosIndex entries. index + 1 = 256 wraps to 0 inside cosIndex.
     */
    public static int sinFine(int angle) {
        int fraction = angle & 16383;
        int index = angle >> 14 & 255;
        int base = cosIndex(index);
        return base + (int)((long)fraction * (long)(cosIndex(index + 1) - base) >> 14);
    }

    /**
     * Each table is built only once. Resource 136 is read while it is still marked from the first
     * block, and both are unmarked only after the second table is built.
     */
    public static void loadTables() {
        if (sineTable == null) {
            markUsed(135);
            markUsed(136);
            loadResources(-1);
            byte[] data = getByteArray(135);
            int count = data.length >> 2;
            sineTable = new int[count];

            // Entries are 4-byte big-endian ints; trailing bytes beyond a multiple of 4 are
            // ignored.
            for (int offset = 0, k = 0; k < count; k++) {
                sineTable[k] = readIntBE(data, offset);
                offset += 4;
            }
        }

        if (colorTable == null) {
            byte[] data = getByteArray(136);
            int count = data.length >> 2;
            colorTable = new int[count];

            for (int offset = 0, k = 0; k < count; k++) {
                colorTable[k] = readIntBE(data, offset);
                offset += 4;
            }

            markUnused(136);
            markUnused(135);
        }
    }

    /**
     * Input is a 14-bit fixed tangent; output is 0..255 in 256ths of a turn. For |tan| > 1 it uses
     * the complement of atan(1/tan), since the polynomial is only fitted for |x| <= 1.
     */
    public static int arcTan(int tan) {
        if (tan > 16384) {
            // 4398046511104 is 2^42, so 2^42 / tan >> 14 is 1/tan in 14-bit fixed point.
            return 64 - arcTan((int)(4398046511104L / (long)tan >> 14));
        }
        if (tan < -16384) {
            return 192 - arcTan((int)(4398046511104L / (long)tan >> 14));
        }
        int scaled = tan << 2;
        long x = (long)scaled;
        long xSquared = x * x >> 16;
        // Polynomial approximation of the arc tangent
        long term1 = ((1365L * xSquared >> 16) - 5579L) * xSquared >> 16;
        long term2 = (((term1 + 11805L) * xSquared >> 16) - 21646L) * xSquared >> 16;
        long result = (term2 + 65527L) * x >> 16;
        // The result is radians in 16.16; 411775 is about 2π * 65536, so this converts to 256ths
        // of a turn. Example: tan 16384 gives about 51472 (π/4), and 51472 * 256 / 411775 = 32.
        return (int)((result << 8) / 411775L & 255L);
    }

    /**
     * atan2 in 256ths of a turn; with x == 0 even y == 0 returns 64. y << 28 / x >> 14 is y/x in
     * 14-bit fixed point.
     */
    public static int angleOf(int y, int x) {
        if (x == 0) {
            if (y < 0) return 192;
            return 64;
        }
        if (x < 0) return 128 - arcTan((int)(((long)y << 28) / -x >> 14)) & 255;
        return arcTan((int)(((long)y << 28) / x >> 14)) & 255;
    }

    private boolean hasRecord(int recordId) {
        boolean found = false;
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("GLPool2DSaveBeta", false);
            byte[] record = readRecord(recordId);
            // A first byte of -1 counts as no record; any exception also leaves found false.
            if (record != null && record[0] != -1) {
                found = true;
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return found;
    }

    /**
     * Pads the store with empty records until it holds recordId + 1 of them, so setRecord has a
     * target. Any failure, including an Error, returns false.
     */
    private static boolean writeRecord(int recordId, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("GLPool2DSaveBeta", true);

            while (store.getNumRecords() < recordId + 1) {
                store.addRecord(null, 0, 0);
            }

            store.setRecord(recordId, data, 0, length);
            store.closeRecordStore();
            store = null;
        } catch (Throwable ignored) {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Throwable closing) {
            }
            return false;
        }
        return true;
    }

    private static byte[] readRecord(int recordId) {
        byte[] record = null;
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("GLPool2DSaveBeta", false);
            // An id beyond the record count yields null instead of throwing.
            if(recordId <= store.getNumRecords()-1){
                record = store.getRecord(recordId);
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception ignored) {
        }
        return record;
    }

    public static int[] makeVector(int x, int y) {
        return new int[] { x, y };
    }

    public static int[] cloneVector(int[] v) {
        return new int[] { v[0], v[1] };
    }

    public static void copyVector(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }

    public static void assignVector(int[] target, int x, int y) {
        target[0] = x;
        target[1] = y;
    }

    /**
     * Axis-aligned vectors skip isqrt. Example: (16384, 16384) gives isqrt(32768), about 23168
     * (1.414).
     */
    public static int vectorLength(int[] v) {
        if (v[0] == 0) {
            return Math.abs(v[1]);
        } else if (v[1] == 0) {
            return Math.abs(v[0]);
        } else {
            return GameResources.isqrt((int)((long)v[0] * (long)v[0] >> 14) + (int)((long)v[1] * (long)v[1] >> 14));
        }
    }

    public static int vectorLengthSq(int[] v) {
        return (int)((long)v[0] * (long)v[0] >> 14) + (int)((long)v[1] * (long)v[1] >> 14);
    }

    /**
     * A zero vector stays zero instead of dividing by zero.
     */
    public static void normalizeVector(int[] v) {
        int length = vectorLength(v);
        if (length != 0) {
            v[0] = (int)(((long)v[0] << 28) / (long)length >> 14);
            v[1] = (int)(((long)v[1] << 28) / (long)length >> 14);
        } else {
            v[0] = 0;
            v[1] = 0;
        }
    }

    public static void addVector(int[] target, int[] other) {
        target[0] += other[0];
        target[1] += other[1];
    }

    public static void subtractVector(int[] target, int[] other) {
        target[0] -= other[0];
        target[1] -= other[1];
    }

    public static void scaleVector(int[] v, int factor) {
        v[0] = (int)((long)v[0] * (long)factor >> 14);
        v[1] = (int)((long)v[1] * (long)factor >> 14);
    }

    /**
     * A zero divisor throws ArithmeticException.
     */
    public static void divideVector(int[] v, int divisor) {
        v[0] = (int)(((long)v[0] << 28) / (long)divisor >> 14);
        v[1] = (int)(((long)v[1] << 28) / (long)divisor >> 14);
    }

    public static int dotProduct(int[] first, int[] second) {
        return (int)((long)first[0] * (long)second[0] >> 14) + (int)((long)first[1] * (long)second[1] >> 14);
    }

    public static void perpendicular(int[] v) {
        int x = v[0];
        v[0] = -v[1];
        v[1] = x;
    }

    /**
     * sinFine reads through cosIndex, so here 'sin' follows cosIndex and 'cos' follows sinIndex.
     */
    public static void rotateVector(int[] v, int angle) {
        int sin = sinFine(angle);
        int cos = cosFine(angle);
        int x = v[0];
        v[0] = (int)((long)x * (long)sin >> 14) - (int)((long)v[1] * (long)cos >> 14);
        v[1] = (int)((long)x * (long)cos >> 14) + (int)((long)v[1] * (long)sin >> 14);
    }

    /**
     * Reads at the current cursor and then sets cursor to 0, which restarts any parseActorEntry
     * sequence in progress.
     */
    public static int readByte(int resourceId) {
        byte[] data = getByteArray(resourceId);
        int value = data[GameResources.cursor++] & 255;
        data = null;
        GameResources.cursor = 0;
        return value;
    }

    /**
     * Level layout: a count byte N, then seven columns of N bytes: extra length, mode nibbles,
     * type, x low, x high, y low, y high. The extra bytes of all entries follow. Call with index
     * 0, 1, ... in order; it returns the next index, or -1 after the last entry with cursor reset
     * to 0.
     */
    public static int parseActorEntry(int resourceId, int index) {
        byte[] data = getByteArray(resourceId);
        byte[] extra = null;
        int defaultId = -1;
        int defaultOffset = 0;
        // A cursor of 0 marks the first entry, so the header is read only then.
        if (GameResources.cursor == 0) {
            GameResources.entryCount = data[GameResources.cursor++] & 255;
            GameResources.extraCursor = GameResources.cursor + GameResources.entryCount * 7;
        }

        int entry = index;
        if (entry < GameResources.entryCount) {
            // cursor has moved past the count byte, so cursor + N * k addresses column k of the
            // current entry.
            int lowNibble = data[GameResources.cursor + GameResources.entryCount * 1] & 15;
            int highNibble = (data[GameResources.cursor + GameResources.entryCount * 1] & 240) >> 4;
            byte type = data[GameResources.cursor + GameResources.entryCount * 2];
            int x = data[GameResources.cursor + GameResources.entryCount * 3] & 255
                        | (data[GameResources.cursor + GameResources.entryCount * 4] & 255) << 8;
            int y = data[GameResources.cursor + GameResources.entryCount * 5] & 255
                        | (data[GameResources.cursor + GameResources.entryCount * 6] & 255) << 8;
            int extraLength = data[GameResources.cursor + GameResources.entryCount * 0] & 255;
            if (extraLength > 0) {
                extra = new byte[extraLength];

                for (int k = 0; k < extraLength; k++) {
                    extra[k] = data[GameResources.extraCursor++];
                }
            }

            // Advancing one byte moves every column to the next entry; extra bytes advance
            // separately through extraCursor.
            GameResources.cursor++;
            GameResources.parsedActor = null;
            if (type != 25 && type != 26) {
                // Look up the 9-byte actor record for this type
                int recordOffset = 9 * type;
                // Each 9-byte record holds a big-endian int at 0, another at 4 and a byte at 8.
                int recordSecond = readIntBE(saveData, recordOffset + 4);
                int recordFirst = readIntBE(saveData, recordOffset + 0);
                byte recordLast = saveData[recordOffset + 8];
                GameResources.parsedActor = new Actor(recordFirst, recordSecond, defaultId, defaultOffset, false, recordLast);
                parsedActor.set(type, x, y, -99, lowNibble, -99, 1, 0, true);
            }

            GameResources.parsedUnit = null;
            if (type >= 0 && type <= 15) {
                parsedUnit = new Unit(1, null);
                // World coordinates are 14-bit fixed point with y negated.
                parsedUnit.setPosition(x << 14, -y << 14);
                assignVector(parsedUnit.lastPos, x << 14, -y << 14);
                ballsByNumber[type] = parsedUnit;
                savedItems[entry] = new Unit(ballsByNumber[entry]);
            } else {
                if (type == 25) {
                    // Type 25 needs at least 3 extra bytes, and the piece index must be below 6.
                    // These units are not linked into the unit list.
                    byte offsetX = extra[0];
                    byte offsetY = extra[1];
                    byte pieceIndex = extra[2];
                    GameResources.parsedUnit = new Unit(2, null);
                    parsedUnit.setPosition(x << 14, -y << 14);
                    parsedUnit.angle = cameraAngles[pieceIndex];
                    assignVector(parsedUnit.lastPos, x + offsetX << 14, -(y + offsetY) << 14);
                    pocketUnits[pieceIndex] = parsedUnit;
                    entry++;
                    if (entry >= GameResources.entryCount) {
                        entry = -1;
                        GameResources.cursor = 0;
                    }

                    return entry;
                }

                if (type == 26) {
                    // Wall point: joins the previous point into a segment
                    if (previousWallPoint != null) {
                        GameResources.parsedUnit = new Unit(8, null);
                        copyVector(parsedUnit.lastPos, previousWallPoint);
                        assignVector(parsedUnit.endPoint, x << 14, -y << 14);
                        // segmentCount grows only when a segment is made, so segments 0, 4, 8,
                        // ... fill slots from 18 and the rest fill from 0.
                        if (segmentCount++ % 4 == 0) {
                            Unit.segments[18 + upperSegmentSlot++] = parsedUnit;
                        } else {
                            Unit.segments[lowerSegmentSlot++] = parsedUnit;
                        }

                        copyVector(parsedUnit.direction, parsedUnit.endPoint);
                        subtractVector(parsedUnit.direction, previousWallPoint);
                        normalizeVector(parsedUnit.direction);
                        copyVector(parsedUnit.normal, parsedUnit.direction);
                        // The normal is the unit direction turned to (-dy, dx).
                        perpendicular(parsedUnit.normal);
                    }

                    // Type 26 needs at least one extra byte; bit 2 suppresses the corner unit and
                    // bit 1 ends the chain.
                    if ((extra[0] & 2) == 0) {
                        GameResources.parsedUnit = new Unit(16, null);
                        parsedUnit.setPosition(x << 14, -y << 14);
                        Unit.corners[cornerCount++] = parsedUnit;
                    }

                    if ((extra[0] & 1) != 0) {
                        previousWallPoint = null;
                    } else {
                        previousWallPoint = makeVector(x << 14, -y << 14);
                    }

                    parsedUnit.number = type;
                    entry++;
                    if (entry >= entryCount) {
                        entry = -1;
                        GameResources.cursor = 0;
                    }

                    return entry;
                }

                // other types are skipped, not linked
                entry++;
                if (entry >= entryCount) {
                    entry = -1;
                    GameResources.cursor = 0;
                }

                return entry;
            }

            parsedUnit.sprite = GameResources.parsedActor;
            parsedUnit.number = type;
            // Appends to the singly linked list from firstBall to lastBall, keeping parse
            // order.
            if (lastBall == null) {
                firstBall = GameResources.parsedUnit;
                lastBall = firstBall;
                GameResources.parsedUnit.next = null;
            } else {
                lastBall.next = GameResources.parsedUnit;
                GameResources.parsedUnit.next = null;
                lastBall = parsedUnit;
            }

            switch (type) {
            case 0:
                cueBall = GameResources.parsedUnit;
                break;
            case 8:
                eightBall = GameResources.parsedUnit;
            }
        }

        data = null;
        // Returns the next index; entries of types outside 0..15, 25 and 26 are not linked.
        entry++;
        if (entry >= GameResources.entryCount) {
            entry = -1;
            GameResources.cursor = 0;
        }

        return entry;
    }

    public static void restoreLevel(int resourceId) {
        byte[] data = null;
        // Every unit is first hidden and deactivated, so units absent from the data stay off; each
        // linked unit needs a non-null actor.
        for (Unit unit = firstBall; unit != null; unit = unit.next) {
            unit.hidden = true;
            unit.removed = true;
            unit.sprite.removeFromList();
        }

        int offset = 0;
        markUsed(resourceId);
        loadResources(-1);
        data = getByteArray(resourceId);
        int count = data[offset++] & 255;
        int extraOffset = offset + count * 7;
        int entry = 0;

        while (entry < count) {
            byte mode = data[offset + count * 1];
            byte type = data[offset + count * 2];
            int x = data[offset + count * 3] & 255 | (data[offset + count * 4] & 255) << 8;
            int y = data[offset + count * 5] & 255 | (data[offset + count * 6] & 255) << 8;
            offset++;
            Unit unit = firstBall;

            // Takes the first linked unit of that type, so each type in the data must already be
            // in the list.
            while (unit.number != type) {
                unit = unit.next;
            }

            unit.removed = false;
            unit.owner = null;
            unit.state = 3;
            if (type != 25 && type != 26) {
                unit.sprite.animIndex = mode;
                unit.sprite.x = x;
                unit.sprite.y = y;
                unit.sprite.frame = 0;
                unit.sprite.frameTimer = 0;
                unit.sprite.pendingAnim = -1;
            }

            if (type >= 0 && type <= 15) {
                unit.setPosition(x << 14, -y << 14);
                assignVector(unit.lastPos, x << 14, -y << 14);
                unit.hidden = false;
            }

            unit.update();
            entry++;
        }

        data = null;
    }

    public static boolean isTargetable(Unit unit) {
        return unit.kind == 1 && !unit.hidden && unit != cueBall;
    }

    public static boolean checkBallsOffTable() {
        boolean changed = false;

        for (int i = 15; i >= 0; i--) {
            if ((respotMask >> i & 1) == 0 && ballsByNumber[i].owner == null) {
                Unit unit = ballsByNumber[i];
                // Positions are 14-bit fixed: 69632 is 4.25 units and the limits are 19..129 in x
                // and 16..242 in -y, so a unit counts only once fully outside.
                if (unit.posX + 69632 < 311296 || unit.posX - 69632 > 2113536 || -unit.posY + 69632 < 262144 || -unit.posY - 69632 > 3964928) {
                    if (i == 0) {
                        ballInHand = true;
                        cueBallReady = false;
                        // Index 0 is visited last, so this false also overrides changes found for
                        // units 15..1 in this call.
                        if ((flags & 4096) != 0) {
                            changed = false;
                            continue;
                        }
                    }

                    respotMask |= 1 << i;
                    freeView = true;
                    changed = true;
                }
            }
        }

        return changed;
    }




	/**
	 * Processes the state flags collected in {@code flags} for the current frame.
	 */
	public static void updateFrame() {
		// slot holds the slot active when the frame began, so foulStreaks uses it even if
		// currentPlayer changes later in this call.
		int slot = currentPlayer;

		// The timer drops every frame. The 0x0002 branch below advances the slot only once it
		// reaches 0 or less, then rearms it to 1 or 2.
		delayTimer--;

		if ((flags & 0x0001) == 0 && dragging && checkBallsOffTable()) {
			// 0x4202 is 0x4000 | 0x0200 | 0x0002. In mode 2 the hold counter below counts this
			// same frame, and the slot advances later in this call.
			flags |= 0x4202;
			messageId = 6422584;
		}

		// Counts consecutive frames with flag 0x4000 in mode 2
		if ((flags & 0x4000) != 0 && mode == 2) {
			ballInHand = true;
			cueBallReady = false;
			foulStreaks[slot]++;
			if (foulStreaks[slot] == 3) {
				messageId = 6422585;
				messageIdAlt = 6422591;
				// These bits are consumed later in this same call: 0x0008 by the side block below,
				// and 0x0200/0x0400 by the message queue at the end. This block must stay above
				// both.
				flags |= 0x0008 | 0x0200 | 0x0400;
			} else if ((flags & 0x0040) == 0) {
				messageId = 6422584;
				flags |= 0x0200;
			}
		} else {
			foulStreaks[slot] = 0;
		}

		if ((flags & 0x10000) != 0) {
			canRetry = false;
		}

		if ((flags & 0x0008) != 0) {
			int i = 1;
			if (gameMode == 5 || gameMode == 4) {
				i = 2;
			}
			if ((flags & 0x0002) != 0) {
				setPortraitAnims(i, 2);
			} else {
				setPortraitAnims(2, i);
			}
			matchResult = 1;
			if (gameMode == 1)
				showHints = false;
			if (gameMode == 1 && profileRecords[profile][3] < minBet && currentPlayer != 0)
				showHints = true;
		}
		if ((flags & 0x0010) != 0) {
			int i = 2;
			if (gameMode == 5 || gameMode == 4) {
				i = 1;
			}
			setPortraitAnims(1, i);
			matchResult = 2;
			if (gameMode == 1)
				showHints = false;
			if (gameMode == 1 && profileRecords[profile][3] < minBet && currentPlayer == 0) {
				showHints = true;
			}
		}
		if ((flags & 0x0020) != 0) {
			matchResult = 3;
		}

		// Reload the board and restore the active sprite's position
		if ((flags & 0x0001) != 0 || (!allowInput && (flags & 0x10000) != 0)) {
			allowInput = false;
			if (mode == 1)
				placementRestricted = true;
			ballInHand = true;
			cueBallReady = false;
			placingCueBall = true;
			// The position is captured before the board reload and reapplied after it.
			int[] restoreXY = new int[2];
			restoreXY[0] = cueBall.posX;
			restoreXY[1] = cueBall.posY;

			if (mode == 0) {
				applyLoadedFrames();
				restoreLevel(EIGHT_BALL_RACK_ID);
			} else if (mode == 1) {
				applyLoadedFrames();
				restoreLevel(EIGHT_BALL_RACK_ID);
				applyDefaultFrames();
			} else if (mode == 2) {
				restoreLevel(NINE_BALL_RACK_ID);
			}
			jitterParticles();
			updateFrames();
			showTableSprites();
			cueBall.setPosition(restoreXY[0], restoreXY[1]);
			cueBall.sprite.removeFromList();
		}

		if ((flags & 0x0040) != 0 || (flags & 0x4000) != 0) {
			if (mode == 1)
				placementRestricted = true;
			ballInHand = true;
			cueBallReady = false;
			if ((flags & 0x1000) != 0)
				specialEvent = true;
			if ((flags & 0x0040) != 0 && (flags & 0x10000) == 0) {
				specialEvent = true;
				showingCelebration = true;
				resultCode = 5;
				celebrationAnim = 0;
				celebrationLooping = false;
			}
		}

		if ((flags & 0x0080) != 0) {
			int first, second;
			if ((flags & 0x0100) != 0) {
				first = 1 - currentPlayer;
				second = currentPlayer;
			} else {
				first = currentPlayer;
				second = 1 - currentPlayer;
			}
			assignGroups(first, second);
		}

		if (dragging && allowInput && (mode == 0 || mode == 1)) {
			int i = 1, j = 1;
			for (Unit unit = firstBall; unit != null; unit = unit.next) {
				if (unit.kind == 1 && !unit.removed) {
					// playerBallMasks holds four ints per side, at index (side << 2) + k, and side is
					// currentPlayer or 1 - currentPlayer. Only k = 0 and 1 are used here.
					if ((playerBallMasks[(currentPlayer << 2) + 0] & (1 << unit.number)) != 0)
						i = 0;
					if ((playerBallMasks[((1 - currentPlayer) << 2) + 0] & (1 << unit.number)) != 0)
						j = 0;
				}
			}
			if (i != 0 && (flags & 0x0008) == 0 && (flags & 0x0010) == 0) {
				eightBallNoticePending[currentPlayer] = true;
				// 0x100 is 1 << 8, the same bit form as 1 << direction below, matching the level 8
				// set on the scroll bar.
				playerBallMasks[(currentPlayer << 2) + 1] = 0x100;
				playerBallMasks[(currentPlayer << 2) + 0] = 0x100;
				targetBallBadges[currentPlayer].frame = 8;
			}
			if (j != 0 && (flags & 0x0010) == 0 && (flags & 0x0008) == 0) {
				eightBallNoticePending[1 - currentPlayer] = true;
				playerBallMasks[((1 - currentPlayer) << 2) + 1] = 0x100;
				playerBallMasks[((1 - currentPlayer) << 2) + 0] = 0x100;
				targetBallBadges[1 - currentPlayer].frame = 8;
			}
		}

		if ((flags & 0x0002) != 0) {
			shotStreak = 0;
			if (delayTimer <= 0) {
				powerMeters[currentPlayer].removeFromList();
				nextSide();
				powerMeters[currentPlayer].insertIntoList();
				if (mode == 1 && dragging && (flags & 0x40000) != 0)
					delayTimer = 2;
				else
					delayTimer = 1;
			}
		} else {
			shotStreak++;
			activeSide = currentPlayer;
			if (delayTimer <= 0) {
				delayTimer = 1;
			}
		}

		// dragging is read earlier in this method, so those reads see the value decided on the
		// previous frame.
		if ((flags & 0x0800) != 0)
			dragging = false;
		else
			dragging = true;

		if ((flags & 0x20000) != 0 && mode == 2) {
			bonusTriggered = true;
			byte previousTarget = targetBall;
			targetBall = findLowestBall();
			targetBallBadges[currentPlayer].frame = (short) targetBall;
			targetBallBadges[1 - currentPlayer].frame = (short) targetBall;

			if (allowInput) {
				// Masks are rewritten only when the lowest level changed or is 1. previousTarget keeps
				// the previous targetBall for this check.
				if (previousTarget != targetBall || targetBall == 1) {
					targetBallBadges[0].persistent = false;
					targetBallBadges[currentPlayer].insertIntoList();
					targetBallBadges[1 - currentPlayer].insertIntoList();
					targetBallBadges[currentPlayer].drawn = true;
					targetBallBadges[1 - currentPlayer].drawn = true;
					playerBallMasks[(currentPlayer << 2) + 1] = 1 << targetBall;
					playerBallMasks[((1 - currentPlayer) << 2) + 1] = 1 << targetBall;
				}
			} else {
				if (previousTarget != targetBall || targetBall == 1) {
					playerBallMasks[(currentPlayer << 2) + 1] = 1 << targetBall;
					playerBallMasks[((1 - currentPlayer) << 2) + 1] = 1 << targetBall;
				}
			}
		}

		// Bonus evaluation: fills menuLabels and picks resultCode from the bonus total
		if (aiLevels[slot] == -1 && (mode == 2 || (flags & 0x2000) != 0) && (flags & 0x0002) == 0
				&& potCount > 0 && allowInput && (flags & 0x0010) == 0 && gameType != 3 && gameType != 56
				&& gameType != 5) {
			int totalBonuses = 0;
			resultCode = -1;
			int index = 0;
			// Integer halving, so 7 becomes 3 and 1 becomes 0. Worked example: potCount 6 gives
			// 3 and adds 2 bonuses. shotStreak 3 adds 2 more, and bankShot adds 1. The total of 5
			// maps to resultCode 3.
			potCount = potCount / 2;
			System.out.println("N\u00BA:" + potCount + ", B:" + bankShot);
			if (potCount > 1) {
				shotBonusTally[0][3] += potCount - 1;
				shotBonusTally[1][3] += (potCount - 1) * 500;
				totalBonuses += (potCount - 1);
				menuLabels[index++] = getString(6684705) + " X" + potCount;
				showingCelebration = true;
			}
			if (shotStreak > 1) {
				if (shotStreak == 2) {
					shotBonusTally[0][2] += 2;
					shotBonusTally[1][2] += 200;
				} else {
					shotBonusTally[0][2]++;
					shotBonusTally[1][2] += 100;
				}
				totalBonuses += (shotStreak - 1);
				// At most four labels are filled, which fits the five-entry array.
				menuLabels[index++] = getString(6684704) + " x" + shotStreak;
				showingCelebration = true;
			}
			if (bankShot) {
				shotBonusTally[0][0]++;
				shotBonusTally[1][0] += 100;
				totalBonuses += 1;
				menuLabels[index++] = getString(6684702) + "!";
				showingCelebration = true;
			}
			if (hintMode) {
				shotBonusTally[0][1]++;
				shotBonusTally[1][1] += 200;
				totalBonuses += 2;
				menuLabels[index++] = getString(6684703) + "!";
				showingCelebration = true;
			}
			// Totals 1 to 3 map to codes 0 to 2, and 4 or more maps to 3. A total of 0 leaves
			// resultCode at -1.
			switch (totalBonuses) {
				case 0:
					break;
				case 1:
					resultCode = 0;
					break;
				case 2:
					resultCode = 1;
					break;
				case 3:
					resultCode = 2;
					break;
				default:
					resultCode = 3;
					break;
			}
			if (resultCode != -1) {
				showingCelebration = true;
				celebrationAnim = 0;
				celebrationLooping = false;
			}
		}

		resetCollisionFlags();

		if ((flags & 0x8000) != 0 || (flags & 0x0001) != 0 || (false == allowInput && (flags & 0x40000) != 0)) {
			if (mode != 2) {
				allowInput = false;
			} else {
				allowInput = true;
				placementRestricted = false;
			}
			if (mode == 1)
				placementRestricted = true;
			ballInHand = true;
			cueBallReady = false;
		} else {
			// These flags fire only on the frame input switches from off to on.
			if (!allowInput && dragging && mode == 2) {
				pushPrompt = true;
			}
			if (!allowInput && dragging && mode == 1) {
				foulPrompt = true;
			}
			allowInput = true;
			if (mode == 0 || mode == 2) {
				placementRestricted = false;
			}
			if (pushOut && mode == 2) {
				pushOut = false;
				pushPrompt = false;
				if ((flags & 0x0040) != 0) {
					cleanPushOut = false;
				} else {
					cleanPushOut = true;
				}
			}
		}

		// Messages are queued last so that every block above can still set 0x0200 or 0x0400 for
		// this frame.
		if ((flags & 0x0200) != 0)
			say(messageId, 0);
		if ((flags & 0x0400) != 0)
			say(messageIdAlt, 0);
	}

	public static boolean isCountChallenge() {
		// Covers challenges 10 to 14 inclusive.
		return challengeIndex == CHALLENGE_ANY_3 || challengeIndex == CHALLENGE_ANY_5 || challengeIndex == CHALLENGE_ANY_10
				|| challengeIndex == CHALLENGE_BALLS_9_TO_13 || challengeIndex == CHALLENGE_BALLS_1_TO_8;
	}

	/** Configures the challenge-specific rules for challengeIndex */
	public static void configureChallenge() {
		// -1 sets every bit, so modes without a case allow all cells and keep challengeGoal 1.
		levelCellMask = -1;
		contactBallMask = -1;
		challengeGoal = 1;
		switch (challengeIndex) {
			case 0:
			case 1:
			case 2:
				levelCellMask = 0xC;
				break;
			case 3:
				levelCellMask = 2;
				contactBallMask = 7;
				break;
			case 4:
				levelCellMask = 16;
				contactBallMask = 17;
				break;
			case 5:
				levelCellMask = 66;
				break;
			case 6:
				levelCellMask = 256;
				break;
			case 7:
				levelCellMask = 48;
				contactBallMask = 49;
				break;
			case 8:
				levelCellMask = 8;
				break;
			case CHALLENGE_ANY_3:
				challengeGoal = 3;
				break;
			case CHALLENGE_ANY_5:
				challengeGoal = 5;
				break;
			case CHALLENGE_ANY_10:
				challengeGoal = 10;
				break;
			case CHALLENGE_BALLS_9_TO_13:
				challengeGoal = 5;
				levelCellMask = 0x3E00;
				break;
			case CHALLENGE_BALLS_1_TO_8:
				challengeGoal = 8;
				levelCellMask = 0x1FE;
				break;
			default:
				break;
		}
		// Only slot 0's second mask entry is seeded; slot 1's stays as it was.
		playerBallMasks[1] = levelCellMask;
	}

	public static int countBreakBalls() {
		int n = 0;
		// The loop runs 17 times so that bit 16 of cushionBallMask is counted outside mode 1. The i <
		// 16 guard keeps ballsByNumber, which has 16 entries, in range. The result is 0 to 17.
		for (int i = 0; i <= 16; i++) {
			if (((cushionBallMask >> i) & 1) != 0 && mode != 1) {
				n++;
			} else {
				if (i < 16 && mode == 1 && ballsByNumber[i].posY <= pocketUnits[2].posY) {
					n++;
				}
			}
		}
		return n;
	}

	public void startRound() {
		// 0x0001 makes the next updateFrame reload the board. Outside mode 1, 0x0002 also advances
		// the slot.
		flags |= 0x0001;
		flags |= 0x0200;
		messageId = 6422583;
		if (mode != 1) {
			flags |= 0x0400;
			messageIdAlt = 6422590;
			flags |= 0x0002;
		}
		applyAction(-1);
	}

	public static void handleRetry() {
		if (mode == 1 && canRetry) {
			// A timer of 2 drops to 1 here, so the decrement at the start of updateFrame reaches 0
			// and the slot advances on the next frame.
			if (delayTimer == 2)
				delayTimer--;
			// 0x50242 sets 0x40000, 0x10000, 0x0200, 0x0040 and 0x0002. Because 0x10000 makes
			// updateFrame clear canRetry, a retry is accepted once until canRetry is set again.
			flags |= 0x50242;
			messageId = 6422584;
		}
	}

    /**
     * Canvas keeping the shared game state in static fields; runRefereeState runs the referee's
     * rule states over them.
     */


    // phase 1 handles an update of the given state, phase 0 its entry
    public void runRefereeState(int stateId, int phase, boolean flag) {
        // In most states an update first checks currentPair == null. That check ends the state with
        // setState(-1) after recording the outcome in flags and messageId. Otherwise the state
        // reacts to collisionTypeB and collisionIdA and may move on. collisionTypeB 1, 2, 128 and 256 are
        // compared exactly, and the 0x78 test (8|16|32|64) matches a separate group, so the two
        // kinds of branch never overlap.
        switch (stateId) {
            case 0:
                // Routes by gameType. gameType 5, and 4 with a mode outside 0 to 2, fall
                // through to the challengeIndex test. Unlisted gameType values stay in state 0.
                if (phase == 1) {
                    switch (gameType) {
                        case 3:
                            setState(22);
                            return;
                        case 4:
                            switch (mode) {
                                case 0:
                                    // Modes 0 and 1 route identically: state 1 without
                                    // allowInput, else state 6 when hasTarget is set, else
                                    // state 11.
                                    if (!allowInput) {
                                        setState(1);
                                        return;
                                    }
                                    if (hasTarget) {
                                        setState(6);
                                        return;
                                    }
                                    setState(11);
                                    return;
                                case 1:
                                    if (!allowInput) {
                                        setState(1);
                                        return;
                                    }
                                    if (hasTarget) {
                                        setState(6);
                                        return;
                                    }
                                    setState(11);
                                    return;
                                case 2:
                                    setState(23);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            break;
                        case 56:
                            setState(21);
                            return;
                        default:
                            return;
                    }
                    // gameMode 9 uses state 19; all other game modes use state 18.
                    if (challengeIndex == 9) {
                        setState(19);
                        return;
                    }
                    setState(18);
                    return;
                }
                if (phase == 0) {
                    // the judging reads the shot's collision log from its start
                    collisionIndex = 0;
                    flags = 0;
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    if (mode == 1 && canRetry) {
                        if (delayTimer == 2) {
                            // delayTimer only steps from 2 to 1 in this method and is never taken
                            // below 1. Several end paths test for exactly 1.
                            delayTimer--;
                        }
                        flags |= 0x50602;
                        messageId = 6422584;
                        messageIdAlt = 6422588;
                    }
                    if (currentPair == null) {
                        // Mode 1 needs at least 2 active slots and other modes at least 4. With
                        // fewer, the end carries a message plus flag 1 when contactSeen, or 0x8000
                        // when not.
                        int count = countBreakBalls();
                        if (mode == 1) {
                            if (count < 2) {
                                if (contactSeen) {
                                    flags |= 1;
                                } else {
                                    flags |= 0x8000;
                                }
                                flags |= 0x40600;
                                messageId = 6422582;
                                messageIdAlt = 6422588;
                                if (delayTimer == 2) {
                                    delayTimer--;
                                }
                            }
                        } else if (count < 4) {
                            if (contactSeen) {
                                flags |= 1;
                            } else {
                                flags |= 0x8000;
                            }
                            flags |= 0x600;
                            messageId = 6422582;
                            messageIdAlt = 6422588;
                        }
                        // 2 is added on every end of state 1, whatever the slot count.
                        flags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        if (mode == 1) {
                            // In mode 1 the bits count how many such cushion contacts arrived rather than
                            // which balls: three of them turn 0 into 0b111 (7). Other modes set the
                            // bit of collisionIdA.
                            cushionBallMask <<= 1;
                            cushionBallMask |= 1;
                        } else {
                            cushionBallMask |= 1 << collisionIdA;
                        }
                    }
                    if (collisionTypeB == 2) {
                        // A potted cue ball goes to state 3, ball 8 starts a round outside mode 2, and any
                        // other potted ball goes to state 2.
                        if (collisionIdA == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(3);
                            return;
                        }
                        if (mode != 2 && collisionIdA == 8) {
                            startRound();
                            return;
                        }
                        // Sets bits 0 to 19 at once, so cushionBallMask is non-zero after any confirmed
                        // pot of a ball other than 0 and 8.
                        cushionBallMask |= 0xfffff;
                        setState(2);
                        return;
                    }
                    if (collisionTypeB == 128) {
                        if (delayTimer == 2) {
                            delayTimer--;
                        }
                        setState(4);
                        return;
                    }
                    if (collisionTypeB == 1) {
                        if (mode == 2) {
                            if (!contactSeen) {
                                contactSeen = true;
                                // cursorX falls back to collisionIdB for the cue ball. badFirstHit
                                // records whether it matches targetBall.
                                cursorX = collisionIdA;
                                if (cursorX == 0) {
                                    cursorX = collisionIdB;
                                }
                                badFirstHit = cursorX == targetBall;
                            }
                        } else {
                            contactSeen = true;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    flags |= 0x2000;
                    contactSeen = false;
                    cushionBallMask = 0;
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    if (currentPair == null) {
                        // Outside mode 1, fewer than 4 slots ends with the message. Otherwise mode
                        // 2 adds 0x20000.
                        if (countBreakBalls() < 4 && mode != 1) {
                            flags |= 0x603;
                            messageId = 6422582;
                            messageIdAlt = 6422588;
                        } else if (mode == 2) {
                            flags |= 0x20000;
                        }
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        if (mode == 1) {
                            cushionBallMask <<= 1;
                            cushionBallMask |= 1;
                        } else {
                            cushionBallMask |= 1 << collisionIdA;
                        }
                    }
                    if (collisionTypeB == 2) {
                        if (collisionIdA == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(3);
                            return;
                        }
                        if (mode != 2 && collisionIdA == 8) {
                            startRound();
                            return;
                        }
                        cushionBallMask |= 0xfffff;
                    }
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    if (currentPair == null) {
                        int count = countBreakBalls();
                        if (mode == 1) {
                            if (count < 2) {
                                flags |= 0x40643;
                                messageId = 6422582;
                                messageIdAlt = 6422588;
                            } else {
                                flags |= 0x42;
                            }
                        } else if (count < 4) {
                            messageId = 6422582;
                            messageIdAlt = 6422588;
                            flags |= 0x643;
                        } else {
                            flags |= 0x42;
                        }
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        if (mode == 1) {
                            cushionBallMask <<= 1;
                            cushionBallMask |= 1;
                        } else {
                            cushionBallMask |= 1 << collisionIdA;
                        }
                    }
                    if (collisionTypeB == 2) {
                        // In state 3 a potted cue ball is ignored and ball 8 starts a round.
                        if (collisionIdA == 8) {
                            startRound();
                            return;
                        }
                        if (collisionIdA != 0) {
                            cushionBallMask |= 0xfffff;
                        }
                    }
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    if (currentPair == null) {
                        flags |= 0x9642;
                        messageId = 6422581;
                        messageIdAlt = 6422587;
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionIdA == 8) {
                        startRound();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    // handleRetry runs on every update, before the end check.
                    handleRetry();
                    if (currentPair == null) {
                        // In mode 1 an existing 0x40000 is widened to 0x44000.
                        if (mode == 1 && (flags & 0x40000) != 0) {
                            flags |= 0x44000;
                        }
                        if (cushionBallMask == 0 && delayTimer == 1) {
                            flags |= 0x44200;
                            messageId = 6422584;
                        }
                        flags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        cushionBallMask |= 1 << collisionIdA;
                    }
                    if (collisionTypeB == 2) {
                        if (collisionIdA == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(8);
                            return;
                        }
                        if (collisionIdA == 8) {
                            flags |= 0x10;
                            setState(-1);
                            return;
                        }
                        if (mode == 0) {
                            // Balls 9 to 15 (mask 0xFE00) add 0x100 in every mode.
                            if ((1 << collisionIdA & 0xfe00) != 0) {
                                flags |= 0x100;
                            }
                        } else if ((1 << collisionIdA & 0xfe00) != 0) {
                            flags |= 0x100;
                        }
                        // 0x80 marks entry into state 7. State 7 clears it again when it leaves on a cue-ball pot
                        // for state 8.
                        flags |= 0x80;
                        setState(7);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionIdA == 0) {
                        if (delayTimer == 2) {
                            delayTimer--;
                        }
                        setState(9);
                        return;
                    }
                    if (collisionTypeB == 1) {
                        // A collision pairing balls 0 and 8, in either order between collisionIdA and
                        // collisionIdB, goes straight to state 7 with badFirstHit set in modes 0
                        // and 1. In mode 2 it only starts contactSeen. Only the first ball contact while not
                        // contactSeen counts.
                        if (collisionIdA == 0 && collisionIdB == 8 || collisionIdA == 8 && collisionIdB == 0) {
                            if (!contactSeen) {
                                contactSeen = true;
                                if (mode == 0 || mode == 1) {
                                    badFirstHit = true;
                                    flags |= 0x4000;
                                    setState(7);
                                    return;
                                }
                            }
                        } else if (!contactSeen) {
                            cushionBallMask = 0;
                            contactSeen = true;
                            cursorX = collisionIdA;
                            if (cursorX == 0) {
                                cursorX = collisionIdB;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    cushionBallMask = 0;
                    flags |= 0x2000;
                    contactSeen = false;
                    // 65278 is 0xFEFE, so word 0 marks balls 1 to 7 and 9 to 15 and leaves bits 0
                    // and 8 clear. With bit 8 clear, ball 8 can end state 15, and in state 17 it
                    // yields 0x10 rather than 8.
                    playerBallMasks[(currentPlayer << 2) + 0] = 65278;
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    handleRetry();
                    if (currentPair == null) {
                        if (badFirstHit && delayTimer == 1) {
                            flags &= ~0x80;
                            flags |= 0x44202;
                            messageId = 6422584;
                        }
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2) {
                        if (collisionIdA == 0) {
                            flags &= ~0x80;
                            flags |= 2;
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(8);
                            return;
                        }
                        if (collisionIdA == 8) {
                            flags |= 0x10;
                            setState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    if (currentPair == null) {
                        flags |= 0x40042;
                        if (mode == 1) {
                            flags &= ~0x10000;
                        }
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionIdA == 8) {
                        // Assigns rather than ORs: every flag gathered so far is dropped and only
                        // 0x10 remains.
                        flags = 16;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    if (currentPair == null) {
                        flags |= 0x41642;
                        messageId = 6422581;
                        messageIdAlt = 6422587;
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionIdA == 8) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (phase == 1) {
                    handleRetry();
                    if (currentPair == null) {
                        if (mode == 1 && (flags & 0x40000) != 0) {
                            flags |= 0x44000;
                        }
                        // Fails with the message when delayTimer is 1 and either no ball contact started
                        // contactSeen or no ball at all was registered in cushionBallMask or pottedMask.
                        if (delayTimer == 1 && (!contactSeen || cushionBallMask == 0 && pottedMask == 0)) {
                            flags |= 0x44200;
                            messageId = 6422584;
                        }
                        flags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        cushionBallMask |= 1 << collisionIdA;
                    }
                    if (collisionTypeB == 2) {
                        // pottedMask collects every ball confirmed with collisionTypeB 2, including 0 and
                        // 8. It is reset only on entry.
                        pottedMask |= 1 << collisionIdA;
                        if (collisionIdA == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(14);
                            return;
                        }
                        if (collisionIdA == 8) {
                            setState(13);
                            return;
                        }
                        // Balls in word 0 set 0x2000 and lead to state 12; any other ball goes to
                        // state 17.
                        if ((playerBallMasks[(currentPlayer << 2) + 0] & 1 << collisionIdA) != 0) {
                            flags |= 0x2000;
                            setState(12);
                            return;
                        }
                        setState(17);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionIdA == 0) {
                        if (delayTimer == 2) {
                            delayTimer--;
                        }
                        setState(15);
                        return;
                    }
                    if (collisionTypeB == 1 && !contactSeen) {
                        cushionBallMask = 0;
                        contactSeen = true;
                        cursorX = collisionIdA;
                        if (cursorX == 0) {
                            cursorX = collisionIdB;
                        }
                        // badFirstHit is true when the chosen cursor ball is missing from word 1.
                        // With delayTimer 1 or mode 0 this queues the failure message immediately,
                        // while the state keeps running.
                        badFirstHit = (playerBallMasks[(currentPlayer << 2) + 1] & 1 << cursorX) == 0;
                        if (badFirstHit && (delayTimer == 1 || mode == 0)) {
                            flags |= 0x44200;
                            messageId = 6422584;
                            flags |= 2;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    cushionBallMask = 0;
                    pottedMask = 0;
                    contactSeen = false;
                    return;
                }
                return;
            case 12:
                if (phase == 1) {
                    handleRetry();
                    if (currentPair == null) {
                        if (badFirstHit) {
                            if (delayTimer == 1) {
                                flags |= 0x44200;
                                messageId = 6422584;
                            }
                            flags |= 2;
                        } else if (canRetry && mode == 1) {
                            flags |= 0x44200;
                            messageId = 6422584;
                        }
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        cushionBallMask |= 1 << collisionIdA;
                    }
                    if (collisionTypeB == 2) {
                        pottedMask |= 1 << collisionIdA;
                        if (collisionIdA == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(14);
                            return;
                        }
                        if (collisionIdA == 8) {
                            flags |= 0x10;
                            setState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 13:
                if (phase == 1) {
                    handleRetry();
                    // badFirstHit ends state 13 with 0x10 on the first update, before currentPair is
                    // looked at.
                    if (badFirstHit) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (currentPair == null) {
                        // Walks the chain linked through resources. Any targetable unit other than
                        // eightBall whose slot bit is set in word 0 ends the state with 0x10
                        // before success flag 8 is considered.
                        for (Unit unit = firstBall; unit != null; unit = unit.next) {
                            if (isTargetable(unit) && unit != eightBall
                                    && (playerBallMasks[(currentPlayer << 2) + 0] & 1 << unit.number) != 0) {
                                flags |= 0x10;
                                setState(-1);
                                return;
                            }
                        }
                        if ((flags & 0x10000) != 0 && mode == 1) {
                            messageId = 0;
                            flags &= ~0x200;
                            flags &= ~2;
                            flags |= 0x10;
                        } else {
                            flags |= 8;
                        }
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionIdA == 0) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    // Entry replaces all flags with 0x2000 (8192) instead of adding to them.
                    flags = 8192;
                    return;
                }
                return;
            case 14:
                if (phase == 1) {
                    handleRetry();
                    if (currentPair == null) {
                        flags |= 0x40042;
                        if (mode == 1) {
                            flags &= ~0x10000;
                        }
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2) {
                        // Clears 0x200, 0x400 and 2, so this end carries 0x10 and none of those
                        // bits.
                        if (collisionIdA == 8) {
                            flags |= 0x10;
                            flags &= ~0x200;
                            flags &= ~0x400;
                            flags &= ~2;
                            setState(-1);
                            return;
                        }
                        if ((playerBallMasks[(currentPlayer << 2) + 0] & 1 << collisionIdA) != 0) {
                            flags |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (phase == 1) {
                    if (currentPair == null) {
                        flags |= 0x41642;
                        messageId = 6422581;
                        messageIdAlt = 6422587;
                        setState(-1);
                        return;
                    }
                    // The mask test comes first, so ball 8 ends state 15 only while bit 8 of word 0
                    // is clear.
                    if (collisionTypeB == 2 && (playerBallMasks[(currentPlayer << 2) + 0] & 1 << collisionIdA) != 0) {
                        flags |= 0x2000;
                    } else if (collisionTypeB == 2 && collisionIdA == 8) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    if (currentPair == null) {
                        flags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        cushionBallMask |= 1 << collisionIdA;
                    }
                    if (collisionTypeB == 2) {
                        if (collisionIdA == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(14);
                            return;
                        }
                        if (collisionIdA == 8) {
                            // Ball 8 ends the state with success flag 8 only if bit 8 is set in
                            // word 0, otherwise with 0x10.
                            if ((playerBallMasks[(currentPlayer << 2) + 0] & 1 << collisionIdA) != 0) {
                                flags |= 8;
                            } else {
                                flags |= 0x10;
                            }
                            setState(-1);
                            return;
                        }
                        // Other balls always set 0x2000 but change state only when they are in word
                        // 0.
                        flags |= 0x2000;
                        if ((playerBallMasks[(currentPlayer << 2) + 0] & 1 << collisionIdA) != 0) {
                            setState(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    if (currentPair == null) {
                        // Each end of state 18 uses up one of the challenge's shots (challengeGoal).
                        // Only the step down to exactly 0 gives the game-mode message. A count
                        // already at 0 goes negative and takes the else branch.
                        challengeGoal--;
                        int idx;
                        // find the first required ball still on the table
                        for (idx = 1; idx < 16 && ((levelCellMask & 1 << idx) == 0 || ballsByNumber[idx].removed); idx++) {}
                        if (idx == 16) {
                            // && binds tighter than ||. Success flag 8 is set for any gameMode
                            // other than 8 and 11. For those two it is set only when pottedInTargetPocket was
                            // hit without pottedInWrongPocket.
                            if (challengeIndex != 8 && challengeIndex != CHALLENGE_ANY_5 || pottedInTargetPocket && !pottedInWrongPocket) {
                                flags |= 8;
                            } else {
                                flags |= 0x200;
                                messageId = 6422577;
                                flags |= 0x10;
                            }
                        } else if (challengeGoal == 0) {
                            flags |= 0x200;
                            switch (challengeIndex) {
                                case 3:
                                    messageId = 6422574;
                                    break;
                                case 4:
                                    messageId = 6422573;
                                    break;
                                case 6:
                                    messageId = 6422572;
                                    break;
                                case 7:
                                    messageId = 6422575;
                                    break;
                                case 8:
                                    messageId = 6422576;
                                    break;
                                default:
                                    messageId = 6422569;
                                    break;
                            }
                            flags |= 0x10;
                        } else {
                            if (challengeIndex == CHALLENGE_ANY_5 && (!pottedInTargetPocket || pottedInWrongPocket)) {
                                flags |= 0x200;
                                if (pottedInWrongPocket) {
                                    messageId = 6422577;
                                } else {
                                    messageId = 6422571;
                                }
                                flags |= 0x10;
                            }
                            keepState = true;
                        }
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && (levelCellMask & 1 << collisionIdA) != 0) {
                        // currentPair is non-null here, so currentPair[0] must be too. The same precedence
                        // applies: gameMode 8 scores pottedInTargetPocket with pocketUnits[2], and gameMode 11
                        // with any piece except pocketUnits[0] and [1]. Every other match sets
                        // pottedInWrongPocket.
                        if (challengeIndex == 8 && currentPair[0].owner == pocketUnits[2]
                                || challengeIndex == CHALLENGE_ANY_5 && currentPair[0].owner != pocketUnits[0] && currentPair[0].owner != pocketUnits[1]) {
                            pottedInTargetPocket = true;
                        } else {
                            pottedInWrongPocket = true;
                        }
                    }
                    // The cue ball ends state 18 with a message chosen by menuSelection when potted, or
                    // with 0x1200 on a kind-128 collision.
                    if (collisionTypeB == 2 && collisionIdA == 0) {
                        flags |= 0x200;
                        if (menuSelection != 2) {
                            messageId = 6422567;
                        } else {
                            messageId = 6422580;
                        }
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionIdA == 0) {
                        flags |= 0x1200;
                        messageId = 6422568;
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // contactBallMask 15 (balls 0 to 3) lifts the restriction entirely. Any other mask
                    // needs both collisionIdA and collisionIdB inside it; for example, contactBallMask 6
                    // accepts only balls 1 and 2.
                    if (collisionTypeB == 1 && contactBallMask != 15
                            && ((contactBallMask & 1 << collisionIdA) == 0 || (contactBallMask & 1 << collisionIdB) == 0)) {
                        flags |= 0x200;
                        messageId = 6422579;
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    // Entry clears both bonus results and all flags, so each run of state 18
                    // starts fresh.
                    pottedInTargetPocket = false;
                    pottedInWrongPocket = false;
                    flags = 0;
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    if (currentPair == null) {
                        flags |= 0x210;
                        messageId = 6422571;
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        flags |= 0x200;
                        messageId = 6422578;
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2) {
                        if (collisionIdA == 0) {
                            flags |= 0x10;
                            setState(-1);
                            return;
                        }
                        setState(20);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionIdA == 0) {
                        flags |= 0x1210;
                        messageId = 6422568;
                        setState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    flags = 0;
                    flags |= 0x2000;
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    if (currentPair == null) {
                        // Success needs dots 2, 3, 4, 6, 9, 10 and 11 all placed, so those entries
                        // must be non-null. On failure no flag is added.
                        if (ballsByNumber[2].removed && ballsByNumber[3].removed && ballsByNumber[4].removed && ballsByNumber[6].removed
                                && ballsByNumber[9].removed && ballsByNumber[10].removed && ballsByNumber[11].removed) {
                            flags |= 8;
                        }
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        flags |= 0x210;
                        messageId = 6422578;
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionIdA == 0) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    if (currentPair == null) {
                        // Ball 3 is always required. Lesson 1 also needs ball 1, and lesson 4 needs
                        // both its aiming stages done (tutorialStep 4).
                        if (ballsByNumber[3].removed && (tutorialIndex != 1 || ballsByNumber[1].removed) && (tutorialIndex != 4 || tutorialStep == 4)) {
                            flags |= 8;
                        } else {
                            flags |= 0x10;
                        }
                        setState(-1);
                        return;
                    }
                    // collisionTypeB 256 ends the state in every lesson except 2.
                    if (tutorialIndex != 2 && collisionTypeB == 256) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // Applies only to the first ball contact. Lesson 2 accepts any ball, lesson 1
                    // accepts balls 1 and 3, and every other lesson accepts only ball 3.
                    if ((tutorialIndex == 1 && collisionIdA != 1 || tutorialIndex != 2 && tutorialIndex != 1) && collisionTypeB == 1 && collisionIdA != 3 && !contactSeen) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // In lesson 2 the state ends as soon as canRetry is false.
                    if (tutorialIndex == 2 && !canRetry) {
                        canRetry = false;
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionIdA == 0) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionIdA == 0) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 1) {
                        contactSeen = true;
                    }
                    return;
                }
                if (phase == 0) {
                    badFirstHit = false;
                    contactSeen = false;
                    flags = 0;
                    flags |= 0x2000;
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    if (currentPair == null) {
                        // lastKey counts cue-ball contacts with the 0x78 cushions. One to three of them
                        // lead to a rank result; 0 or 4 and more lead to the message pair below.
                        if (lastKey >= 1 && lastKey < 4) {
                            if (paletteFlag) {
                                flags &= ~0x800;
                                // With paletteFlag set, eightBall, cueBall and their stats
                                // must be non-null. The rank comparison picks the messages and
                                // flags, and equal ranks give 0xe22.
                                if (eightBall.stats.rank > cueBall.stats.rank) {
                                    flags |= 0x60a;
                                    messageId = 6422593;
                                    messageIdAlt = 6422598;
                                } else if (eightBall.stats.rank < cueBall.stats.rank) {
                                    flags |= 0x608;
                                    messageId = 6422593;
                                    messageIdAlt = 6422598;
                                } else {
                                    flags |= 0xe22;
                                    messageId = 6422595;
                                    messageIdAlt = 6422600;
                                }
                            } else {
                                flags |= 0x802;
                            }
                            setState(-1);
                            return;
                        }
                        flags |= 0x60a;
                        messageId = 6422596;
                        messageIdAlt = 6422601;
                        flags &= ~0x800;
                        setState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0 && collisionIdA == 0) {
                        lastKey++;
                    }
                    return;
                }
                if (phase == 0) {
                    lastKey = 0;
                    flags |= 0x2000;
                    return;
                }
                return;
            case 23:
                if (phase == 1) {
                    if (allowInput) {
                        if (currentPair == null) {
                            if (!hintMode) {
                                flags |= 0x4200;
                                messageId = 6422584;
                            }
                            flags |= 2;
                            setState(-1);
                            return;
                        }
                        if (collisionTypeB == 2 && collisionIdA == 0) {
                            flags |= 0x40;
                            setState(25);
                            return;
                        }
                        if (collisionTypeB == 128 && collisionIdA == 0) {
                            messageId = 6422581;
                            flags |= 0x1200;
                            setState(25);
                            return;
                        }
                    } else {
                        if (currentPair == null) {
                            flags |= 0xc202;
                            messageId = 6422584;
                            setState(-1);
                            return;
                        }
                        if (collisionIdA == 0 && (collisionTypeB == 2 || collisionTypeB == 128)) {
                            messageId = 6422582;
                            flags |= 0x8242;
                            setState(-1);
                            return;
                        }
                    }
                    if (collisionTypeB == 1) {
                        // A cue ball (0) is replaced by collisionIdB.
                        cursorX = collisionIdA == 0 ? collisionIdB : collisionIdA;
                        // Without hintMode, a cursor that differs from targetBall skips state 24
                        // and goes to 25.
                        if (!hintMode && cursorX != targetBall) {
                            setState(25);
                            return;
                        }
                        setState(24);
                        return;
                    }
                    // Ball 9 is recorded only in hintMode; its bit is 0x200.
                    if (collisionTypeB == 2 && collisionIdA == 9 && hintMode) {
                        respotMask |= 1 << collisionIdA;
                        freeView = true;
                    }
                    return;
                }
                if (phase == 0) {
                    respotMask = 0;
                    return;
                }
                return;
            case 24:
                if (phase == 1) {
                    if (currentPair == null) {
                        if (respotMask == 0) {
                            if (!allowInput) {
                                int bitCount = 0;
                                // Counts the set bits 0 to 16 of cushionBallMask, so at least four
                                // distinct balls are required. For example, cushionBallMask 0b1011 gives
                                // 3 and fails.
                                for (int bit = 0; bit <= 16; bit++) {
                                    bitCount += cushionBallMask >> bit & 1;
                                }
                                if (bitCount < 4) {
                                    flags |= 0xc202;
                                    messageId = 6422584;
                                    setState(-1);
                                    return;
                                }
                                flags &= ~0x4600;
                                flags |= 2;
                                setState(-1);
                                return;
                            }
                            if (cushionBallMask == 0 && !hintMode) {
                                flags |= 0x4200;
                                messageId = 6422584;
                            } else {
                                flags &= ~0x4600;
                            }
                            flags |= 2;
                            setState(-1);
                            return;
                        }
                        // Ball 9 takes priority over any other recorded ball.
                        if ((respotMask >> 9 & 1) != 0) {
                            if (!hintMode) {
                                flags |= 8;
                                flags &= ~2;
                            } else {
                                freeView = true;
                            }
                        } else {
                            // targetBall is a bit position, and its bit in respotMask adds
                            // 0x20000.
                            if ((respotMask >> targetBall & 1) != 0) {
                                flags |= 0x20000;
                            }
                            respotMask = 0;
                            if (!hintMode) {
                                flags &= ~2;
                            }
                        }
                        // ~0x4600 clears 0x4000, 0x400 and 0x200, including the 0x4200 added on
                        // entry.
                        flags &= ~0x4600;
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionIdA == 0) {
                        flags |= 0x40;
                        setState(25);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionIdA != 0) {
                        respotMask |= 1 << collisionIdA;
                    } else if ((collisionTypeB & 0x78) != 0) {
                        cushionBallMask |= 1 << collisionIdA;
                        flags &= ~0x4600;
                    }
                    return;
                }
                if (phase == 0) {
                    // Entry presets message 6422584 with 0x4202. The success paths clear 0x4600
                    // again.
                    cushionBallMask = 0;
                    messageId = 6422584;
                    flags |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (phase == 1) {
                    if (currentPair == null) {
                        if (respotMask == 0) {
                            if (!allowInput) {
                                int bitCount = 0;
                                for (int bit = 0; bit <= 16; bit++) {
                                    bitCount += cushionBallMask >> bit & 1;
                                }
                                // Without allowInput, an empty respotMask always adds 0x8000.
                                flags |= 0x8000;
                            }
                            flags |= 2;
                        } else if ((respotMask >> 9 & 1) != 0) {
                            freeView = true;
                            flags |= 2;
                            flags &= ~0x400;
                        } else {
                            // Without allowInput, any recorded ball other than 9 adds 0x20000
                            // regardless of targetBall.
                            if ((respotMask >> targetBall & 1) != 0 || !allowInput) {
                                flags |= 0x20000;
                            }
                            respotMask = 0;
                            flags |= 2;
                        }
                        setState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionIdA != 0) {
                        respotMask |= 1 << collisionIdA;
                    }
                    return;
                }
                if (phase == 0) {
                    flags |= 0x4000;
                    return;
                }
                return;
            default:
                return;
        }
    }


    public static void loadStatTable() {
        int offset = 0;
        byte[] data = getByteArray(122);
        aiLevelStats = new int[56];
        for (int level = 0; level < 4; level++) {
            for (int stat = 0; stat < 14; stat++) {
                if (stat <= 6) {
                    // Percent values become 14-bit fixed point: a stored 50 gives (50 << 14) / 100
                    // = 8192, which is 0.5.
                    aiLevelStats[level * 14 + stat] = (readIntBE(data, offset) << 14) / 100;
                    offset += 4;
                } else if (stat == 11) {
                    aiLevelStats[level * 14 + stat] = (readIntBE(data, offset) << 14) / 100;
                    offset += 4;
                } else if (stat <= 10) {
                    aiLevelStats[level * 14 + stat] = readIntBE(data, offset) << 14;
                    offset += 4;
                } else {
                    // Stats 12 and 13 take one unsigned byte each, so each level reads 50 bytes.
                    // The branch order fixes the resource layout.
                    aiLevelStats[level * 14 + stat] = data[offset++] & 0xff;
                }
            }
        }
        enqueueAllTargets();
    }

    public static int enqueueAction(Unit unit, int[] position, int[] direction, int[] coefs, Object[] next) {
        // Actor vectors are allocated once and refilled, and a null position or direction becomes
        // (0, 0). coefs is kept by reference.
        Object[] action = actionQueue[actionQueueSize];
        action[0] = unit;
        if (action[1] == null) {
            action[1] = new int[2];
        }
        if (position != null) {
            copyVector((int[]) action[1], position);
        } else {
            assignVector((int[]) action[1], 0, 0);
        }
        if (action[2] == null) {
            action[2] = new int[2];
        }
        if (direction != null) {
            copyVector((int[]) action[2], direction);
        } else {
            assignVector((int[]) action[2], 0, 0);
        }
        action[4] = coefs;
        action[3] = next;
        return actionQueueSize++;
    }

    public static int setScore(int actionIndex) {
        // Stride 3. Only the index is set here; evaluateAction fills the score and weight.
        actionValues[actionCount * 3 + 0] = actionIndex;
        return actionCount++;
    }

    public static int getScore(Object[] action) {
        // The result is memoized in action[4]. Roots are enqueued with coefficients, so the
        // recursion along action[3] stops at the first action that already has them.
        if (action[4] != null) {
            return ((int[]) action[4])[0];
        }
        int[] coefs = new int[4];
        // The coefficients are stored before the recursive call, so a call that reaches this
        // action again meanwhile reads a score of 0.
        action[4] = coefs;
        Object[] next = (Object[]) action[3];
        coefs[0] = getScore(next);
        if (coefs[0] == 0) {
            coefs[0] = 0;
            return 0;
        }
        int[] nextCoefs = (int[]) next[4];
        int[] v0 = cloneVector((int[]) action[2]);
        Unit u1 = (Unit) next[0];
        int[] v1 = cloneVector((int[]) next[2]);
        coefs[1] = vectorLength(v0);
        coefs[2] = nextCoefs[2];
        normalizeVector(v0);
        normalizeVector(v1);
        int dot = 16384;
        if (u1.kind == 8) {
            // Shifting up by 28, dividing by 8192 and shifting down by 14 doubles the cost.
            coefs[2] = (int) (((long) nextCoefs[2] << 28) / 8192L >> 14);
        } else if (u1.kind == 1) {
            // A zero next direction leaves dot at 1.0, so no turn factor applies.
            if (v1[0] != 0 || v1[1] != 0) {
                dot = dotProduct(v0, v1);
            }
            // Normalized directions pointing apart give a non-positive dot, and the chain is
            // rejected.
            if (dot <= 0) {
                coefs[0] = 0;
                return 0;
            }
            // The cost is divided by dot and the score multiplied by it. At dot 8192 (0.5) the
            // cost doubles and the score halves.
            coefs[2] = (int) (((long) coefs[2] << 28) / dot >> 14);
            coefs[0] = (int) ((long) nextCoefs[0] * dot >> 14);
        }
        coefs[2] = Unit.scaleCost(coefs[2], coefs[1]);
        coefs[1] += nextCoefs[1];
        // A cost above 32768 (2.0) zeroes the score, but the coefficients stay cached.
        if (coefs[2] > 32768) {
            coefs[0] = 0;
        }
        action[4] = coefs;
        return coefs[0];
    }

    public int evaluateAction(int index) {
        int base = index * 3;
        Object[] action = actionQueue[actionValues[base + 0]];
        Unit previous = (Unit) ((Object[]) action[3])[0];
        actionValues[base + 1] = getScore(action);
        if (actionValues[base + 1] == 0) {
            actionValues[base + 2] = 0;
            return 0;
        }
        // Stat 6 of the current level is the minimum score.
        if (actionValues[base + 1] < aiLevelStats[aiLevels[currentPlayer] * 14 + 6]) {
            actionValues[base + 2] = 0;
            return 0;
        }
        boolean hasAttack = false;
        // Starting at -1 makes steps count the links between actions rather than the actions.
        int steps = -1;
        int distance = 0;
        Object[] current = actionQueue[actionValues[base + 0]];
        collisionCount = 0;
        for (; current != null; current = (Object[]) current[3]) {
            Unit unit = (Unit) current[0];
            distance += vectorLength((int[]) current[2]);
            steps++;
            if (unit.kind == 8) {
                hasAttack = true;
            }
            if (previous != null && unit != null) {
                if (unit.kind != 1) {
                    addCollision(previous, unit);
                    unit = previous;
                } else {
                    addCollision(unit, previous);
                }
            }
            previous = unit;
        }
        processSlotQueue();
        actionValues[base + 2] = 16384;
        // Flag 8 quadruples the weight and skips every reduction below.
        if ((flags & 8) != 0) {
            actionValues[base + 2] <<= 2;
        } else {
            if ((flags & 0x40) != 0) {
                actionValues[base + 2] >>= 1;
            }
            if ((flags & 0x2000) == 0 && mode != 2) {
                actionValues[base + 2] >>= 1;
            } else if ((flags & 0x2000) == 0 && (flags & 0x20000) == 0 && mode == 2) {
                actionValues[base + 2] >>= 1;
            }
            if ((flags & 0x40000) != 0 || (flags & 0x4000) != 0) {
                actionValues[base + 2] >>= 1;
            }
            if ((flags & 2) != 0) {
                actionValues[base + 2] >>= 1;
            }
            if ((flags & 0x20) != 0) {
                actionValues[base + 2] >>= 2;
            } else if ((flags & 0x10) != 0) {
                // Flag 0x10 without 0x20 rejects the action outright.
                actionValues[base + 2] = 0;
                return 0;
            }
        }
        if (hasAttack) {
            // An attack anywhere in the chain halves the score.
            actionValues[base + 1] = (int) (actionValues[base + 1] * 8192L >> 14);
        }
        if (distance > 0) {
            actionValues[base + 1] = (int) ((long) actionValues[base + 1] * (16384 - (int) (((long) distance << 28) / 41943040L >> 14)) >> 14);
        }
        if (steps > 1) {
            // 2^42 / ((steps - 1) << 14) >> 14 is 16384 / (steps - 1), so the score is divided by
            // steps - 1. A chain of three actions keeps half its score, and a chain of four keeps
            // a third.
            actionValues[base + 1] = (int) ((long) actionValues[base + 1] * (int) (4398046511104L / (steps - 1 << 14) >> 14) >> 14);
        }
        int score = actionValues[base + 1];
        // A single pass with k = 2: score times weight, both in 14-bit fixed point.
        for (int k = 2; k < 3; k++) {
            score = (int) ((long) score * actionValues[base + k] >> 14);
        }
        return score;
    }

    public static void applyAction(int index) {
        Object[] action = actionQueue[actionValues[index * 3 + 0]];
        int[] coefs = (int[]) action[4];
        if (placingCueBall) {
            Object[] next = (Object[]) action[3];
            if (next != null) {
                Unit target = (Unit) next[0];
                assignVector(aimDirection, target.posX - cueBall.posX, target.posY - cueBall.posY);
            } else {
                copyVector(aimDirection, (int[]) action[2]);
            }
        } else {
            copyVector(aimDirection, (int[]) action[2]);
        }
        int level = aiLevels[currentPlayer];
        int spread = aiLevelStats[level * 14 + 11];
        if (spread != 0) {
            // random aiming error within +-spread
            int angle = spread - (random.nextInt() & 0xffffff) % ((spread << 1) + 1);
            rotateVector(aimDirection, angle);
        }
        // coefs was filled by getScore during evaluateAction.
        lastPower = aiShotPower(coefs[2]);
        assignVector(cueTipOffset, 0, 0);
        ballInHand = false;
    }

    public static boolean isPathClear(Unit unit) {
        unit.probe.probing = 1;
        int reach;
        // Only the y component decides the split. The traverse is halved for the two traces and
        // doubled back afterwards.
        if (Math.abs(unit.probe.velocity[1]) > 1769472) {
            // long moves are traced in two halves
            assignVector(unit.probe.velocity, unit.probe.velocity[0] >> 1, unit.probe.velocity[1] >> 1);
            reach = Unit.trace(Unit.units, 1024, false, true, false);
            // The first half must reach at least 1016 of the 1024 passed before the second half is
            // traced from the midpoint. The probe is then returned to the unit's position.
            if (reach >= 1016) {
                unit.probe.setPosition(unit.probe.posX + unit.probe.velocity[0], unit.probe.posY + unit.probe.velocity[1]);
                reach = Unit.trace(Unit.units, 1024, false, true, false);
                unit.probe.setPosition(unit.posX, unit.posY);
            }
            assignVector(unit.probe.velocity, unit.probe.velocity[0] << 1, unit.probe.velocity[1] << 1);
        } else {
            reach = Unit.trace(Unit.units, 1024, false, true, false);
        }
        unit.probe.probing = 0;
        if (reach >= 1016) {
            return true;
        }
        return false;
    }

    public void tryMoveRoute(Unit actor, Object[] target) {
        actor.probe.posX = actor.posX;
        actor.probe.posY = actor.posY;
        actor.probe.velocity[0] = 0;
        actor.probe.velocity[1] = 0;
        int[] goal = (int[]) target[1];
        // Detours are tried only for goals inside the field rectangle.
        if (goal[0] >= 380928 && goal[0] <= 2043904 && goal[1] >= -3895296 && goal[1] <= -331776) {
            int[] crossing = new int[2];
            // try a detour over each of the four field borders
            for (int side = 0; side < 4; side++) {
                // Each detour needs two queue slots (waypoint and move), so the search stops when
                // fewer than two remain.
                if (actionQueueSize >= 58) {
                    actor.probe.velocity[0] = 0;
                    actor.probe.velocity[1] = 0;
                    return;
                }
                actor.probe.setPosition(actor.posX, actor.posY);
                switch (side) {
                    case 0:
                        {
                            int delta = goal[1] - actor.probe.posY;
                            int toEdge = 380928 - actor.probe.posX;
                            // Mirror the goal across the left border. total is the actor's
                            // distance to the border plus the goal's distance, and the crossing
                            // lies toEdge / total of the way along the y difference. With the
                            // actor and the goal each 4.0 from the border, the crossing falls
                            // halfway between their y values.
                            int total = toEdge + 380928 - goal[0];
                            crossing[0] = 380928;
                            crossing[1] = actor.probe.posY + (int) ((long) delta * (int) (((long) toEdge << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 1:
                        {
                            int delta = goal[0] - actor.probe.posX;
                            // The same reflection across the border at y = -331776.
                            int toEdge = -331776 - actor.probe.posY;
                            int total = toEdge - 331776 - goal[1];
                            crossing[0] = actor.probe.posX + (int) ((long) delta * (int) (((long) toEdge << 28) / total >> 14) >> 14);
                            crossing[1] = -331776;
                            break;
                        }
                    case 2:
                        {
                            int delta = goal[1] - actor.probe.posY;
                            // The same reflection across the border at x = 2043904.
                            int toEdge = 2043904 - actor.probe.posX;
                            int total = toEdge + 2043904 - goal[0];
                            crossing[0] = 2043904;
                            crossing[1] = actor.probe.posY + (int) ((long) delta * (int) (((long) toEdge << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 3:
                        {
                            int delta = goal[0] - actor.probe.posX;
                            // The same reflection across the border at y = -3895296.
                            int toEdge = -3895296 - actor.probe.posY;
                            int total = toEdge + (-3895296 - goal[1]);
                            crossing[0] = actor.probe.posX + (int) ((long) delta * (int) (((long) toEdge << 28) / total >> 14) >> 14);
                            crossing[1] = -3895296;
                            break;
                        }
                    default:
                        break;
                }
                if (side != 0 && side != 2
                        || crossing[1] <= -475136 && (crossing[1] >= -1949696 || crossing[1] <= -2293760) && crossing[1] >= -3751936) {
                    if (side != 1 && side != 3 || crossing[0] >= 458752 && crossing[0] <= 1933312) {
                        if (crossing[0] >= 380928 && crossing[0] <= 2043904 && crossing[1] >= -3895296 && crossing[1] <= -331776) {
                            assignVector(actor.probe.velocity, crossing[0] - actor.probe.posX, crossing[1] - actor.probe.posY);
                            if (crossing[0] > 311296 && crossing[0] < 2113536 && crossing[1] > -3964928 && crossing[1] < -262144 && isPathClear(actor)) {
                                actor.probe.setPosition(crossing[0], crossing[1]);
                                assignVector(actor.probe.velocity, goal[0] - crossing[0], goal[1] - crossing[1]);
                                if (isPathClear(actor)) {
                                    // The second isPathClear can leave the probe at the actor's
                                    // own spot, and it halves and doubles the traverse when it
                                    // splits the trace. Both are set again before the waypoint is
                                    // enqueued.
                                    actor.probe.setPosition(crossing[0], crossing[1]);
                                    assignVector(actor.probe.velocity, goal[0] - crossing[0], goal[1] - crossing[1]);
                                    // The waypoint links to the target and the move links to the
                                    // waypoint, giving the chain actor, crossing, target.
                                    int waypointIndex = enqueueAction(Unit.waypoint, crossing, actor.probe.velocity, null, target);
                                    actor.probe.setPosition(actor.posX, actor.posY);
                                    assignVector(actor.probe.velocity, crossing[0] - actor.probe.posX, crossing[1] - actor.probe.posY);
                                    int moveIndex = enqueueAction(actor, null, actor.probe.velocity, null, actionQueue[waypointIndex]);
                                    if (actor == cueBall && actionCount < 8) {
                                        int candidate = setScore(moveIndex);
                                        int score = evaluateAction(candidate);
                                        if (score == 0) {
                                            actionCount--;
                                            // Rolls back the candidate and both slots. This relies
                                            // on them being the last two actions enqueued.
                                            actionQueueSize -= 2;
                                        } else if (bestActionScore < score) {
                                            bestActionScore = score;
                                            bestIndex = candidate;
                                        }
                                    } else {
                                        // For other actors no candidate is scored. Instead, the
                                        // move's position slot gets a point stepped back from the
                                        // actor against the first leg, and the detour is dropped
                                        // if that point falls outside the field.
                                        int[] landing = (int[]) actionQueue[moveIndex][1];
                                        assignVector(actor.probe.velocity, crossing[0] - actor.probe.posX, crossing[1] - actor.probe.posY);
                                        actor.probe.posX = actor.posX;
                                        actor.probe.posY = actor.posY;
                                        copyVector(landing, actor.probe.velocity);
                                        normalizeVector(landing);
                                        scaleVector(landing, -139264);
                                        assignVector(landing, actor.probe.posX + landing[0], actor.probe.posY + landing[1]);
                                        if (landing[0] < 380928 || landing[0] > 2043904 || landing[1] < -3895296 || landing[1] > -331776) {
                                            actionQueueSize -= 2;
                                        }
                                    }
                                }
                            }
                        } else {
                            assignVector(actor.probe.velocity, 0, 0);
                        }
                    } else {
                        assignVector(actor.probe.velocity, 0, 0);
                    }
                } else {
                    assignVector(actor.probe.velocity, 0, 0);
                }
            }
            actor.probe.posX = actor.posX;
            actor.probe.posY = actor.posY;
            assignVector(actor.probe.velocity, 0, 0);
            return;
        }
    }

    public void tryMoveDirect(Unit actor, Object[] target) {
        actor.probe.posX = actor.posX;
        actor.probe.posY = actor.posY;
        actor.probe.velocity[0] = 0;
        actor.probe.velocity[1] = 0;
        int[] goal = (int[]) target[1];
        assignVector(actor.probe.velocity, goal[0] - actor.probe.posX, goal[1] - actor.probe.posY);
        if (isPathClear(actor)) {
            int moveIndex = enqueueAction(actor, null, actor.probe.velocity, null, target);
            if (actor == cueBall) {
                int candidate = setScore(moveIndex);
                int score = evaluateAction(candidate);
                if (score == 0) {
                    actionCount--;
                    actionQueueSize--;
                } else if (bestActionScore < score) {
                    bestActionScore = score;
                    bestIndex = candidate;
                }
            } else {
                int[] landing = (int[]) actionQueue[moveIndex][1];
                landing[0] = actor.probe.velocity[0];
                landing[1] = actor.probe.velocity[1];
                normalizeVector(landing);
                scaleVector(landing, -139264);
                landing[0] = actor.probe.posX + landing[0];
                landing[1] = actor.probe.posY + landing[1];
                if (landing[0] < 380928 || landing[0] > 2043904 || landing[1] < -3895296 || landing[1] > -331776) {
                    actionQueueSize--;
                }
            }
        }
        actor.probe.velocity[0] = 0;
        actor.probe.velocity[1] = 0;
    }

    public static int aiShotPower(int value) {
        int result = (int) ((long) value * aiLevelStats[aiLevels[currentPlayer] * 14 + 2] >> 14)
                + (int) ((long) aiLevelStats[aiLevels[currentPlayer] * 14 + 5] * ((random.nextInt() & 0x3ff) << 14 >> 10) >> 14);
        // A negative result becomes 819 (about 0.05) rather than 0, and results are capped at 1.0.
        if (result < 0) {
            result = 819;
        } else if (result > 16384) {
            result = 16384;
        }
        return result;
    }

    public static void enqueueAllTargets() {
        int last = 0;
        // All roots share this one array: score 1.0, length 0, cost 1638 (about 0.1). getScore
        // treats these roots as already evaluated.
        int[] coefs = {16384, 0, 1638, 16384};
        actionQueueSize = 0;
        for (Unit target = Unit.firstTarget; target != null; target = target.next) {
            last = enqueueAction(target, target.lastPos, null, coefs, null);
        }
        actionRanges[0][0] = 0;
        actionRanges[0][1] = last;
    }

    public static void enqueueBallSpots(int ballNumber) {
        int last = 0;
        int[] coefs = {16384, 0, 1638, 16384};
        actionQueueSize = 0;
        scanUnit = Unit.firstUnit;
        while (scanUnit != null) {
            if (scanUnit.number != ballNumber) {
                scanUnit = scanUnit.next;
                continue;
            }
            // the ball's own spot and the four spots around it
            int[] position = makeVector(scanUnit.posX, scanUnit.posY);
            enqueueAction(scanUnit, position, null, coefs, null);
            // 69632 is 4.25 in 14-bit fixed point.
            position[0] = scanUnit.posX + 69632;
            position[1] = scanUnit.posY;
            enqueueAction(scanUnit, position, null, coefs, null);
            position[0] = scanUnit.posX - 69632;
            position[1] = scanUnit.posY;
            enqueueAction(scanUnit, position, null, coefs, null);
            position[0] = scanUnit.posX;
            position[1] = scanUnit.posY + 69632;
            enqueueAction(scanUnit, position, null, coefs, null);
            position[0] = scanUnit.posX;
            position[1] = scanUnit.posY - 69632;
            last = enqueueAction(scanUnit, position, null, coefs, null);
            // Only the first ball with that number is enqueued; the loop never reaches another.
            break;
        }
        actionRanges[0][0] = 0;
        actionRanges[0][1] = last;
    }

    public void expandPlayerActions(int range, boolean route) {
        // A start of 0 marks an empty range.
        if (actionRanges[range][0] != 0) {
            for (int k = actionRanges[range][0]; k <= actionRanges[range][1] && actionQueueSize < 60 && actionCount < 8; k++) {
                Object[] action = actionQueue[k];
                Unit unit = (Unit) action[0];
                if (unit.kind == 1) {
                    int ballNumber = unit.number;
                    if ((playerBallMasks[(currentPlayer << 2) + 1] & 1 << ballNumber) == 0) {
                        continue;
                    }
                }
                // Waypoints serve only as intermediate steps and are never used as targets.
                if ((Unit) action[0] != Unit.waypoint) {
                    if (route) {
                        tryMoveRoute(cueBall, action);
                    } else {
                        tryMoveDirect(cueBall, action);
                    }
                }
            }
        }
        // Unlike the actor phases, the whole range is handled in one call.
        searchPhase++;
        phaseStep = 0;
    }

    public void expandActorActions(int targetRange, int sourceRange, boolean route) {
        // One source action is expanded per call, and phaseStep counts them. The target range
        // starts at the queue end on the first call.
        if (phaseStep == 0) {
            actionRanges[targetRange][0] = actionQueueSize;
        }
        int index = phaseStep + actionRanges[sourceRange][0];
        if (actionRanges[sourceRange][0] != 0 || sourceRange == 0) {
            Object[] action = actionQueue[index];
            int bit = 1;
            scanUnit = Unit.firstUnit;
            while (scanUnit != null) {
                // The shift comes first, so the first actor uses bit 2.
                bit <<= 1;
                int ballNumber = scanUnit.number;
                check: {
                    // Because of operator precedence, forceUpdate overrides every other test,
                    // including inactive and already marked actors.
                    if (!scanUnit.removed && (bit & ruledOutMask) == 0 && scanUnit != action[0] && (sourceRange != 0 || ballNumber != 0) || forceUpdate) {
                        switch (mode) {
                            case 0:
                            case 1:
                                {
                                    Unit owner = (Unit) action[0];
                                    if (owner.kind == 1) {
                                        int ownerNumber = owner.number;
                                        if (ballNumber == 0 && (playerBallMasks[(currentPlayer << 2) + 1] & 1 << ownerNumber) != 0) {
                                            // Actors filtered out here are marked so that later
                                            // source actions in this phase skip them. The mask is
                                            // cleared when the phase ends.
                                            ruledOutMask |= bit;
                                            break check;
                                        }
                                    }
                                    if (sourceRange == 0 && (playerBallMasks[(currentPlayer << 2) + 0] & 1 << ballNumber) == 0) {
                                        ruledOutMask |= bit;
                                        break check;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    Unit owner = (Unit) action[0];
                                    if (owner.kind == 1) {
                                        int ownerNumber = owner.number;
                                        if (ballNumber == 0 && ownerNumber != targetBall) {
                                            // In mode 2 the actor is skipped without being marked,
                                            // so it is tested again for every source action.
                                            break check;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        if (actionQueueSize >= 60 || actionCount >= 8) {
                            // This break leaves the actor loop, not the switch. Once the queue or
                            // the candidate list is full, no further actor is tried for this
                            // source action.
                            break;
                        }
                        if (route) {
                            tryMoveRoute(scanUnit, action);
                        } else {
                            tryMoveDirect(scanUnit, action);
                        }
                    }
                }
                scanUnit = scanUnit.next;
            }
        }
        if (index >= actionRanges[sourceRange][1]) {
            // Nothing was added, so the range is cleared. A start of 0 is read elsewhere as an
            // empty range.
            if (actionRanges[targetRange][0] == actionQueueSize) {
                actionRanges[targetRange][0] = 0;
                actionRanges[targetRange][1] = 0;
            } else {
                // The end index is inclusive.
                actionRanges[targetRange][1] = actionQueueSize - 1;
            }
            searchPhase++;
            phaseStep = 0;
            ruledOutMask = 0;
        } else {
            phaseStep++;
        }
    }

    public void initializeActions(int steps) {
        int count = 0;
        while (count < steps) {
            int progress = 0;
            // Each call of a phase counts as one step. A disabled phase counts nothing and is
            // passed over.
            switch (searchPhase) {
                case 0:
                    expandActorActions(1, 0, false);
                    progress++;
                    break;
                case 1:
                    expandPlayerActions(1, false);
                    progress++;
                    break;
                case 2:
                    if (routeSearchEnabled) {
                        expandPlayerActions(1, true);
                        progress++;
                    }
                    break;
                case 3:
                    if (routeSearchEnabled) {
                        expandActorActions(2, 0, true);
                        progress++;
                    }
                    break;
                case 4:
                    if (routeSearchEnabled) {
                        expandPlayerActions(2, false);
                        progress++;
                    }
                    break;
                case 5:
                    if (extendedSearchEnabled) {
                        expandActorActions(3, 1, false);
                        progress++;
                    }
                    break;
                case 6:
                    if (extendedSearchEnabled) {
                        expandPlayerActions(3, false);
                        progress++;
                    }
                    break;
                case 7:
                    if (extendedSearchEnabled && routeSearchEnabled) {
                        expandPlayerActions(3, true);
                        progress++;
                    }
                    break;
                case 8:
                    if (extendedSearchEnabled && routeSearchEnabled) {
                        expandActorActions(4, 1, true);
                        progress++;
                    }
                    break;
                case 9:
                    if (extendedSearchEnabled && routeSearchEnabled) {
                        expandPlayerActions(4, false);
                        progress++;
                    }
                    break;
                default:
                    break;
            }
            count += progress;
            // Phase 9 is the last one. After it the loop ends and PHASE moves past every case.
            if (searchPhase > 9) {
                count = steps;
                searchPhase++;
            }
            if (progress == 0) {
                searchPhase++;
            }
        }
    }

    public static void followPath() {
        int start = actionRanges[1][0];
        if (start != 0) {
            Object[] action;
            Unit target;
            if (mode == 2) {
                int index = start + placementAttempt;
                if (index > actionRanges[1][1]) {
                    placementAttempt = -1;
                    return;
                }
                action = actionQueue[index];
                target = (Unit) action[0];
                if (target == null || target.number != targetBall) {
                    return;
                }
            } else {
                int index = start + placementAttempt;
                if (index > actionRanges[1][1]) {
                    placementAttempt = -1;
                    return;
                }
                action = actionQueue[index];
                target = (Unit) action[0];
            }
            int[] step = cloneVector((int[]) action[2]);
            normalizeVector(step);
            scaleVector(step, -278528);
            cueBall.setPosition(target.posX, target.posY);
            // Walks the player back from the target, against the action's direction, until it
            // leaves the field or can no longer move.
            while (step != null && placementAttempt != -1) {
                cueBall.posX += step[0];
                cueBall.posY += step[1];
                // Field y values are negative, so y is negated before comparing with positive
                // bounds.
                if (-cueBall.posY <= 331776 || -cueBall.posY >= 3895296 || cueBall.posX <= 380928 || cueBall.posX >= 2043904) {
                    // left the field: try the next candidate
                    placementAttempt++;
                    step = null;
                    followPath();
                }
                if (!Unit.overlaps(cueBall)) {
                    break;
                }
            }
            return;
        }
        // -1 marks that no candidate is left.
        placementAttempt = -1;
    }


    // Runs one phase of a state: 0 enters it, 1 updates it, 2 leaves it
    public void runAiState(int stateId, int phase, boolean flag)
	{
		switch (stateId)
		{
		case 0:
			if(phase == 1)
			{
				if(flag)
				{
					if(dragging && allowInput)
					{
						// Every state change follows the same order. First the current state on
						// aiStates[aiStateTop] gets phase 2, then the new id is stored, then the
						// new state gets phase 0. This way the leave code sees the old state and
						// the enter code sees the new one. State -1 falls to the default branch,
						// so it does nothing here.
						runAiState(aiStates[aiStateTop], 2, false);
						aiStates[aiStateTop] = 1;
						runAiState(1, 0, false);
					} else
					{
						runAiState(aiStates[aiStateTop], 2, false);
						aiStates[aiStateTop] = -1;
						runAiState(-1, 0, false);
					}
					return;
				} else
				{
					return;
				}
			}
			if(phase == 0)
			{
				if(!dragging)
				{
					assignVector(aimDirection, 0, 16384);
					// Level records hold 14 ints, so field k of level n is at n * 14 + k. For
					// example, field 3 of level 2 is at 31. Multiplying by 100 and shifting right
					// by 14 turns a 16384-based value into a percent, so 8192 gives 50. The final
					// * 16384 / 100 turns the percent back, so 75 gives 12288.
					lastPower = 16384 * (aiShotPower((aiLevelStats[characterSlots[currentPlayer] * 14 + 4] * 100 >> 14) - (aiLevelStats[characterSlots[currentPlayer] * 14 + 3] * 100 >> 14)) + (aiLevelStats[characterSlots[currentPlayer] * 14 + 3] * 100 >> 14)) / 100;
				} else
				if(!allowInput)
				{
                    if (mode == 1)
                    {
                        int[] v = makeVector(0, 0);
                        applyRandomOffset(v);
                        cueBall.setPosition(v[0], v[1]);
                    } else
					{
						cueBall.posX = aiLevelStats[characterSlots[currentPlayer] * 14 + 9];
						cueBall.posY = aiLevelStats[characterSlots[currentPlayer] * 14 + 10];
					}
					int[] v1 = makeVector(1212416 - cueBall.posX, -1146880 - cueBall.posY);
					assignVector(aimDirection, v1[0], v1[1]);
					lastPower = aiShotPower(aiLevelStats[characterSlots[currentPlayer] * 14 + 1]);
				} else
				if(allowInput && ballInHand && mode == 1 && specialEvent)
				{
					int[] v = makeVector(0, 0);
					applyRandomOffset(v);
					cueBall.setPosition(v[0], v[1]);
				}
				enqueueAllTargets();
				aiSearchRetries = 0;
				forceUpdate = false;
				placementAttempt = 0;
				pushOut = false;
			}
			return;

		case 1:
			if(phase == 1)
			{
				initializeActions(2);
				if(flag)
				{
                    if (mode != 1 && ballInHand)
                    {
                        if (searchPhase >= 2 || bestActionScore >= 8192 || actionQueueSize >= 60 || actionCount >= 8)
                        {
                            // With placementAttempt at 0 this is false, so the path is followed once
                            // and the count becomes 1 first. A count of -1 also reaches state 5,
                            // and once at -1 it is never incremented.
                            if ((placementAttempt == -1 || bestActionScore >= 8192) && placementAttempt != 0)
                            {
								aiSearching = false;
								aiStates[aiStateTop] = 5;
								runAiState(5, 0, false);
								return;
                            }
							followPath();
							if(placementAttempt != -1)
							{
								placementAttempt++;
								expandPlayerActions(1, false);
							}
                        }
                    } else
					if(searchPhase > 9 || bestActionScore >= 8192 || actionQueueSize >= 60 || actionCount >= 8)
					{
						aiSearching = false;
						aiStates[aiStateTop] = 5;
						runAiState(5, 0, false);
					}
				}
				return;
			}
			if(phase == 0)
			{
				aiSearching = true;
				aiSearchPass = 0;
				// aiSearchRetries counts the retries made from state 5. On the first retry attack is forced
				// on. On the second, defense is forced on. Otherwise both come from fields 12 and
				// 13 of the level record.
				if(aiSearchRetries == 1)
				{
					routeSearchEnabled = aiLevelStats[characterSlots[currentPlayer] * 14 + 12] != 0;
					extendedSearchEnabled = true;
				} else
				if(aiSearchRetries == 2)
				{
					routeSearchEnabled = true;
					extendedSearchEnabled = aiLevelStats[characterSlots[currentPlayer] * 14 + 13] != 0;
				} else
				{
					routeSearchEnabled = aiLevelStats[characterSlots[currentPlayer] * 14 + 12] != 0;
					extendedSearchEnabled = aiLevelStats[characterSlots[currentPlayer] * 14 + 13] != 0;
				}
				actionCount = 0;
				// Row 0 of actionRanges is kept, and new rows start just after its last row. Entries
				// 1 to 4 are cleared below.
				actionQueueSize = actionRanges[0][1] + 1;
				searchPhase = 0;
				phaseStep = 0;
				bestIndex = -1;
				bestActionScore = 0;
				for(int l = 1; l < 5; l++)
				{
					actionRanges[l][0] = 0;
					actionRanges[l][1] = 0;
				}

				Unit.linkAll();

				scanUnit = Unit.firstUnit;
			}
			return;

		case 2:
		case 4:
		default:
			return;

		case 3:
			if(phase == 1)
			{
				expandPlayerActions(1, false);
				if(flag)
				{
					aiStates[aiStateTop] = 5;
					runAiState(5, 0, false);
				}
				return;
			}
			if(phase == 0)
			{
				aiSearchPass = 1;
				actionCount = 0;
				actionQueueSize = actionRanges[0][1] + 1;

				actionRanges[1][0] = actionQueueSize;
				Unit.linkAll();

				scanUnit = Unit.firstUnit;
				if(ballInHand)
				{
					cueBall.posX = 1196032;
					cueBall.posY = -3112960;
				}
				label0:
				do
				{
						if(scanUnit != null)
						{
							if(!scanUnit.removed)
							{
								int ballNumber = scanUnit.number;
								// playerBallMasks has four masks per slot, at currentPlayer << 2, with
								// one bit per unit id. Java masks the shift count to 5 bits, so
								// ids must stay below 32 or they alias lower bits.
								if((playerBallMasks[currentPlayer << 2] & 1 << ballNumber) != 0)
								{
									int position[] = makeVector(scanUnit.posX - cueBall.posX, scanUnit.posY - cueBall.posY);
									normalizeVector(position);
									// The vector runs from cueBall to the unit. A negative
									// factor turns it around, so the target point lies back toward
									// cueBall from the unit.
									scaleVector(position, -139264);
									position[0] += scanUnit.posX;
									position[1] += scanUnit.posY;
									int coefs[] = {
										16384, 0, 3276, 16384
									};
									enqueueAction(scanUnit, position, null, coefs, null);
								}
							}
	
							scanUnit = scanUnit.next;
						} else
						{
							break label0;
						}
				} while(true);
				// If actionQueueSize did not move while actions were enqueued, link 1 is cleared.
				// Otherwise it spans from its start row to actionQueueSize - 1.
				if(actionRanges[1][0] == actionQueueSize)
				{
					actionRanges[1][0] = 0;
					actionRanges[1][1] = 0;
				} else
				{
					actionRanges[1][1] = actionQueueSize - 1;
				}
				bestActionScore = 0;
			}
			return;

		case 5:
			if(phase == 1)
			{
				chosenAction = bestIndex;
				if(flag)
				{
					// No row was chosen after a state-3 pass, so state 1 is re-entered with aiSearchRetries
					// raised, at most up to 3. The raised aiSearchRetries value changes which flags state 1
					// forces on.
					if(chosenAction < 0 && aiSearchRetries < 3 && aiSearchPass == 1)
					{
						if(mode == 2)
						{
							enqueueBallSpots(targetBall);
							forceUpdate = targetBall != 9;
						}

						aiSearchRetries++;
						runAiState(aiStates[aiStateTop], 2, false);
						aiStates[aiStateTop] = 1;
						runAiState(1, 0, false);
					} else
					{
						if(chosenAction < 0 && aiSearchPass != 1)
						{
							// The bonus restart happens only once per round, because specialEvent is
							// set before state 1 is re-entered.
							if(mode == 1 && !specialEvent  && ballInHand && allowInput)
							{
								specialEvent = true;
								int[] v1 = makeVector(0, 0);
								applyRandomOffset(v1);
								cueBall.setPosition(v1[0], v1[1]);
								enqueueAllTargets();
								runAiState(aiStates[aiStateTop], 2, false);
								aiStates[aiStateTop] = 1;
								runAiState(1, 0, false);
							} else
							{
								forceUpdate = false;
								aiStates[aiStateTop] = 3;
								runAiState(3, 0, false);
							}
						} else
						if(cleanPushOut && chosenAction < 0)
						{
							pushOut = true;
							runAiState(aiStates[aiStateTop], 2, false);
							aiStates[aiStateTop] = -1;

							runAiState(-1, 0, false);
						} else
						{
							aiStates[aiStateTop] = 6;

							runAiState(6, 0, false);
						}
					}
				}
				return;
			}
			return;

		case 6:
			if(phase == 1)
			{
				if(flag)
				{
					runAiState(aiStates[aiStateTop], 2, false);
					aiStates[aiStateTop] = -1;
					runAiState(-1, 0, false);
				}
				return;
			}
			if(phase == 0)
			{
				// The loop stops on the first active unit whose bit is set. Mode 2 uses the slot's
				// second mask. scanUnit is left pointing at that unit, or at null if none
				// matched.
				if(chosenAction < 0)
				{
					scanUnit = Unit.firstUnit;
					while(scanUnit != null)
					{
						if(!scanUnit.removed)
						{
							int ballNumber = scanUnit.number;
							if(mode == 2 ? (playerBallMasks[(currentPlayer << 2) + 1] & 1 << ballNumber) != 0 : (playerBallMasks[currentPlayer << 2] & 1 << ballNumber) != 0)
							{
								int toBall[] = makeVector(scanUnit.posX - cueBall.posX, scanUnit.posY - cueBall.posY);
								assignVector(aimDirection, toBall[0], toBall[1]);
								break;
							}
						}
						scanUnit = scanUnit.next;
					}
					// 12288 is 75 percent of 16384.
					lastPower = 12288;
				} else
				{
					applyAction(chosenAction);
				}
			}
		}
	}
    
    public static void setupScreen(int id) {
		byte flags = 0;
		int height = 0;
		int planes = -1;
		int frameSize = 0;

		switch (id)
		{
            case 16:
                ballMarker = new Actor();
                ballMarker.spriteId = 16;
                ballMarker.setOrder(-1, 1);
                ballMarker.looping = true;
                break;

            case 17:
                menuSprite = new Actor(184, 186);
                menuSprite.setPosition(88, 42);
                break;

            case 24:
                // Existing actors are reused and re-initialised, so a repeated setup keeps the
                // same object.
                if (cue == null) cue = new Unit(512, new Actor());
                cue.number = 24;
                cue.sprite.set(24, 0, 0, -99, 0, 0, 3, 1, false);
                break;

            case 27:
                powerMeters = new Actor[2];
                for (int i = 0; i < 2; i++)
                {
                    powerMeters[i] = new Actor();
                    powerMeters[i].set(27, 0, 0, 0, 0, 0, 1, 1, false);
                    markUsed(82);
                    loadResources(-1);
                }
                break;

            case 35:
                loadResources();
                setFontMetrics(-1, 4, 12, 11);
                break;

            case 41:
                if (cueSprite == null) cueSprite = new Actor();
                cueSprite.set(41, 0, 0, -99, -99, -99, 5, 2, true);
                break;

            case 43:
                if (spinPanel == null) spinPanel = new Actor();
                spinPanel.set(43, 20, 31, 0, -99, -99, -99, 2, true);
                labels = new String[4];
                labels[0] = wrapText(getString(6684712), 64);
                labels[1] = wrapText(getString(6684713), 64);
                labels[2] = wrapText(getString(6684714), 64);
                labels[3] = getString(6684715);
                break;

            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                // Ids 46 to 54 all reach setupIcon, but it ignores slots of 4 and above, so only
                // 46 to 49 build a cursor sprite.
                setupIcon(id - 46);
                break;

            case 55:
                if (bottomLabel == null) bottomLabel = new Actor();
                bottomLabel.persistent = false;
                bottomLabel.set(55, 10, 180, 0, -99, -99, 6, 2, false);
                break;

            // saveData keeps 9 bytes per id at offset 9 * id: a big-endian int at +0 passed as w,
            // one at +4 passed as h, and a flags byte at +8. For example, id 58 reads from 522 to
            // 530.
            case 58:
                height = 522;
                int h = readIntBE(saveData, height + 4);
                int w = readIntBE(saveData, height + 0);
                
                flags = saveData[height + 8];
                

                if (arrowUp == null)
                    arrowUp = new Actor(w, h, planes, frameSize, false, flags);
                arrowUp.setAnim(0);
                arrowUp.setOrder(6, 2);
                
                if (footerBar == null)
                    footerBar = new Actor(w, h, planes, frameSize, false, flags);
                footerBar.setAnim(1);
                footerBar.setOrder(6, 2);
                break;

            case 59:
                height = 531;
                h = readIntBE(saveData, height + 4);
                w = readIntBE(saveData, height + 0);
                flags = saveData[height + 8];
        
                if (profileTitle == null)
                    profileTitle =
                        new Actor(w, h, planes, frameSize, false, flags);
                profileTitle.set(59, 100, 51, 0, -99, -99, -99, 2,
                        profileTitle.looping);
                break;

            case 60:
                if (cursorSprite == null) cursorSprite = new Actor();
                cursorSprite.set(60, 0, 0, 0, 0, 0, 4, 2, true);
                break;

            case 61:
                targetBallBadges = new Actor[2];
                for (height = 0; height < 2; height++)
                {
                    targetBallBadges[height] = new Actor();
                    targetBallBadges[height].set(61, 0, 0, 0, -99, -99, 1, 1, true);
                }
                // With dividerY at 92 the bars sit at x 10 and x 302.
                targetBallBadges[0].setPosition(dividerY - 92 + 10,
                        dividerOffset + 9);
                targetBallBadges[1].setPosition(dividerY + 210,
                        dividerOffset + 9);
                break;

            case 63:
                height = 567;
                h = readIntBE(saveData, height + 4);
                w = readIntBE(saveData, height + 0);
                flags = saveData[height + 8];
         
                if (celebration == null)
                    celebration = new Actor(w, h, planes, frameSize, false, flags);
                celebration.frame = 0;
                celebration.setAnim(0);
                celebration.setPosition(105, 185);
                celebration.setOrder(-1, 2);
                celebration.persistent = false;
                break;

            case 64:
                height = 576;
                h = readIntBE(saveData, height + 4);
                w = readIntBE(saveData, height + 0);
                flags = saveData[height + 8];

                if (trophySprite == null)
                    trophySprite =
                            new Actor(w, h, planes, frameSize, false, flags);
                trophySprite.frame = 0;
                trophySprite.setAnim(0);
                trophySprite.setPosition(120, 135);
                trophySprite.setOrder(-1, 2);
                trophySprite.persistent = false;
                break;

            case 66:
                height = 594;
                h = readIntBE(saveData, height + 4);
                w = readIntBE(saveData, height + 0);
                flags = saveData[height + 8];
                
                if (ghostBall == null) ghostBall =
                            new Unit(512, new Actor(w, h, planes, frameSize, false, flags));
                ghostBall.number = 66;
                ghostBall.sprite.setOrder(-1, 1);
                ghostBall.sprite.spriteId = 66;
                ghostBall.sprite.setPosition(73, 190);
                break;

            case 67:
            case 68:
            case 69:
            case 70:
            case 72:
                // Index is id - 67, so 72 uses animSprites[5], the last of six. Id 71 is not
                // listed and falls to default.
                height = 9 * id;
                h = readIntBE(saveData, height + 4);
                w = readIntBE(saveData, height + 0);
                flags = saveData[height + 8];

                    height = id - 67;
                    if (animSprites[height] == null)
                    {
                        animSprites[height] =
                                new Actor(w, h, planes, frameSize, false, flags);
                    }
                    animSprites[height].set(id, 120, 160, 0, 0, -99, -99, 2, false);
                break;
            case 73:
                if (hintSprite == null) hintSprite = new Actor(110, 120);
                hintSprite.setPosition(120, 190);
                hintSprite.setOrder(-1, 1);
                hintSprite.persistent = false;
                break;

            case 76:
                if (challengeIntroSprite == null) challengeIntroSprite = new Actor(104, 114);
                challengeIntroSprite.setPosition(120, 160);
                challengeIntroSprite.setOrder(-1, 1);
                challengeIntroSprite.persistent = false;
                break;

            case 77:
                logoSprite = new Actor();
                logoSprite.spriteId = 77;
                logoSprite.setOrder(2, 1);
                logoSprite.looping = false;
                break;

            case 83:
                bottomButton = new Actor();
                bottomButton.set(83, 0, 0, -99, -99, -99, 0, 0, false);
                bottomButton.setLooping(true);
                break;

            case 85:
                stopAllPlayers();
                loadSoundSet(true);
                preloadPlayers();
                break;

            case 86:
                markUsed(122);
                loadResources(-1);
                loadStatTable();
                markUnused(122);
                loadResources(-1);
                break;

            case 87:
                initResourceTables();
                break;

            case 88:
                loadTables();
                // the modes' tables (lessons, challenge venues, bets) have no other loader
                loadModeTables();
                break;

            case 91:
                if (aiThinkingSprite == null) aiThinkingSprite = new Actor(106, 116);
                aiThinkingSprite.setPosition(120, 160);
                aiThinkingSprite.setOrder(-1, 1);
                aiThinkingSprite.persistent = false;
                break;

            case 92:
                interruptOverlay = new Actor();
                interruptOverlay.set(92, 0, 0, -99, -99, -99, 7, 2, false);
                break;

            default:
                break;
		}
	}

    public static void setupIcon(int slot)
    {
        if (slot >= 4) return;
        int i = -1;
        byte flags = 0;
        // Same 9-byte record layout as in setupScreen. For example, slot 2 reads from offset 432.
        int offset  = 9*(46 + slot);
        int h = readIntBE(saveData, offset + 4);
        int w = readIntBE(saveData, offset + 0);
        flags = saveData[offset + 8];
        if (cursorSprites[slot] == null)
            cursorSprites[slot] =
                new Actor(w, h, i, 0, false, flags);
        cursorSprites[slot].set(46, 0, 0, -99, -99, -99, 1, 1, true);
        loadLabel(slot);
    }

    public void drawBorders(Graphics g)
    {
        g.setClip(splashBallX, 140, 40, 40);
        Actor.drawBubble(g, 3, splashBallX, 140, 40);
        Actor.drawBubble(g, 0, resourceSize - 40, 140, 40);
    }

    // Writes the value little-endian, lowest byte first
    private static void writeInt(ByteArrayOutputStream out, int val)
    {
        out.write(val & 0xff);
        out.write((val >> 8) & 0xff);
        out.write((val >> 16) & 0xff);
        out.write((val >> 24) & 0xff);
    }

    /**
     * A slot record holds the 8 entries of profileRecords[rec] as little-endian ints (32 bytes). Then
     * comes one length byte followed by one byte per name char. It is stored under record id 1 +
     * rec, so ids 1 to 3 cover the three slots.
     */
    private void saveProfile(int rec)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++)
        {
            writeInt(baos, profileRecords[rec][i]);
        }
        for (int i=0; i < 1; i++)
        {
            byte slen = (byte) nameBuffers[rec][i].length();
            char[] tmp = new char[slen];
            nameBuffers[rec][i].getChars(0, slen, tmp, 0);
            baos.write(slen);
            for (int j=0; j < slen; j++)
            {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so each char is stored as
                // one byte.
                baos.write((int)tmp[j]);
            }
        }
        byte[] data = baos.toByteArray();
        writeRecord(1 + rec, data, data.length);
    }

    private void commitSave()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int n = cheatAllowed ? 1 : 0;
        writeInt(baos, n);
        byte[] data = baos.toByteArray();
        writeRecord(8, data, data.length);
        System.out.println("SAVED:"+this+","+8+","+data+":"+n);
        n = 0;
        baos = null;
        System.gc();
    }

    public static void clearSlotName(int curSlot, int n)
    {
        nameBuffers[curSlot][n].delete(0, nameBuffers[curSlot][n].length());
    }

    public static boolean isOptionUnavailable(int slot)
    {
        return profileRecords[slot][0] == 0;
    }

    public static boolean isCareerLost(int slot)
    {
        return profileRecords[slot][0] == 3;
    }

    public static boolean isCareerComplete(int slot)
    {
        return profileRecords[slot][0] == 4;
    }

    public boolean loadSlot(int rec)
    {
        if (!hasRecord(1 + rec)) {
            return false;
        }
        byte[] data = readRecord(1 + rec);
        int pos = 0;
        for (int i=0; i < 8; i++)
        {
            // Reassembles the little-endian ints written by writeInt, lowest byte first.
            profileRecords[rec][i] = (data[pos] & 0xff) +
                ((data[pos+1] & 0xff) << 8) +
                ((data[pos+2] & 0xff) << 16) +
                ((data[pos+3] & 0xff) << 24);
            pos += 4;
        }
        for (int i=0; i < 1; i++)
        {
            byte slen = data[pos++];
            // The old name is cleared first so the stored chars replace it rather than being
            // appended.
            clearSlotName(rec, i);
            for (int j=0; j < slen; j++)
            {
                nameBuffers[rec][i].append((char)data[pos++]);
            }
        }
        return true;
    }

    public boolean loadSettings()
    {
        // With no settings record, cheatAllowed falls back to true.
        if (!hasRecord(8)) {
            cheatAllowed = true;
            return false;
        }
        byte[] data = readRecord(8);
        int pos = 0;
        int tmp = 0;
        int n = (data[pos] & 0xff) + ((data[pos+1] & 0xff) << 8) + ((data[pos+2] & 0xff) << 16) + ((data[pos+3] & 0xff) << 24);
        pos += 4;
        System.out.println("LOADED:"+this+","+8+","+data+":"+n);
        // Only a stored 1 enables cheats. Any other value disables them.
        cheatAllowed = (n == 1) ? true : false;
        return true;
    }

    /**
     * Actor layout: entry 0 is the slot type (0 means empty, and 3 or 4 are tested), entry 1 goes
     * to setOpponent, entry 2 sets both mode and selectedRuleSet, and a nonzero entry 7 sets
     * placingCueBall.
     */
    public static void selectSlot(int n)
    {
        profile = n;
        n = profileRecords[profile][1];
        setOpponent(n);
        mode = profileRecords[profile][2];
        selectedRuleSet = profileRecords[profile][2];
        placingCueBall = profileRecords[profile][7] != 0 ? true : false;
        setItemText(buttons[currentPlayer],
            nameBuffers[profile][0].toString());
    }

    public void resetProfile(int s)
    {
        // Entries 1 and 2 are left as they were. Only the type, entries 3 to 7 and the name are
        // reset.
        profileRecords[s][0]= 0;
        profileRecords[s][3] = 150;
        profileRecords[s][4] = 0;
        profileRecords[s][5] = 3;
        profileRecords[s][6] = 0;
        profileRecords[s][7] = 0;
        for (int i=0; i < 1; i++)
        {
            clearSlotName(s, i);
        }
    }

    public static void applyUpgrade(int slot, int type)
    {
        int i = 0;
        int l = 0;
        switch (type)
        {

        case 4:
            if (menuSelection != 2)
                return;
            // Entry 4 halved picks the bit and table row. For example, entry 4 = 5 gives i = 2,
            // which sets bit 4 in entry 6. Type 4 applies only when menuSelection is 2.
            i = profileRecords[slot][4] >> 1;
            profileRecords[slot][3] += getTierValue(attemptsLeft);
            profileRecords[slot][6] |= 1 << i;
            break;

        case 1:
            i = profileRecords[slot][4] >> 1;
            profileRecords[slot][3] += bet;
            profileRecords[slot][3] += tierStakes[i][2];
            // All four values of shotBonusTally[1] are added to entry 3, on top of bet and the
            // row's third tierStakes value.
            for (l = 0; l < 4; l++)
            {
                profileRecords[slot][3] +=
                        shotBonusTally[1][l];
            }

            break;

        default:
            return;
        }
    }


   public static int getTierValue(int tier) {
      // The low bit of [4] is a flag, so the level is the rest of the value.
      int level = profileRecords[profile][4] >> 1;
      int value = tierStakes[level][3];
      if (tier == 2) {
         return value;
      } else {
         // For example, a value of 100 gives 100 for tier 2, 50 for tier 1, and 20 for any other
         // tier.
         return tier == 1 ? value / 2 : value / 5;
      }
   }

   private void saveScores() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      for(int slot = 0; slot < 4; ++slot) {
         writeInt(stream, highScoreData[slot][1]);
         writeInt(stream, highScoreData[slot][2]);
         // Only the low 8 bits of [0] are stored.
         stream.write(highScoreData[slot][0]);
         byte[] nameBytes = highScoreNames[slot].getBytes();
         stream.write((byte)nameBytes.length);

         for(int j = 0; j < nameBytes.length; ++j) {
            stream.write(nameBytes[j]);
         }
      }

      byte[] data = stream.toByteArray();
      writeRecord(4, data, data.length);
   }

   private void loadScores() {
      // Scores are read once. Later calls keep the arrays already in memory.
      if (highScoreData != null) {
         return;
      }

      highScoreNames = new String[4];
      highScoreData = new int[4][3];
      if (!this.hasRecord(4)) {
         this.resetScores();
      } else {
         int offset = 0;
         byte[] data = readRecord(4);

         for(int slot = 0; slot < 4; ++slot) {
            // The record stores ints little-endian, byte 0 lowest. The field order here must match
            // saveScores exactly: [1], [2], one byte for [0], a length byte, then the name bytes.
            highScoreData[slot][1] = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
            offset += 4;
            highScoreData[slot][2] = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
            offset += 4;
            highScoreData[slot][0] = data[offset++];
            byte nameLength = data[offset++];
            highScoreNames[slot] = "";

            for(int j = 0; j < nameLength; ++j) {
               highScoreNames[slot] = highScoreNames[slot] + (char)data[offset++];
            }
         }
      }
   }

   public void resetScores() {
      markUsed(128);
      loadResources(-1);
      // The defaults use a different layout from the saved record: big-endian name id, big-endian
      // score, then one byte each for [0] and [2]. highScoreNames and highScoreData must already be
      // allocated.
      byte[] data = getByteArray(128);
      int offset = 0;

      for(int slot = 0; slot < 4; ++slot) {
         int nameId = readIntBE(data, offset);
         offset += 4;
         highScoreNames[slot] = getString(nameId);
         highScoreData[slot][1] = readIntBE(data, offset);
         offset += 4;
         highScoreData[slot][0] = data[offset++];
         highScoreData[slot][2] = data[offset++];
      }
   }

   public boolean addScore() {
      this.loadScores();

      int rank;
      // The table is kept in descending score order. A new score equal to a stored one ranks above
      // it.
      for(rank = 0; rank < 4 && profileRecords[profile][3] < highScoreData[rank][1]; ++rank) {
      }

      if (rank >= 4) {
         highlightIndex = -1;
         return false;
      } else {
         // Lower entries are shifted down before the new one is written, and the old fourth entry
         // is dropped.
         for(int slot = 3; slot > rank; --slot) {
            highScoreNames[slot] = highScoreNames[slot - 1];
            highScoreData[slot][1] = highScoreData[slot - 1][1];
            highScoreData[slot][0] = highScoreData[slot - 1][0];
            highScoreData[slot][2] = highScoreData[slot - 1][2];
         }

         int percent = profileRecords[profile][4] >> 1;
         // Completion is (level + bits set) out of 15. For example, level 6 with 3 bits set gives
         // 600 / 15 = 40.
         percent = 100 * (percent + bitCount(profileRecords[profile][6])) / 15;
         highScoreNames[rank] = nameBuffers[profile][0].toString();
         highScoreData[rank][1] = profileRecords[profile][3];
         highScoreData[rank][0] = characterSlots[0];
         highScoreData[rank][2] = percent;
         this.saveScores();
         highlightIndex = rank;
         return true;
      }
   }

   public void saveOptions() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      int flags = 0;
      if (aimGuideOn) {
         flags |= 1;
      }

      if (tutorialPending) {
         flags |= 2;
      }

      // bit 2 sound, bit 3 vibration (the options' rows 0 and 3)
      if (introActive) {
         flags |= 4;
      }

      if (musicEnabled) {
         flags |= 8;
      }

      // The layout is a flag byte (bit 0 aimGuideOn, bit 1 tutorialPending) followed by six
      // little-endian ints. The second and sixth ints are written as 0. loadOptions reads the same
      // order.
      stream.write((byte)flags);
      writeInt(stream, unlockMask);
      writeInt(stream, 0);
      writeInt(stream, opponentUnlockMask);
      writeInt(stream, unlockedChallenges);
      writeInt(stream, cueStyles[0]);
      writeInt(stream, 0);
      byte[] data = stream.toByteArray();
      writeRecord(6, data, data.length);
   }

   private void loadOptions() {
      // With no record, only these two flags are set. unlockMask, opponentUnlockMask, unlockedChallenges and
      // cueStyles[0] keep whatever they already hold, and showIntroTip is untouched.
      if (!this.hasRecord(6)) {
         aimGuideOn = true;
         tutorialPending = true;
      } else {
         showIntroTip = false;
         byte[] data = readRecord(6);
         int offset = 0;
         byte flags = data[offset++];
         aimGuideOn = (flags & 1) != 0;
         tutorialPending = (flags & 2) != 0;
         introActive = (flags & 4) != 0;
         effectsOn = introActive;
         musicEnabled = (flags & 8) != 0;
         unlockMask = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         // reserved value, read and ignored
         int reserved = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         opponentUnlockMask = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         unlockedChallenges = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         cueStyles[0] = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         // reserved value, read and ignored
         int reservedTail = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
      }
   }

   public static void jitterParticles() {
      // The walk follows next links and stops after index 15.
      for(Unit unit = cueBall; unit != null && unit.number <= 15; unit = unit.next) {
         // (random & 0x28) is 0, 8, 32 or 40. The shift left then right by 14 cancels, so each
         // nudge is 163 times that: 0, 1304, 5216 or 6520, never negative.
         unit.move(0, (int)(163L * ((random.nextInt() & 0x28) << 14) >> 14));
         unit.move((int)(163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
      }
   }

   public static void updateFrames() {
      for(Unit unit = cueBall; unit != null && unit.number <= 15; unit = unit.next) {
         // Units with index up to 8 get speed 2. The rest get a random speed from 2 to 5.
         unit.sprite.setAnim(unit.number <= 8 ? 2 : (3 & random.nextInt()) + 2);
      }
   }

   public static void prepareShot(Unit unit, boolean full) {
      // Power uses a 14-bit fraction, so 16384 is full strength. Without the full flag, the shot
      // is charged by lastPower.
      int power = (int)(full ? 16384L : lastPower);
      int[] offset = cueTipOffset;
      normalizeVector(aimDirection);
      copyVector(unit.direction, aimDirection);
      unit.speed = (int)(power * 4505600L >> 14);
      // Holding power of 15564 or more (about 0.95 of the full 16384) with the offset's squared
      // length at most 262144 takes this branch. At full power the shot is 200 + (300 * 820 >> 14)
      // = 215, and spin is a third of it, 71.
      if (cueRaised && 262144 >= vectorLengthSq(offset) && power >= 15564) {
         int shot = 200 + (int)(300 * (1 * (power - 15564)) >> 14);
         unit.strength = shot;
         unit.spin = shot / 3;
         canRetry = true;
      } else {
         // This divides by the 147456 limit that moveCamera enforces, so a full-length offset maps
         // to 16384 (1.0 in 14-bit fraction). For example, offset[1] = -147456 gives (147456 <<
         // 28) / 147456 >> 14 = 16384.
         int forward = (int)(((long)-offset[1] << 28) / 147456L >> 14);
         int side = (int)(((long)offset[0] << 28) / 147456L >> 14);
         copyVector(unit.velocity, aimDirection);
         scaleVector(unit.velocity, (int)(forward * 3276800L >> 14));
         if (cueRaised) {
            int[] sideVec = new int[2];
            copyVector(sideVec, aimDirection);
            perpendicular(sideVec);
            scaleVector(sideVec, (int)(side * 3276800L >> 14));
            subtractVector(unit.velocity, sideVec);
         } else {
            scaleVector(unit.velocity, power);
            unit.curve = (int)((long)power * side >> 14);
         }
      }
   }

   public static void setTargetAngle(int angle) {
      rotateVector(aimDirection, angle);
      targetSlot = -1;
      aimAtTarget();
   }

   public static void aimAtTarget() {
      if (selectedUnit > 0) {
         Unit target = ballsByNumber[selectedUnit];
         prepareShot(cueBall.probe, true);
         tutorialDone = Unit.traceDistance(Integer.MAX_VALUE, ballsByNumber[0].probe, target) < Integer.MAX_VALUE;
         if (tutorialDone) {
            Unit aimed = 2 == tutorialIndex ? ballsByNumber[3] : target;
            assignVector(aimDirection, aimed.posX - cueBall.posX, aimed.posY - cueBall.posY);
         }
      }

   }

   public static void stepView(int step) {
      if (visibleCount <= 0) {
         return;
      }

      if (targetSlot < 0) {
         int angle = angleOf(aimDirection[1], aimDirection[0]);
         targetSlot = -1;

         // This finds the first sorted slot whose angle is at least the current aim. It stops at
         // visibleCount when every target lies below the aim.
         for(; true;) {
            ++targetSlot;
            if (targetSlot >= visibleCount || angle <= aimTargets[targetSlot][0]) {
               break;
            }
         }

         targetSlot += step;
         if (step > 0) {
            // Landing on that slot already counts as one step forward, so +1 selects it and -1
            // selects the one before it.
            --targetSlot;
         }
      } else {
         targetSlot += step;
      }

      // This wraps into 0..visibleCount-1. It holds for steps no smaller than -visibleCount.
      targetSlot = (targetSlot + visibleCount) % visibleCount;
      Unit target = ballsByNumber[aimTargets[targetSlot][1]];
      assignVector(aimDirection, target.posX - cueBall.posX, target.posY - cueBall.posY);
      if (selectedUnit > 0) {
         tutorialDone = ballsByNumber[tutorialIndex == 2 ? 3 : selectedUnit].number == aimTargets[targetSlot][1];
      }

   }

   public static void collectTargets() {
      visibleCount = 0;
      targetSlot = -1;

      for(int slot = 0; slot < 16; ++slot) {
         Unit unit = ballsByNumber[slot];
         // playerBallMasks holds four ints per slot. Entry 1 is the targetable set tested here;
         // resetShotSetup tests entry 0.
         if (!unit.removed && unit != cueBall && (playerBallMasks[(currentPlayer << 2) + 1] & 1 << unit.number) != 0) {
            int angle = angleOf(unit.posY - cueBall.posY, unit.posX - cueBall.posX);
            aimTargets[visibleCount][1] = slot;
            aimTargets[visibleCount][0] = angle;
            ++visibleCount;
         }
      }

      // sort by angle
      for(int i = 0; i < visibleCount; ++i) {
         int smallest = i;

         for(int j = i + 1; j < visibleCount; ++j) {
            if (aimTargets[j][0] < aimTargets[smallest][0]) {
               smallest = j;
            }
         }

         int[] entry = aimTargets[i];
         aimTargets[i] = aimTargets[smallest];
         aimTargets[smallest] = entry;
      }

   }

   public static void moveCamera(int dx, int dy) {
      cueTipOffset[0] += dx;
      cueTipOffset[1] += dy;
      int length = vectorLength(cueTipOffset);
      // The offset's length is capped at 147456. Longer offsets are brought back to that length
      // and keep their direction, which keeps the division in prepareShot within 1.0.
      if (length > 147456) {
         scaleVector(cueTipOffset, 147456);
         divideVector(cueTipOffset, length);
      }

      spinPanel.drawn = true;
   }

   public static void resetShotSetup() {
      collisionCount = 0;
      cueDistance = 131072;
      if (!allowInput) {
         assignVector(aimDirection, 0, 16384);
      }

      setTargetAngle(0);
      cueAngle = cameraAngle();
      assignVector(cueTipOffset, 0, 0);
      cueRaised = false;
      lastPower = 0;
      shotPower = 0;
      powerRising = true;

      byte candidates = 0;
      byte lastCandidate = 0;
      if (dragging && (mode == 0 || mode == 1)) {
         // pick the target automatically when only one candidate remains
         for(int slot = 1; slot < 16 && candidates <= 1; ++slot) {
            if (!ballsByNumber[slot].removed && (playerBallMasks[(currentPlayer << 2) + 0] & 1 << ballsByNumber[slot].number) != 0) {
               ++candidates;
               lastCandidate = (byte)slot;
            }
         }

         if (candidates == 1) {
            targetBall = lastCandidate;
         } else {
            targetBall = 0;
         }
      }

   }

   public static void simulateTurns() {
      if (ballSnapshot == null) {
         ballSnapshot = new Unit[16];

         for(int slot = 0; slot < 16; ++slot) {
            ballSnapshot[slot] = new Unit(ballsByNumber[slot]);
         }
      }

      for(int slot = 0; slot < 16; ++slot) {
         // The snapshot is refreshed on every call. ballSnapshot is allocated once and reused.
         ballSnapshot[slot].copyFrom(ballsByNumber[slot]);
      }

      focusUnit = null;
      int pairIndex = 0;
      int turn = 0;

      // This runs a throwaway prediction. It steps by 50 until nothing moves. focusUnit is kept
      // only when exactly one collision pair reaches state 2; a second one clears it. Units are
      // restored afterwards, so the real game state never changes.
      do {
         Unit.movingCount = 0;
         Unit.simulate(50);

         for(; pairIndex < collisionCount; ++pairIndex) {
            if (collisionList[pairIndex][1].state == 2) {
               if (focusUnit != null) {
                  focusUnit = null;
                  // the track stays cleared: no later pair is scanned
                  pairIndex = collisionList.length;
                  break;
               }

               focusUnit = collisionList[pairIndex][1];
               cursorX = turn;
            }
         }

         ++turn;
      } while(Unit.movingCount > 0);

      collisionCount = 0;
      flags = 0;
      prepareShot(cueBall, false);

      for(int slot = 0; slot < 16; ++slot) {
         ballsByNumber[slot].copyFrom(ballSnapshot[slot]);
      }

   }

   public static boolean isKeyPressed(int mask) {
      // A bit set in keysPressed but not in ignoredKeys counts as a fresh press. A held bit fires
      // again only once frameTime is more than 300 past lastKeyPressTime.
      return (keysPressed & ~ignoredKeys & mask) != 0 || (keysPressed & mask) != 0 && lastKeyPressTime + 300L < frameTime;
   }

   public static boolean hasSoftKey(int slot) {
      if (softKeyIds[slot] == -1) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * The right id comes first and the left id second. -1 clears that side.
    */
   public void setSoftKeys(int rightId, int leftId) {
      if (leftId != -1) {
         softKeyIds[0] = leftId;
         setItemText(softKeyLabels[0], getString(leftId));
         softKeyLabels[0].x = 2;
         softKeyLabels[0].y = getHeight() - 12;
         softKeyLabels[0].frame = 0;
         softKeyLabels[0].insertIntoList();
      } else {
         this.clearSoftKey(0);
      }

      if (rightId != -1) {
         softKeyIds[1] = rightId;
         String label = getString(rightId);
         setItemText(softKeyLabels[1], label);
         // The right label is right-aligned with 2 pixels of margin on each side of the text.
         softKeyLabels[1].x = getWidth() - 2 - textWidth(label) - 2;
         softKeyLabels[1].y = getHeight() - 12;
         softKeyLabels[1].frame = 0;
         softKeyLabels[1].insertIntoList();
      } else {
         this.clearSoftKey(1);
      }

   }

   public void clearSoftKey(int slot) {
      if (hasSoftKey(slot)) {
         softKeyLabels[slot].removeFromList();
         softKeyIds[slot] = -1;
      }

   }

   public static void saveRowIds() {
      savedRightSoftKeyId = softKeyIds[1];
      // savedLeftSoftKeyId holds the left slot's id. restoreSoftKeys passes both ids back in the same
      // order, so they round-trip.
      savedLeftSoftKeyId = softKeyIds[0];
   }

   public void restoreSoftKeys() {
      setSoftKeys(savedRightSoftKeyId, savedLeftSoftKeyId);
   }

   public static void drawProfileBackground(Graphics g) {
      int emptyCount = 0;

      int row;
      for(row = 0; row < 3; ++row) {
         if (profileRecords[row][0] == 0 || profileRecords[row][0] == 1) {
            ++emptyCount;
         }
      }

      // Cards shift 6 pixels right only when all three rows are in state 0 or 1.
      cardsShiftedRight = emptyCount == 3;

      for(row = 0; row < 3; ++row) {
         drawPlayerCard(g, row);
      }

   }

   public static void drawCardFrame(Graphics g, int row, boolean sideOnly, boolean flashing) {
      g.setColor(0);
      if (flashing) {
         // The red fades from 255 down to 15 in steps of 16, repeating every 16 ticks of
         // blinkCounter.
         g.setColor(scaleColor(16711680, 255 - (blinkCounter & 15) * 16));
      }

      int left = 3 + (cardsShiftedRight ? 6 : 0);
      g.setClip(0, 0, 240, 320);
      if (!sideOnly) {
         g.drawRoundRect(left, 20 + row * 85, 223, 83, 16, 16);
         g.drawRoundRect(left + 1, 20 + row * 85 + 1, 221, 81, 13, 13);
      } else {
         g.drawRoundRect(left + 225, 20 + row * 85, 11, 83, 16, 16);
         g.drawRoundRect(left + 225 + 1, 20 + row * 85 + 1, 9, 81, 13, 13);
      }

   }

   public static void drawPlayerCard(Graphics g, int row) {
      int margin = 3;
      int top = 20 + row * 85;
      int left = margin + (cardsShiftedRight ? 6 : 0);
      int promoted = (profileRecords[row][4] & 1) != 0 ? 1 : 0;
      int level = profileRecords[row][4] >> 1;
      int percent = (level + bitCount(profileRecords[row][6])) * 100 / 15;
      int rank = level;
      // Levels at or past [1] are shifted by one plus one per three extra levels, modulo 4. For
      // example, level 5 with [1] = 2 gives (5 + 1 + 1) % 4 = 3.
      if (rank >= profileRecords[row][1]) {
         rank = (rank + (1 + (rank - profileRecords[row][1]) / 3)) % 4;
      }

      switch(profileRecords[row][0]) {
         case 0:
            fillRoundBox(g, left, top, 225, 85, 0, 16777215);
            drawCenteredText(g, replaceIntPlaceholder(getString(6553664), row + 1), left + 112, top + 37, 0);
            // States 0 and 1 return here, before the portrait, name and score are drawn.
            return;
         case 1:
            fillRoundBox(g, left, top, 225, 85, 0, 16777215);
            g.setColor(3355545);
            g.setClip(left + 5, top + 7, 55, 70);
            g.drawRect(left + 5, top + 7, 54, 69);
            return;
         case 2:
            fillRoundBox(g, left, top, 225, 85, 0, 16777215);
            if (promoted != 0) {
               drawText(g, replaceFirst(getString(6553662), "%s", getString(6684725 + rank)), left + 70, top + 44, 0);
            } else {
               drawText(g, replaceIntPlaceholder(getString(6553661), level + 1) + getString(6684737) + " " + getString(6684725 + rank), left + 70, top + 44, 0);
            }
            break;
         case 3:
            fillRoundBox(g, left, top, 225, 85, 0, 8355711);
            drawText(g, getString(6553665), left + 70, top + 44, 0);
            break;
         case 4:
            fillRoundBox(g, left, top, 225, 85, 0, 8355711);
            drawText(g, getString(6553666), left + 70, top + 44, 0);
            break;
         default:
            break;
      }

      // [1] indexes cursorSprites, so it must be 0 to 3.
      cursorSprites[profileRecords[row][1]].setFlag(false, (byte)1);
      // dialogOpen is true only while the portrait is drawn.
      dialogOpen = true;
      g.setClip(left + 5, top + 7, 55, 70);
      cursorSprites[profileRecords[row][1]].drawParts(0, left + 5, top + 7 + 70, g);
      dialogOpen = false;
      g.setColor(3355545);
      g.setClip(left + 5, top + 7, 55, 70);
      g.drawRect(left + 5, top + 7, 54, 69);
      drawText(g, nameBuffers[row][0].toString(), left + 70, top + 18, 0);
      drawText(g, getString(6553618 + profileRecords[row][2]), left + 70, top + 31, 0);
      drawText(g, replaceIntPlaceholder(getString(6684735), profileRecords[row][3]), left + 70, top + 57, 0);
      drawText(g, percent + "%", left + 190, top + 57, 0);
      fillRoundBox(g, left + 225, top + 0, 13, 85, 0, 16777215);
      drawTextVertical(g, getString(6553663), left + 227, top + 17, 0);
   }

   public static void drawStatBars(Graphics g, int row) {
      int margin = 3;
      int top = 15 + row * 85;
      int left = margin + (cardsShiftedRight ? 6 : 0);
      g.setColor(3355545);
      left += 70;

      for(int pos = 0; pos < 5; ++pos) {
         g.setClip(left, top + 28, 9, 1);
         g.drawLine(left, top + 28, left + 9 - 1, top + 28);
         // The character at blinkIndex is hidden whenever (blinkCounter & 7) is 0, which is one
         // tick in eight.
         if (pos < nameBuffers[row][0].length() && (pos != blinkIndex || (blinkCounter & 7) != 0)) {
            drawCenteredText(g, "" + nameBuffers[row][0].charAt(pos), left + 4, top + 18, 0);
         }

         left += 10;
      }

   }

   public static void drawCursor(Graphics g, int row, int column) {
      // 77 is the center of column 0 in drawStatBars: 3 + 70 + 4. Columns are 10 pixels apart
      // there too.
      int x = 77 + 10 * column;
      int top = 15 + row * 85;
      int baseline = 28 + 2;
      x += cardsShiftedRight ? 6 : 0;
      g.setClip(0, 0, 240, 320);
      g.setColor((blinkCounter & 1) != 0 ? 3355545 : 16711680);
      g.drawLine(x - 1, top + baseline, x + 1, top + baseline);
      g.drawLine(x, top + baseline, x, top + baseline + 1);
      g.drawLine(x - 1, top + baseline - 14, x + 1, top + baseline - 14);
      g.drawLine(x, top + baseline - 14, x, top + baseline - 15);
   }


    public void drawScrollList() {
        invalidate(true);
        int top = 30;
        int item = resultCode * 2;

        // Draws the lower row first and then the upper one. Rows are 130 px apart (80 + 50).
        for (int row = 1; row >= 0; --row) {
            if (item <= 0 && row != 0) {
                ++item;
            }

            if (item < 4) {
                // The clip is one pixel taller than the 80 px box so the 79 px highlight frame
                // fits.
                gfx.setClip(0, top + row * 80 + row * 50, 240, 81);
                // item is post-decremented, so item + 1 below is the index that was just drawn.
                drawItemDetail(gfx, 0, top + row * 80 + row * 50, 240, 80, item--);
                if (highlightIndex == item + 1) {
                    gfx.setColor(16711680);
                    gfx.setClip(0, top + row * 80 + row * 50, 240, 81);
                    gfx.drawRect(0, top + row * 80 + row * 50, 239, 79);
                }
            } else {
                --item;
                ++row;
            }
        }
    }

    public static void drawItemDetail(Graphics g, int x, int y, int width, int height, int itemIndex) {
        System.out.println(":" + itemIndex);
        System.out.println("" + highScoreData[itemIndex]);
        System.out.println("" + highScoreData[itemIndex][0] + "," + cursorSprites.length);
        // The four text lines climb up from the bottom in equal steps. For example, height 80
        // gives 19 px.
        int lineStep = (height - 4) / 4;

        // Only the low 16 bits of the first highScoreData field select the icon.
        // the icon is the character's portrait
        cursorSprites[highScoreData[itemIndex][0] & 0xffff].setFlag(false, (byte) 1);
        System.out.println(":" + itemIndex);
        Actor icon = cursorSprites[highScoreData[itemIndex][0] & 0xffff];
        x += 10;
        int bottom = y + (height - 4);
        icon.drawParts(0, x, bottom, g);
        String firstLine = replaceIntPlaceholder(getString(6553727).trim() + " ", highScoreData[itemIndex][2]);
        x += 50;
        int lineY = bottom - (SpriteData.sprites[35].modules[2] & 0xff);
        drawText(g, firstLine, x, lineY, 0);
        lineY -= lineStep;
        drawText(g, getString(6553725).trim() + " " + replaceIntPlaceholder(getString(6684735), highScoreData[itemIndex][1]), x, lineY, 0);
        lineY -= lineStep;
        drawText(g, getString(6553660).trim() + " " + highScoreNames[itemIndex], x, lineY, 0);
        lineY -= lineStep;
        drawText(g, getString(6553726).trim() + " " + getString(6553728 + itemIndex), x, lineY, 0);
    }

    public static void fillFramedRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(x, y, width, height);
        g.setColor(16777215);
        // The outline uses height - 1 so its bottom edge stays inside the clip. The fill then
        // covers only the rows between the outline's top and bottom edges.
        g.drawRect(x, y, width, height - 1);
        g.setColor(color);
        g.fillRect(x, y + 1, width, height - 2);
    }

    public static void fillRoundBox(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor) {
        g.setClip(x, y, width, height);
        g.setColor(fillColor);
        // Width and height shrink by 2 so the round outline's right and bottom edges fall inside
        // the clip.
        g.fillRoundRect(x, y, width - 2, height - 2, 16, 16);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, width - 2, height - 2, 16, 16);
    }

    public static void drawBetScreen(Graphics g) {
        int top = 115;
        int height = 90;

        // Below minBet the panel is drawn 20 px shorter and 12 px lower.
        if (profileRecords[profile][3] < minBet) {
            top += 12;
            height -= 20;
        }

        fillFramedRect(g, 0, top, 240, height, 0);
        drawLines(g, getString(6684679), 120, top + 5, 0);
        // Two values of field 4 share one row of tierStakes.
        int bonusRow = profileRecords[profile][4] >> 1;

        // The threshold lines appear only once field 3 reaches the row's first value.
        if (profileRecords[profile][3] >= tierStakes[bonusRow][0]) {
            drawLines(g, getString(6684680) + replaceIntPlaceholder(getString(6684735), tierStakes[bonusRow][0]), 120, top + 38, 0);
            drawLines(g, getString(6684681) + replaceIntPlaceholder(getString(6684735), tierStakes[bonusRow][1]), 120, top + 50, 0);
            drawLines(g, getString(6684682) + replaceIntPlaceholder(getString(6684735), profileRecords[profile][3]), 120, top + 74, 0);
        }
    }

    public static void adjustBet(int amount) {
        // The tier is picked from bet before adding, so one call can cross a threshold. For
        // example, 90 plus amount 2 gives 110.
        if (bet < 100) {
            bet += amount * 10;
        } else if (bet < 500) {
            bet += amount * 25;
        } else if (bet < 1000) {
            bet += amount * 50;
        } else {
            bet += amount * 100;
        }
    }

    // Fades selectedUnit to pulseTargetColor, which then toggles between colorA and attemptsLeft.
    public void stepColor() {
        if (pulseTargetColor == selectedUnit) {
            pulseTargetColor = pulseTargetColor == colorA ? attemptsLeft : colorA;
            return;
        }

        int[] target = new int[]{(pulseTargetColor & 16711680) >> 16, (pulseTargetColor & '\uff00') >> 8, pulseTargetColor & 255};
        int[] current = new int[]{(selectedUnit & 16711680) >> 16, (selectedUnit & '\uff00') >> 8, selectedUnit & 255};

        for (int channel = 0; channel < 3; ++channel) {
            if (current[channel] < target[channel]) {
                // Each step closes half the gap plus one, so a channel never overshoots and lands
                // exactly on its target. For example, 0 towards 200 goes 101, 151, 176, 189, 195,
                // 198, 200. The equality test above depends on this.
                current[channel] += ((target[channel] - current[channel]) >> 1) + 1;
            } else if (current[channel] > target[channel]) {
                current[channel] -= ((current[channel] - target[channel]) >> 1) + 1;
            }
        }

        selectedUnit = current[0] << 16 | current[1] << 8 | current[2];
    }

    public void clearMenuState() {
        Actor.clearArea();
    }

    public void drawBackground(Graphics g) {
        g.setColor(3736580);
        g.fillRect(0, 0, 240, 320);
        markUsed(35);
        loadResources(-1);
        drawImageAt(35, 0, 0);
    }

    public void invalidate(boolean redraw) {
        // The flag is consumed right away. Most branches of updateScreenState reset it to false.
        needsRedraw = redraw;
        updateScreenState();
    }

    public void updateScreenState() {
        redrawDone = false;

        // The branch is chosen by the top entry of stateStack at stackTop.
        switch (stateStack[stackTop]) {
            case 2:
                if (needsRedraw) {
                    redrawDone = true;
                    needsRedraw = false;
                    clearMenuState();
                }

                gfx.setColor(3736580);
                gfx.fillRect(0, 0, 240, 320);
                break;
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:
                // Stack entry 38 repaints the background unless menuSelection or listType is 7.
                if (menuSelection != 7 && stateStack[stackTop] == 38 && listType != 7) {
                    redrawDone = true;
                    needsRedraw = false;
                    gfx.setClip(0, 0, 240, 320);
                    drawBackground(gfx);
                    break;
                }

                // Only clears menu state, without repainting, when stackTop is not 0, no
                // transition is running and the previous stack entry is not 53. Every other way
                // through this case repaints the full background.
                if (stackTop != 0 && (stateStack[stackTop - 1] != 53 || menuSelection != 2 && menuSelection != 3)) {
                    if (stackTop != 0 && !refreshPending && stateStack[stackTop - 1] != 53) {
                        if (!refreshPending && stateStack[stackTop - 1] != 53) {
                            redrawDone = true;
                            needsRedraw = false;
                            clearMenuState();
                            break;
                        }

                        redrawDone = true;
                        needsRedraw = false;
                        gfx.setClip(0, 0, 240, 320);
                        drawBackground(gfx);
                        break;
                    }

                    redrawDone = true;
                    needsRedraw = false;
                    gfx.setClip(0, 0, 240, 320);
                    drawBackground(gfx);
                    break;
                }

                redrawDone = true;
                needsRedraw = false;
                gfx.setClip(0, 0, 240, 320);
                drawBackground(gfx);
                break;
            case 32:
            case 33:
            case 34:
            case 52:
            case 53:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            case 73:
            case 77:
                if (needsRedraw) {
                    redrawDone = true;
                    needsRedraw = false;
                    if (useClipRect) {
                        gfx.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    } else {
                        gfx.setClip(0, 0, 240, 320);
                    }

                    drawBackground(gfx);
                }
                break;
            case 37:
            case 74:
                // Image 185 is redrawn on every call whatever needsRedraw says, and redrawDone
                // stays false here.
                needsRedraw = false;
                if (useClipRect) {
                    gfx.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else {
                    gfx.setClip(0, 0, 240, 320);
                }

                drawImageAt(185, 0, 0);
                break;
            default:
                if (needsRedraw) {
                    redrawDone = true;
                    needsRedraw = false;
                    clearMenuState();
                }
                break;
        }
    }

    // Upper band drawn as is, lower band drawn rotated by 180 degrees.
    public static void drawStripes(Graphics g) {
        Image stripe = getImage(27);

        for (int x = 0; x < 240; x += 8) {
            // Each 8 px column is clipped to its own band so the two halves never overlap at y =
            // 160.
            g.setClip(x, 95, 8, 65);
            // Anchor 20 is TOP | LEFT.
            g.drawImage(stripe, x, 95, 20);
            g.setClip(x, 160, 8, 65);
            g.drawRegion(stripe, 0, 0, 8, 65, 3, x, 160, 20);
        }
    }

    public static void drawStatsBox(Graphics g, int x, int y) {
        g.setClip(x, y, 200, 72);
        g.setColor(7902195);
        g.drawRect(x + 1, y + 1, 197, 69);
        g.setColor(16775679);
        g.drawRect(x, y, 199, 71);
        g.setColor(0);
        // The inner clip trims the oversized fill so it stays inside the two frame lines.
        g.setClip(x + 2, y + 2, 196, 68);
        g.fillRect(x + 2, y + 2, 199, 71);

        g.drawImage(getImage(cueStyles[0]), 100 + x, 36 + y, 3);
        drawCrosshair(g, 100 + x, 36 + y);
        // Offsets are fixed point with 14 fraction bits, so 16384 is one pixel.
        int offsetX = cueTipOffset[0] >> 14;
        int offsetY = cueTipOffset[1] >> 14;
        g.setColor(31886);
        g.fillArc(100 + x - 2 + offsetX, 36 + y - 2 + offsetY, 5, 5, 0, 360);
        profileTitle.setAnim(cueRaised ? 1 : 0);
        // dialogOpen is true only while the banner is painted here.
        dialogOpen = true;
        int frameId = SpriteData.sprites[profileTitle.spriteId].animations[profileTitle.animIndex][1 + profileTitle.frame] & 0xff;
        profileTitle.drawParts(frameId, 100 + x + offsetX, 36 + y + offsetY, g);
        dialogOpen = false;
        drawText(g, labels[0], x + 8, y + 10, 0);
        drawText(g, cueRaised ? labels[2] : labels[1], x + 128, y + 10, 0);
        drawCenteredText(g, labels[3], x + 100, y + 56, 0);
    }

    public static void showTableSprites() {
        for (Unit unit = firstBall; unit != null; unit = unit.next) {
            // Paused units in the firstBall list are skipped. A unit still on sprite 0 gets
            // animation 1 first.
            if (!unit.hidden) {
                if (unit.sprite.spriteId == 0) {
                    unit.sprite.setOrder(1, -1);
                }

                unit.sprite.insertIntoList();
            }
        }
    }

    public static void hideTableSprites() {
        for (Unit unit = firstBall; unit != null; unit = unit.next) {
            unit.sprite.removeFromList();
        }
    }

    public static void syncTableSprites() {
        for (Unit unit = firstBall; unit != null; unit = unit.next) {
            if (!unit.hidden) {
                unit.update();
            }
        }
    }

    // Takes the first free slot (spriteId -1) from the pool and marks it as taken (-2).
    public static Actor allocItem(String text) {
        for (int i = 0; i < 50; ++i) {
            if (labelPool[i].spriteId == -1) {
                labelTexts[i] = text;
                // -2 marks the slot as taken so later calls skip it. releaseLabel puts -1 back to
                // free it.
                labelPool[i].spriteId = -2;
                // The index lets setItemText and releaseLabel find this slot's entry in labelTexts.
                labelPool[i].animIndex = i;
                labelPool[i].pendingAnim = 0;
                return labelPool[i];
            }
        }

        return labelPool[50];
    }

    public static void setItemText(Actor item, String text) {
        if (item != null) {
            labelTexts[item.animIndex] = text;
        }
    }

    public static void releaseLabel(Actor item) {
        item.removeFromList();
        labelTexts[item.animIndex] = null;
        item.spriteId = -1;
        item.pendingAnim = 0;
        item.frame = 0;
    }

    public static void releaseAllItems() {
        arrowUp.removeFromList();
        footerBar.removeFromList();
        releaseLabel(messageItem);
        bottomLabel.removeFromList();
    }

    public void showMessage(String text, int style) {
        String[] names = new String[2];

        // text is compared with ==, so the swap happens only when the very same String instance is
        // passed. slot is flipped back below, so it ends unchanged. Only the names chosen for this
        // message change.
        if (mode == 0 && text == getString(6422583)) {
            currentPlayer = 1 - currentPlayer;
        }

        if (currentPlayer == 0) {
            names[0] = menuSelection == 2 ? nameBuffers[profile][0].toString() : playerNames[currentPlayer];
            names[1] = playerNames[1 - currentPlayer];
        } else {
            names[0] = playerNames[currentPlayer];
            names[1] = menuSelection == 2 ? nameBuffers[profile][0].toString() : playerNames[1 - currentPlayer];
        }

        if (mode == 0 && text == getString(6422583)) {
            currentPlayer = 1 - currentPlayer;
        }

        String wrapped = wrapText(replaceTokens(text, placeholders, names), 112);

        messageItem = allocItem(wrapped);
        messageItem.spriteId = 79;
        messageItem.pendingAnim = 0;
        messageItem.setOrder(6, 2);
        messageItem.persistent = true;
        // messageLineCount holds the number of wrapped lines. Text longer than one four-line page shows
        // the footer.
        messageLineCount = countTokens(wrapped);
        messageItem.insertIntoList();
        bottomLabel.frame = 122;
        bottomLabel.animIndex = 60;
        bottomLabel.looping = false;
        bottomLabel.persistent = true;
        bottomLabel.insertIntoList();

        if (messageLineCount > 4) {
            footerBar.insertIntoList();
        }

        if (messageIndex >= 0) {
            switch (messageSides[messageIndex]) {
                case 0:
                    messageItem.frame = 0;
                    bottomLabel.looping = true;
                    // The label height is capped at four lines. For example, with a font height
                    // byte of 12 and 3 lines it is 3 * (12 + 8) + 6 = 66.
                    bottomLabel.animIndex = (messageLineCount < 4 ? messageLineCount : 4) * ((SpriteData.sprites[35].modules[2] & 0xff) + 8) + 6;
                    break;
                default:
                    messageItem.frame = 1;
                    break;
            }
        }
    }

    public static void say(int textId, int focus) {
        queueMessage(getString(textId), focus);
    }

    // Ring buffer of four pending messages.
    public static void queueMessage(String text, int focus) {
        // Head equal to tail means empty. At most three messages can be pending before a fourth
        // makes the queue read as empty.
        messages[queueHead] = text;
        messageSides[queueHead] = focus;
        if (++queueHead >= 4) {
            queueHead = 0;
        }
    }

    public static int nextMessage() {
        if (messagesEmpty()) {
            return -1;
        }

        // Returns an index into messages and messageSides, or -1 when nothing is pending.
        int tail = queueTail;
        if (++queueTail >= 4) {
            queueTail = 0;
        }

        return tail;
    }

    public static boolean messagesEmpty() {
        return queueHead == queueTail;
    }

    public static void clearQueue() {
        // Drops pending entries by moving head onto tail. The stored strings stay in the arrays.
        queueHead = queueTail;
    }

    public static void scrollDown() {
        // offset moves in pages of four lines. The up arrow appears on leaving the first page, and
        // the footer hides once the last page is reached.
        if (messageItem.pendingAnim < messageLineCount - 1) {
            messageItem.pendingAnim += 4;
            if (messageItem.pendingAnim == 4) {
                arrowUp.insertIntoList();
            }

            if (messageItem.pendingAnim >= messageLineCount - 4) {
                footerBar.removeFromList();
            }
        }

        drawResourcePanel();
    }

    public static void scrollUp() {
        // Mirrors scrollDown. The up arrow hides on the first page, and the footer returns while
        // more lines follow.
        if (messageItem.pendingAnim > 0) {
            messageItem.pendingAnim -= 4;
            if (messageItem.pendingAnim == 0) {
                arrowUp.removeFromList();
            }

            if (messageItem.pendingAnim <= messageLineCount - 4) {
                footerBar.insertIntoList();
            }
        }

        drawResourcePanel();
    }

    public static void drawMenuPanel(Graphics g, int count, int firstId, boolean withTitle, boolean withText, boolean centered) {
        // Eight pixels of padding at top and bottom plus 20 per entry. For example, 3 entries give
        // 76.
        int height = 8 + count * 20 + 8;

        if (withTitle) {
            // The title adds 10 px per wrapped line, plus one extra line.
            height += (countTokens(wrapText(getString(firstId + count - 1), 122)) + 1) * 10;
        }

        cursorSprite.x = 0;
        if (currentScreen == 3) {
            cursorSprite.x = 50;
        } else if (currentScreen == 0) {
            height += 20;
            if (promptId == 6553634 || promptId == 6553635 || promptId == 6553646 || promptId == 6553647) {
                height += 20;
            }
        }

        if (!centered) {
            cursorSprite.y = 75;
        } else {
            // Centres the dialog on y = 155. For example, height 76 gives y = 117.
            cursorSprite.y = 155 - (height >> 1);
        }

        cursorSprite.frame = 240;
        cursorSprite.animIndex = height;
        cursorSprite.looping = false;
        cursorSprite.setOrder(-1, 2);
        cursorSprite.insertIntoList();
    }

    public static void buildMenuItems(int count, int firstId, boolean withTitle, boolean withText, int top) {
        int maxWidth = 0;

        // The last entry is left out of the width measure. With a title it is placed separately,
        // centred at x = 120.
        for (int i = 0; i < count - 1; ++i) {
            int width = textWidth(getString(firstId + i));
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        // Centres the widest entry on x = 120, relative to dialog.x.
        int left = 120 - cursorSprite.x - (maxWidth >> 1);
        int itemTop;

        if (top == -1) {
            if (withTitle) {
                itemTop = cursorSprite.y + 8 + 30;
            } else {
                itemTop = cursorSprite.y + 8;
            }
        } else if (withTitle) {
            itemTop = top + 8 + 30;
        } else {
            itemTop = top + 8;
        }

        for (int i = 0; i < count; ++i) {
            if (withText) {
                buttonList[i] = allocItem(wrapText(getString(firstId + i), 122));
            } else {
                buttonList[i] = allocItem(null);
            }

            // Entries sit 20 px apart, matching the per-entry height that drawMenuPanel reserves.
            buttonList[i].set(39, left, itemTop + i * 20, -99, -99, 0, 6, 2, true);
            if (firstId + i == 6553637) {
                buttonList[i].frame = 2;
            }

            if (firstId + i == 6553641) {
                buttonList[i].frame = 3;
            }

            buttonList[i].insertIntoList();
        }

        // The last entry becomes the title line of the dialog.
        if (withTitle) {
            buttonList[count - 1].x = 120;
            buttonList[count - 1].y = cursorSprite.y + 8;
            buttonList[count - 1].pendingAnim |= 1;
        }

        itemCount = count;
        if (firstId != 6553627) {
            // The cursor sits 10 px left of the first entry.
            cueSprite.x = buttonList[0].x - 8 - 2;
            cueSprite.y = buttonList[0].y + 1;
            cueSprite.insertIntoList();
        }

        cueSprite.persistent = true;
        dialogMenu = true;
    }

    public static void initMainMenu(int count, int firstId, boolean withText) {
        System.out.println("MENU_INIT");
        int skipped = 0;
        int top = 240;

        for (int i = 0; i < count; ++i) {
            // When InGamePromo reports no support, this entry is dropped and every later entry moves
            // down one index in buttonList.
            if (firstId + i == 6553612 && !InGamePromo.isAvailable()) {
                skipped = 1;
            } else {
                if (withText) {
                    buttonList[i - skipped] = allocItem(getString(firstId + i));
                } else {
                    buttonList[i - skipped] = allocItem(null);
                }

                buttonList[i - skipped].set(39, 120, top, -99, -99, 1, 6, 2, false);
                if (firstId + i == 6553606) {
                    buttonList[i - skipped].frame = 2;
                }

                if (firstId + i == 6553608 || firstId + i == 6553609 || firstId + i == 6553610 || firstId + i == 6553611
                        || firstId + i == 6553617) {
                    buttonList[i - skipped].frame = 3;
                }

                if (firstId + i == 6553612) {
                    buttonList[i - skipped].frame = 2;
                }
            }
        }

        // All entries share y = 240. Only the first one is shown here.
        buttonList[0].insertIntoList();
        // The count drops by one whenever InGamePromo reports no support, to match the skipped entry.
        if (!InGamePromo.isAvailable()) {
            count--;
        }

        itemCount = count;
        dialogMenu = false;
    }

    public static void drawImageAt(int imageId, int x, int y) {
        if (getImage(imageId) == null) {
            return;
        }

        // Anchor 20 is TOP | LEFT. An image that is not loaded is skipped without drawing.
        gfx.drawImage(getImage(imageId), x, y, 20);
    }

    /**
     * Shared game state lives in static fields here. Menu screens, selection, collision bookkeeping
     * and level setup all read and write these fields directly, so the order of assignments across
     * methods matters.
     */


    /**
     * Each case sets messageId, the wrap modulus drawMenu uses. It can be smaller than the
     * number of built items, which leaves the rest out of navigation; for example, screen 3 builds
     * 9 items but cycles through 4.
     */
    public void showMenu(int screen) {
        blinkIndex = 0;
        currentScreen = screen;
        cursorSprite.persistent = true;
        switch (screen) {
            case 0:
                {
                    int menuItemCount = 1;
                    switch (promptId) {
                        case 6553625:
                            {
                                String message = replaceIntPlaceholder(getString(6553625), getTierValue(challengeGoal));
                                drawMenuPanel(screenGraphics, 1, 6553625, true, false, true);
                                buildMenuItems(1, 6553625, false, false, -1);
                                messageId = 0;
                                setItemText(buttonList[0], wrapText(message, 122));
                                cursorSprite.animIndex += 15;
                                break;
                            }
                        case 6553627:
                            if (menuSelection == 2 && gameType != 3 && gameMode != 4 && gameMode != 5) {
                                menuItemCount = 3;
                                drawMenuPanel(screenGraphics, menuItemCount, 6553627, false, false, true);
                                buildMenuItems(menuItemCount, 6553627, false, false, -1);
                                setItemText(buttonList[0], wrapText(getString(6553627), 122));
                                setItemText(buttonList[2], replaceIntPlaceholder(getString(6553628), profileRecords[profile][5]));
                            } else {
                                drawMenuPanel(screenGraphics, 1, 6553627, true, false, true);
                                buildMenuItems(1, 6553627, false, false, -1);
                                messageId = 0;
                                if (gameMode == 4 && menuSelection == 2) {
                                    String wrapped = wrapText(replaceIntPlaceholder(getString(6553626), getTierValue(challengeGoal - 1)), 122);
                                    int lines = countTokens(wrapped);
                                    // Text too long for one row: rebuild the panel with extra rows
                                    if (lines > 3) {
                                        // releaseMenu runs with currentScreen already 0, so the
                                        // cursor is left alone.
                                        releaseMenu();
                                        // Five wrapped lines give 1 + 2 = 3 rows.
                                        menuItemCount = 1 + (lines - 3);
                                        drawMenuPanel(screenGraphics, menuItemCount, 6553627, true, false, true);
                                        buildMenuItems(menuItemCount, 6553627, false, false, -1);
                                        messageId = 0;
                                    }
                                    setItemText(buttonList[0], wrapped);
                                    cursorSprite.animIndex += 0;
                                } else {
                                    setItemText(buttonList[0], wrapText(getString(6553627), 122));
                                    // Cancelled by the +15 after this branch, so this path leaves
                                    // value unchanged.
                                    cursorSprite.animIndex -= 15;
                                }
                            }
                            cursorSprite.animIndex += 15;
                            break;
                        default:
                            drawMenuPanel(screenGraphics, 1, promptId, true, false, true);
                            buildMenuItems(1, promptId, false, false, -1);
                            messageId = 0;
                            setItemText(buttonList[0], wrapText(getString(promptId), 122));
                            break;
                    }
                    // menuItemCount stays 1 unless one of the paths above widened the panel.
                    for (int i = 0; i < menuItemCount; i++) {
                        buttonList[i].flags = 1;
                        buttonList[i].x = 120;
                        buttonList[i].persistent = true;
                    }
                    cursorSprite.looping = true;
                    break;
                }
            case 1:
                drawMenuPanel(screenGraphics, 8, 6553637, true, true, true);
                buildMenuItems(8, 6553637, true, true, -1);
                messageId = 7;
                pauseMenuReleased = false;
                for (int i = 0; i < 8; i++) {
                    buttonList[i].persistent = true;
                }
                break;
            case 3:
                {
                    drawMenuPanel(screenGraphics, 5, 6553600, true, false, true);
                    // Nine items on five panel rows: 0 to 3 are labels, 4 to 7 are their controls
                    // moved onto the same rows, and 8 gets its own text.
                    buildMenuItems(9, 6553600, true, false, -1);
                    messageId = 4;
                    int maxRight = 0;
                    for (int i = 0; i < 9; i++) {
                        if (i < 4) {
                            setItemText(buttonList[i], getString(6553600 + i));
                            int right = buttonList[i].x + textWidth(getString(6553600 + i)) + 15;
                            if (right > maxRight) {
                                maxRight = right;
                            }
                        }
                        buttonList[i].persistent = true;
                    }
                    buttonList[1].frame = 3;
                    buttonList[2].frame = 3;
                    // Auto mode is forced off while a bottom button exists and is disabled.
                    if (bottomButton != null && !bottomButton.looping) {
                        aimGuideOn = false;
                    }
                    int leftControlX = 190;
                    // On/off labels for the option rows
                    setItemText(buttonList[4], getString(introActive ? 6684674 : 6684675));
                    setItemText(buttonList[5], getString(aimGuideOn ? 6684674 : 6684675));
                    setItemText(buttonList[7], getString(musicEnabled ? 6684674 : 6684675));
                    for (int i = 0; i < 4; i++) {
                        buttonList[4 + i].x = leftControlX;
                        buttonList[4 + i].y = buttonList[i].y;
                    }
                    buttonList[4].spriteId = 90;
                    buttonList[5].spriteId = 90;
                    buttonList[4].x = leftControlX + 7;
                    buttonList[5].x = leftControlX + 7;
                    buttonList[4].flags |= 1;
                    buttonList[5].flags |= 1;
                    buttonList[7].spriteId = 90;
                    buttonList[7].looping = false;
                    buttonList[7].x = leftControlX + 7;
                    buttonList[7].flags |= 1;
                    buttonList[6].spriteId = 81;
                    setItemText(buttonList[8], getString(6553605));
                    cursorSprite.x = 0;
                    cursorSprite.drawn = true;
                    buttonList[5].looping = false;
                    break;
                }
            case 4:
                drawMenuPanel(screenGraphics, 4, 6553650, true, true, true);
                buildMenuItems(4, 6553650, true, true, -1);
                messageId = 3;
                cursorSprite.drawn = true;
                break;
            case 6:
                initMainMenu(11, 6553606, true);
                messageId = 11;
                if (!InGamePromo.isAvailable()) {
                    // Without InGamePromo the last of the 11 rows is left out of navigation.
                    messageId--;
                }
                screenGraphics.setClip(0, 0, 240, 320);
                drawImageAt(185, 0, 0);
                gameOver = false;
                if (introActive) {
                    cursorSprite.persistent = false;
                }
                break;
            case 7:
                drawMenuPanel(screenGraphics, 4, 6553618, true, true, true);
                buildMenuItems(4, 6553618, true, true, -1);
                messageId = 3;
                break;
            case 8:
                drawMenuPanel(screenGraphics, 6, 6553670, true, true, true);
                buildMenuItems(6, 6553670, true, true, -1);
                for (int i = 0; i < 6; i++) {
                    buttonList[i].persistent = true;
                }
                messageId = 5;
                break;
            case 9:
                drawMenuPanel(screenGraphics, 3, 6553622, true, true, true);
                buildMenuItems(3, 6553622, true, true, -1);
                messageId = 2;
                break;
            case 10:
                drawMenuPanel(screenGraphics, 6, 6553676, true, true, true);
                buildMenuItems(6, 6553676, true, false, -1);
                cursorSprite.x -= 6;
                cursorSprite.frame += 12;
                for (int i = 0; i < 6; i++) {
                    buttonList[i].persistent = true;
                    if (i < 5) {
                        setItemText(buttonList[i], getString(6553676 + i));
                    }
                }
                // The cursor sits 10 pixels left of the item, the same offset drawMenu uses.
                cueSprite.x = buttonList[0].x - 8 - 2;
                setItemText(buttonList[5], getString(6553691));
                messageId = 5;
                break;
            default:
                break;
        }
    }

    public static void releaseMenu() {
        // Pairs with showMenu, which clears pauseMenuReleased on screen 1 and gameOver on screen 6.
        if (currentScreen == 1) {
            pauseMenuReleased = true;
        } else if (currentScreen == 6) {
            gameOver = true;
            barSprite.removeFromList();
        }
        for (int i = 0; i < itemCount; i++) {
            buttonList[i].persistent = false;
            releaseLabel(buttonList[i]);
        }
        if (dialogMenu) {
            cursorSprite.removeFromList();
        }
        // Screen 0 leaves the cursor active.
        if (currentScreen != 0) {
            cueSprite.removeFromList();
        }
    }

    public int drawMenu(boolean jumpTwo, boolean lockedMode) {
        if (stateStack[stackTop] == 26) {
            stopPlayer();
        }
        // Each poll returns -1, 0 or 1, so delta ranges from -2 to 2 when both key pairs are read.
        int delta = pollDirection(131076, 1048832);
        if (!lockedMode) {
            delta += pollDirection(262160, 524352);
        }
        if (delta != 0 || pendingMenuRedraws > 0) {
            if (!dialogMenu && pendingMenuRedraws <= 0) {
                if (delta != 0) {
                    if (!jumpTwo) {
                        buttonList[blinkIndex].removeFromList();
                        // Adding messageId keeps the sum non-negative before the modulo. With 5
                        // items, index 0 and delta -1 give 4. messageId must not be 0 here.
                        blinkIndex = (blinkIndex + delta + messageId) % messageId;
                        buttonList[blinkIndex].insertIntoList();
                    } else if (delta < 0) {
                        carouselScroll = -15;
                        buttonList[(blinkIndex - 2 + messageId) % messageId].insertIntoList();
                        blinkIndex = (blinkIndex - 1 + messageId) % messageId;
                    } else if (delta > 0) {
                        carouselScroll = 15;
                        buttonList[(blinkIndex + 2 + messageId) % messageId].insertIntoList();
                        blinkIndex = (blinkIndex + 1 + messageId) % messageId;
                    }
                }
            } else {
                // Cursor mode: move the cursor sprite next to the selected item
                if (stateStack[stackTop] != 37) {
                    cueSprite.drawBand(screenGraphics, 0, 0);
                }
                buttonList[blinkIndex].drawn = true;
                blinkIndex = (blinkIndex + delta + messageId) % messageId;
                // Same 10-pixel left offset that screen 10 uses when it opens; keep the two in
                // step.
                cueSprite.x = buttonList[blinkIndex].x - 8 - 2;
                cueSprite.y = buttonList[blinkIndex].y + 1;
                cueSprite.drawn = true;
                // While pendingMenuRedraws is above zero, each move redraws every item and counts
                // pendingMenuRedraws down by one.
                if (pendingMenuRedraws > 0) {
                    pendingMenuRedraws--;
                    for (int i = 0; i < messageId; i++) {
                        buttonList[i].drawn = true;
                    }
                } else {
                    buttonList[blinkIndex].drawn = true;
                }
            }
        }
        return delta;
    }

    public static void scrollUp(int newItem) {
        // Ascending order reads each item's successor before that successor is overwritten. Needs
        // messageId of at least 1.
        for (int i = 0; i < messageId - 1; i++) {
            setItemText(buttonList[i], labelTexts[buttonList[i + 1].animIndex]);
        }
        setItemText(buttonList[messageId - 1], getString(newItem));
    }

    public static void scrollDown(int newItem) {
        // Descending for the same reason as scrollUp: item i - 1 is read before it is rewritten.
        for (int i = messageId - 1; i > 0; i--) {
            setItemText(buttonList[i], labelTexts[buttonList[i - 1].animIndex]);
        }
        setItemText(buttonList[0], getString(newItem));
    }

    public int pollDirection(int upKey, int downKey) {
        // Up is checked first, so it wins when both keys are held.
        if (isKeyPressed(upKey)) {
            return -1;
        }
        if (isKeyPressed(downKey)) {
            return 1;
        }
        return 0;
    }

    public void saveState() {
        // Copies into the existing savedItems entries, so all 16 of them must be non-null, as must
        // every ball.
        for (int i = 0; i < 16; i++) {
            savedItems[i].copyFrom(ballsByNumber[i]);
            savedVisible[i] = ballsByNumber[i].hidden;
            savedXs[i] = ballsByNumber[i].posX;
            savedYs[i] = ballsByNumber[i].posY;
        }
        savedTick = lastPower;
        copyVector(savedPos, cueTipOffset);
        savedMoving = cueRaised;
        copyVector(savedPair, aimDirection);
        if (dirty) {
            dirty = false;
        }
    }

    public static void restoreState() {
        for (int i = 0; i < 16; i++) {
            // This has to be checked before copyFrom overwrites triggered. An item triggered since
            // the snapshot gets its sprite set to value 2 and reactivated.
            if (ballsByNumber[i].removed && !savedItems[i].removed) {
                ballsByNumber[i].sprite.animIndex = 2;
                ballsByNumber[i].sprite.insertIntoList();
            }
            ballsByNumber[i].copyFrom(savedItems[i]);
            ballsByNumber[i].hidden = savedVisible[i];
            ballsByNumber[i].posX = savedXs[i];
            ballsByNumber[i].posY = savedYs[i];
            ballsByNumber[i].update();
        }
        copyVector(cueTipOffset, savedPos);
        lastPower = savedTick;
        cueRaised = savedMoving;
        copyVector(aimDirection, savedPair);
        eightBall.update();
    }

    public static void nextCollision() {
        // Once the list is exhausted, ids go to -1, types to 0 and currentPair to null.
        // collisionIndex is not reset here.
        if (collisionIndex >= collisionCount) {
            collisionIdA = -1;
            collisionIdB = -1;
            collisionTypeB = 0;
            collisionTypeA = 0;
            currentPair = null;
            return;
        }
        collisionTypeB = collisionList[collisionIndex][1].kind;
        collisionTypeA = collisionList[collisionIndex][0].kind;
        collisionIdA = collisionList[collisionIndex][0].number;
        collisionIdB = collisionList[collisionIndex][1].number;
        currentPair = collisionList[collisionIndex++];
    }

    // the collision the referee reads: second unit's kind is collisionTypeB, first unit's number collisionIdA
    public static int collisionTypeA;
    public static int collisionIdB;

    public static void nextSide() {
        activeSide = currentPlayer;
        // currentPlayer toggles between 0 and 1, and the side left behind is kept in activeSide.
        if (++currentPlayer > 1) {
            currentPlayer = 0;
        }
    }

    public static void previousSide() {
        activeSide = currentPlayer;
        if (--currentPlayer < 0) {
            currentPlayer = 1;
        }
    }

    public static void handleCollision(Unit first, Unit second) {
        // The pair is recorded even when first has no node and the rest is skipped.
        addCollision(first, second);
        if (first.probe == null) {
            return;
        }
        switch (second.kind) {
            case 1:
                {
                    // Spread the mark between both ids
                    int firstId = first.number;
                    int secondId = second.number;
                    // Only one direction is applied: if first is marked, second becomes marked;
                    // otherwise a marked second marks first. Ids are bit positions in an int mask,
                    // so Java uses only their low five bits.
                    int firstBit = bankedMask >> firstId & 1;
                    if (firstBit != 0) {
                        bankedMask |= firstBit << secondId;
                    } else {
                        int secondBit = bankedMask >> secondId & 1;
                        if (secondBit != 0) {
                            bankedMask |= secondBit << firstId;
                        }
                    }
                    // Id 0 never enters kissedMask.
                    if (firstId != 0 && secondId != 0) {
                        kissedMask |= 1 << secondId;
                        kissedMask |= 1 << firstId;
                    }
                    break;
                }
            case 2:
                {
                    int firstId = first.number;
                    // Outside mode 2, a hit counts only if first's id bit is set in this side's
                    // mask, playerBallMasks[currentPlayer * 4]. Side 1 reads playerBallMasks[4].
                    if (mode != 2 && (playerBallMasks[(currentPlayer << 2) + 0] & 1 << firstId) == 0) {
                        break;
                    }
                    potCount++;
                    if (firstId != 0 && (bankedMask & 1 << firstId) != 0) {
                        bankShot = true;
                    }
                    if (firstId != 0 && (kissedMask & 1 << firstId) != 0) {
                        hintMode = true;
                    }
                    break;
                }
            case 8:
            case 16:
            case 32:
            case 64:
                {
                    int firstId = first.number;
                    bankedMask |= 1 << firstId;
                    break;
                }
            default:
                break;
        }
        if (!freeView) {
            return;
        }
        switch (second.kind) {
            case 2:
                // Only every second hit of this type plays the sound
                if (alternateSound) {
                    playSound(7, true, 1);
                    delay(200);
                }
                alternateSound = !alternateSound;
                break;
            case 128:
                playSound(6, true, 1);
                delay(200);
                break;
            case 256:
                playSound(6, true, 1);
                delay(200);
                break;
            default:
                break;
        }
    }

    public static void addCollision(Unit first, Unit second) {
        // The limit equals the 75 rows of collisionList. Extra pairs are dropped after a warning.
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        // Only an exact repeat of the last pair, with the same objects in the same order, is
        // skipped. Reversed or earlier repeats are stored again.
        if (collisionCount > 0 && first == collisionList[collisionCount - 1][0] && second == collisionList[collisionCount - 1][1]) {
            return;
        }
        collisionList[collisionCount][0] = first;
        collisionList[collisionCount][1] = second;
        collisionCount++;
    }

    public static void resetCollisionFlags() {
        bankShot = false;
        hintMode = false;
        kissedMask = 0;
        bankedMask = 0;
        potCount = 0;
    }

    public static void setPortraitAnims(int value0, int valuePlus1) {
        // characterSlots maps each side to a cursorSprites index. The active side gets value0 and the
        // other side gets valuePlus1. currentPlayer must be 0 or 1.
        Actor actor = cursorSprites[characterSlots[currentPlayer]];
        actor.animIndex = value0;
        actor.drawn = true;
        Actor actor2 = cursorSprites[characterSlots[1 - currentPlayer]];
        actor2.animIndex = valuePlus1;
        actor2.drawn = true;
    }

    public static boolean keepSides;

    public static void resetGame() {
        // resumeAfterPause sets keepSides, so the next reset keeps the divider it placed and only
        // clears the flag.
        if (!keepSides) {
            currentPlayer = 0;
            dividerY = 0;
            dividerOffset = 0;
            syncTableSprites();
        } else {
            keepSides = false;
        }
        clearQueue();
        groupCommentPending[0] = false;
        groupCommentPending[0] = false;
        bonusTriggered = false;
        foulStreaks[0] = 0;
        foulStreaks[1] = 0;
        pushOut = false;
        pushPrompt = false;
        cleanPushOut = false;
        // initLesson sets gameType to 56, so the mode flags and unit it chose survive this
        // reset.
        if (gameType != 56) {
            ballInHand = false;
            freeLookLocked = false;
            tutorialDone = false;
            selectedUnit = 0;
            shotStreak = 0;
        }
        for (int i = 0; i < 4; i++) {
            shotBonusTally[0][i] = 0;
            shotBonusTally[1][i] = 0;
        }
        updateFrames();
        setPortraitAnims(0, 0);
        cueDistance = 131072;
        assignVector(aimDirection, 0, 16384);
        setTargetAngle(0);
        showTableSprites();
        matchResult = 0;
        resetCollisionFlags();
        dirty = true;
        // With dividerY and dividerOffset both 0, the bars go to (-82, 9) and (210, 9).
        targetBallBadges[0].setPosition(dividerY - 92 + 10, dividerOffset + 9);
        targetBallBadges[1].setPosition(dividerY + 210, dividerOffset + 9);
        powerMeters[0].setPosition(9, 42);
        powerMeters[1].setPosition(223, 41);
        targetBallBadges[0].frame = 0;
        targetBallBadges[1].frame = 0;
        placementRestricted = false;
        keepState = false;
        lastPower = 0;
        shotPower = 0;
        setLayers(true, true, true, false);
    }

    public static void initLesson() {
        clearQueue();
        // Lessons 0 and 1 lock free look.
        freeLookLocked = tutorialIndex < 2;
        // Default mask for slot 1. Level 1 widens it to 10 and falls through to pick unit 3; level
        // 4 sets every bit with -1.
        playerBallMasks[1] = 8;
        switch (tutorialIndex) {
            case 1:
                playerBallMasks[1] = 10;
                // falls through
            case 0:
                selectedUnit = 3;
                break;
            case 2:
            case 3:
                selectedUnit = 9;
                break;
            case 4:
                tutorialKeys = 49162;
                selectedUnit = 2;
                playerBallMasks[1] = -1;
                break;
            default:
                break;
        }
        allowInput = true;
        mode = 21;
        gameMode = 5;
        gameType = 56;
        aiLevels[0] = -1;
        aiLevels[1] = 0;
        currentPlayer = 0;
        activeSide = 1;
        showIntroTip = false;
        placementRestricted = false;
        lastPower = 0;
        shotPower = 0;
    }

    public static void prepareOpponents(boolean inResume) {
        clearQueue();
        gameMode = 0;
        mode = 0;
        selectedRuleSet = 0;
        // setOpponent is called with currentPlayer already set to the side being filled: 1 for the
        // first pick, 0 for the opponent.
        currentPlayer = 1;
        int totalMaps = bitCount(opponentUnlockMask);
        // The shift binds after the arithmetic, so this tests bit totalMaps + 5. With 3 maps that
        // is bit 8, which the initial unlockedChallenges of 1023 has set, so the random branch is taken.
        int firstMap = totalMaps <= 4 && (unlockedChallenges & 1 << totalMaps - 1 + 6) == 0 ? totalMaps - 1 : randomInt(totalMaps - 1);
        aiLevels[1] = 0;
        setOpponent(firstMap);
        // Recomputed after setOpponent for the opponent draw below.
        totalMaps = bitCount(opponentUnlockMask);
        if (inResume) {
            currentPlayer = 0;
            // The added amount is at least 1 and is wrapped by totalMaps. The opponent therefore
            // differs from firstMap whenever randomInt(totalMaps - 1) + 1 stays below totalMaps.
            int opponentOffset = firstMap + randomInt(totalMaps - 1) + 1;
            int opponentMap = opponentOffset % totalMaps;
            aiLevels[0] = -1;
            setOpponent(opponentMap);
        }
        currentPlayer = 0;
        activeSide = 1;
        nextState = 4;
        placementRestricted = false;
        lastPower = 0;
        shotPower = 0;
    }

    public static void resumeAfterPause() {
        paletteFlag = false;
        // When aiLevels[1] is -1, the divider is reset to 92 here instead.
        if (aiLevels[1] != -1) {
            currentPlayer = 1;
            activeSide = 0;
        } else {
            currentPlayer = 0;
            dividerY = 92;
            dividerOffset = 0;
            syncTableSprites();
        }
        keepSides = true;
    }

    public static void prepareNextMatch() {
        // Same keepSides handling as resetGame: a preceding resumeAfterPause keeps its divider
        // placement.
        if (!keepSides) {
            currentPlayer = 0;
            dividerY = 0;
            dividerOffset = 0;
            syncTableSprites();
        } else {
            keepSides = false;
        }
        clearQueue();
        // Entry 4 packs a boss flag in bit 0 and the next map in the higher bits. For example, 7
        // means a boss map with nextMap 3.
        boolean isBossMap = (profileRecords[profile][4] & 1) != 0;
        int nextMap = profileRecords[profile][4] >> 1;
        if (cursorSprites[characterSlots[1]] != null) {
            cursorSprites[characterSlots[1]].removeFromList();
        }
        // Pick the opponent slot, skipping the player's own
        characterSlots[1] = nextMap % 4;
        if (nextMap >= characterSlots[0]) {
            characterSlots[1] += 1 + (nextMap - characterSlots[0]) / 3;
            characterSlots[1] %= 4;
        }
        currentPlayer = 1;
        activeSide = 0;
        setOpponent(characterSlots[1]);
        if (isBossMap) {
            currentPlayer = 0;
            activeSide = 1;
            challengeIndex = 6 + nextMap;
            mode = 3;
            nextState = 63;
        } else {
            gameMode = 1;
            mode = profileRecords[profile][2];
            foulStreaks[0] = 0;
            foulStreaks[1] = 0;
            nextState = 60;
        }
        placementRestricted = false;
        lastPower = 0;
        shotPower = 0;
    }


    public static void clearScene() {
        delayTimer = 1;
        GloftMD3D.instance.resetScene();
        if (targetBallBadges != null) {
            if (targetBallBadges[0] != null) {
                targetBallBadges[0].removeFromList();
            }
            if (targetBallBadges[1] != null) {
                targetBallBadges[1].removeFromList();
            }
        }

        if (cue != null && cue.sprite != null) {
            cue.sprite.removeFromList();
            // refreshPending also disables these sprites and hides spinPanel. It is cleared only
            // after all of them are handled.
            if (refreshPending) {
                cue.sprite.looping = false;
            }
        }

        if (bottomButton != null) {
            bottomButton.removeFromList();
            if (refreshPending) {
                bottomButton.looping = false;
            }
        }

        hideTableSprites();
        if (buttons != null) {
            if (buttons[0] != null) {
                buttons[0].removeFromList();
            }
            if (buttons[1] != null) {
                buttons[1].removeFromList();
            }
        }

        int i;
        if (cursorSprites != null) {
            for (i = 0; i < cursorSprites.length; ++i) {
                if (cursorSprites[i] != null) {
                    cursorSprites[i].removeFromList();
                }
            }
        }

        if (refreshPending) {
            if (spinPanel != null) {
                spinPanel.removeFromList();
            }

            refreshPending = false;
        }

        rackBalls();
        // Restores the starting camera value of 131072 and ends any fade.
        cueDistance = 131072;
        ballInHand = false;
        lastPower = 0;
        shotPower = 0;
    }

    public static void pollLoadQueue() {
        replaySteps = 0;
        cursorX = 50;

        do {
            // Steps the simulation until an event of type 1 appears. A step that yields no event
            // resets cursorX to 50 and adds one to replaySteps.
            cursorX = Unit.trace(Unit.units, cursorX, false);
            if (cursorX >= 0) {
                if (Unit.lastContact != null && Unit.lastContact.kind == 1) {
                    break;
                }
            } else {
                cursorX = 50;
                ++replaySteps;
            }
        } while (cueBall.probe.simulateStep());

        // If cursorX is still 50, no type 1 event came before the simulation stopped, and
        // replaySteps reports -1.
        if (cursorX == 50) {
            replaySteps = -1;
        }
    }

    public static void drawSelectBox(Graphics g, int x, int y, int c) {
        // The outline from drawRect(14, 10) spans 15 × 11 pixels, one more than the fill, hence
        // the clip size. The clip is left set afterwards.
        g.setClip(x, y, 15, 11);
        g.setColor(c);
        g.fillRect(x, y, 14, 10);
        g.setColor(3355545);
        g.drawRect(x, y, 14, 10);
    }

    // Stores each ball's screen position as a byte delta, 32 bytes per frame.
    public static void encodeFrameDeltas() {
        // Frame n starts at byte n << 5. deltaBytes holds 160 bytes, which is room for frames 0 to
        // 4.
        int i = recordedFrames++ << 5;
        int pos = 0;

        for (int j = 0; j < 16; ++j) {
            Unit ball = ballsByNumber[j];
            // The body coordinates are shifted right 14 bits to get pixels. Z is negated to give
            // the screen y.
            short x = (short) (ball.probe.posX >> 14);
            short y = (short) (-(ball.probe.posY >> 14));
            // Each delta is taken against the last position stored in savedY and cast to a byte. A
            // move of more than 127 pixels in either direction between frames therefore wraps.
            deltaBytes[i++] = (byte) (x - savedY[pos]);
            deltaBytes[i++] = (byte) (y - savedY[pos + 1]);
            savedY[pos++] = x;
            savedY[pos++] = y;
        }
    }

    // Plays back one recorded frame of ball position deltas.
    public static void applyFrameDeltas() {
        // Replay accumulates into savedY, as encoding did. Starting from the same snapshot and
        // playing frames in recorded order reproduces the recorded positions.
        int i = replayFrame++ << 5;
        int pos = 0;

        for (int j = 0; j < 16; ++j) {
            Unit ball = ballsByNumber[j];
            byte dx = deltaBytes[i++];
            byte dy = deltaBytes[i++];
            short x = savedY[pos++] += dx;
            short y = savedY[pos++] += dy;
            ball.sprite.setPosition(x + dividerY, y + dividerOffset);
            // Only for a ball that did not move this frame, or whose sprite has no height, and
            // whose replayed position equals its live body position, is the ball settled or given
            // an idle frame.
            if (dx == 0 && dy == 0 || ball.sprite.animIndex == 0) {
                if (x == ball.probe.posX >> 14
                        && y == -(ball.probe.posY >> 14)) {
                    if (ball.probe.settled && !ball.probe.removed) {
                        if (!ball.settled) {
                            ball.copyFrom(ball.probe);
                        }

                        ball.settle();
                    } else if (ball.sprite.animIndex == 0) {
                        // Balls above 8 pick a random animation from 2 to 5 (nextInt() & 3 gives 0
                        // to 3). The others always use 2.
                        ball.sprite.setAnim(
                                ball.number > 8 ? (random.nextInt() & 3) + 2 : 2);
                    }
                }
            } else {
                ball.sprite.setAnim(0);
            }
        }
    }

    public static void syncPositions() {
        int slot = 0;

        for (int j = 0; j < 16; ++j) {
            Unit ball = ballsByNumber[j];
            short x = (short) (ball.probe.posX >> 14);
            short y = (short) (-(ball.probe.posY >> 14));
            // savedX and savedY get the same values, so encoding and replay share one baseline.
            savedX[slot] = x;
            savedY[slot++] = x;
            savedX[slot] = y;
            savedY[slot++] = y;
        }
    }

    public static void releaseChain(Unit first) {
        // The walk stops at the end of the list or at the first unit numbered above 15. Pocketed
        // balls are left as they are.
        for (Unit ball = first; ball != null
                && ball.number <= 15; ball = ball.next) {
            if (!ball.removed) {
                ball.sprite.removeFromList();
            }
        }
    }

    public static void focusOn(Unit first) {
        for (Unit i = first; i != null && i.number <= 15; i = i.next) {
            if (!i.removed) {
                i.sprite.insertIntoList();
            }
        }
    }

    public static void applyDefaultFrames() {
        for (Unit ball = cueBall.next; ball != null
                && ball.number <= 15; ball = ball.next) {
            // Ball 8 keeps its current image, balls 1 to 7 use image 38, and the rest use image
            // 52.
            if (ball.number == 8) {
                //do nothing
            } else if (ball.number >= 1 && ball.number < 8) {
                ball.sprite.image = getImage(38);
            } else {
                ball.sprite.image = getImage(52);
            }
        }

        // Masks 0, 1, 4 and 5 all get 65278 (0xFEFE), the same as in applyLoadedFrames.
        playerBallMasks[1] = 65278;
        playerBallMasks[5] = 65278;
        playerBallMasks[0] = 65278;
        playerBallMasks[4] = 65278;
        hasTarget = true;
    }

    public static void applyLoadedFrames() {
        int i = 1;
        for (Unit ball = cueBall.next; ball != null
                && ball.number <= 15; ball = ball.next) {
            // Images come from 9-byte saveData records, reading the int at offset 4. Counting
            // starts at record 1, so record 0 is not used here. Balls are matched to records by
            // list order, not by number.
            ball.sprite.image = getImage(
                    readIntBE(saveData, 9 * (0 + i) + 4));
            ++i;
        }

        playerBallMasks[1] = 65278;
        playerBallMasks[5] = 65278;
        playerBallMasks[0] = 65278;
        playerBallMasks[4] = 65278;
        hasTarget = true;
    }

    public void processSlotQueue() {
        refereeTop = 0;
        refereeStates[0] = 0;
        runRefereeState(0, 0, false);

        // Nothing in this loop changes refereeTop or refereeStates itself. It ends only when the entry at
        // refereeTop reads -1.
        while (refereeStates[refereeTop] != -1) {
            runRefereeState(refereeStates[refereeTop], 1, true);
            nextCollision();
        }
    }

    public static byte findLowestBall() {
        // Returns 15 when every listed ball is pocketed or the list is empty.
        byte lowest = 15;
        for (Unit ball = cueBall.next; ball != null
                && ball.number <= 15; ball = ball.next) {
            if (ball.number <= lowest && !ball.removed) {
                lowest = (byte) ball.number;
            }
        }

        return lowest;
    }

    public static void drawCrosshair(Graphics graphics, int x, int y) {
        // Pure red (0xFF0000). Draws a 3-pixel cross at the centre and four ticks 6 pixels out,
        // each a 3-pixel bar with a 2-pixel stub pointing inward.
        graphics.setColor(16711680);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.drawLine(x - 1, y - 6, x + 1, y - 6);
        graphics.drawLine(x, y - 6, x, y - 6 + 1);
        graphics.drawLine(x - 1, y + 6, x + 1, y + 6);
        graphics.drawLine(x, y + 6, x, y + 6 - 1);
        graphics.drawLine(x - 6, y, x - 6 + 1, y);
        graphics.drawLine(x - 6, y - 1, x - 6, y + 1);
        graphics.drawLine(x + 6, y, x + 6 - 1, y);
        graphics.drawLine(x + 6, y - 1, x + 6, y + 1);
    }

    public static void layoutMenus() {
        // Both cursors share one height, shifted by dividerOffset. The left one is unflipped and
        // the right one flipped.
        cursorSprites[characterSlots[0]].setPosition(-84, dividerOffset + 249 - 11);
        cursorSprites[characterSlots[1]].setPosition(231, dividerOffset + 249 - 11);
        boolean z1 = true;
        cursorSprites[characterSlots[0]].setFlag(!z1, (byte) 1);
        cursorSprites[characterSlots[1]].setFlag(z1, (byte) 1);
        powerMeters[0].setPosition(9, 42);
        powerMeters[1].setPosition(223, 41);
        // Left-side items subtract 92 from dividerY, so with the initial dividerY of 92 they sit
        // at x 10.
        targetBallBadges[0].setPosition(dividerY - 92 + 10, dividerOffset + 9);
        targetBallBadges[1].setPosition(dividerY + 210, dividerOffset + 9);
        buttons[0].setPosition(dividerY + 10 - 92, dividerOffset + 254 - 11);
        buttons[1].setPosition(dividerY + 173, dividerOffset + 254 - 11);
        cue.update();
    }

    public static void updateMenus() {
        // An aiLevels value of -1 means that side has no selection, so its cursor and button stay
        // hidden.
        if (aiLevels[0] != -1) {
            cursorSprites[characterSlots[0]].insertIntoList();
            buttons[0].insertIntoList();
        }

        if (aiLevels[1] != -1) {
            cursorSprites[characterSlots[1]].insertIntoList();
            buttons[1].insertIntoList();
        }

        powerMeters[currentPlayer].insertIntoList();
        // Scroll bars show, not looping, only when there is no target and a bonus was triggered.
        // When hiding in map type 4, the first bar is left untouched.
        if (!hasTarget && bonusTriggered) {
            targetBallBadges[0].looping = false;
            targetBallBadges[1].looping = false;
            targetBallBadges[0].insertIntoList();
            targetBallBadges[1].insertIntoList();
        } else {
            if (gameMode != 4) {
                targetBallBadges[0].removeFromList();
            }

            targetBallBadges[1].removeFromList();
        }

        layoutMenus();
    }

    public static void paintMenus() {
        cursorSprites[characterSlots[0]].removeFromList();
        cursorSprites[characterSlots[1]].removeFromList();
        if (powerMeters != null) {
            powerMeters[0].removeFromList();
            powerMeters[1].removeFromList();
        }

        if (targetBallBadges != null) {
            if (gameMode != 4 && !isCountChallenge()) {
                targetBallBadges[0].removeFromList();
            }

            targetBallBadges[1].removeFromList();
        }

        if (buttons != null) {
            buttons[0].removeFromList();
            buttons[1].removeFromList();
        }
    }

    public static void drawResourcePanel() {
        if (messageIndex >= 0) {
            // Visible lines, capped at 4. This is 4 when at least 4 remain after firstLine,
            // otherwise the remainder.
            int visibleLines = messageItem.pendingAnim <= messageLineCount - 4 ? 4 : messageLineCount
                    - messageItem.pendingAnim;
            // The text block is lines × line height (byte 2 of sprite 35) plus 4 pixels between
            // lines. With 4 lines of height 10 that is 40 + 12 = 52, so a label 60 high centres it
            // at offset 4.
            int textHeight = visibleLines
                    * (SpriteData.sprites[35].modules[2] & 255);
            int lineGaps = (visibleLines - 1) * 4;
            switch (messageSides[messageIndex]) {
            case 0:
                bottomLabel.setPosition(59, 130);
                // Shift binds looser than minus, so the spare height is halved, which centres the
                // text.
                messageItem.setPosition(120,
                        bottomLabel.y + (bottomLabel.animIndex - (textHeight + lineGaps) >> 1));
                arrowUp.setPosition(120, bottomLabel.y + 1);
                footerBar.setPosition(120, bottomLabel.y + (bottomLabel.animIndex - 1));
                break;
            case 1:
                bottomLabel.setPosition(10 + dividerY, 180 + dividerOffset);
                messageItem.setPosition(71 + dividerY,
                        bottomLabel.y + (bottomLabel.animIndex - (textHeight + lineGaps) >> 1));
                arrowUp.setPosition(71 + dividerY, bottomLabel.y + 1);
                footerBar.setPosition(71 + dividerY, bottomLabel.y + (60 - 1));
                break;
            case 2:
                bottomLabel.setPosition(-12 + dividerY, 180 + dividerOffset);
                messageItem.setPosition(49 + dividerY,
                        bottomLabel.y + (bottomLabel.animIndex - (textHeight + lineGaps) >> 1));
                arrowUp.setPosition(49 + dividerY, bottomLabel.y + 1);
                footerBar.setPosition(49 + dividerY, bottomLabel.y + (60 - 1));
            default:
            }
        }
    }

    public static void loadLabel(int i) {
        if (opponentNames == null) {
            // Created on first use with 4 entries, so i must be 0 to 3.
            opponentNames = new String[4];
        }

        opponentNames[i] = getString(6291456 + i);
    }

    public static void setOpponent(int i) {
        // A negative i gives a negative slot, since % keeps the sign.
        int slot = i % 4;
        characterSlots[currentPlayer] = slot;
        // Actor 0 keeps its stored palette. The other slot uses slot + 1.
        cueStyles[currentPlayer] = currentPlayer == 0 ? cueStyles[0] : slot
                + 1;
        Actor.initColors(cueStyles[currentPlayer]);
        playerNames[currentPlayer] = getString(6684725 + slot);
        // With menuSelection at 1, slot 0 shows the text of nameBuffers for profile instead of
        // the stock label.
        if (menuSelection == 1 && currentPlayer == 0) {
            playerNames[currentPlayer] = nameBuffers[profile][0]
                    .toString();
        }

        setItemText(buttons[currentPlayer], playerNames[currentPlayer]);
    }

    public static boolean isOpponentUnlocked(int i) {
        if (currentPlayer == 0) {
            return isUnlockBitSet(i);
        }
        // The second slot may not take the choice already held by the first.
        return isUnlockBitSet(i) && i != characterSlots[0];
    }

    public static boolean isUnlockBitSet(int i) {
        // Tests bit i of opponentUnlockMask, whose starting value of 7 unlocks 0 to 2. Java masks the
        // shift count to 5 bits, so i of 32 tests bit 0 again.
        return (opponentUnlockMask & 1 << i) != 0;
    }

    public static void startTimer(long l) {
        pauseDuration = frameTime + l;
    }

    public static boolean timeElapsed() {
        // The time must be strictly past the deadline. After clearTimer the deadline is 0, so
        // this reads as timed out once frameTime is positive.
        return pauseDuration < frameTime;
    }

    public static void clearTimer() {
        pauseDuration = 0L;
    }

    // Counts the -1 separators, i.e. the records in the table.
    public static int countEmptyRecords(byte[] bs) {
        int empty = 0;

        int i;
        for (i = 0; i < bs.length - 1; i += 4) {
            if (readIntBE(bs, i) == -1) {
                ++empty;
            }
        }

        return empty;
    }

    public static int recordRunLength(byte[] bs, int rec) {
        int count = 0;
        int run = 0;

        int i;
        // Returns the number of ints before record rec's -1. For [a, b, -1, c, -1], rec 1 gives 1.
        for (i = 0; i < bs.length - 1 && count <= rec; i += 4) {
            if (readIntBE(bs, i) == -1) {
                ++count;
                if (count > rec) {
                    break;
                }

                run = 0;
            } else {
                ++run;
            }
        }

        return run;
    }

    public static int recordOffset(byte[] bs, int rec) {
        int count = 0;
        int dataInts = 0;
        int recordInts = 0;
        int passed = 0;

        int i;
        // dataInts counts data ints through record rec, and recordInts counts those of the current
        // record. Their difference plus one separator per earlier record gives the byte offset. For
        // [a, b, -1, c, -1] and rec 1 this is (3 - 1 + 1) × 4 = 12, the offset of c.
        for (i = 0; i < bs.length - 1 && count <= rec; i += 4) {
            if (readIntBE(bs, i) == -1) {
                ++count;
                if (count > rec) {
                    passed = 1;
                    continue;
                }

                recordInts = 0;
            } else if (passed == 0) {
                ++recordInts;
                ++dataInts;
            }
        }

        return (dataInts - recordInts + rec) * 4;
    }

    public static byte[] loadResourceTable(int table, int idA, int idB,
            boolean release) {
        markUsed(idA);
        markUsed(idB);
        loadResources(-1);
        byte[] bsA = getByteArray(idA);
        byte[] bsB = getByteArray(idB);
        int count;
        int runLen;
        int rowOff;
        // Each table is built only once. Later calls reuse it and only do the release bookkeeping.
        if (resourceTable[table] == null) {
            resourceTable[table] = new int[countEmptyRecords(
                    bsB)][];
            int row;
            // The first pass only counts non -1 values to size each row, and rows that count 0
            // stay null. The second pass reads in the same order to fill them.
            for (row = 0; row < resourceTable[table].length; ++row) {
                count = 0;
                runLen = recordRunLength(bsB, row);
                rowOff = recordOffset(bsB, row);

                for (int pos = rowOff; pos < runLen * 4 + rowOff; pos += 4) {
                    // Each bsB int indexes a 9-byte bsA record. The int at offset 4 is stored
                    // before the one at offset 0, and a -1 in either is skipped.
                    int record = 9 * readIntBE(bsB, pos);
                    int d1 = readIntBE(bsA, record + 4);
                    int d2 = readIntBE(bsA, record + 0);
                    if (d1 != -1) {
                        ++count;
                    }

                    if (d2 != -1) {
                        ++count;
                    }
                }

                if (resourceTable[table][row] == null && count > 0) {
                    resourceTable[table][row] = new int[count];
                }
            }

            for (row = 0; row < resourceTable[table].length; ++row) {
                count = 0;
                runLen = recordRunLength(bsB, row);
                rowOff = recordOffset(bsB, row);

                for (int pos = rowOff; pos < runLen * 4 + rowOff; pos += 4) {
                    int record = 9 * readIntBE(bsB, pos);
                    int d1 = readIntBE(bsA, record + 4);
                    int d2 = readIntBE(bsA, record + 0);
                    if (d1 != -1) {
                        resourceTable[table][row][count++] = d1;
                    }

                    if (d2 != -1) {
                        resourceTable[table][row][count++] = d2;
                    }
                }
            }
        }

        // maxLoaded tracks the longest table, so that loadedStages covers every index.
        if (maxLoaded < resourceTable[table].length) {
            maxLoaded = resourceTable[table].length;
        }

        if (release) {
            markUnused(idA);
            loadResources(-1);
            bsA = null;
        }

        // bsB is always released. bsA is returned only when release is false, and the caller then
        // keeps it.
        markUnused(idB);
        loadResources(-1);
        bsB = null;
        return bsA;
    }

    public static byte[] loadResourceArray(int table, int id, boolean release) {
        markUsed(id);
        loadResources(-1);
        byte[] bs = getByteArray(id);
        if (resourceTable[table] == null) {
            resourceTable[table] = new int[countEmptyRecords(bs)][];

            for (int r = 0; r < resourceTable[table].length; ++r) {
                if (recordRunLength(bs, r) != 0) {
                    resourceTable[table][r] = new int[recordRunLength(
                            bs, r)];
                }
            }

            int r = 0;
            int c = 0;

            // Row r advances at each -1 and c restarts, matching the order of the sizing pass.
            for (int pos = 0; pos < bs.length - 1; pos += 4) {
                if (readIntBE(bs, pos) == -1) {
                    ++r;
                    c = 0;
                } else {
                    resourceTable[table][r][c] = readIntBE(bs, pos);
                    ++c;
                }
            }

            if (maxLoaded < resourceTable[table].length) {
                maxLoaded = resourceTable[table].length;
            }
        }

        if (release) {
            markUnused(id);
            loadResources(-1);
            bs = null;
        }

        return bs;
    }

    public static int countResourceEntries(int index) {
        if (resourceTable == null) {
            return 0;
        }
        int count = 0;

        for (int t = 0; t < resourceTable.length; ++t) {
            if (resourceTable[t] != null && index < resourceTable[t].length
                    && resourceTable[t][index] != null) {
                // Each row adds its length minus one. Table 3 also adds the entry count read from
                // each of its resources, the same count loadResourceEntry walks.
                count += resourceTable[t][index].length - 1;
                if (t == 3) {
                    for (int j = 0; j < resourceTable[t][index].length; ++j) {
                        markUsed(resourceTable[t][index][j]);
                        loadResources(-1);
                        count += readByte(resourceTable[t][index][j]);
                    }
                }
            }
        }

        return count;
    }

    public static void initLoadCount(int i) {
        loadPhase = 0;
        completedCount = 0;
        loadStepTotal = 0;
        loadProgress = 0;
        currentOffset = 0;
        resourceSize = 0;
        // A slot counts as loaded when loadedStages is null or too short, and then loadStepTotal stays
        // 0.
        if (!isSlotLoaded(loadStage)) {
            loadStepTotal = countResourceEntries(i);
            System.out.println(":1:" + loadStepTotal);
        }
    }

    public static void loadResourceEntry(int table, int idx, int entry) {
        if (!hasResourceEntry(table, idx, entry)) {
            return;
        } else {
            // One actor entry is parsed per call. currentOffset carries across calls, and
            // resourceSize is read only at the start of a resource.
            if (currentOffset == 0) {
                currentResource = resourceTable[table][idx][entry];
                resourceSize = readByte(currentResource);
            }

            parseActorEntry(currentResource, currentOffset);
            ++currentOffset;
            if (currentOffset >= resourceSize) {
                completedCount += currentOffset;
                currentOffset = 0;
            } else {
                // While entries remain, loadItem is stepped back by one. completedCount grows only
                // once a resource is finished.
                --loadItem;
            }
        }
    }

    public static void requestResource(int table, int idx, int entry) {
        if (!hasResourceEntry(table, idx, entry)) {
            return;
        } else {
            markUsed(resourceTable[table][idx][entry]);
            loadResources(-1);
        }
    }

    public static void initResourceTables() {
        if (resourceTable == null) {
            Object bytes = null;
            resourceTable = new int[5][][];
            // Table 1 keeps its bsA as saveData, which cueImageId and applyLoadedFrames read.
            // Resource 131 is released after table 1 is built and loaded again for table 4.
            saveData = loadResourceTable(1, 18, 131,
                    false);
            loadResourceArray(0, 132, true);
            loadResourceArray(2, 134, true);
            loadResourceArray(3, 133, true);
            loadResourceArray(4, 131, true);
            // Sized after all five tables are built, so maxLoaded covers the longest.
            loadedStages = new boolean[maxLoaded];
            Object obj = null;
        }
    }

    public static int cueImageId(int i) {
        return readIntBE(saveData, 9 * i + 4);
    }

    public static boolean hasResourceEntry(int i, int j, int k) {
        if (resourceTable != null && i < resourceTable.length) {
            // Only upper bounds are checked, so a negative index throws.
            return resourceTable[i] != null && j < resourceTable[i].length
                    ? resourceTable[i][j] != null && k < resourceTable[i][j].length
                    : false;
        } else {
            return false;
        }
    }

    public static boolean isSlotLoaded(int i) {
        // Null flags, or an index beyond them, count as loaded.
        return loadedStages == null || i >= loadedStages.length || loadedStages[i];
    }

    public static int maxSlotLabelWidth() {
        int max = 0;

        for (int i = 0; i < 4; ++i) {
            // Finds the widest "label xN" among the four slot labels, using the counts in
            // shotBonusTally[0].
            int w = textWidth(getString(6684702 + i) + " x" + shotBonusTally[0][i]);
            if (w > max) {
                max = w;
            }
        }

        return max;
    }

    public static int maxLabelWidth() {
        int max = textWidth(getString(6684706));
        int w2 = textWidth(getString(6684684));
        if (w2 > max) {
            max = w2;
        }

        for (int i = 0; i < 4; ++i) {
            int w3 = textWidth(getString(6684707 + i));
            if (w3 > max) {
                max = w3;
            }
        }

        return max;
    }


	public static void drawSummary(Graphics graphics, int slot, int screenType) {
		int labelWidth = maxSlotLabelWidth();
		// The + binds before >>, so this centres label, a 4-pixel gap and a 26-pixel value around
		// x 120. For example, a label width of 50 gives labelX 80 and valueX 134.
		int labelX = 120 - (labelWidth + 4 + 26 >> 1);
		int valueX = labelX + labelWidth + 4;
		int y = 36;
		int total = 0;
		drawCenteredText(graphics, getString(6553652), 120, y - 20, 0);
		for (int i = 0; i < 4; i++) {
			drawText(graphics, getString(6684702 + i) + " x" + shotBonusTally[0][i], labelX,
					y, 0);
			drawText(graphics, ": " + replaceIntPlaceholder(getString(6684735), shotBonusTally[1][i]), valueX, y, 0);
			// total is the sum of the second hint row and is shown later as the total line.
			total += shotBonusTally[1][i];
			y += 10;
		}
		int valueWidth = textWidth(replaceIntPlaceholder(": " + getString(6684735), profileRecords[slot][3]));
		int blockWidth = maxLabelWidth() + 4 + valueWidth;
		int blockX = 120 - (blockWidth >> 1);
		int blockValueX = blockX + blockWidth - valueWidth;
		y += 20;
		drawCenteredText(graphics, getString(6684707), 120, y, 0);
		y += 10;
		String xpLabel = getString(6684708);
		y += 10;
		drawText(graphics, xpLabel, blockX, y, 0);
		drawText(graphics, ": " + replaceIntPlaceholder(getString(6684735), messageIndex), blockValueX, y, 0);
		String baseLabel = getString(6684709);
		y += 10;
		drawText(graphics, baseLabel, blockX, y, 0);
		drawText(graphics, ": " + replaceIntPlaceholder(getString(6684735), bet), blockValueX, y, 0);
		String totalLabel = getString(6684706);
		y += 10;
		drawText(graphics, totalLabel, blockX, y, 0);
		drawText(graphics, ": " + replaceIntPlaceholder(getString(6684735), total), blockValueX, y, 0);
		// tierStakes has 8 rows, so profileRecords[slot][4] must stay within 0 to 15 here. The value
		// 15 is the top case that drawBonusLine checks for.
		int bonus = screenType == 4 ? getTierValue(attemptsLeft) : tierStakes[profileRecords[slot][4] >> 1][2];
		String bonusLabel = getString(6684710);
		y += 10;
		drawText(graphics, bonusLabel, blockX, y, 0);
		drawText(graphics, ": " + replaceIntPlaceholder(getString(6684735), bonus), blockValueX, y, 0);
		y += 20;
		drawText(graphics, getString(6684684), blockX, y, 0);
		drawText(graphics, ": " + replaceIntPlaceholder(getString(6684735), profileRecords[slot][3]), blockValueX, y, 0);
	}

	public static void drawBonusLine(Graphics graphics) {
		int y = 138;
		int centerX = 120;
		if (profileRecords[profile][4] == 15) {
			drawLines(graphics, wrapText(replaceIntPlaceholder(getString(6684711), 5000), 112), centerX, y, 0);
		}
	}

	// Returns true when any unlock, flag or opponentUnlockMask bit changed.
	public static boolean unlockTournament(int levelSnap, boolean hasExtraAccess) {
		unlockChanges = 0;
		// With extra access, the index characterSlots[0] is skipped. Levels at or above it shift
		// up by one.
		int unlocked = levelSnap < characterSlots[0] ? levelSnap : levelSnap + 1;
		if (!hasExtraAccess) {
			unlocked = levelSnap;
		}
		int difficultyIndex = unlocked;
		// The index also steps over characterSlots[0] - 1. Only indices 0 to 2 set a bit (1
		// to 3). The starting value 7 already holds bits 1 and 2, so at first only index 2 changes
		// it.
		if (difficultyIndex == characterSlots[0] - 1) {
			difficultyIndex++;
		}
		int previousUnlock = unlockMask;
		// The + binds tighter than <<, so this sets bit unlocked + 1. For example, unlocked 2 sets
		// bit 3. unlockMask starts at 1, so only bit 0 is set beforehand.
		unlockMask |= 1 << unlocked + 1;
		if (unlockMask != previousUnlock) {
			Actor.initColors(unlocked + 1);
			// The dirty bits 1, 8 and 4 are the ones drawHelpPanel tests to decide which sections
			// to draw.
			unlockChanges |= 1;
		}
		int previousFlags = unlockedChallenges;
		// This sets bit 6 + unlocked. unlockedChallenges starts at 1023 (bits 0 to 9), so it only changes,
		// and lastUnlockedChallenge is only recorded, when unlocked is 4 or more.
		unlockedChallenges |= 1 << 6 + unlocked;
		if (unlockedChallenges != previousFlags) {
			lastUnlockedChallenge = 6 + unlocked;
			unlockChanges |= 8;
		}
		int previousDifficulty = opponentUnlockMask;
		if (difficultyIndex < 3) {
			opponentUnlockMask |= 1 << difficultyIndex + 1;
		}
		if (opponentUnlockMask != previousDifficulty) {
			unlockChanges |= 4;
		}
		return unlockChanges != 0;
	}

	public static void drawHelpPanel(Graphics graphics) {
		int x = 43;
		int y = 36;
		bitCount(unlockChanges);
		y += 4;
		String title = wrapText(getString(6684719), 154);
		drawLines(graphics, title, x + 77, y, 0);
		int titleLines = countTokens(title);
		int lineY = y + (baseline * (titleLines - 1) + 16);
		if ((unlockChanges & 8) != 0) {
			int unlockedLevel = lastUnlockedChallenge;
			String heading = getString(6684720);
			textWidth(heading);
			drawText(graphics, heading, x, lineY, 0);
			int headingLines = countTokens(heading);
			lineY += 11;
			drawText(graphics, getString(6553676 + unlockedLevel), x + 12, lineY, 0);
			lineY += baseline * (headingLines - 1) + 16;
		}
		if ((unlockChanges & 1) != 0) {
			int frameIndex = characterSlots[1] + 1;
			String heading = getString(6684721);
			textWidth(heading);
			drawText(graphics, heading, x, lineY, 0);
			int headingLines = countTokens(heading);
			int frame = Actor.colorTable[frameIndex][3];
			drawSelectBox(graphics, 208, lineY - 1 - 1 + baseline * (headingLines - 1), frame);
			if (menuSelection == 1) {
				cueStyles[0] = cueStyles[1];
			}
			lineY += baseline * (headingLines - 1) + 16;
		}
		if ((unlockChanges & 4) != 0) {
			// The name shown is the one for the highest set opponentUnlockMask bit. It is right-aligned 18
			// pixels from the 240-pixel edge.
			int difficultyIndex = numberOfLeadingZeros(opponentUnlockMask);
			String heading = getString(6684723);
			textWidth(heading);
			int headingLines = countTokens(heading);
			drawText(graphics, heading, x, lineY, 0);
			String difficultyName = getString(6684725 + difficultyIndex);
			drawText(graphics, difficultyName, 240 - textWidth(difficultyName) - 18, lineY + baseline * (headingLines - 1), 0);
			lineY += baseline * (headingLines - 1);
		}
		lineY += 16;
		drawText(graphics, wrapText(getString(6684724), 154), x, lineY, 0);
	}

	public static void initMenuButtons() {
		// Masking with 0xff reads the byte as unsigned, 0 to 255. The buttons sit at 160 - spacing
		// / 2, 160 + 2 * spacing and 160 + 4 * spacing.
		int spacing = SpriteData.sprites[35].modules[2] & 0xff;
		buttonList[0] = allocItem(getString(6684676));
		buttonList[0].x = 120;
		buttonList[0].y = 160 - (spacing >> 1);
		buttonList[1] = allocItem(getString(6684690));
		buttonList[1].x = 120;
		buttonList[1].y = 160 + (spacing << 1);
		buttonList[2] = allocItem(getString(6684691));
		buttonList[2].x = 120;
		buttonList[2].y = 160 + (spacing << 2);
		for (int i = 0; i < 3; i++) {
			buttonList[i].spriteId = 39;
			buttonList[i].pendingAnim = 1;
			buttonList[i].setOrder(6, 2);
			buttonList[i].persistent = true;
			buttonList[i].insertIntoList();
		}
		// The cue is placed just left of the third button's label, at a quarter of its width plus
		// 10 pixels.
		cueSprite.x = buttonList[2].x - (textWidth(labelTexts[buttonList[2].frame]) >> 2) - 8 - 2;
		cueSprite.y = buttonList[2].y + 1;
		cueSprite.insertIntoList();
		cueSprite.persistent = true;
	}

	public static void closeHud() {
		hideTableSprites();
		paintMenus();
		if (focusUnit != null && focusUnit.sprite.isInList()) {
			focusUnit.sprite.removeFromList();
		}
	}

	public static void restoreHud() {
		showTableSprites();
		updateMenus();
		if (overlayWasVisible) {
			focusUnit.sprite.insertIntoList();
			bottomButton.removeFromList();
			cue.sprite.removeFromList();
		} else {
			if (aiLevels[currentPlayer] == -1) {
				bottomButton.frame = 0;
				bottomButton.insertIntoList();
			}
			cueBall.sprite.persistent = bottomButton.persistent;
			cue.sprite.insertIntoList();
		}
	}

	public static boolean handleMoveKeys() {
		boolean moved = false;
		// The keys are checked in else-if order, so at most one direction moves per call.
		if (isKeyPressed(524352)) {
			moved = true;
			cueBall.move(moveStep, 0);
			if (placementRestricted && mode == 1) {
				// Clamp the distance from the anchor point
				int[] offset = new int[2];
				// The anchor is (75, -187) in units of 16384: 1228800 = 75 << 14 and 3063808 = 187
				// << 14. The clamp radius 245760 is 15 << 14.
				offset[0] = cueBall.posX - 1228800;
				offset[1] = cueBall.posY + 3063808;
				int distance = vectorLength(offset);
				if (distance > 245760) {
					// The literal is 245760 << 28 and needs a long because it overflows an int.
					// Dividing by distance and shifting down 14 gives 245760 / distance with 16384
					// as 1.0. For example, distance 491520 gives 8192, which halves the offset
					// back onto the 245760 radius.
					scaleVector(offset, (int) (65970697666560L / distance >> 14));
					cueBall.posX = offset[0] + 1228800;
					cueBall.posY = offset[1] - 3063808;
				}
			} else if (cueBall.posX > 2043904) {
				cueBall.posX = 2043904;
			}
		} else if (isKeyPressed(262160)) {
			moved = true;
			cueBall.move(-moveStep, 0);
			if (placementRestricted && mode == 1) {
				int[] offset = new int[2];
				offset[0] = cueBall.posX - 1228800;
				offset[1] = cueBall.posY + 3063808;
				int distance = vectorLength(offset);
				if (distance > 245760) {
					scaleVector(offset, (int) (65970697666560L / distance >> 14));
					cueBall.posX = offset[0] + 1228800;
					cueBall.posY = offset[1] - 3063808;
				}
			} else if (cueBall.posX < 380928) {
				cueBall.posX = 380928;
			}
		} else if (isKeyPressed(131076)) {
			moved = true;
			cueBall.move(0, moveStep);
			// Moving with a positive y while locked caps y at -3080192 in any mode, not just mode
			// 1.
			if (placementRestricted) {
				if (cueBall.posY > -3080192) {
					cueBall.posY = -3080192;
				}
			} else if (cueBall.posY > -331776) {
				cueBall.posY = -331776;
			}
		} else if (isKeyPressed(1048832)) {
			moved = true;
			cueBall.move(0, -moveStep);
			if (placementRestricted && mode == 1) {
				if (mode == 1) {
					int[] offset = new int[2];
					offset[0] = cueBall.posX - 1228800;
					offset[1] = cueBall.posY + 3063808;
					int distance = vectorLength(offset);
					if (distance > 245760) {
						scaleVector(offset, (int) (65970697666560L / distance >> 14));
						cueBall.posX = offset[0] + 1228800;
						cueBall.posY = offset[1] - 3063808;
					}
				}
			} else if (cueBall.posY < -3895296) {
				cueBall.posY = -3895296;
			}
		}
		return moved;
	}

	public void handleMenuAction(int index) {
		// The action is chosen by the highlighted row blinkIndex, and index is not read.
		switch (blinkIndex) {
			case 0:
				introActive = !introActive;
				effectsOn = !effectsOn;
				if (!effectsOn) {
					stopPlayer();
				} else {
					stopAllPlayers();
					playMusic(5, false, 1);
				}
				setItemText(buttonList[4], getString(introActive ? 6684674 : 6684675));
				break;
			case 1:
			case 2:
				// locked rows open the upsell page, which returns here
				returnState = 38;
				reloadState(79);
				break;
			case 3:
				musicEnabled = !musicEnabled;
				if (!musicEnabled) {}
				if (musicEnabled) {
					vibrate(500);
				}
				setItemText(buttonList[7], getString(musicEnabled ? 6684674 : 6684675));
				break;
			default:
				break;
		}
	}

	public static void assignGroups(int first, int second) {
		hasTarget = false;
		bonusTriggered = true;
		groupCommentPending[0] = true;
		groupCommentPending[1] = true;
		// playerBallMasks holds four entries per player, so first and second must each be 0 or 1.
		playerBallMasks[(first << 2) + 0] = 254;
		playerBallMasks[(second << 2) + 0] = 65024;
		playerBallMasks[(first << 2) + 1] = 254;
		playerBallMasks[(second << 2) + 1] = 65024;
		targetBallBadges[first].frame = 3;
		targetBallBadges[second].frame = 11;
		if (mode == 1) {
			targetBallBadges[first].frame = 1;
			targetBallBadges[second].frame = 3;
		}
		targetBallBadges[0].looping = false;
		targetBallBadges[1].looping = false;
		targetBallBadges[0].insertIntoList();
		targetBallBadges[1].insertIntoList();
	}

	public void initButtons() {
		for (int i = 0; i < 50; i++) {
			labelPool[i] = new Actor();
			labelPool[i].spriteId = -1;
		}
		if (buttons == null) {
			buttons = new Actor[2];
		}
		if (buttons == null) {
			buttons = new Actor[2];
		}
		for (int i = 0; i < 2; i++) {
			buttons[i] = allocItem("");
			buttons[i].set(39, 0, 0, -99, -99, -99, 1, 1, true);
		}
		for (int i = 0; i < 2; i++) {
			softKeyLabels[i] = allocItem("");
			softKeyLabels[i].set(39, 0, 309, -99, -99, 0, 8, 2, false);
			choiceLabels[i] = allocItem("");
			choiceLabels[i].set(39, choiceLabels[i].x, 309, -99, -99, 0, 8, 2, choiceLabels[i].persistent);
			choiceLabels[i] = allocItem("");
		}
		choiceLabels[2] = allocItem("");
		choiceLabels[2].set(39, 120, 309, -99, -99, 0, 8, 2, choiceLabels[0].persistent);
	}

	public static void setPanelWidth(int w) {
		// The cast keeps only the low 16 bits of w.
		softKeyLabels[0].frame = (short) w;
		softKeyLabels[1].frame = (short) w;
	}

	public static void applyRandomOffset(int[] dest) {
		int spread = randomInt(15);
		int drop = -randomInt(15 - spread);
		// The shifts apply after the sums, so the point is whole units times 16384. It is offset
		// from (75, -187), the anchor handleMoveKeys clamps around, with x moved by spread to
		// either side and y moved down by drop.
		assignVector(dest, (randomInt(2) < 1 ? -spread : spread) + 74 + 1 << 14, drop - 187 << 14);
	}

	// Loads a table of big-endian ints from the given resource unless already loaded.
	public static int[] loadIntTable(int[] table, int resourceId) {
		// A non-null table is returned as it is, so each resource is read once. Trailing bytes
		// beyond a multiple of 4 are ignored.
		if (table == null) {
			markUsed(resourceId);
			loadResources(-1);
			byte[] data = getByteArray(resourceId);
			table = new int[data.length >> 2];
			int offset = 0;
			for (int i = 0; i < table.length; i++) {
				table[i] = readIntBE(data, offset);
				offset += 4;
			}
			markUnused(resourceId);
			loadResources(-1);
		}
		return table;
	}

	public static void loadModeTables() {
		// A fresh array is allocated, so every tutorialTexts entry is loaded again. Index 5 comes
		// from resource 138, not 144.
		tutorialTexts = new int[6][];
		tutorialTexts[0] = loadIntTable(tutorialTexts[0], 139);
		tutorialTexts[1] = loadIntTable(tutorialTexts[1], 140);
		tutorialTexts[2] = loadIntTable(tutorialTexts[2], 141);
		tutorialTexts[3] = loadIntTable(tutorialTexts[3], 142);
		tutorialTexts[4] = loadIntTable(tutorialTexts[4], 143);
		tutorialTexts[5] = loadIntTable(tutorialTexts[5], 138);
		celebrationTime = 49216;
		challengeVenues = loadIntTable(challengeVenues, 124);
		// Only the first ten entries are set, cycling 0, 1, 3, 2. Entries 10 to 14 keep the
		// default 0.
		pattern = new byte[15];
		pattern[0] = 0;
		pattern[1] = 1;
		pattern[2] = 3;
		pattern[3] = 2;
		pattern[4] = 0;
		pattern[5] = 1;
		pattern[6] = 3;
		pattern[7] = 2;
		pattern[8] = 0;
		pattern[9] = 1;
		if (challengeList == null) {
			challengeList = new byte[challengeVenues.length];
		}
		if (palette == null) {
			palette = new byte[4];
			for (int i = 0; i < 4; i++) {
				palette[i] = 1;
			}
		}
		// This reads 8 rows of 4 big-endian ints, 128 bytes, from resource 123.
		if (tierStakes == null) {
			markUsed(123);
			loadResources(-1);
			byte[] data = getByteArray(123);
			tierStakes = new int[8][4];
			int offset = 0;
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 4; col++) {
					tierStakes[row][col] = readIntBE(data, offset);
					offset += 4;
				}
			}
			markUnused(123);
			loadResources(-1);
		}
	}

	public void startIntro() {
		if (introActive && introStage == 0 && getCurrentPlayer() != 0) {
			cursorSprite.set(-99, 0, 320, 119, 26, -99, -99, -99, false);
			cursorSprite.insertIntoList();
			introButtons[0] = allocItem(getString(6684677));
			introButtons[0].set(39, cursorSprite.x + 3, cursorSprite.y + 3, 0, -99, 0, 8, 2, false);
			introButtons[0].insertIntoList();
			introButtons[1] = allocItem(getString(6684678));
			introButtons[1].set(39, cursorSprite.x + 3, cursorSprite.y + 14, 0, -99, 0, 8, 2, false);
			introButtons[1].insertIntoList();
			introStage = 1;
			return;
		}
	}

	public void updateIntro() {
		if (!introActive) {
			return;
		}
		switch (introStage) {
			case 1:
				introButtons[0].y -= 2;
				introButtons[1].y -= 2;
				cursorSprite.y -= 2;
				// The panel rises 2 pixels per tick until y 294, waits for the timeout, then sinks
				// until it passes 320.
				if (cursorSprite.y <= 294) {
					startTimer(4000L);
					introStage = 2;
				}
				return;
			case 2:
				if (timeElapsed()) {
					introStage = 3;
				}
				return;
			case 3:
				introButtons[0].y += 2;
				introButtons[1].y += 2;
				cursorSprite.y += 2;
				if (cursorSprite.y > 320) {
					endIntro();
				}
				break;
			default:
				break;
		}
	}

	public void endIntro() {
		// Returning on stage 0 keeps a second call from removing and releasing the items again.
		if (introStage == 0) {
			return;
		}
		introStage = 0;
		introButtons[0].removeFromList();
		introButtons[1].removeFromList();
		cursorSprite.removeFromList();
		releaseLabel(introButtons[0]);
		releaseLabel(introButtons[1]);
		clearTimer();
	}

	public void scrollMenu() {
		// This keeps the index from before the key press, so a change can be detected.
		previousTournamentCursor = tournamentCursor;
		if (isKeyPressed(1573184)) {
			blinkIndex++;
			tournamentCursor++;
			// This is tested before clamping. Content scrolls only when the highlight tries to
			// pass row 4 and tournamentCursor is a valid item.
			if (tournamentCursor != previousTournamentCursor && blinkIndex > 4 && tournamentCursor >= 5 && tournamentCursor < tournamentCount) {
				scrollUp(6553676 + challengeList[tournamentCursor]);
				invalidate(true);
			}
			// The highlight stays within rows 0 to 4, and tournamentCursor stays within 0 to
			// tournamentCount - 1.
			if (blinkIndex >= 5) {
				blinkIndex--;
			}
			if (tournamentCursor >= tournamentCount) {
				tournamentCursor--;
			}
			if (tournamentCursor >= 5 && !arrowUp.isInList()) {
				arrowUp.insertIntoList();
			}
			if (tournamentCursor >= tournamentCount - 1 && footerBar.isInList()) {
				footerBar.removeFromList();
			}
			cueSprite.x = buttonList[blinkIndex].x - 8 - 2;
			cueSprite.y = buttonList[blinkIndex].y + 1;
			redrawDone = true;
		} else if (isKeyPressed(393236)) {
			blinkIndex--;
			tournamentCursor--;
			if (tournamentCursor != previousTournamentCursor && blinkIndex < 0 && tournamentCursor >= 0) {
				scrollDown(6553676 + challengeList[tournamentCursor]);
				invalidate(true);
			}
			// On reaching the top, the list scrolls instead of the highlight moving, then both
			// indices are clamped back to 0.
			if (blinkIndex < 0) {
				blinkIndex++;
			}
			if (tournamentCursor < 0) {
				tournamentCursor++;
			}
			if (tournamentCursor <= 0 && arrowUp.isInList()) {
				arrowUp.removeFromList();
			}
			if (tournamentCursor < tournamentCount - 5 && !footerBar.isInList()) {
				footerBar.insertIntoList();
			}
			cueSprite.x = buttonList[blinkIndex].x - 8 - 2;
			cueSprite.y = buttonList[blinkIndex].y + 1;
			redrawDone = true;
		}
	}




    public void updateMenu() {
        int deltaX = 0;
        if (menuRefresh) {
            playSound(0);
            if (this.cheatMenuOpen && !menuSprite.isInList()) {
                menuSprite.insertIntoList();
            }
            showMenu(6);
            if (!InGamePromo.isAvailable() && menuSelection >= 6) {
                blinkIndex = menuSelection - 1;
            } else if (blinkIndex == 0 && menuSelection < 6) {
                blinkIndex = 1;
            } else {
                blinkIndex = menuSelection;
            }
            buttonList[0].removeFromList();
            // Subtraction binds tighter than >>, so this is 150 + (75 - h) / 2. It centres a frame
            // of height h in the 75-pixel band starting at y = 150, the same band as clipRect. For
            // h = 15 it gives 180. The & 0xFF reads the byte as unsigned.
            carouselCenterY = 150 + (75 - (SpriteData.sprites[35].modules[2] & 0xFF) >> 1);
            int y = carouselCenterY;
            int maxValue = 0;
            // Lays out the carousel starting at the selected entry, wrapping the index past
            // itemCount. The first half goes at carouselCenterY and below in steps of 15, then the rest
            // wrap above. With itemCount = 5 the y values in visiting order are c, c+15, c-45,
            // c-30, c-15.
            for (int i = 0, idx = blinkIndex; i < itemCount; i++) {
                if (idx >= itemCount) {
                    idx = 0;
                }
                buttonList[idx].y = y;
                buttonList[idx].persistent = true;
                // After the middle entry, y jumps to the top row. Odd counts start one row higher,
                // so the extra entry sits above.
                if (i == (itemCount >> 1) - 1) {
                    y = carouselCenterY - (itemCount >> 1) * 15;
                    if ((itemCount & 0x1) != 0) {
                        y -= 15;
                    }
                } else {
                    y += 15;
                }
                int entryLines = countLines(labelTexts[buttonList[i].animIndex]);
                if (entryLines > maxValue) {
                    maxValue = entryLines;
                }
                if (buttonList[idx].y < minX) {
                    minX = buttonList[idx].y;
                }
                if (buttonList[idx].y > maxX) {
                    maxX = buttonList[idx].y;
                }
                idx++;
            }
            // 120 is half the 240-pixel width. barRestX keeps this resting x so the swing at the end
            // of the method oscillates around it.
            barSprite.x = (120 - (maxValue >> 1) - 15);
            barSprite.y = 188;
            barRestX = barSprite.x;
        }
        // Keeps the five entries centred on blinkIndex attached. Adding messageId before % keeps
        // the index non-negative, because Java's % keeps the sign of the dividend. This needs
        // messageId >= 2.
        buttonList[(blinkIndex + 2 + messageId) % messageId].insertIntoList();
        buttonList[(blinkIndex + 1 + messageId) % messageId].insertIntoList();
        buttonList[blinkIndex].insertIntoList();
        buttonList[(blinkIndex - 1 + messageId) % messageId].insertIntoList();
        buttonList[(blinkIndex - 2 + messageId) % messageId].insertIntoList();
        if (menuRefresh) {
            carouselPhase = 0;
            Actor.initColors(0);
            clipRect[0] = 0;
            clipRect[1] = 150;
            clipRect[2] = 240;
            clipRect[3] = 75;
            menuRefresh = false;
            levelCellMask = 0;
            barSprite.insertIntoList();
            arrowUp.setPosition(120, clipRect[1] - 6);
            arrowUp.insertIntoList();
            footerBar.setPosition(120, clipRect[1] + clipRect[3] + 4);
            footerBar.insertIntoList();
            setSoftKeys(-1, 6684689);
        } else {
            useClipRect = true;
        }
        boolean pressed = false;
        // Bits set in keysPressed but clear in ignoredKeys, limited to this mask, count as a press
        // for this frame only.
        if ((keysPressed & ~ignoredKeys & 0x208020) != 0) {
            if (InGamePromo.isAvailable() && blinkIndex == 6) {
                cheatUnlocked = true;
            }
            pressed = true;
        }
        deltaX = 0;
        // When idle with no press, the entries three places away are detached and the selection
        // may move. Otherwise carouselScroll steps toward zero by 3 per frame. It lands exactly on
        // 0 only if it starts as a multiple of 3.
        if (carouselScroll == 0 && carouselPhase < 2 && !pressed) {
            backdrop.drawn = true;
            buttonList[(blinkIndex + 3 + messageId) % messageId].removeFromList();
            buttonList[(blinkIndex - 3 + messageId) % messageId].removeFromList();
            drawMenu(true, false);
        } else if (carouselScroll < 0 && carouselPhase < 2) {
            deltaX = 3;
        } else if (carouselScroll > 0 && carouselPhase < 2) {
            deltaX = -3;
        }
        carouselScroll = carouselScroll + deltaX;
        if (deltaX != 0 || pendingMenuRedraws > 0) {
            if (pendingMenuRedraws > 0) {
                pendingMenuRedraws--;
            }
            carouselPhase = 1;
            backdrop.drawn = true;
            // Every entry shifts by the same deltaX, so the spacing of 15 is kept while scrolling.
            for (int idx = 0; idx < itemCount; idx++) {
                buttonList[idx].y = buttonList[idx].y + deltaX;
                buttonList[idx].drawn = true;
            }
            invalidate(true);
        } else {
            // wrap items that scrolled past either end of the carousel
            for (int i = 0; i < itemCount; i++) {
                if (buttonList[i].y > maxX) {
                    buttonList[i].y = minX;
                } else if (buttonList[i].y < minX) {
                    buttonList[i].y = maxX;
                }
            }
        }
        // carouselPhase: 0 idle, 1 scrolling, 2 swinging bar, 3 bar sliding to the selection, 4
        // selection sliding off screen, 5 finished.
        if (carouselScroll == 0 && carouselPhase == 1) {
            carouselPhase = 0;
        }
        if (carouselPhase == 0) {
            if ((keysPressed & ~ignoredKeys & 0x208020) != 0) {
                // Only entries 0, 1 and 6 to 10 react to a press. Any other selection leaves the
                // state at 0.
                if (blinkIndex != 1 && blinkIndex != 0 && blinkIndex != 6 && blinkIndex != 7 && blinkIndex != 9 && blinkIndex != 10 && blinkIndex != 8) {
                } else {
                    carouselPhase = 3;
                }
            } else if (buttonList[blinkIndex].x > 120) {
                carouselPhase = 4;
            }
        }
        if (carouselPhase == 0 || carouselPhase == 1) {
            levelCellMask = levelCellMask + 6;
        } else if (carouselPhase == 2) {
            levelCellMask = levelCellMask + 12;
            int i = levelCellMask;
            // Stepping by 12 cannot jump over this 17-value window. Any run of values passing 184
            // lands on one of 184 to 195 before exceeding 200.
            if (levelCellMask >= 184 && levelCellMask <= 200) {
                carouselPhase = 3;
                levelCellMask = barSprite.x;
            }
            barSprite.drawn = true;
        } else if (carouselPhase == 3) {
            barSprite.x = barSprite.x + 12;
            // The bar stops exactly at the selection's x minus half of countLines for its label.
            // It is clamped rather than allowed to overshoot by up to 11.
            if (barSprite.x >= buttonList[blinkIndex].x - (countLines(labelTexts[buttonList[blinkIndex].animIndex]) >> 1)) {
                barSprite.x = buttonList[blinkIndex].x - (countLines(labelTexts[buttonList[blinkIndex].animIndex]) >> 1);
                carouselPhase = 4;
                playMusic(5, false , 1);
            }
            buttonList[(blinkIndex + 2 + messageId) % messageId].drawn = true;
            buttonList[(blinkIndex + 1 + messageId) % messageId].drawn = true;
            buttonList[blinkIndex].drawn = true;
            buttonList[(blinkIndex - 1 + messageId) % messageId].drawn = true;
            buttonList[(blinkIndex - 2 + messageId) % messageId].drawn = true;
            invalidate(true);
        } else if (carouselPhase == 4) {
            buttonList[blinkIndex].x = buttonList[blinkIndex].x + 16;
            // posX > 360 puts the entry fully past the right edge of the 240-wide screen. State 5
            // matches no branch, so all movement stops.
            if (buttonList[blinkIndex].x - 120 > 240) {
                carouselPhase = 5;
            }
            buttonList[(blinkIndex + 2 + messageId) % messageId].drawn = true;
            buttonList[(blinkIndex + 1 + messageId) % messageId].drawn = true;
            buttonList[blinkIndex].drawn = true;
            buttonList[(blinkIndex - 1 + messageId) % messageId].drawn = true;
            buttonList[(blinkIndex - 2 + messageId) % messageId].drawn = true;
            cueSprite.x = cueSprite.x + 16;
            invalidate(true);
        }
        if (carouselPhase <= 2) {
            // Keeps levelCellMask in 0..256 before it is passed to sinIndex. The wrap happens only
            // while the bar is swinging.
            if (levelCellMask > 256) {
                levelCellMask = levelCellMask - 256;
            }
            // *10 >> 14 maps a result of 16384 to 10 pixels, so the bar is offset from barRestX by at
            // most that amount for such inputs.
            int i = sinIndex(levelCellMask) * 10 >> 14;
            barSprite.x = barRestX + i;
        }
    }

    public void startLevel() {
        respotMask = 0;
        mode = selectedRuleSet;
        gameType = ((byte) 4);
        if (mode == 0) {
            applyLoadedFrames();
            restoreLevel(EIGHT_BALL_RACK_ID);
        } else if (mode == 1) {
            applyLoadedFrames();
            restoreLevel(EIGHT_BALL_RACK_ID);
            applyDefaultFrames();
        } else if (mode == 2) {
            applyLoadedFrames();
            restoreLevel(NINE_BALL_RACK_ID);
        }
        jitterParticles();
        allowInput = false;
        ballInHand = false;
        resetGame();
        if (menuSelection == 2) {
            if (profileRecords[profile][5] > 0) {
                profileRecords[profile][5]--;
            } else {
                profileRecords[profile][5] = 0;
            }
        }
        if (mode == 2) {
            bonusTriggered = true;
            hasTarget = false;
            targetBall = 1;
            playerBallMasks[(currentPlayer << 2) + 1] = 1 << targetBall;
            playerBallMasks[(1 - currentPlayer << 2) + 1] = 1 << targetBall;
            targetBallBadges[0].frame = (short) targetBall;
            targetBallBadges[1].frame = (short) targetBall;
            say(6422566, 0);
        } else {
            targetBall = 0;
        }
        updateMenus();
        placingCueBall = true;
        invalidate(true);
        saveState();
        if (menuSelection == 1) {
            say(5701632 + opponentOffsets[characterSlots[1]], 1);
        }
    }

    public void buildItemList() {
        if (pageLines == null) {
            String str = wrapText(pageText, 180);
            lineCount = countTokens(str);
            pageLines = new String[lineCount];
            int index = 0;
            int token = -1;
            // entries are separated by '|' or DEL, whichever comes first
            for (int i = 0; i < lineCount; i++) {
                int next = str.indexOf('|', token + 1);
                int next2 = str.indexOf('\u007f', token + 1);
                // When both separators are found, the earlier one wins. Otherwise max picks the
                // one that was found, or stays -1 when neither was, and the entry then runs to the
                // end.
                if (next != -1 && next2 != -1) {
                    next = Math.min(next, next2);
                } else {
                    next = Math.max(next, next2);
                }
                if (next == -1) {
                    next = str.length();
                }
                // Two adjacent separators produce an empty entry.
                pageLines[i] = str.substring(token + 1, next);
                token = next;
            }
        }
        // At most 8 rows, placed at y = 227, 247, ... 367.
        visibleItems = Math.min(lineCount, ARRAY_STEP << 1);
        itemStringIndex = 0;
        int y = 227;
        for (int i = 0; i < visibleItems; i++) {
            buttonList[i] = allocItem(pageLines[itemStringIndex]);
            buttonList[i].set(39, 120, y, -99, -99, 1, ARRAY_STEP << 1, 1, false);
            buttonList[i].insertIntoList();
            y = y + 20;
            itemStringIndex++;
        }
    }

    public int scrollItems() {
        // The int shift runs before widening to long, so frameDelta must stay below 2^17. The net
        // result is frameDelta * 341 >> 14, about frameDelta / 48. For example 100 gives 2, and
        // anything below 49 gives 0, which is raised to 1.
        int step = (int) ((frameDelta << 14) * 341L >> 14) >> 14;
        if (step <= 0) {
            step = 1;
        }
        if ((keysPressed & 0x100100) != 0) {
            step = step + 3;
        }
        int remaining = visibleItems;
        for (int i = 0; i < visibleItems; i++) {
            buttonList[i].y = buttonList[i].y - step;
            // An entry above y = 72 is reused for the next string and moved down 160, which is
            // eight rows of 20, so it rejoins below the last row. When no strings are left it is
            // released instead.
            if (buttonList[i].y < 72) {
                if (itemStringIndex < lineCount) {
                    setItemText(buttonList[i], pageLines[itemStringIndex++]);
                    buttonList[i].y = buttonList[i].y + 160;
                } else {
                    releaseLabel(buttonList[i]);
                    remaining--;
                }
            }
        }
        // This is visibleItems minus the entries released during this call.
        return remaining;
    }

    public void drawHeader() {
        invalidate(true);
        if (confirmToClose) {
            setSoftKeys(-1, 6684692);
        } else {
            setSoftKeys(6684688, -1);
        }
        // The scroll arrows appear only when pageCount exceeds 16.
        if (pageCount - 15 > 1) {
            footerBar.setPosition(120, 285);
            arrowUp.setPosition(120, 35);
            arrowUp.setOrder(7, -1);
            footerBar.setOrder(7, -1);
            footerBar.insertIntoList();
        }
        drawLines(gfx, pageTitle, 120, 15, 0);
        // Sides 0 to 2 centre the text at x 120. Any other value left-aligns it at x 8.
        if (textMode == 2 || textMode == 0 || textMode == 1) {
            drawLines(gfx, pageLines[pageIndex], 120, 40, 0);
        } else {
            drawText(gfx, pageLines[pageIndex], 8, 40, 0);
        }
    }

    public void swingShotPower() {
        // The step grows with the level: 491 at 0, and 737 + 491 = 1228 at 8192. powerRising
        // doubles as the direction flag, so the value ping-pongs between 0 and 16384.
        int delta = (int) (shotPower * 1474L >> 14) + 491;
        if (powerRising) {
            shotPower = shotPower + delta;
            if (shotPower > 16384) {
                shotPower = 16384;
                powerRising = false;
            }
        } else {
            shotPower = shotPower - delta;
            if (shotPower < 0) {
                shotPower = 0;
                powerRising = true;
            }
        }
    }

    public static void drawPulseDot(Graphics g, int i) {
        // Once the shown colour reaches its target, the target alternates between colorA and
        // attemptsLeft.
        if (pulseTargetColor == selectedUnit) {
            pulseTargetColor = (pulseTargetColor == colorA ? attemptsLeft : colorA);
        } else {
            // move each RGB channel halfway toward the target colour
            int[] target = {(pulseTargetColor & 0xFF0000) >> 16, (pulseTargetColor & 0xFF00) >> 8, pulseTargetColor & 0xFF};
            int[] current = {(selectedUnit & 0xFF0000) >> 16, (selectedUnit & 0xFF00) >> 8, selectedUnit & 0xFF};
            // ARRAY_STEP - 1 is the three RGB channels. Each moves by half the gap plus one. That
            // is never more than the gap, so it cannot overshoot and a gap of 1 still closes. A
            // full 255 gap closes in about eight frames.
            for (int j = 0; j < (ARRAY_STEP - 1); j++) {
                if (current[j] < target[j]) {
                    current[j] += (target[j] - current[j] >> 1) + 1;
                } else if (current[j] > target[j]) {
                    current[j] -= (current[j] - target[j] >> 1) + 1;
                }
            }
            selectedUnit = (current[0] << 16 | current[1] << 8 | current[2]);
        }
        g.setColor(selectedUnit);
        // The clip is widened to the whole 240 x 320 screen before drawing, so a narrower clip set
        // elsewhere cannot hide the ring.
        g.setClip(0, 0, 240, 320);
        int size = 8;
        // An 8 x 8 ring centred on the actor, one pixel higher.
        g.drawArc(ballsByNumber[i].sprite.x - 4, ballsByNumber[i].sprite.y - 4 - 1, size, size, 0, 360);
    }

    public void layoutSelection() {
        if (GameResources.aiLevels[1] != -1) {
            currentPlayer = 0;
            dividerY = 0;
            dividerOffset = 0;
        } else {
            currentPlayer = 0;
            dividerY = 92;
            dividerOffset = 0;
        }
        GameResources.buttons[0].set(39, 45, 212, -99, -99, -99, -99, 2, false);
        GameResources.buttons[0].insertIntoList();
        // The right-hand item is right-aligned: 40 plus 5 pixels in from the right edge, less its
        // text width.
        GameResources.buttons[1].set(39, 240 - textWidth(GameResources.playerNames[1]) - 5 - 40, 212, -99, -99, -99, -99, 2, false);
        GameResources.buttons[1].insertIntoList();
        String firstLabel = getString(6684716);
        GameResources.buttonList[0] = allocItem(firstLabel);
        GameResources.buttonList[0].set(39, 45, 100, -99, -99, -99, -99, 2, false);
        GameResources.buttonList[0].insertIntoList();
        String secondLabel = getString((GameResources.aiLevels[1] == -1 ? 6684717 : 6684718));
        GameResources.buttonList[1] = allocItem(secondLabel);
        GameResources.buttonList[1].set(39, 240 - textWidth(secondLabel) - 5 - 40, 100, -99, -99, -99, -99, 2, false);
        GameResources.buttonList[1].insertIntoList();
        GameResources.hintSprite.setOrder(0, 0);
        GameResources.hintSprite.insertIntoList();
        int cursorIndex = GameResources.characterSlots[0];
        // The two figures start off screen at x -40 and x 280 and face opposite ways.
        GameResources.cursorSprites[cursorIndex].set(-99, -40, 195, -99, 0, -99, -99, 2, false);
        GameResources.cursorSprites[cursorIndex].setFlag(false, (byte) 1);
        GameResources.cursorSprites[cursorIndex].insertIntoList();
        int itemIndex = GameResources.characterSlots[1];
        GameResources.rightPortrait = GameResources.cursorSprites[itemIndex].copy();
        GameResources.rightPortrait.set(46, 280, 195, -99, 0, -99, 1, 2, false);
        GameResources.rightPortrait.setFlag(true, (byte) 1);
        GameResources.rightPortrait.insertIntoList();
    }

    public static void createBackdrop() {
        backdrop = new Actor();
        backdrop.set(82, 0, 0, -99, -99, -99, 7, 2, true);
        clipRect[0] = 0;
        clipRect[1] = 150;
        clipRect[2] = 240;
        clipRect[3] = 75;
        backdrop.insertIntoList();
    }

    public static void createTitleBar() {
        barSprite = new Actor();
        barSprite.set(24, 40, 188, -99, -99, 0, 6, 2, false);
    }

    public void layoutOptions() {
        // Defaults to two choices with the second selected. The prompts below select the first
        // instead.
        messageId = 2;
        blinkIndex = 1;
        if (promptId == 6553627 || promptId == 6553631) {
            if (menuSelection == 1 || menuSelection == 11 || menuSelection == 4 || menuSelection == 2 || gameMode == 4 || gameMode == 5 || gameType == 3) {
                blinkIndex = 0;
            }
        } else if (promptId == 6553625) {
            blinkIndex = 0;
        }
        int firstId;
        int secondId;
        if (promptId == 6553646) {
            firstId = 6684698;
            secondId = 6684699;
        } else if (promptId == 6553648) {
            firstId = 6684700;
            secondId = 6684701;
        } else {
            firstId = 6684691;
            secondId = 6684690;
        }
        int verticalShift = 0;
        int offset = 0;
        // These prompts add a third choice above the other two. The others shift by verticalShift
        // and offset to make room.
        if (promptId == 6553634 || promptId == 6553635 || promptId == 6553646 || promptId == 6553647) {
            messageId = 3;
            setItemText(choiceLabels[2], getString(6553649));
            choiceLabels[2].set(39, 120, cursorSprite.y + cursorSprite.animIndex - 11 - 3 - 12, -99, -99, 1, ARRAY_STEP << 1, 2, true);
            choiceLabels[2].insertIntoList();
            verticalShift = 11;
            offset = -4;
        }
        setItemText(choiceLabels[1], getString(firstId));
        choiceLabels[1].set(39, 120, cursorSprite.y + cursorSprite.animIndex - 11 - 3 - verticalShift - 12 + offset, -99, -99, 1, ARRAY_STEP << 1, 2, true);
        choiceLabels[1].insertIntoList();
        setItemText(choiceLabels[0], getString(secondId));
        choiceLabels[0].set(39, 120, cursorSprite.y + cursorSprite.animIndex - 22 - 3 - verticalShift - 4 - 12 + offset, -99, -99, 1, ARRAY_STEP << 1, 2, true);
        choiceLabels[0].insertIntoList();
        // The cue marker sits one pixel below the selected choice's y and is kept in step in
        // moveCursor.
        cueSprite.y = (choiceLabels[blinkIndex].y + 1);
        cueSprite.persistent = true;
        cueSprite.insertIntoList();
    }

    public void moveCursor() {
        int leftId;
        int rightId;
        if (promptId == 6553646) {
            leftId = 6684698;
            rightId = 6684699;
        } else if (promptId == 6553648) {
            leftId = 6684700;
            rightId = 6684701;
        } else {
            leftId = 6684691;
            rightId = 6684690;
        }
        int direction = 0;
        // If both masks match in one frame, +1 wins. Adding messageId before % wraps -1 to the
        // last choice.
        if ((keysPressed & ~ignoredKeys & 0x180140) != 0) {
            direction = 1;
        } else if ((keysPressed & ~ignoredKeys & 0x60014) != 0) {
            direction = -1;
        }
        if (direction != 0) {
            cueSprite.drawBand(gfx, 0, 0);
            choiceLabels[blinkIndex].drawn = true;
            blinkIndex = (blinkIndex + direction + messageId) % messageId;
            cueSprite.y = (choiceLabels[blinkIndex].y + 1);
            cueSprite.drawn = true;
            choiceLabels[blinkIndex].drawn = true;
        }
    }

    public static void rackBalls() {
        if (ballsByNumber != null) {
            // The fixed count of 16 matches the ballsByNumber array, and every entry must be
            // non-null.
            for (int i = 0; i < 16; i++) {
                // before the first match is loaded the balls do not exist yet
                if (ballsByNumber[i] == null) {
                    continue;
                }
                ballsByNumber[i].speed = 0;
                assignVector(ballsByNumber[i].direction, 0, 0);
                assignVector(ballsByNumber[i].velocity, 0, 0);
                ballsByNumber[i].angle = 0;
                ballsByNumber[i].spin = 0;
                ballsByNumber[i].curve = 0;
            }
        }
    }

    public static void buildSlotMenu() {
        messageId = 4;
        blinkIndex = 0;
        // Advances to the first slot for which isOpponentUnlocked is true.
        while (!isOpponentUnlocked(blinkIndex) && blinkIndex < 4) {
            blinkIndex++;
        }
        ballMarker.setPosition(5, 93);
        ballMarker.insertIntoList();
        for (int idx = 3; idx >= 0; idx--) {
            cursorSprites[idx].setPosition(175, 171);
            // extent 0 marks an unlocked slot and 4 a locked one.
            cursorSprites[idx].animIndex = isOpponentUnlocked(idx) ? 0 : 4;
            cursorSprites[idx].setFlag(false, (byte) 1);
        }
        cursorSprites[blinkIndex].insertIntoList();
        String title;
        if (aiLevels[currentPlayer] == -1) {
            if (gameMode == 2) {
                buttonList[1] = allocItem(getString(currentPlayer == 0 ? 6684716 : 6684717) + "|" + getString(6553655));
                buttonList[1].setPosition(120, 5);
            } else {
                buttonList[1] = allocItem(getString(6553655));
                buttonList[1].setPosition(120, 15);
            }
        } else {
            buttonList[1] = allocItem(getString(6553656));
            buttonList[1].setPosition(120, 15);
        }
        buttonList[1].pendingAnim = 1;
        // Names and descriptions use consecutive ids per slot, based at 6291456 and 6291467.
        buttonList[0] = allocItem(getString(6291456 + blinkIndex));
        buttonList[0].setPosition(17, 173);
        buttonList[2] = allocItem(getString(6553657));
        buttonList[2].setPosition(8, 79);
        buttonList[3] = allocItem(getString(6553658));
        buttonList[3].setPosition(8, 230);
        title = getString(6291466);
        String contents = getString(6291467 + blinkIndex);
        buttonList[4] = allocItem(title);
        buttonList[4].setPosition(223 - textWidth(title), 173);
        buttonList[5] = allocItem(contents);
        buttonList[5].setPosition(223 - textWidth(contents), 173 + baseline);
        for (int idx = 0; idx < 6; idx++) {
            buttonList[idx].spriteId = 39;
            buttonList[idx].persistent = true;
            buttonList[idx].insertIntoList();
        }
    }

    public void refreshMenu() {
        overlayWasVisible = false;
        ghostBall.sprite.insertIntoList();
        ghostBall.sprite.persistent = false;
        setSoftKeys(-1, 6684693);
        cue.sprite.animIndex = 0;
        cueBall.hidden = false;
        cueBall.owner = null;
        cueBall.removed = false;
        cueBall.spin = 0;
        cueBall.curve = 0;
        cueBall.sprite.setAnim(2);
        cueBall.sprite.setOrder(2, -1);
        cueBall.sprite.insertIntoList();
        cueBall.state = 3;
        // Once the game is over and input is still blocked, the battle sprite is removed and the
        // camera locked. Otherwise the colours are set unless a full redraw is pending.
        if (placingCueBall && !allowInput) {
            cue.sprite.removeFromList();
            placementRestricted = true;
            invalidate(true);
        } else if (!hitPredicted) {
            cueBall.posX = 1196032;
            cueBall.posY = -3112960;
        }
    }

    public static void buildDividerItems() {
        for (int i = 0; i < menuLabels.length; i++) {
            // Null labels are skipped, so those buttonList slots keep what they held before.
            if (menuLabels[i] != null) {
                buttonList[i] = allocItem(menuLabels[i]);
                buttonList[i].set(39, 120, 207 + i * 20, -99, -99, 1, -99, -99, true);
                buttonList[i].insertIntoList();
            }
        }
    }

    public void applyOption() {
        // -1 means no sprite. Any other value indexes animSprites, which has six entries, so 0 to
        // 5.
        if (resultCode != -1) {
            celebration = animSprites[resultCode];
            celebration.setAnim(celebrationAnim);
            celebration.setLooping(celebrationLooping);
            celebration.insertIntoList();
        }
        celebrationTime = 3000;
        buildDividerItems();
        int valueA = 0;
        int valueB = 0;
        // Codes 4 and -1 leave both values at 0 and start no music.
        switch (resultCode) {
            case 0:
            case 1:
                valueA = 2;
                playMusic(10, true, 1);
                break;
            case 2:
            case 3:
                valueA = 2;
                playMusic(13, true, 1);
                break;
            case 5:
                valueB = 1;
                playMusic(8, true, 1);
                break;
        }
        setPortraitAnims(valueA, valueB);
        pageCounter = 0;
    }


    public static void setupScene() {
        setPortraitAnims(0, 0);
        spinPanel.insertIntoList();
        cue.sprite.persistent = true;
        freeLook = true;
        needsRedraw = true;
        // The camera hint is queued only for key code 56 when cueRaised is off. Its second
        // argument is 2 while spinPanel is in the list and 1 otherwise.
        if (gameType == 56 && !cueRaised) {
            if (tutorialIndex == 1) {
                if (selectedUnit == 1) {
                    say(6422539, spinPanel.isInList() ? 2 : 1);
                }
            } else if (tutorialIndex == 2 && selectedUnit == 1) {
                say(6422544, spinPanel.isInList() ? 2 : 1);
            }
        }
    }

    public void startMatch() {
        setSoftKeys(-1, 6684693);
        aimPaused = false;
        if (dirty) {
            restoreState();
        } else {
            restoreState();
        }
        refreshPending = true;
        cue.sprite.animIndex = 9;
        Unit.resetAll();
        collisionCount = 0;
        prepareShot(cueBall.probe, false);
        // Bonus state carries over while a challenge is active.
        if (!allowInput) {
            resetCollisionFlags();
            cursorX = 0;
        }
    }

    public void startWarmup() {
        resetGame();
        refreshMenu();
        cue.sprite.resetAnim();
        resultDismissed = false;
        // The warmup runs on a 10000 ms timer, i.e. 10 seconds.
        startTimer(10000L);
        ballMarker.insertIntoList();
        ballMarker.setAnim(2);
    }

    public void startGame() {
        // currentPlayer is set before each setOpponent call, player 0 then player 1. Player 1 always
        // gets character 2.
        currentPlayer = 0;
        // Player 0 falls back to character 0 from menu entry 11 or when character 2 was picked.
        if (menuSelection != 11 && characterSlots[0] != 2) {
            setOpponent(characterSlots[0]);
        } else {
            setOpponent(0);
        }
        currentPlayer = 1;
        setOpponent(2);
        cursorSprites[characterSlots[1]].frame = 0;
        resetGame();
        setBackgroundMode(tutorialTexts[tutorialIndex][0]);
        // the lesson's rules, sides and helps
        initLesson();
        updateMenus();
        setupScene();
        resetGame();
        invalidate(true);
        say(6553670 + tutorialIndex, 0);
        if (!tutorialPending) {
            setSoftKeys(6684688, 6684693);
        } else {
            setSoftKeys(-1, 6684693);
            if (tutorialIndex == 0) {
                say(6422531, 1);
            }
        }
        // Column 0 of tutorialTexts is the scene and column 1 a message id.
        say(tutorialTexts[tutorialIndex][1], 1);
    }

    public void startChallenge() {
        mode = 3;
        gameMode = 4;
        gameType = 5;
        currentPlayer = 0;
        activeSide = 1;
        resetGame();
        setBackgroundMode(challengeVenues[challengeIndex]);
        setupScene();
        // The attempt is used up before it is stored, so profile slot 5 already counts the
        // challenge being started.
        attemptsLeft--;
        if (menuSelection == 2) {
            profileRecords[profile][5] = attemptsLeft;
        }
        updateMenus();
        resetGame();
        allowInput = true;
        if (challengeIndex == 2) {
            ballInHand = true;
            cueBallReady = false;
            canRetry = false;
        } else {
            ballInHand = false;
            cueBallReady = true;
            if (challengeIndex == 8 && gameMode == 4) {
                // Spread units 3 and 0 evenly around the required distance
                int gap = 139264 - (ballsByNumber[3].posX - ballsByNumber[0].posX);
                // Each unit moves half the gap, e.g. distance 100000 gives gap 39264 and moves of
                // 19632 each. An odd gap leaves the result one unit off because both halves are
                // shifted.
                ballsByNumber[3].posX += gap >> 1;
                ballsByNumber[0].posX -= gap >> 1;
            }
        }
        Actor.initColors(cueStyles[0]);
        invalidate(true);
        if (!keepState) {
            configureChallenge();
            flags = 0;
            // After this, 0x2000 is the only redraw flag set.
            flags |= 0x2000;
        }
        // keepState skips the reset for one start only, since it is cleared here.
        keepState = false;
        if (isCountChallenge() && !targetBallBadges[0].isInList()) {
            targetBallBadges[0].looping = true;
            targetBallBadges[0].frame = (short) badgeStartFrame;
            targetBallBadges[0].insertIntoList();
        }
        if (showIntroTip && listType != 4) {
            showIntroTip = false;
            say(6553722, 0);
        }
        if (attemptsLeft == 2) {
            // Challenge messages come in blocks of 16 ids. 6553676 + 15 = 6553691 is the last
            // before the block at 6553692, so higher indexes get no message.
            if (challengeIndex <= 15) {
                if (menuSelection == 4) {
                    say(6553676 + challengeIndex, 0);
                }
                say(6553692 + challengeIndex, 1);
            }
        } else if (attemptsLeft % 3 == 0) {
            say(6553707 + challengeIndex, 1);
        }
    }

    public static void loadNextResource() {
        if (!isSlotLoaded(loadStage)) {
            switch (loadPhase) {
                case 3:
                    loadResourceEntry(loadPhase, loadStage, loadItem);
                    break;
                case 4:
                    if (hasResourceEntry(loadPhase, loadStage, loadItem)) {
                        setupScreen(resourceTable[loadPhase][loadStage][loadItem]);
                    }
                    break;
                default:
                    requestResource(loadPhase, loadStage, loadItem);
                    break;
            }
            // Progress bar
            int barWidth = 118 * loadProgress / loadStepTotal;
            // The clip is reset to the full 240x320 screen so the bar is not cut off by a clip
            // left from earlier drawing.
            gfx.setClip(0, 0, 240, 320);
            gfx.setColor(16724787);
            gfx.drawRect(60, 256, 120, 10);
            gfx.setColor(16777215);
            // The fill starts one pixel inside the 120x10 outline and tops out at 118 wide, so it
            // stays within the border.
            gfx.fillRect(61, 257, barWidth, 9);
            loadItem++;
            loadProgress++;
            // A phase ends when the next item index has no entry. The next call then starts the
            // following phase at item 0.
            if (!hasResourceEntry(loadPhase, loadStage, loadItem)) {
                loadPhase++;
                completedCount += loadItem - 1;
                loadItem = 0;
            }
        }
    }

    public static void updateMenuCursor() {
        int previousCursor = blinkIndex;
        boolean previousConfirm = confirmSelected;
        if (isKeyPressed(131076)) {
            if (--blinkIndex < 0) {
                blinkIndex = 2;
            }
            confirmSelected = false;
        } else if (isKeyPressed(1048832)) {
            if (++blinkIndex > 2) {
                blinkIndex = 0;
            }
            confirmSelected = false;
        } else if ((keysPressed & ~ignoredKeys & 0x40010) != 0 && confirmSelected) {
            confirmSelected = false;
        } else if ((keysPressed & ~ignoredKeys & 0x80040) != 0 && !isOptionUnavailable(blinkIndex) && !confirmSelected) {
            confirmSelected = true;
        }
        // Required or default options are forced to confirmed after key handling, so the player
        // cannot cancel them.
        if ((isCareerLost(blinkIndex) || isCareerComplete(blinkIndex)) && !confirmSelected) {
            confirmSelected = true;
        }
        // This runs last so an unavailable option can never stay confirmed, even one forced on
        // just above.
        if (confirmSelected && isOptionUnavailable(blinkIndex)) {
            confirmSelected = false;
        }
        // The old item is erased only when cursor or confirmation changed. The current item is
        // always redrawn.
        if (blinkIndex != previousCursor || confirmSelected != previousConfirm) {
            drawStatBars(gfx, previousCursor);
        }
        drawCardFrame(gfx, blinkIndex, confirmSelected, true);
    }

    public static void updateLevelButtons() {
        // Level records are 24 bytes apart, e.g. level 2 starts at byte 48.
        int offset = previewCue * 24;
        int value = readIntBE(colorData, offset);
        buttonList[6].frame = 0;
        buttonList[4].looping = false;
        buttonList[5].looping = false;
        buttonList[7].looping = false;
        if (blinkIndex == 0) {
            buttonList[4].looping = true;
        } else if (blinkIndex == 1) {
            buttonList[5].looping = true;
        } else if (blinkIndex == 2) {
            buttonList[6].frame = 1;
        } else if (blinkIndex == 3) {
            buttonList[7].looping = true;
        }
        buttonList[6].drawn = true;
        buttonList[5].drawn = true;
        buttonList[4].drawn = true;
        buttonList[6].pendingAnim = value;
        // Button 6's selected flag is overwritten here with the lock state: true when the level's
        // bit is clear in unlockMask. That is why the cursor marks button 6 through animation
        // instead.
        buttonList[6].looping = (1 << previewCue & unlockMask) == 0;
    }

    public static void playPendingComment() {
        // && binds tighter than ||. Outside play mode 2 only player 0's pending comment plays.
        if (gameMode == 2 && groupCommentPending[currentPlayer] || currentPlayer == 0 && groupCommentPending[0]) {
            // The flag is cleared before the switch, so each comment fires once. Animations with
            // no case drop it silently.
            groupCommentPending[currentPlayer] = false;
            switch (targetBallBadges[currentPlayer].frame) {
                case 1:
                    say(6422603, 0);
                    break;
                case 3:
                    say(mode == 1 ? 6422602 : 6422605, 0);
                    break;
                case 11:
                    say(6422604, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public static void initKeyMap() {
        cheatKeys[0] = 2;
        cheatKeys[1] = 512;
        cheatKeys[2] = 128;
        cheatKeys[3] = 8;
        // Entries 4 to 7 repeat 0 to 3.
        cheatKeys[4] = 2;
        cheatKeys[5] = 512;
        cheatKeys[6] = 128;
        cheatKeys[7] = 8;
    }

    private void handleMainMenu() {
        switch (textMode) {
            case 0:
                showIntroTip = true;
                keepSides = true;
                setOpponent(characterSlots[0]);
                prepareNextMatch();
                nextState = 60;
                loadStage = 1;
                switchState(2);
                return;
            case 1:
                // With a saved game the player goes to state 68 after a message, otherwise
                // straight to 52.
                if (addScore()) {
                    say(6422609, 0);
                    switchState(68);
                    return;
                }
                switchState(52);
                return;
            default:
                // about and help pages close back to the screen that opened them
                popState();
                return;
        }
    }

    private void prepareTextScreen() {
        switch (textMode) {
            case 0:
                pageTitle = " ";
                pageText = wrapText(getString(6422528), 5000);
                placementRestricted = true;
                // Actor 7 is set before saveProfile so the stored profile includes it.
                profileRecords[profile][7] = 1;
                saveProfile(profile);
                break;
            case 1:
                pageTitle = " ";
                pageText = wrapText(getString(6422529), 5000);
                stopPlayer();
                playSound(4, true, 1);
                break;
            case 2:
                {
                    pageTitle = " ";
                    markUsed(86);
                    loadResources(-1);
                    // -1 selects no font: the next text drawn sets its own again
                    currentFontIndex = -1;
                    // The name is substituted before the version.
                    pageText = replaceFirst(getString(5636096), "%s", ((MIDlet) GloftMD3D.instance).getAppProperty("MIDlet-Name"));
                    pageText = replaceFirst(pageText, "%s", ((MIDlet) GloftMD3D.instance).getAppProperty("MIDlet-Version"));
                    break;
                }
            default:
                break;
        }
    }

    // Returns one "%t" for each "%t" found after the last '|' in the text
    public static String collectTabMarkers(String s1) {
        if (s1 == null) {
            return "";
        }
        String marker = new StringBuffer().append('%').append('t').toString();
        String result = "";
        int length = s1.length();
        for (int indexOf = s1.indexOf(marker, s1.lastIndexOf(124, length)); indexOf != -1 && indexOf <= length; indexOf = s1.indexOf(marker,
                indexOf + 1)) {
            result = result + marker;
        }
        return result;
    }

    public static void setLayers(boolean visible, boolean includeFirst, boolean enabled, boolean reset) {
        // Requires all 16 dot sprites to exist. includeFirst false leaves sprite 0 untouched.
        for (int number = includeFirst ? 0 : 1; number < 16; number++) {
            ballsByNumber[number].sprite.persistent = visible;
            ballsByNumber[number].sprite.drawn = enabled;
            if (reset) {
                ballsByNumber[number].sprite.resetAnim();
            }
        }
    }

    public static void playSound(int soundIndex) {
        // Silent when sound is off or the volume is zero.
        if (reviewMode && getCurrentPlayer() != 0) {
            playSound(soundIndex, true, 1);
        }
    }

    public void leaveState() {
        // This reads the entry below stackTop, while updateTimer reads stateStack[stackTop].
        // stackTop must be at least 1 here.
        switch (stateStack[stackTop - 1]) {
            case 7:
                ballMarker.persistent = false;
                break;
            case 55:
                celebration.persistent = false;
                resumeTimer();
                break;
            case 57:
                trophySprite.persistent = false;
                break;
            case 60:
                {
                    buttons[0].persistent = false;
                    buttons[1].persistent = false;
                    rightPortrait.persistent = false;
                    String leftLabel = getString(6684716);
                    buttonList[0] = allocItem(leftLabel);
                    buttonList[0].set(39, versusLabelLeftX, 100, -99, -99, -99, -99, 2, false);
                    buttonList[0].insertIntoList();
                    // The right label differs by whether controller 1's id is -1.
                    String rightLabel = getString(aiLevels[1] == -1 ? 6684717 : 6684718);
                    buttonList[1] = allocItem(rightLabel);
                    buttonList[1].set(39, versusLabelRightX, 100, -99, -99, -99, -99, 2, false);
                    buttonList[1].insertIntoList();
                    break;
                }
            case 61:
                ballMarker.persistent = false;
                break;
            case 63:
                hintSprite.persistent = false;
                break;
            case 72:
                coinSprite.persistent = false;
                break;
            default:
                break;
        }
    }

    /**
     * Only the listed states run the clock. Elsewhere lastTickMs goes stale, so the first tick
     * after returning takes the long-gap branch below and deducts nothing.
     */
    public void updateTimer() {
        if (stateStack[stackTop] == 9 || stateStack[stackTop] == 8 || stateStack[stackTop] == 4 || stateStack[stackTop] == 17
                || stateStack[stackTop] == 18 || stateStack[stackTop] == 19 || stateStack[stackTop] == 20
                || stateStack[stackTop] == 21 || stateStack[stackTop] == 22 || stateStack[stackTop] == 43
                || stateStack[stackTop] == 44 || stateStack[stackTop] == 58 || stateStack[stackTop] == 65) {
            long currentTimeMillis = System.currentTimeMillis();
            // A long gap (e.g. after a pause) does not count against the clock
            if (currentTimeMillis - lastTickMs > 200L) {
                lastTickMs = currentTimeMillis;
                return;
            }
            // Time is deducted only while the current player's controller id is -1. For any other
            // id the clock holds, but lastTickMs still advances.
            if (aiLevels[currentPlayer] == -1) {
                timeLeftMs -= currentTimeMillis - lastTickMs;
            }
            lastTickMs = currentTimeMillis;
            if (timeLabel != null) {
                // The label shows whole seconds, e.g. 90000 ms shows 90 and 999 ms shows 0.
                timeLabel.setText(timePrefix + timeLeftMs / 1000L);
            }
            // Time up fires only below zero, so exactly 0 ms still counts as time left.
            if (timeLeftMs < 0L) {
                leavingGame = true;
                pushState(77);
            }
        }
    }

    public void drawPromptScreen() {
        drawImageAt(185, 0, 0);
        invalidate(true);
        // x 120 centres text on the 240-pixel-wide screen.
        drawText(gfx, getString(6356993), 120, 145, 1);
        drawText(gfx, getString(6356994), 120, 210, 2);
        setSoftKeys(6684688, 6356999);
    }

    public void drawInfoScreen() {
        drawImageAt(185, 0, 0);
        invalidate(true);
        drawText(gfx, getString(6356998), 120, 145, 1);
        drawText(gfx, getString(6356992), 120, 170, 2);
        drawText(gfx, getString(6356995), 120, 220, 1);
        setSoftKeys(6357001, 6356999);
    }

    /**
     * Canvas holding the game's shared state in static fields, so values survive every state change.
     * runState drives the screens as a stack of numbered states, each with enter, update, exit and
     * paint actions.
     */


    /**
     * Runs one phase of a game state: action 0 enters it, 1 updates it, 2 leaves it and 3 paints it.
     */
    public void runState(int state, int action, boolean prevActiveMenu) {
        // The prevActiveMenu flag decides whether a state may act. Every state reads keys and
        // changes state only inside an "if (prevActiveMenu)" block. When an overlay state calls
        // runState(stateStack[stackTop - 1], 1, false), the state underneath keeps animating and
        // simulating but cannot take input or leave. Outside those blocks each update still runs
        // in full, so code placed there runs every frame whether or not the state is on top.
        switch (state) {
            case 0:
                if (action == 1) {
                    gfx.setClip(0, 0, 240, 320);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    // The logo starts on splash frame 13 and stays visible for the rest of the
                    // splash.
                    if (currentOffset == 13) {
                        logoVisible = true;
                    }
                    if (logoVisible) {
                        splashBallX += 15;
                        // The clip widens by 14 pixels per frame, showing the logo from the left.
                        // Frame 13 gives 40 + 14 + 20 = 74, frame 20 gives 172 and frame 26 gives
                        // 256, wider than the 240-pixel screen.
                        gfx.setClip(0, 160 - getImage(83).getHeight(), 40 + (currentOffset - 12) * 14 + 20, 160 + getImage(83).getHeight());
                        gfx.drawImage(getImage(83), 120, 160, 3);
                    }
                    drawBorders(gfx);
                    if (currentOffset < 12) {
                        resourceSize += 14;
                    } else {
                        resourceSize -= 3;
                    }
                    currentOffset++;
                    // The splash can only end while this state is driven with input on. The load
                    // timer is held at 0 on each such frame.
                    if (prevActiveMenu) {
                        loadTimer = 0;
                        // Frame 29 ends the splash. Loading stage 0 runs next through state 2,
                        // which then enters state 1.
                        if (currentOffset >= 29) {
                            finishSplash();
                            loadStage = 0;
                            nextState = 1;
                            reloadState(2);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    fadeStep = 8;
                    // The two data blocks and images 83 and 99 load on entry. Image 83 is unloaded
                    // again on exit.
                    splashData = loadIntTable(splashData, 125);
                    splashData2 = loadIntTable(splashData2, 130);
                    markUsed(83);
                    markUsed(99);
                    loadResources(-1);
                    cardsShiftedRight = true;
                    return;
                }
                if (action == 2) {
                    // Leaving the splash builds the menus and game data before the menu starts, so
                    // later states find them ready.
                    releaseSplash();
                    initButtons();
                    initGameData();
                    markUnused(83);
                    startMenu();
                    return;
                }
                return;
            case 1:
                if (action == 1) {
                    // Only newly pressed keys not in ignoredKeys count. Any key in 0x1e0154 flips
                    // the choice, so a second press returns to the first choice.
                    if ((keyPressed & ~ignoredKeys & 0x1e0154) != 0) {
                        soundChoice = !soundChoice;
                        cueSprite.drawBand(gfx, 0, 0);
                        // The cursor sits one pixel below the label of the current choice:
                        // labels[2] when off, labels[1] when on.
                        if (!soundChoice) {
                            cueSprite.y = buttonList[2].y + 1;
                        } else {
                            cueSprite.y = buttonList[1].y + 1;
                        }
                        cueSprite.drawn = true;
                        buttonList[1].drawn = true;
                        buttonList[2].drawn = true;
                    }
                    // Accepting moves to state 74. The choice is only copied into introActive by
                    // the exit action, so it takes the value of the last toggle.
                    if (prevActiveMenu && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        reloadState(74);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    Actor.initColors(cueStyles[currentPlayer]);
                    initSoundPrompt();
                    // The prompt starts on the saved sound option (off when nothing is saved).
                    soundChoice = introActive;
                    initMenuButtons();
                    if (soundChoice) {
                        cueSprite.y = buttonList[1].y + 1;
                    }
                    prepareSoundMenu();
                    gfx.setColor(0);
                    gfx.setClip(0, 0, 240, 320);
                    gfx.fillRect(0, 0, 240, 320);
                    setSoftKeys(-1, 6684689);
                    audioEnabled = true;
                    return;
                }
                if (action == 2) {
                    // the one sound option turns music and effects on or off together
                    introActive = soundChoice;
                    effectsOn = soundChoice;
                    clearSoftKey(1);
                    releaseLabel(buttonList[0]);
                    releaseLabel(buttonList[1]);
                    releaseLabel(buttonList[2]);
                    cueSprite.removeFromList();
                    return;
                }
                return;
            case 2:
                if (action == 1) {
                    loadNextResource();
                    if (prevActiveMenu) {
                        // A stage already loaded ends loading at once. Otherwise loadProgress
                        // reaching 5 marks the stage done, so the check at entry skips it next
                        // time.
                        if (isSlotLoaded(loadStage)) {
                            loadTimer = -1;
                            reloadState(nextState);
                            return;
                        }
                        if (loadPhase == 5) {
                            loadedStages[loadStage] = true;
                            loadTimer = -1;
                            reloadState(nextState);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    beginLoading();
                    setSoftKeys(-1, -1);
                    // Stage 1 builds the table, balls, background and cue model before the loader
                    // starts, so they exist when nextState runs.
                    if (loadStage == 1) {
                        initScene();
                        initTable(true);
                        initBalls(false);
                        setBackgroundMode(0);
                        setBackgroundMode(selectedCue);
                    }
                    // A stage already loaded goes straight on to nextState, except stage 0, which
                    // is always loaded again.
                    if (isSlotLoaded(loadStage) && loadStage != 0) {
                        reloadState(nextState);
                        return;
                    }
                    loading = true;
                    initLoadCount(loadStage);
                    return;
                }
                if (action == 2) {
                    if (loadStage == 1) {
                        // Leaving stage 1 asks for a full redraw when the next screen resumes.
                        redrawOnResume = true;
                    }
                    loading = false;
                    suspended = false;
                    markUnused(83);
                    return;
                }
                return;
            case 3:
                if (action == 1) {
                    // Cheat key 0x80 ends the frame at once while cheats are on.
                    if (cheatsEnabled && (keyPressed & 0x80) != 0) {
                        openSlotMenu();
                    }
                    if (tipShown) {
                        tipShown = false;
                        setSoftKeys(-1, 6684693);
                    }
                    updateScene();
                    cue.update();
                    // Checks run in a fixed order and only one fires per frame: queued messages
                    // first, then the side-panel slide when the active side changed, then the
                    // turn.
                    if (prevActiveMenu) {
                        if (!messagesEmpty()) {
                            pushState(40);
                            return;
                        }
                        if (activeSide != currentPlayer) {
                            activeSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        // Before the shot a human (aiLevels -1) aims in state 16 and a computer
                        // player goes to state 44. Once shotTaken is set the strike state 19
                        // follows.
                        if (!shotTaken) {
                            playPendingComment();
                            if (aiLevels[currentPlayer] == -1) {
                                tipShown = true;
                                pushState(16);
                                return;
                            }
                            tipShown = true;
                            pushState(44);
                            return;
                        }
                        tipShown = true;
                        pushState(19);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    freeLook = false;
                    tipShown = false;
                    tableView = true;
                    bottomButton.removeFromList();
                    powerMeters[otherPlayer].removeFromList();
                    // gameType 3 marks this opening phase. State 6 checks it to rack again instead
                    // of ending the match.
                    gameType = 3;
                    setCameraMode(162);
                    resetCamera();
                    rackBalls();
                    assignVector(cueTipOffset, 0, 0);
                    cueRaised = false;
                    breakDone = false;
                    isBreak = true;
                    eightBall.setPosition(0, 0);
                    invalidate(true);
                    cue.sprite.insertIntoList();
                    // The cue animation is forced to 1 right after it is printed, so every entry
                    // here starts from the same cue animation.
                    System.out.println("4:" + cue.sprite.animIndex);
                    cue.sprite.animIndex = 1;
                    cue.update();
                    shotCount = 0;
                    setSoftKeys(-1, 6684693);
                    lastPower = 0;
                    shotPower = 0;
                    setPortraitAnims(0, 0);
                    // Only a computer opponent speaks. The line id is shifted per opponent through
                    // opponentOffsets.
                    if (aiLevels[1] != -1) {
                        say(5701632 + opponentOffsets[characterSlots[1]], 1);
                    }
                    // From menu entry 3, gameMode becomes 3 against a computer and 2 for two
                    // humans.
                    if (menuSelection == 3) {
                        gameMode = aiLevels[1] != -1 ? 3 : 2;
                    }
                    return;
                }
                if (action == 2) {
                    cue.sprite.removeFromList();
                    bottomButton.removeFromList();
                    return;
                }
                return;
            case 4:
                if (action == 1) {
                    updateScene();
                    // The opponent's portrait shows only while side 1 is active.
                    if (activeSide == 0) {
                        cursorSprites[characterSlots[1]].removeFromList();
                    } else {
                        cursorSprites[characterSlots[1]].insertIntoList();
                    }
                    if (prevActiveMenu) {
                        if (cheatsEnabled && (keyPressed & 0x80) != 0) {
                            openSlotMenu();
                        }
                        if (!messagesEmpty()) {
                            pushState(40);
                            return;
                        }
                        if (activeSide != currentPlayer) {
                            activeSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        // Balls are respotted one per visit, from the highest set bit of
                        // respotMask down to bit 1; bit 0 is never looked at. The chosen ball's
                        // bit is cleared, it is handed to state 58 through focusUnit, and the
                        // method returns. The next update of this state picks up the next bit.
                        // Only a visit that finds no bits left resets the physics and clears
                        // respotPending, so the flag stays on while any ball is waiting.
                        if (respotPending) {
                            int[] saved = new int[2];
                            int step = 139264;
                            for (int index = 15; index > 0; index--) {
                                if ((respotMask >> index & 1) != 0) {
                                    Unit ball = ballsByNumber[index];
                                    int startY = -1146880;
                                    assignVector(saved, ball.posX, ball.posY);
                                    ball.posX = 1212416;
                                    ball.posY = startY;
                                    // slide along the spot line until the ball no longer overlaps another one
                                    while (Unit.overlaps(ball)) {
                                        ball.posY += step;
                                        // Stepping 139264 from -1146880, the sixth step reaches
                                        // -311296, which is past -331776. The ball then restarts
                                        // at -1286144 and the step changes sign, so the search
                                        // carries on in the other direction from below the start.
                                        // The limit is only tested against increasing y, so once
                                        // the step is negative the loop runs until a free place is
                                        // found. The step variable lives outside the for loop but
                                        // the method returns after one ball, so every respot
                                        // starts with a positive step.
                                        if (ball.posY >= -331776) {
                                            ball.posY = -1286144;
                                            step = -step;
                                        }
                                    }
                                    int settledY = ball.posY;
                                    ball.removed = false;
                                    ball.hidden = false;
                                    ball.owner = null;
                                    ball.state = 3;
                                    ball.sprite.setAnim(2);
                                    assignVector(ball.lastPos, ball.posX, ball.posY);
                                    // The settled spot is kept in lastPos and the ball goes back
                                    // to where it was. State 58 then starts from the old place
                                    // with the target already stored.
                                    ball.setPosition(saved[0], saved[1]);
                                    focusUnit = ball;
                                    // A nextState of -1 tells state 58 to pop back here when it
                                    // finishes instead of pushing another state, which lets this
                                    // state respot the next ball.
                                    nextState = -1;
                                    respotMask &= ~(1 << index);
                                    pushState(58);
                                    return;
                                }
                            }
                            Unit.resetPhysics();
                            Object none = null;
                            respotPending = false;
                        }
                        // Outside the break, a pending placement turns into ball in hand. A human
                        // places the ball in state 8 and a computer in state 43.
                        if (placingCueBall && !isBreak) {
                            focusUnit = cueBall;
                            nextState = aiLevels[currentPlayer] == -1 ? 8 : 43;
                            ballInHand = true;
                        }
                        if (ballInHand && !cueBallReady) {
                            playPendingComment();
                            focusUnit = cueBall;
                            nextState = aiLevels[currentPlayer] == -1 ? 8 : 43;
                            // The computer's placement is pushed by hand: stackTop is raised, 43
                            // stored there, and its enter action run directly without exiting this
                            // state.
                            if (nextState == 43) {
                                stackTop++;
                                stateStack[stackTop] = 43;
                                runState(43, 0, false);
                                return;
                            }
                            // A human's placement starts from the fixed spot (1196032, -3112960),
                            // the same spot state 43 uses at the break.
                            assignVector(cueBall.lastPos, 1196032, -3112960);
                            pushState(58);
                            return;
                        }
                        if (!shotTaken) {
                            freeView = false;
                            playPendingComment();
                            if (aiLevels[currentPlayer] == -1) {
                                pushState(9);
                                return;
                            }
                            pushState(44);
                            return;
                        }
                        pushState(18);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    cueBallReady = false;
                    startLevel();
                    return;
                }
                if (action == 2) {
                    clearScene();
                    resetAi();
                    return;
                }
                return;
            case 5:
                if (action == 1) {
                    updateScene();
                    if (prevActiveMenu) {
                        // While suspended the interrupt screen is pushed, except when the rules
                        // prompt 6553625 is the open prompt.
                        if (suspended && promptId != 6553625) {
                            pushState(75);
                            return;
                        }
                        if (!messagesEmpty()) {
                            pushState(40);
                            return;
                        }
                        // The rules prompt is shown once; showRules is cleared before it opens.
                        if (showRules) {
                            showRules = false;
                            promptId = 6553625;
                            pushState(28);
                            return;
                        }
                        if (activeSide != currentPlayer) {
                            activeSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        // Same one-ball-per-visit respot as in state 4. The highest set bit of
                        // respotMask (15 down to 1) is placed, its bit cleared and state 58
                        // pushed. Physics reset and respotPending clear only happen on a visit
                        // with no bits left.
                        if (respotPending) {
                            int[] saved = new int[2];
                            int step = 139264;
                            for (int index = 15; index > 0; index--) {
                                if ((respotMask >> index & 1) != 0) {
                                    Unit ball = ballsByNumber[index];
                                    int startY = -1146880;
                                    assignVector(saved, ball.posX, ball.posY);
                                    ball.posX = 1212416;
                                    ball.posY = startY;
                                    // slide along the spot line until the ball no longer overlaps another one
                                    while (Unit.overlaps(ball)) {
                                        ball.posY += step;
                                        // From -1146880 in steps of 139264 the sixth step passes
                                        // -331776. The ball then restarts at -1286144 and the
                                        // search runs the other way until the ball no longer
                                        // overlaps another one.
                                        if (ball.posY >= -331776) {
                                            ball.posY = -1286144;
                                            step = -step;
                                        }
                                    }
                                    int settledY = ball.posY;
                                    ball.removed = false;
                                    ball.hidden = false;
                                    ball.owner = null;
                                    ball.state = 3;
                                    ball.sprite.setAnim(2);
                                    assignVector(ball.lastPos, ball.posX, ball.posY);
                                    // The spot found goes into lastPos and the ball returns to its
                                    // old position, ready for state 58.
                                    ball.setPosition(saved[0], saved[1]);
                                    focusUnit = ball;
                                    nextState = -1;
                                    respotMask &= ~(1 << index);
                                    pushState(58);
                                    return;
                                }
                            }
                            Unit.resetPhysics();
                            Object none = null;
                            respotPending = false;
                        }
                        if (ballInHand && !cueBallReady) {
                            focusUnit = cueBall;
                            nextState = 8;
                            pushState(58);
                            return;
                        }
                        // The view is free after a shot and fixed while aiming.
                        freeView = shotTaken;
                        if (!shotTaken) {
                            playPendingComment();
                            pushState(9);
                            return;
                        }
                        pushState(18);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    startChallenge();
                    return;
                }
                if (action == 2) {
                    clearScene();
                    if (targetBallBadges[0].isInList()) {
                        targetBallBadges[0].removeFromList();
                    }
                    return;
                }
                return;
            case 6:
                if (action == 1) {
                    if (prevActiveMenu) {
                        if (!messagesEmpty()) {
                            pushState(40);
                            return;
                        }
                        // In the opening phase (gameType 3), result 1 restarts the table flow in
                        // state 4, result 2 asks whether to play again, and anything else racks
                        // the next match.
                        if (gameType == 3) {
                            refreshHud = true;
                            if (matchResult == 1) {
                                switchState(4);
                                return;
                            }
                            if (matchResult == 2) {
                                stopPlayer();
                                playMusic(3, true, 1);
                                promptId = 6553627;
                                pushState(28);
                                return;
                            }
                            prepareNextMatch();
                            reloadState(3);
                            return;
                        }
                        if (gameType == 56) {
                            popState();
                            return;
                        }
                        System.out.println(":" + gameMode);
                        if (gameMode != 1) {
                            // This leaves the career flow by replacing the top two stack entries
                            // with one state. The top state (6) gets its exit action and is
                            // removed, the state below gets its exit action and its slot is
                            // overwritten, then the new state's enter action runs. For example a
                            // stack ending [..., 5, 6] ends as [..., 7] with stackTop one lower.
                            // Winner 0 outside mode 2, or the active side winning in mode 2, goes
                            // to the victory state 7. Every other outcome goes to 61.
                            if (winner == 0 && gameMode != 2) {
                                runState(stateStack[stackTop], 2, false);
                                stateStack[stackTop--] = -1;
                                runState(stateStack[stackTop], 2, false);
                                stateStack[stackTop] = 7;
                                runState(7, 0, false);
                                return;
                            }
                            if (winner == activeSide && gameMode == 2) {
                                runState(stateStack[stackTop], 2, false);
                                stateStack[stackTop--] = -1;
                                runState(stateStack[stackTop], 2, false);
                                stateStack[stackTop] = 7;
                                runState(7, 0, false);
                                return;
                            }
                            runState(stateStack[stackTop], 2, false);
                            stateStack[stackTop--] = -1;
                            runState(stateStack[stackTop], 2, false);
                            stateStack[stackTop] = 61;
                            runState(61, 0, false);
                            return;
                        }
                        // A career win shows the trophy (state 57) first. State 57 sets
                        // trophyShown on exit, so this branch runs only once per result.
                        if (!trophyShown) {
                            pushState(57);
                            return;
                        }
                        if (winner == 0) {
                            reloadState(7);
                            return;
                        }
                        // Career loss: same two-level replacement as above, ending on state 61.
                        runState(stateStack[stackTop], 2, false);
                        stateStack[stackTop--] = -1;
                        runState(stateStack[stackTop], 2, false);
                        stateStack[stackTop] = 61;
                        runState(61, 0, false);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    System.out.println("2:" + cue.sprite.animIndex);
                    cue.sprite.animIndex = 1;
                    // Winner 0 means player 0 won: player 0 with result 1, or player 1 with result
                    // 2. Every other combination makes winner 1.
                    if (currentPlayer == 0 && matchResult == 1 || currentPlayer == 1 && matchResult == 2) {
                        winner = 0;
                    } else {
                        winner = 1;
                    }
                    // Modes 0 and 1 and mode 4 use different line pairs. The line id is shifted
                    // per opponent by opponentOffsets.
                    if (gameType != 3 && (gameMode == 1 || gameMode == 0)) {
                        if (winner == 0) {
                            say(5701634 + opponentOffsets[characterSlots[1]], 1);
                        } else {
                            say(5701633 + opponentOffsets[characterSlots[1]], 1);
                        }
                    }
                    if (gameType != 3 && gameMode == 4) {
                        if (winner == 0) {
                            say(5701635 + opponentOffsets[characterSlots[1]], 1);
                        } else {
                            say(5701636 + opponentOffsets[characterSlots[1]], 1);
                        }
                    }
                    return;
                }
                if (action == 2) {
                    setPortraitAnims(0, 0);
                    cue.sprite.removeFromList();
                    saveOptions();
                    // Mode 5 keeps the AI state across the result.
                    if (gameMode != 5) {
                        resetAi();
                    }
                    return;
                }
                return;
            case 7:
                if (action == 1) {
                    if (suspended) {
                        skipInterrupt = true;
                        pushState(75);
                        return;
                    }
                    // Leaves on any newly pressed key or when the timer runs out. The result is
                    // recorded before the mode decides where to go.
                    if (prevActiveMenu && ((keyPressed & ~ignoredKeys) != 0 || timeElapsed())) {
                        applyUpgrade(profile, gameMode);
                        switch (gameMode) {
                            case 0:
                                resultSprite.removeFromList();
                                leavingGame = true;
                                System.out.println("QUICK GAME");
                                switchState(78);
                                return;
                            case 1:
                                resultSprite.removeFromList();
                                // The counter is raised before the shift: ++ applies to
                                // profiles[profile][4], then the new value is halved and compared
                                // with 7. Two steps make one tier, so the career completes when
                                // the counter reaches 16 (16 >> 1 = 8 > 7), while 15 still gives 7
                                // and continues. The careerComplete flag keeps this from firing
                                // twice.
                                if (++profileRecords[profile][4] >> 1 > 7 && !careerComplete) {
                                    clearScene();
                                    profileRecords[profile][0] = 4;
                                    careerComplete = true;
                                    textMode = 1;
                                    confirmToClose = true;
                                    saveProfile(profile);
                                    commitSave();
                                    nextState = 66;
                                    switchState(2);
                                    return;
                                }
                                // A new career match starts with 3 lives, also stored in word 5 of
                                // the profile.
                                attemptsLeft = 3;
                                profileRecords[profile][5] = attemptsLeft;
                                prepareNextMatch();
                                // The career intro (state 67) shows the first time only, until
                                // careerIntroShown is cleared.
                                if (!careerIntroShown) {
                                    careerIntroShown = true;
                                    reloadState(67);
                                    return;
                                }
                                // Mode 1 after the intro and mode 4 both continue below with a new
                                // match.
                                break;
                            case 2:
                            case 3:
                                resultSprite.removeFromList();
                                promptId = 6553631;
                                pushState(28);
                                return;
                            case 4:
                                break;
                            case 5:
                                resultSprite.removeFromList();
                                switchState(37);
                                return;
                            default:
                                return;
                        }
                        attemptsLeft = 3;
                        resultSprite.removeFromList();
                        // Menu entry 2 follows the career path; other entries continue the
                        // tournament.
                        if (menuSelection == 2) {
                            // Same career counter rule as above: the raised value halved above 7,
                            // that is 16 or more, completes the career once.
                            if (++profileRecords[profile][4] >> 1 > 7 && !careerComplete) {
                                profileRecords[profile][4]--;
                                clearScene();
                                profileRecords[profile][0] = 4;
                                careerComplete = true;
                                textMode = 1;
                                confirmToClose = true;
                                saveProfile(profile);
                                commitSave();
                                nextState = 66;
                                switchState(2);
                                return;
                            }
                            profileRecords[profile][5] = 3;
                            prepareNextMatch();
                            loadStage = 1;
                            switchState(2);
                            return;
                        }
                        // The next round must have its bit set in unlockedChallenges. If it does not,
                        // the round is put back and the tournament list opens.
                        if ((unlockedChallenges & 1 << ++challengeIndex) == 0) {
                            challengeIndex--;
                            listType = 4;
                            switchState(38);
                            return;
                        }
                        mode = 3;
                        nextState = 5;
                        loadStage = 1;
                        // From round 6 on, player 1 gets opponent round - 6 (round 6 gives 0,
                        // round 7 gives 1). Player 0 then gets opponent 2 in round 0 and opponent
                        // 0 otherwise.
                        if (challengeIndex >= 6) {
                            currentPlayer = 1;
                            cursorSprites[characterSlots[currentPlayer]].removeFromList();
                            setOpponent(0 + (challengeIndex - 6));
                        }
                        currentPlayer = 0;
                        otherPlayer = 1;
                        cursorSprites[characterSlots[currentPlayer]].removeFromList();
                        setOpponent(challengeIndex == 0 ? 2 : 0);
                        switchState(2);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    setSoftKeys(-1, 6684692);
                    stopPlayer();
                    playMusic(2, true, 1);
                    showVictory();
                    return;
                }
                if (action == 2) {
                    if (menuSelection == 2) {
                        saveProfile(profile);
                        commitSave();
                    }
                    clearScene();
                    clearTimer();
                    return;
                }
                return;
            case 8:
                if (action == 1) {
                    // While suspended, both balls are frozen and the pause menu pushed.
                    // placePaused makes the next update unfreeze them.
                    if (suspended) {
                        placePaused = true;
                        cueBall.sprite.persistent = true;
                        ghostBall.sprite.persistent = true;
                        pushState(26);
                        return;
                    }
                    if ((blinkCounter & 8) != 0) {}
                    if (placePaused) {
                        placePaused = false;
                        cueBall.sprite.persistent = false;
                        ghostBall.sprite.persistent = false;
                    }
                    if (!messagesEmpty()) {
                        pushState(40);
                        return;
                    }
                    updateScene();
                    updatePlacement();
                    // Placement speed ramps up while the ball is moved: +4096 a frame from 16384
                    // up to 65536, 12 frames to full speed. It drops back to 16384 as soon as
                    // movement stops.
                    if (handleMoveKeys()) {
                        moveStep = Math.min(moveStep + 4096, 65536);
                    } else {
                        moveStep = 16384;
                    }
                    cueBall.update();
                    ghostBall.update();
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            placePaused = true;
                            cueBall.sprite.persistent = true;
                            ghostBall.sprite.persistent = true;
                            pushState(26);
                            return;
                        }
                        // The ball is only placed where it overlaps no other ball. Confirming
                        // elsewhere does nothing.
                        if ((keyPressed & ~ignoredKeys & 0x200020) != 0 && !Unit.overlaps(cueBall)) {
                            ghostBall.sprite.setAnim(0);
                            playSound(6, false, 1);
                            vibrate(200);
                            cueBallReady = true;
                            aimDirty = true;
                            popState();
                            return;
                        }
                        // Key 0x200 opens the held view (state 42) in every rule set except 1.
                        if (mode != 1 && (keyPressed & 0x200) != 0) {
                            pushState(42);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    refreshMenu();
                    return;
                }
                if (action == 2) {
                    placePaused = false;
                    // On exit the placed ball keeps frame 1 and the cue follows it. The placement
                    // is marked done even if the state is left by the pause route.
                    cueBall.sprite.setOrder(1, -1);
                    cue.update();
                    if (placingCueBall) {
                        placingCueBall = false;
                        invalidate(true);
                        cue.sprite.insertIntoList();
                    }
                    ghostBall.hidden = true;
                    cueBallReady = true;
                    return;
                }
                return;
            case 9:
                if (action == 1) {
                    // The state beneath updates first with input off, so the table keeps running
                    // under the aim view.
                    runState(stateStack[stackTop - 1], 1, false);
                    // While suspended the marker is hidden and the cue ball frozen; viewPaused
                    // makes the next active update unfreeze it.
                    if (suspended) {
                        if (ballMarker != null) {
                            ballMarker.removeFromList();
                        }
                        viewPaused = true;
                        cueBall.sprite.persistent = true;
                        pushState(26);
                        return;
                    }
                    if (prevActiveMenu) {
                        if (viewPaused) {
                            aimDirty = true;
                            viewPaused = false;
                            cue.sprite.persistent = false;
                        }
                        if (!messagesEmpty()) {
                            viewPaused = true;
                            cueBall.sprite.persistent = true;
                            pushState(40);
                            return;
                        }
                        if (activeSide != currentPlayer) {
                            viewPaused = true;
                            cueBall.sprite.persistent = true;
                            activeSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        // The player asked to place the cue ball: its position becomes the target
                        // in lastPos before state 58 runs.
                        if (placingCueBall && ballInHand) {
                            cueBall.lastPos[0] = cueBall.posX;
                            cueBall.lastPos[1] = cueBall.posY;
                            focusUnit = cueBall;
                            viewPaused = true;
                            pushState(58);
                            return;
                        }
                        // In tutorial 4 the step is raised by 2 before the text is picked. If the
                        // player has not yet done the asked action (tutorialDone false), it is
                        // lowered by 1 before say and by 1 after, so text[step + 2] shows and the
                        // step ends where it was. If the action was done, the step stays 2 higher
                        // and text[step + 3] shows. From step 0: not done shows text 2 and stays
                        // at 0; done shows text 3 and moves to 2.
                        if (tutorialWaiting && selectedUnit > 0) {
                            if (tutorialIndex == 4) {
                                // Target 3 is the last stage of this tutorial. Reaching it clears
                                // tutorialKeys and the target, so no key is awaited any longer.
                                if (selectedUnit != 3) {
                                    tutorialStep += 2;
                                    if (!tutorialDone) {
                                        tutorialStep--;
                                        say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                                        assignVector(aimDirection, 0, 1);
                                        aimDirty = true;
                                        tutorialStep--;
                                    } else {
                                        say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                                        // The next stage waits for the keys in mask 50176 and
                                        // moves the target to 3.
                                        tutorialKeys = 50176;
                                        selectedUnit = 3;
                                        tutorialDone = false;
                                    }
                                } else {
                                    tutorialStep += 2;
                                    if (!tutorialDone) {
                                        tutorialStep--;
                                        say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                                        tutorialStep--;
                                        // Points the aim at ball 2 so the next stage starts with
                                        // that ball lined up.
                                        assignVector(aimDirection, ballsByNumber[2].posX - cueBall.posX, ballsByNumber[2].posY - cueBall.posY);
                                        aimDirty = true;
                                    } else {
                                        say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                                        tutorialKeys = 0;
                                        selectedUnit = 0;
                                    }
                                }
                            } else {
                                // Other tutorials only move one step forward and show the matching
                                // text.
                                tutorialStep++;
                                say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                                selectedUnit = 0;
                            }
                            tutorialWaiting = false;
                            viewPaused = true;
                            cueBall.sprite.persistent = true;
                            pushState(40);
                            return;
                        }
                        // Tutorial 5 advances one step when the current step's camera action is
                        // seen. At step 0 that is a view change and at step 1 the change undone.
                        // At step 2 it is zoom at its -600 limit, at step 4 zoom at its 300 limit,
                        // and at step 6 key 0x800. The comparisons on cameraZoom are exact, so
                        // they only match once zoom has been clamped to those limits.
                        if (gameType == 56 && tutorialIndex == 5) {
                            int advance = 0;
                            if (tutorialStep == 0 && viewChanged) {
                                advance = 1;
                            } else if (tutorialStep == 1 && !viewChanged) {
                                advance = 1;
                            } else if (tutorialStep == 2 && cameraZoom == -600.0F) {
                                advance = 1;
                                selectedUnit = 2;
                            } else if (tutorialStep == 4 && cameraZoom == 300.0F) {
                                advance = 1;
                                selectedUnit = 3;
                            } else if (tutorialStep == 6 && (keyPressed & 0x800) != 0) {
                                advance = 1;
                            }
                            if (advance != 0) {
                                tutorialStep++;
                                say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                            }
                        }
                        if (cheatsEnabled && (keyPressed & 0x80) != 0) {
                            openSlotMenu();
                        }
                        // Key 0x800 opens or closes the cheat menu once cheatMenu is on. While it
                        // is open the keys below pick cheats instead of turning the view.
                        if (cheatMenu && (keyPressed & ~ignoredKeys & 0x800) != 0) {
                            cheatMenuOpen = !cheatMenuOpen;
                        }
                        if (cheatMenuOpen) {
                            // Cheat keys: 2 takes ball in hand, 8 ends the match with result 1,
                            // 0x10 with result 2, 4 ends the turn as shot, and 0x20 unlocks the
                            // four tournaments and saves.
                            if ((keyPressed & ~ignoredKeys & 2) != 0) {
                                invalidate(true);
                                cheatMenuOpen = false;
                                ballInHand = true;
                                cueBallReady = false;
                                placingCueBall = true;
                                ghostBall.posX = cueBall.posX;
                                ghostBall.posY = cueBall.posY;
                                ghostBall.lastPos[0] = cueBall.lastPos[0];
                                ghostBall.lastPos[1] = cueBall.lastPos[1];
                                // as the turn's own ball in hand: 58 moves the cue ball, then
                                // the player places it (8)
                                focusUnit = cueBall;
                                nextState = 8;
                                reloadState(58);
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 8) != 0) {
                                refreshHud = true;
                                cheatMenuOpen = false;
                                matchResult = 1;
                                reloadState(6);
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 0x10) != 0) {
                                refreshHud = true;
                                cheatMenuOpen = false;
                                matchResult = 2;
                                reloadState(6);
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 4) != 0) {
                                refreshHud = true;
                                cheatMenuOpen = false;
                                if (!autoWin) {
                                    autoWin = false;
                                    shotTaken = true;
                                    forcedWin = true;
                                }
                                popState();
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 0x20) != 0) {
                                refreshHud = true;
                                cheatMenuOpen = false;
                                for (int index = 0; index < 4; index++) {
                                    unlockTournament(index, false);
                                }
                                // the unlock masks are kept in record 6
                                saveOptions();
                                playSound(10, true, 1);
                            }
                        } else {
                            // Outside the cheat menu: the mask 0x200020 goes to the stroke (state
                            // 17), key 1 to free look (state 10) unless freeLookLocked is set, and
                            // 0x8000 to the pause menu.
                            if ((keyPressed & ~ignoredKeys & 0x200020) != 0) {
                                reloadState(17);
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 1) != 0 && !freeLookLocked) {
                                reloadState(10);
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                                if (ballMarker != null) {
                                    ballMarker.removeFromList();
                                }
                                viewPaused = true;
                                cueBall.sprite.persistent = true;
                                pushState(26);
                                return;
                            }
                            // In mode 5 outside an active tutorial this key returns to the
                            // tutorial list. Otherwise, with ball in hand, it asks to place the
                            // cue ball.
                            if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                                if (gameMode == 5 && !tutorialPending) {
                                    listType = 11;
                                    switchState(38);
                                    return;
                                }
                                if (ballInHand) {
                                    placingCueBall = true;
                                }
                            }
                            if (mode != 1 && (keyPressed & 0x200) != 0) {
                                viewPaused = true;
                                pushState(42);
                                return;
                            }
                        }
                    }
                    // The left soft key is put back whenever ball in hand is on and it is missing.
                    if (ballInHand && !hasSoftKey(0)) {
                        setSoftKeys(6684694, 6684693);
                    }
                    if (!cheatMenuOpen) {
                        // rotating is recomputed every frame. collectTargets runs while turning and on
                        // the first frame after a turn.
                        if (rotating) {
                            collectTargets();
                        }
                        rotating = false;
                        // Held keys turn the view at rotateSpeed. The speed grows by 4096 a frame
                        // while turning, up to 131072, 31 frames from the 4096 start, and drops
                        // back to 4096 when turning stops.
                        if (isKeyPressed(262160)) {
                            rotating = true;
                            setTargetAngle(rotateSpeed);
                        } else if (isKeyPressed(524352)) {
                            rotating = true;
                            setTargetAngle(-rotateSpeed);
                        } else if ((keyPressed & ~ignoredKeys & 0x400) != 0) {
                            if ((tutorialKeys & 0x400) != 0) {
                                tutorialDone = true;
                            }
                            rotating = true;
                            setTargetAngle(2097152);
                        } else if ((keyPressed & ~ignoredKeys & 2) != 0) {
                            if ((tutorialKeys & 2) != 0) {
                                tutorialDone = true;
                            }
                            rotating = true;
                            stepView(1);
                        } else if ((keyPressed & ~ignoredKeys & 8) != 0) {
                            if ((tutorialKeys & 8) != 0) {
                                tutorialDone = true;
                            }
                            rotating = true;
                            stepView(-1);
                        } else if ((keyPressed & 0x100100) != 0) {
                            // Zoom moves 20 per frame and is clamped to -600..300. Key 0x800 sets
                            // it back to 0.
                            cameraZoom = Math.max(cameraZoom - 20.0F, -600.0F);
                        } else if ((keyPressed & 0x20004) != 0) {
                            cameraZoom = Math.min(cameraZoom + 20.0F, 300.0F);
                        } else if ((keyPressed & 0x800) != 0) {
                            cameraZoom = 0.0F;
                        }
                        if (rotating) {
                            bottomButton.animIndex = 0;
                            aimDirty = true;
                            rotateSpeed = Math.min(rotateSpeed + 4096, 131072);
                            cue.update();
                        } else {
                            rotateSpeed = 4096;
                        }
                    }
                    // The ball marker shows at the break in rule sets 0 and 1, and on every shot
                    // in rule set 2, but only when targetBall is not 0. The marker is made
                    // once. For a human it blinks every other frame.
                    if ((isBreak && (mode == 0 || mode == 1) || mode == 2) && GameResources.targetBall != 0) {
                        if (ballMarker == null) {
                            ballMarker = new Actor();
                            ballMarker.set(89, 0, 0, -99, -99, -99, 1, 0, true);
                        }
                        ballMarker.frame = (short) GameResources.targetBall;
                        if (aiLevels[currentPlayer] == -1) {
                            if ((blinkCounter & 1) == 0) {
                                ballMarker.insertIntoList();
                            } else {
                                ballMarker.removeFromList();
                            }
                        }
                        ballMarker.drawn = true;
                    }
                    // blinkTick runs 0 to 10 and wraps.
                    if (++blinkTick > 10) {
                        blinkTick = 0;
                    }
                    return;
                }
                if (action == 0) {
                    tutorialDone = false;
                    aimDirty = true;
                    viewPaused = false;
                    // Soft keys: without ball in hand only the right key; with ball in hand both.
                    // In mode 5 both keys appear only outside an active tutorial.
                    if (!ballInHand && gameMode != 5) {
                        setSoftKeys(-1, 6684693);
                    } else if (gameMode != 5) {
                        setSoftKeys(6684694, 6684693);
                    } else if (!tutorialPending) {
                        setSoftKeys(6684688, 6684693);
                    }
                    // Every aim starts unlocked and with no forced result.
                    canRetry = false;
                    forcedWin = false;
                    playPendingComment();
                    setLayers(true, true, true, false);
                    powerMeters[0].removeFromList();
                    powerMeters[1].removeFromList();
                    cue.sprite.insertIntoList();
                    cue.update();
                    bottomButton.animIndex = 0;
                    bottomButton.insertIntoList();
                    cueBall.sprite.persistent = false;
                    freeLook = false;
                    resetShotSetup();
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    tutorialDone = false;
                    viewPaused = false;
                    // The marker may never have been made, hence the null check.
                    if (ballMarker != null && ballMarker.isInList()) {
                        ballMarker.removeFromList();
                    }
                    bottomButton.removeFromList();
                    cueBall.sprite.persistent = true;
                    System.out.println("3:" + cue.sprite.animIndex);
                    cue.sprite.animIndex = 1;
                    invalidate(true);
                    return;
                }
                return;
            case 10:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
                    if (suspended) {
                        pushState(26);
                        return;
                    }
                    if (!hasSoftKey(0)) {
                        setSoftKeys(6684697, 6684693);
                    }
                    // Held direction keys pan the camera 16384 per frame, one direction per frame,
                    // in this order of priority.
                    if (isKeyPressed(524352)) {
                        moveCamera(16384, 0);
                    } else if (isKeyPressed(262160)) {
                        moveCamera(-16384, 0);
                    } else if (isKeyPressed(131076)) {
                        moveCamera(0, -16384);
                    } else if (isKeyPressed(1048832)) {
                        moveCamera(0, 16384);
                    }
                    if (prevActiveMenu) {
                        if (!messagesEmpty()) {
                            pushState(40);
                            return;
                        }
                        if (activeSide != currentPlayer) {
                            activeSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            pushState(26);
                            return;
                        }
                        // Keys 0x4000 or 1 leave free look. They clear the overlay and unfreeze
                        // the cue, arrow and cue ball before aiming resumes.
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0 || (keyPressed & ~ignoredKeys & 1) != 0) {
                            spinPanel.removeFromList();
                            cue.sprite.persistent = false;
                            bottomButton.persistent = false;
                            cueBall.sprite.persistent = false;
                            overlayActive = false;
                            freeLook = false;
                            refreshHud = true;
                            reloadState(9);
                            return;
                        }
                        // Key 0x800 switches the guide line unless bonusRound. In tutorial 3
                        // step 1 switching it on speaks a line.
                        if ((keyPressed & ~ignoredKeys & 0x800) != 0 && !bonusRound) {
                            cueRaised = !cueRaised;
                            if (gameType == 56 && tutorialIndex == 3 && cueRaised && tutorialStep == 1) {
                                say(6422549, spinPanel.isInList() ? 2 : 1);
                            }
                            spinPanel.drawn = true;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x200020) != 0) {
                            spinPanel.removeFromList();
                            overlayActive = false;
                            reloadState(17);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    setSoftKeys(6684697, 6684693);
                    enterFreeLook();
                    return;
                }
                return;
            case 16:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
                    if (suspended) {
                        pushState(26);
                        return;
                    }
                    cue.update();
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x200020) != 0) {
                            reloadState(17);
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            pushState(26);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    // Power starts at 0 and audio stays off while the human is waiting to strike.
                    shotPower = 0;
                    cueBall.sprite.drawn = true;
                    invalidate(true);
                    audioEnabled = false;
                    return;
                }
                return;
            case 17:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
                    if (suspended) {
                        aimPaused = true;
                        powerMeters[currentPlayer].removeFromList();
                        cue.sprite.persistent = true;
                        pushState(26);
                        return;
                    }
                    // After a pause the soft keys, panel and cue come back once.
                    if (aimPaused) {
                        setSoftKeys(6684697, 6684693);
                        aimPaused = false;
                        powerMeters[currentPlayer].insertIntoList();
                        cue.sprite.persistent = false;
                    }
                    if (prevActiveMenu) {
                        // Confirm marks the shot as taken and hands control back with popState.
                        if ((keyPressed & ~ignoredKeys & 0x200020) != 0) {
                            shotTaken = true;
                            popState();
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            aimPaused = true;
                            powerMeters[currentPlayer].removeFromList();
                            cue.sprite.persistent = true;
                            pushState(26);
                            return;
                        }
                        // Back cancels the stroke with power zeroed. From free look it returns to
                        // state 10; otherwise it pops, and mode 5 restarts training at step 0.
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            shotPower = 0;
                            cue.update();
                            refreshHud = true;
                            if (freeLook) {
                                cueBall.sprite.persistent = true;
                                reloadState(10);
                                return;
                            }
                            if (gameMode == 5) {
                                trainingStep = 0;
                            }
                            popState();
                            return;
                        }
                    }
                    cue.update();
                    swingShotPower();
                    // lastPower keeps the latest shotPower. State 19 compares it with 13108, and
                    // states 43 and 44 copy it back into shotPower.
                    lastPower = shotPower;
                    audioEnabled = false;
                    return;
                }
                if (action == 0) {
                    aimingShot = true;
                    aimPaused = false;
                    setSoftKeys(6684697, 6684693);
                    powerMeters[currentPlayer].persistent = false;
                    powerMeters[currentPlayer].insertIntoList();
                    cue.sprite.animIndex = 5;
                    powerRising = true;
                    shotPower = 0;
                    cue.update();
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    System.out.println("1:" + cue.sprite.animIndex);
                    cue.sprite.animIndex = 1;
                    audioEnabled = true;
                    aimingShot = false;
                    return;
                }
                return;
            case 18:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
                    if (suspended) {
                        powerPaused = true;
                        powerMeters[currentPlayer].persistent = true;
                        pushState(26);
                        return;
                    }
                    if (powerPaused) {
                        powerPaused = false;
                        powerMeters[currentPlayer].persistent = false;
                    }
                    cue.update();
                    strokeCue();
                    // Cue animation 9 at exactly 69632, and 8 above powerThreshold.
                    if (cueDistance == 69632) {
                        cue.sprite.animIndex = 9;
                    } else if (cueDistance > powerThreshold) {
                        cue.sprite.animIndex = 8;
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            powerPaused = true;
                            powerMeters[currentPlayer].persistent = true;
                            pushState(26);
                            return;
                        }
                        // The computer's shot: the AI works while replaySteps is not -1, outside
                        // the break and while recordedFrames is below 3. With cursorX above 0, trace runs
                        // up to twice a frame and stops early when it returns a negative value.
                        // Otherwise the next phase step runs and cursorX is set back to 50.
                        if (replaySteps != -1 && !isBreak && recordedFrames != 3) {
                            if (cursorX > 0) {
                                for (int pass = 0; pass < 2; pass++) {
                                    cursorX = Unit.trace(Unit.units, cursorX, true);
                                    if (cursorX < 0) {
                                        return;
                                    }
                                }
                                return;
                            }
                            if (recordedFrames < 3) {
                                if (recordedFrames == 0) {
                                    pollLoadQueue();
                                }
                                encodeFrameDeltas();
                            }
                            cursorX = 50;
                        } else if (cueDistance > powerThreshold) {
                            savedShotCount = shotCount;
                            reloadState(19);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    replayReady = false;
                    startPowerMeter();
                    return;
                }
                if (action == 2) {
                    return;
                }
                return;
            case 19:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
                    if (suspended) {
                        strikePaused = true;
                        cue.sprite.animIndex = 0;
                        powerMeters[currentPlayer].persistent = true;
                        pushState(26);
                        return;
                    }
                    if (strikePaused) {
                        cue.sprite.animIndex = 4;
                        powerMeters[currentPlayer].persistent = false;
                        strikePaused = false;
                    }
                    cue.update();
                    strokeCue();
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            strikePaused = true;
                            cue.sprite.animIndex = 0;
                            powerMeters[currentPlayer].persistent = true;
                            pushState(26);
                            return;
                        }
                        // The strike fires when cueDistance falls to 69632 or below. shotPower
                        // above 8192 plays sound 12, lower power sound 11.
                        if (cueDistance <= 69632) {
                            if (shotPower > 8192) {
                                playSound(12, true, 1);
                                vibrate(200);
                            } else {
                                playSound(11, true, 1);
                                vibrate(200);
                            }
                            // Normal shots go through the preview state 20. The break goes
                            // straight to the simulation in state 21.
                            if (!isBreak) {
                                reloadState(20);
                                return;
                            }
                            reloadState(21);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    powerMeters[currentPlayer].persistent = false;
                    // wasHidden is set when lastPower is 13108 or more and cleared on exit.
                    if (lastPower >= 13108) {
                        wasHidden = true;
                    }
                    strikePaused = false;
                    cue.sprite.animIndex = 4;
                    setSoftKeys(-1, 6684693);
                    return;
                }
                if (action == 2) {
                    shotPower = 0;
                    cue.sprite.animIndex = 10;
                    bottomButton.removeFromList();
                    bottomButton.persistent = false;
                    cameraDelay = 750;
                    refreshHud = true;
                    buttons[0].persistent = true;
                    buttons[0].drawn = true;
                    targetBallBadges[0].drawn = true;
                    targetBallBadges[1].persistent = true;
                    buttons[1].persistent = true;
                    buttons[1].drawn = true;
                    targetBallBadges[1].drawn = true;
                    wasHidden = false;
                    return;
                }
                return;
            case 20:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
                    if (suspended) {
                        pushState(75);
                        return;
                    }
                    // Coming back from a pause, the cue and every ball still on the table are
                    // unfrozen.
                    if (resumeShot) {
                        aimDirty = true;
                        resumeShot = false;
                        cue.sprite.persistent = false;
                        for (int index = 0; index < 16; index++) {
                            if (!ballsByNumber[index].hidden) {
                                ballsByNumber[index].sprite.persistent = false;
                            }
                        }
                        invalidate(true);
                    }
                    cue.sprite.removeFromList();
                    if (prevActiveMenu) {
                        // With no preview (replaySteps -1), or at the break, the shot goes
                        // straight to simulation.
                        if (replaySteps == -1 || isBreak) {
                            reloadState(21);
                            return;
                        }
                        // The first replaySteps frames each advance the physics with simulate(50).
                        if (replaySteps > 0) {
                            Unit.simulate(50);
                            cue.update();
                            replaySteps--;
                        } else {
                            // Once the preview frames reach recordedFrames, every unit is restored from
                            // its savedState and shotCount put back. The simulation in state 21
                            // then starts from the position before the preview.
                            if (replayFrame >= recordedFrames) {
                                for (Unit unit = Unit.firstUnit; unit != null; unit = unit.next) {
                                    unit.copyFrom(unit.savedState);
                                }
                                syncPositions();
                                shotCount = savedShotCount;
                                reloadState(21);
                                return;
                            }
                            if (replayFrame == 0) {
                                // The first preview frame copies 32 entries from savedX into
                                // savedY and stamps shotStartTime.
                                System.arraycopy(savedX, 0, savedY, 0, 32);
                                if (cueBall.speed >= 9780) {}
                                playSound(5, true, 1);
                                vibrate(500);
                                shotStartTime = frameTime;
                                freeView = false;
                            }
                            applyFrameDeltas();
                        }
                    }
                    return;
                }
                if (action == 0) {
                    replayReady = false;
                    setSoftKeys(-1, 6684693);
                    simulating = true;
                    showTrails = true;
                    freeView = true;
                    prepareShot(cueBall, false);
                    replayFrame = 0;
                    setLayers(false, true, false, false);
                    resumeShot = false;
                    return;
                }
                if (action == 2) {
                    simulating = false;
                    showTrails = false;
                    return;
                }
                return;
            case 21:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
                    if (suspended) {
                        simPaused = true;
                        setLayers(true, true, false, false);
                        powerMeters[currentPlayer].removeFromList();
                        trackBalls = false;
                        pushState(26);
                        return;
                    }
                    if (simPaused) {
                        simPaused = false;
                        for (int index = 0; index < 16; index++) {
                            if (!ballsByNumber[index].hidden) {
                                ballsByNumber[index].sprite.persistent = false;
                            }
                        }
                        powerMeters[currentPlayer].insertIntoList();
                        invalidate(true);
                        trackBalls = true;
                    }
                    if (cue.sprite.animIndex == 11) {
                        cue.sprite.animIndex = 0;
                        cue.sprite.removeFromList();
                    } else if (cue.sprite.animIndex != 0) {
                        cue.update();
                    }
                    // The view becomes free 600 ms after shotStartTime.
                    if (!freeView && shotStartTime + 600L <= frameTime) {
                        freeView = true;
                    }
                    // movingCount is cleared before each simulation step, so after simulate it
                    // counts only units moving in this step. A value of 0 ends the shot below.
                    Unit.movingCount = 0;
                    Unit.simulate(50);
                    // One ball is checked per frame. collisionTypeB & 0xf cycles 0 to 15, so each of
                    // the 16 balls is tested once every 16 frames, and a ball can stay off the
                    // table for up to 15 frames before it is removed.
                    int checked = blinkCounter & 0xf;
                    Unit ball = ballsByNumber[checked];
                    // a ball that left the table bounds is taken off the table
                    if ((ball.posX + 69632 < 16384 || ball.posX - 69632 > 2408448 || -ball.posY + 69632 < -32768
                            || -ball.posY - 69632 > 4259840) && !ball.removed) {
                        // The test widens the ball by 69632 on each side. x must stay within 16384
                        // to 2408448 and -y within -32768 to 4259840. Only a ball not yet removed
                        // is taken off, and its velocity and speed are zeroed so it stops moving.
                        ball.removed = true;
                        ball.sprite.removeFromList();
                        ball.velocity[0] = 0;
                        ball.velocity[1] = 0;
                        ball.speed = 0;
                    }
                    for (int index = 0; index < 16; index++) {
                        // A removed ball counts its state down by one per frame until 0.
                        if (ballsByNumber[index].removed && ballsByNumber[index].state > 0) {
                            ballsByNumber[index].state--;
                        }
                    }
                    simTicks--;
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            simPaused = true;
                            setLayers(true, true, false, false);
                            powerMeters[currentPlayer].removeFromList();
                            trackBalls = false;
                            pushState(26);
                            return;
                        }
                        // No unit moved in this step: the shot is over, the rules run and state 22
                        // follows.
                        if (Unit.movingCount == 0) {
                            setLayers(true, true, true, false);
                            resolveShot();
                            reloadState(22);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    replayReady = false;
                    collisionCount = 0;
                    simPaused = false;
                    setSoftKeys(-1, 6684693);
                    simulating = true;
                    showTrails = true;
                    // At the break the view is free from the start, and the counters for the rack
                    // are cleared.
                    if (isBreak) {
                        freeView = true;
                    }
                    Unit.resetPhysics();
                    firstContact = false;
                    if (isBreak) {
                        refreshHud = true;
                        trackBalls = false;
                        shotCount = 0;
                        flags = 0;
                        prepareShot(cueBall, false);
                        setLayers(false, true, false, false);
                    }
                    specialEvent = false;
                    ballInHand = false;
                    resetCollisionFlags();
                    // The modulo keeps any opponent index inside characterWorlds.
                    effectWorld = characterWorlds[characterSlots[currentPlayer] % characterWorlds.length];
                    cueAngle = 135.0F;
                    return;
                }
                if (action == 2) {
                    // the collision log is kept for the judging on entry to state 22; the next
                    // shot clears it on entry
                    simulating = false;
                    showTrails = false;
                    trackBalls = false;
                    cue.sprite.animIndex = 0;
                    cue.sprite.removeFromList();
                    replayReady = true;
                    return;
                }
                return;
            case 22:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
                    if (prevActiveMenu) {
                        // Outside review mode the checks below run in a fixed order. Each one may
                        // push a state and return, and the next update starts again from the top.
                        if (!reviewMode) {
                            if (showingCelebration) {
                                if (gameMode != 4 && breakDone && gameMode != 5) {
                                    pushState(55);
                                    return;
                                }
                                // without state 55 (a quick game) there may be no sprite left
                                if (celebration != null) {
                                    celebration.removeFromList();
                                }
                                celebration = null;
                                showingCelebration = false;
                            }
                            // Choosing groups in rule set 1: a human picks through prompt 6553646.
                            // A computer side gets random(2) as its group and the other side 1
                            // minus that.
                            if (groupPrompt && aiLevels[activeSide] == -1 && mode == 1 && matchResult == 0) {
                                groupPrompt = false;
                                promptId = 6553646;
                                pushState(28);
                                return;
                            }
                            if (groupPrompt && aiLevels[activeSide] != -1 && mode == 1 && matchResult == 0) {
                                groupPrompt = false;
                                int group = randomInt(2);
                                assignGroups(group, 1 - group);
                                say(group == 1 ? 6422607 : 6422606, 1);
                            }
                            if (!messagesEmpty()) {
                                pushState(40);
                                return;
                            }
                            if (activeSide != currentPlayer) {
                                activeSide = currentPlayer;
                                pushState(65);
                                // 23 is pushed after 65, so it sits on top and runs first.
                                pushState(23);
                                return;
                            }
                            // playerBallMasks holds four ints per player; word 0 of the current player
                            // is tested here.
                            if (eightBallNoticePending[currentPlayer] && (playerBallMasks[(currentPlayer << 2) + 0] & 0x100) != 0) {
                                eightBallNoticePending[currentPlayer] = false;
                                say(6422589, 0);
                            }
                            // The free-ball prompt goes to a human only at the break, with no
                            // special event and no result yet. For a computer player the flag is
                            // just cleared.
                            if (freeBallPrompt && ballInHand && aiLevels[currentPlayer] == -1 && mode == 1 && !specialEvent && isBreak && matchResult == 0) {
                                freeBallPrompt = false;
                                promptId = 6553647;
                                pushState(28);
                                return;
                            }
                            if (freeBallPrompt && ballInHand && aiLevels[currentPlayer] != -1 && mode == 1 && matchResult == 0) {
                                freeBallPrompt = false;
                            }
                            // A human's foul prompt stays pending until answered in state 28,
                            // which clears foulPrompt. A computer's is dropped here.
                            if (foulPrompt && aiLevels[currentPlayer] == -1 && matchResult == 0) {
                                promptId = 6553634;
                                pushState(28);
                                return;
                            }
                            if (foulPrompt && aiLevels[currentPlayer] != -1 && matchResult == 0) {
                                foulPrompt = false;
                                foulRule = false;
                            }
                            if (pushPrompt && aiLevels[currentPlayer] == -1 && !pushOut && matchResult == 0) {
                                promptId = 6553635;
                                pushState(28);
                                return;
                            }
                            if (pushOut && aiLevels[currentPlayer] != -1 && matchResult == 0) {
                                pushPrompt = false;
                                pushOut = false;
                                powerMeters[currentPlayer].removeFromList();
                                updateMenus();
                            } else if (gameMode == 4 && hasBonus && bonusFrame > 0) {
                                targetBallBadges[0].frame = (short) bonusFrame;
                                targetBallBadges[0].drawn = true;
                                hasBonus = false;
                                invalidate(true);
                            }
                            // In the opening phase, the first time through, the aim target is
                            // placed 139264 + 16384 = 155648 ahead of the cue ball in x before
                            // control returns.
                            if (gameType == 3) {
                                tableView = true;
                                if (!breakDone && !breakAimShown) {
                                    breakAimShown = true;
                                    eightBall.setPosition(cueBall.posX + 139264 + 16384, cueBall.posY);
                                    setCameraMode(162);
                                    eightBall.update();
                                    eightBall.hidden = false;
                                    eightBall.removed = false;
                                    eightBall.sprite.insertIntoList();
                                    resetCamera();
                                    cue.sprite.insertIntoList();
                                    popState();
                                    return;
                                }
                            }
                            if (gameMode == 5) {
                                int length = tutorialTexts[tutorialIndex].length;
                                // Tutorial closing text: the second to last entry after result 1,
                                // the last one otherwise.
                                int fromEnd = matchResult == 1 ? 2 : 1;
                                say(tutorialTexts[tutorialIndex][length - fromEnd], 1);
                            }
                            if (matchResult != 0) {
                                reloadState(6);
                                return;
                            }
                            if (messagesEmpty()) {
                                popState();
                                return;
                            }
                        } else {
                            // In review mode, 0x4000 leaves review and reopens the prompt.
                            if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                                reviewMode = false;
                                pushState(28);
                                return;
                            }
                            if (mode != 1 && (keyPressed & 0x200) != 0) {
                                pushState(42);
                                return;
                            }
                        }
                    }
                    return;
                }
                if (action == 0) {
                    // Forced wins and push-outs skip the rules check.
                    if (!forcedWin && !pushOut) {
                        processSlotQueue();
                    }
                    // The outcome (turn, ball in hand, groups, prompts, messages, result) is
                    // applied now: the update above reads it.
                    updateFrame();
                    // balls the rules put back (a 9 potted on a foul) or that left the table are
                    // respotted by state 4, one at a time
                    respotPending = respotMask != 0;
                    // The badge switches to frame 8 only when word 0 of the player's flags is
                    // exactly 256.
                    if (gameType != 3 && (mode == 0 || mode == 1) && playerBallMasks[(currentPlayer << 2) + 0] == 256 && targetBallBadges[currentPlayer].frame != 8) {
                        targetBallBadges[currentPlayer].frame = 8;
                    }
                    freeBallPrompt = true;
                    hasBonus = isCountChallenge();
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    // Leaving the turn restores the power value and clears the shot flag for the
                    // next player.
                    cueDistance = 131072;
                    shotTaken = false;
                    hasBonus = false;
                    pendingMessage = null;
                    return;
                }
                return;
            case 23:
                if (action == 1) {
                    if (suspended) {
                        hintPaused = true;
                        hintSprite.removeFromList();
                        placePaused = true;
                        cueBall.sprite.persistent = true;
                        ghostBall.sprite.persistent = true;
                        pushState(26);
                        return;
                    }
                    setSoftKeys(-1, -1);
                    // Pops once the hint animation has finished. The soft keys stay cleared while
                    // it plays.
                    if (prevActiveMenu && hintSprite.isLastFrame()) {
                        popState();
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    // The hint sprite is made on first use and reused afterwards.
                    if (hintSprite == null) {
                        hintSprite = new Actor(105, 115);
                    }
                    hintSprite.setPosition(130, 140);
                    hintSprite.setOrder(-1, 1);
                    hintSprite.looping = false;
                    hintSprite.insertIntoList();
                    hintSprite.resetAnim();
                    return;
                }
                if (action == 2) {
                    hintSprite.removeFromList();
                    return;
                }
                return;
            case 26:
                if (action == 1) {
                    if (pauseMenuReleased) {
                        showMenu(1);
                        setSoftKeys(6684688, 6684689);
                        invalidate(true);
                        menuDirty = true;
                    }
                    drawMenu(false, false);
                    // Only the first pause puts the cursor on entry 1.
                    if (firstPause) {
                        blinkIndex = 1;
                        // the next drawMenu puts the band on that entry, as after a resume
                        pendingMenuRedraws = 1;
                        firstPause = false;
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            if (hintPaused) {
                                hintSprite.insertIntoList();
                                hintPaused = false;
                            }
                            popState();
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            // Cursor entries: 0 leaves for state 78, 1 resumes, 2 opens the cue
                            // style list, 3 the options list (29), 4 the upsell page with return
                            // to 26, and 5 and 6 open prompts 6553629 and 6553633.
                            if (blinkIndex == 0) {
                                leavingGame = true;
                                releaseMenu();
                                System.out.println("BUY FULL VERSION");
                                promptId = 6553632;
                                switchState(78);
                                return;
                            }
                            if (blinkIndex == 1) {
                                if (hintPaused) {
                                    hintSprite.insertIntoList();
                                    hintPaused = false;
                                }
                                popState();
                                return;
                            }
                            if (blinkIndex == 2) {
                                releaseMenu();
                                blinkIndex = 7;
                                listType = 7;
                                pushState(38);
                                return;
                            }
                            if (blinkIndex == 3) {
                                releaseMenu();
                                listType = 8;
                                pushState(29);
                                return;
                            }
                            if (blinkIndex == 4) {
                                releaseMenu();
                                returnState = 26;
                                reloadState(79);
                                return;
                            }
                            if (blinkIndex == 5) {
                                releaseMenu();
                                promptId = 6553629;
                                pushState(28);
                                return;
                            }
                            if (blinkIndex == 6) {
                                releaseMenu();
                                promptId = 6553633;
                                pushState(28);
                                return;
                            }
                        }
                    }
                    return;
                }
                if (action == 0) {
                    // Entering remembers whether the overlay and the cue cursor were visible, so
                    // exit can bring them back.
                    redrawOnResume = false;
                    overlayWasVisible = false;
                    if (spinPanel != null && spinPanel.isInList()) {
                        overlayActive = false;
                        overlayWasVisible = true;
                        spinPanel.persistent = true;
                        spinPanel.removeFromList();
                    }
                    cue.sprite.persistent = true;
                    bottomButton.persistent = true;
                    cueBall.sprite.persistent = true;
                    if (aiThinkingSprite != null && aiThinkingSprite.isInList()) {
                        cursorWasVisible = true;
                        aiThinkingSprite.removeFromList();
                    }
                    updateScene();
                    menuDirty = true;
                    showMenu(1);
                    saveRowIds();
                    setSoftKeys(6684688, 6684689);
                    return;
                }
                if (action == 2) {
                    if (overlayWasVisible) {
                        overlayActive = true;
                        spinPanel.insertIntoList();
                        overlayWasVisible = false;
                        bottomButton.removeFromList();
                    }
                    if (cursorWasVisible) {
                        cursorWasVisible = false;
                        aiThinkingSprite.insertIntoList();
                    }
                    cue.sprite.persistent = false;
                    bottomButton.persistent = false;
                    cueBall.sprite.persistent = false;
                    markUnused(185);
                    loadResources(-1);
                    restoreSoftKeys();
                    if (!pauseMenuReleased) {
                        releaseMenu();
                    }
                    refreshHud = true;
                    menuActive = false;
                    if (placePaused) {
                        cueBall.sprite.persistent = false;
                        ghostBall.sprite.persistent = false;
                    }
                    // When the paused state is the simulation (21), the aim arrow and cue stay
                    // hidden on resume.
                    if (stateStack[stackTop - 1] == 21) {
                        bottomButton.removeFromList();
                        cue.sprite.removeFromList();
                        setLayers(false, true, false, false);
                    }
                    if (spinPanel.isInList()) {
                        cueBall.sprite.persistent = true;
                        cue.sprite.persistent = true;
                        spinPanel.drawn = true;
                    }
                    resumeAudio();
                    invalidate(true);
                    // Resuming clears the suspended flag and asks the next screen for a full
                    // redraw.
                    suspended = false;
                    redrawOnResume = true;
                    return;
                }
                return;
            case 28:
                if (action == 1) {
                    moveCursor();
                    if (prevActiveMenu) {
                        // The cursor selects the button: 0 the first, 1 the second, 2 the third.
                        // Each prompt id has its own action per button.
                        if (blinkIndex == 0 && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            promptSwitch: switch (promptId) {
                                case 6553625:
                                    popState();
                                    return;
                                case 6553627:
                                case 6553631:
                                case 6553636:
                                    setLayers(true, true, false, false);
                                    shotPower = 0;
                                    lastPower = 0;
                                    resetScores();
                                    cueDistance = 131072;
                                    shotTaken = false;
                                    loading = false;
                                    strikePaused = false;
                                    ghostBall.sprite.persistent = false;
                                    powerMeters[0].persistent = false;
                                    powerMeters[1].persistent = false;
                                    powerMeters[0].removeFromList();
                                    powerMeters[1].removeFromList();
                                    switch (gameMode) {
                                        case 0:
                                            currentPlayer = 0;
                                            otherPlayer = 1;
                                            prepareOpponents(true);
                                            switchState(60);
                                            return;
                                        case 1:
                                            focusOn(cueBall);
                                            breakAimShown = false;
                                            currentPlayer = 1;
                                            otherPlayer = 0;
                                            switchState(60);
                                            return;
                                        case 2:
                                        case 3:
                                            prepareNextMatch();
                                            switchState(60);
                                            return;
                                        case 4:
                                            currentPlayer = 0;
                                            otherPlayer = 1;
                                            switchState(5);
                                            return;
                                        case 5:
                                            switchState(56);
                                            return;
                                        // An unlisted gameMode leaves the whole prompt switch, so
                                        // nothing more happens this frame.
                                        default:
                                            break promptSwitch;
                                    }
                                case 6553629:
                                    if (overlayActive) {
                                        spinPanel.removeFromList();
                                        cue.sprite.persistent = false;
                                        bottomButton.persistent = false;
                                        overlayActive = false;
                                    }
                                    currentPlayer = 0;
                                    otherPlayer = 1;
                                    placementRestricted = false;
                                    // Quitting an active tutorial shows a closing message first.
                                    // State 40 then finishes the tutorial and switches to
                                    // nextState 37.
                                    if (gameMode == 5 && tutorialPending) {
                                        tutorialFinished = true;
                                        tutorialSeen = true;
                                        say(6422532, 0);
                                        for (int index = 0; index < itemCount; index++) {
                                            choiceLabels[index].removeFromList();
                                        }
                                        if (buttonList[0] != null) {
                                            releaseMenu();
                                            cueSprite.removeFromList();
                                        }
                                        setSoftKeys(-1, 6684692);
                                        nextState = 37;
                                        invalidate(true);
                                        pushState(40);
                                        return;
                                    }
                                    loading = false;
                                    ghostBall.sprite.persistent = false;
                                    powerMeters[0].removeFromList();
                                    powerMeters[1].removeFromList();
                                    if (timeLabel != null) {
                                        releaseLabel(timeLabel);
                                    }
                                    timeLabel = null;
                                    clearScene();
                                    switchState(37);
                                    return;
                                case 6553630:
                                    confirmSelected = false;
                                    setItemText(profileLabel, getString(6553659));
                                    resetProfile(profile);
                                    saveProfile(profile);
                                    nextState = 53;
                                    loadStage = 2;
                                    switchState(2);
                                    return;
                                case 6553632:
                                    clearScene();
                                    switchState(41);
                                    return;
                                case 6553633:
                                    clearScene();
                                    leavingGame = true;
                                    if (timeLabel != null) {
                                        releaseLabel(timeLabel);
                                    }
                                    timeLabel = null;
                                    System.out.println("EXIT TO SPLASH");
                                    switchState(77);
                                    return;
                                case 6553634:
                                    invalidate(true);
                                    foulRule = true;
                                    foulPrompt = false;
                                    popState();
                                    return;
                                case 6553635:
                                    invalidate(true);
                                    pushPrompt = false;
                                    popState();
                                    return;
                                case 6553646:
                                    invalidate(true);
                                    assignGroups(activeSide, 1 - activeSide);
                                    popState();
                                    return;
                                case 6553647:
                                    invalidate(true);
                                    popState();
                                    return;
                                case 6553648:
                                    coinSprite.setLooping(false);
                                    coinSprite.insertIntoList();
                                    tossChoice = 0;
                                    invalidate(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (blinkIndex == 1 && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            switch (promptId) {
                                case 6553625:
                                case 6553627:
                                    clearScene();
                                    switch (gameMode) {
                                        case 1:
                                            currentPlayer = 0;
                                            otherPlayer = 1;
                                            switchState(37);
                                            return;
                                        case 4:
                                            if (menuSelection == 2) {
                                                // Career counter again: raised first, then halved;
                                                // reaching 16 completes the career once, guarded by
                                                // careerComplete.
                                                if (++profileRecords[profile][4] >> 1 > 7 && !careerComplete) {
                                                    profileRecords[profile][0] = 4;
                                                    careerComplete = true;
                                                    textMode = 1;
                                                    saveProfile(profile);
                                                    commitSave();
                                                    confirmToClose = true;
                                                    nextState = 66;
                                                    switchState(2);
                                                    return;
                                                }
                                                gameMode = 1;
                                                profileRecords[profile][5] = 3;
                                                mode = profileRecords[profile][2];
                                                prepareNextMatch();
                                                loadStage = 1;
                                                switchState(2);
                                                return;
                                            }
                                            currentPlayer = 0;
                                            otherPlayer = 1;
                                            listType = 4;
                                            saveProfile(profile);
                                            commitSave();
                                            switchState(38);
                                            return;
                                        case 5:
                                            // The second button in mode 5: outside menu entry 11,
                                            // the first tutorial leads into the second, and later
                                            // ones start the game chosen from the menu; from entry
                                            // 11 the tutorial list opens.
                                            if (menuSelection != 11) {
                                                if (tutorialIndex == 0) {
                                                    trainingStep = 0;
                                                    tutorialIndex = 1;
                                                    reloadState(56);
                                                    return;
                                                }
                                                tutorialPending = false;
                                                commitSave();
                                                if (menuSelection == 2) {
                                                    setOpponent(characterSlots[0]);
                                                    textMode = 0;
                                                    confirmToClose = true;
                                                    nextState = 66;
                                                } else if (menuSelection == 1) {
                                                    prepareOpponents(false);
                                                    nextState = 4;
                                                } else if (menuSelection == 3) {
                                                    currentPlayer = 1;
                                                    setOpponent(storedOpponent);
                                                    aiLevels[1] = storedAiLevel;
                                                    nextState = 60;
                                                } else if (menuSelection == 4) {
                                                    nextState = 5;
                                                }
                                                loadStage = 1;
                                                // The first time, the closing message is shown
                                                // before the load; state 40 then switches to
                                                // nextState.
                                                if (!tutorialSeen) {
                                                    tutorialFinished = true;
                                                    tutorialSeen = true;
                                                    say(6422532, 0);
                                                    setSoftKeys(-1, 6684692);
                                                    for (int index = 0; index < itemCount; index++) {
                                                        choiceLabels[index].removeFromList();
                                                    }
                                                    if (buttonList[0] != null) {
                                                        releaseMenu();
                                                        cueSprite.removeFromList();
                                                    }
                                                    invalidate(true);
                                                    pushState(40);
                                                    return;
                                                }
                                                switchState(2);
                                                return;
                                            }
                                            listType = 11;
                                            reloadState(38);
                                            return;
                                        default:
                                            resetAi();
                                            invalidate(true);
                                            switchState(37);
                                            return;
                                    }
                                case 6553629:
                                case 6553636:
                                    popState();
                                    return;
                                case 6553630:
                                    confirmSelected = !confirmSelected;
                                    setItemText(profileLabel, getString(6553659));
                                    nextState = 53;
                                    loadStage = 2;
                                    switchState(2);
                                    return;
                                case 6553631:
                                    clearScene();
                                    switchState(37);
                                    return;
                                case 6553632:
                                case 6553633:
                                    popState();
                                    return;
                                case 6553634:
                                    invalidate(true);
                                    foulRule = false;
                                    foulPrompt = false;
                                    popState();
                                    return;
                                case 6553635:
                                    invalidate(true);
                                    pushPrompt = false;
                                    powerMeters[currentPlayer].removeFromList();
                                    updateMenus();
                                    popState();
                                    return;
                                case 6553646:
                                    invalidate(true);
                                    assignGroups(1 - activeSide, activeSide);
                                    popState();
                                    return;
                                case 6553647:
                                    invalidate(true);
                                    ballInHand = false;
                                    popState();
                                    return;
                                case 6553648:
                                    coinSprite.setLooping(false);
                                    coinSprite.insertIntoList();
                                    tossChoice = 1;
                                    invalidate(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        // The third button enters review mode and keeps the prompt's result
                        // pending.
                        if (blinkIndex == 2 && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            setSoftKeys(6684688, -1);
                            reviewMode = true;
                            invalidate(true);
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    showMenu(0);
                    cursorSprite.drawn = true;
                    layoutOptions();
                    setSoftKeys(-1, 6684689);
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    // All three prompt buttons are hidden, whichever ones were used.
                    for (int index = 0; index < 3; index++) {
                        choiceLabels[index].removeFromList();
                    }
                    if (buttonList[0] != null) {
                        releaseMenu();
                        cueSprite.removeFromList();
                    }
                    suspended = false;
                    return;
                }
                return;
            case 29:
                if (action == 1) {
                    drawMenu(false, false);
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            reloadState(70);
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    showMenu(4);
                    setSoftKeys(6684688, 6684689);
                    cueSprite.insertIntoList();
                    return;
                }
                if (action == 2) {
                    releaseMenu();
                    cueSprite.removeFromList();
                    return;
                }
                return;
            case 31:
                if (action == 1) {
                    int direction = 0;
                    if ((keyPressed & ~ignoredKeys & 0x60014) != 0) {
                        direction = -1;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x180140) != 0) {
                        direction = 1;
                    }
                    if (direction != 0) {
                        // The modulo wraps in both directions because itemCount is added first.
                        // With 4 items, cursor 0 moving left gives (0 - 1 + 4) % 4 = 3.
                        scrollIndex = (blinkIndex + direction + itemCount) % itemCount;
                        scrollDir = direction;
                        scrollTarget = -scrollDir * 240;
                    }
                    // once the slide is nearly done the new item becomes the current one
                    if (scrollIndex != blinkIndex && Math.abs(scrollTarget - scrollOffset) <= 60) {
                        blinkIndex = scrollIndex;
                        scrollTarget = 0;
                        scrollOffset = scrollDir * 240;
                        scrollDir = 0;
                    }
                    // The slide closes two thirds of the remaining distance each frame with
                    // integer division. Moving right from offset 0 sets the target to -240. Frame
                    // 1 goes 0 to -160. Frame 2 moves -160 to -213, since 2 × -80 / 3 = -53. On
                    // frame 3 the distance is 27, which is within 60, so the new item becomes
                    // current and the offset jumps to +240. The same step then brings it to 80,
                    // and it keeps sliding in from the other side toward 0.
                    scrollOffset += 2 * (scrollTarget - scrollOffset) / 3;
                    if (prevActiveMenu) {
                        // Only unlocked cues can be chosen; back re-enters opponent selection.
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0 && cueUnlocked[blinkIndex] != 0) {
                            selectedCue = blinkIndex;
                            reloadState(36);
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            previousSide();
                            reloadState(32);
                            return;
                        }
                    }
                    return;
                }
                if (action == 3) {
                    drawBackground(screenGraphics);
                    // Locked cues draw image 34 in place of their own image.
                    screenGraphics.drawImage(getImage(cueUnlocked[blinkIndex] != 0 ? cueImageId(94 + blinkIndex) : 34), 120 + scrollOffset, 160, 3);
                    cueInfo.draw(screenGraphics, blinkIndex, 180 + scrollOffset, 240, 0, 0, 0);
                    return;
                }
                if (action == 0) {
                    for (int index = 0; index < 4; index++) {
                        markUsed(cueImageId(94 + index));
                    }
                    markUsed(34);
                    markUsed(187);
                    loadResources(-1);
                    cueInfo = new SpriteData();
                    cueInfo.load(getByteArray(187), 0);
                    itemCount = 4;
                    // The list starts at the cue already chosen, with no slide in progress.
                    blinkIndex = scrollIndex = selectedCue;
                    scrollTarget = 0;
                    scrollOffset = 0;
                    setSoftKeys(6684688, 6684689);
                    return;
                }
                if (action == 2) {
                    for (int index = 0; index < 4; index++) {
                        markUnused(cueImageId(94 + index));
                    }
                    markUnused(34);
                    markUsed(187);
                    loadResources(-1);
                    cueInfo = null;
                    scrollDir = 0;
                    return;
                }
                return;
            case 32:
                if (action == 1) {
                    int direction = 0;
                    if ((keyPressed & ~ignoredKeys & 0x60014) != 0) {
                        direction = -1;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x180140) != 0) {
                        direction = 1;
                    }
                    if (direction != 0 || pendingMenuRedraws > 0) {
                        if (pendingMenuRedraws > 0) {
                            pendingMenuRedraws--;
                        }
                        cursorSprites[blinkIndex].removeFromList();
                        // In two-player mode the second player cannot take player 0's opponent,
                        // and a computer player skips it too. Each rule steps once more in the
                        // same direction. buildSlotMenu set the count, 4, in messageId.
                        blinkIndex = (blinkIndex + direction + messageId) % messageId;
                        if (currentPlayer == 1 && gameMode == 2 && characterSlots[0] == blinkIndex) {
                            blinkIndex = (blinkIndex + direction + messageId) % messageId;
                        }
                        if (aiLevels[currentPlayer] != -1 && blinkIndex == characterSlots[0]) {
                            blinkIndex = (blinkIndex + direction + messageId) % messageId;
                        }
                        cursorSprites[blinkIndex].insertIntoList();
                        logoSprite.drawn = true;
                        // A locked opponent shows text 6291465, hides the two detail labels and
                        // drops the left soft key. Confirm below works only when unlocked.
                        setItemText(buttonList[0], isOpponentUnlocked(blinkIndex) ? getString(6291456 + blinkIndex) : getString(6291465));
                        if (isOpponentUnlocked(blinkIndex)) {
                            if (!hasSoftKey(0)) {
                                setSoftKeys(6684688, 6684689);
                            }
                            setItemText(buttonList[4], getString(6291466));
                            buttonList[4].insertIntoList();
                            setItemText(buttonList[5], getString(6291467 + blinkIndex));
                            // labels[5] is right-aligned to x 223.
                            buttonList[5].setPosition(223 - textWidth(getString(6291467 + blinkIndex)), 173 + baseline);
                            buttonList[5].insertIntoList();
                        } else {
                            if (hasSoftKey(0)) {
                                setSoftKeys(6684688, -1);
                            }
                            buttonList[4].removeFromList();
                            buttonList[5].removeFromList();
                        }
                        buttonList[0].drawn = true;
                        buttonList[4].drawn = true;
                        buttonList[5].drawn = true;
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0 && isOpponentUnlocked(blinkIndex)) {
                            setOpponent(blinkIndex);
                            reloadState(33);
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            logoSprite.removeFromList();
                            cursorSprites[blinkIndex].removeFromList();
                            if (gameMode == 1) {
                                reloadState(34);
                                return;
                            }
                            if (currentPlayer == 0) {
                                reloadState(38);
                                return;
                            }
                            previousSide();
                            reloadState(32);
                            return;
                        }
                    }
                    effectWorld = characterWorlds[blinkIndex];
                    previewTextured = isOpponentUnlocked(blinkIndex);
                    // The model animation loops: time wraps to 0 once it would reach 7000.
                    animTime = animTime + frameDelta < 7000 ? animTime + frameDelta : 0;
                    effectWorld.animate(animTime);
                    return;
                }
                if (action == 3) {
                    drawBackground(screenGraphics);
                    renderPreview(screenGraphics);
                    return;
                }
                if (action == 0) {
                    pendingMenuRedraws = 0;
                    invalidate(true);
                    buildSlotMenu();
                    animTime = 0;
                    setSoftKeys(6684688, 6684689);
                    return;
                }
                if (action == 2) {
                    releaseLabel(buttonList[0]);
                    releaseLabel(buttonList[1]);
                    releaseLabel(buttonList[2]);
                    releaseLabel(buttonList[3]);
                    releaseLabel(buttonList[4]);
                    releaseLabel(buttonList[5]);
                    return;
                }
                return;
            case 33:
                if (action == 1) {
                    int portraitX = 175;
                    int portraitY = 101;
                    // The choice stays on screen for the 1000 ms timer started on entry.
                    if (prevActiveMenu && timeElapsed()) {
                        if (gameMode == 1) {
                            if (currentPlayer == 0) {
                                reloadState(36);
                                return;
                            }
                            nextState = 60;
                            loadStage = 1;
                            reloadState(2);
                            return;
                        }
                        if (currentPlayer == 0) {
                            reloadState(32);
                            return;
                        }
                        reloadState(31);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    startTimer(1000L);
                    return;
                }
                if (action == 2) {
                    clearTimer();
                    // the next side chooses its character
                    nextSide();
                    logoSprite.removeFromList();
                    cursorSprites[blinkIndex].removeFromList();
                    invalidate(true);
                    return;
                }
                return;
            case 34:
                if (action == 1) {
                    int unusedFlag = 0;
                    int finished = 0;
                    // The cursor moves over five positions, 0 to 4. Moving right onto the end of
                    // the name appends 'a', and moving right at position 4 finishes the entry.
                    if ((keyPressed & ~ignoredKeys & 0x40010) != 0 && blinkIndex > 0) {
                        blinkIndex--;
                        int changed = 1;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x280060) != 0) {
                        if (blinkIndex < 4) {
                            blinkIndex++;
                            if (blinkIndex == nameBuffers[profile][0].length()) {
                                nameBuffers[profile][0].append('a');
                            }
                            int changed = 1;
                        } else {
                            finished = 1;
                        }
                    }
                    char current = nameBuffers[profile][0].charAt(blinkIndex);
                    // Letters cycle through a to z with a space between z and a, except at
                    // position 0, which never takes a space. Down from 'a' gives 'z' at position 0
                    // and ' ' elsewhere, and down from ' ' gives 'z'.
                    if ((keyPressed & ~ignoredKeys & 0x20004) != 0) {
                        char replacement;
                        if (current == 'a') {
                            if (blinkIndex == 0) {
                                replacement = 'z';
                            } else {
                                replacement = ' ';
                            }
                        } else if (current == ' ') {
                            replacement = 'z';
                        } else {
                            replacement = (char) (current - 1);
                        }
                        nameBuffers[profile][0].setCharAt(blinkIndex, replacement);
                        int changed = 1;
                    } else if ((keyPressed & ~ignoredKeys & 0x100100) != 0) {
                        char replacement;
                        // Up from 'z' gives 'a' at position 0 and ' ' elsewhere, and up from ' '
                        // gives 'a'.
                        if (current == 'z') {
                            if (blinkIndex == 0) {
                                replacement = 'a';
                            } else {
                                replacement = ' ';
                            }
                        } else if (current == ' ') {
                            replacement = 'a';
                        } else {
                            replacement = (char) (current + 1);
                        }
                        nameBuffers[profile][0].setCharAt(blinkIndex, replacement);
                        int changed = 1;
                    }
                    drawProfileBackground(gfx);
                    drawPlayerCard(gfx, profile);
                    drawCursor(gfx, profile, blinkIndex);
                    if (prevActiveMenu) {
                        // The name is trimmed and only kept when something is left. An all-blank
                        // name stays on this screen.
                        if (finished != 0 || (keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            String name = nameBuffers[profile][0].toString().trim();
                            if (name.length() != 0) {
                                currentPlayer = 0;
                                nameBuffers[profile][0] = new StringBuffer(name);
                                reloadState(32);
                                return;
                            }
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            // Back marks the profile state as 0 again and reloads the profile
                            // screen.
                            profileRecords[profile][0] = 0;
                            nextState = 53;
                            loadStage = 2;
                            switchState(2);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    blinkIndex = 0;
                    setSoftKeys(6684697, 6553669);
                    // Profile state 1 while a name is being entered; a name always has at least
                    // one letter.
                    profileRecords[profile][0] = 1;
                    if (nameBuffers[profile][0].length() == 0) {
                        nameBuffers[profile][0].append('a');
                    }
                    drawProfileBackground(gfx);
                    drawPlayerCard(gfx, profile);
                    drawText(gfx, getString(6553668), 120, 5, 0);
                    return;
                }
                if (action == 2) {
                    invalidate(true);
                    return;
                }
                return;
            case 35:
                if (action == 1) {
                    if (!messagesEmpty()) {
                        pushState(40);
                        return;
                    }
                    if (betShown) {
                        setSoftKeys(-1, profileRecords[profile][3] >= minBet ? 6684689 : 6684692);
                        drawBetScreen(gfx);
                        betLabel.insertIntoList();
                        betShown = false;
                    }
                    drawBetScreen(gfx);
                    // Betting is only possible when the balance covers minBet.
                    if (profileRecords[profile][3] >= minBet && isKeyPressed(655428)) {
                        adjustBet(1);
                        String suffix = " ^r";
                        String prefix = bet <= minBet ? " " : "^l ";
                        int labelX = 120;
                        if (bet >= maxBet) {
                            suffix = " ";
                            // At the maximum the right marker is dropped and the label is moved
                            // left by half the width of glyph 229 of font 35 to stay centred. The
                            // bet is clamped to maxBet.
                            labelX -= (SpriteData.sprites[35].modules[229] & 0xff) >> 1;
                            bet = maxBet;
                        }
                        betLabel.x = labelX;
                        setItemText(betLabel, prefix + replaceIntPlaceholder(getString(6684735), bet) + suffix);
                    } else if (profileRecords[profile][3] >= minBet && isKeyPressed(1310992)) {
                        adjustBet(-1);
                        String suffix = bet >= maxBet ? " " : " ^r";
                        String prefix = "^l ";
                        int labelX = 120;
                        if (bet <= minBet) {
                            prefix = " ";
                            // At the minimum the left marker is dropped and the label is moved
                            // right by half the width of glyph 226, mirroring the maximum case.
                            labelX += (SpriteData.sprites[35].modules[226] & 0xff) >> 1;
                            bet = minBet;
                        }
                        betLabel.x = labelX;
                        setItemText(betLabel, prefix + replaceIntPlaceholder(getString(6684735), bet) + suffix);
                    }
                    if (prevActiveMenu && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        breakAimShown = false;
                        tableView = true;
                        reloadState(3);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    // The bet limits come from tierStakes for tier counter >> 1. maxBet is also
                    // capped by the balance: with limits 100 and 500 and a balance of 150, the bet
                    // ranges from 100 to 150.
                    int tier = profileRecords[profile][4] >> 1;
                    // a new career match: its result shows the trophy and the summary once
                    trophyShown = false;
                    careerIntroShown = false;
                    bet = 0;
                    lastBalance = 0;
                    minBet = tierStakes[tier][0];
                    maxBet = Math.min(tierStakes[tier][1], profileRecords[profile][3]);
                    bet = minBet;
                    betLabel = profileRecords[profile][3] >= minBet
                            ? allocItem(" " + replaceIntPlaceholder(getString(6684735), bet) + " ^r")
                            : allocItem(wrapText(getString(6684683), 112));
                    // With too little money the label holds wrapped text and sits 12 pixels lower.
                    int labelY = profileRecords[profile][3] >= minBet ? 115 : 127;
                    betLabel.set(39, 120 + ((SpriteData.sprites[35].modules[226] & 0xff) >> 1), labelY + 21, -99, -99, 1, -99, 2, false);
                    // The second visit in a row shows a message and only offers the right soft
                    // key.
                    if (betShown) {
                        setSoftKeys(-1, 6684692);
                        say(6422530, 0);
                    } else {
                        setSoftKeys(-1, profileRecords[profile][3] >= minBet ? 6684689 : 6684692);
                        betShown = true;
                    }
                    return;
                }
                if (action == 2) {
                    invalidate(true);
                    releaseLabel(betLabel);
                    betLabel = null;
                    lastBalance = profileRecords[profile][3];
                    // With a balance below minBet the bet is dropped.
                    if (lastBalance < minBet) {
                        bet = 0;
                    }
                    betShown = false;
                    suspended = false;
                    return;
                }
                return;
            case 36:
                if (action == 1) {
                    if (!confirmed) {
                        drawMenu(false, false);
                        if (menuRefresh) {
                            menuRefresh = false;
                            if (menuSelection == 11) {
                                restoreHud();
                                if (aimPaused) {
                                    bottomButton.removeFromList();
                                    cue.sprite.persistent = true;
                                }
                                if (powerMeters[currentPlayer].isInList()) {
                                    powerMeters[currentPlayer].removeFromList();
                                }
                            }
                            invalidate(true);
                            setSoftKeys(6684688, 6684689);
                            showMenu(7);
                        }
                    }
                    if (prevActiveMenu) {
                        if (!confirmed && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            if (menuSelection != 8 && menuSelection != 11) {
                                playSound(5, true, 1);
                            }
                            confirmed = true;
                        }
                        // Action waits until sound 5 has finished, so the confirm sound is heard
                        // before the screen changes.
                        if (confirmed && !isSoundPlaying(5)) {
                            if (menuSelection == 11) {
                                closeHud();
                            }
                            delayTimer = 1;
                            // Cursor 0 sets the rule set (selectedRuleSet and mode) to 0 with free
                            // placement, cursor 1 sets both to 1 with placement restricted, and
                            // cursor 2 sets both to 2 and leaves the restriction as it was.
                            switch (blinkIndex) {
                                case 0:
                                    selectedRuleSet = 0;
                                    mode = 0;
                                    placementRestricted = false;
                                    break;
                                case 1:
                                    selectedRuleSet = 1;
                                    mode = 1;
                                    placementRestricted = true;
                                    break;
                                case 2:
                                    selectedRuleSet = 2;
                                    mode = 2;
                                    break;
                                default:
                                    break;
                            }
                            // From menu entries 8 and 11 the choice opens the rules page for the
                            // chosen rule set. Its ids are 6619136 + 2 × selectedRuleSet and the id
                            // after it, so rule set 2 gives 6619140 and 6619141.
                            if (menuSelection == 8 || menuSelection == 11) {
                                menuRefresh = true;
                                releaseMenu();
                                pageTitle = getString(6619136 + (selectedRuleSet << 1));
                                pageText = getString(6619136 + (selectedRuleSet << 1) + 1);
                                confirmToClose = false;
                                textMode = 3;
                                confirmed = false;
                                pushState(69);
                                return;
                            }
                            switch (gameMode) {
                                case 1:
                                    profileRecords[profile][1] = characterSlots[0];
                                    profileRecords[profile][2] = mode;
                                    profileRecords[profile][0] = 2;
                                    saveProfile(profile);
                                    if (tutorialPending) {
                                        tutorialIndex = 0;
                                        nextState = 56;
                                    } else {
                                        textMode = 0;
                                        confirmToClose = true;
                                        nextState = 66;
                                    }
                                    loadStage = 1;
                                    reloadState(2);
                                    return;
                                case 2:
                                case 3:
                                    nextState = 60;
                                    breakAimShown = false;
                                    loadStage = 1;
                                    reloadState(2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        // Back returns from entries 8 and 11 to where they came from; otherwise
                        // the cue list opens.
                        if (!confirmed && (keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            if (menuSelection == 8 || menuSelection == 11) {
                                if (menuSelection == 8) {
                                    popState();
                                    // the exit above cleared it: the main menu lays itself out
                                    // again instead of acting on its last choice
                                    menuRefresh = true;
                                    return;
                                }
                                reloadState(29);
                                return;
                            }
                            reloadState(31);
                        }
                    }
                    return;
                }
                if (action == 0) {
                    confirmed = false;
                    invalidate(true);
                    menuRefresh = false;
                    setSoftKeys(6684688, 6684689);
                    showMenu(7);
                    cursorSprite.drawn = true;
                    return;
                }
                if (action == 2) {
                    menuRefresh = false;
                    releaseMenu();
                    pageText = null;
                    invalidate(true);
                    confirmed = false;
                    return;
                }
                return;
            case 37:
                if (action == 1) {
                    updateMenu();
                    setSoftKeys(-1, 6684689);
                    timeLeftMs = 90000L;
                    inMainMenu = true;
                    // the cheat code is entered as a fixed sequence of newly pressed keys
                    if (!cheatMenu && (keyPressed & ~ignoredKeys & cheatKeys[0 + cheatProgress]) != 0) {
                        // Eight correct presses in a row turn cheats on. Any other newly pressed
                        // key sets the progress back to 0.
                        if (++cheatProgress == 8) {
                            cheatsEnabled = true;
                            cheatProgress = 0;
                            refreshHud = true;
                            cheatMenuOpen = false;
                            for (int index = 0; index < 4; index++) {
                                unlockTournament(index, false);
                            }
                            if (cheatIcon == null) {
                                // the icon that shows cheats are on
                                cheatIcon = allocItem("CHEATS");
                                cheatIcon.set(39, 120, 4, -99, -99, 1, 8, 2, false);
                            }
                            cheatIcon.insertIntoList();
                            cheatMenu = true;
                            playSound(10, true, 1);
                        }
                    } else if ((keyPressed & ~ignoredKeys) != 0) {
                        cheatProgress = 0;
                    }
                    // Entries 2 to 5 open the upsell page on confirm, which returns to this menu.
                    if (blinkIndex > 1 && blinkIndex < 6 && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        releaseMenu();
                        returnState = 37;
                        reloadState(79);
                    }
                    if (prevActiveMenu && carouselPhase == 5) {
                        suspended = false;
                        if (cheatMenu) {
                            cheatIcon.removeFromList();
                        }
                        menuRefresh = true;
                        menuVisible = false;
                        for (int index = 0; index < currentScreen; index++) {
                            buttonList[index].removeFromList();
                        }
                        menuSprite.removeFromList();
                        arrowUp.removeFromList();
                        footerBar.removeFromList();
                        clipRect[0] = 0;
                        clipRect[1] = 0;
                        clipRect[2] = 240;
                        clipRect[3] = 320;
                        // Without the promo its entry is missing, so entries from 6 on are moved
                        // up by one to match the cases below.
                        if (!InGamePromo.isAvailable() && blinkIndex >= 6) {
                            blinkIndex++;
                        }
                        menuSelection = blinkIndex;
                        listType = menuSelection;
                        switch (blinkIndex) {
                            case 0:
                                returnToMenu = true;
                                System.out.println("GET THE GAME!");
                                reloadState(78);
                                return;
                            case 1:
                                prepareOpponents(true);
                                nextState = 60;
                                inMainMenu = false;
                                loadStage = 1;
                                reloadState(2);
                                return;
                            case 6:
                                System.out.println("MORE GAMES!");
                                releaseMenu();
                                switchState(103);
                                return;
                            case 7:
                                releaseMenu();
                                pushState(38);
                                return;
                            case 8:
                                releaseMenu();
                                pushState(29);
                                return;
                            case 9:
                                releaseMenu();
                                showingAbout = true;
                                textMode = 2;
                                confirmToClose = false;
                                pushState(66);
                                return;
                            case 10:
                                releaseMenu();
                                promptId = 6553633;
                                pushState(28);
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (action == 3) {
                    drawImageAt(185, 0, 0);
                    return;
                }
                if (action == 0) {
                    // Thread.sleep blocks this thread for 800 ms. It happens once after the upsell
                    // page, which sets delayMenuEntry on exit.
                    if (delayMenuEntry) {
                        try {
                            Thread.sleep(800L);
                        } catch (Exception ignored) {}
                        delayMenuEntry = false;
                    }
                    createBackdrop();
                    redrawOnResume = false;
                    pendingMenuRedraws = 0;
                    if (cheatAllowed && InGamePromo.isAvailable()) {
                        try {
                            // The badge image depends on whether the number in text 6553612 is 95
                            // or more. A failed image load leaves the previous value.
                            if (countLines(getString(6553612)) >= 95) {
                                blinkImage = Image.createImage("/new_up.png");
                            } else {
                                blinkImage = Image.createImage("/new.png");
                            }
                        } catch (Exception ignored) {}
                    }
                    try {
                        cursorImage = Image.createImage("/lock.png");
                    } catch (Exception ignored) {}
                    setSoftKeys(-1, 6684689);
                    markUsed(185);
                    loadResources(-1);
                    currentState = initialState;
                    ignoredKeys = 0;
                    frameTicks = 0;
                    frameTick = 0;
                    // x ^= x zeroes keyPressed, so a key from the previous state is not read as a
                    // menu choice.
                    keyPressed ^= keyPressed;
                    keyPressed &= ~0x208020;
                    currentPlayer = 0;
                    Actor.initColors(cueStyles[currentPlayer]);
                    menuRefresh = true;
                    createTitleBar();
                    buildMainMenu();
                    menuSprite.insertIntoList();
                    arrowUp.setPosition(120, clipRect[1] - 6);
                    arrowUp.insertIntoList();
                    footerBar.setPosition(120, clipRect[1] + clipRect[3]);
                    footerBar.insertIntoList();
                    assignVector(aimDirection, 16384, 0);
                    if (cueBall != null) {
                        cueBall.sprite.removeFromList();
                    }
                    inMenu = true;
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    cardsShiftedRight = false;
                    menuSprite.removeFromList();
                    menuSprite = null;
                    backdrop.removeFromList();
                    backdrop = null;
                    if (!gameOver) {
                        releaseMenu();
                    }
                    inMenu = false;
                    menuActive = true;
                    menuRefresh = false;
                    arrowUp.removeFromList();
                    footerBar.removeFromList();
                    invalidate(true);
                    markUnused(185);
                    loadResources(-1);
                    return;
                }
                return;
            case 38:
                if (action == 1) {
                    if (!confirmed) {
                        switch (listType) {
                            case 4:
                                scrollMenu();
                                break;
                            case 7:
                                {
                                    drawMenu(false, true);
                                    int player = 0;
                                    if (aiLevels[currentPlayer] == -1) {
                                        player = currentPlayer;
                                    }
                                    // Any key in 0x2c8070 changes the cue style of the human
                                    // player, or of player 0 when the current player is a
                                    // computer.
                                    if (blinkIndex < itemCount && (keyPressed & ~ignoredKeys & 0x2c8070) != 0) {
                                        handleMenuAction(player);
                                        invalidate(true);
                                    }
                                    updateLevelButtons();
                                    break;
                                }
                            default:
                                {
                                    drawMenu(false, false);
                                    break;
                                }
                        }
                    }
                    if (prevActiveMenu) {
                        // List 7 never confirms; it is left only with back.
                        if (listType != 7 && !confirmed && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            confirmed = true;
                        }
                        // The selection is acted on after sound 5 has finished.
                        if (confirmed && !isSoundPlaying(5)) {
                            listSwitch: switch (listType) {
                                case 3:
                                    // Quick game: cursor 0 plays against a computer (mode 3),
                                    // cursor 1 is two humans (mode 2).
                                    switch (blinkIndex) {
                                        case 0:
                                            gameMode = 3;
                                            breakDone = false;
                                            currentPlayer = 0;
                                            playerNames[0] = "";
                                            playerNames[1] = "";
                                            characterSlots[0] = -1;
                                            aiLevels[0] = -1;
                                            aiLevels[1] = 0;
                                            switchState(32);
                                            return;
                                        case 1:
                                            gameMode = 2;
                                            breakDone = false;
                                            currentPlayer = 0;
                                            playerNames[0] = getString(6684716);
                                            playerNames[1] = getString(6684717);
                                            aiLevels[0] = -1;
                                            aiLevels[1] = -1;
                                            switchState(32);
                                            return;
                                        default:
                                            break listSwitch;
                                    }
                                case 4:
                                    currentPlayer = 1;
                                    setOpponent(2);
                                    // challengeList maps the list position to the tournament
                                    // index. Opponents follow the same round rule as in state 7.
                                    challengeIndex = challengeList[tournamentCursor];
                                    if (challengeIndex >= 6) {
                                        setOpponent(0 + (challengeIndex - 6));
                                    }
                                    currentPlayer = 0;
                                    otherPlayer = 1;
                                    setOpponent(challengeIndex == 0 ? 2 : 0);
                                    if (tutorialPending) {
                                        tutorialIndex = 0;
                                        nextState = 56;
                                    } else {
                                        nextState = 5;
                                    }
                                    loadStage = 1;
                                    switchState(2);
                                    return;
                                case 11:
                                    tutorialPending = false;
                                    tutorialSeen = true;
                                    tutorialFinished = false;
                                    tutorialIndex = blinkIndex;
                                    // the lesson starts at its aim, as the other ways into state 56 do
                                    trainingStep = 0;
                                    currentPlayer = 0;
                                    setOpponent(0);
                                    nextState = 56;
                                    loadStage = 1;
                                    switchState(2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (!confirmed && (keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            // Back from the cue style list saves and pops. The other lists return
                            // to the main menu.
                            if (listType == 7) {
                                // the option flags are record 6
                                saveOptions();
                                popState();
                                return;
                            }
                            if (listType != 4 && listType != 11 && listType != 3) {
                                reloadState(37);
                                return;
                            }
                            switchState(37);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    confirmed = false;
                    switch (listType) {
                        case 3:
                            showMenu(9);
                            cueSprite.insertIntoList();
                            break;
                        case 4:
                            challengeIndex = 0;
                            tournamentCursor = 0;
                            tournamentCount = 0;
                            showMenu(10);
                            // challengeList is rebuilt on every entry from the set bits of
                            // unlockedChallenges. The down arrow appears only when more than 5 are
                            // listed.
                            for (int index = 0; index < challengeVenues.length; index++) {
                                if ((unlockedChallenges & 1 << index) != 0) {
                                    challengeList[tournamentCount++] = (byte) index;
                                }
                            }
                            footerBar.setPosition(120, buttonList[4].y + 2 + (SpriteData.sprites[35].modules[2] & 0xff));
                            arrowUp.setPosition(120, buttonList[0].y - 2);
                            arrowUp.setOrder(7, -1);
                            footerBar.setOrder(7, -1);
                            if (tournamentCount > 5) {
                                footerBar.insertIntoList();
                            }
                            break;
                        case 7:
                            {
                                inMainMenu = false;
                                showMenu(3);
                                int player = 0;
                                if (aiLevels[currentPlayer] == -1) {
                                    player = currentPlayer;
                                    Actor.initColors(cueStyles[player]);
                                } else {
                                    Actor.initColors(cueStyles[player]);
                                }
                                previewCue = cueStyles[player];
                                int styleValue = Actor.colorTable[previewCue][3];
                                buttonList[6].pendingAnim = styleValue;
                                // A locked style is flagged on labels[6] through looping.
                                buttonList[6].looping = (1 << previewCue & unlockedStyles) == 0;
                                break;
                            }
                        case 11:
                            showMenu(8);
                            break;
                        default:
                            break;
                    }
                    invalidate(true);
                    setSoftKeys(6684688, 6684689);
                    return;
                }
                if (action == 2) {
                    switch (listType) {
                        case 3:
                            cueSprite.removeFromList();
                            break;
                        case 4:
                            attemptsLeft = 3;
                            arrowUp.removeFromList();
                            footerBar.removeFromList();
                            arrowUp.setOrder(7, -1);
                            footerBar.setOrder(7, -1);
                            break;
                        case 7:
                            {
                                int player = 0;
                                if (aiLevels[currentPlayer] == -1) {
                                    player = currentPlayer;
                                }
                                // The previewed style is kept on exit only when its bit in
                                // unlockedStyles is set. Otherwise the player's earlier style is
                                // applied again.
                                if ((1 << previewCue & unlockedStyles) != 0) {
                                    cueStyles[player] = previewCue;
                                }
                                Actor.initColors(cueStyles[player]);
                                break;
                            }
                        default:
                            break;
                    }
                    releaseMenu();
                    confirmed = false;
                    return;
                }
                return;
            case 40:
                if (action == 1) {
                    if (suspended) {}
                    if (prevActiveMenu) {
                        // Message side 1 needs active side 1 and side 2 needs side 0. The side
                        // panel slide (state 65) runs first when they differ.
                        if (messageSides[messageIndex] == 1 && activeSide != 1) {
                            activeSide = 1;
                            pushState(65);
                            return;
                        }
                        if (messageSides[messageIndex] == 2 && activeSide != 0) {
                            activeSide = 0;
                            pushState(65);
                            return;
                        }
                        if (messageFresh) {
                            messageFresh = false;
                            showMessage(messages[messageIndex], messageSides[messageIndex]);
                            drawResourcePanel();
                        }
                        // Key 0x20004 scrolls the message; 0x8000 moves to the next page or
                        // closes.
                        if ((keyPressed & ~ignoredKeys & 0x20004) != 0) {
                            scrollDown();
                            messageItem.drawn = true;
                            bottomLabel.drawn = true;
                        } else if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            messageItem.drawn = true;
                            bottomLabel.drawn = true;
                            // The last page is reached when pendingAnim + 4 reaches messageLineCount. A
                            // finished tutorial then switches to nextState; otherwise the message
                            // state pops.
                            if (messageItem.pendingAnim + 4 >= messageLineCount) {
                                invalidate(true);
                                if (tutorialFinished) {
                                    tutorialFinished = false;
                                    tutorialPending = false;
                                    clearScene();
                                    switchState(nextState);
                                    return;
                                }
                                setSoftKeys(-1, 6684692);
                                popState();
                                return;
                            }
                            scrollUp();
                        }
                    }
                    return;
                }
                if (action == 0) {
                    redrawOnResume = true;
                    // The message text is built on the first active update, after any panel slide,
                    // rather than on entry.
                    messageFresh = true;
                    messageIndex = nextMessage();
                    if (cue.sprite.isInList()) {
                        cue.sprite.persistent = true;
                        bottomButton.persistent = true;
                        if (!spinPanel.isInList()) {
                            cue.sprite.drawn = true;
                            bottomButton.drawn = true;
                        }
                    }
                    setSoftKeys(-1, 6684692);
                    return;
                }
                if (action == 2) {
                    messageIndex = -1;
                    releaseAllItems();
                    if (cue != null && !spinPanel.isInList()) {
                        cue.sprite.persistent = false;
                        bottomButton.persistent = false;
                    }
                    suspended = false;
                    redrawOnResume = true;
                    return;
                }
                return;
            case 41:
                if (action == 1) {
                    if (prevActiveMenu) {
                        // Exiting the top state and replacing it with -1, whose actions do
                        // nothing, ends the state machine here.
                        runState(stateStack[stackTop], 2, false);
                        stateStack[stackTop] = -1;
                        runState(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    return;
                }
                if (action == 2) {
                    exitRequested = false;
                    return;
                }
                return;
            case 42:
                if (action == 1) {
                    if (prevActiveMenu) {
                        // The view is held while key 0x200 stays down; each held frame pushes
                        // pauseDuration to 1000 ms ahead.
                        if ((keyPressed & 0x200) == 0) {
                            popState();
                            return;
                        }
                        pauseDuration = frameTime + 1000L;
                        viewHeld = true;
                    }
                    if (++blinkTick > 10) {
                        blinkTick = 0;
                    }
                    return;
                }
                if (action == 0) {
                    focusOn(cueBall.next);
                    return;
                }
                if (action == 2) {
                    releaseChain(cueBall.next);
                    viewHeld = false;
                    return;
                }
                return;
            case 43:
                if (action == 1) {
                    // aiStates[aiStateTop] runs until it is -1. At the end the cursor switches to
                    // animation 2 and a 500 ms timer starts.
                    runAiState(aiStates[aiStateTop], 1, true);
                    cue.update();
                    cueTick++;
                    if (aiStates[aiStateTop] == -1 && aiThinkingSprite.animIndex != 2) {
                        aiThinkingSprite.setAnim(2);
                        startTimer(500L);
                    } else if (cueTick > 3 && aiThinkingSprite.animIndex == 0) {
                        aiThinkingSprite.setAnim(1);
                        aiThinkingSprite.looping = true;
                    }
                    updateScene();
                    if (prevActiveMenu && aiStates[aiStateTop] == -1 && timeElapsed()) {
                        // After the timer, an overlapping ball is pushed 65536 along x each frame
                        // until it is clear. On the first clear frame the spot is stored in
                        // lastPos, the old position restored and state 58 pushed. On the next pass
                        // (cueBallReady) the placement is confirmed with the earlier power and the
                        // state pops.
                        if (!Unit.overlaps(cueBall)) {
                            if (!cueBallReady) {
                                cueBallReady = true;
                                nextState = -1;
                                assignVector(cueBall.lastPos, cueBall.posX, cueBall.posY);
                                cueBall.setPosition(savedCuePos[0], savedCuePos[1]);
                                pushState(58);
                                return;
                            }
                            ghostBall.sprite.setAnim(0);
                            playSound(6, false, 1);
                            vibrate(200);
                            shotTaken = true;
                            shotPower = lastPower;
                            popState();
                            return;
                        }
                        cueBall.move(65536, 0);
                    }
                    return;
                }
                if (action == 0) {
                    cue.sprite.animIndex = 0;
                    setSoftKeys(-1, 6684693);
                    cueBall.hidden = false;
                    cueBall.removed = false;
                    cueBall.spin = 0;
                    cueBall.curve = 0;
                    cueBall.sprite.setAnim(2);
                    cueBall.state = 3;
                    assignVector(savedCuePos, cueBall.posX, cueBall.posY);
                    // At the break the ball starts on the fixed spot. Otherwise aiLevelStats gives
                    // 14 ints per opponent with x and y at offsets 9 and 10, so opponent 2 uses
                    // entries 37 and 38.
                    if (isBreak) {
                        cueBall.posX = 1196032;
                        cueBall.posY = -3112960;
                    } else {
                        cueBall.posX = aiLevelStats[characterSlots[1] * 14 + 9];
                        cueBall.posY = aiLevelStats[characterSlots[1] * 14 + 10];
                    }
                    refreshHud = true;
                    aiStateTop = 0;
                    aiStates[0] = 0;
                    runAiState(0, 0, false);
                    aiThinkingSprite.setPosition(dividerY + 220, dividerOffset + 150);
                    aiThinkingSprite.setAnim(0);
                    aiThinkingSprite.looping = false;
                    aiThinkingSprite.insertIntoList();
                    return;
                }
                if (action == 2) {
                    cue.update();
                    if (placingCueBall) {
                        placingCueBall = false;
                        invalidate(true);
                    }
                    cue.sprite.insertIntoList();
                    ghostBall.hidden = true;
                    aiThinkingSprite.removeFromList();
                    cueTick = 0;
                    clearTimer();
                    cueBallReady = true;
                    return;
                }
                return;
            case 44:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
                    if (suspended) {
                        replayPaused = true;
                        aiThinkingSprite.removeFromList();
                        cueTick = 0;
                        cue.sprite.removeFromList();
                        pushState(26);
                        return;
                    }
                    runAiState(aiStates[aiStateTop], 1, true);
                    if (replayPaused) {
                        replayPaused = false;
                        aiThinkingSprite.insertIntoList();
                        cue.sprite.insertIntoList();
                    }
                    cue.update();
                    cueTick++;
                    if (aiStates[aiStateTop] == -1 && aiThinkingSprite.animIndex != 2) {
                        aiThinkingSprite.setAnim(2);
                        startTimer(500L);
                    } else if (cueTick >= 3 && aiThinkingSprite.animIndex == 0) {
                        aiThinkingSprite.setAnim(1);
                        aiThinkingSprite.looping = true;
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            replayPaused = true;
                            aiThinkingSprite.removeFromList();
                            cueTick = 0;
                            cue.sprite.removeFromList();
                            pushState(26);
                            return;
                        }
                        if (aiStates[aiStateTop] == -1 && timeElapsed()) {
                            // A push-out ends the turn straight away through state 22 instead of
                            // striking.
                            if (pushOut) {
                                say(6422608, 1);
                                reloadState(22);
                                return;
                            }
                            pushPrompt = false;
                            powerMeters[currentPlayer].insertIntoList();
                            shotTaken = true;
                            shotPower = lastPower;
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, 6684693);
                    replayPaused = false;
                    aiStateTop = 0;
                    aiStates[0] = 0;
                    runAiState(0, 0, false);
                    cue.update();
                    cue.sprite.insertIntoList();
                    bottomButton.removeFromList();
                    aiThinkingSprite.setPosition(dividerY + 220, dividerOffset + 150);
                    aiThinkingSprite.setAnim(0);
                    aiThinkingSprite.looping = false;
                    aiThinkingSprite.insertIntoList();
                    cue.sprite.persistent = true;
                    cue.sprite.drawn = true;
                    return;
                }
                if (action == 2) {
                    aiThinkingSprite.removeFromList();
                    cue.sprite.persistent = false;
                    invalidate(true);
                    cueTick = 0;
                    clearTimer();
                    return;
                }
                return;
            case 52:
                if (action == 1) {
                    if (prevActiveMenu) {
                        // The slider runs from 0 to 2. The arrows hide at the two ends and
                        // reappear when the value moves back.
                        if ((keyPressed & ~ignoredKeys & 0x180140) != 0 && resultCode < 2) {
                            resultCode++;
                            if (resultCode < 2 && !arrowUp.isInList()) {
                                arrowUp.insertIntoList();
                            }
                            if (resultCode >= 2 && footerBar.isInList()) {
                                footerBar.removeFromList();
                            }
                            drawScrollList();
                        }
                        if ((keyPressed & ~ignoredKeys & 0x60014) != 0 && resultCode > 0) {
                            resultCode--;
                            if (resultCode > 0 && !footerBar.isInList()) {
                                footerBar.insertIntoList();
                            }
                            if (resultCode <= 0 && arrowUp.isInList()) {
                                arrowUp.removeFromList();
                            }
                            drawScrollList();
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            reloadState(37);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    loadScores();
                    setSoftKeys(6684688, -1);
                    // The slider starts at 2 with only the up arrow shown.
                    resultCode = 2;
                    arrowUp.setPosition(arrowUp.x, 15);
                    footerBar.setPosition(footerBar.x, 260);
                    arrowUp.insertIntoList();
                    drawScrollList();
                    return;
                }
                if (action == 2) {
                    highlightIndex = -1;
                    invalidate(true);
                    return;
                }
                return;
            case 53:
                if (action == 1) {
                    drawProfileBackground(gfx);
                    if (profileLabel == null) {
                        profileLabel = allocItem(getString(6553659));
                        profileLabel.set(39, 120, 5, -99, -99, 1, -99, 2, true);
                    }
                    profileLabel.insertIntoList();
                    updateMenuCursor();
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            profile = blinkIndex;
                            if (confirmSelected) {
                                if (profileLabel != null) {
                                    releaseLabel(profileLabel);
                                    profileLabel = null;
                                }
                                promptId = 6553630;
                                pushState(28);
                                return;
                            }
                            // An existing profile loads its data and shows the intro text (66)
                            // unless skipIntro is set. An empty profile is reset and goes to name
                            // entry (34).
                            if (!isOptionUnavailable(blinkIndex)) {
                                selectSlot(blinkIndex);
                                if (!skipIntro) {
                                    textMode = 0;
                                    confirmToClose = true;
                                    nextState = 66;
                                    loadStage = 1;
                                    reloadState(2);
                                    return;
                                }
                                prepareNextMatch();
                                loadStage = 1;
                                switchState(2);
                                return;
                            }
                            resetProfile(blinkIndex);
                            reloadState(34);
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            reloadState(37);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    blinkIndex = 0;
                    confirmSelected = false;
                    currentPlayer = 0;
                    // Word 3 of the current profile is set to 150 before the three profiles are
                    // loaded.
                    profileRecords[profile][3] = 150;
                    for (int index = 0; index < 3; index++) {
                        loadSlot(index);
                    }
                    drawProfileBackground(gfx);
                    setSoftKeys(6684688, 6684689);
                    if (profileLabel == null) {
                        profileLabel = allocItem(getString(6553659));
                        profileLabel.set(39, 120, 5, -99, -99, 1, -99, 2, true);
                    }
                    profileLabel.insertIntoList();
                    careerComplete = false;
                    return;
                }
                if (action == 2) {
                    if (profileLabel != null) {
                        releaseLabel(profileLabel);
                        profileLabel = null;
                    }
                    invalidate(true);
                    return;
                }
                return;
            case 55:
                if (action == 1) {
                    if (suspended) {
                        skipInterrupt = true;
                        pushState(75);
                        return;
                    }
                    if (celebration != null) {
                        // The countdown starts only after the animation has finished. At 0 the
                        // sprite switches to animation 1, played once, and the state pops when
                        // that ends too. Without a sprite only the time counts down.
                        if (celebration.isLastFrame() && celebrationTime > 0) {
                            celebrationTime -= frameDelta;
                            if (celebrationTime <= 0) {
                                celebration.setAnim(1);
                                celebration.setLooping(false);
                            }
                        }
                    } else {
                        celebrationTime -= frameDelta;
                    }
                    if (prevActiveMenu) {
                        if (celebration != null) {
                            if (celebrationTime <= 0 && celebration.isLastFrame()) {
                                popState();
                                return;
                            }
                        } else if (celebrationTime <= 0) {
                            popState();
                            return;
                        }
                    }
                    cueAngle += 1.0F;
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    applyOption();
                    animTime = 0;
                    setSoftKeys(-1, -1);
                    return;
                }
                if (action == 2) {
                    if (celebration != null) {
                        celebration.removeFromList();
                        celebration = null;
                    }
                    showingCelebration = false;
                    setPortraitAnims(0, 0);
                    // Labels are released by the same index as the celebration images they belong
                    // to.
                    for (int index = 0; index < menuLabels.length; index++) {
                        if (menuLabels[index] != null) {
                            buttonList[index].removeFromList();
                            releaseLabel(buttonList[index]);
                            menuLabels[index] = null;
                        }
                    }
                    invalidate(true);
                    return;
                }
                return;
            case 56:
                if (action == 1) {
                    if (tutorialPending && !overlayActive && !aimingShot && (softKeyIds[1] != 6684693 || softKeyIds[0] != -1)) {
                        setSoftKeys(-1, 6684693);
                    }
                    if (!hasSoftKey(0) && !tutorialPending) {
                        if (!arrowHidden) {
                            arrowHidden = true;
                            bottomButton.setLooping(false);
                        }
                        setSoftKeys(6684688, 6684693);
                    }
                    updateScene();
                    if (prevActiveMenu) {
                        if (!messagesEmpty()) {
                            pushState(40);
                            return;
                        }
                        // The side panel slide is skipped at training step 3.
                        if (activeSide != currentPlayer && trainingStep != 3) {
                            activeSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        // Training steps: 0 aims (state 9), 1 strikes (state 18), 3 handles the
                        // result.
                        switch (trainingStep) {
                            case 0:
                                freeView = false;
                                trainingStep = 1;
                                pushState(9);
                                return;
                            case 1:
                                trainingStep = 3;
                                pushState(18);
                                return;
                            case 3:
                                if (matchResult == 2) {
                                    promptId = 6553627;
                                    pushState(28);
                                    return;
                                }
                                if (tutorialPending) {
                                    if (tutorialIndex == 0) {
                                        trainingStep = 0;
                                        tutorialIndex = 1;
                                        reloadState(56);
                                        return;
                                    }
                                    commitSave();
                                    if (!tutorialSeen) {
                                        tutorialSeen = true;
                                        say(6422532, 0);
                                        setSoftKeys(6684692, -1);
                                        pushState(40);
                                        return;
                                    }
                                    tutorialPending = false;
                                    if (menuSelection == 2) {
                                        textMode = 0;
                                        confirmToClose = true;
                                        nextState = 66;
                                        loadStage = 1;
                                        reloadState(2);
                                        return;
                                    }
                                    if (menuSelection == 1) {
                                        prepareOpponents(false);
                                        nextState = 4;
                                    } else if (menuSelection == 3) {
                                        prepareOpponents(false);
                                        currentPlayer = 1;
                                        setOpponent(storedOpponent);
                                        aiLevels[1] = storedAiLevel;
                                        nextState = 60;
                                    } else if (menuSelection == 4) {
                                        if (challengeIndex >= 6) {
                                            currentPlayer = 1;
                                            setOpponent(0 + (challengeIndex - 6));
                                        }
                                        nextState = 5;
                                    }
                                    loadStage = 1;
                                    switchState(2);
                                    return;
                                }
                                listType = 11;
                                reloadState(38);
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    if (!arrowHidden) {
                        arrowHidden = true;
                        bottomButton.setLooping(false);
                    }
                    startGame();
                    return;
                }
                if (action == 2) {
                    if (!bottomButton.looping) {
                        arrowHidden = false;
                        bottomButton.setLooping(true);
                    }
                    clearScene();
                    return;
                }
                return;
            case 57:
                if (action == 1) {
                    if (suspended) {
                        pushState(75);
                        return;
                    }
                    if (prevActiveMenu) {
                        // The trophy waits 1500 ms after its animation, then flies 30 pixels in x
                        // and 40 in y per frame toward the corner chosen by the winner, and pops
                        // once past both edges.
                        if (trophySprite.isLastFrame() && trophyDelay > 0) {
                            trophyDelay -= frameDelta;
                            if (trophyDelay <= 0) {
                                trophyShown = true;
                            }
                        }
                        if (trophyShown) {
                            trophySprite.setPosition(trophySprite.x + (winner == 0 ? -30 : 30), trophySprite.y + (winner == 0 ? -40 : 40));
                        }
                        if (trophyShown && (winner == 0 ? trophySprite.x < 0 : trophySprite.x > 240)
                                && (winner == 0 ? trophySprite.y < 0 : trophySprite.y > 320)) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    trophySprite.setPosition(winner == 0 ? 150 : 90, winner == 0 ? 243 : 0);
                    trophySprite.setAnim(winner == 0 ? 0 : 1);
                    setPortraitAnims(2, 0);
                    trophyDelay = 1500;
                    trophySprite.setLooping(false);
                    trophySprite.insertIntoList();
                    playSound(9, true, 1);
                    return;
                }
                if (action == 2) {
                    trophySprite.setAnim(0);
                    trophySprite.removeFromList();
                    setPortraitAnims(0, 0);
                    trophyShown = true;
                    return;
                }
                return;
            case 58:
                if (action == 1) {
                    if (suspended) {
                        replayAnimPaused = true;
                        cueBall.sprite.persistent = true;
                        ghostBall.sprite.persistent = true;
                        if (aiThinkingSprite.isInList()) {
                            cursorWasVisible = true;
                        }
                        aiThinkingSprite.removeFromList();
                        ghostBall.sprite.removeFromList();
                        focusUnit.sprite.removeFromList();
                        pushState(26);
                        return;
                    }
                    if (replayAnimPaused) {
                        replayAnimPaused = false;
                        cueBall.sprite.persistent = false;
                        ghostBall.sprite.persistent = false;
                        focusUnit.sprite.insertIntoList();
                        ghostBall.sprite.insertIntoList();
                        if (cursorWasVisible) {
                            cursorWasVisible = false;
                            aiThinkingSprite.insertIntoList();
                        }
                    }
                    updateScene();
                    moveFocusUnit();
                    focusUnit.update();
                    ghostBall.update();
                    // Ball in hand outside the break restricts where the cue ball may be placed, except in rule set 2.
                    if (ballInHand && !isBreak && mode != 2) {
                        placementRestricted = true;
                        updatePlacement();
                    }
                    if (prevActiveMenu) {
                        if (cheatsEnabled && (keyPressed & 0x80) != 0) {
                            openSlotMenu();
                        }
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            replayAnimPaused = true;
                            cueBall.sprite.persistent = true;
                            ghostBall.sprite.persistent = true;
                            if (aiThinkingSprite.isInList()) {
                                cursorWasVisible = true;
                            }
                            aiThinkingSprite.removeFromList();
                            ghostBall.sprite.removeFromList();
                            focusUnit.sprite.removeFromList();
                            pushState(26);
                            return;
                        }
                        // A hidden ghost ball ends the state at once.
                        if (ghostBall.hidden) {
                            popState();
                            return;
                        }
                        // When finished, nextState is pushed, or with -1 the state pops back to
                        // its caller.
                        if (replayFinished && ghostBall.sprite.animIndex == 1) {
                            if (nextState != -1) {
                                pushState(nextState);
                                return;
                            }
                            popState();
                            return;
                        }
                        if (ghostBall.sprite.animIndex == 1) {
                            focusUnit.sprite.insertIntoList();
                        }
                    }
                    return;
                }
                if (action == 0) {
                    replayFinished = false;
                    ghostBall.sprite.setAnim(0);
                    ghostBall.hidden = false;
                    ghostBall.sprite.insertIntoList();
                    ghostBall.sprite.persistent = false;
                    cueBall.sprite.persistent = false;
                    cueBall.sprite.drawn = true;
                    cue.sprite.removeFromList();
                    bottomButton.removeFromList();
                    refreshHud = true;
                    return;
                }
                if (action == 2) {
                    replayAnimPaused = false;
                    focusUnit.update();
                    focusUnit.sprite.persistent = true;
                    focusUnit.sprite.drawn = true;
                    ghostBall.sprite.removeFromList();
                    cueBall.sprite.persistent = true;
                    cueBall.sprite.drawn = true;
                    if (aiLevels[currentPlayer] == -1) {
                        setSoftKeys(6684694, 6684693);
                    }
                    // Returning to aiming (state 9) outside mode 5 brings the arrow and cue back.
                    if (stateStack[stackTop - 1] == 9 && gameMode != 5) {
                        bottomButton.animIndex = 0;
                        bottomButton.insertIntoList();
                        cue.sprite.insertIntoList();
                        cueBall.sprite.persistent = false;
                    }
                    invalidate(true);
                    return;
                }
                return;
            case 60:
                if (action == 1) {
                    if (redrawIntro) {
                        redrawIntro = false;
                        drawIntro(gfx);
                    }
                    if (suspended) {
                        suspended = false;
                    }
                    // slide the portraits and names in from the screen edges
                    if (cursorSprites[characterSlots[0]].x < 0) {
                        // Each frame the portrait moves 4 pixels right and the other parts 4
                        // pixels apart, until the portrait's x reaches 0.
                        cursorSprites[characterSlots[0]].x += 4;
                        rightPortrait.x -= 4;
                        buttons[0].x -= 4;
                        buttons[1].x += 4;
                        buttonList[0].x -= 4;
                        buttonList[1].x += 4;
                    }
                    if (animTime < introAnimation.getAnimationTrack(0).getKeyframeSequence().getDuration()) {
                        // A frame longer than 500 ms advances the animation by only 50 ms, so a
                        // stall does not skip the intro.
                        animTime += frameDelta < 500 ? frameDelta : 50;
                    }
                    introAnimation.animate(animTime);
                    if (prevActiveMenu && ((keyPressed & ~ignoredKeys & 0x208020) != 0
                            || animTime >= introAnimation.getAnimationTrack(0).getKeyframeSequence().getDuration())) {
                        // Career goes to the bet screen (35) with the computer side first.
                        // Otherwise a computer player 1 starts; without one, player 0 does.
                        if (gameMode == 1) {
                            currentPlayer = 1;
                            otherPlayer = 0;
                            reloadState(35);
                            return;
                        }
                        if (aiLevels[1] != -1) {
                            currentPlayer = 1;
                            otherPlayer = 0;
                        } else {
                            currentPlayer = 0;
                            otherPlayer = 1;
                        }
                        // Mode 0 goes through the table flow in state 4; other modes open with
                        // state 3.
                        if (gameMode == 0) {
                            reloadState(4);
                            return;
                        }
                        tableView = true;
                        reloadState(3);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, 6684692);
                    layoutSelection();
                    animTime = 0;
                    invalidate(true);
                    drawIntro(gfx);
                    redrawIntro = false;
                    stopPlayer();
                    playMusic(1, true, 1);
                    startTimer(8000L);
                    markUsed(97);
                    loadResources(-1);
                    timePrefix = getString(6356996);
                    // The label reads the prefix text followed by the limit in seconds.
                    timeLabel = allocItem(timePrefix + timeLeftMs / 1000L);
                    markUnused(97);
                    loadResources(-1);
                    timeLabel.set(39, 120, 10, -99, -99, 1, -99, 2, true);
                    timeLabel.insertIntoList();
                    return;
                }
                if (action == 2) {
                    cursorSprites[characterSlots[0]].setOrder(-1, 1);
                    cursorSprites[characterSlots[1]].setOrder(-1, 1);
                    buttons[0].setOrder(-1, 1);
                    buttons[1].setOrder(-1, 1);
                    releaseLabel(buttonList[0]);
                    releaseLabel(buttonList[1]);
                    hintSprite.removeFromList();
                    buttons[0].persistent = true;
                    buttons[1].persistent = true;
                    buttons[0].removeFromList();
                    buttons[1].removeFromList();
                    rightPortrait.removeFromList();
                    // On exit the animation jumps to its last frame, whichever way the intro
                    // ended.
                    animTime = introAnimation.getAnimationTrack(0).getKeyframeSequence().getDuration();
                    introAnimation.animate(animTime);
                    cursorSprites[characterSlots[0]].persistent = true;
                    cursorSprites[characterSlots[1]].persistent = true;
                    cursorSprites[characterSlots[0]].removeFromList();
                    cursorSprites[characterSlots[1]].removeFromList();
                    clearTimer();
                    invalidate(true);
                    if (menuSelection == 2) {
                        saveProfile(profile);
                        commitSave();
                    }
                    return;
                }
                return;
            case 61:
                if (action == 1) {
                    if (suspended) {
                        skipInterrupt = true;
                        pushState(75);
                        return;
                    }
                    if (timeElapsed() || (keyPressed & ~ignoredKeys) != 0 || gameMode == 4) {
                        resultDismissed = true;
                        if (gameMode != 4) {
                            resultSprite.removeFromList();
                        }
                    }
                    if (prevActiveMenu && ((keyPressed & ~ignoredKeys) != 0 || resultDismissed)) {
                        // The bet comes off the balance once the result is dismissed, and is then
                        // cleared.
                        profileRecords[profile][3] -= bet;
                        bet = 0;
                        // Career menu with no lives left outside mode 4: in career mode, word 0 of
                        // the profile becomes 3 and a finished career shows its message (68);
                        // otherwise the next match is set up.
                        if (menuSelection == 2 && gameMode != 4 && profileRecords[profile][5] == 0) {
                            if (gameMode == 1) {
                                profileRecords[profile][0] = 3;
                                if (addScore()) {
                                    say(6422609, 0);
                                    reloadState(68);
                                    return;
                                }
                                reloadState(52);
                                return;
                            }
                            // Career counter step on a lost match with no lives left: reaching 16
                            // (16 >> 1 = 8) completes the career, otherwise a new career match is
                            // set up with 3 lives.
                            if (++profileRecords[profile][4] >> 1 > 7 && !careerComplete) {
                                clearScene();
                                profileRecords[profile][0] = 4;
                                careerComplete = true;
                                textMode = 1;
                                confirmToClose = true;
                                saveProfile(profile);
                                commitSave();
                                nextState = 66;
                                switchState(2);
                                return;
                            }
                            prepareNextMatch();
                            gameMode = 1;
                            profileRecords[profile][5] = 3;
                            mode = profileRecords[profile][2];
                            loadStage = 1;
                            switchState(2);
                            return;
                        }
                        leavingGame = true;
                        System.out.println("DEFEAT");
                        switchState(78);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, 6684692);
                    stopPlayer();
                    playMusic(3, true, 1);
                    invalidate(true);
                    rackBalls();
                    saveOptions();
                    cue.sprite.removeFromList();
                    resultDismissed = false;
                    // The result stays up for at most 12 seconds; any key shortens it.
                    startTimer(12000L);
                    if (gameMode != 4) {
                        resultBanner().insertIntoList();
                        resultSprite.setAnim(0);
                    }
                    return;
                }
                if (action == 2) {
                    if (menuSelection == 2) {
                        saveProfile(profile);
                        commitSave();
                    }
                    clearScene();
                    clearTimer();
                    return;
                }
                return;
            case 63:
                if (action == 1) {
                    if (suspended) {
                        pushState(75);
                        return;
                    }
                    invalidate(true);
                    // After 2 seconds the rank sprite plays animation 1 once. Its end starts the
                    // match in state 5.
                    if (timeElapsed() && challengeIntroSprite.animIndex != 1) {
                        challengeIntroSprite.setAnim(1);
                        challengeIntroSprite.looping = false;
                    }
                    if (prevActiveMenu && challengeIntroSprite.isLastFrame() && challengeIntroSprite.animIndex == 1) {
                        reloadState(5);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    gameMode = 4;
                    bet = 0;
                    invalidate(true);
                    startTimer(2000L);
                    challengeIntroSprite.setAnim(0);
                    challengeIntroSprite.looping = false;
                    challengeIntroSprite.insertIntoList();
                    return;
                }
                if (action == 2) {
                    challengeIntroSprite.removeFromList();
                    invalidate(true);
                    clearTimer();
                    return;
                }
                return;
            case 64:
                if (action == 1) {
                    if (prevActiveMenu && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        if (gameMode == 0) {
                            // A quick game against opponent 3 returns to the main menu; other
                            // quick games ask whether to play again.
                            if (characterSlots[1] == 3) {
                                pushState(37);
                                return;
                            }
                            promptId = 6553631;
                            pushState(28);
                            return;
                        }
                        switchState(63);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, 6684692);
                    invalidate(true);
                    drawHelpPanel(gfx);
                    return;
                }
                if (action == 2) {
                    suspended = false;
                    invalidate(true);
                    return;
                }
                return;
            case 65:
                cue.update();
                if (action == 1) {
                    int arrived = 0;
                    // The panels slide 24 pixels a frame and stop at 0 or 92. From 0 that is 24,
                    // 48, 72, then 96 clamped to 92: arrival on the fourth frame.
                    if (activeSide == 0) {
                        dividerY += 24;
                        if (dividerY >= 92) {
                            dividerY = 92;
                            arrived = 1;
                        }
                    } else {
                        dividerY -= 24;
                        if (dividerY <= 0) {
                            dividerY = 0;
                            arrived = 1;
                        }
                    }
                    syncPositions();
                    layoutMenus();
                    invalidate(true);
                    if (prevActiveMenu && arrived != 0) {
                        popState();
                        return;
                    }
                    return;
                }
                return;
            case 66:
                if (action == 1) {
                    System.out.println("Scroll");
                    // The lines are actors, drawn after the menu's backdrop, which leaves its own
                    // clip: the frame keeps the full clip for them.
                    refreshHud = true;
                    gfx.setClip(0, 0, 240, 320);
                    drawBackground(gfx);
                    drawCenteredText(gfx, "About", 120, 53, 1);
                    int remaining = scrollItems();
                    if (prevActiveMenu) {
                        // Confirm closes in confirm-to-close mode and back closes otherwise.
                        // Either way the screen also closes once scrollItems returns 0.
                        if (confirmToClose && (keyPressed & ~ignoredKeys & 0x208020) != 0 || remaining == 0) {
                            handleMainMenu();
                            return;
                        }
                        if (!confirmToClose && (keyPressed & ~ignoredKeys & 0x4000) != 0 || remaining == 0) {
                            handleMainMenu();
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    redrawOnResume = true;
                    prepareTextScreen();
                    if (confirmToClose) {
                        setSoftKeys(-1, 6684692);
                    } else {
                        setSoftKeys(6684688, -1);
                    }
                    gfx.setClip(0, 0, 240, 320);
                    drawBackground(gfx);
                    buildItemList();
                    if (scrollMask == null) {
                        scrollMask = new Actor();
                        scrollMask.spriteId = 78;
                        scrollMask.persistent = false;
                        scrollMask.setOrder(0, 2);
                    }
                    scrollMask.insertIntoList();
                    return;
                }
                if (action == 2) {
                    showingAbout = false;
                    // Releases the visibleItems labels and clears the lineCount page lines built for
                    // this text.
                    for (int index = 0; index < visibleItems; index++) {
                        releaseLabel(buttonList[index]);
                    }
                    for (int index = 0; index < lineCount; index++) {
                        pageLines[index] = null;
                    }
                    pageLines = null;
                    pageText = null;
                    if (!confirmToClose) {
                        clearSoftKey(0);
                    }
                    clearSoftKey(1);
                    scrollMask.removeFromList();
                    redrawOnResume = false;
                    return;
                }
                return;
            case 67:
                if (action == 1) {
                    if (prevActiveMenu && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        // A counter of 14 or more shows the bonus screen (73) first. Otherwise
                        // tournament counter >> 1 is unlocked, and a new unlock is announced in
                        // state 64.
                        if (profileRecords[profile][4] >= 14) {
                            reloadState(73);
                            return;
                        }
                        if (unlockTournament(profileRecords[profile][4] >> 1, true)) {
                            // the unlock masks are kept in record 6
                            saveOptions();
                            reloadState(64);
                            return;
                        }
                        switchState(63);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, 6684692);
                    invalidate(true);
                    drawSummary(gfx, profile, gameMode);
                    return;
                }
                if (action == 2) {
                    suspended = false;
                    invalidate(true);
                    return;
                }
                return;
            case 68:
                if (action == 1) {
                    if (prevActiveMenu && ((keyPressed & ~ignoredKeys) != 0 || timeElapsed())) {
                        reloadState(52);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    startTimer(3000L);
                    invalidate(true);
                    setSoftKeys(-1, 6684692);
                    messageIndex = nextMessage();
                    showMessage(messages[messageIndex], messageSides[messageIndex]);
                    drawResourcePanel();
                    return;
                }
                if (action == 2) {
                    clearTimer();
                    releaseAllItems();
                    messageIndex = -1;
                    invalidate(true);
                    return;
                }
                return;
            case 69:
                if (action == 1) {
                    drawHeader();
                    // The arrows hide at the first and last page.
                    if (pageCount > 1) {
                        if (pageIndex == pageCount - 1) {
                            footerBar.removeFromList();
                        }
                        if (pageIndex == 0) {
                            arrowUp.removeFromList();
                        }
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x180140) != 0 && pageIndex < pageCount - 1) {
                            pageIndex++;
                            drawCenteredText(gfx, pageTitle, 120, 15, 0);
                            // Text modes 0, 1 and 2 are drawn centred at x 120; any other mode is
                            // drawn left-aligned at x 8.
                            if (textMode != 2 && textMode != 0 && textMode != 1) {
                                drawText(gfx, pageLines[pageIndex], 8, 40, 0);
                            } else {
                                drawLines(gfx, pageLines[pageIndex], 120, 40, 0);
                            }
                            if (pageCount > 1 && pageIndex == 1) {
                                arrowUp.insertIntoList();
                            }
                        }
                        if ((keyPressed & ~ignoredKeys & 0x60014) != 0 && pageIndex > 0) {
                            pageIndex--;
                            if (pageCount > 1 && pageIndex == pageCount - 2) {
                                footerBar.insertIntoList();
                            }
                        }
                        if (confirmToClose && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            handleMainMenu();
                            return;
                        }
                        if (!confirmToClose && (keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            handleMainMenu();
                            return;
                        }
                    }
                    return;
                }
                if (action == 3) {
                    invalidate(true);
                    drawCenteredText(screenGraphics, pageTitle, 120, 15, 0);
                    if (textMode != 2 && textMode != 0 && textMode != 1) {
                        drawText(screenGraphics, pageLines[pageIndex], 8, 40, 0);
                    } else {
                        drawLines(screenGraphics, pageLines[pageIndex], 120, 40, 0);
                    }
                    return;
                }
                if (action == 0) {
                    prepareTextScreen();
                    invalidate(true);
                    if (confirmToClose) {
                        setSoftKeys(-1, 6684692);
                    } else {
                        setSoftKeys(6684688, -1);
                    }
                    // Each page holds 22 wrapped lines.
                    linesPerPage = 22;
                    // Pages are built only when pageLines is empty. The exit action clears it, so
                    // text kept from an earlier visit is shown again without re-splitting.
                    if (pageLines == null) {
                        // split the wrapped text at '|' and DEL separators into pages of linesPerPage lines
                        String source = wrapText(pageText, 220);
                        // the number of lines ('|' and DEL separate them), not the widest line's width
                        lineCount = countTokens(source);
                        // Page count rounds up: 45 lines at 22 per page gives 45 / 22 = 2 with 1
                        // left over, so 3 pages; 44 lines gives exactly 2.
                        if (lineCount % linesPerPage == 0) {
                            pageCount = lineCount / linesPerPage;
                        } else {
                            pageCount = lineCount / linesPerPage + 1;
                        }
                        // The page array gets 15 slots more than the count above, and pageCount is
                        // enlarged by the same 15. The check after the loop subtracts them again.
                        pageLines = new String[pageCount += 15];
                        int start = 0;
                        int end = -1;
                        int linesOnPage = 0;
                        pageIndex = 0;
                        int lastEnd = 0;
                        String prefix = "";
                        int carried = 0;
                        int carriedLines = 0;
                        int lastBar = 0;
                        for (int line = 0; line < lineCount; line++) {
                            // The next line ends at the next '|' (124) or DEL (127) after the
                            // previous end. When both are found the nearer one wins. When only one
                            // is found the larger of the two indices is that one, since the other
                            // is -1.
                            int bar = source.indexOf(124, end + 1);
                            int separator = source.indexOf(127, end + 1);
                            if (bar != -1 && separator != -1) {
                                end = Math.min(bar, separator);
                            } else {
                                end = Math.max(bar, separator);
                            }
                            linesOnPage++;
                            // With no separator left, the line runs to the end of the text.
                            // linesOnPage is forced to linesPerPage so the final page is written on
                            // this pass.
                            if (end == -1) {
                                end = source.length();
                                linesOnPage = linesPerPage;
                            } else if (end - lastBar == 1 && linesOnPage == 1) {
                                prefix = "";
                                linesOnPage = 0;
                                start++;
                                continue;
                            }
                            // When this line's '|' lies beyond the previous '|' but not right
                            // after it, the line's length (end - lastEnd) is added to carried and
                            // carriedLines grows by one. In every other case both start over at 0.
                            if (lastBar < bar && bar - lastBar != 1) {
                                carried += end - lastEnd;
                                carriedLines++;
                            } else {
                                carried = 0;
                                carriedLines = 0;
                            }
                            lastBar = bar;
                            lastEnd = end;
                            // A full page gives the carried lines back: the loop index steps back
                            // by carriedLines and the cut point by carried characters. Those lines
                            // are read again and open the next page instead of being split from
                            // what precedes them.
                            if (linesOnPage >= linesPerPage) {
                                line -= carriedLines;
                                end -= carried;
                                // An empty range writes no page, and pageIndex only counts pages
                                // actually stored.
                                if (start < end) {
                                    pageLines[pageIndex++] = prefix + source.substring(start, end);
                                    // When a stored page holds a '|', collectTabMarkers of its text
                                    // becomes the prefix put in front of the following pages.
                                    if (pageLines[pageIndex - 1].indexOf(124, 0) != -1) {
                                        prefix = collectTabMarkers(source.substring(start, end));
                                    }
                                }
                                // The next page starts just after the separator that ended this
                                // one.
                                start = end + 1;
                                linesOnPage = 0;
                            }
                        }
                    }
                    // pageCount still includes the 15 spare slots here, so this asks for more than
                    // one page from the count worked out before the split.
                    if (pageCount - 15 > 1) {
                        footerBar.setPosition(120, 285);
                        arrowUp.setPosition(120, 35);
                        arrowUp.setOrder(7, -1);
                        footerBar.setOrder(7, -1);
                        footerBar.insertIntoList();
                    }
                    // From here on pageCount is the number of pages actually written, which is
                    // what the paging keys and arrows use.
                    pageCount = pageIndex;
                    pageIndex = 0;
                    drawCenteredText(gfx, pageTitle, 120, 15, 0);
                    if (textMode != 2 && textMode != 0 && textMode != 1) {
                        drawText(gfx, pageLines[pageIndex], 8, 40, 0);
                    } else {
                        drawLines(gfx, pageLines[pageIndex], 120, 40, 0);
                    }
                    if (timeLabel != null) {
                        timeLabel.removeFromList();
                    }
                    return;
                }
                if (action == 2) {
                    invalidate(true);
                    pageLines = null;
                    pageTitle = null;
                    pageText = null;
                    clearSoftKey(0);
                    arrowUp.removeFromList();
                    footerBar.removeFromList();
                    if (timeLabel != null) {
                        timeLabel.insertIntoList();
                    }
                    return;
                }
                return;
            case 70:
                if (action == 1) {
                    if (prevActiveMenu) {
                        // With no page text the options list opens again. Entry 1 from menus 8 and
                        // 11 goes back to the rule set screen.
                        if (pageText != null) {
                            if (blinkIndex == 1 && (menuSelection == 8 || menuSelection == 11)) {
                                reloadState(36);
                                return;
                            }
                            confirmToClose = false;
                            textMode = 3;
                            pushState(69);
                            return;
                        }
                        reloadState(29);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    pageText = null;
                    if (overlayActive) {
                        spinPanel.removeFromList();
                    }
                    if (menuSelection != 8 && menuSelection != 11) {
                        closeHud();
                        if (targetBallBadges[currentPlayer].isInList()) {
                            targetBallBadges[currentPlayer].removeFromList();
                        }
                    }
                    // Cursor 0 and 2 show fixed pages. Cursor 1 shows the tournament round page in
                    // mode 4 and the rule set page otherwise.
                    switch (blinkIndex) {
                        case 0:
                            pageTitle = getString(6553650);
                            pageText = getString(6553654);
                            closeHud();
                            break;
                        case 1:
                            if (menuSelection != 8 && menuSelection != 11) {
                                closeHud();
                                if (gameMode == 4) {
                                    pageTitle = getString(6553676 + challengeIndex);
                                    pageText = getString(6553692 + challengeIndex);
                                    break;
                                }
                                pageTitle = getString(6619136 + (selectedRuleSet << 1));
                                pageText = getString(6619136 + (selectedRuleSet << 1) + 1);
                                break;
                            }
                            pageTitle = getString(6619136 + (selectedRuleSet << 1));
                            pageText = getString(6619136 + (selectedRuleSet << 1) + 1);
                            break;
                        case 2:
                            closeHud();
                            pageTitle = getString(6553723);
                            pageText = getString(6553724);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (action == 2) {
                    if (!inMenu) {
                        restoreHud();
                    }
                    if (menuSelection != 8) {
                        // When leaving during a paused or overlaid phase, the arrow stays hidden
                        // and the cue stays frozen while aiming is paused.
                        if (gameType == 3 || tablePaused || replayAnimPaused || powerPaused || strikePaused || powerPaused || simPaused || overlayActive || placePaused || aimPaused) {
                            bottomButton.removeFromList();
                            if (aimPaused) {
                                cue.sprite.persistent = true;
                            }
                        }
                        if (powerMeters[currentPlayer].isInList()) {
                            powerMeters[currentPlayer].removeFromList();
                        }
                        if (simPaused || placePaused || replayAnimPaused) {
                            cue.sprite.removeFromList();
                        }
                        if (isCountChallenge() && gameMode == 4) {
                            targetBallBadges[currentPlayer].insertIntoList();
                        }
                    }
                    if (overlayActive) {
                        spinPanel.insertIntoList();
                    }
                    pageText = null;
                    return;
                }
                return;
            case 72:
                if (action == 1) {
                    if (suspended) {
                        skipInterrupt = true;
                        pushState(75);
                        return;
                    }
                    updateScene();
                    if (prevActiveMenu) {
                        if (!messagesEmpty()) {
                            pushState(40);
                            return;
                        }
                        if (tossChoice == -1) {
                            promptId = 6553648;
                            pushState(28);
                            return;
                        }
                        // The toss sound plays once, on the first frame after the choice while
                        // tossTime is still 4000.
                        if (tossChoice != -1 && tossTime == 4000) {
                            playSound(15, true, 1);
                            vibrate(200);
                        }
                        // The toss lasts up to 4000 ms or until the coin animation ends. Then
                        // random(2) picks the side: a match with tossChoice lets player 0 start,
                        // otherwise player 1.
                        if (tossTime > 0) {
                            if (softKeyIds[0] != -1 || softKeyIds[1] != -1) {
                                clearSoftKey(0);
                                clearSoftKey(1);
                            }
                            tossTime -= frameDelta;
                            if (coinSprite.isLastFrame() || tossTime <= 0) {
                                tossTime = 0;
                                int side = randomInt(2);
                                if (side == tossChoice) {
                                    currentPlayer = 0;
                                } else {
                                    currentPlayer = 1;
                                }
                                coinSprite.setLooping(false);
                                // Side 0 sets coin animation 3 and side 1 animation 1. The
                                // follow-up adds 1, so animation 2 belongs to side 1 and picks
                                // text 6684700.
                                coinSprite.setAnim(side == 0 ? 3 : 1);
                                startTimer(3000L);
                            }
                        } else if (coinSprite.isLastFrame() && !tossShown) {
                            if (softKeyIds[0] != -1 || softKeyIds[1] != 6684689) {
                                setSoftKeys(-1, 6684689);
                            }
                            tossShown = true;
                            coinSprite.setLooping(false);
                            coinSprite.setAnim(coinSprite.animIndex + 1);
                            drawText(gfx, getString(coinSprite.animIndex == 2 ? 6684700 : 6684701), 120, 187, 0);
                        } else if (timeElapsed() || (keyPressed & ~ignoredKeys) != 0) {
                            coinSprite.removeFromList();
                            clearTimer();
                            matchResult = 1;
                            pushState(6);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    coinSprite.setLooping(false);
                    coinSprite.setAnim(0);
                    tossTime = 4000;
                    tossShown = false;
                    tossChoice = -1;
                    bottomButton.removeFromList();
                    powerMeters[otherPlayer].removeFromList();
                    gameType = 3;
                    breakSelected = false;
                    rackBalls();
                    breakDone = false;
                    isBreak = true;
                    setPortraitAnims(0, 0);
                    invalidate(true);
                    setSoftKeys(-1, 6684693);
                    if (aiLevels[1] != -1) {
                        say(5701632 + opponentOffsets[characterSlots[1]], 1);
                    }
                    return;
                }
                if (action == 2) {
                    coinSprite.removeFromList();
                    cue.sprite.removeFromList();
                    bottomButton.removeFromList();
                    breakDone = true;
                    gameType = 4;
                    mode = 1;
                    if (menuSelection == 3) {
                        gameMode = aiLevels[1] != -1 ? 3 : 2;
                    } else {
                        gameMode = 1;
                    }
                    return;
                }
                return;
            case 73:
                if (action == 1) {
                    if (prevActiveMenu && ((keyPressed & ~ignoredKeys & 0x208020) != 0 || timeElapsed())) {
                        if (unlockTournament(profileRecords[profile][4] >> 1, true)) {
                            // the unlock masks are kept in record 6
                            saveOptions();
                            reloadState(64);
                            return;
                        }
                        switchState(63);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, 6684692);
                    startTimer(10000L);
                    invalidate(true);
                    // Entering adds 5000 to the balance and saves the profile.
                    profileRecords[profile][3] += 5000;
                    drawBonusLine(gfx);
                    saveProfile(profile);
                    return;
                }
                if (action == 2) {
                    invalidate(true);
                    clearTimer();
                    return;
                }
                return;
            case 74:
                if (action == 1) {
                    // The label toggles every 8 frames: shown while bit 8 of collisionTypeB is clear.
                    if ((blinkCounter & 7) == 0) {
                        if ((blinkCounter & 8) == 0) {
                            buttonList[0].insertIntoList();
                        } else {
                            buttonList[0].removeFromList();
                        }
                    }
                    updateScene();
                    updateIntro();
                    if (prevActiveMenu && (keyPressed & ~ignoredKeys & 0x200020) != 0) {
                        reloadState(37);
                        return;
                    }
                    return;
                }
                if (action == 3) {
                    drawImageAt(185, 0, 0);
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, -1);
                    menuVisible = false;
                    refreshHud = true;
                    updateScene();
                    buttonList[0] = allocItem(getString(6684672));
                    buttonList[0].set(39, 120, 240, -99, -99, 1, -99, -99, false);
                    loadCredits();
                    scrollCredits(0);
                    if (cheatMenu) {
                        cheatIcon.insertIntoList();
                    }
                    return;
                }
                if (action == 2) {
                    endIntro();
                    refreshHud = true;
                    updateScene();
                    buttonList[0].removeFromList();
                    releaseLabel(buttonList[0]);
                    return;
                }
                return;
            case 75:
                if (action == 1) {
                    if (prevActiveMenu) {
                        // A skipped interrupt pops on the next update and its exit only clears the
                        // flags; the overlay and label are never shown.
                        if (skipInterrupt) {
                            popState();
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    if (skipInterrupt) {
                        return;
                    }
                    saveRowIds();
                    setSoftKeys(-1, 6684692);
                    if (interruptLabel == null) {
                        interruptLabel = allocItem(getString(6488065));
                        interruptLabel.set(39, 120, 160, -99, -99, 1, 8, 2, false);
                        interruptLabel.insertIntoList();
                    }
                    interruptOverlay.insertIntoList();
                    return;
                }
                if (action == 2) {
                    if (skipInterrupt) {
                        skipInterrupt = false;
                        suspended = false;
                        return;
                    }
                    interruptOverlay.removeFromList();
                    suspended = false;
                    restoreSoftKeys();
                    if (interruptLabel != null) {
                        releaseLabel(interruptLabel);
                    }
                    interruptLabel = null;
                    // Redraw on resume, except when returning to the text screen 66.
                    if (redrawOnResume && stateStack[stackTop - 1] != 66) {
                        invalidate(true);
                    }
                    return;
                }
                return;
            case 77:
                if (action == 1) {
                    drawInfoScreen();
                    if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        returnToMenu = false;
                        reloadState(78);
                        return;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                        // Back returns to the main menu, or ends through state 41 when leaving the
                        // game.
                        if (!leavingGame) {
                            reloadState(37);
                        } else {
                            switchState(41);
                        }
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    clearScene();
                    markUsed(185);
                    markUsed(97);
                    loadResources(-1);
                    setBackgroundMode(3);
                    setFont(1);
                    upsellText = null;
                    upsellText = "Midnight Pool";
                    // The title and text 6356998 are joined with '|'.
                    upsellText = upsellText + "|" + getString(6356998);
                    if (timeLabel != null) {
                        releaseLabel(timeLabel);
                    }
                    return;
                }
                return;
            case 78:
                if (action == 1) {
                    // The URL comes from the MIDlet property MIDLET-FULLVERSION-URL. Any exception
                    // from the request or from destroying the MIDlet is ignored, and the state
                    // still moves on to the main menu or to state 41.
                    String url = ((MIDlet) GloftMD3D.instance).getAppProperty("MIDLET-FULLVERSION-URL");
                    try {
                        ((MIDlet) GloftMD3D.instance).platformRequest(url);
                        ((MIDlet) GloftMD3D.instance).notifyDestroyed();
                    } catch (Exception ignored) {}
                    if (returnToMenu) {
                        reloadState(37);
                    } else {
                        switchState(41);
                    }
                    return;
                }
                return;
            case 79:
                if (action == 1) {
                    drawPromptScreen();
                    if (inMainMenu) {
                        menuSelection = blinkIndex;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        returnToMenu = false;
                        reloadState(78);
                        return;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                        // Back returns to the state that opened this page (26 or 37).
                        reloadState(returnState);
                    }
                    return;
                }
                if (action == 0) {
                    clearScene();
                    markUsed(185);
                    markUsed(97);
                    loadResources(-1);
                    setBackgroundMode(3);
                    setFont(1);
                    upsellText = null;
                    upsellText = "Midnight Pool";
                    if (timeLabel != null) {
                        timeLabel.removeFromList();
                    }
                    return;
                }
                if (action == 2) {
                    if (timeLabel != null) {
                        timeLabel.insertIntoList();
                    }
                    // Tells the main menu to wait 800 ms when it next opens.
                    delayMenuEntry = true;
                    return;
                }
                return;
            case 103:
                if (action == 1) {
                    InGamePromo.paint(gfx);
                    if (prevActiveMenu) {
                        int key = 0;
                        // Key masks map one to one onto the codes passed to the promo. The first
                        // match wins, and 0 means no key.
                        int[] masks = {131076, 1048832, 262160, 524352, 2129952, 16384};
                        int[] codes = {21, 32, 23, 24, 25, 26};
                        for (int index = 0; index < 6; index++) {
                            if ((keyPressed & ~ignoredKeys & masks[index]) != 0) {
                                key = codes[index];
                                break;
                            }
                        }
                        if (InGamePromo.update(key)) {
                            switchState(37);
                        }
                        ((MIDlet) GloftMD3D.instance).getAppProperty("MIDLET-FULLVERSION-URL");
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, -1);
                    System.out.println("ENTERING IGP");
                    if (InGamePromo.isAvailable()) {
                        InGamePromo.enter("Loading...", 0);
                    } else {
                        System.out.println("IGP NOT AVAILABLE");
                    }
                    cheatUnlocked = true;
                    // The badge stops showing after the first visit.
                    cheatAllowed = false;
                    commitSave();
                    igpCounter = 0;
                    return;
                }
                if (action == 2) {
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Canvas holding the 3D scene, camera choice and a screen stack whose top is
     * stateStack[stackTop].
     */


    private void popState() {
        // The outgoing screen gets state 2 while its id is still on the stack. Entering screens
        // get state 0.
        runState(stateStack[stackTop], 2, false);
        stateStack[stackTop--] = -1;
    }
    
    private void switchState(int state) {
        // Every pushed screen leaves first, top down, before the base is swapped.
        while (stackTop > 0) {
            popState();
        }
        runState(stateStack[0], 2, false);
        stateStack[0] = state;
        runState(state, 0, false);
    }
    
    private void pushState(int state) {
        stackTop++;
        stateStack[stackTop] = state;
        runState(state, 0, false);
    }
    
    private void reloadState(int state) {
        runState(stateStack[stackTop], 2, false);
        stateStack[stackTop] = state;
        runState(state, 0, false);
    }
    
    private void setState(int state) {
        // refereeTop must be in 0..7.
        refereeStates[refereeTop] = state;
        runRefereeState(state, 0, false);
    }
    
    private void openSlotMenu() {
        matchResult = 1;
        pushState(6);
    }

    private static void vibrate(int duration) {
        // Vibration is gated by musicEnabled.
        if (musicEnabled) {
            System.out.println("Vibrar" + duration);
            Display.getDisplay(GloftMD3D.instance).vibrate(duration);
        }
    }

    public static void unloadWorld() {
        if (levelWorld != null) {
            for (int i = 0; i < cameras.length; i++) {
                levelWorld.removeChild(cameras[i]);
            }
            levelWorld.removeChild(SceneHelper.sceneNode);
            levelWorld = null;
            System.gc();
        }
    }

    public static void setBackgroundMode(int venue) {
        try {
            unloadWorld();
            levelWorld = loadWorld(venueSceneFiles[venue]);
            // Flag 32 gives every level mesh the single shared compositeMode, so drawIntro can
            // switch depth testing for the whole level by changing that one object.
            applyFlags(levelWorld, 32);
            for (int j = 0; j < nodeIds[venue].length; j++) {
                Node node = (Node) levelWorld.find(nodeIds[venue][j]);
                if (node != null) {
                    // Layer -1 makes these nodes draw before layer-0 geometry.
                    applyFlags(node, 128);
                }
            }

            // Matches on exact class, so a subclass of Camera is not found. Children are checked
            // before any subgroup is searched.
            introAnimation = (Camera) findChild(levelWorld, cameraClass == null ? (cameraClass = loadClass("javax.microedition.m3g.Camera")) : cameraClass);
            for (int j = 0; j < cameras.length; j++) {
                if (cameras[j] != null) {
                    levelWorld.addChild(cameras[j]);
                }
            }
            levelWorld.addChild(SceneHelper.sceneNode);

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
        if (viewChanged) {
            return;
        }
        graphics3D = Graphics3D.getInstance();
        clearBackground = new Background();
        clearBackground.setColorClearEnable(true);
        background = new Background();
        // Leaves the color buffer alone so the 2D sprite painted before bindTarget in drawIntro
        // stays under the 3D scene.
        background.setColorClearEnable(false);
        compositeMode = new CompositingMode();
        // 68 is REPLACE. Fragments with alpha below 0.5 are still dropped by the threshold. Depth
        // flags set here are overwritten every frame in drawIntro.
        compositeMode.setBlending(68);
        compositeMode.setAlphaThreshold(0.5F);
        compositeMode.setDepthWriteEnable(false);
        compositeMode.setDepthTestEnable(false);
        compositeMode.setAlphaWriteEnable(false);
        try {
            tableWorld = loadWorld("/table_hires.m3g");
            applyFlags(tableWorld, 3);
            tableMesh = (Mesh) tableWorld.find(27);
            applyFlags(tableMesh, 32);
            cueMesh = (Mesh) ((Object3D) loadWorld("/cue.m3g")).find(19);
            cueMesh.getAppearance(0).getCompositingMode().setColorWriteEnable(true);
            applyFlags((Node) cueMesh, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        cueTransform = new Transform();
        cameraTransform = new Transform();
        worldTransform = new Transform();

       
        vectorA = new float[4];
        vectorB = new float[3];

        cameras = new Camera[7];
        for (int i = 0; i < cameras.length; i++) {
            cameras[i] = new Camera();
        }
        sceneHelper = new SceneHelper();
        initSprites();
        int[] imageIds = {20, 21, 22, 19};
        for (int i = 0; i < imageIds.length; i++) {
            markUsed(imageIds[i]);
        }

        // Must run after cueMesh is loaded, since loadModels borrows its appearance.
        loadResources(-1);
        loadModels();

        // Set only at the end, so an interrupted init runs again from the start.
        viewChanged = true;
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
                    world.addChild((Node) objects[i]);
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
                    compositingMode = (CompositingMode) compositingMode.duplicate();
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
        return 670.0057F + ((int) (5.168192F * ballsByNumber[i].posX) >> 14);
    }

    public static float unitZ(int i) {
        return -398.4933F + ((int) (5.31806F * ballsByNumber[i].posY) >> 14);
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
        return angleOf(aimDirection[1], aimDirection[0]) * 360.0F / 256.0F;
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
        if (stateStack[stackTop] == 8) {
            float x1 = toX(skipIntro ? -3080192 : -262144);
            float z1 = toZ(0x4C000);
            float x2 = toX(-3964928);
            float z2 = toZ(2113536);
            // Moves pulseTargetColor bits 16-23 up to bits 23-30 and keeps the low 24 bits white, so the
            // top byte comes only from pulseTargetColor bits 17-23 and never exceeds 0x7F. For example,
            // 0xFF0000 gives 0x7FFFFFFF.
            particleColor = 0xFFFFFF | (pulseTargetColor & 0xFF0000) << 7;
            drawQuad(x1, cameraBaseY + 5, z1, x2, cameraBaseY + 5, z2, particleColor);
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
            cueTransform.postTranslate(0.0F, -(toOffset(cueTipOffset[1]) / 3), -(toOffset(cueTipOffset[0]) / 3));
            if (cueRaised) {
                cueTransform.postRotate(45.0F, 0.0F, 0.0F, 1.0F);
            }
            cueTransform.postTranslate(sideOffset + toOffset(cueDistance), 0.0F, 0.0F);
            cueMesh.setAlphaFactor(refreshPending ? 0.6F : 1);
            // 64 is ALPHA. The 0.6 alpha factor only shows under ALPHA blending; REPLACE ignores
            // it.
            cueMesh.getAppearance(0).getCompositingMode().setBlending(refreshPending ? 64 : 68);
            graphics3D.render(cueMesh, cueTransform);
        }
        if (bottomButton.isInList() && aimGuideOn) {
            float x1 = toX(ballsByNumber[0].posX);
            float z1 = toZ(ballsByNumber[0].posY);
            float x2 = toX(-ghostX);
            float z2 = toZ(ghostY);
            // The first row excludes the bit that the brighter second row sets, so shiftBits picks
            // which part is highlighted.
            int mask = 2 << shiftBits;
            clearParticles();
            addParticleRow(x1, floorY, z1, x2, floorY, z2, 7, 20, 16777215, 192, 0xFE & ~mask);
            if (hitPredicted) {
                float x3 = toX(-aimX);
                float z3 = toZ(aimY);
                addParticleRow(x2, floorY, z2, x3, floorY, z3, 3, 20, 16777215, 192, 254);
                flushParticles();
                if (predictedUnit != null) {
                    int colorIndex = predictedUnit.number;
                    if (mode == 1 && colorIndex != 8) {
                        // In mode 1, numbers below 8 use palette entry 1 and numbers above 8 use
                        // entry 3. For example, 5 gives 1 and 12 gives 3.
                        colorIndex = colorIndex < 8 ? 1 : 3;
                    }
                    float x4 = toX(-objectBallAimX);
                    float z4 = toZ(objectBallAimY);
                    clearParticles();
                    addParticleRow(x2, floorY, z2, x4, floorY, z4, 4, 20, ballColors[colorIndex], 192, 254);
                    flushParticles();
                }
                clearParticles();
                addSprite(x2, floorY, z2, 50, 16777215, 255, true);
                addParticleRow(x1, floorY, z1, x2, floorY, z2, 7, 30, 16777215, 255, mask);
                flushParticles();
            } else {
                flushParticles();
            }

        }

    }

    public void drawIntro(Graphics graphics) {
        updateViewport();
        graphics.setColor(0);
        // Clears only the top 100 pixels.
        graphics.fillRect(0, 0, getWidth(), 100);
        int screen = stateStack[stackTop];
        int introFlag = 0;
        int cameraZPos;
        int pauseActive;
        int depthOn;
        if (cue.sprite.isInList() && screen != 21) {
            introFlag = 1;
        }
        Camera cameraObj;
        if (aimDirty) {
            cue.sprite.updatePrediction(graphics);
        }
        if (celebration == null || !celebration.isInList()) {
            pauseActive = 0;
        } else {
            pauseActive = 1;
        }
        graphics3D.bindTarget(graphics, true, 0);
        graphics3D.clear(background);
        // The order of these branches is the camera priority. Only the first matching case
        // applies.
        if (stateStack[0] == 60) {
            cameraTransform.setIdentity();
            // The loaded camera's own transform is replaced by identity.
            cameraObj = introAnimation;
        } else if (pauseActive != 0) {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(0.0F, 1000.0F, -1000.0F);
            cameraTransform.postRotate(cueAngle, 0.0F, 1.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, 0.0F, -1800.0F);
            cameraTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(-15, 1.0F, 0.0F, 0.0F);
            cameraObj = cameras[6];
        } else if (refreshPending) {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(unitX(0), drawDistance, unitZ(0));
            cameraTransform.postRotate(cameraAngle() + 180, 0.0F, 1.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, 0.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, menuY, menuZ + sideOffset * 2);
            cameraTransform.postRotate(-5, 1.0F, 0.0F, 0.0F);
            cameraObj = cameras[3];
        } else if (viewHeld) {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(0.0F, 3000.0F, 0.0F);
            cameraTransform.postRotate(-90, 1.0F, 0.0F, 0.0F);
            cameraTransform.postRotate(-90.0F, 0.0F, 0.0F, 1.0F);
            cameraObj = cameras[5];
        } else if (introFlag != 0 && aiLevels[currentPlayer] == -1) {
            float delta;
            float correction;
            // While restoreOnShow is set, the heading stays frozen.
            if (!restoreOnShow) {
                // Ease the heading halfway towards the aim angle, taking the short way round.
                delta = cameraAngle() - lastHeading;
                // Example: lastHeading 350 with aim 10 gives delta -340, so the heading becomes
                // -10; correction 20 then moves it to 0.
                if (delta >= 180) {
                    lastHeading = lastHeading + 360;
                } else if (delta <= -180) {
                    lastHeading = lastHeading - 360;
                }
                correction = cameraAngle() - lastHeading;
                lastHeading = lastHeading + correction / 2;
            }
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(unitX(0), cueHeight, unitZ(0));
            cameraTransform.postRotate(lastHeading + 180.0F, 0.0F, 1.0F, 0.0F);
            // Pitch grows with zoom: cameraZoom 600 gives -40 degrees.
            cameraTransform.postRotate(-30 - 10 * cameraZoom / 600, 1.0F, 0.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, 100, 600 + sideOffset * 2 + cameraZoom);
            cameraObj = cameras[2];
        } else if (focusUnit != null && Math.abs(cursorX) <= 20) {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(toX(focusUnit.posX), cameraBaseY + 50, toZ(focusUnit.posY));
            cameraTransform.postRotate(focusUnit.angle, 0.0F, 1.0F, 0.0F);
            cameraTransform.postTranslate(0.0F, 100, 200);
            cameraTransform.postRotate(-25, 1.0F, 0.0F, 0.0F);
            cameraObj = cameras[0];
        } else {
            cameraTransform.setIdentity();
            cameraTransform.postTranslate(-1600, 1900, 0);
            cameraTransform.postRotate(-90, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(menuTilt, 1, 0.0F, 0.0F);
            cameraObj = cameras[4];
        }
        cameraObj.setTransform(cameraTransform);
        cameraObj.getCompositeTransform(viewTransform);
        graphics3D.setCamera(cameraObj, viewTransform);
        depthOn = cameraObj == introAnimation || cameraObj == cameras[6] ? 1 : 0;
        // Must be set before rendering levelWorld, because the level meshes and the table surface
        // share this mode. Only the level's own camera and the pause view get depth.
        compositeMode.setDepthTestEnable(depthOn != 0);
        compositeMode.setDepthWriteEnable(depthOn != 0);
        graphics3D.render(levelWorld, null);
        if (pauseActive != 0 && effectWorld != null) {
            switch (celebration.animIndex) {
                case 72:
                    effectWorld.animate(3000 - celebrationTime);
                    break;
                default:
                    effectWorld.animate(6200 - celebrationTime);
                    break;
            }
            worldTransform.setIdentity();
            worldTransform.postTranslate(0.0F, 0.0F, -1000);
            graphics3D.render(effectWorld, worldTransform);
        } else {
            renderFrame(cameraObj, introFlag != 0);
        }
        graphics3D.releaseTarget();
        if (stateStack[stackTop] == 8) {
            screenPos[0] = toX(ballsByNumber[0].posX);
            screenPos[1] = floorY;
            screenPos[2] = toZ(ballsByNumber[0].posY);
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
            cueTransform.postTranslate(-25, -(toOffset(cueTipOffset[1]) / 3), -(toOffset(cueTipOffset[0]) / 3));
            cueTransform.transform(screenPos);
            projectPoint(screenPos, cameraObj, viewTransform);
            graphics.setColor(255);
            graphics.fillArc((int) screenPos[0] - 3, (int) screenPos[1] - 3, 7, 7, 0, 360);
        }
    }

    /**
     * Canvas that runs the frame loop on its own thread, paints the current state from stateStack, and
     * draws billboard sprites and flat quads through M3G.
     */


    public void renderPreview(Graphics graphics) {
        initScene();
        graphics3D.bindTarget(graphics, true, 0);
        graphics3D.clear(background);
        graphics3D.setCamera(cameras[6], null);
        worldTransform.setIdentity();
        worldTransform.postTranslate(skyOffset[0], skyOffset[1], skyOffset[2]);
        if (effectWorld != null) {
            // The class is looked up once and cached in nodeClass, which loadWorld also fills
            // with Node. The cast fails if findChild returns a node of another type.
            Mesh mesh = (SkinnedMesh) findChild(effectWorld, nodeClass == null ? (nodeClass = loadClass("javax.microedition.m3g.SkinnedMesh")) : nodeClass);
            // The default color and texture are changed only for this render. They are restored
            // after it, so other users of the shared mesh keep the textured look.
            mesh.getVertexBuffer().setDefaultColor(previewTextured ? -1 : -16777216);
            Texture2D texture = mesh.getAppearance(0).getTexture(0);
            mesh.getAppearance(0).setTexture(0, previewTextured ? texture : null);
            graphics3D.render(effectWorld, worldTransform);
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
            texCoords.set(i * quadTexCoords.length / 2, quadTexCoords.length / 2, quadTexCoords);
        }
        spriteVertexBuffer = new VertexBuffer();
        // flushParticles overwrites this default color before every render.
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
        // flushParticles.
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

    public static void addParticleRow(float x1, float y1, float z1, float x2, float y2, float z2, int steps, int size, int color, int alpha,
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

    public static void clearParticles() {
        spriteCount = 0;
    }

    public static void flushParticles() {
        int index = 0;
        Transformable node = SceneHelper.sceneNode;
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

    public GameResources() {
        random = new Random();
        setFullScreenMode(true);
        InGamePromo.setupDisplay(GloftMD3D.instance, this, 240, 320);
        Display.getDisplay(GloftMD3D.instance).setCurrent(this);
        // The thread starts last, after the canvas is set current.
        new Thread(this).start();
    }

    /** Start-up before the splash: resource tables, the load lists and the 3D set-up. */
    public void loadGame() {
        initTables();
        initResourceTables();
        initScene();
    }

    public void onStart() {
        if (GloftMD3D.paused) {
            Display.getDisplay(GloftMD3D.instance).setCurrent(this);
        }
        // Loading and the first state run only once. Later calls only resume and repaint.
        if (!started) {
            started = true;
            loadGame();
            stackTop = 0;
            stateStack[0] = 0;
            runState(0, 0, false);
        }
        GloftMD3D.paused = false;
        canResume = true;
        repaint();
    }

    public void run() {
        // The loop ends when running is cleared or the midlet is gone. Only with a midlet left is
        // destroyApp called.
        while (exitRequested && GloftMD3D.instance != null) {
            if (!GloftMD3D.paused) {
                repaint();
                serviceRepaints();
                updateTimer();
            }
            Thread.yield();
        }
        if (GloftMD3D.instance != null) {
            GloftMD3D.instance.destroyApp(true);
        }
    }

    public boolean isOverlayState() {
        // Only the top of the state stack is checked.
        switch (stateStack[stackTop]) {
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
                switch (stateStack[stackTop]) {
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
        // currentSound is -1 when nothing is playing. Otherwise it indexes timerDurations.
        if (currentSound != -1 && System.currentTimeMillis() - timerStart > timerDurations[currentSound]) {
            currentSound = -1;
        }
        // The looping sound is kept only while the top state is 37 or 74. Any other state cancels
        // it.
        if (stateStack[stackTop] != 37 && stateStack[stackTop] != 74) {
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
            gfx = g;
            // The first paint after a resume only marks actors dirty and returns, so nothing is
            // drawn in that frame.
            if (GloftMD3D.resumed) {
                if (stateStack[stackTop] == 26 || stateStack[stackTop] == 28 || listType == 7) {
                    cursorSprite.drawn = true;
                    for (int i = 0; i < 9; i++) {
                        buttonList[i].drawn = true;
                    }
                    cueSprite.drawn = true;
                    if (stateStack[stackTop] == 28) {
                        for (int i = 0; i < messageIdAlt; i++) {
                            choiceLabels[i].drawn = true;
                        }
                        if (promptId == 6553632 || promptId == 6553633) {
                            blinkIndex = 1;
                            cueSprite.y = choiceLabels[blinkIndex].y + 1;
                        }
                    }
                }
                if (stateStack[stackTop] == 1) {
                    cueSprite.drawn = true;
                    reloadState(1);
                }
                GloftMD3D.resumed = false;
                Thread.yield();
                return;
            }
            painting = true;
            waitFrame();
            updateKeys(true);
            runState(stateStack[stackTop], 1, true);
            // This is true only in the frame where bit 0x80 goes from released to pressed, so
            // holding the key toggles once.
            if ((keysPressed & ~ignoredKeys & 0x80) != 0 && hasBonus) {
                viewChanged = !viewChanged;
            }
            // Order sets layering: the background first, then the two actor passes, then cursors,
            // hints and the cheat box on top.
            if (isBackgroundState()) {
                g.setClip(0, 0, getWidth(), getHeight());
                drawIntro(g);
            }
            runState(stateStack[stackTop], 3, false);
            bonusTriggered = true;
            Actor.updateLists(null, true);
            Actor.updateLists(screenGraphics, true);
            // suspended keeps the full-screen clip every frame. refreshHud gives it for this
            // frame only and is cleared below.
            if (suspended || refreshHud) {
                g.setClip(0, 0, 240, 320);
            }
            if (!suspended) {
                refreshHud = false;
            }
            Actor.updateLists(null, false);
            Actor.updateLists(g, false);
            if (stateStack[stackTop] == 2) {
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.setFont(Font.getFont(0, 0, 0));
                try {
                    g.drawString(getString(6488064), 120, 276, 17);
                } catch (Exception e) {}
            }
            if (stateStack[stackTop] == 37 && !cheatUnlocked && cheatAllowed && blinkImage != null && InGamePromo.isAvailable()) {
                // The counter runs through 0 to 19. The hint shows on 0 to 10 and is hidden on 11
                // to 19.
                igpCounter = (igpCounter + 1) % 20;
                if (igpCounter <= 10 && buttonList[6] != null && buttonList[6].y > 150 - blinkImage.getHeight()) {
                    g.setClip(0, 150, 240, 75);
                    int x;
                    int y;
                    if (countLines(getString(6553612)) < 95) {
                        x = 185;
                        y = buttonList[6].y;
                    } else {
                        x = 100;
                        y = buttonList[6].y + 5;
                    }
                    g.drawImage(blinkImage, x, y, 0);
                }
            }
            int cursorX = 185;
            if (stateStack[stackTop] == 37) {
                for (int i = 0; i < 4; i++) {
                    if (buttonList[2 + i] != null) {
                        // the locks show only beside the entries in the carousel's window
                        g.setClip(0, 150, 240, 75);
                        int cursorY = buttonList[2 + i].y - 5;
                        g.drawImage(cursorImage, cursorX, cursorY, 0);
                    }
                }
            }
            if (stateStack[stackTop] == 26) {
                if (buttonList[4].y > 150 - cursorImage.getHeight()) {}
                g.setClip(0, 150, 240, 75);
                int cursorY = buttonList[4].y - 5;
                g.drawImage(cursorImage, cursorX, cursorY, 0);
            }
            if (stateStack[stackTop] == 38 && listType == 7) {
                for (int i = 1; i < 3; i++) {
                    if (buttonList[i].y > 150 - cursorImage.getHeight()) {}
                    g.setClip(0, 100, 240, 75);
                    int x = 222;
                    int y = buttonList[i].y - 5;
                    g.drawImage(cursorImage, x, y, 0);
                }
            }
            if (cheatMenuOpen) {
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
                currentState = initialState;
                ignoredKeys = 0;
                frameTicks = 0;
                frameTick = 0;
                // XOR with itself sets the bits to zero.
                keysPressed ^= keysPressed;
                deferredRelease = 0;
            }
            if (targetBallBadges != null && targetBallBadges[0] != null && targetBallBadges[0].isInList()) {
                // The x is moved right by half the label width from posX.
                drawCenteredText(g, playerNames[0], targetBallBadges[0].x + (textWidth(playerNames[0]) >> 1), targetBallBadges[0].y, 0);
            }
        }
    }

    public void waitFrame() {
        blinkCounter++;
        previousFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        // frameTime is set when the class loads, so the first delta counts from then; a long one
        // is zeroed below.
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
        // in a match (4) or the lag (3) the game pauses itself on return
        if (hasBonus || gameType == 4 || gameType == 3) {
            suspended = true;
            refreshHud = true;
        }
        firstPause = true;
        if (stateStack[stackTop] == 26) {
            blinkIndex = 1;
        }
        wasHidden = true;
        stopPlayer();
        stopPlayer();
        // Key state is cleared so no key stays held across the suspend.
        currentState = initialState;
        ignoredKeys = 0;
        frameTicks = 0;
        frameTick = 0;
        keysPressed ^= keysPressed;
        canResume = true;
    }

    public void showNotify() {
        if (canResume) {
            if (wasHidden) {
                if (stateStack[stackTop] != 0 && stateStack[stackTop] != 1) {
                    invalidate(true);
                }
                bonusTriggered = true;
                wasHidden = false;
            }
            GloftMD3D.resumed = true;
            GloftMD3D.paused = false;
            pendingMenuRedraws = 2;
            currentState = initialState;
            ignoredKeys = 0;
            frameTicks = 0;
            frameTick = 0;
            keysPressed ^= keysPressed;
            // shift the timer by the time spent hidden
            if (pauseDuration != 0L) {
                // Moves the start forward by the time since the last frame. For example,
                // timerStart 1000, frameTime 5000 and now 8000 give 4000, so the 3000 ms away are
                // not counted.
                pauseDuration = pauseDuration - frameTime + System.currentTimeMillis();
            }
        }
        // Messages are compared by their numeric id.
        if (stateStack[stackTop] == 28 && promptId == 6553629) {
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

    /** The menu sprite that leaving state 37 drops is made again, as load step 17 first made it. */
    public static void buildMainMenu() {
        setupScreen(17);
    }

    public static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void finishSplash() {
    }

    public static void initSoundPrompt() {
    }

    public static void loadCredits() {
        markUsed(185);
        loadResources(-1);
    }

    public static void prepareSoundMenu() {
        cueSprite.drawn = true;
        buttonList[0].drawn = true;
        buttonList[1].drawn = true;
        buttonList[2].drawn = true;
    }

    public static void releaseSplash() {
        splashData = null;
        splashData2 = null;
    }

    public static void resetCamera() {
        cameraZoom = 0.0F;
    }

    public static void resumeAudio() {
        if (currentSound != -1) {
            playSound(currentSound, true, 1);
        }
    }

    public static void resumeTimer() {
        lastTickMs = System.currentTimeMillis();
    }

    public static int creditsOffset;

    public static void scrollCredits(int offset) {
        creditsOffset = offset;
    }

    public static void showVictory() {
        resultBanner().insertIntoList();
        resultSprite.setAnim(1);
        // shown for up to 12 seconds, as the defeat in state 61; any key shortens it
        startTimer(12000L);
    }

    /** The match result banner of states 7 and 61 (animation 1 victory, 0 defeat), made on first use. */
    public static Actor resultBanner() {
        if (resultSprite == null) {
            resultSprite = new Actor(107, 117);
            resultSprite.setPosition(120, 120);
            resultSprite.setOrder(-1, 1);
        }
        return resultSprite;
    }

    public void updateScene() {
        if (refreshHud) {
            refreshHud = false;
            invalidate(true);
        }
    }

    public static void beginLoading() {
        loadPhase = 0;
        loadItem = 0;
        loadProgress = 0;
    }

    public void enterFreeLook() {
        spinPanel.insertIntoList();
        overlayActive = true;
        freeLook = true;
        cue.sprite.persistent = true;
        bottomButton.persistent = true;
        cueBall.sprite.persistent = true;
    }

    public static void initBalls(boolean visible) {
    }

    public void initGameData() {
        initKeyMap();
        loadOptions();
        loadSettings();
    }

    public static void initTable(boolean reset) {
    }

    /** Leaving the table: the computer's shot planner stops. */
    public static void resetAi() {
        aiStateTop = 0;
        aiStates[0] = -1;
    }

    public static void resolveShot() {
        collisionIndex = 0;
        nextCollision();
    }

    public static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    public void startMenu() {
    }

    public static void startPowerMeter() {
        // The probes stand on their balls and the cue ball's probe takes the shot, which state 18
        // previews. The snapshot that state 20 restores after the preview is taken from the
        // probes, so it holds the shot and state 21 plays it.
        Unit.resetAll();
        prepareShot(cueBall.probe, false);
        for (Unit unit = Unit.firstUnit; unit != null; unit = unit.next) {
            if (unit.savedState == null) {
                unit.savedState = new Unit(unit.probe);
            } else {
                unit.savedState.copyFrom(unit.probe);
            }
        }
        syncPositions();
        recordedFrames = 0;
        cursorX = 0;
        replaySteps = 0;
        // the harder the shot, the further the cue is drawn back
        powerThreshold = 131072 + shotPower * 8;
        cueDrawnBack = false;
    }

    public static boolean cueDrawnBack;

    /**
     * The stroke, a step a frame: in state 18 the cue comes in to the ball (cueDistance 69632) and
     * is then drawn back past powerThreshold; in state 19 it swings through to the ball.
     */
    public static void strokeCue() {
        if (stateStack[stackTop] == 19) {
            cueDistance = Math.max(cueDistance - 32768 - shotPower * 2, 69632);
        } else if (cueDrawnBack) {
            cueDistance = Math.min(cueDistance + 16384, powerThreshold + 1);
        } else {
            cueDistance = Math.max(cueDistance - 16384, 69632);
            cueDrawnBack = cueDistance == 69632;
        }
    }

    /** Ball in hand: the ghost ball stays on the cue ball being placed. */
    public static void updatePlacement() {
        ghostBall.setPosition(cueBall.posX, cueBall.posY);
    }

    /**
     * State 58: the ball in focusUnit slides up to 4 pixels a frame to the spot kept in its
     * lastPos, with the ghost ball on it. On arrival the ghost turns to animation 1, which shows
     * the ball, and the move is finished.
     */
    public static void moveFocusUnit() {
        if (replayFinished) {
            return;
        }
        int[] step = makeVector(focusUnit.lastPos[0] - focusUnit.posX, focusUnit.lastPos[1] - focusUnit.posY);
        int distance = vectorLength(step);
        if (distance > 65536) {
            scaleVector(step, (int) (((long) 65536 << 14) / distance));
            focusUnit.move(step[0], step[1]);
        } else {
            focusUnit.setPosition(focusUnit.lastPos[0], focusUnit.lastPos[1]);
            ghostBall.sprite.setAnim(1);
            replayFinished = true;
        }
        ghostBall.setPosition(focusUnit.posX, focusUnit.posY);
    }
}
