/*
 * Opens a streaming HTTP POST to the proxy and hands back an object from which the caller pulls
 * the response body in pieces. A background Watchdog thread closes the connection once no bytes
 * have arrived for the idle timeout, which makes a stuck read fail instead of hanging. Each
 * successful read calls touch to reset that timer, and timedOut lets the caller tell such a close
 * from a real network error. A returned StreamCall owns the connection, its input and the running
 * watchdog, and close must be called to stop the thread and release them.
 */
package ej.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** POST guarded by an idle watchdog so a wedged read cannot block forever. */
public final class StreamCall {
    private final HttpConnection connection;
    private final InputStream input;
    private final Watchdog watchdog;

    private StreamCall(HttpConnection connection, InputStream input, Watchdog watchdog) {
        this.connection = connection;
        this.input = input;
        this.watchdog = watchdog;
    }

    /** Opens a stream POST. The timeout is an idle timeout reset by response bytes. */
    static StreamCall open(String url, byte[] body, int timeoutMs) throws ProxyException {
        try {
            // An HTTP 400 on the first try leads to exactly one more try without Content-Length.
            // Every other failure propagates unchanged.
            return openOnce(url, body, timeoutMs, true);
        } catch (ProxyException e) {
            if (e.kind == ProxyException.KIND_HTTP && e.httpStatus == 400) {
                // Retry once without Content-Length on HTTP 400.
                return openOnce(url, body, timeoutMs, false);
            }
            throw e;
        }
    }

    private static StreamCall openOnce(String url, byte[] body, int timeoutMs, boolean contentLength)
            throws ProxyException {
        HttpConnection connection = null;
        Watchdog watchdog = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            if (contentLength) {
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            }
            // The watchdog starts before the body is written, so a stalled upload or a slow
            // response code is also limited by the idle timeout.
            watchdog = new Watchdog(connection, timeoutMs);
            watchdog.start();
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.flush();
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                closeQuietly(connection);
                // The watchdog may have closed the connection during getResponseCode, which can
                // surface as a bogus status. Checking the timeout flag first reports that case as
                // a timeout.
                if (watchdog.isTimedOut()) {
                    throw new ProxyException("Таймаут прокси.",
                        ProxyException.KIND_TRANSPORT, true);
                }
                throw new ProxyException("Прокси ответил HTTP " + status + ".",
                        ProxyException.KIND_HTTP, status, status >= 500);
            }
            InputStream input = connection.openInputStream();
            // Opening the input counts as activity, so the first read gets a full idle window.
            watchdog.touch();
            return new StreamCall(connection, input, watchdog);
        } catch (ProxyException e) {
            // Every failure path stops the watchdog and closes the connection here. Only the
            // successful return hands both over to the new StreamCall.
            if (watchdog != null) {
                watchdog.finish();
            }
            closeQuietly(connection);
            throw e;
        } catch (IOException e) {
            if (watchdog != null) {
                watchdog.finish();
            }
            closeQuietly(connection);
            if (watchdog != null && watchdog.isTimedOut()) {
                throw new ProxyException("Таймаут прокси.", ProxyException.KIND_TRANSPORT, true);
            }
            throw new ProxyException("Нет связи с прокси.", ProxyException.KIND_TRANSPORT, true);
        } catch (RuntimeException e) {
            if (watchdog != null) {
                watchdog.finish();
            }
            closeQuietly(connection);
            throw new ProxyException("Неверный адрес прокси.", ProxyException.KIND_CONFIG, false);
        }
    }

    /** Reads until {@code len} bytes arrive or the stream ends; returns -1 if nothing was read. */
    public int readFully(byte[] buffer, int start, int len) throws IOException {
        int total = 0;
        // Returns a short count only at end of stream. For example, asking for 10 bytes when 6
        // remain returns 6, and the next call returns -1.
        while (total < len) {
            int n = input.read(buffer, start + total, len - total);
            if (n < 0) {
                return total == 0 ? -1 : total;
            }
            total += n;
            watchdog.touch();
        }
        return total;
    }

    /** Reads the rest of the response body, failing once it reaches {@code limit} bytes. */
    public byte[] readRest(int limit) throws IOException {
        byte[] buffer = new byte[512];
        int size = 0;
        for (;;) {
            // The buffer doubles from 512 and is clamped to limit, so with limit 1000 it grows
            // 512, 1000. When a full buffer already holds limit bytes, the call throws before the
            // read that could find end of stream, so a body of exactly limit bytes also fails.
            if (size == buffer.length) {
                if (size >= limit) {
                    throw new IOException("response too big");
                }
                byte[] grown = new byte[Math.min(limit, buffer.length * 2)];
                System.arraycopy(buffer, 0, grown, 0, size);
                buffer = grown;
            }
            int n = input.read(buffer, size, buffer.length - size);
            if (n < 0) {
                break;
            }
            size += n;
            watchdog.touch();
        }
        // When the last growth happened to fill the buffer exactly, it is returned as is instead
        // of being copied.
        if (size == buffer.length) {
            return buffer;
        }
        byte[] exact = new byte[size];
        System.arraycopy(buffer, 0, exact, 0, size);
        return exact;
    }

    public boolean timedOut() {
        return watchdog.isTimedOut();
    }

    public void close() {
        // The watchdog is stopped before the streams are closed, so this close is never recorded
        // as a timeout.
        watchdog.finish();
        try {
            input.close();
        } catch (IOException ignored) {
        }
        closeQuietly(connection);
    }

    private static void closeQuietly(HttpConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Closes the connection once no activity was seen for {@code idleMs}. */
    private static final class Watchdog extends Thread {
        private final HttpConnection connection;
        private final int idleMs;
        private volatile long lastActivity;
        private volatile boolean finished;
        private volatile boolean timedOut;

        Watchdog(HttpConnection connection, int idleMs) {
            this.connection = connection;
            this.idleMs = idleMs;
            this.lastActivity = System.currentTimeMillis();
        }

        void touch() {
            lastActivity = System.currentTimeMillis();
        }

        /**
         * The check runs every 250 ms, so a timeout fires up to about a quarter second after
         * idleMs has passed.
         */
        public void run() {
            for (;;) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
                if (finished) {
                    return;
                }
                if (System.currentTimeMillis() - lastActivity > idleMs) {
                    timedOut = true;
                    try {
                        // Closing the connection from this thread is what unblocks a read stuck in
                        // another thread. That read then fails with an IOException, and isTimedOut
                        // explains it.
                        connection.close();
                    } catch (IOException ignored) {
                    }
                    return;
                }
            }
        }

        boolean isTimedOut() {
            return timedOut;
        }

        void finish() {
            finished = true;
            interrupt();
        }
    }
}
