/*
 * Reads, writes, deletes and lists files under a fixed root through MIDP file connections,
 * implementing Storage. Each path is the root string followed directly by the name, with no
 * separator added. Every method opens its own connection and closes it in a finally block, so no
 * state is shared between calls. Read and write pass failures to the caller, while delete, list,
 * size and lastModified absorb them and return nothing, an empty array or zero.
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

import lombok.SneakyThrows;

final class FileStore implements Storage {
    private final String root;

    FileStore(String root) {
        this.root = root;
    }

    /**
     * Returns null when the file does not exist. It copies the file in 4096-byte chunks and throws
     * an IOException once more than 2 MB has been collected, so the whole file is never held
     * beyond that limit. SneakyThrows lets checked exceptions escape without a throws clause.
     */
    @SneakyThrows
    public byte[] read(String name) {
        FileConnection connection = null;
        InputStream stream = null;
        try {
            connection = (FileConnection) Connector.open(new StringBuffer().append(root).append(name).toString(), Connector.READ);
            if (!connection.exists()) return null;
            stream = connection.openInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                output.write(buffer, 0, count);
                if (output.size() > 2 * 1024 * 1024) throw new IOException("cache file too big");
            }
            return output.toByteArray();
        } finally {
            // The stream is closed before its connection.
            closeInput(stream);
            closeConnection(connection);
        }
    }

    /**
     * Replaces the file: an existing file is deleted and then created again, so the old content is
     * gone even if the new write fails.
     */
    @SneakyThrows
    public void write(String name, byte[] data) {
        FileConnection connection = null;
        OutputStream stream = null;
        try {
            connection = (FileConnection) Connector.open(new StringBuffer().append(root).append(name).toString(), Connector.READ_WRITE);
            if (connection.exists()) connection.delete();
            connection.create();
            stream = connection.openOutputStream();
            stream.write(data);
            stream.flush();
        } catch (Throwable e) {
            try {
                if (connection != null && connection.exists()) connection.delete();
            } catch (Throwable ignored) {
            }
            if (e instanceof Exception) throw (Exception) e;
            // A Throwable that is not an Exception, such as an Error, is passed on as an
            // IOException carrying its text.
            throw new IOException(e.toString());
        } finally {
            closeOutput(stream);
            closeConnection(connection);
        }
    }

    /**
     * Any error, including a missing file, is swallowed, so callers cannot tell whether anything
     * was removed.
     */
    public void delete(String name) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(new StringBuffer().append(root).append(name).toString(), Connector.READ_WRITE);
            connection.delete();
        } catch (Throwable ignored) {
        } finally {
            closeConnection(connection);
        }
    }

    public String[] list() {
        FileConnection connection = null;
        try {
            try {
                // Opens the root read-only first and falls back to read-write only if that open
                // throws.
                connection = (FileConnection) Connector.open(root, Connector.READ);
            } catch (Throwable readFirst) {
                connection = (FileConnection) Connector.open(root, Connector.READ_WRITE);
            }
            // A missing root or a root that is not a directory gives an empty array rather than
            // null.
            if (!connection.exists() || !connection.isDirectory()) return new String[0];
            Enumeration enumeration = connection.list();
            Vector vector = new Vector();
            while (enumeration != null && enumeration.hasMoreElements()) {
                String entry = (String) enumeration.nextElement();
                // Names ending in "/" are directories and are left out, so only plain files are
                // returned.
                if (entry != null && !entry.endsWith("/")) vector.addElement(entry);
            }
            String[] names = new String[vector.size()];
            for (int i = 0; i < names.length; i++) names[i] = (String) vector.elementAt(i);
            return names;
        } catch (Throwable e) {
            return new String[0];
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Returns 0 both for a missing file and on any error, so 0 does not show whether the file
     * exists.
     */
    public long size(String name) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(new StringBuffer().append(root).append(name).toString(), Connector.READ);
            return connection.exists() ? connection.fileSize() : 0;
        } catch (Throwable e) {
            return 0;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * As with size, 0 stands for a missing file or a failed lookup.
     */
    public long lastModified(String name) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(new StringBuffer().append(root).append(name).toString(), Connector.READ);
            return connection.exists() ? connection.lastModified() : 0;
        } catch (Throwable e) {
            return 0;
        } finally {
            closeConnection(connection);
        }
    }

    private static void closeConnection(FileConnection connection) {
        if (connection != null) {
            try {
                connection.close();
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
}
