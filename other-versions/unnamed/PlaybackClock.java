package unnamed;

/**
 * Локальный таймер воспроизведения. Время ведётся вручную относительно
 * эпохи старта; при паузе накопленные миллисекунды фиксируются в
 * {@link #playedMs}, а после resume счёт идёт от новой эпохи.
 */
public final class PlaybackClock {
    /** Миллисекунды, накопленные до текущей эпохи. */
    private long playedMs;
    /** Эпоха старта текущего непрерывного отрезка. */
    private long epochMs;
    /** Идёт ли сейчас отсчёт. */
    private boolean running;

    public PlaybackClock() {
    }

    /** Начать отсчёт с заданной позиции. */
    public void startAt(long pausedFrom) {
        // A negative start position is clamped to 0.
        playedMs = pausedFrom < 0 ? 0L : pausedFrom;
        epochMs = System.currentTimeMillis();
        running = true;
    }

    /** Возобновить с последней фиксированной позиции. */
    public void resume() {
        // Call only after pause(). A resume() while running drops the time of the current segment.
        epochMs = System.currentTimeMillis();
        running = true;
    }

    /** Поставить на паузу — зафиксировать накопленное. */
    public void pause() {
        if (running) {
            playedMs = getPosition();
        }
        running = false;
    }

    public void reset() {
        playedMs = 0L;
        running = false;
    }

    /** Текущая позиция в мс (учитывает текущую эпоху). */
    public long getPosition() {
        if (running) {
            // Example: startAt(0) at 1000 ms, pause at 4000 ms, resume at 10000 ms, then at 12000
            // ms the position is 5000.
            return playedMs + (System.currentTimeMillis() - epochMs);
        }
        return playedMs;
    }

    /**
     * Возвращает число после двоеточия или 0.
     */
    public static int parseValueAfterColon(String s) {
        String str = (s == null) ? "" : s;
        // Only the first colon counts. "a:b:3" parses "b:3" and returns 0. Null, no colon, or
        // non-numeric text also returns 0.
        int colon = str.indexOf(':');
        if (colon < 0) return 0;
        try {
            return Integer.parseInt(str.substring(colon + 1).trim());
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    /**
     * Битрейт по размеру файла и продолжительности. Возвращает 0, если
     * одно из значений не положительно.
     */
    public static long computeBitrate(int fileSize, int durationMs) {
        if (fileSize <= 0 || durationMs <= 0) return 0;
        // Bytes times 8 over milliseconds gives kilobits per second. Example: 1000000 bytes over
        // 100000 ms gives 80.
        return (long) fileSize * 8L * 1000L / ((long) durationMs * 1000L);
    }
}
