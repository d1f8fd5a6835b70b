/*
 * Downloads an image, audio or video attachment from the proxy in chunks and writes it to a new
 * file on phone storage. save picks a storage root and folder by kind (0 image, 1 audio, any other
 * value video). It asks the proxy for a zero-length chunk to learn the total size and mime type,
 * then requests successive chunks at growing offsets while updating Progress. A partial file is
 * removed on failure and the error is rethrown unchecked. The public helpers map the save mode to
 * protocol modes, presets, folder names and file extensions.
 */
package ej.io;

import ej.model.ImageChunk;
import ej.model.ImageMeta;
import ej.net.ProxyClient;
import ej.net.ProxyException;
import ej.protocol.Protocol;
import ej.store.Settings;
import ej.util.Progress;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class AttachmentSaver {
    public static final int COMPRESSED = 0;
    public static final int ORIGINAL = 1;

    private static final int IMAGE_CHUNK = 32 * 1024;
    private static final int MEDIA_CHUNK = 64 * 1024;

    private AttachmentSaver() {
    }

    public static int imageMode(int mode) {
        return mode == ORIGINAL ? Protocol.IMG_ORIGINAL : Protocol.IMG_SAVE;
    }

    /**
     * Compressed mode returns the setting as is, even null. Original mode keeps the codec and sets
     * the quality part to 0: "aac:48" gives "aac:0", while null, "x" or ":48" give "mp3:0".
     */
    public static String audioPreset(Settings st, int mode) {
        if (mode != ORIGINAL) return st.audioPreset;
        String p = st.audioPreset == null ? "mp3:32" : st.audioPreset;
        int colon = p.indexOf(':');
        String codec = colon > 0 ? p.substring(0, colon) : "mp3";
        return codec + ":0";
    }

    public static String videoPreset(Settings st) {
        return st.videoPreset;
    }

    /**
     * Offset 0 and length 0 ask only for the size and mime of the converted file.
     */
    public static ImageChunk info(ProxyClient proxy, String board, ImageMeta meta,
                                  int mode, Settings st) throws ProxyException {
        if (meta.kind == 0) {
            return proxy.imageChunk(board, meta.tim, meta.ext, imageMode(mode), Protocol.FMT_JPEG, 0, 0);
        }
        return proxy.mediaChunk(board, meta.tim, meta.ext, meta.kind,
                preset(st, meta, mode), 0, 0);
    }

    public static String preset(Settings st, ImageMeta meta, int mode) {
        return meta.kind == 1 ? audioPreset(st, mode) : videoPreset(st);
    }

    public static String sizeLabel(int bytes) {
        return Storage.size(bytes);
    }

    public static String save(ProxyClient proxy, Settings st, String board,
                              ImageMeta meta, int mode) {
        try {
            Storage.Root root = Storage.pickFor(rootFolder(meta.kind), st.storageRoot);
            if (root == null) {
                throw new IOException("На телефоне нет памяти, доступной для записи.");
            }
            String dirUrl = Storage.folderUrl(root, subFolder(meta.kind));
            ImageChunk first = info(proxy, board, meta, mode, st);
            int total = first.total;
            // A zero or negative total means the proxy produced nothing, so no file is created.
            if (total <= 0) throw new IOException("Прокси не смог подготовить файл.");
            String fileUrl = Storage.newFileUrl(dirUrl,
                    fileName(board, meta, mode, first.mime == null ? "" : first.mime));
            FileConnection fc = null;
            OutputStream os = null;
            try {
                fc = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
                // An existing file at that URL is deleted, so the download always starts from an
                // empty file.
                if (fc.exists()) fc.delete();
                fc.create();
                os = fc.openOutputStream();
                Progress.begin("Сохранено", total);
                int offset = 0;
                int guard = 0;
                // guard caps the loop at 20000 requests, and an empty chunk ends it early; in both
                // cases the offset check below rejects a short file.
                while (offset < total && guard < 20000) {
                    guard++;
                    // Called before each request; any exception it throws leaves through the catch
                    // below, which removes the partial file.
                    Progress.check();
                    ImageChunk c = (meta.kind == 0)
                            ? proxy.imageChunk(board, meta.tim, meta.ext, imageMode(mode), Protocol.FMT_JPEG, offset, IMAGE_CHUNK)
                            : proxy.mediaChunk(board, meta.tim, meta.ext, meta.kind, preset(st, meta, mode), offset, MEDIA_CHUNK);
                    if (c.data == null || c.data.length == 0) break;
                    os.write(c.data, 0, c.data.length);
                    offset += c.data.length;
                    Progress.done = offset;
                }
                os.flush();
                if (offset != total) {
                    throw new IOException("Файл сохранился не полностью.");
                }
                return fileUrl;
            } catch (Exception e) {
                // Removes the partial file before rethrowing; the finally block then ends progress
                // and closes the stream and connection.
                Storage.remove(fileUrl);
                throw e;
            } finally {
                Progress.end();
                close(os);
                close(fc);
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped, so callers see the same IOException or
            // ProxyException.
            throw sneakyThrow(t);
        }
    }

    public static String subFolder(int kind) {
        return kind == 0 ? "image" : kind == 1 ? "music" : "video";
    }

    public static String rootFolder(int kind) {
        return kind == 0 ? "images" : kind == 1 ? "sounds" : "videos";
    }

    /**
     * Strips the last extension from the name and appends one chosen by extension: "cat.png" gives
     * "cat" plus the new extension, and an empty name gives e.g. "b-1234". A leading dot, as in
     * ".x", is kept because dot must be above 0.
     */
    public static String fileName(String board, ImageMeta meta, int mode, String mime) {
        String base = meta.filename == null ? "" : meta.filename.trim();
        if (base.length() == 0) base = board + "-" + meta.tim;
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);
        String ext = extension(meta, mode, mime);
        return Storage.sanitize(base) + ext;
    }

    /**
     * Order matters: video is always .3gp, then the mime type wins for mpeg and mp4. Original
     * audio uses its own extension or .bin, other audio .mp3, original images their own extension
     * (e.g. "PNG" gives ".png"), and everything else .jpg.
     */
    public static String extension(ImageMeta meta, int mode, String mime) {
        if (meta.kind == 2) return ".3gp";
        if (mime != null && mime.indexOf("mpeg") >= 0) return ".mp3";
        if (mime != null && mime.indexOf("mp4") >= 0) return ".m4a";
        if (meta.kind == 1 && mode == ORIGINAL) {
            String e = meta.ext == null ? "" : meta.ext.toLowerCase();
            return e.length() > 1 ? (e.startsWith(".") ? e : "." + e) : ".bin";
        }
        if (meta.kind == 1) return ".mp3";
        if (mode == ORIGINAL) {
            String e = meta.ext == null ? "" : meta.ext.toLowerCase();
            if (e.length() > 1) return e.startsWith(".") ? e : "." + e;
        }
        return ".jpg";
    }

    private static void close(OutputStream o) {
        if (o != null) try { o.close(); } catch (Exception ignore) {}
    }

    private static void close(FileConnection f) {
        if (f != null) try { f.close(); } catch (Exception ignore) {}
    }

    // Пробрасывает любое исключение без объявления в throws.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
