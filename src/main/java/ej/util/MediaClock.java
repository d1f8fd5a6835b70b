/*
 * Tracks a playback position in milliseconds as a stored base plus the wall-clock time elapsed
 * since the last startAt or resume, while running. pause folds the elapsed time into base, so a
 * later resume continues from there, and stop resets the position to zero. The static helpers
 * parse a bitrate from a quality string and estimate how long a byte count lasts at that rate.
 */
package ej.util;

/** Time position across play/pause/resume. */
public final class MediaClock {
    private long base;
    private long started;
    private boolean running;

    public void startAt(long ms) {
        // A negative start position is clamped to 0.
        this.base = ms < 0 ? 0 : ms;
        this.started = System.currentTimeMillis();
        this.running = true;
    }

    public void resume() {
        this.started = System.currentTimeMillis();
        this.running = true;
    }

    public void pause() {
        // The guard keeps a second pause from adding the elapsed time twice.
        if (this.running) {
            this.base = position();
        }
        this.running = false;
    }

    public void stop() {
        this.base = 0;
        this.running = false;
    }

    public long position() {
        if (this.running) {
            return this.base + (System.currentTimeMillis() - this.started);
        }
        return this.base;
    }

    /** Kilobits/second after the colon in a quality name, 0 if absent or not a number. */
    public static int kbit(String quality) {
        String q = quality == null ? "" : quality;
        int colon = q.indexOf(':');
        if (colon < 0) {
            return 0;
        }
        try {
            // For example, "aac: 64" gives 64, while "aac:x" or a name without a colon gives 0.
            return Integer.parseInt(q.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Milliseconds for a byte count at a given kbit rate. */
    public static long estimateMillis(int bytes, int kbit) {
        if (bytes <= 0 || kbit <= 0) {
            return 0;
        }
        // This reduces to bytes*8/kbit milliseconds: 16000 bytes at 128 kbit give 128000000/128000
        // = 1000 ms.
        return (long) bytes * 8L * 1000L / ((long) kbit * 1000L);
    }
}
