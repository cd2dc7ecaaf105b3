import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameResources extends Canvas implements Runnable {
    private static byte[] resourceData;
    private static DataInputStream dataStream = null;
    private static int sessionCount = 0;
    private static Player[] players = new Player[16];
    public static byte[] charMap;
    public static StringBuffer logBuffer;
    private static Image[] icons = {null, null, null, null};
    private static byte loadingStage;
    public static int frameCounter;
    public static int[] valueTable;
    public static Unit activeShape = null;
    public static boolean paused;
    public static int[][] cellLinks = new int[5][2];
    public static int menuSelection;
    public static int phase = 0;
    public static Image logoImage;
    public static boolean isActive = false;
    public static int highlightIndex = -1;
    public static boolean bonusB;
    public static byte[] saveData;
    public static int screen;
    public static int mode;
    public static int menuTitleId;
    public static int prevScreen;
    public static int currentSlot;
    public static String[] itemNames;
    public static int[][] itemData;
    public static byte difficulty;
    public static boolean cutsceneActive;
    public static boolean hasNewStats;
    public static boolean cameraLocked2;
    public static int[] cameraOffset2 = makeVector(0, 0);
    public static int[] cameraVec = makeVector(0, 0);
    public static String[] labelTexts = new String[50];
    public static Slot[] slots = new Slot[50];
    public static Slot bannerSprite;
    public static Slot[] itemIcons = new Slot[4];
    public static Slot titleSprite;
    public static boolean menuActive;
    public static Slot[] menuItems = new Slot[12];
    public static int menuStyle;
    public static int menuItemCount;
    public static boolean menuHasCursor;
    public static Slot cursorSprite;
    public static boolean drawingInline;
    public static boolean useClipRect;
    public static int[] clipRect = new int[4];
    public static Slot messageItem;
    public static int bestScore;
    public static Slot footerBar;
    public static Slot upArrow;
    public static String[] placeholders = {"%a", "%p"};
    public static int bonusRoll;
    public static int shopTimer;
    public static int colorA;
    public static int colorB;
    public static int colorC;
    public static int[] playerScores = new int[2];
    public static String[] playerNames = new String[2];
    public static int slot;
    public static boolean promptVisible;
    public static int bonusBase;
    public static int minCombo;
    public static int[][] bonusTable;
    public static Unit currentUnit;
    public static Unit[] units = new Unit[16];
    public static Slot bottomLabel;
    public static Slot dialog;
    public static String[] labels;
    public static boolean needsRedraw;
    public static boolean inTransition;
    public static int[] iconIds;
    public static int scrollSteps;
    public static boolean redrawDone;
    public static boolean resumePending;
    public static int bonusTimer;
    public static int[][] cellCounts = new int[3][8];
    public static StringBuffer[][] nameBuffers = new StringBuffer[3][1];
    public static int queueHead;
    public static int queueTail;
    public static int focusIndex;
    public static String[] messageQueue;
    public static int[] focusTable;
    public static int[] screenStack;
    public static int scriptPos;
    public static Graphics graphics;

    public void drawScrollList() {
        setPendingRedraw(true);
        int top = 30;
        int item = scrollSteps * 2;

        // Draws the lower row first and then the upper one. Rows are 130 px apart (80 + 50).
        for (int row = 1; row >= 0; --row) {
            if (item <= 0 && row != 0) {
                ++item;
            }

            if (item < 4) {
                // The clip is one pixel taller than the 80 px box so the 79 px highlight frame
                // fits.
                graphics.setClip(0, top + row * 80 + row * 50, 240, 81);
                // item is post-decremented, so item + 1 below is the index that was just drawn.
                drawItemDetail(graphics, 0, top + row * 80 + row * 50, 240, 80, item--);
                if (highlightIndex == item + 1) {
                    graphics.setColor(16711680);
                    graphics.setClip(0, top + row * 80 + row * 50, 240, 81);
                    graphics.drawRect(0, top + row * 80 + row * 50, 239, 79);
                }
            } else {
                --item;
                ++row;
            }
        }
    }

    public static void drawItemDetail(Graphics g, int x, int y, int width, int height, int itemIndex) {
        System.out.println(":" + itemIndex);
        System.out.println("" + itemData[itemIndex]);
        System.out.println("" + itemData[itemIndex][0] + "," + itemIcons.length);
        // The four text lines climb up from the bottom in equal steps. For example, height 80
        // gives 19 px.
        int lineStep = (height - 4) / 4;

        // Only the low 16 bits of the first itemData field select the icon.
        itemIcons[itemData[itemIndex][0] & 0xffff].setFlags(false, (byte) 1);
        System.out.println(":" + itemIndex);
        Slot icon = itemIcons[itemData[itemIndex][0] & 0xffff];
        x += 10;
        int bottom = y + (height - 4);
        icon.paint(0, x, bottom, g);
        String firstLine = replaceIntPlaceholder(getString(6553727).trim() + " ", itemData[itemIndex][2]);
        x += 50;
        int lineY = bottom - (SpriteData.sprites[35].metrics[2] & 0xff);
        drawText(g, firstLine, x, lineY, 0);
        lineY -= lineStep;
        drawText(g, getString(6553725).trim() + " " + replaceIntPlaceholder(getString(6684735), itemData[itemIndex][1]), x, lineY, 0);
        lineY -= lineStep;
        drawText(g, getString(6553660).trim() + " " + itemNames[itemIndex], x, lineY, 0);
        lineY -= lineStep;
        drawText(g, getString(6553726).trim() + " " + getString(6553728 + itemIndex), x, lineY, 0);
    }

    public static void fillFramedRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(x, y, width, height);
        g.setColor(16777215);
        // The outline uses height - 1 so its bottom edge stays inside the clip. The fill then
        // covers only the rows between the outline's top and bottom edges.
        g.drawRect(x, y, width, height - 1);
        g.setColor(color);
        g.fillRect(x, y + 1, width, height - 2);
    }

    public static void fillRoundBox(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor) {
        g.setClip(x, y, width, height);
        g.setColor(fillColor);
        // Width and height shrink by 2 so the round outline's right and bottom edges fall inside
        // the clip.
        g.fillRoundRect(x, y, width - 2, height - 2, 16, 16);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, width - 2, height - 2, 16, 16);
    }

    public static void drawPanelStats(Graphics g) {
        int top = 115;
        int height = 90;

        // Below minCombo the panel is drawn 20 px shorter and 12 px lower.
        if (cellCounts[currentSlot][3] < minCombo) {
            top += 12;
            height -= 20;
        }

        fillFramedRect(g, 0, top, 240, height, 0);
        drawLines(g, getString(6684679), 120, top + 5, 0);
        // Two values of field 4 share one row of bonusTable.
        int bonusRow = cellCounts[currentSlot][4] >> 1;

        // The threshold lines appear only once field 3 reaches the row's first value.
        if (cellCounts[currentSlot][3] >= bonusTable[bonusRow][0]) {
            drawLines(g, getString(6684680) + replaceIntPlaceholder(getString(6684735), bonusTable[bonusRow][0]), 120, top + 38, 0);
            drawLines(g, getString(6684681) + replaceIntPlaceholder(getString(6684735), bonusTable[bonusRow][1]), 120, top + 50, 0);
            drawLines(g, getString(6684682) + replaceIntPlaceholder(getString(6684735), cellCounts[currentSlot][3]), 120, top + 74, 0);
        }
    }

    public static void addBonus(int amount) {
        // The tier is picked from bonusBase before adding, so one call can cross a threshold. For
        // example, 90 plus amount 2 gives 110.
        if (bonusBase < 100) {
            bonusBase += amount * 10;
        } else if (bonusBase < 500) {
            bonusBase += amount * 25;
        } else if (bonusBase < 1000) {
            bonusBase += amount * 50;
        } else {
            bonusBase += amount * 100;
        }
    }

    // Fades shopTimer towards bonusRoll; once reached, bonusRoll switches between colorA and colorB.
    public void stepColor() {
        if (bonusRoll == shopTimer) {
            bonusRoll = bonusRoll == colorA ? colorB : colorA;
            return;
        }

        int[] target = new int[]{(bonusRoll & 16711680) >> 16, (bonusRoll & '\uff00') >> 8, bonusRoll & 255};
        int[] current = new int[]{(shopTimer & 16711680) >> 16, (shopTimer & '\uff00') >> 8, shopTimer & 255};

        for (int channel = 0; channel < 3; ++channel) {
            if (current[channel] < target[channel]) {
                // Each step closes half the gap plus one, so a channel never overshoots and lands
                // exactly on its target. For example, 0 towards 200 goes 101, 151, 176, 189, 195,
                // 198, 200. The equality test above depends on this.
                current[channel] += ((target[channel] - current[channel]) >> 1) + 1;
            } else if (current[channel] > target[channel]) {
                current[channel] -= ((current[channel] - target[channel]) >> 1) + 1;
            }
        }

        shopTimer = current[0] << 16 | current[1] << 8 | current[2];
    }

    public void clearMenuState() {
        Slot.clearAll();
    }

    public void drawBackground(Graphics g) {
        g.setColor(3736580);
        g.fillRect(0, 0, 240, 320);
        loadImage(35);
        unloadImages(-1);
        drawImageAt(35, 0, 0);
    }

    public void setPendingRedraw(boolean redraw) {
        // The flag is consumed right away. Most branches of updateScreenState reset it to false.
        needsRedraw = redraw;
        updateScreenState();
    }

    public void updateScreenState() {
        redrawDone = false;

        // The branch is chosen by the top entry of screenStack at scriptPos.
        switch (screenStack[scriptPos]) {
            case 2:
                if (needsRedraw) {
                    redrawDone = true;
                    needsRedraw = false;
                    clearMenuState();
                }

                graphics.setColor(3736580);
                graphics.fillRect(0, 0, 240, 320);
                break;
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:
                // Stack entry 38 repaints the background unless screen or prevScreen is 7.
                if (screen != 7 && screenStack[scriptPos] == 38 && prevScreen != 7) {
                    redrawDone = true;
                    needsRedraw = false;
                    graphics.setClip(0, 0, 240, 320);
                    drawBackground(graphics);
                    break;
                }

                // Only clears menu state, without repainting, when scriptPos is not 0, no
                // transition is running and the previous stack entry is not 53. Every other way
                // through this case repaints the full background.
                if (scriptPos != 0 && (screenStack[scriptPos - 1] != 53 || screen != 2 && screen != 3)) {
                    if (scriptPos != 0 && !inTransition && screenStack[scriptPos - 1] != 53) {
                        if (!inTransition && screenStack[scriptPos - 1] != 53) {
                            redrawDone = true;
                            needsRedraw = false;
                            clearMenuState();
                            break;
                        }

                        redrawDone = true;
                        needsRedraw = false;
                        graphics.setClip(0, 0, 240, 320);
                        drawBackground(graphics);
                        break;
                    }

                    redrawDone = true;
                    needsRedraw = false;
                    graphics.setClip(0, 0, 240, 320);
                    drawBackground(graphics);
                    break;
                }

                redrawDone = true;
                needsRedraw = false;
                graphics.setClip(0, 0, 240, 320);
                drawBackground(graphics);
                break;
            case 32:
            case 33:
            case 34:
            case 52:
            case 53:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            case 73:
            case 77:
                if (needsRedraw) {
                    redrawDone = true;
                    needsRedraw = false;
                    if (useClipRect) {
                        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                    }

                    drawBackground(graphics);
                }
                break;
            case 37:
            case 74:
                // Image 185 is redrawn on every call whatever needsRedraw says, and redrawDone
                // stays false here.
                needsRedraw = false;
                if (useClipRect) {
                    graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }

                drawImageAt(185, 0, 0);
                break;
            default:
                if (needsRedraw) {
                    redrawDone = true;
                    needsRedraw = false;
                    clearMenuState();
                }
                break;
        }
    }

    // Upper band drawn as is, lower band drawn rotated by 180 degrees.
    public static void drawStripes(Graphics g) {
        Image stripe = getImage(27);

        for (int x = 0; x < 240; x += 8) {
            // Each 8 px column is clipped to its own band so the two halves never overlap at y =
            // 160.
            g.setClip(x, 95, 8, 65);
            // Anchor 20 is TOP | LEFT.
            g.drawImage(stripe, x, 95, 20);
            g.setClip(x, 160, 8, 65);
            g.drawRegion(stripe, 0, 0, 8, 65, 3, x, 160, 20);
        }
    }

    public static void drawStatsBox(Graphics g, int x, int y) {
        g.setClip(x, y, 200, 72);
        g.setColor(7902195);
        g.drawRect(x + 1, y + 1, 197, 69);
        g.setColor(16775679);
        g.drawRect(x, y, 199, 71);
        g.setColor(0);
        // The inner clip trims the oversized fill so it stays inside the two frame lines.
        g.setClip(x + 2, y + 2, 196, 68);
        g.fillRect(x + 2, y + 2, 199, 71);

        g.drawImage(getImage(iconIds[0]), 100 + x, 36 + y, 3);
        drawCrosshair(g, 100 + x, 36 + y);
        // Offsets are fixed point with 14 fraction bits, so 16384 is one pixel.
        int offsetX = cameraOffset2[0] >> 14;
        int offsetY = cameraOffset2[1] >> 14;
        g.setColor(31886);
        g.fillArc(100 + x - 2 + offsetX, 36 + y - 2 + offsetY, 5, 5, 0, 360);
        bannerSprite.setFrame(cameraLocked2 ? 1 : 0);
        // drawingInline is true only while the banner is painted here.
        drawingInline = true;
        int frameId = SpriteData.sprites[bannerSprite.spriteId].frames[bannerSprite.index][1 + bannerSprite.variant] & 0xff;
        bannerSprite.paint(frameId, 100 + x + offsetX, 36 + y + offsetY, g);
        drawingInline = false;
        drawText(g, labels[0], x + 8, y + 10, 0);
        drawText(g, cameraLocked2 ? labels[2] : labels[1], x + 128, y + 10, 0);
        drawCenteredText(g, labels[3], x + 100, y + 56, 0);
    }

    public static void updateTracks() {
        for (Unit unit = activeShape; unit != null; unit = unit.next) {
            // Paused units in the activeShape list are skipped. A unit still on sprite 0 gets
            // animation 1 first.
            if (!unit.paused) {
                if (unit.actor.spriteId == 0) {
                    unit.actor.setAnimation(1, -1);
                }

                unit.actor.show();
            }
        }
    }

    public static void flushTracks() {
        for (Unit unit = activeShape; unit != null; unit = unit.next) {
            unit.actor.hide();
        }
    }

    public static void tickTracks() {
        for (Unit unit = activeShape; unit != null; unit = unit.next) {
            if (!unit.paused) {
                unit.draw();
            }
        }
    }

    // Takes the first free slot (spriteId -1) from the pool and marks it as taken (-2).
    public static Slot allocItem(String text) {
        for (int i = 0; i < 50; ++i) {
            if (slots[i].spriteId == -1) {
                labelTexts[i] = text;
                // -2 marks the slot as taken so later calls skip it. releaseItem puts -1 back to
                // free it.
                slots[i].spriteId = -2;
                // The index lets setItemText and releaseItem find this slot's entry in labelTexts.
                slots[i].index = i;
                slots[i].offset = 0;
                return slots[i];
            }
        }

        return slots[50];
    }

    public static void setItemText(Slot item, String text) {
        if (item != null) {
            labelTexts[item.index] = text;
        }
    }

    public static void releaseItem(Slot item) {
        item.hide();
        labelTexts[item.index] = null;
        item.spriteId = -1;
        item.offset = 0;
        item.variant = 0;
    }

    public static void releaseAllItems() {
        upArrow.hide();
        footerBar.hide();
        releaseItem(messageItem);
        bottomLabel.hide();
    }

    public void buildMenu(String text, int style) {
        String[] names = new String[2];

        // text is compared with ==, so the swap happens only when the very same String instance is
        // passed. slot is flipped back below, so it ends unchanged. Only the names chosen for this
        // message change.
        if (mode == 0 && text == getString(6422583)) {
            slot = 1 - slot;
        }

        if (slot == 0) {
            names[0] = screen == 2 ? nameBuffers[currentSlot][0].toString() : playerNames[slot];
            names[1] = playerNames[1 - slot];
        } else {
            names[0] = playerNames[slot];
            names[1] = screen == 2 ? nameBuffers[currentSlot][0].toString() : playerNames[1 - slot];
        }

        if (mode == 0 && text == getString(6422583)) {
            slot = 1 - slot;
        }

        String wrapped = wrapText(replaceTokens(text, placeholders, names), 112);

        messageItem = allocItem(wrapped);
        messageItem.spriteId = 79;
        messageItem.offset = 0;
        messageItem.setAnimation(6, 2);
        messageItem.visible = true;
        // bestScore holds the number of wrapped lines. Text longer than one four-line page shows
        // the footer.
        bestScore = countTokens(wrapped);
        messageItem.show();
        bottomLabel.variant = 122;
        bottomLabel.index = 60;
        bottomLabel.wrap = false;
        bottomLabel.visible = true;
        bottomLabel.show();

        if (bestScore > 4) {
            footerBar.show();
        }

        if (focusIndex >= 0) {
            switch (focusTable[focusIndex]) {
                case 0:
                    messageItem.variant = 0;
                    bottomLabel.wrap = true;
                    // The label height is capped at four lines. For example, with a font height
                    // byte of 12 and 3 lines it is 3 * (12 + 8) + 6 = 66.
                    bottomLabel.index = (bestScore < 4 ? bestScore : 4) * ((SpriteData.sprites[35].metrics[2] & 0xff) + 8) + 6;
                    break;
                default:
                    messageItem.variant = 1;
                    break;
            }
        }
    }

    public static void queueMessageId(int textId, int focus) {
        queueMessage(getString(textId), focus);
    }

    // Ring buffer of four pending messages.
    public static void queueMessage(String text, int focus) {
        // Head equal to tail means empty. At most three messages can be pending before a fourth
        // makes the queue read as empty.
        messageQueue[queueHead] = text;
        focusTable[queueHead] = focus;
        if (++queueHead >= 4) {
            queueHead = 0;
        }
    }

    public static int dequeueMessage() {
        if (isQueueEmpty()) {
            return -1;
        }

        // Returns an index into messageQueue and focusTable, or -1 when nothing is pending.
        int tail = queueTail;
        if (++queueTail >= 4) {
            queueTail = 0;
        }

        return tail;
    }

    public static boolean isQueueEmpty() {
        return queueHead == queueTail;
    }

    public static void clearQueue() {
        // Drops pending entries by moving head onto tail. The stored strings stay in the arrays.
        queueHead = queueTail;
    }

    public static void scrollDown() {
        // offset moves in pages of four lines. The up arrow appears on leaving the first page, and
        // the footer hides once the last page is reached.
        if (messageItem.offset < bestScore - 1) {
            messageItem.offset += 4;
            if (messageItem.offset == 4) {
                upArrow.show();
            }

            if (messageItem.offset >= bestScore - 4) {
                footerBar.hide();
            }
        }

        drawResourcePanel();
    }

    public static void scrollUp() {
        // Mirrors scrollDown. The up arrow hides on the first page, and the footer returns while
        // more lines follow.
        if (messageItem.offset > 0) {
            messageItem.offset -= 4;
            if (messageItem.offset == 0) {
                upArrow.hide();
            }

            if (messageItem.offset <= bestScore - 4) {
                footerBar.show();
            }
        }

        drawResourcePanel();
    }

    public static void layoutDialog(Graphics g, int count, int firstId, boolean withTitle, boolean withText, boolean centered) {
        // Eight pixels of padding at top and bottom plus 20 per entry. For example, 3 entries give
        // 76.
        int height = 8 + count * 20 + 8;

        if (withTitle) {
            // The title adds 10 px per wrapped line, plus one extra line.
            height += (countTokens(wrapText(getString(firstId + count - 1), 122)) + 1) * 10;
        }

        dialog.x = 0;
        if (menuStyle == 3) {
            dialog.x = 50;
        } else if (menuStyle == 0) {
            height += 20;
            if (menuTitleId == 6553634 || menuTitleId == 6553635 || menuTitleId == 6553646 || menuTitleId == 6553647) {
                height += 20;
            }
        }

        if (!centered) {
            dialog.y = 75;
        } else {
            // Centres the dialog on y = 155. For example, height 76 gives y = 117.
            dialog.y = 155 - (height >> 1);
        }

        dialog.variant = 240;
        dialog.index = height;
        dialog.wrap = false;
        dialog.setAnimation(-1, 2);
        dialog.show();
    }

    public static void initListMenu(int count, int firstId, boolean withTitle, boolean withText, int top) {
        int maxWidth = 0;

        // The last entry is left out of the width measure. With a title it is placed separately,
        // centred at x = 120.
        for (int i = 0; i < count - 1; ++i) {
            int width = getTextWidth(getString(firstId + i));
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        // Centres the widest entry on x = 120, relative to dialog.x.
        int left = 120 - dialog.x - (maxWidth >> 1);
        int itemTop;

        if (top == -1) {
            if (withTitle) {
                itemTop = dialog.y + 8 + 30;
            } else {
                itemTop = dialog.y + 8;
            }
        } else if (withTitle) {
            itemTop = top + 8 + 30;
        } else {
            itemTop = top + 8;
        }

        for (int i = 0; i < count; ++i) {
            if (withText) {
                menuItems[i] = allocItem(wrapText(getString(firstId + i), 122));
            } else {
                menuItems[i] = allocItem(null);
            }

            // Entries sit 20 px apart, matching the per-entry height that layoutDialog reserves.
            menuItems[i].configure(39, left, itemTop + i * 20, -99, -99, 0, 6, 2, true);
            if (firstId + i == 6553637) {
                menuItems[i].variant = 2;
            }

            if (firstId + i == 6553641) {
                menuItems[i].variant = 3;
            }

            menuItems[i].show();
        }

        // The last entry becomes the title line of the dialog.
        if (withTitle) {
            menuItems[count - 1].x = 120;
            menuItems[count - 1].y = dialog.y + 8;
            menuItems[count - 1].offset |= 1;
        }

        menuItemCount = count;
        if (firstId != 6553627) {
            // The cursor sits 10 px left of the first entry.
            cursorSprite.x = menuItems[0].x - 8 - 2;
            cursorSprite.y = menuItems[0].y + 1;
            cursorSprite.show();
        }

        cursorSprite.visible = true;
        menuHasCursor = true;
    }

    public static void initMainMenu(int count, int firstId, boolean withText) {
        System.out.println("MENU_INIT");
        int skipped = 0;
        int top = 240;

        for (int i = 0; i < count; ++i) {
            // When Features reports no support, this entry is dropped and every later entry moves
            // down one index in menuItems.
            if (firstId + i == 6553612 && !Features.isSupported()) {
                skipped = 1;
            } else {
                if (withText) {
                    menuItems[i - skipped] = allocItem(getString(firstId + i));
                } else {
                    menuItems[i - skipped] = allocItem(null);
                }

                menuItems[i - skipped].configure(39, 120, top, -99, -99, 1, 6, 2, false);
                if (firstId + i == 6553606) {
                    menuItems[i - skipped].variant = 2;
                }

                if (firstId + i == 6553608 || firstId + i == 6553609 || firstId + i == 6553610 || firstId + i == 6553611
                        || firstId + i == 6553617) {
                    menuItems[i - skipped].variant = 3;
                }

                if (firstId + i == 6553612) {
                    menuItems[i - skipped].variant = 2;
                }
            }
        }

        // All entries share y = 240. Only the first one is shown here.
        menuItems[0].show();
        // The count drops by one whenever Features reports no support, to match the skipped entry.
        if (!Features.isSupported()) {
            count--;
        }

        menuItemCount = count;
        menuHasCursor = false;
    }

    public static void drawImageAt(int imageId, int x, int y) {
        if (getImage(imageId) == null) {
            return;
        }

        // Anchor 20 is TOP | LEFT. An image that is not loaded is skipped without drawing.
        graphics.drawImage(getImage(imageId), x, y, 20);
    }
}
