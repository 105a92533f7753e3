package unnamed;

/**
 * Holder of three public fields with no behaviour of its own.
 */
public final class ActionData {
    public byte typeId;
    public byte subType;
    public short value;
}
