package unnamed;

/**
 * Base for all packets. type names the kind, and sent starts false.
 */
public class Packet {
    public boolean sent = false;
    public short type;

    public Packet() {
    }

    public Packet(short type) {
        this();
        this.type = type;
    }
}
