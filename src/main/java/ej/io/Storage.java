package ej.io;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Storage discovery and write paths for JSR-75.
 *
 * A root counts as writable when canWrite() says so or, failing that, when a
 * probe file can be created under it.
 */
public final class Storage {

    /**
     * The trailing slash is needed because sub-folder and file names are appended directly.
     */
    public static final String FOLDER = "ejmedia/";

    private Storage() {
    }

    /**
     * Catching Throwable also covers the class-loading errors thrown on devices without JSR-75.
     * When false, every listing is empty.
     */
    public static boolean available() {
        try {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Drops the cached root scans. */
    public static synchronized void invalidate() {
        // The next allRoots() call rescans, even within ROOT_TTL.
        cachedAll = null;
        cachedBrowse = null;
    }

    /** Cached root scans, reused for ROOT_TTL milliseconds. */
    private static Vector cachedAll;
    private static long cachedAllAt;
    private static Vector cachedBrowse;
    private static long cachedBrowseAt;
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long ROOT_TTL = 5L * 60L * 1000L;

    /**
     * Every root that can be opened, read-write or read-only. The result is
     * cached for ROOT_TTL; callers get a copy.
     */
    public static synchronized Vector allRoots() {
        long now = System.currentTimeMillis();
        // A clock moved backwards gives a negative age, which still counts as fresh.
        if (cachedAll != null && now - cachedAllAt < ROOT_TTL) {
            // The copy is shallow: callers may change their Vector, but the Root objects are
            // shared with the cache.
            return copy(cachedAll);
        }
        Vector out = new Vector();
        // Early returns leave cachedAll unset, so an empty or failed scan is retried on the next
        // call.
        if (!available()) return out;
        Enumeration roots = null;
        try {
            roots = FileSystemRegistry.listRoots();
        } catch (Throwable e) {
            return out;
        }
        if (roots == null) return out;
        while (roots.hasMoreElements()) {
            String name = String.valueOf(roots.nextElement());
            if (name.length() == 0) continue;
            Root root = probe(name);
            if (root != null) {
                out.addElement(root);
            }
        }
        cachedAll = copy(out);
        cachedAllAt = now;
        return out;
    }

    private static Vector copy(Vector src) {
        Vector dup = new Vector();
        for (int i = 0; i < src.size(); i++) {
            dup.addElement(src.elementAt(i));
        }
        return dup;
    }

    /**
     * All roots, with the internal roots collapsed to the first one of them.
     */
    public static Vector roots() {
        Vector all = allRoots();
        Vector out = new Vector();
        boolean internalAdded = false;
        for (int i = 0; i < all.size(); i++) {
            Root root = (Root) all.elementAt(i);
            if (root.internal) {
                if (internalAdded) continue;
                internalAdded = true;
            }
            out.addElement(root);
        }
        return out;
    }

    /**
     * Exact, case-insensitive match on the name without its trailing slash.
     */
    private static boolean isInternal(String name) {
        String lower = name.toLowerCase();
        return lower.equals("images") || lower.equals("videos")
                || lower.equals("sounds") || lower.equals("music")
                || lower.equals("others") || lower.equals("photos");
    }

    /**
     * Checks whether a probe file can be created under the root; the probe
     * is deleted again.
     */
    private static boolean canCreate(String url) {
        FileConnection file = null;
        // Any leftover probe file is deleted first so create() does not fail on an existing file.
        // The finally block deletes it again, also after a failed create().
        String probe = url + ".ej2me-probe";
        try {
            file = (FileConnection) Connector.open(probe, Connector.READ_WRITE);
            if (file.exists()) file.delete();
            file.create();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            if (file != null) {
                try {
                    if (file.exists()) file.delete();
                } catch (Throwable e) {
                }
                close(file);
            }
        }
    }

    /**
     * Same listing as allRoots(), but every root is opened read-only and
     * nothing is cached.
     */
    public static Vector browseRoots() {
        Vector out = new Vector();
        if (!available()) return out;
        Enumeration roots = null;
        try {
            roots = FileSystemRegistry.listRoots();
        } catch (Throwable e) {
            return out;
        }
        if (roots == null) return out;
        while (roots.hasMoreElements()) {
            String name = String.valueOf(roots.nextElement());
            if (name.length() == 0) continue;
            Root root = probeRead(name);
            if (root != null) {
                out.addElement(root);
            }
        }
        return out;
    }

    /** Read-only probe; the root is never marked writable. */
    private static Root probeRead(String name) {
        String path = name.endsWith("/") ? name : name + "/";
        String url = "file:///" + path;
        FileConnection dir = null;
        try {
            dir = (FileConnection) Connector.open(url, Connector.READ);
            Root root = new Root();
            root.url = url;
            root.name = path.substring(0, path.length() - 1);
            root.writable = false;
            String lower = path.toLowerCase();
            // This is a substring match on the lower-cased path, so "MemoryCard/" and "SDCard/"
            // both count as cards.
            root.card = lower.indexOf("memory") >= 0
                    || lower.indexOf("card") >= 0
                    || lower.indexOf("mmc") >= 0
                    || lower.indexOf("sd") >= 0;
            root.internal = isInternal(root.name);
            return root;
        } catch (Throwable e) {
            return null;
        } finally {
            close(dir);
        }
    }

    /**
     * Tries read-write first and falls back to read. A root that opens only for reading is kept
     * with writable false; one that opens neither way is dropped.
     */
    private static Root probe(String name) {
        String path = name.endsWith("/") ? name : name + "/";
        String url = "file:///" + path;
        FileConnection dir = null;
        boolean readWrite = true;
        try {
            dir = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        } catch (Throwable writeErr) {
            readWrite = false;
            try {
                dir = (FileConnection) Connector.open(url, Connector.READ);
            } catch (Throwable e) {
                return null;
            }
        }
        try {
            Root root = new Root();
            root.url = url;
            root.name = path.substring(0, path.length() - 1);
            root.writable = readWrite && dir.canWrite();
            if (readWrite && !root.writable) {
                // A root opened read-write whose canWrite() is false still counts as writable if a
                // probe file can be created under it.
                root.writable = canCreate(url);
            }
            try {
                // If the sizes cannot be read, the root is still listed with free and total 0.
                root.free = dir.availableSize();
                root.total = dir.totalSize();
            } catch (Throwable sizeErr) {
                root.free = 0L;
                root.total = 0L;
            }
            String lower = path.toLowerCase();
            root.card = lower.indexOf("memory") >= 0
                    || lower.indexOf("card") >= 0
                    || lower.indexOf("mmc") >= 0
                    || lower.indexOf("sd") >= 0;
            root.internal = isInternal(root.name);
            return root;
        } catch (Throwable e) {
            return null;
        } finally {
            close(dir);
        }
    }

    /**
     * Writable root for saving: the preferred root if it is a card or no card
     * exists, else the card with the most free space, else a root named like
     * the kind, else pick("").
     */
    public static Root pickFor(String kind, String preferredUrl) {
        // Finds the writable card with the most free space. On a tie the card listed first wins,
        // because the test is a strict >.
        Vector all = allRoots();
        Root card = null;
        for (int i = 0; i < all.size(); i++) {
            Root candidate = (Root) all.elementAt(i);
            if (!candidate.writable || !candidate.card) continue;
            if (card == null || candidate.free > card.free) card = candidate;
        }
        if (preferredUrl != null && preferredUrl.length() > 0) {
            Root preferred = pick(preferredUrl);
            // pick(preferredUrl) returns the largest writable root when no root matches the URL.
            // So with no writable card this returns that root, and the kind match below is only
            // reached when pick() finds nothing.
            if (preferred != null && (preferred.card || card == null)) {
                return preferred;
            }
        }
        if (card != null) return card;
        for (int i = 0; i < all.size(); i++) {
            Root candidate = (Root) all.elementAt(i);
            // The kind is compared with the root name ignoring case, e.g. "videos" matches
            // "Videos".
            if (candidate.writable && candidate.name.equalsIgnoreCase(kind)) {
                return candidate;
            }
        }
        // May be null when no root is writable.
        return pick("");
    }

    /** Best root for copies: largest writable space, honouring a user choice. */
    public static Root pick(String preferredUrl) {
        Vector all = roots();
        Root best = null;
        for (int i = 0; i < all.size(); i++) {
            Root candidate = (Root) all.elementAt(i);
            if (!candidate.writable) continue;
            if (preferredUrl != null && preferredUrl.length() > 0
                    && preferredUrl.equals(candidate.url)) {
                return candidate;
            }
            if (best == null || candidate.free > best.free) {
                best = candidate;
            }
        }
        return best;
    }

    /** Root's display name; if lookup fails, show the URL. */
    public static String findRootName(String url) {
        // Null gives an empty string; a URL of no known root comes back unchanged.
        if (url == null) return "";
        Vector all = roots();
        for (int i = 0; i < all.size(); i++) {
            Root root = (Root) all.elementAt(i);
            if (root.url.equals(url)) {
                // Card roots get the same fixed label that Root.label() uses for cards.
                return root.card ? "\u043a\u0430\u0440\u0442\u0430 \u043f\u0430\u043c\u044f\u0442\u0438" : root.name;
            }
        }
        return url;
    }

    /** Root media folder, without a sub-folder. */
    public static String folderUrl(Root root) throws IOException {
        return folderUrl(root, null);
    }

    /** Root media folder, optionally with a subfolder (e.g. "tmp"), creating the folders. */
    public static String folderUrl(Root root, String sub) throws IOException {
        // A null root becomes an IOException so callers can report it like any other write
        // failure.
        if (root == null) {
            throw new IOException("\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0439 \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u0437\u0430\u043f\u0438\u0441\u0438.");
        }
        String path = root.url + FOLDER;
        // mkdir is not recursive, so the media folder must exist before the sub-folder is made,
        // e.g. "tmp" gives root.url + "ejmedia/tmp/".
        mkdir(path);
        if (sub != null && sub.length() > 0) {
            path = path + sub + "/";
            mkdir(path);
        }
        return path;
    }

    private static void mkdir(String url) throws IOException {
        FileConnection dir = null;
        try {
            dir = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (!dir.exists()) {
                dir.mkdir();
            }
        } finally {
            close(dir);
        }
    }

    /** Unique file URL in a folder: name, then name-2, name-3, ... up to 100 tries. */
    public static String newFileUrl(String folderUrl, String name)
            throws IOException {
        // With "clip.3gp" the candidates run "clip.3gp", "clip-2.3gp" up to "clip-100.3gp". A
        // leading dot (lastDot 0) keeps the whole name as base, as in ".nomedia-2".
        String filename = sanitize(name);
        String base = filename;
        String ext = "";
        int lastDot = filename.lastIndexOf('.');
        if (lastDot > 0) {
            base = filename.substring(0, lastDot);
            ext = filename.substring(lastDot);
        }
        for (int i = 0; i < 100; i++) {
            String candidate = i == 0 ? filename : base + "-" + (i + 1) + ext;
            String url = folderUrl + candidate;
            FileConnection file = null;
            try {
                file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
                // The URL is only checked for existence; the file is not created here.
                if (!file.exists()) {
                    return url;
                }
            } finally {
                close(file);
            }
        }
        // Reached only when all 100 names are taken.
        throw new IOException("\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0444\u0430\u0439\u043b\u043e\u0432 \u0441 \u0442\u0430\u043a\u0438\u043c \u0438\u043c\u0435\u043d\u0435\u043c.");
    }

    public static String sanitize(String name) {
        // Null or blank names become "file". Control characters and path or reserved characters
        // each become '_', so the length is kept, e.g. "a/b:c" gives "a_b_c".
        String value = name == null ? "" : name.trim();
        if (value.length() == 0) value = "file";
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 32 || ch == '/' || ch == '\\' || ch == ':' || ch == '*'
                    || ch == '?' || ch == '"' || ch == '<' || ch == '>'
                    || ch == '|') {
                out.append('_');
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /** Folder for temporary playback files (cache). */
    public static String tempFolder() throws IOException {
        Root root = pick("");
        if (root == null) {
            throw new IOException("\u041d\u0435\u0442 \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e\u0433\u043e \u0444\u0430\u0439\u043b\u0430.");
        }
        return folderUrl(root, "tmp");
    }

    /**
     * Root where temporary files of the given kind go: "videos" for "video",
     * "sounds" for anything else.
     */
    public static String tempFolder(String kind) throws IOException {
        // Any kind other than "video", null included, maps to "sounds".
        String rootName = "video".equals(kind) ? "videos" : "sounds";
        Vector all = allRoots();
        // 1) A writable internal root named after the kind.
        for (int i = 0; i < all.size(); i++) {
            Root root = (Root) all.elementAt(i);
            if (root.writable && !root.card && root.name.equalsIgnoreCase(rootName)) {
                // Returns the root URL itself, not a folder under it. clearTemp() therefore
                // removes play files at the top of non-card roots.
                return root.url;
            }
        }
        // 2) Otherwise any writable root that is not a memory card.
        for (int i = 0; i < all.size(); i++) {
            Root root = (Root) all.elementAt(i);
            if (root.writable && !root.card) {
                return root.url;
            }
        }
        // 3) Last resort: the best writable root of any kind.
        Root root = pick("");
        if (root == null) {
            throw new IOException("\u041d\u0435\u0442 \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e\u0433\u043e \u0444\u0430\u0439\u043b\u0430.");
        }
        return root.url;
    }

    /**
     * Removes temporary files: the media tmp folder of every writable root and
     * play cache files at the top of writable non-card roots.
     */
    public static void clearTemp() {
        Vector all = allRoots();
        // Files in each root's media tmp folder
        for (int i = 0; i < all.size(); i++) {
            Root root = (Root) all.elementAt(i);
            if (!root.writable) continue;
            // Only direct files are removed. Entries ending in "/" are sub-folders and are not
            // entered.
            String tmp = root.url + FOLDER + "tmp/";
            FileConnection folder = null;
            try {
                folder = (FileConnection) Connector.open(tmp, Connector.READ_WRITE);
                // continue inside try still runs the finally block, so the folder is closed.
                if (!folder.exists() || !folder.isDirectory()) continue;
                Enumeration children = folder.list();
                while (children != null && children.hasMoreElements()) {
                    String child = (String) children.nextElement();
                    if (!child.endsWith("/")) remove(tmp + child);
                }
            } catch (Throwable e) {
                // Skips roots that cannot be listed.
            } finally {
                close(folder);
            }
        }
        for (int i = 0; i < all.size(); i++) {
            Root root = (Root) all.elementAt(i);
            if (!root.writable || root.card) continue;
            FileConnection folder = null;
            try {
                folder = (FileConnection) Connector.open(root.url, Connector.READ_WRITE);
                Enumeration children = folder.list();
                while (children != null && children.hasMoreElements()) {
                    String name = (String) children.nextElement();
                    // Only files with these prefixes are removed; everything else at the root top
                    // is left.
                    if (!(name.startsWith("ej2me-play-")
                            || name.startsWith("play-"))) continue;
                    remove(root.url + name);
                }
            } catch (Throwable e) {
                // Skips roots that cannot be listed.
            } finally {
                close(folder);
            }
        }
    }

    /**
     * Units are binary. KB is truncated. mbTenths is in tenths of a megabyte, so 1572864 bytes
     * gives 15, shown as "1.5". Below 10240 tenths (1024 MB) MB is used; above that, hundredths of
     * a gigabyte.
     */
    public static String size(long bytes) {
        if (bytes < 1024L) return bytes + " \u0411";
        long kb = bytes / 1024L;
        if (kb < 1024L) return kb + " \u041a\u0411";
        long mbTenths = bytes * 10L / (1024L * 1024L);
        if (mbTenths < 10240L) {
            return (mbTenths / 10L) + "." + (mbTenths % 10L) + " \u041c\u0411";
        }
        long gbHundredths = bytes * 100L / (1024L * 1024L * 1024L);
        return (gbHundredths / 100L) + "." + (gbHundredths % 100L < 10L ? "0" : "") + (gbHundredths % 100L) + " \u0413\u0411";
    }

    public static String displayName(String url) {
        if (url == null) return "";
        String name = url;
        if (name.startsWith("file:///")) name = name.substring(8);
        return name;
    }

    public static void remove(String url) {
        // Null or empty URLs are ignored, and any failure to delete is swallowed.
        if (url == null || url.length() == 0) return;
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (file.exists()) file.delete();
        } catch (Throwable e) {
            // File can be gone already.
        } finally {
            close(file);
        }
    }

    private static void close(FileConnection connection) {
        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
            // Ignore close errors.
        }
    }

    /** One storage root as seen through JSR-75. */
    public static final class Root {
        public String url = "";
        public String name = "";
        /**
         * 0 when the size could not be read, and always 0 for browseRoots() entries.
         */
        public long free;
        public long total;
        public boolean writable;
        public boolean card;     // memory card
        public boolean internal; // internal phone memory (Images, Videos, ...)

        public String describe() {
            StringBuffer out = new StringBuffer();
            out.append(label()).append(" \u2014 ").append(Storage.size(free))
                    .append(" \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e");
            if (!writable) out.append(" (\u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0442\u0435\u043d\u0438\u0435)");
            return out.toString();
        }

        /** Name to show for the root in the UI. */
        public String label() {
            // Card takes precedence over internal.
            if (card) return "\u043a\u0430\u0440\u0442\u0430 \u043f\u0430\u043c\u044f\u0442\u0438";
            if (internal) return "\u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u044f\u044f \u043f\u0430\u043c\u044f\u0442\u044c";
            return name;
        }
    }
}
