/*
 * Finds file-system roots through the JSR-75 FileSystemRegistry, describes each one as a
 * StorageVolume, and picks one for writing by writability, removability and free space.
 * listVolumes is the shared source: it probes every root for write access and sizes and caches the
 * result for five minutes, and the selection, temp-folder and cleanup methods all read from it,
 * directly or through listUserVolumes and findWritableVolume. Once a volume is chosen,
 * createMediaFolder builds ejmedia/<subdir>/ under it and uniqueFilePath finds a free file name
 * there. Each FileConnection opened here is closed in a finally block through closeQuietly.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** Обнаружение накопителей, проверка свободного места, подготовка папок и имён файлов. */
public final class FileStorage {

    /** Кэш накопителей: список + момент проверки (ms). */
    private static Vector cachedVolumes;
    /**
     * Set together with cachedVolumes; both are written only inside the synchronized listVolumes.
     */
    private static long cachedAt;

    /**
     * Detects JSR-75 support by loading FileSystemRegistry by name; any Throwable, including a
     * missing class, yields false, so callers return empty lists instead of failing.
     */
    public static boolean isFileApiAvailable() {
        try {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Список накопителей с признаком записи и свободным местом (кэшируется на 5 минут).
     * Без File API вернёт пустой список.
     */
    public static synchronized Vector listVolumes() {
        long now = System.currentTimeMillis();
        // A cache hit needs a stored list younger than 300000 ms (5 minutes); a copy of the Vector
        // is returned so callers adding or removing entries cannot change the cache, while the
        // StorageVolume objects inside are the same instances.
        if (cachedVolumes != null && (now - cachedAt) < 300000L) {
            return copyVector(cachedVolumes);
        }
        Vector result = new Vector();
        // With no File API, or a failing or null listRoots, the empty list is returned without
        // caching, so the next call checks again.
        if (!isFileApiAvailable()) return result;
        Enumeration roots = null;
        try { roots = FileSystemRegistry.listRoots(); }
        catch (Throwable t) { return result; }
        if (roots == null) return result;

        while (roots.hasMoreElements()) {
            String root = String.valueOf(roots.nextElement());
            // Empty root names are skipped, and roots that cannot be opened give null from
            // probeVolume and are left out.
            if (root.length() == 0) continue;
            StorageVolume v = probeVolume(root);
            if (v != null) result.addElement(v);
        }
        // A copy is cached so the returned Vector stays the caller's to change; an empty scan
        // result is cached too.
        cachedVolumes = copyVector(result);
        cachedAt = now;
        return result;
    }

    private static Vector copyVector(Vector src) {
        Vector result = new Vector();
        for (int i = 0; i < src.size(); i++) {
            result.addElement(src.elementAt(i));
        }
        return result;
    }

    /** Список накопителей для пользователя: из стандартных папок телефона
     *  (images, sounds, …) оставляем только первую, остальные накопители — все. */
    public static Vector listUserVolumes() {
        Vector all = listVolumes();
        Vector result = new Vector();
        boolean internalTaken = false;
        for (int i = 0; i < all.size(); i++) {
            StorageVolume v = (StorageVolume) all.elementAt(i);
            // Only the first standard-folder root in scan order is kept, e.g. roots images/,
            // sounds/, E:/ give images/ and E:/.
            if (v.internal) {
                if (internalTaken) continue;
                internalTaken = true;
            }
            result.addElement(v);
        }
        return result;
    }

    /** Имена стандартных папок телефона (images, videos, sounds, music, others, photos). */
    private static boolean isStandardFolder(String name) {
        // Lower-cased so Images or SOUNDS also match; the name compared has no trailing slash.
        String n = name.toLowerCase();
        return n.equals("images") || n.equals("videos") || n.equals("sounds")
            || n.equals("music") || n.equals("others") || n.equals("photos");
    }

    /** Пробует создать/удалить маркер в каталоге — так ОС подтверждает, что запись возможна. */
    private static boolean probeWritable(String dir) {
        FileConnection fc = null;
        String probe = dir + ".ej2me-probe";
        try {
            fc = (FileConnection) Connector.open(probe, Connector.READ_WRITE);
            // A leftover marker is deleted first so that create() works on a fresh file.
            if (fc.exists()) fc.delete();
            fc.create();
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            // The marker is removed on success and on failure so the probe leaves nothing behind;
            // errors here are ignored.
            try { if (fc != null && fc.exists()) fc.delete(); } catch (Throwable t) {}
            closeQuietly(fc);
        }
    }

    /** Список корней без проверки записи и без опроса свободного места. */
    public static Vector scanVolumes() {
        // Same enumeration as listVolumes but through volumeFor: roots are opened READ only,
        // writable stays false, sizes stay 0, and nothing is cached.
        Vector result = new Vector();
        if (!isFileApiAvailable()) return result;
        Enumeration roots = null;
        try { roots = FileSystemRegistry.listRoots(); }
        catch (Throwable t) { return result; }
        if (roots == null) return result;
        while (roots.hasMoreElements()) {
            String root = String.valueOf(roots.nextElement());
            if (root.length() == 0) continue;
            StorageVolume v = volumeFor(root);
            if (v != null) result.addElement(v);
        }
        return result;
    }

    /** Описание корня: url, имя, removable/internal — без опроса свободного места. */
    private static StorageVolume volumeFor(String root) {
        String url = root.endsWith("/") ? root : root + "/";
        String fileUrl = "file:///" + url;
        FileConnection fc = null;
        try {
            // Opening only checks that the root is reachable; a failure makes this root null and
            // drops it from the list.
            fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
            StorageVolume v = new StorageVolume();
            v.url = fileUrl;
            v.name = url.substring(0, url.length() - 1);
            v.writable = false;
            String low = url.toLowerCase();
            // Removability is guessed from substrings of the root name, e.g. SDCard/ contains sd
            // and counts as removable.
            v.removable = low.indexOf("memory") >= 0 || low.indexOf("card") >= 0
                    || low.indexOf("mmc") >= 0 || low.indexOf("sd") >= 0;
            v.internal = isStandardFolder(v.name);
            return v;
        } catch (Throwable t) {
            return null;
        } finally {
            closeQuietly(fc);
        }
    }

    /** Описание корня с проверкой записи и свободного места. */
    private static StorageVolume probeVolume(String root) {
        String url = root.endsWith("/") ? root : root + "/";
        String fileUrl = "file:///" + url;
        FileConnection fc = null;
        boolean writable = false;
        try {
            // A READ_WRITE open is tried first; if it is refused, a READ open still lists the root
            // as read-only, and only a failure of both drops it.
            fc = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
            writable = true;
        } catch (Throwable t) {
            try { fc = (FileConnection) Connector.open(fileUrl, Connector.READ); } catch (Throwable t2) { return null; }
        }
        try {
            StorageVolume v = new StorageVolume();
            v.url = fileUrl;
            v.name = url.substring(0, url.length() - 1);
            // When canWrite reports false after a read-write open, probeWritable decides by
            // actually creating and deleting a file.
            v.writable = writable && fc.canWrite();
            if (writable && !v.writable) v.writable = probeWritable(fileUrl);
            try {
                // Sizes that throw leave both at 0, so this root ranks below any root with a
                // positive reported size in the pickers.
                v.availableBytes = fc.availableSize();
                v.totalBytes = fc.totalSize();
            } catch (Throwable t) {
                // Некоторые телефоны не поддерживают availableSize.
                v.availableBytes = 0;
                v.totalBytes = 0;
            }
            String low = url.toLowerCase();
            v.removable = low.indexOf("memory") >= 0 || low.indexOf("card") >= 0
                    || low.indexOf("mmc") >= 0 || low.indexOf("sd") >= 0;
            v.internal = isStandardFolder(v.name);
            return v;
        } catch (Throwable t) {
            return null;
        } finally {
            closeQuietly(fc);
        }
    }

    /** Выбрать накопитель по URL или по максимальному доступному месту. */
    public static StorageVolume findWritableVolume(String preferredName) {
        // Works on listUserVolumes, so only the first standard folder can be chosen; read-only
        // volumes are skipped.
        Vector volumes = listUserVolumes();
        StorageVolume best = null;
        for (int i = 0; i < volumes.size(); i++) {
            StorageVolume v = (StorageVolume) volumes.elementAt(i);
            if (!v.writable) continue;
            if (preferredName != null && preferredName.length() > 0
                    && preferredName.equals(v.url)) {
                return v;
            }
            // Strictly greater keeps the earlier volume on ties; null is returned when no volume
            // is writable.
            if (best == null || v.availableBytes > best.availableBytes) {
                best = v;
            }
        }
        return best;
    }

    /** Выбрать накопитель для сохранения: предпочтённый, если он съёмный или съёмных нет;
     *  затем съёмный с наибольшим свободным местом; затем накопитель с именем subfolder. */
    public static StorageVolume pickVolume(String subfolder, String preferredUrl) {
        // Unlike findWritableVolume this scans the full listVolumes, so every standard folder is a
        // candidate here.
        Vector volumes = listVolumes();
        StorageVolume bestRemovable = null;
        for (int i = 0; i < volumes.size(); i++) {
            StorageVolume v = (StorageVolume) volumes.elementAt(i);
            // Keeps the writable removable volume with most free space, e.g. cards with 2 MB and 8
            // MB free give the 8 MB one.
            if (!v.writable || !v.removable) continue;
            if (bestRemovable == null || v.availableBytes > bestRemovable.availableBytes) {
                bestRemovable = v;
            }
        }
        if (preferredUrl != null && preferredUrl.length() > 0) {
            StorageVolume preferred = findWritableVolume(preferredUrl);
            // A preferred non-removable volume is honoured only when no writable removable volume
            // exists; otherwise the card chosen above wins.
            if (preferred != null && (preferred.removable || bestRemovable == null)) {
                return preferred;
            }
        }
        if (bestRemovable != null) return bestRemovable;
        // Without writable cards, a writable root whose name equals subfolder ignoring case is
        // taken, e.g. subfolder Images matches root images/.
        for (int i = 0; i < volumes.size(); i++) {
            StorageVolume v = (StorageVolume) volumes.elementAt(i);
            if (v.writable && v.name.equalsIgnoreCase(subfolder)) return v;
        }
        // Last resort: the writable user volume with most free space, or null.
        return findWritableVolume("");
    }

    /** Создать директорию ejmedia/&lt;subdir&gt;/ на накопителе. */
    public static String createMediaFolder(StorageVolume vol, String subdir) throws IOException {
        // A null volume, as the pickers return when nothing is writable, becomes an IOException.
        if (vol == null) throw new IOException("Нет доступной памяти для записи.");
        String base = vol.url + "ejmedia/";
        ensureDirectory(base);
        if (subdir != null && subdir.length() > 0) {
            base = base + subdir + "/";
            ensureDirectory(base);
        }
        return base;
    }

    private static void ensureDirectory(String url) throws IOException {
        FileConnection fc = null;
        try {
            // exists decides whether mkdir is needed; open or mkdir failures propagate to the
            // caller after the connection is closed.
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (!fc.exists()) fc.mkdir();
        } finally {
            closeQuietly(fc);
        }
    }

    /** Путь к файлу без дублей: если файл уже есть, добавляет к имени -2, -3, … (до 100 вариантов). */
    public static String uniqueFilePath(String dirUrl, String fileName) throws IOException {
        // The name is sanitised, then split at the last dot only if that dot is past the first
        // character, so .hidden keeps no extension and its second candidate is .hidden-2.
        String safe = sanitizeFileName(fileName);
        String name = safe;
        String ext = "";
        int dot = safe.lastIndexOf('.');
        if (dot > 0) {
            name = safe.substring(0, dot);
            ext = safe.substring(dot);
        }
        // Tries the plain name, then -2 up to -100, e.g. photo.jpg, photo-2.jpg, photo-3.jpg; the
        // first path that does not exist is returned without creating the file.
        for (int i = 0; i < 100; i++) {
            String candidate = i == 0 ? safe : name + "-" + (i + 1) + ext;
            String path = dirUrl + candidate;
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
                if (!fc.exists()) return path;
            } finally {
                closeQuietly(fc);
            }
        }
        // Reached only when all 100 candidates already exist.
        throw new IOException("Слишком много файлов с таким именем.");
    }

    public static String sanitizeFileName(String name) {
        // Null or whitespace-only names become file; otherwise each control character below 32 and
        // each of / \ : * ? " < > | becomes an underscore, e.g. a:b?.txt gives a_b_.txt.
        String v = name == null ? "" : name.trim();
        if (v.length() == 0) return "file";
        StringBuffer out = new StringBuffer(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c < 32 || c == '/' || c == '\\' || c == ':' || c == '*'
                    || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
                out.append('_');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Каталог ejmedia/tmp/ на записываемом накопителе с наибольшим свободным местом. */
    public static String createTempFolder() throws IOException {
        // Uses the writable user volume with most free space and creates ejmedia/tmp/ there, the
        // same folder that cleanTempFiles empties.
        StorageVolume vol = findWritableVolume("");
        if (vol == null) throw new IOException("Нет памяти для временного файла.");
        return createMediaFolder(vol, "tmp");
    }

    /** Корень для временных медиа: встроенная папка videos/sounds по типу, затем любая
     *  встроенная записываемая, затем лучший записываемый накопитель. */
    public static String findFolderFor(String kind) throws IOException {
        // Any kind other than video, including null, prefers the sounds root.
        String prefer = "video".equals(kind) ? "videos" : "sounds";
        Vector volumes = listVolumes();
        for (int i = 0; i < volumes.size(); i++) {
            StorageVolume v = (StorageVolume) volumes.elementAt(i);
            // First choice is a writable non-removable root named videos or sounds; the next loop
            // takes any writable non-removable root in scan order.
            if (v.writable && !v.removable && v.name.equalsIgnoreCase(prefer)) return v.url;
        }
        for (int i = 0; i < volumes.size(); i++) {
            StorageVolume v = (StorageVolume) volumes.elementAt(i);
            if (v.writable && !v.removable) return v.url;
        }
        // Falls back to the largest writable user volume; the URL returned is a root, not an
        // ejmedia subfolder.
        StorageVolume vol = findWritableVolume("");
        if (vol == null) throw new IOException("Нет памяти для временного файла.");
        return vol.url;
    }

    /** Удаляет временные медиа-файлы. Безопасно к ошибкам. */
    public static void cleanTempFiles() {
        // Two passes: first ejmedia/tmp/ on every writable volume, then files with known prefixes
        // in the roots of writable non-removable volumes.
        Vector volumes = listVolumes();
        for (int i = 0; i < volumes.size(); i++) {
            StorageVolume v = (StorageVolume) volumes.elementAt(i);
            if (!v.writable) continue;
            String tmp = v.url + "ejmedia/" + "tmp/";
            FileConnection dir = null;
            try {
                dir = (FileConnection) Connector.open(tmp, Connector.READ_WRITE);
                // The continue inside try still runs the finally block, so the directory
                // connection is closed before the next volume.
                if (!dir.exists() || !dir.isDirectory()) continue;
                Enumeration en = dir.list();
                while (en != null && en.hasMoreElements()) {
                    String item = (String) en.nextElement();
                    // Entries ending in a slash are subdirectories and stay in place; only files
                    // are deleted.
                    if (item.endsWith("/")) continue;
                    deleteFile(tmp + item);
                }
            } catch (Throwable t) {
            } finally {
                closeQuietly(dir);
            }
        }
        // В корнях встроенных накопителей удаляем только файлы с известными
        // префиксами, чтобы не трогать чужие файлы пользователя.
        for (int i = 0; i < volumes.size(); i++) {
            StorageVolume v = (StorageVolume) volumes.elementAt(i);
            if (!v.writable || v.removable) continue;
            FileConnection dir = null;
            try {
                dir = (FileConnection) Connector.open(v.url, Connector.READ_WRITE);
                Enumeration en = dir.list();
                while (en != null && en.hasMoreElements()) {
                    String item = (String) en.nextElement();
                    // Only names starting with ej2me-play- or play- are removed from a root.
                    if (!(item.startsWith("ej2me-play-") || item.startsWith("play-"))) continue;
                    deleteFile(v.url + item);
                }
            } catch (Throwable t) {
            } finally {
                closeQuietly(dir);
            }
        }
    }

    /**
     * Picks the unit by thresholds: below 1024 bytes in Б, below 1024 KB in whole КБ (2047 bytes
     * give 1 КБ), below 1024 MB with one decimal of МБ, then two decimals of ГБ.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        long kb = bytes / 1024;
        if (kb < 1024) return kb + " КБ";
        // Tenths of a megabyte by integer division, e.g. 5242880 bytes give 50 and print 5.0 МБ;
        // 10240 tenths is the 1024 MB limit.
        long tenthMb = (bytes * 10) / (1024 * 1024);
        if (tenthMb < 10240) return (tenthMb / 10) + "." + (tenthMb % 10) + " МБ";
        // Hundredths of a gigabyte, zero-padded, e.g. 1610612736 bytes give 150 and print 1.50 ГБ,
        // and 1100000000 bytes give 102 and print 1.02 ГБ.
        long hundredthGb = (bytes * 100) / (1024L * 1024 * 1024);
        long hundredths = hundredthGb % 100;
        return (hundredthGb / 100) + "." + (hundredths < 10 ? "0" : "") + hundredths + " ГБ";
    }

    /** Небольшая утилита: «file:///memory1/ejmedia/…» → «memory1/ejmedia/…». */
    public static String stripFileScheme(String url) {
        if (url == null) return "";
        String result = url;
        if (result.startsWith("file:///")) {
            result = result.substring("file:///".length());
        }
        return result;
    }

    public static void deleteFile(String fileUrl) {
        // A null or empty URL is ignored; a missing file and any open or delete error are
        // swallowed, so callers learn nothing about the outcome.
        if (fileUrl == null || fileUrl.length() == 0) return;
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
            if (fc.exists()) fc.delete();
        } catch (Throwable t) {
            // ignore
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * Accepts null so finally blocks can call it whether or not the open succeeded; close errors
     * are ignored.
     */
    private static void closeQuietly(FileConnection fc) {
        if (fc == null) return;
        try { fc.close(); } catch (Exception e) {}
    }
}
