package unnamed;

import java.util.Vector;

/**
 * Receives the parts of a proxy response.
 */
public interface RequestSink {

    /** {@code close} value when the header's last flag is not set. */
    int FLAG_NONE = 0;
    /** {@code close} value when the header's last flag is set. */
    int FLAG_BEFORE_LAST = 1;

    /** The envelope of a response; false stops the processing. */
    boolean open(Header header);

    /** One folder entry with its running index; false stops the processing. */
    boolean sendHeader(Folder folder, int level);

    /** One body entry with its running index; false stops the processing. */
    boolean sendBody(BodyData body, int flags);

    /** Four vectors of data; false stops the processing. */
    boolean sendVectors(Vector accessible, Vector unread, Vector chats,
            Vector counts);

    /** The last call after the response. */
    void close(int flags);

    /** Will the sink accept {@code n} more entries? */
    boolean canAccept(int n);
}
