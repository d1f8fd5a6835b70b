/*
 * Keeps downloaded attachment bytes in a flat blob store, with a small memory LRU of decoded
 * images in front of it. key() builds a normalized key and fileName() hashes it into a blob name.
 * Each blob wraps the data in a header holding the fetch time and the full key, so reads can
 * reject expired blobs and hash collisions. An in-memory index (sizes, used, total), guarded by
 * the class monitor, mirrors the store: put() updates it and prunes least-recently-used entries,
 * and a debounced background thread writes it back as a tab-separated text file. configure() must
 * run first; until then ready is false, reads report a miss and put refuses to write.
 */
package ej.io;

import ej.diag.CacheLog;
import ej.diag.PhoneLog;
import ej.net.ProxyException;
import ej.store.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Disk-backed cache for attachment bytes and decoded images. The store is opened once; the
 * index is loaded once, kept in memory, and persisted to disk lazily (debounced on a
 * background thread) so a cache hit touches the filesystem only to read the file itself.
 */
public final class AttachmentCache {
    /**
     * First int of every blob; unpack rejects any file whose first four bytes differ from it.
     */
    private static final int MAGIC = 0x454A4331; // EJC1
    private static final int VERSION = 1;
    /**
     * Fixed header size written by pack: int magic, version byte, reserved byte, int data length,
     * long fetch time and short key length, i.e. 4+1+1+4+8+2 = 20 bytes.
     */
    private static final int HEADER = 20;
    /**
     * Upper bound on one entry: loadIndex and scanMetadata skip rows above it, and unpackParts
     * rejects parts longer than it.
     */
    private static final int MAX_FILE = 2 * 1024 * 1024;
    /**
     * Thirty days is 2,592,000,000 ms, which exceeds the int maximum of 2,147,483,647, so the cast
     * to long before multiplying keeps the product from overflowing.
     */
    private static final long TTL_MS = (long) 30 * 24 * 60 * 60 * 1000;
    /**
     * The index lives in the same store as the blobs; scanMetadata skips it because it does not
     * match the a...bin pattern, and clearParallel skips it by name.
     */
    private static final String INDEX_NAME = "_index.txt";

    /** Storage backend; the default writes real files under the configured cache root. */
    private static Store store;
    /**
     * True only after configure received a non-null store; every read and write path checks it
     * first.
     */
    private static boolean ready;
    /**
     * Default of 64 MiB, replaced by configure, which also enforces a 1 MiB floor.
     */
    private static int limitBytes = 64 * 1024 * 1024;

    /** name -> size, name -> last-used time. Caller synchronizes on the class. */
    private static final Hashtable sizes = new Hashtable();
    /**
     * Last-used time in milliseconds per blob name; prune evicts the smallest value first.
     */
    private static final Hashtable used = new Hashtable();
    /** key -> lock object while a download for that key is in flight (stampede guard). */
    private static final Hashtable loading = new Hashtable();
    /**
     * Sum of all values in sizes; every path that changes sizes adjusts this by the same amount.
     */
    private static long total;
    /** Coalescing index writer state; caller synchronizes on the class. */
    private static boolean indexDirty, indexThread;
    /** True while a background metadata scan is running. */
    private static boolean scanning;

    /**
     * All state is static, so no instances are created.
     */
    private AttachmentCache() {
    }

    /**
     * Open the default file-backed store under the configured root and load its index.
     * Returns whether a store opened.
     */
    public static boolean init(Settings settings) {
        // Any Throwable from root selection or loading is caught, so a failing filesystem leaves
        // ready false and makes init return false instead of propagating.
        try {
            Storage.Root root = Storage.pick(settings.cacheRoot);
            if (root == null) {
                ready = false;
                PhoneLog.note("cache-init", "no writable root");
                return false;
            }
            String dir = Storage.folderUrl(root, "attach");
            configure(new FileStore(dir), settings.cacheLimitKb);
            PhoneLog.note("cache-init",
                    "dir=" + dir + " files=" + sizes.size() + " bytes=" + total
                            + " limit=" + limitBytes);
            return true;
        } catch (Throwable e) {
            ready = false;
            PhoneLog.note("cache-init-fail", PhoneLog.describe(e));
            return false;
        }
    }

    /** Point the cache at an explicit storage backend and load its index. */
    public static synchronized void configure(Store s, int limitKb) {
        store = s;
        ready = s != null;
        // A non-positive limit falls back to 64 MiB, and anything under 1 MiB is raised: limitKb
        // 512 gives 524,288 bytes, which becomes 1,048,576.
        int cap = limitKb > 0 ? limitKb * 1024 : 64 * 1024 * 1024;
        if (cap < 1024 * 1024) {
            cap = 1024 * 1024;
        }
        limitBytes = cap;
        // Clears every entry left from a previous store so its sizes and images are not counted
        // against the new backend.
        sizes.clear();
        used.clear();
        loading.clear();
        total = 0;
        indexDirty = false;
        scanning = false;
        ImageLru.clear();
        if (!ready) {
            return;
        }
        // Runs while configure holds the class lock, so no read or write sees a half-loaded index.
        loadIndex();
    }

