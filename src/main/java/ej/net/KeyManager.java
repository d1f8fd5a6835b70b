package ej.net;

import ej.crypto.CryptoBox;
import ej.crypto.CryptoException;
import ej.crypto.Entropy;
import ej.crypto.Oaep;
import ej.diag.PhoneLog;
import ej.store.DeviceKeys;
import ej.store.Settings;
import ej.util.Base64Url;

/**
 * Makes sure this phone holds a device key the proxy also holds.
 */
public final class KeyManager {

    /** Least time between a failed registration and the next attempt. */
    private static final long RETRY_GAP_MS = 5000L;

    /** A key older than this, in seconds, is due for rotation. */
    public static final long ROTATE_SECONDS = 29L * 24 * 60 * 60;

    /**
     * Values of status; NEW also covers a state reset by resetStatus.
     */
    public static final int NEW = 0;           // nothing registered yet
    public static final int OK = 1;
    public static final int UNSUPPORTED = 2;   // proxy answered 404
    public static final int OFFLINE = 3;
    public static final int REFUSED = 4;

    private final Settings settings;
    private DeviceKeys.Record record;
    private boolean loaded;
    private int status = NEW;
    /**
     * Milliseconds of the last failed attempt; 0 means no gap to wait out.
     */
    private long failedAt;
    /**
     * Counted on transport or HTTP failures and cleared on success; a run of three taken ids does
     * not count.
     */
    private int failures;

    public KeyManager(Settings settings) {
        this.settings = settings;
    }

    /** Whether this build carries the proxy's public key. */
    public boolean enabled() {
        return settings.rsaN != null && settings.rsaN.length() > 0;
    }

    /**
     * Loads once per instance; a stored record not marked enrolled is treated as absent.
     */
    public synchronized DeviceKeys.Record current() {
        if (!loaded) {
            loaded = true;
            record = DeviceKeys.load();

            if (record != null && !record.enrolled) {
                record = null;
            }

            if (record == null) {
                PhoneLog.note("key", "missing or broken");
            } else {
                // A stored key was enrolled earlier; whether the proxy still
                // recognises it is not something that can be known here.
                status = OK;
            }
        }

        return record;
    }

    /**
     * Forgets what was learnt from a past failure, so it does not block the next
     * registration; a working key stays OK.
     */
    public synchronized void resetStatus() {
        // UNSUPPORTED sticks until this is called, since ensure and ensureNow refuse while it
        // holds.
        if (status != OK) {
            status = NEW;
        }

        failedAt = 0L;
    }

    public synchronized int status() {
        return status;
    }

    public synchronized boolean unsupported() {
        return status == UNSUPPORTED;
    }

    /** Whether the stored key is older than the rotation interval. Changes nothing. */
    public synchronized boolean needsRotation(long now) {
        DeviceKeys.Record record = current();
        // Example: created at 1000, now at 2,506,601 is one second past due.
        return record != null && now - record.created > ROTATE_SECONDS;
    }

    /** Seconds left until rotation is due; negative once it is overdue. */
    public synchronized long secondsToRotation(long now) {
        DeviceKeys.Record record = current();
        // No key gives 0, the same as a key due right now.
        return record == null ? 0L : record.created + ROTATE_SECONDS - now;
    }

    /** This phone's clock corrected by the known offset to the server. */
    public long nowSeconds() {
        long phone = System.currentTimeMillis() / 1000L;
        // Not synchronized; reads settings.timeOffset as it stands.
        return phone + settings.timeOffset;
    }

    /**
     * Registers a key when there is none. After a failure, no new attempt is
     * made until RETRY_GAP_MS has passed. False means there is no key to use.
     */
    public synchronized boolean ensure(String url) {
        if (!enabled()) {
            return false;
        }

        if (current() != null) {
            return true;
        }

        if (status == UNSUPPORTED) {
            return false;
        }

        if (failedAt != 0L && System.currentTimeMillis() - failedAt < RETRY_GAP_MS) {
            return false;
        }

        return register(url) != null;
    }

