/*
 * Sends sealed requests to one of two configured proxies and turns their replies into model
 * objects. Each simple operation builds a body with RequestBuilder and hands it to request, which
 * tries the last good proxy first and then the other. callWithTime and callOnce seal the body with
 * a fresh nonce, post it, check that the reply echoes that nonce, open it, and split it into
 * status, cookies, error and payload, which PayloadParser then reads. Thread and catalog streaming
 * go through streamCall and readFrames, fall back to the plain path when streaming is unavailable,
 * and resume after breaks. Per-proxy feature masks, refusal flags, lastUsed and the in-flight
 * counter are instance state shared by all these paths. settings.lastGood, timeOffset and pairedUA
 * are written back through Prefs.
 */
package ej.net;

import ej.crypto.CryptoBox;
import ej.crypto.CryptoException;
import ej.diag.PhoneLog;
import ej.model.Captcha;
import ej.model.CatalogPage;
import ej.model.ImageChunk;
import ej.model.MediaTicket;
import ej.model.PairResult;
import ej.model.PassResult;
import ej.model.PingInfo;
import ej.model.Post;
import ej.model.PostResult;
import ej.model.StreamHead;
import ej.model.ThreadCard;
import ej.model.ThreadPage;
import ej.model.UploadResult;
import ej.protocol.PairingBlob;
import ej.protocol.PayloadParser;
import ej.protocol.ProtoReader;
import ej.protocol.Protocol;
import ej.protocol.RequestBuilder;
import ej.store.CookieJar;
import ej.store.DeviceKeys.Record;
import ej.store.NonceStore;
import ej.store.Prefs;
import ej.store.Settings;
import ej.util.Base64Url;
import ej.util.Progress;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.Vector;

public final class ProxyClient {

    /**
     * Default budget passed to Transport.post for ordinary calls. After a transport failure,
     * request retries once on the same proxy with a literal 40000 ms, twice this value.
     */
    public static final int TIMEOUT_MS = 20000;

    /**
     * Idle limit handed to StreamCall.open for streamed replies. It is separate from the timeout
     * of one-shot calls.
     */
    public static final int STREAM_IDLE_MS = 12000;

    /**
     * Sleep before a stream resume, chosen by how many attempts in a row delivered nothing. With
     * idle 0 or 1 the wait is 1000 ms, with idle 2 it is 2000 ms and with idle 3 it is 5000 ms.
     * With idle 4, pauseBeforeResume gives up.
     */
    private static final int[] RESUME_PAUSES = new int[]{1000, 2000, 5000};

    /**
     * Upper bound on resume attempts for one stream call, counted whether or not those attempts
     * made progress.
     */
    private static final int RESUME_MAX = 8;

    /**
     * Shorter budget used only by warm for its single ping.
     */
    private static final int WARM_TIMEOUT_MS = 8000;

    /**
     * Bytes asked for in each imageChunk request that fetchImage sends.
     */
    public static final int IMAGE_CHUNK = 32768;

    /**
     * Largest total fetchImage will allocate: 512 * 1024 = 524288 bytes.
     */
    public static final int MAX_IMAGE = 512 * 1024;

    /**
     * User-Agent sent with every request while no paired agent is stored; see userAgent.
     */
    public static final String DEFAULT_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
        + "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";

    /**
     * Shared mutable settings. This class writes lastGood, timeOffset and pairedUA into it and
     * persists them through saveSettings.
     */
    private final Settings settings;
    private final CookieJar cookies;
    /**
     * Source of request nonces. Each call asks for a fresh one with the current
     * settings.timeOffset and later requires the reply to echo it byte for byte.
     */
    private final NonceStore nonces;
    private final Prefs prefs;

    /**
     * Device-key manager for proxy index 0, built over the same Settings instance so both see the
     * same URLs and keys.
     */
    private final KeyManager keys;

    /**
     * Feature bitmask last reported by ping, one entry for proxy index 0 and one for index 1. The
     * value -1 means not known yet; checks then fall back to the refusal flags or to optimistic
     * defaults.
     */
    private final int[] features = new int[]{-1, -1};

    /**
     * Set when a proxy answered ST_NOT_IMPLEMENTED to an image request. request then skips that
     * proxy for image calls until resetFeatures.
     */
    private final boolean[] noImages = new boolean[]{false, false};

    /**
     * Same refusal flag as noImages, but for OP_PAIR_GET requests.
     */
    private final boolean[] noPairing = new boolean[]{false, false};

    /**
     * Set when a proxy answered a stream call with ST_NOT_IMPLEMENTED. streamPossible reads it
     * only while that proxy's feature mask is unknown.
     */
    private final boolean[] noStream = new boolean[]{false, false};

    /**
     * Index of the proxy that last answered, or -1 before any success. Unlike settings.lastGood it
     * is not persisted, and resetFeatures clears it.
     */
    private int lastUsed = -1;

    /**
     * 0 until thumbsFailed records a refusal, then -1. It matters only while the feature mask is
     * unknown.
     */
    private int thumbsSupport;

    /**
     * Guards inFlight, the number of calls currently between netBegin and netEnd, including
     * streams.
     */
    private final Object netLock = new Object();
    private int inFlight;

    /**
     * Time of the last network start, end or received stream frame. It is volatile because it is
     * written outside netLock.
     */
    private volatile long lastNetMs = System.currentTimeMillis();

    /**
     * Creates the KeyManager itself, so the device-key logic works on the same settings this
     * client updates.
     */
    public ProxyClient(Settings settings, CookieJar cookies, NonceStore nonces, Prefs prefs) {
        this.settings = settings;
        this.cookies = cookies;
        this.nonces = nonces;
        this.prefs = prefs;
        this.keys = new KeyManager(settings);
    }

    public KeyManager keys() {
        return keys;
    }

    /**
     * Returns 0 while any call is in flight. Otherwise it returns milliseconds since the last
     * network activity; for example, nothing in flight and last activity 3000 ms ago gives 3000.
     */
    public long quietMs() {
        synchronized (netLock) {
            if (inFlight > 0) return 0;
        }
        return System.currentTimeMillis() - lastNetMs;
    }

    /**
     * Every netBegin is paired with a netEnd in a finally block in callOnce and streamCall, so the
     * counter returns to zero after each call.
     */
    private void netBegin() {
        synchronized (netLock) { inFlight++; }
        lastNetMs = System.currentTimeMillis();
    }

    private void netEnd() {
        // The counter is clamped at zero, so an extra netEnd cannot make it negative.
        synchronized (netLock) { if (inFlight > 0) inFlight--; }
        lastNetMs = System.currentTimeMillis();
    }

    /**
     * Sends one ping to the last good proxy only, with the 8000 ms budget and without creating a
     * device key (useDevice false). It reports whether the proxy answered. It bypasses the
     * time-resync and re-enrollment retries, and any exception or missing config yields false.
     */
    public boolean warm() {
        int start = settings.lastGood;
        // A stored value other than 0 or 1 falls back to proxy index 0; the same rule appears in
        // every place that reads lastGood.
        if (start != 0 && start != 1) start = 0;

        try {
            ProxyConfig config = config(start, false);
            if (config == null) return false;
            
            byte[] body = RequestBuilder.ping(userAgent(), cookies.getHeader());
            ProxyResponse r = callOnce(config, start, body, WARM_TIMEOUT_MS);

            // A clock complaint still proves the proxy is reachable.
            return r.status == Protocol.ST_OK || r.status == Protocol.ST_TIME;
        } catch (Throwable t) {
            return false;
        }
    }
    public Settings settings() {
        return settings;
    }

