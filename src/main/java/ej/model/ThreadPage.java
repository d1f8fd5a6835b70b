/*
 * Slice of posts: from 100 holding 20 posts gives nextFrom 120, and hasMore stays true while 120
 * is below total.
 */
package ej.model;

public final class ThreadPage {
    public int thread;
    public int total;
    public int from;
    public java.util.Vector posts = new java.util.Vector();

    public int nextFrom() {
        return from + posts.size();
    }

    public boolean hasMore() {
        return nextFrom() < total;
    }
}
