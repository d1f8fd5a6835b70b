/*
 * Byte- and count-limited LRU map of images, with no locking of its own; ImageLru locks around
 * every call. order lists keys oldest first, and total is the sum of the values in costs.
 */
package ej.io;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class ImageLruPool {
    final Hashtable images = new Hashtable();
    final Hashtable costs = new Hashtable();
    final Vector order = new Vector();
    int maxBytes;
    int maxItems;
    int total;

    ImageLruPool(int maxBytes, int maxItems) {
        this.maxBytes = maxBytes;
        this.maxItems = maxItems;
    }

    /**
     * A hit moves the key to the end of order, so it is evicted last.
     */
    Image get(String key) {
        Image image = (Image) images.get(key);
        if (image == null) return null;
        order.removeElement(key);
        order.addElement(key);
        return image;
    }

    void put(String key, Image image) {
        // Removing first keeps total correct when a key is stored again.
        remove(key);
        // Estimated at 2 bytes per pixel plus 64, e.g. 100x80 costs 16064.
        int cost = image.getWidth() * image.getHeight() * 2 + 64;
        images.put(key, image);
        costs.put(key, new Integer(cost));
        order.addElement(key);
        total += cost;
        // Вытесняем самые старые, пока не уложимся в лимиты; последнюю оставляем всегда.
        while ((total > maxBytes || order.size() > maxItems) && order.size() > 1) {
            String old = (String) order.elementAt(0);
            remove(old);
        }
    }

    /**
     * Removing an absent key does nothing.
     */
    void remove(String key) {
        Object old = images.remove(key);
        if (old == null) return;
        order.removeElement(key);
        Integer cost = (Integer) costs.remove(key);
        if (cost != null) total -= cost.intValue();
    }

    void clear() {
        images.clear();
        costs.clear();
        order.removeAllElements();
        total = 0;
    }
}
