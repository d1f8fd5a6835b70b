/*
 * Converts between Java strings and UTF-8 bytes by hand. decode picks a 1- to 4-byte form from the
 * high bits of the lead byte, provided enough bytes remain, and writes a surrogate pair for code
 * points above 0xFFFF. Any other byte becomes U+FFFD. encode first counts the exact output length,
 * then fills an array of that size in a second pass that follows the same branch order, with
 * isSurrogatePair deciding when two chars form one four-byte sequence.
 */
package ej.util;

public final class Utf8 {
    private Utf8() {
    }

    public static String decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuffer out = new StringBuffer(bytes.length);
        int i = 0;
        while (i < bytes.length) {
            int first = bytes[i] & 255;
            if (first < 128) {
                out.append((char) first);
                i++;
            } else if ((first & 224) == 192 && i + 1 < bytes.length) {
                int second = bytes[i + 1] & 255;
                out.append((char) (((first & 31) << 6) | (second & 63)));
                i += 2;
            } else if ((first & 240) == 224 && i + 2 < bytes.length) {
                int second = bytes[i + 1] & 255;
                int third = bytes[i + 2] & 255;
                out.append((char) (((first & 15) << 12) | ((second & 63) << 6) | (third & 63)));
                i += 3;
            } else if ((first & 248) == 240 && i + 3 < bytes.length) {
                int second = bytes[i + 1] & 255;
                int third = bytes[i + 2] & 255;
                int fourth = bytes[i + 3] & 255;
                int code = ((first & 7) << 18) | ((second & 63) << 12) | ((third & 63) << 6) | (fourth & 63);
                // Code points above 0xFFFF are split into a surrogate pair: 0x1F600 minus 65536 is
                // 0xF600, which gives 0xD83D and 0xDE00.
                if (code >= 65536) {
                    code -= 65536;
                    out.append((char) (0xD800 | (code >> 10)));
                    out.append((char) (0xDC00 | (code & 1023)));
                } else {
                    out.append((char) code);
                }
                i += 4;
            } else {
                out.append((char) 65533);
                i++;
            }
        }
        return out.toString();
    }

    public static byte[] encode(String text) {
        String value = text == null ? "" : text;
        // This first pass sizes the array exactly; both passes must branch the same way, or pos
        // would not match the array length.
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 128) {
                length++;
            } else if (ch < 2048) {
                length += 2;
            } else if (isSurrogatePair(value, i)) {
                length += 4;
                i++;
            } else {
                // An unpaired surrogate is counted, and later written, as a three-byte sequence
                // like any other char from 2048 up.
                length += 3;
            }
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 128) {
                out[pos++] = (byte) ch;
            } else if (ch < 2048) {
                // For example, 'é' (0xE9) gives 0xC0 | 3 = C3 and 0x80 | 41 = A9.
                out[pos++] = (byte) (0xC0 | (ch >> 6));
                out[pos++] = (byte) (0x80 | (ch & 63));
            } else if (isSurrogatePair(value, i)) {
                // The ++i consumes the low surrogate, so the for loop's own increment moves past
                // the pair.
                int code = 65536 + ((ch - 0xD800) << 10) + (value.charAt(++i) - 0xDC00);
                out[pos++] = (byte) (0xF0 | (code >> 18));
                out[pos++] = (byte) (0x80 | ((code >> 12) & 63));
                out[pos++] = (byte) (0x80 | ((code >> 6) & 63));
                out[pos++] = (byte) (0x80 | (code & 63));
            } else {
                out[pos++] = (byte) (0xE0 | (ch >> 12));
                out[pos++] = (byte) (0x80 | ((ch >> 6) & 63));
                out[pos++] = (byte) (0x80 | (ch & 63));
            }
        }
        return out;
    }

    private static boolean isSurrogatePair(String value, int i) {
        char ch = value.charAt(i);
        // Only a high surrogate (D800..DBFF) followed by a low surrogate (DC00..DFFF) counts as a
        // pair.
        if (ch < 0xD800 || ch >= 0xDC00 || i + 1 >= value.length()) {
            return false;
        }
        char next = value.charAt(i + 1);
        return next >= 0xDC00 && next < 0xE000;
    }
}
