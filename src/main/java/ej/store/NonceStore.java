/*
 * Produces 12-byte values from a timestamp, a persisted counter and a random int. load reads the
 * counter from record 1 and keeps the store open. next increments the counter and saves it before
 * it builds the value, so the stored count is updated before each value is returned. reset sets
 * the counter back to zero and saves it.
 */
package ej.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class NonceStore {
  private static final String STORE = "ej2me-nonce";

  private RecordStore store;

  private int counter;
  private final Random random = new Random(System.currentTimeMillis());

  public void load() {
    try {
      store = RecordStore.openRecordStore(STORE, true);
      byte[] data = store.getRecord(1);
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
      counter = input.readInt();
      input.close();
      // A negative stored counter starts again from zero.
      if (counter < 0) counter = 0;
    } catch (RecordStoreNotFoundException missing) {
      counter = 0;
    } catch (Exception error) {
      counter = 0;
    }
  }

  public synchronized byte[] next(long offsetSeconds) {
    counter++;
    // Wrapping past Integer.MAX_VALUE restarts at 1, so the counter written into the value is
    // never zero or negative.
    if (counter <= 0) counter = 1;
    save();
    // offsetSeconds shifts the local clock: a local time of 1000 s with an offset of -30 gives
    // 970. A negative result is clamped to 0 before the int cast.
    long now = System.currentTimeMillis() / 1000L + offsetSeconds;
    if (now < 0) now = 0;
    int timestamp = (int) now;
    int nonce = random.nextInt();
    // Bytes 0-3 hold the timestamp, 4-7 the counter and 8-11 the random int, each big-endian.
    byte[] bytes = new byte[12];
    putInt(bytes, 0, timestamp);
    putInt(bytes, 4, counter);
    putInt(bytes, 8, nonce);
    return bytes;
  }

  public void reset() {
    counter = 0;
    save();
  }

  private void save() {
    if (store == null) return;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(counter);
      out.flush();
      byte[] data = bytes.toByteArray();
      try {
        store.setRecord(1, data, 0, data.length);
      } catch (InvalidRecordIDException missing) {
        store.addRecord(data, 0, data.length);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Writes big-endian, so 0x01020304 becomes the bytes 01 02 03 04.
   */
  private static void putInt(byte[] out, int offset, int value) {
    out[offset] = (byte) (value >>> 24);
    out[offset + 1] = (byte) (value >>> 16);
    out[offset + 2] = (byte) (value >>> 8);
    out[offset + 3] = (byte) value;
  }
}
