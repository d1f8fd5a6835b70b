/*
 * Builds file paths for media attachments inside a "media" folder on the writable volume named by
 * settings.proxyHost, and trims that folder by deleting the oldest files. init must run first to
 * set root. Until then, or after a failure, root is empty, so buildPath returns "" and prune
 * returns early. buildPath only composes a name and never touches the file system. Outcomes and
 * errors are recorded through DiagLog.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MediaCache {
    /**
     * An empty root means no usable folder, which disables both buildPath and prune.
     */
    private static String root = "";

    public static void init(Settings settings) {
        try {
            StorageVolume volume = FileStorage.findWritableVolume(settings.proxyHost);
            root = volume == null ? "" : FileStorage.createMediaFolder(volume, "media");
            DiagLog.record("media-cache-init", root.length() == 0 ? "no root" : root);
        } catch (Throwable e) {
            root = "";
            DiagLog.record("media-cache-init", DiagLog.describeThrowable(e));
        }
    }

    /**
     * Full media is governed by lowMemoryMode, everything else by lowMemory; a null settings
     * disables caching.
     */
    public static boolean isEnabled(Settings settings, boolean fullMedia) {
        return settings != null && (fullMedia ? settings.lowMemoryMode : settings.lowMemory);
    }

    /**
     * Returns "" when caching is off or no folder exists; otherwise root + "m_" + the sanitized
     * "oid_attachmentId_token" + an extension, so audio/mpeg with oid "1", attachmentId "2" and
     * token "x" ends in ".mp3".
     */
    public static String buildPath(Settings settings, String oid, String attachmentId,
            String token, boolean fullMedia, String mimeType) {
        if (!isEnabled(settings, fullMedia)) {
            return "";
        }
        if (root.length() == 0) {
            return "";
        }
        try {
            String ext = extensionFor(fullMedia, mimeType);
            String fileName = "m_" + FileStorage.sanitizeFileName(oid + "_" + attachmentId + "_" + token) + ext;
            return root + fileName;
        } catch (Throwable e) {
            DiagLog.record("media-cache-path", DiagLog.describeThrowable(e));
            return "";
        }
    }

    // Deletes the oldest files until the folder is back under 85% of the limit
    public static void prune(Settings settings) {
        // A zero or negative flags value means no size limit, so nothing is pruned.
        if (settings == null || settings.flags <= 0) {
            return;
        }
        FileConnection directory = null;
        try {
            if (root.length() == 0) {
                return;
            }
            String rootDir = root;
            directory = (FileConnection) Connector.open(rootDir, Connector.READ_WRITE);
            if (!directory.exists() || !directory.isDirectory()) {
                return;
            }

            Vector names = new Vector();
            Enumeration files = directory.list();
            while (files != null && files.hasMoreElements()) {
                String name = String.valueOf(files.nextElement());
                // Entries ending in "/" are subfolders in FileConnection.list output and are left
                // alone.
                if (!name.endsWith("/")) {
                    names.addElement(name);
                }
            }
            // A folder with 16 or fewer files is never pruned, whatever its total size.
            if (names.size() <= 16) {
                return;
            }

            Vector sizes = new Vector();
            Vector times = new Vector();
            long total = 0;
            for (int i = 0; i < names.size(); ++i) {
                String path = rootDir + (String) names.elementAt(i);
                FileConnection file = null;
                try {
                    file = (FileConnection) Connector.open(path, Connector.READ);
                    long size = file.fileSize();
                    sizes.addElement(new Long(size));
                    times.addElement(new Long(file.lastModified()));
                    total += size;
                } catch (Throwable ignored) {
                } finally {
                    closeConnection(file);
                }
            }

            // flags is a size in KB; once over the limit the folder is trimmed to 85 percent, e.g.
            // 1024 KB trims to at most 891,289 bytes.
            long limit = settings.flags * 1024L;
            if (total <= limit) {
                return;
            }
            // Each round scans for the smallest lastModified time; the names.size() bound keeps at
            // least one file.
            while (total > (limit * 85L / 100L) && names.size() > 1) {
                int oldest = 0;
                long oldestTime = Long.MAX_VALUE;
                for (int i = 0; i < times.size(); ++i) {
                    long value = ((Long) times.elementAt(i)).longValue();
                    if (value < oldestTime) {
                        oldestTime = value;
                        oldest = i;
                    }
                }
                String name = (String) names.elementAt(oldest);
                long size = ((Long) sizes.elementAt(oldest)).longValue();
                FileStorage.deleteFile(rootDir + name);
                names.removeElementAt(oldest);
                sizes.removeElementAt(oldest);
                times.removeElementAt(oldest);
                total -= size;
            }
        } catch (Throwable e) {
            DiagLog.record("media-cache-prune", DiagLog.describeThrowable(e));
        } finally {
            closeConnection(directory);
        }
    }

    /**
     * Full media is always ".3gp"; otherwise the lowercased MIME type is matched by substring with
     * the first hit winning, so "audio/mp4" gives ".m4a", "audio/mpeg" gives ".mp3", and null or
     * unknown types give ".bin".
     */
    private static String extensionFor(boolean fullMedia, String mimeType) {
        if (fullMedia) {
            return ".3gp";
        }
        String value = mimeType == null ? "" : mimeType.toLowerCase();
        if (value.indexOf("mp4") >= 0 || value.indexOf("m4a") >= 0) {
            return ".m4a";
        }
        if (value.indexOf("mpeg") >= 0 || value.indexOf("mp3") >= 0) {
            return ".mp3";
        }
        if (value.indexOf("ogg") >= 0 || value.indexOf("opus") >= 0) {
            return ".ogg";
        }
        if (value.indexOf("aac") >= 0) {
            return ".aac";
        }
        return ".bin";
    }

    private static void closeConnection(FileConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
