/*
 * Holds user preferences and credentials with their defaults, and provides cleanup and checks over
 * them. normalize trims strings, replaces nulls, lowercases the two hashes and snaps page sizes,
 * retries and mode to allowed values; PrefsStore calls it before saving and after loading.
 * computeFlags derives the two low-memory switches from flags, guarded by normalized.
 * hasCredentials checks one of two login slots.
 */
package unnamed;

public final class Settings {
    public String user = "";
    public String userHash = "";
    public String guest = "";
    public String guestHash = "";
    public int mode = 0;
    public long stamp = 0L;
    public String token = "";
    public String secret = "";
    public boolean notify = true;
    public boolean vibrate = true;

    public boolean autoplay = true;
    public String license = "";
    public String exponent = "AQAB";
    public boolean debug = false;
    public long lastSync = 0L;
    public boolean sound = true;
    public String mp3Quality = "mp3:32";
    public String videoSize = "128x96:64";
    public int scale = 3;
    public int rate = 3;
    public int pageSize = 25;
    public int pageSizeB = 15;
    public int retries = 4;
    public boolean tracking = false;
    public String server = "";
    public boolean showImages = true;
    public boolean compact = false;
    public String proxy = "";
    public String proxyHost = "";
    public int flags = 0;
    public boolean adult = false;
    public boolean lowMemory = false;
    public boolean lowMemoryMode = false;
    public boolean normalized = false;

    /**
     * Runs at most once while normalized stays true. For example, flags 65537 sets both low-memory
     * fields to true, while 65536 leaves them false.
     */
    public void computeFlags() {
        if (normalized) return;
        boolean low = flags > 65536;
        lowMemory = low;
        lowMemoryMode = low;
        normalized = true;
    }

    /**
     * Slot 0 uses user and userHash and also accepts a non-empty license instead of a hash; any
     * other slot uses guest and guestHash. The nick must not be blank. Without a license, the
     * trimmed hash must be exactly 32 characters long.
     */
    public boolean hasCredentials(int slot) {
        String nick = slot == 0 ? user : guest;
        String hash = slot == 0 ? userHash : guestHash;
        boolean hasLicense = slot == 0 && license != null && license.length() > 0;
        return nick != null && nick.trim().length() > 0
                && (hasLicense || (hash != null && hash.trim().length() == 32));
    }

    public void normalize() {
        user = trimOrEmpty(user);
        userHash = trimOrEmpty(userHash).toLowerCase();
        guest = trimOrEmpty(guest);
        guestHash = trimOrEmpty(guestHash).toLowerCase();
        token = token == null ? "" : token;
        secret = secret == null ? "" : secret;
        server = server == null ? "" : server;
        proxyHost = proxyHost == null ? "" : proxyHost;
        proxy = proxy == null ? "" : proxy.trim();

        // Unlisted values fall back to 0 when not positive, else to the default.
        if (pageSize != 10 && pageSize != 25 && pageSize != 50 && pageSize != 100) {
            pageSize = pageSize <= 0 ? 0 : 25;
        }
        if (pageSizeB != 10 && pageSizeB != 15 && pageSizeB != 25 && pageSizeB != 50) {
            pageSizeB = pageSizeB <= 0 ? 0 : 15;
        }
        if (retries != 1 && retries != 2 && retries != 4 && retries != 5) {
            retries = retries <= 0 ? 0 : 4;
        }
        // Any mode other than 1, including negative values, becomes 0.
        if (mode != 1) mode = 0;
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
