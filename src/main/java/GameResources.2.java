import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameResources extends Canvas implements Runnable {

	private static Object[] resources; // loaded resources
	/**
	 * Low two bits: 1 means pending load, 2 means pending unload.
	 */
	private static byte[] cachedBytes = null; // per-resource state flags
	/**
	 * Group g uses entries g, g+21 and g+42, so 63 entries are needed.
	 */
	private static int[] frameOffsets = null; // per group: resource count, pending loads, pending unloads
	private static int loadGroup = 0;
	private static int frameCounter = 0;
	private static int loadRemaining = 0;
	private static DataInputStream dataStream = null;
	private static int pendingCount = 0; // how many pending
	private static int cachedCount = 0; // how many cached

	// Audio stuff
	private static Player[] players = new Player[16];
	private static int loadState = 0;
	private static boolean paused = false;

	private static int currentPlayer;

	public static int loadState2 = 0;

	public static byte[] charMap;
	public static StringBuffer logBuffer;
	private static Actor font;
	private static Image[] icons = {null, null, null, null};
	private static int currentFontIndex = -1;

	private static byte charSpacing;
	private static byte spaceWidth;
	private static byte flagsHigh;
	private static byte baseline;
	private static int tokenPos = 0; // token-related
	private static int tokenStart = 0;

	public static int frameTicks;
	public static boolean audioEnabled;
	public static int[] keyQueue = new int[16];
	public static int[] glyphWidths = null;
	public static int[][] cellLinks = new int[5][2];
	public static int phase = 0;
	public static Image logoImage;
	public static boolean active = true;
	public static boolean needsRedraw3;
	public static boolean exitRequested;
	public static Actor gameMenu;
	public static Actor messageItem;
	public static int[] lastCursor = new int[2];
	public static boolean introActive;
	public static boolean effectsOn;

	// Loads the pending resources group by group; a budget of -1 means no time limit
	public static int loadResources(int frameBudgetMs) {
		int iNumResourcesLoaded = 0;

		loading: {
			if (loadState2 == 1) {
				iNumResourcesLoaded = -1; // loaded
				break loading;
			}

			loadState2 = 3;
			int indexBase = 0;
			int meta;

			if (cachedCount > 0) {
				// unload the resources flagged for removal
				for (int group = 0; group < 21; ++group) {
					meta = frameOffsets[group];
					// Walks the group's records until its pending-unload count reaches zero, so
					// the count must match the entries actually flagged 2 in that group.
					while (frameOffsets[group + 42] > 0) {
						if ((cachedBytes[indexBase] & 0x03) == 2) {
							--cachedCount;
							resources[indexBase] = null;
							cachedBytes[indexBase] &= ~2;
							--frameOffsets[group + 42];
						}
						++indexBase;
						--meta;
					}
					// meta is what is left of this group's record count, so adding it puts
					// indexBase at the first index of the next group.
					indexBase += meta;
				}
				System.gc();
			}

			loadState2 = 4;
			indexBase = frameCounter;
			long t0 = System.currentTimeMillis();

			for (int resourceGroup = loadGroup; resourceGroup < 21; ++resourceGroup) {
				// When resuming inside the group whose stream is still open, only the records not
				// yet walked remain.
				meta = loadGroup == resourceGroup && dataStream != null
						? loadRemaining
						: frameOffsets[resourceGroup];
				loadRemaining = meta;

				if (frameOffsets[resourceGroup + 21] > 0) { // If there's something
													// to actually
													// load...
					try {
						if (loadGroup != resourceGroup || dataStream == null) {
							// Each group is a separate resource named by its number, for example
							// "/7" for group 7.
							dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream("/" + String.valueOf(resourceGroup)));
							// otherwise the stream is still open from a previous call
							loadGroup = resourceGroup;
						}

						while (frameOffsets[resourceGroup + 21] > 0) { // Load
																	// the
																	// data...
							int resourceSize = readVarInt(dataStream);

							// Low bits equal to 1 mark a pending load. After loading, 0x06 is
							// OR-ed in, so the low bits become 3.
							if ((cachedBytes[indexBase] & 0x3) == 1) {
								++iNumResourcesLoaded;
								--pendingCount;
								byte[] data;

								switch (dataStream.readUnsignedByte()) { // read
																			// type
									case 3: // string array
										--resourceSize;
										String[] als = new String[readVarInt(dataStream)];

										for (int i = 0; i < als.length; ++i) {
											data = new byte[readVarInt(dataStream)];
											dataStream.read(data);
											als[i] = new String(data);
											data = null;
										}

										resources[indexBase] = als;
										data = null;
										break;
									case 4: // image
										--resourceSize;
										data = new byte[resourceSize];
										dataStream.read(data);
										resources[indexBase] = Image.createImage(data, 0, resourceSize);
										data = null;
										break;
									default:
										--resourceSize;
										data = new byte[resourceSize];
										dataStream.read(data);
										resources[indexBase] = data;
										data = null;
								}

								cachedBytes[indexBase] |= 0x06;
								--frameOffsets[resourceGroup + 21];
								System.gc();
								Thread.yield();
								long t1 = System.currentTimeMillis();

								// The budget is only checked after a resource is loaded, so each
								// call loads at least one resource even with a budget of 0.
								if (frameBudgetMs != -1 && t1 - t0 >= frameBudgetMs) {
									// the time budget is used up
									++indexBase;
									frameCounter = indexBase;
									--meta;
									loadRemaining = meta;

									if (loadRemaining == 0) {
										if (pendingCount == 0) { // nothing left pending
											loadState2 = 1;
											break loading;
										}

										++loadGroup;
										++indexBase;
										frameCounter = indexBase;
										loadRemaining = 0;

										try {
											if (dataStream != null) {
												dataStream.close();
												dataStream = null;
												System.gc();
											}
										} catch (Exception exeption) {
										}

										loadState2 = 2;
										break loading;
									} else
										loadState2 = 2;

									// Returns with the stream open and the position saved, so the
									// next call resumes mid-group.
									return iNumResourcesLoaded;
								}
							} else
								dataStream.skip(resourceSize);

							++indexBase;
							--meta;
							loadRemaining = meta;
						}

						dataStream.close();
						dataStream = null;
						System.gc();
					} catch (Exception exception) {
					}
				}

				// Records left unread once the group has no more pending loads are never read from
				// the stream; this jumps their indices.
				indexBase += meta;
				frameCounter = indexBase;
				loadRemaining = meta;
			}

			loadState2 = 1; // loaded
		}

		loadGroup = 0;
		frameCounter = 0;
		loadRemaining = 0;

		try {
			if (dataStream != null) {
				dataStream.close();
				dataStream = null;
				System.gc();
			}
		} catch (Exception exception) {
		}

		return iNumResourcesLoaded;
	}

	/**
	 * Maps a sound index to the resource id handed to getBytes2. Indices 11 and 12 share one id,
	 * and -1 means no sound.
	 */
	private static int opcodeFor(int soundIndex) {
		switch (soundIndex) {
			case 0:
				return 172;
			case 1:
				return 171;
			case 2:
				return 173;
			case 3:
				return 170;
			case 4:
				return 169;
			case 5:
				return 178;
			case 6:
				return 181;
			case 7:
				return 174;
			case 8:
				return 179;
			case 9:
				return 175;
			case 10:
				return 177;
			case 11:
				return 180;
			case 12:
				return 180;
			case 13:
				return 176;
			case 14:
				return 182;
			case 15:
				return 183;
			default:
				return -1;
		}
	}

	public static void stopAllPlayers() {
		paused = false;
		loadState = 0;
		currentPlayer = -1;

		for (int i = 0; i < players.length; ++i) {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
		}

		System.gc();
	}

	private static Player createPlayer(int resourceId, String contentType) {
		ByteArrayInputStream bais = null;
		Player player = null;
		bais = new ByteArrayInputStream(getBytes2(resourceId));

		try {
			if (bais != null) {
				player = Manager.createPlayer(bais, contentType);
				bais.close();
				bais = null;
			}
		} catch (Exception exception) {
		}

		return player;
	}

	private static void preparePlayer(int soundIndex) {
		String contentType;

		int opcode = opcodeFor(soundIndex);

		if (opcode == -1)
			return;

		if (players[soundIndex] != null)
			return;

		try {
			// At most two players stay prepared. Before a new one is created, open players are
			// closed from the lowest index up until fewer than two remain.
			if (loadState >= 2) {
				for (int pn = 0; pn < players.length; ++pn) {
					if (players[pn] != null) {
						players[pn].close();
						players[pn] = null;
						--loadState;
						if (loadState < 2)
							break;
					}
				}
			}

			System.gc();
			// Indices 14 and 15 are WAV; all lower indices are MIDI.
			contentType = soundIndex >= 14 ? "audio/x-wav" : (soundIndex >= 4 ? "audio/midi" : "audio/midi");
			players[soundIndex] = createPlayer(opcode, contentType);
			players[soundIndex].realize();
			players[soundIndex].prefetch();
			++loadState;
		} catch (Exception exception) {
		}
	}

	public static void preloadPlayers() {
		for (int soundIndex = 15; soundIndex > 13; soundIndex--) {
			preparePlayer(soundIndex);
		}

		// Forces the count to 2, so the next preparePlayer closes the lowest-index open player
		// first.
		loadState = 2;
	}

	public static void playMusic(int soundIndex, boolean flag, int extra) {
		if (!introActive || soundIndex == -1)
			return;

		stopPlayer();

		try {
			if (currentPlayer != -1) {
				paused = false;
				currentPlayer = -1;
			}

			if (players[soundIndex] == null) {
				preparePlayer(soundIndex);
			}

			if (players[soundIndex] != null) {
				paused = true;
				players[soundIndex].start();
				currentPlayer = soundIndex;
			}
		} catch (Exception exception) {
		}
	}

	public static void stopPlayer() {
		if (currentPlayer < 0)
			return;

		try {
			players[currentPlayer].stop();
			paused = false;
			currentPlayer = -1;
		} catch (Exception exception) {
		}
	}

	public static boolean isPlayerReady(int soundIndex) {
		if (soundIndex == -1 || players[soundIndex] == null)
			return false;
		else
			return players[soundIndex].getState() == 400;
	}

	public static void playSoundEffect(int soundIndex, boolean flag, int extra) {
		if (effectsOn && soundIndex != -1)
			playMusic(soundIndex, flag, 1);
	}

	public static int getCurrentPlayer() {
		// Only indices 0 to 4 are reported, and only while they are started.
		if (currentPlayer > 4 || currentPlayer == -1 || players[currentPlayer] == null)
			return -1;

		if (players[currentPlayer].getState() != 400)
			return -1;

		return currentPlayer;
	}

	private static void loadSoundSet(boolean minimal) {
		if (minimal) {
			markUsed(172);
			markUsed(178);
		} else {
			markUsed(171);
			markUsed(173);
			markUsed(170);
			markUsed(169);
			markUsed(181);
			markUsed(182);
			markUsed(174);
			markUsed(178);
			markUsed(180);
			markUsed(176);
			markUsed(179);
			markUsed(175);
			markUsed(177);
			markUsed(183);
		}

		// Loads synchronously, without a time budget.
		loadResources(-1);
	}

	private static void unloadSoundSet(boolean minimal) {
		if (minimal) {
			markUnused(172);
			markUnused(178);
		} else {
			markUnused(171);
			markUnused(173);
			markUnused(170);
			markUnused(169);
			markUnused(181);
			markUnused(182);
			markUnused(174);
			markUnused(178);
			markUnused(180);
			markUnused(176);
			markUnused(179);
			markUnused(175);
			markUnused(177);
			markUnused(183);
		}

		loadResources(-1);
	}

	public static int readShortLE(byte[] data, int offset) {
		// Unsigned 16-bit little-endian, e.g. {0x34, 0x12} gives 0x1234 = 4660.
		return ((data[offset] & 0xff) << 0) + ((data[offset + 1] & 0xff) << 8);
	}

	public static int readIntBE(byte[] data, int offset) {
		// Big-endian. A first byte of 0x80 or more gives a negative result.
		return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + ((data[offset + 3] & 0xff) << 0);
	}

	public static int randomInt(int bound) {
		int iRandom = new Random().nextInt();

		// With bound > 0 the result lies in 0..bound-1, because the remainder is taken before the
		// sign is removed.
		if (bound > 0)
			iRandom %= bound;

		iRandom = iRandom < 0 ? -iRandom : iRandom;
		return iRandom;
	}

	/**
	 * Scales the channels so the brightest one equals level, keeping their ratio. Alpha is
	 * dropped. level must be 0..255, and black divides by zero.
	 */
	public static int scaleColor(int color, int level) {
		int r = (color & 0xff0000) >> 16;
		int g = (color & 0x00ff00) >> 8;
		int b = (color & 0x0000ff) >> 0;

		int max = r > g ? r : g;
		max = max > b ? max : b;

		// For example, 0x804020 at level 255 gives 0xFF7F3F (128→255, 64→127, 32→63).
		r = r * level / max;
		g = g * level / max;
		b = b * level / max;

		return (r << 16) | (g << 8) | (b << 0);
	}

	public static int bitCount(int value) {
		int iCount = 0;

		while (value != 0) {
			if ((value & 0x01) != 0)
				++iCount;

			// An unsigned shift, so negative values also reach zero.
			value >>>= 1;
		}

		return iCount;
	}

	/**
	 * Returns the position of the highest set bit, for example 0x10 gives 4; 0 gives -1.
	 */
	public static int numberOfLeadingZeros(int value) {
		int iShift = 31;

		while (value != 0) {
			if ((value & 0x80000000) != 0)
				return iShift;

			value <<= 1;
			--iShift;
		}

		return -1;
	}

	private static String replaceTokens(String text, String[] tokens, String[] replacements) {
		int iLastIndex = 0;

		int iLength = text.length();

		int[] a2iLengths = new int[tokens.length];

		StringBuffer sb = new StringBuffer(iLength);

		for (int i = 0; i < tokens.length; ++i) {
			a2iLengths[i] = tokens[i].length();
		}

		for (int pos = 0; pos < iLength; ++pos) {
			for (int i = 0; i < tokens.length; ++i) {
				// The comparison is case-sensitive, and when several tokens match at the same
				// position the earliest in the array wins.
				if ((pos + a2iLengths[i] < iLength) && (text.regionMatches(false, pos, tokens[i], 0, a2iLengths[i]) == true)) {
					if (iLastIndex < pos)
						sb.append(text.substring(iLastIndex, pos)); // extract
																		// what's
																		// between
																		// the
																		// last
																		// token
																		// and
																		// current
																		// token

					sb.append(replacements[i]); // get the replacement
					pos = pos + a2iLengths[i]; // skip past the token
					iLastIndex = pos;
					break;
				}
			}
		}

		if (iLastIndex < iLength)
			sb.append(text.substring(iLastIndex, iLength));

		return sb.toString();
	}

	/**
	 * Only the first occurrence is replaced; the text is returned unchanged if target is absent.
	 */
	private static String replaceFirst(String text, String target, String replacement) {
		int iIndex = text.indexOf(target);

		if (iIndex < 0)
			return text;

		StringBuffer sb = new StringBuffer(text);
		sb.delete(iIndex, iIndex + target.length());
		sb.insert(iIndex, replacement);

		return sb.toString();
	}

	private static String replaceIntPlaceholder(String text, int value) {
		// %i = Integer
		return replaceFirst(text, "%i", Integer.toString(value));
	}

	public static void drawTextLines(Graphics graphics, String text, int x, int y, int fontIndex, int skipLines, int maxLines) {
		int iLines = 0;
		String s = null;

		tokenPos = 0;

		while (true) {
			if (iLines >= skipLines)
				break;

			s = nextToken(text);

			if (s == null)
				return;

			++iLines;
		}

		for (int i = 0; i < maxLines; ++i) {
			s = nextToken(text);

			if (s == null)
				break;

			drawCenteredText(graphics, s, x, y, fontIndex);
			// Carries a font switched by "_n" over to the following lines.
			fontIndex = currentFontIndex;

			// Line step is 1.25 × baseline, for example baseline 12 gives 15.
			y += 5 * baseline >> 2;
		}
	}

	public static String wrapText(String text, int maxWidth) {
		String s = null;
		int wordWidth = 0;
		// Starts at minus one space, so the space added with the first word cancels out.
		int lineWidth = -spaceWidth;
		int tabOffset = 0;
		int lastBreak = -1; // last break position, a space or a hyphen

		if (text.length() == 0)
			return text;

		if (logBuffer == null)
			logBuffer = new StringBuffer(text);
		else {
			logBuffer.ensureCapacity(text.length());
			logBuffer.insert(0, text);
		}

		for (int i = 0; i < logBuffer.length(); ++i) {
			byte ch = (byte) logBuffer.charAt(i);
			byte next = 32;

			if (i + 1 < logBuffer.length())
				next = (byte) logBuffer.charAt(i + 1);

			// Break points are a space (unless it is followed by '!', '?', ':' or ';', which keeps
			// punctuation on the same line), '|', 0x7F or '-'.
			if (((ch == 32) && (next != 33) && (next != 63) && (next != 58) && (next != 59)) || (ch == 124) || (ch == 127) || (ch == 45)) {
				// When the finished word no longer fits, the previous break point becomes a soft
				// newline (0x7F). After a hyphen the 0x7F is inserted so the hyphen stays on the
				// first line.
				if (((tabOffset + lineWidth) + wordWidth) + spaceWidth > maxWidth) {
					if ((byte) logBuffer.charAt(lastBreak) == 45) // hyphen
					{
						logBuffer.insert(lastBreak + 1, (char) 127);
						wordWidth += (SpriteBank.sprites[35].frameData[136] & 0xff);
					} else
						logBuffer.setCharAt(lastBreak, (char) 127);

					lineWidth = wordWidth;
				} else
					lineWidth += wordWidth + spaceWidth;

				if (ch == 124) {
					// '|' is a hard newline and also clears the tab indent. A soft newline keeps
					// it, so wrapped lines stay indented.
					lineWidth = -spaceWidth;
					tabOffset = 0;
				} else if (ch == 127) {
					lineWidth = -spaceWidth;
				}

				wordWidth = 0;
				lastBreak = i;
			} else if ((ch == 37) && (i + 1 < logBuffer.length()) && (logBuffer.charAt(i + 1) == (byte) 116)) {
				tabOffset += flagsHigh;
			} else if (ch == 95) {
				// pass
			} else {
				ch = charMap[ch & 0xff];

				if (ch >= 0)
					wordWidth = (wordWidth + (SpriteBank.sprites[35].frameData[(ch * 3) + 1] & 0xff)) + charSpacing;
				else
					wordWidth += spaceWidth;
			}
		}

		if (((lineWidth + wordWidth) + spaceWidth > maxWidth)) {
			if ((byte) logBuffer.charAt(lastBreak) == 45)
				logBuffer.insert(lastBreak + 1, (char) 127);
			else
				logBuffer.setCharAt(lastBreak, (char) 127);
		}

		s = logBuffer.toString();
		logBuffer = null;
		return s;
	}

	/**
	 * Returns the pixel width of the widest line, not a line count; empty text gives 0.
	 */
	private static int countLines(String text) {
		int iMax = 0;
		int iWidth = 0;
		String s = null;

		if (text.length() == 0)
			return 0;

		tokenPos = 0;

		s = nextToken(text);

		while (s != null) {
			iWidth = textWidth(s);

			if (iWidth > iMax)
				iMax = iWidth;

			s = nextToken(text);
		}

		return iMax;
	}

	/**
	 * Splits on '|' and 0x7F using static state. Callers set tokenPos to 0 to start over and must
	 * not interleave two texts. tokenStart == -1 means the last segment has been returned.
	 */
	private static String nextToken(String text) {
		boolean bHasMore = false;
		String sReturn = null;
		byte[] abBytes = null;

		if (tokenPos == 0)
			tokenStart = 0;

		if (tokenStart == -1)
			return null;

		bHasMore = false;

		abBytes = text.getBytes();

		tokenPos = tokenStart;

		while (tokenPos < abBytes.length) {
			if ((abBytes[tokenPos] == (byte) 124) || (abBytes[tokenPos] == (byte) 127)) {
				bHasMore = true;
				break;
			}

			++tokenPos;
		}

		if (bHasMore) {
			// iLength is 0 if:
			// - it's an empty line that preceeds the end of a buffer
			// - it's a string with 2 consecutive separators
			if ((tokenPos - tokenStart) == 0) {
				tokenStart = tokenPos + 1;
				++tokenPos;
				sReturn = "";
			} else {
				sReturn = text.substring(tokenStart, tokenPos);
				tokenStart = tokenPos + 1;
			}
		} else {
			sReturn = text.substring(tokenStart, abBytes.length);
			tokenStart = -1;
		}

		return sReturn;
	}

	/**
	 * Segments are the separators plus one; empty text gives 0.
	 */
	private static int countTokens(String text) {
		int iReturn = 1;
		byte[] abBytes = null;

		abBytes = text.getBytes();

		for (int i = 0; i < abBytes.length; ++i) {
			if ((abBytes[i] == (byte) 124) || (abBytes[i] == (byte) 127)) // '|'
				++iReturn;
		}

		if (abBytes.length == 0)
			return 0;

		return iReturn;
	}

	private static boolean colorsClose(int color1, int color2, int tolerance) {
		if ((Math.abs(((color1 & 0xff0000) >> 16) - ((color2 & 0xff0000) >> 16)) < tolerance) && (Math.abs(((color1 & 0xff00) >> 8) - ((color2 & 0xff00) >> 8)) < tolerance) && (Math.abs(((color1 & 0xff) - (color2 & 0xff))) < tolerance))
			return true;

		return false;
	}

	private static Image recolorImage(int primaryColor, int secondaryColor) {
		Image img = null;
		int[] colors = new int[icons[0].getWidth() * icons[0].getHeight()]; // w * h of the first font image
		img = null;

		icons[0].getRGB(colors, 0, icons[0].getWidth(), 0, 0, icons[0].getWidth(), icons[0].getHeight());

		for (int i = colors.length - 1; i >= 0; --i) {
			// colorsClose compares only the RGB channels, each needing a difference under 10;
			// alpha is ignored.
			if (colorsClose(colors[i], -18, 10))
				colors[i] = primaryColor;
			else if (colorsClose(colors[i], -12316263, 10))
				colors[i] = secondaryColor;
			else
				colors[i] = 0xff00ff; // make sure all other colors are
										// transparent: magenta
		}

		// With processAlpha true, 0x00FF00FF has alpha 0 and is fully transparent. primaryColor
		// and secondaryColor need an alpha of 0xFF to be drawn opaque.
		img = Image.createRGBImage(colors, icons[0].getWidth(), icons[0].getHeight(), true);
		colors = null;
		System.gc();

		return img;
	}

	public static int drawLines(Graphics graphics, String text, int x, int y, int fontIndex) {
		String s = null;
		int iLines = 0;
		tokenPos = 0;

		while (true) {
			s = nextToken(text);

			if (s == null)
				break;

			drawCenteredText(graphics, s, x, y, fontIndex);
			fontIndex = currentFontIndex;

			y += baseline;
			++iLines;
		}

		return iLines;
	}

	public static int drawCenteredText(Graphics graphics, String text, int x, int y, int fontIndex) {
		int iWidth = textWidth(text);

		// center the text on x
		drawText(graphics, text, x - (iWidth >> 1), y, fontIndex);
		return iWidth;
	}

	/**
	 * Skips setImage when the font is unchanged. fontIndex must index a loaded entry of icons (0
	 * to 3).
	 */
	private static void setFont(int fontIndex) {
		if (currentFontIndex == fontIndex)
			return;

		currentFontIndex = fontIndex;
		font.setImage(icons[currentFontIndex]);
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int fontIndex) {
		int iHorizontalOffset = 0;
		int iVerticalOffset = 0;
		int iSpecialFlag = 0;
		byte glyph = 0;
		int iClipX, iClipY, iClipWidth, iClipHeight;
		setFont(fontIndex);

		byte[] abData = null;

		abData = text.getBytes();

		iClipX = graphics.getClipX();
		iClipY = graphics.getClipY();
		iClipWidth = graphics.getClipWidth();
		iClipHeight = graphics.getClipHeight();

		for (int i = 0; i < abData.length; ++i) {
			// The caller's clip is set again before each glyph, so a clip changed while drawing
			// one glyph does not carry over.
			graphics.setClip(iClipX, iClipY, iClipWidth, iClipHeight);

			if (abData[i] == (byte) 95) {
				// '_' followed by a digit selects the font

				++i;

				if (i >= abData.length)
					break;

				switch (abData[i]) {
					case 49: // '1'
						setFont(1);
						break;

					case 50: // '2'
						setFont(2);
						break;

					default:
						setFont(0);
						break;
				}
			} else if ((abData[i] == (byte) 37) && (i + 1 < abData.length) && (abData[i + 1] == (byte) 116)) {
				// "%t" is a tab
				++i;
				iSpecialFlag += flagsHigh;
			} else if (abData[i] == (byte) 124) {
				iHorizontalOffset = 0;
				iVerticalOffset += baseline;
				iSpecialFlag = 0;
			} else if (abData[i] == (byte) 127) {
				// A soft newline keeps the tab indent in iSpecialFlag; only '|' clears it.
				iHorizontalOffset = 0;
				iVerticalOffset += baseline;
			} else {
				glyph = (byte) charMap[abData[i] & 0xff];

				// special character handling
				if ((text.charAt(i) == 'ê') || (text.charAt(i) == 'û') || (text.charAt(i) == 'â'))
					glyph = 78;

				// '^' plus u, d, l or r selects glyphs 73 to 76. With any other letter the glyph
				// from charMap['^'] is kept, and the letter after '^' is still consumed.
				if (abData[i] == (byte) 94) { // The ^ char
					++i;

					if (i >= abData.length)
						break;

					// special glyph overrides
					switch (abData[i]) {
						case 117: // 'u'
							glyph = 73;
							break;

						case 100: // 'd'
							glyph = 74;
							break;

						case 108: // 'l'
							glyph = 75;
							break;

						case 114: // 'r'
							glyph = 76;
							break;
					}
				}

				// A negative charMap entry has no glyph and advances by spaceWidth.
				if (glyph >= 0) {
					// draw
					int offsetUp = 0;

					// Glyphs from 56 up, except 64 and 72, are drawn 3 pixels higher.
					if ((glyph >= 56) && (glyph != 64) && (glyph != 72))
						offsetUp = -3;

					font.sprite.drawFrame(font, glyph, ((x + iHorizontalOffset) + iSpecialFlag), ((y + iVerticalOffset) + offsetUp), 0, graphics);

					if (text.charAt(i) == 'û')
						font.sprite.drawFrame(font, 20, ((x + iHorizontalOffset) + iSpecialFlag), y + iVerticalOffset, 0, graphics);
					else if (text.charAt(i) == 'â')
						font.sprite.drawFrame(font, 0, ((x + iHorizontalOffset) + iSpecialFlag), y + iVerticalOffset, 0, graphics);

					iHorizontalOffset = (iHorizontalOffset + (SpriteBank.sprites[35].frameData[(glyph * 3) + 1] & 0xff)) + charSpacing;
				} else
					iHorizontalOffset += spaceWidth;
			}
		}
	}

	public static void drawTextVertical(Graphics graphics, String text, int x, int y, int fontIndex) {
		int iHorizontalOffset = 0;
		int iVerticalOffset = 0;
		byte glyph = 0;

		setFont(fontIndex);

		byte[] abData = null;

		abData = text.getBytes();

		for (int i = 0; i < abData.length; ++i) {
			if (abData[i] == (byte) 95) {
				// '_' followed by a digit selects the font

				++i;

				if (i >= abData.length)
					break;

				switch (abData[i]) {
					case 49: // '1'
						setFont(1);
						break;

					case 50: // '2'
						setFont(2);
						break;

					default:
						setFont(0);
						break;
				}
			} else {
				glyph = (byte) charMap[abData[i] & 0xff];

				if (abData[i] == (byte) 94) {
					++i;

					if (i >= abData.length)
						break;

					switch (abData[i]) {
						case 117:
							glyph = 73;
							break;

						case 100:
							glyph = 74;
							break;

						case 108:
							glyph = 75;
							break;

						case 114:
							glyph = 76;
							break;
					}
				}

				if (glyph < 0)
					iVerticalOffset += spaceWidth;
				else {
					font.sprite.drawFrame(font, glyph, x + iHorizontalOffset, y + iVerticalOffset, 0, graphics);
					// Advances by the third frameData entry of the glyph, where horizontal text
					// uses the second.
					iVerticalOffset = (iVerticalOffset + (SpriteBank.sprites[35].frameData[(glyph * 3) + 2] & 0xff)) + charSpacing;
				}
			}
		}
	}

}
