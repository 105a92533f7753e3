package unnamed;

/**
 * Plain record. label stays null until something assigns it.
 */
public final class NameData {

    public short code;

    public String label;
}
