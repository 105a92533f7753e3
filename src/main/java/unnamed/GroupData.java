package unnamed;

/**
 * entries is package-private, so only classes in this package can set it.
 */
public final class GroupData {

    public short width, height;

    public short count;

    NameData[] entries;
}
