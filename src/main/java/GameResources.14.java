import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameResources extends Canvas implements Runnable {
    private static DataInputStream dataStream = null;
    private static int dataPosition = 0;
    private static int dataLength = 0;
    private static int packIndex;
    private static boolean packOpen = false;
    public static byte[] packData;
    public static int previousKeys;
    public static int currentKeys;
    public static int keyTicks;
    public static int frameCount;
    public static int tickCounter = 0;
    public static int[] keyBuffer = new int[16];
    public static Actor titleActor;
    public static Unit heroUnit;
    public static int[] paletteData = null;
    public static int soundIndex;
    public static int redrawFlags;
    public static boolean paused;
    public static int loadStage;
    public static int screenTimer;
    public static int screenMode;
    public static int menuIndex;
    public static int[] scratchValues;
    public static int menuOffset;
    public static int gameFlags = 0;
    /**
     * A match starts with 90000 ms, i.e. 90 seconds.
     */
    public static long timeLeftMs = 90000L;
    public static boolean timeUp = false;
    public static boolean soundOn;
    public static Actor timerLabel;
    public static String timerPrefix = null;
    public static boolean gameStarted = false;
    public static Image backImage;
    public static boolean soundEnabled;
    public static byte menuSelection;
    public static int selectedLevel;
    public static boolean vibrationOn;
    public static boolean introShown;
    public static boolean showHint;
    public static boolean demoMode = false;
    public static Unit cursorUnit;
    public static byte gameType;
    public static boolean normalStage;
    public static int[][][] loadTable;
    public static int loadGroup;
    public static int loadTotal;
    public static int loadProgress;
    public static int loadPhase;
    public static int loadedCount;
    public static int loadItem;
    public static byte[] saveBuffer;
    public static byte[] levelTable;
    public static byte lastKeyCode;
    public static int playMode;
    public static int gameMode;
    public static int ballState;
    public static int tutorialStep;
    public static boolean confirmSelected;
    public static int profileIndex;
    public static boolean profileSaved;
    public static boolean shotClockOn;
    public static byte menuLayout;
    public static boolean bonusStage;
    public static boolean cheatsOn;
    public static boolean cameraLocked2;
    public static int courtIndex;
    public static int[] cameraVec = makeVector(0, 0);
    public static Unit battleSprite;
    public static Unit activeSprite;
    public static Unit ballUnit;
    public static Actor[] playerActors;
    public static Actor[] cursorSprites = new Actor[4];
    public static Actor selectionFrame;
    public static Actor hintSprite;
    public static Actor[] arrowSprites;
    public static Actor bannerSprite;
    public static boolean warmupActive;
    public static Actor[] buttonList = new Actor[12];
    public static int bonusPoints;
    public static boolean menuLocked;
    public static int menuCursor;
    public static boolean autoSave;
    public static Actor dialogActor;
    public static int messageId;
    public static int scoreCounter;
    public static int difficulty;
    public static int menuState;
    public static boolean tutorialDone;
    public static boolean showIntroTip;
    public static int[][] difficultySettings;
    /**
     * Bit n set means level n is unlocked. Only level 0 starts unlocked.
     */
    public static int unlockMask = 1;
    public static int fieldGoals;
    public static int challengeIndex;
    public static int defaultPose;
    public static boolean keepState;
    public static int[] challengeScenes;
    public static byte[] spriteData;
    public static int attemptsLeft;
    public static int[] controllerIds = new int[2];
    public static String[] playerNames = new String[2];
    public static int currentPlayer;
    public static int turnCount;
    public static boolean challengeActive;
    public static boolean zoomed;
    public static boolean gameStarting;
    public static int replayTimer;
    public static int[] teamSelection = new int[2];
    public static int bonusCounter;
    public static Unit[] dotSprites = new Unit[16];
    public static boolean resumeGame;
    public static int[] eventQueue = new int[16];
    public static int courtOffset;
    public static Actor cameraRig;
    public static boolean fieldLocked;
    public static boolean dirtyFlag;
    public static boolean matchActive;
    public static int[] ballTypes = new int[2];
    public static Actor pausePanel;
    public static Actor helpPanel;
    public static Actor creditsPanel;
    public static int labelX0;
    public static int labelX1;
    public static int countdown;
    public static String bodyText;
    public static String titleText;
    public static boolean[] pendingComment = new boolean[2];
    public static int[] keyMap = new int[8];
    public static int[][] profiles = new int[3][8];
    public static long lastTickMs;
    public static int[] stateStack;
    public static int stateDepth;
    public static Graphics backBuffer;

    public static void setupScene() {
        startSaveState(0, 0);
        cameraRig.start();
        battleSprite.config.visible = true;
        fieldLocked = true;
        dirtyFlag = true;
        // The camera hint is queued only for key code 56 when cameraLocked2 is off. Its second
        // argument is 2 while cameraRig is playing and 1 otherwise.
        if (lastKeyCode == 56 && !cameraLocked2) {
            if (difficulty == 1) {
                if (menuState == 1) {
                    queueMessageId(6422539, cameraRig.isPlaying() ? 2 : 1);
                }
            } else if (difficulty == 2 && menuState == 1) {
                queueMessageId(6422544, cameraRig.isPlaying() ? 2 : 1);
            }
        }
    }

    public void startMatch() {
        setSoftKeys(-1, 6684693);
        showHint = false;
        if (resumeGame) {
            resumeMatch();
        } else {
            newMatch();
        }
        matchActive = true;
        battleSprite.config.mode = 9;
        // Example: courtIndex 2 gives 2*138 + 49152 = 49428.
        courtOffset = courtIndex * 138 + 49152;
        Unit.resetAll();
        scoreCounter = 0;
        setupListener(activeSprite.sprite, false);
        // Bonus state carries over while a challenge is active.
        if (!challengeActive) {
            resetBonus();
            bonusCounter = 0;
        }
    }

    public static void startWarmup() {
        resetRound();
        resetBall();
        battleSprite.config.reset();
        warmupActive = false;
        // The warmup runs on a 10000 ms timer, i.e. 10 seconds.
        setTimer(10000L);
        bannerSprite.start();
        bannerSprite.setMode(2);
    }

    public void startGame() {
        // currentPlayer is set before each loadTeam call, player 0 then player 1. Player 1 always
        // gets team 2.
        currentPlayer = 0;
        // Player 0 falls back to team 0 in game mode 11 or when selection 2 was picked.
        if (gameMode != 11 && teamSelection[0] != 2) {
            loadTeam(teamSelection[0]);
        } else {
            loadTeam(0);
        }
        currentPlayer = 1;
        loadTeam(2);
        cursorSprites[teamSelection[1]].state = 0;
        loadCourt();
        loadScene(difficultySettings[difficulty][0]);
        placePlayers();
        initCamera();
        resetRound();
        setPendingRedraw(true);
        queueMessageId(6553670 + difficulty, 0);
        if (!tutorialDone) {
            setSoftKeys(6684688, 6684693);
        } else {
            setSoftKeys(-1, 6684693);
            if (difficulty == 0) {
                queueMessageId(6422531, 1);
            }
        }
        // Column 0 of difficultySettings is the scene and column 1 a message id.
        queueMessageId(difficultySettings[difficulty][1], 1);
    }

    public void startChallenge() {
        ballState = 3;
        playMode = 4;
        lastKeyCode = 5;
        currentPlayer = 0;
        turnCount = 1;
        loadCourt();
        loadScene(challengeScenes[challengeIndex]);
        initCamera();
        // The attempt is used up before it is stored, so profile slot 5 already counts the
        // challenge being started.
        attemptsLeft--;
        if (gameMode == 2) {
            profiles[profileIndex][5] = attemptsLeft;
        }
        updateScore();
        resetRound();
        challengeActive = true;
        if (challengeIndex == 2) {
            bonusStage = true;
            normalStage = false;
            shotClockOn = false;
        } else {
            bonusStage = false;
            normalStage = true;
            if (challengeIndex == 8 && playMode == 4 && challengeIndex == 8) {
                // Spread units 3 and 0 evenly around the required distance
                int gap = 139264 - (dotSprites[3].posX - dotSprites[0].posX);
                // Each unit moves half the gap, e.g. distance 100000 gives gap 39264 and moves of
                // 19632 each. An odd gap leaves the result one unit off because both halves are
                // shifted.
                dotSprites[3].posX += gap >> 1;
                dotSprites[0].posX -= gap >> 1;
            }
        }
        Actor.selectType(ballTypes[0]);
        setPendingRedraw(true);
        if (!keepState) {
            resetState();
            redrawFlags = 0;
            // After this, 0x2000 is the only redraw flag set.
            redrawFlags |= 0x2000;
        }
        // keepState skips the reset for one start only, since it is cleared here.
        keepState = false;
        if (isReplayEnabled() && !playerActors[0].isPlaying()) {
            playerActors[0].selected = true;
            playerActors[0].animation = (short) defaultPose;
            playerActors[0].start();
        }
        if (showIntroTip && tutorialStep != 4) {
            showIntroTip = false;
            queueMessageId(6553722, 0);
        }
        if (attemptsLeft == 2) {
            // Challenge messages come in blocks of 16 ids. 6553676 + 15 = 6553691 is the last
            // before the block at 6553692, so higher indexes get no message.
            if (challengeIndex <= 15) {
                if (gameMode == 4) {
                    queueMessageId(6553676 + challengeIndex, 0);
                }
                queueMessageId(6553692 + challengeIndex, 1);
            }
        } else if (attemptsLeft % 3 == 0) {
            queueMessageId(6553707 + challengeIndex, 1);
        }
    }

    public static void loadNextResource() {
        if (!isGroupLoaded(loadGroup)) {
            switch (loadPhase) {
                case 3:
                    loadImageEntry(loadPhase, loadGroup, loadItem);
                    break;
                case 4:
                    if (hasLoadEntry(loadPhase, loadGroup, loadItem)) {
                        loadSound(loadTable[loadPhase][loadGroup][loadItem]);
                    }
                    break;
                default:
                    loadSpriteEntry(loadPhase, loadGroup, loadItem);
                    break;
            }
            // Progress bar
            int barWidth = 118 * loadProgress / loadTotal;
            // The clip is reset to the full 240x320 screen so the bar is not cut off by a clip
            // left from earlier drawing.
            backBuffer.setClip(0, 0, 240, 320);
            backBuffer.setColor(16724787);
            backBuffer.drawRect(60, 256, 120, 10);
            backBuffer.setColor(16777215);
            // The fill starts one pixel inside the 120x10 outline and tops out at 118 wide, so it
            // stays within the border.
            backBuffer.fillRect(61, 257, barWidth, 9);
            loadItem++;
            loadProgress++;
            // A phase ends when the next item index has no entry. The next call then starts the
            // following phase at item 0.
            if (!hasLoadEntry(loadPhase, loadGroup, loadItem)) {
                loadPhase++;
                loadedCount += loadItem - 1;
                loadItem = 0;
            }
        }
    }

    public static void updateMenuCursor() {
        int previousCursor = menuCursor;
        boolean previousConfirm = confirmSelected;
        if (isKeyPressed(131076)) {
            if (--menuCursor < 0) {
                menuCursor = 2;
            }
            confirmSelected = false;
        } else if (isKeyPressed(1048832)) {
            if (++menuCursor > 2) {
                menuCursor = 0;
            }
            confirmSelected = false;
        } else if ((currentKeys & ~previousKeys & 0x40010) != 0 && confirmSelected) {
            confirmSelected = false;
        } else if ((currentKeys & ~previousKeys & 0x80040) != 0 && !isOptionUnavailable(menuCursor) && !confirmSelected) {
            confirmSelected = true;
        }
        // Required or default options are forced to confirmed after key handling, so the player
        // cannot cancel them.
        if ((isOptionRequired(menuCursor) || isOptionDefault(menuCursor)) && !confirmSelected) {
            confirmSelected = true;
        }
        // This runs last so an unavailable option can never stay confirmed, even one forced on
        // just above.
        if (confirmSelected && isOptionUnavailable(menuCursor)) {
            confirmSelected = false;
        }
        // The old item is erased only when cursor or confirmation changed. The current item is
        // always redrawn.
        if (menuCursor != previousCursor || confirmSelected != previousConfirm) {
            eraseMenuItem(backBuffer, previousCursor);
        }
        drawMenuItem(backBuffer, menuCursor, confirmSelected, true);
    }

    public static void updateLevelButtons() {
        // Level records are 24 bytes apart, e.g. level 2 starts at byte 48.
        int offset = selectedLevel * 24;
        int value = readInt(levelTable, offset);
        buttonList[6].animation = 0;
        buttonList[4].selected = false;
        buttonList[5].selected = false;
        buttonList[7].selected = false;
        if (menuCursor == 0) {
            buttonList[4].selected = true;
        } else if (menuCursor == 1) {
            buttonList[5].selected = true;
        } else if (menuCursor == 2) {
            buttonList[6].animation = 1;
        } else if (menuCursor == 3) {
            buttonList[7].selected = true;
        }
        buttonList[6].enabled = true;
        buttonList[5].enabled = true;
        buttonList[4].enabled = true;
        buttonList[6].value = value;
        // Button 6's selected flag is overwritten here with the lock state: true when the level's
        // bit is clear in unlockMask. That is why the cursor marks button 6 through animation
        // instead.
        buttonList[6].selected = (1 << selectedLevel & unlockMask) == 0;
    }

    public static void playPendingComment() {
        // && binds tighter than ||. Outside play mode 2 only player 0's pending comment plays.
        if (playMode == 2 && pendingComment[currentPlayer] || currentPlayer == 0 && pendingComment[0]) {
            // The flag is cleared before the switch, so each comment fires once. Animations with
            // no case drop it silently.
            pendingComment[currentPlayer] = false;
            switch (playerActors[currentPlayer].animation) {
                case 1:
                    queueMessageId(6422603, 0);
                    break;
                case 3:
                    queueMessageId(ballState == 1 ? 6422602 : 6422605, 0);
                    break;
                case 11:
                    queueMessageId(6422604, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public static void initKeyMap() {
        keyMap[0] = 2;
        keyMap[1] = 512;
        keyMap[2] = 128;
        keyMap[3] = 8;
        // Entries 4 to 7 repeat 0 to 3.
        keyMap[4] = 2;
        keyMap[5] = 512;
        keyMap[6] = 128;
        keyMap[7] = 8;
    }

    private void handleMainMenu() {
        switch (menuSelection) {
            case 0:
                showIntroTip = true;
                gameStarting = true;
                loadTeam(teamSelection[0]);
                prepareMatch();
                countdown = 60;
                loadGroup = 1;
                switchState(2);
                return;
            case 1:
                // With a saved game the player goes to state 68 after a message, otherwise
                // straight to 52.
                if (hasSavedGame()) {
                    queueMessageId(6422609, 0);
                    switchState(68);
                    return;
                }
                switchState(52);
                return;
            default:
                closeMenu();
                return;
        }
    }

    private void showMenuMessage() {
        switch (menuSelection) {
            case 0:
                titleText = " ";
                bodyText = wrapText(getString(6422528), 5000);
                profileSaved = true;
                // Slot 7 is set before saveProfile so the stored profile includes it.
                profiles[profileIndex][7] = 1;
                saveProfile(profileIndex);
                break;
            case 1:
                titleText = " ";
                bodyText = wrapText(getString(6422529), 5000);
                stopSound();
                playSoundEffect(4, true, 1);
                break;
            case 2:
                {
                    titleText = " ";
                    loadStrings(86);
                    selectFont(-1);
                    // The name is substituted before the version.
                    bodyText = replace(getString(5636096), "%s", ((MIDlet) GloftMD3D.instance).getAppProperty("MIDlet-Name"));
                    bodyText = replace(bodyText, "%s", ((MIDlet) GloftMD3D.instance).getAppProperty("MIDlet-Version"));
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
            result = new StringBuffer().append(result).append(marker).toString();
        }
        return result;
    }

    public static void setUnitFlags(boolean visible, boolean includeFirst, boolean enabled, boolean reset) {
        // Requires all 16 dot sprites to exist. includeFirst false leaves sprite 0 untouched.
        for (int i1 = includeFirst ? 0 : 1; i1 < 16; i1++) {
            dotSprites[i1].config.visible = visible;
            dotSprites[i1].config.enabled = enabled;
            if (reset) {
                dotSprites[i1].config.reset();
            }
        }
    }

    public static void playSound(int i1) {
        // Silent when sound is off or the volume is zero.
        if (soundEnabled && getVolume() != 0) {
            playSoundEffect(i1, true, 1);
        }
    }

    public void leaveState() {
        // This reads the entry below stateDepth, while updateTimer reads stateStack[stateDepth].
        // stateDepth must be at least 1 here.
        switch (stateStack[stateDepth - 1]) {
            case 7:
                bannerSprite.visible = false;
                break;
            case 55:
                pausePanel.visible = false;
                resumeTimer();
                break;
            case 57:
                creditsPanel.visible = false;
                break;
            case 60:
                {
                    arrowSprites[0].visible = false;
                    arrowSprites[1].visible = false;
                    selectionFrame.visible = false;
                    String leftLabel = getString(6684716);
                    buttonList[0] = createLabel(leftLabel);
                    buttonList[0].setLayout(39, labelX0, 100, -99, -99, -99, -99, 2, false);
                    buttonList[0].start();
                    // The right label differs by whether controller 1's id is -1.
                    String rightLabel = getString(controllerIds[1] == -1 ? 6684717 : 6684718);
                    buttonList[1] = createLabel(rightLabel);
                    buttonList[1].setLayout(39, labelX1, 100, -99, -99, -99, -99, 2, false);
                    buttonList[1].start();
                    break;
                }
            case 61:
                bannerSprite.visible = false;
                break;
            case 63:
                hintSprite.visible = false;
                break;
            case 72:
                helpPanel.visible = false;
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
        if (stateStack[stateDepth] == 9 || stateStack[stateDepth] == 8 || stateStack[stateDepth] == 4 || stateStack[stateDepth] == 17
                || stateStack[stateDepth] == 18 || stateStack[stateDepth] == 19 || stateStack[stateDepth] == 20
                || stateStack[stateDepth] == 21 || stateStack[stateDepth] == 22 || stateStack[stateDepth] == 43
                || stateStack[stateDepth] == 44 || stateStack[stateDepth] == 58 || stateStack[stateDepth] == 65) {
            long currentTimeMillis = System.currentTimeMillis();
            // A long gap (e.g. after a pause) does not count against the clock
            if (currentTimeMillis - lastTickMs > 200L) {
                lastTickMs = currentTimeMillis;
                return;
            }
            // Time is deducted only while the current player's controller id is -1. For any other
            // id the clock holds, but lastTickMs still advances.
            if (controllerIds[currentPlayer] == -1) {
                timeLeftMs -= currentTimeMillis - lastTickMs;
            }
            lastTickMs = currentTimeMillis;
            if (timerLabel != null) {
                // The label shows whole seconds, e.g. 90000 ms shows 90 and 999 ms shows 0.
                timerLabel.setText(new StringBuffer().append(timerPrefix).append(timeLeftMs / 1000L).toString());
            }
            // Time up fires only below zero, so exactly 0 ms still counts as time left.
            if (timeLeftMs < 0L) {
                timeUp = true;
                pushState(77);
            }
        }
    }

    public void drawPromptScreen() {
        fillBackground(185, 0, 0);
        setPendingRedraw(true);
        // x 120 centres text on the 240-pixel-wide screen.
        drawText(backBuffer, getString(6356993), 120, 145, 1);
        drawText(backBuffer, getString(6356994), 120, 210, 2);
        setSoftKeys(6684688, 6356999);
    }

    public void drawInfoScreen() {
        fillBackground(185, 0, 0);
        setPendingRedraw(true);
        drawText(backBuffer, getString(6356998), 120, 145, 1);
        drawText(backBuffer, getString(6356992), 120, 170, 2);
        drawText(backBuffer, getString(6356995), 120, 220, 1);
        setSoftKeys(6357001, 6356999);
    }
}
