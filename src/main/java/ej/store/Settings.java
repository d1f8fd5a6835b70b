/*
 * Mutable holder for user settings with their default values, shared by callers and persisted by
 * Prefs. normalize restricts strings and numeric choices to allowed values, hasProxy decides
 * whether a proxy slot is usable, and applyMediaCacheDefaults sets the media cache flags once.
 * rsaN and rsaE are not written or read by Prefs.
 */
package ej.store;

public final class Settings {
    public String proxy1Url = "";
    public String proxy1Key = "";
    public String proxy2Url = "";
    public String proxy2Key = "";
    public int lastGood = 0;
    public long timeOffset = 0;
    public String pairedUA = "";
    public String lastBoard = "";
    public boolean thumbsBoard = true;
    public boolean thumbsThread = true;
    public boolean warmNetwork = true;
    public String rsaN = "";
    public String rsaE = "AQAB";
    public boolean logEnabled = false;
    public long logSentAt = 0L;
    public boolean progressEnabled = true;
    public String audioPreset = "mp3:32";
    public String videoPreset = "128x96:64";
    public int audioMode = 3;
    public int videoMode = 3;
    public int postLimit = 25;
    public int catalogLimit = 15;
    public int scrollStep = 4;
    public boolean scrollMigrated = false;
    public String storageRoot = "";
    public boolean statusBar = true;
    public boolean compactText = false;
    public String epass = "";
    public String cacheRoot = "";
    public int cacheLimitKb = 0;
    public boolean cacheThumbsOnly = false;
    public boolean cacheAudio = false;
    public boolean cacheVideo = false;
    public boolean mediaCacheDefaults = false;

    /**
     * Runs only once: mediaCacheDefaults records that it ran. With cacheLimitKb 70000, which
     * exceeds 65536, both audio and video caching are turned on.
     */
    public void applyMediaCacheDefaults() {
        if (mediaCacheDefaults) return;
        boolean large = cacheLimitKb > 65536;
        cacheAudio = large;
        cacheVideo = large;
        mediaCacheDefaults = true;
    }

    /**
     * Index 0 selects the first proxy and any other index the second. A slot needs a non-blank URL
     * and a key of exactly 32 characters after trimming; for slot 0, a non-empty rsaN replaces the
     * key requirement.
     */
    public boolean hasProxy(int idx) {
        String url = idx == 0 ? proxy1Url : proxy2Url;
        String key = idx == 0 ? proxy1Key : proxy2Key;
        boolean rsa = idx == 0 && rsaN != null && rsaN.length() > 0;
        return url != null && url.trim().length() > 0 &&
            (rsa || (key != null && key.trim().length() == 32));
    }

    public void normalize() {
        proxy1Url = trim(proxy1Url);
        proxy1Key = trim(proxy1Key).toLowerCase();
        proxy2Url = trim(proxy2Url);
        proxy2Key = trim(proxy2Key).toLowerCase();
        pairedUA = pairedUA == null ? "" : pairedUA;
        lastBoard = lastBoard == null ? "" : lastBoard;
        storageRoot = storageRoot == null ? "" : storageRoot;
        cacheRoot = cacheRoot == null ? "" : cacheRoot;
        epass = epass == null ? "" : epass.trim();
        // A value outside the allowed set becomes 25, or 0 if it is not positive; for example 30
        // becomes 25 and -5 becomes 0.
        if (postLimit != 10 && postLimit != 25 && postLimit != 50 && postLimit != 100) postLimit = postLimit <= 0 ? 0 : 25;
        if (catalogLimit != 10 && catalogLimit != 15 && catalogLimit != 25 && catalogLimit != 50) catalogLimit = catalogLimit <= 0 ? 0 : 15;
        if (scrollStep != 1 && scrollStep != 2 && scrollStep != 4 && scrollStep != 5) scrollStep = scrollStep <= 0 ? 0 : 4;
        // Only 1 is kept, so any other value becomes 0.
        if (lastGood != 1) lastGood = 0;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
