/*
 * Computes HMAC-SHA256 over one, two or three parts fed in order, returning the 32-byte result.
 * Each overload builds a fresh HMac, so no state carries over between calls. A null part is
 * skipped just like an empty one, so mac(k, a, null) equals mac(k, a), and mac(k, a, b) equals the
 * HMAC over a followed by b.
 */
package ej.crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/** HMAC-SHA256 over BC lightweight; null or empty parts are skipped. */
public final class HmacSha256 {

    private HmacSha256() {}

    public static byte[] mac(byte[] key, byte[] data) {
        HMac h = new HMac(new SHA256Digest());
        h.init(new KeyParameter(key));
        if (data != null && data.length > 0) h.update(data, 0, data.length);
        // getMacSize is 32 for SHA-256, so callers that need 16 bytes must cut the result, as
        // CryptoBox does.
        byte[] out = new byte[h.getMacSize()];
        h.doFinal(out, 0);
        return out;
    }

    public static byte[] mac(byte[] key, byte[] a, byte[] b) {
        HMac h = new HMac(new SHA256Digest());
        h.init(new KeyParameter(key));
        // Skipping an empty part leaves the result unchanged, because HMAC sees only the
        // concatenated bytes, not how they were split.
        if (a != null && a.length > 0) h.update(a, 0, a.length);
        if (b != null && b.length > 0) h.update(b, 0, b.length);
        byte[] out = new byte[h.getMacSize()];
        h.doFinal(out, 0);
        return out;
    }

    public static byte[] mac(byte[] key, byte[] a, byte[] b, byte[] c) {
        HMac h = new HMac(new SHA256Digest());
        h.init(new KeyParameter(key));
        if (a != null && a.length > 0) h.update(a, 0, a.length);
        if (b != null && b.length > 0) h.update(b, 0, b.length);
        if (c != null && c.length > 0) h.update(c, 0, c.length);
        byte[] out = new byte[h.getMacSize()];
        h.doFinal(out, 0);
        return out;
    }
}
