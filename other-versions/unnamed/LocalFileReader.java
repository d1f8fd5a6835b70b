/*
 * Opens a local file for sequential block reads and reports its size. The constructor rejects
 * missing files and directories, and each instance owns its connection and stream until close().
 * Every failure surfaces as an unchecked rethrown throwable.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class LocalFileReader {
    private FileConnection connection;
    private InputStream stream;
    private int size;

    public LocalFileReader(String fileName) {
        try {
            // A missing path or a directory closes the connection, then fails with IOException.
            connection = (FileConnection) Connector.open(fileName, Connector.READ);
            if (!connection.exists() || connection.isDirectory()) {
                close();
                throw new IOException("файл не найден");
            }
            // The size is cast to int, so files of 2 GB or more do not report a correct size.
            size = (int) connection.fileSize();
            stream = connection.openInputStream();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public int getSize() {
        return size;
    }

    // Fills the buffer as far as possible; -1 when nothing was read
    public int read(byte[] buffer) {
        try {
            int total = 0;
            // A single stream read may return fewer bytes than asked, so this loops; with a 16 KB
            // buffer and 10 KB left, the call returns 10240 and the next returns -1.
            while (total < buffer.length) {
                int read = stream.read(buffer, total, buffer.length - total);
                if (read < 0) {
                    break;
                }
                total += read;
            }
            return total == 0 ? -1 : total;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Nulls each field after closing it, so repeated calls do nothing more.
     */
    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
            stream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
            connection = null;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
