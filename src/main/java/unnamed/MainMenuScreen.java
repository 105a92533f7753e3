/*
 * Runs the title menu and every sub-screen reached from it, choosing what to do from
 * GameScreen.screenId: 10 is the menu itself, 11 settings, 12 and 13 paged text, 14 slot
 * selection, 15 to 17 key prompts, 16 exit confirmation and 18 the scrolling story. init must run
 * before advance or paint, because it fills the menu items, the slot arrays and the shared
 * GameImages fields that both of them read, and release empties them again. advance reads one
 * frame of key presses and paint draws the same screenId. Sub-screens are entered with
 * GameScreen.pushState and left with popState, which restores the menu id. The public static
 * helpers keep their panel and page state in static fields, so they work without an instance of
 * this scene.
 */
package unnamed;

import ahu.xj.midlet.GameMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One instance holds the menu and save-slot state for a single init-to-release cycle; the static
 * members outlive it.
 */
public final class MainMenuScreen implements Scene {
    /**
     * Indexes menuItems and is also passed as the frame number into the menuWords strip in paint,
     * so the order of menuItems must match the frames of that image.
     */
    private byte selectedIndex;
    /**
     * advance picks each action by exact string equality against these entries, so renaming an
     * entry here without changing the matching comparison silently disables that item.
     */
    private String[] menuItems;

    /**
     * Static so that adjustVolume, which can also be reached outside this scene, knows which music
     * to restart. It is true from init until release.
     */
    private static boolean menuActive;

    /**
     * Set only by showNoSaveNotice; advance clears it on a key in mask 114688, and paint shows it
     * only on screen 10.
     */
    private boolean noticeVisible;
    private String noticeText;

    /**
     * Kept between 0 and 1 by clamping in advance, and reset to 0 each time the slot screen opens.
     */
    private byte selectedSlot;

    /**
     * Filled just before switching to screen 16 and set to null when that screen is cancelled;
     * drawConfirmExit reads its length, so it must be set whenever screen 16 is painted.
     */
    private String[] confirmLines;

    /**
     * A non-zero entry means that slot holds a save; advance re-reads it after a delete so the
     * panel updates at once.
     */
    private int[] slotSaved;
    private int[] slotLevel;
    /**
     * Indexed [slot][field] with four fields per slot, filled in init.
     */
    private int[][] slotSaveTime;

    /**
     * The first music option text, wrapped by openSettings to fit the settings panel.
     */
    private static String[] settingsLines;

    /**
     * pages[page][line]; every page has the same number of lines, and the last page is padded with
     * empty strings.
     */
    private static String[][] pages;
    private static short pageIndex;
    /**
     * Shared by the settings, paged-text and slot panels; each entry point sets both sizes before
     * changing screenId, because the draw methods centre the panel from them.
     */
    private static short panelWidth;
    private static short panelHeight;

    /**
     * storyY is the top of the first story line; advance moves it up 2 pixels per frame on screen
     * 18.
     */
    private String[] storyLines;
    private short storyY;