    /** Like ensure, but does not wait out the gap after a failure. */
    public synchronized boolean ensureNow(String url) {
        if (!enabled()) {
            return false;
        }

        if (current() != null) {
            return true;
        }

        if (status == UNSUPPORTED) {
            return false;
        }

        return register(url) != null;
    }

    /**
     * Registers a new key, its reply checked exactly as a first registration's.
     * The old record is only replaced once that check passes, so a refusal or a
     * reply naming some other key leaves the key still in force untouched.
     */
    public synchronized boolean replace(String url) {
        if (!enabled()) {
            return false;
        }

        // Clears the gap so a replacement is attempted even right after a failure.
        failedAt = 0L;
        return register(url) != null;
    }

    /**
     * The proxy does not know the device the request was sent as: registers
     * again, unless the stored key has changed since that request went out.
     */
    public synchronized boolean reenrollAfterRefusal(byte[] sentId, String url) {
        DeviceKeys.Record record = current();

        // A null sentId never matches, so a stored key is kept and true returned.
        if (record != null && !sameId(record.id, sentId)) {
            // Not the key the request was sent with; the stored one is left alone.
            return true;
        }

        PhoneLog.note("key", "proxy does not know this device, registering again");
        // Without this, ensure would see the old record and skip registering.
        this.record = null;  // this is the one case where the old key must go first
        failedAt = 0L;
        return register(url) != null;
    }

    private static boolean sameId(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }

        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends a fresh device id, key and nonce, RSA-OAEP encrypted under the
     * build's public key, and keeps them once the proxy's reply proves it
     * decrypted them. Up to three ids are tried when the proxy reports one taken.
     */
    private DeviceKeys.Record register(String url) {
        long exponent;
        byte[] modulus;

        try {
            // Decode failures and the bad key check below both land in the catch.
            modulus = Base64Url.decode(settings.rsaN);
            byte[] exponentBytes = Base64Url.decode(settings.rsaE);
            exponent = 0;

            // Big-endian: bytes 01 00 01 give 65537.
            for (int i = 0; i < exponentBytes.length; i++) {
                exponent = (exponent << 8) | (exponentBytes[i] & 0xFF);
            }

            // At least 128 bytes of modulus, 1024 bits, and an exponent of 3 or more.
            if (modulus.length < 128 || exponent < 3) {
                throw new IllegalArgumentException("bad key");
            }
        } catch (RuntimeException problem) {
            status = REFUSED;
            PhoneLog.note("key", "the public key of the build is not usable");

            return null;
        }

        String endpoint;

        try {
            endpoint = ProxyConfig.endpointFor(url);
        } catch (IllegalArgumentException problem) {
            status = REFUSED;
            return null;
        }

        Entropy.collect(300);

        for (int attempt = 0; attempt < 3; attempt++) {
            // All four values are drawn fresh on each attempt, so a retry after 409 reuses
            // nothing.
            byte[] deviceId = Entropy.bytes("device-id", 8);
            byte[] deviceKey = Entropy.bytes("device-key", 16);
            byte[] enrollNonce = Entropy.bytes("enroll-nonce", CryptoBox.NONCE_LEN);
            byte[] seed = Entropy.bytes("oaep-seed", 20);

            // Version byte 1, id at 1 to 8, key at 9 to 24, nonce at 25 to 36: 37 bytes.
            byte[] message = new byte[1 + 8 + 16 + 12];
            message[0] = 1;
            System.arraycopy(deviceId, 0, message, 1, 8);
            System.arraycopy(deviceKey, 0, message, 9, 16);
            System.arraycopy(enrollNonce, 0, message, 25, CryptoBox.NONCE_LEN);

            byte[] wrapped = Oaep.encrypt(message, seed, modulus, exponent);

            // Marker 0x82, version 1, big-endian length, then the RSA block.
            byte[] body = new byte[4 + wrapped.length];
            body[0] = (byte) 0x82;
            body[1] = 1;
            // Two length bytes: a 256 byte block gives 0x01 0x00.
            body[2] = (byte) (wrapped.length >>> 8);
            body[3] = (byte) wrapped.length;
            System.arraycopy(wrapped, 0, body, 4, wrapped.length);

            byte[] reply;

            try {
                reply = Transport.post(endpoint, body, 20000);
            } catch (ProxyException problem) {
                if (problem.kind == ProxyException.KIND_HTTP && problem.httpStatus == 409) {
                    // The id is taken; retry with another random one.
                    PhoneLog.note("key", "device id taken, trying another");
                    continue;
                }

                // Any error other than 409 ends registration at once; later attempts are not
                // tried.
                fail(problem);

                return null;
            }

            if (!replyIsOurs(reply, deviceKey, enrollNonce, deviceId)) {
                status = REFUSED;
                failedAt = System.currentTimeMillis();
                PhoneLog.note("key", "the proxy's reply did not match");

                return null;
            }

            DeviceKeys.Record record = new DeviceKeys.Record();
            record.id = deviceId;
            record.key = deviceKey;
            record.created = nowSeconds();
            record.enrolled = true;

            // A failed save still keeps the key in memory for this run.
            if (!DeviceKeys.save(record)) {
                PhoneLog.note("key", "could not be stored on the phone");
            }

            // Only here is the record replaced, after the reply was checked.
            this.record = record;
            loaded = true;
            status = OK;
            failures = 0;
            failedAt = 0L;

            PhoneLog.note("key", "registered");

            return record;
        }

        // Reached only when all three ids were reported taken.
        status = REFUSED;
        failedAt = System.currentTimeMillis();

        return null;
    }

