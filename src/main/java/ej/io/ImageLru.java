/*
 * Keeps decoded images in two LRU pools: keys containing "|full" go to the full pool, all others
 * to the thumbnail pool. Each call locks only the pool it uses. configure changes the byte and
 * count limits, and they take effect on the next put to that pool.
 */
package ej.io;

import javax.microedition.lcdui.Image;

public final class ImageLru {
    private static final ImageLruPool thumbs = new ImageLruPool(192 * 1024, 24);
    // Полные картинки (ключи с «|full») держим в отдельном пуле, обычно по одной.
    private static final ImageLruPool full = new ImageLruPool(160 * 1024, 1);

    private ImageLru() {
    }

    public static void configure(int maxBytes, int maxItems, int fullMaxBytes) {
        synchronized (thumbs) {
            thumbs.maxBytes = maxBytes;
            thumbs.maxItems = maxItems;
        }
        synchronized (full) {
            // Only the byte limit changes here; the full pool's item limit stays 1.
            full.maxBytes = fullMaxBytes;
        }
    }

    private static ImageLruPool poolFor(String key) {
        return (key != null && key.indexOf("|full") >= 0) ? full : thumbs;
    }

    public static Image get(String key) {
        if (key == null) return null;
        ImageLruPool p = poolFor(key);
        synchronized (p) {
            return p.get(key);
        }
    }

    public static void put(String key, Image image) {
        if (key == null || image == null) return;
        ImageLruPool p = poolFor(key);
        synchronized (p) {
            p.put(key, image);
        }
    }

    public static void remove(String key) {
        if (key == null) return;
        ImageLruPool p = poolFor(key);
        synchronized (p) {
            p.remove(key);
        }
    }

    public static void clear() {
        synchronized (thumbs) {
            thumbs.clear();
        }
        synchronized (full) {
            full.clear();
        }
    }

    // Сколько байт сейчас занято в обоих пулах.
    public static int usedBytes() {
        // Locks thumbs then full, the same order as clear.
        synchronized (thumbs) {
            synchronized (full) {
                return thumbs.total + full.total;
            }
        }
    }
}
