package unnamed;

/**
 * Always type 1. The code, title and both flags are stored exactly as passed.
 */
public final class LoginPacket extends Packet {
    public String title;
    public boolean remember;
    public boolean auto;
    public int code;

    public LoginPacket(short type, int code, String title, boolean remember, boolean auto) {
        super((short) 1);
        this.code = code;
        this.title = title;
        this.remember = remember;
        this.auto = auto;
    }
}
