/*
 * Keeps a single Settings object in one record of a device record store, as a version number
 * followed by fields in a fixed order. save normalizes the settings and writes every field; load
 * reads them back into a caller's object, falling back to defaults for anything missing. Both open
 * the store lazily through open, and it stays open until close is called. Any error during load or
 * save is swallowed, so callers always get a Settings back and never learn whether a save
 * succeeded.
 */
package ej.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Prefs {
    private static final String STORE = "ej2me-prefs";
    private static final int VERSION = 1;

    /**
     * Lazily opened by open and released by close; null whenever the store is closed.
     */
    private RecordStore store;

    public Settings load(Settings def) {
        // The caller's object is filled in place and returned, so its current values act as
        // defaults; a null argument gets a fresh Settings instead.
        Settings out = def == null ? new Settings() : def;
        try {
            open();
            // Only record ID 1 is used; save creates it with addRecord, which on an empty store
            // yields ID 1.
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A record with another version is ignored entirely and out is returned unchanged.
            if (in.readInt() != VERSION) {
                in.close();
                return out;
            }

            out.proxy1Url = in.readUTF();
            out.proxy1Key = in.readUTF();
            out.proxy2Url = in.readUTF();
            out.proxy2Key = in.readUTF();
            out.lastGood = in.readInt();
            out.timeOffset = in.readLong();
            out.pairedUA = in.readUTF();
            out.lastBoard = in.readUTF();
            // Fields below may be missing in shorter records; defaults apply then
            out.thumbsBoard = in.available() > 0 ? in.readBoolean() : true;
            // The read order here must match the write order in save exactly, or every later field
            // is decoded from the wrong bytes.
            out.thumbsThread = in.available() > 0 ? in.readBoolean() : true;
            out.progressEnabled = in.available() > 0 ? in.readBoolean() : true;
            out.audioPreset = in.available() > 0 ? in.readUTF() : "mp3:32";
            out.videoPreset = in.available() > 0 ? in.readUTF() : "128x96:64";
            out.audioMode = in.available() > 0 ? in.readInt() : 3;
            out.videoMode = in.available() > 0 ? in.readInt() : 3;
            // Out-of-range modes fall back to 3; for example a stored 0 or 7 becomes 3.
            if (out.audioMode < 1 || out.audioMode > 3) out.audioMode = 3;
            if (out.videoMode < 1 || out.videoMode > 3) out.videoMode = 3;
            // These two stored presets are replaced by the defaults whenever they are read.
            if ("mp3:64".equals(out.audioPreset)) out.audioPreset = "mp3:32";
            if ("176x144:128".equals(out.videoPreset)) out.videoPreset = "128x96:64";
            out.postLimit = in.available() > 0 ? in.readInt() : 25;
            out.catalogLimit = in.available() > 0 ? in.readInt() : 15;
            out.scrollStep = in.available() > 0 ? in.readInt() : 4;
            out.storageRoot = in.available() > 0 ? in.readUTF() : "";
            out.statusBar = in.available() > 0 ? in.readBoolean() : true;
            out.compactText = in.available() > 0 ? in.readBoolean() : false;
            out.epass = in.available() > 0 ? in.readUTF() : "";
            out.cacheRoot = in.available() > 0 ? in.readUTF() : "";
            out.cacheLimitKb = in.available() > 0 ? in.readInt() : 0;
            out.cacheThumbsOnly = in.available() > 0 ? in.readBoolean() : false;
            out.scrollMigrated = in.available() > 0 ? in.readBoolean() : false;
            out.mediaCacheDefaults = in.available() > 0 ? in.readBoolean() : false;
            out.cacheAudio = in.available() > 0 ? in.readBoolean() : false;
            out.cacheVideo = in.available() > 0 ? in.readBoolean() : false;
            out.warmNetwork = in.available() > 0 ? in.readBoolean() : true;
            out.logEnabled = in.available() > 0 ? in.readBoolean() : false;
            out.logSentAt = in.available() > 0 ? in.readLong() : 0L;
            in.close();
            // Normalizing after reading brings limits and step sizes back into their allowed sets.
            out.normalize();
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
        // If an exception stops reading partway, fields read before it keep their new values and
        // the rest keep their defaults.
        return out;
    }

    public void save(Settings s) {
        // Normalizing first turns null proxy, board, root and epass strings into empty ones before
        // writeUTF sees them.
        s.normalize();
        try {
            open();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // The version number comes first so that load can reject a record written with another
            // layout.
            out.writeInt(VERSION);
            out.writeUTF(s.proxy1Url);
            out.writeUTF(s.proxy1Key);
            out.writeUTF(s.proxy2Url);
            out.writeUTF(s.proxy2Key);
            out.writeInt(s.lastGood);
            out.writeLong(s.timeOffset);
            out.writeUTF(s.pairedUA);
            out.writeUTF(s.lastBoard);
            out.writeBoolean(s.thumbsBoard);
            out.writeBoolean(s.thumbsThread);
            out.writeBoolean(s.progressEnabled);
            out.writeUTF(s.audioPreset);
            out.writeUTF(s.videoPreset);
            out.writeInt(s.audioMode);
            out.writeInt(s.videoMode);
            out.writeInt(s.postLimit);
            out.writeInt(s.catalogLimit);
            out.writeInt(s.scrollStep);
            out.writeUTF(s.storageRoot);
            out.writeBoolean(s.statusBar);
            out.writeBoolean(s.compactText);
            out.writeUTF(s.epass);
            out.writeUTF(s.cacheRoot);
            out.writeInt(s.cacheLimitKb);
            out.writeBoolean(s.cacheThumbsOnly);
            out.writeBoolean(s.scrollMigrated);
            out.writeBoolean(s.mediaCacheDefaults);
            out.writeBoolean(s.cacheAudio);
            out.writeBoolean(s.cacheVideo);
            out.writeBoolean(s.warmNetwork);
            out.writeBoolean(s.logEnabled);
            out.writeLong(s.logSentAt);
            out.flush();

            byte[] data = bos.toByteArray();
            // Overwrites the existing record; if ID 1 does not exist yet, the record is added
            // instead.
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * After closing, the next load or save reopens the store through open.
     */
    public void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }

    private void open() throws RecordStoreException {
        if (store == null) {
            // The true flag creates the store if it does not exist yet.
            store = RecordStore.openRecordStore(STORE, true);
        }
    }
}
