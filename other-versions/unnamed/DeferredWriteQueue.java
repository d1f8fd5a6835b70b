/*
 * Moves cache writes onto a background thread so enqueue returns at once. The pending Vector also
 * guards workerRunning, so at most one worker exists. enqueue starts a worker only when the flag
 * is clear, and the worker clears the flag under that lock once it finds the queue empty.
 */
package unnamed;

import java.util.Vector;

public final class DeferredWriteQueue implements Runnable {
    private static final Vector pending = new Vector();
    private static boolean workerRunning;

    private DeferredWriteQueue() {}

    public static void enqueue(String cacheKey, String mimeType, byte[] payload) {
        if (cacheKey == null || payload == null || payload.length == 0) return;
        synchronized (pending) {
            // Drop the oldest entry when the queue is full.
            if (pending.size() >= 24) pending.removeElementAt(0);
            pending.addElement(new Object[]{cacheKey, mimeType, payload});
            if (!workerRunning) {
                workerRunning = true;
                new Thread(new DeferredWriteQueue()).start();
            }
        }
    }

    public void run() {
        while (true) {
            Object[] item = null;
            synchronized (pending) {
                if (pending.size() == 0) {
                    workerRunning = false;
                    return;
                }
                item = (Object[]) pending.elementAt(0);
                pending.removeElementAt(0);
            }

            try {
                // Runs outside the lock, so enqueue never waits on a slow store. A failure is
                // logged and the loop goes on to the next item.
                CacheManager.store((String) item[0], (String) item[1], (byte[]) item[2]);
            } catch (Throwable error) {
                DiagLog.recordError("deferred-put-fail", DiagLog.describeThrowable(error));
            }
        }
    }
}
