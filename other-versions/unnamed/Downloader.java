/*
 * Streams an HTTP GET response into a local file, recreating the file first and deleting it again
 * if the transfer does not finish. A shared lock lets only one download run at a time, and that
 * download reports progress through the static TransferStatus fields. Any checked failure leaves
 * as an unchecked throwable through rethrow. The other public methods check whether a stored file
 * exists with the expected size, and delete files on a best-effort basis.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class Downloader {
    /**
     * Concurrent callers of download wait here in turn, so TransferStatus never mixes the byte
     * counts of two transfers.
     */
    private static final Object LOCK = new Object();

    /**
     * Returns fileName on success; a non-200 status, an empty body, an I/O error or anything
     * thrown by TransferStatus.checkCancelled propagates unchecked, so callers must catch
     * Throwable.
     */
    public static String download(String url, String fileName, int knownSize) {
        synchronized (LOCK) {
            return downloadInternal(url, fileName, knownSize);
        }
    }

    private static String downloadInternal(String url, String fileName, int knownSize) {
        try {
            // Progress starts before the inner try, so finish() in the finally runs on every path
            // once begin has returned.
            TransferStatus.begin("Скачано", knownSize);
            FileConnection file = null;
            InputStream in = null;
            OutputStream out = null;
            HttpConnection connection = null;
            boolean ok = false;
            try {
                // Any earlier file of this name is removed before the request; if the download
                // then fails, the finally deletes the new file too, so no old copy survives.
                file = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
                if (file.exists()) {
                    file.delete();
                }
                file.create();
                out = file.openOutputStream();
                // The third argument asks the platform to raise an exception on timeouts instead
                // of blocking indefinitely.
                connection = (HttpConnection) Connector.open(url, Connector.READ, true);
                connection.setRequestMethod(HttpConnection.GET);
                int code = connection.getResponseCode();
                // Only 200 counts as success; a 302 redirect, for example, ends with IOException
                // "HTTP 302" and the file is removed.
                if (code != HttpConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }

                in = connection.openInputStream();
                byte[] buffer = new byte[16 * 1024];
                int total = 0;
                int read;
                // Progress and the cancel check come after each written chunk, so a cancel stops
                // mid-file and the finally cleans up the partial data.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    total += read;
                    TransferStatus.bytesDone = total;
                    TransferStatus.checkCancelled();
                }
                out.flush();
                // A zero-byte body is treated as a failure, which matches isCachedFileValid
                // rejecting files of size 0.
                if (total == 0) {
                    throw new IOException("пустой файл");
                }
                // ok becomes true only after the flush and the size check, so only a complete,
                // non-empty file escapes deletion in the finally.
                ok = true;
                return fileName;
            } finally {
                // Streams are closed before their connections; each helper swallows its own error
                // so every later close still runs.
                closeOutputStream(out);
                closeInputStream(in);
                closeHttpConnection(connection);
                closeConnection(file);
                // A failed or incomplete download leaves no partial file behind
                if (!ok) {
                    deleteFile(fileName);
                }
                TransferStatus.finish();
            }
        } catch (Throwable e) {
            // rethrow lets checked exceptions such as IOException leave without a throws clause.
            throw rethrow(e);
        }
    }

    /**
     * A file is valid when it exists, is non-empty and, if expectedSize is positive, has exactly
     * that size; expectedSize 0 accepts any non-empty file, 5000 requires exactly 5000 bytes, and
     * any error counts as invalid.
     */
    public static boolean isCachedFileValid(String fileName, int expectedSize) {
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(fileName, Connector.READ);
            if (!file.exists()) {
                return false;
            }
            long size = file.fileSize();
            return size > 0 && (expectedSize <= 0 || size == expectedSize);
        } catch (Throwable ignored) {
            return false;
        } finally {
            closeConnection(file);
        }
    }

    /**
     * Errors are swallowed, so callers cannot tell whether the file was removed.
     */
    public static void deleteFile(String fileName) {
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable ignored) {
        } finally {
            closeConnection(file);
        }
    }

    private static void closeConnection(FileConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void closeInputStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void closeOutputStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void closeHttpConnection(HttpConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast is not checked at run time, so the original throwable is
        // thrown unchanged; the RuntimeException return type lets callers write throw rethrow(e)
        // to satisfy the compiler.
        throw (T) thrown;
    }
}
