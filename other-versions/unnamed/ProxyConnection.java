/*
 * Sends one POST to the proxy and wraps the open connection, its response stream and a
 * TimeoutWatchdog thread that closes the connection after a stretch with no progress.
 * openConnection writes the body, checks for HTTP 200 and returns the wrapper; on any failure it
 * cancels the watchdog, closes the connection and raises a ProxyException. Each chunk read through
 * readInto or readAll touches the watchdog, so the timeout measures inactivity rather than total
 * time. close cancels the watchdog and then releases the stream and the connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP channel to the proxy. One request at a time; the caller reads the body
 * and then calls {@link #close()}.
 */
public final class ProxyConnection {

    private final HttpConnection connection;
    private final InputStream input;
    private final TimeoutWatchdog watchdog;

    private ProxyConnection(HttpConnection connection, InputStream input,
            TimeoutWatchdog watchdog) {
        this.connection = connection;
        this.input = input;
        this.watchdog = watchdog;
    }

    /** Send {@code body} to {@code url}; returns once the headers arrived. */
    static ProxyConnection post(String url, byte[] body, int timeoutMs)
            throws ProxyException {
        // Only a failure of kind 3 with status 400 gets the second try; any error from that second
        // attempt reaches the caller unchanged.
        try {
            return openConnection(url, body, timeoutMs, true);
        } catch (ProxyException e) {
            if (e.kind == 3
                    && e.httpStatus == 400) {
                // Try once more without the Content-Length header.
                return openConnection(url, body, timeoutMs, false);
            }
            throw e;
        }
    }

    private static ProxyConnection openConnection(String url,
            byte[] body, int timeoutMs, boolean contentLength)
            throws ProxyException {
        HttpConnection conn = null;
        TimeoutWatchdog wd = null;
        try {
            // The third argument asks the connector to raise timeout exceptions for this
            // connection.
            conn = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE, true);
            conn.setRequestMethod(HttpConnection.POST);
            if (contentLength) {
                conn.setRequestProperty("Content-Length",
                        String.valueOf(body.length));
            }

            // The watchdog's clock starts in its constructor, and it runs before the body is
            // written, so writing and waiting for the status line both count against timeoutMs.
            wd = new TimeoutWatchdog(conn, timeoutMs);
            wd.start();

            OutputStream os = conn.openOutputStream();
            os.write(body);
            os.flush();
            os.close();

            // This blocks until the status line arrives; if the watchdog closes the connection
            // meanwhile, the resulting IOException goes to the catch below.
            int code = conn.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                closeQuietly(conn);
                // A non-200 status seen after the watchdog fired is reported as a timeout, not as
                // the status code.
                if (wd.isTimedOut()) {
                    throw new ProxyException("Таймаут прокси.",
                            2, true);
                }
                // Only server errors are retryable: 503 gives retryable true, while 404 gives
                // false.
                throw new ProxyException(
                        "Прокси ответил HTTP " + code + ".",
                        3, code, code >= 500);
            }

            InputStream is = conn.openInputStream();
            // Resetting the clock here gives the body read a full timeout counted from the moment
            // the headers arrived.
            wd.touch();
            return new ProxyConnection(conn, is, wd);

        } catch (ProxyException e) {
            // A ProxyException thrown inside the try lands here too; the connection may already be
            // closed, and any IOException from closing it again is swallowed.
            if (wd != null) wd.cancel();
            closeQuietly(conn);
            throw e;
        } catch (IOException e) {
            if (wd != null) wd.cancel();
            closeQuietly(conn);
            // Both branches use kind 2 and are retryable; only the watchdog flag decides between
            // the timeout message and the no-connection message.
            if (wd != null && wd.isTimedOut()) {
                throw new ProxyException("Таймаут прокси.",
                        2, true);
            }
            throw new ProxyException("Нет связи с прокси.",
                    2, true);
        } catch (RuntimeException e) {
            // Malformed URL or another connector error.
            if (wd != null) wd.cancel();
            // Kind 1 and not retryable, since an unusable address fails the same way on every
            // attempt.
            closeQuietly(conn);
            throw new ProxyException("Неверный адрес прокси.",
                    1, false);
        }
    }

    /** Read up to {@code len} bytes; -1 if the stream ended before any byte. */
    public int readInto(byte[] buffer, int offset, int len) throws IOException {
        // Keeps reading until len bytes are in. For example, with len 100, a read of 60 followed
        // by end of stream returns 60.
        int done = 0;
        while (done < len) {
            int n = input.read(buffer, offset + done, len - done);
            if (n < 0) {
                return done == 0 ? -1 : done;
            }
            done += n;
            watchdog.touch();
        }
        return done;
    }

    /** Read the whole response, up to {@code maxLen} bytes. */
    public byte[] readAll(int maxLen) throws IOException {
        // Starts at 512 bytes and doubles up to maxLen. With maxLen 1500 the buffer grows 512,
        // 1024, 1500. The size check runs before the read that would see the end, so a body must
        // be shorter than maxLen to be accepted.
        byte[] buf = new byte[512];
        int got = 0;
        while (true) {
            if (got == buf.length) {
                if (got >= maxLen) {
                    throw new IOException("response too big");
                }
                // Double the buffer, but never beyond maxLen.
                byte[] bigger = new byte[buf.length * 2 > maxLen
                        ? maxLen : buf.length * 2];
                System.arraycopy(buf, 0, bigger, 0, got);
                buf = bigger;
            }
            int n = input.read(buf, got, buf.length - got);
            if (n < 0) {
                break;
            }
            got += n;
            watchdog.touch();
        }
        // A body that exactly fills the buffer is returned without a copy.
        if (got == buf.length) {
            return buf;
        }
        byte[] exact = new byte[got];
        System.arraycopy(buf, 0, exact, 0, got);
        return exact;
    }

    /** Did the channel die from the idle timeout? */
    public boolean isTimedOut() {
        return watchdog.isTimedOut();
    }

    public void close() {
        // Cancelling first means a later wake-up of the watchdog returns without marking a
        // timeout.
        watchdog.cancel();
        try {
            input.close();
        } catch (IOException ignored) {
        }
        closeQuietly(connection);
    }

    /**
     * conn is null when Connector.open itself threw, hence the null check.
     */
    private static void closeQuietly(HttpConnection c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
