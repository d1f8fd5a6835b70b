package unnamed;

/**
 * Самописный кодек UTF-8 на битовых масках, без charset-провайдеров.
 */
public final class Utf8Codec {

    /**
     * Декодирует 1..4-байтовые UTF-8 последовательности; некорректные
     * байты превращаются в {@code U+FFFD}. Для {@code null} или пустого
     * массива возвращает пустую строку.
     */
    public static String decodeUtf8(byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuffer sb = new StringBuffer(data.length);
        for (int i = 0; i < data.length; ) {
            int b = data[i] & 0xFF;
            if (b < 0x80) {
                sb.append((char) b);
                i++;
            } else if ((b & 0xE0) == 0xC0 && i + 1 < data.length) {
                sb.append((char)
                        ((b & 0x1F) << 6 | (data[i + 1] & 0xFF & 0x3F)));
                i += 2;
            } else if ((b & 0xF0) == 0xE0 && i + 2 < data.length) {
                sb.append((char)
                        ((b & 0x0F) << 12
                                | ((data[i + 1] & 0xFF & 0x3F) << 6)
                                | (data[i + 2] & 0xFF & 0x3F)));
                i += 3;
            } else if ((b & 0xF8) == 0xF0 && i + 3 < data.length) {
                int cp = (b & 0x07) << 18
                        | ((data[i + 1] & 0xFF & 0x3F) << 12)
                        | ((data[i + 2] & 0xFF & 0x3F) << 6)
                        | (data[i + 3] & 0xFF & 0x3F);
                if (cp >= 0x10000) {
                    cp -= 0x10000;
                    // Example: U+1F600 minus 0x10000 is 0xF600, which gives the pair D83D DE00.
                    sb.append((char) (0xD800 | (cp >> 10)));
                    sb.append((char) (0xDC00 | (cp & 0x3FF)));
                } else {
                    sb.append((char) cp);
                }
                i += 4;
            } else {
                // A lead byte with too few bytes left, or a stray continuation byte, becomes one
                // U+FFFD. Only one byte is skipped.
                sb.append('\uFFFD');
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Кодирует Java-String в UTF-8 (1..4 байта на символ) без обращения к
     * {@link String#getBytes(String)}. {@code null} кодируется как пустая строка.
     */
    public static byte[] encodeUtf8(String s) {
        if (s == null) s = "";
        // Сначала считаем размер результата.
        int outLen = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 0x80) outLen += 1;
            else if (ch < 0x800) outLen += 2;
            else if (isSurrogatePair(s, i)) { outLen += 4; i++; }
            else outLen += 3;
        }
        byte[] out = new byte[outLen];
        int p = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 0x80) {
                out[p++] = (byte) ch;
            } else if (ch < 0x800) {
                // Example: U+0416 'Ж' encodes as D0 96.
                out[p++] = (byte) (0xC0 | (ch >> 6));
                out[p++] = (byte) (0x80 | (ch & 0x3F));
            } else if (isSurrogatePair(s, i)) {
                // A surrogate pair is one supplementary code point and takes four bytes.
                int cp = 0x10000 + ((ch - 0xD800) << 10) + (s.charAt(++i) - 0xDC00);
                out[p++] = (byte) (0xF0 | (cp >> 18));
                out[p++] = (byte) (0x80 | ((cp >> 12) & 0x3F));
                out[p++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
                out[p++] = (byte) (0x80 | (cp & 0x3F));
            } else {
                // Every other char from 0x800 up takes three bytes.
                out[p++] = (byte) (0xE0 | (ch >> 12));
                out[p++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                out[p++] = (byte) (0x80 | (ch & 0x3F));
            }
        }
        return out;
    }

    private static boolean isSurrogatePair(String s, int i) {
        char ch = s.charAt(i);
        if (ch < 0xD800 || ch >= 0xDC00 || i + 1 >= s.length()) return false;
        char next = s.charAt(i + 1);
        return next >= 0xDC00 && next < 0xE000;
    }
}