    /**
     * Forgets everything learned about proxy capabilities, including the key manager's status, so
     * later calls probe again and skipped proxies are tried.
     */
    public void resetFeatures() {
        keys.resetStatus();
        features[0] = -1;
        features[1] = -1;
        noImages[0] = false;
        noImages[1] = false;
        noPairing[0] = false;
        noPairing[1] = false;
        noStream[0] = false;
        noStream[1] = false;
        lastUsed = -1;
        thumbsSupport = 0;
    }

    public int features(int proxy) {
        // Indexes outside 0..1 report -1, the same as an unknown mask.
        return proxy < 0 || proxy > 1 ? -1 : features[proxy];
    }

    public int lastUsedProxy() {
        return lastUsed;
    }

    /**
     * Tests a bit against the mask of the last used proxy, or proxy index 0 before any success. An
     * unknown mask counts as unsupported here.
     */
    public boolean supports(int feature) {
        int proxy = lastUsedProxy();
        if (proxy < 0) proxy = 0;
        int f = features(proxy);
        return f >= 0 && (f & feature) != 0;
    }

    /**
     * Unlike supports, an unknown mask counts as possible unless thumbsFailed has recorded a
     * refusal.
     */
    public boolean thumbsPossible() {
        int proxy = lastUsedProxy();
        if (proxy < 0) proxy = 0;
        int f = features(proxy);
        if (f >= 0) return (f & Protocol.F_THUMBS) != 0;
        return thumbsSupport >= 0;
    }

    /**
     * Only ST_NOT_IMPLEMENTED or ST_BAD_REQUEST mark thumbnails as unsupported. Other failures,
     * such as timeouts, leave thumbsPossible unchanged.
     */
    public void thumbsFailed(ProxyException e) {
        if (e != null && (e.isProtocolStatus(Protocol.ST_NOT_IMPLEMENTED)
            || e.isProtocolStatus(Protocol.ST_BAD_REQUEST))) {
            thumbsSupport = -1;
        }
    }

    /**
     * With a known mask, only the F_STREAM bit decides. With an unknown mask, streaming is assumed
     * until that proxy has answered a stream call with ST_NOT_IMPLEMENTED.
     */
    public boolean streamPossible() {
        int proxy = lastUsedProxy();
        if (proxy < 0) proxy = 0;
        int f = features(proxy);
        if (f >= 0) return (f & Protocol.F_STREAM) != 0;
        return !noStream[proxy];
    }

    public boolean hasAnyProxy() {
        return settings.hasProxy(0) || settings.hasProxy(1);
    }

    /**
     * A null or empty pairedUA both fall back to DEFAULT_UA.
     */
    public String userAgent() {
        return (settings.pairedUA == null || settings.pairedUA.length() == 0)
                ? DEFAULT_UA : settings.pairedUA;
    }


    /**
     * Pings through the failover path and stores the reported feature mask under r.index, the
     * proxy that actually answered.
     */
    public PingInfo ping() throws ProxyException {
        byte[] body = RequestBuilder.ping(userAgent(), cookies.getHeader());
        ProxyResponse r = request(Protocol.OP_PING, body, false);
        expectOk(r);
        PingInfo info = parsePing(r);
        features[r.index] = info.features;
        return info;
    }

    /**
     * Pings one given proxy with no failover. Unlike request, it does not update lastUsed or
     * lastGood, but it still resyncs time and re-enrolls on a device-key 404.
     */
    public PingInfo pingAt(int proxy) throws ProxyException {
        ProxyConfig config = config(proxy);
        if (config == null) throw new ProxyException("Прокси не настроен.",
            ProxyException.KIND_CONFIG, false);

        byte[] body = RequestBuilder.ping(userAgent(), cookies.getHeader());
        ProxyResponse r = callWithTime(config, proxy, body);
        expectOk(r);
        PingInfo info = parsePing(r);
        features[proxy] = info.features;
        return info;
    }

