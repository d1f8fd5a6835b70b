package unnamed;

import ej.crypto.Hex;

/**
 * One proxy endpoint: its URL and either a 32-character hex key or a device
 * id with its key.
 */
public final class ProxyEndpoint {

    public final String url;
    public final String keyHex;
    public final byte[] key;
    private final byte[] deviceKey;

    public ProxyEndpoint(String url, String keyHex) {
        // Null counts as empty. The key is trimmed and lowercased before the length check and
        // decoding.
        String u = url == null ? "" : url.trim();
        String k = keyHex == null ? "" : keyHex.trim().toLowerCase();
        if (u.length() == 0) throw new IllegalArgumentException("Не указан адрес прокси.");
        if (u.indexOf("://") < 0) u = "http://" + u;
        String lower = u.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            throw new IllegalArgumentException(
                    "Адрес должен начинаться с http:// или https://");
        }
        if (k.length() != 32) {
            throw new IllegalArgumentException("Ключ должен быть 32 hex-символа.");
        }
        byte[] bytes;
        try {
            // Any RuntimeException from decoding is turned into an IllegalArgumentException, so
            // callers only need to catch one exception type.
            bytes = Hex.decode(k);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Ключ содержит не hex-символы.");
        }
        this.url = u;
        this.keyHex = k;
        this.key = bytes;
        this.deviceKey = null;
    }

    public ProxyEndpoint(String url, byte[] deviceKey, byte[] oldKey) {
        // Only the two lengths are checked; the arrays are stored as given, and an empty keyHex
        // marks this form.
        if (deviceKey == null || deviceKey.length != 8
                || oldKey == null || oldKey.length != 16) {
            throw new IllegalArgumentException("bad device key");
        }
        this.url = normalizeUrl(url);
        this.keyHex = "";
        this.key = oldKey;
        this.deviceKey = deviceKey;
    }

    private static String normalizeUrl(String url) {
        String u = url == null ? "" : url.trim();
        if (u.length() == 0) throw new IllegalArgumentException("empty url");
        if (u.indexOf("://") < 0) u = "http://" + u;
        String lower = u.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            throw new IllegalArgumentException("bad url");
        }
        return u;
    }

    /** Build the device registration URL from a proxy root URL. */
    public static String toRegisterUrl(String baseUrl) {
        String url = normalizeUrl(baseUrl);
        while (url.length() > 1
                && url.charAt(url.length() - 1) == '/') {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("/r")) {
            return url;
        }
        return url + "/r";
    }

    public boolean hasDeviceKey() {
        return deviceKey != null;
    }

    public byte[] getDeviceKey() {
        return deviceKey;
    }

    public byte[] withDevicePrefix(byte[] rawRequest) {
        if (deviceKey == null) return rawRequest;
        // The layout is byte 0 as the marker, bytes 1–8 as the device id, then the request. A
        // 20-byte request becomes 29 bytes. Without a device key the request is returned as it is.
        byte[] framed = new byte[1 + deviceKey.length + rawRequest.length];
        framed[0] = (byte) 0x81;
        System.arraycopy(deviceKey, 0, framed, 1, deviceKey.length);
        System.arraycopy(rawRequest, 0, framed, 1 + deviceKey.length,
                rawRequest.length);
        return framed;
    }

    /**
     * Same trimming and /r rule as toRegisterUrl, applied to the stored address, which is already
     * normalized.
     */
    public String getRegisterUrl() {
        String base = url;
        while (base.length() > 1
                && base.charAt(base.length() - 1) == '/') {
            base = base.substring(0, base.length() - 1);
        }
        if (base.endsWith("/r")) return base;
        return base + "/r";
    }
}
