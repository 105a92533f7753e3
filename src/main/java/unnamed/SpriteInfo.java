package unnamed;

/**
 * properties is package-private, so only classes in this package can set it.
 */
public final class SpriteInfo {

    public short x, y;

    public short kind;

    Property[] properties;
}
