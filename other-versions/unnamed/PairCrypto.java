package unnamed;

import ej.crypto.CryptoBox;
import ej.crypto.CryptoException;
import ej.crypto.Hex;

public final class PairCrypto {
  public static PairPayload unsealPair(byte[] key, byte[] blob) throws CryptoException {
    if (key == null || key.length != 16) throw new CryptoException("bad pair key");
    if (blob == null || blob.length < 29) throw new CryptoException("short pair blob");
    // 12-байтовый nonce идёт сразу после первого байта
    byte[] nonce = CryptoBox.copy(blob, 1, 12);
    byte[] body = CryptoBox.open(key, nonce, blob, false);
    return parsePair(Utf8Codec.decodeUtf8(body));
  }

  /**
   * Tries userHash, then guestHash, skipping any not 32 chars long; the first that opens the blob
   * wins, else the last error is thrown.
   */
  public static PairPayload unsealProxyPair(Settings settings, byte[] blob) throws CryptoException {
    CryptoException last = null;
    for (int i = 0; i < 2; i++) {
      String hex = i == 0 ? settings.userHash : settings.guestHash;
      if (hex == null || hex.length() != 32) continue;
      try {
        return unsealPair(Hex.decode(hex), blob);
      } catch (CryptoException e) {
        last = e;
      } catch (RuntimeException e) {
        // Undecodable hex counts as a bad key, so the next key is still tried.
        last = new CryptoException("bad pair key");
      }
    }
    throw last != null ? last : new CryptoException("no proxy key");
  }

  /**
   * Format "v1|agent|body": body keeps further '|', e.g. "v1|A|x|y" gives agent "A", body "x|y";
   * an empty agent is rejected.
   */
  public static PairPayload parsePair(String value) throws CryptoException {
    if (value == null || !value.startsWith("v1|")) throw new CryptoException("bad pair version");
    int sep = value.indexOf('|', 3);
    if (sep < 0) throw new CryptoException("bad pair payload");
    PairPayload p = new PairPayload();
    p.userAgent = value.substring(3, sep);
    p.body = value.substring(sep + 1);
    if (p.userAgent.length() == 0) throw new CryptoException("empty pair user-agent");
    return p;
  }

}
