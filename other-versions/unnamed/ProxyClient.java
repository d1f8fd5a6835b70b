/*
 * Sends encrypted requests to one of two configured proxies and decodes the replies into result
 * objects, with a streaming variant for long thread and catalog listings. A one-shot call goes
 * through request, which picks a proxy, then requestOnProxy (recovery after a 404),
 * exchangeWithTimeSync (clock correction), exchange (in-flight bookkeeping) and exchangeOnce
 * (seal, post, verify, open). Streaming calls go through sendStream and tryStream, then either
 * readStream for framed replies or deliverResponse for a plain reply. If the proxy declines
 * streaming, they fall back to the matching one-shot page call. Per-proxy capability bits,
 * "declined" flags, activeProxy and the config fields mode, stamp and token are shared by all
 * these paths. Changes to config are reported through the ProxyListener.
 */
package unnamed;

import ej.crypto.CryptoBox;
import ej.crypto.CryptoException;

import java.io.IOException;
import java.util.Vector;

public final class ProxyClient {
    // Capability bits reported by the proxy info call.
    private static final int CAP_IMAGE_FETCH = 1 << 4;
    /**
     * These bits are tested only when the proxy's entry in proxyFlags is non-negative. An unknown
     * entry falls back to the per-proxy failure flags instead.
     */
    private static final int CAP_PAIRING = 1 << 7;
    private static final int CAP_IMAGES = 1 << 10;
    private static final int CAP_STREAM = 1 << 11;

    /**
     * Op codes passed to request or tryStream. They also select the log name through
     * ErrorText.opName, and they decide which header layout readStream and deliverResponse expect.
     */
    private static final int OP_PAIRING = 8;
    private static final int OP_CATALOG_STREAM = 16;
    private static final int OP_THREAD_STREAM = 17;

    // First int of a framed stream; anything else is a plain encrypted response.
    private static final int STREAM_MAGIC = 1162498866;

    /**
     * Marks a proxy whose capabilities were never fetched. Every capability check first tests for
     * a non-negative value, so this sentinel means "assume supported until a failure says
     * otherwise".
     */
    private static final int NO_CAPS = -1;
    /**
     * The config is mutated in place: mode, stamp and token are rewritten here and then reported
     * via notifyChanged.
     */
    private final ProxyConfig config;
    private final ClientInfo clientInfo;
    private final NonceSource nonceSource;
    private final ProxyListener listener;
    private final ProxyPool proxyPool;

    /**
     * Indexed by proxy number 0 or 1. fetchInfo fills an entry from the info reply, and reset
     * returns both entries to unknown.
     */
    private final int[] proxyFlags = {NO_CAPS, NO_CAPS};
    /**
     * Each flag is set when the matching proxy answers status 6 to an image request (noImage), a
     * pairing request (noPair) or a stream request (notImplemented). They are cleared only by
     * reset.
     */
    private final boolean[] noImage = new boolean[2];
    private final boolean[] noPair = new boolean[2];
    private final boolean[] notImplemented = new boolean[2];
    /**
     * Stays -1 until some request succeeds on a proxy. Readers such as supportsImages treat -1 as
     * proxy 0.
     */
    private int activeProxy = -1;
    /**
     * Only its sign is read: it starts at 0 and applyFailure sets it to -1. From then on
     * supportsImages reports no images for proxies with unknown capabilities, until reset.
     */
    private int cooldown;

    /**
     * lock guards only inFlight. lastActivity is volatile and written outside the lock, so
     * idleMillis can see a slightly stale timestamp.
     */
    private final Object lock = new Object();
    private int inFlight;
    private volatile long lastActivity = System.currentTimeMillis();

    /**
     * The pool is built from the same config object, so pool registration state and this client's
     * endpoint resolution stay in step.
     */
    public ProxyClient(ProxyConfig config, ClientInfo clientInfo, NonceSource nonceSource, ProxyListener listener) {
        this.config = config;
        this.clientInfo = clientInfo;
        this.nonceSource = nonceSource;
        this.listener = listener;
        this.proxyPool = new ProxyPool(config);
    }

    public ProxyPool getProxyPool() {
        return proxyPool;
    }

    /** Milliseconds since the last request activity; zero while a request is in flight. */
    public long idleMillis() {
        // The in-flight check happens under the lock, but the subtraction happens after releasing
        // it. A request that starts in between still yields a small positive idle time.
        synchronized (lock) {
            if (inFlight > 0) return 0L;
        }
        return System.currentTimeMillis() - lastActivity;
    }

    /**
     * Always paired with endRequest in a try/finally (sendStream, exchange), so a failing request
     * still decrements the counter.
     */
    private void beginRequest() {
        synchronized (lock) { inFlight++; }
        lastActivity = System.currentTimeMillis();
    }

    private void endRequest() {
        synchronized (lock) {
            // The guard keeps the counter from going negative if endRequest is ever called without
            // a matching beginRequest.
            if (inFlight > 0) inFlight--;
        }
        lastActivity = System.currentTimeMillis();
    }

    /** Checks whether the current proxy answers a ping. */
    public boolean ping() {
        // Uses resolveEndpoint without registration and calls exchange directly, which skips time
        // sync, 404 recovery and the second proxy. Status 8 counts as alive because the proxy
        // answered, even if only to report a clock mismatch. Any Throwable, including a missing
        // endpoint configuration, yields false. The timeout is 8000 ms.
        int target = config.mode == 1 ? 1 : 0;
        try {
            Endpoint endpoint = resolveEndpoint(target, false);
            if (endpoint == null) {
                return false;
            }
            Response response = exchange(
                    endpoint,
                    target,
                    ProtocolRequests.ping(getUserAgent(), clientInfo.toHeaderString()),
                    8000
            );
            return response.status == 0 || response.status == 8;
        } catch (Throwable throwable) {
            return false;
        }
    }

    public ProxyConfig getConfig() { return config; }

    /**
     * Clears capability knowledge and failure flags for both proxies and the pool's state. It
     * leaves config.mode, config.stamp and config.token untouched.
     */
    public void reset() {
        proxyPool.resetState();
        proxyFlags[0] = NO_CAPS;
        proxyFlags[1] = NO_CAPS;
        noImage[0] = false;
        noImage[1] = false;
        noPair[0] = false;
        noPair[1] = false;
        notImplemented[0] = false;
        notImplemented[1] = false;
        activeProxy = -1;
        cooldown = 0;
    }

    public int getProxyFlags(int mode) {
        // An index outside 0..1 is reported as unknown rather than throwing.
        return mode >= 0 && mode <= 1 ? proxyFlags[mode] : NO_CAPS;
    }

    public int getActiveProxy() { return activeProxy; }

