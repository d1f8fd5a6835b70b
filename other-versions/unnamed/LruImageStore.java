/*
 * Keeps images in least-recently-used order under a byte limit and a count limit. get moves a hit
 * to the tail of lruOrder, and put appends and then evicts from the head. remove keeps images,
 * sizes, lruOrder and totalBytes in step. The store does no locking of its own; ImageCache holds
 * the store's lock around each call.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class LruImageStore {
    final Hashtable images = new Hashtable();
    final Hashtable sizes = new Hashtable();
    final Vector lruOrder = new Vector();
    int totalBytes;
    int maxBytes;
    int maxCount;

    LruImageStore(int maxBytes, int maxCount) {
        this.maxBytes = maxBytes;
        this.maxCount = maxCount;
    }

    Image get(String key) {
        Image image = (Image) images.get(key);
        if (image == null) return null;
        lruOrder.removeElement(key);
        lruOrder.addElement(key);
        return image;
    }

    void put(String key, Image image) {
        remove(key);
        // Estimated memory cost: 2 bytes per pixel plus a fixed overhead.
        int bytes = image.getWidth() * image.getHeight() * 2 + 64;
        images.put(key, image);
        sizes.put(key, new Integer(bytes));
        lruOrder.addElement(key);
        totalBytes += bytes;

        // The size check keeps the newest entry even when it alone exceeds maxBytes.
        while ((totalBytes > maxBytes || lruOrder.size() > maxCount) && lruOrder.size() > 1) {
            remove((String) lruOrder.elementAt(0));
        }
    }

    void remove(String key) {
        if (images.remove(key) == null) return;
        lruOrder.removeElement(key);
        Integer bytesValue = (Integer) sizes.remove(key);
        if (bytesValue != null) totalBytes -= bytesValue.intValue();
    }

    void clear() {
        images.clear();
        sizes.clear();
        lruOrder.removeAllElements();
        totalBytes = 0;
    }
}
