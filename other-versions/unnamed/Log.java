/*
 * Keeps a size-capped in-memory buffer of timestamped, sanitized log lines and writes it through a
 * LogFile store when JSR-75 file access is present. setEnabled starts a session that probes the
 * store, records a start line and launches a FlushTask thread that calls flushPending every three
 * seconds. Shared state is guarded by the Log class lock, while store I/O runs outside it on a
 * snapshot of the buffer. Lines are keyed by a local yyyyMMdd day, and store maintenance runs when
 * the day changes or more than thirty minutes pass since the last maintenance cycle.
 */
package unnamed;

import java.util.TimeZone;
import java.util.Vector;

// Diagnostic log buffered in memory and periodically flushed to JSR-75 file storage.
public final class Log {
    /**
     * record silently drops any event name not listed here, so a new event type must be added
     * before it can appear in the log.
     */
    private static final String[] allowedEvents = {
        "start","app","profile","key","warm","req","ok","fail","retry","skip","stream","time","task","task-fail",
        "layout","prefetch","epass","thumb","thumb-cache","thumb-bad","thumb-batch","thumb-batch-fail","thumb-fail",
        "thumb-pack","thumb-pack-fail","thumb-single-fail","cache","cache-init","cache-init-fail","cache-index",
        "cache-index-fail","cache-index-save-fail","cache-scan","cache-scan-fail","cache-scan-item","cache-clear",
        "cache-clear-fail","cache-delete-fail","cache-evict-fail","cache-test","cache-test-fail","deferred-put-fail",
        "media-cache-init","media-cache-path","media-cache-prune","boards-cache-load","boards-cache-save",
        "boards-cache-save-fail","boards-refresh-fail","audio","audio-download","audio-fail","video","video-download",
        "video-fail","files","pick-fail","end-fail","body","log","telemetry","voltest"
    };

    /**
     * enabled tracks the requested session state; storageReady is true only when a writable store
     * was found, and it is what gates record and flushPending.
     */
    private static boolean enabled;
    private static boolean storageReady;
    /**
     * Holds a LogFile only after it proved writable; getStore returns it directly from then on.
     */
    private static Object cachedStore;
    private static final StringBuffer buffer = new StringBuffer();
    private static Thread flushThread;
    private static long startTime;
    private static long tzOffset;
    /**
     * lastDay and lastFlushTime mark the last maintenance cycle; the initial empty lastDay makes
     * the first flush start a cycle.
     */
    private static long lastFlushTime;
    private static String lastDay = "";
    /**
     * Root path, or the reason storage is unusable, echoed in the start line.
     */
    private static String status = "";

    public static void setEnabled(boolean flag, String where) {
        synchronized (Log.class) {
            // A call that requests the current state does nothing, so a second enable neither
            // restarts the session nor spawns another thread.
            if (flag == enabled) return;
        }
        if (!flag) {
            // Flush before clearing storageReady, because flushPending returns early once it is
            // false and the buffered lines would be lost.
            flushPending();
            synchronized (Log.class) { enabled = false; storageReady = false; }
            return;
        }
        startSession(where);
    }

    private static synchronized void startSession(String configuredBase) {
        enabled = true;
        startTime = System.currentTimeMillis();
        // Raw offset only, so timestamps and day keys ignore daylight saving; if the zone lookup
        // throws, UTC is used.
        try { tzOffset = TimeZone.getDefault().getRawOffset(); }
        catch (Throwable t) { tzOffset = 0; }

        LogFile store = getStore();
        boolean usable = store != null && store.isWritable();
        storageReady = usable;
        status = store == null ? "no JSR-75" : (usable ? store.rootPath() : "no writable root");
        // Without usable storage the session stays enabled but records nothing and starts no flush
        // thread.
        if (!usable) return;
        store.maintain();
        // A thread from an earlier session runs until it sees enabled false, so only a null
        // reference starts a new one.
        if (flushThread == null) {
            flushThread = new Thread(new FlushTask());
            flushThread.start();
        }
        // Recorded after storageReady is set, otherwise record would drop it.
        record("start", configuredBase + " where=" + status);
    }

