package unnamed;

/**
 * Always type 17. The options and eventIds arrays are stored by reference as passed.
 */
public final class ChoiceEvent extends ScriptEvent {
    public int id;
    public String text;
    public String[] options;
    public int[] eventIds;

    public ChoiceEvent(short type, int id, String text, String[] options, int[] eventIds) {
        super((short) 17);
        this.id = id;
        this.text = text;
        this.options = options;
        this.eventIds = eventIds;
    }
}
