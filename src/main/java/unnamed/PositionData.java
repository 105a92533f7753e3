package unnamed;

/**
 * Plain record. The static all array is one table shared by every caller.
 */
public final class PositionData {

    public short flags;

    public int posX, posY;

    public static PositionData[] all;
}
