import javax.microedition.lcdui.Canvas;

/**
 * Canvas keeping the shared game state in static fields; onKey drives the input state machine over
 * them.
 */
public class GameResources extends Canvas implements Runnable {
    private static int counter = 0;
    public static byte[] data;
    public static Unit activeShape = null;
    public static int flags;
    public static int lastKey;
    public static int pressedMask;
    public static boolean fixedStart;
    /**
     * Holds four ints per slot, at (activeSlot << 2) + n. With length 8, activeSlot must be 0 or
     * 1, or the lookups throw ArrayIndexOutOfBoundsException. Word 0 is matched against keyIndex
     * bits in states 11, 14, 15 and 17. Word 1 decides wasAdvanced in state 11.
     */
    public static int[] activeMask2 = new int[8];
    public static int levelIndex;
    public static int heldMask;
    public static boolean bonusA;
    public static boolean bonusB;
    public static Unit[] sprites;
    public static int frameCount;
    public static int keyIndex;
    public static int defaultIndex;
    public static byte screenId;
    public static int difficultyAlt;
    public static int mode;
    public static byte delayTimer;
    public static boolean canRetry;
    public static byte direction;
    public static boolean bonusTriggered;
    public static Unit activeSprite;
    public static Unit enemySprite;
    public static int messageId;
    public static int messageIdAlt;
    public static int segmentIndex;
    public static int difficulty;
    public static int menuItemCount;
    public static int advanceMask;
    public static int allowedMask;
    public static int gameMode;
    public static int maxHealth;
    public static boolean awaitingInput;
    public static int activeSlot;
    public static boolean extendedFlow;
    public static boolean wasAdvanced;
    public static boolean dragging;
    public static boolean paletteFlag;
    public static boolean hintMode;
    public static int cursorX;
    public static Unit[] fixedPieces = new Unit[6];
    public static Unit[] dotSprites = new Unit[16];

