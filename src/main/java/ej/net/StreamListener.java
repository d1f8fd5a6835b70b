package ej.net;

import ej.model.Post;
import ej.model.StreamHead;
import ej.model.ThreadCard;

import java.util.Vector;

/**
 * Callbacks for a streamed proxy response.
 *
 * <p>Every method that returns {@code boolean} aborts the stream by returning {@code false}.
 */
public interface StreamListener {
    /** The stream's header line. */
    boolean onHead(StreamHead head);

    /** One board-catalog thread. {@code index} is its index in the stream. */
    boolean onCard(ThreadCard card, int index);

    /** One post of a thread stream. {@code index} is its index in the stream. */
    boolean onPost(Post post, int index);

    /** Thread-page attachment thumbnails. */
    boolean onThumbs(Vector tims, Vector exts, Vector kinds, Vector thumbs);

    /** Terminal event for the stream. */
    void onDone(int kind);

    /** Called before another stream attempt; return false to stop. */
    boolean onRetry(int attempt);
}
