/*
 * Stores byte arrays as files under a fixed root URL through JSR-75 FileConnection, with each name
 * appended directly to the root. Every method opens its own connection and closes it in finally,
 * so no connection state is kept between calls. read and write pass failures on as unchecked
 * throws of the original exception. delete, list, size and lastModified swallow errors and return
 * nothing, an empty array or zero.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileCacheStore implements FileStore {
    /**
     * URL prefix for every file; names are concatenated to it without a separator, so any
     * separator must already end this string.
     */
    private final String root;


    FileCacheStore(String root) {
        this.root = root;
    }

    public byte[] read(String name) {
        try {
            FileConnection fc = null;
            InputStream in = null;
            try {
                fc = (FileConnection) Connector.open(root + name, Connector.READ);
                // A missing file yields null instead of an exception.
                if (!fc.exists()) {
                    return null;
                }
                in = fc.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Reading fails with an IOException once more than 2 MiB (2,097,152 bytes) is
                    // buffered; the check runs after each chunk of up to 4096 bytes, so the buffer
                    // can pass the limit by at most one chunk.
                    if (out.size() > 2 * 1024 * 1024) {
                        throw new java.io.IOException("cache file too big");
                    }
                }
                return out.toByteArray();
            } finally {
                closeInput(in);
                closeConnection(fc);
            }
        } catch (Throwable e) {
            // sneakyThrow rethrows the checked exception unchanged even though read declares no
            // throws clause.
            throw sneakyThrow(e);
        }
    }

    public void write(String name, byte[] data) {
        try {
            FileConnection fc = null;
            OutputStream out = null;
            try {
                fc = (FileConnection) Connector.open(root + name, Connector.READ_WRITE);
                // The old file is deleted and a new one created, so no stale bytes past the new
                // length can remain.
                if (fc.exists()) {
                    fc.delete();
                }
                fc.create();
                out = fc.openOutputStream();
                out.write(data);
                out.flush();
            } catch (Throwable e) {
                // On failure the partly written file is removed so a later read cannot return
                // truncated data; errors from this cleanup are dropped so the original failure is
                // the one rethrown.
                try {
                    if (fc != null && fc.exists()) {
                        fc.delete();
                    }
                } catch (Throwable ignored) {
                }
                // Exceptions are rethrown unchanged, and other Throwables such as Errors are
                // wrapped in an IOException that carries their text; the outer catch then passes
                // either one on.
                if (e instanceof Exception) {
                    throw (Exception) e;
                }
                throw new IOException(e.toString());
            } finally {
                closeOutput(out);
                closeConnection(fc);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void delete(String name) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(root + name, Connector.READ_WRITE);
            // Any failure here, including one from a missing file, is ignored, so delete never
            // throws.
            fc.delete();
        } catch (Throwable ignored) {
        } finally {
            closeConnection(fc);
        }
    }

    public String[] list() {
        FileConnection fc = null;
        try {
            try {
                fc = (FileConnection) Connector.open(root, Connector.READ);
            } catch (Throwable e) {
                // If the read-only open throws, a read-write open is tried; a failure there falls
                // to the outer catch and yields an empty list.
                fc = (FileConnection) Connector.open(root, Connector.READ_WRITE);
            }
            // A missing root, or a root that is not a directory, is treated as an empty store.
            if (!fc.exists() || !fc.isDirectory()) {
                return new String[0];
            }
            Enumeration en = fc.list();
            Vector out = new Vector();
            while (en != null && en.hasMoreElements()) {
                String fname = (String) en.nextElement();
                // FileConnection lists subdirectories with a trailing slash, so skipping those
                // returns only plain file names relative to root.
                if (fname == null || fname.endsWith("/")) {
                    continue;
                }
                out.addElement(fname);
            }
            String[] arr = new String[out.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = (String) out.elementAt(i);
            }
            return arr;
        } catch (Throwable e) {
            return new String[0];
        } finally {
            closeConnection(fc);
        }
    }

    public long size(String name) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(root + name, Connector.READ);
            // Returns 0 both for a missing file and on any error, so 0 does not tell an empty file
            // apart from an absent one.
            return fc.exists() ? fc.fileSize() : 0;
        } catch (Throwable e) {
            return 0;
        } finally {
            closeConnection(fc);
        }
    }

    public long lastModified(String name) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(root + name, Connector.READ);
            // Follows the same rule as size: a missing file or any error gives 0.
            return fc.exists() ? fc.lastModified() : 0;
        } catch (Throwable e) {
            return 0;
        } finally {
            closeConnection(fc);
        }
    }

    /**
     * The close helpers accept null and swallow close errors, so cleanup in finally cannot replace
     * the real outcome.
     */
    private static void closeConnection(FileConnection con) {
        if (con != null) {
            try {
                con.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void closeInput(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void closeOutput(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Пробрасывает проверяемое исключение без объявления его в throws. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
