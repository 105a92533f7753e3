package unnamed;

/**
 * Unlike most packets, this one keeps the type it is given.
 */
public final class DataPacket extends Packet {
    public int[] ids;
    public String label;

    public DataPacket(short type, int[] ids, String label) {
        super(type);
        this.ids = ids;
        this.label = label;
    }
}
