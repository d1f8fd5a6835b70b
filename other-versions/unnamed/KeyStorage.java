/*
 * Stores a single KeyRecord as a 34-byte record in the "ejkeys" record store: a version byte, 8 IV
 * bytes, 16 key bytes, an 8-byte expiry and an enabled byte. Both methods are static synchronized,
 * so loads and saves through this class run one at a time. Each method opens and closes the store
 * itself. Errors are not thrown: loadKeys returns null and saveKeys returns false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class KeyStorage {
    private static final String STORE = "ejkeys";
    private static final int VERSION = 1;

    public static synchronized KeyRecord loadKeys() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            byte[] data = rs.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int ver = in.readUnsignedByte();
            if (ver != VERSION) {
                return null;
            }
            KeyRecord record = new KeyRecord();
            // Lengths are fixed on read, so saveKeys must be given an 8-byte iv and a 16-byte key
            // for the record to load back. A shorter record ends the read early and yields null.
            record.iv = new byte[8];
            in.readFully(record.iv);
            record.key = new byte[16];
            in.readFully(record.key);
            record.expires = in.readLong();
            // Only the byte value 1 counts as enabled; any other value loads as false.
            record.enabled = in.readUnsignedByte() == 1;
            return record;
        } catch (Throwable ignored) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * A null record, iv or key throws inside the try, and the method returns false.
     */
    public static synchronized boolean saveKeys(KeyRecord record) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            out.write(record.iv);
            out.write(record.key);
            out.writeLong(record.expires);
            out.writeByte(record.enabled ? 1 : 0);
            out.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            try {
                rs.setRecord(1, data, 0, data.length);
            } catch (Throwable e) {
                rs.addRecord(data, 0, data.length);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            closeStore(rs);
        }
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
