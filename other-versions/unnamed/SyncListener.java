/*
 * Streaming sink that feeds a thread load into a ThreadCanvas. open records the total and the next
 * offset. sendHeader queues folders for draining, while sendVectors adds posts directly and
 * repaints. canAccept and sendHeader refuse with false, and mark pending work ready, once the
 * canvas is not the current screen. close sets the shared sync flag and queues ShowTask. Title and
 * finish updates go through callSerially.
 */
package unnamed;

import java.util.Vector;

class SyncListener implements RequestSink {

    /**
     * One-element array shared with whoever created this listener; close sets sync[0] to true.
     */
    private final boolean[] sync;

    private final ThreadCanvas canvas;

    SyncListener(ThreadCanvas canvas,
                          boolean[] sync) {
        this.canvas = canvas;
        this.sync = sync;
    }

    public boolean open(Header header) {
        ThreadCanvas.setLoadedTo(canvas, header.total);
        // The next pending offset follows the received block, e.g. offset 20 and count 30 give 50.
        ThreadCanvas.setPendingFrom(canvas,
                header.offset + header.count);
        ThreadCanvas.appOf(this.canvas).getDisplay().callSerially(
                new RefreshTask(this));
        return true;
    }

    public boolean sendHeader(Folder folder, int index) {

        if (ThreadCanvas.appOf(this.canvas).getScreen() != canvas) {
            ThreadCanvas.setPendingReady(canvas, true);
            return false;
        }
        // Locking the vector itself serializes this addition with any other code that synchronizes
        // on it.
        synchronized (ThreadCanvas.pendingItemsOf(canvas)) {
            ThreadCanvas.pendingItemsOf(canvas).addElement(folder);
        }
        ThreadCanvas.scheduleDrainOf(canvas);
        return true;
    }

    /**
     * Bodies are accepted and ignored.
     */
    public boolean sendBody(BodyData body, int index) {
        return true;
    }

    public boolean sendVectors(Vector labels,
                                                  Vector texts,
                                                  Vector numbers,
                                                  Vector payloads) {
        // The four vectors are read in parallel by index, so each must hold at least as many
        // elements as labels.
        int count = labels.size();
        for (int i = 0; i < count; i++) {
            ThreadCanvas.addPostTo(canvas,
                    (String) labels.elementAt(i),
                    (String) texts.elementAt(i),
                    ((Integer) numbers.elementAt(i)).intValue(),
                    (byte[]) payloads.elementAt(i));
        }
        canvas.repaint();
        return true;
    }

    public boolean canAccept(int total) {
        if (ThreadCanvas.appOf(this.canvas).getScreen() != canvas) {
            ThreadCanvas.setPendingReady(canvas, true);
            return false;
        }
        ThreadCanvas.appOf(this.canvas).getDisplay().callSerially(
                new SetTitleTask(this));
        return true;
    }

    public void close(int offset) {
        sync[0] = true;
        ThreadCanvas.appOf(this.canvas).getDisplay().callSerially(
                new ShowTask(this));
    }

    static ThreadCanvas getOuter(SyncListener listener) {
        return listener.canvas;
    }
}
