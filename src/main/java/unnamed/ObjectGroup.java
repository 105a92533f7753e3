package unnamed;

/**
 * properties is package-private, so only classes in this package can set it.
 */
public final class ObjectGroup {

    public byte kind;

    Property[] properties;
}
