package unnamed;

/**
 * speed, type and element are bytes, so each holds only -128 to 127.
 */
public final class StatsData {

    public short maxHp;

    public short attack;

    public short defense;

    public byte speed;

    public byte type;

    public byte element;

    public short exp;

    public short gold;
}
