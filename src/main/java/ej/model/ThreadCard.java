/*
 * Mutable thread summary with public fields; flags is a bit set read by isSticky and isLocked.
 */
package ej.model;

public final class ThreadCard {
    /**
     * These bit values differ from Post's, where sticky is 2 and locked 4, so flags cannot be
     * copied between the two.
     */
    public static final int FLAG_STICKY = 1;
    public static final int FLAG_LOCKED = 2;
    public static final int FLAG_CYCLICAL = 4;

    public int no;
    public String subject;
    public String text;
    public String name;
    public ImageMeta image;
    public int replies;
    public int images;
    public int omittedPosts;
    public int omittedImages;
    public int time;
    public int flags;

    public boolean isSticky() {
        return (flags & FLAG_STICKY) != 0;
    }

    public boolean isLocked() {
        return (flags & FLAG_LOCKED) != 0;
    }
}
