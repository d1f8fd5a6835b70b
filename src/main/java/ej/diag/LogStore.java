/*
 * Keeps diagnostic logs as one file per day string in a directory under a file root. The root is
 * the configured base, or else a probed root: the first writable one whose name starts with
 * images, photos or others, otherwise the first writable one. append first tries to write at the
 * end of the day file; once that throws, it rewrites the whole file from an in-memory copy of that
 * day's text for the life of the store. names lists matching files newest first, and prune and
 * deleteAll work from that order. The non-static methods that touch files or the rewrite state are
 * synchronized on the instance.
 */
package ej.diag;

import ej.util.Utf8;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Side file store for diagnostic logs, kept in {@code ej2me-logs/} under a
 * writable file root probed from {@link FileSystemRegistry}; roots named
 * images, photos or others are preferred.
 */
final class LogStore {

    static final String DIR = "ej2me-logs/";
    private static final String PREFIX = "ej2me-";
    private static final String SUFFIX = ".log";
    static final int MAX_FILES = 3;
    /**
     * Byte budget for the kept files, enforced by prune; the newest file is never removed to meet
     * it.
     */
    static final int MAX_TOTAL = 256 * 1024;
    /**
     * Once a day file is larger than this, fast appends are dropped; the rewrite path trims its
     * buffer to about half this many chars.
     */
    static final int MAX_DAY = 128 * 1024;
    /**
     * read stops after passing this, so a result can exceed it by up to one 2048-byte chunk.
     */
    static final int MAX_READ = 160 * 1024;

    private final String base;
    private final String dir;

    /**
     * Set the first time a fast append throws and never cleared, so all later appends rewrite.
     */
    private boolean appendBroken;
    private final StringBuffer rewriteBuffer = new StringBuffer();
    /**
     * Day whose text rewriteBuffer holds; empty means nothing is loaded.
     */
    private String rewriteDay = "";

    LogStore(String configured) {
        // A configured base is used as given and DIR is appended directly, so it must end with a
        // slash.
        base = configured != null ? configured : findBase();
        dir = base == null ? null : (base + DIR);
    }

    boolean isReady() {
        return dir != null;
    }

    String where() {
        return base == null ? "" : base;
    }

    static String fileName(String day) {
        return PREFIX + day + SUFFIX;
    }

    /**
     * Only length, prefix and suffix are checked: "ej2me-" plus any 8 chars plus ".log" gives 18
     * chars.
     */
    static boolean isLogName(String name) {
        return name != null && name.length() == PREFIX.length() + 8 + SUFFIX.length()
                && name.startsWith(PREFIX) && name.endsWith(SUFFIX);
    }

    /**
     * Valid only for names that pass isLogName.
     */
    static String dayOf(String name) {
        return name.substring(PREFIX.length(), PREFIX.length() + 8);
    }

    /**
     * Returns true only when the line reached the file; the line is written exactly as given, with
     * no separator added.
     */
    synchronized boolean append(String day, String line) {
        if (dir == null) return false;
        if (!ensureDir()) return false;
        if (!appendBroken) {
            int fast = appendFast(day, line);
            // 1 means written; 0 means the file is over MAX_DAY, so the line is dropped without
            // switching modes; -1 means an exception.
            if (fast >= 0) return fast == 1;
            appendBroken = true;
        }
        return appendByRewrite(day, line);
    }

