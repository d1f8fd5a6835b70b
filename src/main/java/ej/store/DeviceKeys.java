/*
 * Stores one device record in record 1: an id, a key, a creation time and an enrolled flag. The
 * layout is one version byte, 8 id bytes, 16 key bytes, an 8-byte time and one flag byte. load
 * reads exactly those lengths, so callers of save must supply an 8-byte id and a 16-byte key. Both
 * methods synchronize on the class, so a load and a save never interleave.
 */
package ej.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class DeviceKeys {
  private static final String STORE = "ejkeys";

  private static final int VERSION = 1;

  private DeviceKeys() {}

  public static final class Record {

    public byte[] id;

    public byte[] key;

    public long created;

    public boolean enrolled;
  }

  public static synchronized Record load() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(STORE, true);
      byte[] data = store.getRecord(1);
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
      // A version mismatch or any failure returns null, so callers get null both for no record and
      // for an unreadable one.
      if (input.readUnsignedByte() != VERSION) return null;
      Record record = new Record();
      record.id = new byte[8];
      input.readFully(record.id);
      record.key = new byte[16];
      input.readFully(record.key);
      record.created = input.readLong();
      // Only a stored byte of 1 counts as enrolled.
      record.enrolled = input.readUnsignedByte() == 1;
      return record;
    } catch (Throwable error) {
      return null;
    } finally {
      close(store);
    }
  }

  public static synchronized boolean save(Record record) {
    RecordStore store = null;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      output.writeByte(VERSION);
      output.write(record.id);
      output.write(record.key);
      output.writeLong(record.created);
      output.writeByte(record.enrolled ? 1 : 0);
      output.flush();
      byte[] data = bytes.toByteArray();
      store = RecordStore.openRecordStore(STORE, true);
      try {
        store.setRecord(1, data, 0, data.length);
      } catch (Throwable first) {
        store.addRecord(data, 0, data.length);
      }
      return true;
    } catch (Throwable error) {
      return false;
    } finally {
      close(store);
    }
  }

  private static void close(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Throwable ignored) {
      }
    }
  }
}
