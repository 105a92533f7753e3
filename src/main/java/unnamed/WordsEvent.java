package unnamed;

/**
 * Unlike most events, this one keeps the type it is given.
 */
public final class WordsEvent extends ScriptEvent {
    public int[] rgb;
    public String text;

    public WordsEvent(short type, int[] rgb, String text) {
        super(type);
        this.rgb = rgb;
        this.text = text;
    }
}
