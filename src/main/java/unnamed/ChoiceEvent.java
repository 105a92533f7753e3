package unnamed;

/**
 * Always type 17. The options and eventIds arrays are stored by reference as passed.
 */
public final class ChoiceEvent extends ScriptEvent {
    public int objectId;
    public String text;
    public String[] options;
    public int[] eventIds;

    public ChoiceEvent(short type, int objectId, String text, String[] options, int[] eventIds) {
        super((short) 17);
        this.objectId = objectId;
        this.text = text;
        this.options = options;
        this.eventIds = eventIds;
    }
}
