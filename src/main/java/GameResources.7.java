import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameResources extends Canvas implements Runnable {
    private static DataInputStream dataStream = null;
    private static int cachedCount = 0;
    public static byte[] resourceData;
    public static StringBuffer textBuffer;
    private static Image[] logoImages = { null, null, null, null };
    private static byte stateByte;
    public static int[] slotValues = new int[16];
    public static int[] pointTable;
    public static Unit headUnit = null;
    public static Unit selectedUnit;
    public static int[] activeMask2 = new int[8];
    public static int stateValue;
    public static int levelCount;
    public static int hitCount;
    public static int liveCount;
    public static int[] scoreTable;
    public static int[][] cellLinks = new int[5][2];
    public static boolean defenseEnabled;
    public static boolean attackEnabled;
    public static Unit currentActor;
    public static int frameTimer;
    public static int bestScore2;
    public static int bestIndex;
    public static int lastRow;
    public static int bottomRow;
    public static int[] actionValues = new int[24];
    public static int actionCount;
    public static int pressedRow;
    public static byte lives;
    public static boolean forceUpdate;
    public static int attemptCount;
    public static int tickCount = 0;
    public static int[] bufferInts = new int[8];
    public static int stackTop;
    public static long timeLeftMs = 90000L;
    public static Actor cameraPivot;
    public static String pendingText = null;
    public static boolean active = true;
    public static Image backImage;
    public static boolean cheatAllowed = true;
    public static int[] cachedPos = null;
    public static boolean hasSave2;
    public static int[] zeroVector = makeVector(0, 0);
    public static boolean bonusTaken;
    public static int scrollOffset;
    public static int difficulty4;
    public static int[][][] resourceTable;
    public static boolean[] dirtyFlags2;
    public static int currentOffset;
    public static int leftEdge = 40;
    public static int rightEdge = -128;
    public static boolean exitRequested;
    public static byte[] saveData;
    public static int difficulty2;
    public static int mode;
    public static int menuState;
    public static int currentSlot;
    public static boolean gameOver2;
    public static byte direction;
    public static boolean bonusRound;
    public static int lastTick;
    public static int[] cameraVec = makeVector(0, 0);
    public static Unit battleSprite;
    public static Unit activeSprite;
    public static Actor menuSprite;
    public static Actor gameMenu;
    public static Actor bannerSprite;
    public static Actor bottomButton;
    public static Actor[] arrows;
    public static Actor[] scrollBars;
    public static Actor[] cursorSprites = new Actor[4];
    public static Actor dialog;
    public static Actor rightArrow;
    public static Actor[] buttons;
    public static Actor helpSprite;
    public static Actor logoSprite;
    public static Actor cursorSprite2;
    public static boolean doubleBuffer;
    public static Actor cueSprite;
    public static Actor overlay;
    public static Actor messageItem;
    public static Actor footerBar;
    public static Actor upArrow;
    public static int bonusTimer;
    public static int[] lastCursor = new int[2];
    public static int activeSlot;
    public static boolean allowInput;
    public static boolean autoTarget;
    public static boolean hasPointer;
    public static boolean abortFlag;
    public static int bonusBase;
    public static int[][] hintTable = new int[2][4];
    public static int[][] bonusTable;
    public static int[] levelIndex3 = new int[2];
    public static Unit dialog2;
    public static Actor cameraRig;
    public static Actor hintSprite;
    public static Actor cursorSprite;
    public static String[] labels;
    public static boolean fieldLocked;
    /**
     * activeSlot is static, so reading it through a null reference reads the class field with no
     * NullPointerException. At class initialisation activeSlot is still 0, so dividerY starts as
     * 92 - 0 * 92 = 92.
     */
    public static int dividerY = 92 - ((GameResources) null).activeSlot * 92;
    public static int dividerOffset;
    public static Actor[] animSprites = new Actor[6];
    public static Actor endScreen;
    public static Actor creditsBox;
    public static int[] rowPoints = new int[2];
    public static int[][] cellCounts = new int[3][8];
    public static StringBuffer[][] nameBuffers = new StringBuffer[3][1];
    public static boolean spawnFlag;

    // Runs one phase of a state: 0 enters it, 1 updates it, 2 leaves it
    public void handleState(int i, int i1, boolean flag)
	{
		switch (i)
		{
		case 0:
			if(i1 == 1)
			{
				if(flag)
				{
					if(autoTarget && allowInput)
					{
						// Every state change follows the same order. First the current state on
						// bufferInts[stackTop] gets phase 2, then the new id is stored, then the
						// new state gets phase 0. This way the leave code sees the old state and
						// the enter code sees the new one. State -1 falls to the default branch,
						// so it does nothing here.
						handleState(bufferInts[stackTop], 2, false);
						bufferInts[stackTop] = 1;
						handleState(1, 0, false);
					} else
					{
						handleState(bufferInts[stackTop], 2, false);
						bufferInts[stackTop] = -1;
						handleState(-1, 0, false);
					}
					return;
				} else
				{
					return;
				}
			}
			if(i1 == 0)
			{
				if(!autoTarget)
				{
					assignVector(cameraVec, 0, 16384);
					// Level records hold 14 ints, so field k of level n is at n * 14 + k. For
					// example, field 3 of level 2 is at 31. Multiplying by 100 and shifting right
					// by 14 turns a 16384-based value into a percent, so 8192 gives 50. The final
					// * 16384 / 100 turns the percent back, so 75 gives 12288.
					lastTick = 16384 * (applyNoise((scoreTable[levelIndex3[activeSlot] * 14 + 4] * 100 >> 14) - (scoreTable[levelIndex3[activeSlot] * 14 + 3] * 100 >> 14)) + (scoreTable[levelIndex3[activeSlot] * 14 + 3] * 100 >> 14)) / 100;
				} else
				if(!allowInput)
				{
                    if (mode == 1)
                    {
                        int[] v = makeVector(0, 0);
                        applyRandomOffset(v);
                        activeSprite.moveTo(v[0], v[1]);
                    } else
					{
						activeSprite.posX = scoreTable[levelIndex3[activeSlot] * 14 + 9];
						activeSprite.posY = scoreTable[levelIndex3[activeSlot] * 14 + 10];
					}
					int[] v1 = makeVector(1212416 - activeSprite.posX, -1146880 - activeSprite.posY);
					assignVector(cameraVec, v1[0], v1[1]);
					lastTick = percentToFixed(scoreTable[levelIndex3[activeSlot] * 14 + 1]);
				} else
				if(allowInput && bonusRound && mode == 1 && bonusTaken)
				{
					int[] v = makeVector(0, 0);
					applyRandomOffset(v);
					activeSprite.moveTo(v[0], v[1]);
				}
				enqueueAllSprites();
				lives = 0;
				forceUpdate = false;
				attemptCount = 0;
				abortFlag = false;
			}
			return;

		case 1:
			if(i1 == 1)
			{
				runSteps(2);
				if(flag)
				{
                    if (mode != 1 && bonusRound)
                    {
                        if (hitCount >= 2 || bestScore2 >= 8192 || lastRow >= 60 || actionCount >= 8)
                        {
                            // With attemptCount at 0 this is false, so the path is followed once
                            // and the count becomes 1 first. A count of -1 also reaches state 5,
                            // and once at -1 it is never incremented.
                            if ((attemptCount == -1 || bestScore2 >= 8192) && attemptCount != 0)
                            {
								spawnFlag = false;
								bufferInts[stackTop] = 5;
								handleState(5, 0, false);
								return;
                            }
							followPath();
							if(attemptCount != -1)
							{
								attemptCount++;
								processQueue(1, false);
							}
                        }
                    } else
					if(hitCount >= 9 || bestScore2 >= 8192 || lastRow >= 60 || actionCount >= 8)
					{
						spawnFlag = false;
						bufferInts[stackTop] = 5;
						handleState(5, 0, false);
					}
				}
				return;
			}
			if(i1 == 0)
			{
				spawnFlag = true;
				levelCount = 0;
				// lives counts the retries made from state 5. On the first retry attack is forced
				// on. On the second, defense is forced on. Otherwise both come from fields 12 and
				// 13 of the level record.
				if(lives == 1)
				{
					defenseEnabled = scoreTable[levelIndex3[activeSlot] * 14 + 12] != 0;
					attackEnabled = true;
				} else
				if(lives == 2)
				{
					defenseEnabled = true;
					attackEnabled = scoreTable[levelIndex3[activeSlot] * 14 + 13] != 0;
				} else
				{
					defenseEnabled = scoreTable[levelIndex3[activeSlot] * 14 + 12] != 0;
					attackEnabled = scoreTable[levelIndex3[activeSlot] * 14 + 13] != 0;
				}
				actionCount = 0;
				// Row 0 of cellLinks is kept, and new rows start just after its last row. Entries
				// 1 to 4 are cleared below.
				lastRow = cellLinks[0][1] + 1;
				bottomRow = lastRow;
				hitCount = 0;
				liveCount = 0;
				bestIndex = -1;
				bestScore2 = 0;
				for(int l = 1; l < 5; l++)
				{
					cellLinks[l][0] = 0;
					cellLinks[l][1] = 0;
				}

				Unit.linkAll();

				currentActor = Unit.firstUnit;
				frameTimer = lastRow;
			}
			return;

		case 2: // '\002'
		case 4: // '\004'
		default:
			return;

		case 3: // '\003'
			if(i1 == 1)
			{
				processQueue(1, false);
				if(flag)
				{
					bufferInts[stackTop] = 5;
					handleState(5, 0, false);
				}
				return;
			}
			if(i1 == 0)
			{
				levelCount = 1;
				actionCount = 0;
				lastRow = cellLinks[0][1] + 1;

				cellLinks[1][0] = lastRow;
				Unit.linkAll();

				currentActor = Unit.firstUnit;
				if(bonusRound)
				{
					activeSprite.posX = 1196032;
					activeSprite.posY = -3112960;
				}
				label0:
				do
				{
						if(currentActor != null)
						{
							if(!currentActor.inactive)
							{
								int i2 = currentActor.id;
								// activeMask2 holds four masks per slot, at activeSlot << 2, with
								// one bit per unit id. Java masks the shift count to 5 bits, so
								// ids must stay below 32 or they alias lower bits.
								if((activeMask2[activeSlot << 2] & 1 << i2) != 0)
								{
									int ai[] = makeVector(currentActor.posX - activeSprite.posX, currentActor.posY - activeSprite.posY);
									normalizeVector(ai);
									// The vector runs from activeSprite to the unit. A negative
									// factor turns it around, so the target point lies back toward
									// activeSprite from the unit.
									scaleVector(ai, -139264);
									ai[0] += currentActor.posX;
									ai[1] += currentActor.posY;
									int ai1[] = {
										16384, 0, 3276, 16384
									};
									bottomRow = enqueueAction(currentActor, ai, null, ai1, null);
								}
							}
	
							currentActor = currentActor.next;
						} else
						{
							break label0;
						}
				} while(true);
				// If lastRow did not move while actions were enqueued, link 1 is cleared.
				// Otherwise it spans from its start row to lastRow - 1.
				if(cellLinks[1][0] == lastRow)
				{
					cellLinks[1][0] = 0;
					cellLinks[1][1] = 0;
				} else
				{
					cellLinks[1][1] = lastRow - 1;
				}
				bestScore2 = 0;
			}
			return;

		case 5: // '\005'
			if(i1 == 1)
			{
				pressedRow = bestIndex;
				if(flag)
				{
					// No row was chosen after a state-3 pass, so state 1 is re-entered with lives
					// raised, at most up to 3. The raised lives value changes which flags state 1
					// forces on.
					if(pressedRow < 0 && lives < 3 && levelCount == 1)
					{
						if(mode == 2)
						{
							enqueueSpritesOfType(direction);
							forceUpdate = direction != 9;
						}

						lives++;
						handleState(bufferInts[stackTop], 2, false);
						bufferInts[stackTop] = 1;
						handleState(1, 0, false);
					} else
					{
						if(pressedRow < 0 && levelCount != 1)
						{
							// The bonus restart happens only once per round, because bonusTaken is
							// set before state 1 is re-entered.
							if(mode == 1 && !bonusTaken  && bonusRound && allowInput)
							{
								bonusTaken = true;
								int[] v1 = makeVector(0, 0);
								applyRandomOffset(v1);
								activeSprite.moveTo(v1[0], v1[1]);
								enqueueAllSprites();
								handleState(bufferInts[stackTop], 2, false);
								bufferInts[stackTop] = 1;
								handleState(1, 0, false);
							} else
							{
								forceUpdate = false;
								bufferInts[stackTop] = 3;
								handleState(3, 0, false);
							}
						} else
						if(hasPointer && pressedRow < 0)
						{
							abortFlag = true;
							handleState(bufferInts[stackTop], 2, false);
							bufferInts[stackTop] = -1;

							handleState(-1, 0, false);
						} else
						{
							bufferInts[stackTop] = 6;

							handleState(6, 0, false);
						}
					}
				}
				return;
			}
			return;

		case 6: // '\006'
			if(i1 == 1)
			{
				if(flag)
				{
					handleState(bufferInts[stackTop], 2, false);
					bufferInts[stackTop] = -1;
					handleState(-1, 0, false);
				}
				return;
			}
			if(i1 == 0)
			{
				// The loop stops on the first active unit whose bit is set. Mode 2 uses the slot's
				// second mask. currentActor is left pointing at that unit, or at null if none
				// matched.
				if(pressedRow < 0)
				{
					currentActor = Unit.firstUnit;
					while(currentActor != null)
					{
						if(!currentActor.inactive)
						{
							int i3 = currentActor.id;
							if(mode == 2 ? (activeMask2[(activeSlot << 2) + 1] & 1 << i3) != 0 : (activeMask2[activeSlot << 2] & 1 << i3) != 0)
							{
								int ai3[] = makeVector(currentActor.posX - activeSprite.posX, currentActor.posY - activeSprite.posY);
								assignVector(cameraVec, ai3[0], ai3[1]);
								break;
							}
						}
						currentActor = currentActor.next;
					}
					// 12288 is 75 percent of 16384.
					lastTick = 12288;
				} else
				{
					applyAction(pressedRow);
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
            case 16: // '\020'
                cursorSprite2 = new Actor();
                cursorSprite2.kind = 16;
                cursorSprite2.setAnim(-1, 1);
                cursorSprite2.loop = true;
                break;

            case 17: // '\021'
                menuSprite = new Actor(184, 186);
                menuSprite.setPos(88, 42);
                break;

            case 24: // '\030'
                // Existing actors are reused and re-initialised, so a repeated setup keeps the
                // same object.
                if (battleSprite == null) battleSprite = new Unit(512, new Actor());
                battleSprite.id = 24;
                battleSprite.actor.init(24, 0, 0, -99, 0, 0, 3, 1, false);
                break;

            case 27: // '\033'
                arrows = new Actor[2];
                for (int i = 0; i < 2; i++)
                {
                    arrows[i] = new Actor();
                    arrows[i].init(27, 0, 0, 0, 0, 0, 1, 1, false);
                    loadBlock(82);
                    decompressBlock(-1);
                }
                break;

            case 35: // '#'
                loadMenuResources();
                initBuffers(-1, 4, 12, 11);
                break;

            case 41: // ')'
                if (cueSprite == null) cueSprite = new Actor();
                cueSprite.init(41, 0, 0, -99, -99, -99, 5, 2, true);
                break;

            case 43: // '+'
                if (cameraRig == null) cameraRig = new Actor();
                cameraRig.init(43, 20, 31, 0, -99, -99, -99, 2, true);
                labels = new String[4];
                labels[0] = initText(getString(6684712), 64);
                labels[1] = initText(getString(6684713), 64);
                labels[2] = initText(getString(6684714), 64);
                labels[3] = getString(6684715);
                break;

            case 46: // '.'
            case 47: // '/'
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
                // Ids 46 to 54 all reach setupIcon, but it ignores slots of 4 and above, so only
                // 46 to 49 build a cursor sprite.
                setupIcon(id - 46);
                break;

            case 55: // '7'
                if (hintSprite == null) hintSprite = new Actor();
                hintSprite.visible = false;
                hintSprite.init(55, 10, 180, 0, -99, -99, 6, 2, false);
                break;

            // saveData keeps 9 bytes per id at offset 9 * id: a big-endian int at +0 passed as w,
            // one at +4 passed as h, and a flags byte at +8. For example, id 58 reads from 522 to
            // 530.
            case 58: // ':'
                height = 522;
                int h = readIntBE(saveData, height + 4);
                int w = readIntBE(saveData, height + 0);
                
                flags = saveData[height + 8];
                

                if (upArrow == null)
                    upArrow = new Actor(w, h, planes, frameSize, false, flags);
                upArrow.setFrame(0);
                upArrow.setAnim(6, 2);
                
                if (footerBar == null)
                    footerBar = new Actor(w, h, planes, frameSize, false, flags);
                footerBar.setFrame(1);
                footerBar.setAnim(6, 2);
                break;

            case 59: // ';'
                height = 531;
                h = readIntBE(saveData, height + 4);
                w = readIntBE(saveData, height + 0);
                flags = saveData[height + 8];
        
                if (bannerSprite == null)
                    bannerSprite =
                        new Actor(w, h, planes, frameSize, false, flags);
                bannerSprite.init(59, 100, 51, 0, -99, -99, -99, 2,
                        bannerSprite.loop);
                break;

            case 60: // '<'
                if (cursorSprite == null) cursorSprite = new Actor();
                cursorSprite.init(60, 0, 0, 0, 0, 0, 4, 2, true);
                break;

            case 61: // '='
                scrollBars = new Actor[2];
                for (height = 0; height < 2; height++)
                {
                    scrollBars[height] = new Actor();
                    scrollBars[height].init(61, 0, 0, 0, -99, -99, 1, 1, true);
                }
                // With dividerY at 92 the bars sit at x 10 and x 302.
                scrollBars[0].setPos(dividerY - 92 + 10,
                        dividerOffset + 9);
                scrollBars[1].setPos(dividerY + 210,
                        dividerOffset + 9);
                break;

            case 63: // '?'
                height = 567;
                h = readIntBE(saveData, height + 4);
                w = readIntBE(saveData, height + 0);
                flags = saveData[height + 8];
         
                if (endScreen == null)
                    endScreen = new Actor(w, h, planes, frameSize, false, flags);
                endScreen.frame = 0;
                endScreen.setFrame(0);
                endScreen.setPos(105, 185);
                endScreen.setAnim(-1, 2);
                endScreen.visible = false;
                break;

            case 64: // '@'
                height = 576;
                h = readIntBE(saveData, height + 4);
                w = readIntBE(saveData, height + 0);
                flags = saveData[height + 8];

                if (creditsBox == null)
                    creditsBox =
                            new Actor(w, h, planes, frameSize, false, flags);
                creditsBox.frame = 0;
                creditsBox.setFrame(0);
                creditsBox.setPos(120, 135);
                creditsBox.setAnim(-1, 2);
                creditsBox.visible = false;
                break;

            case 66: // 'B'
                height = 594;
                h = readIntBE(saveData, height + 4);
                w = readIntBE(saveData, height + 0);
                flags = saveData[height + 8];
                
                if (dialog2 == null) dialog2 =
                            new Unit(512, new Actor(w, h, planes, frameSize, false, flags));
                dialog2.id = 66;
                dialog2.actor.setAnim(-1, 1);
                dialog2.actor.kind = 66;
                dialog2.actor.setPos(73, 190);
                break;

            case 67: // 'C'
            case 68: // 'D'
            case 69: // 'E'
            case 70: // 'F'
            case 72: // 'H'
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
                    animSprites[height].init(id, 120, 160, 0, 0, -99, -99, 2, false);
                break;
            case 73: // 'I'
                if (dialog == null) dialog = new Actor(110, 120);
                dialog.setPos(120, 190);
                dialog.setAnim(-1, 1);
                dialog.visible = false;
                break;

            case 76: // 'L'
                if (rightArrow == null) rightArrow = new Actor(104, 114);
                rightArrow.setPos(120, 160);
                rightArrow.setAnim(-1, 1);
                rightArrow.visible = false;
                break;

            case 77: // 'M'
                logoSprite = new Actor();
                logoSprite.kind = 77;
                logoSprite.setAnim(2, 1);
                logoSprite.loop = false;
                break;

            case 83: // 'S'
                bottomButton = new Actor();
                bottomButton.init(83, 0, 0, -99, -99, -99, 0, 0, false);
                bottomButton.setVisible(true);
                break;

            case 85: // 'U'
                stopAllPlayers();
                loadSoundSet(true);
                loadStatTable2();
                break;

            case 86: // 'V'
                loadBlock(122);
                decompressBlock(-1);
                loadStatTable();
                unloadSoundSet(122);
                decompressBlock(-1);
                break;

            case 87: // 'W'
                loadResources();
                break;

            case 88: // 'X'
                loadTables2();
                break;

            case 91: // '['
                if (helpSprite == null) helpSprite = new Actor(106, 116);
                helpSprite.setPos(120, 160);
                helpSprite.setAnim(-1, 1);
                helpSprite.visible = false;
                break;

            case 92: // '\\'
                overlay = new Actor();
                overlay.init(92, 0, 0, -99, -99, -99, 7, 2, false);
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
        cursorSprites[slot].init(46, 0, 0, -99, -99, -99, 1, 1, true);
        loadLabel(slot);
    }

    public void drawBorders(Graphics g)
    {
        g.setClip(leftEdge, 140, 40, 40);
        Actor.drawPanel(g, 3, leftEdge, 140, 40);
        Actor.drawPanel(g, 0, rightEdge - 40, 140, 40);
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
     * A slot record holds the 8 entries of cellCounts[rec] as little-endian ints (32 bytes). Then
     * comes one length byte followed by one byte per name char. It is stored under record id 1 +
     * rec, so ids 1 to 3 cover the three slots.
     */
    private void saveSlot(int rec)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++)
        {
            writeInt(baos, cellCounts[rec][i]);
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

    private void saveSettings()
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

    public static boolean isEmptySlot(int slot)
    {
        return cellCounts[slot][0] == 0;
    }

    public static boolean isSlotType3(int slot)
    {
        return cellCounts[slot][0] == 3;
    }

    public static boolean isSlotType4(int slot)
    {
        return cellCounts[slot][0] == 4;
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
            cellCounts[rec][i] = (data[pos] & 0xff) +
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
     * Slot layout: entry 0 is the slot type (0 means empty, and 3 or 4 are tested), entry 1 goes
     * to selectSlot2, entry 2 sets both mode and difficulty4, and a nonzero entry 7 sets
     * gameOver2.
     */
    public static void selectSlot(int n)
    {
        currentSlot = n;
        n = cellCounts[currentSlot][1];
        selectSlot2(n);
        mode = cellCounts[currentSlot][2];
        difficulty4 = cellCounts[currentSlot][2];
        gameOver2 = cellCounts[currentSlot][7] != 0 ? true : false;
        setItemText(buttons[activeSlot],
            nameBuffers[currentSlot][0].toString());
    }

    public void resetSlot(int s)
    {
        // Entries 1 and 2 are left as they were. Only the type, entries 3 to 7 and the name are
        // reset.
        cellCounts[s][0]= 0;
        cellCounts[s][3] = 150;
        cellCounts[s][4] = 0;
        cellCounts[s][5] = 3;
        cellCounts[s][6] = 0;
        cellCounts[s][7] = 0;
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

        case 4: // '\004'
            if (difficulty2 != 2)
                return;
            // Entry 4 halved picks the bit and table row. For example, entry 4 = 5 gives i = 2,
            // which sets bit 4 in entry 6. Type 4 applies only when difficulty2 is 2.
            i = cellCounts[slot][4] >> 1;
            cellCounts[slot][3] += getTierValue(bonusTimer);
            cellCounts[slot][6] |= 1 << i;
            break;

        case 1: // '\001'
            i = cellCounts[slot][4] >> 1;
            cellCounts[slot][3] += bonusBase;
            cellCounts[slot][3] += bonusTable[i][2];
            // All four values of hintTable[1] are added to entry 3, on top of bonusBase and the
            // row's third bonusTable value.
            for (l = 0; l < 4; l++)
            {
                cellCounts[slot][3] +=
                        hintTable[1][l];
            }

            break;

        default:
            return;
        }
    }

}
