/*
 * Tracks images in one hashtable and their estimated byte costs in a second one, while a vector
 * holds the keys from least to most recently used. get moves a key to the end of that vector, and
 * put evicts keys from its front until both limits hold again.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * LRU-кэш изображений, ограниченный суммарным размером и числом элементов.
 * При переполнении вытесняются давно не использованные элементы.
 */
final class LruCache {
    final Hashtable images = new Hashtable();
    final Hashtable sizes = new Hashtable();
    final Vector order = new Vector();

    int maxBytes;
    int maxCount;
    int totalBytes;

    LruCache(int maxBytes, int maxCount) {
        this.maxBytes = maxBytes;
        this.maxCount = maxCount;
    }

    Image get(String key) {
        Image image = (Image) images.get(key);
        if (image == null) return null;
        // Moving the key to the end marks it most recently used; removeElement scans the whole
        // vector, so this step is linear in the entry count.
        order.removeElement(key);
        order.addElement(key);
        return image;
    }

    void put(String key, Image image) {
        remove(key);
        // Cost is estimated at two bytes per pixel plus 64, so a 100x50 image counts 100*50*2+64 =
        // 10064 bytes.
        int bytes = image.getWidth() * image.getHeight() * 2 + 64;
        images.put(key, image);
        sizes.put(key, new Integer(bytes));
        order.addElement(key);
        totalBytes += bytes;

        while ((totalBytes > maxBytes || order.size() > maxCount)
                && order.size() > 1) {
            remove((String) order.elementAt(0));
        }
    }

    void remove(String key) {
        // Unknown keys return early, which leaves totalBytes and the order vector unchanged.
        if (images.remove(key) == null) return;
        order.removeElement(key);
        Integer size = (Integer) sizes.remove(key);
        if (size != null) totalBytes -= size.intValue();
    }

    void clear() {
        images.clear();
        sizes.clear();
        order.removeAllElements();
        totalBytes = 0;
    }
}
