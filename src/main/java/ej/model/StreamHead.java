/*
 * Mutable stream header; nextFrom adds count to from, so from 40 with count 20 gives 60.
 */
package ej.model;

/** The head of a body stream. */
public final class StreamHead {
    public int status;
    public String error = "";
    public int from;
    public int count;
    public int total;
    public int thread;
    public boolean more;
    public int page;
    public int pages;

    public int nextFrom() {
        return from + count;
    }

    /**
     * Returns the stored flag, not a comparison with total.
     */
    public boolean hasMore() {
        return more;
    }
}
