/*
 * Short-lived on-screen effects kept in the shared static list effects: type 1 shows a number that
 * grows and rises, and type 2 shows a critical image. Callers build an effect, pass it to
 * register, then call update once per tick and render each frame. update advances frames and drops
 * effects that went inactive on the previous pass. A separate single-slot pending queue drives
 * renderPending, which draws a pulsing frame in the four screen corners until its cycle ends and
 * clears the queue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class FloatingEffect {
    private byte type;
    private boolean active;
    private short lifetime;
    private short x;
    private short y;
    private int value;
    private int digitCount;
    private short lift;
    private short frame;
    /**
     * Shared by update and render. Positions stored here are world coordinates, which become
     * screen ones by subtracting TileMap.viewX and viewY.
     */
    public static Vector effects = new Vector();
    private static Vector pending = new Vector();
    /**
     * Step counter for renderPending, kept across calls. It picks the image through pulse % 2 and
     * decides when the cycle ends.
     */
    private static byte pulse;

    public FloatingEffect(byte type) {
        this.type = type;
        this.active = true;
    }

    public FloatingEffect(byte type, short x, short y, int value) {
        this(type);
        this.x = x;
        this.y = y;
        this.value = value;
        this.lift = 0;
        Vector digits = new Vector();
        GameUtil.splitDigits(value, digits);
        // digitCount is the number of digits in value and is used to centre the number. For example,
        // 407 gives 3.
        this.digitCount = digits.size();
    }

    /**
     * Does nothing while effects is null, so an effect registered then is lost.
     */
    public static void register(FloatingEffect effect) {
        if (effects == null) return;
        effects.addElement(effect);
    }

    public static void update() {
        FloatingEffect effect;
        if (effects == null || effects.size() <= 0) return;
        int n = effects.size();
        for (int i = 0; i < n; i++) {
            effect = (FloatingEffect) effects.elementAt(i);
            if (!effect.active) {
                // An effect deactivated on an earlier pass is removed here. n is refreshed and i
                // is stepped back so the element shifted into slot i is not skipped.
                effects.removeElementAt(i);
                n = effects.size();
                --i;
                continue;
            }
            if (!effect.active) {
                continue;
            }
            if (effect.lifetime > 0) {
                --effect.lifetime;
            }
            switch (effect.type) {
                // Type 1 runs 16 updates. Frame goes 1 to 15, and frames 10 to 15 each add 2 to
                // lift, 12 pixels in all. On the 16th update frame passes 15, is reset and the
                // effect goes inactive, to be removed on the next pass.
                case 1: {
                    ++effect.frame;
                    if (effect.frame > 15) {
                        effect.frame = 0;
                        effect.lift = 0;
                        effect.active = false;
                    }
                    if (effect.frame < 10) break;
                    effect.lift = (short) (effect.lift + 2);
                    break;
                }
                // Type 2 goes inactive on the update that brings frame to 10, so it is drawn after
                // updates 1 to 9.
                case 2: {
                    ++effect.frame;
                    if (effect.frame < 10) break;
                    effect.active = false;
                }
            }
        }
    }

    public static void render(Graphics g) {
        FloatingEffect effect;
        if (effects == null || effects.size() <= 0) return;
        int n = effects.size();
        for (int i = 0; i < n; i++) {
            effect = (FloatingEffect) effects.elementAt(i);
            if (!effect.active) {
                continue;
            }
            switch (effect.type) {
                case 1: {
                    // the number is centred on x, digit by digit
                    if (effect.frame < 5) {
                        // Small digits are 15 wide, so the left edge sits (digitCount / 2) * 15
                        // left of x, plus 7 for an odd count: 3 digits give 15 + 7 = 22, about
                        // half of 45. Frames from 5 on use the 17-wide big set instead, adding 8
                        // for odd counts.
                        GameUtil.drawNumber(g, GameImages.smallNumbers, effect.value, effect.x - (effect.digitCount % 2 == 0 ? (effect.digitCount >> 1) * 15 : (effect.digitCount >> 1) * 15 + 7) - TileMap.viewX, effect.y - TileMap.viewY - effect.lift, 15, 18);
                        break;
                    }
                    GameUtil.drawNumber(g, GameImages.bigNumbers, effect.value, effect.x - (effect.digitCount % 2 == 0 ? (effect.digitCount >> 1) * 17 : (effect.digitCount >> 1) * 17 + 8) - TileMap.viewX, effect.y - TileMap.viewY - effect.lift, 17, 22);
                    break;
                }
                case 2: {
                    // Drawn at its world position shifted to the screen with anchor HCENTER |
                    // BOTTOM. It ignores lift.
                    GameUtil.drawImage(g, GameImages.criticalImage, effect.x - TileMap.viewX, effect.y - TileMap.viewY, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
    }

    /**
     * Single slot: while an effect is pending, any further one is dropped rather than queued.
     */
    public static void enqueue(FloatingEffect e) {
        if (pending.size() > 0) return;
        pending.addElement(e);
    }

    public static void renderPending(Graphics g) {
        int n = pending.size();
        if (n <= 0) return;
        // the same frame, mirrored, in all four screen corners
        GameUtil.drawImageRegion(g, GameImages.bjImages[pulse % 2], 0, 0, GameImages.bjImages[pulse % 2].getWidth(), GameImages.bjImages[pulse % 2].getHeight(), Sprite.TRANS_NONE, 0, 0, 0);
        GameUtil.drawImageRegion(g, GameImages.bjImages[pulse % 2], 0, 0, GameImages.bjImages[pulse % 2].getWidth(), GameImages.bjImages[pulse % 2].getHeight(), Sprite.TRANS_MIRROR, GameCanvas.screenWidth - GameImages.bjImages[pulse % 2].getWidth(), 0, 0);
        GameUtil.drawImageRegion(g, GameImages.bjImages[pulse % 2], 0, 0, GameImages.bjImages[pulse % 2].getWidth(), GameImages.bjImages[pulse % 2].getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, GameCanvas.screenHeight - GameImages.bjImages[pulse % 2].getHeight(), 0);
        GameUtil.drawImageRegion(g, GameImages.bjImages[pulse % 2], 0, 0, GameImages.bjImages[pulse % 2].getWidth(), GameImages.bjImages[pulse % 2].getHeight(), Sprite.TRANS_ROT180, GameCanvas.screenWidth - GameImages.bjImages[pulse % 2].getWidth(), GameCanvas.screenHeight - GameImages.bjImages[pulse % 2].getHeight(), 0);
        // pulse advances on even ticks only, so each image stays up for about two ticks.
        if (GameCanvas.tickCounter % 2 == 0) {
            ++pulse;
        }
        // The cycle ends after bjImages.length * 2 steps. With two images that is 4 steps, about 8
        // ticks, after which pending is cleared so enqueue accepts a new effect.
        if (pulse >= GameImages.bjImages.length << 1) {
            pulse = 0;
            pending.removeAllElements();
        }
    }
}
