import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameResources extends Canvas implements Runnable {

    private static final int ARRAY_STEP = 4;

    public static int frameCount;
    private static DataInputStream dataStream = null;
    private static int loadState;
    public static byte[] resourceData;
    private static byte baseline;
    public static int keyPressed;
    public static int keysPressed;
    public static int initialState;
    public static Actor currentMenu;
    public static int selectedItem;
    public static int activeMask;
    public static boolean hasTarget;
    /**
     * Two groups of four ints, one per slot. Index (slot << 2) + k picks field k of a slot, so
     * slot must be 0 or 1.
     */
    public static int[] activeMask2 = new int[8];
    public static int levelIndex;
    public static int defaultIndex;
    public static int[] slotIds = new int[8];
    public static int[][] cellLinks = new int[5][2];
    public static int frameTimer;
    public static int phase = 0;
    public static int[] bufferInts = new int[8];
    public static Image logoImage;
    public static boolean cheatUnlocked = false;
    public static boolean cheatAllowed = true;
    public static int focusState;
    public static byte activeSide;
    public static int[] cachedPos = null;
    public static boolean inputLocked;
    public static boolean soundOn;
    public static boolean overlayShown;
    public static boolean fullRedraw;
    public static boolean hasSaved = false;
    public static int contentHeight;
    public static int scrollOffset;
    public static int difficulty4;
    public static int optionIndex;
    public static boolean exitRequested;
    public static byte lastKeyCode;
    public static int mapType;
    public static int difficulty2;
    public static int mode;
    public static int promptId;
    public static int currentSlot;
    /**
     * Entry n equals n << 16. Adding one to a base message id moves only the upper 16 bits, so
     * each level gets its own id (index 2 adds 131072).
     */
    public static int[] scoreSteps = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};
    public static boolean cameraLocked;
    public static boolean gameOver;
    public static byte direction;
    public static boolean fadeActive;
    public static int fadeAlpha;
    public static boolean cameraFollows = true;
    public static boolean controlsFlipped;
    public static int[] cameraVec = newVector(0, 0);
    public static Unit battleSprite;
    public static Unit activeSprite;
    public static String[] labelTexts = new String[50];
    public static Actor menuSprite;
    public static Actor[] scrollBars;
    public static Actor[] cursorSprites = new Actor[4];
    public static Actor activeItem;
    public static Actor dialog;
    public static Actor[] buttons;
    public static Actor[] ballSprites = new Actor[3];
    public static Actor cursorSprite2;
    public static Actor[] buttonList = new Actor[12];
    public static int itemCount;
    public static int ballCount;
    public static int blinkIndex;
    public static Actor cueSprite;
    public static Actor barSprite;
    public static Actor backdrop;
    public static boolean needsLayout;
    public static boolean dialogOpen;
    public static boolean animating;
    public static int[] clipRect = new int[4];
    public static int lastAction2;
    public static int rowHeight;
    public static int centerX;
    public static int scrollOffset2;
    public static int baseY;
    public static Actor messageItem;
    public static Actor footerBar;
    public static Actor upArrow;
    public static int bonusRoll;
    public static int shopTimer;
    public static int colorA;
    public static int colorB;
    public static int[] lastCursor = new int[2];
    public static String[] slotNames = new String[2];
    public static int activeSlot;
    public static boolean allowInput;
    public static int[] levelIndex3 = new int[2];
    public static Unit dialog2;
    public static Unit[] dotSprites = new Unit[16];
    public static Actor cursorSprite;
    public static boolean inBattle;
    public static boolean isHighlight;
    public static int mode2;
    /**
     * A static field read through a null-typed expression does not dereference it, so this cannot
     * throw. activeSlot is still 0 when this initializer runs, so dividerY starts at 92.
     */
    public static int dividerY = 92 - ((GameResources) null).activeSlot * 92;
    public static int dividerOffset;
    public static Actor[] animSprites = new Actor[6];
    public static Actor pauseMenu;
    public static int resultCode;
    public static int langId;
    public static int delayCounter;
    public static boolean flagOn;
    public static String[] menuLabels = new String[5];
    public static String[] menuItemStrings;
    public static String menuItemsText;
    public static String headingText;
    public static int itemStringCount;
    public static int itemStringIndex;
    public static int visibleItems;
    public static boolean bonusTriggered;
    public static int[][] cellCounts = new int[3][8];
    public static int minX;
    public static int maxX;
    public static int pageCounter;
    public static Graphics backBuffer;
    public static int frameDelta;
    public boolean hasNewRecord;

    public void updateMenu() {
        int deltaX = 0;
        if (this.needsLayout || this.exitRequested) {
            if (this.needsLayout) {
                playSfx(0);
            }
            if (this.hasNewRecord && !menuSprite.isAttached()) {
                menuSprite.attach();
            }
            enterScreen(6);
            if (!DisplayHelper.isActive() && difficulty2 >= 6) {
                blinkIndex = difficulty2 - 1;
            } else if (blinkIndex == 0 && difficulty2 < 6) {
                blinkIndex = 1;
            } else {
                blinkIndex = difficulty2;
            }
            buttonList[0].detach();
            // Subtraction binds tighter than >>, so this is 150 + (75 - h) / 2. It centres a frame
            // of height h in the 75-pixel band starting at y = 150, the same band as clipRect. For
            // h = 15 it gives 180. The & 0xFF reads the byte as unsigned.
            centerX = 150 + (75 - (SpriteData.frames[35].sizes[2] & 0xFF) >> 1);
            int y = centerX;
            int maxValue = 0;
            // Lays out the carousel starting at the selected entry, wrapping the index past
            // itemCount. The first half goes at centerX and below in steps of 15, then the rest
            // wrap above. With itemCount = 5 the y values in visiting order are c, c+15, c-45,
            // c-30, c-15.
            for (int i = 0, idx = blinkIndex; i < itemCount; i++) {
                if (idx >= itemCount) {
                    idx = 0;
                }
                buttonList[idx].posY = y;
                buttonList[idx].visible = true;
                // After the middle entry, y jumps to the top row. Odd counts start one row higher,
                // so the extra entry sits above.
                if (i == (itemCount >> 1) - 1) {
                    y = centerX - (itemCount >> 1) * 15;
                    if ((itemCount & 0x1) != 0) {
                        y -= 15;
                    }
                } else {
                    y += 15;
                }
                int i1 = countLines(labelTexts[buttonList[i].extent]);
                if (i1 > maxValue) {
                    maxValue = i1;
                }
                if (buttonList[idx].posY < minX) {
                    minX = buttonList[idx].posY;
                }
                if (buttonList[idx].posY > maxX) {
                    maxX = buttonList[idx].posY;
                }
                idx++;
            }
            // 120 is half the 240-pixel width. baseY keeps this resting x so the swing at the end
            // of the method oscillates around it.
            barSprite.posX = (120 - (maxValue >> 1) - 15);
            barSprite.posY = 188;
            baseY = barSprite.posX;
        }
        // Keeps the five entries centred on blinkIndex attached. Adding ballCount before % keeps
        // the index non-negative, because Java's % keeps the sign of the dividend. This needs
        // ballCount >= 2.
        buttonList[(blinkIndex + 2 + ballCount) % ballCount].attach();
        buttonList[(blinkIndex + 1 + ballCount) % ballCount].attach();
        buttonList[blinkIndex].attach();
        buttonList[(blinkIndex - 1 + ballCount) % ballCount].attach();
        buttonList[(blinkIndex - 2 + ballCount) % ballCount].attach();
        if (this.needsLayout) {
            lastAction2 = 0;
            Actor.setDrawLayer(0);
            clipRect[0] = 0;
            clipRect[1] = 150;
            clipRect[2] = 240;
            clipRect[3] = 75;
            this.needsLayout = false;
            rowHeight = 0;
            barSprite.attach();
            upArrow.setPosition(120, clipRect[1] - 6);
            upArrow.attach();
            footerBar.setPosition(120, clipRect[1] + clipRect[3] + 4);
            footerBar.attach();
            setSoftKeys(-1, 6684689);
        } else {
            animating = true;
        }
        boolean flag = false;
        // Bits set in keysPressed but clear in keyPressed, limited to this mask, count as a press
        // for this frame only.
        if ((keysPressed & ~keyPressed & 0x208020) != 0) {
            if (DisplayHelper.isActive() && blinkIndex == 6) {
                this.cheatUnlocked = true;
            }
            flag = true;
        }
        deltaX = 0;
        // When idle with no press, the entries three places away are detached and the selection
        // may move. Otherwise scrollOffset2 steps toward zero by 3 per frame. It lands exactly on
        // 0 only if it starts as a multiple of 3.
        if (scrollOffset2 == 0 && lastAction2 < 2 && !flag) {
            backdrop.dirty = true;
            buttonList[(blinkIndex + 3 + ballCount) % ballCount].detach();
            buttonList[(blinkIndex - 3 + ballCount) % ballCount].detach();
            moveSelection(true, false);
        } else if (scrollOffset2 < 0 && lastAction2 < 2) {
            deltaX = 3;
        } else if (scrollOffset2 > 0 && lastAction2 < 2) {
            deltaX = -3;
        }
        scrollOffset2 = scrollOffset2 + deltaX;
        if (deltaX != 0 || focusState > 0) {
            if (focusState > 0) {
                focusState--;
            }
            lastAction2 = 1;
            backdrop.dirty = true;
            int i = centerX - (itemCount >> 1) * 15;
            int i1 = centerX + (itemCount >> 1) * 15;
            if ((itemCount & 0x1) != 0) {
                i = i - 7;
                i1 = i1 + 7;
            }
            // Every entry shifts by the same deltaX, so the spacing of 15 is kept while scrolling.
            for (int idx = 0; idx < itemCount; idx++) {
                buttonList[idx].posY = buttonList[idx].posY + deltaX;
                buttonList[idx].dirty = true;
            }
            setPendingRedraw(true);
        } else {
            // wrap items that scrolled past either end of the carousel
            for (int i = 0; i < itemCount; i++) {
                if (buttonList[i].posY > maxX) {
                    buttonList[i].posY = minX;
                } else if (buttonList[i].posY < minX) {
                    buttonList[i].posY = maxX;
                }
            }
        }
        // lastAction2: 0 idle, 1 scrolling, 2 swinging bar, 3 bar sliding to the selection, 4
        // selection sliding off screen, 5 finished.
        if (scrollOffset2 == 0 && lastAction2 == 1) {
            lastAction2 = 0;
        }
        if (lastAction2 == 0) {
            if ((keysPressed & ~keyPressed & 0x208020) != 0) {
                // Only entries 0, 1 and 6 to 10 react to a press. Any other selection leaves the
                // state at 0.
                if (blinkIndex != 1 && blinkIndex != 0 && blinkIndex != 6 && blinkIndex != 7 && blinkIndex != 9 && blinkIndex != 10 && blinkIndex != 8) {
                } else {
                    lastAction2 = 3;
                }
            } else if (buttonList[blinkIndex].posX > 120) {
                lastAction2 = 4;
            }
        }
        if (lastAction2 == 0 || lastAction2 == 1) {
            rowHeight = rowHeight + 6;
        } else if (lastAction2 == 2) {
            rowHeight = rowHeight + 12;
            int i = rowHeight;
            // Stepping by 12 cannot jump over this 17-value window. Any run of values passing 184
            // lands on one of 184 to 195 before exceeding 200.
            if (rowHeight >= 184 && rowHeight <= 200) {
                lastAction2 = 3;
                rowHeight = barSprite.posX;
            }
            barSprite.dirty = true;
        } else if (lastAction2 == 3) {
            barSprite.posX = barSprite.posX + 12;
            // The bar stops exactly at the selection's x minus half of countLines for its label.
            // It is clamped rather than allowed to overshoot by up to 11.
            if (barSprite.posX >= buttonList[blinkIndex].posX - (countLines(labelTexts[buttonList[blinkIndex].extent]) >> 1)) {
                barSprite.posX = buttonList[blinkIndex].posX - (countLines(labelTexts[buttonList[blinkIndex].extent]) >> 1);
                lastAction2 = 4;
                playMusic(5, false , 1);
            }
            buttonList[(blinkIndex + 2 + ballCount) % ballCount].dirty = true;
            buttonList[(blinkIndex + 1 + ballCount) % ballCount].dirty = true;
            buttonList[blinkIndex].dirty = true;
            buttonList[(blinkIndex - 1 + ballCount) % ballCount].dirty = true;
            buttonList[(blinkIndex - 2 + ballCount) % ballCount].dirty = true;
            setPendingRedraw(true);
        } else if (lastAction2 == 4) {
            buttonList[blinkIndex].posX = buttonList[blinkIndex].posX + 16;
            // posX > 360 puts the entry fully past the right edge of the 240-wide screen. State 5
            // matches no branch, so all movement stops.
            if (buttonList[blinkIndex].posX - 120 > 240) {
                lastAction2 = 5;
            }
            buttonList[(blinkIndex + 2 + ballCount) % ballCount].dirty = true;
            buttonList[(blinkIndex + 1 + ballCount) % ballCount].dirty = true;
            buttonList[blinkIndex].dirty = true;
            buttonList[(blinkIndex - 1 + ballCount) % ballCount].dirty = true;
            buttonList[(blinkIndex - 2 + ballCount) % ballCount].dirty = true;
            cueSprite.posX = cueSprite.posX + 16;
            setPendingRedraw(true);
        }
        if (lastAction2 <= 2) {
            // Keeps rowHeight in 0..256 before it is passed to sinIndex. The wrap happens only
            // while the bar is swinging.
            if (rowHeight > 256) {
                rowHeight = rowHeight - 256;
            }
            // *10 >> 14 maps a result of 16384 to 10 pixels, so the bar is offset from baseY by at
            // most that amount for such inputs.
            int i = sinIndex(rowHeight) * 10 >> 14;
            barSprite.posX = baseY + i;
        }
    }

    public void startLevel() {
        activeMask = 0;
        mode = difficulty4;
        lastKeyCode = ((byte) 4);
        if (mode == 0) {
            applyLoadedFrames();
            restoreLevel(144);
        } else if (mode == 1) {
            applyLoadedFrames();
            restoreLevel(144);
            applyDefaultFrames();
        } else if (mode == 2) {
            applyLoadedFrames();
            restoreLevel(145);
        }
        jitterParticles();
        allowInput = false;
        fadeActive = false;
        resetGame();
        if (difficulty2 == 2) {
            if (cellCounts[currentSlot][5] > 0) {
                cellCounts[currentSlot][5]--;
            } else {
                cellCounts[currentSlot][5] = 0;
            }
        }
        if (mode == 2) {
            bonusTriggered = true;
            hasTarget = false;
            direction = 1;
            activeMask2[(activeSlot << 2) + 1] = 1 << direction;
            activeMask2[(1 - activeSlot << 2) + 1] = 1 << direction;
            scrollBars[0].speed = (short) direction;
            scrollBars[1].speed = (short) direction;
            queueMessageId(6422566, 0);
        } else {
            direction = 0;
        }
        updateMenus();
        gameOver = true;
        setPendingRedraw(true);
        saveState();
        if (difficulty2 == 1) {
            queueMessageId(5701632 + scoreSteps[levelIndex3[1]], 1);
        }
    }

    public void buildItemList() {
        if (menuItemStrings == null) {
            String str = wrapText(menuItemsText, 180);
            itemStringCount = countTokens(str);
            menuItemStrings = new String[itemStringCount];
            int index = 0;
            int token = -1;
            // entries are separated by '|' or DEL, whichever comes first
            for (int i = 0; i < itemStringCount; i++) {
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
                menuItemStrings[i] = str.substring(token + 1, next);
                token = next;
            }
        }
        // At most 8 rows, placed at y = 227, 247, ... 367.
        visibleItems = Math.min(itemStringCount, ARRAY_STEP << 1);
        itemStringIndex = 0;
        int y = 227;
        for (int i = 0; i < visibleItems; i++) {
            buttonList[i] = allocItem(menuItemStrings[itemStringIndex]);
            buttonList[i].configure(39, 120, y, -99, -99, 1, ARRAY_STEP << 1, 1, false);
            buttonList[i].attach();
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
        int remaining = this.visibleItems;
        for (int i = 0; i < this.visibleItems; i++) {
            buttonList[i].posY = buttonList[i].posY - step;
            // An entry above y = 72 is reused for the next string and moved down 160, which is
            // eight rows of 20, so it rejoins below the last row. When no strings are left it is
            // released instead.
            if (buttonList[i].posY < 72) {
                if (itemStringIndex < itemStringCount) {
                    setItemText(buttonList[i], menuItemStrings[itemStringIndex++]);
                    buttonList[i].posY = buttonList[i].posY + 160;
                } else {
                    releaseItem(buttonList[i]);
                    remaining--;
                }
            }
        }
        // This is visibleItems minus the entries released during this call.
        return remaining;
    }

    public void drawHeader() {
        setPendingRedraw(true);
        if (inBattle) {
            setSoftKeys(-1, 6684692);
        } else {
            setSoftKeys(6684688, -1);
        }
        // The scroll arrows appear only when contentHeight exceeds 16.
        if (contentHeight - 15 > 1) {
            footerBar.setPosition(120, 285);
            upArrow.setPosition(120, 35);
            upArrow.setAnimation(7, -1);
            footerBar.setAnimation(7, -1);
            footerBar.attach();
        }
        drawLines(backBuffer, this.headingText, 120, 15, 0);
        // Sides 0 to 2 centre the text at x 120. Any other value left-aligns it at x 8.
        if (activeSide == 2 || activeSide == 0 || activeSide == 1) {
            drawLines(backBuffer, this.menuItemStrings[this.scrollOffset], 120, 40, 0);
        } else {
            drawText(backBuffer, this.menuItemStrings[this.scrollOffset], 8, 40, 0);
        }
    }

    public void pulseFade() {
        // The step grows with the level: 491 at 0, and 737 + 491 = 1228 at 8192. cameraFollows
        // doubles as the direction flag, so the value ping-pongs between 0 and 16384.
        int delta = (int) (fadeAlpha * 1474L >> 14) + 491;
        if (cameraFollows) {
            fadeAlpha = fadeAlpha + delta;
            if (fadeAlpha > 16384) {
                fadeAlpha = 16384;
                cameraFollows = false;
            }
        } else {
            fadeAlpha = fadeAlpha - delta;
            if (fadeAlpha < 0) {
                fadeAlpha = 0;
                cameraFollows = true;
            }
        }
    }

    public static void drawPulseDot(Graphics g, int i) {
        // Once the shown colour reaches its target, the target alternates between colorA and
        // colorB.
        if (bonusRoll == shopTimer) {
            bonusRoll = (bonusRoll == colorA ? colorB : colorA);
        } else {
            // move each RGB channel halfway toward the target colour
            int[] at = {(bonusRoll & 0xFF0000) >> 16, (bonusRoll & 0xFF00) >> 8, bonusRoll & 0xFF};
            int[] ai1 = {(shopTimer & 0xFF0000) >> 16, (shopTimer & 0xFF00) >> 8, shopTimer & 0xFF};
            // ARRAY_STEP - 1 is the three RGB channels. Each moves by half the gap plus one. That
            // is never more than the gap, so it cannot overshoot and a gap of 1 still closes. A
            // full 255 gap closes in about eight frames.
            for (int j = 0; j < (ARRAY_STEP - 1); j++) {
                if (ai1[j] < at[j]) {
                    ai1[j] += (at[j] - ai1[j] >> 1) + 1;
                } else if (ai1[j] > at[j]) {
                    ai1[j] -= (ai1[j] - at[j] >> 1) + 1;
                }
            }
            shopTimer = (ai1[0] << 16 | ai1[1] << 8 | ai1[2]);
        }
        g.setColor(shopTimer);
        // The clip is widened to the whole 240 x 320 screen before drawing, so a narrower clip set
        // elsewhere cannot hide the ring.
        g.setClip(0, 0, 240, 320);
        int size = 8;
        // An 8 x 8 ring centred on the actor, one pixel higher.
        g.drawArc(dotSprites[i].actor.posX - 4, dotSprites[i].actor.posY - 4 - 1, size, size, 0, 360);
    }

    public void layoutSelection() {
        if (GameResources.lastCursor[1] != -1) {
            mode2 = 1;
            activeSlot = 0;
            dividerY = 0;
            dividerOffset = 0;
        } else {
            mode2 = 0;
            activeSlot = 0;
            dividerY = 92;
            dividerOffset = 0;
        }
        GameResources.buttons[0].configure(39, 45, 212, -99, -99, -99, -99, 2, false);
        GameResources.buttons[0].attach();
        // The right-hand item is right-aligned: 40 plus 5 pixels in from the right edge, less its
        // text width.
        GameResources.buttons[1].configure(39, 240 - textWidth(GameResources.slotNames[1]) - 5 - 40, 212, -99, -99, -99, -99, 2, false);
        GameResources.buttons[1].attach();
        String firstLabel = getString(6684716);
        GameResources.buttonList[0] = allocItem(firstLabel);
        GameResources.buttonList[0].configure(39, 45, 100, -99, -99, -99, -99, 2, false);
        GameResources.buttonList[0].attach();
        String secondLabel = getString((GameResources.lastCursor[1] == -1 ? 6684717 : 6684718));
        GameResources.buttonList[1] = allocItem(secondLabel);
        GameResources.buttonList[1].configure(39, 240 - textWidth(secondLabel) - 5 - 40, 100, -99, -99, -99, -99, 2, false);
        GameResources.buttonList[1].attach();
        GameResources.dialog.setAnimation(0, 0);
        GameResources.dialog.attach();
        int cursorIndex = GameResources.levelIndex3[0];
        // The two figures start off screen at x -40 and x 280 and face opposite ways.
        GameResources.cursorSprites[cursorIndex].configure(-99, -40, 195, -99, 0, -99, -99, 2, false);
        GameResources.cursorSprites[cursorIndex].setFacing(false, (byte) 1);
        GameResources.cursorSprites[cursorIndex].attach();
        int itemIndex = GameResources.levelIndex3[1];
        GameResources.activeItem = GameResources.cursorSprites[itemIndex].copy();
        GameResources.activeItem.configure(46, 280, 195, -99, 0, -99, 1, 2, false);
        GameResources.activeItem.setFacing(true, (byte) 1);
        GameResources.activeItem.attach();
    }

    public static void createBackdrop() {
        backdrop = new Actor();
        backdrop.configure(82, 0, 0, -99, -99, -99, 7, 2, true);
        clipRect[0] = 0;
        clipRect[1] = 150;
        clipRect[2] = 240;
        clipRect[3] = 75;
        backdrop.attach();
    }

    public static void createTitleBar() {
        barSprite = new Actor();
        barSprite.configure(24, 40, 188, -99, -99, 0, 6, 2, false);
    }

    public void layoutOptions() {
        // Defaults to two choices with the second selected. The prompts below select the first
        // instead.
        ballCount = 2;
        blinkIndex = 1;
        if (promptId == 6553627 || promptId == 6553631) {
            if (difficulty2 == 1 || difficulty2 == 11 || difficulty2 == 4 || difficulty2 == 2 || mapType == 4 || mapType == 5 || lastKeyCode == 3) {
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
            ballCount = 3;
            setItemText(ballSprites[2], getString(6553649));
            ballSprites[2].configure(39, 120, cursorSprite.posY + cursorSprite.extent - 11 - 3 - 12, -99, -99, 1, ARRAY_STEP << 1, 2, true);
            ballSprites[2].attach();
            verticalShift = 11;
            offset = -4;
        }
        setItemText(ballSprites[1], getString(firstId));
        ballSprites[1].configure(39, 120, cursorSprite.posY + cursorSprite.extent - 11 - 3 - verticalShift - 12 + offset, -99, -99, 1, ARRAY_STEP << 1, 2, true);
        ballSprites[1].attach();
        setItemText(ballSprites[0], getString(secondId));
        ballSprites[0].configure(39, 120, cursorSprite.posY + cursorSprite.extent - 22 - 3 - verticalShift - 4 - 12 + offset, -99, -99, 1, ARRAY_STEP << 1, 2, true);
        ballSprites[0].attach();
        // The cue marker sits one pixel below the selected choice's y and is kept in step in
        // moveCursor.
        cueSprite.posY = (ballSprites[blinkIndex].posY + 1);
        cueSprite.visible = true;
        cueSprite.attach();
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
        // If both masks match in one frame, +1 wins. Adding ballCount before % wraps -1 to the
        // last choice.
        if ((keysPressed & ~keyPressed & 0x180140) != 0) {
            direction = 1;
        } else if ((keysPressed & ~keyPressed & 0x60014) != 0) {
            direction = -1;
        }
        if (direction != 0) {
            cueSprite.render(backBuffer, 0, 0);
            ballSprites[blinkIndex].dirty = true;
            blinkIndex = (blinkIndex + direction + ballCount) % ballCount;
            cueSprite.posY = (ballSprites[blinkIndex].posY + 1);
            cueSprite.dirty = true;
            ballSprites[blinkIndex].dirty = true;
        }
    }

    public static void resetDots() {
        if (dotSprites != null) {
            // The fixed count of 16 matches the dotSprites array, and every entry must be
            // non-null.
            for (int i = 0; i < 16; i++) {
                dotSprites[i].health = 0;
                assignVector(dotSprites[i].position, 0, 0);
                assignVector(dotSprites[i].velocity, 0, 0);
                dotSprites[i].angle = 0;
                dotSprites[i].delay = 0;
                dotSprites[i].timer = 0;
            }
        }
    }

    public static void buildSlotMenu() {
        ballCount = 4;
        blinkIndex = 0;
        // Advances to the first slot for which isSlotUnlocked is true.
        while (!isSlotUnlocked(blinkIndex) && blinkIndex < 4) {
            blinkIndex++;
        }
        cursorSprite2.setPosition(5, 93);
        cursorSprite2.attach();
        for (int idx = 3; idx >= 0; idx--) {
            cursorSprites[idx].setPosition(175, 171);
            // extent 0 marks an unlocked slot and 4 a locked one.
            cursorSprites[idx].extent = isSlotUnlocked(idx) ? 0 : 4;
            cursorSprites[idx].setFacing(false, (byte) 1);
        }
        cursorSprites[blinkIndex].attach();
        String title;
        if (lastCursor[activeSlot] == -1) {
            if (mapType == 2) {
                buttonList[1] = allocItem(new StringBuffer().append(getString(activeSlot == 0 ? 6684716 : 6684717)).append("|").append(getString(6553655)).toString());
                buttonList[1].setPosition(120, 5);
            } else {
                buttonList[1] = allocItem(getString(6553655));
                buttonList[1].setPosition(120, 15);
            }
        } else {
            buttonList[1] = allocItem(getString(6553656));
            buttonList[1].setPosition(120, 15);
        }
        buttonList[1].style = 1;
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
            buttonList[idx].anchor = 39;
            buttonList[idx].visible = true;
            buttonList[idx].attach();
        }
    }

    public void refreshMenu() {
        overlayShown = false;
        dialog2.actor.attach();
        dialog2.actor.visible = false;
        setSoftKeys(-1, 6684693);
        battleSprite.actor.extent = 0;
        activeSprite.visible = false;
        activeSprite.route = null;
        activeSprite.dirty = false;
        activeSprite.delay = 0;
        activeSprite.timer = 0;
        activeSprite.actor.setFrame(2);
        activeSprite.actor.setAnimation(2, -1);
        activeSprite.actor.attach();
        activeSprite.state = 3;
        // Once the game is over and input is still blocked, the battle sprite is removed and the
        // camera locked. Otherwise the colours are set unless a full redraw is pending.
        if (gameOver && !allowInput) {
            battleSprite.actor.detach();
            cameraLocked = true;
            setPendingRedraw(true);
        } else if (!fullRedraw) {
            activeSprite.fillColor = 1196032;
            activeSprite.borderColor = -3112960;
        }
    }

    public static void buildDividerItems() {
        for (int i = 0; i < menuLabels.length; i++) {
            // Null labels are skipped, so those buttonList slots keep what they held before.
            if (menuLabels[i] != null) {
                buttonList[i] = allocItem(menuLabels[i]);
                buttonList[i].configure(39, 120, 207 + i * 20, -99, -99, 1, -99, -99, true);
                buttonList[i].attach();
            }
        }
    }

    public void applyOption() {
        // -1 means no sprite. Any other value indexes animSprites, which has six entries, so 0 to
        // 5.
        if (resultCode != -1) {
            pauseMenu = animSprites[resultCode];
            pauseMenu.setFrame(langId);
            pauseMenu.setEnabled(flagOn);
            pauseMenu.attach();
        }
        delayCounter = 3000;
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
        setMenuValues(valueA, valueB);
        pageCounter = 0;
    }
}
