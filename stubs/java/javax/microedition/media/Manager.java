/*
 * Stand-in (stubs/): JSR-135's Manager, in place of MicroEmulator 2.0.4's, whose createPlayer(String)
 * returns null and whose players need a sound device this machine lacks. The players it makes are
 * ClockPlayers: they read the media and keep its time, but render no sound or picture. Only the
 * members the app calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;

public final class Manager {
    /** Extension and content type pairs for locators whose connection names no type. */
    private static final String[] TYPES = {
        "wav", "audio/x-wav", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "amr", "audio/amr",
        "ogg", "audio/ogg", "flac", "audio/flac", "mid", "audio/midi", "3gp", "video/3gpp", "3gpp", "video/3gpp",
        "mp4", "video/mp4", "webm", "video/webm", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
        "mov", "video/quicktime"};

    private Manager() {
    }

    /**
     * Opens the locator (http://, file://) through the Generic Connection Framework; the content is
     * read when the player is realized.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) throw new IllegalArgumentException("locator");
        Connection connection = Connector.open(locator, Connector.READ);
        InputStream in = null;
        try {
            if (connection instanceof InputConnection) in = ((InputConnection) connection).openInputStream();
        } finally {
            if (in == null) connection.close();
        }
        if (in == null) throw new MediaException("Not a media locator: " + locator);
        // A decoder would find the tracks; here a video extension wins over a header such as audio/3gpp.
        String type = connection instanceof ContentConnection ? ((ContentConnection) connection).getType() : null;
        String named = typeOf(locator);
        if (type == null || type.length() == 0 || type.startsWith("application/") || named.startsWith("video/")) {
            type = named;
        }
        return new ClockPlayer(in, type, connection);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) throw new IllegalArgumentException("stream");
        return new ClockPlayer(stream, type, null);
    }

    /** The type named by the locator's extension, or application/octet-stream. */
    private static String typeOf(String locator) {
        String path = locator.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        String ext = path.substring(path.lastIndexOf('.') + 1);
        for (int i = 0; i < TYPES.length; i += 2) {
            if (TYPES[i].equals(ext)) return TYPES[i + 1];
        }
        return "application/octet-stream";
    }
}