    /**
     * Telemetry may go only to proxy index 0, only when device keys are enabled and proxy1Url is
     * set, and only through a device-key config. It uses a 40000 ms budget.
     */
    public int[] sendTelemetry(String[] names, byte[][] blobs) throws ProxyException {
        if (!keys.enabled() || settings.proxy1Url == null || settings.proxy1Url.length() == 0) {
            throw new ProxyException("Журнал можно отправить только прокси с ключом устройства.",
                ProxyException.KIND_CONFIG, false);
        }
        ProxyConfig config = config(0);
        if (config == null || !config.isDevice()) {
            throw new ProxyException("Нет ключа устройства: " + keys.statusText() + ".",
                ProxyException.KIND_CONFIG, false);
        }
        ProxyResponse r = callWithTime(config, 0, RequestBuilder.telemetry(names, blobs), 40000);
        // ST_NOT_IMPLEMENTED gets its own config-kind message before expectOk turns other statuses
        // into protocol errors.
        if (r.status == Protocol.ST_NOT_IMPLEMENTED) {
            throw new ProxyException("Этот прокси не принимает журналы.",
                ProxyException.KIND_CONFIG, false);
        }
        expectOk(r);
        try {
            // The reply payload holds two bytes and a 16-bit value, returned in that order.
            ProtoReader reader = new ProtoReader(r.payload);
            return new int[]{reader.u8(), reader.u8(), reader.u16()};
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Pattern shared by the simple operations below: build the body, go through request with
     * failover, require ST_OK, and parse the payload. A payload that ends early or is malformed
     * becomes badPayload.
     */
    public Vector boards() throws ProxyException {
        byte[] body = RequestBuilder.boards(userAgent(), cookies.getHeader());
        ProxyResponse r = request(Protocol.OP_BOARDS, body, false);
        expectOk(r);
        try {
            return PayloadParser.boards(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * page is passed through to RequestBuilder; parsing is left to PayloadParser.catalog.
     */
    public CatalogPage catalog(String board, int page) throws ProxyException {
        byte[] body = RequestBuilder.catalog(userAgent(), cookies.getHeader(), board, page);
        ProxyResponse r = request(Protocol.OP_CATALOG, body, false);
        expectOk(r);
        try {
            return PayloadParser.catalog(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Plain, non-streamed thread fetch. streamThread also uses it as its fallback for the range
     * that is still missing.
     */
    public ThreadPage thread(String board, int thread, int from, int count) throws ProxyException {
        byte[] body = RequestBuilder.thread(userAgent(), cookies.getHeader(), board, thread, from, count);
        ProxyResponse r = request(Protocol.OP_THREAD, body, false);
        expectOk(r);
        try {
            return PayloadParser.thread(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * The image flag makes request skip any proxy whose mask lacks F_IMG or that refused images
     * before.
     */
    public ImageChunk imageChunk(String board, String tim, String ext, int mode, int fmt,
                                 int offset, int length) throws ProxyException {
        byte[] body = RequestBuilder.image(userAgent(), cookies.getHeader(), board, tim,
            ext, mode, fmt, offset, length);
        ProxyResponse r = request(Protocol.OP_IMG, body, true);
        expectOk(r);
        try {
            return PayloadParser.imageChunk(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Fetches a whole image in IMAGE_CHUNK pieces, and each piece must start exactly where the
     * previous one ended. For example, a total of 70000 with full replies gives requests at
     * offsets 0, 32768 and 65536, copying 32768, 32768 and 4464 bytes.
     */
    public byte[] fetchImage(String board, String tim, String ext, int mode, int fmt) throws ProxyException {
        ImageChunk chunk = imageChunk(board, tim, ext, mode, fmt, 0, IMAGE_CHUNK);
        // The first piece must start at offset 0, otherwise the total it reports cannot be trusted
        // for the copy positions.
        if (chunk.offset != 0) {
            throw new ProxyException("Прокси вернул неверный фрагмент картинки.",
                ProxyException.KIND_PROTOCOL, 4);
        }
        // A zero or negative total, or one above MAX_IMAGE, is rejected before the buffer is
        // allocated.
        if (chunk.total <= 0 || chunk.total > MAX_IMAGE) {
            throw new ProxyException("Картинка слишком большая для телефона.",
                ProxyException.KIND_PROTOCOL, 5);
        }
        byte[] image = new byte[chunk.total];
        int filled = 0;
        while (filled < image.length) {
            try {
                // Progress.check throwing means the load was cancelled; this is checked before
                // each piece is copied.
                Progress.check();
            } catch (Exception cancelled) {
                throw new ProxyException("Загрузка отменена.", ProxyException.KIND_PROTOCOL, 4);
            }
            // An empty piece ends the loop early, and the length check after the loop then reports
            // the image as incomplete.
            if (chunk.data == null || chunk.data.length == 0) break;
            int length = chunk.data.length;
            // Bytes beyond the announced total are trimmed so the copy stays inside the buffer.
            if (filled + length > image.length) length = image.length - filled;
            System.arraycopy(chunk.data, 0, image, filled, length);
            filled += length;
            if (filled < image.length) {
                chunk = imageChunk(board, tim, ext, mode, fmt, filled, IMAGE_CHUNK);
                // Each later piece must report the offset that was asked for; a mismatch aborts
                // rather than leave a gap.
                if (chunk.offset != filled) {
                    throw new ProxyException("Прокси вернул неверный фрагмент картинки.",
                        ProxyException.KIND_PROTOCOL, 4);
                }
            }
        }
        if (filled != image.length) {
            throw new ProxyException("Картинка загрузилась не полностью.",
                ProxyException.KIND_PROTOCOL, 4);
        }
        return image;
    }

    /**
     * The reply is a count byte followed by that many blobs, kept in order. A malformed list gets
     * its own message instead of badPayload.
     */
    public byte[][] thumbs(String board, Vector images, int size) throws ProxyException {
        byte[] body = RequestBuilder.thumbs(userAgent(), cookies.getHeader(), board, size, images);
        ProxyResponse r = request(Protocol.OP_THUMBS, body, false);
        expectOk(r);
        ProtoReader reader = new ProtoReader(r.payload);
        try {
            int n = reader.u8();
            byte[][] result = new byte[n][];
            for (int i = 0; i < n; i++) {
                result[i] = reader.blob();
            }
            return result;
        } catch (IOException broken) {
            throw new ProxyException("Прокси вернул битый список превью.",
                ProxyException.KIND_PROTOCOL, 5);
        }
    }

    /**
     * Streams thread posts to the listener and resumes from where delivery stopped. Each attempt
     * asks for count minus the posts already delivered, at least 1, starting at from + delivered.
     * When streamCall returns false, the same range is fetched with thread() and replayed.
     * Example: count 50 with a break after 20 posts makes the next attempt request 30 posts
     * starting at from + 20.
     */
    public void streamThread(String board, int thread, int from, int count, int thumbLimit, boolean append,
                             StreamListener listener) throws ProxyException {
        ResumeListener resumable = new ResumeListener(listener, false, 0);
        int attempts = 0;
        int idle = 0;
        while (true) {
            int delivered = resumable.delivered();
            int left = count - delivered;
            // Never requests fewer than one post, even when the delivered count has reached count.
            if (left < 1) left = 1;
            // Thumbnails are requested only until the first batch has arrived.
            int thumbs = resumable.thumbsSeen() ? 0 : thumbLimit;
            // STREAM_RESUME is set when appending or once any post has been delivered. Inline
            // thumbnails are requested only while thumbs is positive.
            int flags = (thumbs > 0 ? Protocol.STREAM_INLINE_THUMBS : 0) | (!append && delivered <= 0 ? 0 : Protocol.STREAM_RESUME);
            byte[] body = RequestBuilder.threadStream(userAgent(), cookies.getHeader(), board, thread,
                from + delivered, left, flags, thumbs);
            // Marks the start of an attempt on the wrapper before the call, so its delivered and
            // head state refer to this attempt.
            resumable.beginAttempt();
            try {
                if (!streamCall(body, Protocol.OP_THREAD_STREAM, resumable)) {
                    deliverThread(thread(board, thread, from + delivered, left), resumable);
                }
                return;
            } catch (ProxyException e) {
                // Errors that may not be resumed propagate unchanged, including those from the
                // thread() fallback.
                if (!mayResume(e, resumable)) throw e;
                // A break after the listener already received everything counts as success and is
                // finished quietly.
                if (resumable.complete()) {
                    resumable.finishQuietly();
                    return;
                }
                // idle counts attempts in a row that delivered nothing new. Any progress resets it
                // to 0, which also resets the pause to its shortest value.
                idle = resumable.delivered() > delivered ? 0 : idle + 1;
                if (!pauseBeforeResume(resumable, idle, ++attempts, "THREAD")) throw e;
            }
        }
    }

    /**
     * Same as the full form with skip 0.
     */
    public void streamCatalog(String board, int page, int thumbLimit, StreamListener listener) throws ProxyException {
        streamCatalog(board, page, thumbLimit, 0, listener);
    }

    /**
     * Unlike threads, the resume position comes from beginAttempt and is sent inside the request
     * body, so it is computed before the body is built. The fallback refetches the whole page with
     * catalog(), and the skip given to ResumeListener applies to what is delivered.
     */
    public void streamCatalog(String board, int page, int thumbLimit, int skip, StreamListener listener)
        throws ProxyException {
        ResumeListener resumable = new ResumeListener(listener, true, skip);
        int attempts = 0;
        int idle = 0;
        while (true) {
            int delivered = resumable.delivered();
            int thumbs = resumable.thumbsSeen() ? 0 : thumbLimit;
            int flags = thumbs > 0 ? Protocol.STREAM_INLINE_THUMBS : 0;
            int resumeFrom = resumable.beginAttempt();
            byte[] body = RequestBuilder.catalogStream(userAgent(), cookies.getHeader(), board, page,
                flags, thumbs, resumeFrom);
            try {
                if (!streamCall(body, Protocol.OP_CATALOG_STREAM, resumable)) {
                    deliverCatalog(catalog(board, page), resumable);
                }
                return;
            } catch (ProxyException e) {
                if (!mayResume(e, resumable)) throw e;
                if (resumable.complete()) {
                    resumable.finishQuietly();
                    return;
                }
                idle = resumable.delivered() > delivered ? 0 : idle + 1;
                if (!pauseBeforeResume(resumable, idle, ++attempts, "CATALOG")) throw e;
            }
        }
    }

    /**
     * Resumes only while the listener is still running, has not finished, and has already seen a
     * head. Transport failures then qualify, and protocol failures qualify only when retryable
     * with a negative status; a non-OK stream head carries an 8-bit status and so never qualifies.
     */
    private static boolean mayResume(ProxyException e, ResumeListener listener) {
        if (listener.stopped() || listener.finished() || !listener.headSeen()) return false;
        if (e.kind == ProxyException.KIND_TRANSPORT) return true;
        return e.kind == ProxyException.KIND_PROTOCOL && e.status < 0 && e.retryable;
    }

    /**
     * Gives up when idle is beyond the pause table, when attempt exceeds RESUME_MAX, or when the
     * listener's retry refuses. Otherwise it logs the attempt and sleeps, and an interrupt during
     * the sleep also ends resuming.
     */
    private static boolean pauseBeforeResume(ResumeListener listener, int idle, int attempt, String kind) {
        if (idle > RESUME_PAUSES.length
            || attempt > ProxyClient.RESUME_MAX) return false;
        if (!listener.retry(attempt)) return false;
        ej.diag.PhoneLog.note("stream", kind + " resume #" + attempt
            + " shown=" + listener.delivered());
        try {
            Thread.sleep(RESUME_PAUSES[Math.max(0, idle - 1)]);
            return true;
        } catch (InterruptedException ie) {
            return false;
        }
    }

    /**
     * Counts the stream as in flight for quietMs for its whole length, including all frame
     * reading.
     */
    private boolean streamCall(byte[] body, int op, StreamListener listener) throws ProxyException {
        netBegin();
        try {
            return streamCallInner(body, op, listener);
        } finally {
            netEnd();
        }
    }

    /**
     * Returns false whenever the caller should fall back to a plain request: streaming not
     * possible, bad or missing config, a transport failure while opening, no first bytes, or
     * ST_NOT_IMPLEMENTED. It uses only the last good proxy, with no failover, and returns true
     * once a reply or stream has been delivered.
     */
    private boolean streamCallInner(byte[] body, int op, StreamListener listener) throws ProxyException {
        if (!streamPossible()) {
            PhoneLog.note("stream", Protocol.opName(op) + " not advertised");
            return false;
        }
        int start = settings.lastGood;
        if (start != 0 && start != 1) start = 0;

        ProxyConfig config;
        try {
            config = config(start);
        } catch (ProxyException bad) {
            PhoneLog.note("stream", Protocol.opName(op) + " bad config");
            return false;
        }
        if (config == null) return false;

        boolean timeRetried = false;
        boolean keyRetried = false;
        while (true) {
            // A new nonce on every pass, because each retry seals the body again and the reply
            // must echo the nonce of that pass.
            byte[] sealNonce = nonces.next(settings.timeOffset);
            byte[] wire;
            try {
                wire = CryptoBox.seal(config.key, sealNonce, body, false);
            } catch (RuntimeException bad) {
                throw new ProxyException("Ошибка шифрования запроса.",
                    ProxyException.KIND_PROTOCOL, false);
            }

            StreamCall call;
            try {
                call = StreamCall.open(config.endpoint(), config.wrap(wire), STREAM_IDLE_MS);
            } catch (ProxyException rejected) {
                PhoneLog.note("stream", Protocol.opName(op) + " open: " + rejected.getMessage());
                // A 404 on the device-key config of proxy index 0 triggers at most one
                // re-enrollment. If that succeeds, or the device scheme is now unsupported, the
                // config is rebuilt without creating a key and the open is tried again.
                if (start == 0 && config.isDevice() && !keyRetried && rejected.kind == ProxyException.KIND_HTTP
                    && rejected.httpStatus == 404) {
                    keyRetried = true;
                    if (keys.reenrollAfterRefusal(config.deviceId(), settings.proxy1Url)
                        || keys.unsupported()) {
                        try {
                            config = config(start, false);
                        } catch (ProxyException ignored) {
                            throw rejected;
                        }
                        if (config == null) throw rejected;
                        continue;
                    }
                }
                // Transport failures while opening fall back to the plain path; HTTP and other
                // failures propagate.
                if (rejected.kind == ProxyException.KIND_TRANSPORT) return false;
                throw rejected;
            }
            try {
                FrameReader frames = new FrameReader(call, config.key, sealNonce);

                int first;
                try {
                    // An IOException before any bytes arrive is treated as no streaming, not as an
                    // error.
                    first = frames.start();
                } catch (IOException e) {
                    PhoneLog.note("stream", Protocol.opName(op) + " no first bytes");
                    return false;
                }

                // Without the framed-stream magic the proxy answered with a single sealed reply.
                if (first != Protocol.FRAME_MAGIC) {
                    ProxyResponse r = decodeV1(frames, config, start, sealNonce);
                    // On ST_TIME the server time is adopted once and the loop seals again with a
                    // new nonce; a second ST_TIME fails with that status.
                    if (r.status == Protocol.ST_TIME) {
                        if (timeRetried) {
                            throw new ProxyException("Прокси не принимает время телефона.",
                                ProxyException.KIND_PROTOCOL, Protocol.ST_TIME);
                        }
                        timeRetried = true;
                        applyServerTime(r);
                        continue;
                    }
                    if (r.status == Protocol.ST_NOT_IMPLEMENTED) {
                        // Remembers the refusal, so streamPossible returns false for this proxy
                        // until resetFeatures, as long as its mask is unknown.
                        noStream[start] = true;
                        PhoneLog.note("stream", Protocol.opName(op) + " not-implemented");
                        return false;
                    }
                    // A one-shot reply with ST_OK is parsed and replayed through the listener in
                    // the same way as a fallback fetch.
                    expectOk(r);
                    markGood(start, op);
                    deliver(r, op, listener);
                    return true;
                }
                // The proxy is marked good before frames are read, so a break mid-stream still
                // leaves it as lastGood for the resume.
                markGood(start, op);
                readFrames(frames, op, listener);
                return true;
            } finally {
                // The call is closed on every exit from the attempt, including continue, return
                // and exceptions.
                call.close();
            }
        }
    }
    /**
     * Reads frames until DONE or until a listener callback returns false. items counts posts or
     * cards across all frames and is passed to the listener as a running index.
     */
    private void readFrames(FrameReader frames, int op, StreamListener listener) throws ProxyException {
        long began = System.currentTimeMillis();
        int items = 0;
        try {
            while (true) {
                FrameReader.Frame f = frames.next();
                // Every frame, PING included, refreshes the last-activity time.
                lastNetMs = System.currentTimeMillis();
                if (f.type == Protocol.FRAME_PING) continue;

                if (f.type == Protocol.FRAME_DONE) {
                    // An empty DONE payload means DONE_COMPLETE; otherwise its first byte is the
                    // done code.
                    listener.onDone(f.payload.length > 0 ? (f.payload[0] & 0xFF) : Protocol.DONE_COMPLETE);
                    PhoneLog.note("stream", Protocol.opName(op) + " done items="
                        + items + " frames=" + frames.seq()
                        + " ms=" + (System.currentTimeMillis() - began));
                    return;
                } else if (f.type == Protocol.FRAME_HEAD) {
                    // A HEAD holds the status, the Set-Cookie text and the error text, in that
                    // order. Cookies are applied before the status check.
                    ProtoReader r = new ProtoReader(f.payload);
                    StreamHead head = new StreamHead();
                    head.status = r.u8();
                    String setCookies = r.utf();
                    head.error = r.utf();
                    cookies.applySetCookies(setCookies);
                    // A non-OK head becomes a protocol exception with that status, using the
                    // proxy's text or a status-name message.
                    if (head.status != Protocol.ST_OK) {
                        String msg = head.error;
                        if (msg == null || msg.length() == 0) {
                            msg = "Прокси: " + Protocol.statusName(head.status) + ".";
                        }
                        throw new ProxyException(msg, ProxyException.KIND_PROTOCOL, head.status);
                    }

                    // Thread heads carry the thread, total, from, count and more fields, in this
                    // order.
                    if (op == Protocol.OP_THREAD_STREAM) {
                        head.thread = r.i32();
                        head.total = r.i32();
                        head.from = r.i32();
                        head.count = r.u16();
                        head.more = r.u8() != 0;
                    } else {

                        head.page = r.i32();
                        head.pages = r.i32();
                        head.count = r.u16();
                        // Catalog heads may omit the trailing from; with fewer than 4 bytes left
                        // it is -1. more is derived from the page numbers: page 1 of 3 gives true,
                        // and page 2 of 3 gives false.
                        head.from = r.available() >= 4 ? r.i32() : -1;
                        head.more = head.page + 1 < head.pages;
                    }
                    if (!listener.onHead(head)) return;
                } else if (f.type == Protocol.FRAME_POST || f.type == Protocol.FRAME_CARD) {
                    ProtoReader r = new ProtoReader(f.payload);
                    int size = r.u8();
                    for (int i = 0; i < size; i++) {
                        if (f.type == Protocol.FRAME_POST) {
                            if (!listener.onPost(PayloadParser.post(r), items)) return;
                        } else {
                            if (!listener.onCard(PayloadParser.card(r), items)) return;
                        }
                        items++;
                    }
                } else if (f.type == Protocol.FRAME_THUMB) {
                    // A false return from the thumbnail callback stops the stream the same way.
                    if (!deliverThumbs(f.payload, listener)) return;
                }
            }
        } catch (CryptoException broken) {
            throw new ProxyException("Кадр потока не прошёл проверку подписи.",
                ProxyException.KIND_PROTOCOL, true);
        } catch (IOException broken) {
            throw new ProxyException("Поток прервался.", ProxyException.KIND_TRANSPORT, true);
        }
    }

    /**
     * A THUMB frame holds a count byte and then, for each thumbnail, id, extension, kind byte and
     * blob. These are collected into four parallel Vectors of equal length.
     */
    private boolean deliverThumbs(byte[] payload, StreamListener listener) throws IOException {
        ProtoReader r = new ProtoReader(payload);
        int n = r.u8();
        Vector ids = new Vector();
        Vector exts = new Vector();
        Vector kinds = new Vector();
        Vector data = new Vector();
        for (int i = 0; i < n; i++) {
            ids.addElement(r.utf());
            exts.addElement(r.utf());
            kinds.addElement(new Integer(r.u8()));
            data.addElement(r.blob());
        }

        return listener.onThumbs(ids, exts, kinds, data);
    }

    /**
     * Replays a one-shot stream reply through the listener, parsed as a thread page or a catalog
     * page depending on op.
     */
    private void deliver(ProxyResponse r, int op, StreamListener listener) throws ProxyException {
        try {
            ProtoReader reader = new ProtoReader(r.payload);
            if (op == Protocol.OP_THREAD_STREAM) {
                deliverThread(PayloadParser.thread(reader), listener);
            } else {
                deliverCatalog(PayloadParser.catalog(reader), listener);
            }
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Builds the head a stream would have sent, then passes each post with its index, then
     * DONE_MORE or DONE_COMPLETE. more is true while nextFrom is below total. A false callback
     * ends delivery silently, without onDone.
     */
    private void deliverThread(ThreadPage page, StreamListener listener) {
        StreamHead head = new StreamHead();
        head.thread = page.thread;
        head.total = page.total;
        head.from = page.from;
        head.count = page.posts.size();
        head.more = page.nextFrom() < page.total;
        if (!listener.onHead(head)) return;

        for (int i = 0; i < page.posts.size(); i++) {
            if (!listener.onPost((Post) page.posts.elementAt(i), i)) return;
        }
        listener.onDone(head.more ? Protocol.DONE_MORE : Protocol.DONE_COMPLETE);
    }

    /**
     * Same as deliverThread for catalog pages. from is -1 because a page has no item offset, and
     * more is true while page + 1 is below pages.
     */
    private void deliverCatalog(CatalogPage page, StreamListener listener) {
        StreamHead head = new StreamHead();
        head.page = page.page;
        head.pages = page.pages;
        head.from = -1;
        head.count = page.threads.size();
        head.more = page.page + 1 < page.pages;
        if (!listener.onHead(head)) return;

        for (int i = 0; i < page.threads.size(); i++) {
            if (!listener.onCard((ThreadCard) page.threads.elementAt(i), i)) return;
        }
        listener.onDone(head.more ? Protocol.DONE_MORE : Protocol.DONE_COMPLETE);
    }

    /**
     * Reads the rest of the stream as one sealed reply and applies the same checks as
     * callOnceInner. The reply must be at least 29 bytes with the version byte first, and the
     * nonce starting at index 1 must equal the one sent. It must then open with the key, after
     * which the status, cookies, error and payload are split out.
     */
    private ProxyResponse decodeV1(FrameReader frames, ProxyConfig config, int proxy, byte[] sealNonce)
        throws ProxyException {
        byte[] wire;
        try {
            wire = frames.readRest();
        } catch (IOException broken) {
            throw new ProxyException("Прокси оборвал ответ.", ProxyException.KIND_TRANSPORT, true);
        }

        if (wire.length < 29 || (wire[0] & 0xFF) != CryptoBox.VERSION) {
            throw new ProxyException("Прокси вернул повреждённый ответ.",
                ProxyException.KIND_PROTOCOL, false);
        }

        byte[] responseNonce = CryptoBox.copy(wire, 1, CryptoBox.NONCE_LEN);
        if (!CryptoBox.constantTimeEquals(responseNonce, 0, sealNonce, 0, CryptoBox.NONCE_LEN)) {
            throw new ProxyException("Прокси вернул чужой nonce.",
                ProxyException.KIND_PROTOCOL, false);
        }

        byte[] body;
        try {
            body = CryptoBox.open(config.key, responseNonce, wire, true);
        } catch (CryptoException broken) {
            throw new ProxyException("Прокси не прошёл проверку подписи. Проверь ключ.",
                ProxyException.KIND_PROTOCOL, false);
        }

        try {
            ProtoReader reader = new ProtoReader(body);
            ProxyResponse response = new ProxyResponse();
            response.index = proxy;
            response.config = config;
            response.status = reader.u8();
            response.setCookies = reader.utf();
            response.error = reader.utf();
            response.payload = reader.rest();
            cookies.applySetCookies(response.setCookies);
            return response;
        } catch (IOException broken) {
            throw badPayload();
        }
    }


    /**
     * Reads the ST_TIME payload as server seconds and stores the difference from the phone clock,
     * which later nonces are requested with. Example: server 1000 and local 940 give an offset of
     * 60.
     */
    private void applyServerTime(ProxyResponse r) throws ProxyException {
        long serverTime;
        try {
            serverTime = new ProtoReader(r.payload).i64();
        } catch (IOException broken) {
            throw badPayload();
        }
        long localNow = System.currentTimeMillis() / 1000L;
        settings.timeOffset = serverTime - localNow;
        saveSettings();
        PhoneLog.note("time", "offset=" + settings.timeOffset);
    }

    /**
     * Records a successful stream proxy in lastUsed, and writes prefs only when lastGood actually
     * changes.
     */
    private void markGood(int proxy, int op) {
        lastUsed = proxy;
        if (settings.lastGood != proxy) {
            settings.lastGood = proxy;
            saveSettings();
        }
        PhoneLog.note("stream", Protocol.opName(op) + " proxy=" + (proxy + 1));
    }

    public PostResult post(String board, int thread, String name, String subject, String comment,
                           String email, String website, String captchaId, String captchaSolution,
                           String captchaTicket) throws ProxyException {
        // Sends an empty attachment field.
        return post(board, thread, name, subject, comment, email, website, captchaId,
            captchaSolution, captchaTicket, "");
    }

    public PostResult post(String board, int thread, String name, String subject, String comment,
                           String email, String website, String captchaId, String captchaSolution,
                           String captchaTicket, String attachment) throws ProxyException {
        byte[] body = RequestBuilder.post(userAgent(), cookies.getHeader(), board, thread,
            name, subject, comment, email, website, captchaId, captchaSolution, captchaTicket, attachment);
        // Posting goes through the failover path, so a retryable failure on one proxy sends the
        // same body to the other.
        ProxyResponse r = request(Protocol.OP_POST, body, false);
        expectOk(r);
        try {
            return PayloadParser.postResult(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    @SneakyThrows
    public String uploadBegin(String board, int thread, int size, String ext) {
        byte[] body = RequestBuilder.uploadBegin(userAgent(), cookies.getHeader(), board,
            thread, size, ext);
        ProxyResponse r = request(Protocol.OP_UPLOAD_BEGIN, body, false);
        expectOk(r);
        try {
            return PayloadParser.uploadId(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Sends data at offset and returns the offset parsed from the reply.
     */
    @SneakyThrows
    public int uploadChunk(String uploadId, int offset, byte[] data) {
        byte[] body = RequestBuilder.uploadChunk(userAgent(), cookies.getHeader(), uploadId, offset, data);
        ProxyResponse r = request(Protocol.OP_UPLOAD_CHUNK, body, false);
        expectOk(r);
        try {
            return PayloadParser.uploadOffset(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Returns the UploadResult parsed from the final reply.
     */
    @SneakyThrows
    public UploadResult uploadEnd(String uploadId) {
        byte[] body = RequestBuilder.uploadEnd(userAgent(), cookies.getHeader(), uploadId);
        ProxyResponse r = request(Protocol.OP_UPLOAD_END, body, false);
        expectOk(r);
        try {
            return PayloadParser.uploadResult(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Returns the MediaTicket parsed from the reply; no chunk is fetched here.
     */
    public MediaTicket prepareMedia(String board, String tim, String ext, int kind,
                                    String preset) throws ProxyException {
        byte[] body = RequestBuilder.mediaPrepare(userAgent(), cookies.getHeader(), board, tim,
            ext, kind, preset);
        ProxyResponse r = request(Protocol.OP_MEDIA_PREPARE, body, false);
        expectOk(r);
        try {
            return PayloadParser.mediaTicket(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Uses the image path, so it too skips proxies without F_IMG or that refused images.
     */
    public ImageChunk mediaChunk(String board, String tim, String ext, int kind, String preset,
                                 int offset, int length) throws ProxyException {
        byte[] body = RequestBuilder.mediaGet(userAgent(), cookies.getHeader(), board, tim,
            ext, kind, preset, offset, length);
        ProxyResponse r = request(Protocol.OP_MEDIA_GET, body, true);
        expectOk(r);
        try {
            return PayloadParser.imageChunk(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }


    /**
     * The proxy's error text is copied into the result even when the status is ST_OK.
     */
    public PassResult passLogin(String password) throws ProxyException {
        byte[] body = RequestBuilder.passLogin(userAgent(), cookies.getHeader(), password);
        ProxyResponse r = request(Protocol.OP_PASS_LOGIN, body, false);
        expectOk(r);
        try {
            PassResult result = new PassResult();
            result.applied = PayloadParser.passApplied(new ProtoReader(r.payload));
            result.error = r.error;
            return result;
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    public Captcha captchaGet(String board, int thread) throws ProxyException {
        byte[] body = RequestBuilder.captchaGet(userAgent(), cookies.getHeader(), board, thread);
        ProxyResponse r = request(Protocol.OP_CAPTCHA_GET, body, false);
        expectOk(r);
        try {
            return PayloadParser.captcha(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    public String captchaSolve(String board, int thread, String challengeId, String answer) throws ProxyException {
        byte[] body = RequestBuilder.captchaSolve(userAgent(), cookies.getHeader(), board, thread,
            challengeId, answer);
        ProxyResponse r = request(Protocol.OP_CAPTCHA_SOLVE, body, false);
        expectOk(r);
        try {
            return PayloadParser.ticket(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * The pairing blob is decrypted with the key of whichever proxy answered (r.config.key).
     * Proxies lacking F_PAIR or that refused pairing are skipped by request.
     */
    public PairResult pairGet(String code) throws ProxyException {
        byte[] body = RequestBuilder.pairGet(userAgent(), cookies.getHeader(), code);
        ProxyResponse r = request(Protocol.OP_PAIR_GET, body, false);
        expectOk(r);
        try {
            byte[] blob = PayloadParser.pairBlob(new ProtoReader(r.payload));
            return PairingBlob.decode(r.config.key, blob);
        } catch (IOException broken) {
            throw badPayload();
        } catch (CryptoException bad) {
            throw new ProxyException("Не удалось расшифровать блоб спаривания.",
                ProxyException.KIND_PROTOCOL, 5);
        }
    }

    /**
     * Works locally without any network call. CryptoException from decodeAny gets the key message,
     * and any other runtime failure, including bad base64url text, gets the format message.
     */
    public PairResult pairManual(String blobText) throws ProxyException {
        try {
            byte[] raw = Base64Url.decode(blobText);
            return PairingBlob.decodeAny(settings, raw);
        } catch (CryptoException bad) {
            throw new ProxyException("Блоб не расшифровывается ни одним ключом.",
                ProxyException.KIND_PROTOCOL, 5);
        } catch (RuntimeException bad) {
            throw new ProxyException("Это не похоже на base64url-блоб.",
                ProxyException.KIND_PROTOCOL, 5);
        }
    }


    /**
     * Installs the paired cookies and agent and persists them. From then on userAgent returns this
     * agent unless it is empty.
     */
    public void applyPair(PairResult result) {
        cookies.setHeader(result.cookies);
        settings.pairedUA = result.userAgent;
        saveSettings();
    }

    /**
     * Picks the last used proxy, else lastGood, and falls back to proxy2Url or an empty string
     * when that URL is empty. It then strips trailing slashes and one trailing /r, so a base
     * ending in /r/ loses both.
     */
    public String streamBase() {
        int proxy = lastUsed >= 0 ? lastUsed : settings.lastGood;
        String base = proxy == 1 ? settings.proxy2Url : settings.proxy1Url;
        if (base == null || base.length() == 0) {
            base = settings.proxy2Url != null ? settings.proxy2Url : "";
        }
        while (base.length() > 1 && base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.endsWith("/r")) base = base.substring(0, base.length() - 2);
        return base;
    }

    private PingInfo parsePing(ProxyResponse r) throws ProxyException {
        try {
            return PayloadParser.ping(new ProtoReader(r.payload));
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Tries the last good proxy, then the other: with start 1, (start + n) & 1 gives 1 then 0. A
     * transport failure is retried once on the same proxy with 40000 ms. ST_NOT_IMPLEMENTED moves
     * on to the other proxy, and any other status, including errors, is returned for expectOk to
     * check. A non-retryable exception stops at once; retryable ones go on to the next proxy.
     */
    @SneakyThrows
    private ProxyResponse request(int op, byte[] body, boolean imageRequest) {
        int start = settings.lastGood;
        if (start != 0 && start != 1) start = 0;
        long began = System.currentTimeMillis();
        PhoneLog.note("req", Protocol.opName(op) + " start=" + (start + 1)
            + " bytes=" + body.length);
        ProxyException lastError = null;
        boolean triedProxy = false;

        // Try the last good proxy first, then the other one.
        for (int n = 0; n < 2; n++) {
            int proxy = (start + n) & 1;
            ProxyConfig config;
            try {
                config = config(proxy);
            } catch (ProxyException bad) {
                // Config errors are kept, so a skipped proxy can still explain the final failure.
                lastError = bad;
                PhoneLog.note("skip", Protocol.opName(op) + " proxy=" + (proxy + 1) + " config");
                continue;
            }

            // An unconfigured proxy is skipped silently.
            if (config == null) continue;

            // Skipped when the image refusal flag is set or a known mask lacks F_IMG.
            if (imageRequest && (noImages[proxy] || (features[proxy] >= 0 && (features[proxy] & Protocol.F_IMG) == 0))) {
                PhoneLog.note("skip", Protocol.opName(op) + " proxy=" + (proxy + 1) + " no-img");
                continue;
            }
            if (op == Protocol.OP_PAIR_GET
                && (noPairing[proxy] || (features[proxy] >= 0 && (features[proxy] & Protocol.F_PAIR) == 0))) {
                PhoneLog.note("skip", Protocol.opName(op) + " proxy=" + (proxy + 1) + " no-pair");
                continue;
            }
            triedProxy = true;
            try {
                ProxyResponse response;
                try {
                    response = callWithTime(config, proxy, body);
                } catch (ProxyException timeout) {
                    // Only transport failures get the longer second try; others go to the outer
                    // handler.
                    if (timeout.kind != ProxyException.KIND_TRANSPORT) throw timeout;
                    PhoneLog.note("retry", Protocol.opName(op) + " proxy=" + (proxy + 1)
                        + " timeout x2");
                    response = callWithTime(config, proxy, body, 40000);
                }

                if (response.status == Protocol.ST_NOT_IMPLEMENTED) {
                    if (imageRequest) noImages[proxy] = true;
                    else if (op == Protocol.OP_PAIR_GET) noPairing[proxy] = true;
                    lastError = protocolError(response);
                    PhoneLog.note("retry", Protocol.opName(op) + " proxy=" + (proxy + 1)
                        + " not-implemented");
                    continue;
                }
                // Success updates lastUsed and persists lastGood only when it changed.
                lastUsed = proxy;
                if (settings.lastGood != proxy) {
                    settings.lastGood = proxy;
                    saveSettings();
                }
                PhoneLog.note("ok", Protocol.opName(op) + " proxy=" + (proxy + 1)
                    + " st=" + Protocol.statusName(response.status)
                    + " ms=" + (System.currentTimeMillis() - began));
                return response;
            } catch (ProxyException bad) {
                lastError = bad;
                PhoneLog.note("fail", Protocol.opName(op) + " proxy=" + (proxy + 1)
                    + " kind=" + bad.kind
                    + (bad.httpStatus > 0 ? " http=" + bad.httpStatus : "")
                    + " " + bad.getMessage());
                if (!bad.retryable) throw bad;
            }
        }

        // No proxy was actually called, so the last config error is reported, or else the reason
        // every configured proxy was skipped.
        if (!triedProxy) {
            if (lastError != null) throw lastError;
            if (imageRequest) throw new ProxyException("Ни один прокси не умеет картинки.",
                ProxyException.KIND_CONFIG, false);
            if (op == Protocol.OP_PAIR_GET) throw new ProxyException("Ни один прокси не умеет спаривание.",
                ProxyException.KIND_CONFIG, false);
            throw new ProxyException("Прокси не настроен.", ProxyException.KIND_CONFIG, false);
        }
        if (lastError != null) throw lastError;
        throw new ProxyException("Прокси недоступен.", ProxyException.KIND_TRANSPORT, true);
    }

    private ProxyResponse callWithTime(ProxyConfig config, int proxy, byte[] body) throws ProxyException {
        return callWithTime(config, proxy, body, TIMEOUT_MS);
    }

    /**
     * On a 404 from proxy index 0 with a device key, it first tries re-enrollment and one more
     * call with the rebuilt config. Failing that, when the device scheme is now unsupported and
     * the rebuilt config uses the shared key, it calls with that instead; otherwise it rethrows. A
     * failure of the retried call propagates as is.
     */
    private ProxyResponse callWithTime(ProxyConfig config, int proxy, byte[] body, int timeoutMs) throws ProxyException {
        try {
            return callWithTimeOnce(config, proxy, body, timeoutMs);
        } catch (ProxyException rejected) {
            if (proxy == 0 && config.isDevice()
                && rejected.kind == ProxyException.KIND_HTTP
                && rejected.httpStatus == 404
                && keys.reenrollAfterRefusal(config.deviceId(), settings.proxy1Url)) {
                ProxyConfig fresh = config(proxy, false);
                if (fresh != null) return callWithTimeOnce(fresh, proxy, body, timeoutMs);
            }
            if (proxy == 0 && config.isDevice()
                && rejected.kind == ProxyException.KIND_HTTP
                && rejected.httpStatus == 404
                && keys.unsupported()) {
                ProxyConfig plain = config(proxy, false);
                if (plain != null && !plain.isDevice()) return callWithTimeOnce(plain, proxy, body, timeoutMs);
            }
            throw rejected;
        }
    }

    /**
     * Returns any status other than ST_TIME unchanged, error statuses included, for the caller to
     * check. A second ST_TIME becomes an exception carrying that status.
     */
    private ProxyResponse callWithTimeOnce(ProxyConfig config, int proxy, byte[] body, int timeoutMs)
        throws ProxyException {
        boolean timeRetried = false;
        while (true) {
            ProxyResponse r = callOnce(config, proxy, body, timeoutMs);
            if (r.status != Protocol.ST_TIME) return r;
            // The proxy rejected our clock: adopt its time once and retry.
            if (timeRetried) {
                throw new ProxyException("Прокси не принимает время телефона.",
                    ProxyException.KIND_PROTOCOL, Protocol.ST_TIME);
            }
            applyServerTime(r);
            timeRetried = true;
        }
    }

    private ProxyResponse callOnce(ProxyConfig config, int proxy, byte[] body) throws ProxyException {
        return callOnce(config, proxy, body, TIMEOUT_MS);
    }

    /**
     * Counts the call as in flight for quietMs.
     */
    private ProxyResponse callOnce(ProxyConfig config, int proxy, byte[] body, int timeoutMs) throws ProxyException {
        netBegin();
        try {
            return callOnceInner(config, proxy, body, timeoutMs);
        } finally {
            netEnd();
        }
    }

    /**
     * One sealed exchange: get a fresh nonce, seal, post through Transport, then validate and
     * split the reply. Cookies are applied for every reply that parses, whatever its status.
     */
    private ProxyResponse callOnceInner(ProxyConfig config, int proxy, byte[] body, int timeoutMs) throws ProxyException {
        byte[] requestNonce = nonces.next(settings.timeOffset);
        byte[] wire;
        try {
            wire = CryptoBox.seal(config.key, requestNonce, body, false);
        } catch (RuntimeException broken) {
            throw new ProxyException("Ошибка шифрования запроса.",
                ProxyException.KIND_PROTOCOL, false);
        }

        byte[] reply = Transport.post(config.endpoint(), config.wrap(wire), timeoutMs);
        // A reply shorter than 29 bytes or with the wrong version byte is rejected before the
        // nonce is copied.
        if (reply.length < 29 || (reply[0] & 0xFF) != CryptoBox.VERSION) {
            throw new ProxyException("Прокси вернул повреждённый ответ.",
                ProxyException.KIND_PROTOCOL, false);
        }

        byte[] responseNonce = CryptoBox.copy(reply, 1, CryptoBox.NONCE_LEN);
        // The reply must echo this request's nonce, compared in constant time.
        if (!CryptoBox.constantTimeEquals(responseNonce, 0, requestNonce, 0, CryptoBox.NONCE_LEN)) {
            throw new ProxyException("Прокси вернул чужой nonce.",
                ProxyException.KIND_PROTOCOL, false);
        }

        byte[] plaintext;
        try {
            plaintext = CryptoBox.open(config.key, responseNonce, reply, true);
        } catch (CryptoException broken) {
            throw new ProxyException("Прокси не прошёл проверку подписи. Проверь ключ.",
                ProxyException.KIND_PROTOCOL, false);
        }

        try {
            ProtoReader reader = new ProtoReader(plaintext);
            ProxyResponse response = new ProxyResponse();
            response.index = proxy;
            response.config = config;
            response.status = reader.u8();
            response.setCookies = reader.utf();
            response.error = reader.utf();
            response.payload = reader.rest();
            cookies.applySetCookies(response.setCookies);
            return response;
        } catch (IOException broken) {
            throw badPayload();
        }
    }

    /**
     * Turns every status other than ST_OK into a protocol exception.
     */
    private void expectOk(ProxyResponse r) throws ProxyException {
        if (r.status != Protocol.ST_OK) throw protocolError(r);
    }

    /**
     * Uses the proxy's error text when present, else a message built from the status name. The
     * status is kept on the exception so callers such as thumbsFailed can test it.
     */
    private ProxyException protocolError(ProxyResponse r) {
        String message = r.error;
        if (message == null || message.length() == 0) {
            message = "Прокси: " + Protocol.statusName(r.status) + ".";
        }
        return new ProxyException(message, ProxyException.KIND_PROTOCOL, r.status);
    }

    /**
     * Shared error for any payload that a ProtoReader read fails on.
     */
    private ProxyException badPayload() {
        return new ProxyException("Прокси вернул непонятный ответ.",
            ProxyException.KIND_PROTOCOL, 4);
    }

    private ProxyConfig config(int proxy) throws ProxyException {
        return config(proxy, true);
    }

    /**
     * Builds the config for proxy 0 or 1, or returns null when the URL or key is missing. For
     * proxy index 0 with device keys enabled and supported, the device record is used, and with
     * useDevice true a missing record is created through keys.ensure. With no record, a retryable
     * transport-kind error is thrown unless the scheme is unsupported and a shared key exists,
     * which is then used. ProxyConfig argument errors become config errors naming proxy 1 or 2.
     */
    private ProxyConfig config(int proxy, boolean useDevice) throws ProxyException {
        String url = proxy == 0 ? settings.proxy1Url : settings.proxy2Url;
        String key = proxy == 0 ? settings.proxy1Key : settings.proxy2Key;
        // Proxy 1 prefers a per-device key when the device key scheme is enabled.
        if (proxy == 0 && url != null && url.length() > 0 && keys.enabled()
            && !keys.unsupported()) {
            Record current = keys.current();
            if (current == null && useDevice) {
                keys.ensure(url);
                current = keys.unsupported() ? null : keys.current();
            }
            if (current != null) {
                try {
                    return new ProxyConfig(url, current.id, current.key);
                } catch (IllegalArgumentException broken) {
                    throw new ProxyException("Прокси 1: " + broken.getMessage(),
                        ProxyException.KIND_CONFIG, false);
                }
            }
            if (!keys.unsupported() || key == null || key.length() == 0) {
                throw new ProxyException("Ключ устройства не создан: " + keys.statusText()
                    + ".", ProxyException.KIND_TRANSPORT, true);
            }
        }
        if (url == null || url.length() == 0 || key == null || key.length() == 0) {
            return null;
        }

        try {
            return new ProxyConfig(url, key);
        } catch (IllegalArgumentException broken) {
            throw new ProxyException("Прокси " + (proxy + 1) + ": " + broken.getMessage(),
                ProxyException.KIND_CONFIG, false);
        }
    }

    /**
     * With a null Prefs, changes stay in memory only.
     */
    private void saveSettings() {
        if (prefs != null) prefs.save(settings);
    }
}