    // phase 1 handles an update of the given state, phase 0 its entry
    public void onKey(int stateId, int phase, boolean flag) {
        // In most states an update first checks sprites == null. That check ends the state with
        // setState(-1) after recording the outcome in flags and messageId. Otherwise the state
        // reacts to frameCount and keyIndex and may move on. frameCount 1, 2, 128 and 256 are
        // compared exactly, and the 0x78 test (8|16|32|64) matches a separate group, so the two
        // kinds of branch never overlap.
        switch (stateId) {
            case 0:
                // Routes by screenId. Screen 5, and screen 4 with a mode outside 0 to 2, fall
                // through to the gameMode test. Every other screenId stays in state 0.
                if (phase == 1) {
                    switch (screenId) {
                        case 3:
                            setState(22);
                            return;
                        case 4:
                            switch (mode) {
                                case 0:
                                    // Modes 0 and 1 route identically: state 1 without
                                    // extendedFlow, else state 6 when fixedStart is set, else
                                    // state 11.
                                    if (!extendedFlow) {
                                        setState(1);
                                        return;
                                    }
                                    if (fixedStart) {
                                        setState(6);
                                        return;
                                    }
                                    setState(11);
                                    return;
                                case 1:
                                    if (!extendedFlow) {
                                        setState(1);
                                        return;
                                    }
                                    if (fixedStart) {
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
                    if (gameMode == 9) {
                        setState(19);
                        return;
                    }
                    setState(18);
                    return;
                }
                if (phase == 0) {
                    segmentIndex = 0;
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
                    if (sprites == null) {
                        // Mode 1 needs at least 2 active slots and other modes at least 4. With
                        // fewer, the end carries a message plus flag 1 when dragging, or 0x8000
                        // when not.
                        int count = countActiveSlots();
                        if (mode == 1) {
                            if (count < 2) {
                                if (dragging) {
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
                            if (dragging) {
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
                    if ((frameCount & 0x78) != 0) {
                        if (mode == 1) {
                            // In mode 1 the bits count how many such frames arrived rather than
                            // which keys: three of them turn 0 into 0b111 (7). Other modes set the
                            // bit of keyIndex.
                            levelIndex <<= 1;
                            levelIndex |= 1;
                        } else {
                            levelIndex |= 1 << keyIndex;
                        }
                    }
                    if (frameCount == 2) {
                        // Key 0 moves to state 3, key 8 starts a round outside mode 2, and any
                        // other key goes to state 2.
                        if (keyIndex == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(3);
                            return;
                        }
                        if (mode != 2 && keyIndex == 8) {
                            startRound();
                            return;
                        }
                        // Sets bits 0 to 19 at once, so levelIndex is non-zero after any confirmed
                        // key other than 0 and 8.
                        levelIndex |= 0xfffff;
                        setState(2);
                        return;
                    }
                    if (frameCount == 128) {
                        if (delayTimer == 2) {
                            delayTimer--;
                        }
                        setState(4);
                        return;
                    }
                    if (frameCount == 1) {
                        if (mode == 2) {
                            if (!dragging) {
                                dragging = true;
                                // cursorX falls back to defaultIndex for key 0. wasAdvanced
                                // records whether it matches direction.
                                cursorX = keyIndex;
                                if (cursorX == 0) {
                                    cursorX = defaultIndex;
                                }
                                wasAdvanced = cursorX == direction;
                            }
                        } else {
                            dragging = true;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    flags |= 0x2000;
                    dragging = false;
                    levelIndex = 0;
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    if (sprites == null) {
                        // Outside mode 1, fewer than 4 slots ends with the message. Otherwise mode
                        // 2 adds 0x20000.
                        if (countActiveSlots() < 4 && mode != 1) {
                            flags |= 0x603;
                            messageId = 6422582;
                            messageIdAlt = 6422588;
                        } else if (mode == 2) {
                            flags |= 0x20000;
                        }
                        setState(-1);
                        return;
                    }
                    if ((frameCount & 0x78) != 0) {
                        if (mode == 1) {
                            levelIndex <<= 1;
                            levelIndex |= 1;
                        } else {
                            levelIndex |= 1 << keyIndex;
                        }
                    }
                    if (frameCount == 2) {
                        if (keyIndex == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(3);
                            return;
                        }
                        if (mode != 2 && keyIndex == 8) {
                            startRound();
                            return;
                        }
                        levelIndex |= 0xfffff;
                    }
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    if (sprites == null) {
                        int count = countActiveSlots();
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
                    if ((frameCount & 0x78) != 0) {
                        if (mode == 1) {
                            levelIndex <<= 1;
                            levelIndex |= 1;
                        } else {
                            levelIndex |= 1 << keyIndex;
                        }
                    }
                    if (frameCount == 2) {
                        // In state 3 key 0 is ignored and key 8 starts a round.
                        if (keyIndex == 8) {
                            startRound();
                            return;
                        }
                        if (keyIndex != 0) {
                            levelIndex |= 0xfffff;
                        }
                    }
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    if (sprites == null) {
                        flags |= 0x9642;
                        messageId = 6422581;
                        messageIdAlt = 6422587;
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2 && keyIndex == 8) {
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
                    if (sprites == null) {
                        // In mode 1 an existing 0x40000 is widened to 0x44000.
                        if (mode == 1 && (flags & 0x40000) != 0) {
                            flags |= 0x44000;
                        }
                        if (levelIndex == 0 && delayTimer == 1) {
                            flags |= 0x44200;
                            messageId = 6422584;
                        }
                        flags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((frameCount & 0x78) != 0) {
                        levelIndex |= 1 << keyIndex;
                    }
                    if (frameCount == 2) {
                        if (keyIndex == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(8);
                            return;
                        }
                        if (keyIndex == 8) {
                            flags |= 0x10;
                            setState(-1);
                            return;
                        }
                        if (mode == 0) {
                            // Keys 9 to 15 (mask 0xFE00) add 0x100 in every mode.
                            if ((1 << keyIndex & 0xfe00) != 0) {
                                flags |= 0x100;
                            }
                        } else if ((1 << keyIndex & 0xfe00) != 0) {
                            flags |= 0x100;
                        }
                        // 0x80 marks entry into state 7. State 7 clears it again when key 0 leaves
                        // for state 8.
                        flags |= 0x80;
                        setState(7);
                        return;
                    }
                    if (frameCount == 128 && keyIndex == 0) {
                        if (delayTimer == 2) {
                            delayTimer--;
                        }
                        setState(9);
                        return;
                    }
                    if (frameCount == 1) {
                        // A press pairing keys 0 and 8, in either order between keyIndex and
                        // defaultIndex, goes straight to state 7 with wasAdvanced set in modes 0
                        // and 1. In mode 2 it only starts dragging. Only the first press while not
                        // dragging counts.
                        if (keyIndex == 0 && defaultIndex == 8 || keyIndex == 8 && defaultIndex == 0) {
                            if (!dragging) {
                                dragging = true;
                                if (mode == 0 || mode == 1) {
                                    wasAdvanced = true;
                                    flags |= 0x4000;
                                    setState(7);
                                    return;
                                }
                            }
                        } else if (!dragging) {
                            levelIndex = 0;
                            dragging = true;
                            cursorX = keyIndex;
                            if (cursorX == 0) {
                                cursorX = defaultIndex;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    levelIndex = 0;
                    flags |= 0x2000;
                    dragging = false;
                    // 65278 is 0xFEFE, so word 0 marks keys 1 to 7 and 9 to 15 and leaves bits 0
                    // and 8 clear. With bit 8 clear, key 8 can end state 15, and in state 17 it
                    // yields 0x10 rather than 8.
                    activeMask2[(activeSlot << 2) + 0] = 65278;
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    handleRetry();
                    if (sprites == null) {
                        if (wasAdvanced && delayTimer == 1) {
                            flags &= ~0x80;
                            flags |= 0x44202;
                            messageId = 6422584;
                        }
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2) {
                        if (keyIndex == 0) {
                            flags &= ~0x80;
                            flags |= 2;
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(8);
                            return;
                        }
                        if (keyIndex == 8) {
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
                    if (sprites == null) {
                        flags |= 0x40042;
                        if (mode == 1) {
                            flags &= ~0x10000;
                        }
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2 && keyIndex == 8) {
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
                    if (sprites == null) {
                        flags |= 0x41642;
                        messageId = 6422581;
                        messageIdAlt = 6422587;
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2 && keyIndex == 8) {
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
                    if (sprites == null) {
                        if (mode == 1 && (flags & 0x40000) != 0) {
                            flags |= 0x44000;
                        }
                        // Fails with the message when delayTimer is 1 and either no press started
                        // dragging or no key at all was registered in levelIndex or heldMask.
                        if (delayTimer == 1 && (!dragging || levelIndex == 0 && heldMask == 0)) {
                            flags |= 0x44200;
                            messageId = 6422584;
                        }
                        flags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((frameCount & 0x78) != 0) {
                        levelIndex |= 1 << keyIndex;
                    }
                    if (frameCount == 2) {
                        // heldMask collects every key confirmed with frameCount 2, including 0 and
                        // 8. It is reset only on entry.
                        heldMask |= 1 << keyIndex;
                        if (keyIndex == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(14);
                            return;
                        }
                        if (keyIndex == 8) {
                            setState(13);
                            return;
                        }
                        // Keys in word 0 set 0x2000 and lead to state 12; any other key goes to
                        // state 17.
                        if ((activeMask2[(activeSlot << 2) + 0] & 1 << keyIndex) != 0) {
                            flags |= 0x2000;
                            setState(12);
                            return;
                        }
                        setState(17);
                        return;
                    }
                    if (frameCount == 128 && keyIndex == 0) {
                        if (delayTimer == 2) {
                            delayTimer--;
                        }
                        setState(15);
                        return;
                    }
                    if (frameCount == 1 && !dragging) {
                        levelIndex = 0;
                        dragging = true;
                        cursorX = keyIndex;
                        if (cursorX == 0) {
                            cursorX = defaultIndex;
                        }
                        // wasAdvanced is true when the chosen cursor key is missing from word 1.
                        // With delayTimer 1 or mode 0 this queues the failure message immediately,
                        // while the state keeps running.
                        wasAdvanced = (activeMask2[(activeSlot << 2) + 1] & 1 << cursorX) == 0;
                        if (wasAdvanced && (delayTimer == 1 || mode == 0)) {
                            flags |= 0x44200;
                            messageId = 6422584;
                            flags |= 2;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    levelIndex = 0;
                    heldMask = 0;
                    dragging = false;
                    return;
                }
                return;
            case 12:
                if (phase == 1) {
                    handleRetry();
                    if (sprites == null) {
                        if (wasAdvanced) {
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
                    if ((frameCount & 0x78) != 0) {
                        levelIndex |= 1 << keyIndex;
                    }
                    if (frameCount == 2) {
                        heldMask |= 1 << keyIndex;
                        if (keyIndex == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(14);
                            return;
                        }
                        if (keyIndex == 8) {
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
                    // wasAdvanced ends state 13 with 0x10 on the first update, before sprites is
                    // looked at.
                    if (wasAdvanced) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (sprites == null) {
                        // Walks the chain linked through resources. Any targetable unit other than
                        // enemySprite whose slot bit is set in word 0 ends the state with 0x10
                        // before success flag 8 is considered.
                        for (Unit unit = activeShape; unit != null; unit = unit.resources) {
                            if (isTargetable(unit) && unit != enemySprite
                                    && (activeMask2[(activeSlot << 2) + 0] & 1 << unit.slot) != 0) {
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
                    if (frameCount == 2 && keyIndex == 0) {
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
                    if (sprites == null) {
                        flags |= 0x40042;
                        if (mode == 1) {
                            flags &= ~0x10000;
                        }
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2) {
                        // Clears 0x200, 0x400 and 2, so this end carries 0x10 and none of those
                        // bits.
                        if (keyIndex == 8) {
                            flags |= 0x10;
                            flags &= ~0x200;
                            flags &= ~0x400;
                            flags &= ~2;
                            setState(-1);
                            return;
                        }
                        if ((activeMask2[(activeSlot << 2) + 0] & 1 << keyIndex) != 0) {
                            flags |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (phase == 1) {
                    if (sprites == null) {
                        flags |= 0x41642;
                        messageId = 6422581;
                        messageIdAlt = 6422587;
                        setState(-1);
                        return;
                    }
                    // The mask test comes first, so key 8 ends state 15 only while bit 8 of word 0
                    // is clear.
                    if (frameCount == 2 && (activeMask2[(activeSlot << 2) + 0] & 1 << keyIndex) != 0) {
                        flags |= 0x2000;
                    } else if (frameCount == 2 && keyIndex == 8) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    if (sprites == null) {
                        flags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((frameCount & 0x78) != 0) {
                        levelIndex |= 1 << keyIndex;
                    }
                    if (frameCount == 2) {
                        if (keyIndex == 0) {
                            if (delayTimer == 2) {
                                delayTimer--;
                            }
                            setState(14);
                            return;
                        }
                        if (keyIndex == 8) {
                            // Key 8 ends the state with success flag 8 only if bit 8 is set in
                            // word 0, otherwise with 0x10.
                            if ((activeMask2[(activeSlot << 2) + 0] & 1 << keyIndex) != 0) {
                                flags |= 8;
                            } else {
                                flags |= 0x10;
                            }
                            setState(-1);
                            return;
                        }
                        // Other keys always set 0x2000 but change state only when they are in word
                        // 0.
                        flags |= 0x2000;
                        if ((activeMask2[(activeSlot << 2) + 0] & 1 << keyIndex) != 0) {
                            setState(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    if (sprites == null) {
                        // Each end of state 18 uses up one attempt. Only the step down to exactly
                        // 0 gives the game-mode message. A count already at 0 goes negative and
                        // takes the else branch.
                        maxHealth--;
                        int idx;
                        // find the first required dot that is not placed yet
                        for (idx = 1; idx < 16 && ((advanceMask & 1 << idx) == 0 || dotSprites[idx].placed); idx++) {}
                        if (idx == 16) {
                            // && binds tighter than ||. Success flag 8 is set for any gameMode
                            // other than 8 and 11. For those two it is set only when bonusA was
                            // hit without bonusB.
                            if (gameMode != 8 && gameMode != 11 || bonusA && !bonusB) {
                                flags |= 8;
                            } else {
                                flags |= 0x200;
                                messageId = 6422577;
                                flags |= 0x10;
                            }
                        } else if (maxHealth == 0) {
                            flags |= 0x200;
                            switch (gameMode) {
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
                            if (gameMode == 11 && (!bonusA || bonusB)) {
                                flags |= 0x200;
                                if (bonusB) {
                                    messageId = 6422577;
                                } else {
                                    messageId = 6422571;
                                }
                                flags |= 0x10;
                            }
                            awaitingInput = true;
                        }
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2 && (advanceMask & 1 << keyIndex) != 0) {
                        // sprites is non-null here, so sprites[0] must be too. The same precedence
                        // applies: gameMode 8 scores bonusA with fixedPieces[2], and gameMode 11
                        // with any piece except fixedPieces[0] and [1]. Every other match sets
                        // bonusB.
                        if (gameMode == 8 && sprites[0].piece == fixedPieces[2]
                                || gameMode == 11 && sprites[0].piece != fixedPieces[0] && sprites[0].piece != fixedPieces[1]) {
                            bonusA = true;
                        } else {
                            bonusB = true;
                        }
                    }
                    // Key 0 ends state 18 with a message chosen by difficultyAlt at frame 2, or
                    // with 0x1200 at frame 128.
                    if (frameCount == 2 && keyIndex == 0) {
                        flags |= 0x200;
                        if (difficultyAlt != 2) {
                            messageId = 6422567;
                        } else {
                            messageId = 6422580;
                        }
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (frameCount == 128 && keyIndex == 0) {
                        flags |= 0x1200;
                        messageId = 6422568;
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // allowedMask 15 (keys 0 to 3) lifts the restriction entirely. Any other mask
                    // needs both keyIndex and defaultIndex inside it; for example, allowedMask 6
                    // accepts only keys 1 and 2.
                    if (frameCount == 1 && allowedMask != 15
                            && ((allowedMask & 1 << keyIndex) == 0 || (allowedMask & 1 << defaultIndex) == 0)) {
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
                    bonusA = false;
                    bonusB = false;
                    flags = 0;
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    if (sprites == null) {
                        flags |= 0x210;
                        messageId = 6422571;
                        setState(-1);
                        return;
                    }
                    if ((frameCount & 0x78) != 0) {
                        flags |= 0x200;
                        messageId = 6422578;
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2) {
                        if (keyIndex == 0) {
                            flags |= 0x10;
                            setState(-1);
                            return;
                        }
                        setState(20);
                        return;
                    }
                    if (frameCount == 128 && keyIndex == 0) {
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
                    if (sprites == null) {
                        // Success needs dots 2, 3, 4, 6, 9, 10 and 11 all placed, so those entries
                        // must be non-null. On failure no flag is added.
                        if (dotSprites[2].placed && dotSprites[3].placed && dotSprites[4].placed && dotSprites[6].placed
                                && dotSprites[9].placed && dotSprites[10].placed && dotSprites[11].placed) {
                            flags |= 8;
                        }
                        setState(-1);
                        return;
                    }
                    if ((frameCount & 0x78) != 0) {
                        flags |= 0x210;
                        messageId = 6422578;
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2 && keyIndex == 0) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    if (sprites == null) {
                        // Dot 3 is always required. Difficulty 1 also needs dot 1, and difficulty
                        // 4 needs menuItemCount of 4.
                        if (dotSprites[3].placed && (difficulty != 1 || dotSprites[1].placed) && (difficulty != 4 || menuItemCount == 4)) {
                            flags |= 8;
                        } else {
                            flags |= 0x10;
                        }
                        setState(-1);
                        return;
                    }
                    // frameCount 256 ends the state in every difficulty except 2.
                    if (difficulty != 2 && frameCount == 256) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // Applies only to the first press. Difficulty 2 accepts any key, difficulty 1
                    // accepts keys 1 and 3, and every other difficulty accepts only key 3.
                    if ((difficulty == 1 && keyIndex != 1 || difficulty != 2 && difficulty != 1) && frameCount == 1 && keyIndex != 3 && !dragging) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // In difficulty 2 the state ends as soon as canRetry is false.
                    if (difficulty == 2 && !canRetry) {
                        canRetry = false;
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2 && keyIndex == 0) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (frameCount == 128 && keyIndex == 0) {
                        flags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (frameCount == 1) {
                        dragging = true;
                    }
                    return;
                }
                if (phase == 0) {
                    wasAdvanced = false;
                    dragging = false;
                    flags = 0;
                    flags |= 0x2000;
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    if (sprites == null) {
                        // lastKey counts key-0 frames from the 0x78 group. One to three of them
                        // lead to a rank result; 0 or 4 and more lead to the message pair below.
                        if (lastKey >= 1 && lastKey < 4) {
                            if (paletteFlag) {
                                flags &= ~0x800;
                                // With paletteFlag set, enemySprite, activeSprite and their stats
                                // must be non-null. The rank comparison picks the messages and
                                // flags, and equal ranks give 0xe22.
                                if (enemySprite.stats.rank > activeSprite.stats.rank) {
                                    flags |= 0x60a;
                                    messageId = 6422593;
                                    messageIdAlt = 6422598;
                                } else if (enemySprite.stats.rank < activeSprite.stats.rank) {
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
                    if ((frameCount & 0x78) != 0 && keyIndex == 0) {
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
                    if (extendedFlow) {
                        if (sprites == null) {
                            if (!hintMode) {
                                flags |= 0x4200;
                                messageId = 6422584;
                            }
                            flags |= 2;
                            setState(-1);
                            return;
                        }
                        if (frameCount == 2 && keyIndex == 0) {
                            flags |= 0x40;
                            setState(25);
                            return;
                        }
                        if (frameCount == 128 && keyIndex == 0) {
                            messageId = 6422581;
                            flags |= 0x1200;
                            setState(25);
                            return;
                        }
                    } else {
                        if (sprites == null) {
                            flags |= 0xc202;
                            messageId = 6422584;
                            setState(-1);
                            return;
                        }
                        if (keyIndex == 0 && (frameCount == 2 || frameCount == 128)) {
                            messageId = 6422582;
                            flags |= 0x8242;
                            setState(-1);
                            return;
                        }
                    }
                    if (frameCount == 1) {
                        // Key 0 stands for defaultIndex.
                        cursorX = keyIndex == 0 ? defaultIndex : keyIndex;
                        // Without hintMode, a cursor that differs from direction skips state 24
                        // and goes to 25.
                        if (!hintMode && cursorX != direction) {
                            setState(25);
                            return;
                        }
                        setState(24);
                        return;
                    }
                    // Key 9 is recorded only in hintMode; its bit is 0x200.
                    if (frameCount == 2 && keyIndex == 9 && hintMode) {
                        pressedMask |= 1 << keyIndex;
                        bonusTriggered = true;
                    }
                    return;
                }
                if (phase == 0) {
                    pressedMask = 0;
                    return;
                }
                return;
            case 24:
                if (phase == 1) {
                    if (sprites == null) {
                        if (pressedMask == 0) {
                            if (!extendedFlow) {
                                int bitCount = 0;
                                // Counts the set bits 0 to 16 of levelIndex, so at least four
                                // distinct keys are required. For example, levelIndex 0b1011 gives
                                // 3 and fails.
                                for (int bit = 0; bit <= 16; bit++) {
                                    bitCount += levelIndex >> bit & 1;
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
                            if (levelIndex == 0 && !hintMode) {
                                flags |= 0x4200;
                                messageId = 6422584;
                            } else {
                                flags &= ~0x4600;
                            }
                            flags |= 2;
                            setState(-1);
                            return;
                        }
                        // Key 9 takes priority over any other recorded key.
                        if ((pressedMask >> 9 & 1) != 0) {
                            if (!hintMode) {
                                flags |= 8;
                                flags &= ~2;
                            } else {
                                bonusTriggered = true;
                            }
                        } else {
                            // direction is a bit position, and its key in pressedMask adds
                            // 0x20000.
                            if ((pressedMask >> direction & 1) != 0) {
                                flags |= 0x20000;
                            }
                            pressedMask = 0;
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
                    if (frameCount == 2 && keyIndex == 0) {
                        flags |= 0x40;
                        setState(25);
                        return;
                    }
                    if (frameCount == 2 && keyIndex != 0) {
                        pressedMask |= 1 << keyIndex;
                    } else if ((frameCount & 0x78) != 0) {
                        levelIndex |= 1 << keyIndex;
                        flags &= ~0x4600;
                    }
                    return;
                }
                if (phase == 0) {
                    // Entry presets message 6422584 with 0x4202. The success paths clear 0x4600
                    // again.
                    levelIndex = 0;
                    messageId = 6422584;
                    flags |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (phase == 1) {
                    if (sprites == null) {
                        if (pressedMask == 0) {
                            if (!extendedFlow) {
                                int bitCount = 0;
                                for (int bit = 0; bit <= 16; bit++) {
                                    bitCount += levelIndex >> bit & 1;
                                }
                                // Without extendedFlow, an empty pressedMask always adds 0x8000.
                                flags |= 0x8000;
                            }
                            flags |= 2;
                        } else if ((pressedMask >> 9 & 1) != 0) {
                            bonusTriggered = true;
                            flags |= 2;
                            flags &= ~0x400;
                        } else {
                            // Without extendedFlow, any recorded key other than 9 adds 0x20000
                            // regardless of direction.
                            if ((pressedMask >> direction & 1) != 0 || !extendedFlow) {
                                flags |= 0x20000;
                            }
                            pressedMask = 0;
                            flags |= 2;
                        }
                        setState(-1);
                        return;
                    }
                    if (frameCount == 2 && keyIndex != 0) {
                        pressedMask |= 1 << keyIndex;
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
}
