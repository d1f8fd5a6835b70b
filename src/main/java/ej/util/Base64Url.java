/*
 * Converts bytes to and from the URL-safe base64 alphabet, without padding. encode packs each
 * three-byte group into four characters, then emits two or three characters for a trailing one or
 * two bytes, and never appends '='. decode skips whitespace, stops at the first '=', and maps '-'
 * and '_' to '+' and '/' so that valueOf accepts both alphabets. It then unpacks six-bit values
 * into bytes through a bit accumulator.
 */
package ej.util;

public final class Base64Url {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private Base64Url() {
    }

    public static String encode(byte[] input) {
        if (input == null || input.length == 0) {
            return "";
        }
        // The capacity (n*4+2)/3 is the exact unpadded length: 5 bytes give 22/3 = 7 characters (4
        // for the full group plus 3 for the two-byte tail).
        StringBuffer out = new StringBuffer((input.length * 4 + 2) / 3);
        int i = 0;
        while (i + 2 < input.length) {
            int value = ((input[i] & 0xff) << 16) | ((input[i + 1] & 0xff) << 8) | (input[i + 2] & 0xff);
            out.append(ALPHABET[(value >>> 18) & 63]);
            out.append(ALPHABET[(value >>> 12) & 63]);
            out.append(ALPHABET[(value >>> 6) & 63]);
            out.append(ALPHABET[value & 63]);
            i += 3;
        }
        // Zero, one or two bytes remain after the full groups; zero emits nothing more.
        int left = input.length - i;
        // For example, a lone 0xFF gives value 0xFF0000, so the indices are 63 and 48 and the
        // output is "_w".
        if (left == 1) {
            int value = (input[i] & 0xff) << 16;
            out.append(ALPHABET[(value >>> 18) & 63]);
            out.append(ALPHABET[(value >>> 12) & 63]);
        } else if (left == 2) {
            int value = ((input[i] & 0xff) << 16) | ((input[i + 1] & 0xff) << 8);
            out.append(ALPHABET[(value >>> 18) & 63]);
            out.append(ALPHABET[(value >>> 12) & 63]);
            out.append(ALPHABET[(value >>> 6) & 63]);
        }
        return out.toString();
    }

    public static byte[] decode(String value) {
        if (value == null) {
            throw new IllegalArgumentException("empty base64url");
        }
        StringBuffer clean = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Whitespace is skipped anywhere, so line-wrapped input still decodes.
            if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t') {
                continue;
            }
            // Everything from the first '=' onward is ignored, so padded input is accepted.
            if (ch == '=') {
                break;
            }
            // The URL-safe characters are rewritten to the standard ones, so input in either
            // alphabet decodes through the same valueOf.
            if (ch == '-') {
                ch = '+';
            } else if (ch == '_') {
                ch = '/';
            }
            clean.append(ch);
        }
        // A remainder of one character carries only 6 bits, less than a byte; remainders of 2 and
        // 3 characters yield 1 and 2 bytes.
        if (clean.length() % 4 == 1) {
            throw new IllegalArgumentException("bad base64url length");
        }
        // len*3/4 equals floor(len*6/8): for example, 7 characters carry 42 bits, which gives 5
        // bytes.
        byte[] out = new byte[clean.length() * 3 / 4];
        int buffer = 0;
        int bits = 0;
        int outPos = 0;
        for (int i = 0; i < clean.length(); i++) {
            // Only the low bits of buffer are ever read, through (buffer >>> bits) & 255 with bits
            // < 8, so bits shifted out the top do no harm.
            buffer = (buffer << 6) | valueOf(clean.charAt(i));
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[outPos++] = (byte) ((buffer >>> bits) & 255);
            }
        }
        if (outPos == out.length) {
            return out;
        }
        byte[] real = new byte[outPos];
        System.arraycopy(out, 0, real, 0, outPos);
        return real;
    }

    /**
     * Maps the standard base64 alphabet to 0..63 and rejects anything else; decode has already
     * turned '-' and '_' into '+' and '/'.
     */
    private static int valueOf(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return ch - 'A';
        }
        if (ch >= 'a' && ch <= 'z') {
            return ch - 'a' + 26;
        }
        if (ch >= '0' && ch <= '9') {
            return ch - '0' + 52;
        }
        if (ch == '+') {
            return 62;
        }
        if (ch == '/') {
            return 63;
        }
        throw new IllegalArgumentException("bad base64url character");
    }
}
