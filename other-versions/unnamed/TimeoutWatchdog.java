/*
 * Polls every 250 ms; once more than timeoutMs has passed since construction or the last touch, it
 * sets timedOut and closes the connection, so blocked reads or writes on it fail. The timeout can
 * therefore fire up to about 250 ms late. cancel sets the flag and interrupts the sleep so the
 * thread ends promptly.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Closes the connection once no activity has been seen for the timeout.
 */
final class TimeoutWatchdog extends Thread {

    private final HttpConnection connection;
    private final int timeoutMs;
    private volatile long lastActivity;
    private volatile boolean cancelled;
    private volatile boolean timedOut;

    TimeoutWatchdog(HttpConnection connection, int timeoutMs) {
        this.connection = connection;
        this.timeoutMs = timeoutMs;
        this.lastActivity = System.currentTimeMillis();
    }

    void touch() {
        lastActivity = System.currentTimeMillis();
    }

    public void run() {
        while (!cancelled) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
            // Checked again after sleeping so a cancel that arrived during the sleep never closes
            // the connection.
            if (cancelled) return;
            if (System.currentTimeMillis() - lastActivity > timeoutMs) {
                timedOut = true;
                try {
                    connection.close();
                } catch (IOException ignored) {
                }
                return;
            }
        }
    }

    boolean isTimedOut() {
        return timedOut;
    }

    void cancel() {
        cancelled = true;
        interrupt();
    }
}
