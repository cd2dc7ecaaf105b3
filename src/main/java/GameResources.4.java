import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameResources extends Canvas implements Runnable {

	// === Constantes ===
	public static final int COOP_BOARD_ID = 144;
	public static final int VS_PROT_HISTORY_ID = 145;
	public static final int MISSION_EASY = 10;
	public static final int MISSION_MEDIUM = 11;
	public static final int MISSION_HARD = 12;
	public static final int MISSION_COMBO = 13;
	public static final int MISSION_SPEED = 14;

	public static int screenState;
	private static Object[] resources;
	private static int loadIndex = 0;
	private static DataInputStream dataStream = null;
	private static int streamOffset;
	public static byte[] bitmapData;
	private static Image[] images = {null, null, null, null};
	public static int[] tileCosts;
	public static Unit activeShape = null;
	public static Actor leaderboardBg;
	public static int flags;
	public static int[] activeMask2 = new int[8];
	public static int[] holdCounters = new int[2];
	public static int levelIndex;
	public static int counter = 0;
	public static String currentText = null;
	public static byte selection;
	public static boolean[] pressed = new boolean[2];
	public static boolean isPaused2;
	public static boolean bonusTaken;
	public static boolean repaintNeeded;
	public static byte lastKeyCode;
	public static int mapType;
	public static int mode;
	public static int currentSlot;
	public static byte delayTimer;
	public static boolean cameraLocked;
	public static boolean canRetry;
	public static boolean gameOver;
	public static byte direction;
	public static byte lastAttackSide;
	public static boolean bonusRound;
	public static Unit activeSprite;
	public static Unit nextShape;
	public static Actor cursorActor;
	public static Actor[] arrows;
	public static Actor[] scrollBars;
	public static int scrollOffset;
	public static int messageId;
	public static int messageIdAlt;
	public static int animFrame;
	public static boolean active;
	public static int levelCellMask;
	public static int allowedMask;
	public static int gameMode;
	public static int maxHealth;
	public static int[] lastCursor = new int[2];
	public static String[] labels = new String[2];
	public static int activeSlot;
	public static int lastActiveSide;
	public static boolean allowInput;
	public static boolean autoTarget;
	public static boolean showOverlay;
	public static boolean firstMoveFlag;
	public static boolean hasPointer;
	public static boolean autoPlay;
	public static boolean warningFlag;
	public static int minCombo;
	public static int[][] hintTable = new int[2][4];
	public static boolean comboHit;
	public static boolean bonusHit;
	public static int idleTicks;
	public static int comboCount;
	public static Unit[] fixedPieces = new Unit[6];
	public static Unit[] dotSprites = new Unit[16];
	public static int resultCode;
	public static int langId;
	public static boolean flagOn;
	public static boolean hasNewStats;
	public static String[] menuLabels = new String[5];
	public static boolean showHints = true;
	public static boolean bonusTriggered;
	public static int[][] cellCounts = new int[3][8];

	// === BEGIN: updateFrame ===
	/**
	 * Processes the state flags collected in {@code flags} for the current frame.
	 */
	public static void updateFrame() {
		// slot holds the slot active when the frame began, so holdCounters and lastCursor use it
		// even if activeSlot changes later in this call.
		int slot = activeSlot;

		// The timer drops every frame. The 0x0002 branch below advances the slot only once it
		// reaches 0 or less, then rearms it to 1 or 2.
		delayTimer--;

		if ((flags & 0x0001) == 0 && autoTarget && activateTiles()) {
			// 0x4202 is 0x4000 | 0x0200 | 0x0002. In mode 2 the hold counter below counts this
			// same frame, and the slot advances later in this call.
			flags |= 0x4202;
			messageId = 6422584;
		}

		// Counts consecutive frames with flag 0x4000 in mode 2
		if ((flags & 0x4000) != 0 && mode == 2) {
			bonusRound = true;
			isPaused2 = false;
			holdCounters[slot]++;
			if (holdCounters[slot] == 3) {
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
			holdCounters[slot] = 0;
		}

		if ((flags & 0x10000) != 0) {
			canRetry = false;
		}

		if ((flags & 0x0008) != 0) {
			int i = 1;
			if (mapType == 5 || mapType == 4) {
				i = 2;
			}
			if ((flags & 0x0002) != 0) {
				setMenuValues(i, 2);
			} else {
				setMenuValues(2, i);
			}
			lastAttackSide = 1;
			if (mapType == 1)
				showHints = false;
			if (mapType == 1 && cellCounts[currentSlot][3] < minCombo && activeSlot != 0)
				showHints = true;
		}
		if ((flags & 0x0010) != 0) {
			int i = 2;
			if (mapType == 5 || mapType == 4) {
				i = 1;
			}
			setMenuValues(1, i);
			lastAttackSide = 2;
			if (mapType == 1)
				showHints = false;
			if (mapType == 1 && cellCounts[currentSlot][3] < minCombo && activeSlot == 0) {
				showHints = true;
			}
		}
		if ((flags & 0x0020) != 0) {
			lastAttackSide = 3;
		}

		// Reload the board and restore the active sprite's position
		if ((flags & 0x0001) != 0 || (allowInput == false && (flags & 0x10000) != 0)) {
			allowInput = false;
			if (mode == 1)
				cameraLocked = true;
			bonusRound = true;
			isPaused2 = false;
			gameOver = true;
			// The position is captured before the board reload and reapplied after it.
			int[] restoreXY = new int[2];
			restoreXY[0] = activeSprite.x;
			restoreXY[1] = activeSprite.y;

			if (mode == 0) {
				applyLoadedFrames();
				restoreLevel(COOP_BOARD_ID);
			} else if (mode == 1) {
				applyLoadedFrames();
				restoreLevel(COOP_BOARD_ID);
				applyDefaultFrames();
			} else if (mode == 2) {
				restoreLevel(VS_PROT_HISTORY_ID);
			}
			jitterParticles();
			updateFrames();
			updateTracks();
			activeSprite.setPosition(restoreXY[0], restoreXY[1]);
			activeSprite.actor.reset();
		}

		if ((flags & 0x0040) != 0 || (flags & 0x4000) != 0) {
			if (mode == 1)
				cameraLocked = true;
			bonusRound = true;
			isPaused2 = false;
			if ((flags & 0x1000) != 0)
				bonusTaken = true;
			if ((flags & 0x0040) != 0 && (flags & 0x10000) == 0) {
				bonusTaken = true;
				hasNewStats = true;
				resultCode = 5;
				langId = 0;
				flagOn = false;
			}
		}

		if ((flags & 0x0080) != 0) {
			int first, second;
			if ((flags & 0x0100) != 0) {
				first = 1 - activeSlot;
				second = activeSlot;
			} else {
				first = activeSlot;
				second = 1 - activeSlot;
			}
			setupPlayers(first, second);
		}

		if (autoTarget && allowInput && (mode == 0 || mode == 1)) {
			int i = 1, j = 1;
			for (Unit unit = activeShape; unit != null; unit = unit.next) {
				if (unit.type == 1 && unit.cleared == false) {
					// activeMask2 holds four ints per side, at index (side << 2) + k, and side is
					// activeSlot or 1 - activeSlot. Only k = 0 and 1 are used here.
					if ((activeMask2[(activeSlot << 2) + 0] & (1 << unit.color)) != 0)
						i = 0;
					if ((activeMask2[((1 - activeSlot) << 2) + 0] & (1 << unit.color)) != 0)
						j = 0;
				}
			}
			if (i != 0 && (flags & 0x0008) == 0 && (flags & 0x0010) == 0) {
				pressed[activeSlot] = true;
				// 0x100 is 1 << 8, the same bit form as 1 << direction below, matching the level 8
				// set on the scroll bar.
				activeMask2[(activeSlot << 2) + 1] = 0x100;
				activeMask2[(activeSlot << 2) + 0] = 0x100;
				scrollBars[activeSlot].level = 8;
			}
			if (j != 0 && (flags & 0x0010) == 0 && (flags & 0x0008) == 0) {
				pressed[1 - activeSlot] = true;
				activeMask2[((1 - activeSlot) << 2) + 1] = 0x100;
				activeMask2[((1 - activeSlot) << 2) + 0] = 0x100;
				scrollBars[1 - activeSlot].level = 8;
			}
		}

		if ((flags & 0x0002) != 0) {
			idleTicks = 0;
			if (delayTimer <= 0) {
				arrows[activeSlot].reset();
				cycleSlotForward();
				arrows[activeSlot].refresh();
				if (mode == 1 && autoTarget && (flags & 0x40000) != 0)
					delayTimer = 2;
				else
					delayTimer = 1;
			}
		} else {
			idleTicks++;
			lastActiveSide = activeSlot;
			if (delayTimer <= 0) {
				delayTimer = 1;
			}
		}

		// autoTarget is read earlier in this method, so those reads see the value decided on the
		// previous frame.
		if ((flags & 0x0800) != 0)
			autoTarget = false;
		else
			autoTarget = true;

		if ((flags & 0x20000) != 0 && mode == 2) {
			bonusTriggered = true;
			byte levelVar5 = direction;
			direction = findLowestActiveLevel();
			scrollBars[activeSlot].level = (short) direction;
			scrollBars[1 - activeSlot].level = (short) direction;

			if (allowInput) {
				// Masks are rewritten only when the lowest level changed or is 1. levelVar5 keeps
				// the previous direction for this check.
				if (levelVar5 != direction || direction == 1) {
					scrollBars[0].visible = false;
					scrollBars[activeSlot].refresh();
					scrollBars[1 - activeSlot].refresh();
					scrollBars[activeSlot].dirty = true;
					scrollBars[1 - activeSlot].dirty = true;
					activeMask2[(activeSlot << 2) + 1] = 1 << direction;
					activeMask2[((1 - activeSlot) << 2) + 1] = 1 << direction;
				}
			} else {
				if (levelVar5 != direction || direction == 1) {
					activeMask2[(activeSlot << 2) + 1] = 1 << direction;
					activeMask2[((1 - activeSlot) << 2) + 1] = 1 << direction;
				}
			}
		}

		// Bonus evaluation: fills menuLabels and picks resultCode from the bonus total
		if (lastCursor[slot] == -1 && (mode == 2 || (flags & 0x2000) != 0) && (flags & 0x0002) == 0
				&& comboCount > 0 && allowInput && (flags & 0x0010) == 0 && lastKeyCode != 3 && lastKeyCode != 56
				&& lastKeyCode != 5) {
			int totalBonuses = 0;
			resultCode = -1;
			int index = 0;
			// Integer halving, so 7 becomes 3 and 1 becomes 0. Worked example: comboCount 6 gives
			// 3 and adds 2 bonuses. idleTicks 3 adds 2 more, and comboHit adds 1. The total of 5
			// maps to resultCode 3.
			comboCount = comboCount / 2;
			System.out.println("N\u00BA:" + comboCount + ", B:" + comboHit);
			if (comboCount > 1) {
				hintTable[0][3] += comboCount - 1;
				hintTable[1][3] += (comboCount - 1) * 500;
				totalBonuses += (comboCount - 1);
				menuLabels[index++] = getString(6684705) + " X" + comboCount;
				hasNewStats = true;
			}
			if (idleTicks > 1) {
				if (idleTicks == 2) {
					hintTable[0][2] += 2;
					hintTable[1][2] += 200;
				} else {
					hintTable[0][2]++;
					hintTable[1][2] += 100;
				}
				totalBonuses += (idleTicks - 1);
				// At most four labels are filled, which fits the five-entry array.
				menuLabels[index++] = getString(6684704) + " x" + idleTicks;
				hasNewStats = true;
			}
			if (comboHit) {
				hintTable[0][0]++;
				hintTable[1][0] += 100;
				totalBonuses += 1;
				menuLabels[index++] = getString(6684702) + "!";
				hasNewStats = true;
			}
			if (bonusHit) {
				hintTable[0][1]++;
				hintTable[1][1] += 200;
				totalBonuses += 2;
				menuLabels[index++] = getString(6684703) + "!";
				hasNewStats = true;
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
				hasNewStats = true;
				langId = 0;
				flagOn = false;
			}
		}

		resetCollisionFlags();

		if ((flags & 0x8000) != 0 || (flags & 0x0001) != 0 || (false == allowInput && (flags & 0x40000) != 0)) {
			if (mode != 2) {
				allowInput = false;
			} else {
				allowInput = true;
				cameraLocked = false;
			}
			if (mode == 1)
				cameraLocked = true;
			bonusRound = true;
			isPaused2 = false;
		} else {
			// These flags fire only on the frame input switches from off to on.
			if (allowInput == false && autoTarget && mode == 2) {
				firstMoveFlag = true;
			}
			if (allowInput == false && autoTarget && mode == 1) {
				warningFlag = true;
			}
			allowInput = true;
			if (mode == 0 || mode == 2) {
				cameraLocked = false;
			}
			if (autoPlay && mode == 2) {
				autoPlay = false;
				firstMoveFlag = false;
				if ((flags & 0x0040) != 0) {
					hasPointer = false;
				} else {
					hasPointer = true;
				}
			}
		}

		// Messages are queued last so that every block above can still set 0x0200 or 0x0400 for
		// this frame.
		if ((flags & 0x0200) != 0)
			queueMessageId(messageId, 0);
		if ((flags & 0x0400) != 0)
			queueMessageId(messageIdAlt, 0);
	}
	// === END: updateFrame ===

	// === BEGIN: isSpecialMode ===
	public static boolean isSpecialMode() {
		// Covers gameMode 10 to 14 inclusive.
		return gameMode == MISSION_EASY || gameMode == MISSION_MEDIUM || gameMode == MISSION_HARD
				|| gameMode == MISSION_COMBO || gameMode == MISSION_SPEED;
	}
	// === END: isSpecialMode ===

	// === BEGIN: configureMode ===
	/** Configure level-specific properties based on gameMode */
	public static void configureMode() {
		// -1 sets every bit, so modes without a case allow all cells and keep maxHealth 1.
		levelCellMask = -1;
		allowedMask = -1;
		maxHealth = 1;
		switch (gameMode) {
			case 0:
			case 1:
			case 2:
				levelCellMask = 0xC;
				break;
			case 3:
				levelCellMask = 2;
				allowedMask = 7;
				break;
			case 4:
				levelCellMask = 16;
				allowedMask = 17;
				break;
			case 5:
				levelCellMask = 66;
				break;
			case 6:
				levelCellMask = 256;
				break;
			case 7:
				levelCellMask = 48;
				allowedMask = 49;
				break;
			case 8:
				levelCellMask = 8;
				break;
			case MISSION_EASY:
				maxHealth = 3;
				break;
			case MISSION_MEDIUM:
				maxHealth = 5;
				break;
			case MISSION_HARD:
				maxHealth = 10;
				break;
			case MISSION_COMBO:
				maxHealth = 5;
				levelCellMask = 0x3E00;
				break;
			case MISSION_SPEED:
				maxHealth = 8;
				levelCellMask = 0x1FE;
				break;
			default:
				break;
		}
		// Only slot 0's second mask entry is seeded; slot 1's stays as it was.
		activeMask2[1] = levelCellMask;
	}
	// === END: configureMode ===

	// === BEGIN: countActiveSlots ===
	public static int countActiveSlots() {
		int n = 0;
		// The loop runs 17 times so that bit 16 of levelIndex is counted outside mode 1. The i <
		// 16 guard keeps dotSprites, which has 16 entries, in range. The result is 0 to 17.
		for (int i = 0; i <= 16; i++) {
			if (((levelIndex >> i) & 1) != 0 && mode != 1) {
				n++;
			} else {
				if (i < 16 && mode == 1 && dotSprites[i].y <= fixedPieces[2].y) {
					n++;
				}
			}
		}
		return n;
	}
	// === END: countActiveSlots ===

	// === BEGIN: startRound ===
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
	// === END: startRound ===

	// === BEGIN: handleRetry ===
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
	// === END: handleRetry ===

}