    public static synchronized boolean isReady() {
        return ready;
    }

    public static synchronized String backendName() {
        return store == null ? "none" : store.describe();
    }

    // --- index ---

    private static void loadIndex() {
        try {
            // FileStore.read returns null when the index file does not exist, which leaves the
            // index empty.
            byte[] raw = store.read(INDEX_NAME);
            if (raw == null) {
                PhoneLog.note("cache-index", "empty");
                return;
            }
            String text = new String(raw, "UTF-8");
            int pos = 0;
            // Each line is name, tab, size, tab, last-used time; for example
            // "a3c-1a.bin\t2048\t5000" gives size 2048 and time 5000. Lines without two tabs are
            // skipped, and unparsable numbers become 0.
            while (pos < text.length()) {
                int eol = text.indexOf('\n', pos);
                if (eol < 0) {
                    eol = text.length();
                }
                String line = text.substring(pos, eol);
                // When the last line has no newline, eol equals the text length, so pos passes the
                // end and the loop stops.
                pos = eol + 1;
                int tab1 = line.indexOf('\t');
                int tab2 = line.indexOf('\t', tab1 + 1);
                if (tab1 < 0 || tab2 < 0) {
                    continue;
                }
                String name = line.substring(0, tab1);
                int size = parseInt(line.substring(tab1 + 1, tab2), 0);
                long when = parseLong(line.substring(tab2 + 1), 0);
                // Rows with size 0 (including unparsable sizes) or above MAX_FILE are dropped, so
                // they never enter total; an unparsable time is kept as 0, which makes that entry
                // the first to be evicted.
                if (size > 0 && size <= MAX_FILE) {
                    sizes.put(name, new Integer(size));
                    used.put(name, new Long(when));
                    total += size;
                }
            }
            PhoneLog.note("cache-index", "files=" + sizes.size() + " bytes=" + total);
        } catch (Throwable e) {
            PhoneLog.note("cache-index-fail", PhoneLog.describe(e));
        }
    }

    /**
     * Builds the snapshot under the class lock and writes it outside that lock when called
     * unlocked, so slow file I/O does not block other cache calls.
     */
    private static void saveIndexNow() {
        if (!ready || store == null) {
            return;
        }
        StringBuffer out = new StringBuffer();
        synchronized (AttachmentCache.class) {
            for (Enumeration e = sizes.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                Integer size = (Integer) sizes.get(name);
                Long when = (Long) used.get(name);
                // Same row format loadIndex parses; an entry with no recorded time is written as
                // 0.
                out.append(name).append('\t').append(size).append('\t')
                        .append(when == null ? 0 : when.longValue()).append('\n');
            }
        }
        try {
            store.write(INDEX_NAME, out.toString().getBytes("UTF-8"));
        } catch (Throwable e) {
            PhoneLog.note("cache-index-save-fail", PhoneLog.describe(e));
        }
    }

