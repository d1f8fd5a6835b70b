/*
 * Routes image lookups, inserts and removals to one of two LruImageStore instances chosen by key,
 * and holds that store's own lock around every call. Keys containing "|full" share a 163840-byte
 * store with room for one image. Every other key shares a 196608-byte store that holds up to 24
 * images.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static final LruImageStore normalCache = new LruImageStore(196608, 24);
    private static final LruImageStore fullCache = new LruImageStore(163840, 1);

    /**
     * New limits take effect at the next putImage, since only put evicts. The full-size store
     * keeps its one-image count.
     */
    public static void configure(int normalLimit, int normalCount, int fullLimit) {
        synchronized (normalCache) {
            normalCache.maxBytes = normalLimit;
            normalCache.maxCount = normalCount;
        }
        synchronized (fullCache) {
            fullCache.maxBytes = fullLimit;
        }
    }

    // Keys marked "|full" go to the separate full-size image store.
    private static LruImageStore cacheFor(String key) {
        if (key != null && key.indexOf("|full") >= 0) return fullCache;
        return normalCache;
    }

    public static Image getImage(String key) {
        if (key == null) return null;
        LruImageStore store = cacheFor(key);
        synchronized (store) {
            return store.get(key);
        }
    }

    public static void putImage(String key, Image image) {
        if (key == null || image == null) return;
        LruImageStore store = cacheFor(key);
        synchronized (store) {
            store.put(key, image);
        }
    }

    public static void removeImage(String key) {
        if (key == null) return;
        LruImageStore store = cacheFor(key);
        synchronized (store) {
            store.remove(key);
        }
    }

    public static void clear() {
        synchronized (normalCache) {
            normalCache.clear();
        }
        synchronized (fullCache) {
            fullCache.clear();
        }
    }
}