    private void fail(ProxyException problem) {
        failedAt = System.currentTimeMillis();
        failures++;

        // 404 means the proxy has no device keys; ensure stops trying until resetStatus.
        if (problem.kind == ProxyException.KIND_HTTP && problem.httpStatus == 404) {
            status = UNSUPPORTED;
        } else if (problem.kind == ProxyException.KIND_HTTP) {
            status = REFUSED;
        } else {
            status = OFFLINE;
        }

        PhoneLog.note("key", "registration failed status=" + status
                + (problem.httpStatus > 0 ? " http=" + problem.httpStatus : ""));
    }

    /**
     * The reply must carry the nonce that was sent and decrypt, under the key
     * that was sent, to a zero byte followed by the device id that was sent.
     */
    private static boolean replyIsOurs(byte[] reply, byte[] deviceKey, byte[] nonce, byte[] deviceId) {
        // 33 bytes at least: a four byte header and 29 for the envelope.
        if (reply == null || reply.length < 33
                || (reply[0] & 0xFF) != 0x82 || reply[1] != 1) {
            return false;
        }

        int length = ((reply[2] & 0xFF) << 8) | (reply[3] & 0xFF);

        // The stated length must cover exactly the rest of the reply.
        if (length != reply.length - 4) {
            return false;
        }

        byte[] envelope = CryptoBox.copy(reply, 4, length);

        // Envelope bytes 1 to 12 must be the nonce sent; byte 0 is not checked here.
        if (!CryptoBox.constantTimeEquals(CryptoBox.copy(envelope, 1, CryptoBox.NONCE_LEN), 0, nonce, 0, CryptoBox.NONCE_LEN)) {
            return false;
        }

        try {
            byte[] plaintext = CryptoBox.open(deviceKey, nonce, envelope, true);

            // Exactly nine bytes: a zero, then the eight byte id.
            if (plaintext.length != 1 + 8 || plaintext[0] != 0) {
                return false;
            }

            return CryptoBox.constantTimeEquals(plaintext, 1, deviceId, 0, 8);
        } catch (CryptoException problem) {
            return false;
        }
    }

    public synchronized String statusText() {
        if (!enabled()) {
            return "ключ устройства не нужен в этой сборке";
        }

        // Any status outside the four named ones, NEW included, falls to the default.
        switch (status) {
            case OK:
                return "сохранён на сервере";
            case UNSUPPORTED:
                return "прокси без ключей устройства";
            case OFFLINE:
                return "нет связи";
            case REFUSED:
                return "прокси не принимает ключ";
            default:
                return "не подтверждён";
        }
    }

}
