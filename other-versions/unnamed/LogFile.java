/*
 * Writes daily log text to files named ej2me-<8 chars>.log in an ej2me-logs folder under a
 * writable file-system root, and lists, reads, trims and deletes those files. appendToFile first
 * tries an in-place append through writeFile. After the first error it switches for good to
 * appendContent, which keeps one day's text in a StringBuffer and rewrites the whole file from it.
 * listLogFiles feeds trimOldLogs and deleteAllLogs, and deleteFile clears the buffer when it
 * removes the buffered day. Every method that touches the buffer or currentFile runs under the
 * instance lock.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class LogFile {
    private final String baseDir;
    private final String logDir;
    /**
     * Once set, it stays true for the life of this object; nothing resets it.
     */
    private boolean dirChecked;
    private final StringBuffer buffer = new StringBuffer();
    /**
     * The date that buffer currently mirrors; an empty string means nothing is loaded.
     */
    private String currentFile = "";

    LogFile(String s) {
        // A null argument triggers findLogRoot; if no writable root is found, logDir stays null
        // and isAvailable reports false.
        baseDir = s != null ? s : findLogRoot();
        logDir = baseDir == null ? null : baseDir + "ej2me-logs/";
    }

    boolean isAvailable() {
        return logDir != null;
    }

    String getRoot() {
        return baseDir == null ? "" : baseDir;
    }

    static String fileNameFor(String date) {
        return "ej2me-" + date + ".log";
    }

    static boolean isLogFileName(String name) {
        // Accepts only 18-character names: the 6-character prefix, 8 characters for the date and
        // the 4-character suffix. extractDate relies on this fixed layout.
        return name != null && name.length() == "ej2me-".length() + 8 + ".log".length()
                && name.startsWith("ej2me-") && name.endsWith(".log");
    }

    static String extractDate(String name) {
        return name.substring("ej2me-".length(), "ej2me-".length() + 8);
    }

    synchronized boolean appendToFile(String date, String payload) {
        if (logDir == null) {
            return false;
        }
        // The folder is checked and created on demand on every call, so a deleted folder is
        // recreated before writing.
        if (!ensureDirectory()) {
            return false;
        }
        // Once appending fails, the whole file is rewritten from the buffer instead
        if (!dirChecked) {
            int written = writeFile(date, payload);
            if (written >= 0) {
                // A result of 0 (file over its size limit) returns false without retrying; only -1
                // falls through to the rewrite path.
                return written == 1;
            }
            dirChecked = true;
        }
        return appendContent(date, payload);
    }

    // Returns 1 when written, 0 when the file is full, -1 on error
    private int writeFile(String date, String payload) {
        FileConnection fc = null;
        OutputStream os = null;
        try {
            fc = (FileConnection) Connector.open(logDir + fileNameFor(date), 3);
            if (!fc.exists()) {
                fc.create();
            }
            long size = fc.fileSize();
            // A file over 128 KiB (131072 bytes) is left alone, and this payload is not written.
            if (size > 131072L) {
                return 0;
            }
            // Opening the stream at the current size places the writes at the end of the file,
            // which is what makes this an append.
            os = fc.openOutputStream(size);
            os.write(Utf8Codec.encodeUtf8(payload));
            os.flush();
            return 1;
        } catch (Throwable t) {
            return -1;
        } finally {
            closeQuietly(os);
            closeQuietly(fc);
        }
    }

    private boolean appendContent(String date, String payload) {
        // On a change of day, or on the first call, the buffer is reloaded from that day's file so
        // the rewrite keeps the earlier content.
        if (!date.equals(currentFile)) {
            currentFile = date;
            buffer.setLength(0);
            byte[] bytes = readFile(fileNameFor(date));
            if (bytes != null) {
                buffer.append(Utf8Codec.decodeUtf8(bytes));
            }
        }
        buffer.append(payload);
        // Past 65536 characters, the older half is dropped on a line boundary. At length 70000 the
        // cut starts at 35000, moves forward to the next newline, and everything up to and
        // including that newline is deleted. If there is no newline after the midpoint, the whole
        // buffer is cleared.
        if (buffer.length() > 65536) {
            int cut = buffer.length() / 2;
            while (cut < buffer.length() && buffer.charAt(cut) != '\n') {
                cut++;
            }
            buffer.delete(0, cut + 1 < buffer.length() ? cut + 1 : buffer.length());
        }
        FileConnection fc = null;
        OutputStream os = null;
        try {
            fc = (FileConnection) Connector.open(logDir + fileNameFor(date), 3);
            // An existing file is deleted and the connection reopened before create, because
            // create fails on a file that already exists.
            if (fc.exists()) {
                fc.delete();
                fc.close();
                fc = (FileConnection) Connector.open(logDir + fileNameFor(date), 3);
            }
            fc.create();
            os = fc.openOutputStream();
            os.write(Utf8Codec.encodeUtf8(buffer.toString()));
            os.flush();
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            closeQuietly(os);
            closeQuietly(fc);
        }
    }

    private boolean ensureDirectory() {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(logDir, 3);
            if (!fc.exists()) {
                fc.mkdir();
            }
            return fc.exists() && fc.isDirectory();
        } catch (Throwable t) {
            return false;
        } finally {
            closeQuietly(fc);
        }
    }

    // Lists log files, newest first
    synchronized Vector listLogFiles() {
        Vector out = new Vector();
        if (logDir == null) {
            return out;
        }
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(logDir, 1);
            if (!fc.exists() || !fc.isDirectory()) {
                return out;
            }
            Enumeration en = fc.list();
            while (en != null && en.hasMoreElements()) {
                String name = (String) en.nextElement();
                if (isLogFileName(name)) {
                    out.addElement(name);
                }
            }
        } catch (Throwable t) {
            return out;
        } finally {
            closeQuietly(fc);
        }
        // An insertion sort into descending string order; with equal-length names this puts the
        // newest first. For example, [a, c, b] becomes [c, b, a].
        for (int i = 1; i < out.size(); i++) {
            String key = (String) out.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((String) out.elementAt(j)).compareTo(key) < 0) {
                out.setElementAt(out.elementAt(j), j + 1);
                j--;
            }
            out.setElementAt(key, j + 1);
        }
        return out;
    }

    synchronized long fileSize(String name) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(logDir + name, 1);
            return fc.exists() ? fc.fileSize() : 0L;
        } catch (Throwable t) {
            return 0L;
        } finally {
            closeQuietly(fc);
        }
    }

    synchronized byte[] readFile(String name) {
        if (logDir == null) {
            return null;
        }
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(logDir + name, 1);
            if (!fc.exists()) {
                return null;
            }
            in = fc.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            int read;
            while ((read = in.read(chunk)) > 0) {
                bos.write(chunk, 0, read);
                // Reading stops once the data passes 160 KiB (163840 bytes), so a larger file
                // comes back truncated, with at most one extra 2048-byte chunk past the limit.
                if (bos.size() > 163840) {
                    break;
                }
            }
            return bos.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(fc);
        }
    }

    synchronized void deleteFile(String name) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(logDir + name, 3);
            if (fc.exists()) {
                fc.delete();
            }
        } catch (Throwable t) {
        } finally {
            closeQuietly(fc);
        }
        // Resetting here means a later append for that day reloads from disk, finds nothing, and
        // starts from an empty buffer rather than restoring the deleted text.
        if (name.equals(fileNameFor(currentFile))) {
            currentFile = "";
            buffer.setLength(0);
        }
    }

    // Keeps at most three files and trims older ones while the total is too large
    synchronized void trimOldLogs() {
        Vector files = listLogFiles();
        long total = 0L;
        for (int i = 0; i < files.size(); i++) {
            String name = (String) files.elementAt(i);
            // Files from the fourth newest onward are deleted outright; only the three newest are
            // added to the total.
            if (i >= 3) {
                deleteFile(name);
            } else {
                total += fileSize(name);
            }
        }
        // While those three together exceed 256 KiB (262144 bytes), files are deleted from the
        // oldest of them toward the second; the newest (index 0) is never removed here. For
        // example, three files of 100 KiB (300 KiB in total) lose only the third, leaving 200 KiB.
        for (int i = (files.size() < 3 ? files.size() : 3) - 1; i > 0 && total > 262144L; i--) {
            String name = (String) files.elementAt(i);
            total -= fileSize(name);
            deleteFile(name);
        }
    }

    synchronized void deleteAllLogs() {
        Vector files = listLogFiles();
        for (int i = 0; i < files.size(); i++) {
            deleteFile((String) files.elementAt(i));
        }
    }

    private static String findLogRoot() {
        String fallback = null;
        try {
            // Walks every root and remembers the first writable one as a fallback. It returns at
            // once on a root whose name starts with images, photos or others, ignoring case.
            Enumeration en = FileSystemRegistry.listRoots();
            while (en != null && en.hasMoreElements()) {
                String raw = (String) en.nextElement();
                String rootUri = "file:///" + raw;
                if (!rootUri.endsWith("/")) {
                    rootUri = rootUri + "/";
                }
                if (!isWritableDir(rootUri)) {
                    continue;
                }
                if (fallback == null) {
                    fallback = rootUri;
                }
                String lower = raw.toLowerCase();
                if (lower.startsWith("images") || lower.startsWith("photos") || lower.startsWith("others")) {
                    return rootUri;
                }
            }
        } catch (Throwable t) {
        }
        return fallback;
    }

    private static boolean isWritableDir(String uri) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(uri, 3);
            return fc.exists() && fc.isDirectory() && fc.canWrite();
        } catch (Throwable t) {
            return false;
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * The three closeQuietly overloads swallow close errors, so cleanup in finally blocks never
     * replaces the method's own return value.
     */
    private static void closeQuietly(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (Throwable t) {
            }
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable t) {
            }
        }
    }

    private static void closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Throwable t) {
            }
        }
    }
}