    /**
     * Sets the scene up: it loads the images, reads both save slots, starts the menu music and
     * ends on screen 10. The advanceLoading steps must keep their order,
     * because only the last call passes true.
     */
    @Override
    public void init() {
        menuActive = true;
        selectedIndex = 0;
        menuItems = new String[] {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};

        GameScreen.loadResources();
        TextStrings.loadUrlText();
        // The advanceLoading steps add up to 12 units: 1 + 1 + 4 + 4 + 1 + 1.
        GameScreen.advanceLoading(1, false);
        GameImages.slotSelectImage = GameUtil.loadImageIfAbsent(GameImages.slotSelectImage, "/mainmenu/selrms.png");
        GameImages.menuBackground = GameUtil.loadImageIfAbsent(GameImages.menuBackground, "/mainmenu/bg.png");
        GameImages.haButton = GameUtil.loadImageIfAbsent(GameImages.haButton, "/must/option/habuttom.png");
        GameImages.haArrow = GameUtil.loadImageIfAbsent(GameImages.haArrow, "/must/option/haarrow.png");
        GameImages.haWord = GameUtil.loadImageIfAbsent(GameImages.haWord, "/must/option/haword.png");
        GameImages.haOk = GameUtil.loadImageIfAbsent(GameImages.haOk, "/must/option/haok.png");
        GameImages.haBack = GameUtil.loadImageIfAbsent(GameImages.haBack, "/must/option/haback.png");
        GameImages.talkTopCorner = GameUtil.loadImageIfAbsent(GameImages.talkTopCorner, "/must/tupcorner.png");
        GameImages.talkTopBorder = GameUtil.loadImageIfAbsent(GameImages.talkTopBorder, "/must/tupborder.png");
        GameImages.talkBase = GameUtil.loadImageIfAbsent(GameImages.talkBase, "/must/tbase.png");
        GameImages.shopButtonCorner = GameUtil.loadImageIfAbsent(GameImages.shopButtonCorner, "/must/shopbuttomcorner.png");
        GameImages.whiteNumbers = GameUtil.loadImageIfAbsent(GameImages.whiteNumbers, "/must/whitenumber.png");
        GameImages.onButton = GameUtil.loadImageIfAbsent(GameImages.onButton, "/must/option/onm.png");
        GameImages.offButton = GameUtil.loadImageIfAbsent(GameImages.offButton, "/must/option/offm.png");
        GameImages.cgImage = GameUtil.loadImageIfAbsent(GameImages.cgImage, "/mainmenu/cg.png");
        GameImages.arrowImage = GameUtil.loadImageIfAbsent(GameImages.arrowImage, "/must/option/arrow.png");
        GameImages.menuWords = GameUtil.loadImageIfAbsent(GameImages.menuWords, "/mainmenu/menuword.png");
        // Unlike the images, the flame animation is built anew on every init, and release hands it
        // to Animation.release.
        GameImages.flameAnim = new Animation("/mainmenu/huoyan.ani");
        GameScreen.advanceLoading(1, false);

        slotSaved = new int[2];
        slotSaved[0] = 0;
        slotSaved[1] = 0;
        slotLevel = new int[2];
        slotLevel[0] = 0;
        slotLevel[1] = 0;
        // Two slots by four time fields; new int arrays start at zero, so an unread slot shows as
        // empty.
        slotSaveTime = new int[2][4];

        GameScreen.advanceLoading(4, false);
        // readSlotInfo must return at least six ints. Index 0 is the saved flag, 1 is the level
        // and 2 to 5 are the save time copied below.
        int[] slot0Info = SaveStore.readSlotInfo((byte) 0);

        GameScreen.advanceLoading(4, false);
        int[] slot1Info = SaveStore.readSlotInfo((byte) 1);

        // Both slots are read before either is copied, so the loading steps fall between the two
        // reads.
        slotSaved[0] = slot0Info[0];
        slotSaved[1] = slot1Info[0];
        slotLevel[0] = slot0Info[1];
        slotLevel[1] = slot1Info[1];

        // Per slot, the save time is kept in the order month, day, hour, minute, which is the
        // order paint reads it back.
        slotSaveTime[0][0] = slot0Info[2];
        slotSaveTime[0][1] = slot0Info[3];
        slotSaveTime[0][2] = slot0Info[4];
        slotSaveTime[0][3] = slot0Info[5];

        slotSaveTime[1][0] = slot1Info[2];
        slotSaveTime[1][1] = slot1Info[3];
        slotSaveTime[1][2] = slot1Info[4];
        slotSaveTime[1][3] = slot1Info[5];

        GameScreen.advanceLoading(1, false);
        // Track 0 is the menu music; the same call restarts it in onResume, after closing screens
        // 15 and 16, and from adjustVolume while the menu is active.
        MusicPlayer.play((byte) 0, true);
        GameScreen.advanceLoading(1, true);
        // Screen 10 is the main menu, handled by the default branch of advance and drawn with the
        // menu words and arrows in paint.
        GameScreen.screenId = 10;
    }

    /**
     * Music stops on every pause; onResume decides whether to start it again.
     */
    @Override public void onPause() {
        MusicPlayer.stop();
    }

    @Override public void onResume() {
        // Music resumes after a pause, except on screens 15, 16 and 17. The exit confirmation
        // (16) stops the music on purpose.
        if (GameScreen.screenId != 15 && GameScreen.screenId != 16 && GameScreen.screenId != 17) {
            MusicPlayer.play((byte) 0, true);
        }
    }

    /**
     * Touch input is ignored; this scene responds to keys only.
     */
    @Override public void pressAt(int x, int y) {
    }
    @Override public void releaseAt(int x, int y) {
    }

    /**
     * Key state is cleared before the notice is raised; a later key in mask 114688 dismisses it
     * from advance.
     */
    private void showNoSaveNotice() {
        GameCanvas.clearKeys();
        noticeVisible = true;
        noticeText = "\u6e38\u620f\u65e0\u5b58\u6863";
    }

