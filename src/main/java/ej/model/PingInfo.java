package ej.model;

/** What the server reports about itself. */
public final class PingInfo {
    public int features;       // feature bits, tested with has()
    public long serverTime;
    public String name;

    /**
     * True when any bit of the argument is set, so has(3) holds if either bit 1 or bit 2 is on.
     */
    public boolean has(int feature) {
        return (features & feature) != 0;
    }
}
