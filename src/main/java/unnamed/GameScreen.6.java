package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the in-game scene. screenId picks either a full-screen view (22, 26, 27, 36, 37) or the
 * map view with a panel drawn on top. Most state is static, so it is shared by every instance.
 */
public final class GameScreen implements Scene {

    public static byte screenId = -1;

    private static TileMap tileMap;

    public static Hero hero;

    public static Vector flags = new Vector<>();

    private static Sprite[] cachedSprites;

    public static Sprite[] sceneSprites;

    public static Sprite[] actorSprites;

    public static Sprite[] otherSprites;

    private static Sprite[] mapSprites;

    public static Vector actors = new Vector<>();

    /**
     * There are six toolbar slots, indexed 0 to 5. A value of 0 leaves the slot undrawn.
     */
    public static byte[] hotkeys = new byte[6];

    public static boolean hudHidden;

    public Callback callback;

    public Vector items;

    private short cameraX;

    // 对话数据至少要有这么多项才会显示气泡
    private byte minDialogSize = 3;

    public static boolean blocked;

    // 快捷栏各槽位的点击区域 {x, y, w, h}
    private int[][] grid = new int[6][4];

    private static String[] labels;

    private static short fullWidth;

    private static short blinkTimer;

    private static byte defaultState;

    private short cellWidth;

    private short cellHeight;

    private short[] frameY;

    private short[] barMax;

    private String[] dialogLines;

    private static byte mode;

    private static boolean active;

    private static short cheatCode;

    private Animation animation;

    private short animationId;

    private short animationFrame;

    private short animationX;

    private short animationY;

    private String[] captionLines;

    private int[] captionColors;

    private short captionX;

    private short captionY;

    private short captionWidth;

    private short captionHeight;

    private short captionAlpha;

    private short[] lineWidths;

    private short[] revealWidths;

    private String[] descLines;

    private short scrollY;

    private Image banner;

    private short bannerX;

    private short bannerY;

    private Vector dustList;

    private short frameWidth;

    private short frameHeight;

    // 屏幕底部的三行消息
    private String[] logLines = {"", "", ""};

    /**
     * These range from 0 down to -62 for the status bar and from 0 up to 29 for the toolbar. They
     * are changed only in paint.
     */
    private static int hudOffsetY = 0;

    private static int toolbarOffsetY = 0;

    private static Vector noticeTexts = new Vector<>();

    private static Vector noticePositions = new Vector<>();

    private static short noticeY;

    private static boolean noticeActive;

    private boolean showCornerFrame;

