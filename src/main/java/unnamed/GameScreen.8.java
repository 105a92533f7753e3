package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This screen draws the side panel with its arc of five tab icons and the contents of the selected
 * tab. It also keeps the short message history and the floating text line.
 */
public final class GameScreen implements Scene {

    public static Hero hero;
    public static Vector cachedItems = new Vector();
    public static GameObject[] bosses;
    public static GameObject[] sprites;
    public static boolean busy;
    private static Vector pendingQueue = new Vector();
    private int[][] slotGrid = new int[6][4];
    private short[][] cells;
    /**
     * In the shown code, mode 1 bounces the panel arrows and mode 5 bounces the list scroll
     * arrows. Mode 6 opens the equip action menu and mode 7 the skill submenu. Any mode of 5 or
     * above shows the row highlight and the description box.
     */
    private static byte mode;
    private short centerX;
    private short cellHeight;
    private short[] currentHeights;
    private short[] scales;
    private byte cursorRow;
    private Vector bagItems;
    private static String[] labels;
    private static int counter;
    private static String[][] labelTable;
    private static short timer;
    private static byte stage;
    private static byte subStage;
    private static boolean paused;
    private byte musicTrack;
    private int bonus;
    private Vector bagItems2;
    private byte visibleRows;
    private byte equipCursor;
    private short equipScroll;
    private short itemScroll;
    private short itemCursor;
    private byte optionCursor;
    private byte npcIndex;
    private String[] lines2;
    private String[] equipActions;
    private byte actionCursor;

    // last three messages, oldest first
    private String[] defaultNames = {"", "", ""};
    private byte[] defaultBytes = new byte[3];

    private static Vector floatingTexts = new Vector();
    private static Vector floatingPositions = new Vector();
    private static short messageX;
    private static short floatTextY;
    private static boolean messageActive;

