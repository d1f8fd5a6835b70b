/*
 * Collects tagged diagnostic lines in a memory buffer, and a background writer thread appends them
 * every three seconds to a per-day log through LogStore. setEnabled opens the store and starts the
 * writer. note keeps only whitelisted tags, scrubs the text and prefixes a local time stamp.
 * flushNow takes the buffer under the class lock and writes it outside the lock, pruning old logs
 * when the day changes or every half hour. All mutable state is static and guarded by the
 * PhoneLog.class monitor, and files, read, size and clear give access to the stored logs.
 */
package ej.diag;

import java.util.TimeZone;
import java.util.Vector;

public final class PhoneLog {
    /**
     * Whitelist checked by allowed; a note with any other tag is dropped silently.
     */
    private static final String[] TAGS = new String[]{
            "start", "app", "profile", "key", "warm", "req", "ok", "fail",
            "retry", "skip", "stream", "time", "task", "task-fail", "layout",
            "prefetch", "epass",
            "thumb", "thumb-cache", "thumb-bad", "thumb-batch",
            "thumb-batch-fail", "thumb-fail", "thumb-pack", "thumb-pack-fail",
            "thumb-single-fail",
            "cache", "cache-init", "cache-init-fail", "cache-index",
            "cache-index-fail", "cache-index-save-fail", "cache-scan",
            "cache-scan-fail", "cache-scan-item", "cache-clear",
            "cache-clear-fail", "cache-delete-fail", "cache-evict-fail",
            "cache-test", "cache-test-fail", "deferred-put-fail",
            "media-cache-init", "media-cache-path", "media-cache-prune",
            "boards-cache-load", "boards-cache-save",
            "boards-cache-save-fail", "boards-refresh-fail",
            "audio", "audio-download", "audio-fail", "video",
            "video-download", "video-fail", "files", "pick-fail",
            "end-fail", "body", "log", "telemetry", "voltest"
    };
    private static final int MAX_PENDING = 8 * 1024;
    private static final long FLUSH_MS = 3000L;
    private static final long PRUNE_MS = 30L * 60L * 1000L;

    /**
     * enabled follows the user switch; ready is true only when a writable store was found, so note
     * can be enabled yet still drop everything.
     */
    private static boolean enabled;
    private static boolean ready;
    private static LogStore store;
    private static final StringBuffer pending = new StringBuffer();
    private static Thread writer;
    private static long startMs;
    /**
     * Raw time zone offset in ms, used by stamp and by the day chosen for a flush; daylight saving
     * is not included.
     */
    private static long localOffset;
    private static long lastPrune;
    private static String lastDay = "";
    private static String reason = "";

    private static String forcedBase;

