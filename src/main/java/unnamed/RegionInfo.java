package unnamed;

/**
 * flipX, imageId and flipY are bytes, so each holds only -128 to 127.
 */
public final class RegionInfo {

    public short id;

    public short x;

    public short y;

    public byte flipX;

    public byte imageId;

    public byte flipY;

    public short width;

    public short height;
}
