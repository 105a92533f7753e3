/*
 * A pickup on the map that loops its drop animation. Once its hit box meets another object's box,
 * it hands over gold or items, writes a log line and goes inactive. The game calls update with the
 * object to test against and draw to show it, and both return at once when inactive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemDrop
extends GameObject {
    public int count;
    public static GameObject[] entries;

    public ItemDrop(byte kindCode, int kind) {
        // Type code 9 goes to GameObject, and each drop starts with a count of 1.
        super((byte) 9);
        this.kind = kind;
        this.count = 1;
    }

    public final void update(GameObject other) {
        if (!this.active) {
            return;
        }
        // Frames advance every third tick and wrap to 0 after the last frame of sequence 0.
        if (GameCanvas.tickCounter % 3 == 0) {
            if (this.frameIndex < Animation.getSequenceLength(GameImages.fallItemAnim, 0) - 1) {
                ++this.frameIndex;
            } else {
                this.frameIndex = 0;
            }
        }
        // The frame box is relative to the sprite, so it is moved by x and y into world
        // coordinates before the test against other.box.
        this.hitBox = Animation.getFrameBox(GameImages.fallItemAnim, this.animIndex, this.frameIndex, false);
        this.hitBox.setPosition(this.hitBox.x + this.x, this.hitBox.y + this.y);
        if (GameUtil.intersects(this.hitBox, other.box)) {
            // Kind 10000 marks a gold drop rather than an item id.
            if (this.kind == 10000) {
                int amount = GameUtil.randomBelow(11) + 10;
                other.addGold(amount);
                GameScreen.instance.pushLogLine(new StringBuffer("\u91d1\u5e01 +").append(amount).toString());
            } else {
                Item item;
                // Equipment categories hold one Item per unit, so count separate items are added.
                // Otherwise a single Item carries count in stock.
                if (ItemDatabase.categories[ItemDatabase.findItem(this.kind).kind].isEquipment) {
                    for (int i = 0; i < this.count; ++i) {
                        other.addItem(new Item(this.kind));
                    }
                } else {
                    item = new Item(this.kind);
                    item.stock = this.count;
                    other.addItem(item);
                }
                item = ItemDatabase.findItem(this.kind);
                // Item 400 of kind 4 also opens a dialog besides writing the log line.
                if (item.kind == 4 && item.id == 400) {
                    GameScreen.instance.pushLogLine(new StringBuffer(String.valueOf(item.name)).append(" x").append(this.count).append("(\u4efb\u52a1\u7269\u54c1)").toString());
                    GameScreen.showChoiceDialog(new StringBuffer("$\u4efb\u52a1\u7269\u54c1/&").append(item.name).append(" x").append(this.count).toString(), false, false);
                } else {
                    GameScreen.instance.pushLogLine(new StringBuffer(String.valueOf(item.name)).append(" x").append(this.count).toString());
                }
            }
            // Deactivated so it is collected only once. After that draw and update return at
            // once.
            this.active = false;
        }
    }

    public final void draw(Graphics g) {
        if (!this.active) {
            return;
        }
        GameUtil.drawAnimFrame(g, GameImages.fallItemAnim, this.x - TileMap.viewX, this.y - TileMap.viewY, this.animIndex, this.frameIndex, false);
    }
}
