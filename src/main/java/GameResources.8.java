import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Player;

public class GameResources extends Canvas implements Runnable {
   public static int frameCounter;
   private static int[] workTable;
   private static DataInputStream dataStream = null;
   private static int cachedCount = 0;
   private static Player[] players = new Player[16];
   public static byte[] tmpBuffer;
   public static StringBuffer fontBuffer;
   public static int keyPressed;
   public static int keysPressed;
   public static int stepIndex;
   public static int[] paramTable;
   public static Unit activeUnit = null;
   public static int pendingCount;
   public static int[] activeMask2 = new int[8];
   public static int[] depthTable;
   public static int keyMask;
   public static int phase = 0;
   public static Image logoImage;
   public static Actor cameraPivot;
   public static boolean compactLayout;
   public static int highlightIndex = -1;
   public static boolean recordsLoaded;
   public static boolean eventActive;
   public static int scrollOffset;
   public static int pageIndex;
   public static int leftEdge = 40;
   public static byte[] recordBuffer;
   public static int mode;
   public static int currentSlot;
   public static String[] itemNames;
   public static int[][] itemData;
   /**
    * These are steps of 1.0 in 16.16 fixed point, from 0 to 8.
    */
   public static int[] fixedSteps = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};
   public static boolean canRetry;
   public static byte direction;
   public static boolean cameraLocked2;
   public static int[] cameraOffset2 = newVector(0, 0);
   public static int lastTick;
   public static int fadeAlpha;
   public static boolean cameraFollows = true;
   public static int[] cameraVec = newVector(0, 0);
   public static int cameraZ = 131072;
   public static Unit activeSprite;
   public static Actor[] cursorSprites = new Actor[4];
   public static Actor[] leftPanels = new Actor[2];
   public static int lastAction = -1;
   public static int savedRightKey = -1;
   public static int blinkIndex;
   public static boolean dialogOpen;
   public static int effectTimer;
   public static Actor overlay;
   public static Unit[][] collisionPairs = new Unit[75][2];
   public static int animStep;
   public static int difficulty3;
   public static int selectedUnit;
   public static boolean flagA;
   public static boolean hasTutorial;
   public static boolean pendingSwitch;
   public static int unlockMask = 1;
   public static int difficulty = 7;
   public static int flagBits = 1023;
   public static int[] rangePair = new int[2];
   public static int activeSlot;
   public static boolean allowInput;
   public static boolean autoTarget;
   public static int[][] bonusTable;
   public static int[] levelIndex3 = new int[2];
   public static Unit[] savedUnits;
   public static Unit currentTrack;
   public static int turnIndex;
   public static Unit[] dotSprites = new Unit[16];
   public static int[][] hitTable = new int[15][2];
   public static int visibleCount;
   public static int targetSlot;
   public static boolean autoMode = true;
   public static Actor cameraRig;
   public static long lastInputTime;
   public static int[] cacheValues = new int[2];
   public static int queuedAction;
   public static int[] rowPoints = new int[2];
   public static int[][] cellCounts = new int[3][8];
   public static StringBuffer[][] nameBuffers = new StringBuffer[3][1];
   public static Graphics3D graphics3D;
   public static float frameTime;
   public static long currentTime;
   public static int blinkCounter;
   public static Random random;

   public static int getTierValue(int tier) {
      // The low bit of [4] is a flag, so the level is the rest of the value.
      int level = cellCounts[currentSlot][4] >> 1;
      int value = bonusTable[level][3];
      if (tier == 2) {
         return value;
      } else {
         // For example, a value of 100 gives 100 for tier 2, 50 for tier 1, and 20 for any other
         // tier.
         return tier == 1 ? value / 2 : value / 5;
      }
   }

   private void saveScores() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      for(int slot = 0; slot < 4; ++slot) {
         writeInt(stream, itemData[slot][1]);
         writeInt(stream, itemData[slot][2]);
         // Only the low 8 bits of [0] are stored.
         stream.write(itemData[slot][0]);
         byte[] nameBytes = itemNames[slot].getBytes();
         stream.write((byte)nameBytes.length);

         for(int j = 0; j < nameBytes.length; ++j) {
            stream.write(nameBytes[j]);
         }
      }

      byte[] data = stream.toByteArray();
      writeRecord(4, data, data.length);
   }

   private void loadScores() {
      // Scores are read once. Later calls keep the arrays already in memory.
      if (itemData != null) {
         return;
      }

      itemNames = new String[4];
      itemData = new int[4][3];
      if (!this.hasRecord(4)) {
         this.resetScores();
      } else {
         int offset = 0;
         byte[] data = readRecord(4);

         for(int slot = 0; slot < 4; ++slot) {
            // The record stores ints little-endian, byte 0 lowest. The field order here must match
            // saveScores exactly: [1], [2], one byte for [0], a length byte, then the name bytes.
            itemData[slot][1] = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
            offset += 4;
            itemData[slot][2] = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
            offset += 4;
            itemData[slot][0] = data[offset++];
            byte nameLength = data[offset++];
            itemNames[slot] = "";

            for(int j = 0; j < nameLength; ++j) {
               itemNames[slot] = (new StringBuffer()).append(itemNames[slot]).append((char)data[offset++]).toString();
            }
         }
      }
   }

   public void resetScores() {
      markUsed(128);
      loadResources(-1);
      // The defaults use a different layout from the saved record: big-endian name id, big-endian
      // score, then one byte each for [0] and [2]. itemNames and itemData must already be
      // allocated.
      byte[] data = getBytes2(128);
      int offset = 0;

      for(int slot = 0; slot < 4; ++slot) {
         int nameId = readIntBE(data, offset);
         offset += 4;
         itemNames[slot] = getString(nameId);
         itemData[slot][1] = readIntBE(data, offset);
         offset += 4;
         itemData[slot][0] = data[offset++];
         itemData[slot][2] = data[offset++];
      }
   }

   public boolean addScore() {
      this.loadScores();

      int rank;
      // The table is kept in descending score order. A new score equal to a stored one ranks above
      // it.
      for(rank = 0; rank < 4 && cellCounts[currentSlot][3] < itemData[rank][1]; ++rank) {
      }

      if (rank >= 4) {
         highlightIndex = -1;
         return false;
      } else {
         // Lower entries are shifted down before the new one is written, and the old fourth entry
         // is dropped.
         for(int slot = 3; slot > rank; --slot) {
            itemNames[slot] = itemNames[slot - 1];
            itemData[slot][1] = itemData[slot - 1][1];
            itemData[slot][0] = itemData[slot - 1][0];
            itemData[slot][2] = itemData[slot - 1][2];
         }

         int percent = cellCounts[currentSlot][4] >> 1;
         // Completion is (level + bits set) out of 15. For example, level 6 with 3 bits set gives
         // 600 / 15 = 40.
         percent = 100 * (percent + bitCount(cellCounts[currentSlot][6])) / 15;
         itemNames[rank] = nameBuffers[currentSlot][0].toString();
         itemData[rank][1] = cellCounts[currentSlot][3];
         itemData[rank][0] = levelIndex3[0];
         itemData[rank][2] = percent;
         this.saveScores();
         highlightIndex = rank;
         return true;
      }
   }

   public void saveOptions() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      int flags = 0;
      if (autoMode) {
         flags |= 1;
      }

      if (hasTutorial) {
         flags |= 2;
      }

      // The layout is a flag byte (bit 0 autoMode, bit 1 hasTutorial) followed by six
      // little-endian ints. The second and sixth ints are written as 0. loadOptions reads the same
      // order.
      stream.write((byte)flags);
      writeInt(stream, unlockMask);
      writeInt(stream, 0);
      writeInt(stream, difficulty);
      writeInt(stream, flagBits);
      writeInt(stream, cacheValues[0]);
      writeInt(stream, 0);
      byte[] data = stream.toByteArray();
      writeRecord(6, data, data.length);
   }

   private void loadOptions() {
      // With no record, only these two flags are set. unlockMask, difficulty, flagBits and
      // cacheValues keep whatever they already hold, and pendingSwitch is untouched.
      if (!this.hasRecord(6)) {
         autoMode = true;
         hasTutorial = true;
      } else {
         pendingSwitch = false;
         byte[] data = readRecord(6);
         int offset = 0;
         byte flags = data[offset++];
         autoMode = (flags & 1) != 0;
         hasTutorial = (flags & 2) != 0;
         unlockMask = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         // reserved value, read and ignored
         int reserved = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         difficulty = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         flagBits = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         cacheValues[0] = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
         // reserved value, read and ignored
         int reservedTail = (255 & data[offset]) + ((255 & data[offset + 1]) << 8) + ((255 & data[offset + 2]) << 16) + ((255 & data[offset + 3]) << 24);
         offset += 4;
      }
   }

   public static void jitterParticles() {
      // The walk follows next links and stops after index 15.
      for(Unit unit = activeSprite; unit != null && unit.index <= 15; unit = unit.next) {
         // (random & 0x28) is 0, 8, 32 or 40. The shift left then right by 14 cancels, so each
         // nudge is 163 times that: 0, 1304, 5216 or 6520, never negative.
         unit.nudge(0, (int)(163L * ((random.nextInt() & 0x28) << 14) >> 14));
         unit.nudge((int)(163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
      }
   }

   public static void updateFrames() {
      for(Unit unit = activeSprite; unit != null && unit.index <= 15; unit = unit.next) {
         // Units with index up to 8 get speed 2. The rest get a random speed from 2 to 5.
         unit.animator.setSpeed(unit.index <= 8 ? 2 : (3 & random.nextInt()) + 2);
      }
   }

   public static void setupListener(Unit unit, boolean full) {
      // Power uses a 14-bit fraction, so 16384 is full strength. Without the full flag, the shot
      // is charged by lastTick.
      int power = (int)(full ? 16384L : lastTick);
      int[] offset = cameraOffset2;
      normalizeVector(cameraVec);
      copyVector(unit.heading, cameraVec);
      unit.speed = (int)(power * 4505600L >> 14);
      // Holding power of 15564 or more (about 0.95 of the full 16384) with the offset's squared
      // length at most 262144 takes this branch. At full power the shot is 200 + (300 * 820 >> 14)
      // = 215, and spin is a third of it, 71.
      if (cameraLocked2 && 262144 >= vectorLengthSq(offset) && power >= 15564) {
         int shot = 200 + (int)(300 * (1 * (power - 15564)) >> 14);
         unit.strength = shot;
         unit.spin = shot / 3;
         canRetry = true;
      } else {
         // This divides by the 147456 limit that moveCamera enforces, so a full-length offset maps
         // to 16384 (1.0 in 14-bit fraction). For example, offset[1] = -147456 gives (147456 <<
         // 28) / 147456 >> 14 = 16384.
         int forward = (int)(((long)-offset[1] << 28) / 147456L >> 14);
         int side = (int)(((long)offset[0] << 28) / 147456L >> 14);
         copyVector(unit.velocity, cameraVec);
         scaleVector(unit.velocity, (int)(forward * 3276800L >> 14));
         if (cameraLocked2) {
            int[] sideVec = new int[2];
            copyVector(sideVec, cameraVec);
            perpendicular(sideVec);
            scaleVector(sideVec, (int)(side * 3276800L >> 14));
            subtractVector(unit.velocity, sideVec);
         } else {
            scaleVector(unit.velocity, power);
            unit.curve = (int)((long)power * side >> 14);
         }
      }
   }

   public static void setTargetAngle(int angle) {
      rotateVector(cameraVec, angle);
      targetSlot = -1;
      aimAtTarget();
   }

   public static void aimAtTarget() {
      if (selectedUnit > 0) {
         Unit target = dotSprites[selectedUnit];
         setupListener(activeSprite.shadow, true);
         flagA = Unit.traceDistance(Integer.MAX_VALUE, dotSprites[0].shadow, target) < Integer.MAX_VALUE;
         if (flagA) {
            Unit aimed = 2 == difficulty3 ? dotSprites[3] : target;
            assignVector(cameraVec, aimed.posX - activeSprite.posX, aimed.posY - activeSprite.posY);
         }
      }

   }

   public static void cycleTarget(int step) {
      if (visibleCount <= 0) {
         return;
      }

      if (targetSlot < 0) {
         int angle = angleOf(cameraVec[1], cameraVec[0]);
         targetSlot = -1;

         // This finds the first sorted slot whose angle is at least the current aim. It stops at
         // visibleCount when every target lies below the aim.
         for(; true;) {
            ++targetSlot;
            if (angle <= hitTable[targetSlot][0] || targetSlot >= visibleCount) {
               break;
            }
         }

         targetSlot += step;
         if (step > 0) {
            // Landing on that slot already counts as one step forward, so +1 selects it and -1
            // selects the one before it.
            --targetSlot;
         }
      } else {
         targetSlot += step;
      }

      // This wraps into 0..visibleCount-1. It holds for steps no smaller than -visibleCount.
      targetSlot = (targetSlot + visibleCount) % visibleCount;
      Unit target = dotSprites[hitTable[targetSlot][1]];
      assignVector(cameraVec, target.posX - activeSprite.posX, target.posY - activeSprite.posY);
      if (selectedUnit > 0) {
         flagA = dotSprites[difficulty3 == 2 ? 3 : selectedUnit].index == hitTable[targetSlot][1];
      }

   }

   public static void collectTargets() {
      visibleCount = 0;
      targetSlot = -1;

      for(int slot = 0; slot < 16; ++slot) {
         Unit unit = dotSprites[slot];
         // activeMask2 holds four ints per slot. Entry 1 is the targetable set tested here;
         // resetBattle tests entry 0.
         if (!unit.removed && unit != activeSprite && (activeMask2[(activeSlot << 2) + 1] & 1 << unit.index) != 0) {
            int angle = angleOf(unit.posY - activeSprite.posY, unit.posX - activeSprite.posX);
            hitTable[visibleCount][1] = slot;
            hitTable[visibleCount][0] = angle;
            ++visibleCount;
         }
      }

      // sort by angle
      for(int i = 0; i < visibleCount; ++i) {
         int smallest = i;

         for(int j = i + 1; j < visibleCount; ++j) {
            if (hitTable[j][0] < hitTable[smallest][0]) {
               smallest = j;
            }
         }

         int[] entry = hitTable[i];
         hitTable[i] = hitTable[smallest];
         hitTable[smallest] = entry;
      }

   }

   public static void moveCamera(int dx, int dy) {
      cameraOffset2[0] += dx;
      cameraOffset2[1] += dy;
      int length = vectorLength(cameraOffset2);
      // The offset's length is capped at 147456. Longer offsets are brought back to that length
      // and keep their direction, which keeps the division in setupListener within 1.0.
      if (length > 147456) {
         scaleVector(cameraOffset2, 147456);
         divideVector(cameraOffset2, length);
      }

      cameraRig.dirty = true;
   }

   public static void resetBattle() {
      animStep = 0;
      cameraZ = 131072;
      if (!allowInput) {
         assignVector(cameraVec, 0, 16384);
      }

      setTargetAngle(0);
      frameTime = currentFrameTime();
      assignVector(cameraOffset2, 0, 0);
      cameraLocked2 = false;
      lastTick = 0;
      fadeAlpha = 0;
      cameraFollows = true;

      byte candidates = 0;
      byte lastCandidate = 0;
      if (autoTarget && (mode == 0 || mode == 1)) {
         // pick the target automatically when only one candidate remains
         for(int slot = 1; slot < 16 && candidates <= 1; ++slot) {
            if (!dotSprites[slot].removed && (activeMask2[(activeSlot << 2) + 0] & 1 << dotSprites[slot].index) != 0) {
               ++candidates;
               lastCandidate = (byte)slot;
            }
         }

         if (candidates == 1) {
            direction = lastCandidate;
         } else {
            direction = 0;
         }
      }

   }

   public static void simulateTurns() {
      if (savedUnits == null) {
         savedUnits = new Unit[16];

         for(int slot = 0; slot < 16; ++slot) {
            savedUnits[slot] = new Unit(dotSprites[slot]);
         }
      }

      for(int slot = 0; slot < 16; ++slot) {
         // The snapshot is refreshed on every call. savedUnits is allocated once and reused.
         savedUnits[slot].copyFrom(dotSprites[slot]);
      }

      currentTrack = null;
      int pairIndex = 0;
      int turn = 0;

      // This runs a throwaway prediction. It steps by 50 until nothing moves. currentTrack is kept
      // only when exactly one collision pair reaches state 2; a second one clears it. Units are
      // restored afterwards, so the real game state never changes.
      do {
         Unit.movingCount = 0;
         Unit.simulate(50);

         for(; pairIndex < animStep; ++pairIndex) {
            if (collisionPairs[pairIndex][1].state == 2) {
               if (currentTrack != null) {
                  currentTrack = null;
                  break;
               }

               currentTrack = collisionPairs[pairIndex][1];
               turnIndex = turn;
            }
         }

         ++turn;
      } while(Unit.movingCount > 0);

      animStep = 0;
      pendingCount = 0;
      setupListener(activeSprite, false);

      for(int slot = 0; slot < 16; ++slot) {
         dotSprites[slot].copyFrom(savedUnits[slot]);
      }

   }

   public static boolean isKeyPressed(int mask) {
      // A bit set in keysPressed but not in keyPressed counts as a fresh press. A held bit fires
      // again only once currentTime is more than 300 past lastInputTime.
      return (keysPressed & ~keyPressed & mask) != 0 || (keysPressed & mask) != 0 && lastInputTime + 300L < currentTime;
   }

   public static boolean isSlotFilled(int slot) {
      if (rowPoints[slot] == -1) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * The right id comes first and the left id second. -1 clears that side.
    */
   public void setSoftKeys(int rightId, int leftId) {
      if (leftId != -1) {
         rowPoints[0] = leftId;
         setItemText(leftPanels[0], getString(leftId));
         leftPanels[0].x = 2;
         leftPanels[0].y = ((Displayable)this).getHeight() - 12;
         leftPanels[0].frame = 0;
         leftPanels[0].show();
      } else {
         this.clearSoftKey(0);
      }

      if (rightId != -1) {
         rowPoints[1] = rightId;
         String label = getString(rightId);
         setItemText(leftPanels[1], label);
         // The right label is right-aligned with 2 pixels of margin on each side of the text.
         leftPanels[1].x = ((Displayable)this).getWidth() - 2 - textWidth(label) - 2;
         leftPanels[1].y = ((Displayable)this).getHeight() - 12;
         leftPanels[1].frame = 0;
         leftPanels[1].show();
      } else {
         this.clearSoftKey(1);
      }

   }

   public void clearSoftKey(int slot) {
      if (isSlotFilled(slot)) {
         leftPanels[slot].hide();
         rowPoints[slot] = -1;
      }

   }

   public static void saveRowIds() {
      lastAction = rowPoints[1];
      // savedRightKey holds the left slot's id. restoreSoftKeys passes both ids back in the same
      // order, so they round-trip.
      savedRightKey = rowPoints[0];
   }

   public void restoreSoftKeys() {
      setSoftKeys(lastAction, savedRightKey);
   }

   public static void drawSlots(Graphics g) {
      int emptyCount = 0;

      int row;
      for(row = 0; row < 3; ++row) {
         if (cellCounts[row][0] == 0 || cellCounts[row][0] == 1) {
            ++emptyCount;
         }
      }

      // Cards shift 6 pixels right only when all three rows are in state 0 or 1.
      compactLayout = emptyCount == 3;

      for(row = 0; row < 3; ++row) {
         drawPlayerCard(g, row);
      }

   }

   public static void drawCardFrame(Graphics g, int row, boolean sideOnly, boolean flashing) {
      g.setColor(0);
      if (flashing) {
         // The red fades from 255 down to 15 in steps of 16, repeating every 16 ticks of
         // blinkCounter.
         g.setColor(scaleColor(16711680, 255 - (blinkCounter & 15) * 16));
      }

      int left = 3 + (compactLayout ? 6 : 0);
      g.setClip(0, 0, 240, 320);
      if (!sideOnly) {
         g.drawRoundRect(left, 20 + row * 85, 223, 83, 16, 16);
         g.drawRoundRect(left + 1, 20 + row * 85 + 1, 221, 81, 13, 13);
      } else {
         g.drawRoundRect(left + 225, 20 + row * 85, 11, 83, 16, 16);
         g.drawRoundRect(left + 225 + 1, 20 + row * 85 + 1, 9, 81, 13, 13);
      }

   }

   public static void drawPlayerCard(Graphics g, int row) {
      int margin = 3;
      int top = 20 + row * 85;
      int left = margin + (compactLayout ? 6 : 0);
      int promoted = (cellCounts[row][4] & 1) != 0 ? 1 : 0;
      int level = cellCounts[row][4] >> 1;
      int percent = (level + bitCount(cellCounts[row][6])) * 100 / 15;
      int rank = level;
      // Levels at or past [1] are shifted by one plus one per three extra levels, modulo 4. For
      // example, level 5 with [1] = 2 gives (5 + 1 + 1) % 4 = 3.
      if (rank >= cellCounts[row][1]) {
         rank = (rank + (1 + (rank - cellCounts[row][1]) / 3)) % 4;
      }

      switch(cellCounts[row][0]) {
         case 0:
            fillRoundBox(g, left, top, 225, 85, 0, 16777215);
            drawCenteredText(g, replaceIntPlaceholder(getString(6553664), row + 1), left + 112, top + 37, 0);
            // States 0 and 1 return here, before the portrait, name and score are drawn.
            return;
         case 1:
            fillRoundBox(g, left, top, 225, 85, 0, 16777215);
            g.setColor(3355545);
            g.setClip(left + 5, top + 7, 55, 70);
            g.drawRect(left + 5, top + 7, 54, 69);
            return;
         case 2:
            fillRoundBox(g, left, top, 225, 85, 0, 16777215);
            if (promoted != 0) {
               drawText(g, replaceFirst(getString(6553662), "%s", getString(6684725 + rank)), left + 70, top + 44, 0);
            } else {
               drawText(g, (new StringBuffer()).append(replaceIntPlaceholder(getString(6553661), level + 1)).append(getString(6684737)).append(" ").append(getString(6684725 + rank)).toString(), left + 70, top + 44, 0);
            }
            break;
         case 3:
            fillRoundBox(g, left, top, 225, 85, 0, 8355711);
            drawText(g, getString(6553665), left + 70, top + 44, 0);
            break;
         case 4:
            fillRoundBox(g, left, top, 225, 85, 0, 8355711);
            drawText(g, getString(6553666), left + 70, top + 44, 0);
            break;
         default:
            break;
      }

      // [1] indexes cursorSprites, so it must be 0 to 3.
      cursorSprites[cellCounts[row][1]].setMode(false, (byte)1);
      // dialogOpen is true only while the portrait is drawn.
      dialogOpen = true;
      g.setClip(left + 5, top + 7, 55, 70);
      cursorSprites[cellCounts[row][1]].draw(0, left + 5, top + 7 + 70, g);
      dialogOpen = false;
      g.setColor(3355545);
      g.setClip(left + 5, top + 7, 55, 70);
      g.drawRect(left + 5, top + 7, 54, 69);
      drawText(g, nameBuffers[row][0].toString(), left + 70, top + 18, 0);
      drawText(g, getString(6553618 + cellCounts[row][2]), left + 70, top + 31, 0);
      drawText(g, replaceIntPlaceholder(getString(6684735), cellCounts[row][3]), left + 70, top + 57, 0);
      drawText(g, (new StringBuffer()).append(percent).append("%").toString(), left + 190, top + 57, 0);
      fillRoundBox(g, left + 225, top + 0, 13, 85, 0, 16777215);
      drawTextVertical(g, getString(6553663), left + 227, top + 17, 0);
   }

   public static void drawStatBars(Graphics g, int row) {
      int margin = 3;
      int top = 15 + row * 85;
      int left = margin + (compactLayout ? 6 : 0);
      g.setColor(3355545);
      left += 70;

      for(int pos = 0; pos < 5; ++pos) {
         g.setClip(left, top + 28, 9, 1);
         g.drawLine(left, top + 28, left + 9 - 1, top + 28);
         // The character at blinkIndex is hidden whenever (blinkCounter & 7) is 0, which is one
         // tick in eight.
         if (pos < nameBuffers[row][0].length() && (pos != blinkIndex || (blinkCounter & 7) != 0)) {
            drawCenteredText(g, (new StringBuffer()).append("").append(nameBuffers[row][0].charAt(pos)).toString(), left + 4, top + 18, 0);
         }

         left += 10;
      }

   }

   public static void drawCursor(Graphics g, int row, int column) {
      // 77 is the center of column 0 in drawStatBars: 3 + 70 + 4. Columns are 10 pixels apart
      // there too.
      int x = 77 + 10 * column;
      int top = 15 + row * 85;
      int baseline = 28 + 2;
      x += compactLayout ? 6 : 0;
      g.setClip(0, 0, 240, 320);
      g.setColor((blinkCounter & 1) != 0 ? 3355545 : 16711680);
      g.drawLine(x - 1, top + baseline, x + 1, top + baseline);
      g.drawLine(x, top + baseline, x, top + baseline + 1);
      g.drawLine(x - 1, top + baseline - 14, x + 1, top + baseline - 14);
      g.drawLine(x, top + baseline - 14, x, top + baseline - 15);
   }
}
