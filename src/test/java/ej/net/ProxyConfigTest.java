package ej.net;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProxyConfigTest {
    @Test
    void addsTheSchemeAndDecodesAnUpperCaseKey() {
        ProxyConfig c = new ProxyConfig(" 127.0.0.1:8080 ", "000102030405060708090A0B0C0D0E0F");
        assertEquals("http://127.0.0.1:8080", c.url);
        assertEquals("000102030405060708090a0b0c0d0e0f", c.keyHex);
        assertEquals(15, c.key[15]);
    }

    @Test
    void refusesABadUrlOrKey() {
        String key = "000102030405060708090a0b0c0d0e0f";
        assertThrows(IllegalArgumentException.class, () -> new ProxyConfig("", key));
        assertThrows(IllegalArgumentException.class, () -> new ProxyConfig("ftp://host", key));
        assertThrows(IllegalArgumentException.class, () -> new ProxyConfig("host", "0011"));
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
            () -> new ProxyConfig("host", "zz0102030405060708090a0b0c0d0e0f"));
        assertEquals("Ключ содержит не hex-символы.", bad.getMessage());
    }
}
