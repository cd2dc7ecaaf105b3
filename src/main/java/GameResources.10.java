import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Shared game state lives in static fields here. Menu screens, selection, collision bookkeeping
 * and level setup all read and write these fields directly, so the order of assignments across
 * methods matters.
 */
public class GameResources extends Canvas implements Runnable {
    private static byte[] resourceBuffer;
    private static int[] resourceOffsets;
    private static DataInputStream resourceStream = null;
    private static Player[] players = new Player[16];
    public static byte[] sharedData;
    private static Image[] images = {null, null, null, null};
    public static boolean soundFlag;
    public static int[] slotValues = new int[16];
    public static int[] colorTable;
    public static int[] spriteTable;
    public static Entity currentEntity = null;
    public static int[] frameData = null;
    public static int frameCount;
    public static int[] sideMasks = new int[8];
    public static int[] holdCounters = new int[2];
    public static Entity[] currentCollision;
    public static int collisionTypeB;
    public static int collisionTypeA;
    public static int collisionIdA;
    public static int collisionIdB;
    public static int[][] points = new int[5][2];
    public static byte phase;
    public static int counter = 0;
    public static String pendingText = null;
    public static boolean musicEnabled = true;
    public static boolean waiting = false;
    public static boolean busy = false;
    public static int frameTick = 0;
    public static int focusState;
    public static byte stateCode;
    public static boolean initialized = false;
    public static int difficulty4;
    public static boolean finished;
    public static boolean gameOver;
    public static boolean isPaused3;
    public static byte lastKeyCode;
    public static int mapType;
    public static int difficulty2;
    public static int mode;
    public static int currentItemId;
    public static int currentSlot;
    public static int[][] grid;
    public static boolean started;
    public static boolean cameraLocked;
    public static byte stage;
    public static byte lastAttackSide;
    public static boolean cameraLocked2;
    public static int[] cameraPosition = makeVector(0, 0);
    public static boolean easyMode;
    public static boolean mediumMode;
    public static boolean slowMode;
    public static int lastTick;
    public static int fadeAlpha;
    public static boolean sfxEnabled;
    public static boolean alternateSound = false;
    public static int[] cameraTarget = makeVector(0, 0);
    public static int cameraZ = 131072;
    public static Entity playerEntity;
    public static String[] labelTexts = new String[50];
    public static Actor titleActor;
    public static Actor bottomButton;
    public static Actor[] arrows;
    public static Actor[] scrollBars;
    public static Actor[] cursorSprites = new Actor[4];
    public static Actor[] icons = new Actor[3];
    public static Actor[] buttonList = new Actor[12];
    public static int currentScreen;
    public static int itemCount;
    public static int ballCount;
    public static boolean doubleBuffer;
    public static int blinkIndex;
    public static Actor cursor;
    public static boolean scrolling;
    public static int offset;
    public static int scrollOffset2;
    public static int lineCount;
    public static Entity[][] collisionList = new Entity[75][2];
    public static int collisionCount;
    public static int collisionIndex;
    public static int difficulty3;
    public static int tickCounter;
    public static int colorMask;
    public static int bonusCounter;
    public static int selectedUnit;
    public static boolean extraMode;
    public static boolean bonusActive;
    public static boolean comboActive;
    public static int difficulty = 7;
    public static int flagBits = 1023;
    public static int gameMode;
    public static boolean inputLocked;
    public static int currentTier;
    public static int[] lastCursor = new int[2];
    public static int activeSlot;
    public static int lastActiveSide;
    public static boolean allowInput;
    public static boolean cutsceneActive;
    public static boolean isPlayback;
    public static boolean paletteFlag;
    public static boolean firstMoveFlag;
    public static boolean awaitingInput;
    public static boolean hasPointer;
    public static boolean bossFight;
    public static int[][] hintTable = new int[2][4];
    public static int comboCount;
    public static boolean markedHit;
    public static boolean pairedHit;
    public static int pairedMask;
    public static int markedMask;
    public static int idleTicks;
    public static int hitCount;
    public static int[] levelIndex3 = new int[2];
    public static Entity[] bonusItemArray = new Entity[16];
    public static boolean dirty;
    public static boolean[] savedVisible = new boolean[16];
    public static int[] savedXs = new int[16];
    public static int[] savedYs = new int[16];
    public static Entity[] savedItems = new Entity[16];
    public static int[] savedPos = new int[2];
    public static int[] savedPair = new int[2];
    public static int savedTick;
    public static boolean savedMoving;
    public static boolean autoMode = true;
    public static Actor menuPanel;
    public static int mode2;
    public static int dividerY = 92 - activeSlot * 92;
    public static int dividerOffset;
    public static int currentLevel;
    public static boolean bonusTriggered;
    public static boolean[] sideReady = new boolean[2];
    public static int[][] difficultyMaps = new int[3][8];
    public static int[] screenStack;
    public static int scriptPos;
    public static boolean introActive;
    public static Graphics screenGraphics;

