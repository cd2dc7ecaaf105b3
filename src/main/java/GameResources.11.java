import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameResources extends Canvas implements Runnable {
    public static boolean isActive2 = false;
    private static DataInputStream dataStream = null;
    private static int pendingCount = 0;
    private static int loadTotal;
    public static byte[] charMap;
    private static Actor font;
    public static int frameTick;
    public static int[] keyQueue = new int[16];
    public static Actor currentMenu;
    public static boolean hasTarget;
    public static int[] activeMask2 = new int[8];
    public static int levelIndex;
    public static int[] slotIds = new int[8];
    public static int loadCount;
    public static int frameTimer;
    public static int phase = 0;
    public static int[] bufferInts = new int[8];
    public static int[] cachedPos = null;
    public static boolean[] pressed = new boolean[2];
    public static boolean needsRedraw3;
    public static boolean isPaused;
    public static boolean soundOn2;
    public static boolean fullRedraw;
    public static boolean isLoaded;
    public static boolean isSuspended;
    public static int difficulty4;
    public static int[][][] resourceTable;
    public static boolean[] dirtyFlags2;
    public static int loadIndex2;
    public static int maxLoaded;
    public static int loadRows;
    public static int loadFlag;
    public static int loadIndex;
    public static int completedCount;
    public static int cursorX2;
    public static int currentResource;
    public static int currentOffset;
    public static int resourceSize;
    public static byte[] saveData;
    public static int mapType;
    public static int difficulty2;
    public static int currentSlot;
    public static byte delayTimer;
    public static boolean gameOver;
    public static boolean fadeActive;
    public static int lastTick;
    public static int fadeAlpha;
    public static int cameraZ = 131072;
    public static Unit battleSprite;
    public static Unit activeSprite;
    public static Unit overlayMenu;
    public static Actor bottomButton;
    public static Actor[] arrows;
    public static Actor[] scrollBars;
    public static Actor[] cursorSprites = new Actor[4];
    public static String[] labels2;
    public static Actor[] buttons;
    public static int lastAction = -1;
    public static int ballCount;
    public static ResourceLoader resourceLoader;
    public static Actor messageItem;
    public static int bestScore;
    public static Actor footerBar;
    public static Actor upArrow;
    public static int bonusRoll;
    public static Unit[][] collisionPairs = new Unit[75][2];
    public static int difficulty = 7;
    public static byte[] itemIds;
    public static int[] lastCursor = new int[2];
    public static String[] slotNames = new String[2];
    public static int activeSlot;
    public static int[][] hintTable = new int[2][4];
    public static int[] levelIndex3 = new int[2];
    public static short[] savedX = new short[32];
    public static short[] savedY = new short[32];
    public static byte[] deltaBytes = new byte[160];
    public static int loopCount;
    public static int bonusCount;
    public static int replayCounter;
    public static int selectionIndex;
    public static Unit[] dotSprites = new Unit[16];
    public static boolean[] savedFlags = new boolean[16];
    public static Actor cameraRig;
    public static Actor bottomLabel;
    public static boolean refreshPending;
    public static int[] cacheValues = new int[2];
    /**
     * A static field read through a null reference does not dereference it. activeSlot is still 0
     * here, so dividerY starts at 92.
     */
    public static int dividerY = 92 - ((GameResources) null).activeSlot * 92;
    public static int dividerOffset;
    public static boolean bonusTriggered;
    public static int[] rowPoints = new int[2];
    public static StringBuffer[][] nameBuffers = new StringBuffer[3][1];
    public static int focusIndex;
    public static int[] focusTable;
    public static long pauseDuration;
    public Actor[] introButtons = new Actor[2];
    public static long currentTime;
    public static Random random;

    public static void clearSprites() {
        delayTimer = 1;
        GloftMD3D.instance.resetScene();
        if (scrollBars != null) {
            if (scrollBars[0] != null) {
                scrollBars[0].hide();
            }
            if (scrollBars[1] != null) {
                scrollBars[1].hide();
            }
        }

        if (battleSprite != null && battleSprite.sprite != null) {
            battleSprite.sprite.hide();
            // refreshPending also disables these sprites and hides cameraRig. It is cleared only
            // after all of them are handled.
            if (refreshPending) {
                battleSprite.sprite.enabled = false;
            }
        }

        if (bottomButton != null) {
            bottomButton.hide();
            if (refreshPending) {
                bottomButton.enabled = false;
            }
        }

        flushTracks();
        if (buttons != null) {
            if (buttons[0] != null) {
                buttons[0].hide();
            }
            if (buttons[1] != null) {
                buttons[1].hide();
            }
        }

        int i;
        if (cursorSprites != null) {
            for (i = 0; i < cursorSprites.length; ++i) {
                if (cursorSprites[i] != null) {
                    cursorSprites[i].hide();
                }
            }
        }

        if (refreshPending) {
            if (cameraRig != null) {
                cameraRig.hide();
            }

            refreshPending = false;
        }

        resetDots();
        // Restores the starting camera value of 131072 and ends any fade.
        cameraZ = 131072;
        fadeActive = false;
        lastTick = 0;
        fadeAlpha = 0;
    }

    public static void pollLoadQueue() {
        loopCount = 0;
        selectionIndex = 50;

        do {
            // Steps the simulation until an event of type 1 appears. A step that yields no event
            // resets selectionIndex to 50 and adds one to loopCount.
            selectionIndex = Unit.nextEvent(Unit.events, selectionIndex, false);
            if (selectionIndex >= 0) {
                if (Unit.lastEvent != null && Unit.lastEvent.type == 1) {
                    break;
                }
            } else {
                selectionIndex = 50;
                ++loopCount;
            }
        } while (activeSprite.body.simulateStep());

        // If selectionIndex is still 50, no type 1 event came before the simulation stopped, and
        // loopCount reports -1.
        if (selectionIndex == 50) {
            loopCount = -1;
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
        int i = bonusCount++ << 5;
        int pos = 0;

        for (int j = 0; j < 16; ++j) {
            Unit ball = dotSprites[j];
            // The body coordinates are shifted right 14 bits to get pixels. Z is negated to give
            // the screen y.
            short x = (short) (ball.body.posX >> 14);
            short y = (short) (-(ball.body.posZ >> 14));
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
        int i = replayCounter++ << 5;
        int pos = 0;

        for (int j = 0; j < 16; ++j) {
            Unit ball = dotSprites[j];
            byte dx = deltaBytes[i++];
            byte dy = deltaBytes[i++];
            short x = savedY[pos++] += dx;
            short y = savedY[pos++] += dy;
            ball.sprite.setPosition(x + dividerY, y + dividerOffset);
            // Only for a ball that did not move this frame, or whose sprite has no height, and
            // whose replayed position equals its live body position, is the ball settled or given
            // an idle frame.
            if (dx == 0 && dy == 0 || ball.sprite.height == 0) {
                if (x == ball.body.posX >> 14
                        && y == -(ball.body.posZ >> 14)) {
                    if (ball.body.settled && !ball.body.pocketed) {
                        if (!ball.settled) {
                            ball.copyState(ball.body);
                        }

                        ball.settle();
                    } else if (ball.sprite.height == 0) {
                        // Balls above 8 pick a random animation from 2 to 5 (nextInt() & 3 gives 0
                        // to 3). The others always use 2.
                        ball.sprite.setAnimation(
                                ball.number > 8 ? (random.nextInt() & 3) + 2 : 2);
                    }
                }
            } else {
                ball.sprite.setAnimation(0);
            }
        }
    }

    public static void snapshotPositions() {
        int idleActFlag5 = 0;

        for (int j = 0; j < 16; ++j) {
            Unit selectedShop = dotSprites[j];
            short idleActFlag4 = (short) (selectedShop.body.posX >> 14);
            short idleActFlag3 = (short) (-(selectedShop.body.posZ >> 14));
            // savedX and savedY get the same values, so encoding and replay share one baseline.
            savedX[idleActFlag5] = idleActFlag4;
            savedY[idleActFlag5++] = idleActFlag4;
            savedX[idleActFlag5] = idleActFlag3;
            savedY[idleActFlag5++] = idleActFlag3;
        }
    }

    public static void releaseChain(Unit backLayer) {
        // The walk stops at the end of the list or at the first unit numbered above 15. Pocketed
        // balls are left as they are.
        for (Unit headerIdx = backLayer; headerIdx != null
                && headerIdx.number <= 15; headerIdx = headerIdx.next) {
            if (!headerIdx.pocketed) {
                headerIdx.sprite.hide();
            }
        }
    }

    public static void cacheSpriteChain(Unit headerIdx) {
        for (Unit i = headerIdx; i != null && i.number <= 15; i = i.next) {
            if (!i.pocketed) {
                i.sprite.show();
            }
        }
    }

    public static void applyDefaultFrames() {
        for (Unit headerIdx = activeSprite.next; headerIdx != null
                && headerIdx.number <= 15; headerIdx = headerIdx.next) {
            // Ball 8 keeps its current image, balls 1 to 7 use image 38, and the rest use image
            // 52.
            if (headerIdx.number == 8) {
                //do nothing
            } else if (headerIdx.number >= 1 && headerIdx.number < 8) {
                headerIdx.sprite.image = getImage(38);
            } else {
                headerIdx.sprite.image = getImage(52);
            }
        }

        // Masks 0, 1, 4 and 5 all get 65278 (0xFEFE), the same as in applyLoadedFrames.
        activeMask2[1] = 65278;
        activeMask2[5] = 65278;
        activeMask2[0] = 65278;
        activeMask2[4] = 65278;
        hasTarget = true;
    }

    public static void applyLoadedFrames() {
        int i = 1;
        for (Unit headerIdx = activeSprite.next; headerIdx != null
                && headerIdx.number <= 15; headerIdx = headerIdx.next) {
            // Images come from 9-byte saveData records, reading the int at offset 4. Counting
            // starts at record 1, so record 0 is not used here. Balls are matched to records by
            // list order, not by number.
            headerIdx.sprite.image = getImage(
                    readIntBE(saveData, 9 * (0 + i) + 4));
            ++i;
        }

        activeMask2[1] = 65278;
        activeMask2[5] = 65278;
        activeMask2[0] = 65278;
        activeMask2[4] = 65278;
        hasTarget = true;
    }

    public void processSlotQueue() {
        loadCount = 0;
        slotIds[0] = 0;
        onKey(0, 0, false);

        // Nothing in this loop changes loadCount or slotIds itself. It ends only when the entry at
        // loadCount reads -1.
        while (slotIds[loadCount] != -1) {
            onKey(slotIds[loadCount], 1, true);
            advanceSegment();
        }
    }

    public static byte findLowestActiveLevel() {
        // Returns 15 when every listed ball is pocketed or the list is empty.
        byte lowest = 15;
        for (Unit headerIdx = activeSprite.next; headerIdx != null
                && headerIdx.number <= 15; headerIdx = headerIdx.next) {
            if (headerIdx.number <= lowest && !headerIdx.pocketed) {
                lowest = (byte) headerIdx.number;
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
        cursorSprites[levelIndex3[0]].setPosition(-84, dividerOffset + 249 - 11);
        cursorSprites[levelIndex3[1]].setPosition(231, dividerOffset + 249 - 11);
        boolean z1 = true;
        cursorSprites[levelIndex3[0]].setFlip(!z1, (byte) 1);
        cursorSprites[levelIndex3[1]].setFlip(z1, (byte) 1);
        arrows[0].setPosition(9, 42);
        arrows[1].setPosition(223, 41);
        // Left-side items subtract 92 from dividerY, so with the initial dividerY of 92 they sit
        // at x 10.
        scrollBars[0].setPosition(dividerY - 92 + 10, dividerOffset + 9);
        scrollBars[1].setPosition(dividerY + 210, dividerOffset + 9);
        buttons[0].setPosition(dividerY + 10 - 92, dividerOffset + 254 - 11);
        buttons[1].setPosition(dividerY + 173, dividerOffset + 254 - 11);
        battleSprite.update();
    }

    public static void updateMenus() {
        // A lastCursor of -1 means that side has no selection, so its cursor and button stay
        // hidden.
        if (lastCursor[0] != -1) {
            cursorSprites[levelIndex3[0]].show();
            buttons[0].show();
        }

        if (lastCursor[1] != -1) {
            cursorSprites[levelIndex3[1]].show();
            buttons[1].show();
        }

        arrows[activeSlot].show();
        // Scroll bars show, not looping, only when there is no target and a bonus was triggered.
        // When hiding in map type 4, the first bar is left untouched.
        if (!hasTarget && bonusTriggered) {
            scrollBars[0].looping = false;
            scrollBars[1].looping = false;
            scrollBars[0].show();
            scrollBars[1].show();
        } else {
            if (mapType != 4) {
                scrollBars[0].hide();
            }

            scrollBars[1].hide();
        }

        layoutMenus();
    }

    public static void paintMenus() {
        cursorSprites[levelIndex3[0]].hide();
        cursorSprites[levelIndex3[1]].hide();
        if (arrows != null) {
            arrows[0].hide();
            arrows[1].hide();
        }

        if (scrollBars != null) {
            if (mapType != 4 && !isSpecialMode()) {
                scrollBars[0].hide();
            }

            scrollBars[1].hide();
        }

        if (buttons != null) {
            buttons[0].hide();
            buttons[1].hide();
        }
    }

    public static void drawResourcePanel() {
        if (focusIndex >= 0) {
            // Visible lines, capped at 4. This is 4 when at least 4 remain after firstLine,
            // otherwise the remainder.
            int i1 = messageItem.firstLine <= bestScore - 4 ? 4 : bestScore
                    - messageItem.firstLine;
            // The text block is lines × line height (byte 2 of sprite 35) plus 4 pixels between
            // lines. With 4 lines of height 10 that is 40 + 12 = 52, so a label 60 high centres it
            // at offset 4.
            int i2 = i1
                    * (SpriteData.sprites[35].data[2] & 255);
            int i3 = (i1 - 1) * 4;
            switch (focusTable[focusIndex]) {
            case 0:
                bottomLabel.setPosition(59, 130);
                // Shift binds looser than minus, so the spare height is halved, which centres the
                // text.
                messageItem.setPosition(120,
                        bottomLabel.y + (bottomLabel.height - (i2 + i3) >> 1));
                upArrow.setPosition(120, bottomLabel.y + 1);
                footerBar.setPosition(120, bottomLabel.y + (bottomLabel.height - 1));
                break;
            case 1:
                bottomLabel.setPosition(10 + dividerY, 180 + dividerOffset);
                messageItem.setPosition(71 + dividerY,
                        bottomLabel.y + (bottomLabel.height - (i2 + i3) >> 1) + 0);
                upArrow.setPosition(71 + dividerY, bottomLabel.y + 1);
                footerBar.setPosition(71 + dividerY, bottomLabel.y + (60 - 1));
                break;
            case 2:
                bottomLabel.setPosition(-12 + dividerY, 180 + dividerOffset);
                messageItem.setPosition(49 + dividerY,
                        bottomLabel.y + (bottomLabel.height - (i2 + i3) >> 1) + 0);
                upArrow.setPosition(49 + dividerY, bottomLabel.y + 1);
                footerBar.setPosition(49 + dividerY, bottomLabel.y + (60 - 1));
            default:
            }
        }
    }

    public static void loadLabel(int i) {
        if (labels2 == null) {
            // Created on first use with 4 entries, so i must be 0 to 3.
            labels2 = new String[4];
        }

        labels2[i] = getString(6291456 + i);
    }

    public static void selectSlot2(int i) {
        // A negative i gives a negative slot, since % keeps the sign.
        int slot = i % 4;
        levelIndex3[activeSlot] = slot;
        // Slot 0 keeps its stored palette. The other slot uses slot + 1.
        cacheValues[activeSlot] = activeSlot == 0 ? cacheValues[0] : slot
                + 1;
        Actor.setPalette(cacheValues[activeSlot]);
        slotNames[activeSlot] = getString(6684725 + slot);
        // With difficulty2 at 1, slot 0 shows the text of nameBuffers for currentSlot instead of
        // the stock label.
        if (difficulty2 == 1 && activeSlot == 0) {
            slotNames[activeSlot] = nameBuffers[currentSlot][0]
                    .toString();
        }

        setItemText(buttons[activeSlot], slotNames[activeSlot]);
    }

    public static boolean isSlotUnlocked(int i) {
        if (activeSlot == 0) {
            return isUnlockBitSet(i);
        }
        // The second slot may not take the choice already held by the first.
        return isUnlockBitSet(i) && i != levelIndex3[0];
    }

    public static boolean isUnlockBitSet(int i) {
        // Tests bit i of difficulty, whose starting value of 7 unlocks 0 to 2. Java masks the
        // shift count to 5 bits, so i of 32 tests bit 0 again.
        return (difficulty & 1 << i) != 0;
    }

    public static void setTimeout(long l) {
        pauseDuration = currentTime + l;
    }

    public static boolean isTimedOut() {
        // The time must be strictly past the deadline. After clearTimeout the deadline is 0, so
        // this reads as timed out once currentTime is positive.
        return pauseDuration < currentTime;
    }

    public static void clearTimeout() {
        pauseDuration = 0L;
    }

    // Counts the -1 separators, i.e. the records in the table.
    public static int countEmptyRecords(byte[] bs) {
        int empty = 0;
        int total = 0;

        int i;
        for (i = 0; i < bs.length - 1; i += 4) {
            if (readIntBE(bs, i) == -1) {
                ++empty;
            }

            ++total;
        }

        return empty;
    }

    public static int recordRunLength(byte[] bs, int rec) {
        int count = 0;
        int run = 0;
        int i4 = 0;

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

            ++i4;
        }

        return run;
    }

    public static int recordOffset(byte[] bs, int rec) {
        int count = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;

        int i;
        // i3 counts data ints through record rec, and i4 counts those of the current record. Their
        // difference plus one separator per earlier record gives the byte offset. For [a, b, -1,
        // c, -1] and rec 1 this is (3 - 1 + 1) × 4 = 12, the offset of c.
        for (i = 0; i < bs.length - 1 && count <= rec; i += 4) {
            if (readIntBE(bs, i) == -1) {
                ++count;
                if (count > rec) {
                    i5 = 1;
                    continue;
                }

                i4 = 0;
            } else if (i5 == 0) {
                ++i4;
                ++i3;
            }

            ++i6;
        }

        return (i3 - i4 + rec) * 4;
    }

    public static byte[] loadResourceTable(int table, int idA, int idB,
            boolean release) {
        Object bytesA = null;
        Object bytesB = null;
        markUsed(idA);
        markUsed(idB);
        loadResources(-1);
        byte[] bsA = getBytes2(idA);
        byte[] bsB = getBytes2(idB);
        int count;
        int runLen;
        int rowOff;
        // Each table is built only once. Later calls reuse it and only do the release bookkeeping.
        if (resourceTable[table] == null) {
            if (resourceTable[table] == null) {
                resourceTable[table] = new int[countEmptyRecords(
                        bsB)][];
                int r = 0;
                int c = 0;
                int i5 = 0;
                int i6 = 0;
                int i7 = 0;

                int i8;
                // The first pass only counts non -1 values to size each row, and rows that count 0
                // stay null. The second pass reads in the same order to fill them.
                for (i8 = 0; i8 < resourceTable[table].length; ++i8) {
                    count = 0;
                    runLen = recordRunLength(bsB, i8);
                    rowOff = recordOffset(bsB, i8);

                    for (int i11 = rowOff; i11 < runLen * 4 + rowOff; i11 += 4) {
                        // Each bsB int indexes a 9-byte bsA record. The int at offset 4 is stored
                        // before the one at offset 0, and a -1 in either is skipped.
                        int i12 = 9 * readIntBE(bsB, i11);
                        int d1 = readIntBE(bsA, i12 + 4);
                        int d2 = readIntBE(bsA, i12 + 0);
                        if (d1 != -1) {
                            ++count;
                        }

                        if (d2 != -1) {
                            ++count;
                        }
                    }

                    if (resourceTable[table][i8] == null && count > 0) {
                        resourceTable[table][i8] = new int[count];
                    }
                }

                for (i8 = 0; i8 < resourceTable[table].length; ++i8) {
                    count = 0;
                    runLen = recordRunLength(bsB, i8);
                    rowOff = recordOffset(bsB, i8);

                    for (int i11 = rowOff; i11 < runLen * 4 + rowOff; i11 += 4) {
                        int i12 = 9 * readIntBE(bsB, i11);
                        int d1 = readIntBE(bsA, i12 + 4);
                        int d2 = readIntBE(bsA, i12 + 0);
                        if (d1 != -1) {
                            resourceTable[table][i8][count++] = d1;
                        }

                        if (d2 != -1) {
                            resourceTable[table][i8][count++] = d2;
                        }
                    }
                }
            }
        }

        // maxLoaded tracks the longest table, so that dirtyFlags2 covers every index.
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
        Object bytes = null;
        markUsed(id);
        loadResources(-1);
        byte[] bs = getBytes2(id);
        if (resourceTable[table] == null) {
            if (resourceTable[table] == null) {
                resourceTable[table] = new int[countEmptyRecords(bs)][];

                for (int r = 0; r < resourceTable[table].length; ++r) {
                    if (recordRunLength(bs, r) != 0) {
                        resourceTable[table][r] = new int[recordRunLength(
                                bs, r)];
                    }
                }
            }

            int r = 0;
            int c = 0;
            int i5 = 0;

            // Row r advances at each -1 and c restarts, matching the order of the sizing pass.
            for (int i6 = 0; i6 < bs.length - 1; i6 += 4) {
                if (readIntBE(bs, i6) == -1) {
                    ++r;
                    c = 0;
                } else {
                    resourceTable[table][r][c] = readIntBE(bs, i6);
                    ++c;
                }

                ++i5;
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
        loadIndex = 0;
        completedCount = 0;
        loadRows = 0;
        loadFlag = 0;
        currentOffset = 0;
        resourceSize = 0;
        // A slot counts as loaded when dirtyFlags2 is null or too short, and then loadRows stays
        // 0.
        if (!isSlotLoaded(loadIndex2)) {
            loadRows = countResourceEntries(i);
            System.out.println(":1:" + new StringBuffer().append(loadRows).toString());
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
                // While entries remain, cursorX2 is stepped back by one. completedCount grows only
                // once a resource is finished.
                --cursorX2;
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
            // Table 1 keeps its bsA as saveData, which getResourceId and applyLoadedFrames read.
            // Resource 131 is released after table 1 is built and loaded again for table 4.
            saveData = loadResourceTable(1, 18, 131,
                    false);
            loadResourceArray(0, 132, true);
            loadResourceArray(2, 134, true);
            loadResourceArray(3, 133, true);
            loadResourceArray(4, 131, true);
            // Sized after all five tables are built, so maxLoaded covers the longest.
            dirtyFlags2 = new boolean[maxLoaded];
            Object obj = null;
        }
    }

    public static int getResourceId(int i) {
        return readIntBE(saveData, 9 * i + 4);
    }

    public static void doNothing() {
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
        return dirtyFlags2 == null || i >= dirtyFlags2.length || dirtyFlags2[i];
    }

    public static int maxSlotLabelWidth() {
        int max = 0;

        for (int i = 0; i < 4; ++i) {
            // Finds the widest "label xN" among the four slot labels, using the counts in
            // hintTable[0].
            int w = textWidth(new StringBuffer()
                    .append(getString(6684702 + i))
                    .append(" x")
                    .append(hintTable[0][i])
                    .toString());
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
}
