/*
 * Reads replies from a ProxyConnection in two modes. readFrame takes a 4-byte big-endian length,
 * then a frame with a sequence number, version byte, nonce and sealed box, checks them against the
 * reader's own counter, opens the box with CryptoBox and splits the plaintext into a Message type
 * and payload. readLength peeks at the first word; when it is not the expected marker, the word is
 * kept so readRest can return the whole reply from its start. The sequence counter starts at 0 and
 * is the only state carried between frames.
 */
package unnamed;

import ej.crypto.CryptoBox;
import ej.crypto.CryptoException;

import java.io.IOException;

public final class FrameReader {
    private final ProxyConnection stream;
    private final byte[] key;
    private final byte[] nonceKey;
    private final byte[] header = new byte[4];
    /**
     * Expected sequence of the next frame; it advances only after a frame has been checked and
     * decrypted, so a failing frame leaves it unchanged.
     */
    private int sequence;
    /**
     * Set by readLength when the first word is not the marker, and put before the remaining bytes
     * by readRest.
     */
    private byte[] prefix;

    public FrameReader(ProxyConnection stream, byte[] key, byte[] nonceKey) {
        this.stream = stream;
        this.key = key;
        this.nonceKey = nonceKey;
    }

    /** Читает 4 байта; не 0x454A5332 → сохраняет их префиксом для readRest(). */
    public int readLength() throws IOException {
        // Fewer than four bytes means nothing usable was received.
        if (stream.readInto(header, 0, 4) != 4) {
            throw new IOException("empty response");
        }
        int value = readInt(header, 0);
        if (value != 0x454A5332) {
            prefix = new byte[4];
            System.arraycopy(header, 0, prefix, 0, 4);
        }
        return value;
    }

    /** Дочитывает ответ целиком; байты, сохранённые readLength(), идут в начало. */
    public byte[] readRest() throws IOException {
        byte[] rest;
        try {
            rest = stream.readAll(1024 * 1024);
        } catch (IOException e) {
            // Read errors are reduced to timeout or broken according to the connection's timeout
            // flag.
            throw new IOException(stream.isTimedOut() ? "timeout" : "broken");
        }
        if (prefix == null) return rest;
        byte[] full = new byte[prefix.length + rest.length];
        System.arraycopy(prefix, 0, full, 0, prefix.length);
        System.arraycopy(rest, 0, full, prefix.length, rest.length);
        return full;
    }

    public Message readFrame() throws CryptoException, IOException {
        if (stream.readInto(header, 0, 4) != 4) {
            throw new IOException("stream ended");
        }
        int frameLength = readInt(header, 0);
        // Accepted lengths run from 34 (0x22) to 24576 bytes; anything else is rejected before the
        // buffer is allocated.
        if (frameLength < 0x22 || frameLength > 24 * 1024) {
            throw new IOException("frame length " + frameLength);
        }

        byte[] frame = new byte[frameLength];
        if (stream.readInto(frame, 0, frameLength) != frameLength) {
            throw new IOException("short frame");
        }

        // Frame layout: bytes 0-3 sequence, byte 4 version 1, bytes 5-16 the 12-byte nonce; the
        // box handed to CryptoBox is everything from byte 4.
        int seq = readInt(frame, 0);
        if (seq != sequence) {
            throw new IOException("seq " + seq + " != " + sequence);
        }
        byte[] nonce = makeNonce(nonceKey, sequence);
        int boxLength = frameLength - 4;
        if ((frame[4] & 0xff) != 1) throw new IOException("bad frame version");
        // The nonce in the frame must equal the one rebuilt locally from nonceKey and the expected
        // sequence.
        for (int i = 0; i < 12; i++) {
            if (frame[5 + i] != nonce[i]) throw new IOException("frame nonce does not match seq");
        }
        byte[] box = new byte[boxLength];
        System.arraycopy(frame, 4, box, 0, boxLength);

        byte[] plain = CryptoBox.open(key, nonce, box, true);
        // An empty plaintext has no type byte, so it is rejected.
        if (plain.length == 0) {
            throw new IOException("empty frame");
        }

        Message message = new Message();
        message.type = plain[0] & 0xff;
        message.payload = new byte[plain.length - 1];
        System.arraycopy(plain, 1, message.payload, 0, message.payload.length);
        sequence++;
        return message;
    }

    public int getSequence() {
        return sequence;
    }

    private static byte[] makeNonce(byte[] key, int seq) {
        // The first 8 bytes of the key followed by seq in big-endian order, e.g. seq 1 gives final
        // bytes 00 00 00 01.
        byte[] nonce = new byte[12];
        System.arraycopy(key, 0, nonce, 0, 8);
        nonce[8] = (byte) (seq >>> 24);
        nonce[9] = (byte) (seq >>> 16);
        nonce[10] = (byte) (seq >>> 8);
        nonce[11] = (byte) seq;
        return nonce;
    }

    /**
     * Big-endian int, e.g. bytes 00 00 01 00 give 256.
     */
    static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24)
            | ((bytes[offset + 1] & 0xff) << 16)
            | ((bytes[offset + 2] & 0xff) << 8)
            | (bytes[offset + 3] & 0xff);
    }
}
