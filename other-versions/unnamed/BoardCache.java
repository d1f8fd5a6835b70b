/*
 * Persists a list of AccessState entries as one versioned binary record in the "ejboards" record
 * store and reads that list back. saveBoards writes a header (version, save time, count) followed
 * by each entry's fields, then replaces record 1 or adds it when it is absent. loadBoards decodes
 * record 1 in the same field order and returns whatever it managed to read. Each call opens and
 * closes the store itself, and failures are logged through DiagLog rather than thrown. boardsEqual
 * compares two lists field by field in list order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class BoardCache {
    private static final String STORE = "ejboards";
    private static final int VERSION = 1;

    /**
     * Returns an empty Vector when record 1 is missing, the version differs, or decoding fails on
     * the first entry. If decoding fails partway, the entries already decoded are still returned.
     */
    public static Vector loadBoards() {
        Vector out = new Vector();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            byte[] data = rs.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int version = in.readInt();
            if (version != VERSION) {
                return out;
            }
            // Skips the save timestamp that saveBoards writes. It is read only to keep the stream
            // aligned with the layout.
            in.readLong();
            // The count was written as a 16-bit short, so masking reads it as unsigned: a stored
            // 0xFFFF gives 65535 rather than -1.
            int n = in.readShort() & 0xffff;
            for (int i = 0; i < n; ++i) {
                // Fields must be read in exactly the order saveBoards writes them, so a change to
                // one side needs the same change to the other.
                AccessState b = new AccessState();
                b.label = in.readUTF();
                b.description = in.readUTF();
                b.state = in.readByte();
                b.flags = in.readShort();
                b.limit = in.readInt();
                b.count = in.readInt();
                b.index = in.readByte();
                b.size = in.readByte();
                out.addElement(b);
            }
        } catch (Throwable ignored) {
            DiagLog.logEvent("boards-cache-load", DiagLog.describeThrowable(ignored));
        } finally {
            closeStore(rs);
        }
        return out;
    }

    public static void saveBoards(Vector boards) {
        // Returns without writing, so a null or empty list never overwrites an existing cache.
        if (boards == null || boards.size() == 0) {
            return;
        }
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION);
            out.writeLong(System.currentTimeMillis());
            out.writeShort(boards.size());
            for (int i = 0; i < boards.size(); ++i) {
                AccessState b = (AccessState) boards.elementAt(i);
                // Null strings are written as empty. A board saved with a null label therefore
                // reads back with "", and boardsEqual reports it as different from the in-memory
                // original.
                out.writeUTF(b.label == null ? "" : b.label);
                out.writeUTF(b.description == null ? "" : b.description);
                out.writeByte(b.state);
                out.writeShort(b.flags);
                out.writeInt(b.limit);
                out.writeInt(b.count);
                out.writeByte(b.index);
                out.writeByte(b.size);
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            // When record 1 does not exist, setRecord throws InvalidRecordIDException and the data
            // is added instead. In a newly created store, addRecord assigns ID 1, which is the ID
            // loadBoards reads.
            try {
                rs.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
            }
            DiagLog.logEvent("boards-cache-save", "boards=" + boards.size());
        } catch (Throwable ignored) {
            DiagLog.logEvent("boards-cache-save-fail", DiagLog.describeThrowable(ignored));
        } finally {
            closeStore(rs);
        }
    }

    /**
     * The lists must be the same size and match pairwise at each index, so the same entries in a
     * different order compare unequal. A null list on either side gives false.
     */
    public static boolean boardsEqual(Vector a, Vector b) {
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); ++i) {
            AccessState x = (AccessState) a.elementAt(i);
            AccessState y = (AccessState) b.elementAt(i);
            if (x.state != y.state
                    || x.flags != y.flags
                    || x.limit != y.limit
                    || x.count != y.count
                    || x.index != y.index
                    || x.size != y.size
                    || !stringsEqual(x.label, y.label)
                    || !stringsEqual(x.description, y.description)) {
                return false;
            }
        }
        return true;
    }

    private static boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }
}
