/*
 * Saves and restores a Settings object as one versioned binary record in the "ej2me-prefs" record
 * store. The store is opened on first use and kept in a field until close, so load and save can be
 * called repeatedly without reopening it. save normalizes the settings and writes every field in a
 * fixed order. load reads the fields back in that same order, fills defaults for trailing fields a
 * shorter record lacks, and then repairs out-of-range values. Errors in either direction are
 * swallowed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PrefsStore {
    private RecordStore store;

    /**
     * Fills and returns the given object, or a new Settings if it is null. If the record is
     * missing, the version is not 1, or reading fails, the object keeps its previous values. The
     * exception is any fields already read before a failure, which keep their new values.
     */
    public Settings load(Settings input) {
        Settings settings = input == null ? new Settings() : input;
        try {
            open();
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int version = in.readInt();
            if (version != 1) {
                in.close();
                return settings;
            }
            // These first fields have no presence check. A record shorter than this block throws,
            // and the rest of the method is skipped.
            settings.user = in.readUTF();
            settings.userHash = in.readUTF();
            settings.guest = in.readUTF();
            settings.guestHash = in.readUTF();
            settings.mode = in.readInt();
            settings.stamp = in.readLong();
            settings.token = in.readUTF();
            settings.secret = in.readUTF();
            // available() gives the bytes left in the in-memory record. When it is 0, the field
            // gets its default, so records that end early still load. Each check covers only its
            // own field, and the read order must match save exactly.
            settings.notify = in.available() > 0 ? in.readBoolean() : true;
            settings.vibrate = in.available() > 0 ? in.readBoolean() : true;
            settings.sound = in.available() > 0 ? in.readBoolean() : true;
            settings.mp3Quality = in.available() > 0 ? in.readUTF() : "mp3:32";
            settings.videoSize = in.available() > 0 ? in.readUTF() : "128x96:64";
            settings.scale = in.available() > 0 ? in.readInt() : 3;
            settings.rate = in.available() > 0 ? in.readInt() : 3;
            // Scale and rate outside 1..3 are reset to 3; for example, a stored 0 or 7 becomes 3.
            if (settings.scale < 1 || settings.scale > 3) {
                settings.scale = 3;
            }
            if (settings.rate < 1 || settings.rate > 3) {
                settings.rate = 3;
            }
            // These two stored values are replaced by the smaller defaults on load. As a result,
            // "mp3:64" never survives a reload, even though save can write it.
            if ("mp3:64".equals(settings.mp3Quality)) {
                settings.mp3Quality = "mp3:32";
            }
            if ("176x144:128".equals(settings.videoSize)) {
                settings.videoSize = "128x96:64";
            }
            settings.pageSize = in.available() > 0 ? in.readInt() : 25;
            settings.pageSizeB = in.available() > 0 ? in.readInt() : 15;
            settings.retries = in.available() > 0 ? in.readInt() : 4;
            settings.server = in.available() > 0 ? in.readUTF() : "";
            settings.showImages = in.available() > 0 ? in.readBoolean() : true;
            settings.compact = in.available() > 0 ? in.readBoolean() : false;
            settings.proxy = in.available() > 0 ? in.readUTF() : "";
            settings.proxyHost = in.available() > 0 ? in.readUTF() : "";
            settings.flags = in.available() > 0 ? in.readInt() : 0;
            settings.adult = in.available() > 0 ? in.readBoolean() : false;
            settings.tracking = in.available() > 0 ? in.readBoolean() : false;
            settings.normalized = in.available() > 0 ? in.readBoolean() : false;
            settings.lowMemory = in.available() > 0 ? in.readBoolean() : false;
            settings.lowMemoryMode = in.available() > 0 ? in.readBoolean() : false;
            settings.autoplay = in.available() > 0 ? in.readBoolean() : true;
            settings.debug = in.available() > 0 ? in.readBoolean() : false;
            settings.lastSync = in.available() > 0 ? in.readLong() : 0L;
            in.close();
            // Runs after all reads so that strings are trimmed and page sizes, retries and mode
            // are brought into their allowed sets. It is skipped when the version check returns
            // early.
            settings.normalize();
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
        return settings;
    }

    /**
     * A null argument throws NullPointerException on the next line, because that call is outside
     * the try.
     */
    public void save(Settings settings) {
        // Normalizing first replaces null user, hash, token, secret, server, proxy and proxyHost
        // values with "", because writeUTF cannot take null.
        settings.normalize();
        try {
            open();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            out.writeUTF(settings.user);
            out.writeUTF(settings.userHash);
            out.writeUTF(settings.guest);
            out.writeUTF(settings.guestHash);
            out.writeInt(settings.mode);
            out.writeLong(settings.stamp);
            out.writeUTF(settings.token);
            out.writeUTF(settings.secret);
            out.writeBoolean(settings.notify);
            out.writeBoolean(settings.vibrate);
            out.writeBoolean(settings.sound);
            out.writeUTF(settings.mp3Quality);
            out.writeUTF(settings.videoSize);
            out.writeInt(settings.scale);
            out.writeInt(settings.rate);
            out.writeInt(settings.pageSize);
            out.writeInt(settings.pageSizeB);
            out.writeInt(settings.retries);
            out.writeUTF(settings.server);
            out.writeBoolean(settings.showImages);
            out.writeBoolean(settings.compact);
            out.writeUTF(settings.proxy);
            out.writeUTF(settings.proxyHost);
            out.writeInt(settings.flags);
            out.writeBoolean(settings.adult);
            out.writeBoolean(settings.tracking);
            // The normalized flag is stored too. When it was true, Settings.computeFlags sees it
            // set after a reload and keeps the saved low-memory values.
            out.writeBoolean(settings.normalized);
            out.writeBoolean(settings.lowMemory);
            out.writeBoolean(settings.lowMemoryMode);
            out.writeBoolean(settings.autoplay);
            out.writeBoolean(settings.debug);
            out.writeLong(settings.lastSync);
            out.flush();
            byte[] data = bytes.toByteArray();
            // setRecord fails with InvalidRecordIDException while record 1 does not exist yet, and
            // the data is then added as a new record.
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clearing the field makes the next load or save reopen the store.
     */
    public void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                /* ignore close errors */
            }
            store = null;
        }
    }

    private void open() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("ej2me-prefs", true);
        }
    }
}
