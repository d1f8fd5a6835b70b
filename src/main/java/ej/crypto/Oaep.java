package ej.crypto;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * SHA-1 MGF1 OAEP (RFC 8017 7.1.1) encoding for RSA public-key encryption.
 * The padded value gets modPow'd by {@link BigNat}.
 *
 * Layout (RFC 8017 7.1):
 *   EM = 0x00 || [maskedSeed(20)] || [maskedDb]
 *   DB = lHash(20) || PS(zeros) || 0x01 || M
 * with lHash = SHA-1 of the (empty) label.
 */
public final class Oaep {

    private Oaep() {}

    private static final int HASH_LEN = 20;   // SHA-1

    /**
     * Pad message into a k-byte OAEP block. seed must be hLen (20) random bytes.
     */
    public static byte[] encode(byte[] msg, byte[] seed, int k) {
        if (seed == null || seed.length != HASH_LEN) {
            throw new IllegalArgumentException("seed must be 20 bytes");
        }
        // Example: k = 128 (1024-bit modulus) allows at most 128 - 40 - 2 = 86 bytes. An empty
        // message is allowed.
        if (msg.length > k - 2 * HASH_LEN - 2) {
            throw new IllegalArgumentException("message too long");
        }
        // For k = 128, DB is 107 bytes.
        int dbLen = k - HASH_LEN - 1;
        byte[] db = new byte[dbLen];
        // SHA-1 of the empty label.
        byte[] lHash = sha1(new byte[0]);
        System.arraycopy(lHash, 0, db, 0, HASH_LEN);
        /* PS = zeros (already), then 0x01 separator, then M */
        db[dbLen - msg.length - 1] = 0x01;
        System.arraycopy(msg, 0, db, dbLen - msg.length, msg.length);

        byte[] dbMask = mgf1(seed, dbLen);
        for (int i = 0; i < dbLen; i++) db[i] ^= dbMask[i];
        // DB must already be masked here, because the seed mask is derived from masked DB.
        byte[] seedMask = mgf1(db, HASH_LEN);
        // em[0] stays zero. modPow still rejects a value not below the modulus.
        byte[] em = new byte[k];
        for (int i = 0; i < HASH_LEN; i++) em[1 + i] = (byte) (seed[i] ^ seedMask[i]);
        System.arraycopy(db, 0, em, 1 + HASH_LEN, dbLen);
        return em;
    }

    /** RSAEP: ct = encode(msg)^e mod modulus, padded to the modulus length. */
    public static byte[] encrypt(byte[] msg, byte[] seed, byte[] modulusBytes, long exponent) {
        // k is the modulus byte length, including any leading zero bytes.
        return BigNat.modPow(encode(msg, seed, modulusBytes.length), exponent, modulusBytes);
    }

    /** MGF1 with SHA-1 (RFC 8017 B.2.1). */
    private static byte[] mgf1(byte[] seed, int length) {
        byte[] out = new byte[length];
        /* seed || 32-bit big-endian counter */
        byte[] in = new byte[seed.length + 4];
        System.arraycopy(seed, 0, in, 0, seed.length);
        int done = 0, counter = 0;
        // Example: length 107 takes six SHA-1 calls, with counters 0 to 5 (5 x 20 + 7 bytes).
        while (done < length) {
            in[seed.length] = (byte) (counter >>> 24);
            in[seed.length + 1] = (byte) (counter >>> 16);
            in[seed.length + 2] = (byte) (counter >>> 8);
            in[seed.length + 3] = (byte) counter;
            byte[] dg = sha1(in);
            int take = (length - done < HASH_LEN) ? (length - done) : HASH_LEN;
            System.arraycopy(dg, 0, out, done, take);
            done += take;
            counter++;
        }
        return out;
    }

    private static byte[] sha1(byte[] data) {
        SHA1Digest d = new SHA1Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[HASH_LEN];
        d.doFinal(out, 0);
        return out;
    }
}
