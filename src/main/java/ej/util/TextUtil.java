/*
 * Turns text that carries control characters 1..7 as inline markers into plain text, builds
 * single-line previews, and formats dates. plain rewrites or drops those markers and other control
 * characters. preview runs plain, collapses each whitespace run to one space and truncates with
 * "...", and oneLine just delegates to preview. date formats Unix seconds as "dd.MM.yyyy HH:mm" in
 * the default time zone.
 */
package ej.util;

import java.util.Calendar;
import java.util.Date;

public final class TextUtil {
    /**
     * Indexed by the zero-based Calendar.MONTH value, so January (0) maps to "01".
     */
    private static final String[] MONTHS = {
            "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"
    };

    private TextUtil() {
    }

    public static String plain(String html) {
        if (html == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(html.length());
        // lineStart is true at the start of the text and after each newline, and decides how
        // character 1 is rendered.
        boolean lineStart = true;
        for (int i = 0; i < html.length(); i++) {
            char ch = html.charAt(i);
            if (ch == (char) 1) {
                if (lineStart) {
                    out.append("> ");
                } else {
                    out.append('>');
                }
                lineStart = false;
                continue;
            }
            // Characters 2 to 5 are dropped without output.
            if (ch == (char) 2 || ch == (char) 3 || ch == (char) 4 || ch == (char) 5) {
                continue;
            }
            if (ch == (char) 6) {
                out.append('[');
                lineStart = false;
                continue;
            }
            if (ch == (char) 7) {
                out.append(']');
                lineStart = false;
                continue;
            }
            // A carriage return is dropped, so CRLF line ends become a single '\n'.
            if (ch == '\r') {
                continue;
            }
            if (ch == '\n') {
                out.append('\n');
                lineStart = true;
                continue;
            }
            if (ch == '\t') {
                out.append(' ');
                lineStart = false;
                continue;
            }
            // Every other control character below 32 is dropped and leaves lineStart unchanged.
            if (ch < 32 && ch != '\n') {
                continue;
            }
            out.append(ch);
            lineStart = false;
        }
        return out.toString();
    }

    public static String preview(String text, int maxLength) {
        String plainText = plain(text);
        StringBuffer out = new StringBuffer(plainText.length());
        boolean pendingSpace = false;
        for (int i = 0; i < plainText.length(); i++) {
            char ch = plainText.charAt(i);
            if (ch == '\n' || ch == ' ' || ch == '\t') {
                // Leading whitespace never produces a space, and trailing whitespace leaves
                // pendingSpace set with nothing appended after it.
                if (out.length() > 0) {
                    pendingSpace = true;
                }
                continue;
            }
            if (pendingSpace && out.length() > 0) {
                out.append(' ');
            }
            pendingSpace = false;
            out.append(ch);
        }
        // For example, with maxLength 10, a 15-character text gives its first 7 characters plus
        // "...". A maxLength below 3 yields "...", which is longer than the limit.
        if (out.length() > maxLength) {
            return new StringBuffer().append(out.toString().substring(0, Math.max(0, maxLength - 3))).append("...").toString();
        }
        return out.toString();
    }

    public static String date(int unixSeconds) {
        Calendar calendar = Calendar.getInstance();
        // The seconds are multiplied as a long, so values past about 24 days of milliseconds do
        // not overflow int.
        calendar.setTime(new Date(unixSeconds * 1000L));
        StringBuffer out = new StringBuffer(16);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            out.append('0');
        }
        out.append(day).append('.');
        out.append(MONTHS[calendar.get(Calendar.MONTH)]).append('.');
        out.append(calendar.get(Calendar.YEAR)).append(' ');
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            out.append('0');
        }
        out.append(hour).append(':');
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10) {
            out.append('0');
        }
        out.append(minute);
        return out.toString();
    }

    public static String oneLine(String html, int maxLength) {
        return preview(html, maxLength);
    }

    public static String times(int count) {
        if (count > 0) {
            return new StringBuffer().append("x").append(count).toString();
        }
        // A count of zero or less is shown as "x?".
        return "x?";
    }
}
