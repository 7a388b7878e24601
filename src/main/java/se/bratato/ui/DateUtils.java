/*
 * Static helpers that parse and format dates with SimpleDateFormat patterns. Parse failures are
 * swallowed, and each method falls back to a default: the current time, -1, or the unchanged text.
 * Parsers without an explicit locale use the device default, while formatDate takes its locale
 * from SettingsManager.
 */
package se.bratato.ui;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import se.bratato.account.SettingsManager;

public class DateUtils {

    public static Calendar parseCalendar(String pattern, String value) {
        // Starts at the current time, which is returned unchanged when StringUtils.isEmpty accepts the value or
        // parsing fails.
        Calendar calendar = Calendar.getInstance();

        if (!StringUtils.isEmpty(value)) {
            DateFormat dateFormat = new SimpleDateFormat(pattern);

            try {
                Date date = dateFormat.parse(value);
                calendar.setTime(date);

            } catch (ParseException ignored) { }
        }

        return calendar;
    }

    public static String formatDate(String pattern, int year, int month, int day) {
        DateFormat dateFormat = new SimpleDateFormat(pattern, SettingsManager.INSTANCE.getLocale());
        Calendar calendar = Calendar.getInstance(SettingsManager.INSTANCE.getLocale());
        // Only year, month and day are set, so the time of day comes from the current time. Month
        // is zero-based, as in Calendar.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return dateFormat.format(calendar.getTime());
    }

    public static long parseMillis(String pattern, String value) {
        DateFormat dateFormat = new SimpleDateFormat(pattern);

        try {
            Date date = dateFormat.parse(value);
            return date.getTime();

        } catch (ParseException ignored) {
            // -1 signals a parse failure. Only ParseException is caught.
            return -1L;
        }
    }

    public static String reformatDate(String patternIn, String patternOut, String text) {
        if (!StringUtils.isEmpty(text)) {
            DateFormat in = new SimpleDateFormat(patternIn);
            DateFormat out = new SimpleDateFormat(patternOut);

            try {
                Date date = in.parse(text);
                text = out.format(date);

            } catch (ParseException ignored) { }
        }

        // Text that fails to parse comes back exactly as given, so the result may not follow
        // patternOut.
        return text;
    }

    public static String reformatDateLocale(String patternIn, String patternOut, String text, Locale locale) {
        if (!StringUtils.isEmpty(text)) {
            DateFormat in = new SimpleDateFormat(patternIn);
            // Only the output uses the given locale; the input is read in the default locale.
            DateFormat out = new SimpleDateFormat(patternOut, locale);

            try {
                Date date = in.parse(text);
                text = out.format(date);

            } catch (ParseException ignored) { }
        }

        return text;
    }

    /**
     * Midnight at the start of the current day in the default time zone, in epoch milliseconds.
     */
    public static long startOfToday() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Counts whole 24-hour blocks between now and instant, truncated, with the sign dropped so
     * future instants count too. For example, 36 hours ago gives 1.
     */
    public static int daysSince(long instant) {
        // 86400000 milliseconds in a day
        return Math.abs((int) ((System.currentTimeMillis() - instant) / 86400000L));
    }
}
