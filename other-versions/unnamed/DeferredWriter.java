/*
 * Queues cache entries and hands them to BoardPrefetcher.put on a background thread, so enqueue
 * returns without waiting for the write. enqueue and run share a static vector and a running flag,
 * and both are read and changed only under the vector's lock. A new worker is started only when
 * the flag is clear, and that worker drains jobs in arrival order until the queue is empty.
 */
package unnamed;

import java.util.Vector;

public final class DeferredWriter implements Runnable {
    private static final Vector queue = new Vector();
    private static boolean running;

    private DeferredWriter() {
    }

    public static void enqueue(String cacheKey, String lastModified, byte[] body) {
        if (cacheKey == null || body == null || body.length == 0) return;
        synchronized (queue) {
            // Caps the queue at 24 pending jobs by dropping the oldest, so a 25th enqueue discards
            // the first queued entry.
            if (queue.size() >= 24) queue.removeElementAt(0);
            queue.addElement(new Object[]{cacheKey, lastModified, body});
            if (!running) {
                running = true;
                Thread t = new Thread(new DeferredWriter());
                t.start();
            }
        }
    }

    public void run() {
        while (true) {
            Object[] job;
            synchronized (queue) {
                if (queue.size() == 0) {
                    // The flag is cleared inside the same lock that saw the empty queue, so a
                    // later enqueue starts a fresh worker instead of leaving its job unprocessed.
                    running = false;
                    return;
                }
                job = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                BoardPrefetcher.put(
                    (String) job[0], (String) job[1], (byte[]) job[2]);
            } catch (Throwable t) {
                // Failures are logged per job, so one bad entry does not stop the rest of the
                // queue from draining.
                Log.write("deferred-put-fail", Log.describe(t));
            }
        }
    }
}
