/*
 * Static helpers for a MIDP game: lookup-table sine and cosine scaled by 256, random integers,
 * mapping key codes to action bit flags, reading text resources and pulling key=value entries from
 * them, rectangle overlap tests, image loading, and clipped, tiled, numeric, text and
 * animation-frame drawing. Several helpers read GameCanvas statics (screen size, debugMode, font).
 * wrapText and drawColoredText share four marker characters (@ $ / ^). wrapText gives them no
 * width and keeps them in the line, and drawColoredText turns them into color changes. Helpers
 * that narrow the clip end with resetClip. Animation images load on first draw and are cached in
 * the Animation.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameUtil
{
    /**
     * One generator shared by both random helpers, seeded once when the class loads.
     */
    private static final Random random = new Random();

    // Sine values scaled by 256, one entry per degree.
    private static final short sineTable[] = {
        0, 4, 8, 13, 17, 22, 26, 31,
        35, 40, 44, 48, 53, 57, 61, 66,
        70, 74, 79, 83, 87, 91, 95, 100,
        104, 108, 112, 116, 120, 124, 128, 131,
        135, 139, 143, 146, 150, 154, 157, 161,
        164, 167, 171, 174, 177, 181, 184, 187,
        190, 193, 196, 198, 201, 204, 207, 209,
        212, 214, 217, 219, 221, 223, 226, 228,
        230, 232, 233, 235, 237, 238, 240, 242,
        243, 244, 246, 247, 248, 249, 250, 251,
        252, 252, 253, 254, 254, 255, 255, 255,
        255, 255, 256, 255, 255, 255, 255, 255,
        254, 254, 253, 252, 252, 251, 250, 249,
        248, 247, 246, 244, 243, 242, 240, 238,
        237, 235, 233, 232, 230, 228, 226, 223,
        221, 219, 217, 214, 212, 209, 207, 204,
        201, 198, 196, 193, 190, 187, 184, 181,
        177, 174, 171, 167, 164, 161, 157, 154,
        150, 146, 143, 139, 135, 131, 128, 124,
        120, 116, 112, 108, 104, 100, 95, 91,
        87, 83, 79, 74, 70, 66, 61, 57,
        53, 48, 44, 40, 35, 31, 26, 22,
        17, 13, 8, 4, -1, -5, -9, -14,
        -18, -23, -27, -32, -36, -41, -45, -49,
        -54, -58, -62, -67, -71, -75, -80, -84,
        -88, -92, -96, -101, -105, -109, -113, -117,
        -121, -125, -128, -132, -136, -140, -144, -147,
        -151, -155, -158, -162, -165, -168, -172, -175,
        -178, -182, -185, -188, -191, -194, -197, -199,
        -202, -205, -208, -210, -213, -215, -218, -220,
        -222, -224, -227, -229, -231, -233, -234, -236,
        -238, -239, -241, -243, -244, -245, -247, -248,
        -249, -250, -251, -252, -253, -253, -254, -255,
        -255, -256, -256, -256, -256, -256, -256, -256,
        -256, -256, -256, -256, -255, -255, -254, -253,
        -253, -252, -251, -250, -249, -248, -247, -245,
        -244, -243, -241, -239, -238, -236, -234, -233,
        -231, -229, -227, -224, -222, -220, -218, -215,
        -213, -210, -208, -205, -202, -199, -197, -194,
        -191, -188, -185, -182, -178, -175, -172, -168,
        -165, -162, -158, -155, -151, -147, -144, -140,
        -136, -132, -129, -125, -121, -117, -113, -109,
        -105, -101, -96, -92, -88, -84, -80, -75, -71,
        -67, -62, -58, -54, -49, -45, -41, -36,
        -32, -27, -23, -18, -14, -9, -5
    };

    /**
     * Shifting right by one without sign clears the sign bit, so the dividend is never negative
     * and the result lies in 0..limit-1 for a positive limit. For example, nextInt() = -6 becomes
     * a large positive value before the modulo. A limit of 0 throws ArithmeticException.
     */
    public static final int randomBelow(int limit)
    {
        return (random.nextInt() >>> 1) % limit;
    }

    /**
     * nextInt() may be negative and Java's % keeps the dividend's sign, so the result ranges from
     * -4 to 4.
     */
    public static final int randomMod5(int limit)
    {
        return random.nextInt() % 5;
    }

    /**
     * Only the angle's remainder modulo 360 indexes the table, so 370 reads the same entry as 10.
     * A negative angle gives a negative remainder and an out-of-range index, so callers must pass
     * angle >= 0.
     */
    public static final short sin(int angle)
    {
        return sineTable[angle % 360];
    }

    /**
     * Cosine comes from the sine table shifted by a quarter turn. For example, cos(0) reads index
     * 90, which holds 256.
     */
    public static final short cos(int angle)
    {
        return sin(angle + 90);
    }

    /**
     * Multiplies by table entry 45 (181, about 0.707 × 256), so the result is still scaled by 256.
     * For example, value 10 gives 1810, and 1810 / 256 ≈ 7.07.
     */
    public static int scaleBySin45(int value, short fixedScale)
    {
        return (value * sin(45));
    }

    /**
     * Reads index 135, which also holds 181, so for a positive value the result matches
     * scaleBySin45.
     */
    public static int scaleByCos45(int value, short fixedScale)
    {
        return (value * sin(45 + 90));
    }

    /**
     * Several key codes share one result. For example, keys 1, 50 and 116 all return 0x0404. Some
     * results set two bits at once (0x0404, 0x0900, 0x1010, 0x2040, 0x4020), so a test against
     * either bit matches. Any code not listed returns 0, meaning no action.
     */
    public static int keyToFlag(int key)
    {
        // Maps a key code to its action bit flags.
        switch (key) {
            case 1:  return 0x0404;
            case 2:  return 0x0900;
            case 3:  return 0x1010;
            case 4:  return 0x2040;
            case 5:  return 0x4020;
            case 6:  return 0x8000;
            case 7:  return 0x10000;
            case 21: return 0x8000;
            case 22: return 0x10000;
            case 30: return 0x8000;
            case 31: return 0x10000;
            case 35: return 0x40000;
            case 42: return 0x20000;
            case 48: return 0x0001;
            case 49: return 0x0002;
            case 50: return 0x0404;
            case 51: return 0x0008;
            case 52: return 0x1010;
            case 53: return 0x4020;
            case 54: return 0x2040;
            case 55: return 0x0080;
            case 56: return 0x0900;
            case 57: return 0x0200;
            case 98: return 0x0900;
            case 102: return 0x1010;
            case 103: return 0x4020;
            case 104: return 0x2040;
            case 106: return 0x40000;
            case 109: return 0x0001;
            case 110: return 0x0200;
            case 114: return 0x0002;
            case 116: return 0x0404;
            case 117: return 0x20000;
            case 118: return 0x0080;
            case 121: return 0x0008;
            default: return 0;
        }
    }

    /**
     * Restores the clip to the full GameCanvas screen. The clipping draw helpers below call this
     * so their narrowed clip does not leak into later drawing.
     */
    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Leaves the Graphics color set to the given color after the fill.
     */
    public static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws only while GameCanvas.debugMode is set, offsets the rect by the origin, and restores
     * the previous color.
     */
    public static void drawDebugRect(Graphics g, int color, Rect rect, short originX, short originY)
    {
        if (rect == null) {
            return;
        }
        if (GameCanvas.debugMode) {
            int oldColor = g.getColor();
            g.setColor(color);
            g.drawRect(rect.x - originX, rect.y - originY, rect.width, rect.height);
            g.setColor(oldColor);
        }
    }

    /**
     * Reads the entire resource on every call. The value is the text after the first '=' that
     * follows the first occurrence of key, up to the next CRLF. For example, content "speed=5\r\n"
     * with key "speed" gives keyIndex 0, equalsIndex 5, lineEnd 7 and the value "5". Matching is
     * by substring, so the first place the key text appears wins, even inside a longer name. A
     * missing or empty resource returns null. The value must be followed by "\r\n", because
     * substring throws when lineEnd is -1.
     */
    public static String findValue(String path, String key)
    {
        String content;
        if (((content = readResourceText(path)) == null) || content.equals("")) {
            return null;
        }
        int keyIndex = content.indexOf(key, 0);
        int equalsIndex = content.indexOf("=", keyIndex);
        int lineEnd = content.indexOf("\r\n", equalsIndex);
        String value = content.substring(equalsIndex + 1, lineEnd);
        return value;
    }

    /**
     * Unlike findValue, this works on text already in memory and returns "" when start is absent.
     * A missing end takes the rest of the string. For example, data "a=1;b=2" with start "b" and
     * end ";" gives startIndex 4, equalsIndex 5, and no ';' after it, so the result is "2".
     */
    public static String findValueBetween(String data, String start, String end)
    {
        int startIndex = data.indexOf(start, 0);
        if (startIndex == -1) {
            return "";
        }
        int equalsIndex = data.indexOf("=", startIndex);
        int endIndex = data.indexOf(end, equalsIndex);
        if (endIndex == -1) {
            endIndex = data.length();
        }
        return data.substring(equalsIndex + 1, endIndex);
    }

    /**
     * Returns false for a null rect or one with a non-positive width or height. Each comparison
     * uses >= or <=, so rects that only share an edge count as intersecting. For example, a at x 0
     * with width 10 and b at x 10 overlap on x because 10 >= 10.
     */
    public static boolean intersects(Rect a, Rect b)
    {
        if ((a == null) || (b == null) || (a.width <= 0) || (a.height <= 0) || (b.width <= 0) || (b.height <= 0)) {
            return false;
        }
        if ((((a.x + a.width) >= b.x) && ((b.x + b.width) >= a.x) && ((a.y + a.height) >= b.y) && (a.y <= (b.y + b.height))))
            return true;
        else
            return false;
    }

    /**
     * Follows the same rules as intersects, but takes the coordinates directly. The short sums are
     * promoted to int before comparison, so they cannot wrap at the short range.
     */
    public static boolean rectsIntersect(short aX, short aY, short aW, short aH, short bX,
                                         short bY, short bW, short bH)
    {
        if ((aW <= 0) || (aH <= 0) || (bW <= 0) || (bH <= 0)) {
            return false;
        }
        if ((((aX + aW) >= bX) && ((bX + bW) >= aX) && ((aY + aH) >= bY) && (aY <= (bY + bH))))
            return true;
        else
            return false;
    }

    /**
     * Returns null when createImage throws IOException. The failure is logged with the path only
     * in debug mode, so callers must check for null.
     */
    public static Image loadImage(String path)
    {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (IOException e) {
            debugLog((new StringBuffer()).append("\u52a0\u8f7d\u56fe\u7247\u9519\u8bef\uff01 \u65b9\u5f0f1  \u8def\u5f84\uff1a").append(path).toString());
        }
        return image;
    }

    /**
     * Returns a non-null image unchanged without touching the path. This lets drawAnimFrame pass a
     * cache slot and store whatever comes back. On load failure it returns null, so the slot stays
     * empty and is retried on the next draw.
     */
    public static Image loadImageIfAbsent(Image image, String path)
    {
        if (image != null) {
            return image;
        }
        try
        {
            image = Image.createImage(path);
        }
        catch (IOException e) {
            debugLog((new StringBuffer()).append("\u52a0\u8f7d\u56fe\u7247\u9519\u8bef\uff01\u65b9\u5f0f2  \u8def\u5f84\uff1a").append(path).toString());
        }
        return image;
    }

    /**
     * Walks back from the last character until it reaches a '/'. For example, "/img/a.png" stops
     * at index 4 and returns "/img". A path whose only slash is at index 0, or that has no slash
     * (index falls to -1), returns "". An empty path throws, because the first substring starts at
     * -1.
     */
    public static String getParentPath(String path)
    {
        int index = path.length() - 1;
        int end = path.length();
        for (String segment = path.substring(index, end); !segment.equals("/") && --index >= 0; segment = path.substring(index, end)) {
            end--;
        }

        String parent = "";
        if (index > 0) {
            parent = path.substring(0, index);
        }
        return parent;
    }

    /**
     * Prints only while GameCanvas.debugMode is set.
     */
    public static void debugLog(String message)
    {
        if (!GameCanvas.debugMode) {
            return;
        }
        System.out.println(message);
    }

    /**
     * Returns the whole resource decoded as UTF-8, or "" when the resource is missing. Any
     * exception while reading is swallowed, so a read failure also returns "" and callers cannot
     * tell it from an empty file. The resource is looked up through String's class, so the path
     * should be absolute from the resource root. The missing-file message prints to System.out
     * even with debugMode off.
     */
    public static String readResourceText(String path)
    {
        String content = "";
        InputStream inputStream = null;
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        byte buffer[] = new byte[1024];
        try
        {
            if ((inputStream = "".getClass().getResourceAsStream(path)) != null) {
                int bytesRead;
                // The loop stops when read returns -1 at end of stream. It also stops on a read of
                // 0 bytes.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    dataOutput.write(buffer, 0, bytesRead);
                }

                byte bytes[] = byteOutput.toByteArray();
                content = new String(bytes, "UTF-8");
            }
            else {
                System.out.println((new StringBuffer()).append("\u672a\u627e\u5230\u6587\u4ef6").append(path).toString());
            }
        }
        catch (Exception exception) { }
        finally
        {
            // The finally block closes the input stream only if it was opened. The in-memory
            // output streams are always closed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                dataOutput.close();
                byteOutput.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * A '&' forces a line break and is dropped from the output. The four color markers count zero
     * width but are kept in the text. When adding a character pushes the width past maxWidth, the
     * line so far is emitted and that character starts the next line. For example, with 8-pixel
     * characters and maxWidth 20, "abcd" becomes "ab" (c would reach 24) and "cd". A trailing '&'
     * leaves an empty buffer, so no final empty line is added. Null or empty text returns an empty
     * array, not null.
     */
    public static String[] wrapText(String text, Font font, int maxWidth, boolean outlined)
    {
        if ((text == null) || text.equals("")) {
            return new String[0];
        }
        Vector lines = new Vector();
        StringBuffer buffer = new StringBuffer();
        int textLength = text.length();
        int width = 0;
        int i;
        for (i = 0; i < textLength; i++) {
            char current;
            if ((current = text.charAt(i)) == '&') {
                width = 0;
                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            } else {
                if (current != '@' && current != '$' && current != '/' && current != '^') {
                    width += font.charWidth(current);
                }
                if (width > maxWidth) {
                    // The overflowing character starts the new line, so its width becomes the new
                    // running total.
                    width = 0 + font.charWidth(current);
                    lines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
                buffer.append(current);
            }
        }

        if ((i == textLength) && (buffer.length() > 0)) {
            lines.addElement(buffer.toString());
        }

        int lineCount;
        if ((lineCount = lines.size()) > 0) {
            String wrapped[] = new String[lineCount];
            for (int j = 0; j < lineCount; j++) {
                wrapped[j] = (String) lines.elementAt(j);
            }
            return wrapped;
        }
        else {
            return null;
        }
    }

    /**
     * The marker characters @, $, ^ and / switch to red, green, yellow and white, and draw
     * nothing. Every other character is drawn alone at a running x that advances by
     * GameCanvas.font's width. The last color set stays on g after the call. The non-outlined path
     * draws with g's current font, but the advance still comes from GameCanvas.font.
     */
    public static void drawColoredText(Graphics g, String text, int x, int y, int anchor, boolean outlined)
    {
        int length = text.length();
        int textX = x;
        for (int i = 0; i < length; i++) {
            String ch = text.substring(i, i + 1);
            boolean colorChanged = false;
            if (ch.equals("@")) {
                g.setColor(0xff0000);
                colorChanged = true;
            } else if (ch.equals("$")) {
                g.setColor(0x00ff00);
                colorChanged = true;
            } else if (ch.equals("^")) {
                g.setColor(0xffff00);
                colorChanged = true;
            } else if (ch.equals("/")) {
                g.setColor(0xffffff);
                colorChanged = true;
            }
            if (!colorChanged) {
                if (outlined) {
                    // The outline is black (0) and the fill is the current color, which is the
                    // last marker color, if any.
                    drawOutlinedText(g, ch, textX, y, g.getColor(), 0, anchor, GameCanvas.font);
                } else {
                    drawText(g, ch, textX, y, anchor);
                }
                textX += GameCanvas.font.stringWidth(ch);
            }
        }
    }

    /**
     * A null text is ignored instead of reaching drawString.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        if (text == null) {
            return;
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the text four times at diagonal one-pixel offsets in the outline color, then once on
     * top in the fill color. The font is restored afterwards, but the color is left as fillColor.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor,
                                        int outlineColor, int anchor, Font font)
    {
        Font oldFont = g.getFont();
        g.setColor(outlineColor);
        g.setFont(font);
        drawText(g, text, x - 1, y - 1, anchor);
        drawText(g, text, x - 1, y + 1, anchor);
        drawText(g, text, x + 1, y - 1, anchor);
        drawText(g, text, x + 1, y + 1, anchor);
        g.setColor(fillColor);
        drawText(g, text, x, y, anchor);
        g.setFont(oldFont);
    }

    /**
     * Uses the same four-offset pass as drawOutlinedText, with a fixed black outline and anchor 0,
     * which MIDP treats as TOP|LEFT. The fill color comes from the three fill components. The font
     * is restored afterwards, and the color stays at the fill.
     */
    public static void drawShadowedText(Graphics g, String text, int x, int y, int fillRed,
                                        int fillGreen, int fillBlue, int ignoredRed, int ignoredGreen,
                                        int ignoredBlue, int shadowOffset, Font font)
    {
        Font oldFont = g.getFont();
        g.setColor(0, 0, 0);
        g.setFont(font);
        drawText(g, text, x - 1, y - 1, 0);
        drawText(g, text, x - 1, y + 1, 0);
        drawText(g, text, x + 1, y - 1, 0);
        drawText(g, text, x + 1, y + 1, 0);
        g.setColor(fillRed, fillGreen, fillBlue);
        drawText(g, text, x, y, 0);
        g.setFont(oldFont);
    }

    /**
     * The sequence index picks a frame id from animation.sequences. Each part of that frame names
     * a partTable entry [x, y, width, height, imageIndex] plus its own [entryIndex, offsetX,
     * offsetY, orientation]. A sequence or frame index past the end falls back to 0, but a
     * negative index is not checked. Unflipped parts anchor TOP|LEFT (20). Flipped parts negate
     * the part's x and anchor TOP|RIGHT (24), so each part mirrors about x.
     */
    public static void drawAnimFrame(Graphics g, Animation animation, int x, int y, int sequenceIndex,
                                     int frameIndex, boolean flipped)
    {
        if (animation == null) {
            return;
        }
        int originX = 0;
        int originY = 0;
        if (animation != null) {
            if (sequenceIndex >= animation.sequences.length) {
                sequenceIndex = 0;
            }
            if (frameIndex > (animation.sequences[sequenceIndex]).length - 1) {
                frameIndex = 0;
            }
            short frameId = (animation.sequences[sequenceIndex])[frameIndex];
            int partCount = (animation.frameParts[frameId]).length;
            for (int i = 0; i < partCount; i++) {
                int offsetX = 0;
                int offsetY = 0;
                short part[] = animation.frameParts[frameId][i];
                short source[] = animation.partTable[part[0]];
                int transform = 0;
                // Map the stored orientation code to a drawRegion transform and its offset.
                switch (part[3]) {
                    case 0:
                        transform = Sprite.TRANS_NONE;
                        break;

                    case 1:
                        transform = Sprite.TRANS_ROT90;
                        // With a TOP|LEFT anchor, the rotated region is shifted back by its width
                        // or height, depending on the rotation, so it occupies the same box as the
                        // unrotated part.
                        offsetX = -source[3];
                        break;

                    case 2:
                        transform = Sprite.TRANS_ROT180;
                        offsetX = -source[2];
                        offsetY = -source[3];
                        break;

                    case 3:
                        transform = Sprite.TRANS_ROT270;
                        offsetY = -source[2];
                        break;

                    case 4:
                        transform = Sprite.TRANS_MIRROR;
                        offsetX = -source[2];
                        break;

                    case 5:
                        transform = Sprite.TRANS_MIRROR_ROT90;
                        offsetX = -source[3];
                        offsetY = -source[2];
                        break;

                    case 6:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        offsetY = -source[3];
                        break;

                    case 7:
                        transform = Sprite.TRANS_MIRROR_ROT270;
                        break;

                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }
                Image image;
                // Images load on first use and are cached back into animation.images, so later
                // frames reuse them.
                if ((image = animation.images[source[4]]) == null) {
                    animation.images[source[4]] = loadImageIfAbsent(animation.images[source[4]], animation.imagePaths[source[4]]);
                    image = animation.images[source[4]];
                }
                if (flipped) {
                    // Mirror the transform horizontally.
                    switch (transform) {
                        case Sprite.TRANS_NONE:
                            transform = Sprite.TRANS_MIRROR;
                            break;

                        case Sprite.TRANS_MIRROR_ROT180:
                            transform = Sprite.TRANS_ROT180;
                            break;

                        case Sprite.TRANS_MIRROR:
                            transform = Sprite.TRANS_NONE;
                            // Cases that flip between a mirrored and an unmirrored transform
                            // replace the earlier negative offset with a positive one, because
                            // with the TOP|RIGHT anchor the extent runs the other way.
                            offsetX = source[2];
                            break;

                        case Sprite.TRANS_ROT180:
                            transform = Sprite.TRANS_MIRROR_ROT180;
                            offsetX = source[2];
                            break;

                        case Sprite.TRANS_MIRROR_ROT270:
                            transform = Sprite.TRANS_ROT90;
                            break;

                        case Sprite.TRANS_ROT90:
                            transform = Sprite.TRANS_MIRROR_ROT270;
                            offsetX = source[3];
                            break;

                        case Sprite.TRANS_ROT270:
                            transform = Sprite.TRANS_MIRROR_ROT90;
                            break;

                        case Sprite.TRANS_MIRROR_ROT90:
                            transform = Sprite.TRANS_ROT270;
                            offsetX = source[3];
                            break;

                        default:
                            break;
                    }
                    // For example, a part at x 5 drawn at x 100 lands at 95 when flipped, with the
                    // region's right edge on that point.
                    drawImageRegion(g, image, source[0], source[1], source[2], source[3], transform, (-part[1] + x) + offsetX, (part[2] + y) + offsetY, 24);
                } else {
                    drawImageRegion(g, image, source[0], source[1], source[2], source[3], transform, part[1] + x + offsetX, part[2] + y + offsetY, 20);
                }
            }

            // Green is the frame box and red is the frame rect. Both are drawn only while
            // GameCanvas.debugMode is set.
            if (GameCanvas.debugMode) {
                Rect rect = Animation.getFrameBox(animation, sequenceIndex, frameIndex, flipped);
                g.setColor(0, 255, 0);
                if (rect != null) {
                    g.drawRect(x + rect.x, y + rect.y, rect.width, rect.height);
                }
                rect = Animation.getFrameRect(animation, sequenceIndex, frameIndex, flipped);
                g.setColor(255, 0, 0);
                if (rect != null) {
                    g.drawRect(x + rect.x, y + rect.y, rect.width, rect.height);
                }
            }
        }
    }

    /**
     * Treats the image as a grid of width×height cells numbered row by row. For example, a
     * 100-pixel-wide image with width 10 has 10 columns, so index 23 is row 2, column 3. The image
     * is then drawn at (x-30, y-20) inside a clip of one cell, and the clip is reset to the full
     * screen.
     */
    public static void drawTiledImage(Graphics g, Image image, int x, int y, int width, int height, int index)
    {
        int columns = image.getWidth() / width;
        int row = index / columns;
        int column = index % columns;
        g.setClip(x, y, width, height);
        drawImage(g, image, x - column * width, y - row * height, 0);
        resetClip(g);
    }

    /**
     * Shows a clipWidth×clipHeight window at (x, y) of the image shifted left by drawX. A
     * non-positive clip size draws nothing.
     */
    public static void drawClippedImage(Graphics g, Image image, int x, int y, int drawX, int drawY,
                                        int clipWidth, int clipHeight)
    {
        if ((clipWidth <= 0) || (clipHeight <= 0)) {
            return;
        }
        resetClip(g);
        g.setClip(x, y, clipWidth, clipHeight);
        drawImage(g, image, x - drawX, y, 0);
        resetClip(g);
    }

    /**
     * The image must be a strip of digit cells where digit d sits at cell index d, as
     * drawTiledImage reads it. Digits are drawn left to right, most significant first. For
     * example, 305 with digitWidth 8 draws 3, 0 and 5 at x, x+8 and x+16 and returns 24. A
     * negative number draws nothing and returns 0.
     */
    public static short drawNumber(Graphics g, Image image, int number, int x, int y, int digitWidth,
                                   int digitHeight)
    {
        if (number < 0) {
            return 0;
        }
        Vector digits = new Vector();
        splitDigits(number, digits);
        int digitCount = digits.size();
        if (digitCount <= 0) {
            return 0;
        }
        resetClip(g);
        for (int i = 0; i < digitCount; i++) {
            drawTiledImage(g, image, x + i * digitWidth, y, digitWidth, digitHeight, ((Byte)digits.elementAt(i)).byteValue());
        }
        short width = (short)(digitCount * digitWidth);
        resetClip(g);
        return width;
    }

    /**
     * Recursing before appending puts the most significant digit first. For example, 42 calls
     * splitDigits(4), which appends 4, and then 2 is appended. Zero appends a single 0, and
     * negative values append nothing.
     */
    public static void splitDigits(int value, Vector digits)
    {
        if (value < 0) {
            return;
        }
        if (value < 10) {
            digits.addElement(new Byte((byte)value));
            return;
        }
        splitDigits(value / 10, digits);
        digits.addElement(new Byte((byte)(value % 10)));
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * A region with a non-positive size, or one extending past the image, is skipped silently.
     * Without this check MIDP's drawRegion would throw IllegalArgumentException.
     */
    public static void drawImageRegion(Graphics g, Image image, int sourceX, int sourceY,
                                       int width, int height, int transform, int destX, int destY,
                                       int anchor)
    {
        if ((width <= 0) || (height <= 0) || (sourceX < 0) || (sourceY < 0) ||
            ((sourceX + width) > image.getWidth()) || ((sourceY + height) > image.getHeight())) {
            return;
        }
        g.drawRegion(image, sourceX, sourceY, width, height, transform, destX, destY, anchor);
    }
    /**
     * The alpha byte picks the path: 0xff draws an opaque fillRect, 0 draws nothing, and anything
     * else blends an ARGB buffer through drawRGB with alpha processing on. The buffer holds width
     * × height ints, so a large translucent rect allocates one int per pixel on each call.
     */
    public static final void fillRectArgb(Graphics g, int x, int y, int width, int height, int color)
    {
        if (width <= 0 || height <= 0) {
            return;
        }
        int alpha = color & 0xff000000;
        if (alpha == 0xff000000) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
            return;
        }
        if (alpha == 0) {
            return;
        }
        int[] rgb = new int[width * height];
        rgb[0] = color;
        // Fill the buffer by doubling the already filled part each pass.
        for (int i = 1; i < rgb.length; i += i) {
            int copyLength = i;
            if (i + copyLength > rgb.length) {
                copyLength = rgb.length - i;
            }
            System.arraycopy(rgb, 0, rgb, i, copyLength);
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
}
