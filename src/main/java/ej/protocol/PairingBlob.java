/*
 * Decrypts a pairing blob with a 16-byte key and splits the decrypted UTF-8 text into a user agent
 * and a cookie string. decodeAny tries the two hex keys from Settings in turn through decode,
 * which opens the blob with CryptoBox and hands the text to parse.
 */
package ej.protocol;

import ej.crypto.CryptoBox;
import ej.crypto.CryptoException;
import ej.crypto.Hex;
import ej.model.PairResult;
import ej.store.Settings;
import ej.util.Utf8;

public final class PairingBlob {
    private PairingBlob() {}

    public static PairResult decode(byte[] key, byte[] blob) throws CryptoException {
        if (key == null || key.length != 16) throw new CryptoException("bad pair key");
        // The shortest accepted blob is 1 + 12 + 16 = 29 bytes, and the 12 bytes after the first
        // byte are copied out as the IV.
        if (blob == null || blob.length < 1 + 12 + 16) throw new CryptoException("short pair blob");
        byte[] iv = CryptoBox.copy(blob, 1, 12);
        byte[] plain = CryptoBox.open(key, iv, blob, false);
        return parse(Utf8.decode(plain));
    }

    public static PairResult decodeAny(Settings settings, byte[] blob) throws CryptoException {
        CryptoException last = null;
        for (int i = 0; i < 2; i++) {
            String hex = i == 0 ? settings.proxy1Key : settings.proxy2Key;
            // Only a 32-character hex string yields the 16 bytes decode requires; other lengths
            // and null are skipped.
            if (hex != null && hex.length() == 32) {
                try {
                    return decode(Hex.decode(hex), blob);
                } catch (CryptoException e) {
                    last = e;
                } catch (RuntimeException e) {
                    // A runtime failure, such as from hex decoding, is recorded as a key error so
                    // the loop still tries the second key.
                    last = new CryptoException("bad pair key");
                }
            }
        }
        throw last != null ? last : new CryptoException("no proxy key");
    }

    public static PairResult parse(String payload) throws CryptoException {
        if (payload == null || !payload.startsWith("v1|")) throw new CryptoException("bad pair version");
        // Searching from index 3 finds the first bar after "v1|", so "v1|Agent|a=1|b" gives user
        // agent "Agent" and cookies "a=1|b".
        int split = payload.indexOf('|', 3);
        if (split < 0) throw new CryptoException("bad pair payload");
        PairResult pair = new PairResult();
        pair.userAgent = payload.substring(3, split);
        pair.cookies = payload.substring(split + 1);
        if (pair.userAgent.length() == 0) throw new CryptoException("empty pair user-agent");
        return pair;
    }
}
