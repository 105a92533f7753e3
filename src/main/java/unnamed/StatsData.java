package unnamed;

/**
 * attack, type and element are bytes, so each holds only -128 to 127.
 */
public final class StatsData {

    public short maxHp;

    public byte attack;

    public short defense;

    public short speed;

    public byte type;

    public byte element;

    public short exp;

    public short gold;
}