    // Uses the reported capability when known; otherwise images stay on until a failure disables them.
    public boolean supportsImages() {
        // Example: flags 0x400 gives true; flags 0 gives false; flags -1 (unknown) gives true
        // until applyFailure sets cooldown to -1.
        int mode = getActiveProxy();
        if (mode < 0) mode = 0;
        int flags = getProxyFlags(mode);
        return flags >= 0 ? (flags & CAP_IMAGES) != 0 : cooldown >= 0;
    }

    // Failures with reason 5 or 6 disable images for proxies without reported capabilities.
    public void applyFailure(LoadException failure) {
        // A null failure or any other reason leaves cooldown unchanged. Nothing in this class sets
        // it back to 0 except reset.
        if (failure != null && (failure.matchesReason(6) || failure.matchesReason(5))) {
            cooldown = -1;
        }
    }

    // Uses the reported capability when known; otherwise streaming stays on until the proxy declines it.
    public boolean supportsSecureCall() {
        int mode = getActiveProxy();
        if (mode < 0) mode = 0;
        int flags = getProxyFlags(mode);
        // With unknown capabilities, the answer depends on whether tryStream has already seen
        // status 6 from that proxy.
        return flags >= 0 ? (flags & CAP_STREAM) != 0 : !notImplemented[mode];
    }

    public boolean hasAnyEndpoint() {
        // Checks only the configured credentials, not whether a device key has been registered in
        // the pool.
        return config.hasCredentials(0)
                || config.hasCredentials(1);
    }

    public String getUserAgent() {
        // A non-empty token set by applyPairing replaces the fixed browser-like user agent in
        // every request built by this client.
        return config.token != null && config.token.length() != 0
                ? config.token
                : "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
    }

    /**
     * Talks to the given proxy directly through requestOnProxy, so it never falls back to the
     * other proxy. getEndpoint may trigger device registration for proxy 0. The info result's
     * count is stored as that proxy's capability bits; a reply of 0 marks every feature as
     * unsupported.
     */
    public InfoResult fetchInfo(int mode) throws LoadException {
        Endpoint endpoint = getEndpoint(mode);
        if (endpoint == null) {
            throw new LoadException("Прокси не настроен.", 1, false);
        }
        Response response = requestOnProxy(
                endpoint,
                mode,
                ProtocolRequests.ping(getUserAgent(), clientInfo.toHeaderString())
        );
        checkResponse(response);
        InfoResult result = parseInfo(response);
        proxyFlags[mode] = result.count;
        return result;
    }

