/*
 * Keeps name-to-value cookie pairs in memory and persists them as a single "name=value; ..."
 * string in record 1 of the "ej2me-cookies" record store. load opens the store, keeps it in a
 * field and rebuilds the table from the stored string. setCookies, addSetCookies and clear change
 * the table and then write it back. Because save does nothing while the store field is null,
 * changes made before load are held only in memory. toHeaderString builds the outgoing header
 * value from the table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class CookieJar {
    private static final String STORE = "ej2me-cookies";
    private static final int VERSION = 1;

    /**
     * Maps each cookie name to its value. A repeated name replaces the earlier value, so only one
     * value per name is kept.
     */
    private final Hashtable cookies = new Hashtable();
    private RecordStore store;

    /**
     * A missing record or any decoding error leaves the table empty. A stored version other than 1
     * is skipped, which also leaves it empty.
     */
    public void load() {
        cookies.clear();
        try {
            store = RecordStore.openRecordStore(STORE, true);
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int version = in.readInt();
            if (version == VERSION) {
                String stored = in.readUTF();
                parseCookieString(stored);
            }
            in.close();
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            cookies.clear();
        }
    }

    /**
     * Pairs come out in Hashtable enumeration order, not insertion order: entries a=1 and b=2 can
     * give "a=1; b=2" or "b=2; a=1". An empty table gives "".
     */
    public String toHeaderString() {
        StringBuffer out = new StringBuffer();
        Enumeration keys = cookies.keys();
        while (keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            if (out.length() > 0) {
                out.append("; ");
            }
            out.append(name).append('=').append((String) cookies.get(name));
        }
        return out.toString();
    }

    /**
     * Replaces the whole table with the pairs in the header instead of merging them.
     */
    public void setCookies(String cookieHeader) {
        cookies.clear();
        parseCookieString(cookieHeader);
        save();
    }

    /**
     * Treats each newline-separated line as one Set-Cookie value. A trailing '\r' on a line is
     * removed by the trim in parseSetCookie.
     */
    public void addSetCookies(String rawHeaders) {
        if (rawHeaders == null || rawHeaders.length() == 0) {
            return;
        }
        int start = 0;
        while (start < rawHeaders.length()) {
            int end = rawHeaders.indexOf('\n', start);
            if (end < 0) {
                end = rawHeaders.length();
            }
            String line = rawHeaders.substring(start, end);
            parseSetCookie(line);
            start = end + 1;
        }
        save();
    }

    public void clear() {
        cookies.clear();
        save();
    }

    public int count() {
        return cookies.size();
    }

    /**
     * Keeps only the first name=value pair before ';' and drops attributes such as path or domain.
     * A line with no '=' or with '=' first is ignored. The cookie is removed instead of stored
     * when its value is empty or the whole line, checked case-insensitively, holds max-age=0 or a
     * 1 January 1970 expiry. For example, "sid=; Path=/" and "sid=abc; Max-Age=0" both remove sid.
     */
    private void parseSetCookie(String line) {
        if (line == null) {
            return;
        }
        line = line.trim();
        if (line.length() == 0) {
            return;
        }
        int semi = line.indexOf(';');
        String pair = semi < 0 ? line : line.substring(0, semi);
        int eq = pair.indexOf('=');
        if (eq <= 0) {
            return;
        }
        String name = pair.substring(0, eq).trim();
        String value = pair.substring(eq + 1).trim();
        String lower = toLowerCase(line);
        boolean expired = value.length() == 0 || lower.indexOf("max-age=0") >= 0 || lower.indexOf("expires=thu, 01 jan 1970") >= 0;
        if (expired) {
            cookies.remove(name);
        } else {
            cookies.put(name, value);
        }
    }

    /**
     * Splits on ';' and keeps each part that has a non-empty name before '='. For example, " a=1;
     * =x; b" yields only a=1, because "=x" has '=' at position 0 and "b" has no '='. An empty
     * value is allowed here.
     */
    private void parseCookieString(String cookieHeader) {
        if (cookieHeader == null) {
            return;
        }
        int start = 0;
        while (start < cookieHeader.length()) {
            int end = cookieHeader.indexOf(';', start);
            if (end < 0) {
                end = cookieHeader.length();
            }
            String part = cookieHeader.substring(start, end).trim();
            int eq = part.indexOf('=');
            if (eq > 0) {
                String name = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                if (name.length() > 0) {
                    cookies.put(name, value);
                }
            }
            start = end + 1;
        }
    }

    /**
     * Write errors are swallowed, so a failed save leaves the record with its previous contents
     * while memory holds the new table.
     */
    private void save() {
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION);
            out.writeUTF(toHeaderString());
            out.flush();
            byte[] data = bytes.toByteArray();
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Converts only ASCII A–Z and passes every other character through unchanged. That covers the
     * ASCII markers parseSetCookie searches for.
     */
    private static String toLowerCase(String value) {
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                ch = (char) (ch + ('a' - 'A'));
            }
            out.append(ch);
        }
        return out.toString();
    }
}
