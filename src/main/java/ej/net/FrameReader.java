package ej.net;

import ej.crypto.CryptoBox;
import ej.crypto.CryptoException;
import ej.protocol.Protocol;

import java.io.IOException;

/**
 * Reads one response stream: either a single encrypted envelope, or an open
 * ended run of frames. Each frame carries its sequence number, which must equal
 * the number of frames read so far, and the nonce is derived from it, so a
 * dropped or repeated frame is refused.
 */
public final class FrameReader {

    /**
     * seq counts frames accepted so far and is the value the next frame must carry.
     */
    private final StreamCall call;
    private final byte[] key;
    private final byte[] requestNonce;
    private int seq;
    /**
     * Reused for every length word; start and next both overwrite it.
     */
    private final byte[] lengthBytes = new byte[4];

    /** Bytes already taken off the stream while looking at the first word. */
    private byte[] prefix;

    public FrameReader(StreamCall call, byte[] keyRequest, byte[] requestNonce) {
        this.call = call;
        this.key = keyRequest;
        this.requestNonce = requestNonce;
    }

    /** Returns the first big-endian word; anything but the stream marker is kept for readRest. */
    public int start() throws IOException {
        // Fewer than four bytes means nothing usable came back.
        int read = call.readFully(lengthBytes, 0, 4);

        if (read != 4) {
            throw new IOException("empty response");
        }

        // A first byte of 0x80 or more makes this negative.
        int word = readInt(lengthBytes, 0);

        // 0x454A5332 is "EJS2", the marker of a frame stream.
        if (word != Protocol.FRAME_MAGIC) {
            // Not a stream: keep these bytes so the envelope can be re assembled.
            prefix = new byte[4];
            System.arraycopy(lengthBytes, 0, prefix, 0, 4);
        }

        return word;
    }

    /** The rest of a non streamed response, prefix included; at most 1 MiB is read. */
    public byte[] readRest() throws IOException {
        byte[] rest;

        try {
            rest = call.readRest(1048576);
        } catch (IOException problem) {
            // The original exception is dropped; only its timeout state survives in the message.
            throw new IOException(call.timedOut() ? "timeout" : "broken");
        }

        if (prefix == null) {
            return rest;
        }

        // The four bytes start consumed are put back in front of the remainder.
        byte[] full = new byte[prefix.length + rest.length];
        System.arraycopy(prefix, 0, full, 0, prefix.length);
        System.arraycopy(rest, 0, full, prefix.length, rest.length);

        return full;
    }

    /** The next frame, or throws when the stream ends. */
    public Frame next() throws CryptoException, IOException {
        // A short read here is how the end of a frame stream shows up.
        int read = call.readFully(lengthBytes, 0, 4);

        if (read != 4) {
            throw new IOException("stream ended");
        }

        // A first byte of 0x80 or more reads as negative and fails the range check.
        int length = readInt(lengthBytes, 0);

        // At least 34 bytes: four for the sequence number, leaving 30 for the envelope; at most 24
        // KiB.
        if (length < 34 || length > Protocol.MAX_FRAME) {
            throw new IOException("frame length " + length);
        }

        byte[] frame = new byte[length];

        if (call.readFully(frame, 0, length) != length) {
            throw new IOException("short frame");
        }

        int frameSeq = readInt(frame, 0);

        if (frameSeq != seq) {
            throw new IOException("seq " + frameSeq + " != " + seq);
        }

        byte[] nonce = frameNonce(requestNonce, seq);
        // Everything after the four byte sequence number is the sealed envelope.
        int cipherLength = length - 4;

        // Offset 4 is the envelope's first byte, followed at 5 to 16 by its nonce.
        int version = frame[4] & 0xFF;

        if (version != CryptoBox.VERSION) {
            throw new IOException("bad frame version");
        }

        for (int i = 0; i < CryptoBox.NONCE_LEN; i++) {
            if (frame[5 + i] != nonce[i]) {
                // A frame carrying a nonce we did not expect at this position is
                // a dropped, repeated or reordered frame. Either way it is not ours.
                throw new IOException("frame nonce does not match seq");
            }
        }

        byte[] cipher = new byte[cipherLength];
        // The copy starts at offset 4, so the version byte and nonce go to CryptoBox.open as well.
        System.arraycopy(frame, 4, cipher, 0, cipherLength);

        byte[] plain = CryptoBox.open(key, nonce, cipher, true);

        if (plain.length == 0) {
            throw new IOException("empty frame");
        }

        // The first plaintext byte is the frame type; the rest, possibly empty, is the payload.
        Frame result = new Frame();
        result.type = plain[0] & 0xFF;
        result.payload = new byte[plain.length - 1];
        System.arraycopy(plain, 1, result.payload, 0, result.payload.length);

        // Advanced only after the frame opened and was not empty; any throw above leaves it
        // unchanged.
        seq++;

        return result;
    }

    public int seq() {
        return seq;
    }

    /** The first eight bytes of the request nonce followed by the big-endian sequence number. */
    private static byte[] frameNonce(byte[] requestNonce, int seq) {
        // Example: seq 258 puts 00 00 01 02 in bytes 8 to 11.
        byte[] nonce = new byte[12];
        System.arraycopy(requestNonce, 0, nonce, 0, 8);
        nonce[8] = (byte) (seq >>> 24);
        nonce[9] = (byte) (seq >>> 16);
        nonce[10] = (byte) (seq >>> 8);
        nonce[11] = (byte) seq;

        return nonce;
    }

    static int readInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }

    public static final class Frame {
        public int type;
        public byte[] payload;
    }
}
