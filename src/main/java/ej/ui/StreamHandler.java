/*
 * Feeds a streamed thread load into the canvas. Head totals, retry notices and the finish become
 * updates queued on the display thread. Posts are appended to the shared incoming vector and
 * drained soon after, and streamed thumbnails are stored and then repainted. When the canvas is no
 * longer current, onPost and onRetry mark it interrupted and return false, which ResumeCheck later
 * uses to resume.
 */
package ej.ui;

import ej.model.Post;
import ej.model.StreamHead;
import ej.model.ThreadCard;
import ej.net.StreamListener;

import java.util.Vector;

class StreamHandler implements StreamListener {
    final ThreadCanvas canvas;
    /**
     * One-element array owned by the creator, so setting settled[0] in onDone is visible outside
     * this handler.
     */
    private final boolean[] settled;
    StreamHandler(ThreadCanvas canvas, boolean[] settled) {
        this.canvas = canvas;
        this.settled = settled;
    }

    public boolean onHead(StreamHead h) {
        canvas.total = h.total;
        // One past the last post index this stream covers, e.g. from 40 and count 20 give 60.
        canvas.expectedEnd = h.from + h.count;
        canvas.app.display().callSerially(new HeadUpdate(this));
        return true;
    }

    public boolean onPost(Post p, int index) {
        if (canvas.app.current() != canvas) {
            canvas.interrupted = true;
            return false;
        }
        // Appends under the vector's lock, which is shared with whoever reads incoming.
        synchronized (canvas.incoming) {
            canvas.incoming.addElement(p);
        }
        canvas.drainSoon();
        return true;
    }

    public boolean onCard(ThreadCard card, int index) {
        // Cards are ignored, but the stream is allowed to continue.
        return true;
    }

    public boolean onThumbs(Vector tims, Vector exts, Vector kinds, Vector thumbs) {
        // The four vectors are read in parallel by index, with tims giving the count, so each of
        // the others needs at least that many entries.
        for (int i = 0; i < tims.size(); i++) {
            canvas.storeStreamedThumb((String) tims.elementAt(i), (String) exts.elementAt(i),
                    (Integer) kinds.elementAt(i), (byte[]) thumbs.elementAt(i));
        }
        canvas.repaint();
        return true;
    }

    public boolean onRetry(int attempt) {
        if (canvas.app.current() != canvas) {
            canvas.interrupted = true;
            return false;
        }
        canvas.app.display().callSerially(new RetryUpdate(this));
        return true;
    }

    public void onDone(int kind) {
        // Set before the finish is queued, so the creator sees the stream as settled even before
        // finishStream runs.
        settled[0] = true;
        canvas.app.display().callSerially(new DoneUpdate(this));
    }
}
