package ej.crypto;

/** Envelope failure: bad key, nonce, length, version or tag. */
public class CryptoException extends Exception {
    /**
     * Messages in CryptoBox are fixed strings naming the check that failed.
     */
    public CryptoException(String msg) {
        super(msg);
    }
}
