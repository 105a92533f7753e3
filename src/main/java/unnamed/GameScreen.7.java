package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen implements Updatable {

    public static Hero hero; // the player: gold and item counts
    public static GameObject[] bosses;
    
    private static short blinkTimer;
    private short[][] cells;
    private static byte mode;
    private static boolean active;

    private short eventTimer;
    
    // item menu variables
    private Vector choices; // material list
    private short choiceOffset; // which first material in the visible pane
    private short choiceIndex; // selected item
    private byte musicId; // number of visible material rows
    private byte musicState; // popup state: 0 none, 1 options popup, 2 result message
    private byte musicOn; // the current option on the options popup
    private String[] buttonLabels; // labels of the options popup
    private String hintText; // the hint or custom description

    private int[] equipIds; // ids for the equipped items

    // combine option state
    private boolean dirty2; // selects which result message is shown
    
    private short npcTimer; // panel x
    private short npcDelay; // panel y
    private short panelWidth; // panel width
    private short npcLimit; // panel height
    private short cursorRow2; // item vertical position in detail menu
    private short scrollOffset2; // top item index to draw in detail menu
    private byte tabIndex; // 0 = buy; 1 = sell
    
    private byte bossLevel;
    private Vector[] bossLists; // item lists, one per tab
    private short bossIndex;
    private int amount;
    private String bossName;
    
    // scrolling state of the description text
    private static boolean scrolling;
    /**
     * minLevel counts calls left before scrolling starts, maxLevel is the current upward pixel
     * offset, and levelCap is the offset at which the text wraps round.
     */
    private static short
            minLevel,
            maxLevel,
            levelCap;

    private void drawFrame(Graphics graphics, short initX, short initY, short width, short height) {
        drawTiledBox(graphics, GameImages.panelImage, initX, initY, width, height);
        graphics.setColor(0);
        // The top and bottom borders are 3 px bands, black, green and black, inset 10 px from each
        // side.
        graphics.drawLine(initX + 10, initY, (initX + width) - 10, initY);
        graphics.setColor(0x27872c);
        graphics.drawLine(initX + 10, initY + 1, (initX + width) - 10, initY + 1);
        graphics.setColor(0);
        graphics.drawLine(initX + 10, initY + 2, (initX + width) - 10, initY + 2);
        graphics.setColor(0);
        graphics.drawLine(initX + 10, (initY + height) - 3, (initX + width) - 10, (initY + height) - 3);
        graphics.setColor(0x27872c);
        graphics.drawLine(initX + 10, (initY + height) - 2, (initX + width) - 10, (initY + height) - 2);
        graphics.setColor(0);
        graphics.drawLine(initX + 10, (initY + height) - 1, (initX + width) - 10, (initY + height) - 1);
        // One corner image serves all four corners, with a different transform value for each; the
        // bottom pair starts 10 px above the bottom edge.
        GameUtil.drawImageRegion(graphics, GameImages.cornerImage, 0, 0, GameImages.cornerImage.getWidth(), GameImages.cornerImage.getHeight(), 5, initX, initY - 2, 0);
        GameUtil.drawImageRegion(graphics, GameImages.cornerImage, 0, 0, GameImages.cornerImage.getWidth(), GameImages.cornerImage.getHeight(), 3, (initX + width) - GameImages.cornerImage.getWidth(), initY - 2, 0);
        GameUtil.drawImage(graphics, GameImages.cornerImage, initX, ((initY + height) - 0xa), 0);
        GameUtil.drawImageRegion(graphics, GameImages.cornerImage, 0, 0, GameImages.cornerImage.getWidth(), GameImages.cornerImage.getHeight(), 6, (initX + width) - GameImages.cornerImage.getWidth(), ((initY + height) - 0xa), 0);
        short x = (short) (initX + 5);
        // Centres the header image vertically within eventTimer pixels of the top.
        short y = (short) (initY + ((eventTimer - GameImages.headerImage.getHeight()) >> 1));
        GameUtil.drawImage(graphics, GameImages.headerImage, x, y, 0);
        
        int count = equipIds.length;
        // An id of -1 marks an empty equip slot. Slots 0 to 3 are drawn top, left, right and
        // bottom around the header, and any further ids are ignored.
        for (int i = 0; i < count; i++) {
            if (equipIds[i] != -1) {
                Item found = ItemDatabase.findItem(equipIds[i]);
                switch (i) {
                    case 0:
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 47 + 5, y + 7, 19, 16, found.rarity);
                        break;
                    case 1:
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 5, y + 45 + 7, 19, 16, found.rarity);
                        break;
                    case 2:
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 90 + 5, y + 45 + 7, 19, 16, found.rarity);
                        break;
                    case 3:
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 47 + 5, y + 90 + 7, 19, 16, found.rarity);
                        break;
                }
            }
        }
        
        x = (short) ((initX + 5) + GameImages.headerImage.getWidth() + 5);
        y = (short) (initY + 10);
        // Material rows are 27 px apart (a 23 px slot plus 4). Rows past the end of the list draw
        // only an empty slot.
        for (byte i = 0; i < musicId; i++) {
            int state = 0;
            
            if (choiceIndex == i) {
                state = 1;
            }
            
            int index = choiceOffset + i;
            
            // draw the material stuff
            if (choices != null && choices.size() > 0 && index < choices.size()) {
                
                Item material = (Item) choices.elementAt(index);
                Item found = ItemDatabase.findItem(material.id);
                
                GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), x + 2, y + ((i * 27) + 2), 19, 16, found.rarity);
                
                graphics.setColor(0xffffff);
                
                GameUtil.drawOutlinedText(graphics, " x " + hero.countItem(material.id),
                        x + 24, y + (i * 27) + ((23 - GameCanvas.fontHeight) >> 1),
                        0xb2e05e, 0x012f3e, 0, GameCanvas.font);
                
                // Only the selected row's name and description are shown, in a box below the last
                // visible row that is eventTimer - 105 px high.
                if (choiceIndex == i) {
                    short panelHeight = (short) ((eventTimer - 105));
                    short w3 = (short) (GameCanvas.screenWidth - x - 5);
                    drawScrollingText(graphics, "^" + found.name + "/：" + ItemDatabase.findString(material.id),
                            x - 5, y + ((musicId * 27) + 4), w3, panelHeight);
                }
            }
            
            // The slot frame is drawn after the icon so it overlays it; state 1 marks the selected
            // row.
            GameUtil.drawTiledImage(graphics, GameImages.slotImage, x, y + (i * 27), 24, 23, state);
        }
        
        // The scroll arrows bob 1 px every 3 ticks, and are held still while a popup is open.
        byte arrowOffset = (byte) ((GameCanvas.tickCounter / 3) % 2);
        if (musicState != 0) {
            arrowOffset = 0;
        }
        GameUtil.drawImageRegion(graphics, GameImages.arrowImage, 0, 0, GameImages.arrowImage.getWidth(), GameImages.arrowImage.getHeight(), 3, ((initX + width) - 2) - GameImages.arrowImage.getWidth(), y - arrowOffset, 0);
        GameUtil.drawImage(graphics, GameImages.arrowImage, ((initX + width) - 2) - GameImages.arrowImage.getWidth(), (((y + (musicId * 27)) - GameImages.arrowImage.getHeight()) - 5) + arrowOffset, 0);
        if (countPartyMembers() > 0) {
            String label = hintText;
            GameUtil.drawOutlinedText(graphics, label, initX + 10, ((initY + height) - 7) - GameCanvas.fontHeight, 0xffffff, 0, 0, GameCanvas.font);
        }
        
        if (musicState == 1) {
            // The options popup opens beside the selected row, just right of its 24 px slot.
            x = (short) (x + 26);
            y = (short) (y + (choiceIndex * 27));
            
            // The width is measured from the first label only; longer later labels extend past the
            // box.
            short w = (short) (GameCanvas.font.stringWidth(buttonLabels[0]) + 20);
            short h = (short) ((GameCanvas.fontHeight * buttonLabels.length) + 10);
            
            drawPanelBox(graphics, GameImages.panelImage, x, y, w, h);
            
            int l = buttonLabels.length;
            for (int i = 0; i < l; i++) {
                if (musicOn == i) {
                    graphics.setColor(0xff0000);
                } else {
                    graphics.setColor(0xffffff);
                }
                GameUtil.drawText(graphics, buttonLabels[i], x + 10, y + 5 + (i * GameCanvas.fontHeight), 0);
            }
        }
        
        if (musicState == 2) {
            short WIDTH = (short) GameCanvas.screenWidth;
            
            // dirty2 chooses between the two combine result messages, shown wrapped and centred
            // across the full screen width.
            String[] str = GameUtil.wrapText(dirty2 ? TextStrings.combineResults[0] : TextStrings.combineResults[1],
                    GameCanvas.font, WIDTH - 20, true);
            short HEIGHT = (short) ((GameCanvas.fontHeight * str.length) + 10);
            short startY = (short) ((GameCanvas.screenHeight - HEIGHT) >> 1);
            
            drawPanelBox(graphics, GameImages.panelImage, 0, startY, WIDTH, HEIGHT);
            
            // add arrow
            GameUtil.drawImage(graphics, GameImages.arrowImage, (0 + WIDTH) - GameImages.arrowImage.getWidth(),
                    ((startY + HEIGHT) - GameImages.arrowImage.getHeight()) + ((GameCanvas.tickCounter / 3) % 2), 0);
            
            // add text to the pane
            int s = str.length;
            graphics.setColor(0xffffff);
            for (int i = 0; i < s; i++) {
                GameUtil.drawText(graphics, str[i], +0 + (WIDTH >> 1), startY + 5 + (i * GameCanvas.fontHeight), Graphics.TOP | Graphics.HCENTER);
            }
        }
        
    }
    
    // draws the detail menu
    private void drawDetails(Graphics graphics) {
        
        drawFramedPanel(graphics, GameImages.frameCorner, GameImages.cornerImage, GameImages.frameEdge, GameImages.panelImage, npcTimer, npcDelay, panelWidth, npcLimit);
        
        short x = npcTimer;
        short y = npcDelay;
        
        // draw the coins
        GameUtil.drawImage(graphics, GameImages.coinImage, x + 8, y + 12, 0);
        // 7 is the digit height, so the gold amount is centred on the coin; 6 and 7 are the digit
        // cell size.
        GameUtil.drawNumber(graphics, GameImages.digitImage, hero.gold, x + 8 + GameImages.coinImage.getWidth() + 5, y + 12 + ((GameImages.coinImage.getHeight() - 7) >> 1), 6, 7);
        
        // draw the tab buttons
        x = (short) (x + 8);
        y = (short) ((y + 12 + GameImages.coinImage.getHeight()) + 4);
        
        // buy button
        GameUtil.drawImage(graphics, GameImages.sideButton, x, y, 0);
        short _x = (short) (x + ((GameImages.sideButton.getWidth() - 15) >> 1));
        short _y = (short) (y + ((GameImages.sideButton.getHeight() - 15) >> 1));
        
        if (tabIndex == 0) { // the buy tab
            // The selected tab uses a 17x17 frame moved 1 px up and left, so it surrounds the
            // 15x15 plain frame; the last argument picks the buy or sell frame.
            GameUtil.drawTiledImage(graphics, GameImages.selectedFrame, _x - 1, _y - 1, 17, 17, 0);
        } else {
            GameUtil.drawTiledImage(graphics, GameImages.plainFrame, _x, _y, 15, 15, 0);
        }
        
        // sell button
        _x = (short) ((npcTimer + panelWidth - 8) - GameImages.sideButton.getWidth());
        
        GameUtil.drawImage(graphics, GameImages.sideButton, _x, y, 0);
        // coordinates to draw the frame
        _x = (short) (_x + ((GameImages.sideButton.getWidth() - 15) >> 1));
        _y = (short) (y + ((GameImages.sideButton.getHeight() - 15) >> 1));
        
        if (tabIndex == 1) { // the sell tab
            GameUtil.drawTiledImage(graphics, GameImages.selectedFrame, _x - 1, _y - 1, 17, 17, 1);
        } else {
            GameUtil.drawTiledImage(graphics, GameImages.plainFrame, _x, _y, 15, 15, 1);
        }
        
        // draw the selectable items
        x = (short) (npcTimer + 8);
        
        y = (short) ((y + GameImages.sideButton.getHeight()) + 4 + 3);
        // Three rows are visible, one slot height plus 5 px apart, starting at scrollOffset2 in
        // the current tab's list.
        for (byte i = 0; i < 3; i++) {
            _x = x;
            _y = (short) (y + (i * (GameImages.slotImage.getHeight() + 5)));
            // draw the slot background
            GameUtil.drawTiledImage(graphics, GameImages.slotImage, _x, _y, 24, 23, 0);
            
            // draw the item if needed
            if (bossLists != null && bossLists[tabIndex] != null) {
                if (bossLists[tabIndex].size() > 0) {
                    if (scrollOffset2 + i < bossLists[tabIndex].size()) {
                        Item material = (Item) bossLists[tabIndex].elementAt(scrollOffset2 + i);
                        Item found = ItemDatabase.findItem(material.id);
                        GameUtil.drawTiledImage(graphics, ItemCategory.loadImage(found.kind), _x + 2, _y + 2, 19, 16, found.rarity);
                    }
                }
            }
            
            // draw the highlight
            if (cursorRow2 == i) {
                // The highlight is drawn after the icon so it lies over it.
                GameUtil.drawTiledImage(graphics, GameImages.slotImage, _x, _y, 24, 23, 1);
            }
            
            // draw the item name if needed
            _x = (short) (_x + 5 + 19 + 5);
            if (bossLists != null && bossLists[tabIndex] != null) {
                if (bossLists[tabIndex].size() > 0) {
                    if (scrollOffset2 + i < bossLists[tabIndex].size()) {
                        Item material = (Item) bossLists[tabIndex].elementAt(scrollOffset2 + i);
                        Item found = ItemDatabase.findItem(material.id);
                        
                        GameUtil.drawShadowedText(graphics, found.name, _x, _y + ((23 - GameCanvas.fontHeight) >> 1), found.attack, found.defense, found.speed,
                                0, 0, 0, 0, GameCanvas.font);
                        
                        int price = 0;
                        // The buy tab shows the item's price and the sell tab its value,
                        // right-aligned 10 px from the panel's right edge.
                        if (tabIndex == 0) {
                            price = found.price;
                        } else {
                            price = found.value;
                        }
                        
                        GameUtil.drawShadowedText(graphics, price + "",
                                (npcTimer + panelWidth - 10) - GameCanvas.font.stringWidth(price + ""),
                                _y + ((23 - GameCanvas.fontHeight) >> 1), found.attack, found.defense, found.speed, 0, 0, 0, 0, GameCanvas.font);

                    } else {
                        // Rows past the end of the list, or with no list at all, show the first
                        // trade label instead of an item.
                        GameUtil.drawShadowedText(graphics, TextStrings.tradeLabels[0], _x, _y + ((23 - GameCanvas.fontHeight) >> 1),
                                0xff, 0xff, 0xff, 0, 0, 0, 0, GameCanvas.font);
                    }
                } else {
                    GameUtil.drawShadowedText(graphics, TextStrings.tradeLabels[0], _x, _y + ((23 - GameCanvas.fontHeight) >> 1),
                            0xff, 0xff, 0xff, 0, 0, 0, 0, GameCanvas.font);
                }
            } else {
                GameUtil.drawShadowedText(graphics, TextStrings.tradeLabels[0], _x, _y + ((23 - GameCanvas.fontHeight) >> 1),
                        0xff, 0xff, 0xff, 0, 0, 0, 0, GameCanvas.font);
            }
        }
        
        graphics.setColor(0x00fb9c);
        // The description box is exactly three lines plus 4 px, so drawScrollingText fits 3 lines
        // with no extra offset and scrolls anything longer.
        graphics.drawRect(x, y + (3 * (GameImages.slotImage.getHeight() + 5)), panelWidth - 16, (GameCanvas.fontHeight * 3) + 4);
        if (bossLists != null && bossLists[tabIndex] != null) {
            if (bossLists[tabIndex].size() > 0) {
                int index = cursorRow2 + scrollOffset2;
                if (index < bossLists[tabIndex].size()) {
                    drawScrollingText(graphics, ItemDatabase.findString(((Item) bossLists[tabIndex].elementAt(index)).id),
                            x, y + (3 * (GameImages.slotImage.getHeight() + 5)), panelWidth - 16, (GameCanvas.fontHeight * 3) + 4);
                }
            }
        }
        // bossLevel 0 shows no overlay, 3 shows bossName on a one-line bar centred in the panel,
        // and any other value shows the quantity dialog below.
        if (bossLevel == 3) {
            // draw the message centered
            drawPanelBox(graphics, GameImages.panelImage, npcTimer, npcDelay + ((npcLimit - (6 + GameCanvas.fontHeight)) >> 1), panelWidth, 6 + GameCanvas.fontHeight);
            graphics.setColor(0xffffff);
            GameUtil.drawText(graphics, bossName, npcTimer + (panelWidth >> 1), (npcDelay + ((npcLimit - (6 + GameCanvas.fontHeight)) >> 1)) + 3, Graphics.HCENTER | Graphics.TOP);
        } else if (bossLevel == 0) {
            return;
        } else {
            // Three text lines plus 25 px of padding and gaps; fontHeight 12 gives 61.
            short HEIGHT = (short) ((GameCanvas.fontHeight * 3) + 10 + 5 + 5 + 5);
            short startX = (short) ((GameCanvas.screenWidth - 110) >> 1);
            short startY = (short) ((GameCanvas.screenHeight - HEIGHT) >> 1);
            drawPanelBox(graphics, GameImages.panelImage, startX, startY, 110, HEIGHT);
            
            startY += 10;
            // Only levels 1 and 2 have a title; other values leave that line blank.
            if (bossLevel == 1) {
                GameUtil.drawOutlinedText(graphics, TextStrings.tradeLabels[1], startX + ((110 - GameCanvas.font.stringWidth(TextStrings.tradeLabels[1])) >> 1), startY, 0xffff00, 0, 0, GameCanvas.font);
            } else if (bossLevel == 2) {
                GameUtil.drawOutlinedText(graphics, TextStrings.tradeLabels[2], startX + ((110 - GameCanvas.font.stringWidth(TextStrings.tradeLabels[2])) >> 1), startY, 0xffff00, 0, 0, GameCanvas.font);
            }
            startY += GameCanvas.fontHeight + 5;
            // 55 is half the 110 px dialog width, so the number is centred and the arrows sit two
            // character widths either side of it.
            GameUtil.drawOutlinedText(graphics, bossIndex + "", startX + 55, startY, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, GameCanvas.font);
            startY += (GameCanvas.fontHeight - GameImages.haArrow.getHeight()) >> 1;

            // Toggles 0 and 1 every 3 ticks; the left arrow moves left and the right one moves
            // right, so both bob outward.
            byte l = (byte) ((GameCanvas.tickCounter / 3) % 2);
            GameUtil.drawImage(graphics, GameImages.haArrow, startX + 55 - (GameCanvas.charWidth << 1) - l, startY, 0);
            GameUtil.drawImageRegion(graphics, GameImages.haArrow, 0, 0, GameImages.haArrow.getWidth(), GameImages.haArrow.getHeight(), Sprite.TRANS_MIRROR, startX + 55 + (GameCanvas.charWidth << 1) + l, startY, 0);
            
            startY += GameCanvas.fontHeight + 5;
            GameUtil.drawOutlinedText(graphics, TextStrings.tradeLabels[3] + amount, startX + 5, startY, 0xffff00, 0, 0, GameCanvas.font);
        }
        
    }
    
    /**
     * Restores the 20-call pause and zero offset, so the next scrolling text starts at its top.
     */
    private static void resetScroll() {
        minLevel = 20;
        maxLevel = 0;
    }
    
    // draws a scrolling text box
    private static void drawScrollingText(Graphics graphics, String content, int x, int y, int width, int height) {
        
        // Null or empty content draws nothing and leaves the clip untouched.
        if (content == null || content.equals("")) {
            return;
        }
        
        // get the needed text pane lines
        String[] str;
        str = GameUtil.wrapText(content, GameCanvas.font, width - 20, true);
        
        // gets the actual space height
        int s = str.length;
        // Lines that fit inside the box, after 2 px padding top and bottom; half the leftover
        // height is added to centre the text. With height 44 and fontHeight 12 that gives 3 lines
        // and an offset of 2 + 2 = 4.
        int line_number = (height - 4) / GameCanvas.fontHeight;
        int extra_space = (((height - 4) % GameCanvas.fontHeight) / 2);
        
        // top padding
        extra_space = extra_space + 2;
        
        // The clip matches the 2 px padding so lines moving past either edge are cut off;
        // resetClip must follow or later drawing stays clipped.
        graphics.setClip(x, y + 2, width, height - 4);
        // Scrolling happens only when the wrapped text has more lines than fit and the shared
        // scrolling flag is set; otherwise the text is drawn still from the top.
        if (s > line_number && scrolling) {
            
            // wait before scrolling, then scroll up and restart from below
            if (minLevel > 0) {
                minLevel--;
                if (minLevel <= 0) {
                    // The cap is taken only when the pause ends, as the full text height. For
                    // example, 5 lines at fontHeight 12 give 60.
                    levelCap = (short) (s * GameCanvas.fontHeight);
                }
                drawTextLines(graphics, str, x + 5, y + extra_space, 0xffffff, 20);
            } else {
                // Scrolls 2 px per call. Once past the cap the offset jumps to minus the box
                // height, so the text restarts just below the box and rises in again without a new
                // pause.
                maxLevel += 2;
                drawTextLines(graphics, str, x + 5, y + extra_space - maxLevel, 0xffffff, 20);
                if (maxLevel > levelCap) {
                    maxLevel = (short) (0 - height);
                }
            }
            
        } else {
            // display the text without scroll
            drawTextLines(graphics, str, x + 5, y + extra_space, 0xffffff, 20);
        }
        GameUtil.resetClip(graphics);
        
    }
    
    // draws text lines
    private static void drawTextLines(Graphics graphics, String[] lines,
            int x, int y, int color, int alpha) {
        
        // Lines are always drawn in white, one fontHeight apart.
        graphics.setColor(0xffffff);
        int s = lines.length;
        for (int i = 0; i < s; i++) {
            GameUtil.drawColoredText(graphics, lines[i], x, y + i * GameCanvas.fontHeight, 20, true);
        }
    }
}
