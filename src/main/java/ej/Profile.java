package ej;

import ej.diag.PhoneLog;
import ej.io.ImageLru;
import ej.store.Settings;

/**
 * Runtime device profile. Named profiles keep fixed budgets; the "generic"
 * profile tunes memory use to the heap it actually finds.
 */
public final class Profile {

    public static final String C3520 = "c3520";
    public static final String SE176 = "se176";
    public static final String GENERIC = "generic";

    /**
     * Default when init is never called or gets an unknown or null value.
     */
    private static String name = C3520;

    private Profile() {}

    public static void init(String jadProfile) {
        // Constant-first equals makes a null JAD value fall back to C3520.
        name = (SE176.equals(jadProfile) || GENERIC.equals(jadProfile)) ? jadProfile : C3520;
    }

    public static String name() { return name; }

    /** 0 = roomy (unknown or >= 1.5MB heap), 1 = medium (>= 700KB), 2 = tight. */
    static int heapClass(long heapBytes) {
        // totalMemory of zero or less is treated as unknown, hence roomy. Example: 1024KB gives
        // class 1, 512KB gives class 2.
        if (heapBytes <= 0 || heapBytes >= 1536L * 1024L) return 0;
        return heapBytes >= 700L * 1024L ? 1 : 2;
    }

    /**
     * Number of thumbs kept inline. Named profiles keep 16; the generic
     * profile scales down with the heap class.
     */
    public static int inlineThumbs() {
        if (!GENERIC.equals(name)) return 16;
        // Reads the heap size at call time, so the result can change if the heap grows.
        switch (heapClass(Runtime.getRuntime().totalMemory())) {
            case 0: return 16;
            case 1: return 8;
            default: return 4;
        }
    }

    /**
     * Generic profile only: shrink the defaults on a tight or medium heap
     * (a tight heap also turns thumbnails off). No-op for named profiles and
     * roomy heaps.
     */
    public static void tuneDefaults(Settings s) {
        if (!GENERIC.equals(name)) return;
        int h = heapClass(Runtime.getRuntime().totalMemory());
        // A roomy heap leaves every setting as it was.
        if (h == 2) {
            s.thumbsBoard = false;
            s.thumbsThread = false;
            s.postLimit = 10;
            s.catalogLimit = 10;
        } else if (h == 1) {
            s.postLimit = 25;
            s.catalogLimit = 15;
        }
    }

    /**
     * Size the shared thumb LRUs to the heap class and log the result.
     * Generic profile only — named profiles keep the library defaults.
     */
    public static void tuneCaches() {
        if (!GENERIC.equals(name)) return;
        int h = heapClass(Runtime.getRuntime().totalMemory());
        // A roomy heap keeps the library's LRU sizes, but is still logged below.
        if (h == 2) {
            ImageLru.configure(48 * 1024, 8, 90 * 1024);
        } else if (h == 1) {
            ImageLru.configure(96 * 1024, 14, 130 * 1024);
        }
        PhoneLog.note("profile", name + " heap=" + (Runtime.getRuntime().totalMemory() / 1024L) + "KB class=" + h);
    }
}
