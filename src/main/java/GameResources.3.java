import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static holder for font, key input, fixed-point math, record store and level loading; the math
 * helpers use 14 fractional bits (16384 = 1.0).
 */
public class GameResources extends Canvas implements Runnable {
    // Display state
    private static int cachedCount = 0;
    public static byte[] charMap;  // Character-to-glyph index map
    public static StringBuffer logBuffer;
    private static Actor font;  // Font sprite
    private static Image[] icons = { null, null, null, null };
    // Font metric bytes
    private static byte charSpacing,   // Extra spacing after each glyph
                        spaceWidth,   // Width of characters without a glyph
                        flagsHigh,
                        baselineOffset;
    /**
     * Starts at -1 so the first setColorScheme(0) is not skipped by its cache check.
     */
    private static int colorScheme = -1;

    // Input state
    public static int keyPressed;  // Key state before the last update
    public static int keysPressed;  // All keys pressed bitmask
    public static int currentState,  // Current read index into key queue
             initialState,  // Current write index into key queue
             frameTicks,  // Key index
             frameTick;  // Frame timer for key repeat
    public static boolean audioEnabled;
    /**
     * Indices wrap with & 15, and one slot is always left empty to tell full from empty, so at
     * most 15 events are queued.
     */
    public static int[] keyQueue = new int[16];  // 16-entry key event ring buffer
    public static int[] cameraPosX;  // Pre-computed sine table
    public static int[] colorTable;  // Pre-computed isqrt table

    // Level parsing state
    public static Unit activeShape = null;  // Head of the unit list
    public static Actor currentMenu;  // Actor of the entry being parsed
    public static Unit currentActor2;  // Unit of the entry being parsed
    public static Unit activeUnit = null;  // Tail of the unit list
    public static int cursor = 0;  // Read position in the level data
    public static int commandCount;  // Count from level header
    public static int dataOffset;  // Tracks dynamic offset for extra byte arrays
    public static int[] glyphWidths = null;  // Previous wall point, null at the start of a chain
    public static int fixedPieces_2;  // Wall points read so far
    public static int selectedItem;  // Next wall segment slot counted from index 18
    public static int cursorIndex;  // Next wall segment slot counted from index 0
    public static int effectCount;  // Next wall corner slot
    public static int stateFlags;
    public static int activeMask;  // Bits set for units that left the bounds
    public static int[] tempVector = new int[2];
    public static Unit[] unitSlots;
    public static int phase;
    public static int[] intValues = new int[24];
    public static int counter = 0;
    public static int[] slots = new int[8];
    public static Actor secondActor;
    public static boolean ready;
    public static boolean isPaused2;
    public static int stateValue;
    public static int mode;
    public static boolean modeFlag;
    public static byte[] saveData;  // Actor records, 9 bytes each
    public static boolean loaded;
    public static boolean bonusRound;
    public static boolean needsRepaint;
    public static Unit activeSprite;  // Unit of type 0
    public static Unit enemySprite;  // Unit of type 8
    public static Actor overlayActor;
    public static int[] tempPoint = new int[2];
    public static Unit[] fixedPieces = new Unit[6];
    public static Unit[] dotSprites = new Unit[16];
    public static Unit[] backupItems = new Unit[16];

