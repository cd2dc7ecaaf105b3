import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameResources extends Canvas implements Runnable {
	private static int[] tableCache;
	private static DataInputStream dataStream = null;
	private static int cachedCount = 0;
	public static byte[] charMap;
	private static Image[] icons = {null, null, null, null};
	private static byte baseline;
	public static int keyCount;
	public static boolean audioEnabled;
	public static int[] scratchValues = new int[16];
	public static int[] uiState;
	public static Unit activeShape = null;
	public static Unit activeUnit = null;
	public static int cursorIndex;
	public static int lastKey;
	public static boolean hasTarget;
	public static int[] activeMask2 = new int[8];
	public static int[] holdCounters = new int[2];
	public static Unit[] sprites;
	public static int activeIndex;
	public static int[][] cellLinks = new int[5][2];
	public static int pendingKey;
	public static int phase = 0;
	public static Image logoImage;
	public static boolean active = true;
	public static boolean musicEnabled = true;
	public static boolean[] pressed = new boolean[2];
	public static boolean needsRedraw;
	public static boolean inBattle;
	public static boolean fullRedraw;
	public static byte cameraMode;
	public static byte[] saveData;
	public static int settingMode;
	public static int mode;
	public static int currentSlot;
	public static boolean cameraLocked;
	public static boolean gameOver;
	public static byte direction;
	public static int[] cameraVec = makeVector(0, 0);
	public static Unit battleSprite;
	public static Unit activeSprite;
	public static String[] labelTexts = new String[50];
	public static Actor[] slots = new Actor[50];
	public static Actor menuSprite;
	public static Actor gameMenu;
	public static Actor bottomButton;
	public static Actor[] playerActors;
	public static Actor[] buttons;
	public static Actor[] leftPanels = new Actor[2];
	public static Actor[] ballSprites = new Actor[3];
	public static Actor[] buttonList = new Actor[12];
	public static int blinkIndex;
	public static Actor cueSprite;
	public static Actor messageItem;
	public static Actor footerBar;
	public static Actor upArrow;
	public static int shopTimer;
	public static int[][] levelInfo;
	public static int unlockMask = 1;
	public static int difficulty = 7;
	public static int flagBits = 1023;
	public static int lastLevel = 0;
	public static int dirtyFlags;
	public static int menuItemCount;
	public static int scrollIndex;
	public static int animTimer;
	public static int[] offsets;
	public static byte[] pattern;
	public static byte[] itemIds;
	public static int bonusTimer;
	public static byte[] palette;
	public static int[] lastCursor = new int[2];
	public static int activeSlot;
	public static int moveStep = 16384;
	public static int bonusBase;
	public static int[][] hintTable = new int[2][4];
	public static int[][] bonusTable;
	public static int[] selectedLevels = new int[2];
	public static Unit dialogUnit;
	public static int[][] hitTable = new int[15][2];
	public static Actor cursorSprite;
	public static boolean fieldLocked;
	public static int[] cacheValues = new int[2];
	public static int keyMask;
	public static boolean pendingUpdate;
	public static int pendingAction = -1;
	public static String[] menuItemStrings;
	public static boolean bonusTriggered;
	public static boolean[] keysHeld = new boolean[2];
	public static int[][] cellCounts = new int[3][8];
	public static int xpTotal;
	public int introStage;
	public Actor[] introButtons = new Actor[2];
	public static final int[] rgbPalette;
	public static boolean introActive;
	public static boolean effectsOn;

	public static void drawSummary(Graphics graphics, int slot, int screenType) {
		int labelWidth = maxSlotLabelWidth();
		// The + binds before >>, so this centres label, a 4-pixel gap and a 26-pixel value around
		// x 120. For example, a label width of 50 gives labelX 80 and valueX 134.
		int labelX = 120 - (labelWidth + 4 + 26 >> 1);
		int valueX = labelX + labelWidth + 4;
		int y = 36;
		int total = 0;
		drawCentered(graphics, getString(6553652), 120, y - 20, 0);
		for (int i = 0; i < 4; i++) {
			drawText(graphics, new StringBuffer().append(getString(6684702 + i)).append(" x").append(hintTable[0][i]).toString(), labelX,
					y, 0);
			drawText(graphics, new StringBuffer().append(": ").append(replaceIntPlaceholder(getString(6684735), hintTable[1][i])).toString(), valueX, y, 0);
			// total is the sum of the second hint row and is shown later as the total line.
			total += hintTable[1][i];
			y += 10;
		}
		int valueWidth = textWidth(replaceIntPlaceholder(new StringBuffer().append(": ").append(getString(6684735)).toString(), cellCounts[slot][3]));
		int blockWidth = maxLabelWidth() + 4 + valueWidth;
		int blockX = 120 - (blockWidth >> 1);
		int blockValueX = blockX + blockWidth - valueWidth;
		y += 20;
		drawCentered(graphics, getString(6684707), 120, y, 0);
		y += 10;
		String xpLabel = getString(6684708);
		y += 10;
		drawText(graphics, xpLabel, blockX, y, 0);
		drawText(graphics, new StringBuffer().append(": ").append(replaceIntPlaceholder(getString(6684735), xpTotal)).toString(), blockValueX, y, 0);
		String baseLabel = getString(6684709);
		y += 10;
		drawText(graphics, baseLabel, blockX, y, 0);
		drawText(graphics, new StringBuffer().append(": ").append(replaceIntPlaceholder(getString(6684735), bonusBase)).toString(), blockValueX, y, 0);
		String totalLabel = getString(6684706);
		y += 10;
		drawText(graphics, totalLabel, blockX, y, 0);
		drawText(graphics, new StringBuffer().append(": ").append(replaceIntPlaceholder(getString(6684735), total)).toString(), blockValueX, y, 0);
		// bonusTable has 8 rows, so cellCounts[slot][4] must stay within 0 to 15 here. The value
		// 15 is the top case that drawBonusLine checks for.
		int bonus = screenType == 4 ? getTierValue(bonusTimer) : bonusTable[cellCounts[slot][4] >> 1][2];
		String bonusLabel = getString(6684710);
		y += 10;
		drawText(graphics, bonusLabel, blockX, y, 0);
		drawText(graphics, new StringBuffer().append(": ").append(replaceIntPlaceholder(getString(6684735), bonus)).toString(), blockValueX, y, 0);
		y += 20;
		drawText(graphics, getString(6684684), blockX, y, 0);
		drawText(graphics, new StringBuffer().append(": ").append(replaceIntPlaceholder(getString(6684735), cellCounts[slot][3])).toString(), blockValueX, y, 0);
	}

	public static void drawBonusLine(Graphics graphics) {
		int y = 138;
		int centerX = 120;
		if (cellCounts[currentSlot][4] == 15) {
			drawWrapped(graphics, wrapText(replaceIntPlaceholder(getString(6684711), 5000), 112), centerX, y, 0);
		}
	}

	// Returns true when any unlock, flag or difficulty bit changed.
	public static boolean applyLevelUnlock(int levelSnap, boolean hasExtraAccess) {
		dirtyFlags = 0;
		// With extra access, the index selectedLevels[0] is skipped. Levels at or above it shift
		// up by one.
		int unlocked = levelSnap < selectedLevels[0] ? levelSnap : levelSnap + 1;
		if (!hasExtraAccess) {
			unlocked = levelSnap;
		}
		int difficultyIndex = unlocked;
		// The difficulty index also steps over selectedLevels[0]. Only indices 0 to 2 set a bit (1
		// to 3). The starting value 7 already holds bits 1 and 2, so at first only index 2 changes
		// it.
		if (difficultyIndex == selectedLevels[0] - 1) {
			difficultyIndex++;
		}
		int previousUnlock = unlockMask;
		// The + binds tighter than <<, so this sets bit unlocked + 1. For example, unlocked 2 sets
		// bit 3. unlockMask starts at 1, so only bit 0 is set beforehand.
		unlockMask |= 1 << unlocked + 1;
		if (unlockMask != previousUnlock) {
			Actor.unlockLevel(unlocked + 1);
			// The dirty bits 1, 8 and 4 are the ones drawHelpPanel tests to decide which sections
			// to draw.
			dirtyFlags |= 1;
		}
		int previousFlags = flagBits;
		// This sets bit 6 + unlocked. flagBits starts at 1023 (bits 0 to 9), so it only changes,
		// and lastLevel is only recorded, when unlocked is 4 or more.
		flagBits |= 1 << 6 + unlocked;
		if (flagBits != previousFlags) {
			lastLevel = 6 + unlocked;
			dirtyFlags |= 8;
		}
		int previousDifficulty = difficulty;
		if (difficultyIndex < 3) {
			difficulty |= 1 << difficultyIndex + 1;
		}
		if (difficulty != previousDifficulty) {
			dirtyFlags |= 4;
		}
		return dirtyFlags != 0;
	}

	public static void drawHelpPanel(Graphics graphics) {
		int x = 43;
		int y = 36;
		bitCount(dirtyFlags);
		y += 4;
		String title = wrapText(getString(6684719), 154);
		drawWrapped(graphics, title, x + 77, y, 0);
		int titleLines = countTokens(title);
		int lineY = y + (baseline * (titleLines - 1) + 16);
		if ((dirtyFlags & 8) != 0) {
			int unlockedLevel = lastLevel;
			String heading = getString(6684720);
			textWidth(heading);
			drawText(graphics, heading, x, lineY, 0);
			int headingLines = countTokens(heading);
			lineY += 11;
			drawText(graphics, getString(6553676 + unlockedLevel), x + 12, lineY, 0);
			lineY += baseline * (headingLines - 1) + 16;
		}
		if ((dirtyFlags & 1) != 0) {
			int frameIndex = selectedLevels[1] + 1;
			String heading = getString(6684721);
			textWidth(heading);
			drawText(graphics, heading, x, lineY, 0);
			int headingLines = countTokens(heading);
			int frame = Actor.frameData[frameIndex][3];
			drawSelectBox(graphics, 208, lineY - 1 - 1 + baseline * (headingLines - 1), frame);
			if (settingMode == 1) {
				cacheValues[0] = cacheValues[1];
			}
			lineY += baseline * (headingLines - 1) + 16;
		}
		if ((dirtyFlags & 4) != 0) {
			// The name shown is the one for the highest set difficulty bit. It is right-aligned 18
			// pixels from the 240-pixel edge.
			int difficultyIndex = highestBitIndex(difficulty);
			String heading = getString(6684723);
			textWidth(heading);
			int headingLines = countTokens(heading);
			drawText(graphics, heading, x, lineY, 0);
			String difficultyName = getString(6684725 + difficultyIndex);
			drawText(graphics, difficultyName, 240 - stringWidth(difficultyName) - 18, lineY + baseline * (headingLines - 1), 0);
			lineY += baseline * (headingLines - 1);
		}
		lineY += 16;
		drawText(graphics, wrapText(getString(6684724), 154), x, lineY, 0);
	}

	public static void initMenuButtons() {
		// Masking with 0xff reads the byte as unsigned, 0 to 255. The buttons sit at 160 - spacing
		// / 2, 160 + 2 * spacing and 160 + 4 * spacing.
		int spacing = SpriteData.entries[35].data[2] & 0xff;
		buttonList[0] = allocItem(getString(6684676));
		buttonList[0].screenX = 120;
		buttonList[0].screenY = 160 - (spacing >> 1);
		buttonList[1] = allocItem(getString(6684690));
		buttonList[1].screenX = 120;
		buttonList[1].screenY = 160 + (spacing << 1);
		buttonList[2] = allocItem(getString(6684691));
		buttonList[2].screenX = 120;
		buttonList[2].screenY = 160 + (spacing << 2);
		for (int i = 0; i < 3; i++) {
			buttonList[i].kind = 39;
			buttonList[i].style = 1;
			buttonList[i].setFrames(6, 2);
			buttonList[i].visible = true;
			buttonList[i].refresh();
		}
		// The cue is placed just left of the third button's label, at a quarter of its width plus
		// 10 pixels.
		cueSprite.screenX = buttonList[2].screenX - (textWidth(labelTexts[buttonList[2].frame]) >> 2) - 8 - 2;
		cueSprite.screenY = buttonList[2].screenY + 1;
		cueSprite.refresh();
		cueSprite.visible = true;
	}

	public static void tickAnimations() {
		flushTracks();
		paintMenus();
		if (dialogUnit != null && dialogUnit.view.isActive()) {
			dialogUnit.view.remove();
		}
	}

	public static void processFrame() {
		updateTracks();
		updateMenus();
		if (inBattle) {
			dialogUnit.view.refresh();
			bottomButton.remove();
			battleSprite.view.remove();
		} else {
			if (lastCursor[activeSlot] == -1) {
				bottomButton.frame = 0;
				bottomButton.refresh();
			}
			activeSprite.view.visible = bottomButton.visible;
			battleSprite.view.refresh();
		}
	}

	public static boolean handleMoveKeys() {
		boolean moved = false;
		// The keys are checked in else-if order, so at most one direction moves per call.
		if (isKeyPressed(524352)) {
			moved = true;
			activeSprite.move(moveStep, 0);
			if (cameraLocked && mode == 1) {
				// Clamp the distance from the anchor point
				int[] offset = new int[2];
				// The anchor is (75, -187) in units of 16384: 1228800 = 75 << 14 and 3063808 = 187
				// << 14. The clamp radius 245760 is 15 << 14.
				offset[0] = activeSprite.posX - 1228800;
				offset[1] = activeSprite.posY + 3063808;
				int distance = vectorLength(offset);
				if (distance > 245760) {
					// The literal is 245760 << 28 and needs a long because it overflows an int.
					// Dividing by distance and shifting down 14 gives 245760 / distance with 16384
					// as 1.0. For example, distance 491520 gives 8192, which halves the offset
					// back onto the 245760 radius.
					scaleVector(offset, (int) (65970697666560L / distance >> 14));
					activeSprite.posX = offset[0] + 1228800;
					activeSprite.posY = offset[1] - 3063808;
				}
			} else if (activeSprite.posX > 2043904) {
				activeSprite.posX = 2043904;
			}
		} else if (isKeyPressed(262160)) {
			moved = true;
			activeSprite.move(-moveStep, 0);
			if (cameraLocked && mode == 1) {
				int[] offset = new int[2];
				offset[0] = activeSprite.posX - 1228800;
				offset[1] = activeSprite.posY + 3063808;
				int distance = vectorLength(offset);
				if (distance > 245760) {
					scaleVector(offset, (int) (65970697666560L / distance >> 14));
					activeSprite.posX = offset[0] + 1228800;
					activeSprite.posY = offset[1] - 3063808;
				}
			} else if (activeSprite.posX < 380928) {
				activeSprite.posX = 380928;
			}
		} else if (isKeyPressed(131076)) {
			moved = true;
			activeSprite.move(0, moveStep);
			// Moving with a positive y while locked caps y at -3080192 in any mode, not just mode
			// 1.
			if (cameraLocked) {
				if (activeSprite.posY > -3080192) {
					activeSprite.posY = -3080192;
				}
			} else if (activeSprite.posY > -331776) {
				activeSprite.posY = -331776;
			}
		} else if (isKeyPressed(1048832)) {
			moved = true;
			activeSprite.move(0, -moveStep);
			if (cameraLocked && mode == 1) {
				if (mode == 1) {
					int[] offset = new int[2];
					offset[0] = activeSprite.posX - 1228800;
					offset[1] = activeSprite.posY + 3063808;
					int distance = vectorLength(offset);
					if (distance > 245760) {
						scaleVector(offset, (int) (65970697666560L / distance >> 14));
						activeSprite.posX = offset[0] + 1228800;
						activeSprite.posY = offset[1] - 3063808;
					}
				}
			} else if (activeSprite.posY < -3895296) {
				activeSprite.posY = -3895296;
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
				pendingAction = 38;
				cameraStep(79);
				break;
			case 2:
				cameraStep(79);
				break;
			case 3:
				musicEnabled = !musicEnabled;
				if (!musicEnabled) {}
				if (musicEnabled) {
					waitFrames(500);
				}
				setItemText(buttonList[7], getString(musicEnabled ? 6684674 : 6684675));
				break;
			default:
				break;
		}
	}

	public static void setupPlayers(int first, int second) {
		hasTarget = false;
		bonusTriggered = true;
		keysHeld[0] = true;
		keysHeld[1] = true;
		// activeMask2 holds four entries per player, so first and second must each be 0 or 1.
		activeMask2[(first << 2) + 0] = 254;
		activeMask2[(second << 2) + 0] = 65024;
		activeMask2[(first << 2) + 1] = 254;
		activeMask2[(second << 2) + 1] = 65024;
		playerActors[first].depth = 3;
		playerActors[second].depth = 11;
		if (mode == 1) {
			playerActors[first].depth = 1;
			playerActors[second].depth = 3;
		}
		playerActors[0].enabled = false;
		playerActors[1].enabled = false;
		playerActors[0].refresh();
		playerActors[1].refresh();
	}

	public void initButtons() {
		for (int i = 0; i < 50; i++) {
			slots[i] = new Actor();
			slots[i].kind = -1;
		}
		if (buttons == null) {
			buttons = new Actor[2];
		}
		if (buttons == null) {
			buttons = new Actor[2];
		}
		for (int i = 0; i < 2; i++) {
			buttons[i] = allocItem("");
			buttons[i].init(39, 0, 0, -99, -99, -99, 1, 1, true);
		}
		for (int i = 0; i < 2; i++) {
			leftPanels[i] = allocItem("");
			leftPanels[i].init(39, 0, 309, -99, -99, 0, 8, 2, false);
			ballSprites[i] = allocItem("");
			ballSprites[i].init(39, ballSprites[i].screenX, 309, -99, -99, 0, 8, 2, ballSprites[i].visible);
			ballSprites[i] = allocItem("");
		}
		ballSprites[2] = allocItem("");
		ballSprites[2].init(39, 120, 309, -99, -99, 0, 8, 2, ballSprites[0].visible);
	}

	public static void setPanelWidth(int w) {
		// The cast keeps only the low 16 bits of w.
		leftPanels[0].depth = (short) w;
		leftPanels[1].depth = (short) w;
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
			byte[] data = getResourceBytes(resourceId);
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

	public static void loadTables() {
		// A fresh array is allocated here, so every levelInfo entry is loaded again. Index 5 comes
		// from resource 138, not 144.
		levelInfo = new int[6][];
		levelInfo[0] = loadIntTable(levelInfo[0], 139);
		levelInfo[1] = loadIntTable(levelInfo[1], 140);
		levelInfo[2] = loadIntTable(levelInfo[2], 141);
		levelInfo[3] = loadIntTable(levelInfo[3], 142);
		levelInfo[4] = loadIntTable(levelInfo[4], 143);
		levelInfo[5] = loadIntTable(levelInfo[5], 138);
		keyMask = 49216;
		offsets = loadIntTable(offsets, 124);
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
		if (itemIds == null) {
			itemIds = new byte[offsets.length];
		}
		if (palette == null) {
			palette = new byte[4];
			for (int i = 0; i < 4; i++) {
				palette[i] = 1;
			}
		}
		// This reads 8 rows of 4 big-endian ints, 128 bytes, from resource 123.
		if (bonusTable == null) {
			markUsed(123);
			loadResources(-1);
			byte[] data = getResourceBytes(123);
			bonusTable = new int[8][4];
			int offset = 0;
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 4; col++) {
					bonusTable[row][col] = readIntBE(data, offset);
					offset += 4;
				}
			}
			markUnused(123);
			loadResources(-1);
		}
	}

	public void startIntro() {
		if (introActive && introStage == 0 && getCurrentPlayer() != 0) {
			cursorSprite.init(-99, 0, 320, 119, 26, -99, -99, -99, false);
			cursorSprite.refresh();
			introButtons[0] = allocItem(getString(6684677));
			introButtons[0].init(39, cursorSprite.screenX + 3, cursorSprite.screenY + 3, 0, -99, 0, 8, 2, false);
			introButtons[0].refresh();
			introButtons[1] = allocItem(getString(6684678));
			introButtons[1].init(39, cursorSprite.screenX + 3, cursorSprite.screenY + 14, 0, -99, 0, 8, 2, false);
			introButtons[1].refresh();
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
				introButtons[0].screenY -= 2;
				introButtons[1].screenY -= 2;
				cursorSprite.screenY -= 2;
				// The panel rises 2 pixels per tick until y 294, waits for the timeout, then sinks
				// until it passes 320.
				if (cursorSprite.screenY <= 294) {
					setTimeout(4000L);
					introStage = 2;
				}
				return;
			case 2:
				if (isTimedOut()) {
					introStage = 3;
				}
				return;
			case 3:
				introButtons[0].screenY += 2;
				introButtons[1].screenY += 2;
				cursorSprite.screenY += 2;
				if (cursorSprite.screenY > 320) {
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
		introButtons[0].remove();
		introButtons[1].remove();
		cursorSprite.remove();
		releaseItem(introButtons[0]);
		releaseItem(introButtons[1]);
		clearTimeout();
	}

	public void scrollMenu() {
		// This keeps the index from before the key press, so a change can be detected.
		animTimer = scrollIndex;
		if (isKeyPressed(1573184)) {
			blinkIndex++;
			scrollIndex++;
			// This is tested before clamping. Content scrolls only when the highlight tries to
			// pass row 4 and scrollIndex is a valid item.
			if (scrollIndex != animTimer && blinkIndex > 4 && scrollIndex >= 5 && scrollIndex < menuItemCount) {
				scrollUp(6553676 + itemIds[scrollIndex]);
				setPendingRedraw(true);
			}
			// The highlight stays within rows 0 to 4, and scrollIndex stays within 0 to
			// menuItemCount - 1.
			if (blinkIndex >= 5) {
				blinkIndex--;
			}
			if (scrollIndex >= menuItemCount) {
				scrollIndex--;
			}
			if (scrollIndex >= 5 && !upArrow.isActive()) {
				upArrow.refresh();
			}
			if (scrollIndex >= menuItemCount - 1 && footerBar.isActive()) {
				footerBar.remove();
			}
			cueSprite.screenX = buttonList[blinkIndex].screenX - 8 - 2;
			cueSprite.screenY = buttonList[blinkIndex].screenY + 1;
			pendingUpdate = true;
		} else if (isKeyPressed(393236)) {
			blinkIndex--;
			scrollIndex--;
			if (scrollIndex != animTimer && blinkIndex < 0 && scrollIndex >= 0) {
				scrollDown(6553676 + itemIds[scrollIndex]);
				setPendingRedraw(true);
			}
			// On reaching the top, the list scrolls instead of the highlight moving, then both
			// indices are clamped back to 0.
			if (blinkIndex < 0) {
				blinkIndex++;
			}
			if (scrollIndex < 0) {
				scrollIndex++;
			}
			if (scrollIndex <= 0 && upArrow.isActive()) {
				upArrow.remove();
			}
			if (scrollIndex < menuItemCount - 5 && !footerBar.isActive()) {
				footerBar.refresh();
			}
			cueSprite.screenX = buttonList[blinkIndex].screenX - 8 - 2;
			cueSprite.screenY = buttonList[blinkIndex].screenY + 1;
			pendingUpdate = true;
		}
	}
}
