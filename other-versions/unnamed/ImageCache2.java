/*
 * Keeps a disk cache of images no larger than 240 by 240 as raw RGB files in a "cache" folder on a
 * writable volume. An in-memory Hashtable of CacheEntry2 records is mirrored to index.txt, and all
 * state is static and shared. open() must succeed first: it chooses the volume and size limit from
 * Settings, filling in defaults through loadSettings when they are unset, then loads the index and
 * sets ready. getImage and putImage do nothing before that. putImage writes the file, updates the
 * entry and totalBytes, evicts by an age and size score when over the limit, then rewrites the
 * whole index.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class ImageCache2 {
    /**
     * Maps each key to its CacheEntry2; every add and remove adjusts totalBytes by the entry's
     * size, so totalBytes tracks the summed sizes.
     */
    private static final Hashtable entries = new Hashtable();
    private static Settings settings;
    private static String rootPath;
    /**
     * Taken from settings.flags; zero or below turns eviction off.
     */
    private static int limitKb;
    /**
     * When true, putImage stores only the "thumb" category; set from settings.adult or a limit
     * below 1024 KB.
     */
    private static boolean previewOnly;
    private static int totalBytes;
    /**
     * Stays false until open completes, so the public methods and saveIndex are no-ops on a failed
     * or missing open.
     */
    private static boolean ready;

    /**
     * Resets all state before anything can fail, so a false return leaves the cache empty and
     * disabled.
     */
    public static boolean open(Settings newSettings) {
        settings = newSettings;
        entries.clear();
        totalBytes = 0;
        ready = false;
        rootPath = null;
        try {
            // A missing limit or an empty volume URL triggers fresh defaults; if no volume is
            // found, flags becomes 0 and open then returns false.
            if (settings.flags <= 0 || settings.proxyHost.length() == 0) {
                loadSettings();
            }
            // settings.proxyHost holds the chosen volume URL; when that volume is unusable, any
            // writable volume is used and its URL stored back into settings.
            StorageVolume volume = FileStorage.findWritableVolume(settings.proxyHost);
            if (volume == null) {
                volume = FileStorage.findWritableVolume("");
                if (volume != null) {
                    settings.proxyHost = volume.url;
                }
            }
            if (volume == null) {
                return false;
            }
            rootPath = FileStorage.createMediaFolder(volume, "cache");
            limitKb = settings.flags;
            // For example, limitKb 512 gives previewOnly true even when settings.adult is false.
            previewOnly = settings.adult || limitKb < 1024;
            loadIndex();
            ready = true;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A removable volume with more than 1 GiB free gets a fixed 262144 KB; otherwise the budget is
     * a tenth of the free space in KB, e.g. 50,000,000 bytes free gives 5,000,000 / 1024 = 4882
     * KB.
     */
    private static void loadSettings() {
        StorageVolume volume = FileStorage.findWritableVolume(settings.proxyHost);
        if (volume == null) {
            volume = FileStorage.findWritableVolume("");
        }
        if (volume == null) {
            settings.flags = 0;
            return;
        }
        long available = volume.availableBytes;
        int kb;
        if (volume.removable && available > 1024L * 1024L * 1024L) {
            kb = 256 * 1024;
        } else {
            kb = (int) (available / 10L / 1024L);
        }
        if (kb < 1) {
            kb = 0;
        }
        settings.proxyHost = volume.url;
        settings.flags = kb;
        // A budget under 1 MB marks the cache as preview-only through settings.adult.
        settings.adult = kb < 1024;
    }

    public static int getTotalBytes() {
        return totalBytes;
    }

    // Index lines: key, file name, size, last access and category, tab-separated
    private static void loadIndex() {
        if (rootPath == null) {
            return;
        }
        FileConnection connection = null;
        InputStream in = null;
        try {
            connection = (FileConnection) Connector.open(rootPath + "index.txt", Connector.READ);
            if (!connection.exists()) {
                return;
            }
            in = connection.openInputStream();
            // The whole index is read into memory and split on '\n'; a last line without a newline
            // is still parsed.
            String text = readText(in);
            int pos = 0;
            while (pos < text.length()) {
                int end = text.indexOf('\n', pos);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(pos, end);
                pos = end + 1;
                // Lines with fewer than four tabs are skipped; the category is the rest of the
                // line after the fourth tab.
                int t1 = line.indexOf('\t');
                if (t1 < 0) {
                    continue;
                }
                int t2 = line.indexOf('\t', t1 + 1);
                int t3 = line.indexOf('\t', t2 + 1);
                int t4 = line.indexOf('\t', t3 + 1);
                if (t2 < 0 || t3 < 0 || t4 < 0) {
                    continue;
                }
                CacheEntry2 entry = new CacheEntry2();
                entry.key = line.substring(0, t1);
                entry.fileName = line.substring(t1 + 1, t2);
                // Unparsable size or time fields become 0 instead of rejecting the line.
                entry.size = parseIntOrZero(line.substring(t2 + 1, t3));
                entry.lastAccess = parseLongOrZero(line.substring(t3 + 1, t4));
                entry.category = line.substring(t4 + 1);
                entries.put(entry.key, entry);
                totalBytes += entry.size;
            }
        } catch (Throwable ignored) {
        } finally {
            closeInputStream(in);
            closeConnection(connection);
        }
    }

    /**
     * Rewrites the full index on each call; line order follows Hashtable enumeration and is
     * unspecified.
     */
    private static void saveIndex() {
        if (rootPath == null || !ready) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            CacheEntry2 entry = (CacheEntry2) entries.get(keys.nextElement());
            buffer.append(entry.key).append('\t')
                    .append(entry.fileName).append('\t')
                    .append(entry.size).append('\t')
                    .append(entry.lastAccess).append('\t')
                    .append(entry.category).append('\n');
        }
        writeText(rootPath + "index.txt", buffer.toString());
    }

    /**
     * Returns null on a miss, a bad header or a short file; a cache entry whose file has vanished
     * is dropped from memory, and index.txt catches up at the next save.
     */
    public static Image getImage(String key) {
        if (!ready) {
            return null;
        }
        CacheEntry2 entry = (CacheEntry2) entries.get(key);
        if (entry == null) {
            return null;
        }
        FileConnection connection = null;
        InputStream in = null;
        try {
            connection = (FileConnection) Connector.open(rootPath + entry.fileName, Connector.READ);
            if (!connection.exists()) {
                entries.remove(key);
                totalBytes -= entry.size;
                return null;
            }
            in = connection.openInputStream();
            int width = readUnsignedShort(in);
            int height = readUnsignedShort(in);
            // Sizes outside 1 to 240 on either side are rejected, matching the limit putImage
            // enforces.
            if (width < 1 || height < 1 || width > 240 || height > 240) {
                return null;
            }
            int[] rgb = new int[width * height];
            for (int i = 0; i < rgb.length; ++i) {
                int r = in.read();
                int g = in.read();
                int b = in.read();
                // Checking only b is enough: once the stream ends every later read returns -1, so
                // a short file always makes b negative.
                if (b < 0) {
                    return null;
                }
                // No alpha bits are set; createRGBImage with processAlpha false treats every pixel
                // as opaque.
                rgb[i] = (r << 16) | (g << 8) | b;
            }
            // The access time changes only in memory and is saved with the next saveIndex.
            entry.lastAccess = System.currentTimeMillis();
            return Image.createRGBImage(rgb, width, height, false);
        } catch (Throwable ignored) {
            return null;
        } finally {
            closeInputStream(in);
            closeConnection(connection);
        }
    }

    /**
     * Silently skips images over 240 on either side and, in preview-only mode, every category
     * except "thumb"; a 100 by 80 image produces 4 + 100*80*3 = 24004 bytes.
     */
    public static void putImage(String key, Image image, String category) {
        if (!ready || image == null || image.getWidth() > 240 || image.getHeight() > 240) {
            return;
        }
        if (previewOnly && !"thumb".equals(category)) {
            return;
        }
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] rgb = new int[width * height];
            image.getRGB(rgb, 0, width, 0, 0, width, height);
            // File layout: 16-bit width, 16-bit height, then 3 bytes RGB per pixel
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write((width >> 8) & 0xFF);
            out.write(width & 0xFF);
            out.write((height >> 8) & 0xFF);
            out.write(height & 0xFF);
            for (int i = 0; i < rgb.length; ++i) {
                out.write((rgb[i] >> 16) & 0xFF);
                out.write((rgb[i] >> 8) & 0xFF);
                out.write(rgb[i] & 0xFF);
            }
            byte[] data = out.toByteArray();
            // The file name depends only on the key's hashCode, so storing the same key again
            // overwrites the same file.
            String fileName = "c" + Integer.toHexString(key.hashCode());
            // A failed write returns before the index or totals change.
            if (!writeFile(rootPath + fileName, data)) {
                return;
            }
            CacheEntry2 entry = (CacheEntry2) entries.get(key);
            // When a key is replaced, its old size is subtracted first; the old file is deleted
            // only if its name differs, since a same-named file was just overwritten.
            if (entry != null) {
                totalBytes -= entry.size;
                if (!entry.fileName.equals(fileName)) {
                    FileStorage.deleteFile(rootPath + entry.fileName);
                }
            } else {
                entry = new CacheEntry2();
                entry.key = key;
            }
            entry.fileName = fileName;
            entry.size = data.length;
            entry.lastAccess = System.currentTimeMillis();
            entry.category = category;
            entries.put(key, entry);
            totalBytes += data.length;
            // Eviction runs before the save so the written index already lacks removed entries;
            // the entry just added may itself be evicted.
            evict();
            saveIndex();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing until the total exceeds the limit, then trims to 85 percent: limitKb 1024 gives
     * a limit of 1,048,576 bytes and stops at or below 891,289.
     */
    private static void evict() {
        if (limitKb <= 0) {
            return;
        }
        int limit = limitKb * 1024;
        if (totalBytes <= limit) {
            return;
        }
        // In preview-only mode every "preview" entry goes first, before any scoring.
        if (previewOnly) {
            evictCategory("preview");
        }
        while (totalBytes > limit * 85L / 100L && entries.size() > 0) {
            CacheEntry2 worst = null;
            long worstScore = -1;
            Enumeration keys = entries.keys();
            while (keys.hasMoreElements()) {
                CacheEntry2 entry = (CacheEntry2) entries.get(keys.nextElement());
                // Older and larger entries score higher and are dropped first
                long score = (System.currentTimeMillis() - entry.lastAccess + 60000L) * (entry.size + 4096L);
                // Example: 10,000 bytes used 1 minute ago scores 120000*14096 = 1,691,520,000,
                // while 1,000 bytes used 10 minutes ago scores 660000*5096 = 3,363,360,000, so the
                // smaller, older one is removed first; the added constants keep fresh or tiny
                // entries from scoring zero.
                if (score > worstScore) {
                    worstScore = score;
                    worst = entry;
                }
            }
            // worstScore starts at -1, so any entry beats it and worst is null only when the table
            // is empty.
            if (worst == null) {
                break;
            }
            entries.remove(worst.key);
            totalBytes -= worst.size;
            FileStorage.deleteFile(rootPath + worst.fileName);
        }
    }

    /**
     * Removes every entry of the given category, keeping totalBytes in step and deleting each
     * file.
     */
    private static void evictCategory(String category) {
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            CacheEntry2 entry = (CacheEntry2) entries.get(keys.nextElement());
            if (entry.category.equals(category)) {
                entries.remove(entry.key);
                totalBytes -= entry.size;
                FileStorage.deleteFile(rootPath + entry.fileName);
            }
        }
    }

    /**
     * Reads to the end of the stream, then decodes the bytes as UTF-8.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Replaces any existing file by deleting and recreating it; returns false on any error instead
     * of throwing.
     */
    private static boolean writeFile(String path, byte[] data) {
        FileConnection connection = null;
        OutputStream out = null;
        try {
            connection = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();
            out = connection.openOutputStream();
            out.write(data);
            out.flush();
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            closeOutputStream(out);
            closeConnection(connection);
        }
    }

    private static boolean writeText(String path, String text) {
        try {
            return writeFile(path, text.getBytes("UTF-8"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads a big-endian value as putImage writes it, e.g. bytes 0x00 and 0xF0 give 240; checking
     * only low catches end of stream for the same reason as in getImage.
     */
    private static int readUnsignedShort(InputStream in) throws Exception {
        int high = in.read();
        int low = in.read();
        if (low < 0) {
            throw new Exception("eof");
        }
        return (high << 8) | low;
    }

    /**
     * Malformed index fields become 0, so a bad size line adds nothing to totalBytes.
     */
    private static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static long parseLongOrZero(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void closeOutputStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void closeConnection(FileConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }
}
