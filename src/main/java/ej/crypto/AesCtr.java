package ej.crypto;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-128 in CTR mode over the BC lightweight engine. Self-inverse: same call
 * encrypts or decrypts. Big-endian 128-bit counter starting at zero,
 * successor = +1 mod 2^128.
 */
public final class AesCtr {

    private AesCtr() {}

    public static byte[] crypt(byte[] key, byte[] data) {
        // Rejected here: only AES-128 keys are accepted.
        if (key == null || key.length != 16) throw new IllegalArgumentException("AES key must be 16 bytes");
        // Null or empty input yields a new empty array.
        if (data == null || data.length == 0) return new byte[0];
        AESEngine aes = new AESEngine();
        aes.init(true, new KeyParameter(key));   // encrypt == decrypt in CTR
        byte[] out = new byte[data.length];
        // The counter always restarts at zero, so the same key must never encrypt two different
        // messages.
        byte[] counter = new byte[16];
        byte[] ks = new byte[16];
        int off = 0;
        while (off < data.length) {
            aes.processBlock(counter, 0, ks, 0);
            // The final block may be partial; extra keystream bytes are dropped.
            int n = Math.min(16, data.length - off);
            for (int i = 0; i < n; i++) out[off + i] = (byte) (data[off + i] ^ ks[i]);
            off += n;
            increment(counter);
        }
        return out;
    }

    private static void increment(byte[] c) {
        for (int i = c.length - 1; i >= 0; i--) {
            c[i]++;
            // Carry stops at the first byte that did not wrap; all-0xFF wraps to zero.
            if (c[i] != 0) return;
        }
    }
}
