/*
 * Keeps a static table of position entries and scans it linearly for the first entry with a
 * matching id, returning null if nothing matches.
 */
package unnamed;

public final class PositionData {

    public short action;

    public int id, aniId;

    public static PositionData[] all;

    /**
     * 取 id（表中的 @id）等于 id 的一项，没有则返回 null。type 是调用方的对象类型码，表中不区分
     */
    public static PositionData findById(byte type, int id) {
        if (all == null) {
            return null;
        }
        for (int i = 0; i < all.length; i++) {
            if (all[i].id == id) {
                return all[i];
            }
        }
        return null;
    }
}
