/*
 * Downloads an image, audio or video file from the proxy into phone storage in pieces.
 * downloadToFile first picks a storage root and folder, then makes one probe request to learn the
 * total size and content type and builds a file name from them. After that it asks for chunks at
 * growing offsets and appends each one until the announced size is reached. Progress and
 * cancellation go through CancelCheck, and the partial file is deleted on any failure once its
 * path is known. The remaining helpers map the numeric file type and kind to request modes, audio
 * formats, folder names and extensions.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MediaSaver {
    public static int modeFor(int kind) {
        // kind 1 maps to mode 2, and every other kind maps to mode 3.
        return kind == 1 ? 2 : 3;
    }

    public static String formatFor(MediaRequest r, int kind) {
        if (kind != 1) return r.audioFormat;
        // For kind 1 the codec before the colon is kept and the rest replaced with 0, so "aac:64"
        // becomes "aac:0"; a null format gives "mp3:0", and a value with no colon or a leading
        // colon also falls back to mp3.
        String src = r.audioFormat == null ? "mp3:32" : r.audioFormat;
        String c = "mp3";
        int colon = src.indexOf(':');
        if (colon > 0) c = src.substring(0, colon);
        return c + ":0";
    }

    public static String defaultFormat(MediaRequest r) {
        return r.mediaFormat;
    }

    public static FileBlob request(ProxyClient client, String media,
                                   FileRef f, int kind, MediaRequest r)
            throws ProxyException {
        // Type 0 goes through fetchImageChunk and every other type through fetchTile; this probe
        // passes zeros for the trailing position arguments, and downloadToFile uses only its size
        // and content type.
        if (f.type == 0) {
            return client.fetchImageChunk(media, f.id, f.ext, modeFor(kind), 0, 0, 0);
        }
        return client.fetchTile(media, f.id, f.ext, f.type,
                formatForKind(r, f, kind), 0, 0);
    }

    public static String formatForKind(MediaRequest r, FileRef f, int kind) {
        // Only type 1 uses the kind-specific audio format; all other types use the request's media
        // format.
        if (f.type == 1) return formatFor(r, kind);
        return defaultFormat(r);
    }

    public static String downloadToFile(ProxyClient client, MediaRequest r,
                                        String media, FileRef f, int kind) {
        try {
            StorageRoot storage = StorageUtil.findRoot(folderName(f.type), r.saveLocation);
            // With no writable root found, the download fails before any proxy request is made.
            if (storage == null) {
                throw new IOException("На телефоне нет памяти, доступной для записи.");
            }
            String root = StorageUtil.dirFor(storage, typeName(f.type));

            FileBlob probe = request(client, media, f, kind, r);
            int expected = probe.size;
            // A size of zero or less from the probe aborts the download before any file is
            // created.
            if (expected <= 0) throw new IOException("Прокси не смог подготовить файл.");
            String path = StorageUtil.join(root,
                    buildFileName(media, f, kind, probe.contentType == null ? "" : probe.contentType));

            FileConnection fc = null;
            OutputStream out = null;
            try {
                fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
                // An existing file at the same path is replaced.
                if (fc.exists()) fc.delete();
                fc.create();
                out = fc.openOutputStream();

                CancelCheck.begin("Сохранено", expected);
                int offset = 0;
                int guard = 0;
                // The loop ends when the announced size is reached, when a chunk comes back empty,
                // or after 20000 requests; a 1 MiB image fetched in full 32 KiB chunks needs
                // 1048576/32768 = 32 requests.
                while (offset < expected && guard < 20000) {
                    guard++;
                    // Runs before each chunk request; anything it throws leaves through the catch
                    // below, which deletes the partial file.
                    CancelCheck.check();
                    FileBlob chunk = requestChunk(client, media, f, kind, r, offset);
                    byte[] data = chunk.data;
                    if (data == null || data.length == 0) break;
                    out.write(data, 0, data.length);
                    offset += data.length;
                    CancelCheck.progress = offset;
                }
                out.flush();
                // An early stop leaves offset short of the announced size, and receiving more
                // bytes than announced overshoots it; both are reported as an incomplete save.
                if (offset != expected) throw new IOException("Файл сохранился не полностью.");
                return path;
            } catch (Exception e) {
                // Any failure once the path is known deletes the partial file before the exception
                // is rethrown.
                StorageUtil.deleteQuietly(path);
                throw e;
            } finally {
                // Runs on every exit from the inner try, before the stream and the connection are
                // closed.
                CancelCheck.end();
                closeOutput(out);
                closeConnection(fc);
            }
        } catch (Throwable e) {
            // Rethrows the checked exception unchanged, even though downloadToFile declares no
            // throws clause.
            throw sneakyThrow(e);
        }
    }

    private static FileBlob requestChunk(ProxyClient client, String media,
                                         FileRef f, int kind, MediaRequest r,
                                         int offset)
            throws ProxyException {
        if (f.type == 0) {
            // Image chunks ask for 32 KiB (32768 bytes) at a time, while other types ask for 64
            // KiB (65536 bytes).
            return client.fetchImageChunk(media, f.id, f.ext, modeFor(kind), 0, offset, 32 * 1024);
        }
        return client.fetchTile(media, f.id, f.ext, f.type,
                formatForKind(r, f, kind), offset, 64 * 1024);
    }

    public static String typeName(int kind) {
        if (kind == 0) return "image";
        if (kind == 1) return "music";
        return "video";
    }

    public static String folderName(int kind) {
        if (kind == 0) return "images";
        if (kind == 1) return "sounds";
        return "videos";
    }

    public static String buildFileName(String media, FileRef f, int kind, String contentType) {
        // A missing or blank name falls back to media, a dash and the id, so media "photo" with id
        // 42 gives "photo-42".
        String name = f.name == null ? "" : f.name.trim();
        if (name.length() == 0) {
            name = media + "-" + f.id;
        }
        int dot = name.lastIndexOf('.');
        // Only the last extension is dropped, so "song.final.mp3" becomes "song.final"; a name
        // whose only dot is its first character keeps it, because dot must be above 0.
        if (dot > 0) name = name.substring(0, dot);
        String ext = extensionFor(f, kind, contentType);
        return StorageUtil.sanitize(name) + ext;
    }

    public static String extensionFor(FileRef f, int kind, String contentType) {
        // Checks run in this order: type 2 is always .3gp, then a content type containing mpeg or
        // mp4 decides, then type 1 with kind 1 uses the file's own extension, other type 1 files
        // get .mp3, and .jpg is the final fallback.
        if (f.type == 2) return ".3gp";
        if (contentType != null && contentType.indexOf("mpeg") >= 0) return ".mp3";
        if (contentType != null && contentType.indexOf("mp4") >= 0) return ".m4a";
        if (f.type == 1 && kind == 1) {
            String fileExt = f.ext == null ? "" : f.ext.toLowerCase();
            // The stored extension is used only when it is longer than one character, and a dot is
            // added if it is missing, so "OGG" becomes ".ogg"; otherwise the result is .bin.
            if (fileExt.length() > 1) return fileExt.startsWith(".") ? fileExt : "." + fileExt;
            return ".bin";
        }
        if (f.type == 1) return ".mp3";
        if (kind == 1) {
            String fileExt = f.ext == null ? "" : f.ext.toLowerCase();
            if (fileExt.length() > 1) return fileExt.startsWith(".") ? fileExt : "." + fileExt;
        }
        return ".jpg";
    }

    private static void closeOutput(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void closeConnection(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (Exception ignored) {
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
