/*
 * Holds one shared, process-wide progress record in static volatile fields that a background
 * operation writes and a display polls. begin resets the counters and clears cancellation, step
 * adds byte counts, and end makes describe return an empty string. cancel only sets a flag; the
 * working code must call check at points where unwinding is acceptable, and check then throws an
 * IOException it does not declare.
 */
package ej.util;

import java.io.IOException;

/** Global operation progress with speed and cooperative cancel. */
public final class Progress {
    public static volatile boolean enabled = true;
    public static volatile boolean active;
    public static volatile boolean cancelled;
    public static volatile String label = "";
    public static volatile int done;
    public static volatile int total;
    /**
     * This is the start time of the current operation; speed measures from it.
     */
    private static volatile long startedAt;

    private Progress() {
    }

    public static void begin(String name, int expected) {
        label = name == null ? "" : name;
        done = 0;
        // A non-positive expected value is stored as 0, meaning the total is unknown; percent then
        // returns -1 and describe leaves the total out.
        total = expected > 0 ? expected : 0;
        startedAt = System.currentTimeMillis();
        cancelled = false;
        active = true;
    }

    public static void cancel() {
        cancelled = true;
    }

    /** Call at safe points; throws an undeclared IOException to unwind a background operation. */
    public static void check() {
        if (cancelled) {
            throw sneakyThrow(new IOException("Отменено"));
        }
    }

    public static void step(int bytes) {
        if (bytes > 0) {
            done += bytes;
        }
    }

    public static void end() {
        active = false;
    }

    /** KiB/second since begin, 0 before the first 300 ms or no data. */
    public static int speed() {
        long span = System.currentTimeMillis() - startedAt;
        if (span < 300 || done <= 0) {
            return 0;
        }
        // For example, 512000 bytes over 2000 ms give 256000 bytes/s, which is 250 KiB/s.
        return (int) ((long) done * 1000L / span / 1024L);
    }

    public static String describe() {
        if (!active) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        out.append(label).append(' ');
        // Counts are shown in whole KiB, so integer division truncates them.
        out.append(done / 1024);
        if (total > 0) {
            out.append('/').append(total / 1024);
        }
        out.append(" КБ");
        int kb = speed();
        if (kb > 0) {
            out.append(" · ").append(kb).append(" КБ/с");
        }
        return out.toString();
    }

    public static int percent() {
        if (total <= 0) {
            return -1;
        }
        // Long arithmetic keeps done*100 from overflowing; the result is capped at 100 when done
        // exceeds the expected total.
        int value = (int) (done * 100L / total);
        return value > 100 ? 100 : value;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the IOException propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
