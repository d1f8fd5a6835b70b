package ej.model;

/** One board the proxy exposes to this phone. */
public final class Board {

    /**
     * Values of postMode; modeLabel gives 2 and 1 their own labels and every other value the last
     * one.
     */
    public static final int MODE_OPEN = 0;
    public static final int MODE_KNOWN_COOKIE = 1;
    public static final int MODE_PASSCODE = 2;

    public String title;      // shown to people
    public String code;       // short code
    public int minBody;       // smallest body length
    public int maxBody;       // biggest body length
    public int maxFiles;      // how many images a single post may carry
    public int postMode;      // MODE_*
    public int captchaMode;
    /**
     * Bit 1 is showName, bit 2 captchaEnabled, bit 4 canPost; other bits are not read here.
     */
    public int flags;         // bits read by showName, captchaEnabled and canPost

    public boolean showName() {
        return (flags & 1) != 0;
    }

    public boolean captchaEnabled() {
        return (flags & 2) != 0;
    }

    public boolean canPost() {
        return (flags & 4) != 0;
    }

    /**
     * Any postMode that is neither MODE_PASSCODE nor MODE_KNOWN_COOKIE, MODE_OPEN included, gets
     * the last label.
     */
    public String modeLabel() {
        if (postMode == MODE_PASSCODE) {
            return "\u043f\u0430\u0441\u0441\u043a\u043e\u0434";
        }
        if (postMode == MODE_KNOWN_COOKIE) {
            return "\u043d\u0443\u0436\u043d\u0430 \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430\u044f \u043a\u0443\u043a\u0430";
        }
        return "\u043e\u0442\u043a\u0440\u044b\u0442";
    }
}
