package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An event area of the map script (type 3). It has no animation: area is its box, with x,
 * y as its top-left corner, and headDir the side the hero must face (5 any side).
 */
public final class Character extends GameObject {
    // 区域范围
    public Rect area;

    public Character(byte type, int id, short x, short y, short w, short h, byte dir) {
        super(type);
        this.kind = id;
        setPosition(x, y);
        setHeadDir(dir);
        this.area = new Rect(x, y, w, h);
    }

    /**
     * Keeps the area on the object's position.
     */
    public final void update(GameObject other) {
        if (!this.active) {
            return;
        }
        this.area.setPosition(this.x, this.y);
    }

    /**
     * Areas are invisible; in debug mode their outline is drawn.
     */
    public final void draw(Graphics g) {
        if (this.active && GameCanvas.debugMode) {
            GameUtil.drawDebugRect(g, 0xff0000, this.area, TileMap.viewX, TileMap.viewY);
        }
    }
}
