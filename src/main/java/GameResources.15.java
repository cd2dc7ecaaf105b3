import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Object3D;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas holding the game's shared state in static fields, so values survive every state change.
 * runState drives the screens as a stack of numbered states, each with enter, update, exit and
 * paint actions.
 */
public class GameResources extends Canvas implements Runnable {
    public static boolean returnToMenu = false;
    private static Object[] resources;
    private static byte[] cachedBytes;
    private static int[] frameOffsets;
    private static DataInputStream dataStream = null;
    private static int pendingCount = 0;
    private static int cachedCount = 0;
    private static Player[] players = new Player[16];
    private static boolean audioLocked = false;
    public static byte[] charMap;
    public static StringBuffer logBuffer;
    private static Actor font;
    private static Image[] icons = {null, null, null, null};
    private static byte flagsHigh;
    private static byte baseline;
    public static int ignoredKeys;
    public static int keyPressed;
    public static int currentState;
    public static int initialState;
    public static int i;
    public static int frameTick;
    public static int pendingKeyCode = 0;
    public static boolean audioEnabled;
    public static int[] levelStar = new int[16];
    public static int[] findPosX;
    public static int[] lightWidth;
    public static Unit activeShape = null;
    public static Actor currentMenu;
    public static Unit currentActor2;
    public static int[] extraValues = null;
    public static int selectedItem;
    public static int effectCount;
    public static int pickupCount;
    public static int cycleCount;
    public static int respotMask;
    public static int[] playerFlags = new int[8];
    public static int[] pairValues = new int[2];
    public static int auxCounter;
    public static boolean auxFlag;
    public static Unit[] unitPool;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    public static int[] slotValues = new int[8];
    public static int tickCount;
    public static int animFrame;
    public static int blinkTimer;
    public static int[] tableLayout;
    public static int[][] cellOffsets = new int[5][2];
    public static int spinValue;
    public static int waitTicks;
    public static Object[][] objectTable = new Object[60][5];
    public static int[] lineBuffer = new int[24];
    public static int kickValue;
    public static byte modeByte;
    public static boolean timerActive;
    public static int clipCount = 0;
    public static int[] dialogSteps = new int[8];
    public static int dialogStepIndex;
    /**
     * Time limit in milliseconds. The label made in state 60 shows timeLimit / 1000, so 90000
     * reads as 90. State 37 sets it back to 90000 on every update.
     */
    public static long timeLimit = 90000L;
    public static boolean leavingGame = false;
    public static Image lockImage;
    public static boolean delayMenuEntry;
    public static Actor timeLabel;
    public static String timePrefix = null;
    public static boolean firstPause = true;
    public static boolean inMainMenu = false;
    public static boolean showingAbout = false;
    public static boolean hintPaused = false;
    public static Image newBadgeImage;
    public static int igpCounter = 0;
    public static boolean igpVisited = false;
    public static boolean showNewBadge = true;
    public static boolean aimingShot;
    public static int pendingScrolls;
    public static boolean redrawOnResume;
    public static boolean splashShown;
    public static boolean reviewMode;
    public static byte textMode;
    public static int[] scoreValues = null;
    public static boolean[] playerAlert = new boolean[2];
    public static boolean hasBonus;
    public static int selectedOption = -1;
    public static int previewCue;
    public static boolean strongShot;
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
    public static boolean cameraDirty = true;
    public static Unit ghostUnit;
    public static byte tossChoice;
    public static int cueTick;
    /**
     * Cue ball position saved when state 43 takes the ball for placement; it is restored before
     * state 58 is pushed.
     */
    public static int[] savedCuePos = makePair(0, 0);
    public static boolean cueBallReady;
    public static boolean specialEvent;
    public static int lineLength;
    public static int pageCount;
    public static int pageIndex;
    public static int difficulty;
    public static int[][][] levelTables;
    public static boolean[] loadDone;
    public static int loadStage;
    public static int loadProgress;
    public static int gapValue;
    public static boolean logoVisible;
    public static int splashFrame;
    /**
     * Grows by 15 each splash frame while the logo is visible.
     */
    public static int logoWidth = 40;
    /**
     * Rises by 14 a frame for the first 12 splash frames, then falls by 3 a frame.
     */
    public static int logoOffset = -128;
    public static boolean keepSoftKeys;
    public static boolean pauseRefresh;
    public static byte[] saveData;
    public static byte[] optionData;
    public static byte gameType;
    public static int gameMode;
    public static int menuSelection;
    public static int ruleSet;
    public static int promptId;
    public static int listType;
    public static boolean deleteMode;
    public static int profile;
    public static boolean skipIntro;
    public static int[][] pathTable;
    /**
     * Each entry is the index times 65536. Adding opponentOffsets[n] to a line id changes only its
     * upper 16 bits and leaves the low 16 bits alone. For opponent 2, 5701632 + 131072 gives
     * 5832704.
     */
    public static int[] opponentOffsets = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};
    public static byte startFlag;
    public static boolean assistAim;
    public static boolean shotLocked;
    public static boolean placingCueBall;
    public static byte ballIndicator;
    public static byte matchResult;
    public static boolean ballInHand;
    public static boolean respotPending;
    public static boolean shotTaken;
    public static boolean aimGuide;
    public static int[] cameraTarget = makePair(0, 0);
    public static boolean viewLocked;
    public static boolean guideDisabled;
    public static int lastPower;
    public static int shotPower;
    public static boolean powerReset = true;
    public static boolean confirmed;
    public static boolean freeView;
    public static long shotStartTime;
    public static int[] aimVector = makePair(0, 0);
    /**
     * Power value restored after every turn (state 22 exit and the restart prompts). State 19
     * strikes once it has fallen to 69632 or below.
     */
    public static int powerLevel = 131072;
    public static Unit cue;
    public static Unit cueBall;
    public static Unit aimTarget;
    public static Unit focusUnit;
    public static Actor cheatIcon;
    public static Actor profileTitle;
    public static Actor betLabel;
    public static Actor aimArrow;
    public static Actor[] playerPanels;
    public static Actor[] playerBadges;
    public static Actor[] opponentPortraits = new Actor[4];
    public static Actor vsLabel;
    public static Actor introSprite;
    public static Actor hintSprite;
    public static Actor rankSprite;
    public static Actor[] nameBars;
    public static int highlightIndex = -1;
    public static Actor[] dialogButtons = new Actor[3];
    public static Actor resultSprite;
    public static Actor scrollIndicator;
    public static Actor cueCursor;
    public static Actor selectionFrame;
    public static Actor ballMarker;
    public static boolean careerIntroShown;
    public static boolean resultDismissed;
    public static Actor[] labels = new Actor[12];
    public static int labelCount;
    public static int itemCount;
    public static int cursor;
    public static int targetItem;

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
                    if (splashFrame == 13) {
                        logoVisible = true;
                    }
                    if (logoVisible) {
                        logoWidth += 15;
                        // The clip widens by 14 pixels per frame, showing the logo from the left.
                        // Frame 13 gives 40 + 14 + 20 = 74, frame 20 gives 172 and frame 26 gives
                        // 256, wider than the 240-pixel screen.
                        gfx.setClip(0, 160 - getImage(83).getHeight(), 40 + (splashFrame - 12) * 14 + 20, 160 + getImage(83).getHeight());
                        gfx.drawImage(getImage(83), 120, 160, 3);
                    }
                    drawSplashOverlay(gfx);
                    if (splashFrame < 12) {
                        logoOffset += 14;
                    } else {
                        logoOffset -= 3;
                    }
                    splashFrame++;
                    // The splash can only end while this state is driven with input on. The load
                    // timer is held at 0 on each such frame.
                    if (prevActiveMenu) {
                        loadTimer = 0;
                        // Frame 29 ends the splash. Loading stage 0 runs next through state 2,
                        // which then enters state 1.
                        if (splashFrame >= 29) {
                            finishSplash();
                            loadStage = 0;
                            nextState = 1;
                            setState(2);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    fadeStep = 8;
                    // The two data blocks and images 83 and 99 load on entry. Image 83 is unloaded
                    // again on exit.
                    splashData = loadResource(splashData, 125);
                    splashData2 = loadResource(splashData2, 130);
                    loadImage(83);
                    loadImage(99);
                    flushImages(-1);
                    splashShown = true;
                    return;
                }
                if (action == 2) {
                    // Leaving the splash builds the menus and game data before the menu starts, so
                    // later states find them ready.
                    releaseSplash();
                    initMenus();
                    initGameData();
                    unloadImage(83);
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
                        menuCursor.draw(gfx, 0, 0);
                        // The cursor sits one pixel below the label of the current choice:
                        // labels[2] when off, labels[1] when on.
                        if (!soundChoice) {
                            menuCursor.y = labels[2].y + 1;
                        } else {
                            menuCursor.y = labels[1].y + 1;
                        }
                        menuCursor.dirty = true;
                        labels[1].dirty = true;
                        labels[2].dirty = true;
                    }
                    // Accepting moves to state 74. The choice is only copied into soundEnabled by
                    // the exit action, so it takes the value of the last toggle.
                    if (prevActiveMenu && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        setState(74);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    Actor.setCueStyle(cueStyles[currentPlayer]);
                    initSoundPrompt();
                    // The prompt always starts with sound off selected.
                    soundChoice = false;
                    loadMenuLabels();
                    prepareSoundMenu();
                    gfx.setColor(0);
                    gfx.setClip(0, 0, 240, 320);
                    gfx.fillRect(0, 0, 240, 320);
                    setSoftKeys(-1, 6684689);
                    audioEnabled = true;
                    return;
                }
                if (action == 2) {
                    soundEnabled = soundChoice;
                    clearSoftKey(1);
                    releaseLabel(labels[0]);
                    releaseLabel(labels[1]);
                    releaseLabel(labels[2]);
                    menuCursor.hide();
                    return;
                }
                return;
            case 2:
                if (action == 1) {
                    updateLoading();
                    if (prevActiveMenu) {
                        // A stage already loaded ends loading at once. Otherwise loadProgress
                        // reaching 5 marks the stage done, so the check at entry skips it next
                        // time.
                        if (isLoaded(loadStage)) {
                            loadTimer = -1;
                            setState(nextState);
                            return;
                        }
                        if (loadProgress == 5) {
                            loadDone[loadStage] = true;
                            loadTimer = -1;
                            setState(nextState);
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
                        loadGameAssets();
                        initTable(true);
                        initBalls(false);
                        setBackgroundMode(0);
                        loadCueModel(selectedCue);
                    }
                    // A stage already loaded goes straight on to nextState, except stage 0, which
                    // is always loaded again.
                    if (isLoaded(loadStage) && loadStage != 0) {
                        setState(nextState);
                        return;
                    }
                    loading = true;
                    startLoading(loadStage);
                    return;
                }
                if (action == 2) {
                    if (loadStage == 1) {
                        // Leaving stage 1 asks for a full redraw when the next screen resumes.
                        redrawOnResume = true;
                    }
                    loading = false;
                    suspended = false;
                    unloadImage(83);
                    return;
                }
                return;
            case 3:
                if (action == 1) {
                    // Cheat key 0x80 ends the frame at once while cheats are on.
                    if (cheatsEnabled && (keyPressed & 0x80) != 0) {
                        cheatWin();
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
                            prepareTurn();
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
                    aimArrow.hide();
                    playerPanels[otherPlayer].hide();
                    // gameType 3 marks this opening phase. State 6 checks it to rack again instead
                    // of ending the match.
                    gameType = 3;
                    setCameraMode(162);
                    resetCamera();
                    rackBalls();
                    setVector(cameraTarget, 0, 0);
                    aimGuide = false;
                    breakDone = false;
                    isBreak = true;
                    aimTarget.setPosition(0, 0);
                    invalidate(true);
                    cue.sprite.show();
                    // The cue animation is forced to 1 right after it is printed, so every entry
                    // here starts from the same cue animation.
                    System.out.println(new StringBuffer().append("4:").append(cue.sprite.anim).toString());
                    cue.sprite.anim = 1;
                    cue.update();
                    shotCount = 0;
                    setSoftKeys(-1, 6684693);
                    lastPower = 0;
                    shotPower = 0;
                    setTimerMode(0, 0);
                    // Only a computer opponent speaks. The line id is shifted per opponent through
                    // opponentOffsets.
                    if (aiLevels[1] != -1) {
                        say(5701632 + opponentOffsets[opponents[1]], 1);
                    }
                    // From menu entry 3, gameMode becomes 3 against a computer and 2 for two
                    // humans.
                    if (menuSelection == 3) {
                        gameMode = aiLevels[1] != -1 ? 3 : 2;
                    }
                    return;
                }
                if (action == 2) {
                    cue.sprite.hide();
                    aimArrow.hide();
                    return;
                }
                return;
            case 4:
                if (action == 1) {
                    updateScene();
                    // The opponent's portrait shows only while side 1 is active.
                    if (activeSide == 0) {
                        opponentPortraits[opponents[1]].hide();
                    } else {
                        opponentPortraits[opponents[1]].show();
                    }
                    if (prevActiveMenu) {
                        if (cheatsEnabled && (keyPressed & 0x80) != 0) {
                            cheatWin();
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
                                    Unit ball = balls[index];
                                    int startY = -1146880;
                                    setVector(saved, ball.posX, ball.posY);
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
                                    ball.contact = null;
                                    ball.state = 3;
                                    ball.sprite.setAnim(2);
                                    setVector(ball.lastPos, ball.posX, ball.posY);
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
                            prepareTurn();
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
                            setVector(cueBall.lastPos, 1196032, -3112960);
                            pushState(58);
                            return;
                        }
                        if (!shotTaken) {
                            freeView = false;
                            prepareTurn();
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
                    startPlacement();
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
                                    Unit ball = balls[index];
                                    int startY = -1146880;
                                    setVector(saved, ball.posX, ball.posY);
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
                                    ball.contact = null;
                                    ball.state = 3;
                                    ball.sprite.setAnim(2);
                                    setVector(ball.lastPos, ball.posX, ball.posY);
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
                            prepareTurn();
                            pushState(9);
                            return;
                        }
                        pushState(18);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    enterChallenge();
                    return;
                }
                if (action == 2) {
                    clearScene();
                    if (playerBadges[0].isVisible()) {
                        playerBadges[0].hide();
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
                                stopMusic();
                                playMusic(3, true, 1);
                                promptId = 6553627;
                                pushState(28);
                                return;
                            }
                            prepareNextMatch();
                            setState(3);
                            return;
                        }
                        if (gameType == 56) {
                            popState();
                            return;
                        }
                        System.out.println(new StringBuffer().append(":").append(gameMode).toString());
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
                            setState(7);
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
                    System.out.println(new StringBuffer().append("2:").append(cue.sprite.anim).toString());
                    cue.sprite.anim = 1;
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
                            say(5701634 + opponentOffsets[opponents[1]], 1);
                        } else {
                            say(5701633 + opponentOffsets[opponents[1]], 1);
                        }
                    }
                    if (gameType != 3 && gameMode == 4) {
                        if (winner == 0) {
                            say(5701635 + opponentOffsets[opponents[1]], 1);
                        } else {
                            say(5701636 + opponentOffsets[opponents[1]], 1);
                        }
                    }
                    return;
                }
                if (action == 2) {
                    setTimerMode(0, 0);
                    cue.sprite.hide();
                    saveProgress();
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
                        recordResult(profile, gameMode);
                        switch (gameMode) {
                            case 0:
                                resultSprite.hide();
                                leavingGame = true;
                                System.out.println("QUICK GAME");
                                switchState(78);
                                return;
                            case 1:
                                resultSprite.hide();
                                // The counter is raised before the shift: ++ applies to
                                // profiles[profile][4], then the new value is halved and compared
                                // with 7. Two steps make one tier, so the career completes when
                                // the counter reaches 16 (16 >> 1 = 8 > 7), while 15 still gives 7
                                // and continues. The careerComplete flag keeps this from firing
                                // twice.
                                if (++profiles[profile][4] >> 1 > 7 && !careerComplete) {
                                    clearScene();
                                    profiles[profile][0] = 4;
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
                                livesLeft = 3;
                                profiles[profile][5] = livesLeft;
                                prepareCareerMatch();
                                // The career intro (state 67) shows the first time only, until
                                // careerIntroShown is cleared.
                                if (!careerIntroShown) {
                                    careerIntroShown = true;
                                    setState(67);
                                    return;
                                }
                                // Mode 1 after the intro and mode 4 both continue below with a new
                                // match.
                                break;
                            case 2:
                            case 3:
                                resultSprite.hide();
                                promptId = 6553631;
                                pushState(28);
                                return;
                            case 4:
                                break;
                            case 5:
                                resultSprite.hide();
                                switchState(37);
                                return;
                            default:
                                return;
                        }
                        livesLeft = 3;
                        resultSprite.hide();
                        // Menu entry 2 follows the career path; other entries continue the
                        // tournament.
                        if (menuSelection == 2) {
                            // Same career counter rule as above: the raised value halved above 7,
                            // that is 16 or more, completes the career once.
                            if (++profiles[profile][4] >> 1 > 7 && !careerComplete) {
                                profiles[profile][4]--;
                                clearScene();
                                profiles[profile][0] = 4;
                                careerComplete = true;
                                textMode = 1;
                                confirmToClose = true;
                                saveProfile(profile);
                                commitSave();
                                nextState = 66;
                                switchState(2);
                                return;
                            }
                            profiles[profile][5] = 3;
                            prepareCareerMatch();
                            loadStage = 1;
                            switchState(2);
                            return;
                        }
                        // The next round must have its bit set in unlockedMask. If it does not,
                        // the round is put back and the tournament list opens.
                        if ((unlockedMask & 1 << ++tournamentRound) == 0) {
                            tournamentRound--;
                            listType = 4;
                            switchState(38);
                            return;
                        }
                        ruleSet = 3;
                        nextState = 5;
                        loadStage = 1;
                        // From round 6 on, player 1 gets opponent round - 6 (round 6 gives 0,
                        // round 7 gives 1). Player 0 then gets opponent 2 in round 0 and opponent
                        // 0 otherwise.
                        if (tournamentRound >= 6) {
                            currentPlayer = 1;
                            opponentPortraits[opponents[currentPlayer]].hide();
                            setOpponent(0 + (tournamentRound - 6));
                        }
                        currentPlayer = 0;
                        otherPlayer = 1;
                        opponentPortraits[opponents[currentPlayer]].hide();
                        setOpponent(tournamentRound == 0 ? 2 : 0);
                        switchState(2);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    setSoftKeys(-1, 6684692);
                    stopMusic();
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
                        cueBall.sprite.paused = true;
                        ghostBall.sprite.paused = true;
                        pushState(26);
                        return;
                    }
                    if ((frameCount & 8) != 0) {}
                    if (placePaused) {
                        placePaused = false;
                        cueBall.sprite.paused = false;
                        ghostBall.sprite.paused = false;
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
                    if (isPlacing()) {
                        placeSpeed = Math.min(placeSpeed + 4096, 65536);
                    } else {
                        placeSpeed = 16384;
                    }
                    cueBall.update();
                    ghostBall.update();
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            placePaused = true;
                            cueBall.sprite.paused = true;
                            ghostBall.sprite.paused = true;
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
                            cameraDirty = true;
                            popState();
                            return;
                        }
                        // Key 0x200 opens the held view (state 42) in every rule set except 1.
                        if (ruleSet != 1 && (keyPressed & 0x200) != 0) {
                            pushState(42);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    enterPlacement();
                    return;
                }
                if (action == 2) {
                    placePaused = false;
                    // On exit the placed ball keeps frame 1 and the cue follows it. The placement
                    // is marked done even if the state is left by the pause route.
                    cueBall.sprite.setFrame(1, -1);
                    cue.update();
                    if (placingCueBall) {
                        placingCueBall = false;
                        invalidate(true);
                        cue.sprite.show();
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
                            ballMarker.hide();
                        }
                        viewPaused = true;
                        cueBall.sprite.paused = true;
                        pushState(26);
                        return;
                    }
                    if (prevActiveMenu) {
                        if (viewPaused) {
                            cameraDirty = true;
                            viewPaused = false;
                            cue.sprite.paused = false;
                        }
                        if (!messagesEmpty()) {
                            viewPaused = true;
                            cueBall.sprite.paused = true;
                            pushState(40);
                            return;
                        }
                        if (activeSide != currentPlayer) {
                            viewPaused = true;
                            cueBall.sprite.paused = true;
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
                        if (tutorialWaiting && tutorialTarget > 0) {
                            if (tutorialIndex == 4) {
                                // Target 3 is the last stage of this tutorial. Reaching it clears
                                // tutorialKeys and the target, so no key is awaited any longer.
                                if (tutorialTarget != 3) {
                                    tutorialStep += 2;
                                    if (!tutorialDone) {
                                        tutorialStep--;
                                        say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                                        setVector(aimVector, 0, 1);
                                        cameraDirty = true;
                                        tutorialStep--;
                                    } else {
                                        say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                                        // The next stage waits for the keys in mask 50176 and
                                        // moves the target to 3.
                                        tutorialKeys = 50176;
                                        tutorialTarget = 3;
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
                                        setVector(aimVector, balls[2].posX - cueBall.posX, balls[2].posY - cueBall.posY);
                                        cameraDirty = true;
                                    } else {
                                        say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                                        tutorialKeys = 0;
                                        tutorialTarget = 0;
                                    }
                                }
                            } else {
                                // Other tutorials only move one step forward and show the matching
                                // text.
                                tutorialStep++;
                                say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                                tutorialTarget = 0;
                            }
                            tutorialWaiting = false;
                            viewPaused = true;
                            cueBall.sprite.paused = true;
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
                                tutorialTarget = 2;
                            } else if (tutorialStep == 4 && cameraZoom == 300.0F) {
                                advance = 1;
                                tutorialTarget = 3;
                            } else if (tutorialStep == 6 && (keyPressed & 0x800) != 0) {
                                advance = 1;
                            }
                            if (advance != 0) {
                                tutorialStep++;
                                say(tutorialTexts[tutorialIndex][1 + tutorialStep], 1);
                            }
                        }
                        if (cheatsEnabled && (keyPressed & 0x80) != 0) {
                            cheatWin();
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
                                setState(58);
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 8) != 0) {
                                refreshHud = true;
                                cheatMenuOpen = false;
                                matchResult = 1;
                                setState(6);
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 0x10) != 0) {
                                refreshHud = true;
                                cheatMenuOpen = false;
                                matchResult = 2;
                                setState(6);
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
                                commitSave();
                                playSound(10, true, 1);
                            }
                        } else {
                            // Outside the cheat menu: the mask 0x200020 goes to the stroke (state
                            // 17), key 1 to free look (state 10) unless viewLocked is set, and
                            // 0x8000 to the pause menu.
                            if ((keyPressed & ~ignoredKeys & 0x200020) != 0) {
                                setState(17);
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 1) != 0 && !viewLocked) {
                                setState(10);
                                return;
                            }
                            if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                                if (ballMarker != null) {
                                    ballMarker.hide();
                                }
                                viewPaused = true;
                                cueBall.sprite.paused = true;
                                pushState(26);
                                return;
                            }
                            // In mode 5 outside an active tutorial this key returns to the
                            // tutorial list. Otherwise, with ball in hand, it asks to place the
                            // cue ball.
                            if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                                if (gameMode == 5 && !tutorialActive) {
                                    listType = 11;
                                    switchState(38);
                                    return;
                                }
                                if (ballInHand) {
                                    placingCueBall = true;
                                }
                            }
                            if (ruleSet != 1 && (keyPressed & 0x200) != 0) {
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
                        // rotating is worked out again every frame. finishRotation runs once, on
                        // the first frame after a turn.
                        if (rotating) {
                            finishRotation();
                        }
                        rotating = false;
                        // Held keys turn the view at rotateSpeed. The speed grows by 4096 a frame
                        // while turning, up to 131072, 31 frames from the 4096 start, and drops
                        // back to 4096 when turning stops.
                        if (isKeyHeld(262160)) {
                            rotating = true;
                            rotateView(rotateSpeed);
                        } else if (isKeyHeld(524352)) {
                            rotating = true;
                            rotateView(-rotateSpeed);
                        } else if ((keyPressed & ~ignoredKeys & 0x400) != 0) {
                            if ((tutorialKeys & 0x400) != 0) {
                                tutorialDone = true;
                            }
                            rotating = true;
                            rotateView(2097152);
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
                            aimArrow.anim = 0;
                            cameraDirty = true;
                            rotateSpeed = Math.min(rotateSpeed + 4096, 131072);
                            cue.update();
                        } else {
                            rotateSpeed = 4096;
                        }
                    }
                    // The ball marker shows at the break in rule sets 0 and 1, and on every shot
                    // in rule set 2, but only when ballIndicator is not 0. The marker is made
                    // once. For a human it blinks every other frame.
                    if ((isBreak && (ruleSet == 0 || ruleSet == 1) || ruleSet == 2) && ballIndicator != 0) {
                        if (ballMarker == null) {
                            ballMarker = new Actor();
                            ballMarker.configure(89, 0, 0, -99, -99, -99, 1, 0, true);
                        }
                        ballMarker.frame = (short) ballIndicator;
                        if (aiLevels[currentPlayer] == -1) {
                            if ((frameCount & 1) == 0) {
                                ballMarker.show();
                            } else {
                                ballMarker.hide();
                            }
                        }
                        ballMarker.dirty = true;
                    }
                    // blinkTick runs 0 to 10 and wraps.
                    if (++blinkTick > 10) {
                        blinkTick = 0;
                    }
                    return;
                }
                if (action == 0) {
                    tutorialDone = false;
                    cameraDirty = true;
                    viewPaused = false;
                    // Soft keys: without ball in hand only the right key; with ball in hand both.
                    // In mode 5 both keys appear only outside an active tutorial.
                    if (!ballInHand && gameMode != 5) {
                        setSoftKeys(-1, 6684693);
                    } else if (gameMode != 5) {
                        setSoftKeys(6684694, 6684693);
                    } else if (!tutorialActive) {
                        setSoftKeys(6684688, 6684693);
                    }
                    // Every aim starts unlocked and with no forced result.
                    shotLocked = false;
                    forcedWin = false;
                    prepareTurn();
                    setLayers(true, true, true, false);
                    playerPanels[0].hide();
                    playerPanels[1].hide();
                    cue.sprite.show();
                    cue.update();
                    aimArrow.anim = 0;
                    aimArrow.show();
                    cueBall.sprite.paused = false;
                    freeLook = false;
                    resetAim();
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    tutorialDone = false;
                    viewPaused = false;
                    // The marker may never have been made, hence the null check.
                    if (ballMarker != null && ballMarker.isVisible()) {
                        ballMarker.hide();
                    }
                    aimArrow.hide();
                    cueBall.sprite.paused = true;
                    System.out.println(new StringBuffer().append("3:").append(cue.sprite.anim).toString());
                    cue.sprite.anim = 1;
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
                    if (isKeyHeld(524352)) {
                        moveCamera(16384, 0);
                    } else if (isKeyHeld(262160)) {
                        moveCamera(-16384, 0);
                    } else if (isKeyHeld(131076)) {
                        moveCamera(0, -16384);
                    } else if (isKeyHeld(1048832)) {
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
                            overlay.hide();
                            cue.sprite.paused = false;
                            aimArrow.paused = false;
                            cueBall.sprite.paused = false;
                            overlayActive = false;
                            freeLook = false;
                            refreshHud = true;
                            setState(9);
                            return;
                        }
                        // Key 0x800 switches the guide line unless guideDisabled. In tutorial 3
                        // step 1 switching it on speaks a line.
                        if ((keyPressed & ~ignoredKeys & 0x800) != 0 && !guideDisabled) {
                            aimGuide = !aimGuide;
                            if (gameType == 56 && tutorialIndex == 3 && aimGuide && tutorialStep == 1) {
                                say(6422549, overlay.isVisible() ? 2 : 1);
                            }
                            overlay.dirty = true;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x200020) != 0) {
                            overlay.hide();
                            overlayActive = false;
                            setState(17);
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
                            setState(17);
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
                    cueBall.sprite.dirty = true;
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
                        playerPanels[currentPlayer].hide();
                        cue.sprite.paused = true;
                        pushState(26);
                        return;
                    }
                    // After a pause the soft keys, panel and cue come back once.
                    if (aimPaused) {
                        setSoftKeys(6684697, 6684693);
                        aimPaused = false;
                        playerPanels[currentPlayer].show();
                        cue.sprite.paused = false;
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
                            playerPanels[currentPlayer].hide();
                            cue.sprite.paused = true;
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
                                cueBall.sprite.paused = true;
                                setState(10);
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
                    updateAim();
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
                    playerPanels[currentPlayer].paused = false;
                    playerPanels[currentPlayer].show();
                    cue.sprite.anim = 5;
                    powerReset = true;
                    shotPower = 0;
                    cue.update();
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    System.out.println(new StringBuffer().append("1:").append(cue.sprite.anim).toString());
                    cue.sprite.anim = 1;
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
                        playerPanels[currentPlayer].paused = true;
                        pushState(26);
                        return;
                    }
                    if (powerPaused) {
                        powerPaused = false;
                        playerPanels[currentPlayer].paused = false;
                    }
                    cue.update();
                    // Cue animation 9 at exactly 69632, and 8 above powerThreshold.
                    if (powerLevel == 69632) {
                        cue.sprite.anim = 9;
                    } else if (powerLevel > powerThreshold) {
                        cue.sprite.anim = 8;
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            powerPaused = true;
                            playerPanels[currentPlayer].paused = true;
                            pushState(26);
                            return;
                        }
                        // The computer's shot: the AI works while replaySteps is not -1, outside
                        // the break and while aiPhase is below 3. With aiTimer above 0, think runs
                        // up to twice a frame and stops early when it returns a negative value.
                        // Otherwise the next phase step runs and aiTimer is set back to 50.
                        if (replaySteps != -1 && !isBreak && aiPhase != 3) {
                            if (aiTimer > 0) {
                                for (int pass = 0; pass < 2; pass++) {
                                    aiTimer = Unit.think(Unit.aiState, aiTimer, true);
                                    if (aiTimer < 0) {
                                        return;
                                    }
                                }
                                return;
                            }
                            if (aiPhase < 3) {
                                if (aiPhase == 0) {
                                    startAi();
                                }
                                stepAi();
                            }
                            aiTimer = 50;
                        } else if (powerLevel > powerThreshold) {
                            savedShotCount = shotCount;
                            setState(19);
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
                        cue.sprite.anim = 0;
                        playerPanels[currentPlayer].paused = true;
                        pushState(26);
                        return;
                    }
                    if (strikePaused) {
                        cue.sprite.anim = 4;
                        playerPanels[currentPlayer].paused = false;
                        strikePaused = false;
                    }
                    cue.update();
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            strikePaused = true;
                            cue.sprite.anim = 0;
                            playerPanels[currentPlayer].paused = true;
                            pushState(26);
                            return;
                        }
                        // The strike fires when powerLevel falls to 69632 or below. shotPower
                        // above 8192 plays sound 12, lower power sound 11.
                        if (powerLevel <= 69632) {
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
                                setState(20);
                                return;
                            }
                            setState(21);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    playerPanels[currentPlayer].paused = false;
                    // strongShot is set when lastPower is 13108 or more and cleared on exit.
                    if (lastPower >= 13108) {
                        strongShot = true;
                    }
                    strikePaused = false;
                    cue.sprite.anim = 4;
                    setSoftKeys(-1, 6684693);
                    return;
                }
                if (action == 2) {
                    shotPower = 0;
                    cue.sprite.anim = 10;
                    aimArrow.hide();
                    aimArrow.paused = false;
                    cameraDelay = 750;
                    refreshHud = true;
                    nameBars[0].paused = true;
                    nameBars[0].dirty = true;
                    playerBadges[0].dirty = true;
                    playerBadges[1].paused = true;
                    nameBars[1].paused = true;
                    nameBars[1].dirty = true;
                    playerBadges[1].dirty = true;
                    strongShot = false;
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
                        cameraDirty = true;
                        resumeShot = false;
                        cue.sprite.paused = false;
                        for (int index = 0; index < 16; index++) {
                            if (!balls[index].hidden) {
                                balls[index].sprite.paused = false;
                            }
                        }
                        invalidate(true);
                    }
                    cue.sprite.hide();
                    if (prevActiveMenu) {
                        // With no preview (replaySteps -1), or at the break, the shot goes
                        // straight to simulation.
                        if (replaySteps == -1 || isBreak) {
                            setState(21);
                            return;
                        }
                        // The first replaySteps frames each advance the physics with simulate(50).
                        if (replaySteps > 0) {
                            Unit.simulate(50);
                            cue.update();
                            replaySteps--;
                        } else {
                            // Once the preview frames reach aiPhase, every unit is restored from
                            // its savedState and shotCount put back. The simulation in state 21
                            // then starts from the position before the preview.
                            if (replayFrame >= aiPhase) {
                                for (Unit unit = Unit.first; unit != null; unit = unit.next) {
                                    unit.restore(unit.savedState);
                                }
                                syncPositions();
                                shotCount = savedShotCount;
                                setState(21);
                                return;
                            }
                            if (replayFrame == 0) {
                                // The first preview frame copies 32 entries from replayStart into
                                // replayBuffer and stamps shotStartTime.
                                System.arraycopy(replayStart, 0, replayBuffer, 0, 32);
                                if (cueBall.speed >= 9780) {}
                                playSound(5, true, 1);
                                vibrate(500);
                                shotStartTime = currentTime;
                                freeView = false;
                            }
                            replayStep();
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
                    followUnit(cueBall, false);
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
                        playerPanels[currentPlayer].hide();
                        trackBalls = false;
                        pushState(26);
                        return;
                    }
                    if (simPaused) {
                        simPaused = false;
                        for (int index = 0; index < 16; index++) {
                            if (!balls[index].hidden) {
                                balls[index].sprite.paused = false;
                            }
                        }
                        playerPanels[currentPlayer].show();
                        invalidate(true);
                        trackBalls = true;
                    }
                    if (cue.sprite.anim == 11) {
                        cue.sprite.anim = 0;
                        cue.sprite.hide();
                    } else if (cue.sprite.anim != 0) {
                        cue.update();
                    }
                    // The view becomes free 600 ms after shotStartTime.
                    if (!freeView && shotStartTime + 600L <= currentTime) {
                        freeView = true;
                    }
                    // movingCount is cleared before each simulation step, so after simulate it
                    // counts only units moving in this step. A value of 0 ends the shot below.
                    Unit.movingCount = 0;
                    Unit.simulate(50);
                    // One ball is checked per frame. frameCount & 0xf cycles 0 to 15, so each of
                    // the 16 balls is tested once every 16 frames, and a ball can stay off the
                    // table for up to 15 frames before it is removed.
                    int checked = frameCount & 0xf;
                    Unit ball = balls[checked];
                    // a ball that left the table bounds is taken off the table
                    if ((ball.posX + 69632 < 16384 || ball.posX - 69632 > 2408448 || -ball.posY + 69632 < -32768
                            || -ball.posY - 69632 > 4259840) && !ball.removed) {
                        // The test widens the ball by 69632 on each side. x must stay within 16384
                        // to 2408448 and -y within -32768 to 4259840. Only a ball not yet removed
                        // is taken off, and its velocity and speed are zeroed so it stops moving.
                        ball.removed = true;
                        ball.sprite.hide();
                        ball.velocity[0] = 0;
                        ball.velocity[1] = 0;
                        ball.speed = 0;
                    }
                    for (int index = 0; index < 16; index++) {
                        // A removed ball counts its state down by one per frame until 0.
                        if (balls[index].removed && balls[index].state > 0) {
                            balls[index].state--;
                        }
                    }
                    simTicks--;
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            simPaused = true;
                            setLayers(true, true, false, false);
                            playerPanels[currentPlayer].hide();
                            trackBalls = false;
                            pushState(26);
                            return;
                        }
                        // No unit moved in this step: the shot is over, the rules run and state 22
                        // follows.
                        if (Unit.movingCount == 0) {
                            setLayers(true, true, true, false);
                            resolveShot();
                            setState(22);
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
                        pickupCount = 0;
                        followUnit(cueBall, false);
                        setLayers(false, true, false, false);
                    }
                    specialEvent = false;
                    ballInHand = false;
                    resetShotState();
                    // The modulo keeps any opponent index inside cueModels.
                    cueModel = cueModels[opponents[currentPlayer] % cueModels.length];
                    cueAngle = 135.0F;
                    return;
                }
                if (action == 2) {
                    collisionCount = 0;
                    simulating = false;
                    showTrails = false;
                    trackBalls = false;
                    cue.sprite.anim = 0;
                    cue.sprite.hide();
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
                                celebration.hide();
                                celebration = null;
                                showingCelebration = false;
                            }
                            // Choosing groups in rule set 1: a human picks through prompt 6553646.
                            // A computer side gets random(2) as its group and the other side 1
                            // minus that.
                            if (groupPrompt && aiLevels[activeSide] == -1 && ruleSet == 1 && matchResult == 0) {
                                groupPrompt = false;
                                promptId = 6553646;
                                pushState(28);
                                return;
                            }
                            if (groupPrompt && aiLevels[activeSide] != -1 && ruleSet == 1 && matchResult == 0) {
                                groupPrompt = false;
                                int group = random(2);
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
                            // playerFlags holds four ints per player; word 0 of the current player
                            // is tested here.
                            if (playerAlert[currentPlayer] && (playerFlags[(currentPlayer << 2) + 0] & 0x100) != 0) {
                                playerAlert[currentPlayer] = false;
                                say(6422589, 0);
                            }
                            // The free-ball prompt goes to a human only at the break, with no
                            // special event and no result yet. For a computer player the flag is
                            // just cleared.
                            if (freeBallPrompt && ballInHand && aiLevels[currentPlayer] == -1 && ruleSet == 1 && !specialEvent && isBreak && matchResult == 0) {
                                freeBallPrompt = false;
                                promptId = 6553647;
                                pushState(28);
                                return;
                            }
                            if (freeBallPrompt && ballInHand && aiLevels[currentPlayer] != -1 && ruleSet == 1 && matchResult == 0) {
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
                                playerPanels[currentPlayer].hide();
                                refreshPortraits();
                            } else if (gameMode == 4 && hasBonus && bonusFrame > 0) {
                                playerBadges[0].frame = (short) bonusFrame;
                                playerBadges[0].dirty = true;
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
                                    aimTarget.setPosition(cueBall.posX + 139264 + 16384, cueBall.posY);
                                    setCameraMode(162);
                                    aimTarget.update();
                                    aimTarget.hidden = false;
                                    aimTarget.removed = false;
                                    aimTarget.sprite.show();
                                    resetCamera();
                                    cue.sprite.show();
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
                                setState(6);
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
                            if (ruleSet != 1 && (keyPressed & 0x200) != 0) {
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
                        checkRules();
                    }
                    // The badge switches to frame 8 only when word 0 of the player's flags is
                    // exactly 256.
                    if (gameType != 3 && (ruleSet == 0 || ruleSet == 1) && playerFlags[(currentPlayer << 2) + 0] == 256 && playerBadges[currentPlayer].frame != 8) {
                        playerBadges[currentPlayer].frame = 8;
                    }
                    freeBallPrompt = true;
                    hasBonus = hasBonusLabel();
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    // Leaving the turn restores the power value and clears the shot flag for the
                    // next player.
                    powerLevel = 131072;
                    shotTaken = false;
                    endTurn();
                    hasBonus = false;
                    pendingMessage = null;
                    return;
                }
                return;
            case 23:
                if (action == 1) {
                    if (suspended) {
                        hintPaused = true;
                        hintSprite.hide();
                        placePaused = true;
                        cueBall.sprite.paused = true;
                        ghostBall.sprite.paused = true;
                        pushState(26);
                        return;
                    }
                    setSoftKeys(-1, -1);
                    // Pops once the hint animation has finished. The soft keys stay cleared while
                    // it plays.
                    if (prevActiveMenu && hintSprite.isFinished()) {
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
                    hintSprite.setFrame(-1, 1);
                    hintSprite.looping = false;
                    hintSprite.show();
                    hintSprite.restart();
                    return;
                }
                if (action == 2) {
                    hintSprite.hide();
                    return;
                }
                return;
            case 26:
                if (action == 1) {
                    if (pauseRefresh) {
                        showMenu(1);
                        setSoftKeys(6684688, 6684689);
                        invalidate(true);
                        menuDirty = true;
                    }
                    drawMenu(false, false);
                    // Only the first pause puts the cursor on entry 1.
                    if (firstPause) {
                        cursor = 1;
                        firstPause = false;
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            if (hintPaused) {
                                hintSprite.show();
                                hintPaused = false;
                            }
                            popState();
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            // Cursor entries: 0 leaves for state 78, 1 resumes, 2 opens the cue
                            // style list, 3 the options list (29), 4 the upsell page with return
                            // to 26, and 5 and 6 open prompts 6553629 and 6553633.
                            if (cursor == 0) {
                                leavingGame = true;
                                releaseMenu();
                                System.out.println("BUY FULL VERSION");
                                promptId = 6553632;
                                switchState(78);
                                return;
                            }
                            if (cursor == 1) {
                                if (hintPaused) {
                                    hintSprite.show();
                                    hintPaused = false;
                                }
                                popState();
                                return;
                            }
                            if (cursor == 2) {
                                releaseMenu();
                                cursor = 7;
                                listType = 7;
                                pushState(38);
                                return;
                            }
                            if (cursor == 3) {
                                releaseMenu();
                                listType = 8;
                                pushState(29);
                                return;
                            }
                            if (cursor == 4) {
                                releaseMenu();
                                returnState = 26;
                                setState(79);
                                return;
                            }
                            if (cursor == 5) {
                                releaseMenu();
                                promptId = 6553629;
                                pushState(28);
                                return;
                            }
                            if (cursor == 6) {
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
                    if (overlay != null && overlay.isVisible()) {
                        overlayActive = false;
                        overlayWasVisible = true;
                        overlay.paused = true;
                        overlay.hide();
                    }
                    cue.sprite.paused = true;
                    aimArrow.paused = true;
                    cueBall.sprite.paused = true;
                    if (cueCursor != null && cueCursor.isVisible()) {
                        cursorWasVisible = true;
                        cueCursor.hide();
                    }
                    updateScene();
                    menuDirty = true;
                    showMenu(1);
                    pauseAudio();
                    setSoftKeys(6684688, 6684689);
                    return;
                }
                if (action == 2) {
                    if (overlayWasVisible) {
                        overlayActive = true;
                        overlay.show();
                        overlayWasVisible = false;
                        aimArrow.hide();
                    }
                    if (cursorWasVisible) {
                        cursorWasVisible = false;
                        cueCursor.show();
                    }
                    cue.sprite.paused = false;
                    aimArrow.paused = false;
                    cueBall.sprite.paused = false;
                    unloadImage(185);
                    flushImages(-1);
                    restoreSoftKeys();
                    if (!pauseRefresh) {
                        releaseMenu();
                    }
                    refreshHud = true;
                    menuActive = false;
                    if (placePaused) {
                        cueBall.sprite.paused = false;
                        ghostBall.sprite.paused = false;
                    }
                    // When the paused state is the simulation (21), the aim arrow and cue stay
                    // hidden on resume.
                    if (stateStack[stackTop - 1] == 21) {
                        aimArrow.hide();
                        cue.sprite.hide();
                        setLayers(false, true, false, false);
                    }
                    if (overlay.isVisible()) {
                        cueBall.sprite.paused = true;
                        cue.sprite.paused = true;
                        overlay.dirty = true;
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
                    updatePrompt();
                    if (prevActiveMenu) {
                        // The cursor selects the button: 0 the first, 1 the second, 2 the third.
                        // Each prompt id has its own action per button.
                        if (cursor == 0 && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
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
                                    powerLevel = 131072;
                                    shotTaken = false;
                                    loading = false;
                                    strikePaused = false;
                                    ghostBall.sprite.paused = false;
                                    playerPanels[0].paused = false;
                                    playerPanels[1].paused = false;
                                    playerPanels[0].hide();
                                    playerPanels[1].hide();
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
                                        overlay.hide();
                                        cue.sprite.paused = false;
                                        aimArrow.paused = false;
                                        overlayActive = false;
                                    }
                                    currentPlayer = 0;
                                    otherPlayer = 1;
                                    assistAim = false;
                                    // Quitting an active tutorial shows a closing message first.
                                    // State 40 then finishes the tutorial and switches to
                                    // nextState 37.
                                    if (gameMode == 5 && tutorialActive) {
                                        tutorialFinished = true;
                                        tutorialSeen = true;
                                        say(6422532, 0);
                                        for (int index = 0; index < itemCount; index++) {
                                            dialogButtons[index].hide();
                                        }
                                        if (labels[0] != null) {
                                            releaseMenu();
                                            menuCursor.hide();
                                        }
                                        setSoftKeys(-1, 6684692);
                                        nextState = 37;
                                        invalidate(true);
                                        pushState(40);
                                        return;
                                    }
                                    loading = false;
                                    ghostBall.sprite.paused = false;
                                    playerPanels[0].hide();
                                    playerPanels[1].hide();
                                    if (timeLabel != null) {
                                        releaseLabel(timeLabel);
                                    }
                                    timeLabel = null;
                                    clearScene();
                                    switchState(37);
                                    return;
                                case 6553630:
                                    deleteMode = false;
                                    setText(profileTitle, text(6553659));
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
                                    coinSprite.show();
                                    tossChoice = 0;
                                    invalidate(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (cursor == 1 && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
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
                                                if (++profiles[profile][4] >> 1 > 7 && !careerComplete) {
                                                    profiles[profile][0] = 4;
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
                                                profiles[profile][5] = 3;
                                                ruleSet = profiles[profile][2];
                                                prepareCareerMatch();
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
                                                    setState(56);
                                                    return;
                                                }
                                                tutorialActive = false;
                                                commitSave();
                                                if (menuSelection == 2) {
                                                    setOpponent(opponents[0]);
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
                                                        dialogButtons[index].hide();
                                                    }
                                                    if (labels[0] != null) {
                                                        releaseMenu();
                                                        menuCursor.hide();
                                                    }
                                                    invalidate(true);
                                                    pushState(40);
                                                    return;
                                                }
                                                switchState(2);
                                                return;
                                            }
                                            listType = 11;
                                            setState(38);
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
                                    deleteMode = !deleteMode;
                                    setText(profileTitle, text(6553659));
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
                                    playerPanels[currentPlayer].hide();
                                    refreshPortraits();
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
                                    coinSprite.show();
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
                        if (cursor == 2 && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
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
                    promptBox.dirty = true;
                    showPrompt();
                    setSoftKeys(-1, 6684689);
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    // All three prompt buttons are hidden, whichever ones were used.
                    for (int index = 0; index < 3; index++) {
                        dialogButtons[index].hide();
                    }
                    if (labels[0] != null) {
                        releaseMenu();
                        menuCursor.hide();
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
                            setState(70);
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
                    menuCursor.show();
                    return;
                }
                if (action == 2) {
                    releaseMenu();
                    menuCursor.hide();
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
                        targetItem = (cursor + direction + itemCount) % itemCount;
                        scrollDir = direction;
                        scrollTarget = -scrollDir * 240;
                    }
                    // once the slide is nearly done the new item becomes the current one
                    if (targetItem != cursor && Math.abs(scrollTarget - scrollOffset) <= 60) {
                        cursor = targetItem;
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
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0 && cueUnlocked[cursor] != 0) {
                            selectedCue = cursor;
                            setState(36);
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            prepareCueSelect();
                            setState(32);
                            return;
                        }
                    }
                    return;
                }
                if (action == 3) {
                    drawBackground(overlayGfx);
                    // Locked cues draw image 34 in place of their own image.
                    overlayGfx.drawImage(getImage(cueUnlocked[cursor] != 0 ? cueImageId(94 + cursor) : 34), 120 + scrollOffset, 160, 3);
                    cueInfo.draw(overlayGfx, cursor, 180 + scrollOffset, 240, 0, 0, 0);
                    return;
                }
                if (action == 0) {
                    for (int index = 0; index < 4; index++) {
                        loadImage(cueImageId(94 + index));
                    }
                    loadImage(34);
                    loadImage(187);
                    flushImages(-1);
                    cueInfo = new Sprite();
                    cueInfo.load(loadData(187), 0);
                    itemCount = 4;
                    // The list starts at the cue already chosen, with no slide in progress.
                    cursor = targetItem = selectedCue;
                    scrollTarget = 0;
                    scrollOffset = 0;
                    setSoftKeys(6684688, 6684689);
                    return;
                }
                if (action == 2) {
                    for (int index = 0; index < 4; index++) {
                        unloadImage(cueImageId(94 + index));
                    }
                    unloadImage(34);
                    loadImage(187);
                    flushImages(-1);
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
                    if (direction != 0 || pendingScrolls > 0) {
                        if (pendingScrolls > 0) {
                            pendingScrolls--;
                        }
                        opponentPortraits[cursor].hide();
                        // In two-player mode the second player cannot take player 0's opponent,
                        // and a computer player skips it too. Each rule steps once more in the
                        // same direction.
                        cursor = (cursor + direction + itemCount) % itemCount;
                        if (currentPlayer == 1 && gameMode == 2 && opponents[0] == cursor) {
                            cursor = (cursor + direction + itemCount) % itemCount;
                        }
                        if (aiLevels[currentPlayer] != -1 && cursor == opponents[0]) {
                            cursor = (cursor + direction + itemCount) % itemCount;
                        }
                        opponentPortraits[cursor].show();
                        selectionFrame.dirty = true;
                        // A locked opponent shows text 6291465, hides the two detail labels and
                        // drops the left soft key. Confirm below works only when unlocked.
                        setText(labels[0], isOpponentUnlocked(cursor) ? text(6291456 + cursor) : text(6291465));
                        if (isOpponentUnlocked(cursor)) {
                            if (!hasSoftKey(0)) {
                                setSoftKeys(6684688, 6684689);
                            }
                            setText(labels[4], text(6291466));
                            labels[4].show();
                            setText(labels[5], text(6291467 + cursor));
                            // labels[5] is right-aligned to x 223.
                            labels[5].setPosition(223 - textWidth(text(6291467 + cursor)), 173 + baseline);
                            labels[5].show();
                        } else {
                            if (hasSoftKey(0)) {
                                setSoftKeys(6684688, -1);
                            }
                            labels[4].hide();
                            labels[5].hide();
                        }
                        labels[0].dirty = true;
                        labels[4].dirty = true;
                        labels[5].dirty = true;
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0 && isOpponentUnlocked(cursor)) {
                            setOpponent(cursor);
                            setState(33);
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            selectionFrame.hide();
                            opponentPortraits[cursor].hide();
                            if (gameMode == 1) {
                                setState(34);
                                return;
                            }
                            if (currentPlayer == 0) {
                                setState(38);
                                return;
                            }
                            prepareCueSelect();
                            setState(32);
                            return;
                        }
                    }
                    cueModel = cueModels[cursor];
                    opponentAvailable = isOpponentUnlocked(cursor);
                    // The model animation loops: time wraps to 0 once it would reach 7000.
                    animTime = animTime + frameDelta < 7000 ? animTime + frameDelta : 0;
                    ((Object3D) cueModel).animate(animTime);
                    return;
                }
                if (action == 3) {
                    drawBackground(overlayGfx);
                    drawModel(overlayGfx);
                    return;
                }
                if (action == 0) {
                    pendingScrolls = 0;
                    invalidate(true);
                    prepareOpponentSelect();
                    animTime = 0;
                    setSoftKeys(6684688, 6684689);
                    return;
                }
                if (action == 2) {
                    releaseLabel(labels[0]);
                    releaseLabel(labels[1]);
                    releaseLabel(labels[2]);
                    releaseLabel(labels[3]);
                    releaseLabel(labels[4]);
                    releaseLabel(labels[5]);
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
                                setState(36);
                                return;
                            }
                            nextState = 60;
                            loadStage = 1;
                            setState(2);
                            return;
                        }
                        if (currentPlayer == 0) {
                            setState(32);
                            return;
                        }
                        setState(31);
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
                    refreshPortraits();
                    selectionFrame.hide();
                    opponentPortraits[cursor].hide();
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
                    if ((keyPressed & ~ignoredKeys & 0x40010) != 0 && cursor > 0) {
                        cursor--;
                        int changed = 1;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x280060) != 0) {
                        if (cursor < 4) {
                            cursor++;
                            if (cursor == profileNames[profile][0].length()) {
                                profileNames[profile][0].append('a');
                            }
                            int changed = 1;
                        } else {
                            finished = 1;
                        }
                    }
                    char current = profileNames[profile][0].charAt(cursor);
                    // Letters cycle through a to z with a space between z and a, except at
                    // position 0, which never takes a space. Down from 'a' gives 'z' at position 0
                    // and ' ' elsewhere, and down from ' ' gives 'z'.
                    if ((keyPressed & ~ignoredKeys & 0x20004) != 0) {
                        char replacement;
                        if (current == 'a') {
                            if (cursor == 0) {
                                replacement = 'z';
                            } else {
                                replacement = ' ';
                            }
                        } else if (current == ' ') {
                            replacement = 'z';
                        } else {
                            replacement = (char) (current - 1);
                        }
                        profileNames[profile][0].setCharAt(cursor, replacement);
                        int changed = 1;
                    } else if ((keyPressed & ~ignoredKeys & 0x100100) != 0) {
                        char replacement;
                        // Up from 'z' gives 'a' at position 0 and ' ' elsewhere, and up from ' '
                        // gives 'a'.
                        if (current == 'z') {
                            if (cursor == 0) {
                                replacement = 'a';
                            } else {
                                replacement = ' ';
                            }
                        } else if (current == ' ') {
                            replacement = 'a';
                        } else {
                            replacement = (char) (current + 1);
                        }
                        profileNames[profile][0].setCharAt(cursor, replacement);
                        int changed = 1;
                    }
                    drawProfileBackground(gfx);
                    drawProfileCard(gfx, profile);
                    drawNameCursor(gfx, profile, cursor);
                    if (prevActiveMenu) {
                        // The name is trimmed and only kept when something is left. An all-blank
                        // name stays on this screen.
                        if (finished != 0 || (keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            String name = profileNames[profile][0].toString().trim();
                            if (name.length() != 0) {
                                currentPlayer = 0;
                                profileNames[profile][0] = new StringBuffer(name);
                                setState(32);
                                return;
                            }
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            // Back marks the profile state as 0 again and reloads the profile
                            // screen.
                            profiles[profile][0] = 0;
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
                    cursor = 0;
                    setSoftKeys(6684697, 6553669);
                    // Profile state 1 while a name is being entered; a name always has at least
                    // one letter.
                    profiles[profile][0] = 1;
                    if (profileNames[profile][0].length() == 0) {
                        profileNames[profile][0].append('a');
                    }
                    drawProfileBackground(gfx);
                    drawProfileCard(gfx, profile);
                    drawText(gfx, text(6553668), 120, 5, 0);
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
                        setSoftKeys(-1, profiles[profile][3] >= minBet ? 6684689 : 6684692);
                        drawBetScreen(gfx);
                        betLabel.show();
                        betShown = false;
                    }
                    drawBetScreen(gfx);
                    // Betting is only possible when the balance covers minBet.
                    if (profiles[profile][3] >= minBet && isKeyHeld(655428)) {
                        adjustBet(1);
                        String suffix = " ^r";
                        String prefix = bet <= minBet ? " " : "^l ";
                        int labelX = 120;
                        if (bet >= maxBet) {
                            suffix = " ";
                            // At the maximum the right marker is dropped and the label is moved
                            // left by half the width of glyph 229 of font 35 to stay centred. The
                            // bet is clamped to maxBet.
                            labelX -= (FontData.fonts[35].widths[229] & 0xff) >> 1;
                            bet = maxBet;
                        }
                        betLabel.x = labelX;
                        setText(betLabel, new StringBuffer().append(prefix).append(format(text(6684735), bet)).append(suffix).toString());
                    } else if (profiles[profile][3] >= minBet && isKeyHeld(1310992)) {
                        adjustBet(-1);
                        String suffix = bet >= maxBet ? " " : " ^r";
                        String prefix = "^l ";
                        int labelX = 120;
                        if (bet <= minBet) {
                            prefix = " ";
                            // At the minimum the left marker is dropped and the label is moved
                            // right by half the width of glyph 226, mirroring the maximum case.
                            labelX += (FontData.fonts[35].widths[226] & 0xff) >> 1;
                            bet = minBet;
                        }
                        betLabel.x = labelX;
                        setText(betLabel, new StringBuffer().append(prefix).append(format(text(6684735), bet)).append(suffix).toString());
                    }
                    if (prevActiveMenu && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        breakAimShown = false;
                        tableView = true;
                        setState(3);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    // The bet limits come from betLimits for tier counter >> 1. maxBet is also
                    // capped by the balance: with limits 100 and 500 and a balance of 150, the bet
                    // ranges from 100 to 150.
                    int tier = profiles[profile][4] >> 1;
                    bet = 0;
                    lastBalance = 0;
                    minBet = betLimits[tier][0];
                    maxBet = Math.min(betLimits[tier][1], profiles[profile][3]);
                    bet = minBet;
                    betLabel = profiles[profile][3] >= minBet
                            ? createLabel(new StringBuffer().append(" ").append(format(text(6684735), bet)).append(" ^r").toString())
                            : createLabel(wrap(text(6684683), 112));
                    // With too little money the label holds wrapped text and sits 12 pixels lower.
                    int labelY = profiles[profile][3] >= minBet ? 115 : 127;
                    betLabel.configure(39, 120 + ((FontData.fonts[35].widths[226] & 0xff) >> 1), labelY + 21, -99, -99, 1, -99, 2, false);
                    // The second visit in a row shows a message and only offers the right soft
                    // key.
                    if (betShown) {
                        setSoftKeys(-1, 6684692);
                        say(6422530, 0);
                    } else {
                        setSoftKeys(-1, profiles[profile][3] >= minBet ? 6684689 : 6684692);
                        betShown = true;
                    }
                    return;
                }
                if (action == 2) {
                    invalidate(true);
                    releaseLabel(betLabel);
                    betLabel = null;
                    lastBalance = profiles[profile][3];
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
                                    aimArrow.hide();
                                    cue.sprite.paused = true;
                                }
                                if (playerPanels[currentPlayer].isVisible()) {
                                    playerPanels[currentPlayer].hide();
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
                            startFlag = 1;
                            // Cursor 0 sets difficulty and rule set 0 without aim help, cursor 1
                            // sets both to 1 with aim help, and cursor 2 sets both to 2 and leaves
                            // aim help as it was.
                            switch (cursor) {
                                case 0:
                                    difficulty = 0;
                                    ruleSet = 0;
                                    assistAim = false;
                                    break;
                                case 1:
                                    difficulty = 1;
                                    ruleSet = 1;
                                    assistAim = true;
                                    break;
                                case 2:
                                    difficulty = 2;
                                    ruleSet = 2;
                                    break;
                                default:
                                    break;
                            }
                            // From menu entries 8 and 11 the choice opens the rules page for the
                            // chosen difficulty. Its ids are 6619136 + 2 × difficulty and the id
                            // after it, so difficulty 2 gives 6619140 and 6619141.
                            if (menuSelection == 8 || menuSelection == 11) {
                                menuRefresh = true;
                                releaseMenu();
                                pageTitle = text(6619136 + (difficulty << 1));
                                pageText = text(6619136 + (difficulty << 1) + 1);
                                confirmToClose = false;
                                textMode = 3;
                                confirmed = false;
                                pushState(69);
                                return;
                            }
                            switch (gameMode) {
                                case 1:
                                    profiles[profile][1] = opponents[0];
                                    profiles[profile][2] = ruleSet;
                                    profiles[profile][0] = 2;
                                    saveProfile(profile);
                                    if (tutorialActive) {
                                        tutorialIndex = 0;
                                        nextState = 56;
                                    } else {
                                        textMode = 0;
                                        confirmToClose = true;
                                        nextState = 66;
                                    }
                                    loadStage = 1;
                                    setState(2);
                                    return;
                                case 2:
                                case 3:
                                    nextState = 60;
                                    breakAimShown = false;
                                    loadStage = 1;
                                    setState(2);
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
                                    return;
                                }
                                setState(29);
                                return;
                            }
                            setState(31);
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
                    promptBox.dirty = true;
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
                    timeLimit = 90000L;
                    inMainMenu = true;
                    // the cheat code is entered as a fixed sequence of newly pressed keys
                    if (!cheatMenu && (keyPressed & ~ignoredKeys & cheatCode[0 + cheatProgress]) != 0) {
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
                            cheatIcon.show();
                            cheatMenu = true;
                            playSound(10, true, 1);
                        }
                    } else if ((keyPressed & ~ignoredKeys) != 0) {
                        cheatProgress = 0;
                    }
                    // Entries 2 to 5 open the upsell page on confirm, which returns to this menu.
                    if (cursor > 1 && cursor < 6 && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        releaseMenu();
                        returnState = 37;
                        setState(79);
                    }
                    if (prevActiveMenu && menuPhase == 5) {
                        suspended = false;
                        if (cheatMenu) {
                            cheatIcon.hide();
                        }
                        menuRefresh = true;
                        menuVisible = false;
                        for (int index = 0; index < labelCount; index++) {
                            labels[index].hide();
                        }
                        titleSprite.hide();
                        arrowUp.hide();
                        arrowDown.hide();
                        clipRect[0] = 0;
                        clipRect[1] = 0;
                        clipRect[2] = 240;
                        clipRect[3] = 320;
                        // Without the promo its entry is missing, so entries from 6 on are moved
                        // up by one to match the cases below.
                        if (!InGamePromo.isAvailable() && cursor >= 6) {
                            cursor++;
                        }
                        menuSelection = cursor;
                        listType = menuSelection;
                        switch (cursor) {
                            case 0:
                                returnToMenu = true;
                                System.out.println("GET THE GAME!");
                                setState(78);
                                return;
                            case 1:
                                prepareOpponents(true);
                                nextState = 60;
                                inMainMenu = false;
                                loadStage = 1;
                                setState(2);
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
                    drawScreen(185, 0, 0);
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
                    loadMenuAssets();
                    redrawOnResume = false;
                    pendingScrolls = 0;
                    if (showNewBadge && InGamePromo.isAvailable()) {
                        try {
                            // The badge image depends on whether the number in text 6553612 is 95
                            // or more. A failed image load leaves the previous value.
                            if (parseNumber(text(6553612)) >= 95) {
                                newBadgeImage = Image.createImage("/new_up.png");
                            } else {
                                newBadgeImage = Image.createImage("/new.png");
                            }
                        } catch (Exception ignored) {}
                    }
                    try {
                        lockImage = Image.createImage("/lock.png");
                    } catch (Exception ignored) {}
                    setSoftKeys(-1, 6684689);
                    loadImage(185);
                    flushImages(-1);
                    currentState = initialState;
                    ignoredKeys = 0;
                    i = 0;
                    frameTick = 0;
                    // x ^= x zeroes keyPressed, so a key from the previous state is not read as a
                    // menu choice.
                    keyPressed ^= keyPressed;
                    keyPressed &= ~0x208020;
                    currentPlayer = 0;
                    Actor.setCueStyle(cueStyles[currentPlayer]);
                    menuRefresh = true;
                    resetMainMenu();
                    buildMainMenu();
                    titleSprite.show();
                    arrowUp.setPosition(120, clipRect[1] - 6);
                    arrowUp.show();
                    arrowDown.setPosition(120, clipRect[1] + clipRect[3]);
                    arrowDown.show();
                    setVector(aimVector, 16384, 0);
                    if (cueBall != null) {
                        cueBall.sprite.hide();
                    }
                    inMenu = true;
                    invalidate(true);
                    return;
                }
                if (action == 2) {
                    splashShown = false;
                    titleSprite.hide();
                    titleSprite = null;
                    menuBackground.hide();
                    menuBackground = null;
                    if (!keepSoftKeys) {
                        releaseMenu();
                    }
                    inMenu = false;
                    menuActive = true;
                    menuRefresh = false;
                    arrowUp.hide();
                    arrowDown.hide();
                    invalidate(true);
                    unloadImage(185);
                    flushImages(-1);
                    return;
                }
                return;
            case 38:
                if (action == 1) {
                    if (!confirmed) {
                        switch (listType) {
                            case 4:
                                updateTournamentList();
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
                                    if (cursor < itemCount && (keyPressed & ~ignoredKeys & 0x2c8070) != 0) {
                                        changeCueStyle(player);
                                        invalidate(true);
                                    }
                                    drawCueStyles();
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
                                    switch (cursor) {
                                        case 0:
                                            gameMode = 3;
                                            breakDone = false;
                                            currentPlayer = 0;
                                            playerNames[0] = "";
                                            playerNames[1] = "";
                                            opponents[0] = -1;
                                            aiLevels[0] = -1;
                                            aiLevels[1] = 0;
                                            switchState(32);
                                            return;
                                        case 1:
                                            gameMode = 2;
                                            breakDone = false;
                                            currentPlayer = 0;
                                            playerNames[0] = text(6684716);
                                            playerNames[1] = text(6684717);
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
                                    // tournamentOrder maps the list position to the tournament
                                    // index. Opponents follow the same round rule as in state 7.
                                    tournamentRound = tournamentOrder[tournamentCursor];
                                    if (tournamentRound >= 6) {
                                        setOpponent(0 + (tournamentRound - 6));
                                    }
                                    currentPlayer = 0;
                                    otherPlayer = 1;
                                    setOpponent(tournamentRound == 0 ? 2 : 0);
                                    if (tutorialActive) {
                                        tutorialIndex = 0;
                                        nextState = 56;
                                    } else {
                                        nextState = 5;
                                    }
                                    loadStage = 1;
                                    switchState(2);
                                    return;
                                case 11:
                                    tutorialActive = false;
                                    tutorialSeen = true;
                                    tutorialFinished = false;
                                    tutorialIndex = cursor;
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
                                commitSave();
                                popState();
                                return;
                            }
                            if (listType != 4 && listType != 11 && listType != 3) {
                                setState(37);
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
                            menuCursor.show();
                            break;
                        case 4:
                            tournamentRound = 0;
                            tournamentCursor = 0;
                            tournamentCount = 0;
                            showMenu(10);
                            // tournamentOrder is rebuilt on every entry from the set bits of
                            // unlockedMask. The down arrow appears only when more than 5 are
                            // listed.
                            for (int index = 0; index < tournaments.length; index++) {
                                if ((unlockedMask & 1 << index) != 0) {
                                    tournamentOrder[tournamentCount++] = (byte) index;
                                }
                            }
                            arrowDown.setPosition(120, labels[4].y + 2 + (FontData.fonts[35].widths[2] & 0xff));
                            arrowUp.setPosition(120, labels[0].y - 2);
                            arrowUp.setFrame(7, -1);
                            arrowDown.setFrame(7, -1);
                            if (tournamentCount > 5) {
                                arrowDown.show();
                            }
                            break;
                        case 7:
                            {
                                inMainMenu = false;
                                showMenu(3);
                                int player = 0;
                                if (aiLevels[currentPlayer] == -1) {
                                    player = currentPlayer;
                                    Actor.setCueStyle(cueStyles[player]);
                                } else {
                                    Actor.setCueStyle(cueStyles[player]);
                                }
                                previewCue = cueStyles[player];
                                int styleValue = Actor.styleData[previewCue][3];
                                labels[6].value = styleValue;
                                // A locked style is flagged on labels[6] through looping.
                                labels[6].looping = (1 << previewCue & unlockedStyles) == 0;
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
                            menuCursor.hide();
                            break;
                        case 4:
                            livesLeft = 3;
                            arrowUp.hide();
                            arrowDown.hide();
                            arrowUp.setFrame(7, -1);
                            arrowDown.setFrame(7, -1);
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
                                Actor.setCueStyle(cueStyles[player]);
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
                            layoutMessage();
                        }
                        // Key 0x20004 scrolls the message; 0x8000 moves to the next page or
                        // closes.
                        if ((keyPressed & ~ignoredKeys & 0x20004) != 0) {
                            scrollMessage();
                            tipText.dirty = true;
                            tipFrame.dirty = true;
                        } else if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            tipText.dirty = true;
                            tipFrame.dirty = true;
                            // The last page is reached when tipText.value + 4 reaches tipLines. A
                            // finished tutorial then switches to nextState; otherwise the message
                            // state pops.
                            if (tipText.value + 4 >= tipLines) {
                                invalidate(true);
                                if (tutorialFinished) {
                                    tutorialFinished = false;
                                    tutorialActive = false;
                                    clearScene();
                                    switchState(nextState);
                                    return;
                                }
                                setSoftKeys(-1, 6684692);
                                popState();
                                return;
                            }
                            nextMessagePage();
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
                    if (cue.sprite.isVisible()) {
                        cue.sprite.paused = true;
                        aimArrow.paused = true;
                        if (!overlay.isVisible()) {
                            cue.sprite.dirty = true;
                            aimArrow.dirty = true;
                        }
                    }
                    setSoftKeys(-1, 6684692);
                    return;
                }
                if (action == 2) {
                    messageIndex = -1;
                    clearMessage();
                    if (cue != null && !overlay.isVisible()) {
                        cue.sprite.paused = false;
                        aimArrow.paused = false;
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
                        // viewUntil to 1000 ms ahead.
                        if ((keyPressed & 0x200) == 0) {
                            popState();
                            return;
                        }
                        viewUntil = currentTime + 1000L;
                        viewHeld = true;
                    }
                    if (++blinkTick > 10) {
                        blinkTick = 0;
                    }
                    return;
                }
                if (action == 0) {
                    focusOn(cueBall.model);
                    return;
                }
                if (action == 2) {
                    releaseFocus(cueBall.model);
                    viewHeld = false;
                    return;
                }
                return;
            case 43:
                if (action == 1) {
                    // dialogSteps is a script ended by -1. At the end the cursor switches to
                    // animation 2 and a 500 ms timer starts.
                    playReplayStep(dialogSteps[dialogStepIndex], 1, true);
                    cue.update();
                    cueTick++;
                    if (dialogSteps[dialogStepIndex] == -1 && cueCursor.anim != 2) {
                        cueCursor.setAnim(2);
                        startTimer(500L);
                    } else if (cueTick > 3 && cueCursor.anim == 0) {
                        cueCursor.setAnim(1);
                        cueCursor.looping = true;
                    }
                    updateScene();
                    if (prevActiveMenu && dialogSteps[dialogStepIndex] == -1 && timeElapsed()) {
                        // After the timer, an overlapping ball is pushed 65536 along x each frame
                        // until it is clear. On the first clear frame the spot is stored in
                        // lastPos, the old position restored and state 58 pushed. On the next pass
                        // (cueBallReady) the placement is confirmed with the earlier power and the
                        // state pops.
                        if (!Unit.overlaps(cueBall)) {
                            if (!cueBallReady) {
                                cueBallReady = true;
                                nextState = -1;
                                setVector(cueBall.lastPos, cueBall.posX, cueBall.posY);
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
                        cueBall.push(65536, 0);
                    }
                    return;
                }
                if (action == 0) {
                    cue.sprite.anim = 0;
                    setSoftKeys(-1, 6684693);
                    cueBall.hidden = false;
                    cueBall.removed = false;
                    cueBall.spinX = 0;
                    cueBall.spinY = 0;
                    cueBall.sprite.setAnim(2);
                    cueBall.state = 3;
                    setVector(savedCuePos, cueBall.posX, cueBall.posY);
                    // At the break the ball starts on the fixed spot. Otherwise tableLayout gives
                    // 14 ints per opponent with x and y at offsets 9 and 10, so opponent 2 uses
                    // entries 37 and 38.
                    if (isBreak) {
                        cueBall.posX = 1196032;
                        cueBall.posY = -3112960;
                    } else {
                        cueBall.posX = tableLayout[opponents[1] * 14 + 9];
                        cueBall.posY = tableLayout[opponents[1] * 14 + 10];
                    }
                    refreshHud = true;
                    dialogStepIndex = 0;
                    dialogSteps[0] = 0;
                    playReplayStep(0, 0, false);
                    cueCursor.setPosition(panelOffset + 220, panelTop + 150);
                    cueCursor.setAnim(0);
                    cueCursor.looping = false;
                    cueCursor.show();
                    return;
                }
                if (action == 2) {
                    cue.update();
                    if (placingCueBall) {
                        placingCueBall = false;
                        invalidate(true);
                    }
                    cue.sprite.show();
                    ghostBall.hidden = true;
                    cueCursor.hide();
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
                        cueCursor.hide();
                        cueTick = 0;
                        cue.sprite.hide();
                        pushState(26);
                        return;
                    }
                    playReplayStep(dialogSteps[dialogStepIndex], 1, true);
                    if (replayPaused) {
                        replayPaused = false;
                        cueCursor.show();
                        cue.sprite.show();
                    }
                    cue.update();
                    cueTick++;
                    if (dialogSteps[dialogStepIndex] == -1 && cueCursor.anim != 2) {
                        cueCursor.setAnim(2);
                        startTimer(500L);
                    } else if (cueTick >= 3 && cueCursor.anim == 0) {
                        cueCursor.setAnim(1);
                        cueCursor.looping = true;
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            replayPaused = true;
                            cueCursor.hide();
                            cueTick = 0;
                            cue.sprite.hide();
                            pushState(26);
                            return;
                        }
                        if (dialogSteps[dialogStepIndex] == -1 && timeElapsed()) {
                            // A push-out ends the turn straight away through state 22 instead of
                            // striking.
                            if (pushOut) {
                                say(6422608, 1);
                                setState(22);
                                return;
                            }
                            pushPrompt = false;
                            playerPanels[currentPlayer].show();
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
                    dialogStepIndex = 0;
                    dialogSteps[0] = 0;
                    playReplayStep(0, 0, false);
                    cue.update();
                    cue.sprite.show();
                    aimArrow.hide();
                    cueCursor.setPosition(panelOffset + 220, panelTop + 150);
                    cueCursor.setAnim(0);
                    cueCursor.looping = false;
                    cueCursor.show();
                    cue.sprite.paused = true;
                    cue.sprite.dirty = true;
                    return;
                }
                if (action == 2) {
                    cueCursor.hide();
                    cue.sprite.paused = false;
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
                        if ((keyPressed & ~ignoredKeys & 0x180140) != 0 && sliderValue < 2) {
                            sliderValue++;
                            if (sliderValue < 2 && !arrowUp.isVisible()) {
                                arrowUp.show();
                            }
                            if (sliderValue >= 2 && arrowDown.isVisible()) {
                                arrowDown.hide();
                            }
                            applyVolume();
                        }
                        if ((keyPressed & ~ignoredKeys & 0x60014) != 0 && sliderValue > 0) {
                            sliderValue--;
                            if (sliderValue > 0 && !arrowDown.isVisible()) {
                                arrowDown.show();
                            }
                            if (sliderValue <= 0 && arrowUp.isVisible()) {
                                arrowUp.hide();
                            }
                            applyVolume();
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            setState(37);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    loadOptions();
                    setSoftKeys(6684688, -1);
                    // The slider starts at 2 with only the up arrow shown.
                    sliderValue = 2;
                    arrowUp.setPosition(arrowUp.x, 15);
                    arrowDown.setPosition(arrowDown.x, 260);
                    arrowUp.show();
                    applyVolume();
                    return;
                }
                if (action == 2) {
                    selectedOption = -1;
                    invalidate(true);
                    return;
                }
                return;
            case 53:
                if (action == 1) {
                    drawProfileBackground(gfx);
                    if (profileTitle == null) {
                        profileTitle = createLabel(text(6553659));
                        profileTitle.configure(39, 120, 5, -99, -99, 1, -99, 2, true);
                    }
                    profileTitle.show();
                    drawProfiles();
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            profile = cursor;
                            if (deleteMode) {
                                if (profileTitle != null) {
                                    releaseLabel(profileTitle);
                                    profileTitle = null;
                                }
                                promptId = 6553630;
                                pushState(28);
                                return;
                            }
                            // An existing profile loads its data and shows the intro text (66)
                            // unless skipIntro is set. An empty profile is reset and goes to name
                            // entry (34).
                            if (!isProfileEmpty(cursor)) {
                                loadProfileData(cursor);
                                if (!skipIntro) {
                                    textMode = 0;
                                    confirmToClose = true;
                                    nextState = 66;
                                    loadStage = 1;
                                    setState(2);
                                    return;
                                }
                                prepareCareerMatch();
                                loadStage = 1;
                                switchState(2);
                                return;
                            }
                            resetProfile(cursor);
                            setState(34);
                            return;
                        }
                        if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            setState(37);
                            return;
                        }
                    }
                    return;
                }
                if (action == 0) {
                    invalidate(true);
                    cursor = 0;
                    deleteMode = false;
                    currentPlayer = 0;
                    // Word 3 of the current profile is set to 150 before the three profiles are
                    // loaded.
                    profiles[profile][3] = 150;
                    for (int index = 0; index < 3; index++) {
                        loadProfile(index);
                    }
                    drawProfileBackground(gfx);
                    setSoftKeys(6684688, 6684689);
                    if (profileTitle == null) {
                        profileTitle = createLabel(text(6553659));
                        profileTitle.configure(39, 120, 5, -99, -99, 1, -99, 2, true);
                    }
                    profileTitle.show();
                    careerComplete = false;
                    return;
                }
                if (action == 2) {
                    if (profileTitle != null) {
                        releaseLabel(profileTitle);
                        profileTitle = null;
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
                        if (celebration.isFinished() && celebrationTime > 0) {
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
                            if (celebrationTime <= 0 && celebration.isFinished()) {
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
                    startCelebration();
                    animTime = 0;
                    setSoftKeys(-1, -1);
                    return;
                }
                if (action == 2) {
                    if (celebration != null) {
                        celebration.hide();
                        celebration = null;
                    }
                    showingCelebration = false;
                    setTimerMode(0, 0);
                    // Labels are released by the same index as the celebration images they belong
                    // to.
                    for (int index = 0; index < celebrationImages.length; index++) {
                        if (celebrationImages[index] != null) {
                            labels[index].hide();
                            releaseLabel(labels[index]);
                            celebrationImages[index] = null;
                        }
                    }
                    invalidate(true);
                    return;
                }
                return;
            case 56:
                if (action == 1) {
                    if (tutorialActive && !overlayActive && !aimingShot && (softKeys[1] != 6684693 || softKeys[0] != -1)) {
                        setSoftKeys(-1, 6684693);
                    }
                    if (!hasSoftKey(0) && !tutorialActive) {
                        if (!arrowHidden) {
                            arrowHidden = true;
                            aimArrow.setLooping(false);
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
                                if (tutorialActive) {
                                    if (tutorialIndex == 0) {
                                        trainingStep = 0;
                                        tutorialIndex = 1;
                                        setState(56);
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
                                    tutorialActive = false;
                                    if (menuSelection == 2) {
                                        textMode = 0;
                                        confirmToClose = true;
                                        nextState = 66;
                                        loadStage = 1;
                                        setState(2);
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
                                        if (tournamentRound >= 6) {
                                            currentPlayer = 1;
                                            setOpponent(0 + (tournamentRound - 6));
                                        }
                                        nextState = 5;
                                    }
                                    loadStage = 1;
                                    switchState(2);
                                    return;
                                }
                                listType = 11;
                                setState(38);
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
                        aimArrow.setLooping(false);
                    }
                    startTutorial();
                    return;
                }
                if (action == 2) {
                    if (!aimArrow.looping) {
                        arrowHidden = false;
                        aimArrow.setLooping(true);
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
                        if (trophySprite.isFinished() && trophyDelay > 0) {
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
                    setTimerMode(2, 0);
                    trophyDelay = 1500;
                    trophySprite.setLooping(false);
                    trophySprite.show();
                    playSound(9, true, 1);
                    return;
                }
                if (action == 2) {
                    trophySprite.setAnim(0);
                    trophySprite.hide();
                    setTimerMode(0, 0);
                    trophyShown = true;
                    return;
                }
                return;
            case 58:
                if (action == 1) {
                    if (suspended) {
                        replayAnimPaused = true;
                        cueBall.sprite.paused = true;
                        ghostBall.sprite.paused = true;
                        if (cueCursor.isVisible()) {
                            cursorWasVisible = true;
                        }
                        cueCursor.hide();
                        ghostBall.sprite.hide();
                        focusUnit.sprite.hide();
                        pushState(26);
                        return;
                    }
                    if (replayAnimPaused) {
                        replayAnimPaused = false;
                        cueBall.sprite.paused = false;
                        ghostBall.sprite.paused = false;
                        focusUnit.sprite.show();
                        ghostBall.sprite.show();
                        if (cursorWasVisible) {
                            cursorWasVisible = false;
                            cueCursor.show();
                        }
                    }
                    updateScene();
                    focusUnit.update();
                    ghostBall.update();
                    // Ball in hand outside the break turns aim help on, except in rule set 2.
                    if (ballInHand && !isBreak && ruleSet != 2) {
                        assistAim = true;
                        updatePlacement();
                    }
                    if (prevActiveMenu) {
                        if (cheatsEnabled && (keyPressed & 0x80) != 0) {
                            cheatWin();
                        }
                        if ((keyPressed & ~ignoredKeys & 0x8000) != 0) {
                            replayAnimPaused = true;
                            cueBall.sprite.paused = true;
                            ghostBall.sprite.paused = true;
                            if (cueCursor.isVisible()) {
                                cursorWasVisible = true;
                            }
                            cueCursor.hide();
                            ghostBall.sprite.hide();
                            focusUnit.sprite.hide();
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
                        if (replayFinished && ghostBall.sprite.anim == 1) {
                            if (nextState != -1) {
                                pushState(nextState);
                                return;
                            }
                            popState();
                            return;
                        }
                        if (ghostBall.sprite.anim == 1) {
                            focusUnit.sprite.show();
                        }
                    }
                    return;
                }
                if (action == 0) {
                    replayFinished = false;
                    ghostBall.sprite.setAnim(0);
                    ghostBall.hidden = false;
                    ghostBall.sprite.show();
                    ghostBall.sprite.paused = false;
                    cueBall.sprite.paused = false;
                    cueBall.sprite.dirty = true;
                    cue.sprite.hide();
                    aimArrow.hide();
                    refreshHud = true;
                    return;
                }
                if (action == 2) {
                    replayAnimPaused = false;
                    focusUnit.update();
                    focusUnit.sprite.paused = true;
                    focusUnit.sprite.dirty = true;
                    ghostBall.sprite.hide();
                    cueBall.sprite.paused = true;
                    cueBall.sprite.dirty = true;
                    if (aiLevels[currentPlayer] == -1) {
                        setSoftKeys(6684694, 6684693);
                    }
                    // Returning to aiming (state 9) outside mode 5 brings the arrow and cue back.
                    if (stateStack[stackTop - 1] == 9 && gameMode != 5) {
                        aimArrow.anim = 0;
                        aimArrow.show();
                        cue.sprite.show();
                        cueBall.sprite.paused = false;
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
                    if (opponentPortraits[opponents[0]].x < 0) {
                        // Each frame the portrait moves 4 pixels right and the other parts 4
                        // pixels apart, until the portrait's x reaches 0.
                        opponentPortraits[opponents[0]].x += 4;
                        vsLabel.x -= 4;
                        nameBars[0].x -= 4;
                        nameBars[1].x += 4;
                        labels[0].x -= 4;
                        labels[1].x += 4;
                    }
                    if (animTime < ((Object3D) introAnimation).getAnimationTrack(0).getKeyframeSequence().getDuration()) {
                        // A frame longer than 500 ms advances the animation by only 50 ms, so a
                        // stall does not skip the intro.
                        animTime += frameDelta < 500 ? frameDelta : 50;
                    }
                    ((Object3D) introAnimation).animate(animTime);
                    if (prevActiveMenu && ((keyPressed & ~ignoredKeys & 0x208020) != 0
                            || animTime >= ((Object3D) introAnimation).getAnimationTrack(0).getKeyframeSequence().getDuration())) {
                        // Career goes to the bet screen (35) with the computer side first.
                        // Otherwise a computer player 1 starts; without one, player 0 does.
                        if (gameMode == 1) {
                            currentPlayer = 1;
                            otherPlayer = 0;
                            setState(35);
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
                            setState(4);
                            return;
                        }
                        tableView = true;
                        setState(3);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, 6684692);
                    startIntro();
                    animTime = 0;
                    invalidate(true);
                    drawIntro(gfx);
                    redrawIntro = false;
                    stopMusic();
                    playMusic(1, true, 1);
                    startTimer(8000L);
                    loadImage(97);
                    flushImages(-1);
                    timePrefix = text(6356996);
                    // The label reads the prefix text followed by the limit in seconds.
                    timeLabel = createLabel(new StringBuffer().append(timePrefix).append(timeLimit / 1000L).toString());
                    unloadImage(97);
                    flushImages(-1);
                    timeLabel.configure(39, 120, 10, -99, -99, 1, -99, 2, true);
                    timeLabel.show();
                    return;
                }
                if (action == 2) {
                    opponentPortraits[opponents[0]].setFrame(-1, 1);
                    opponentPortraits[opponents[1]].setFrame(-1, 1);
                    nameBars[0].setFrame(-1, 1);
                    nameBars[1].setFrame(-1, 1);
                    releaseLabel(labels[0]);
                    releaseLabel(labels[1]);
                    releaseLabel(vsLabel);
                    nameBars[0].paused = true;
                    nameBars[1].paused = true;
                    nameBars[0].hide();
                    nameBars[1].hide();
                    introSprite.hide();
                    // On exit the animation jumps to its last frame, whichever way the intro
                    // ended.
                    animTime = ((Object3D) introAnimation).getAnimationTrack(0).getKeyframeSequence().getDuration();
                    ((Object3D) introAnimation).animate(animTime);
                    opponentPortraits[opponents[0]].paused = true;
                    opponentPortraits[opponents[1]].paused = true;
                    opponentPortraits[opponents[0]].hide();
                    opponentPortraits[opponents[1]].hide();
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
                            resultSprite.hide();
                        }
                    }
                    if (prevActiveMenu && ((keyPressed & ~ignoredKeys) != 0 || resultDismissed)) {
                        // The bet comes off the balance once the result is dismissed, and is then
                        // cleared.
                        profiles[profile][3] -= bet;
                        bet = 0;
                        // Career menu with no lives left outside mode 4: in career mode, word 0 of
                        // the profile becomes 3 and a finished career shows its message (68);
                        // otherwise the next match is set up.
                        if (menuSelection == 2 && gameMode != 4 && profiles[profile][5] == 0) {
                            if (gameMode == 1) {
                                profiles[profile][0] = 3;
                                if (isCareerFinished()) {
                                    say(6422609, 0);
                                    setState(68);
                                    return;
                                }
                                setState(52);
                                return;
                            }
                            // Career counter step on a lost match with no lives left: reaching 16
                            // (16 >> 1 = 8) completes the career, otherwise a new career match is
                            // set up with 3 lives.
                            if (++profiles[profile][4] >> 1 > 7 && !careerComplete) {
                                clearScene();
                                profiles[profile][0] = 4;
                                careerComplete = true;
                                textMode = 1;
                                confirmToClose = true;
                                saveProfile(profile);
                                commitSave();
                                nextState = 66;
                                switchState(2);
                                return;
                            }
                            prepareCareerMatch();
                            gameMode = 1;
                            profiles[profile][5] = 3;
                            ruleSet = profiles[profile][2];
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
                    stopMusic();
                    playMusic(3, true, 1);
                    invalidate(true);
                    rackBalls();
                    saveProgress();
                    cue.sprite.hide();
                    resultDismissed = false;
                    // The result stays up for at most 12 seconds; any key shortens it.
                    startTimer(12000L);
                    if (gameMode != 4) {
                        resultSprite.show();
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
                    if (timeElapsed() && rankSprite.anim != 1) {
                        rankSprite.setAnim(1);
                        rankSprite.looping = false;
                    }
                    if (prevActiveMenu && rankSprite.isFinished() && rankSprite.anim == 1) {
                        setState(5);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    gameMode = 4;
                    bet = 0;
                    invalidate(true);
                    startTimer(2000L);
                    rankSprite.setAnim(0);
                    rankSprite.looping = false;
                    rankSprite.show();
                    return;
                }
                if (action == 2) {
                    rankSprite.hide();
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
                            if (opponents[1] == 3) {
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
                    drawCareerUnlock(gfx);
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
                        panelOffset += 24;
                        if (panelOffset >= 92) {
                            panelOffset = 92;
                            arrived = 1;
                        }
                    } else {
                        panelOffset -= 24;
                        if (panelOffset <= 0) {
                            panelOffset = 0;
                            arrived = 1;
                        }
                    }
                    syncPositions();
                    updatePanels();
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
                    gfx.setClip(0, 0, 240, 320);
                    drawBackground(gfx);
                    drawCenteredText(gfx, "About", 120, 53, 1);
                    int remaining = scrollText();
                    if (prevActiveMenu) {
                        // Confirm closes in confirm-to-close mode and back closes otherwise.
                        // Either way the screen also closes once scrollText returns 0.
                        if (confirmToClose && (keyPressed & ~ignoredKeys & 0x208020) != 0 || remaining == 0) {
                            closeText();
                            return;
                        }
                        if (!confirmToClose && (keyPressed & ~ignoredKeys & 0x4000) != 0 || remaining == 0) {
                            closeText();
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
                    loadAboutText();
                    if (scrollIndicator == null) {
                        scrollIndicator = new Actor();
                        scrollIndicator.imageId = 78;
                        scrollIndicator.paused = false;
                        scrollIndicator.setFrame(0, 2);
                    }
                    scrollIndicator.show();
                    return;
                }
                if (action == 2) {
                    showingAbout = false;
                    // Releases the labelsUsed labels and clears the lineCount page lines built for
                    // this text.
                    for (int index = 0; index < labelsUsed; index++) {
                        releaseLabel(labels[index]);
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
                    scrollIndicator.hide();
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
                        if (profiles[profile][4] >= 14) {
                            setState(73);
                            return;
                        }
                        if (unlockTournament(profiles[profile][4] >> 1, true)) {
                            commitSave();
                            setState(64);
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
                    drawCareerResult(gfx, profile, gameMode);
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
                        setState(52);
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
                    layoutMessage();
                    return;
                }
                if (action == 2) {
                    clearTimer();
                    clearMessage();
                    messageIndex = -1;
                    invalidate(true);
                    return;
                }
                return;
            case 69:
                if (action == 1) {
                    updateScroll();
                    // The arrows hide at the first and last page.
                    if (pageCount > 1) {
                        if (pageIndex == pageCount - 1) {
                            arrowDown.hide();
                        }
                        if (pageIndex == 0) {
                            arrowUp.hide();
                        }
                    }
                    if (prevActiveMenu) {
                        if ((keyPressed & ~ignoredKeys & 0x180140) != 0 && pageIndex < pageCount - 1) {
                            pageIndex++;
                            drawCenteredText(gfx, pageTitle, 120, 15, 0);
                            // Text modes 0, 1 and 2 are drawn centred at x 120; any other mode is
                            // drawn left-aligned at x 8.
                            if (textMode != 2 && textMode != 0 && textMode != 1) {
                                drawLeftText(gfx, pageLines[pageIndex], 8, 40, 0);
                            } else {
                                drawCenteredText(gfx, pageLines[pageIndex], 120, 40, 0);
                            }
                            if (pageCount > 1 && pageIndex == 1) {
                                arrowUp.show();
                            }
                        }
                        if ((keyPressed & ~ignoredKeys & 0x60014) != 0 && pageIndex > 0) {
                            pageIndex--;
                            if (pageCount > 1 && pageIndex == pageCount - 2) {
                                arrowDown.show();
                            }
                        }
                        if (confirmToClose && (keyPressed & ~ignoredKeys & 0x208020) != 0) {
                            closeText();
                            return;
                        }
                        if (!confirmToClose && (keyPressed & ~ignoredKeys & 0x4000) != 0) {
                            closeText();
                            return;
                        }
                    }
                    return;
                }
                if (action == 3) {
                    invalidate(true);
                    drawCenteredText(overlayGfx, pageTitle, 120, 15, 0);
                    if (textMode != 2 && textMode != 0 && textMode != 1) {
                        drawLeftText(overlayGfx, pageLines[pageIndex], 8, 40, 0);
                    } else {
                        drawCenteredText(overlayGfx, pageLines[pageIndex], 120, 40, 0);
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
                    lineLength = 22;
                    // Pages are built only when pageLines is empty. The exit action clears it, so
                    // text kept from an earlier visit is shown again without re-splitting.
                    if (pageLines == null) {
                        // split the wrapped text at '|' and DEL separators into pages of lineLength lines
                        String source = wrap(pageText, 220);
                        lineCount = countLines(source);
                        // Page count rounds up: 45 lines at 22 per page gives 45 / 22 = 2 with 1
                        // left over, so 3 pages; 44 lines gives exactly 2.
                        if (lineCount % lineLength == 0) {
                            pageCount = lineCount / lineLength;
                        } else {
                            pageCount = lineCount / lineLength + 1;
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
                            // linesOnPage is forced to lineLength so the final page is written on
                            // this pass.
                            if (end == -1) {
                                end = source.length();
                                linesOnPage = lineLength;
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
                            if (linesOnPage >= lineLength) {
                                line -= carriedLines;
                                end -= carried;
                                // An empty range writes no page, and pageIndex only counts pages
                                // actually stored.
                                if (start < end) {
                                    pageLines[pageIndex++] = new StringBuffer().append(prefix).append(source.substring(start, end)).toString();
                                    // When a stored page holds a '|', colorPrefix of its text
                                    // becomes the prefix put in front of the following pages.
                                    if (pageLines[pageIndex - 1].indexOf(124, 0) != -1) {
                                        prefix = colorPrefix(source.substring(start, end));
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
                        arrowDown.setPosition(120, 285);
                        arrowUp.setPosition(120, 35);
                        arrowUp.setFrame(7, -1);
                        arrowDown.setFrame(7, -1);
                        arrowDown.show();
                    }
                    // From here on pageCount is the number of pages actually written, which is
                    // what the paging keys and arrows use.
                    pageCount = pageIndex;
                    pageIndex = 0;
                    drawCenteredText(gfx, pageTitle, 120, 15, 0);
                    if (textMode != 2 && textMode != 0 && textMode != 1) {
                        drawLeftText(gfx, pageLines[pageIndex], 8, 40, 0);
                    } else {
                        drawCenteredText(gfx, pageLines[pageIndex], 120, 40, 0);
                    }
                    if (timeLabel != null) {
                        timeLabel.hide();
                    }
                    return;
                }
                if (action == 2) {
                    invalidate(true);
                    pageLines = null;
                    pageTitle = null;
                    pageText = null;
                    clearSoftKey(0);
                    arrowUp.hide();
                    arrowDown.hide();
                    if (timeLabel != null) {
                        timeLabel.show();
                    }
                    return;
                }
                return;
            case 70:
                if (action == 1) {
                    if (prevActiveMenu) {
                        // With no page text the options list opens again. Entry 1 from menus 8 and
                        // 11 goes back to the difficulty screen.
                        if (pageText != null) {
                            if (cursor == 1 && (menuSelection == 8 || menuSelection == 11)) {
                                setState(36);
                                return;
                            }
                            confirmToClose = false;
                            textMode = 3;
                            pushState(69);
                            return;
                        }
                        setState(29);
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    pageText = null;
                    if (overlayActive) {
                        overlay.hide();
                    }
                    if (menuSelection != 8 && menuSelection != 11) {
                        closeHud();
                        if (playerBadges[currentPlayer].isVisible()) {
                            playerBadges[currentPlayer].hide();
                        }
                    }
                    // Cursor 0 and 2 show fixed pages. Cursor 1 shows the tournament round page in
                    // mode 4 and the difficulty page otherwise.
                    switch (cursor) {
                        case 0:
                            pageTitle = text(6553650);
                            pageText = text(6553654);
                            closeHud();
                            break;
                        case 1:
                            if (menuSelection != 8 && menuSelection != 11) {
                                closeHud();
                                if (gameMode == 4) {
                                    pageTitle = text(6553676 + tournamentRound);
                                    pageText = text(6553692 + tournamentRound);
                                    break;
                                }
                                pageTitle = text(6619136 + (difficulty << 1));
                                pageText = text(6619136 + (difficulty << 1) + 1);
                                break;
                            }
                            pageTitle = text(6619136 + (difficulty << 1));
                            pageText = text(6619136 + (difficulty << 1) + 1);
                            break;
                        case 2:
                            closeHud();
                            pageTitle = text(6553723);
                            pageText = text(6553724);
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
                            aimArrow.hide();
                            if (aimPaused) {
                                cue.sprite.paused = true;
                            }
                        }
                        if (playerPanels[currentPlayer].isVisible()) {
                            playerPanels[currentPlayer].hide();
                        }
                        if (simPaused || placePaused || replayAnimPaused) {
                            cue.sprite.hide();
                        }
                        if (hasBonusLabel() && gameMode == 4) {
                            playerBadges[currentPlayer].show();
                        }
                    }
                    if (overlayActive) {
                        overlay.show();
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
                            if (softKeys[0] != -1 || softKeys[1] != -1) {
                                clearSoftKey(0);
                                clearSoftKey(1);
                            }
                            tossTime -= frameDelta;
                            if (coinSprite.isFinished() || tossTime <= 0) {
                                tossTime = 0;
                                int side = random(2);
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
                        } else if (coinSprite.isFinished() && !tossShown) {
                            if (softKeys[0] != -1 || softKeys[1] != 6684689) {
                                setSoftKeys(-1, 6684689);
                            }
                            tossShown = true;
                            coinSprite.setLooping(false);
                            coinSprite.setAnim(coinSprite.anim + 1);
                            drawText(gfx, text(coinSprite.anim == 2 ? 6684700 : 6684701), 120, 187, 0);
                        } else if (timeElapsed() || (keyPressed & ~ignoredKeys) != 0) {
                            coinSprite.hide();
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
                    aimArrow.hide();
                    playerPanels[otherPlayer].hide();
                    gameType = 3;
                    breakSelected = false;
                    rackBalls();
                    breakDone = false;
                    isBreak = true;
                    setTimerMode(0, 0);
                    invalidate(true);
                    setSoftKeys(-1, 6684693);
                    if (aiLevels[1] != -1) {
                        say(5701632 + opponentOffsets[opponents[1]], 1);
                    }
                    return;
                }
                if (action == 2) {
                    coinSprite.hide();
                    cue.sprite.hide();
                    aimArrow.hide();
                    breakDone = true;
                    gameType = 4;
                    ruleSet = 1;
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
                        if (unlockTournament(profiles[profile][4] >> 1, true)) {
                            commitSave();
                            setState(64);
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
                    profiles[profile][3] += 5000;
                    drawBonusScreen(gfx);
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
                    // The label toggles every 8 frames: shown while bit 8 of frameCount is clear.
                    if ((frameCount & 7) == 0) {
                        if ((frameCount & 8) == 0) {
                            labels[0].show();
                        } else {
                            labels[0].hide();
                        }
                    }
                    updateScene();
                    updateCredits();
                    if (prevActiveMenu && (keyPressed & ~ignoredKeys & 0x200020) != 0) {
                        setState(37);
                        return;
                    }
                    return;
                }
                if (action == 3) {
                    drawScreen(185, 0, 0);
                    return;
                }
                if (action == 0) {
                    setSoftKeys(-1, -1);
                    menuVisible = false;
                    refreshHud = true;
                    updateScene();
                    labels[0] = createLabel(text(6684672));
                    labels[0].configure(39, 120, 240, -99, -99, 1, -99, -99, false);
                    loadCredits();
                    scrollCredits(0);
                    if (cheatMenu) {
                        cheatIcon.show();
                    }
                    return;
                }
                if (action == 2) {
                    releaseCredits();
                    refreshHud = true;
                    updateScene();
                    labels[0].hide();
                    releaseLabel(labels[0]);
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
                    pauseAudio();
                    setSoftKeys(-1, 6684692);
                    if (interruptLabel == null) {
                        interruptLabel = createLabel(text(6488065));
                        interruptLabel.configure(39, 120, 160, -99, -99, 1, 8, 2, false);
                        interruptLabel.show();
                    }
                    interruptOverlay.show();
                    return;
                }
                if (action == 2) {
                    if (skipInterrupt) {
                        skipInterrupt = false;
                        suspended = false;
                        return;
                    }
                    interruptOverlay.hide();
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
                    updateUpsell();
                    if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        returnToMenu = false;
                        setState(78);
                        return;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                        // Back returns to the main menu, or ends through state 41 when leaving the
                        // game.
                        if (!leavingGame) {
                            setState(37);
                        } else {
                            switchState(41);
                        }
                        return;
                    }
                    return;
                }
                if (action == 0) {
                    clearScene();
                    loadImage(185);
                    loadImage(97);
                    flushImages(-1);
                    setBackgroundMode(3);
                    selectFont(1);
                    upsellText = null;
                    upsellText = "Midnight Pool";
                    // The title and text 6356998 are joined with '|'.
                    upsellText = new StringBuffer().append(upsellText).append("|").append(text(6356998)).toString();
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
                        setState(37);
                    } else {
                        switchState(41);
                    }
                    return;
                }
                return;
            case 79:
                if (action == 1) {
                    updateUpsellPage();
                    if (inMainMenu) {
                        menuSelection = cursor;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x208020) != 0) {
                        returnToMenu = false;
                        setState(78);
                        return;
                    }
                    if ((keyPressed & ~ignoredKeys & 0x4000) != 0) {
                        // Back returns to the state that opened this page (26 or 37).
                        setState(returnState);
                    }
                    return;
                }
                if (action == 0) {
                    clearScene();
                    loadImage(185);
                    loadImage(97);
                    flushImages(-1);
                    setBackgroundMode(3);
                    selectFont(1);
                    upsellText = null;
                    upsellText = "Midnight Pool";
                    if (timeLabel != null) {
                        timeLabel.hide();
                    }
                    return;
                }
                if (action == 2) {
                    if (timeLabel != null) {
                        timeLabel.show();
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
                    igpVisited = true;
                    // The badge stops showing after the first visit.
                    showNewBadge = false;
                    enterIgp();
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
}