    public static synchronized void record(String event, String message) {
        if (!storageReady || !isKnownEvent(event)) return;
        buffer.append(timestamp()).append(' ').append(event).append(' ');
        buffer.append(sanitize(message)).append('\n');
        // Trim from the midpoint forward to the next newline so only whole lines survive: for 9000
        // characters with a newline at 4520, characters 0 to 4520 are deleted; with no newline
        // after the midpoint the whole buffer is emptied.
        if (buffer.length() > 8192) {
            int cut = buffer.length() / 2;
            while (cut < buffer.length() && buffer.charAt(cut) != '\n') cut++;
            buffer.delete(0, cut + 1 < buffer.length() ? cut + 1 : buffer.length());
        }
    }

    public static void recordError(String event, Throwable t) {
        record(event, describeThrowable(t));
    }

    public static String describeThrowable(Throwable t) {
        if (t == null) return "null";
        String msg = null;
        // getMessage is guarded because a subclass may override it and throw.
        try { msg = t.getMessage(); } catch (Throwable ignored) {}
        String s = t.getClass().getName();
        if (msg != null && msg.length() > 0) s += ": " + msg;
        return s;
    }

    public static void flush() { flushPending(); }

    public static Vector listFiles() {
        // Pending lines are written first so the listing reflects everything recorded so far.
        flushPending();
        LogFile store = getStore();
        return store == null ? new Vector() : store.listFiles();
    }

    public static byte[] readFile(String name) {
        LogFile store = getStore();
        // Names rejected by LogFile.isValidName return null without reading the store.
        return store == null || !LogFile.isValidName(name) ? null : store.read(name);
    }

    public static long fileSize(String name) {
        LogFile store = getStore();
        return store == null ? 0L : store.sizeOf(name);
    }

    public static void clear() {
        // The buffer is emptied under the lock, then the store is cleared outside it.
        synchronized (Log.class) { buffer.setLength(0); }
        LogFile store = getStore();
        if (store != null) store.clear();
    }

    public static String encodeName(String name) { return LogFile.encodeName(name); }

    private static synchronized LogFile getStore() {
        if (cachedStore != null) return (LogFile) cachedStore;
        // Loading the JSR-75 registry class probes for the file API; its absence, or any failure
        // building the store, yields null.
        try { Class.forName("javax.microedition.io.file.FileSystemRegistry"); }
        catch (Throwable noJsr75) { return null; }
        try {
            LogFile store = new LogFile(rootDir);
            // A store that is not writable is returned but not cached, so later calls build and
            // test a fresh one.
            if (store.isWritable()) cachedStore = store;
            return store;
        } catch (Throwable denied) { return null; }
    }

    private static void flushLoop() {
        while (true) {
            // Interruption ends the loop without clearing flushThread.
            try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
            synchronized (Log.class) {
                // Clearing flushThread here lets the next startSession launch a new flusher.
                if (!enabled) { flushThread = null; return; }
            }
            flushPending();
        }
    }

    private static void flushPending() {
        String text;
        String day;
        LogFile store;
        boolean cycleChanged;
        synchronized (Log.class) {
            if (!storageReady || cachedStore == null || buffer.length() == 0) return;
            // The buffer is snapshotted and emptied under the lock so record can keep appending
            // while the file write below runs unlocked.
            text = buffer.toString();
            buffer.setLength(0);
            day = formatDate(System.currentTimeMillis() + tzOffset);
            store = (LogFile) cachedStore;
            long now = System.currentTimeMillis();
            // A new cycle begins on a day change or after more than 1800000 ms, and only then is
            // maintain called after the append.
            cycleChanged = !day.equals(lastDay)
                    || (now - lastFlushTime) > 30L * 60L * 1000L;
            if (cycleChanged) { lastDay = day; lastFlushTime = now; }
        }
        store.append(day, text);
        if (cycleChanged) store.maintain();
    }

    private static String rootDir;

    // only known event names are recorded
    private static boolean isKnownEvent(String event) {
        if (event == null) return false;
        for (int i = 0; i < allowedEvents.length; i++) {
            if (allowedEvents[i].equals(event)) return true;
        }
        return false;
    }

