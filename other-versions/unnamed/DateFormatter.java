/*
 * Each call builds the date string by hand from Calendar fields, with no shared state, so it reads
 * the default time zone afresh every time.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

// Форматирует время в секундах от эпохи в {@code dd.MM.yyyy HH:mm}
// через {@link Calendar} в часовом поясе по умолчанию.
public final class DateFormatter {

    private static final String[] MONTHS = {
            "01", "02", "03", "04", "05", "06",
            "07", "08", "09", "10", "11", "12"
    };

    public static String formatTimestamp(int ts) {
        Calendar cal = Calendar.getInstance();
        // The seconds are widened to long before multiplying, because an int product would wrap
        // for any timestamp above 2147483 seconds.
        cal.setTime(new Date((long) ts * 1000L));
        StringBuffer b = new StringBuffer(16);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        if (d < 10) b.append('0');
        b.append(d).append('.');
        // Calendar.MONTH is zero-based, so January (0) maps to "01".
        b.append(MONTHS[cal.get(Calendar.MONTH)]).append('.');
        b.append(cal.get(Calendar.YEAR)).append(' ');
        int h = cal.get(Calendar.HOUR_OF_DAY);
        if (h < 10) b.append('0');
        b.append(h).append(':');
        int m = cal.get(Calendar.MINUTE);
        if (m < 10) b.append('0');
        b.append(m);
        return b.toString();
    }
}
