/*
 * Tracks this device's proxy key and registration state. loadKey reads the stored KeyRecord at
 * most once per instance. The ensure/force/verify methods all end in register, which reads the
 * build's RSA public key, draws a fresh id, key and nonce from Entropy, OAEP-encrypts them and
 * posts a framed request. It then checks the proxy's sealed echo and stores the record. state and
 * lastAttempt drive the 5-second retry gate and the status text. All public methods that touch
 * this state are synchronized.
 */
package unnamed;

import ej.crypto.CryptoBox;
import ej.crypto.CryptoException;
import ej.crypto.Entropy;
import ej.crypto.Oaep;

/**
 * Holds the proxy record for this device. Registration needs no user action:
 * the client generates a random identity, RSA encrypts it with the public key
 * from the build and sends it to the proxy.
 */
public final class ProxyRegistration {

    private final Settings config;

    public static final int UNKNOWN = 0;
    public static final int READY = 1;
    public static final int DEVICE_REJECTED = 2;
    public static final int NO_CONNECTION = 3;
    public static final int PROXY_REFUSED = 4;

    private KeyRecord cachedKey;
    private boolean keyLoaded;
    private int state = UNKNOWN;
    private long lastAttempt;
    private int failures;

    public ProxyRegistration(Settings config) {
        this.config = config;
    }

    // ------------------------------------------------------------ key access

    public boolean isConfigured() {
        // A non-empty license string in the settings is what enables registration.
        return config.license != null && config.license.length() > 0;
    }

    public synchronized KeyRecord loadKey() {
        // keyLoaded stays true even when nothing was found, so storage is not read again. After
        // that only register can supply a key.
        if (!keyLoaded) {
            keyLoaded = true;
            cachedKey = KeyStorage.loadKeys();
            if (cachedKey != null && !cachedKey.enabled) cachedKey = null;
            if (cachedKey == null) {
                DiagLog.log("key", "missing or broken");
            } else {
                state = READY;
            }
        }
        return cachedKey;
    }

