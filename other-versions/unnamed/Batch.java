package unnamed;

import java.util.Vector;

/** Пачка записей со смещением; totalCount — смещение плюс число записей. */
public final class Batch {
    public int first;
    public int last;
    public int offset;
    public Vector entries = new Vector();

    /**
     * Example: offset 40 with 10 entries gives 50.
     */
    public int totalCount() { return offset + entries.size(); }
}
