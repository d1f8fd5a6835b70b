/*
 * Holds the device profile name and, only for the "generic" profile, scales limits to the JVM's
 * total heap. classifyHeap sorts Runtime.totalMemory() into a bucket, and each tuning method reads
 * the heap again and acts on that bucket. Any other profile keeps 16 cache entries and leaves
 * settings and ImageCache untouched.
 */
package unnamed;

public final class DeviceProfile {
    private static String profile = "c3520";

    public static void setProfile(String value) {
        // Any value other than "se176" or "generic", null included, falls back to "c3520".
        profile = !"se176".equals(value) && !"generic".equals(value) ? "c3520" : value;
    }

    public static String getProfile() {
        return profile;
    }

    // 0 = unknown or large heap, 1 = medium heap, 2 = small heap
    static int classifyHeap(long totalHeap) {
        // The thresholds are 1536 KiB and 700 KiB. For example, 1,000,000 bytes gives bucket 1,
        // 500,000 gives bucket 2, and 0 or a negative value gives 0.
        if (totalHeap <= 0L || totalHeap >= 1572864L) {
            return 0;
        }
        return totalHeap >= 716800L ? 1 : 2;
    }

    public static int getMaxCacheCount() {
        if (!"generic".equals(profile)) {
            return 16;
        }
        int bucket = classifyHeap(Runtime.getRuntime().totalMemory());
        if (bucket == 0) {
            return 16;
        } else {
            return bucket == 1 ? 8 : 4;
        }
    }

    public static void applyLowMemoryLimits(Settings settings) {
        if (!"generic".equals(profile)) {
            return;
        }
        int bucket = classifyHeap(Runtime.getRuntime().totalMemory());
        if (bucket == 2) {
            settings.notify = false;
            settings.vibrate = false;
            settings.pageSize = 10;
            settings.pageSizeB = 10;
        } else if (bucket == 1) {
            settings.pageSize = 25;
            settings.pageSizeB = 15;
        }
    }

    public static void applyHeapTuning() {
        if (!"generic".equals(profile)) {
            return;
        }
        int bucket = classifyHeap(Runtime.getRuntime().totalMemory());
        if (bucket == 2) {
            ImageCache.configure(49152, 8, 92160);
        } else if (bucket == 1) {
            ImageCache.configure(98304, 14, 133120);
        }
        DiagLog.log("profile", profile + " heap=" + (Runtime.getRuntime().totalMemory() / 1024L) + "KB class=" + bucket);
    }
}