    private PhoneLog() {
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * The early return makes repeated calls with the same state a no-op. On disable the buffer is
     * flushed first, while ready is still true, so pending lines reach the file. The writer thread
     * sees enabled turn false on its next wake-up and exits.
     */
    public static void setEnabled(boolean on, String detail) {
        synchronized (PhoneLog.class) {
            if (on == enabled) return;
        }
        if (!on) {
            flushNow();
            synchronized (PhoneLog.class) {
                enabled = false;
                ready = false;
            }
            return;
        }
        enableNow(detail);
    }

    /**
     * If no ready store is found, the method returns with enabled true but ready false, so later
     * notes are discarded and where() reports the reason text.
     */
    private static synchronized void enableNow(String detail) {
        enabled = true;
        startMs = System.currentTimeMillis();
        try {
            localOffset = TimeZone.getDefault().getRawOffset();
        } catch (Throwable t) {
            localOffset = 0L;
        }
        LogStore s = openStore();
        ready = (s != null && s.isReady());
        reason = (s == null) ? "no JSR-75" : (ready ? s.where() : "no writable root");
        if (!ready) return;
        s.prune();
        // Only one writer thread is started; pump clears writer when it exits, so a later enable
        // starts a new one.
        if (writer == null) {
            writer = new Thread(new Runnable() {
                public void run() {
                    pump();
                }
            });
            writer.start();
        }
        // Logged after ready is set, otherwise note would drop it.
        note("start", detail + " where=" + reason);
    }

    public static synchronized boolean isReady() {
        return ready;
    }

    public static synchronized String where() {
        return reason;
    }

    /**
     * Each line has the form "HH:mm:ss.SSS tag text", with the text scrubbed to one line of at
     * most 300 chars.
     */
    public static synchronized void note(String tag, String text) {
        if (!ready || !allowed(tag)) return;
        pending.append(stamp()).append(' ').append(tag).append(' ')
                .append(scrub(text)).append('\n');
        if (pending.length() > MAX_PENDING) {
            // Отбрасываем старшую половину буфера по границе строки.
            int keep = pending.length() / 2;
            int cut = keep;
            while (cut < pending.length() && pending.charAt(cut) != '\n') cut++;
            pending.delete(0, cut + 1 < pending.length() ? cut + 1 : pending.length());
        }
    }

    public static void error(String tag, Throwable t) {
        note(tag, describe(t));
    }

    /**
     * Returns the class name, plus ": message" when the message is non-empty; a throwing
     * getMessage is treated as no message.
     */
    public static String describe(Throwable t) {
        if (t == null) return "null";
        String m = null;
        try {
            m = t.getMessage();
        } catch (Throwable ignore) {
        }
        String cls = t.getClass().getName();
        return m == null || m.length() == 0 ? cls : cls + ": " + m;
    }

    public static void flush() {
        flushNow();
    }

    /**
     * Flushes first so the current day's file includes buffered lines.
     */
    public static Vector files() {
        flushNow();
        LogStore s = openStore();
        return s == null ? new Vector() : s.names();
    }

    public static byte[] read(String name) {
        LogStore s = openStore();
        // Names that fail LogStore.isLogName give null without touching the store.
        return (s == null || !LogStore.isLogName(name)) ? null : s.read(name);
    }

    public static long size(String name) {
        LogStore s = openStore();
        return s == null ? 0L : s.sizeOf(name);
    }

    public static void clear() {
        // The buffer is cleared under the lock and the files are deleted outside it, so note
        // callers are not blocked by file I/O.
        synchronized (PhoneLog.class) {
            pending.setLength(0);
        }
        LogStore s = openStore();
        if (s != null) s.deleteAll();
    }

    public static String dayOf(String name) {
        return LogStore.dayOf(name);
    }

    /**
     * Dropping the cached store makes the next openStore build one for the new base.
     */
    public static synchronized void useBase(String fileBaseUrl) {
        forcedBase = fileBaseUrl;
        store = null;
    }

    /**
     * Caches only a ready store. A store that is not ready is returned uncached, so callers can
     * see isReady false and a later call tries again. Gives null if the file API class is absent
     * or the constructor throws.
     */
    private static synchronized LogStore openStore() {
        if (store != null) return store;
        try {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
        } catch (Throwable t) {
            return null;
        }
        try {
            LogStore s = new LogStore(forcedBase);
            if (s.isReady()) store = s;
            return s;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sleeps before each flush, so the first write comes FLUSH_MS after enabling; an interrupt
     * ends the loop.
     */
    private static void pump() {
        while (true) {
            try {
                Thread.sleep(FLUSH_MS);
            } catch (InterruptedException ie) {
                return;
            }
            synchronized (PhoneLog.class) {
                if (!enabled) {
                    writer = null;
                    return;
                }
            }
            flushNow();
        }
    }

    /**
     * The text, day and prune decision are taken under the lock; append and prune run after it is
     * released, so logging threads never wait on the file system.
     */
    private static void flushNow() {
        String text;
        String day;
        LogStore s;
        boolean prune;
        synchronized (PhoneLog.class) {
            if (!ready || pending.length() == 0) return;
            // openStore caches only a ready store, so this also reopens one dropped by useBase.
            s = openStore();
            if (s == null || !s.isReady()) return;
            text = pending.toString();
            pending.setLength(0);
            day = day(System.currentTimeMillis() + localOffset);
            long now = System.currentTimeMillis();
            // Prune when the local day changes or more than 30 minutes have passed since the last
            // prune.
            prune = !day.equals(lastDay) || now - lastPrune > PRUNE_MS;
            if (prune) {
                lastDay = day;
                lastPrune = now;
            }
        }
        s.append(day, text);
        if (prune) s.prune();
    }

    private static boolean allowed(String tag) {
        if (tag == null) return false;
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equals(tag)) return true;
        }
        return false;
    }

    // Прячет адреса, ключи и длинные числа; результат не длиннее 300 символов.
    static String scrub(String s) {
        if (s == null) return "";
        StringBuffer out = new StringBuffer(s.length());
        int i = 0;
        int n = s.length();
        while (i < n) {
            int start = i;
            while (i < n) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') break;
                i++;
            }
            if (i > start) {
                String word = s.substring(start, i);
                if (isSecretWord(word)) {
                    out.append("<x>");
                } else {
                    appendMasked(out, word);
                }
            }
            if (i < n) {
                char c = s.charAt(i);
                out.append(c == '\n' || c == '\r' || c == '\t' ? ' ' : c);
            }
            // Also steps past the separator; at end of input this only pushes i past n, which ends
            // the loop.
            i++;
            if (out.length() > 300) {
                out.setLength(300);
                break;
            }
        }
        return out.toString();
    }

