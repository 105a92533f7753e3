package unnamed;

/**
 * Plain record. The static all array is one table shared by every caller.
 */
public final class ItemData {

    public String text;

    public int index;

    public Animation frame;

    public static ItemData[] all; // 静态数组，便于全局访问

    /**
     * 取索引为 index 的动画；第一次使用时按 text 路径创建，存入 frame 供共用。没有该项时返回 null
     */
    public static Animation getAnim(short index) {
        if (all == null) {
            return null;
        }
        for (int i = 0; i < all.length; i++) {
            if (all[i].index == index) {
                if (all[i].frame == null && all[i].text != null && !all[i].text.equals("")) {
                    all[i].frame = new Animation(all[i].text);
                }
                return all[i].frame;
            }
        }
        return null;
    }
}
