package ej.crypto;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** CryptoBox against the vectors of the proxy protocol (shared/protocol.md §14). */
class CryptoBoxTest {
    static final byte[] K = Hex.decode("000102030405060708090a0b0c0d0e0f");
    static final byte[] N = Hex.decode("65f1a2b3000000070a0b0c0d");

    @Test
    void sealsBothDirectionsAsTheVectorsSay() throws Exception {
        String request = "0165f1a2b3000000070a0b0c0d6f1d2c0e73b233e23bf31b9fb5a9d250265ef8f476";
        assertEquals(request, Hex.encode(CryptoBox.seal(K, N, CryptoBox.ascii("hello"), false)));
        assertEquals("hello", new String(CryptoBox.open(K, N, Hex.decode(request), false), "US-ASCII"));
        String reply = "0165f1a2b3000000070a0b0c0d9417aa31cd4f1ba9054e84f98a5b142881e5ab5b21";
        assertEquals(reply, Hex.encode(CryptoBox.seal(K, N, Hex.decode("0000000000"), true)));
    }

    @Test
    void refusesATamperedTagOrTheOtherDirection() {
        byte[] sealed = CryptoBox.seal(K, N, CryptoBox.ascii("hello"), false);
        byte[] tampered = sealed.clone();
        tampered[tampered.length - 1] ^= 1;
        assertThrows(CryptoException.class, () -> CryptoBox.open(K, N, tampered, false));
        assertThrows(CryptoException.class, () -> CryptoBox.open(K, N, sealed, true));
    }
}