    /**
     * Each case sets ballCount, the wrap modulus moveSelection uses. It can be smaller than the
     * number of built items, which leaves the rest out of navigation; for example, screen 3 builds
     * 9 items but cycles through 4.
     */
    public void enterScreen(int screen) {
        blinkIndex = 0;
        currentScreen = screen;
        menuPanel.visible = true;
        switch (screen) {
            case 0:
                {
                    int menuItemCount = 1;
                    switch (currentItemId) {
                        case 6553625:
                            {
                                String message = replaceIntPlaceholder(getString(6553625), getTierValue(currentTier));
                                drawMenuPanel(screenGraphics, 1, 6553625, true, false, true);
                                buildMenuItems(1, 6553625, false, false, -1);
                                ballCount = 0;
                                setItemText(buttonList[0], wrapText(message, 122));
                                menuPanel.value += 15;
                                break;
                            }
                        case 6553627:
                            if (difficulty2 == 2 && lastKeyCode != 3 && mapType != 4 && mapType != 5) {
                                menuItemCount = 3;
                                drawMenuPanel(screenGraphics, menuItemCount, 6553627, false, false, true);
                                buildMenuItems(menuItemCount, 6553627, false, false, -1);
                                setItemText(buttonList[0], wrapText(getString(6553627), 122));
                                setItemText(buttonList[2], replaceIntPlaceholder(getString(6553628), difficultyMaps[currentSlot][5]));
                            } else {
                                drawMenuPanel(screenGraphics, 1, 6553627, true, false, true);
                                buildMenuItems(1, 6553627, false, false, -1);
                                ballCount = 0;
                                if (mapType == 4 && difficulty2 == 2) {
                                    String wrapped = wrapText(replaceIntPlaceholder(getString(6553626), getTierValue(currentTier - 1)), 122);
                                    int lines = countTokens(wrapped);
                                    // Text too long for one row: rebuild the panel with extra rows
                                    if (lines > 3) {
                                        // closeMenu runs with currentScreen already 0, so the
                                        // cursor is left alone.
                                        closeMenu();
                                        // Five wrapped lines give 1 + 2 = 3 rows.
                                        menuItemCount = 1 + (lines - 3);
                                        drawMenuPanel(screenGraphics, menuItemCount, 6553627, true, false, true);
                                        buildMenuItems(menuItemCount, 6553627, false, false, -1);
                                        ballCount = 0;
                                    }
                                    setItemText(buttonList[0], wrapped);
                                    menuPanel.value += 0;
                                } else {
                                    setItemText(buttonList[0], wrapText(getString(6553627), 122));
                                    // Cancelled by the +15 after this branch, so this path leaves
                                    // value unchanged.
                                    menuPanel.value -= 15;
                                }
                            }
                            menuPanel.value += 15;
                            break;
                        default:
                            drawMenuPanel(screenGraphics, 1, currentItemId, true, false, true);
                            buildMenuItems(1, currentItemId, false, false, -1);
                            ballCount = 0;
                            setItemText(buttonList[0], wrapText(getString(currentItemId), 122));
                            break;
                    }
                    // menuItemCount stays 1 unless one of the paths above widened the panel.
                    for (int i = 0; i < menuItemCount; i++) {
                        buttonList[i].flags = 1;
                        buttonList[i].x = 120;
                        buttonList[i].visible = true;
                    }
                    menuPanel.enabled = true;
                    break;
                }
            case 1:
                drawMenuPanel(screenGraphics, 8, 6553637, true, true, true);
                buildMenuItems(8, 6553637, true, true, -1);
                ballCount = 7;
                isPaused3 = false;
                for (int i = 0; i < 8; i++) {
                    buttonList[i].visible = true;
                }
                break;
            case 3:
                {
                    drawMenuPanel(screenGraphics, 5, 6553600, true, false, true);
                    // Nine items on five panel rows: 0 to 3 are labels, 4 to 7 are their controls
                    // moved onto the same rows, and 8 gets its own text.
                    buildMenuItems(9, 6553600, true, false, -1);
                    ballCount = 4;
                    int maxRight = 0;
                    for (int i = 0; i < 9; i++) {
                        if (i < 4) {
                            setItemText(buttonList[i], getString(6553600 + i));
                            int right = buttonList[i].x + textWidth(getString(6553600 + i)) + 15;
                            if (right > maxRight) {
                                maxRight = right;
                            }
                        }
                        buttonList[i].visible = true;
                    }
                    buttonList[1].width = 3;
                    buttonList[2].width = 3;
                    // Auto mode is forced off while a bottom button exists and is disabled.
                    if (bottomButton != null && !bottomButton.enabled) {
                        autoMode = false;
                    }
                    int leftControlX = 190;
                    // On/off labels for the option rows
                    setItemText(buttonList[4], getString(introActive ? 6684674 : 6684675));
                    setItemText(buttonList[5], getString(autoMode ? 6684674 : 6684675));
                    setItemText(buttonList[7], getString(musicEnabled ? 6684674 : 6684675));
                    for (int i = 0; i < 4; i++) {
                        buttonList[4 + i].x = leftControlX;
                        buttonList[4 + i].y = buttonList[i].y;
                    }
                    buttonList[4].offsetX = 90;
                    buttonList[5].offsetX = 90;
                    buttonList[4].x = leftControlX + 7;
                    buttonList[5].x = leftControlX + 7;
                    buttonList[4].flags |= 1;
                    buttonList[5].flags |= 1;
                    buttonList[7].offsetX = 90;
                    buttonList[7].enabled = false;
                    buttonList[7].x = leftControlX + 7;
                    buttonList[7].flags |= 1;
                    buttonList[6].offsetX = 81;
                    setItemText(buttonList[8], getString(6553605));
                    menuPanel.x = 0;
                    menuPanel.needsRedraw = true;
                    buttonList[5].enabled = false;
                    break;
                }
            case 4:
                drawMenuPanel(screenGraphics, 4, 6553650, true, true, true);
                buildMenuItems(4, 6553650, true, true, -1);
                ballCount = 3;
                menuPanel.needsRedraw = true;
                break;
            case 6:
                buildMenuRows(11, 6553606, true);
                ballCount = 11;
                if (!DisplayHelper.isAvailable()) {
                    // Without DisplayHelper the last of the 11 rows is left out of navigation.
                    ballCount--;
                }
                screenGraphics.setClip(0, 0, 240, 320);
                drawImageAt(185, 0, 0);
                gameOver = false;
                if (introActive) {
                    menuPanel.visible = false;
                }
                break;
            case 7:
                drawMenuPanel(screenGraphics, 4, 6553618, true, true, true);
                buildMenuItems(4, 6553618, true, true, -1);
                ballCount = 3;
                break;
            case 8:
                drawMenuPanel(screenGraphics, 6, 6553670, true, true, true);
                buildMenuItems(6, 6553670, true, true, -1);
                for (int i = 0; i < 6; i++) {
                    buttonList[i].visible = true;
                }
                ballCount = 5;
                break;
            case 9:
                drawMenuPanel(screenGraphics, 3, 6553622, true, true, true);
                buildMenuItems(3, 6553622, true, true, -1);
                ballCount = 2;
                break;
            case 10:
                drawMenuPanel(screenGraphics, 6, 6553676, true, true, true);
                buildMenuItems(6, 6553676, true, false, -1);
                menuPanel.x -= 6;
                menuPanel.width += 12;
                for (int i = 0; i < 6; i++) {
                    buttonList[i].visible = true;
                    if (i < 5) {
                        setItemText(buttonList[i], getString(6553676 + i));
                    }
                }
                // The cursor sits 10 pixels left of the item, the same offset moveSelection uses.
                cursor.x = buttonList[0].x - 8 - 2;
                setItemText(buttonList[5], getString(6553691));
                ballCount = 5;
                break;
            default:
                break;
        }
    }