    /**
     * Matches case-insensitively on scheme separators, file URLs, cookies and several name=
     * prefixes; the whole word is replaced.
     */
    private static boolean isSecretWord(String w) {
        String l = w.toLowerCase();
        if (l.indexOf("://") >= 0 || l.startsWith("file:")) return true;
        if (l.startsWith("url=") || l.startsWith("key=")) return true;
        if (l.startsWith("file=") || l.startsWith("path=")) return true;
        if (l.indexOf("cookie") >= 0) return true;
        if (l.startsWith("ua=")) return true;
        if (l.startsWith("epass=") || l.startsWith("code=")) return true;
        return false;
    }

    /**
     * Any run of 9 or more digits becomes one '#' and shorter runs are kept: "id12345678901x"
     * gives "id#x", "a12345678" stays as is.
     */
    private static void appendMasked(StringBuffer out, String w) {
        int i = 0;
        while (i < w.length()) {
            char c = w.charAt(i);
            if (c >= '0' && c <= '9') {
                int start = i;
                while (i < w.length()) {
                    c = w.charAt(i);
                    if (c < '0' || c > '9') break;
                    i++;
                }
                if (i - start >= 9) out.append('#');
                else out.append(w.substring(start, i));
            } else {
                out.append(c);
                i++;
            }
        }
    }

    private static String stamp() {
        // Time of day in local ms; the next line corrects a negative remainder. Example: t =
        // 45296789 gives 12:34:56.789.
        long t = (System.currentTimeMillis() + localOffset) % 86400000L;
        if (t < 0L) t += 86400000L;
        StringBuffer sb = new StringBuffer(12);
        two(sb, (int) (t / 3600000L));
        sb.append(':');
        two(sb, (int) ((t / 60000L) % 60L));
        sb.append(':');
        two(sb, (int) ((t / 1000L) % 60L));
        sb.append('.');
        int ms = (int) (t % 1000L);
        // Pads milliseconds to three digits, so 7 gives "007".
        if (ms < 100) sb.append('0');
        if (ms < 10) sb.append('0');
        sb.append(ms);
        return sb.toString();
    }

    private static void two(StringBuffer sb, int v) {
        if (v < 10) sb.append('0');
        sb.append(v);
    }

    // Календарная дата (yyyyMMdd) по миллисекундам от эпохи.
    static String day(long epochMs) {
        // Civil-from-days conversion: days are shifted by 719468 so day 0 is 0000-03-01, which
        // puts February at the end of the year; 400-year eras of 146097 days are then split into
        // year, month and day.
        long days = epochMs / 86400000L;
        // Floor division for negative input: -1 ms gives day -1, which is 1969-12-31.
        if (epochMs % 86400000L < 0L) days--;
        days += 719468L;
        // Floor-divides negative day counts into the previous era.
        long era = (days >= 0 ? days : days - 146096L) / 146097L;
        long doe = days - era * 146097L;
        long yoe = (doe - doe / 1460L + doe / 36524L - doe / 146096L) / 365L;
        long y = yoe + era * 400L;
        long doy = doe - (365L * yoe + yoe / 4L - yoe / 100L);
        long mp = (5L * doy + 2L) / 153L;
        long d = doy - (153L * mp + 2L) / 5L + 1L;
        // Turns the March-based month back into January-based; January and February belong to the
        // next calendar year. Trace for epochMs 0: era 4, doe 135080, yoe 369, doy 306, mp 10, d
        // 1, m 1, y 1970, giving "19700101".
        long m = mp < 10L ? mp + 3L : mp - 9L;
        if (m <= 2L) y++;
        StringBuffer sb = new StringBuffer(8);
        sb.append(y);
        if (m < 10L) sb.append('0');
        sb.append(m);
        if (d < 10L) sb.append('0');
        sb.append(d);
        return sb.toString();
    }
}
