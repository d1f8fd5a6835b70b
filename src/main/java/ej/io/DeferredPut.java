/*
 * Queues attachment cache writes and runs them in order on one background thread. put keeps at
 * most 24 jobs, dropping the oldest, and starts a thread only when none is running. The thread
 * clears running under the same lock as its empty check, so a put arriving later always starts a
 * new worker. A failed write is logged and the rest of the queue still runs.
 */
package ej.io;

import ej.diag.PhoneLog;

import java.util.Vector;

public final class DeferredPut implements Runnable {
    private static final int MAX_QUEUE = 24;
    private static final Vector queue = new Vector();
    private static boolean running;

    private DeferredPut() {
    }

    public static void put(String key, String url, byte[] data) {
        if (key == null || data == null || data.length == 0) return;
        synchronized (queue) {
            // When the queue is full, the oldest pending write is discarded so the newest data is
            // kept.
            if (queue.size() >= MAX_QUEUE) queue.removeElementAt(0);
            // Job layout is {key, url, data}, read back by index in run.
            queue.addElement(new Object[]{key, url, data});
            if (!running) {
                running = true;
                new Thread(new DeferredPut()).start();
            }
        }
    }

    public void run() {
        while (true) {
            Object[] job;
            synchronized (queue) {
                if (queue.size() == 0) {
                    running = false;
                    return;
                }
                job = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                AttachmentCache.put((String) job[0], (String) job[1], (byte[]) job[2]);
            } catch (Throwable t) {
                PhoneLog.note("deferred-put-fail", PhoneLog.describe(t));
            }
        }
    }
}