    public static void closeMenu() {
        // Pairs with enterScreen, which clears isPaused3 on screen 1 and gameOver on screen 6.
        if (currentScreen == 1) {
            isPaused3 = true;
        } else if (currentScreen == 6) {
            gameOver = true;
        }
        for (int i = 0; i < itemCount; i++) {
            buttonList[i].visible = false;
            releaseItem(buttonList[i]);
        }
        if (doubleBuffer) {
            menuPanel.deactivate();
        }
        // Screen 0 leaves the cursor active.
        if (currentScreen != 0) {
            cursor.deactivate();
        }
    }

    public int moveSelection(boolean jumpTwo, boolean lockedMode) {
        if (screenStack[scriptPos] == 26) {
            stopPlayer();
        }
        // Each poll returns -1, 0 or 1, so delta ranges from -2 to 2 when both key pairs are read.
        int delta = pollDirection(131076, 1048832);
        if (!lockedMode) {
            delta += pollDirection(262160, 524352);
        }
        if (delta != 0 || focusState > 0) {
            if (!doubleBuffer && focusState <= 0) {
                if (delta != 0) {
                    if (!jumpTwo) {
                        buttonList[blinkIndex].deactivate();
                        // Adding ballCount keeps the sum non-negative before the modulo. With 5
                        // items, index 0 and delta -1 give 4. ballCount must not be 0 here.
                        blinkIndex = (blinkIndex + delta + ballCount) % ballCount;
                        buttonList[blinkIndex].activate();
                    } else if (delta < 0) {
                        scrollOffset2 = -15;
                        buttonList[(blinkIndex - 2 + ballCount) % ballCount].activate();
                        blinkIndex = (blinkIndex - 1 + ballCount) % ballCount;
                    } else if (delta > 0) {
                        scrollOffset2 = 15;
                        buttonList[(blinkIndex + 2 + ballCount) % ballCount].activate();
                        blinkIndex = (blinkIndex + 1 + ballCount) % ballCount;
                    }
                }
            } else {
                // Cursor mode: move the cursor sprite next to the selected item
                if (screenStack[scriptPos] != 37) {
                    cursor.draw(screenGraphics, 0, 0);
                }
                buttonList[blinkIndex].needsRedraw = true;
                blinkIndex = (blinkIndex + delta + ballCount) % ballCount;
                // Same 10-pixel left offset that screen 10 uses when it opens; keep the two in
                // step.
                cursor.x = buttonList[blinkIndex].x - 8 - 2;
                cursor.y = buttonList[blinkIndex].y + 1;
                cursor.needsRedraw = true;
                // While focusState is above zero, each move redraws every item and counts
                // focusState down by one.
                if (focusState > 0) {
                    focusState--;
                    for (int i = 0; i < ballCount; i++) {
                        buttonList[i].needsRedraw = true;
                    }
                } else {
                    buttonList[blinkIndex].needsRedraw = true;
                }
            }
        }
        return delta;
    }

