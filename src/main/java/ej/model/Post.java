/*
 * Mutable post record whose flags field packs bits tested by the is* accessors; for example, flags
 * 6 reads as sticky and locked but not the opening post.
 */
package ej.model;

public final class Post {
    public static final int FLAG_OP = 1;
    public static final int FLAG_STICKY = 2;
    public static final int FLAG_LOCKED = 4;
    public static final int FLAG_SAGE = 8;

    public int no;
    public int time;
    public String name;
    public String subject;
    public String text;
    public String refs;
    public int flags;
    public ImageMeta image;
    /**
     * A raw Vector created empty for each post, kept apart from the single image field.
     */
    public java.util.Vector images = new java.util.Vector();

    public boolean isOp() {
        return (flags & FLAG_OP) != 0;
    }

    public boolean isSticky() {
        return (flags & FLAG_STICKY) != 0;
    }

    public boolean isLocked() {
        return (flags & FLAG_LOCKED) != 0;
    }
}