    /**
     * Draws one frame. A dead hero takes over the whole screen and returns early, so the choice,
     * task and notice dialogs at the end are skipped. Any other screenId falls through to those
     * three overlays last, so they sit on top of everything else.
     */
    public final void paint(Graphics g) {
        GraphicsUtil.fillScreen(g, 0);

        // 主角死亡提示
        if (hero != null && hero.isDead()) {
            Graphics g2 = g;
            GraphicsUtil.fillScreen(g, 0);
            String[] lines = GraphicsUtil.wrapText(GameText.battleEndTexts[0], Clock.font, Clock.screenWidth - 60, true);
            g2.setColor(0xffffff);
            int lineCount = lines.length;
            short centerX = (short) (Clock.screenWidth >> 1);
            // Shift binds looser than minus, so the whole free height is halved. For example, 320
            // - 16 * 3 = 272, which gives 136, and that block of lines is vertically centred.
            short top = (short) (Clock.screenHeight - Clock.fontHeight * lineCount >> 1);
            for (int i = 0; i < lineCount; i++) {
                GraphicsUtil.drawText(g2, lines[i], centerX, top + i * Clock.fontHeight, 17);
            }
            GraphicsUtil.drawText(g2, GameText.battleEndTexts[2], Clock.screenWidth - 2, Clock.screenHeight - 2, 8 | 32);
            return;
        }
        switch (screenId) {
            case 22:
                drawStatePanel(g);
                break;

            case 26: {
                Graphics g24 = g;
                GameScreen gs24 = this;
                GraphicsUtil.fillScreen(g24, 0);
                // The white text is drawn first and then covered by a black ARGB rectangle, so
                // captionAlpha dims it. captionAlpha must stay within 0..255 to fit the alpha
                // byte. For example, 128 gives 0x80000000, a half-dark veil.
                if (gs24.captionLines != null && gs24.captionLines.length > 0) {
                    g24.setColor(gs24.captionColors[0], gs24.captionColors[1], gs24.captionColors[2]);
                    for (int i = 0; i < gs24.captionLines.length; i++)
                        GraphicsUtil.drawText(g24,
                                gs24.captionLines[i],
                                gs24.captionX + (gs24.captionWidth >> 1),
                                gs24.captionY + i * Clock.fontHeight,
                                1 | 16);
                }
                GraphicsUtil.fillRectArgb(g24,
                        gs24.captionX - 10,
                        gs24.captionY - 5,
                        gs24.captionWidth + 20,
                        gs24.captionHeight + 10, gs24.captionAlpha << 24);
                break;
            }

            case 27: {
                Graphics g8 = g;
                GameScreen gs8 = this;
                GraphicsUtil.fillScreen(g8, 0);
                // Each line is drawn in full and then masked from revealWidths[line] to
                // lineWidths[line]. For example, a 100 px line with 40 revealed gets a 60 px black
                // block at captionX + 40. The colour is set again each pass because the mask
                // leaves it black.
                for (short line = 0; line < gs8.captionLines.length; line++) {
                    g8.setColor(gs8.captionColors[0], gs8.captionColors[1], gs8.captionColors[2]);
                    GraphicsUtil.drawText(g8,
                            gs8.captionLines[line], gs8.captionX, gs8.captionY + line * Clock.fontHeight, 0);
                    // 用黑块遮住尚未显示出来的部分
                    g8.setColor(0);
                    short revealed = gs8.revealWidths[line];
                    g8.fillRect(gs8.captionX + revealed, gs8.captionY + line * Clock.fontHeight,
                            gs8.lineWidths[line] - revealed, Clock.fontHeight);
                }

                g8.setColor(gs8.captionColors[0], gs8.captionColors[1], gs8.captionColors[2]);
                GraphicsUtil.drawText(g8, "确定", 0, Clock.screenHeight, 36);
                break;
            }

            case 36: {
                Graphics g10 = g;
                GameScreen gs10 = this;
                if (descLines != null) {
                    GraphicsUtil.fillScreen(g10, 0);
                    g10.setColor(0x99e0);
                    int lineCount = gs10.descLines.length;
                    for (int i = 0; i < lineCount; i++)
                        GraphicsUtil.drawText(g10, gs10.descLines[i], (Clock.charWidth << 1),
                                (i * Clock.fontHeight) + gs10.scrollY, 4 | 16);

                    // These black bands are drawn after the scrolling text, so lines that scroll
                    // into the first or last fontHeight rows are hidden.
                    g10.setColor(0);
                    g10.fillRect(0, 0, Clock.screenWidth, Clock.fontHeight);
                    g10.fillRect(0, Clock.screenHeight - Clock.fontHeight, Clock.screenWidth, Clock.fontHeight);
                }
                break;
            }

            case 37: {
                Graphics g13 = g;
                GameScreen gs13 = this;
                if (banner != null) {
                    GraphicsUtil.fillScreen(g13, 0);
                    g13.setColor(0);
                    g13.fillRect(0, 0, Clock.screenWidth, gs13.banner.getHeight() + Clock.fontHeight);
                    GraphicsUtil.drawImage(g13, gs13.banner, gs13.bannerX, gs13.bannerY, 4 | 16);
                    int dustCount = gs13.dustList.size();
                    for (int i = 0; i < dustCount; i++) {
                        Glow glow;
                        (glow = (Glow) gs13.dustList.elementAt(i)).draw(g13);
                    }

                    g13.setColor(0);
                    g13.fillRect(0, Clock.screenHeight - Clock.fontHeight, Clock.screenWidth, Clock.fontHeight);
                    g13.setColor(0, 153, 224);
                    GraphicsUtil.drawText(g13,
                            GameText.confirmButtons[1], Clock.screenWidth - 2, Clock.screenHeight - 2,
                            8 | 32);
                }
                break;
            }

            default: {
                Graphics g3 = g;
                GameScreen gs3 = this;
                if (tileMap != null) {
                    tileMap.render(g3);
                    Graphics g4 = g3;
                    GameScreen gs4 = gs3;

                    if (actors != null && actors.size() > 0) {
                        int actorCount = actors.size();
                        for (int i = 0; i < actorCount; i++) {
                            Actor actor;
                            // An actor gets its overlay only when its dialog has more than
                            // minDialogSize entries, which means at least 4 with the default of 3.
                            // Element 2 must be a decimal colour string, because a non-number
                            // throws NumberFormatException out of paint.
                            if ((actor = (Actor) actors.elementAt(i)).active
                                    && actor.dialog != null
                                    && actor.dialog.size() > gs4.minDialogSize) {
                                drawActor(g4, actor, Integer.parseInt((String) actor.dialog.elementAt(2)));
                                GraphicsUtil.drawCaption(g4, 0xff0000, actor.caption, TileMap.viewX, TileMap.viewY);
                            }
                        }
                    }
                    if (mapSprites != null && mapSprites.length > 0) {
                        int spriteCount = mapSprites.length;
                        for (int k = 0; k < spriteCount; k++) {
                            if (mapSprites[k].active) {
                                mapSprites[k].draw(g4);
                                // Only sprite types 1 and 2 get the dialog overlay. The sprite
                                // itself is drawn whenever it is active.
                                if ((mapSprites[k].type == 1 || mapSprites[k].type == 2)
                                        && mapSprites[k].dialog != null
                                        && mapSprites[k].dialog.size() > gs4.minDialogSize) {
                                    int color = Integer.parseInt((String) mapSprites[k].dialog.elementAt(2));
                                    drawActor(g4, mapSprites[k], color);
                                }
                            }
                        }
                    }
                    FloatingEffect.render(g3);
                    Graphics g5 = g3;
                    GameScreen gs5 = gs3;
                    if (screenId == 29)
                        GraphicsUtil.drawAnimFrame(g5, gs5.animation,
                                gs5.animationX - TileMap.viewX, gs5.animationY - TileMap.viewY,
                                gs5.animationId, gs5.animationFrame, false);
                    // blocked is cleared by the first map-view paint after it is set, so it only
                    // lasts for that one frame.
                    if (blocked)
                        blocked = false;
                    Graphics g6 = g3;
                    GameScreen gs6 = gs3;
                    // Three lines are stacked upward from 40 px above the bottom. With a height of
                    // 320 and a font of 16, the tops are at 232, 248 and 264.
                    if (gs3.logLines != null && gs6.logLines.length > 0)
                        for (byte line = 0; line < gs6.logLines.length; line++)
                            GraphicsUtil.drawOutlinedText(g6, gs6.logLines[line], 2,
                                    Clock.screenHeight - 40 - Clock.fontHeight * (3 - line),
                                    0x37e1fb, 0x09040a, 0, Clock.font);

                    Graphics g7 = g3;
                    GameScreen gs7 = gs3;

                    // HUD 滑出/滑入
                    if (hudHidden) {
                        hudOffsetY = (hudOffsetY -= 6) <= -62 ? -62 : hudOffsetY;
                        toolbarOffsetY = (toolbarOffsetY += 6) >= 29 ? 29 : toolbarOffsetY;
                    } else {
                        if (hudOffsetY < 0)
                            hudOffsetY = (hudOffsetY += 6) > 0 ? 0 : hudOffsetY;
                        toolbarOffsetY = (toolbarOffsetY -= 6) <= 0 ? 0 : toolbarOffsetY;
                    }

                    // 状态栏背景（左上锚点）
                    GraphicsUtil.drawImage(g7, GameImages.background, 0, 0 + hudOffsetY, 4 | 16);

                    // 血量、魔法、经验条
                    for (byte kind = 0; kind < 3; kind++) {
                        short barW = (short) GameImages.barImages[kind].getWidth();
                        int barX;
                        int barY;
                        short fillW;
                        switch (kind) {
                            case 0:
                                barX = 79;
                                barY = 17;
                                // Multiplying before dividing keeps integer precision, because hp
                                // / maxHp alone would be 0 until hp is full. For example, hp 30 of
                                // 120 on an 80 px bar fills 20 px. hero must be set whenever
                                // tileMap is, since it is used here without a null check.
                                fillW = (short) (hero.hp * barW / hero.maxHp);
                                break;
                            case 1:
                                barX = 78;
                                barY = 31;
                                fillW = (short) (hero.mp * barW / hero.maxMp);
                                break;
                            default:
                                barX = 76;
                                barY = 43;
                                fillW = (short) (hero.exp * barW / hero.maxExp);
                                break;
                        }
                        GraphicsUtil.drawClippedImage(g7, GameImages.barImages[kind], barX, barY + hudOffsetY,
                                0, 0, fillW, GameImages.barImages[kind].getHeight());
                    }
                    Graphics g21 = g7;

                    if (screenId == 33 || screenId == 34) {
                        GraphicsUtil.drawTiledImage(g21, GameImages.cornerImage, 0,
                                Clock.screenHeight - 19, 19, 19, 0);
                        GraphicsUtil.drawTiledImage(g21, GameImages.cornerImage,
                                Clock.screenWidth - 19, Clock.screenHeight - 19, 19, 19, 1);
                    }
                    // This centres the toolbar, which is two end caps plus four middle tiles wide.
                    // For example, with a screen of 240, caps of 28 and tiles of 20, the toolbar
                    // is 136 wide and px = 52. py moves down by toolbarOffsetY while the HUD is
                    // hidden.
                    short px = (short) (Clock.screenWidth - (GameImages.frameLeft.getWidth() << 1) - (GameImages.frameTile.getWidth() << 2) >> 1);
                    short py = (short) (Clock.screenHeight - GameImages.frameLeft.getHeight() + toolbarOffsetY);

                    // 快捷栏六个槽位
                    if (gs7.grid == null) {
                        gs7.grid = new int[6][4];
                    }
                    byte count = (byte) hotkeys.length;
                    for (byte idx2 = 0; idx2 < count; idx2++) {
                        if (hotkeys[idx2] > 0) {
                            short slotX = 0;
                            short slotY = 0;
                            // Slots 0 and 5 are 20x20 and sit 5 px below the top. Slots 1 to 4 are
                            // 16x16 at 9 px and step 20 px apart, starting at px + 30.
                            switch (idx2) {
                                case 0:
                                    slotX = (short) (px + 5);
                                    slotY = (short) (py + 5);
                                    gs7.grid[0][0] = slotX;
                                    gs7.grid[0][1] = slotY;
                                    gs7.grid[0][2] = 20;
                                    gs7.grid[0][3] = 20;
                                    break;

                                case 1:
                                    slotX = (short) (px + 28 + 2);
                                    slotY = (short) (py + 9);
                                    gs7.grid[1][0] = slotX;
                                    gs7.grid[1][1] = slotY;
                                    gs7.grid[1][2] = 16;
                                    gs7.grid[1][3] = 16;
                                    break;

                                case 2:
                                    slotX = (short) (px + 28 + 20 + 2);
                                    slotY = (short) (py + 9);
                                    gs7.grid[2][0] = slotX;
                                    gs7.grid[2][1] = slotY;
                                    gs7.grid[2][2] = 16;
                                    gs7.grid[2][3] = 16;
                                    break;

                                case 3:
                                    slotX = (short) (px + 28 + 20 + 20 + 2);
                                    slotY = (short) (py + 9);
                                    gs7.grid[3][0] = slotX;
                                    gs7.grid[3][1] = slotY;
                                    gs7.grid[3][2] = 16;
                                    gs7.grid[3][3] = 16;
                                    break;

                                case 4:
                                    slotX = (short) (px + 28 + 20 + 20 + 20 + 2);
                                    slotY = (short) (py + 9);
                                    gs7.grid[4][0] = slotX;
                                    gs7.grid[4][1] = slotY;
                                    gs7.grid[4][2] = 16;
                                    gs7.grid[4][3] = 16;
                                    break;

                                case 5:
                                    slotX = (short) (px + 28 + 20 + 20 + 20 + 20 + 3);
                                    slotY = (short) (py + 5);
                                    gs7.grid[5][0] = slotX;
                                    gs7.grid[5][1] = slotY;
                                    gs7.grid[5][2] = 20;
                                    gs7.grid[5][3] = 20;
                                    break;

                                default:
                                    break;
                            }
                            // The middle slots pick a skillIcon frame from the hotkey value: 3→2,
                            // 4→3, 5→4, 6→5, and anything else uses frame 2. The two end slots use
                            // slotFrame frame hotkey - 1, so they need a value of at least 1, and
                            // the check above makes sure of that.
                            if (idx2 != 0 && idx2 != count - 1) {
                                int iconFrame = 2;
                                switch (hotkeys[idx2]) {
                                    case 3:
                                        iconFrame = 2;
                                        break;
                                    case 4:
                                        iconFrame = 3;
                                        break;
                                    case 5:
                                        iconFrame = 4;
                                        break;
                                    case 6:
                                        iconFrame = 5;
                                        break;
                                    default:
                                        break;
                                }
                                GraphicsUtil.drawTiledImage(g21, GameImages.skillIcon, slotX, slotY,
                                        16, 16, iconFrame);
                            } else {
                                GraphicsUtil.drawTiledImage(g21, GameImages.slotFrame, slotX, slotY, 20, 20, hotkeys[idx2] - 1);
                            }
                        }
                    }

                    // The frame is drawn after the icons, so it overlaps their edges. The right
                    // cap reuses frameLeft with transform 2. It is placed after the four tiles,
                    // which matches the width used for px.
                    GraphicsUtil.drawImage(g21, GameImages.frameLeft, px, py, 0);
                    GraphicsUtil.drawImage(g21, GameImages.frameTile,
                            px + GameImages.frameLeft.getWidth(), py + 6, 0);
                    GraphicsUtil.drawImage(g21, GameImages.frameTile,
                            px + GameImages.frameLeft.getWidth() + GameImages.frameTile.getWidth(),
                            py + 6, 0);
                    GraphicsUtil.drawImage(g21, GameImages.frameTile,
                            px + GameImages.frameLeft.getWidth() + (GameImages.frameTile.getWidth() << 1),
                            py + 6, 0);
                    GraphicsUtil.drawImage(g21, GameImages.frameTile,
                            px + GameImages.frameLeft.getWidth() + GameImages.frameTile.getWidth() * 3,
                            py + 6, 0);
                    GraphicsUtil.drawImageRegion(g21, GameImages.frameLeft,
                            0, 0, GameImages.frameLeft.getWidth(), GameImages.frameLeft.getHeight(),
                            2,
                            px + GameImages.frameLeft.getWidth() + (GameImages.frameTile.getWidth() << 2), py,
                            0);
                    // These pips sit 28 px below py, one per slot. They line up with the slot
                    // spacing except for the last one, which is shifted for the wider end slot.
                    GraphicsUtil.drawTiledImage(g21, GameImages.pips,
                            px + 28 - 7, py + 28 - 8, 7, 8, 14);
                    GraphicsUtil.drawTiledImage(g21, GameImages.pips,
                            px + 28 + 20 - 7, py + 28 - 8, 7, 8, 1);
                    GraphicsUtil.drawTiledImage(g21, GameImages.pips,
                            px + 28 + 40 - 7, py + 28 - 8, 7, 8, 3);
                    GraphicsUtil.drawTiledImage(g21, GameImages.pips,
                            px + 28 + 60 - 7, py + 28 - 8, 7, 8, 7);
                    GraphicsUtil.drawTiledImage(g21, GameImages.pips,
                            px + 28 + 80 - 7, py + 28 - 8, 7, 8, 9);
                    GraphicsUtil.drawTiledImage(g21, GameImages.pips,
                            px + 56 + 80 - 10, py + 28 - 8, 7, 8, 15);

                    // 四角边框
                    if (gs3.showCornerFrame) {
                        // One corner image fills all four corners. It is drawn with transforms 0,
                        // 2, 1 and 3 at the top-left, top-right, bottom-left and bottom-right
                        // positions.
                        GraphicsUtil.drawImageRegion(g3, GameImages.cornerImages[1],
                                0, 0,
                                GameImages.cornerImages[1].getWidth(), GameImages.cornerImages[1].getHeight(),
                                0, 0, 0, 0);
                        GraphicsUtil.drawImageRegion(g3, GameImages.cornerImages[1],
                                0, 0,
                                GameImages.cornerImages[1].getWidth(), GameImages.cornerImages[1].getHeight(),
                                2, Clock.screenWidth - GameImages.cornerImages[1].getWidth(), 0, 0);
                        GraphicsUtil.drawImageRegion(g3, GameImages.cornerImages[1],
                                0, 0,
                                GameImages.cornerImages[1].getWidth(), GameImages.cornerImages[1].getHeight(),
                                1, 0, Clock.screenHeight - GameImages.cornerImages[1].getHeight(), 0);
                        GraphicsUtil.drawImageRegion(g3, GameImages.cornerImages[1],
                                0, 0,
                                GameImages.cornerImages[1].getWidth(), GameImages.cornerImages[1].getHeight(),
                                3, Clock.screenWidth - GameImages.cornerImages[1].getWidth(),
                                Clock.screenHeight - GameImages.cornerImages[1].getHeight(), 0);
                    }

                    FloatingEffect.renderPending(g3);

                    if (hero != null)
                        hero.drawUltimate(g3);

                    // 首领血条
                    Graphics g22 = g3;
                    // The boss bar is hidden with the HUD. Only the first sprite whose kind is in
                    // this list gets a bar. The fill spans up to 146 px inside a 150 px frame. For
                    // example, hp 50 of 200 fills 36 px.
                    if (actorSprites != null && actorSprites.length > 0 && !hudHidden) {
                        short barX = (short) (Clock.screenWidth - 150 >> 1);
                        short barY = (short) (Clock.screenHeight - 30 - 10 - 11);
                        int spriteCount = actorSprites.length;
                        for (int idx = 0; idx < spriteCount; idx++)
                            if (actorSprites[idx] != null
                                    && (actorSprites[idx].kind == 114
                                    || actorSprites[idx].kind == 118
                                    || actorSprites[idx].kind == 119
                                    || actorSprites[idx].kind == 120)) {
                                g22.setColor(0x202020);
                                g22.fillRect(barX, barY, 150, 11);
                                g22.setColor(0x041624);
                                g22.fillRect(barX, barY, 150, 11);
                                g22.setColor(0x808080);
                                g22.fillRect(barX + 1, barY + 1, 148, 9);
                                g22.setColor(0x8f0f0b);
                                g22.fillRect(barX + 2, barY + 2, (short) (actorSprites[idx].hp * 146 / actorSprites[idx].maxHp), 7);
                                break;
                            }
                    }

                    // 滚动公告
                    Graphics g9 = g3;
                    // This needs noticeTexts and noticePositions to be parallel, with one int[]
                    // {x, y} per text. Positions are changed here, so each text moves 6 px left on
                    // every paint while its right edge is at or right of -10.
                    if (noticeActive
                            && (noticePositions != null && noticePositions.size() > 0)
                            && (noticeTexts != null && noticeTexts.size() > 0)) {
                        GraphicsUtil.fillRectArgb(g9, 0, noticeY,
                                Clock.screenWidth, Clock.fontHeight + 10, 0x96000000);
                        int textCount = noticeTexts.size();
                        g9.setColor(0xffffff);
                        for (int i = 0; i < textCount; i++) {
                            String text = (String) noticeTexts.elementAt(i);
                            int[] pos;
                            if ((pos = (int[]) noticePositions.elementAt(i))[0] + Clock.font.stringWidth(text) >= -10) {
                                pos[0] -= 6;
                                GraphicsUtil.drawColoredText(g9, text, pos[0], pos[1], 4 | 16, false);
                            }
                        }

                        // 全部文字移出屏幕后结束公告
                        boolean allGone = true;
                        if (noticePositions != null && noticePositions.size() > 0) {
                            int positionCount = noticePositions.size();
                            for (int i = 0; i < positionCount; i++) {
                                String text = (String) noticeTexts.elementAt(i);
                                int[] pos = (int[]) noticePositions.elementAt(i);
                                if (pos[0] > 0 - Clock.font.stringWidth(text)) {
                                    allGone = false;
                                    break;
                                }
                            }
                        }
                        if (allGone)
                            clearMessages();
                    }

                    // 调试信息
                    Graphics g23 = g3;
                    if (Clock.debugMode) {
                        g23.setColor(0xffff);
                        if (hero != null) {
                            GraphicsUtil.drawText(g23, "px = " + hero.x, 0, 70, 0);
                            GraphicsUtil.drawText(g23, "py = " + hero.y, 0, 70 + Clock.fontHeight, 0);
                        }
                        GraphicsUtil.drawText(g23, "mapId = " + TileMap.mapId, 0, 70 + (Clock.fontHeight << 1), 0);
                        g23.setColor(0xffff00);
                        g23.drawLine(0, Clock.pointerWorldY - TileMap.viewY, Clock.screenWidth, Clock.pointerWorldY - TileMap.viewY);
                        g23.drawLine(Clock.pointerWorldX - TileMap.viewX, 0, Clock.pointerWorldX - TileMap.viewX, Clock.screenHeight);
                        g23.setColor(0xff0000);
                        String string = "x = " + Clock.pointerWorldX;
                        String string11 = "y = " + Clock.pointerWorldY;
                        // The coordinate labels go on the side of the crosshair facing the screen
                        // centre. In the lower half they are lifted two lines above the pointer,
                        // and in the right half they are placed left of it by their own width.
                        // This keeps them on screen.
                        if (Clock.pointerWorldY - TileMap.viewY > Clock.screenHeight / 2) {
                            if (Clock.pointerWorldX - TileMap.viewX > Clock.screenWidth / 2) {
                                GraphicsUtil.drawText(g23,
                                        string,
                                        Clock.pointerWorldX - TileMap.viewX - 2 - Clock.font.stringWidth(string),
                                        Clock.pointerWorldY - TileMap.viewY - 2 - (Clock.fontHeight << 1),
                                        0);
                                GraphicsUtil.drawText(g23,
                                        string11,
                                        Clock.pointerWorldX - TileMap.viewX - 2 - Clock.font.stringWidth(string11),
                                        Clock.pointerWorldY - TileMap.viewY - 2 - (Clock.fontHeight << 1) + Clock.fontHeight,
                                        0);
                            } else {
                                GraphicsUtil.drawText(g23,
                                        string,
                                        Clock.pointerWorldX - TileMap.viewX + 2,
                                        Clock.pointerWorldY - TileMap.viewY + 2 - (Clock.fontHeight << 1),
                                        0);
                                GraphicsUtil.drawText(g23,
                                        string11,
                                        Clock.pointerWorldX - TileMap.viewX + 2,
                                        Clock.pointerWorldY - TileMap.viewY + 2 - (Clock.fontHeight << 1) + Clock.fontHeight,
                                        0);
                            }
                        } else if (Clock.pointerWorldX - TileMap.viewX > Clock.screenWidth / 2) {
                            GraphicsUtil.drawText(g23,
                                    string,
                                    Clock.pointerWorldX - TileMap.viewX - 2 - Clock.font.stringWidth(string),
                                    Clock.pointerWorldY - TileMap.viewY + 2,
                                    0);
                            GraphicsUtil.drawText(g23,
                                    string11,
                                    Clock.pointerWorldX - TileMap.viewX - 2 - Clock.font.stringWidth(string11),
                                    Clock.pointerWorldY - TileMap.viewY + 2 + Clock.fontHeight,
                                    0);
                        } else {
                            GraphicsUtil.drawText(g23,
                                    string,
                                    Clock.pointerWorldX - TileMap.viewX + 2,
                                    Clock.pointerWorldY - TileMap.viewY + 2,
                                    0);
                            GraphicsUtil.drawText(g23,
                                    string11,
                                    Clock.pointerWorldX - TileMap.viewX + 2,
                                    Clock.pointerWorldY - TileMap.viewY + 2 + Clock.fontHeight,
                                    0);
                        }
                    }
                    // The fade is drawn after the HUD and notice, so it covers them. The panel
                    // switch below draws over it.
                    if (screenId == 24) {
                        ScreenFade.draw(g3);
                    }
                }
                // This runs even when tileMap is null, so these panels can appear on a black
                // screen. They are drawn over the whole map view.
                switch (screenId) {
                    case 11:
                        MainMenuScreen.drawSettings(g);
                        break;

                    case 12:
                        MainMenuScreen.drawPagedText(g);
                        break;

                    case 23: {
                        Graphics g19 = g;
                        g.setColor(0xffff00);
                        // Anchor 1|16 centres the text horizontally, with its top at mid-screen.
                        g19.drawString("\u8bf7\u7a0d\u7b49...", Clock.screenWidth >> 1, Clock.screenHeight >> 1, 1 | 16);
                        break;
                    }

                    case 25:
                        drawTextPanel(g);
                        break;

                    case 32:
                        drawMessagePanel(g);
                        break;

                    case 33:
                        drawPanel(g);
                        break;

                    case 34:
                        drawDetails(g);
                        break;

                    case 38: {
                        Graphics g16 = g;
                        GameScreen gs16 = this;
                        // This centres the frame on screen. For example, with a screen of 240 and
                        // a frame width of 180, frameX is 30.
                        short frameX = (short) (Clock.screenWidth - gs16.frameWidth >> 1);
                        short frameTop = (short) (Clock.screenHeight - gs16.frameHeight >> 1);
                        Image loadingImage = GameImages.loadingImage;
                        gs16.drawFrame(g16,
                                frameX,
                                frameTop,
                                gs16.frameWidth,
                                gs16.frameHeight);
                        break;
                    }

                    default:
                        break;
                }
                break;
            }
        }
        drawChoiceDialog(g);
        drawTaskDialog(g);
        drawNotice(g);
    }
}
