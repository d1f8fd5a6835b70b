/*
 * Reports the wall-clock time as "HH:MM" and a battery percentage read from system properties.
 * battery probes a fixed list of property names once and remembers the first one whose value
 * parses to 0..100. On later calls it reads only that key; if no key matched, it returns -1
 * without probing again. diagnose lists the raw values of the same keys, along with platform and
 * media properties.
 */
package ej.util;

import java.util.Calendar;

/** System status: clock and battery level. */
public final class Status {
    public static volatile boolean enabled = true;

    private Status() {
    }

    public static String clock() {
        Calendar calendar = Calendar.getInstance();
        // Uses the default time zone; two pads the hour and minute so that 9:05 shows as "09:05".
        return two(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + two(calendar.get(Calendar.MINUTE));
    }

    private static String two(int value) {
        if (value < 10) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return String.valueOf(value);
    }

    /**
     * The order matters: battery keeps the first key in this list that yields a valid level.
     */
    private static final String[] KEYS = {
            "battery.level", "battery.percent", "battery.percentage", "battery.capacity",
            "battery.charge", "batteryLevel", "BatteryLevel", "charge.level",
            "com.samsung.battery.level", "com.samsung.battery.percent",
            "com.samsung.battery", "samsung.battery.level",
            "device.battery.level", "phone.battery.level",
            "javax.microedition.battery", "microedition.battery"
    };
    /**
     * This flag is set before probing, so the scan runs at most once even when it finds no key.
     */
    private static boolean batteryChecked;
    private static String batteryKey;
    private static boolean batteryReady;

    /** 0..100 or -1 when unknown. */
    public static int battery() {
        if (!batteryChecked) {
            batteryChecked = true;
            for (int i = 0; i < KEYS.length; i++) {
                int level = read(KEYS[i]);
                if (level >= 0) {
                    batteryKey = KEYS[i];
                    batteryReady = true;
                    // The first successful probe returns its reading directly; later calls go
                    // through read(batteryKey).
                    return level;
                }
            }
        }
        if (!batteryReady) {
            return -1;
        }
        // A remembered key can still return -1 if its value later becomes missing or out of range.
        return read(batteryKey);
    }

    private static int read(String key) {
        try {
            String value = System.getProperty(key);
            if (value == null) {
                return -1;
            }
            value = value.trim();
            // A trailing percent sign is allowed, so "85 %" reads as 85; "85.5" fails to parse and
            // gives -1.
            if (value.endsWith("%")) {
                value = value.substring(0, value.length() - 1).trim();
            }
            int number = Integer.parseInt(value);
            if (number < 0 || number > 100) {
                return -1;
            }
            return number;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Dump of platform, battery and media properties. */
    public static String diagnose() {
        StringBuffer out = new StringBuffer();
        out.append("platform=").append(prop("microedition.platform")).append('\n');
        for (int i = 0; i < KEYS.length; i++) {
            out.append(KEYS[i]).append('=').append(prop(KEYS[i])).append('\n');
        }
        out.append("microedition.media.version=").append(prop("microedition.media.version")).append('\n');
        out.append("supports.audio.capture=").append(prop("supports.audio.capture")).append('\n');
        out.append("supports.video.capture=").append(prop("supports.video.capture")).append('\n');
        return out.toString();
    }

    private static String prop(String key) {
        try {
            String value = System.getProperty(key);
            // "-" marks a missing property and "!" marks a read that threw, so the two cases stay
            // distinct in the dump.
            return value == null ? "-" : value;
        } catch (Throwable e) {
            return "!";
        }
    }
}
