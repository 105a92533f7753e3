package unnamed;

/**
 * Always type 1. The role id, text and both flags are stored exactly as passed.
 */
public final class SpeakEvent extends ScriptEvent {
    public String text;
    public boolean turn;
    public boolean blackScreen;
    public int roleId;

    public SpeakEvent(short type, int roleId, String text, boolean turn, boolean blackScreen) {
        super((short) 1);
        this.roleId = roleId;
        this.text = text;
        this.turn = turn;
        this.blackScreen = blackScreen;
    }
}
