/*
 * Saves a media file from the proxy onto phone storage. saveMedia picks a writable volume and
 * folder, then makes a first request whose reply gives the expected total byte count and the
 * content type. It names the file from these and fetches chunks at growing offsets until that
 * count is reached. For file.mediaType 0 the requests use fetchFragment with a codec number from
 * codecFor; other types use fetchChunk with a locator string from locatorFor. A short or failed
 * download deletes the partly written file.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MediaExporter {
    public static int codecFor(int fileType) {
        return fileType == 1 ? 2 : 3;
    }

    public static String streamLocator(Settings settings, int fileType) {
        // Other file types get the setting unchanged. For fileType 1 the part before the first
        // colon is kept and ":0" is added, so "aac:64" gives "aac:0", while a null setting, one
        // with no colon or one with a leading colon gives "mp3:0".
        if (fileType != 1) return settings.mp3Quality;
        String q = settings.mp3Quality == null ? "mp3:32" : settings.mp3Quality;
        int colon = q.indexOf(':');
        String format = colon > 0 ? q.substring(0, colon) : "mp3";
        return format + ":0";
    }

    public static String mimeTypeOf(Settings settings) {
        return settings.videoSize;
    }

    public static Chunk openTranscode(ProxyClient proxy, String key, FileInfo file, int fileType, Settings settings) throws ProxyException {
        // Asks for offset 0 with size 0; saveMedia uses only the reply's width and contentType.
        if (file.mediaType == 0) {
            return proxy.fetchFragment(key, file.id, file.extension, codecFor(fileType), 0, 0, 0);
        }
        return proxy.fetchChunk(key, file.id, file.extension, file.mediaType, locatorFor(settings, file, fileType), 0, 0);
    }

    public static String locatorFor(Settings settings, FileInfo file, int fileType) {
        return file.mediaType == 1 ? streamLocator(settings, fileType) : mimeTypeOf(settings);
    }

    public static String saveMedia(ProxyClient proxy, Settings settings, String server, FileInfo file, int fileType) throws IOException, ProxyException {
        // Volume and folder names are chosen by file.mediaType, not by the fileType argument.
        StorageVolume volume = FileStorage.pickVolume(folderName(file.mediaType), settings.server);
        if (volume == null) throw new IOException("На телефоне нет памяти, доступной для записи.");
        String folder = FileStorage.createMediaFolder(volume, typeName(file.mediaType));

        Chunk first = openTranscode(proxy, server, file, fileType, settings);
        // The first reply's width is taken as the total byte count the loop must reach. Zero or
        // less aborts before any file is created.
        int expected = first.width;
        if (expected <= 0) throw new IOException("Прокси не смог подготовить файл.");
        String path = FileStorage.uniqueFilePath(folder, buildFileName(server, file, fileType, first.contentType == null ? "" : first.contentType));

        FileConnection connection = null;
        OutputStream out = null;
        try {
            connection = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (connection.exists()) connection.delete();
            connection.create();
            out = connection.openOutputStream();
            TransferStatus.begin("Сохранено", expected);

            int totalBytes = 0;
            // At 65536-byte chunks the cap of 20000 requests allows about 1.3 GB; at 32768-byte
            // fragments it allows about 655 MB.
            int safety = 0;
            // Download in chunks; the safety counter caps the number of requests.
            while (totalBytes < expected && safety < 20000) {
                safety++;
                TransferStatus.checkCancelled();
                Chunk part = openTranscodeChunk(proxy, server, file, fileType, settings, totalBytes);
                byte[] data = part.data;
                // An empty reply ends the loop early, and the size check below then reports the
                // shortfall.
                if (data == null || data.length == 0) break;
                out.write(data, 0, data.length);
                totalBytes += data.length;
                TransferStatus.bytesDone = totalBytes;
            }
            out.flush();
            if (totalBytes != expected) throw new IOException("Файл сохранился не полностью.");
            return path;
        } catch (Exception e) {
            // Runs before the finally block: the file is deleted and the exception rethrown, then
            // finally ends the transfer status and closes the stream and connection.
            FileStorage.deleteFile(path);
            throw e;
        } finally {
            TransferStatus.finish();
            closeStream(out);
            closeConnection(connection);
        }
    }

    /**
     * Splits requests the same way as openTranscode, but starts at the given offset and asks for
     * 32768 bytes when mediaType is 0 and 65536 otherwise.
     */
    private static Chunk openTranscodeChunk(ProxyClient proxy, String key, FileInfo file, int fileType, Settings settings, int offset) throws ProxyException {
        if (file.mediaType == 0) {
            return proxy.fetchFragment(key, file.id, file.extension, codecFor(fileType), 0, offset, 32768);
        }
        return proxy.fetchChunk(key, file.id, file.extension, file.mediaType, locatorFor(settings, file, fileType), offset, 65536);
    }

    public static String typeName(int fileType) {
        if (fileType == 0) return "image";
        if (fileType == 1) return "music";
        return "video";
    }

    public static String folderName(int fileType) {
        if (fileType == 0) return "images";
        if (fileType == 1) return "sounds";
        return "videos";
    }

    public static String buildFileName(String key, FileInfo file, int fileType, String contentType) {
        String base = file.name == null ? "" : file.name.trim();
        // A blank name falls back to key, a dash and the file id.
        if (base.length() == 0) base = key + "-" + file.id;
        int dot = base.lastIndexOf('.');
        // Only a dot after the first character counts as an extension, so "song.live.mp3" becomes
        // "song.live" and ".hidden" stays whole.
        if (dot > 0) base = base.substring(0, dot);
        return FileStorage.sanitizeFileName(base) + fileExtension(file, fileType, contentType);
    }

    public static String fileExtension(FileInfo file, int fileType, String contentType) {
        // Checks run in order. mediaType 2 always gives .3gp. Next, a content type containing
        // "mpeg" or "mp4" gives .mp3 or .m4a, so "audio/mpeg" wins over any stored extension.
        if (file.mediaType == 2) return ".3gp";
        if (contentType != null && contentType.indexOf("mpeg") >= 0) return ".mp3";
        if (contentType != null && contentType.indexOf("mp4") >= 0) return ".m4a";
        if (file.mediaType == 1 && fileType == 1) {
            String ext = file.extension == null ? "" : file.extension.toLowerCase();
            // The stored extension needs at least two characters. "MP3" becomes ".mp3", while ""
            // or "x" falls back to .bin.
            if (ext.length() > 1) return ext.startsWith(".") ? ext : "." + ext;
            return ".bin";
        }
        if (file.mediaType == 1) return ".mp3";
        if (fileType == 1) {
            String ext = file.extension == null ? "" : file.extension.toLowerCase();
            // A missing or one-character extension falls through to .jpg.
            if (ext.length() > 1) return ext.startsWith(".") ? ext : "." + ext;
        }
        return ".jpg";
    }

    /**
     * Close errors are swallowed so that cleanup in finally never replaces the method's result or
     * its exception.
     */
    private static void closeStream(OutputStream stream) {
        if (stream != null) {
            try { stream.close(); } catch (Exception ignored) {}
        }
    }

    private static void closeConnection(FileConnection connection) {
        if (connection != null) {
            try { connection.close(); } catch (Exception ignored) {}
        }
    }
}
