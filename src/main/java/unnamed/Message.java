/*
 * Script event holding up to four ints, two strings and a flag, with one constructor per field
 * combination. The plain-int overloads chain, each setting one more field than the previous one,
 * and keep the type passed in. The text-only, text-and-subtitle, text-and-flag and flag-only
 * overloads give ScriptEvent the fixed codes 31, 32, 16 and 29. The mixed int overloads use 200,
 * 13 or 204. Fields a constructor does not set stay 0, null or false.
 */
package unnamed;

public final class Message extends ScriptEvent {
    public int value;
    
    public int second;
    public int third;
    public int fourth;
    public String text;
    public String subtitle;
    public boolean enabled;

    public Message(short type) {
        super(type);
    }

    public Message(short type, String text) {
        super((short) 31);
        this.text = text;
    }

    public Message(short type, String text, String subtitle) {
        super((short) 32);
        this.text = text;
        this.subtitle = subtitle;
    }

    public Message(short type, int value) {
        this(type);
        this.value = value;
    }

    public Message(short type, int value, int second) {
        this(type, value);
        this.second = second;
    }

    public Message(short type, int value, int second, int third) {
        this(type, value, second);
        this.third = third;
    }

    public Message(short type, int value, int second, int third, int fourth) {
        this(type, value, second, third);
        this.fourth = fourth;
    }

    public Message(short type, int value, int second, int third, int fourth, boolean enabled) {
        // Chains through the three-int overload, so fourth and enabled are set here after type
        // 200.
        this((short) 200, value, second, third);
        this.fourth = fourth;
        this.enabled = enabled;
    }

    public Message(short type, int value, String text) {
        // Keeps the given type and sets value and text; the other ints stay 0.
        this(type, value);
        this.text = text;
    }

    public Message(short type, int value, int second, int third, String text) {
        // Sets three ints under code 13, so fourth stays 0.
        this((short) 13, value, second, third);
        this.text = text;
    }

    public Message(short type, int value, int second, int third, int fourth, String text) {
        // Goes through the five-int overload, so all four ints end up set.
        this((short) 204, value, second, third, fourth);
        this.text = text;
    }

    public Message(short type, String text, boolean enabled) {
        super((short) 16);
        this.text = text;
        this.enabled = enabled;
    }

    public Message(short type, boolean enabled) {
        super((short) 29);
        this.enabled = enabled;
    }
}
