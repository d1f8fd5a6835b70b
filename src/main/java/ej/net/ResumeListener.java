/*
 * Wraps a caller's StreamListener so that a stream restarted after a failure reaches the caller as
 * one unbroken sequence. Before each attempt a driver calls beginAttempt to learn the offset to
 * request. It then forwards parser events here and checks retry, complete, stopped and finished to
 * choose between another attempt and closing with finishQuietly. Only the first head and the first
 * done event reach the caller. delivered counts the items the caller accepted across all attempts
 * and is passed on as their index.
 */
package ej.net;

import ej.model.Post;
import ej.model.StreamHead;
import ej.model.ThreadCard;
import ej.protocol.Protocol;

import java.util.Vector;

/** Wrapper that suppresses already-delivered stream events when a stream is resumed. */
final class ResumeListener implements StreamListener {
    private final StreamListener target;
    private final boolean catalog;
    private int delivered;
    private int requestedFrom;
    private int skip;
    private boolean headSeen;
    private boolean stopped;
    private boolean finished;
    private boolean thumbsSeen;
    private int expected;
    private boolean more;

    ResumeListener(StreamListener target, boolean catalog, int delivered) {
        this.target = target;
        this.catalog = catalog;
        this.delivered = delivered;
    }

    int beginAttempt() {
        // Catalog streams resume at the count already delivered; thread streams ask again from 0.
        // skip is cleared until the new head says where the server really started.
        this.requestedFrom = catalog ? delivered : 0;
        this.skip = 0;
        return requestedFrom;
    }

    int delivered() {
        return delivered;
    }

    boolean headSeen() {
        return headSeen;
    }

    boolean stopped() {
        return stopped;
    }

    boolean finished() {
        return finished;
    }

    boolean thumbsSeen() {
        return thumbsSeen;
    }

    boolean complete() {
        // expected is set only by the first head, so this stays false until a head has arrived.
        return headSeen && delivered >= expected;
    }

    boolean retry(int attempt) {
        if (stopped) {
            return false;
        }
        if (!target.onRetry(attempt)) {
            stopped = true;
            return false;
        }
        return true;
    }

    void finishQuietly() {
        // Sends a terminal event based on the first head's more flag, unless one was already
        // forwarded or the caller stopped.
        if (!finished && !stopped) {
            finished = true;
            target.onDone(more ? Protocol.DONE_MORE : Protocol.DONE_COMPLETE);
        }
    }

    public boolean onHead(StreamHead head) {
        if (catalog) {
            // If the server began earlier than requested, the overlap is dropped. Asked from 20
            // with head.from 15 gives skip 5, and a negative from counts as 0.
            int headFrom = head.from > 0 ? head.from : 0;
            skip = requestedFrom > headFrom ? requestedFrom - headFrom : 0;
        }
        // Heads from later attempts only reset skip and are never forwarded again.
        if (headSeen) {
            return !stopped;
        }
        headSeen = true;
        expected = catalog ? (head.from > 0 ? head.from : 0) + head.count : head.count;
        more = head.more;
        if (!target.onHead(head)) {
            stopped = true;
            return false;
        }
        return true;
    }

    public boolean onPost(Post post, int index) {
        // The caller gets the running delivered count as index, not the stream's own index, and
        // posts are not subject to skip.
        if (!target.onPost(post, delivered)) {
            stopped = true;
            return false;
        }
        delivered++;
        return true;
    }

    public boolean onCard(ThreadCard card, int index) {
        if (skip > 0) {
            skip--;
            return !stopped;
        }
        if (!target.onCard(card, delivered)) {
            stopped = true;
            return false;
        }
        delivered++;
        return true;
    }

    public boolean onThumbs(Vector tims, Vector exts, Vector kinds, Vector thumbs) {
        thumbsSeen = true;
        if (!target.onThumbs(tims, exts, kinds, thumbs)) {
            stopped = true;
            return false;
        }
        return true;
    }

    public void onDone(int kind) {
        if (!finished) {
            finished = true;
            target.onDone(kind);
        }
    }

    public boolean onRetry(int attempt) {
        return target.onRetry(attempt);
    }
}
