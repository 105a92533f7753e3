/*
 * Keeps a static table of items, each linking an id to an animation path. getAnim finds an id's
 * Animation and builds it only on first lookup, caching it in the entry so later lookups share it.
 */
package unnamed;

public final class ItemData {

    public String aniPath;

    public int id;

    public Animation anim;

    public static ItemData[] all; // 静态数组，便于全局访问

    /**
     * 取 id 等于参数 id 的动画；第一次使用时按 aniPath 路径创建，存入 anim 供共用。没有该项时返回 null
     */
    public static Animation getAnim(short id) {
        if (all == null) {
            return null;
        }
        for (int i = 0; i < all.length; i++) {
            if (all[i].id == id) {
                if (all[i].anim == null && all[i].aniPath != null && !all[i].aniPath.equals("")) {
                    all[i].anim = new Animation(all[i].aniPath);
                }
                return all[i].anim;
            }
        }
        return null;
    }
}
