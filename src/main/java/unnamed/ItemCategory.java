/*
 * Lazily loads each category's image from its imagePath and caches it in the static images array,
 * indexed like ItemDatabase.categories; images must be allocated before loadImage is called.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ItemCategory {
    public String imagePath;
    public boolean isEquipment;
    public Item[] items;
    public static Image[] images;

    public static Image loadImage(int index) {
        if (ItemCategory.images[index] == null) {
            ItemCategory.images[index] = GameUtil.loadImageIfAbsent(ItemCategory.images[index], ItemDatabase.categories[index].imagePath);
        }
        return ItemCategory.images[index];
    }
}
