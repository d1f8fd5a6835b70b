/*
 * Caches thumbnails by URL in a persistent record store, each as width, height and 24-bit RGB
 * pixels with alpha dropped. open() loads the URL-to-record-id index from record 1 once per run.
 * get() decodes a record back into an image. put() encodes a thumbnail, replaces or adds its
 * record, and rewrites the index through saveIndex(). When the index reaches LIMIT entries, put()
 * first empties the whole store through clear().
 */
package ej.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Cache for thumbnails of up to 128x128 pixels, kept as RGB records in a
 * RecordStore. Record 1 holds the url -> record id index; the cache is
 * emptied once it holds LIMIT entries.
 */
public final class ThumbCache {

    private static final String STORE = "ej2me-thumbs";
    private static final int LIMIT = 400;

    private static RecordStore store;
    private static Hashtable index;          /* url -> recordId */
    private static boolean opened;

    private ThumbCache() {
    }

    private static boolean open() {
        // opened is set before the attempt, so a failed open is never retried; later calls only
        // report whether store exists.
        if (opened) return store != null;
        opened = true;
        index = new Hashtable();
        try {
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(data));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String url = in.readUTF();
                    int id = in.readInt();
                    index.put(url, new Integer(id));
                }
                in.close();
            }
        } catch (Throwable e) {
            // A store that cannot be opened or whose record 1 cannot be parsed disables the cache
            // for the rest of the run.
            store = null;
        }
        return store != null;
    }

    public static Image get(String url) {
        if (!open()) return null;
        Integer id = (Integer) index.get(url);
        if (id == null) return null;
        try {
            byte[] data = store.getRecord(id.intValue());
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(data));
            // Record layout: two shorts for width and height, then three bytes per pixel; a 2x2
            // thumbnail takes 4 + 12 = 16 bytes.
            int w = in.readShort();
            int h = in.readShort();
            // Sizes outside 1..128, the range put() writes, return null before any pixel array is
            // allocated.
            if (w < 1 || h < 1 || w > 128 || h > 128) return null;
            int[] px = new int[w * h];
            for (int i = 0; i < px.length; i++) {
                int r = in.readUnsignedByte();
                int g = in.readUnsignedByte();
                int b = in.readUnsignedByte();
                // The rebuilt pixels carry a zero alpha byte; createRGBImage with processAlpha
                // false treats them as opaque.
                px[i] = (r << 16) | (g << 8) | b;
            }
            return Image.createRGBImage(px, w, h, false);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void put(String url, Image image) {
        if (image == null) return;
        if (image.getWidth() > 128 || image.getHeight() > 128) return;
        if (!open()) return;
        try {
            // clear() deletes every record, including the index in record 1, so the add path below
            // has to recreate it.
            if (index.size() >= LIMIT) {
                clear();
            }
            int w = image.getWidth();
            int h = image.getHeight();
            int[] px = new int[w * h];
            image.getRGB(px, 0, w, 0, 0, w, h);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeShort(w);
            out.writeShort(h);
            for (int i = 0; i < px.length; i++) {
                out.writeByte((px[i] >> 16) & 0xff);
                out.writeByte((px[i] >> 8) & 0xff);
                out.writeByte(px[i] & 0xff);
            }
            out.flush();
            byte[] data = buf.toByteArray();
            // A URL already in the index has its record overwritten in place; the index is
            // unchanged and is not rewritten.
            Integer existing = (Integer) index.get(url);
            int id;
            if (existing != null) {
                try {
                    store.setRecord(existing.intValue(), data, 0, data.length);
                    return;
                } catch (Throwable replaceErr) {
                    // Falls through to normal add.
                }
            }
            // No records remain after clear() or in a new store.
            if (store.getNumRecords() == 0) {
                // Record 1 holds the index, so reserve it before the first thumbnail.
                saveIndex();
            }
            // The id returned by addRecord goes into the index, which is then saved so the entry
            // survives a restart.
            id = store.addRecord(data, 0, data.length);
            index.put(url, new Integer(id));
            saveIndex();
        } catch (Throwable e) {
            // Thumbnails are optional; failures are ignored.
        }
    }

    /** Stores index in record 1. Called only after index changes. */
    private static void saveIndex() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            // Index format: an int count, then a UTF url and an int id per entry, the same order
            // open() reads.
            out.writeInt(index.size());
            Enumeration en = index.keys();
            while (en.hasMoreElements()) {
                String url = (String) en.nextElement();
                out.writeUTF(url);
                out.writeInt(((Integer) index.get(url)).intValue());
            }
            out.flush();
            byte[] data = buf.toByteArray();
            // An emptied store is recreated so the first added record gets id 1, which open() reads
            // as the index.
            if (store.getNumRecords() == 0) {
                // Record ids keep counting up after deletions, so the store is deleted and
                // reopened to make the next id 1 again.
                if (store.getNextRecordID() != 1) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(STORE);
                    store = RecordStore.openRecordStore(STORE, true);
                }
                store.addRecord(data, 0, data.length);
            } else {
                try {
                    store.setRecord(1, data, 0, data.length);
                } catch (Throwable e) {
                    // If record 1 cannot be set, the index is appended as a new record instead.
                    store.addRecord(data, 0, data.length);
                }
            }
        } catch (Throwable e) {
            // The index then stays in memory only.
        }
    }

    private static void clear() {
        try {
            // The in-memory index is cleared first, so get() stops returning ids of deleted
            // records even if deletion fails partway.
            index.clear();
            if (store != null) {
                RecordEnumeration en = store.enumerateRecords(null, null, false);
                while (en.hasNextElement()) {
                    store.deleteRecord(en.nextRecordId());
                }
                en.destroy();
            }
        } catch (Throwable e) {
            // Ignored.
        }
    }
}