    private int appendFast(String day, String line) {
        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = (FileConnection) Connector.open(dir + fileName(day),
                    Connector.READ_WRITE);
            if (!fc.exists()) fc.create();
            long size = fc.fileSize();
            // Size is checked before writing, so a file can pass MAX_DAY by one line.
            if (size > MAX_DAY) return 0;
            out = fc.openOutputStream(size);
            out.write(Utf8.encode(line));
            out.flush();
            return 1;
        } catch (Throwable t) {
            return -1;
        } finally {
            close(out);
            close(fc);
        }
    }

    private boolean appendByRewrite(String day, String line) {
        // On a day change the buffer is reloaded from disk, so earlier lines of that day survive
        // the rewrite.
        if (!day.equals(rewriteDay)) {
            rewriteDay = day;
            rewriteBuffer.setLength(0);
            byte[] old = read(fileName(day));
            if (old != null) rewriteBuffer.append(Utf8.decode(old));
        }
        rewriteBuffer.append(line);
        // Example: at 70000 chars, cut starts at 35000 and moves to the next newline, say at
        // 35010, so chars 0 to 35010 go and 34989 remain; with no later newline the whole buffer
        // is cleared.
        if (rewriteBuffer.length() > MAX_DAY / 2) {
            int cut = rewriteBuffer.length() / 2;
            while (cut < rewriteBuffer.length()
                    && rewriteBuffer.charAt(cut) != '\n') cut++;
            rewriteBuffer.delete(0, cut + 1 < rewriteBuffer.length()
                    ? cut + 1 : rewriteBuffer.length());
        }
        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = (FileConnection) Connector.open(dir + fileName(day),
                    Connector.READ_WRITE);
            // FileConnection.create throws if the file exists, so the old file is deleted and the
            // connection reopened first.
            if (fc.exists()) {
                fc.delete();
                fc.close();
                fc = (FileConnection) Connector.open(dir + fileName(day),
                        Connector.READ_WRITE);
            }
            fc.create();
            out = fc.openOutputStream();
            out.write(Utf8.encode(rewriteBuffer.toString()));
            out.flush();
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            close(out);
            close(fc);
        }
    }

    private boolean ensureDir() {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(dir, Connector.READ_WRITE);
            if (!fc.exists()) fc.mkdir();
            // Checked again after mkdir, because mkdir can leave no directory behind without
            // throwing.
            return fc.exists() && fc.isDirectory();
        } catch (Throwable t) {
            return false;
        } finally {
            close(fc);
        }
    }

    synchronized Vector names() {
        Vector out = new Vector();
        if (dir == null) return out;
        FileConnection dc = null;
        try {
            dc = (FileConnection) Connector.open(dir, Connector.READ);
            if (!dc.exists() || !dc.isDirectory()) return out;
            Enumeration en = dc.list();
            while (en != null && en.hasMoreElements()) {
                String name = (String) en.nextElement();
                if (isLogName(name)) out.addElement(name);
            }
        } catch (Throwable t) {
            return out;
        } finally {
            close(dc);
        }
        // Newest day first.
        for (int i = 1; i < out.size(); i++) {
            String value = (String) out.elementAt(i);
            int j = i - 1;
            while (j >= 0
                    && ((String) out.elementAt(j)).compareTo(value) < 0) {
                out.setElementAt(out.elementAt(j), j + 1);
                j--;
            }
            out.setElementAt(value, j + 1);
        }
        return out;
    }

    synchronized long sizeOf(String name) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(dir + name, Connector.READ);
            // A missing file or any error counts as zero bytes.
            return fc.exists() ? fc.fileSize() : 0;
        } catch (Throwable t) {
            return 0;
        } finally {
            close(fc);
        }
    }

    synchronized byte[] read(String name) {
        if (dir == null) return null;
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(dir + name, Connector.READ);
            if (!fc.exists()) return null;
            in = fc.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            // read returns -1 at end of stream and 0 only when no bytes came in, so either value
            // ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX_READ) break;
            }
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            close(in);
            close(fc);
        }
    }

    synchronized void delete(String name) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(dir + name, Connector.READ_WRITE);
            if (fc.exists()) fc.delete();
        } catch (Throwable t) {
        } finally {
            close(fc);
        }
        // Clears the cached text for that day, so a later rewrite cannot restore the deleted
        // lines.
        if (name.equals(fileName(rewriteDay))) {
            rewriteDay = "";
            rewriteBuffer.setLength(0);
        }
    }

    synchronized void prune() {
        Vector names = names();
        long total = 0;
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            if (i >= MAX_FILES) {
                delete(name);
            } else {
                total += sizeOf(name);
            }
        }
        int kept = Math.min(names.size(), MAX_FILES);
        // Drops the oldest kept files while over budget, stopping before index 0. Example: 200K,
        // 40K and 30K, newest first, total 270K, so the 30K file goes, leaving 240K.
        for (int i = kept - 1; i > 0 && total > MAX_TOTAL; i--) {
            String name = (String) names.elementAt(i);
            total -= sizeOf(name);
            delete(name);
        }
    }

    synchronized void deleteAll() {
        Vector names = names();
        for (int i = 0; i < names.size(); i++) {
            delete((String) names.elementAt(i));
        }
    }

    private static String findBase() {
        String firstRoot = null;
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots != null && roots.hasMoreElements()) {
                String root = (String) roots.nextElement();
                String base = "file:///" + root;
                // A slash is added so DIR can be appended directly.
                if (!base.endsWith("/")) base += "/";
                if (!canWrite(base)) continue;
                if (firstRoot == null) firstRoot = base;
                String r = root.toLowerCase();
                if (r.startsWith("images") || r.startsWith("photos")
                        || r.startsWith("others")) {
                    return base;
                }
            }
        } catch (Throwable t) {
        }
        // Null when no root is writable, which leaves the store not ready.
        return firstRoot;
    }

    private static boolean canWrite(String base) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(base, Connector.READ_WRITE);
            // The root counts only if it exists as a writable directory.
            return fc.exists() && fc.isDirectory() && fc.canWrite();
        } catch (Throwable t) {
            return false;
        } finally {
            close(fc);
        }
    }

    private static void close(FileConnection fc) {
        if (fc != null) {
            try { fc.close(); } catch (Throwable t) {}
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try { in.close(); } catch (Throwable t) {}
        }
    }

    private static void close(OutputStream out) {
        if (out != null) {
            try { out.close(); } catch (Throwable t) {}
        }
    }
}
