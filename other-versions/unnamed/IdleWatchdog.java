package unnamed;

import ej.crypto.Entropy;

/**
 * Background thread that pings the proxy while the user is active and the
 * connection has been idle for a while.
 */
public final class IdleWatchdog implements Runnable {

    private static final long CHECK_INTERVAL_MS = 2000;
    private static final long IDLE_CHECK_AFTER_MS = 6000;
    private static final long HARD_STOP_MS = 60000;
    private static final int MAX_FAILURES = 3;

    private static volatile long lastActivity;
    private static volatile boolean stopped;
    private static volatile boolean paused;
    /**
     * Never cleared, so start creates at most one thread; after stop a later start returns without
     * a new one.
     */
    private static boolean started;

    private final ProxyClient listener;

    private IdleWatchdog(ProxyClient listener) {
        this.listener = listener;
    }

    public static synchronized void start(ProxyClient listener) {
        if (started) return;
        started = true;
        stopped = false;
        // Touched before the thread starts, so the one-minute activity window counts from start.
        touch();
        Thread t = new Thread(new IdleWatchdog(listener));
        t.start();
    }

    /** Marks user activity. */
    public static void touch() {
        long now = System.currentTimeMillis();
        lastActivity = now;
        // Interaction is also a good moment to top up the entropy pool.
        Entropy.feed(now);
    }

    public static void setPaused(boolean p) {
        paused = p;
        if (!p) {
            touch();
        }
    }

    public static void stop() {
        stopped = true;
    }

    public void run() {
        int failures = 0;
        while (!stopped) {
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }

            if (paused) continue;
            if (!listener.getConfig().autoplay) continue;
            if (!listener.hasAnyEndpoint()) continue;
            // No checks once the user has been inactive for a minute.
            if (System.currentTimeMillis() - lastActivity > HARD_STOP_MS) {
                failures = 0;
                continue;
            }
            if (failures >= MAX_FAILURES) continue;

            long idle = listener.idleMillis();
            // Polls every 2 s but pings only once the connection has been idle for 6 s.
            if (idle < IDLE_CHECK_AFTER_MS) continue;

            if (listener.ping()) {
                failures = 0;
            } else {
                ++failures;
            }
        }
    }
}
