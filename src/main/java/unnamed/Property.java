package unnamed;

/**
 * Plain record. value stays null until something assigns it.
 */
public final class Property {

    public short valueType;

    public String value;
}
