/*
 * Sends one blocking POST to the proxy and returns the whole response body, capped at MAX_RESPONSE
 * bytes. A Watchdog thread closes the connection once a fixed time has passed since it started,
 * regardless of activity, and that turns a hung call into an IOException. Every failure becomes a
 * ProxyException whose kind, HTTP status and retryable flag tell the caller what went wrong.
 * Download progress is reported through Progress only when no other progress display is already
 * running.
 */
package ej.net;

import ej.util.Progress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Blocking HTTP POST to the proxy. */
public final class Transport {
    /** Hard cap on a proxy response. */
    private static final int MAX_RESPONSE = 1024 * 1024;

    private Transport() {
    }

    /**
     * Performs one POST and returns the response bytes. Blocks. The timeout closes the
     * connection from another thread.
     *
     * @throws ProxyException on any failure; the message is human-readable (Russian).
     */
    public static byte[] post(String url, byte[] body, int timeoutMs) throws ProxyException {
        try {
            return postOnce(url, body, timeoutMs, true);
        } catch (ProxyException e) {
            // Any HTTP 400 gets exactly one repeat without the Content-Length header.
            if (e.kind == ProxyException.KIND_HTTP && e.httpStatus == 400) {
                // Retry once without Content-Length on HTTP 400.
                return postOnce(url, body, timeoutMs, false);
            }
            throw e;
        }
    }

    private static byte[] postOnce(String url, byte[] body, int timeoutMs, boolean contentLength)
            throws ProxyException {
        HttpConnection connection = null;
        InputStream input = null;
        Watchdog watchdog = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            if (contentLength) {
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            }
            // The watchdog covers the body upload, the status line and the whole download
            // together. Unlike the idle watchdog in StreamCall, reading data does not extend the
            // deadline.
            watchdog = new Watchdog(connection, timeoutMs);
            watchdog.start();

            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.flush();
            out.close();

            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                // 4xx/5xx arrive here, not as exceptions; read no body.
                closeQuietly(connection);
                // A close by the watchdog during getResponseCode is reported as a timeout rather
                // than as the status it produced.
                if (watchdog.isTimedOut()) {
                    throw new ProxyException("Таймаут прокси.",
                        ProxyException.KIND_TRANSPORT, true);
                }
                throw new ProxyException("Прокси ответил HTTP " + status + ".",
                        ProxyException.KIND_HTTP, status, status >= 500);
            }

            // getLength is -1 when the length is unknown, so that case passes here and is limited
            // only by the running total below. Past this check the length fits in an int, which
            // makes the casts below safe.
            long length = connection.getLength();
            if (length > MAX_RESPONSE) {
                throw new ProxyException("Ответ прокси слишком большой.",
                    ProxyException.KIND_PROTOCOL, false);
            }
            input = connection.openInputStream();
            // Only starts and ends Progress itself when nobody else has; otherwise an outer
            // operation's progress would be reset.
            boolean ownProgress = !Progress.active;
            if (ownProgress) {
                Progress.begin("Получено", length > 0 ? (int) length : 0);
            }
            try {
                ByteArrayOutputStream result = new ByteArrayOutputStream(
                        length > 0 ? (int) length : 512);
                byte[] buffer = new byte[2048];
                int total = 0;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    total += read;
                    // The running total is checked before the chunk is stored, so memory never
                    // holds more than MAX_RESPONSE plus one buffer.
                    if (total > MAX_RESPONSE) {
                        throw new ProxyException("Ответ прокси слишком большой.",
                            ProxyException.KIND_PROTOCOL, false);
                    }
                    if (ownProgress) {
                        Progress.step(read);
                    }
                    result.write(buffer, 0, read);
                }
                byte[] data = result.toByteArray();
                // A watchdog close can end the read loop with what looks like a normal end of
                // stream. Checking the flag afterwards keeps a truncated body from being returned
                // as complete.
                if (watchdog.isTimedOut()) {
                    throw new ProxyException("Таймаут прокси.",
                        ProxyException.KIND_TRANSPORT, true);
                }
                return data;
            } finally {
                if (ownProgress) {
                    Progress.end();
                }
            }
        } catch (ProxyException e) {
            // Exceptions raised above are passed through as they are, ahead of the broader
            // handlers below.
            throw e;
        } catch (IOException e) {
            if (watchdog != null && watchdog.isTimedOut()) {
                throw new ProxyException("Таймаут прокси.", ProxyException.KIND_TRANSPORT, true);
            }
            throw new ProxyException("Нет связи с прокси.", ProxyException.KIND_TRANSPORT, true);
        } catch (RuntimeException e) {
            // E.g. a malformed proxy URL rejected by Connector.open.
            throw new ProxyException("Неверный адрес прокси.", ProxyException.KIND_CONFIG, false);
        } finally {
            // Runs on every path, success included, so the watchdog thread and the connection
            // never outlive the call.
            if (watchdog != null) {
                watchdog.finish();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            closeQuietly(connection);
        }
    }

    private static void closeQuietly(HttpConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Closes the connection {@code timeoutMs} after start unless {@link #finish()} came first. */
    private static final class Watchdog extends Thread {
        private final HttpConnection connection;
        private final int timeoutMs;
        private volatile boolean finished;
        private volatile boolean timedOut;

        Watchdog(HttpConnection connection, int timeoutMs) {
            this.connection = connection;
            this.timeoutMs = timeoutMs;
        }

        public void run() {
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                // finish interrupts the sleep, so an early finish ends the thread right away.
                return; // finished early
            }
            // The flag also covers a finish that arrives just as the sleep ends, so a call that
            // already completed is never marked as timed out.
            if (!finished) {
                timedOut = true;
                try {
                    connection.close();
                } catch (IOException ignored) {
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
