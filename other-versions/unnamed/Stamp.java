package unnamed;

/** Метка времени с тегом и счётчиком. */
public final class Stamp {
    /**
     * count starts at zero. The unit of timestamp is not fixed here.
     */
    public String tag;
    public long timestamp;
    public int count;
}
