package ej.diag;

/**
 * Resource-cache diagnostics: counters for memory/disk hits, misses, writes
 * and evictions, plus a ring of recent preformatted lines. Every line is
 * also forwarded to {@link PhoneLog}.
 */
public final class CacheLog {

    private static final int RING = 12;
    private static final String[] ring = new String[RING];
    private static int ringPos;

    private static int hitsMem;
    private static int hitsDisk;
    private static int misses;
    private static int writeOk;
    private static int writeFail;
    private static int evicted;

    private static boolean echo;

    private CacheLog() {}

    /** Echoes each line to stdout when on. Default off. */
    public static void setEcho(boolean on) {
        echo = on;
    }

    public static void hitMem(String url, String key, int bytes, long ms) {
        // Static synchronized methods also lock CacheLog.class, so this increment and add() share
        // one lock. The count changes before its line is recorded.
        synchronized (CacheLog.class) { hitsMem++; }
        add("GET HIT_MEM url=" + url + " key=" + key + " bytes=" + bytes + " ms=" + ms);
    }

    public static void hitDisk(String url, String key, int bytes, long ms) {
        synchronized (CacheLog.class) { hitsDisk++; }
        add("GET HIT_DISK url=" + url + " key=" + key + " bytes=" + bytes + " ms=" + ms);
    }

    public static void miss(String url, String key, String why, long ms) {
        synchronized (CacheLog.class) { misses++; }
        add("GET MISS(" + why + ") url=" + url + " key=" + key + " ms=" + ms);
    }

    public static void stored(String key, int bytes, long ms) {
        synchronized (CacheLog.class) { writeOk++; }
        add("PUT OK key=" + key + " bytes=" + bytes + " ms=" + ms);
    }

    public static void writeFailed(String key, int bytes, String err, long ms) {
        synchronized (CacheLog.class) { writeFail++; }
        add("PUT FAIL key=" + key + " bytes=" + bytes + " error=" + err + " ms=" + ms);
    }

    public static void evicted(String name, int bytes) {
        synchronized (CacheLog.class) { evicted++; }
        add("EVICT file=" + name + " bytes=" + bytes);
    }

    private static synchronized void add(String line) {
        ring[ringPos] = line;
        // ringPos always names the next slot to overwrite, which is also the oldest line once all
        // 12 slots are filled.
        ringPos = (ringPos + 1) % RING;
        // PhoneLog forwarding and the echo both run while the class lock is held.
        PhoneLog.note("cache", line);
        if (echo) System.out.println("CACHE " + line);
    }

    /** Counter snapshot as a single line. */
    public static synchronized String counters() {
        return "hits_mem=" + hitsMem + " hits_disk=" + hitsDisk
                + " misses=" + misses + " write_ok=" + writeOk
                + " write_fail=" + writeFail + " evicted=" + evicted;
    }

    /** Counters line followed by the last {@code RING} lines, oldest first. */
    public static synchronized String dump() {
        StringBuffer sb = new StringBuffer(counters());
        for (int i = 0; i < RING; i++) {
            // Starting at ringPos gives oldest first; slots that are still null before the ring
            // first fills are skipped.
            String line = ring[(ringPos + i) % RING];
            if (line != null) sb.append('\n').append(line);
        }
        return sb.toString();
    }

    /** Evictions recorded since start or the last reset. */
    public static synchronized int evictedCount() {
        return evicted;
    }

    /** Resets all counters to zero. */
    public static synchronized void resetCounters() {
        // Only the counters are cleared; the ring of recent lines is kept.
        hitsMem = 0;
        hitsDisk = 0;
        misses = 0;
        writeOk = 0;
        writeFail = 0;
        evicted = 0;
    }
}
