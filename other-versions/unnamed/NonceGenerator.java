/*
 * Produces 12-byte nonces from a server-adjusted clock, a persisted counter and random bits. load
 * restores the counter from record 1 of the "ej2me-nonce" store and keeps the store open. Each
 * nextNonce call raises the counter and writes it back before building the nonce, so the counter
 * keeps increasing across restarts. Without load, save does nothing and the counter starts from 0
 * in memory only.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class NonceGenerator {
    private final Random random = new Random(System.currentTimeMillis());
    private RecordStore store;
    private int counter;

    /**
     * Missing or unreadable data, or a negative stored value, restarts the counter at 0.
     */
    public void load() {
        try {
            store = RecordStore.openRecordStore("ej2me-nonce", true);
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            counter = in.readInt();
            in.close();
            if (counter < 0) {
                counter = 0;
            }
        } catch (RecordStoreNotFoundException e) {
            counter = 0;
        } catch (Exception e) {
            counter = 0;
        }
    }

    /**
     * The layout is big-endian: bytes 0–3 hold the time in seconds, bytes 4–7 the counter and
     * bytes 8–11 a random int. For example, a clock of 1,000,500 ms with an offset of -30 gives a
     * time of 970.
     */
    public synchronized byte[] nextNonce(long serverOffsetSeconds) {
        ++counter;
        // Past Integer.MAX_VALUE the increment wraps negative, so the counter restarts at 1. A
        // value of 0 or below never goes into a nonce.
        if (counter <= 0) {
            counter = 1;
        }
        save();
        long now = System.currentTimeMillis() / 1000L + serverOffsetSeconds;
        // A negative offset larger than the clock value is clamped, so the time field becomes 0.
        if (now < 0L) {
            now = 0L;
        }
        int time = (int) now;
        int rand = random.nextInt();
        byte[] nonce = new byte[12];
        writeInt(nonce, 0, time);
        writeInt(nonce, 4, counter);
        writeInt(nonce, 8, rand);
        return nonce;
    }

    private void save() {
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(counter);
            out.flush();
            byte[] data = bytes.toByteArray();
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the value most significant byte first: 0x01020304 becomes 01 02 03 04 at positions at
     * through at+3.
     */
    private static void writeInt(byte[] out, int at, int value) {
        out[at] = (byte) (value >>> 24);
        out[at + 1] = (byte) (value >>> 16);
        out[at + 2] = (byte) (value >>> 8);
        out[at + 3] = (byte) value;
    }
}
