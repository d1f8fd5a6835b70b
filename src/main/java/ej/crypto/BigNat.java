package ej.crypto;

/**
 * Minimal big-natural arithmetic for CLDC (no java.math.BigInteger). Only
 * what RSA public-key encryption needs: base^exponent mod n, via Montgomery
 * multiplication (REDC).
 *
 * All multi-word values are little-endian int[] (least-significant word
 * first); conversion to/from big-endian bytes happens only at the edges.
 */
public final class BigNat {

    private static final long MASK = 0xFFFFFFFFL;

    private BigNat() {}

    /** base^exponent mod modulusBytes; result padded to the modulus length. */
    public static byte[] modPow(byte[] base, long exponent, byte[] modulusBytes) {
        int[] n = fromBytes(modulusBytes);
        int words = n.length;
        while (words > 0 && n[words - 1] == 0) words--;
        // Montgomery reduction needs an odd modulus; exponent >= 1 guarantees a set top bit.
        if (words == 0 || (n[0] & 1) == 0 || exponent < 1) {
            throw new IllegalArgumentException("bad rsa parameters");
        }
        int[] nn = new int[words];
        System.arraycopy(n, 0, nn, 0, words);

        /* base is rewritten into the modulus width and must be below the modulus */
        int[] b0u = new int[words];
        int[] tmp = fromBytes(base);
        for (int i = 0; i < tmp.length; i++) {
            if (i < words) b0u[i] = tmp[i];
            else if (tmp[i] != 0) throw new IllegalArgumentException("message is not smaller than the modulus");
        }
        if (compare(b0u, nn) >= 0) throw new IllegalArgumentException("message is not smaller than the modulus");

        int nInv = negInverse(nn[0]);
        int[] r2 = montgomeryR2(nn);
        int[] bm = montMul(b0u, r2, nn, nInv);     // base in Montgomery form
        // The top bit is consumed by starting at base. Example: 65537 = 2^16+1 takes 16 squarings
        // and one multiply.
        int[] acc = bm;                            // exponent >= 1, top bit set
        int top = 63;
        while ((exponent >>> top & 1L) == 0) top--;
        for (int i = top - 1; i >= 0; i--) {
            acc = montMul(acc, acc, nn, nInv);
            if ((exponent >>> i & 1L) != 0) acc = montMul(acc, bm, nn, nInv);
        }
        /* out of Montgomery form: multiply by plain 1 */
        int[] one = new int[words];
        one[0] = 1;
        acc = montMul(acc, one, nn, nInv);
        // Pads with leading zero bytes to the full modulus length, including any zero bytes the
        // modulus had.
        return toBytes(acc, modulusBytes.length);
    }

    /* ------- conversion ------- */

    static int[] fromBytes(byte[] be) {
        int[] w = new int[(be.length + 3) / 4];
        for (int i = 0; i < be.length; i++) {
            int bi = be.length - 1 - i;            // byte significance (256^bi)
            // Example: bytes 01 02 03 04 05 give w[0] = 0x02030405, w[1] = 0x01.
            w[bi / 4] |= (be[i] & 0xFF) << (8 * (bi % 4));
        }
        return w;
    }

    static byte[] toBytes(int[] w, int len) {
        byte[] be = new byte[len];
        for (int i = 0; i < len; i++) {
            int bi = len - 1 - i;
            // Words beyond w yield zero bytes.
            be[i] = (bi / 4 < w.length) ? (byte) (w[bi / 4] >>> (8 * (bi % 4))) : 0;
        }
        return be;
    }

    private static int compare(int[] a, int[] b) {
        // Both arrays must be the same length; only a.length words are compared.
        for (int i = a.length - 1; i >= 0; i--) {
            long x = a[i] & 0xFFFFFFFFL, y = b[i] & 0xFFFFFFFFL;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /** a -= b in place (caller guarantees a >= b). */
    private static void subtract(int[] a, int[] b) {
        long borrow = 0;
        for (int i = 0; i < a.length; i++) {
            long d = (a[i] & 0xFFFFFFFFL) - (b[i] & 0xFFFFFFFFL) - borrow;
            a[i] = (int) d;
            // A negative difference sets bit 63, which becomes the next borrow.
            borrow = (d >>> 63) & 1;
        }
    }

    /** -n0^-1 mod 2^32 by Newton iteration (n0 odd). */
    private static int negInverse(int n0) {
        int inv = n0;
        // Any odd n0 is its own inverse mod 8, so the seed already has 3 correct bits.
        for (int i = 0; i < 5; i++) inv *= (2 - n0 * inv);   // 3->6->12->24->48 bits
        return -inv;
    }

    /** 2^(64*words) mod n, by 64*words left-shifts with conditional reduce. */
    private static int[] montgomeryR2(int[] n) {
        int words = n.length;
        int[] r = new int[words];
        r[0] = 1;                                   // r = 1 (< n)
        // R = 2^(32*words), so 64*words doublings of 1 give R^2 mod n.
        for (int i = 0; i < 64 * words; i++) {
            int carry = 0;
            for (int j = 0; j < words; j++) {
                int nc = r[j] >>> 31;
                r[j] = (r[j] << 1) | carry;
                carry = nc;
            }
            // A carry out means the doubled value reached 2^(32*words) > n; the wrapped
            // subtraction is still correct.
            if (carry != 0 || compare(r, n) >= 0) subtract(r, n);
        }
        return r;
    }

    /** Montgomery product: a*b*R^-1 mod n, inputs in [0,n), result in [0,n). */
    private static int[] montMul(int[] a, int[] b, int[] n, int nInv) {
        int words = n.length;
        // Two extra words hold the carries; the running value stays below 2n.
        int[] t = new int[words + 2];
        for (int i = 0; i < words; i++) {
            long bi = b[i] & 0xFFFFFFFFL;
            long carry = 0;
            for (int j = 0; j < words; j++) {
                long s = (t[j] & 0xFFFFFFFFL) + (a[j] & 0xFFFFFFFFL) * bi + carry;
                t[j] = (int) s;
                carry = s >>> 32;
            }
            long s = (t[words] & 0xFFFFFFFFL) + carry;
            t[words] = (int) s;
            t[words + 1] = (int) (s >>> 32);
            /* add m*n so the low word clears, then shift down a word */
            long m = ((t[0] & 0xFFFFFFFFL) * (nInv & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
            // m is chosen so t[0] + m*n[0] is 0 mod 2^32; only its carry is kept.
            carry = (t[0] & 0xFFFFFFFFL) + m * (n[0] & 0xFFFFFFFFL);
            carry >>>= 32;
            for (int j = 1; j < words; j++) {
                s = (t[j] & 0xFFFFFFFFL) + m * (n[j] & 0xFFFFFFFFL) + carry;
                t[j - 1] = (int) s;
                carry = s >>> 32;
            }
            s = (t[words] & 0xFFFFFFFFL) + carry;
            t[words - 1] = (int) s;
            t[words] = t[words + 1] + (int) (s >>> 32);
        }
        int[] res = new int[words];
        System.arraycopy(t, 0, res, 0, words);
        // The result is below 2n, so one conditional subtraction brings it into [0,n).
        if (t[words] != 0 || compare(res, n) >= 0) subtract(res, n);
        return res;
    }
}
