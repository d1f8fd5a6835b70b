/*
 * Builds and opens the encrypt-then-MAC envelope. seal derives a per-nonce AES key and MAC key
 * from the 16-byte key via HmacSha256, encrypts with AesCtr, then tags version, nonce and
 * ciphertext. open checks the key, nonce, length and version, recomputes the tag the same way and
 * decrypts only after the tag matches. The rotated flag switches to the "-r" labels, so open must
 * use the same flag and the same nonce12 argument as seal; open never reads the nonce bytes stored
 * in the envelope.
 */
package ej.crypto;

/**
 * Encrypt-then-MAC envelope:
 * version(1) | nonce(12) | ciphertext | tag(16), where
 * enc key = HMAC(key, "enc" | nonce)[0,16), mac key = HMAC(key, "mac" | nonce),
 * ciphertext = AES-CTR(enc key, pt), tag = HMAC(mac key, [ver] | nonce | ct)[0,16).
 * Rotated form uses the "-r" labels.
 */
public final class CryptoBox {

    public static final int VERSION = 1;
    public static final int NONCE_LEN = 12;
    public static final int TAG_LEN = 16;

    private static final byte[] ZERO = new byte[0];

    private CryptoBox() {}

    public static byte[] deriveEnc(byte[] aes16, byte[] nonce12, boolean rotated) {
        byte[] label = ascii(rotated ? "enc-r" : "enc");
        byte[] full = HmacSha256.mac(aes16, label, nonce12);
        // Keeps the first 16 of the 32 HMAC bytes as the AES-128 key that AesCtr.crypt requires.
        return copy(full, 0, 16);
    }

    public static byte[] deriveMac(byte[] aes16, byte[] nonce12, boolean rotated) {
        byte[] label = ascii(rotated ? "mac-r" : "mac");
        // The MAC key is the full 32-byte HMAC output, while the encryption key is cut to 16, and
        // the two differ through their labels.
        return HmacSha256.mac(aes16, label, nonce12);
    }

    public static byte[] seal(byte[] aes16, byte[] nonce12, byte[] pt, boolean rotated) {
        if (aes16 == null || aes16.length != 16) {
            throw new IllegalArgumentException("key must be 16 bytes");
        }
        if (nonce12 == null || nonce12.length != NONCE_LEN) {
            throw new IllegalArgumentException("nonce must be 12 bytes");
        }
        byte[] encKey = deriveEnc(aes16, nonce12, rotated);
        byte[] macKey = deriveMac(aes16, nonce12, rotated);
        // A null plaintext is sealed as empty; AesCtr then returns an empty ciphertext and the
        // envelope is the minimum 29 bytes.
        byte[] ct = AesCtr.crypt(encKey, (pt != null) ? pt : ZERO);
        byte[] tag = HmacSha256.mac(macKey, new byte[]{(byte) VERSION}, nonce12, ct);

        // For a 10-byte plaintext the envelope is 1 + 12 + 10 + 16 = 39 bytes, since CTR output
        // matches the input length.
        byte[] out = new byte[1 + NONCE_LEN + ct.length + TAG_LEN];
        out[0] = (byte) VERSION;
        System.arraycopy(nonce12, 0, out, 1, NONCE_LEN);
        System.arraycopy(ct, 0, out, 1 + NONCE_LEN, ct.length);
        System.arraycopy(tag, 0, out, 1 + NONCE_LEN + ct.length, TAG_LEN);
        return out;
    }

    public static byte[] open(byte[] aes16, byte[] nonce12, byte[] envelope, boolean rotated)
            throws CryptoException {
        if (aes16 == null || aes16.length != 16) {
            throw new CryptoException("bad key");
        }
        if (nonce12 == null || nonce12.length != NONCE_LEN) {
            throw new CryptoException("bad nonce");
        }
        if (envelope == null || envelope.length < 1 + NONCE_LEN + TAG_LEN) {
            throw new CryptoException("short envelope");
        }
        if ((envelope[0] & 0xFF) != VERSION) {
            throw new CryptoException("bad version");
        }
        // A 29-byte envelope gives ctLen 0, and the length check above keeps this from going
        // negative.
        int ctLen = envelope.length - 1 - NONCE_LEN - TAG_LEN;
        byte[] encKey = deriveEnc(aes16, nonce12, rotated);
        byte[] macKey = deriveMac(aes16, nonce12, rotated);
        byte[] ct = copy(envelope, 1 + NONCE_LEN, ctLen);

        // The tag covers the same version byte, nonce and ciphertext as seal, so a change to any
        // of them or to the rotated flag fails here before decryption.
        byte[] expect = HmacSha256.mac(macKey, new byte[]{(byte) VERSION}, nonce12, ct);
        byte[] tag = copy(envelope, envelope.length - TAG_LEN, TAG_LEN);
        if (!constantTimeEquals(expect, 0, tag, 0, TAG_LEN)) {
            throw new CryptoException("bad tag");
        }
        return AesCtr.crypt(encKey, ct);
    }

    /** Constant-time equality of len bytes. */
    public static boolean constantTimeEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
        // Every byte difference is ORed in without an early exit, so the loop runs all len steps
        // wherever the first mismatch is.
        int diff = 0;
        for (int i = 0; i < len; i++) {
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // A null argument counts as empty, so concat(null, b) returns a copy of b.
        if (a == null) a = ZERO;
        if (b == null) b = ZERO;
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] copy(byte[] src, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, off, out, 0, len);
        return out;
    }

    public static byte[] ascii(String s) {
        byte[] out = new byte[s.length()];
        // Each char is cut to its low 8 bits, which keeps the ASCII labels used here byte for
        // byte.
        for (int i = 0; i < s.length(); i++) {
            out[i] = (byte) s.charAt(i);
        }
        return out;
    }
}
