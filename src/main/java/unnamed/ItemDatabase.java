/*
 * Static item and intro tables, filled elsewhere. findItem scans every category's items in order
 * and returns the first with the id, or null. findIntro returns the first matching intro's text,
 * or an empty string.
 */
package unnamed;

public final class ItemDatabase {
    public static ItemCategory[] categories;
    public static TaskIntro[] intros;

    public static Item findItem(int id) {
        for (int i = 0; i < categories.length; ++i) {
            for (int j = 0; j < categories[i].items.length; ++j) {
                if (categories[i].items[j].id != id) continue;
                return categories[i].items[j];
            }
        }
        return null;
    }

    public static String findIntro(int id) {
        for (int i = 0; i < intros.length; ++i) {
            if (intros[i].id != id) continue;
            return intros[i].text;
        }
        return "";
    }
}
