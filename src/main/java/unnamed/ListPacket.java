package unnamed;

/**
 * Always type 17. The options and values arrays are stored by reference as passed.
 */
public final class ListPacket extends Packet {
    public int id;
    public String name;
    public String[] options;
    public int[] values;

    public ListPacket(short type, int id, String name, String[] options, int[] values) {
        super((short) 17);
        this.id = id;
        this.name = name;
        this.options = options;
        this.values = values;
    }
}