    public static void scrollUp(int newItem) {
        // Ascending order reads each item's successor before that successor is overwritten. Needs
        // ballCount of at least 1.
        for (int i = 0; i < ballCount - 1; i++) {
            setItemText(buttonList[i], labelTexts[buttonList[i + 1].value]);
        }
        setItemText(buttonList[ballCount - 1], getString(newItem));
    }

    public static void scrollDown(int newItem) {
        // Descending for the same reason as scrollUp: item i - 1 is read before it is rewritten.
        for (int i = ballCount - 1; i > 0; i--) {
            setItemText(buttonList[i], labelTexts[buttonList[i - 1].value]);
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
        // every bonusItemArray entry.
        for (int i = 0; i < 16; i++) {
            savedItems[i].copyFrom(bonusItemArray[i]);
            savedVisible[i] = bonusItemArray[i].visible;
            savedXs[i] = bonusItemArray[i].x;
            savedYs[i] = bonusItemArray[i].y;
        }
        savedTick = lastTick;
        copyVector(savedPos, cameraPosition);
        savedMoving = cameraLocked2;
        copyVector(savedPair, cameraTarget);
        if (dirty) {
            dirty = false;
        }
    }

    public static void restoreState() {
        for (int i = 0; i < 16; i++) {
            // This has to be checked before copyFrom overwrites triggered. An item triggered since
            // the snapshot gets its sprite set to value 2 and reactivated.
            if (bonusItemArray[i].triggered && !savedItems[i].triggered) {
                bonusItemArray[i].sprite.value = 2;
                bonusItemArray[i].sprite.activate();
            }
            bonusItemArray[i].copyFrom(savedItems[i]);
            bonusItemArray[i].visible = savedVisible[i];
            bonusItemArray[i].x = savedXs[i];
            bonusItemArray[i].y = savedYs[i];
            bonusItemArray[i].refresh();
        }
        copyVector(cameraPosition, savedPos);
        lastTick = savedTick;
        cameraLocked2 = savedMoving;
        copyVector(cameraTarget, savedPair);
        playerEntity.refresh();
    }

    public static void nextCollision() {
        // Once the list is exhausted, ids go to -1, types to 0 and currentCollision to null.
        // collisionIndex is not reset here.
        if (collisionIndex >= collisionCount) {
            collisionIdA = -1;
            collisionIdB = -1;
            collisionTypeB = 0;
            collisionTypeA = 0;
            currentCollision = null;
            return;
        }
        collisionTypeB = collisionList[collisionIndex][1].type;
        collisionTypeA = collisionList[collisionIndex][0].type;
        collisionIdA = collisionList[collisionIndex][0].id;
        collisionIdB = collisionList[collisionIndex][1].id;
        currentCollision = collisionList[collisionIndex++];
    }

    public static void nextSide() {
        lastActiveSide = activeSlot;
        // activeSlot toggles between 0 and 1, and the side left behind is kept in lastActiveSide.
        if (++activeSlot > 1) {
            activeSlot = 0;
        }
    }

    public static void previousSide() {
        lastActiveSide = activeSlot;
        if (--activeSlot < 0) {
            activeSlot = 1;
        }
    }

    public static void handleCollision(Entity first, Entity second) {
        // The pair is recorded even when first has no node and the rest is skipped.
        addCollision(first, second);
        if (first.node == null) {
            return;
        }
        switch (second.type) {
            case 1:
                {
                    // Spread the mark between both ids
                    int firstId = first.id;
                    int secondId = second.id;
                    // Only one direction is applied: if first is marked, second becomes marked;
                    // otherwise a marked second marks first. Ids are bit positions in an int mask,
                    // so Java uses only their low five bits.
                    int firstBit = markedMask >> firstId & 1;
                    if (firstBit != 0) {
                        markedMask |= firstBit << secondId;
                    } else {
                        int secondBit = markedMask >> secondId & 1;
                        if (secondBit != 0) {
                            markedMask |= secondBit << firstId;
                        }
                    }
                    // Id 0 never enters pairedMask.
                    if (firstId != 0 && secondId != 0) {
                        pairedMask |= 1 << secondId;
                        pairedMask |= 1 << firstId;
                    }
                    break;
                }
            case 2:
                {
                    int firstId = first.id;
                    // Outside mode 2, a hit counts only if first's id bit is set in this side's
                    // mask, sideMasks[activeSlot * 4]. Side 1 reads sideMasks[4].
                    if (mode != 2 && (sideMasks[(activeSlot << 2) + 0] & 1 << firstId) == 0) {
                        break;
                    }
                    hitCount++;
                    if (firstId != 0 && (markedMask & 1 << firstId) != 0) {
                        markedHit = true;
                    }
                    if (firstId != 0 && (pairedMask & 1 << firstId) != 0) {
                        pairedHit = true;
                    }
                    break;
                }
            case 8:
            case 16:
            case 32:
            case 64:
                {
                    int firstId = first.id;
                    markedMask |= 1 << firstId;
                    break;
                }
            default:
                break;
        }
        if (!sfxEnabled) {
            return;
        }
        switch (second.type) {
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

    public static void addCollision(Entity first, Entity second) {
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
        comboCount = 0;
        markedHit = false;
        pairedHit = false;
        pairedMask = 0;
        markedMask = 0;
        hitCount = 0;
    }

    public static void setMenuValues(int value0, int valuePlus1) {
        // levelIndex3 maps each side to a cursorSprites index. The active side gets value0 and the
        // other side gets valuePlus1. activeSlot must be 0 or 1.
        Actor actor = cursorSprites[levelIndex3[activeSlot]];
        actor.value = value0;
        actor.needsRedraw = true;
        Actor actor2 = cursorSprites[levelIndex3[1 - activeSlot]];
        actor2.value = valuePlus1;
        actor2.needsRedraw = true;
    }

    public static void resetGame() {
        // resumeAfterPause sets isPlayback, so the next reset keeps the divider it placed and only
        // clears the flag.
        if (!isPlayback) {
            mode2 = 1;
            activeSlot = 0;
            dividerY = 0;
            dividerOffset = 0;
            tickTracks();
        } else {
            isPlayback = false;
        }
        clearQueue();
        sideReady[0] = false;
        sideReady[0] = false;
        bonusTriggered = false;
        holdCounters[0] = 0;
        holdCounters[1] = 0;
        hasPointer = false;
        firstMoveFlag = false;
        awaitingInput = false;
        // initDifficulty sets lastKeyCode to 56, so the mode flags and unit it chose survive this
        // reset.
        if (lastKeyCode != 56) {
            easyMode = false;
            slowMode = false;
            mediumMode = false;
            extraMode = false;
            selectedUnit = 0;
            idleTicks = 0;
        }
        for (int i = 0; i < 4; i++) {
            hintTable[0][i] = 0;
            hintTable[1][i] = 0;
        }
        updateFrames();
        setMenuValues(0, 0);
        cameraZ = 131072;
        assignVector(cameraTarget, 0, 16384);
        setTargetAngle(0);
        updateTracks();
        lastAttackSide = 0;
        resetCollisionFlags();
        dirty = true;
        // With dividerY and dividerOffset both 0, the bars go to (-82, 9) and (210, 9).
        scrollBars[0].place(dividerY - 92 + 10, dividerOffset + 9);
        scrollBars[1].place(dividerY + 210, dividerOffset + 9);
        arrows[0].place(9, 42);
        arrows[1].place(223, 41);
        scrollBars[0].width = 0;
        scrollBars[1].width = 0;
        cameraLocked = false;
        inputLocked = false;
        lastTick = 0;
        fadeAlpha = 0;
        setAllSprites(true, true, true, false);
    }

    public static void initDifficulty() {
        clearQueue();
        // difficulty3 of 0 sets both flags, 1 sets only mediumMode, and 2 or above sets neither.
        easyMode = difficulty3 < 1;
        mediumMode = difficulty3 < 2;
        // Default mask for slot 1. Level 1 widens it to 10 and falls through to pick unit 3; level
        // 4 sets every bit with -1.
        sideMasks[1] = 8;
        switch (difficulty3) {
            case 1:
                sideMasks[1] = 10;
                // falls through
            case 0:
                selectedUnit = 3;
                break;
            case 2:
            case 3:
                selectedUnit = 9;
                break;
            case 4:
                colorMask = 49162;
                selectedUnit = 2;
                sideMasks[1] = -1;
                break;
            default:
                break;
        }
        tickCounter = 0;
        bonusCounter = 0;
        allowInput = true;
        mode = 21;
        mapType = 5;
        lastKeyCode = 56;
        lastCursor[0] = -1;
        lastCursor[1] = 0;
        activeSlot = 0;
        lastActiveSide = 1;
        bonusActive = false;
        comboActive = false;
        cameraLocked = false;
        lastTick = 0;
        fadeAlpha = 0;
    }

    public static void startLevel(boolean inResume) {
        clearQueue();
        mapType = 0;
        mode = 0;
        difficulty4 = 0;
        cutsceneActive = true;
        // selectSlot2 is called with activeSlot already set to the side being filled: 1 for the
        // first pick, 0 for the opponent.
        activeSlot = 1;
        int totalMaps = bitCount(difficulty);
        // The shift binds after the arithmetic, so this tests bit totalMaps + 5. With 3 maps that
        // is bit 8, which the initial flagBits of 1023 has set, so the random branch is taken.
        int firstMap = totalMaps <= 4 && (flagBits & 1 << totalMaps - 1 + 6) == 0 ? totalMaps - 1 : randomInt(totalMaps - 1);
        lastCursor[1] = 0;
        selectSlot2(firstMap);
        // Recomputed after selectSlot2 so the opponent draw uses difficulty as it stands after the
        // first pick.
        totalMaps = bitCount(difficulty);
        if (inResume) {
            activeSlot = 0;
            // The added amount is at least 1 and is wrapped by totalMaps. The opponent therefore
            // differs from firstMap whenever randomInt(totalMaps - 1) + 1 stays below totalMaps.
            int opponentOffset = firstMap + randomInt(totalMaps - 1) + 1;
            int opponentMap = opponentOffset % totalMaps;
            lastCursor[0] = -1;
            selectSlot2(opponentMap);
        }
        activeSlot = 0;
        lastActiveSide = 1;
        currentLevel = 4;
        cameraLocked = false;
        lastTick = 0;
        fadeAlpha = 0;
    }

    public static void resumeAfterPause() {
        paletteFlag = false;
        // When lastCursor[1] is -1, the divider is reset to 92 here instead.
        if (lastCursor[1] != -1) {
            activeSlot = 1;
            lastActiveSide = 0;
        } else {
            mode2 = 0;
            activeSlot = 0;
            dividerY = 92;
            dividerOffset = 0;
            tickTracks();
        }
        isPlayback = true;
    }

    public static void selectNextLevel() {
        // Same isPlayback handling as resetGame: a preceding resumeAfterPause keeps its divider
        // placement.
        if (!isPlayback) {
            mode2 = 1;
            activeSlot = 0;
            dividerY = 0;
            dividerOffset = 0;
            tickTracks();
        } else {
            isPlayback = false;
        }
        clearQueue();
        // Entry 4 packs a boss flag in bit 0 and the next map in the higher bits. For example, 7
        // means a boss map with nextMap 3.
        boolean isBossMap = (difficultyMaps[currentSlot][4] & 1) != 0;
        int nextMap = difficultyMaps[currentSlot][4] >> 1;
        if (cursorSprites[levelIndex3[1]] != null) {
            cursorSprites[levelIndex3[1]].deactivate();
        }
        // Pick the opponent slot, skipping the player's own
        levelIndex3[1] = nextMap % 4;
        if (nextMap >= levelIndex3[0]) {
            levelIndex3[1] += 1 + (nextMap - levelIndex3[0]) / 3;
            levelIndex3[1] %= 4;
        }
        activeSlot = 1;
        lastActiveSide = 0;
        selectSlot2(levelIndex3[1]);
        if (isBossMap) {
            activeSlot = 0;
            lastActiveSide = 1;
            gameMode = 6 + nextMap;
            mode = 3;
            bossFight = true;
            currentLevel = 63;
        } else {
            mapType = 1;
            mode = difficultyMaps[currentSlot][2];
            holdCounters[0] = 0;
            holdCounters[1] = 0;
            currentLevel = 60;
        }
        cameraLocked = false;
        lastTick = 0;
        fadeAlpha = 0;
    }
}