    // words that look like URLs, paths, keys or cookies become "<x>", long digit runs become '#',
    // whitespace is flattened to spaces and the result is capped at 300 characters
    static String sanitize(String message) {
        if (message == null) return "";
        StringBuffer out = new StringBuffer(message.length());
        int i = 0, len = message.length();
        // Each pass takes one word up to the next space, CR, LF or tab, then copies that separator
        // with CR, LF and tab turned into spaces; "id 1234567890 url=x" becomes "id # <x>".
        while (i < len) {
            int wordEnd = i;
            while (wordEnd < len) {
                char c = message.charAt(wordEnd);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') break;
                wordEnd++;
            }
            if (wordEnd > i) {
                String word = message.substring(i, wordEnd);
                if (isSensitive(word)) out.append("<x>");
                else appendMasked(out, word);
            }
            if (wordEnd < len) {
                char c = message.charAt(wordEnd);
                out.append(c == '\n' || c == '\r' || c == '\t' ? ' ' : c);
            }
            i = wordEnd + 1;
            // The cap is checked after each word, so a long word is cut mid-way at 300 characters.
            if (out.length() > 300) { out.setLength(300); break; }
        }
        return out.toString();
    }

    private static boolean isSensitive(String word) {
        // Matching is case-insensitive; "://" and "cookie" match anywhere in the word, the other
        // markers only at its start.
        String w = word.toLowerCase();
        return w.indexOf("://") >= 0 || w.startsWith("file:") || w.startsWith("url=") || w.startsWith("key=")
                || w.startsWith("file=") || w.startsWith("path=") || w.indexOf("cookie") >= 0
                || w.startsWith("ua=") || w.startsWith("epass=") || w.startsWith("code=");
    }

    private static void appendMasked(StringBuffer out, String word) {
        int i = 0;
        while (i < word.length()) {
            char c = word.charAt(i);
            if (c >= '0' && c <= '9') {
                int j = i;
                while (j < word.length()) { char d = word.charAt(j); if (d < '0' || d > '9') break; j++; }
                // Runs of nine or more digits collapse to one '#'; shorter runs such as 12345678
                // are kept.
                if (j - i >= 9) out.append('#');
                else out.append(word.substring(i, j));
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
    }

    private static String timestamp() {
        // Local time of day in milliseconds; the correction below keeps it within 0 to 86399999
        // when the sum is negative.
        long tod = (System.currentTimeMillis() + tzOffset) % 86400000L;
        if (tod < 0) tod += 86400000L;
        StringBuffer ts = new StringBuffer(12);
        // For tod 3723004 the fields are 1, 2, 3 and 4 ms, giving 01:02:03.004.
        appendTwoDigits(ts, (int) (tod / 3600000L));
        ts.append(':');
        appendTwoDigits(ts, (int) ((tod / 60000L) % 60L));
        ts.append(':');
        appendTwoDigits(ts, (int) ((tod / 1000L) % 60L));
        ts.append('.');
        int millis = (int) (tod % 1000L);
        if (millis < 100) ts.append('0');
        if (millis < 10) ts.append('0');
        ts.append(millis);
        return ts.toString();
    }

    private static void appendTwoDigits(StringBuffer out, int value) {
        if (value < 10) out.append('0');
        out.append(value);
    }

    static String formatDate(long ms) {
        // Day count is floored so negative ms still land on the preceding day.
        long days = ms / 86400000L;
        if (ms % 86400000L < 0) days--;
        // Shifting by 719468 counts from a March-based year so each leap day falls at the end of a
        // computed year; ms 0 gives era 4, doe 135080, yoe 369, doy 306, mp 10, so month 1, day 1,
        // year 1970.
        days += 719468;
        // 146097 is the number of days in 400 Gregorian years.
        long era = (days >= 0 ? days : days - 146096) / 146097;
        long doe = days - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long year = yoe + era * 400;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        long day = doy - (153 * mp + 2) / 5 + 1;
        // mp counts months from March, so 10 and 11 are January and February of the next year,
        // hence the year increment below.
        long month = mp < 10 ? mp + 3 : mp - 9;
        if (month <= 2) year++;
        StringBuffer out = new StringBuffer(8);
        out.append(year);
        if (month < 10) out.append('0');
        out.append(month);
        if (day < 10) out.append('0');
        out.append(day);
        return out.toString();
    }

    /**
     * Package-level entry that FlushTask uses to run the private loop on its own thread.
     */
    static void runFlushLoop() {
        flushLoop();
    }

    private Log() {}
}