    /** Mark the index dirty and make sure one background writer is running. */
    private static void scheduleIndexSave() {
        // Sets the dirty flag and lets at most one writer thread exist; later callers only set the
        // flag.
        synchronized (AttachmentCache.class) {
            indexDirty = true;
            if (indexThread) {
                return;
            }
            indexThread = true;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Sleeps 1.2 s, then exits if nothing changed since the last write; otherwise it
                // clears the flag before writing, so a change made during the write triggers one
                // more round. A burst of puts inside one window therefore costs one write.
                for (;;) {
                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException ignore) {
                    }
                    synchronized (AttachmentCache.class) {
                        if (!indexDirty) {
                            indexThread = false;
                            return;
                        }
                        indexDirty = false;
                    }
                    saveIndexNow();
                }
            }
        });
        try {
            // Any Throwable from setPriority is ignored so the writer still starts.
            t.setPriority(2);
        } catch (Throwable ignore) {
        }
        t.start();
    }

    /** Force any pending index write out now. */
    public static void flushIndex() {
        // Writes synchronously whether or not anything is dirty; the background writer, if
        // running, may still write again.
        saveIndexNow();
    }

    /**
     * Low-priority background rebuild: scan Store metadata, add any cache files missing
     * from the loaded index and drop rows for files no longer present. No payload data is read.
     */
    public static void startBackgroundScan() {
        // The scanning flag limits this to one scan at a time; configure resets it.
        if (!ready || store == null) {
            return;
        }
        synchronized (AttachmentCache.class) {
            if (scanning) {
                return;
            }
            scanning = true;
        }
        // Captures the current backend so that, after the delay, a configure() call in between
        // makes this scan do nothing.
        final Store backend = store;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignore) {
                }
                if (store == backend) {
                    scanMetadata(backend);
                }
                synchronized (AttachmentCache.class) {
                    scanning = false;
                }
            }
        });
        try {
            t.setPriority(2);
        } catch (Throwable ignore) {
        }
        t.start();
    }

    /**
     * Upserts index rows from file sizes and modification times in the listing, then drops rows
     * for files the listing no longer contains.
     */
    private static void scanMetadata(Store backend) {
        String[] names;
        try {
            names = backend.list();
        } catch (Throwable e) {
            PhoneLog.note("cache-scan-fail", PhoneLog.describe(e));
            return;
        }
        int added = 0;
        long now = System.currentTimeMillis();
        Hashtable present = new Hashtable();
        for (int i = 0; names != null && i < names.length; i++) {
            String name = names[i];
            // Only names shaped like fileName output are considered; the index file and anything
            // else are skipped.
            if (!name.endsWith(".bin") || !name.startsWith("a")) {
                continue;
            }
            present.put(name, Boolean.TRUE);
            try {
                // Sizes and times are read outside the lock; FileStore reports 0 for missing
                // files, so those are skipped by the check below.
                long size = backend.size(name);
                long modified = backend.lastModified(name);
                if (size <= 0 || size > MAX_FILE) {
                    continue;
                }
                // Checked before each update so rows from an old backend never land in a newly
                // configured index.
                if (store != backend) {
                    // The cache was reconfigured; this scan is stale.
                    return;
                }
                synchronized (AttachmentCache.class) {
                    // Adjusts total by the difference: an index size of 1000 and a disk size of
                    // 1200 adds 200. The used time becomes the file's modification time, which can
                    // change eviction order.
                    Integer old = (Integer) sizes.get(name);
                    long oldSize = old == null ? 0 : old.intValue();
                    total += size - oldSize;
                    sizes.put(name, new Integer((int) size));
                    used.put(name, new Long(modified));
                }
                added++;
                // (added & 7) == 0 when added is 8, 16, 24 and so on, so the scan yields after
                // every eighth update.
                if ((added & 7) == 0) {
                    Thread.yield();
                }
            } catch (Throwable e) {
                PhoneLog.note("cache-scan-item", name + " " + PhoneLog.describe(e));
            }
        }

        // Drop index rows for entries no longer present on disk.
        synchronized (AttachmentCache.class) {
            // Rows absent from the listing are removed unless their used time is at or after the
            // moment just after listing, meaning they were written or read after the listing was
            // taken; rows with no time are kept too.
            for (Enumeration e = sizes.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                if (present.containsKey(name)) {
                    continue;
                }
                Long when = (Long) used.get(name);
                if (when == null || when.longValue() >= now) {
                    continue;
                }
                Integer size = (Integer) sizes.remove(name);
                used.remove(name);
                if (size != null) {
                    total -= size.intValue();
                }
            }
        }
        // files= counts rows added or updated by this scan, not the size of the index.
        PhoneLog.note("cache-scan", "files=" + added + " bytes=" + total);
        scheduleIndexSave();
    }

    /**
     * Any failure, including a null or empty string, yields the default.
     */
    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable e) {
            return dflt;
        }
    }

    private static long parseLong(String s, long dflt) {
        try {
            return Long.parseLong(s);
        } catch (Throwable e) {
            return dflt;
        }
    }

    // --- keys / files ---

    /** Cache key: board|file|ext|variant. */
    public static String key(String board, String file, String ext, String variant) {
        // For example key("B ", "x y.png", "PNG", null) gives "b|x_y_png|.png|": board and variant
        // are trimmed and lowercased, file is sanitized, ext gets a dot.
        return normalize(board) + "|" + safe(file) + "|" + normalizeExt(ext) + "|"
                + normalize(variant);
    }

    public static String originUrl(String board, String file, String ext) {
        // Uses the same normalized board, sanitized file name and dotted extension as key(), so a
        // key and its URL describe the same file.
        return "https://ejchan.net/" + normalize(board) + "/src/" + safe(file)
                + normalizeExt(ext);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Each character outside A-Z, a-z, 0-9, '-' and '_' becomes '_', so "a.b" and "a b" both map
     * to "a_b".
     */
    private static String safe(String value) {
        String src = value == null ? "" : value.trim();
        StringBuffer out = new StringBuffer(src.length());
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        return out.toString();
    }

    /**
     * "jpg" and ".JPG" both become ".jpg"; null or blank becomes the empty string.
     */
    private static String normalizeExt(String value) {
        value = normalize(value);
        if (value.length() == 0) {
            return "";
        }
        return value.charAt(0) == '.' ? value : "." + value;
    }

    /**
     * 'a', hex hash code, '-', hex key length, ".bin": a 26-character key ends in "-1a.bin".
     * Different keys can share a name, which is why unpack compares the stored key.
     */
    private static String fileName(String key) {
        return "a" + Integer.toHexString(key.hashCode()) + '-'
                + Integer.toHexString(key.length()) + ".bin";
    }

    /** Store file name for a cache key. */
    public static String nameForKey(String key) {
        return fileName(key);
    }

    /** Key for a bundle of several cached parts under one scope. */
    public static String packKey(String scope, String[] keys) {
        // packKey("Thread", {"k1", "k2"}) gives "pack|thread|t56|k1;k2"; the part keys are joined
        // unchanged.
        StringBuffer out = new StringBuffer("pack|");
        out.append(normalize(scope)).append("|t56|");
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                out.append(';');
            }
            out.append(keys[i]);
        }
        return out.toString();
    }

    /**
     * Writes an unsigned short count, then each part as an int length followed by its bytes; null
     * parts become zero-length. Parts of 3 and 0 bytes give 2 + (4+3) + (4+0) = 13 bytes.
     */
    public static byte[] packParts(byte[][] parts) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(raw);
        data.writeShort(parts.length);
        for (int i = 0; i < parts.length; i++) {
            byte[] part = parts[i] == null ? new byte[0] : parts[i];
            data.writeInt(part.length);
            data.write(part);
        }
        data.flush();
        return raw.toByteArray();
    }

    /**
     * Returns null unless the count equals expected and is at most 32, every length lies in
     * 0..MAX_FILE, and every part can be read in full; bytes after the last part are not checked.
     */
    public static byte[][] unpackParts(byte[] packed, int expected) {
        if (packed == null || packed.length < 2) {
            return null;
        }
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(packed));
            int count = data.readUnsignedShort();
            if (count != expected || count > 32) {
                return null;
            }
            byte[][] parts = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = data.readInt();
                if (length < 0 || length > MAX_FILE) {
                    return null;
                }
                byte[] part = new byte[length];
                data.readFully(part);
                parts[i] = part;
            }
            return parts;
        } catch (Throwable ignore) {
        }
        return null;
    }

    // --- reads ---

    /** Returns cached bytes, or null on miss/corruption/expiry. Never downloads. */
    public static byte[] getBytes(String key, String url) {
        long t0 = System.currentTimeMillis();
        if (!ready || store == null) {
            CacheLog.miss(url, key, "no_store", elapsed(t0));
            return null;
        }
        String name = fileName(key);
        byte[] raw;
        try {
            raw = store.read(name);
        } catch (Throwable e) {
            CacheLog.miss(url, key, "read_error:" + e.toString(), elapsed(t0));
            return null;
        }
        if (raw == null) {
            CacheLog.miss(url, key, "no_file", elapsed(t0));
            return null;
        }
        Payload payload = unpack(key, raw);
        if (payload == null) {
            deleteQuiet(name, "corrupt");
            CacheLog.miss(url, key, "corrupt", elapsed(t0));
            return null;
        }
        if (isExpired(payload.fetchedAt)) {
            deleteQuiet(name, "expired");
            CacheLog.miss(url, key, "expired", elapsed(t0));
            return null;
        }
        // Only updates the in-memory time and schedules no index write, so last-used times reach
        // disk with the next change that does.
        touch(name);
        CacheLog.hitDisk(url, key, payload.data.length, elapsed(t0));
        return payload.data;
    }

    /** Same validation as getBytes but without logging. */
    private static byte[] readQuiet(String key) {
        if (!ready || store == null) {
            return null;
        }
        String name = fileName(key);
        byte[] raw;
        try {
            raw = store.read(name);
        } catch (Throwable e) {
            return null;
        }
        if (raw == null) {
            return null;
        }
        Payload payload = unpack(key, raw);
        if (payload == null || isExpired(payload.fetchedAt)) {
            return null;
        }
        touch(name);
        return payload.data;
    }

    /** Memory LRU, then disk + decode. Never downloads. */
    public static Image getImage(String key, String url) {
        long t0 = System.currentTimeMillis();
        Image img = ImageLru.get(key);
        if (img != null) {
            CacheLog.hitMem(url, key, 0, elapsed(t0));
            return img;
        }
        byte[] bytes = getBytes(key, url);
        if (bytes == null) {
            return null;
        }
        try {
            img = Image.createImage(bytes, 0, bytes.length);
            ImageLru.put(key, img);
            return img;
        } catch (Throwable e) {
            CacheLog.miss(url, key, "decode:" + e.toString(), elapsed(t0));
            invalidate(key);
            return null;
        }
    }

    /**
     * Like getImage, but disk misses and decode failures are not logged; an undecodable
     * file is invalidated.
     */
    public static Image getImageQuiet(String key, String url) {
        // The disk hit is logged only after decoding succeeds.
        long t0 = System.currentTimeMillis();
        Image img = ImageLru.get(key);
        if (img != null) {
            CacheLog.hitMem(url, key, 0, elapsed(t0));
            return img;
        }
        byte[] bytes = readQuiet(key);
        if (bytes == null) {
            return null;
        }
        try {
            img = Image.createImage(bytes, 0, bytes.length);
            ImageLru.put(key, img);
            CacheLog.hitDisk(url, key, bytes.length, elapsed(t0));
            return img;
        } catch (Throwable e) {
            invalidate(key);
            return null;
        }
    }

    /**
     * Drops both the memory image and the disk blob; the file is deleted only while a store is
     * configured.
     */
    public static void invalidate(String key) {
        if (key == null) {
            return;
        }
        ImageLru.remove(key);
        if (ready && store != null) {
            deleteQuiet(fileName(key), "undecodable");
        }
    }

    /** Put an already-decoded image into the memory LRU. */
    public static void remember(String key, Image image) {
        ImageLru.put(key, image);
    }

    /** Memory-only lookup; never touches disk or the network. */
    public static Image getMemoryImage(String key, String url) {
        long t0 = System.currentTimeMillis();
        Image img = ImageLru.get(key);
        if (img != null) {
            CacheLog.hitMem(url, key, 0, elapsed(t0));
        }
        return img;
    }

    /**
     * Parallel disk-only read on several worker threads. Misses return null and are never
     * downloaded here.
     */
    public static byte[][] getBytesParallel(final String[] keys, final String[] urls,
            int concurrency, final Stopper stopper) {
        final byte[][] out = new byte[keys.length][];
        if (keys.length == 0) {
            return out;
        }
        if (keys.length == 1) {
            out[0] = getBytes(keys[0], urls[0]);
            return out;
        }
        // Concurrency 0 becomes 1 worker, and 4 workers for 3 keys become 3.
        int workers = concurrency < 1 ? 1 : concurrency;
        if (workers > keys.length) {
            workers = keys.length;
        }
        final int[] next = new int[1];
        Thread[] threads = new Thread[workers];
        for (int t = 0; t < workers; t++) {
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    for (;;) {
                        if (stopper != null && stopper.stopped()) {
                            return;
                        }
                        int i;
                        synchronized (next) {
                            if (next[0] >= keys.length) {
                                return;
                            }
                            i = next[0]++;
                        }
                        out[i] = getBytes(keys[i], urls[i]);
                    }
                }
            });
        }
        for (int t = 0; t < workers; t++) {
            threads[t].start();
        }
        // Polls isAlive every 10 ms; returns only when every worker has ended.
        for (int t = 0; t < workers; t++) {
            while (threads[t].isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignore) {
                }
            }
        }
        return out;
    }

    /**
     * Fetch with stampede guard: exactly one thread per key runs the Loader; concurrent
     * fetchers for the same key block and then read the cache.
     */
    public static byte[] fetch(String key, String url, Loader loader) throws ProxyException {
        // A hit returns without taking any lock; only misses reach the per-key lock.
        long t0 = System.currentTimeMillis();
        byte[] cached = getBytes(key, url);
        if (cached != null) {
            return cached;
        }
        Object lock;
        // The first thread to miss stores a new lock object for the key; later threads for the
        // same key get that same object.
        synchronized (loading) {
            lock = loading.get(key);
            if (lock == null) {
                lock = new Object();
                loading.put(key, lock);
            }
        }
        try {
            // Holding the key's lock serializes loaders, and the recheck lets a waiter return what
            // the previous holder stored instead of downloading again.
            synchronized (lock) {
                // Another thread may have finished while we waited for the lock.
                byte[] recheck = readQuiet(key);
                if (recheck != null) {
                    CacheLog.hitDisk(url, key, recheck.length, elapsed(t0));
                    return recheck;
                }
                long netStart = System.currentTimeMillis();
                byte[] bytes;
                try {
                    // A load failure is logged and rethrown; the finally block still releases the
                    // key's entry in loading.
                    bytes = loader.load();
                } catch (Exception e) {
                    CacheLog.miss(url, key, "net_error:" + e.toString(), elapsed(netStart));
                    throw e;
                }
                // A null or empty download is returned as is and never cached, so the caller sees
                // null or an empty array.
                if (bytes == null || bytes.length == 0) {
                    CacheLog.miss(url, key, "empty_download", elapsed(netStart));
                    return bytes;
                }
                put(key, url, bytes);
                return bytes;
            }
        } finally {
            // Removes the entry only if it is still this thread's lock object.
            synchronized (loading) {
                if (loading.get(key) == lock) {
                    loading.remove(key);
                }
            }
        }
    }

    // --- writes ---

    public static void put(String key, String url, byte[] data) {
        // Order is pack, write, track, prune. Any failure deletes the blob and its index row
        // through deleteQuiet, so a partial file is never counted.
        long t0 = System.currentTimeMillis();
        if (!ready || store == null) {
            CacheLog.writeFailed(key, data == null ? 0 : data.length, "no_store", elapsed(t0));
            return;
        }
        if (data == null || data.length == 0) {
            CacheLog.writeFailed(key, 0, "empty", elapsed(t0));
            return;
        }
        String name = fileName(key);
        try {
            byte[] packed = pack(key, data);
            store.write(name, packed);
            // Records the packed length (header, key and data), so total measures disk bytes
            // rather than payload bytes.
            track(name, packed.length);
            CacheLog.stored(key, data.length, elapsed(t0));
            prune();
        } catch (Throwable e) {
            deleteQuiet(name, "write-fail");
            CacheLog.writeFailed(key, data.length, e.toString(), elapsed(t0));
        }
    }

    // --- lifecycle / introspection ---

    public static synchronized int fileCount() {
        return sizes.size();
    }

    public static synchronized long bytesUsed() {
        return total;
    }

    /**
     * Delete every cache file except the index using several worker threads. Returns
     * {deleted, totalItems}; each deletion reports progress once.
     */
    public static int[] clearParallel(final ClearListener listener, int requestedWorkers) {
        // Workers pull names from a shared list under the state lock and report progress after
        // each delete while the caller polls the active count every 40 ms. An empty listing gives
        // zero workers, so the wait ends at once and {0, 0} is returned.
        final Store backend;
        synchronized (AttachmentCache.class) {
            backend = store;
        }
        if (backend == null) {
            return new int[]{0, 0};
        }
        String[] names = backend.list();
        final Vector files = new Vector();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i] != null && !INDEX_NAME.equals(names[i])) {
                files.addElement(names[i]);
            }
        }
        final int totalItems = files.size();
        // state[0] is the next list position, state[1] the number deleted and state[2] the number
        // of workers still running.
        final int[] state = new int[3]; // next, cleared, active
        final Vector removed = new Vector();
        if (listener != null) {
            listener.progress(0, totalItems);
        }
        int workers = requestedWorkers < 1 ? 1 : requestedWorkers;
        if (workers > totalItems) {
            workers = totalItems;
        }
        // Set before any thread starts, so the wait loop cannot see 0 before the workers have run.
        state[2] = workers;
        for (int worker = 0; worker < workers; worker++) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        for (;;) {
                            String name;
                            synchronized (state) {
                                // Cancellation is checked before each claim; a delete already
                                // claimed still completes and is counted.
                                if (state[0] >= totalItems || listener != null && listener.cancelled()) {
                                    return;
                                }
                                name = (String) files.elementAt(state[0]);
                                state[0]++;
                            }
                            backend.delete(name);
                            int cleared;
                            synchronized (state) {
                                removed.addElement(name);
                                state[1]++;
                                cleared = state[1];
                            }
                            if (listener != null) {
                                listener.progress(cleared, totalItems);
                            }
                        }
                    } finally {
                        // Decremented in finally so a throwing delete cannot leave the wait loop
                        // waiting forever.
                        synchronized (state) {
                            state[2]--;
                        }
                    }
                }
            }).start();
        }
        for (;;) {
            synchronized (state) {
                if (state[2] == 0) {
                    break;
                }
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException ignore) {
            }
        }
        // Only names in removed leave the index, so files left behind by cancellation stay
        // counted. The index is then written directly, and the dirty flag is cleared.
        synchronized (AttachmentCache.class) {
            for (int i = 0; i < removed.size(); i++) {
                String name = (String) removed.elementAt(i);
                Integer old = (Integer) sizes.remove(name);
                used.remove(name);
                if (old != null) {
                    total -= old.intValue();
                }
            }
            ImageLru.clear();
            CacheLog.resetCounters();
            indexDirty = false;
            saveIndexNow();
        }
        PhoneLog.note("cache-clear", "deleted=" + removed.size() + " of=" + totalItems);
        return new int[]{removed.size(), totalItems};
    }

    /**
     * Deletes every name the store lists, including the index file, then writes a fresh empty
     * index; the class lock is held throughout.
     */
    public static synchronized void clear() {
        if (store != null) {
            try {
                String[] names = store.list();
                for (int i = 0; names != null && i < names.length; i++) {
                    store.delete(names[i]);
                }
            } catch (Throwable e) {
                PhoneLog.note("cache-clear-fail", PhoneLog.describe(e));
            }
        }
        sizes.clear();
        used.clear();
        total = 0;
        ImageLru.clear();
        CacheLog.resetCounters();
        indexDirty = false;
        saveIndexNow();
        PhoneLog.note("cache-clear", "ok");
    }

    public static synchronized String state() {
        return "files=" + sizes.size() + " bytes=" + total + " limit=" + limitBytes
                + " " + CacheLog.counters();
    }

    /**
     * Write, read, and delete a probe blob. Returns a one-line result and logs it.
     */
    public static String selfTest() {
        // The current time in the key keeps the probe distinct from real entries; the payload
        // repeats the bytes 0..127.
        String key = "selftest|" + System.currentTimeMillis() + "|.jpg|t56";
        String url = "https://example.invalid/selftest.jpg";
        byte[] payload = new byte[1024];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i & 0x7f);
        }
        boolean wrote = false;
        boolean read = false;
        boolean gone = false;
        try {
            put(key, url, payload);
            byte[] back = getBytes(key, url);
            read = same(back, payload);
            // wrote is reported true only when the round trip returned identical bytes, since put
            // itself returns nothing.
            wrote = read;
            deleteQuiet(fileName(key), "selftest");
            gone = getBytes(key, url) == null;
        } catch (Throwable e) {
            PhoneLog.note("cache-test-fail", PhoneLog.describe(e));
        }
        String result = "write=" + wrote + " hit=" + read + " miss_after_delete=" + gone;
        PhoneLog.note("cache-test", result + " backend=" + backendName());
        return result;
    }

    private static boolean same(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    // --- container ---

    private static byte[] pack(String key, byte[] data) throws IOException {
        // The fetch time is stamped at write time and drives expiry. A 30-byte UTF-8 key with 5000
        // data bytes packs to 20 + 30 + 5000 = 5050 bytes.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        byte[] keyBytes = key.getBytes("UTF-8");
        out.writeInt(MAGIC);
        out.writeByte(VERSION);
        out.writeByte(0);
        out.writeInt(data.length);
        out.writeLong(System.currentTimeMillis());
        out.writeShort(keyBytes.length);
        out.write(keyBytes);
        out.write(data);
        out.flush();
        return raw.toByteArray();
    }

    private static Payload unpack(String expectedKey, byte[] raw) {
        // The total length must match the header exactly, so truncated files and files with
        // trailing bytes are rejected. The key length is unsigned and capped at 512.
        if (raw.length < HEADER) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            int magic = in.readInt();
            int version = in.readUnsignedByte();
            in.readUnsignedByte();
            int dataLen = in.readInt();
            long fetchedAt = in.readLong();
            int keyLen = in.readUnsignedShort();
            if (magic != MAGIC || version != VERSION || dataLen < 0 || keyLen < 0
                    || keyLen > 512 || raw.length != HEADER + keyLen + dataLen) {
                return null;
            }
            byte[] keyBytes = new byte[keyLen];
            in.readFully(keyBytes);
            String key = new String(keyBytes, "UTF-8");
            if (!expectedKey.equals(key)) {
                return null; // hash collision between two keys; never serve the wrong blob
            }
            byte[] data = new byte[dataLen];
            in.readFully(data);
            Payload payload = new Payload();
            payload.data = data;
            payload.fetchedAt = fetchedAt;
            return payload;
        } catch (Throwable e) {
            return null;
        }
    }

    private static boolean isExpired(long fetchedAt) {
        // A fetch time of zero or less counts as expired; one from 31 days ago gives 2,678,400,000
        // ms, which is more than TTL_MS. A fetch time in the future gives a negative difference
        // and is not expired.
        return fetchedAt <= 0 || System.currentTimeMillis() - fetchedAt > TTL_MS;
    }

    // --- index maintenance ---

    private static synchronized void track(String name, int size) {
        // Subtracts the old size before adding the new one, so rewriting a name does not
        // double-count: an old size of 4000 and a new one of 5000 raise total by 1000.
        Integer old = (Integer) sizes.get(name);
        if (old != null) {
            total -= old.intValue();
        }
        sizes.put(name, new Integer(size));
        used.put(name, new Long(System.currentTimeMillis()));
        total += size;
        scheduleIndexSave();
    }

    private static synchronized void touch(String name) {
        if (sizes.containsKey(name)) {
            used.put(name, new Long(System.currentTimeMillis()));
        }
    }

    /**
     * The index row is removed even when the delete throws, so a file that survives is no longer
     * counted; a later background scan adds it back.
     */
    private static void deleteQuiet(String name, String why) {
        try {
            if (store != null) {
                store.delete(name);
            }
        } catch (Throwable e) {
            PhoneLog.note("cache-delete-fail", why + " " + name + " " + PhoneLog.describe(e));
        }
        synchronized (AttachmentCache.class) {
            Integer old = (Integer) sizes.remove(name);
            used.remove(name);
            if (old != null) {
                total -= old.intValue();
            }
        }
        scheduleIndexSave();
    }

    private static synchronized void prune() {
        // Starts only above 85% of the limit: a 10 MiB limit of 10,485,760 bytes gives a threshold
        // of 8,912,896.
        if (limitBytes <= 0 || total <= (long) limitBytes * 85 / 100) {
            return;
        }
        // Each round scans used for the oldest time and evicts that entry, stopping at or under
        // the threshold or when one entry remains, so the blob just written usually survives.
        while (total > (long) limitBytes * 85 / 100 && sizes.size() > 1) {
            String oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (Enumeration e = used.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                Long when = (Long) used.get(name);
                if (when != null && when.longValue() < oldestTime) {
                    oldestTime = when.longValue();
                    oldest = name;
                }
            }
            if (oldest == null) {
                return;
            }
            // The index row goes before the delete, so a failed delete leaves an uncounted file
            // until a scan finds it.
            Integer size = (Integer) sizes.remove(oldest);
            used.remove(oldest);
            int freed = size == null ? 0 : size.intValue();
            total -= freed;
            try {
                store.delete(oldest);
                CacheLog.evicted(oldest, freed);
            } catch (Throwable e) {
                PhoneLog.note("cache-evict-fail", oldest + " " + PhoneLog.describe(e));
            }
        }
        scheduleIndexSave();
    }

    private static long elapsed(long t0) {
        return System.currentTimeMillis() - t0;
    }

    /**
     * Storage backend for the disk cache: one flat namespace of opaque binary blobs.
     */
    public static interface Store {
        /**
         * FileStore returns null when the blob does not exist and throws on read errors.
         */
        byte[] read(String name);

        void write(String name, byte[] data);

        void delete(String name);

        /** Every blob name in the cache directory. */
        String[] list();

        /** Content length, or 0 when unknown/missing. */
        long size(String name);

        /** Last-modified timestamp in milliseconds, or 0 when unknown. */
        long lastModified(String name);

        /** Short label for diagnostics. */
        String describe();
    }

    /** Single-attempt download used by fetch on a cache miss. */
    public static interface Loader {
        /**
         * Its exception is logged by fetch and rethrown to the caller.
         */
        byte[] load() throws ProxyException;
    }

    public static interface Stopper {
        /**
         * Polled by getBytesParallel before each item is claimed.
         */
        boolean stopped();
    }

    /** Progress callback for clearParallel. */
    public static interface ClearListener {
        /**
         * Called from worker threads as well as from the caller for the initial 0; cancelled() is
         * read under the workers' shared lock.
         */
        void progress(int cleared, int total);

        boolean cancelled();
    }

    /** A cache file's parsed contents. */
    static final class Payload {
        /**
         * Payload bytes only, without header or key.
         */
        byte[] data;
        /**
         * Time written into the header by pack; isExpired measures age from it.
         */
        long fetchedAt;
    }

    /**
     * Store over JSR-75 FileConnection files in one directory: overwrite-by-delete-and-create,
     * reads capped at 2 MiB.
     */
    static final class FileStore implements Store {
        /**
         * Matches MAX_FILE; a read stops with an IOException as soon as the bytes collected exceed
         * it.
         */
        private static final int READ_MAX = 2 * 1024 * 1024;
        /**
         * URL prefix; blob names are concatenated onto it directly.
         */
        private final String dir;

        FileStore(String dir) {
            this.dir = dir;
        }

        public String describe() {
            return dir;
        }

        public byte[] read(String name) {
            FileConnection fc = null;
            InputStream in = null;
            try {
                // Returns null for a missing file; otherwise copies in 4 KB chunks until read
                // returns -1 (the loop also stops on a 0-byte read).
                fc = (FileConnection) Connector.open(dir + name, Connector.READ);
                if (!fc.exists()) {
                    return null;
                }
                in = fc.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > READ_MAX) {
                        throw new IOException("cache file too big");
                    }
                }
                return out.toByteArray();
            } catch (Throwable e) {
                // Rethrows the original exception unwrapped; AttachmentCache callers catch
                // Throwable around every store call.
                throw FileStore.<RuntimeException>sneakyThrow(e);
            } finally {
                close(in);
                close(fc);
            }
        }

        public void write(String name, byte[] data) {
            FileConnection fc = null;
            OutputStream out = null;
            try {
                // Deletes an existing file before creating a new one, so shorter data fully
                // replaces longer data. On failure the partial file is removed, and a
                // non-Exception Throwable is rethrown as an IOException.
                fc = (FileConnection) Connector.open(dir + name, Connector.READ_WRITE);
                if (fc.exists()) {
                    fc.delete();
                }
                fc.create();
                out = fc.openOutputStream();
                out.write(data);
                out.flush();
            } catch (Throwable e) {
                try {
                    if (fc != null && fc.exists()) {
                        fc.delete();
                    }
                } catch (Throwable ignore) {
                }
                if (e instanceof Exception) {
                    throw FileStore.<RuntimeException>sneakyThrow(e);
                }
                throw FileStore.<RuntimeException>sneakyThrow(new IOException(e.toString()));
            } finally {
                close(out);
                close(fc);
            }
        }

        /**
         * Every failure, including a missing file, is swallowed, so callers cannot tell whether
         * the file went away.
         */
        public void delete(String name) {
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(dir + name, Connector.READ_WRITE);
                fc.delete();
            } catch (Throwable ignore) {
                // failures are ignored
            } finally {
                close(fc);
            }
        }

        public String[] list() {
            FileConnection dirConn = null;
            try {
                // Falls back to opening read-write when read-only opening fails; if both fail the
                // result is an empty array.
                dirConn = (FileConnection) Connector.open(dir, Connector.READ);
            } catch (Throwable e) {
                try {
                    dirConn = (FileConnection) Connector.open(dir, Connector.READ_WRITE);
                } catch (Throwable e2) {
                    return new String[0];
                }
            }
            try {
                if (!dirConn.exists() || !dirConn.isDirectory()) {
                    return new String[0];
                }
                Enumeration en = dirConn.list();
                Vector names = new Vector();
                while (en != null && en.hasMoreElements()) {
                    String name = (String) en.nextElement();
                    // Subdirectory entries end with '/' and are left out.
                    if (name != null && !name.endsWith("/")) {
                        names.addElement(name);
                    }
                }
                String[] out = new String[names.size()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = (String) names.elementAt(i);
                }
                return out;
            } catch (Throwable e) {
                return new String[0];
            } finally {
                close(dirConn);
            }
        }

        public long size(String name) {
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(dir + name, Connector.READ);
                // 0 for a missing file or any failure; scanMetadata then skips the name.
                return fc.exists() ? fc.fileSize() : 0;
            } catch (Throwable e) {
                return 0;
            } finally {
                close(fc);
            }
        }

        public long lastModified(String name) {
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(dir + name, Connector.READ);
                // 0 for a missing file or any failure.
                return fc.exists() ? fc.lastModified() : 0;
            } catch (Throwable e) {
                return 0;
            } finally {
                close(fc);
            }
        }

        private static void close(FileConnection c) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Throwable ignore) {
            }
        }

        private static void close(InputStream c) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Throwable ignore) {
            }
        }

        private static void close(OutputStream c) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Throwable ignore) {
            }
        }

        /** Rethrows checked exceptions that the Store interface does not declare. */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call site, so the compiler demands no
            // throws clause; the cast is erased at runtime and the original exception is thrown
            // unchanged. The declared return type lets callers write throw in front of the call.
            throw (T) thrown;
        }
    }
}
