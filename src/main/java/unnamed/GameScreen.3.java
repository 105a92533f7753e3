package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene
{

    /**
     * The static dialog helpers use this to release the menu task and advance the sequence.
     */
    public static GameScreen instance;

    public static Hero hero;

    public static Vector cachedItems = new Vector();

    public static GameObject[] bosses;

    public static GameObject[] sprites;
    public static byte screenId = -1;
    public Packet menu;
    private byte dialogMode = 3;
    public static boolean needsRedraw;

    private static String[] loadingLines;
    private static short loadTotal;
    private static short loadProgress;

    public static void drawHeader(Graphics g)
    {
        // Draws nothing until both the logo and the progress images exist.
        if (Screen.logoImage == null ||
                Screen.progressImage == null)
        {
            return;
        }
        GameUtil.resetClip(g);
        GameUtil.fillScreen(g, 0);

        if (loadingLines != null)
        {
            // Centres the block of loading lines vertically. For example, 4 lines of 16 px on a
            // 320 px screen start at y = 160 - 32 = 128.
            int textY = GameCanvas.screenHeight / 2 - loadingLines.length * GameCanvas.fontHeight / 2;
            g.setColor(16777215);
            for (int i = 0; i < loadingLines.length; i++)
            {
                GameUtil.drawColoredText(g, loadingLines[i], (GameCanvas.screenWidth - GameCanvas.font.stringWidth(loadingLines[i])) / 2, textY, 0, true);
                textY += GameCanvas.fontHeight;
            }
        }
        // Subtraction binds tighter than the shift, so this is (screenWidth - logoWidth) / 2,
        // which centres the logo horizontally. Its bottom edge sits 20 px above the screen bottom.
        // Example: screen 240 and logo 100 gives x = 70.
        short logoX = (short)(GameCanvas.screenWidth - Screen.logoImage.getWidth() >> 1);
        short logoY = (short)(GameCanvas.screenHeight - Screen.logoImage.getHeight() - 20);
        GameUtil.drawImage(g, Screen.logoImage, logoX, logoY, 20);
        // Multiplying before dividing keeps integer precision. For example, a 200 px bar with 3 of
        // 8 loaded shows 75 px. loadTotal must be non-zero before this runs.
        GameUtil.drawClippedImage(g, Screen.progressImage, logoX, logoY, 0, 0, Screen.progressImage.getWidth() * loadProgress / loadTotal, Screen.progressImage.getHeight());
    }

    private String MENU_ITEMS[];
    private String SELECTED_ITEMS[];
    private int ITEM_VALUES[];
    private byte currentOption;
    private byte menuAnimStep;
    private Vector itemList;

    private void clearItems()
    {
        MENU_ITEMS = null;
        SELECTED_ITEMS = null;
        ITEM_VALUES = null;
        itemList = null;
    }

    private void updateMenu()
    {
        // Keys are ignored until the opening animation reaches step 5.
        if (menuAnimStep < 5)
        {
            menuAnimStep++;
        }
        else
        {
            if (GameCanvas.isKeyHeld(1024, true))
            {
                currentOption--;
                // Moving up from the first option wraps to the last one.
                currentOption = (byte)(currentOption < 0 ? SELECTED_ITEMS.length - 1 : currentOption);
            }
            else if (GameCanvas.isKeyHeld(2048, true))
            {
                currentOption++;
                // Moving down from the last option wraps to the first one.
                currentOption = currentOption > SELECTED_ITEMS.length - 1 ? (byte)0 : currentOption;
            }
            else if (GameCanvas.isKeyHeld(49152, true))
            {
                // The lookup must read itemList before clearItems nulls it. The state is popped
                // and the menu task released before the next sequence starts with the chosen
                // entry.
                popState();
                releaseTask(menu);
                advanceSequence();
                Vector result = findEntryById(itemList, ITEM_VALUES[currentOption]);
                clearItems();
                startSequence(result, dialogMode);
            }
            else if (GameCanvas.isKeyHeld(65536, true))
            {
                popState();
                // This key does not use the highlighted option. It always takes the last option
                // and then proceeds exactly like confirm.
                currentOption = (byte)(SELECTED_ITEMS.length - 1);
                releaseTask(menu);
                advanceSequence();
                Vector result = findEntryById(itemList, ITEM_VALUES[currentOption]);
                clearItems();
                startSequence(result, dialogMode);
            }
        }
    }

    private void drawMenu(Graphics g)
    {
        if (MENU_ITEMS == null ||
                SELECTED_ITEMS == null)
        {
            return;
        }
        short boxWidth = (short)GameCanvas.screenWidth;
        // The height holds the title lines, then the option lines, plus 13 px padding above and
        // below.
        short boxHeight = (short)(GameCanvas.fontHeight * MENU_ITEMS.length + GameCanvas.fontHeight * SELECTED_ITEMS.length + 13 * 2);
        short boxY = (short)((GameCanvas.screenHeight - boxHeight) >> 1);
        // The box opens in fifths about its vertical centre. For example, boxHeight 100 at step 2
        // gives height 40 at y = boxY + 50 - 20.
        drawTiledFrame(g, Screen.panelCapTop, Screen.panelCapBottom, Screen.frameFill, 0, boxY + boxHeight / 2 - boxHeight / 2 / 5 * menuAnimStep, boxWidth, boxHeight / 5 * menuAnimStep);
        if (menuAnimStep < 5)
        {
            return;
        }
        g.setColor(16777215);
        for (byte i = 0; i < MENU_ITEMS.length; i++)
        {
            GameUtil.drawColoredText(g, MENU_ITEMS[i], GameCanvas.screenWidth - GameCanvas.font.stringWidth(MENU_ITEMS[i]) >> 1, boxY + 13 + i * GameCanvas.fontHeight, 0, true);
        }
        for (byte i = 0; i < SELECTED_ITEMS.length; i++)
        {
            int itemY = boxY + 13 + MENU_ITEMS.length * GameCanvas.fontHeight + i * GameCanvas.fontHeight;
            if (currentOption == i)
            {
                g.setColor(16711680);
            }
            else
            {
                g.setColor(16777215);
            }
            GameUtil.drawText(g, SELECTED_ITEMS[i], GameCanvas.screenWidth >> 1, itemY, 17);
        }
    }

    private static int DIALOG_STEP;
    private static String dialogLines[];
    private static short dialogWidth;
    private static String choiceLines[][];
    private static byte dialogOpenStep;
    private static byte currentChoice;
    private static boolean waitForInput;
    private static boolean pressYesNo;

    /**
     * Pushes the current screen before showing the dialog. If wrapping yields no lines, the task
     * is released and the sequence advanced, and screenId stays unchanged.
     */
    private static void showTaskDialog(String message, byte type)
    {
        pushState(screenId);
        String[] lines;
        if ((lines = GameUtil.wrapText(message, GameCanvas.font, GameCanvas.screenWidth - 36, true)) != null &&
                lines.length > 0)
        {
            // Slot 0 holds the heading, and the wrapped message lines follow it.
            dialogLines = new String[lines.length + 1];
            if (type == 0)
            {
                dialogLines[0] = "\u83b7\u5f97\u4efb\u52a1";
            }
            else
            {
                dialogLines[0] = "\u5b8c\u6210\u4efb\u52a1";
            }
            for (int i = 0; i < lines.length; i++)
            {
                dialogLines[i + 1] = lines[i];
            }

            DIALOG_STEP = 0;
            screenId = 35;
            return;
        }
        instance.releaseTask(instance.menu);
        instance.advanceSequence();
    }

    private static void drawTaskDialog(Graphics g)
    {
        if (screenId != 35)
        {
            return;
        }
        if (dialogLines == null ||
                dialogLines.length <= 0)
        {
            return;
        }
        short totalWidth = (short)GameCanvas.screenWidth;
        short totalHeight = (short)(GameCanvas.fontHeight * dialogLines.length + 30);
        short startY = (short)((GameCanvas.screenHeight - totalHeight) >> 1);
        drawTiledFrame(g, Screen.panelCapTop, Screen.panelCapBottom, Screen.frameFill, 0, startY + totalHeight / 2 - totalHeight / 2 / 5 * DIALOG_STEP, totalWidth, totalHeight / 5 * DIALOG_STEP);
        if (DIALOG_STEP < 5)
        {
            return;
        }
        int startX = 0;
        int len = dialogLines.length;
        g.setColor(16777215);
        for (int i = 0; i < len; i++)
        {
            String str;
            if (i == 0)
            {
                // The heading is wrapped in markers, but centring uses the width of the bare
                // heading, not of the marked string.
                str = "@" + dialogLines[i] + "/";
            }
            else
            {
                str = dialogLines[i];
            }
            GameUtil.drawColoredText(g, str, startX + (totalWidth - GameCanvas.font.stringWidth(dialogLines[i]) >> 1), startY + 15 + i * GameCanvas.fontHeight, 0, true);
        }
        // Integer division makes the cursor bob 1 px, switching every 3 ticks.
        drawCursor(g, startX + totalWidth - Screen.cursorImage.getWidth() - 1, startY + totalHeight - Screen.cursorImage.getHeight() - 2 + GameCanvas.tickCounter / 3 % 2);
    }

    public static void showChoiceDialog(String message, boolean adjustClip, boolean pauseInput)
    {
        pushState(screenId);
        // When set, keys stay locked after the dialog is shown.
        waitForInput = pauseInput;
        if (pauseInput)
        {
            GameCanvas.setInputLocked(true);
        }
        pressYesNo = adjustClip;
        dialogWidth = (short)(GameCanvas.screenWidth - 36);
        String[] lines;
        // Unlike showTaskDialog, this dereferences the wrap result directly, so it must not be
        // null.
        if ((lines = GameUtil.wrapText(message, GameCanvas.font, dialogWidth, true)).length > 2)
        {
            // two lines per page
            choiceLines = new String[lines.length / 2 + 1][2];
        }
        else
        {
            choiceLines = new String[1][2];
        }
        int i = 0;
        for (int j = 0; j < choiceLines.length; j++)
        {
            for (int k = 0; k < choiceLines[j].length; k++)
            {
                // Every slot is set to at least "", so drawing never meets a null line.
                choiceLines[j][k] = "";
                if (i <= lines.length - 1)
                {
                    choiceLines[j][k] = lines[i];
                    i++;
                }
            }

        }

        currentChoice = 0;
        dialogOpenStep = 0;
        screenId = 30;
    }

    private static void drawChoiceDialog(Graphics g)
    {
        if (screenId != 30)
        {
            return;
        }
        if (choiceLines == null ||
                choiceLines.length <= 0)
        {
            return;
        }
        if (pressYesNo)
        {
            GameUtil.fillScreen(g, 0);
        }
        short totalWidth = (short)GameCanvas.screenWidth;
        // The height always fits two lines, whatever the current page holds.
        short totalHeight = (short)((GameCanvas.fontHeight << 1) + 30);
        short startY = (short)((GameCanvas.screenHeight - totalHeight) >> 1);
        drawTiledFrame(g, Screen.panelCapTop, Screen.panelCapBottom, Screen.frameFill, 0, startY + totalHeight / 2 - totalHeight / 2 / 5 * dialogOpenStep, totalWidth, totalHeight / 5 * dialogOpenStep);
        if (dialogOpenStep < 5)
        {
            return;
        }
        g.setColor(16777215);
        for (int i = 0; i < choiceLines[currentChoice].length; i++)
        {
            GameUtil.drawColoredText(g, choiceLines[currentChoice][i], GameCanvas.screenWidth - GameCanvas.font.stringWidth(choiceLines[currentChoice][i]) >> 1, startY + 15 + i * GameCanvas.fontHeight, 0, true);
        }

        drawCursor(g, 0 + totalWidth - Screen.cursorImage.getWidth() - 1, startY + totalHeight - Screen.cursorImage.getHeight() - 2 + GameCanvas.tickCounter / 3 % 2);
    }

    private static boolean inputBlocked;
    private static String hintLines[];
    private static byte hintDelay;
    private static short hintHeight;

    public static void showNotice(String message, byte delay)
    {
        // Keys stay locked until hideNotice runs.
        inputBlocked = true;
        GameCanvas.setInputLocked(true);
        hintDelay = delay;
        hintLines = GameUtil.wrapText(message, GameCanvas.font, GameCanvas.screenWidth - 15 * 2, true);
        // The message lines plus 15 px padding, plus one more line for the button labels at the
        // bottom.
        hintHeight = (short)(hintLines.length * GameCanvas.fontHeight + 15 + GameCanvas.fontHeight);
    }

    private static void hideNotice()
    {
        hintHeight = 0;
        hintLines = null;
        inputBlocked = false;
        GameCanvas.setInputLocked(false);
    }

    private static void drawNotice(Graphics g)
    {
        if (!inputBlocked)
        {
            return;
        }
        short startY = (short)(GameCanvas.screenHeight - hintHeight);
        drawFramedBox(g, Screen.frameFill, 0, startY, GameCanvas.screenWidth, hintHeight);
        g.setColor(16777215);
        if (hintLines != null &&
                hintLines.length > 0)
        {
            int len = hintLines.length;
            for (int i = 0; i < len; i++)
            {
                GameUtil.drawText(g, hintLines[i], 10, startY + 5 + i * GameCanvas.fontHeight, 0);
            }

        }
        // The first label is left-aligned and the second right-aligned, both on the bottom row of
        // the box.
        GameUtil.drawText(g, TextStrings.confirmButtons[0], 10, startY + hintHeight - 5 - GameCanvas.fontHeight, 0);
        GameUtil.drawText(g, TextStrings.confirmButtons[1], GameCanvas.screenWidth - 10 - GameCanvas.font.stringWidth(TextStrings.confirmButtons[1]), startY + hintHeight - 5 - GameCanvas.fontHeight, 0);
    }

    private String pageLines[];
    private byte axisLock;
    private byte LINE_COUNT;
    private short textScrollOffset;
    private short dialogScrollX;
    private Image contextImage;
    private boolean pauseInput;
    private byte textTypingTimer;
    private short charPreRenderedCounts[];
    private byte pageIndex;
    private GameObject booking;

    private void resetScreen()
    {
        pageLines = null;
        pauseInput = false;
        contextImage = null;
        if (booking != null)
        {
            // The held object's animation is reset before the reference is dropped.
            booking.resetAnim(-1);
            booking = null;
        }
        popState();
        // Keys are cleared before the next sequence step, so the key that closed the text does not
        // act again there.
        GameCanvas.clearKeys();
        releaseTask(menu);
        advanceSequence();
    }

    private void drawTextPanel(Graphics g)
    {
        if (screenId != 25)
        {
            return;
        }
        if (pauseInput)
        {
            GameUtil.fillScreen(g, 0);
        }
        short boxHeight = (short)((GameCanvas.fontHeight << 1) + 20);
        // The panel slides up from the screen bottom in fifths of its full height.
        drawFramedPanel(g, Screen.barCapTop, Screen.barCapBottom, Screen.panelEdge, Screen.frameFill, 0, GameCanvas.screenHeight - boxHeight / 5 * textTypingTimer, GameCanvas.screenWidth, boxHeight / 5 * textTypingTimer);
        if (contextImage != null)
        {
            // portrait on the right (3) or on the left (4) side of the panel
            short imageX = 0;
            if (axisLock == 3)
            {
                // dialogScrollX offsets the portrait inward from the right edge. Any other
                // axisLock value leaves the portrait at x = 0.
                imageX = (short)(GameCanvas.screenWidth - contextImage.getWidth() - dialogScrollX);
            }
            else if (axisLock == 4)
            {
                imageX = dialogScrollX;
            }
            // Integer division rounds boxHeight down to a multiple of 5. This matches the panel's
            // fully open height, so the portrait rests on top of it.
            GameUtil.drawImage(g, contextImage, imageX, GameCanvas.screenHeight - boxHeight / 5 * 5 - contextImage.getHeight(), 0);
        }
        if (textTypingTimer < 5 || pageLines == null)
        {
            return;
        }
        g.setColor(16777215);
        for (int i = 0; i < LINE_COUNT; i++)
        {
            // Each frame reveals up to LINE_COUNT more characters, all on the line being typed.
            // When that line is complete, typing moves to the next line. It stops at the last
            // visible slot or at the end of pageLines.
            if (charPreRenderedCounts[pageIndex + textScrollOffset] < pageLines[pageIndex + textScrollOffset].length())
            {
                charPreRenderedCounts[pageIndex + textScrollOffset]++;
            }
            else if (pageIndex < LINE_COUNT - 1 && pageIndex + textScrollOffset < pageLines.length - 1)
            {
                pageIndex++;
            }
            // Stops drawing when the page runs past the last line. The typing update above still
            // runs first for this iteration.
            if (i + textScrollOffset >= pageLines.length)
            {
                break;
            }
            // Each line shows only as many characters as have been revealed so far.
            GameUtil.drawColoredText(g, pageLines[i + textScrollOffset].substring(0, charPreRenderedCounts[i + textScrollOffset]), 14, GameCanvas.screenHeight - boxHeight + 13 + i * GameCanvas.fontHeight, 0, true);
        }

        drawCursor(g, GameCanvas.screenWidth - Screen.cursorImage.getWidth() - 1, GameCanvas.screenHeight - Screen.cursorImage.getHeight() - 2 + GameCanvas.tickCounter / 3 % 2);
        GameUtil.resetClip(g);
    }

    private static void drawCursor(Graphics g, int x, int y)
    {
        GameUtil.drawImage(g, Screen.cursorImage, x, y, 0);
    }

    // The frame is always drawn from the left screen edge; x is not used.
    private static void drawTiledFrame(Graphics g, Image capTop, Image capBottom, Image edge, int x, int y, int width, int height)
    {
        if (capTop == null || capBottom == null || edge == null)
        {
            return;
        }
        // Nothing is drawn while the frame is smaller than one tile. Because of this, the first
        // opening steps of a small dialog show nothing.
        if (width < edge.getWidth() || height < edge.getHeight())
        {
            return;
        }
        short blockW = (short)edge.getWidth();
        short blockH = (short)edge.getHeight();
        short cols = (short)(width / blockW);
        short remW = (short)(width % blockW);
        short rows = (short)(height / blockH);
        short remH = (short)(height % blockH);
        // Full tiles are drawn first. The right column and bottom row are clipped to the
        // remainders, and the corner piece is drawn after the loop.
        for (short i = 0; i < cols; i++)
        {
            for (short j = 0; j < rows; j++)
            {
                GameUtil.drawImage(g, edge, 0 + i * blockW, y + j * blockH, 0);
                if (i == cols - 1)
                {
                    GameUtil.drawClippedImage(g, edge, 0 + cols * blockW, y + j * blockH, 0, 0, remW, blockH);
                }
            }

            GameUtil.drawClippedImage(g, edge, 0 + i * blockW, y + rows * blockH, 0, 0, blockW, remH);
        }

        GameUtil.drawClippedImage(g, edge, 0 + cols * blockW, y + rows * blockH, 0, 0, remW, remH);
        g.setColor(0);
        // drawRect covers width + 1 pixels, hence width - 1 for an exact outline.
        g.drawRect(0, y, width - 1, height - 1);
        g.setColor(64667);
        g.drawLine(3, y + 2, width + 0 - 3, y + 2);
        g.setColor(958175);
        g.drawLine(3, y + height - 3, width + 0 - 3, y + height - 3);
        short capH = (short)capBottom.getHeight();
        short capW = (short)capTop.getWidth();
        // Caps are drawn last so they cover the tiles and the lines at the corners.
        GameUtil.drawImage(g, capTop, 0, y, 0);
        GameUtil.drawImage(g, capBottom, 0, y + height - capH, 0);
        // Transform 2 is Sprite.TRANS_MIRROR in MIDP, so the right corner reuses the left cap
        // mirrored.
        GameUtil.drawImageRegion(g, capTop, 0, 0, capTop.getWidth(), capTop.getHeight(), 2, width + 0 - capW, y, 0);
        GameUtil.drawImageRegion(g, capBottom, 0, 0, capBottom.getWidth(), capBottom.getHeight(), 2, width + 0 - capW, y + height - capH, 0);
    }

    private static void drawFramedBox(Graphics g, Image tile, int x, int y, int width, int height)
    {
        if (tile == null)
        {
            return;
        }
        if (width < tile.getWidth() || height < tile.getHeight())
        {
            return;
        }
        drawTiledBox(g, tile, x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setColor(7856005);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    private static void drawTiledBox(Graphics g, Image tile, int x, int y, int width, int height)
    {
        if (tile == null)
        {
            return;
        }
        short blockW = (short)tile.getWidth();
        short blockH = (short)tile.getHeight();
        short cols = (short)(width / blockW);
        short remW = (short)(width % blockW);
        short rows = (short)(height / blockH);
        short remH = (short)(height % blockH);
        for (short i = 0; i < cols; i++)
        {
            for (short j = 0; j < rows; j++)
            {
                GameUtil.drawImage(g, tile, x + i * blockW, y + j * blockH, 0);
                if (i == cols - 1)
                {
                    GameUtil.drawClippedImage(g, tile, x + cols * blockW, y + j * blockH, 0, 0, remW, blockH);
                }
            }

            GameUtil.drawClippedImage(g, tile, x + i * blockW, y + rows * blockH, 0, 0, blockW, remH);
        }

        GameUtil.drawClippedImage(g, tile, x + cols * blockW, y + rows * blockH, 0, 0, remW, remH);
    }

    public static void drawFramedPanel(Graphics g, Image capTop, Image capBottom, Image edge, Image fill, int x, int y, int width, int height)
    {
        if (capTop == null || capBottom == null || edge == null || fill == null)
        {
            return;
        }
        if (width < fill.getWidth() || height < fill.getHeight())
        {
            return;
        }
        // The fill is drawn first, and the edge, lines and caps are drawn over it.
        drawTiledBox(g, fill, x, y, width, height);
        short rows = (short)((width - 2) / edge.getWidth());
        short remW = (short)((width - 2) % edge.getWidth());
        short blockW = (short)edge.getWidth();
        for (int i = 0; i < rows; i++)
        {
            GameUtil.drawImage(g, edge, x + 1 + i * blockW, y, 0);
        }

        GameUtil.drawClippedImage(g, edge, x + 1 + rows * blockW, y, 0, 0, remW, height);
        g.setColor(0);
        // The side lines start below the top cap, which covers that span.
        g.drawLine(x, y + capTop.getHeight(), x, y + height);
        g.drawLine(x + width - 1, y + capTop.getHeight(), x + width - 1, y + height);
        g.drawLine(x, y + height, x + width, y + height);
        // Only these screen ids get the extra strip, 16 px tall and ending 4 px above the panel
        // bottom.
        if (screenId == 12 || screenId == 13 || screenId == 11 || screenId == 15 || screenId == 16)
        {
            g.setColor(137238);
            g.fillRect(x, y + height - 20, width, 16);
        }
        GameUtil.drawImage(g, capTop, x, y, 0);
        GameUtil.drawImageRegion(g, capTop, 0, 0, capTop.getWidth(), capTop.getHeight(), 2, x + width - capTop.getWidth(), y, 0);
        GameUtil.drawImage(g, capBottom, x, y + height - capBottom.getHeight(), 0);
        GameUtil.drawImageRegion(g, capBottom, 0, 0, capBottom.getWidth(), capBottom.getHeight(), 2, x + width - capBottom.getWidth(), y + height - capBottom.getHeight(), 0);
    }

}
