package ej.net;

import ej.crypto.Entropy;

/**
 * Keeps the connection to the proxy warm while the user is active, so the
 * next request does not have to wait for a new connection.
 */
public final class NetWarmer implements Runnable {

    /** How often the loop looks at whether anything is due. */
    private static final long TICK_MS = 2000L;

    /** No request for this long before the warmer will touch the network again. */
    private static final long QUIET_MS = 6000L;

    /** The user counts as active this long after the last key press. */
    private static final long ACTIVE_MS = 60L * 1000L;

    /** After this many misses in a row, stop warming until the user has been away. */
    private static final int MAX_FAILS = 3;

    /**
     * Written by touch and setPaused on other threads and read by the loop, hence volatile.
     */
    private static volatile long lastKey;
    private static volatile boolean paused;
    private static volatile boolean stopped;
    /**
     * Only touched inside synchronized start; never cleared, so once stopped, start brings no
     * thread back.
     */
    private static boolean started;

    private final ProxyClient client;

    private NetWarmer(ProxyClient client) {
        this.client = client;
    }

    /** Starts the one thread for this process; a no op if it was started before. */
    public static synchronized void start(ProxyClient client) {
        // A second call, even with another client, keeps the first thread and its client.
        if (started) {
            return;
        }

        started = true;
        stopped = false;
        // Counts the start as activity so warming can begin without a key press.
        touch();
        new Thread(new NetWarmer(client)).start();
    }

    /** Marks user activity and feeds its time to the entropy pool. */
    public static void touch() {
        long now = System.currentTimeMillis();
        lastKey = now;
        Entropy.feed(now);
    }

    /** While paused nothing is warmed. Coming back off pause counts as activity. */
    public static void setPaused(boolean value) {
        paused = value;

        if (!value) {
            touch();
        }
    }

    public static void stop() {
        stopped = true;
    }

    public void run() {
        int fails = 0;

        while (!stopped) {
            try {
                // Sleeps first, so the first check comes one tick after start.
                Thread.sleep(TICK_MS);
            } catch (InterruptedException interrupted) {
                // An interrupt ends the thread for good; started stays true.
                return;
            }

            if (paused || !client.settings().warmNetwork || !client.hasAnyProxy()) {
                continue;
            }

            // After a minute without activity the miss count is forgiven for when the user
            // returns.
            if (System.currentTimeMillis() - lastKey > ACTIVE_MS) {
                // Stopped until the user is back.
                fails = 0;
                continue;
            }

            // Three misses stop warming until the user has been away; a recent request also skips
            // this tick.
            if (fails >= MAX_FAILS || client.quietMs() < QUIET_MS) {
                continue;
            }

            if (client.warm()) {
                fails = 0;
            } else {
                fails++;
            }
        }
    }
}
