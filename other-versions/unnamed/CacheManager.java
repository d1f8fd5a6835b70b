/*
 * Disk-backed byte cache with an in-memory image layer, indexed by two hashtables (file size and
 * last-use time) plus a running byte total. setStore resets all in-memory state and reloads the
 * index file, and startAttach later rescans the directory on a background thread to reconcile the
 * index with the files on disk. Reads map a key to a file name and accept the payload only if its
 * header and stored key check out. Writes add a header, update the index and evict
 * least-recently-used files. Every index change schedules a delayed index write on a watchdog
 * thread rather than writing at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CacheManager
{
	/**
	 * Package-visible so StoreAttacher can compare it by identity with the store it was started
	 * for; a replaced store means its scan is stale.
	 */
	static Storage store;
	private static boolean ready;
	/**
	 * Eviction limit in bytes; setStore overrides it from the configured kilobyte value.
	 */
	private static int maxBytes = 64 * 1024 * 1024;
	/**
	 * File name to Integer size. Its keys are the set of indexed files, and count() reports its
	 * size.
	 */
	private static final Hashtable sizes = new Hashtable();
	/**
	 * File name to Long last-use time in ms; eviction removes the smallest value first.
	 */
	private static final Hashtable times = new Hashtable();
	/**
	 * Per-key gate objects that let concurrent fetch calls for one key share a single download;
	 * guarded by its own monitor, not the class lock.
	 */
	private static final Hashtable keyLocks = new Hashtable();
	/**
	 * Sum of the values in sizes, kept in step by every put and remove under the class lock.
	 */
	private static long totalBytes;
	/**
	 * Set when the index changed; FlushWatchdog clears it before each save and exits when it finds
	 * it clear.
	 */
	static boolean flushScheduled;
	static boolean flushRunning;
	static boolean scanRunning;

	private CacheManager()
	{
	}

	/**
	 * Finds a writable volume from settings.proxyHost, creates an "attach" folder on it and
	 * installs a FileStore there. Any failure leaves ready false and returns false instead of
	 * throwing.
	 */
	public static boolean initFromConfig(Settings settings)
	{
		try {
			StorageVolume volume = FileStorage.findWritableVolume(settings.proxyHost);
			if (volume == null) {
				ready = false;
				DiagLog.record("cache-init", "no writable root");
				return false;
			}
			String dir = FileStorage.createMediaFolder(volume, "attach");
			// settings.flags is used as the kilobyte limit, so 0 or a negative value selects the
			// 64 MiB default.
			setStore(new FileStore(dir), settings.flags);
			DiagLog.record("cache-init", "dir=" + dir + " files=" + sizes.size() + " bytes=" + totalBytes + " limit=" + maxBytes);
			return true;
		} catch (Throwable t) {
			ready = false;
			DiagLog.record("cache-init-fail", DiagLog.describeThrowable(t));
			return false;
		}
	}

	public static synchronized void setStore(Storage s, int cacheKb)
	{
		store = s;
		ready = s != null;
		// Example: cacheKb 512 gives 524288 bytes, which is then raised to the 1048576 floor;
		// cacheKb 0 gives 67108864.
		int limit = cacheKb > 0 ? cacheKb * 1024 : 64 * 1024 * 1024;
		if (limit < 1024 * 1024) {
			limit = 1024 * 1024;
		}
		maxBytes = limit;
		// State is cleared before loadIndex so entries from a previous store cannot survive into
		// the new one.
		sizes.clear();
		times.clear();
		keyLocks.clear();
		totalBytes = 0L;
		flushScheduled = false;
		scanRunning = false;
		// Decoded images came from the previous store, so they are dropped as well.
		ImageCache.clear();
		if (!ready) {
			return;
		}
		loadIndex();
	}

	/**
	 * Parses the index file as lines of name, TAB, size, TAB, last-use time. A missing file leaves
	 * the index empty. A final line without a newline is still read because nl falls back to the
	 * text length.
	 */
	private static void loadIndex()
	{
		try {
			byte[] raw = store.read("_index.txt");
			if (raw == null) {
				DiagLog.record("cache-index", "empty");
				return;
			}
			String text = new String(raw, "UTF-8");
			int p = 0;
			while (p < text.length()) {
				int nl = text.indexOf('\n', p);
				if (nl < 0) {
					nl = text.length();
				}
				String line = text.substring(p, nl);
				p = nl + 1;
				int t1 = line.indexOf('\t');
				int t2 = line.indexOf('\t', t1 + 1);
				// Lines with fewer than two tabs are skipped; unparseable numbers become 0 through
				// the parse helpers.
				if (t1 < 0 || t2 < 0) {
					continue;
				}
				String name = line.substring(0, t1);
				int size = parseIntOr(line.substring(t1 + 1, t2), 0);
				long used = parseLongOr(line.substring(t2 + 1), 0L);
				// A size of 0 or above 2 MiB drops the line. A time of 0 is kept and makes that
				// file the first eviction candidate. Example: "x.bin\t4096\t5000" adds 4096 to
				// totalBytes.
				if (size > 0 && size <= 2 * 1024 * 1024) {
					sizes.put(name, new Integer(size));
					times.put(name, new Long(used));
					totalBytes += size;
				}
			}
			DiagLog.record("cache-index", "files=" + sizes.size() + " bytes=" + totalBytes);
		} catch (Throwable t) {
			DiagLog.record("cache-index-fail", DiagLog.describeThrowable(t));
		}
	}

	/**
	 * Copies the index into a buffer under the class lock, then writes it outside that block. A
	 * missing time is written as 0, and a failed write is only logged.
	 */
	static void saveIndex()
	{
		if (!ready || store == null) {
			return;
		}
		StringBuffer b = new StringBuffer();
		synchronized (CacheManager.class) {
			Enumeration e = sizes.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				Integer size = (Integer) sizes.get(name);
				Long used = (Long) times.get(name);
				b.append(name)
						.append('\t').append(size)
						.append('\t').append(used == null ? 0L : used.longValue())
						.append('\n');
			}
		}
		try {
			store.write("_index.txt", b.toString().getBytes("UTF-8"));
		} catch (Throwable t) {
			DiagLog.record("cache-index-save-fail", DiagLog.describeThrowable(t));
		}
	}

	private static void startFlushThread()
	{
		// The flag is set and flushRunning is checked under the same lock the watchdog uses to
		// decide to exit, so a change cannot slip in between the watchdog's last check and its
		// exit.
		synchronized (CacheManager.class) {
			flushScheduled = true;
			if (flushRunning) {
				return;
			}
			flushRunning = true;
		}
		Thread t = new Thread(new FlushWatchdog());
		try {
			// Low priority; a platform that rejects setPriority still gets the thread started.
			t.setPriority(2);
		} catch (Throwable e) {
		}
		t.start();
	}

	public static void startAttach()
	{
		if (!ready || store == null) {
			return;
		}
		// Check-and-set under the class lock means only one StoreAttacher runs at a time.
		synchronized (CacheManager.class) {
			if (scanRunning) {
				return;
			}
			scanRunning = true;
		}
		// Captured so the attacher and scanStore can detect that the store was replaced meanwhile.
		Storage scan = store;
		Thread t = new Thread(new StoreAttacher(scan));
		try {
			t.setPriority(2);
		} catch (Throwable e) {
		}
		t.start();
	}

	/**
	 * Imports every file named a*.bin with a size from 1 byte to 2 MiB, using its modification
	 * time as its last use, then prunes index entries that have no file. Files over the size limit
	 * are not indexed but still count as present. Every eighth import yields the CPU. The scan
	 * ends by scheduling an index write.
	 */
	static void scanStore(Storage scan)
	{
		String[] files;
		try {
			files = scan.list();
		} catch (Throwable t) {
			DiagLog.record("cache-scan-fail", DiagLog.describeThrowable(t));
			return;
		}
		int imported = 0;
		long scanStarted = System.currentTimeMillis();
		Hashtable present = new Hashtable();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i];
			// Only names in the fileNameFor pattern pass, so the index file itself is never
			// imported.
			if (!name.endsWith(".bin") || !name.startsWith("a")) {
				continue;
			}
			present.put(name, Boolean.TRUE);
			try {
				long size = scan.size(name);
				long modified = scan.lastModified(name);
				if (size <= 0L || size > 2 * 1024 * 1024) {
					continue;
				}
				// Returning here also skips the pruning pass, whose listing would belong to
				// another directory.
				if (store != scan) {
					return; // zmiana katalogu w trakcie skanu
				}
				synchronized (CacheManager.class) {
					Integer old = (Integer) sizes.get(name);
					long oldSize = old == null ? 0L : old.intValue();
					// Adjusting by the difference keeps re-imports from double-counting: indexed
					// at 1000 bytes and now 1200 on disk adds 200.
					totalBytes += size - oldSize;
					sizes.put(name, new Integer((int) size));
					times.put(name, new Long(modified));
				}
				imported++;
				if ((imported & 7) == 0) {
					Thread.yield();
				}
			} catch (Throwable t) {
				DiagLog.record("cache-scan-item", name + " " + DiagLog.describeThrowable(t));
			}
		}
		synchronized (CacheManager.class) {
			Enumeration e = sizes.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				if (present.containsKey(name)) {
					continue;
				}
				// usuwamy tylko wpisy bez pliku, uzyte przed startem skanu
				Long t = (Long) times.get(name);
				// Entries used at or after scanStarted may have been written after the listing was
				// taken, so they are kept even though they are absent from present.
				if (t == null || t.longValue() >= scanStarted) {
					continue;
				}
				Integer old = (Integer) sizes.remove(name);
				times.remove(name);
				if (old != null) {
					totalBytes -= old.intValue();
				}
			}
		}
		DiagLog.record("cache-scan", "files=" + imported + " bytes=" + totalBytes);
		startFlushThread();
	}

	/**
	 * Any failure, including a null string, yields def.
	 */
	private static int parseIntOr(String s, int def)
	{
		try {
			return Integer.parseInt(s);
		} catch (Throwable t) {
			return def;
		}
	}

	private static long parseLongOr(String s, long def)
	{
		try {
			return Long.parseLong(s);
		} catch (Throwable t) {
			return def;
		}
	}

	/**
	 * Joins the normalized parts with '|'. Example: ("IMG", "b/x", "PNG", " Full ") gives
	 * "img|b_x|.png|full"; the board is sanitized but not lowercased.
	 */
	public static String buildCacheKey(
			String cacheKind, String board, String serverFile, String cachePolicy)
	{
		return normalize(cacheKind)
				+ "|" + sanitizeName(board)
				+ "|" + withDotPrefix(serverFile)
				+ "|" + normalize(cachePolicy);
	}

	/**
	 * Appends the lowercased board, "/src/", the sanitized file name and the dot-prefixed
	 * extension to a fixed base address. Example: ("B", "12 3", "jpg") ends in "b/src/12_3.jpg".
	 */
	public static String buildUrl(String board, String serverFile, String ext)
	{
		return "https://ejchan.net/"
				+ normalize(board) + "/src/"
				+ sanitizeName(serverFile)
				+ withDotPrefix(ext);
	}

	private static String normalize(String value)
	{
		return value == null ? "" : value.trim().toLowerCase();
	}

	/**
	 * Keeps ASCII letters, digits, '-' and '_' and replaces every other character one-for-one with
	 * '_', so the trimmed length is preserved; non-ASCII letters also become '_'.
	 */
	private static String sanitizeName(String value)
	{
		value = value == null ? "" : value.trim();
		StringBuffer b = new StringBuffer(value.length());

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			if ((c >= 'a' && c <= 'z')
					|| (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9')
					|| c == '-'
					|| c == '_') {
				b.append(c);
			} else {
				b.append('_');
			}
		}

		return b.toString();
	}

	private static String withDotPrefix(String ext)
	{
		ext = normalize(ext);
		// An empty extension stays empty, so no lone dot is appended; an extension that already
		// starts with '.' is returned unchanged.
		if (ext.length() == 0) {
			return "";
		}
		return ext.charAt(0) == '.' ? ext : "." + ext;
	}

	/**
	 * Hex hash code plus hex key length; a negative hash prints as eight hex digits. Two keys can
	 * still share a file, but parseEntry compares the stored key, so such a clash reads as corrupt
	 * rather than returning another key's data.
	 */
	private static String fileNameFor(String key)
	{
		return "a" + Integer.toHexString(key.hashCode())
				+ "-" + Integer.toHexString(key.length())
				+ ".bin";
	}

	/**
	 * Thread ids are appended unsanitized and joined by ';'; an empty array leaves the key ending
	 * in "|".
	 */
	public static String buildPackKey(String board, String[] threads)
	{
		StringBuffer b = new StringBuffer("pack|");
		b.append(normalize(board)).append("|t56|");
		for (int i = 0; i < threads.length; i++) {
			if (i > 0) {
				b.append(';');
			}
			b.append(threads[i]);
		}
		return b.toString();
	}

	/**
	 * Layout: a 16-bit entry count, then each entry as a 4-byte length and its bytes, with null
	 * entries written as empty. Example: {1,2,3} and null pack into 2 + 7 + 4 = 13 bytes.
	 */
	public static byte[] packEntries(byte[][] entries) throws IOException
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.writeShort(entries.length);
		for (int i = 0; i < entries.length; i++) {
			byte[] e = entries[i] == null ? new byte[0] : entries[i];
			d.writeInt(e.length);
			d.write(e);
		}
		d.flush();
		return o.toByteArray();
	}

	/**
	 * Returns null for input under 2 bytes, a count different from expected or above 32, any
	 * length outside 0 to 2 MiB, or truncated data, since readFully throws and is caught. Bytes
	 * after the last entry are ignored, and entries packed as null come back empty.
	 */
	public static byte[][] unpackEntries(byte[] raw, int expected)
	{
		if (raw == null || raw.length < 2) {
			return null;
		}
		try {
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(raw));
			int count = d.readUnsignedShort();
			if (count != expected || count > 32) {
				return null;
			}
			byte[][] entries = new byte[count][];
			for (int i = 0; i < count; i++) {
				int len = d.readInt();
				if (len < 0 || len > 2 * 1024 * 1024) {
					return null;
				}
				byte[] e = new byte[len];
				d.readFully(e);
				entries[i] = e;
			}
			return entries;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Each outcome records exactly one CacheStats event with the elapsed time. A file is returned
	 * only after it passes parseEntry and is not expired, and a hit refreshes its last-use time.
	 */
	public static byte[] readCached(String key, String label)
	{
		long started = System.currentTimeMillis();

		if (!ready || store == null) {
			CacheStats.recordMiss(label, key, "no_store",
					ageSince(started));
			return null;
		}

		String path = fileNameFor(key);
		byte[] raw;

		try {
			raw = store.read(path);
		} catch (Throwable t) {
			CacheStats.recordMiss(label, key,
					"read_error:" + t.toString(),
					ageSince(started));
			return null;
		}

		if (raw == null) {
			CacheStats.recordMiss(label, key, "no_file",
					ageSince(started));
			return null;
		}

		CacheEntry entry = parseEntry(key, raw);

		if (entry == null) {
			// Removing the corrupt file also drops its index entry, so the next read reports
			// no_file instead.
			deleteEntry(path, "corrupt");
			CacheStats.recordMiss(label, key, "corrupt",
					ageSince(started));
			return null;
		}

		if (isExpired(entry.timestamp)) {
			deleteEntry(path, "expired");
			CacheStats.recordMiss(label, key, "expired",
					ageSince(started));
			return null;
		}

		touch(path);
		CacheStats.recordDiskHit(label, key, entry.bytes.length,
				ageSince(started));
		return entry.bytes;
	}

	/*
	 * Jak readCached, ale bez wpisu do CacheStats.
	 */
	private static byte[] readQuiet(String key)
	{
		if (!ready || store == null) {
			return null;
		}
		String path = fileNameFor(key);
		try {
			byte[] raw = store.read(path);
			if (raw == null) {
				return null;
			}
			CacheEntry entry = parseEntry(key, raw);
			// Unlike readCached, a corrupt or expired file is left on disk and in the index here.
			if (entry == null || isExpired(entry.timestamp)) {
				return null;
			}
			touch(path);
			return entry.bytes;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Looks in memory first, then on disk. A disk read is counted as a hit only once it decodes,
	 * and then the image is also kept in memory; a disk miss records no stats here.
	 */
	public static Image getImage(String key, String label)
	{
		long started = System.currentTimeMillis();
		Image image = ImageCache.getImage(key);
		if (image != null) {
			CacheStats.recordMemHit(label, key, 0, ageSince(started));
			return image;
		}
		byte[] raw = readQuiet(key);
		if (raw == null) {
			return null;
		}
		try {
			image = Image.createImage(raw, 0, raw.length);
			ImageCache.putImage(key, image);
			CacheStats.recordDiskHit(label, key, raw.length, ageSince(started));
			return image;
		} catch (Throwable t) {
			// niedekodowalne dane - usuwamy wpis
			invalidate(key);
			return null;
		}
	}

	/*
	 * Usuwa wpis z pamieci i z dysku.
	 */
	public static void invalidate(String key)
	{
		if (key == null) {
			return;
		}
		ImageCache.removeImage(key);
		// Without a store only the memory copy is removed.
		if (ready && store != null) {
			deleteEntry(fileNameFor(key), "undecodable");
		}
	}

	/**
	 * Memory only; nothing is written to disk or the index.
	 */
	public static void putImage(String key, Image image)
	{
		ImageCache.putImage(key, image);
	}

	/*
	 * Sam podglad pamieciowy bez dysku.
	 */
	public static Image peekImage(String key, String label)
	{
		long started = System.currentTimeMillis();
		Image image = ImageCache.getImage(key);
		// A miss records nothing, and the disk is never consulted.
		if (image != null) {
			CacheStats.recordMemHit(label, key, 0, ageSince(started));
		}
		return image;
	}

	/**
	 * Reads from disk only, never loading from a loader. out[i] matches keys[i] and stays null on
	 * a miss or when the abort check stops workers early. labels must be at least as long as keys.
	 */
	public static byte[][] fetchAll(String[] keys, String[] labels,
			int threads, AbortCheck abortChecker)
	{
		byte[][] out = new byte[keys.length][];
		if (keys.length == 0) {
			return out;
		}
		if (keys.length == 1) {
			out[0] = readCached(keys[0], labels[0]);
			return out;
		}
		// Worker count is clamped to 1..keys.length: 5 keys with threads 8 gives 5 workers, and
		// threads 0 gives 1.
		int n = threads < 1 ? 1 : threads;
		if (n > keys.length) {
			n = keys.length;
		}
		// One-element array so all workers can share and lock a single mutable cursor.
		int[] next = new int[1];
		AbortCheck abort = abortChecker;
		String[] folder = keys;
		byte[][] output = out;
		String[] source = labels;
		Thread[] workers = new Thread[n];
		for (int w = 0; w < n; w++) {
			workers[w] = new Thread(
					new FetchWorker(abort, next, folder, output, source));
		}
		for (int w = 0; w < n; w++) {
			workers[w].start();
		}
		for (int w = 0; w < n; w++) {
			// Polls every 10 ms until each worker has finished; an interrupt only shortens one
			// sleep.
			while (workers[w].isAlive()) {
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
				}
			}
		}
		return out;
	}

	/**
	 * Loads each missing key once: callers for the same key serialize on a shared gate, and
	 * whoever enters after a successful load finds the stored file. Loader errors are recorded and
	 * rethrown. A null or empty download is returned without being stored.
	 */
	public static byte[] fetch(String key, String label, BytesSource loader)
			throws ProxyException
	{
		long started = System.currentTimeMillis();
		byte[] cached = readCached(key, label);
		if (cached != null) {
			return cached;
		}

		Object gate;

		synchronized (keyLocks) {
			gate = keyLocks.get(key);

			if (gate == null) {
				gate = new Object();
				keyLocks.put(key, gate);
			}
		}

		try {
			synchronized (gate) {
				// Rechecks quietly because the previous gate holder may have stored the data while
				// this caller was waiting.
				byte[] afterWait = readQuiet(key);

				if (afterWait != null) {
					CacheStats.recordDiskHit(label, key, afterWait.length,
							ageSince(started));
					return afterWait;
				}

				long netStarted = System.currentTimeMillis();
				byte[] loaded;

				try {
					loaded = loader.load();
				} catch (Exception e) {
					CacheStats.recordMiss(label, key,
							"net_error:" + e.toString(),
							ageSince(netStarted));
					throw e;
				}

				if (loaded == null || loaded.length == 0) {
					CacheStats.recordMiss(label, key, "empty_download",
							ageSince(netStarted));
					return loaded;
				}

				store(key, label, loaded);
				return loaded;
			}
		} finally {
			synchronized (keyLocks) {
				// The gate is removed only if it is still the same object, so a gate that another
				// caller installed after an earlier removal is not dropped.
				if (keyLocks.get(key) == gate) {
					keyLocks.remove(key);
				}
			}
		}
	}

	/**
	 * The index records the wrapped size, which is the 20-byte header plus the UTF-8 key plus the
	 * data, while stats receive data.length. Example: a 10-byte key with 100 bytes of data records
	 * 130.
	 */
	public static void store(String key, String label, byte[] data)
	{
		long started = System.currentTimeMillis();

		if (!ready || store == null) {
			CacheStats.recordPutFailure(key,
					data == null ? 0 : data.length,
					"no_store",
					ageSince(started));
			return;
		}

		if (data == null || data.length == 0) {
			CacheStats.recordPutFailure(key, 0, "empty",
					ageSince(started));
			return;
		}

		String path = fileNameFor(key);

		try {
			byte[] wrapped = wrapEntry(key, data);
			store.write(path, wrapped);
			recordSize(path, wrapped.length);
			CacheStats.recordPut(key, data.length, ageSince(started));
			// Runs after the new file is counted; its last-use time is the current one, so older
			// files are evicted first.
			evictLru();
		} catch (Throwable t) {
			// Any failure removes the file and its index entry, so a partial write is never read
			// back.
			deleteEntry(path, "write-fail");
			CacheStats.recordPutFailure(key, data.length,
					t.toString(),
					ageSince(started));
		}
	}

	public static synchronized int count()
	{
		return sizes.size();
	}

	public static synchronized long sizeBytes()
	{
		return totalBytes;
	}

	/**
	 * Deletes every file except the index on min(depth, total) Worker threads, with depth raised
	 * to at least 1. c[2] holds the live worker count and is polled every 40 ms until zero; with
	 * no files, no workers start and the loop exits at once. Only names reported in removed leave
	 * the index. Returns {deleted, total}.
	 */
	public static int[] clearAll(ProgressListener progress, int depth)
	{
		Storage s;
		synchronized (CacheManager.class) {
			s = store;
		}
		if (s == null) {
			return new int[] { 0, 0 };
		}
		String[] list = s.list();
		Vector files = new Vector();
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i] != null && !"_index.txt".equals(list[i])) {
				files.addElement(list[i]);
			}
		}
		int total = files.size();
		int[] c = new int[3];
		Vector removed = new Vector();
		if (progress != null) {
			progress.setProgress(0, total);
		}
		int n = depth < 1 ? 1 : depth;
		if (n > total) {
			n = total;
		}
		c[2] = n;
		for (int w = 0; w < n; w++) {
			new Thread(new Worker(c, total, progress, files, s, removed)).start();
		}
		while (true) {
			synchronized (c) {
				if (c[2] == 0) {
					break;
				}
			}
			try {
				Thread.sleep(40L);
			} catch (InterruptedException e) {
			}
		}
		synchronized (CacheManager.class) {
			for (int i = 0; i < removed.size(); i++) {
				String name = (String) removed.elementAt(i);
				Integer old = (Integer) sizes.remove(name);
				times.remove(name);
				if (old != null) {
					totalBytes -= old.intValue();
				}
			}
			ImageCache.clear();
			CacheStats.resetStats();
			flushScheduled = false;
			// Writes the index immediately. With flushScheduled cleared, a running watchdog exits
			// on its next check.
			saveIndex();
		}
		DiagLog.record("cache-clear",
				"deleted=" + removed.size() + " of=" + total);
		return new int[] { removed.size(), total };
	}

	/**
	 * Writes a 20-byte header: a 4-byte magic value, version 1, a zero byte, the data length, the
	 * write time in ms and the key length. The UTF-8 key and the data follow.
	 */
	private static byte[] wrapEntry(String key, byte[] data) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		byte[] keyBytes = key.getBytes("UTF-8");

		dos.writeInt(0x454A4331);
		dos.writeByte(1);
		dos.writeByte(0);
		dos.writeInt(data.length);
		dos.writeLong(System.currentTimeMillis());
		dos.writeShort(keyBytes.length);
		dos.write(keyBytes);
		dos.write(data);
		dos.flush();

		return out.toByteArray();
	}

	private static CacheEntry parseEntry(String key, byte[] raw)
	{
		// Anything shorter than the 20-byte header cannot be valid.
		if (raw.length < 20) {
			return null;
		}

		try {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(raw));

			int magic = dis.readInt();
			int version = dis.readUnsignedByte();
			dis.readUnsignedByte();
			int dataLen = dis.readInt();
			long timestamp = dis.readLong();
			int keyLen = dis.readUnsignedShort();

			// The exact-length check rejects truncated or extended files. Keys longer than 512
			// bytes are refused, and the second header byte is ignored.
			if (magic != 0x454A4331 || version != 1
					|| dataLen < 0 || keyLen < 0 || keyLen > 512
					|| raw.length != 20 + keyLen + dataLen) {
				return null;
			}

			byte[] keyBytes = new byte[keyLen];
			dis.readFully(keyBytes);

			// This comparison is what guards against two keys sharing one file name.
			if (!key.equals(new String(keyBytes, "UTF-8"))) {
				return null;
			}

			byte[] payload = new byte[dataLen];
			dis.readFully(payload);

			CacheEntry e = new CacheEntry();
			e.bytes = payload;
			e.timestamp = timestamp;

			return e;
		} catch (Throwable t) {
			return null;
		}
	}

	private static boolean isExpired(long timestamp)
	{
		// A zero or negative write time always counts as expired.
		if (timestamp <= 0L) {
			return true;
		}

		// Computed in long because 30 days is 2592000000 ms, which exceeds the int range.
		long ttlMs = 30L * 24L * 60L * 60L * 1000L;
		return System.currentTimeMillis() - timestamp > ttlMs;
	}

	/**
	 * Replaces an existing size without double counting, refreshes the use time and schedules an
	 * index write.
	 */
	private static synchronized void recordSize(String path, int size)
	{
		Integer old = (Integer) sizes.get(path);

		if (old != null) {
			totalBytes -= old.intValue();
		}

		sizes.put(path, new Integer(size));
		times.put(path, new Long(System.currentTimeMillis()));
		totalBytes += size;
		startFlushThread();
	}

	private static synchronized void touch(String path)
	{
		// Only indexed files are refreshed, so a file missing from the index is not added without
		// a size. A touch does not schedule a write, so refreshed times reach the index file only
		// with the next flush triggered by another change.
		if (sizes.containsKey(path)) {
			times.put(path, new Long(System.currentTimeMillis()));
		}
	}

	/**
	 * The index entry is removed even when the file deletion fails, which is only logged.
	 */
	private static void deleteEntry(String path, String why)
	{
		try {
			if (store != null) {
				store.delete(path);
			}
		} catch (Throwable t) {
			DiagLog.record("cache-delete-fail", why + " " + path + " " + DiagLog.describeThrowable(t));
		}

		synchronized (CacheManager.class) {
			Integer old = (Integer) sizes.remove(path);
			times.remove(path);
			if (old != null) {
				totalBytes -= old.intValue();
			}
		}
		startFlushThread();
	}

	/**
	 * Eviction starts once the total exceeds 85% of the limit and stops at or below it; at 1048576
	 * bytes that threshold is 891289. Each round scans all times for the oldest entry, and the
	 * loop always keeps at least one file.
	 */
	private static synchronized void evictLru()
	{
		if (maxBytes <= 0) {
			return;
		}

		long target = maxBytes * 85L / 100L;

		if (totalBytes <= target) {
			return;
		}

		while (totalBytes > target && sizes.size() > 1) {
			String oldestPath = null;
			long oldestTime = Long.MAX_VALUE;
			Enumeration keys = times.keys();

			while (keys.hasMoreElements()) {
				String path = (String) keys.nextElement();
				Long time = (Long) times.get(path);

				if (time != null && time.longValue() < oldestTime) {
					oldestTime = time.longValue();
					oldestPath = path;
				}
			}

			if (oldestPath == null) {
				return;
			}

			// The entry leaves the index before the file is deleted, so a failed deletion still
			// stops it from counting toward the total.
			Integer old = (Integer) sizes.remove(oldestPath);
			times.remove(oldestPath);
			int size = old == null ? 0 : old.intValue();
			totalBytes -= size;

			try {
				store.delete(oldestPath);
				CacheStats.recordEvict(oldestPath, size);
			} catch (Throwable t) {
				DiagLog.record("cache-evict-fail", oldestPath + " " + DiagLog.describeThrowable(t));
			}
		}
		startFlushThread();
	}

	private static long ageSince(long started)
	{
		return System.currentTimeMillis() - started;
	}

}
