package unnamed;

/**
 * Base for all script events. type names the kind, and running starts false.
 */
public class ScriptEvent {
    public boolean running = false;
    public short type;

    public ScriptEvent() {
    }

    public ScriptEvent(short type) {
        this();
        this.type = type;
    }
}