    private void drawPanel(Graphics g) {
        short panelWidth = (short) Assets.panelBackground.getWidth();
        short panelHeight = (short) Assets.panelBackground.getHeight();
        short startX = (short) (GameCanvas.screenWidth - panelWidth);
        short panelY = (short) (GameCanvas.screenHeight - panelHeight);
        byte iconCount = (byte) Assets.tabIcons.length;
        // tab icons are laid out on an arc around (centerX, cellHeight)
        for (byte i = 0; i < iconCount; i++) {
            // This is the frame index passed to drawFrame and the label choice: 0 for the tab
            // under cursorRow, 1 for every other tab.
            int selected = i == cursorRow ? 0 : 1;
            // The arc product is shifted right by 8, so a scale of 40 with a cos result of 256
            // gives 40 pixels. Each icon's angle is taken from currentHeights and its radius from
            // scales.
            short ix = (short) (startX + centerX + ((scales[i] * Painter.cos(currentHeights[i])) >> 8));
            // Sin is subtracted because screen y grows downward. Subtracting the frame height
            // (cells[i][1]) rests the icon's bottom edge on the arc.
            short iy = (short) (panelY + cellHeight - ((scales[i] * Painter.sin(currentHeights[i])) >> 8) - cells[i][1]);

            Painter.drawFrame(g, Assets.tabIcons[i], ix, iy, cells[i][0], cells[i][1], selected);

            switch (i) {
                case 0:
                    if (selected == 0) Painter.drawImage(g, Assets.tabLabelsSelected[i], ix - 4, iy + 32, 0);
                    else if (selected == 1) Painter.drawImage(g, Assets.tabLabels[i], ix - 4, iy + 32, 0);
                    break;
                case 1:
                    if (selected == 0) Painter.drawImage(g, Assets.tabLabelsSelected[i], ix, iy + 36, 0);
                    else if (selected == 1) Painter.drawImage(g, Assets.tabLabels[i], ix, iy + 36, 0);
                    break;
                case 2:
                    if (selected == 0) Painter.drawImage(g, Assets.tabLabelsSelected[i], ix - 6, iy + 25, 0);
                    else if (selected == 1) Painter.drawImage(g, Assets.tabLabels[i], ix - 6, iy + 25, 0);
                    break;
                case 3:
                    if (selected == 0) Painter.drawImage(g, Assets.tabLabelsSelected[i], ix, iy + 21, 0);
                    else if (selected == 1) Painter.drawImage(g, Assets.tabLabels[i], ix, iy + 21, 0);
                    break;
                case 4:
                    if (selected == 0) Painter.drawImage(g, Assets.tabLabelsSelected[i], ix - 4, iy + 24, 0);
                    else if (selected == 1) Painter.drawImage(g, Assets.tabLabels[i], ix - 4, iy + 24, 0);
                    break;
            }
        }

        // This alternates 0 and 1 every two frames. It is forced to 0 outside mode 1, so the
        // arrows stand still there.
        byte arrowBounce = (byte) (GameCanvas.frameCount / 2 % 2);
        if (mode != 1) arrowBounce = 0;
        Painter.drawImage(g, Assets.arrow, GameCanvas.screenWidth - Assets.arrow.getWidth() - 2 + arrowBounce, panelY - 20, 0);

        Painter.drawRegion(g, Assets.arrow, 0, 0, Assets.arrow.getWidth(), Assets.arrow.getHeight(), 5, 1, panelY + 100 + arrowBounce, 0);
        // The background is drawn after the tab icons and arrows, so it covers any part of them
        // that overlaps the panel.
        Painter.drawImage(g, Assets.panelBackground, startX, panelY, 20);

        switch (cursorRow) {
            case 0:
                short iconStartX = 0;
                short iconY = 0;
                // The four option icons sit at fixed offsets that step down and to the left. They
                // are highlighted only in mode 5, on optionCursor.
                for (byte i = 0; i < 4; i++) {
                    switch (i) {
                        case 0:
                            iconStartX = (short) (startX + 206);
                            iconY = (short) (panelY + 26);
                            break;
                        case 1:
                            iconStartX = (short) (startX + 167);
                            iconY = (short) (panelY + 34);
                            break;
                        case 2:
                            iconStartX = (short) (startX + 126);
                            iconY = (short) (panelY + 50);
                            break;
                        case 3:
                            iconStartX = (short) (startX + 83);
                            iconY = (short) (panelY + 72);
                            break;
                    }
                    if (mode == 5) {
                        if (i == optionCursor) Painter.drawFrame(g, Assets.optionIconsSelected, iconStartX, iconY, 20, 80, i);
                        else Painter.drawFrame(g, Assets.optionIcons, iconStartX, iconY, 20, 80, i);
                    } else {
                        Painter.drawFrame(g, Assets.optionIcons, iconStartX, iconY, 20, 80, i);
                    }
                }
                break;
            case 1:
                short itemAreaX = (short) (startX + panelWidth - Assets.lineEnd.getWidth() - 5 - 24 - 40);
                short itemAreaY = (short) (panelY + 41);
                for (byte i = 0; i < visibleRows; i++) {
                    g.setColor(12468966);
                    // Three one-pixel lines in different colors form the underline under each 33
                    // px row.
                    g.drawLine(itemAreaX + 24 + 4, itemAreaY + i * 33 + 20, startX + panelWidth - 10, itemAreaY + i * 33 + 20);
                    g.setColor(5117831);
                    g.drawLine(itemAreaX + 24 + 4, itemAreaY + i * 33 + 21, startX + panelWidth - 10, itemAreaY + i * 33 + 21);
                    g.setColor(0);
                    g.drawLine(itemAreaX + 24 + 4, itemAreaY + i * 33 + 22, startX + panelWidth - 10, itemAreaY + i * 33 + 22);
                    Painter.drawImage(g, Assets.lineEnd, startX + panelWidth - 1, itemAreaY + i * 33 + 23, 40);
                    Painter.drawFrame(g, Assets.slotFrame, itemAreaX, itemAreaY + i * 33, 24, 23, 0);
                    // Rows past the end of the skill list draw only the empty slot frame and
                    // underline.
                    int itemIndex = itemScroll + i;
                    if (hero.skills != null && hero.skills.size() > 0 && itemIndex < hero.skills.size()) {
                        Skill skill = (Skill) hero.skills.elementAt(itemIndex);
                        if (skill.id > 0) Painter.drawFrame(g, Assets.skillIcons, itemAreaX + 3, itemAreaY + i * 33 + 2, 16, 16, skill.id - 1);
                        Painter.drawString(g, Skill.names[skill.id - 1], itemAreaX + 24 + 4, itemAreaY + i * 33 + ((20 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
                    }
                    if (mode >= 5 && i == itemCursor) {
                        Painter.drawFrame(g, Assets.slotFrame, itemAreaX, itemAreaY + i * 33, 24, 23, 1);
                    }
                }
                // The scroll arrows alternate 0 and 1 every three frames, and only in mode 5.
                byte skillIconBounce = (byte) (GameCanvas.frameCount / 3 % 2);
                if (mode != 5) skillIconBounce = 0;
                Painter.drawImage(g, Assets.scrollArrow, itemAreaX + 5 + 24 + ((Assets.lineEnd.getWidth() - Assets.scrollArrow.getWidth()) >> 1), itemAreaY - Assets.scrollArrow.getHeight() - 5 + skillIconBounce, 0);
                Painter.drawRegion(g, Assets.scrollArrow, 0, 0, Assets.scrollArrow.getWidth(), Assets.scrollArrow.getHeight(), 3, itemAreaX + 5 + 24 + ((Assets.lineEnd.getWidth() - Assets.scrollArrow.getWidth()) >> 1), itemAreaY + (2 * ((Assets.listButton.getHeight() >> 1) + 10) + (Assets.listButton.getHeight() >> 1)) + 1 - skillIconBounce, 0);
                if (hero.skills != null && hero.skills.size() > 0) {
                    int skillIndex = itemScroll + itemCursor;
                    // When the list is shorter than scroll plus cursor, no description is drawn.
                    if (mode >= 5 && skillIndex <= hero.skills.size() - 1) {
                        Skill skill = (Skill) hero.skills.elementAt(skillIndex);
                        g.setColor(16777215);
                        // This reduces to itemAreaX - startX - 20. The box starts 10 px inside the
                        // panel and ends 10 px before the list. For example, a list offset of 150
                        // gives a width of 130.
                        short descWidth = (short) ((panelWidth - (panelWidth - (itemAreaX - startX))) - 20);
                        // 81 px of the panel height is left outside the description box.
                        short descHeight = (short) (panelHeight - 41 - 40);
                        short descX = (short) (startX + 10);
                        short descY = (short) (panelY + 60);
                        drawFramedBox(g, Assets.frame, descX, descY, descWidth, descHeight);
                        drawScrollingText(g, Skill.descriptions[skill.id - 1], descX, descY, descWidth, descHeight);
                    }
                    if (mode == 7) {
                        // The menu width is measured from the first line only, plus 20 px padding.
                        short npcMenuWidth = (short) (GameCanvas.font.stringWidth(lines2[0]) + 20);
                        short npcMenuHeight = (short) (GameCanvas.fontHeight * lines2.length + 10);
                        short npcMenuX = (short) (startX + panelWidth - npcMenuWidth - 5);
                        short npcMenuY = (short) (panelY + 40 + 17);
                        drawFramedBox(g, Assets.frame, npcMenuX, npcMenuY, npcMenuWidth, npcMenuHeight);
                        byte menuLineCount = (byte) lines2.length;
                        for (byte i = 0; i < menuLineCount; i++) {
                            if (i == npcIndex) {
                                Painter.drawString(g, lines2[i], npcMenuX + 10, npcMenuY + 5 + i * GameCanvas.fontHeight, 16711680, 0, 0, GameCanvas.font);
                            } else {
                                Painter.drawString(g, lines2[i], npcMenuX + 10, npcMenuY + 5 + i * GameCanvas.fontHeight, 16777215, 0, 0, GameCanvas.font);
                            }
                        }
                    }
                }
                break;
            case 2:
                short equipItemX = (short) (startX + panelWidth - Assets.listButton.getWidth());
                short equipItemY = (short) (panelY + 52);
                for (byte i = 0; i < 3; i++) {
                    int equipSelected;
                    if (mode >= 5) {
                        equipSelected = (i == equipCursor) ? 0 : 1;
                    } else {
                        equipSelected = 1;
                    }
                    // listButton holds two stacked frames of half its height. Frame 0 is the
                    // selected look and frame 1 the normal one. The row pitch is half the height
                    // plus 10.
                    Painter.drawFrame(g, Assets.listButton, equipItemX, equipItemY + i * ((Assets.listButton.getHeight() >> 1) + 10), Assets.listButton.getWidth(), Assets.listButton.getHeight() >> 1, equipSelected);
                    int equipItemIndex = equipScroll + i;
                    // An empty bag, or a row past the end of the bag, shows Texts.itemTexts[0]
                    // instead of an item.
                    if (bagItems != null && bagItems.size() > 0) {
                        if (equipItemIndex >= bagItems.size()) {
                            Painter.drawString(g, Texts.itemTexts[0], equipItemX + 14, equipItemY + i * ((Assets.listButton.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
                        } else {
                            Item bagItem = (Item) bagItems.elementAt(equipItemIndex);
                            String itemName = ItemTable.get(bagItem.id).name;
                            // Items that are not usable are drawn in a different color from usable
                            // ones.
                            if (!Item.isUsable(bagItem.id)) {
                                Painter.drawString(g, itemName, equipItemX + 14, equipItemY + i * ((Assets.listButton.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 10197658, 0, 0, GameCanvas.font);
                            } else {
                                Painter.drawString(g, itemName, equipItemX + 14, equipItemY + i * ((Assets.listButton.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
                            }
                            // The count is right-aligned 2 px inside the button's right edge.
                            Painter.drawString(g, "x" + bagItem.count, equipItemX + Assets.listButton.getWidth() - 2 - GameCanvas.font.stringWidth("x" + bagItem.count), equipItemY + i * ((Assets.listButton.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 16777215, 0, 0, GameCanvas.font);
                        }
                    } else {
                        Painter.drawString(g, Texts.itemTexts[0], equipItemX + 14, equipItemY + i * ((Assets.listButton.getHeight() >> 1) + 10) + ((17 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
                    }
                }
                if (bagItems != null && bagItems.size() > 0) {
                    int equipSelIndex = equipScroll + equipCursor;
                    if (mode >= 5 && equipSelIndex <= bagItems.size() - 1) {
                        Item selectedItem = (Item) bagItems.elementAt(equipSelIndex);
                        String itemDesc = ItemTable.getDescription(selectedItem.id);
                        short descWidth = (short) ((panelWidth - (panelWidth - (equipItemX - startX))) - 20);
                        short descHeight = (short) (panelHeight - 41 - 40);
                        short descX = (short) (startX + 10);
                        short descY = (short) (panelY + 60);
                        drawFramedBox(g, Assets.frame, descX, descY, descWidth, descHeight);
                        drawScrollingText(g, itemDesc, descX, descY, descWidth, descHeight);
                    }
                    byte equipInfoBounce = (byte) (GameCanvas.frameCount / 3 % 2);
                    if (mode != 5) equipInfoBounce = 0;
                    Painter.drawImage(g, Assets.scrollArrow, equipItemX + ((Assets.listButton.getWidth() - Assets.scrollArrow.getWidth()) >> 1), equipItemY - Assets.scrollArrow.getHeight() - 5 + equipInfoBounce, 0);
                    Painter.drawRegion(g, Assets.scrollArrow, 0, 0, Assets.scrollArrow.getWidth(), Assets.scrollArrow.getHeight(), 3, equipItemX + ((Assets.listButton.getWidth() - Assets.scrollArrow.getWidth()) >> 1), equipItemY + (2 * ((Assets.listButton.getHeight() >> 1) + 10) + (Assets.listButton.getHeight() >> 1)) + 1 - equipInfoBounce, 0);
                    // This is drawn after the description box so the action menu stays on top. It
                    // returns at once unless mode is 6.
                    drawEquipActionMenu(g, startX, panelY, panelWidth);
                }
                break;
            case 3:
                drawTaskList(g, startX, panelY, panelWidth, panelHeight);
                break;
            case 4:
                drawAttributes(g, startX, panelY, panelWidth);
                break;
        }
    }

    /**
     * This draws the equip action popup beside the selected bag row. It does nothing outside mode
     * 6.
     */
    private void drawEquipActionMenu(Graphics g, short x, short y, short panelWidth) {
        if (mode != 6) return;
        short menuWidth = (short) (GameCanvas.font.stringWidth(equipActions[0]) + 20);
        // The box height holds two font lines plus 10 px padding.
        short menuHeight = (short) ((GameCanvas.fontHeight << 1) + 10);
        short menuX = (short) (x + panelWidth - menuWidth - 5);
        // The popup's y follows equipCursor by the same row pitch used for the bag buttons.
        short menuY = (short) (y + 40 + equipCursor * ((Assets.listButton.getHeight() >> 1) + 10) + 17);
        drawFramedBox(g, Assets.frame, menuX, menuY, menuWidth, menuHeight);
        byte actionLineCount = (byte) equipActions.length;
        for (byte i = 0; i < actionLineCount; i++) {
            if (i == actionCursor) {
                Painter.drawString(g, equipActions[i], menuX + 10, menuY + 5 + i * GameCanvas.fontHeight, 16711680, 0, 0, GameCanvas.font);
            } else {
                Painter.drawString(g, equipActions[i], menuX + 10, menuY + 5 + i * GameCanvas.fontHeight, 16777215, 0, 0, GameCanvas.font);
            }
        }
    }

    /**
     * This draws four stat rows, each stepped 8 px further left than the previous one. It also
     * draws the three equipment slots with their item names.
     */
    private static void drawAttributes(Graphics g, short x, short y, short panelWidth) {
        short attrStartX = (short) (x + 55);
        short attrStartY = (short) (y + 86);
        for (byte i = 0; i < 4; i++) {
            short attrY = (short) (attrStartY + i * 21);
            // The label and value x both move left by 8 px per row, so the stat block leans
            // diagonally.
            Painter.drawFrame(g, Assets.attributeLabels, attrStartX - (i << 3), attrY, 29, 13, i);
            short attrValueX = (short) (attrStartX + 30);
            short attrValueY = (short) (attrY + 3);
            switch (i) {
                case 0:
                    Painter.drawNumber(g, Assets.digits, hero.attack, attrValueX, attrValueY, 7, 8);
                    break;
                case 1:
                    Painter.drawNumber(g, Assets.digits, hero.defense, attrValueX - 8, attrValueY, 7, 8);
                    break;
                case 2:
                    Painter.drawNumber(g, Assets.digits, hero.agility, attrValueX - 16, attrValueY, 7, 8);
                    break;
                default:
                    // current and maximum, separated by digit frame 10
                    short magNumWidth = Painter.drawNumber(g, Assets.digits, hero.hp, attrValueX - 24, attrValueY, 7, 8);
                    Painter.drawFrame(g, Assets.digits, attrValueX - 24 + magNumWidth, attrValueY, 7, 8, 10);
                    Painter.drawNumber(g, Assets.digits, hero.maxHp, attrValueX - 24 + magNumWidth + 7, attrValueY, 7, 8);
                    break;
            }
        }
        short equipStartX = (short) (x + panelWidth - 115);
        short equipStartY = (short) (y + 38 + 15);
        for (byte i = 0; i < 3; i++) {
            Painter.drawFrame(g, Assets.equipSlotIcons, equipStartX, equipStartY + i * 31, 24, 23, i);
            g.setColor(12468966);
            g.drawLine(equipStartX + 24 + 4, equipStartY + i * 31 + 20, x + panelWidth - 5, equipStartY + i * 31 + 20);
            g.setColor(5117831);
            g.drawLine(equipStartX + 24 + 4, equipStartY + i * 31 + 21, x + panelWidth - 5, equipStartY + i * 31 + 21);
            g.setColor(0);
            g.drawLine(equipStartX + 24 + 4, equipStartY + i * 31 + 22, x + panelWidth - 5, equipStartY + i * 31 + 22);
            Painter.drawImage(g, Assets.lineEnd, x + panelWidth - 1, equipStartY + i * 31 + 23, 40);
            // A slot with no matching item table entry shows its icon and underline but no name.
            Item equippedItem = ItemTable.get(hero.equipment[i]);
            if (equippedItem != null) {
                Painter.drawString(g, equippedItem.name, equipStartX + 24 + 4, equipStartY + i * 31 + ((20 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
            }
        }
    }

    /**
     * The row equal to musicTrack is highlighted, and bonus is the index of the first visible
     * task. bagItems2 is read without a null check, so it must be set before this tab is shown.
     */
    private void drawTaskList(Graphics g, short x, short y, short panelWidth, short panelHeight) {
        short taskDescX = (short) (x + panelWidth - Assets.listButton.getWidth());
        short taskDescY = (short) (y + 52);
        // All button frames are drawn first, then all titles, so the text is never covered by a
        // later button.
        for (byte i = 0; i < visibleRows; i++) {
            int taskListSelected;
            if (mode >= 5) {
                taskListSelected = (i == musicTrack) ? 0 : 1;
            } else {
                taskListSelected = 1;
            }
            Painter.drawFrame(g, Assets.listButton, taskDescX, taskDescY + i * ((Assets.listButton.getHeight() >> 1) + 10), Assets.listButton.getWidth(), Assets.listButton.getHeight() >> 1, taskListSelected);
        }
        for (byte i = 0; i < visibleRows; i++) {
            String taskText;
            if (bagItems2.size() > 0) {
                if (bonus + i < bagItems2.size()) {
                    Task task = (Task) bagItems2.elementAt(bonus + i);
                    taskText = Task.getTitle(task.id);
                } else {
                    // This is the placeholder shown for rows past the end of the task list.
                    taskText = "无任务";
                }
            } else {
                taskText = "无任务";
            }
            // Each title is centred horizontally on its button.
            Painter.drawString(g, taskText, taskDescX + ((Assets.listButton.getWidth() - GameCanvas.font.stringWidth(taskText)) >> 1), taskDescY + i * ((Assets.listButton.getHeight() >> 1) + 10) + ((20 - GameCanvas.fontHeight) >> 1), 11722846, 77630, 0, GameCanvas.font);
        }
        int taskSelIndex = musicTrack + bonus;
        // With an empty list the bound is -1, so no description is drawn.
        if (mode >= 5 && taskSelIndex <= bagItems2.size() - 1) {
            Task task = (Task) bagItems2.elementAt(taskSelIndex);
            String taskDesc = Task.getDescription(task.id);
            short descWidth = (short) ((panelWidth - (panelWidth - (taskDescX - x))) - 20);
            short descHeight = (short) (panelHeight - 41 - 40);
            short descX = (short) (x + 10);
            short descY = (short) (y + 60);
            drawFramedBox(g, Assets.frame, descX, descY, descWidth, descHeight);
            drawScrollingText(g, taskDesc, descX, descY, descWidth, descHeight);
        }
        byte taskInfoBounce = (byte) (GameCanvas.frameCount / 3 % 2);
        if (mode != 5) taskInfoBounce = 0;
        Painter.drawImage(g, Assets.scrollArrow, taskDescX + ((Assets.listButton.getWidth() - Assets.scrollArrow.getWidth()) >> 1), taskDescY - Assets.scrollArrow.getHeight() - 5 + taskInfoBounce, 0);
        Painter.drawRegion(g, Assets.scrollArrow, 0, 0, Assets.scrollArrow.getWidth(), Assets.scrollArrow.getHeight(), 3, taskDescX + ((Assets.listButton.getWidth() - Assets.scrollArrow.getWidth()) >> 1), taskDescY + (2 * ((Assets.listButton.getHeight() >> 1) + 10) + (Assets.listButton.getHeight() >> 1)) + 1 - taskInfoBounce, 0);
    }

    /**
     * This shifts the three slots left so the newest text lands in index 2. The matching byte is
     * reset to 0, and the oldest entry is discarded.
     */
    public final void pushMessage(String text) {
        defaultNames[0] = defaultNames[1];
        defaultNames[1] = defaultNames[2];
        defaultNames[2] = text;
        defaultBytes[0] = defaultBytes[1];
        defaultBytes[1] = defaultBytes[2];
        defaultBytes[2] = 0;
    }

    public static void addFloatingText(String text) {
        // Null and empty texts are ignored and leave messageActive unchanged.
        if (text != null && !text.equals("")) {
            // Only one floating text is accepted at a time. Later calls are dropped, not queued,
            // until clearMessages resets the flag.
            if (messageActive) {
                return;
            }
            // clearMessages sets both vectors to null, so they are rebuilt here on the next use.
            if (floatingTexts == null) {
                floatingTexts = new Vector();
            }
            if (floatingPositions == null) {
                floatingPositions = new Vector();
            }
            messageActive = true;
            floatingTexts.addElement(text);
            messageX = 0;
            // This places the baseline 43 px plus one font height above the bottom. For example,
            // screenHeight 320 and fontHeight 16 give 261, and the stored y is 266.
            floatTextY = (short) (GameCanvas.screenHeight - 28 - 5 - GameCanvas.fontHeight - 10);
            int[] position = new int[2];
            if (floatingPositions.size() > 0) {
                // queue the new text behind the previous one when it would still overlap the screen edge
                int[] last = (int[]) floatingPositions.elementAt(floatingPositions.size() - 1);
                // The test uses the new text's width against the previous entry's x. With
                // screenWidth 240, a previous x of 200 and a width of 60, 260 > 240, so the new x
                // is 270.
                if (last[0] + GameCanvas.font.stringWidth(text) > GameCanvas.screenWidth) {
                    position[0] = last[0] + GameCanvas.font.stringWidth(text) + 10;
                    position[1] = floatTextY + 5;
                } else {
                    position[0] = GameCanvas.screenWidth;
                    position[1] = floatTextY + 5;
                }
            } else {
                // A new text starts at the right screen edge, off the visible area.
                position[0] = GameCanvas.screenWidth;
                position[1] = floatTextY + 5;
            }
            floatingPositions.addElement(position);
        }
    }

    /**
     * The vectors are set to null after emptying, so addFloatingText must run before anything else
     * reads them.
     */
    public static void clearMessages() {
        if (floatingTexts != null) floatingTexts.removeAllElements();
        floatingTexts = null;
        if (floatingPositions != null) floatingPositions.removeAllElements();
        floatingPositions = null;
        messageActive = false;
    }
}
