package ej.crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Randomness source for the crypto core. A SHA-256 pool, fed by a timing
 * collector ({@link #collect(int)}: scheduler jitter through short sleeps and
 * busy-loops, folded with free-memory and clock readings), expanded on demand
 * by {@link #bytes(String, int)} as SHA-256 over pool | domain | counter.
 * The pool is remixed with every draw's output, so a later pool capture
 * cannot replay earlier draws. The busy-loop result is fed into the pool so
 * the loop is not optimized away.
 */
public final class Entropy {

    private Entropy() {}

    /**
     * Sized to one SHA-256 output; mix overwrites it in place.
     */
    private static final byte[] pool = new byte[32];
    private static int counter;
    private static boolean seeded;

    public static synchronized void feed(long x) {
        byte[] b = new byte[8];
        // Little-endian; all 8 bytes are fed, even when the value is small.
        for (int i = 0; i < 8; i++) b[i] = (byte) (x >>> (8 * i));
        mix(b);
    }

    public static synchronized void feed(byte[] data) {
        if (data != null) mix(data);
    }

    /**
     * Callers hold the class lock: pool = SHA-256(pool | data).
     */
    private static void mix(byte[] data) {
        SHA256Digest d = new SHA256Digest();
        d.update(pool, 0, pool.length);
        d.update(data, 0, data.length);
        d.doFinal(pool, 0);
    }

    /**
     * Harvest timing entropy for about budgetMs (at least 24 and at most 401
     * rounds of busy work + sleeps). Call from a worker thread.
     */
    public static void collect(int budgetMs) {
        seed();
        long end = System.currentTimeMillis() + budgetMs;
        int rounds = 0;
        // Runs at least 24 rounds even when budgetMs is zero or negative.
        while (rounds < 24 || System.currentTimeMillis() < end) {
            long t0 = System.currentTimeMillis();
            int acc = rounds;
            // Loop time varies with scheduling; its result is fed below.
            for (int k = 0; k < 3000; k++) acc += (k * 31) ^ (acc >>> 3);
            try { Thread.sleep(1); } catch (InterruptedException ignored) {}
            // CLDC has no System.nanoTime — millisecond clock only.
            long now = System.currentTimeMillis();
            // Folds loop result, elapsed round time and clock into one word.
            feed(((long) acc << 20) ^ (now - t0) ^ (now << 8));
            feed(Runtime.getRuntime().freeMemory());
            // Hard cap: at most 401 rounds regardless of budget.
            if (++rounds > 400) break;
        }
    }

    /** One-shot seeding of readily available host state. */
    private static synchronized void seed() {
        if (seeded) return;
        // Set before feeding, so repeat calls return at once.
        seeded = true;
        feed(System.currentTimeMillis());
        feed(Runtime.getRuntime().totalMemory());
        feed(Runtime.getRuntime().freeMemory());
        for (int i = 0; i < 4; i++) feed(new Object().hashCode());
        String[] props = { "microedition.platform", "microedition.locale",
                "microedition.encoding", "microedition.profiles" };
        for (int i = 0; i < props.length; i++) {
            String v = System.getProperty(props[i]);
            // Uses the platform default encoding.
            if (v != null) feed(v.getBytes());
        }
    }

    /** len pseudorandom bytes under the given domain label. */
    public static synchronized byte[] bytes(String domain, int len) {
        seed();
        byte[] out = new byte[len];
        // A null domain throws here.
        byte[] dom = domain.getBytes();
        int off = 0;
        while (off < len) {
            SHA256Digest d = new SHA256Digest();
            d.update(pool, 0, pool.length);
            d.update(dom, 0, dom.length);
            // The counter is shared across calls and domains, so no two blocks hash the same
            // suffix.
            counter++;
            d.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16),
                    (byte) (counter >>> 8), (byte) counter }, 0, 4);
            byte[] blk = new byte[32];
            d.doFinal(blk, 0);
            // Example: len 40 takes one full 32-byte block plus 8 bytes of a second.
            int n = Math.min(32, len - off);
            System.arraycopy(blk, 0, out, off, n);
            off += n;
        }
        // Also runs for len 0, which still changes the pool.
        mix(out);   // drawn bytes are folded into the pool right away
        return out;
    }
}
