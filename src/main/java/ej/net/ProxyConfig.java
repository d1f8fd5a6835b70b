package ej.net;

import ej.crypto.Hex;

/**
 * A proxy this phone talks to: an address and either a shared hex key or an
 * enrolled device id with its key.
 */
public final class ProxyConfig {

    /**
     * Both constructors put the scheme first; the case of the typed address is kept.
     */
    public final String url;
    public final String keyHex;
    public final byte[] key;
    private final byte[] deviceId;

    public ProxyConfig(String url, String keyHex) {
        // Null counts as empty; the key is lowercased, so upper-case hex is accepted.
        String normalizedUrl = url == null ? "" : url.trim();
        String normalizedKey = keyHex == null ? "" : keyHex.trim().toLowerCase();

        if (normalizedUrl.length() == 0) {
            throw new IllegalArgumentException("Не указан адрес прокси.");
        }

        if (normalizedUrl.indexOf("://") < 0) {
            normalizedUrl = "http://" + normalizedUrl;
        }

        String lower = normalizedUrl.toLowerCase();

        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            throw new IllegalArgumentException("Адрес должен начинаться с http:// или https://");
        }

        // Thirty-two hex characters decode to sixteen bytes.
        if (normalizedKey.length() != 32) {
            throw new IllegalArgumentException("Ключ должен быть 32 hex-символа.");
        }

        byte[] keyBytes;

        try {
            keyBytes = Hex.decode(normalizedKey);
        } catch (RuntimeException problem) {
            throw new IllegalArgumentException("Ключ содержит не hex-символы.");
        }

        this.url = normalizedUrl;
        this.keyHex = normalizedKey;
        this.key = keyBytes;
        this.deviceId = null;
    }

    /** A proxy the phone enrolled with: its eight byte device id and sixteen byte key. */
    public ProxyConfig(String url, byte[] deviceId, byte[] key) {
        // Neither array is copied; this object holds the caller's arrays.
        if (deviceId == null || deviceId.length != 8 || key == null || key.length != 16) {
            throw new IllegalArgumentException("bad device key");
        }

        this.url = normalizeUrl(url);
        this.keyHex = "";
        this.key = key;
        this.deviceId = deviceId;
    }

    private static String normalizeUrl(String url) {
        String normalized = url == null ? "" : url.trim();

        if (normalized.length() == 0) {
            throw new IllegalArgumentException("empty url");
        }

        if (normalized.indexOf("://") < 0) {
            normalized = "http://" + normalized;
        }

        String lower = normalized.toLowerCase();

        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            throw new IllegalArgumentException("bad url");
        }

        return normalized;
    }

    /** The request URL for an address the user may have typed without one. */
    public static String endpointFor(String url) {
        String base = normalizeUrl(url);

        // Trailing slashes go first, so path/ and path/r/ both end up right.
        while (base.length() > 1 && base.charAt(base.length() - 1) == '/') {
            base = base.substring(0, base.length() - 1);
        }

        // Example: base/ becomes base/r, and base/r/ stays base/r.
        return base.endsWith("/r") ? base : base + "/r";
    }

    public boolean isDevice() {
        return deviceId != null;
    }

    public byte[] deviceId() {
        // Returns the held array itself, or null for a shared key proxy.
        return deviceId;
    }

    /**
     * The full body for one request: the device marker 0x81, the eight byte id
     * in plain text, then the sealed request. Without a device id the sealed
     * request is sent as it is.
     */
    public byte[] wrap(byte[] sealed) {
        if (deviceId == null) {
            return sealed;
        }

        // Example: a 100 byte sealed request becomes 109 bytes.
        byte[] body = new byte[1 + deviceId.length + sealed.length];
        body[0] = (byte) 0x81;
        System.arraycopy(deviceId, 0, body, 1, deviceId.length);
        System.arraycopy(sealed, 0, body, 1 + deviceId.length, sealed.length);

        return body;
    }

    /** The request URL, with or without a trailing slash, with or without the path. */
    public String endpoint() {
        // Same rule as endpointFor, applied to the already normalized url.
        String base = url;

        while (base.length() > 1 && base.charAt(base.length() - 1) == '/') {
            base = base.substring(0, base.length() - 1);
        }

        return base.endsWith("/r") ? base : base + "/r";
    }

    public String label() {
        return url;
    }

}
