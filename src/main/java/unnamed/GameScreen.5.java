package unnamed;

import java.util.Vector;

/**
 * Menu screen driven by updateAnimation. The menu state, the active flag and the hotkey table are
 * static, so they are shared by every instance and outlive a single opening.
 */
public final class GameScreen implements Scene {
    public static byte screenId = -1;
    private byte musicTrack;
    private short barMax[];
    private short barCurrent[];
    private short cells[][];
    private short frameTimes[];
    private short currentHeights[];
    private short frameY[];
    private short curCost[];
    private int bonus;
    private byte spawnDir;
    public static Hero hero = null;
    private byte bossLevel;
    public static Vector cachedItems = new Vector();
    private Vector[] bossLists;
    private Item bossPanel;
    private static boolean scrolling = false;

    private static byte mode = 0;
    private byte visibleRows;
    private short panelX;
    private short panelY;
    private short panelWidth;
    private short cursorRow2;
    private short scrollOffset2;
    private byte tabIndex;
    private SkillDef npcData;
    private byte npcIndex;
    private String[] lines2;
    public Packet menu = null;

    private Item npcPanel;
    private String[] equipActions;
    private byte actionCursor;
    private short panelHeight;
    /**
     * Six hotkey slots. The "*" and "#" choices write slots 0 and 5, and "1", "3", "7", "9" write
     * slots 1 to 4. Each slot stores the chosen skill's level value, not its list index.
     */
    public static byte[] hotkeys = new byte[6];
    private byte equipCursor;
    private short equipScroll;
    private short itemScroll;
    private short itemCursor;
    private static boolean active = false;
    private static String[] menuLabels;
    private static String[] labels;
    private int[][] grid = new int[6][4];
    private static byte defaultState;
    private static Vector activeSlots = new Vector();
    private byte cursorRow;
    private byte cursorCol;
    private Vector bagItems;
    private Vector bagItems2;

