/*
 * Turns a timestamp into short readable phrases about how long ago it was, in three styles:
 * relative phrases with a clock time, compact "ago" labels, and elapsed counts cut off at a chosen
 * unit. Each public method builds "now" in the timestamp's own time zone and measures the gap with
 * TimeSpan. The package-level *Between variants take "now" as an argument, so callers can supply a
 * fixed current time. All text comes from StringResources by id, with named placeholders passed as
 * key-value pairs.
 */
package se.bratato.date;

import com.efritin.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import se.bratato.resources.StringResources;

/**
 * Utility methods for turning a timestamp into a human readable relative time.
 */
public class RelativeTimeFormatter {

    public static String formatText(String creationDate, Locale locale) {
        // Returns an empty string when StringUtils.isEmpty accepts the input. Otherwise it parses with
        // parseTimestamp, which throws IllegalArgumentException on a bad date part.
        return StringUtils.isEmpty(creationDate) ? "" : formatRelative(ExtendedCalendar.parseTimestamp(creationDate), locale);
    }

    /**
     * <p>
     * Determines the best string to represent a timestamp relative to the
     * current time in the timestamp's time zone.
     * </p>
     *
     * <p>
     * The resulting string will be one of the following:
     * </p>
     *
     * <ol>
     * <li>A few seconds ago (less than 1 minute ago)</li>
     * <li>A minute ago (less than 2 minutes ago)</li>
     * <li>X minutes ago (less than 50 minutes ago)</li>
     * <li>An hour ago (less than 70 minutes ago)</li>
     * <li>Today, with the time</li>
     * <li>Yesterday, with the time</li>
     * <li>The date and the time</li>
     * </ol>
     *
     * <p>
     * For dates older than yesterday the date is formatted as well using a
     * format given by the id <code>R.string.dtf_date_format</code> in the app
     * resources.
     * </p>
     *
     * @param timestamp The timestamp to format
     * @param locale    The locale to use for formatting
     * @return A human-friendly relative time string
     */
    public static String formatRelative(ExtendedCalendar timestamp, Locale locale) {
        return formatRelativeBetween(timestamp, ExtendedCalendar.atZone(timestamp.getTimeZone()), locale);
    }

    static String formatRelativeBetween(ExtendedCalendar timestamp, ExtendedCalendar now, Locale locale) {
        // The span is absolute, so a timestamp in the future is phrased the same as one equally
        // far in the past.
        TimeSpan span = TimeSpan.between(timestamp, now);

        long minutes = span.getDuration(TimeUnit.MINUTES);

        if (minutes < 1) {
            return StringResources.getString(R.string.dtf_a_few_seconds_ago);
        }

        if (minutes < 2) {
            return StringResources.getString(R.string.dtf_a_minute_ago);
        }

        if (minutes < 50) {
            return StringResources.formatPhrase(R.string.dtf_x_minutes_ago,
                    new String[]{"minutes", String.valueOf(minutes)});
        }

        if (minutes < 70) {
            return StringResources.getString(R.string.dtf_an_hour_ago);
        }

        // This is reached only at 70 minutes or more, so the minutes test always holds here.
        // getDays compares calendar dates: 00:30 seen at 23:00 the same day is "today", while
        // 23:00 seen at 01:00 the next day (120 minutes) is "yesterday".
        if (minutes >= 70 && span.getDays() == 0) {
            return StringResources.formatPhrase(R.string.dtf_today, new String[]{"time",
                    timestamp.formatWith(StringResources.getString(R.string.dtf_time_format), locale)});
        }

        if (minutes >= 70 && span.getDays() == 1) {
            return StringResources.formatPhrase(R.string.dtf_yesterday, new String[]{"time", timestamp.formatWith(
                            StringResources.getString(R.string.dtf_time_format), locale
                    )}
            );
        }

        // Two or more calendar days apart gets both the date and the time.
        return StringResources.formatPhrase(R.string.dtf_date_time, new String[]{
                "date", timestamp.formatWith(StringResources.getString(R.string.dtf_date_format), locale),
                "time", timestamp.formatWith(StringResources.getString(R.string.dtf_time_format), locale)});
    }

    public static String formatAgo(ExtendedCalendar creationDate) {
        ExtendedCalendar now = ExtendedCalendar.atZone(creationDate.getTimeZone());
        long duration = TimeSpan.between(creationDate, now).getDuration(TimeUnit.MINUTES);
        // Minutes truncate, so anything under 60 seconds is "just now". For example, 150 minutes
        // gives 2 hours and 3000 minutes gives 2 days.
        if (duration == 0) {
            return StringResources.getString(R.string.dtf_just_now);
        } else if (duration < 60) {
            return StringResources.getPluralText(R.plurals.minute, (int) duration);
        } else if (duration < 24 * 60) {
            return StringResources.getPluralText(R.plurals.hour_short, (int) duration / 60);
        }
        return StringResources.getPluralText(R.plurals.day, (int) duration / (24 * 60));
    }

    public static String formatElapsed(ExtendedCalendar timestamp, TimeUnit threshold) {
        return formatElapsedBetween(timestamp, ExtendedCalendar.atZone(timestamp.getTimeZone()), threshold);
    }

    /**
     * Walks from the largest unit down and returns the first one with a count of at least one.
     * Years and months are fixed 365- and 30-day blocks, so 400 days gives 1 year and 45 days
     * gives 1 month. Once every unit down to threshold is zero, the matching "less than 1" string
     * is returned. A threshold finer than seconds reaches the final "now" string for gaps under a
     * second.
     */
    static String formatElapsedBetween(ExtendedCalendar timestamp, ExtendedCalendar now, TimeUnit threshold) {
        TimeSpan span = TimeSpan.between(timestamp, now);

        // These are elapsed 24-hour blocks, unlike getDays, which counts calendar dates.
        int days = (int) span.getDuration(TimeUnit.DAYS);
        if (days >= 365) {
            return StringResources.getQuantityString(R.plurals.year, days / 365);
        } else if (days >= 30) {
            return StringResources.getQuantityString(R.plurals.month, days / 30);
        } else if (days >= 7) {
            return StringResources.getQuantityString(R.plurals.week, days / 7);
        } else if (days >= 1) {
            return StringResources.getQuantityString(R.plurals.day, days);
        } else if (threshold == TimeUnit.DAYS) {
            return StringResources.getString(R.string.day_less_than_1);
        }

        int hours = (int) span.getDuration(TimeUnit.HOURS);
        if (hours >= 1) {
            return StringResources.getQuantityString(R.plurals.hour, hours);
        } else if (threshold == TimeUnit.HOURS) {
            return StringResources.getString(R.string.hour_less_than_1);
        }

        int minutes = (int) span.getDuration(TimeUnit.MINUTES);
        if (minutes >= 1) {
            return StringResources.getQuantityString(R.plurals.minute, minutes);
        } else if (threshold == TimeUnit.MINUTES) {
            return StringResources.getString(R.string.minute_less_than_1);
        }

        int seconds = (int) span.getDuration(TimeUnit.SECONDS);
        if (seconds >= 1) {
            return StringResources.getQuantityString(R.plurals.second, seconds);
        } else if (threshold == TimeUnit.SECONDS) {
            return StringResources.getString(R.string.second_less_than_1);
        }

        return StringResources.getString(R.string.search_results_published_now);
    }
}
