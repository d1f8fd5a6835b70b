/*
 * Counts cache outcomes (memory hits, disk hits, misses, puts, failed puts, evictions) in static
 * counters and records one formatted line per event. Each record method bumps its counter under
 * the class lock, then hands its message to appendLog. appendLog stores the message, forwards it
 * to DiagLog under the "cache" tag, and echoes it to standard output when verbose is set.
 * resetStats zeroes the counters but leaves the message ring as it is.
 */
package unnamed;

public final class CacheStats {
	private static final String[] recentLog = new String[12];
	/**
	 * Next slot to overwrite in recentLog; it wraps from 11 back to 0, so the thirteenth message
	 * replaces the first.
	 */
	private static int logIndex;
	private static int memHits;
	private static int diskHits;
	private static int misses;
	private static int puts;
	private static int putFailures;
	private static int evictions;
	private static boolean verbose;

	private CacheStats() {
	}

	// Keeps the last 12 messages in a ring buffer
	private static synchronized void appendLog(String msg) {
		recentLog[logIndex] = msg;
		logIndex = (logIndex + 1) % 12;
		DiagLog.log("cache", msg);
		if (verbose) {
			System.out.println("CACHE " + msg);
		}
	}

	public static void recordMemHit(String source, String key, int bytes,
			long elapsed) {
		// The counter update and the log append take the lock separately, so another thread's
		// message can be logged between them.
		synchronized (CacheStats.class) {
			++memHits;
		}

		appendLog("GET HIT_MEM url=" + source + " key=" + key + " bytes="
				+ bytes + " ms=" + elapsed);
	}

	public static void recordDiskHit(String source, String key, int bytes,
			long elapsed) {
		synchronized (CacheStats.class) {
			++diskHits;
		}

		appendLog("GET HIT_DISK url=" + source + " key=" + key + " bytes="
				+ bytes + " ms=" + elapsed);
	}

	public static void recordMiss(String source, String key, String msg,
			long elapsed) {
		synchronized (CacheStats.class) {
			++misses;
		}

		appendLog("GET MISS(" + msg + ") url=" + source + " key=" + key
				+ " ms=" + elapsed);
	}

	public static void recordPut(String key, int bytes, long elapsed) {
		synchronized (CacheStats.class) {
			++puts;
		}

		appendLog("PUT OK key=" + key + " bytes=" + bytes + " ms=" + elapsed);
	}

	public static void recordPutFailure(String key, int bytes, String msg,
			long elapsed) {
		synchronized (CacheStats.class) {
			++putFailures;
		}

		appendLog("PUT FAIL key=" + key + " bytes=" + bytes + " error=" + msg
				+ " ms=" + elapsed);
	}

	public static void recordEvict(String key, int bytes) {
		synchronized (CacheStats.class) {
			++evictions;
		}

		appendLog("EVICT file=" + key + " bytes=" + bytes);
	}

	public static synchronized void resetStats() {
		memHits = 0;
		diskHits = 0;
		misses = 0;
		puts = 0;
		putFailures = 0;
		evictions = 0;
	}
}
