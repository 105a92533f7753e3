package unnamed;

/**
 * The packet type is always 21, and the seed argument is stored as delay.
 */
public final class Shape extends Packet {
    public int[] xs;
    public int[] ys;
    public int count;
    public int interval;
    public int delay;
    
    public Shape(short type, int seed, int[] xs, int[] ys, int count, int interval) {
        super((short) 21);
        this.delay = seed;
        this.xs = xs;
        this.ys = ys;
        this.count = count;
        this.interval = interval;
    }
}