    // States: 0 opening, 1 choosing a tab, 2/3 sliding the panels, 4 closing,
    // 5 inside a tab, 6 item action menu, 7 skill hotkey menu
    private void updateAnimation() {
        int pressed;
        // Opening: heights step up by 4 and bars by 5 on each call. Both groups must reach their
        // targets before tabs can be chosen.
        if (defaultState == 0) {
            for (byte i3 = 0; i3 < this.currentHeights.length; i3 = (byte) (i3 + 1)) {
                if (this.currentHeights[i3] < this.frameTimes[i3]) {
                    short[] sArr = this.currentHeights;
                    sArr[i3] = (short) (sArr[i3] + 4);
                    // The value is clamped so it lands exactly on the target; 90 towards 100 goes
                    // 94, 98, 102, then 100.
                    sArr[i3] = this.currentHeights[i3] >= this.frameTimes[i3] ?
                               this.frameTimes[i3] : this.currentHeights[i3];
                }
            }
            for (byte i4 = 0; i4 < this.barCurrent.length; i4 = (byte) (i4 + 1)) {
                if (this.barCurrent[i4] < this.barMax[i4]) {
                    short[] sArr2 = this.barCurrent;
                    sArr2[i4] = (short) (sArr2[i4] + 5);
                    sArr2[i4] = this.barCurrent[i4] >= this.barMax[i4] ? this.barMax[i4] : this.barCurrent[i4];
                }
            }
            if (hasEnough(this.currentHeights, this.frameTimes) && hasEnough(this.barCurrent, this.barMax)) {
                defaultState = (byte) 1;
                return;
            }
            return;
        }
        if (defaultState == 1) {
            // keys 32768 and 1024 do nothing while choosing a tab
            if (!GameCanvas.isKeyHeld(32768, false)) {
                if (GameCanvas.isKeyHeld(65536, false)) {
                    defaultState = (byte) 4;
                    return;
                }
                if (!GameCanvas.isKeyHeld(1024, false)) {
                    if (GameCanvas.isKeyHeld(18432, false)) {
                        // cursorRow is the tab index. Rows 0 and 1 always open; rows 2 and 3 open
                        // only when their list has entries.
                        switch (this.cursorRow) {
                            case 0:
                                this.spawnDir = (byte) 0;
                                defaultState = (byte) 5;
                                return;
                            case 1:
                                // The skill list always reopens at the top.
                                this.itemScroll = (short) 0;
                                this.itemCursor = (short) 0;
                                scrolling = true;
                                resetScroll();
                                defaultState = (byte) 5;
                                return;
                            case 2:
                                if (this.bagItems != null && this.bagItems.size() > 0) {
                                    this.equipCursor = (byte) 0;
                                    this.equipScroll = (short) 0;
                                    scrolling = true;
                                    resetScroll();
                                    defaultState = (byte) 5;
                                    return;
                                }
                                return;
                            case 3:
                                // Unlike the other lists, this tab keeps musicTrack and bonus, so
                                // it reopens where it was left.
                                if (this.bagItems2 != null && this.bagItems2.size() > 0) {
                                    defaultState = (byte) 5;
                                    scrolling = true;
                                    resetScroll();
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    if (GameCanvas.isKeyHeld(4096, false)) {
                        // Moving down from the second-to-last row starts the state 3 slide before
                        // the row changes. The row is clamped to frameTimes.length - 1.
                        if (this.cursorRow == this.frameTimes.length - 2) {
                            defaultState = (byte) 3;
                        }
                        this.cursorRow = (byte) (this.cursorRow + 1);
                        this.cursorRow = this.cursorRow >= this.frameTimes.length - 1 ?
                                         (byte) (this.frameTimes.length - 1) : this.cursorRow;
                        advanceSubStage();
                        return;
                    }
                    if (GameCanvas.isKeyHeld(8192, false)) {
                        // Moving up from row 1 starts the state 2 slide, unless the last curCost
                        // already equals its frameY target.
                        if (this.cursorRow == 1 && this.curCost[this.curCost.length - 1] != this.frameY[this.frameY.length - 1]) {
                            defaultState = (byte) 2;
                            this.cursorCol = (byte) 0;
                        }
                        this.cursorRow = (byte) (this.cursorRow - 1);
                        this.cursorRow = this.cursorRow <= 0 ? (byte) 0 : this.cursorRow;
                        advanceSubStage();
                        return;
                    }
                }
            }
        } else if (defaultState == 2) {
            if (this.cursorCol < 16) {
                // The offset grows by 3 up to 16 (0, 3, ..., 15, 16), and every bar is redrawn at
                // barMax plus that offset.
                this.cursorCol = (byte) (this.cursorCol + 3);
                this.cursorCol = this.cursorCol >= 16 ? (byte) 16 : this.cursorCol;
                for (byte i5 = 0; i5 < this.barMax.length; i5 = (byte) (i5 + 1)) {
                    this.barCurrent[i5] = (short) (this.barMax[i5] + this.cursorCol);
                }
            }
            // curCost creeps by 3 towards frameY, and heights are rebuilt from frameTimes plus
            // curCost. frameTimes stays the base and is never changed here.
            for (byte i6 = 0; i6 < this.curCost.length; i6 = (byte) (i6 + 1)) {
                if (this.curCost[i6] < this.frameY[i6]) {
                    short[] sArr3 = this.curCost;
                    sArr3[i6] = (short) (sArr3[i6] + 3);
                    sArr3[i6] = this.curCost[i6] >= this.frameY[i6] ? this.frameY[i6] : this.curCost[i6];
                }
            }
            for (byte i7 = 0; i7 < this.currentHeights.length; i7 = (byte) (i7 + 1)) {
                this.currentHeights[i7] = (short) (this.frameTimes[i7] + this.curCost[i7]);
            }
            if (isCostMet(true)) {
                defaultState = (byte) 1;
            }
        } else if (defaultState == 3) {
            // This mirrors state 2: the offset falls by 3 to 0 and curCost falls by 3 to 0, so
            // heights return to frameTimes.
            if (this.cursorCol > 0) {
                this.cursorCol = (byte) (this.cursorCol - 3);
                this.cursorCol = this.cursorCol < 0 ? (byte) 0 : this.cursorCol;
                for (byte i8 = 0; i8 < this.barMax.length; i8 = (byte) (i8 + 1)) {
                    this.barCurrent[i8] = (short) (this.barMax[i8] + this.cursorCol);
                }
            }
            for (byte i9 = 0; i9 < this.curCost.length; i9 = (byte) (i9 + 1)) {
                if (this.curCost[i9] > 0) {
                    short[] sArr4 = this.curCost;
                    sArr4[i9] = (short) (sArr4[i9] - 3);
                    sArr4[i9] = this.curCost[i9] < 0 ? (short) 0 : this.curCost[i9];
                }
            }
            for (byte i10 = 0; i10 < this.currentHeights.length; i10 = (byte) (i10 + 1)) {
                this.currentHeights[i10] = (short) (this.frameTimes[i10] + this.curCost[i10]);
            }
            if (isCostMet(false)) {
                defaultState = (byte) 1;
            }
        } else if (defaultState == 4) {
            boolean heightsDone = true;
            boolean barsDone = true;
            for (byte i11 = 0; i11 < this.currentHeights.length; i11 = (byte) (i11 + 1)) {
                // Closing shrinks everything by 6 per call to floors of 90 for heights and 200 for
                // bars. A bar at 212 goes 206, then 200.
                this.currentHeights[i11] = (short) (this.currentHeights[i11] - 6);
                this.currentHeights[i11] = this.currentHeights[i11] < 90 ?
                                           (short) 90 : this.currentHeights[i11];
                if (this.currentHeights[i11] > 90) {
                    heightsDone = false;
                }
            }
            for (byte i12 = 0; i12 < this.barCurrent.length; i12 = (byte) (i12 + 1)) {
                this.barCurrent[i12] = (short) (this.barCurrent[i12] - 6);
                this.barCurrent[i12] = this.barCurrent[i12] <= 200 ?
                                       (short) 200 : this.barCurrent[i12];
                if (this.barCurrent[i12] > 200) {
                    barsDone = false;
                }
            }
            if (heightsDone && barsDone) {
                // The panel arrays are released here, so states 0 to 3 need them rebuilt before
                // the menu runs again.
                this.cells = null;
                this.frameTimes = null;
                this.currentHeights = null;
                this.curCost = null;
                this.frameY = null;
                this.barMax = null;
                this.barCurrent = null;
                this.bagItems = null;
                popState();
                return;
            }
        } else if (defaultState == 5) {
            switch (this.cursorRow) {
                case 0:
                    if (GameCanvas.isKeyHeld(66560, false)) {
                        defaultState = (byte) 1;
                        return;
                    } else if (GameCanvas.isKeyHeld(4096, false)) {
                        // spawnDir is the option cursor on tab 0, clamped to 0..3.
                        this.spawnDir = (byte) (this.spawnDir + 1);
                        this.spawnDir = this.spawnDir > 3 ? (byte) 3 : this.spawnDir;
                        return;
                    } else if (GameCanvas.isKeyHeld(8192, false)) {
                        this.spawnDir = (byte) (this.spawnDir - 1);
                        this.spawnDir = this.spawnDir < 0 ? (byte) 0 : this.spawnDir;
                        return;
                    } else if (GameCanvas.isKeyHeld(49152, false)) {
                        // Option 0 closes the menu, 1 opens settings, 2 shows help text and 3 asks
                        // for confirmation.
                        switch (this.spawnDir) {
                            case 0:
                                defaultState = (byte) 4;
                                return;
                            case 1:
                                MainMenuScreen.openSettings();
                                return;
                            case 2:
                                MainMenuScreen.showPagedText(TextStrings.helpText, (byte) 12);
                                return;
                            case 3:
                                showNotice("是否返回主菜单?", (byte) 0);
                                return;
                            default:
                                return;
                        }
                    } else {
                        return;
                    }
                case 1:
                    if (GameCanvas.isKeyHeld(65536, false)) {
                        defaultState = (byte) 1;
                        return;
                    } else if (GameCanvas.isKeyHeld(1024, false)) {
                        // itemScroll + itemCursor is the skill's index. Moving up from index 0
                        // leaves the list for the tab row. The cursor moves first, and the list
                        // scrolls only when the cursor is already on the top row.
                        if (this.itemScroll + this.itemCursor <= 0) {
                            defaultState = (byte) 1;
                            return;
                        } else {
                            resetScroll();
                            if (this.itemCursor == 0) {
                                this.itemScroll = (short) (this.itemScroll - 1);
                                this.itemScroll = this.itemScroll < 0 ? 0 : this.itemScroll;
                            }
                            this.itemCursor = (short) (this.itemCursor - 1);
                            this.itemCursor = this.itemCursor < 0 ? (short) 0 : this.itemCursor;
                            return;
                        }
                    } else if (GameCanvas.isKeyHeld(2048, false)) {
                        if (hero.skills != null) {
                            // The list scrolls only from the bottom visible row, and never past
                            // size - 3. With 5 skills, scroll stops at 2, so the last index is 2 +
                            // 2 = 4.
                            if (this.itemCursor == this.visibleRows - 1 &&
                                hero.skills.size() > 3) {
                                this.itemScroll = (short) (this.itemScroll + 1);
                                this.itemScroll = this.itemScroll > hero.skills.size() - 3 ?
                                                  (short) (hero.skills.size() - 3) : this.itemScroll;
                            }
                            this.itemCursor = (short) (this.itemCursor + 1);
                            this.itemCursor = this.itemCursor > this.visibleRows - 1 ?
                                              (short) (this.visibleRows - 1) : this.itemCursor;
                            // resetScroll runs only while the selection is above the last entry.
                            if (this.itemScroll + this.itemCursor < hero.skills.size() -
                                1) {
                                resetScroll();
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (GameCanvas.isKeyHeld(49152, false)) {
                        // The range check keeps an empty or shorter skill list from being indexed.
                        pressed = this.itemScroll + this.itemCursor;
                        if (pressed < 0 || pressed >= hero.skills.size()) {
                            return;
                        }
                        this.npcData = (SkillDef) hero.skills.elementAt(pressed);
                        // Skills with level 2 or less get the "*"/"#" slots; all others get the
                        // four numbered slots. The labels must match the strings compared in state
                        // 7.
                        if (this.npcData.level <= 2) {
                            this.lines2 = new String[3];
                            this.lines2[0] = "快捷键*";
                            this.lines2[1] = "快捷键#";
                            this.lines2[2] = "取消";
                        } else {
                            this.lines2 = new String[5];
                            this.lines2[0] = "快捷键1";
                            this.lines2[1] = "快捷键3";
                            this.lines2[2] = "快捷键7";
                            this.lines2[3] = "快捷键9";
                            this.lines2[4] = "取消";
                        }
                        defaultState = (byte) 7;
                        this.npcIndex = (byte) 0;
                        return;
                    } else {
                        return;
                    }
                case 2:
                    if (GameCanvas.isKeyHeld(65536, false)) {
                        defaultState = (byte) 1;
                        return;
                    } else if (GameCanvas.isKeyHeld(49152, false)) {
                        // The bag always shows three rows, so equipCursor is limited to 0..2.
                        pressed = this.equipCursor + this.equipScroll;
                        if (pressed < 0 || pressed >= this.bagItems.size()) {
                            return;
                        }
                        this.npcPanel = (Item) this.bagItems.elementAt(pressed);
                        // An item that fails the allow check opens no action menu.
                        if (!Item.isAllowed(this.npcPanel.id)) {
                            this.npcPanel = null;
                            return;
                        }
                        this.equipActions = new String[2];
                        int groupId = Item.groupOf(this.npcPanel.id);
                        int totalCategories = ItemDatabase.categories.length;
                        // The item's category decides whether the action reads "装备" or "使用". State
                        // 6 branches on these exact strings.
                        if (((groupId >= 0 &&
                            groupId < totalCategories) ?
                            ItemDatabase.categories[groupId] : null).equipOnly) {
                            this.equipActions[0] = "装备";
                            this.equipActions[1] = "取消";
                        } else {
                            this.equipActions[0] = "使用";
                            this.equipActions[1] = "取消";
                        }
                        defaultState = (byte) 6;
                        this.actionCursor = (byte) 0;
                        return;
                    } else if (GameCanvas.isKeyHeld(1024, false)) {
                        if (this.equipCursor + this.equipScroll <= 0) {
                            defaultState = (byte) 1;
                            return;
                        } else {
                            resetScroll();
                            if (this.equipCursor == 0) {
                                this.equipScroll = (short) (this.equipScroll - 1);
                                this.equipScroll = this.equipScroll < 0 ? 0 : this.equipScroll;
                            }
                            this.equipCursor = (byte) (this.equipCursor - 1);
                            this.equipCursor = this.equipCursor < 0 ? (byte) 0 : this.equipCursor;
                            return;
                        }
                    } else if (GameCanvas.isKeyHeld(2048, false) &&
                               this.bagItems != null) {
                        // This follows the same three-row rule as the skill list. With 6 items,
                        // equipScroll stops at 3.
                        if (this.equipCursor == 2 && this.bagItems.size() > 3) {
                            this.equipScroll = (short) (this.equipScroll + 1);
                            this.equipScroll = this.equipScroll >
                                               this.bagItems.size() - 3 ?
                                               (short) (this.bagItems.size() - 3) : this.equipScroll;
                        }
                        this.equipCursor = (byte) (this.equipCursor + 1);
                        this.equipCursor = this.equipCursor > 2 ? (byte) 2 : this.equipCursor;
                        if (this.equipScroll + this.equipCursor < this.bagItems.size() -
                            1) {
                            resetScroll();
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 3:
                    int listSize = this.bagItems2.size();
                    if (GameCanvas.isKeyHeld(1024, false)) {
                        // In this tab musicTrack acts as the cursor and bonus as the scroll. Their
                        // sum is the selected index, and 0 returns to the tab row.
                        if (this.musicTrack + this.bonus <= 0) {
                            defaultState = (byte) 1;
                            return;
                        } else {
                            resetScroll();
                            if (this.musicTrack == 0) {
                                this.bonus = this.bonus - 1;
                                this.bonus = this.bonus < 0 ? 0 : this.bonus;
                            }
                            this.musicTrack = (byte) (this.musicTrack - 1);
                            this.musicTrack = this.musicTrack < 0 ? (byte) 0 : this.musicTrack;
                            return;
                        }
                    } else if (GameCanvas.isKeyHeld(2048, false)) {
                        // Scroll is capped at listSize - visibleRows, while the cursor is capped
                        // at 2.
                        if (this.musicTrack == this.visibleRows - 1 && listSize > 3) {
                            this.bonus = this.bonus + 1;
                            this.bonus = this.bonus > listSize - this.visibleRows ?
                                         listSize - this.visibleRows : this.bonus;
                        }
                        this.musicTrack = (byte) (this.musicTrack + 1);
                        this.musicTrack = this.musicTrack > 2 ? (byte) 2 : this.musicTrack;
                        if (this.bonus + this.musicTrack < listSize - 1) {
                            resetScroll();
                            return;
                        }
                        return;
                    } else if (GameCanvas.isKeyHeld(65536, false)) {
                        defaultState = (byte) 1;
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        } else if (defaultState == 6) {
            if (GameCanvas.isKeyHeld(49152, false)) {
                // The chosen action is identified by its label text, so these literals must stay
                // identical to the ones set in state 5.
                if (this.equipActions[this.actionCursor].equals("使用")) {

                    // The effect is applied before the item is consumed, so it still refers to the
                    // item while it acts.
                    Item.applyEffect(this.npcPanel, hero);
                    Item.consume(this.npcPanel, hero);

                    // The bag is re-read from the hero after every change, and scroll and cursor
                    // are pulled back inside the new size.
                    this.bagItems = hero.listItems(false);
                    clampEquipScroll(this.bagItems.size(), 3);
                    clearEquipSelection();
                    if (this.bagItems.size() <= 0) {
                        defaultState = (byte) 1;
                        return;
                    }
                } else if (this.equipActions[this.actionCursor].equals("装备")) {
                    // Item kinds 1, 2 and 3 map to equip slots 0, 1 and 2. Other kinds change no
                    // slot, but the item is still consumed.
                    switch (ItemDatabase.findItem(this.npcPanel.id).kind) {
                        case 1:
                            // A negative id means the slot is empty; otherwise the old piece goes
                            // back into the bag as a new Item.
                            if (hero.equipIds[0] >= 0) {
                                hero.addItem(new Item(hero.equipIds[0]));
                            }
                            hero.equipIds[0] = this.npcPanel.id;
                            break;
                        case 2:
                            if (hero.equipIds[1] >= 0) {
                                hero.addItem(new Item(hero.equipIds[1]));
                            }
                            hero.equipIds[1] = this.npcPanel.id;
                            break;
                        case 3:
                            if (hero.equipIds[2] >= 0) {
                                hero.addItem(new Item(hero.equipIds[2]));
                            }
                            hero.equipIds[2] = this.npcPanel.id;
                            break;
                        default:
                            break;
                    }
                    Item.consume(this.npcPanel, hero);

                    this.bagItems = hero.listItems(false);
                    clampEquipScroll(this.bagItems.size(), 3);
                    // Stats are recomputed at levelCap after the equipment changes.
                    hero.applyLevelStats(hero.levelCap);
                    clearEquipSelection();
                    // clearEquipSelection has just set state 5; an empty bag overrides that and
                    // returns to the tab row.
                    if (this.bagItems.size() <= 0) {
                        defaultState = (byte) 1;
                        return;
                    }
                } else if (this.equipActions[this.actionCursor].equals("取消")) {
                    clearEquipSelection();
                }
                return;
            } else if (GameCanvas.isKeyHeld(65536, false)) {
                clearEquipSelection();
                return;
            } else if (GameCanvas.isKeyHeld(1024, false)) {
                this.actionCursor = (byte) (this.actionCursor - 1);
                this.actionCursor = this.actionCursor < 0 ? (byte) 0 : this.actionCursor;
                return;
            } else if (GameCanvas.isKeyHeld(2048, false)) {
                this.actionCursor = (byte) (this.actionCursor + 1);
                this.actionCursor = this.actionCursor > this.equipActions.length - 1 ?
                                    (byte) (this.equipActions.length - 1) : this.actionCursor;
                return;
            } else {
                return;
            }
        } else {
            if (defaultState == 7) {
                if (GameCanvas.isKeyHeld(1024, false)) {
                    this.npcIndex = (byte) (this.npcIndex - 1);
                    this.npcIndex = this.npcIndex < 0 ? (byte) 0 : this.npcIndex;
                } else if (GameCanvas.isKeyHeld(2048, false)) {
                    this.npcIndex = (byte) (this.npcIndex + 1);
                    this.npcIndex = this.npcIndex > this.lines2.length - 1 ?
                                    (byte) (this.lines2.length - 1) : this.npcIndex;
                } else if (GameCanvas.isKeyHeld(65536, false)) {
                    clearShortcutSelection();
                } else if (GameCanvas.isKeyHeld(49152, false)) {
                    // Only the selected label's text decides which hotkey slot is written; "取消"
                    // leaves all slots unchanged.
                    if (this.lines2[this.npcIndex].equals("快捷键*")) {
                        hotkeys[0] = this.npcData.level;
                        clearShortcutSelection();
                    } else if (this.lines2[this.npcIndex].equals("快捷键#")) {
                        hotkeys[5] = this.npcData.level;
                        clearShortcutSelection();
                    } else if (this.lines2[this.npcIndex].equals("快捷键1")) {
                        hotkeys[1] = this.npcData.level;
                        clearShortcutSelection();
                    } else if (this.lines2[this.npcIndex].equals("快捷键3")) {
                        hotkeys[2] = this.npcData.level;
                        clearShortcutSelection();
                    } else if (this.lines2[this.npcIndex].equals("快捷键7")) {
                        hotkeys[3] = this.npcData.level;
                        clearShortcutSelection();
                    } else if (this.lines2[this.npcIndex].equals("快捷键9")) {
                        hotkeys[4] = this.npcData.level;
                        clearShortcutSelection();
                    } else if (this.lines2[this.npcIndex].equals("取消")) {
                        clearShortcutSelection();
                    }
                }
            }

        }
    }

    /**
     * Closes the hotkey menu and returns to the tab contents.
     */
    private void clearShortcutSelection() {
        defaultState = (byte) 5;
        this.lines2 = null;
        this.npcData = null;
    }

    /**
     * Closes the item action menu and returns to the bag list.
     */
    private void clearEquipSelection() {
        defaultState = (byte) 5;
        this.npcPanel = null;
        this.equipActions = null;
    }

    // The list always shows three rows; the second argument is not used
    private void clampEquipScroll(int size, int visible) {
        // With 3 items or fewer nothing scrolls. For an empty list the cursor becomes -1; both
        // callers leave the tab when the bag is empty.
        if (size <= 3) {
            this.equipScroll = (short) 0;
            this.equipCursor = (byte) (this.equipCursor >= size ? size - 1 : this.equipCursor);
        } else {
            // With 5 items and scroll 3, scroll becomes 2, the last start that still fills three
            // rows.
            this.equipScroll = this.equipScroll >= size - 3 ? (short) (size - 3) : this.equipScroll;
        }
    }

    private void initItemLists(byte type) {
        int i;
        int j;
        int count;
        // The current screenId is pushed before it is replaced with 34 at the end.
        pushState(screenId);
        UiImages.haArrow = ImageLoader.loadImageIfAbsent(UiImages.haArrow, "/must/option/haarrow.png");
        this.panelWidth = (short) 180;
        // The height is two bars, three list rows and three text lines, plus fixed padding between
        // them.
        this.panelHeight =
                (short) ((UiImages.titleBar.getHeight() + 7 + 12 + UiImages.subtitleBar.getHeight() +
                          7 + UiImages.rowImage.getHeight() * 3 + 15 +
                          GameCanvas.fontHeight * 3) + 4);
        // The subtraction binds tighter than the shift, so this centres the panel. A 240-wide
        // screen gives (240 - 180) / 2 = 30.
        this.panelX = (short) (GameCanvas.screenWidth - this.panelWidth >> 1);
        this.panelY = (short) (GameCanvas.screenHeight - this.panelHeight >> 1);
        this.tabIndex = (byte) 0;
        this.cursorRow2 = (short) 0;
        this.scrollOffset2 = (short) 0;
        this.bossLevel = (byte) 0;
        this.bossPanel = null;
        this.bossLists = new Vector[2];
        this.bossLists[0] = new Vector();
        this.bossLists[1] = new Vector();
        int total = ItemDatabase.categories.length;
        // Type 0 collects consumables from categories 0 to 4, excluding ids 401, 403 and 404. Type
        // 1 uses category 6 and type 2 uses category 5, both excluding 401. Any other type leaves
        // the list empty, and a missing category index adds nothing.
        if (type == (byte) 0) {
            for (i = 0; i < total; i++) {
                if (i < 5) {
                    count = ItemDatabase.categories[i].items.length;
                    for (j = 0; j < count; j++) {
                        if (ItemDatabase.categories[i].items[j].consumable &&
                            ItemDatabase.categories[i].items[j].id != 401 &&
                            ItemDatabase.categories[i].items[j].id != 403 &&
                            ItemDatabase.categories[i].items[j].id != 404) {
                            this.bossLists[0].addElement(ItemDatabase.categories[i].items[j]);
                        }
                    }
                }
            }
        } else if (type == (byte) 1) {
            for (i = 0; i < total; i++) {
                if (i == 6) {
                    count = ItemDatabase.categories[i].items.length;
                    for (j = 0; j < count; j++) {
                        if (ItemDatabase.categories[i].items[j].consumable &&
                            ItemDatabase.categories[i].items[j].id != 401) {
                            this.bossLists[0].addElement(ItemDatabase.categories[i].items[j]);
                        }
                    }
                }
            }
        } else if (type == (byte) 2) {
            for (i = 0; i < total; i++) {
                if (i == 5) {
                    count = ItemDatabase.categories[i].items.length;
                    for (j = 0; j < count; j++) {
                        if (ItemDatabase.categories[i].items[j].consumable &&
                            ItemDatabase.categories[i].items[j].id != 401) {
                            this.bossLists[0].addElement(ItemDatabase.categories[i].items[j]);
                        }
                    }
                }
            }
        }
        // A null result from the hero becomes an empty Vector, so the list is never null.
        this.bossLists[1] = hero.listItems(true);
        if (this.bossLists[1] == null) {
            this.bossLists[1] = new Vector();
        }
        scrolling = true;
        resetScroll();
        // The screen id is set only after both lists are built.
        screenId = (byte) 34;
    }
}
