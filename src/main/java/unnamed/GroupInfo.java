package unnamed;

/**
 * items is package-private, so only classes in this package can set it.
 */
public final class GroupInfo {

    public byte flag;

    NameData[] items;
}
