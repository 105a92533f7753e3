package unnamed;

/**
 * Plain record. The static all array is one table shared by every caller.
 */
public final class ItemData {

    public String text;

    public int index;

    public Animation frame;

    public static ItemData[] all; // 静态数组，便于全局访问
}