    public synchronized void resetState() {
        // READY is kept; every other state, including DEVICE_REJECTED, falls back to UNKNOWN.
        // Clearing lastAttempt lifts the retry delay.
        state = (state == READY) ? READY : UNKNOWN;
        lastAttempt = 0;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized boolean isDeviceRejected() {
        return state == DEVICE_REJECTED;
    }

    // ---------------------------------------------------------- expiry check

    public synchronized boolean isKeyExpired(long nowSeconds) {
        KeyRecord k = loadKey();
        // expires holds the server time at registration. For example, with expires 1000 the key
        // counts as expired once nowSeconds exceeds 2506600.
        return k != null && nowSeconds - k.expires > 2505600L;
    }

    public synchronized long getKeyTimeLeft(long nowSeconds) {
        KeyRecord k = loadKey();
        if (k == null) return 0;
        // The result goes negative once the key has expired, and is 0 when no key is held.
        return k.expires + 2505600L - nowSeconds;
    }

    /** Device clock in seconds plus the configured offset. */
    public long getServerTime() {
        // config.stamp is added as seconds.
        return System.currentTimeMillis() / 1000 + config.stamp;
    }

    // ------------------------------------------------------- registration

    /** Make sure the device holds a key; register when needed and allowed. */
    public synchronized boolean ensureRegistered(String base) {
        // Checks run in order: configured, key already held, device rejected, then less than 5000
        // ms since the last failed attempt.
        if (!isConfigured()) return false;
        if (loadKey() != null) return true;
        if (state == DEVICE_REJECTED) return false;
        // No retry storm: a failed attempt may be repeated only later.
        if (lastAttempt != 0
                && System.currentTimeMillis() - lastAttempt
                        < 5000L) return false;
        return register(base) != null;
    }

    /** Try registration even when a retry was recent. */
    public synchronized boolean ensureKey(String base) {
        // Same as ensureRegistered but without the time check.
        if (!isConfigured()) return false;
        if (loadKey() != null) return true;
        if (state == DEVICE_REJECTED) return false;
        return register(base) != null;
    }

    /** Register again, ignoring the retry delay. */
    public synchronized boolean forceRegister(String base) {
        // This skips both the held-key check and the rejected check, so it registers even when a
        // key exists.
        if (!isConfigured()) return false;
        lastAttempt = 0;
        return register(base) != null;
    }

    /**
     * Registers again unless a key is held whose id differs from
     * {@code sentIv}.
     */
    public synchronized boolean verifyOrReregister(byte[] sentIv, String base) {
        KeyRecord k = loadKey();
        // A null sentIv never equals the stored id, so it returns true without registering.
        if (k != null && !bytesEqual(k.iv, sentIv)) return true;
        DiagLog.log("key", "proxy does not know this device, registering again");
        // keyLoaded stays true, so loadKey will not reload the old record from storage.
        cachedKey = null;
        lastAttempt = 0;
        return register(base) != null;
    }

    private static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    private KeyRecord register(String base) {
        // 1. Parse and check the public key of the build.
        byte[] keyModulus;
        // The exponent is read as big-endian bytes; for example, 01 00 01 gives 65537.
        long exponent = 0;
        try {
            keyModulus = Base64.decode(config.license);
            byte[] ePart = Base64.decode(config.exponent);
            for (int i = 0; i < ePart.length; ++i) {
                exponent = (exponent << 8) | (ePart[i] & 0xFF);
            }
            // A modulus shorter than 128 bytes or an exponent below 3 is refused.
            if (keyModulus.length < 128 || exponent < 3) {
                throw new IllegalArgumentException("bad key");
            }
        } catch (RuntimeException e) {
            // lastAttempt is not set here, so ensureRegistered may try again at once.
            state = PROXY_REFUSED;
            DiagLog.log("key", "the public key of the build is not usable");
            return null;
        }
        String url;
        try {
            url = ProxyEndpoint.toRegisterUrl(base);
        } catch (IllegalArgumentException e) {
            // An address that fails normalization also sets PROXY_REFUSED.
            state = PROXY_REFUSED;
            return null;
        }

        Entropy.collect(300);

        // Only an HTTP 409 moves to the next round, with a fresh identity. Three 409s in a row end
        // at the PROXY_REFUSED state after the loop.
        for (int attempt = 0; attempt < 3; ++attempt) {
            // 2. The client creates its identity itself.
            byte[] iv = Entropy.bytes("device-id", 8);
            byte[] key = Entropy.bytes("device-key", 16);
            byte[] rand = Entropy.bytes("enroll-nonce", 12);
            byte[] pad = Entropy.bytes("oaep-seed", 20);

            // 3. Build the request frame and send it.
            byte[] opened = new byte[37];
            opened[0] = 1;
            System.arraycopy(iv, 0, opened, 1, 8);
            System.arraycopy(key, 0, opened, 9, 16);
            System.arraycopy(rand, 0, opened, 25, 12);

            // RSA-OAEP with the public key of the build.
            byte[] part = Oaep.encrypt(opened, pad, keyModulus, exponent);

            // The frame is marker 0x82, version 1, a two-byte big-endian length, then the
            // ciphertext. A 128-byte ciphertext gives length bytes 0x00 0x80 and a 132-byte frame.
            byte[] frame = new byte[4 + part.length];
            frame[0] = (byte) 0x82;
            frame[1] = 1;
            frame[2] = (byte) (part.length >>> 8);
            frame[3] = (byte) part.length;
            System.arraycopy(part, 0, frame, 4, part.length);

            byte[] reply;
            try {
                reply = ProxyHttp.post(url, frame, 20000);
            } catch (ProxyException e) {
                if (e.kind == 3
                        && e.httpStatus == 409) {
                    // The proxy already holds this random id — try another one.
                    DiagLog.log("key", "device id taken, trying another");
                    continue;
                }
                // Any other error sets the state and stops the loop without another attempt.
                handleRegisterError(e);
                return null;
            }

            // 4. Check the answer.
            if (!verifyRegisterReply(reply, key, rand, iv)) {
                // A mismatched reply starts the retry delay but does not count toward failures.
                state = PROXY_REFUSED;
                lastAttempt = System.currentTimeMillis();
                DiagLog.log("key", "the proxy's reply did not match");
                return null;
            }

            // 5. Everything matched — store the key.
            KeyRecord rec = new KeyRecord();
            rec.iv = iv;
            rec.key = key;
            // Server time at registration is the base for isKeyExpired and getKeyTimeLeft.
            rec.expires = getServerTime();
            rec.enabled = true;

            if (!KeyStorage.saveKeys(rec)) {
                DiagLog.log("key", "could not be stored on the phone");
                // Keep it in memory at least, so requests can still go out.
            }
            // Success clears lastAttempt and failures, so no retry delay is left over.
            cachedKey = rec;
            keyLoaded = true;
            state = READY;
            failures = 0;
            lastAttempt = 0;
            DiagLog.log("key", "registered");
            return rec;
        }

        state = PROXY_REFUSED;
        lastAttempt = System.currentTimeMillis();
        return null;
    }

    private void handleRegisterError(ProxyException e) {
        // This is the only place failures grows; lastAttempt starts the 5-second gate checked in
        // ensureRegistered.
        lastAttempt = System.currentTimeMillis();
        ++failures;
        if (e.kind == 3
                && e.httpStatus == 404) {
            // Proxy without device keys.
            state = DEVICE_REJECTED;
        } else if (e.kind == 3) {
            state = PROXY_REFUSED;
        } else {
            state = NO_CONNECTION;
        }
        DiagLog.log("key", "registration failed status=" + state
                + (e.httpStatus > 0 ? " http=" + e.httpStatus : ""));
    }

    private static boolean verifyRegisterReply(byte[] reply, byte[] key,
            byte[] rand, byte[] iv) {
        // The reply must be at least 33 bytes, start with 0x82 and 1, and have a length field
        // equal to the rest. A 40-byte reply must declare 36.
        if (reply == null || reply.length < 33) return false;
        if ((reply[0] & 0xFF) != 0x82 || reply[1] != 1) {
            return false;
        }
        int len = ((reply[2] & 0xFF) << 8) | (reply[3] & 0xFF);
        if (len != reply.length - 4) return false;
        byte[] sealed = CryptoBox.copy(reply, 4, len);
        // The sealed reply must echo the nonce.
        byte[] echoed = CryptoBox.copy(sealed, 1, 12);
        if (!CryptoBox.constantTimeEquals(echoed, 0, rand, 0, 12)) {
            return false;
        }
        try {
            byte[] opened = CryptoBox.open(key, rand, sealed, true);
            if (opened.length != 9 || opened[0] != 0) return false;
            return CryptoBox.constantTimeEquals(opened, 1, iv, 0, 8);
        } catch (CryptoException e) {
            return false;
        }
    }

    /**
     * Status for the info screen.
     */
    public synchronized String getStatusText() {
        if (!isConfigured()) return "ключ устройства не нужен в этой сборке";
        // Any unexpected state value shows the same text as UNKNOWN.
        switch (state) {
            case READY: return "сохранён на сервере";
            case DEVICE_REJECTED: return "прокси без ключей устройства";
            case NO_CONNECTION: return "нет связи";
            case PROXY_REFUSED: return "прокси не принимает ключ";
            case UNKNOWN:
            default: return "не подтверждён";
        }
    }
}