    /**
     * Only proxy 0 with a per-device key may receive this call, and the request uses a longer
     * 40000 ms timeout. Status 6 gets its own message before the generic status check. The reply
     * is two bytes and an unsigned short, returned in that order as a three-element array.
     */
    public int[] fetchCounters(String[] groups, byte[][] deltas) throws LoadException {
        if (!proxyPool.isConfigured() || config.user == null || config.user.length() == 0) {
            throw new LoadException(
                    "Журнал можно отправить только прокси с ключом устройства.",
                    1,
                    false
            );
        }
        // getEndpoint can still fall back to the configured key after device rejection, hence the
        // second device-key check.
        Endpoint endpoint = getEndpoint(0);
        if (endpoint == null || !endpoint.hasDeviceKey()) {
            throw new LoadException(
                    "Нет ключа устройства: " + proxyPool.getStatusText() + ".",
                    1,
                    false
            );
        }
        Response response = requestOnProxy(
                endpoint,
                0,
                ProtocolRequests.telemetry(groups, deltas),
                40000
        );
        if (response.status == 6) {
            throw new LoadException(
                    "Этот прокси не принимает журналы.",
                    1,
                    false
            );
        }
        checkResponse(response);
        try {
            WireReader reader = new WireReader(response.payload);
            return new int[]{reader.readByte(), reader.readByte(), reader.readUnsignedShort()};
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public Vector fetchEntries() throws LoadException {
        // Op 1 with image=false, so only a missing or failing configuration makes request skip a
        // proxy. Non-zero statuses become LoadExceptions through checkResponse, and undecodable
        // payloads become unexpectedResponse.
        Response response = request(1, ProtocolRequests.boards(getUserAgent(), clientInfo.toHeaderString()), false);
        checkResponse(response);
        try {
            return WireCodec.readBoards(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public DetailsResult fetchDetails(String board, int page) throws LoadException {
        // Op 2; the reply is decoded with WireCodec.readThread. streamCatalog uses this call as
        // its non-streaming fallback.
        Response response = request(2, ProtocolRequests.catalog(getUserAgent(), clientInfo.toHeaderString(), board, page), false);
        checkResponse(response);
        try {
            return WireCodec.readThread(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public Batch fetchPage(String board, int threadId, int offset, int limit) throws LoadException {
        // Op 3; the reply is decoded with WireCodec.readCatalog. streamItems uses this call as its
        // fallback, passing the already-shown offset so the fallback resumes where the stream
        // stopped.
        Response response = request(3, ProtocolRequests.thread(getUserAgent(), clientInfo.toHeaderString(), board, threadId, offset, limit), false);
        checkResponse(response);
        try {
            return WireCodec.readCatalog(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public FragmentResult fetchChunk(String board, String attachment, String fallback, int threadId, int variant, int offset, int readBudget) throws LoadException {
        // image=true makes request skip proxies flagged noImage or whose known capabilities lack
        // CAP_IMAGE_FETCH. A status 6 reply marks the proxy noImage.
        Response response = request(
                4,
                ProtocolRequests.image(
                        getUserAgent(),
                        clientInfo.toHeaderString(),
                        board,
                        attachment,
                        fallback,
                        threadId,
                        variant,
                        offset,
                        readBudget
                ),
                true
        );
        checkResponse(response);
        try {
            return WireCodec.readCaptcha(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public byte[] downloadImage(String board, String attachment, String fallback, int threadId, int variant) throws LoadException {
        // The first fragment must report status 0. Each later fragment must report a status equal
        // to the requested offset. The declared size must lie in 1..524288 before the buffer is
        // allocated.
        FragmentResult first = fetchChunk(board, attachment, fallback, threadId, variant, 0, 32768);
        if (first.status != 0) {
            throw new LoadException("Прокси вернул неверный фрагмент картинки.", 4, 4);
        }
        if (first.size <= 0 || first.size > 524288) {
            throw new LoadException("Картинка слишком большая для телефона.", 4, 5);
        }
        byte[] result = new byte[first.size];
        int offset = 0;
        FragmentResult next = first;
        // Example: size 70000, fragments of 32768 bytes. Offsets advance 0 to 32768 to 65536. The
        // third fragment's 32768 bytes are clamped to 4464, offset reaches 70000 and the loop
        // ends.
        while (offset < result.length) {
            try {
                // checkCancelled signals cancellation with an undeclared IOException.
                if (false) {
                    throw (IOException) null;
                }
                ThreadUtil.checkCancelled();
            } catch (IOException cancelled) {
                throw new LoadException("Загрузка отменена.", 4, 4);
            }
            // An empty fragment stops the loop early. The length check below then reports an
            // incomplete download instead of looping forever.
            if (next.data == null || next.data.length == 0) {
                break;
            }
            int count = next.data.length;
            if (offset + count > result.length) {
                count = result.length - offset;
            }
            System.arraycopy(next.data, 0, result, offset, count);
            offset += count;
            if (offset < result.length) {
                next = fetchChunk(board, attachment, fallback, threadId, variant, offset, 32768);
                if (next.status != offset) {
                    throw new LoadException(
                            "Прокси вернул неверный фрагмент картинки.",
                            4,
                            4
                    );
                }
            }
        }
        if (offset != result.length) {
            throw new LoadException(
                    "Картинка загрузилась не полностью.",
                    4,
                    4
            );
        }
        return result;
    }

    public byte[][] fetchPreviews(String board, Vector fallbacks, int threadId) throws LoadException {
        // Op 15 with image=false, so proxies flagged noImage are still tried.
        Response response = request(15, ProtocolRequests.thumbs(getUserAgent(), clientInfo.toHeaderString(), board, threadId, fallbacks), false);
        checkResponse(response);
        WireReader reader = new WireReader(response.payload);
        try {
            // Any payload that cannot be read as a count followed by that many blobs becomes the
            // broken-preview error.
            int count = reader.readByte();
            byte[][] result = new byte[count][];
            for (int i = 0; i < count; i++) {
                result[i] = reader.readBlob();
            }
            return result;
        } catch (IOException badPayload) {
            throw new LoadException(
                    "Прокси вернул битый список превью.",
                    4,
                    5
            );
        }
    }

    /**
     * Indexed by stalled minus one, with 0 and 1 both using the first entry. Example: stalled 2
     * sleeps 2000 ms; stalled 4 exceeds the array length and waitBeforeRetry stops.
     */
    private static final int[] RETRY_DELAYS = {1000, 2000, 5000};

    /**
     * Streams thread items, resuming from the already shown offset after transient failures.
     * Falls back to a plain page request when the proxy declines streaming.
     */
    public void streamItems(String board, int threadId, int offset, int limit, int size, boolean lazyAttachments, StreamListener listener) throws LoadException {
        // state wraps the caller's listener and is passed wherever a StreamListener is expected.
        // Its getOffset reports how many items were already delivered, so each retry asks only for
        // the rest. Example: limit 50 with 20 shown requests offset+20 with 30 remaining. attempt
        // counts all retries; stalled counts consecutive retries without progress.
        int attempt = 0;
        int stalled = 0;
        RetryState state = new RetryState(listener, false, 0);
        while (true) {
            int readOffset = state.getOffset();
            int remaining = limit - readOffset;
            // Asks for at least one item even when the shown offset already reaches the limit.
            if (remaining < 1) {
                remaining = 1;
            }
            // The chunk size is sent only until the vectors frame has been delivered once, so
            // resumed requests do not ask for it again.
            int chunk = state.isVectorsSent() ? 0 : size;
            // Bit 1 requests the chunk. Bit 2 is set for lazy attachments and for any resume past
            // offset 0.
            int readFlags = (chunk > 0 ? 1 : 0)
                    | ((lazyAttachments || readOffset > 0) ? 2 : 0);
            byte[] body = ProtocolRequests.threadStream(getUserAgent(), clientInfo.toHeaderString(),
                    board, threadId, offset + readOffset, remaining, readFlags, chunk);
            // Called before each attempt; in streamCatalog its return value becomes the catalog
            // offset of the request.
            state.resetWindow();
            try {
                if (!sendStream(body, OP_THREAD_STREAM, state)) {
                    Batch batch = fetchPage(board, threadId, offset + readOffset, remaining);
                    deliverPage(batch, state);
                }
                // Returns after either the stream or the fallback page was delivered. Failures
                // inside the fallback propagate through the same retry handling below.
                return;
            } catch (LoadException e) {
                if (!shouldRetry(e, state)) {
                    throw e;
                }
                // If enough items were shown before the failure, the stream closes normally
                // instead of retrying or failing.
                if (state.isLimitReached()) {
                    state.closeOnce();
                    return;
                }
                // Any progress since this attempt started resets the stall count to zero, so only
                // consecutive attempts without new items lengthen the delay.
                stalled = state.getOffset() > readOffset ? 0 : stalled + 1;
                if (!waitBeforeRetry(state, stalled, ++attempt, "THREAD")) {
                    throw e;
                }
            }
        }
    }

    /**
     * Same retry loop as streamItems, but the RetryState is built with the catalog limit. The only
     * read flag is bit 1 for the chunk size. Resumption uses the offset returned by resetWindow
     * rather than an item offset.
     */
    public void streamCatalog(String board, int page, int size, int limit, StreamListener listener) throws LoadException {
        int attempt = 0;
        int stalled = 0;
        RetryState state = new RetryState(listener, true, limit);
        while (true) {
            int readOffset = state.getOffset();
            int chunk = state.isVectorsSent() ? 0 : size;
            int readFlags = chunk > 0 ? 1 : 0;
            int catalogOffset = state.resetWindow();
            byte[] body = ProtocolRequests.catalogStream(getUserAgent(), clientInfo.toHeaderString(),
                    board, page, readFlags, chunk, catalogOffset);
            try {
                if (!sendStream(body, OP_CATALOG_STREAM, state)) {
                    DetailsResult details = fetchDetails(board, page);
                    deliverDetails(details, state);
                }
                return;
            } catch (LoadException e) {
                if (!shouldRetry(e, state)) {
                    throw e;
                }
                if (state.isLimitReached()) {
                    state.closeOnce();
                    return;
                }
                stalled = state.getOffset() > readOffset ? 0 : stalled + 1;
                if (!waitBeforeRetry(state, stalled, ++attempt, "CATALOG")) {
                    throw e;
                }
            }
        }
    }

    // Only an opened, unfinished stream is resumed: on timeouts, or on retryable proxy errors with a negative reason.
    private static boolean shouldRetry(LoadException e, RetryState s) {
        // A failure before the listener was opened, or after it finished or failed, is never
        // retried, so callers see the original exception. Example: a kind 4 error with reason -1
        // and retryable true is retried; the same error with reason 5 is not.
        if (s.isFailed() || s.isFinished() || !s.isOpened()) {
            return false;
        }
        return e.kind == 2
                || (e.kind == 4
                && e.reason < 0
                && e.retryable);
    }

    // Accepts the caller's consecutive stalled-offset evidence, then sleeps. False stops retrying.
    private static boolean waitBeforeRetry(RetryState state, int stalled, int attempt, String tag) {
        // Stops after more than 8 attempts, after more than three attempts in a row without
        // progress, or when RetryState.acceptCount refuses the attempt number. An interrupted
        // sleep stops retrying without restoring the interrupt flag.
        if (stalled > RETRY_DELAYS.length || attempt > 8 || !state.acceptCount(attempt)) {
            return false;
        }
        Log.log("stream", tag + " resume #" + attempt + " shown=" + state.getOffset());
        try {
            Thread.sleep(RETRY_DELAYS[stalled > 0 ? stalled - 1 : 0]);
        } catch (InterruptedException wake) {
            return false;
        }
        return true;
    }

    // True = response already delivered to the listener; false = proxy declined and caller falls back.
    private boolean sendStream(byte[] payload, int op, StreamListener listener) throws LoadException {
        // True means the reply, framed or plain, already reached the listener. False means nothing
        // was delivered and the caller must use the one-shot fallback.
        beginRequest();
        try {
            return tryStream(payload, op, listener);
        } finally {
            endRequest();
        }
    }

    // Opens the streamed request; a framed reply is read frame by frame, a plain reply is delivered at once.
    private boolean tryStream(byte[] payload, int op, StreamListener listener) throws LoadException {
        // Returns false, so the caller can fall back, when the proxy has not advertised or has
        // declined streaming, when the endpoint is missing or misconfigured, when opening times
        // out (kind 2), or when no first bytes arrive. Unlike request, it uses only the preferred
        // proxy, never the other one.
        if (!supportsSecureCall()) {
            Log.log("stream", ErrorText.opName(op) + " not advertised");
            return false;
        }
        int target = config.mode == 1 ? 1 : 0;
        Endpoint endpoint;
        try {
            endpoint = getEndpoint(target);
        } catch (LoadException badConfig) {
            Log.log("stream", ErrorText.opName(op) + " bad config");
            return false;
        }
        if (endpoint == null) {
            return false;
        }
        boolean timeSynced = false;
        boolean forgotten = false;
        while (true) {
            // A fresh nonce is taken on every pass. After a time sync, the pass therefore seals
            // with the corrected stamp.
            byte[] nonce = nonceSource.nextNonce(config.stamp);
            byte[] encrypted;
            try {
                encrypted = CryptoBox.seal(endpoint.key, nonce, payload, false);
            } catch (RuntimeException sealFailed) {
                throw new LoadException("Ошибка шифрования запроса.", 4, false);
            }
            Connection connection;
            try {
                connection = Connection.post(endpoint.getRegisterUrl(), endpoint.withDevicePrefix(encrypted), 12000);
            } catch (LoadException probe) {
                Log.log("stream", ErrorText.opName(op) + " open: " + probe.getMessage());
                // The one-time 404 recovery mirrors requestOnProxy. forgotten ensures
                // re-registration is attempted at most once per call. If the pool now rejects the
                // device, re-resolving falls back to the configured key.
                if (target == 0
                        && endpoint.hasDeviceKey()
                        && !forgotten
                        && probe.kind == 3
                        && probe.httpStatus == 404) {
                    forgotten = true;
                    if (proxyPool.verifyOrReregister(endpoint.getDeviceKey(), config.user)
                            || proxyPool.isDeviceRejected()) {
                        try {
                            endpoint = resolveEndpoint(target, false);
                        } catch (LoadException ignored) {
                            throw probe;
                        }
                        if (endpoint == null) {
                            throw probe;
                        }
                        // continue inside the outer loop re-posts with the new endpoint. No
                        // connection was opened on this path.
                        continue;
                    }
                }
                if (probe.kind == 2) {
                    return false;
                }
                throw probe;
            }
            try {
                StreamReader reader = new StreamReader(connection, endpoint.key, nonce);
                int firstByte;
                try {
                    firstByte = reader.readLength();
                } catch (IOException nothingYet) {
                    Log.log("stream", ErrorText.opName(op) + " no first bytes");
                    return false;
                }
                // A reply that does not start with the stream marker is treated as one sealed
                // response and handled like a one-shot exchange.
                if (firstByte != STREAM_MAGIC) {
                    Response response = receiveResponse(reader, endpoint, target, nonce);
                    // Status 8 adjusts the clock once and repeats the post; a second status 8
                    // fails. The finally below closes this connection before the loop continues.
                    if (response.status == 8) {
                        if (timeSynced) {
                            throw new LoadException(
                                    "Прокси не принимает время телефона.",
                                    4,
                                    8
                            );
                        }
                        applyTimeOffset(response);
                        timeSynced = true;
                        continue;
                    }
                    if (response.status == 6) {
                        // Remembering the refusal makes supportsSecureCall return false for this
                        // proxy, as long as its capabilities stay unknown, so later calls skip
                        // straight to the fallback.
                        notImplemented[target] = true;
                        Log.log("stream", ErrorText.opName(op) + " not-implemented");
                        return false;
                    }
                    checkResponse(response);
                    // The proxy becomes active only once a reply passed its checks. config.mode
                    // then follows it, so later requests start there.
                    setActiveProxy(target, op);
                    deliverResponse(response, op, listener);
                    return true;
                }
                setActiveProxy(target, op);
                readStream(reader, op, listener);
                return true;
            } finally {
                connection.close();
            }
        }
    }

    /**
     * Reads frames until a close frame, a listener refusal or an error. Every frame refreshes
     * lastActivity so idleMillis stays low during a long stream. A CryptoException becomes a
     * retryable kind 4 error, and an IOException becomes a retryable kind 2 error, which
     * shouldRetry resumes while the stream is open. Frame types other than those handled are
     * skipped.
     */
    private void readStream(StreamReader reader, int op, StreamListener listener) throws LoadException {
        long began = System.currentTimeMillis();
        int received = 0;
        try {
            while (true) {
                Frame frame = reader.readFrame();
                lastActivity = System.currentTimeMillis();
                if (frame.type == 14) {
                    continue;
                }
                if (frame.type == 15) {
                    // The close code is the first payload byte read as unsigned, or 0 when the
                    // payload is empty.
                    listener.close(frame.payload.length > 0 ? frame.payload[0] & 0xff : 0);
                    Log.log("stream", ErrorText.opName(op) + " done items=" + received
                            + " frames=" + reader.getSequence() + " ms=" + (System.currentTimeMillis() - began));
                    return;
                }
                if (frame.type == 1) {
                    WireReader wire = new WireReader(frame.payload);
                    ItemHeader header = new ItemHeader();
                    header.status = wire.readByte();
                    String cookies = wire.readUtf();
                    header.message = wire.readUtf();
                    clientInfo.addSetCookies(cookies);
                    // Cookies from the header are merged before the status check, so they are kept
                    // even when the header reports an error.
                    if (header.status != 0) {
                        String message = header.message;
                        if (message == null || message.length() == 0) {
                            message = "Прокси: " + ErrorText.statusName(header.status) + ".";
                        }
                        throw new LoadException(message, 4, header.status);
                    }
                    // Thread headers carry first, last, offset, count and an explicit more flag.
                    // Catalog headers carry page, pageSize and count, plus an offset only when at
                    // least four bytes remain (otherwise -1). Their more flag is derived, e.g.
                    // page 2 of pageSize 3 gives false.
                    if (op == OP_THREAD_STREAM) {
                        header.first = wire.readInt();
                        header.last = wire.readInt();
                        header.offset = wire.readInt();
                        header.count = wire.readUnsignedShort();
                        header.hasMore = wire.readByte() != 0;
                    } else {
                        header.page = wire.readInt();
                        header.pageSize = wire.readInt();
                        header.count = wire.readUnsignedShort();
                        header.offset = wire.available() >= 4 ? wire.readInt() : -1;
                        header.hasMore = header.page + 1 < header.pageSize;
                    }
                    // A listener that refuses the header ends the stream without a close call.
                    if (!listener.open(header)) {
                        return;
                    }
                } else if (frame.type == 2 || frame.type == 3) {
                    WireReader wire = new WireReader(frame.payload);
                    // received keeps counting across frames, so each item's index is its position
                    // in the whole stream, not within its frame.
                    int count = wire.readByte();
                    for (int i = 0; i < count; i++) {
                        boolean kept;
                        if (frame.type == 2) {
                            kept = listener.sendHeader(WireCodec.readThreadSummary(wire), received);
                        } else {
                            kept = listener.sendBody(WireCodec.readPost(wire), received);
                        }
                        if (!kept) {
                            return;
                        }
                        received++;
                    }
                } else if (frame.type == 4) {
                    if (!readPairs(frame.payload, listener)) {
                        return;
                    }
                }
            }
        } catch (CryptoException badAead) {
            throw new LoadException("Кадр потока не прошёл проверку подписи.", 4, true);
        } catch (IOException shortRead) {
            throw new LoadException("Поток прервался.", 2, true);
        }
    }

    /**
     * Builds four index-aligned vectors, one entry per record, with the byte field boxed as an
     * Integer. A short payload throws IOException, which readStream turns into a retryable stream
     * break.
     */
    private boolean readPairs(byte[] payload, StreamListener listener) throws IOException {
        WireReader wire = new WireReader(payload);
        int count = wire.readByte();
        Vector fallbacks = new Vector();
        Vector boards = new Vector();
        Vector file = new Vector();
        Vector previews = new Vector();
        for (int i = 0; i < count; i++) {
            fallbacks.addElement(wire.readUtf());
            boards.addElement(wire.readUtf());
            file.addElement(new Integer(wire.readByte()));
            previews.addElement(wire.readBlob());
        }
        return listener.sendVectors(fallbacks, boards, file, previews);
    }

    /**
     * Handles a plain reply to a stream request. The thread op decodes with readCatalog and goes
     * through deliverPage; any other op decodes with readThread and goes through deliverDetails.
     * These are the same paths the one-shot fallbacks use.
     */
    private void deliverResponse(Response response, int op, StreamListener listener) throws LoadException {
        try {
            WireReader wire = new WireReader(response.payload);
            if (op == OP_THREAD_STREAM) {
                deliverPage(WireCodec.readCatalog(wire), listener);
            } else {
                deliverDetails(WireCodec.readThread(wire), listener);
            }
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    /**
     * Builds a header from a one-shot page so the listener sees the same open/sendHeader/close
     * sequence as with frames. hasMore holds when batch.totalCount() is below batch.last. A
     * listener refusal at any step returns without close.
     */
    private void deliverPage(Batch batch, StreamListener listener) {
        ItemHeader header = new ItemHeader();
        header.first = batch.first;
        header.last = batch.last;
        header.offset = batch.offset;
        header.count = batch.entries.size();
        header.hasMore = batch.totalCount() < batch.last;
        if (!listener.open(header)) {
            return;
        }
        for (int i = 0; i < batch.entries.size(); i++) {
            if (!listener.sendHeader((PageItem) batch.entries.elementAt(i), i)) {
                return;
            }
        }
        listener.close(header.hasMore ? 1 : 0);
    }

    /**
     * offset is -1 here, matching a catalog frame that carries no offset. Close receives 1 when
     * another page follows, e.g. page 0 of pageSize 2.
     */
    private void deliverDetails(DetailsResult result, StreamListener listener) {
        ItemHeader header = new ItemHeader();
        header.page = result.page;
        header.pageSize = result.pageSize;
        header.offset = -1;
        header.count = result.items.size();
        header.hasMore = result.page + 1 < result.pageSize;
        if (!listener.open(header)) {
            return;
        }
        for (int i = 0; i < result.items.size(); i++) {
            if (!listener.sendBody((DetailsItem) result.items.elementAt(i), i)) {
                return;
            }
        }
        listener.close(header.hasMore ? 1 : 0);
    }

    /**
     * The reply must start with byte 1 and be at least 29 bytes long. Bytes 1..12 must equal the
     * nonce just sent, compared in constant time. The echoed nonce then opens the box. The
     * decrypted layout is status byte, cookie text, message text, then the remaining bytes as
     * payload. Cookies are merged into clientInfo before the caller sees the status.
     */
    private Response receiveResponse(StreamReader reader, Endpoint endpoint, int target, byte[] nonce) throws LoadException {
        byte[] encrypted;
        try {
            encrypted = reader.readRest();
        } catch (IOException torn) {
            throw new LoadException("Прокси оборвал ответ.", 2, true);
        }
        if (encrypted.length < 29
                || (encrypted[0] & 0xff) != 1) {
            throw new LoadException("Прокси вернул повреждённый ответ.", 4, false);
        }
        byte[] echoed = CryptoBox.copy(encrypted, 1, 12);
        if (!CryptoBox.constantTimeEquals(echoed, 0, nonce, 0, 12)) {
            throw new LoadException("Прокси вернул чужой nonce.", 4, false);
        }
        byte[] payload;
        try {
            payload = CryptoBox.open(endpoint.key, echoed, encrypted, true);
        } catch (CryptoException bad) {
            throw new LoadException(
                    "Прокси не прошёл проверку подписи. Проверь ключ.",
                    4,
                    false
            );
        }
        try {
            WireReader wire = new WireReader(payload);
            Response response = new Response(null);
            response.proxyIndex = target;
            response.endpoint = endpoint;
            response.status = wire.readByte();
            response.cookies = wire.readUtf();
            response.text = wire.readUtf();
            response.payload = wire.readRemaining();
            clientInfo.addSetCookies(response.cookies);
            return response;
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    /**
     * config.stamp becomes server seconds minus phone seconds. Example: server 1000, phone 990
     * gives stamp 10, which nonceSource.nextNonce receives for every later nonce. The new stamp is
     * reported through notifyChanged.
     */
    private void applyTimeOffset(Response response) throws LoadException {
        long serverTime;
        try {
            serverTime = new WireReader(response.payload).readLong();
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
        long phoneTime = System.currentTimeMillis() / 1000L;
        config.stamp = serverTime - phoneTime;
        notifyChanged();
        Log.log("time", "offset=" + config.stamp);
    }

    /**
     * The config listener is notified only when the preferred proxy actually changes. The log line
     * numbers proxies from 1.
     */
    private void setActiveProxy(int target, int op) {
        activeProxy = target;
        if (config.mode != target) {
            config.mode = target;
            notifyChanged();
        }
        Log.log("stream", ErrorText.opName(op) + " proxy=" + (target + 1));
    }

    public PostResult sendPost(String board, int threadId, String first, String second, String third, String fourth,
            String fifth, String sixth, String seventh, String eighth, String ninth) throws LoadException {
        // Op 5; the nine strings are passed to ProtocolRequests.post in their given order.
        Response response = request(5, ProtocolRequests.post(getUserAgent(), clientInfo.toHeaderString(), board, threadId,
                first, second, third, fourth, fifth, sixth, seventh, eighth, ninth), false);
        checkResponse(response);
        try {
            return WireCodec.readPostResult(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    /**
     * Declares no checked exceptions, yet a LoadException from request or decoding still
     * propagates through sneakyThrow. Callers must catch it even though the compiler does not
     * require it.
     */
    public String fetchPostText(String board, int threadId, int postId, String extra) {
        try {
            Response response = request(10, ProtocolRequests.postText(getUserAgent(), clientInfo.toHeaderString(),
                    board, threadId, postId, extra), false);
            checkResponse(response);
            try {
                return WireCodec.readPostText(new WireReader(response.payload));
            } catch (IOException badPayload) {
                throw unexpectedResponse();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public int uploadFile(String board, int threadId, byte[] data) {
        try {
            // Same pattern as fetchPostText: the payload is decoded with WireCodec.readUploadId,
            // and any failure, checked or not, propagates unchanged.
            Response response = request(11, ProtocolRequests.upload(getUserAgent(), clientInfo.toHeaderString(),
                    board, threadId, data), false);
            checkResponse(response);
            try {
                return WireCodec.readUploadId(new WireReader(response.payload));
            } catch (IOException badPayload) {
                throw unexpectedResponse();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public MetaResult fetchMeta(String threadUrl) {
        try {
            // Same unchecked propagation as fetchPostText. The thread URL is passed through to
            // ProtocolRequests.meta as given.
            Response response = request(
                    12,
                    ProtocolRequests.meta(getUserAgent(), clientInfo.toHeaderString(), threadUrl),
                    false
            );
            checkResponse(response);
            try {
                return WireCodec.readMedia(new WireReader(response.payload));
            } catch (IOException badPayload) {
                throw unexpectedResponse();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CaptchaInfo fetchCaptcha(String board, String attachment, String fallback, int threadId, String key) throws LoadException {
        // Op 13 with image=false. Only the fragments fetched by fetchCaptchaChunk use the image
        // capability check.
        Response response = request(13, ProtocolRequests.captcha(getUserAgent(), clientInfo.toHeaderString(),
                board, attachment, fallback, threadId, key), false);
        checkResponse(response);
        try {
            return WireCodec.readCaptchaInfo(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public FragmentResult fetchCaptchaChunk(String board, String attachment, String fallback, int threadId, String key,
            int offset, int readBudget) throws LoadException {
        // image=true, so the same proxy skipping and noImage marking as fetchChunk apply. The
        // reply is decoded with WireCodec.readCaptcha.
        Response response = request(14, ProtocolRequests.captchaImage(getUserAgent(), clientInfo.toHeaderString(),
                board, attachment, fallback, threadId, key, offset, readBudget), true);
        checkResponse(response);
        try {
            return WireCodec.readCaptcha(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public StatusResult fetchStatus(String board) throws LoadException {
        Response response = request(7, ProtocolRequests.status(getUserAgent(), clientInfo.toHeaderString(), board), false);
        checkResponse(response);
        try {
            StatusResult result = new StatusResult();
            // The result combines the decoded payload with the response's free text message.
            result.data = WireCodec.readStatusData(new WireReader(response.payload));
            result.message = response.text;
            return result;
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public PageInfo fetchPageInfo(String board, int page) throws LoadException {
        // Op 6; decoded with WireCodec.readPageInfo.
        Response response = request(6, ProtocolRequests.pageInfo(getUserAgent(), clientInfo.toHeaderString(), board, page), false);
        checkResponse(response);
        try {
            return WireCodec.readPageInfo(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public String queryText(String board, int threadId, String first, String second) throws LoadException {
        // Op 9; the two strings go to ProtocolRequests.textQuery in order.
        Response response = request(9, ProtocolRequests.textQuery(getUserAgent(), clientInfo.toHeaderString(),
                board, threadId, first, second), false);
        checkResponse(response);
        try {
            return WireCodec.readText(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    public Pairing fetchPairing(String code) throws LoadException {
        // OP_PAIRING makes request skip proxies flagged noPair or whose known capabilities lack
        // CAP_PAIRING.
        Response response = request(OP_PAIRING, ProtocolRequests.pairing(getUserAgent(), clientInfo.toHeaderString(), code), false);
        checkResponse(response);
        try {
            // decryptWithKey signals a bad blob with an undeclared CryptoException.
            if (false) {
                throw (CryptoException) null;
            }
            byte[] blob = WireCodec.readPairingBlob(new WireReader(response.payload));
            // The blob is decrypted with the key of the endpoint that actually answered, which may
            // be either proxy, hence response.endpoint.
            return PairingCodec.decryptWithKey(response.endpoint.key, blob);
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        } catch (CryptoException badBlob) {
            throw new LoadException("Не удалось расшифровать блоб спаривания.", 4, 5);
        }
    }

    public Pairing decodePairing(String blob) throws LoadException {
        // The CryptoException handler comes first, so a decryption failure gets its own message.
        // Any other RuntimeException, such as invalid base64url text, is reported as a format
        // error.
        try {
            // decryptWithConfig signals a bad blob with an undeclared CryptoException.
            if (false) {
                throw (CryptoException) null;
            }
            byte[] bytes = Base64Url.decode(blob);
            return PairingCodec.decryptWithConfig(config, bytes);
        } catch (CryptoException badBlob) {
            throw new LoadException("Блоб не расшифровывается ни одним ключом.", 4, 5);
        } catch (RuntimeException badText) {
            throw new LoadException("Это не похоже на base64url-блоб.", 4, 5);
        }
    }

    public void applyPairing(Pairing pairing) {
        // After this call getUserAgent returns the pairing token, and the listener receives the
        // updated config.
        clientInfo.importState(pairing.state);
        config.token = pairing.token;
        notifyChanged();
    }

    /** Address of the active proxy without trailing slashes and without a trailing "/r". */
    public String getBaseUrl() {
        // Example: "a/r//" loses trailing slashes to become "a/r", then the "/r" suffix to become
        // "a". A lone "/" is kept. When the chosen address is empty, the relay address is used, or
        // "" when that is null.
        String url = (activeProxy >= 0 ? activeProxy : config.mode) == 1 ? config.relay : config.user;
        if (url == null || url.length() == 0) {
            url = config.relay != null ? config.relay : "";
        }
        while (url.length() > 1 && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("/r")) {
            url = url.substring(0, url.length() - 2);
        }
        return url;
    }

    private InfoResult parseInfo(Response response) throws LoadException {
        try {
            return WireCodec.readInfo(new WireReader(response.payload));
        } catch (IOException badPayload) {
            throw unexpectedResponse();
        }
    }

    // Tries the preferred proxy first, then the other one, skipping proxies known to lack the feature.
    private Response request(int op, byte[] body, boolean image) throws LoadException {
        // A config.mode other than 0 or 1 is treated as 0.
        int start = config.mode;
        if (start != 0 && start != 1) {
            start = 0;
        }
        long began = System.currentTimeMillis();
        Log.log("req", ErrorText.opName(op) + " start=" + (start + 1) + " bytes=" + body.length);
        LoadException lastError = null;
        boolean attempted = false;
        for (int step = 0; step < 2; step++) {
            // Addition binds tighter than &, so this is (start + step) & 1. Example: start 1 tries
            // proxy 1, then proxy 0.
            int mode = start + step & 1;
            Endpoint endpoint;
            try {
                // A configuration error on one proxy is remembered and the other proxy is still
                // tried.
                endpoint = getEndpoint(mode);
            } catch (LoadException badConfig) {
                lastError = badConfig;
                Log.log("skip", ErrorText.opName(op) + " proxy=" + (mode + 1) + " config");
                continue;
            }
            if (endpoint == null) {
                continue;
            }
            if (image && (noImage[mode] || proxyFlags[mode] >= 0 && (proxyFlags[mode] & CAP_IMAGE_FETCH) == 0)) {
                Log.log("skip", ErrorText.opName(op) + " proxy=" + (mode + 1) + " no-img");
                continue;
            }
            if (op == OP_PAIRING && (noPair[mode] || proxyFlags[mode] >= 0 && (proxyFlags[mode] & CAP_PAIRING) == 0)) {
                Log.log("skip", ErrorText.opName(op) + " proxy=" + (mode + 1) + " no-pair");
                continue;
            }
            attempted = true;
            try {
                Response response;
                try {
                    // A kind 2 failure gets exactly one repeat with a 40000 ms timeout. Any other
                    // kind goes straight to the outer handler.
                    response = requestOnProxy(endpoint, mode, body);
                } catch (LoadException first) {
                    if (first.kind != 2) {
                        throw first;
                    }
                    Log.log("retry", ErrorText.opName(op) + " proxy=" + (mode + 1) + " timeout x2");
                    response = requestOnProxy(endpoint, mode, body, 40000);
                }
                // Status 6 moves on to the other proxy and keeps the status as the error, in case
                // no proxy succeeds. For image and pairing requests it also marks this proxy so
                // later calls skip it.
                if (response.status == 6) {
                    if (image) {
                        noImage[mode] = true;
                    } else if (op == OP_PAIRING) {
                        noPair[mode] = true;
                    }
                    lastError = errorFor(response);
                    Log.log("retry", ErrorText.opName(op) + " proxy=" + (mode + 1) + " not-implemented");
                    continue;
                }
                // Any other status, including error statuses, counts as the proxy answering.
                // Callers check the status themselves with checkResponse.
                activeProxy = mode;
                if (config.mode != mode) {
                    config.mode = mode;
                    notifyChanged();
                }
                Log.log("ok", ErrorText.opName(op) + " proxy=" + (mode + 1)
                        + " st=" + ErrorText.statusName(response.status)
                        + " ms=" + (System.currentTimeMillis() - began));
                return response;
            } catch (LoadException failure) {
                lastError = failure;
                Log.log("fail", ErrorText.opName(op) + " proxy=" + (mode + 1)
                        + " kind=" + failure.kind
                        + (failure.httpStatus > 0 ? " http=" + failure.httpStatus : "")
                        + " " + failure.getMessage());
                // A non-retryable failure is thrown at once, without trying the other proxy.
                if (!failure.retryable) {
                    throw failure;
                }
            }
        }
        // When no proxy was tried, the message says whether the feature or the configuration was
        // missing. A remembered configuration error takes priority.
        if (!attempted) {
            if (lastError != null) {
                throw lastError;
            }
            if (image) {
                throw new LoadException("Ни один прокси не умеет картинки.", 1, false);
            }
            if (op == OP_PAIRING) {
                throw new LoadException("Ни один прокси не умеет спаривание.", 1, false);
            }
            throw new LoadException("Прокси не настроен.", 1, false);
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new LoadException("Прокси недоступен.", 2, true);
    }

    private Response requestOnProxy(Endpoint endpoint, int mode, byte[] body) throws LoadException {
        // Default timeout for one-shot requests: 20000 ms.
        return requestOnProxy(endpoint, mode, body, 20000);
    }

    // A 404 from the device-key proxy means the key was forgotten: re-register once and retry.
    private Response requestOnProxy(Endpoint endpoint, int mode, byte[] body, int timeout) throws LoadException {
        // The two recoveries apply only to a 404 on proxy 0 that uses a device key. If
        // verifyOrReregister succeeds, the request is repeated on a freshly resolved endpoint.
        // Otherwise, if the pool now rejects the device, it is repeated once on the configured-key
        // endpoint. A failure of the repeated exchange propagates without further recovery.
        try {
            return exchangeWithTimeSync(endpoint, mode, body, timeout);
        } catch (LoadException failure) {
            if (mode == 0 && endpoint.hasDeviceKey() && failure.kind == 3 && failure.httpStatus == 404
                    && proxyPool.verifyOrReregister(endpoint.getDeviceKey(), config.user)) {
                // resolveEndpoint is called without registration here, so a missing pair after
                // re-registration throws instead of registering again.
                Endpoint fresh = resolveEndpoint(mode, false);
                if (fresh != null) {
                    return exchangeWithTimeSync(fresh, mode, body, timeout);
                }
            }
            if (mode == 0 && endpoint.hasDeviceKey() && failure.kind == 3 && failure.httpStatus == 404
                    && proxyPool.isDeviceRejected()) {
                Endpoint fresh = resolveEndpoint(mode, false);
                if (fresh != null && !fresh.hasDeviceKey()) {
                    return exchangeWithTimeSync(fresh, mode, body, timeout);
                }
            }
            throw failure;
        }
    }

    // Status 8 carries the proxy's clock; adopt it once and repeat the request.
    private Response exchangeWithTimeSync(Endpoint endpoint, int mode, byte[] body, int timeout) throws LoadException {
        // The loop runs at most twice. Status 8 carries the proxy's time in seconds as a long,
        // which gives the same stamp calculation as applyTimeOffset. A second status 8 in a row
        // fails with reason 8.
        boolean timeSynced = false;
        while (true) {
            Response response = exchange(endpoint, mode, body, timeout);
            if (response.status != 8) {
                return response;
            }
            if (timeSynced) {
                throw new LoadException("Прокси не принимает время телефона.", 4, 8);
            }
            long serverTime;
            try {
                serverTime = new WireReader(response.payload).readLong();
            } catch (IOException badPayload) {
                throw unexpectedResponse();
            }
            long phoneTime = System.currentTimeMillis() / 1000L;
            config.stamp = serverTime - phoneTime;
            notifyChanged();
            Log.log("time", "offset=" + config.stamp);
            timeSynced = true;
        }
    }

    /**
     * The in-flight count covers only the exchange itself, so time-sync and retry repeats each
     * count as separate requests.
     */
    private Response exchange(Endpoint endpoint, int mode, byte[] body, int timeout) throws LoadException {
        beginRequest();
        try {
            return exchangeOnce(endpoint, mode, body, timeout);
        } finally {
            endRequest();
        }
    }

    private Response exchangeOnce(Endpoint endpoint, int mode, byte[] body, int timeout) throws LoadException {
        // The nonce depends on config.stamp, so it must be drawn after any time sync has updated
        // the stamp.
        byte[] nonce = nonceSource.nextNonce(config.stamp);
        byte[] sealed;
        try {
            sealed = CryptoBox.seal(endpoint.key, nonce, body, false);
        } catch (RuntimeException sealFailed) {
            throw new LoadException("Ошибка шифрования запроса.", 4, false);
        }
        // The sealed body is wrapped by the endpoint's device prefix and posted to its register
        // URL. The reply must follow the same framing that receiveResponse checks.
        byte[] encrypted = HttpExchange.post(endpoint.getRegisterUrl(), endpoint.withDevicePrefix(sealed), timeout);
        if (encrypted.length >= 29 && (encrypted[0] & 0xff) == 1) {
            byte[] echoed = CryptoBox.copy(encrypted, 1, 12);
            if (!CryptoBox.constantTimeEquals(echoed, 0, nonce, 0, 12)) {
                throw new LoadException("Прокси вернул чужой nonce.", 4, false);
            }
            byte[] payload;
            try {
                payload = CryptoBox.open(endpoint.key, echoed, encrypted, true);
            } catch (CryptoException bad) {
                throw new LoadException("Прокси не прошёл проверку подписи. Проверь ключ.", 4, false);
            }
            try {
                WireReader wire = new WireReader(payload);
                Response response = new Response(null);
                response.proxyIndex = mode;
                response.endpoint = endpoint;
                response.status = wire.readByte();
                response.cookies = wire.readUtf();
                response.text = wire.readUtf();
                response.payload = wire.readRemaining();
                clientInfo.addSetCookies(response.cookies);
                return response;
            } catch (IOException badPayload) {
                throw unexpectedResponse();
            }
        }
        throw new LoadException("Прокси вернул повреждённый ответ.", 4, false);
    }

    /**
     * Only status 0 passes. Any other status becomes a kind 4 LoadException whose reason is the
     * status.
     */
    private void checkResponse(Response response) throws LoadException {
        if (response.status != 0) {
            throw errorFor(response);
        }
    }

    /**
     * Uses the proxy's own message when present, otherwise a generic text built from the status
     * name.
     */
    private LoadException errorFor(Response response) {
        String text = response.text;
        if (text == null || text.length() == 0) {
            text = "Прокси: " + ErrorText.statusName(response.status) + ".";
        }
        return new LoadException(text, 4, response.status);
    }

    /**
     * Shared by all decoders for payloads that fail to parse: kind 4, reason 4.
     */
    private LoadException unexpectedResponse() {
        return new LoadException("Прокси вернул непонятный ответ.", 4, 4);
    }

    private Endpoint getEndpoint(int mode) throws LoadException {
        // Registration is allowed here, so the first use of proxy 0 may register a device key as a
        // side effect.
        return resolveEndpoint(mode, true);
    }

    // Proxy 1 prefers the per-device key; it falls back to the configured key only after the device was rejected.
    private Endpoint resolveEndpoint(int mode, boolean allowRegister) throws LoadException {
        // Proxy 0 uses config.user and userKey, proxy 1 uses relay and relayKey. When the pool has
        // no pair and the device is not rejected, this throws a retryable kind 2 error instead of
        // using the configured key. The same happens if no configured key exists. The method
        // returns null when the address or key is empty.
        String url = mode == 0 ? config.user : config.relay;
        String key = mode == 0 ? config.userKey : config.relayKey;
        if (mode == 0 && url != null && url.length() > 0 && proxyPool.isConfigured() && !proxyPool.isDeviceRejected()) {
            DeviceKeyPair pair = proxyPool.getDeviceKeyPair();
            if (pair == null && allowRegister) {
                proxyPool.register(url);
                // After registration, rejection is checked before reading the pair, so a rejected
                // device falls through to the configured key.
                pair = proxyPool.isDeviceRejected() ? null : proxyPool.getDeviceKeyPair();
            }
            if (pair != null) {
                try {
                    return new Endpoint(url, pair.id, pair.secret);
                } catch (IllegalArgumentException badKey) {
                    // Invalid key material becomes a non-retryable kind 1 error, which stops
                    // request from trying the other proxy.
                    throw new LoadException("Прокси 1: " + badKey.getMessage(), 1, false);
                }
            }
            if (!proxyPool.isDeviceRejected() || key == null || key.length() == 0) {
                throw new LoadException("Ключ устройства не создан: " + proxyPool.getStatusText() + ".", 2, true);
            }
        }
        if (url != null && url.length() != 0 && key != null && key.length() != 0) {
            try {
                return new Endpoint(url, key);
            } catch (IllegalArgumentException badKey) {
                throw new LoadException("Прокси " + (mode + 1) + ": " + badKey.getMessage(), 1, false);
            }
        }
        return null;
    }

    private void notifyChanged() {
        // A null listener is allowed; changes then stay only in the config object.
        if (listener != null) {
            listener.onConfigChanged(config);
        }
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original Throwable is thrown
        // unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(...)"
        // to end their method.
        throw (T) thrown;
    }

}