    // Opens the "more games" link and quits; does nothing when no link is configured.
    private static void openMoreGames() {
        // With no link configured the call returns at once, so the app keeps running.
        if (TextStrings.url == null || TextStrings.url.equals("")) {
            return;
        }
        try {
            // The exit at the end runs even when platformRequest throws, because the catch only
            // prints the stack trace.
            GameCanvas.quitting = true;
            GameMidlet.instance.platformRequest(TextStrings.url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
        GameMidlet.exitApp();
    }

    /**
     * The panel is 168 by 200 and the text is wrapped to 144 pixels. The current screen is pushed
     * so that the back key in adjustVolume can return to it.
     */
    public static void openSettings() {
        panelWidth = 168;
        panelHeight = 200;
        settingsLines = GameUtil.wrapText(TextStrings.musicOptionNames[0], GameCanvas.font, panelWidth - 24, true);
        GameScreen.pushState(GameScreen.screenId);
        GameScreen.screenId = 11;
    }

    /**
     * Key 4096 lowers the volume, 8192 raises it and 65536 goes back, with the volume kept between
     * 0 and 5. Example: at volume 1, pressing 4096 gives 0, which turns music off and stops it;
     * pressing 8192 then gives 1, which turns music back on and restarts a track.
     */
    public static void adjustVolume() {
        if (GameCanvas.isKeyJustPressed(4096, false)) {
            MusicPlayer.volume--;
            MusicPlayer.volume = MusicPlayer.volume < 0 ? (byte) 0 : MusicPlayer.volume;
            MusicPlayer.applyVolume();
            // Reaching zero switches music off entirely rather than playing silently, so raising
            // the volume later has to restart playback.
            if (MusicPlayer.volume <= 0) {
                MusicPlayer.musicEnabled = false;
                MusicPlayer.stop();
                return;
            }
        } else {
            if (GameCanvas.isKeyJustPressed(8192, false)) {
                MusicPlayer.volume++;
                MusicPlayer.volume = MusicPlayer.volume > 5 ? (byte) 5 : MusicPlayer.volume;
                // A track is restarted only when music was off; a plain volume step while music
                // plays just applies the new volume.
                if (!MusicPlayer.musicEnabled && MusicPlayer.volume > 0) {
                    MusicPlayer.musicEnabled = true;
                    // menuActive is true only between init and release, so outside the menu the
                    // map music is restarted instead.
                    if (menuActive) {
                        MusicPlayer.play((byte) 0, true);
                    } else {
                        GameScreen.playMapMusic();
                    }
                }
                // The volume is applied after play, so a freshly started track gets the current
                // level.
                MusicPlayer.applyVolume();
                return;
            }
            if (GameCanvas.isKeyJustPressed(65536, false)) {
                GameScreen.popState();
            }
        }
    }

    public static void drawSettings(Graphics g) {
        // Centres the panel; the shift binds looser than the minus, so on a 240-pixel-wide screen
        // x is (240 - 168) >> 1 = 36.
        short x = (short) (GameCanvas.screenWidth - panelWidth >> 1);
        short y = (short) (GameCanvas.screenHeight - panelHeight >> 1);

        GameScreen.drawFramedPanel(g, GameImages.talkTopCorner, GameImages.shopButtonCorner, GameImages.talkTopBorder, GameImages.talkBase, x, y, panelWidth, panelHeight);
        // Frame 2 of the 31 by 17 title strip is the settings title; the paged-text screens use
        // frames 0 and 1.
        GameUtil.drawTiledImage(g, GameImages.haWord, x + (panelWidth - 31 >> 1), y + 15, 31, 17, 2);
        GameUtil.drawImage(g, GameImages.haButton, x + (panelWidth - GameImages.haButton.getWidth() >> 1), y + 15 + 17 + 5, Graphics.BOTTOM | Graphics.LEFT);

        if (MusicPlayer.musicEnabled) {
            GameUtil.drawImage(g, GameImages.onButton, x + (panelWidth >> 1), y + 15 + 17 + 5 + 17, Graphics.TOP | Graphics.HCENTER);
        } else {
            GameUtil.drawImage(g, GameImages.offButton, x + (panelWidth >> 1), y + 15 + 17 + 5 + 17, Graphics.TOP | Graphics.HCENTER);
        }

        // The five bars are 6 pixels wide at a 12-pixel pitch, 4 * 12 + 6 = 54 pixels in all,
        // which is the width centred here; by is their shared bottom edge.
        short bx = (short) (x + (panelWidth - 54 >> 1));
        short by = (short) (y + 15 + 17 + 5 + 17 + GameImages.onButton.getHeight() + 60);
        g.setColor(16742657);

        // Volume bars: filled up to the current volume, each one taller than the last.
        for (byte i = 0; i < 5; i++) {
            // Bar i is 15 + 8i pixels tall (15, 23, 31, 39, 47) and is filled only when i is below
            // the volume; at volume 3, bars 0 to 2 are filled and all five are outlined.
            if (i < MusicPlayer.volume) {
                g.fillRect(bx + i * 12, by - 15 - i * 8, 6, 15 + i * 8);
            }
            g.setColor(16742657);
            g.drawRect(bx + i * 12, by - 15 - i * 8, 6, 15 + i * 8);
        }

        g.setColor(16711680);
        // The wrapped option text starts 8 pixels below the bars, one font line per entry.
        for (byte i = 0; i < settingsLines.length; i++) {
            GameUtil.drawText(g, settingsLines[i], x + (panelWidth >> 1), by + 8 + i * GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }

        // The back icon is right-aligned 20 pixels in from the panel's right edge and centred in a
        // 16-pixel strip 20 pixels above its bottom.
        GameUtil.drawImage(g, GameImages.haBack, x + panelWidth - 20, y + panelHeight - 20 + (16 - GameImages.haBack.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Pushes the current screen, then wraps text to 133 pixels and splits it into pages for screen
     * 12 or 13.
     */
    public static void showPagedText(String text, byte newScreen) {
        GameScreen.pushState(GameScreen.screenId);
        GameScreen.screenId = newScreen;

        panelWidth = 168;
        panelHeight = 200;
        String[] lines = GameUtil.wrapText(text, GameCanvas.font, panelWidth - 35, true);

        // 200 - 50 - 20 - 20 leaves 110 pixels for text; with a 16-pixel font that gives 110 / 16
        // = 6 lines per page.
        short linesPerPage = (short) ((panelHeight - 50 - 20 - 20) / GameCanvas.fontHeight);
        String[][] paged;

        // Short text still gets one full page; otherwise the count rounds up, so 14 lines at 6 per
        // page give 14 / 6 = 2 plus 1 for the remainder, 3 pages.
        if (lines.length <= linesPerPage) {
            paged = new String[1][linesPerPage];
        } else {
            short pageCount = (short) (lines.length / linesPerPage);
            if (lines.length % linesPerPage != 0) {
                pageCount++;
            }
            paged = new String[pageCount][linesPerPage];
        }

        // Fill the pages in order, padding the last one with empty lines.
        short lineIndex = 0;
        for (int p = 0; p < paged.length; p++) {
            for (int l = 0; l < paged[p].length; l++) {
                if (lineIndex < lines.length) {
                    paged[p][l] = lines[lineIndex];
                    lineIndex++;
                } else {
                    paged[p][l] = "";
                }
            }
        }

        // Every call starts again at the first page.
        pages = paged;
        pageIndex = 0;
    }

    /**
     * Left and right wrap around: with 3 pages, left from page 0 goes to 2 and right from page 2
     * goes to 0. Back drops the pages before popping the screen.
     */
    public static void turnPage() {
        if (GameCanvas.isKeyJustPressed(4096, false)) {
            pageIndex--;
            pageIndex = (short) (pageIndex < 0 ? pages.length - 1 : pageIndex);
            return;
        }
        if (GameCanvas.isKeyJustPressed(8192, false)) {
            pageIndex++;
            pageIndex = (short) (pageIndex > pages.length - 1 ? 0 : pageIndex);
            return;
        }
        if (GameCanvas.isKeyJustPressed(65536, false)) {
            pages = null;
            GameScreen.popState();
        }
    }

    public static void drawPagedText(Graphics g) {
        short x = (short) (GameCanvas.screenWidth - panelWidth >> 1);
        short y = (short) (GameCanvas.screenHeight - panelHeight >> 1);

        GameScreen.drawFramedPanel(g, GameImages.talkTopCorner, GameImages.shopButtonCorner, GameImages.talkTopBorder, GameImages.talkBase, x, y, panelWidth, panelHeight);

        // A null page set still gets an empty frame drawn, which covers painting after turnPage
        // has cleared it.
        if (pages == null || pages[pageIndex] == null) {
            return;
        }

        g.setColor(16777215);
        for (int i = 0; i < pages[pageIndex].length; i++) {
            if (GameScreen.screenId == 13) {
                GameUtil.drawOutlinedText(g, pages[pageIndex][i], x + 10, y + 50 + i * GameCanvas.fontHeight, 16777215, 0, 0, GameCanvas.font);
            } else {
                GameUtil.drawColoredText(g, pages[pageIndex][i], x + 10, y + 50 + i * GameCanvas.fontHeight, 0, true);
            }
        }

        if (GameScreen.screenId == 12) {
            GameUtil.drawTiledImage(g, GameImages.haWord, x + (panelWidth - 31 >> 1), y + 15, 31, 17, 0);
        } else if (GameScreen.screenId == 13) {
            GameUtil.drawTiledImage(g, GameImages.haWord, x + (panelWidth - 31 >> 1), y + 15, 31, 17, 1);
        }

        GameUtil.drawImage(g, GameImages.haButton, x + (panelWidth - GameImages.haButton.getWidth() >> 1), y + 15 + 17 + 5, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.drawImage(g, GameImages.haBack, x + panelWidth - 20, y + panelHeight - 20 + (16 - GameImages.haBack.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);

        // A single page shows no counter and no arrows.
        if (pages.length <= 1) {
            return;
        }

        // Page counter "current/total" with blinking arrows on both sides.
        short cx = (short) (x + panelWidth / 2);
        short cy = (short) (y + (panelHeight - 20));

        GameUtil.drawNumber(g, GameImages.whiteNumbers, pageIndex + 1, cx - 10, cy + 4, 7, 8);
        GameUtil.drawTiledImage(g, GameImages.whiteNumbers, cx - 10 + 7, cy + 4, 7, 8, 10);
        GameUtil.drawNumber(g, GameImages.whiteNumbers, pages.length, cx - 10 + 7 + 7, cy + 4, 7, 8);

        // offset alternates between 0 and 1 every three ticks, so both arrows step outward by one
        // pixel and back.
        byte offset = (byte) (GameCanvas.tickCounter / 3 % 2);
        GameUtil.drawImage(g, GameImages.haArrow, cx - 10 - 3 - GameImages.haArrow.getWidth() - offset, cy + (16 - GameImages.haArrow.getHeight() >> 1), 0);
        GameUtil.drawImageRegion(g, GameImages.haArrow, 0, 0, GameImages.haArrow.getWidth(), GameImages.haArrow.getHeight(), Sprite.TRANS_MIRROR, cx - 10 + 7 + 7 + 7 + 4 + offset, cy + (16 - GameImages.haArrow.getHeight() >> 1), 0);
    }

    @Override
    public void advance() {
        // The default branch handles screen 10 and any id without its own case.
        switch (GameScreen.screenId) {
            case 11:
                adjustVolume();
                break;

            case 12:
            case 13:
                turnPage();
                break;

            case 14:
                // Key 1 deletes the highlighted slot only if it holds a save, then reloads its
                // saved flag from the store so the panel reflects the result.
                if (GameCanvas.isKeyJustPressed(1, false)) {
                    if (slotSaved[selectedSlot] != 0) {
                        switch (selectedSlot) {
                            case 0:
                                SaveStore.deleteSlot((byte) 0);
                                slotSaved[selectedSlot] = SaveStore.readSlotInfo((byte) 0)[0];
                                break;
                            case 1:
                                SaveStore.deleteSlot((byte) 1);
                                slotSaved[selectedSlot] = SaveStore.readSlotInfo((byte) 1)[0];
                                break;
                        }
                    }
                } else if (GameCanvas.isKeyJustPressed(0xC000, false)) {
                    switch (selectedSlot) {
                        case 0:
                            // The chosen slot index becomes SaveStore.currentSlot before the game is
                            // entered.
                            SaveStore.currentSlot = 0;
                            break;
                        case 1:
                            SaveStore.currentSlot = 1;
                            break;
                    }

                    // A saved slot goes straight to pending scene 2. An empty slot goes through
                    // the story screen first.
                    if (slotSaved[selectedSlot] != 0) {
                        GameScreen.newGame = false;
                        GameCanvas.pendingScene = 2;
                    } else {
                        // Empty slot: play the intro story before starting a new game.
                        GameScreen.newGame = true;
                        // The story is wrapped to the screen width minus two character widths, and
                        // paint draws it one character width in; it starts with its first line at
                        // the bottom edge.
                        storyLines = GameUtil.wrapText("\u7531\u4e8e\u9b54\u754c\u662f\u4e00\u5757\u8d64\u8272\u708e\u707c\u5927\u9646\uff0c\u73af\u5883\u6076\u52a3\uff0c\u5c24\u5176\u7f3a\u5c11\u6c34\u6e90\uff0c\u56e0\u6b64\u9b54\u65cf\u65f6\u65f6\u89ca\u89ce\u4eba\u754c\uff0c\u4f46\u82e6\u4e8e\u4eba\u9b54\u4e24\u754c\u4e4b\u552f\u4e00\u901a\u8def\u201c\u795e\u9b54\u4e4b\u4e95\u201d\u8bbe\u6709\u592a\u53e4\u5f3a\u529b\u7ed3\u754c\uff0c\u9b54\u754c\u591c\u53c9\u65cf\u4e00\u76f4\u65e0\u6cd5\u7a81\u7834\u3002\u51e0\u5341\u5e74\u6765\uff0c\u591c\u53c9\u65cf\u4e00\u76f4\u5bfb\u627e\u6253\u7834\u7ed3\u754c\u7684\u65b9\u5f0f\uff0c\u76f4\u5230\u6709\u4e00\u5929\u2026\u2026\u2026\u2026", GameCanvas.font, GameCanvas.screenWidth - (GameCanvas.charWidth << 1), true);
                        storyY = (short) (GameCanvas.screenHeight - GameCanvas.fontHeight);
                        GameScreen.screenId = 18;
                    }
                } else if (GameCanvas.isKeyJustPressed(65536, false)) {
                    GameScreen.popState();
                } else if (GameCanvas.isKeyJustPressed(1024, false)) {
                    // Slot selection clamps at both ends instead of wrapping as the main menu
                    // does.
                    selectedSlot--;
                    selectedSlot = selectedSlot < 0 ? (byte) 0 : selectedSlot;
                } else if (GameCanvas.isKeyJustPressed(2048, false)) {
                    selectedSlot++;
                    selectedSlot = selectedSlot > 1 ? (byte) 1 : selectedSlot;
                }
                break;

            case 15:
                // On screen 15, key 32768 goes back and restarts the menu music, and key 65536
                // calls openMoreGames.
                if (GameCanvas.isKeyJustPressed(32768, false)) {
                    GameScreen.popState();
                    MusicPlayer.play((byte) 0, true);
                } else if (GameCanvas.isKeyJustPressed(65536, false)) {
                    openMoreGames();
                }
                break;

            case 16:
                // Key 32768 confirms by stopping the canvas; key 65536 cancels, drops the text and
                // restarts the music that was stopped on entry.
                if (GameCanvas.isKeyJustPressed(32768, false)) {
                    GameCanvas.instance.stop();
                } else if (GameCanvas.isKeyJustPressed(65536, false)) {
                    confirmLines = null;
                    GameScreen.popState();
                    MusicPlayer.play((byte) 0, true);
                }
                break;

            case 17:
                // On screen 17 the keys are the reverse of screen 15: 32768 opens the link and
                // 65536 exits the app.
                if (GameCanvas.isKeyJustPressed(32768, false)) {
                    openMoreGames();
                } else if (GameCanvas.isKeyJustPressed(65536, false)) {
                    GameMidlet.exitApp();
                }
                break;

            case 18:
                storyY -= 2;
                // The story ends once the last line's top is more than one line above the bottom
                // of the black header band (5 + image height + one line), that is, hidden behind
                // it, or when key 65536 is pressed. pendingScene is set again on each later frame
                // until the scene changes.
                if (storyY < 5 + GameImages.cgImage.getHeight() + GameCanvas.fontHeight - storyLines.length * GameCanvas.fontHeight || GameCanvas.isKeyJustPressed(65536, false)) {
                    GameCanvas.pendingScene = 2;
                }
                break;

            default:
                // Main menu; an open notice swallows input until it is dismissed.
                boolean noticeConsumesInput = noticeVisible;
                if (noticeConsumesInput) {
                    if (GameCanvas.isKeyJustPressed(114688, false)) {
                        noticeVisible = false;
                        noticeText = null;
                    }
                }

                if (!noticeConsumesInput) {
                    byte itemCount = (byte) menuItems.length;

                    // 5120 is 1024 | 4096 and 10240 is 2048 | 8192, so either key of each pair
                    // moves the selection, wrapping at both ends.
                    if (GameCanvas.isKeyJustPressed(5120, false)) {
                        selectedIndex--;
                        selectedIndex = (byte) (selectedIndex < 0 ? itemCount - 1 : selectedIndex);
                        // Without a link, landing on the item that calls openMoreGames takes one
                        // more step. From index 3, moving up lands on 2 and skips to 1. One step
                        // is enough because that item is not next to itself.
                        if (!TextStrings.hasUrl && menuItems[selectedIndex].equals("\u66f4\u591a\u6e38\u620f")) {
                            selectedIndex--;
                            selectedIndex = (byte) (selectedIndex < 0 ? itemCount - 1 : selectedIndex);
                        }
                    } else if (GameCanvas.isKeyJustPressed(10240, false)) {
                        selectedIndex++;
                        selectedIndex = selectedIndex > itemCount - 1 ? (byte) 0 : selectedIndex;
                        if (!TextStrings.hasUrl && menuItems[selectedIndex].equals("\u66f4\u591a\u6e38\u620f")) {
                            selectedIndex++;
                            selectedIndex = selectedIndex > itemCount - 1 ? (byte) 0 : selectedIndex;
                        }
                    } else if (GameCanvas.isKeyJustPressed(49152, false)) {
                        if (menuItems[selectedIndex].equals("\u5f00\u59cb\u6e38\u620f")) {
                            GameScreen.newGame = true;
                            panelWidth = 168;
                            // The height stacks a 15-pixel top, the title image, a 10-pixel gap,
                            // two three-line boxes with 8-pixel gaps (6 lines + 16), the hint line
                            // and a 20-pixel bottom; with a 20-pixel image and 16-pixel font that
                            // is 193.
                            panelHeight = (short) (15 + GameImages.slotSelectImage.getHeight() + 10 + GameCanvas.fontHeight * 6 + 16 + GameCanvas.fontHeight + 20);
                            selectedSlot = 0;
                            GameScreen.pushState(GameScreen.screenId);
                            GameScreen.screenId = 14;
                        } else if (menuItems[selectedIndex].equals("\u7ee7\u7eed\u6e38\u620f")) {
                            // A notice appears if both slots are empty, or if readLastSlot returns -1.
                            // Otherwise the game resumes with the slot readLastSlot picked.
                            if (slotSaved[0] == 0 && slotSaved[1] == 0) {
                                showNoSaveNotice();
                            } else {
                                SaveStore.currentSlot = SaveStore.readLastSlot();
                                if (SaveStore.currentSlot == -1) {
                                    showNoSaveNotice();
                                } else {
                                    GameScreen.newGame = false;
                                    GameCanvas.pendingScene = 2;
                                }
                            }
                        } else if (menuItems[selectedIndex].equals("\u6e38\u620f\u8bbe\u7f6e")) {
                            openSettings();
                        } else if (menuItems[selectedIndex].equals("\u6e38\u620f\u5e2e\u52a9")) {
                            showPagedText(TextStrings.helpText, (byte) 12);
                        } else if (menuItems[selectedIndex].equals("\u6e38\u620f\u5173\u4e8e")) {
                            showPagedText(TextStrings.aboutText, (byte) 13);
                        } else if (menuItems[selectedIndex].equals("\u66f4\u591a\u6e38\u620f")) {
                            openMoreGames();
                        } else if (menuItems[selectedIndex].equals("\u9000\u51fa\u6e38\u620f")) {
                            // Music stops before the confirmation opens, which is why onResume
                            // leaves it off on screen 16. The question is wrapped to the screen
                            // width minus 20.
                            MusicPlayer.stop();
                            GameScreen.pushState(GameScreen.screenId);
                            confirmLines = GameUtil.wrapText("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", GameCanvas.font, GameCanvas.screenWidth - 20, true);
                            GameScreen.screenId = 16;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void paint(Graphics g) {
        // Screens 18 and 22 fill the whole display and return early; every other screen first gets
        // the menu background and then its own overlay.
        switch (GameScreen.screenId) {
            case 18:
                GameUtil.fillScreen(g, 0);
                // The story lines are drawn first; the black bands drawn after them hide any line
                // that has scrolled under the header image or onto the bottom row, where the skip
                // label sits.
                g.setColor(0, 153, 224);
                for (int i = 0; i < storyLines.length; i++) {
                    GameUtil.drawText(g, storyLines[i], GameCanvas.charWidth, storyY + i * GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, 5 + GameImages.cgImage.getHeight() + GameCanvas.fontHeight);
                GameUtil.drawImage(g, GameImages.cgImage, GameCanvas.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.fillRect(0, GameCanvas.screenHeight - GameCanvas.fontHeight, GameCanvas.screenWidth, GameCanvas.fontHeight);
                g.setColor(0, 153, 224);
                GameUtil.drawText(g, "\u8df3\u8fc7", GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                return;

            case 22:
                GameScreen.drawLoadingScreen(g);
                return;
        }

        GameUtil.fillScreen(g, 0);

        // The background is centred, and the flame animation sits at a fixed offset of (124, 51)
        // inside it, advancing one frame every three ticks and looping over sequence 0.
        short bgX = (short) (GameCanvas.screenWidth - GameImages.menuBackground.getWidth() >> 1);
        short bgY = (short) (GameCanvas.screenHeight - GameImages.menuBackground.getHeight() >> 1);
        GameUtil.drawImage(g, GameImages.menuBackground, bgX, bgY, Graphics.TOP | Graphics.LEFT);
        GameUtil.drawAnimFrame(g, GameImages.flameAnim, bgX + 124, bgY + 51, 0, GameCanvas.tickCounter / 3 % Animation.getSequenceLength(GameImages.flameAnim, 0), false);

        if (GameScreen.screenId == 10) {
            // The selected label is an 83 by 22 frame centred 10 pixels above the bottom, flanked
            // by two arrows that step outward with the same 0/1 offset as the page arrows.
            short wordX = (short) (GameCanvas.screenWidth - 83 >> 1);
            short wordY = (short) (GameCanvas.screenHeight - 22 - 10);
            GameUtil.drawTiledImage(g, GameImages.menuWords, wordX, wordY, 83, 22, selectedIndex);

            short arrowY = (short) (wordY + ((22 - GameImages.arrowImage.getHeight() >> 1) + 1));
            byte offset = (byte) (GameCanvas.tickCounter / 3 % 2);
            GameUtil.drawImage(g, GameImages.arrowImage, wordX + GameImages.menuWords.getWidth() + 7 + offset, arrowY, Graphics.TOP | Graphics.LEFT);
            GameUtil.drawImageRegion(g, GameImages.arrowImage, 0, 0, GameImages.arrowImage.getWidth(), GameImages.arrowImage.getHeight(), Sprite.TRANS_MIRROR, wordX - 7 - GameImages.arrowImage.getWidth() - offset, arrowY, Graphics.TOP | Graphics.LEFT);

            if (noticeVisible) {
                // The notice is a black full-width bar one font line plus 10 pixels tall, centred
                // vertically, with the text 5 pixels from its top.
                short h = (short) (GameCanvas.fontHeight + 10);
                short y = (short) (GameCanvas.screenHeight - h >> 1);
                g.setColor(0);
                g.fillRect(0, y, GameCanvas.screenWidth, h);
                g.setColor(16777215);
                GameUtil.drawText(g, noticeText, GameCanvas.screenWidth >> 1, y + 5, Graphics.TOP | Graphics.HCENTER);
            }
        }

        switch (GameScreen.screenId) {
            case 11:
                drawSettings(g);
                break;

            case 12:
            case 13:
                drawPagedText(g);
                break;

            case 14:
                short px = (short) (GameCanvas.screenWidth - panelWidth >> 1);
                short py = (short) (GameCanvas.screenHeight - panelHeight >> 1);
                GameScreen.drawFramedPanel(g, GameImages.talkTopCorner, GameImages.shopButtonCorner, GameImages.talkTopBorder, GameImages.talkBase, px, py, panelWidth, panelHeight);

                GameUtil.drawImage(g, GameImages.slotSelectImage, px + (panelWidth - GameImages.slotSelectImage.getWidth() >> 1), py + 15, 0);

                short boxX = (short) (px + 12);
                short boxY = (short) (py + (15 + GameImages.slotSelectImage.getHeight() + 10));

                // The two slot boxes are three font lines tall, and the second starts 3 lines + 8
                // pixels below the first.
                for (byte i = 0; i < 2; i++) {
                    short sy = 0;
                    short sx = 0;

                    switch (i) {
                        case 0:
                            sx = boxX;
                            sy = boxY;
                            break;
                        case 1:
                            sx = boxX;
                            sy = (short) (boxY + GameCanvas.fontHeight * 3 + 8);
                            break;
                    }

                    g.setColor(13531671);
                    g.drawRect(sx, sy, panelWidth - 26, GameCanvas.fontHeight * 3);

                    // The highlighted slot gets a two-colour fill that overdraws its outline; the
                    // inner fill is inset by one pixel on each side.
                    if (selectedSlot == i) {
                        g.setColor(7856005);
                        g.fillRect(sx, sy, panelWidth - 25, GameCanvas.fontHeight * 3 + 1);
                        g.setColor(2590508);
                        g.fillRect(sx + 1, sy + 1, panelWidth - 27, GameCanvas.fontHeight * 3 + 1 - 2);
                    }

                    g.setColor(16777215);
                    if (slotSaved[i] != 0) {
                        // A saved slot shows its level on the first line and, on the second,
                        // the save time "day/month hour:minute" unpadded, for example "17/12 9:30".
                        GameUtil.drawText(g, new StringBuffer(String.valueOf(TextStrings.slotLabels[4])).append(" ").append(slotLevel[i]).toString(), sx + (panelWidth - 26 >> 1), sy + (GameCanvas.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                        int month = slotSaveTime[i][0];
                        int day = slotSaveTime[i][1];
                        int hour = slotSaveTime[i][2];
                        int minute = slotSaveTime[i][3];
                        GameUtil.drawText(g, new StringBuffer().append(day).append("/").append(month).append(" ").append(hour).append(":").append(minute).toString(), sx + (panelWidth - 26 >> 1), sy + (GameCanvas.fontHeight >> 1) + GameCanvas.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // An empty slot shows a single label centred vertically in its box.
                        GameUtil.drawText(g, TextStrings.slotLabels[0], sx + (panelWidth - 26 >> 1), sy + (GameCanvas.fontHeight * 3 - GameCanvas.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                    }
                }

                // The hint sits directly below the second box, at the same offset the panel height
                // allows for.
                short hintY = (short) (boxY + (GameCanvas.fontHeight * 3 + 8 + GameCanvas.fontHeight * 3 + 8));
                g.setColor(16711680);
                GameUtil.drawText(g, TextStrings.slotLabels[1], GameCanvas.screenWidth >> 1, hintY, Graphics.TOP | Graphics.HCENTER);
                break;

            case 15:
                // Screen 15 adds nothing on top of the menu background.
                break;

            case 16:
                drawConfirmExit(g);
                break;
        }
    }

    /**
     * The screen is cleared first, so the menu drawn underneath does not show. The text starts one
     * line above the vertical middle, and the two button labels sit in the bottom corners.
     */
    private void drawConfirmExit(Graphics g) {
        GameUtil.fillScreen(g, 0);
        int lineCount = confirmLines.length;
        g.setColor(16777215);

        for (int i = 0; i < lineCount; i++) {
            GameUtil.drawText(g, confirmLines[i], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - GameCanvas.fontHeight + i * GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }

        GameUtil.drawText(g, TextStrings.confirmButtons[0], 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.drawText(g, TextStrings.confirmButtons[1], GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    @Override
    public void release() {
        // Clearing menuActive makes adjustVolume restart the map music instead of the menu track
        // after this scene is gone.
        menuActive = false;
        MusicPlayer.stop();
        menuItems = null;
        // The shared image references are dropped so that the System.gc call below can reclaim
        // them. init reloads any that are null.
        GameImages.slotSelectImage = null;
        GameImages.menuBackground = null;
        GameImages.haButton = null;
        GameImages.haArrow = null;
        GameImages.haWord = null;
        GameImages.haOk = null;
        GameImages.haBack = null;
        GameImages.talkTopCorner = null;
        GameImages.talkTopBorder = null;
        GameImages.talkBase = null;
        GameImages.shopButtonCorner = null;
        GameImages.whiteNumbers = null;
        GameImages.onButton = null;
        GameImages.offButton = null;
        GameImages.cgImage = null;
        GameImages.menuWords = null;
        GameImages.arrowImage = null;
        // The animation is released through Animation.release before its reference is dropped,
        // unlike the plain images above.
        Animation.release(GameImages.flameAnim);
        GameImages.flameAnim = null;
        System.gc();
    }
}