    // Physics & angle tables
    public static final float[] angleScale;
    public static int frameDelta;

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
                width += (SpriteData.sprites[35].glyphData[j * 3 + 1] & 0xFF) + charSpacing;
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
        baselineOffset = (byte)baseline;
    }

    private static void resetFontMetrics() {
        charSpacing = -1;
        spaceWidth = 4;
        flagsHigh = 12;
        baselineOffset = 11;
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
        SpriteData.sprites[35] = null;
        markUsed(129);
        loadPendingResources(-1);
        charMap = getBytes2(129);
        if (icons[0] == null) {
            markUsed(14);
            markUsed(77);
            loadPendingResources(-1);
            icons[0] = getImage(77);
            font = new Actor(14, -1);
            font.image = icons[0];
            markUnused(77);
            markUnused(14);
            loadPendingResources(-1);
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
     * 1..8388607 are dropped, including the 0 that keyToFlag returns for unmapped keys.
     */
    public static void enqueueKey(int keyFlag, int pressed) {
        frameTick = 0;

        if (pressed == 0) {
            frameTicks = -1;
        }

        // A full queue is emptied entirely and the repeat timers cleared, rather than dropping
        // only the new event.
        if ((initialState + 1 & 15) == currentState) {
            currentState = initialState;
            keyPressed = 0;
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
            frameTick += Math.min((int)frameDelta, 127);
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

                for (scan = currentState; scan != initialState && keyQueue[scan] != keyQueue[currentState]; scan = scan + 1 & 15) {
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

        keyPressed = keysPressed;
        keysPressed ^= changed;
        if (repeat != 0) {
            // With keyPressed as the complement, keysPressed & ~keyPressed equals keysPressed, so
            // every held key reads as a fresh edge.
            keyPressed = ~keysPressed;
        }
    }

    public static int keyToFlag(int key) {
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
        if (angle < 64) return cameraPosX[angle];
        // Reads index 64, so the table needs at least 65 entries for the quarter wave.
        if (angle < 128) return cameraPosX[128 - angle];
        if (angle < 192) return -cameraPosX[angle - 128];
        return -cameraPosX[256 - angle];
    }

    public static int cosIndex(int angle) {
        angle &= 255;
        if (angle < 64) return cameraPosX[64 - angle];
        if (angle < 128) return -cameraPosX[angle - 64];
        if (angle < 192) return -cameraPosX[192 - angle];
        return cameraPosX[angle - 192];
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
        if (cameraPosX == null) {
            markUsed(135);
            markUsed(136);
            loadPendingResources(-1);
            byte[] data = getBytes2(135);
            int count = data.length >> 2;
            cameraPosX = new int[count];

            // Entries are 4-byte big-endian ints; trailing bytes beyond a multiple of 4 are
            // ignored.
            for (int offset = 0, k = 0; k < count; k++) {
                cameraPosX[k] = readIntBE(data, offset);
                offset += 4;
            }
        }

        if (colorTable == null) {
            byte[] data = getBytes2(136);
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
            return 64 - arcTan((int)((long)4398046511104L / (long)tan >> 14));
        }
        if (tan < -16384) {
            return 192 - arcTan((int)((long)4398046511104L / (long)tan >> 14));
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
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("GLPool2DSaveBeta", true);

            while (store.getNumRecords() < recordId + 1) {
                store.addRecord((byte[])null, 0, 0);
            }

            store.setRecord(recordId, data, 0, length);
            store.closeRecordStore();
            store = null;
        } catch (Throwable ignored) {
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
        byte[] data = getBytes2(resourceId);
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
        byte[] data = getBytes2(resourceId);
        byte[] extra = null;
        int defaultId = -1;
        int defaultOffset = 0;
        // A cursor of 0 marks the first entry, so the header is read only then.
        if (GameResources.cursor == 0) {
            GameResources.commandCount = data[GameResources.cursor++] & 255;
            GameResources.dataOffset = GameResources.cursor + GameResources.commandCount * 7;
        }

        int entry = index;
        if (entry < GameResources.commandCount) {
            // cursor has moved past the count byte, so cursor + N * k addresses column k of the
            // current entry.
            int lowNibble = data[GameResources.cursor + GameResources.commandCount * 1] & 15;
            int highNibble = (data[GameResources.cursor + GameResources.commandCount * 1] & 240) >> 4;
            byte type = data[GameResources.cursor + GameResources.commandCount * 2];
            int x = data[GameResources.cursor + GameResources.commandCount * 3] & 255
                        | (data[GameResources.cursor + GameResources.commandCount * 4] & 255) << 8;
            int y = data[GameResources.cursor + GameResources.commandCount * 5] & 255
                        | (data[GameResources.cursor + GameResources.commandCount * 6] & 255) << 8;
            int extraLength = data[GameResources.cursor + GameResources.commandCount * 0] & 255;
            if (extraLength > 0) {
                extra = new byte[extraLength];

                for (int k = 0; k < extraLength; k++) {
                    extra[k] = data[GameResources.dataOffset++];
                }
            }

            // Advancing one byte moves every column to the next entry; extra bytes advance
            // separately through dataOffset.
            GameResources.cursor++;
            GameResources.currentMenu = null;
            if (type != 25 && type != 26) {
                // Look up the 9-byte actor record for this type
                int recordOffset = 9 * type;
                // Each 9-byte record holds a big-endian int at 0, another at 4 and a byte at 8.
                int recordSecond = readIntBE(saveData, recordOffset + 4);
                int recordFirst = readIntBE(saveData, recordOffset + 0);
                byte recordLast = saveData[recordOffset + 8];
                GameResources.currentMenu = new Actor(recordFirst, recordSecond, defaultId, defaultOffset, false, recordLast);
                currentMenu.setup(type, x, y, -99, lowNibble, -99, 1, 0, true);
            }

            GameResources.currentActor2 = null;
            if (type >= 0 && type <= 15) {
                currentActor2 = new Unit(1, (Actor)null);
                // World coordinates are 14-bit fixed point with y negated.
                currentActor2.setPosition(x << 14, -y << 14);
                assignVector(currentActor2.startPoint, x << 14, -y << 14);
                dotSprites[type] = currentActor2;
                backupItems[entry] = new Unit(dotSprites[entry]);
            } else {
                if (type == 25) {
                    // Type 25 needs at least 3 extra bytes, and the piece index must be below 6.
                    // These units are not linked into the unit list.
                    byte offsetX = extra[0];
                    byte offsetY = extra[1];
                    byte pieceIndex = extra[2];
                    GameResources.currentActor2 = new Unit(2, (Actor)null);
                    currentActor2.setPosition(x << 14, -y << 14);
                    currentActor2.angle = angleScale[pieceIndex];
                    assignVector(currentActor2.startPoint, x + offsetX << 14, -(y + offsetY) << 14);
                    fixedPieces[pieceIndex] = currentActor2;
                    entry++;
                    if (entry >= GameResources.commandCount) {
                        entry = -1;
                        GameResources.cursor = 0;
                    }

                    return entry;
                }

                if (type == 26) {
                    // Wall point: joins the previous point into a segment
                    if (glyphWidths != null) {
                        GameResources.currentActor2 = new Unit(8, (Actor)null);
                        copyVector(currentActor2.startPoint, glyphWidths);
                        assignVector(currentActor2.endPoint, x << 14, -y << 14);
                        // fixedPieces_2 grows only when a segment is made, so segments 0, 4, 8,
                        // ... fill slots from 18 and the rest fill from 0.
                        if (fixedPieces_2++ % 4 == 0) {
                            Unit.segments[18 + selectedItem++] = currentActor2;
                        } else {
                            Unit.segments[cursorIndex++] = currentActor2;
                        }

                        copyVector(currentActor2.direction, currentActor2.endPoint);
                        subtractVector(currentActor2.direction, glyphWidths);
                        normalizeVector(currentActor2.direction);
                        copyVector(currentActor2.normal, currentActor2.direction);
                        // The normal is the unit direction turned to (-dy, dx).
                        perpendicular(currentActor2.normal);
                    }

                    // Type 26 needs at least one extra byte; bit 2 suppresses the corner unit and
                    // bit 1 ends the chain.
                    if ((extra[0] & 2) == 0) {
                        GameResources.currentActor2 = new Unit(16, (Actor)null);
                        currentActor2.setPosition(x << 14, -y << 14);
                        Unit.corners[effectCount++] = currentActor2;
                    }

                    if ((extra[0] & 1) != 0) {
                        glyphWidths = null;
                    } else {
                        glyphWidths = makeVector(x << 14, -y << 14);
                    }

                    currentActor2.type = type;
                    entry++;
                    if (entry >= commandCount) {
                        entry = -1;
                        GameResources.cursor = 0;
                    }

                    return entry;
                }
            }

            currentActor2.actor = GameResources.currentMenu;
            currentActor2.type = type;
            // Appends to the singly linked list from activeShape to activeUnit, keeping parse
            // order.
            if (activeUnit == null) {
                activeShape = GameResources.currentActor2;
                activeUnit = activeShape;
                GameResources.currentActor2.next = null;
            } else {
                activeUnit.next = GameResources.currentActor2;
                GameResources.currentActor2.next = null;
                activeUnit = currentActor2;
            }

            switch (type) {
            case 0:
                activeSprite = GameResources.currentActor2;
                break;
            case 8:
                enemySprite = GameResources.currentActor2;
            }
        }

        data = null;
        // Returns the next index; entries of types outside 0..15, 25 and 26 are not linked.
        entry++;
        if (entry >= GameResources.commandCount) {
            entry = -1;
            GameResources.cursor = 0;
        }

        return entry;
    }

    public static void restoreLevel(int resourceId) {
        byte[] data = null;
        // Every unit is first hidden and deactivated, so units absent from the data stay off; each
        // linked unit needs a non-null actor.
        for (Unit unit = activeShape; unit != null; unit = unit.next) {
            unit.hidden = true;
            unit.inactive = true;
            unit.actor.reset();
        }

        int offset = 0;
        markUsed(resourceId);
        loadPendingResources(-1);
        data = getBytes2(resourceId);
        int count = data[offset++] & 255;
        int extraOffset = offset + count * 7;
        int entry = 0;

        while (entry < count) {
            byte mode = data[offset + count * 1];
            byte type = data[offset + count * 2];
            int x = data[offset + count * 3] & 255 | (data[offset + count * 4] & 255) << 8;
            int y = data[offset + count * 5] & 255 | (data[offset + count * 6] & 255) << 8;
            offset++;
            Unit unit = activeShape;

            // Takes the first linked unit of that type, so each type in the data must already be
            // in the list.
            while (unit.type != type) {
                unit = unit.next;
            }

            unit.inactive = false;
            unit.owner = null;
            unit.state = 3;
            if (type != 25 && type != 26) {
                unit.actor.mode = mode;
                unit.actor.x = x;
                unit.actor.y = y;
                unit.actor.frame = 0;
                unit.actor.frameTime = 0;
                unit.actor.pendingMode = -1;
            }

            if (type >= 0 && type <= 15) {
                unit.setPosition(x << 14, -y << 14);
                assignVector(unit.startPoint, x << 14, -y << 14);
                unit.hidden = false;
            }

            unit.refresh();
            entry++;
        }

        data = null;
    }

    public static boolean isTargetable(Unit unit) {
        return unit.kind == 1 && !unit.hidden && unit != activeSprite;
    }

    public static boolean activateTiles() {
        boolean changed = false;

        for (int i = 15; i >= 0; i--) {
            if ((activeMask >> i & 1) == 0 && dotSprites[i].owner == null) {
                Unit unit = dotSprites[i];
                // Positions are 14-bit fixed: 69632 is 4.25 units and the limits are 19..129 in x
                // and 16..242 in -y, so a unit counts only once fully outside.
                if (unit.posX + 69632 < 311296 || unit.posX - 69632 > 2113536 || -unit.posY + 69632 < 262144 || -unit.posY - 69632 > 3964928) {
                    if (i == 0) {
                        bonusRound = true;
                        isPaused2 = false;
                        // Index 0 is visited last, so this false also overrides changes found for
                        // units 15..1 in this call.
                        if ((stateFlags & 4096) != 0) {
                            changed = false;
                            continue;
                        }
                    }

                    activeMask |= 1 << i;
                    needsRepaint = true;
                    changed = true;
                }
            }
        }

        return changed;
    }
}
