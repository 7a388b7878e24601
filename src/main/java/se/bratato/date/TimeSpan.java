/*
 * Holds the absolute distance between two calendars in two forms: exact milliseconds and whole
 * calendar days. Both are computed once in the constructor, which is reached only through between.
 * Because both are absolute, the order of start and end does not matter.
 */
package se.bratato.date;

import java.util.concurrent.TimeUnit;

public class TimeSpan {

    // A period of time measured in whole days
    private final long days;

    // A period of time measured in milliseconds
    private final long millis;

    /**
     * Creates a new period by comparing the given pair of dates.
     */
    private TimeSpan(ExtendedCalendar start, ExtendedCalendar end) {
        this.millis = millisBetween(start, end);

        /*
         * Since the calendar dates can hold partial components like hours,
         * minutes and seconds we create two new dates from the source dates
         * and set them to midnight. This allows us to measure the number of
         * whole days between them. We can also compare the source dates
         * directly using other means to find the period measured in hours,
         * minutes or seconds, but for days we need to drop the partial days
         * so we do that.
         */

        long millis = millisBetween(ExtendedCalendar.copyDate(start), ExtendedCalendar.copyDate(end));

        // Rounds to the nearest whole day, so a daylight saving shift between the two midnights
        // does not change the count.
        this.days = Math.round((double) millis / TimeUnit.DAYS.toMillis(1));
    }

    /**
     * @return Gets the duration of the period measured in milliseconds
     */
    private long millisBetween(ExtendedCalendar start, ExtendedCalendar end) {
        return Math.abs(start.getTimeInMillis() - end.getTimeInMillis());
    }

    /**
     * Creates {@link TimeSpan} which represent the difference between two given
     * date.
     *
     * @param start Start date
     * @param end   End date
     * @return The created time period
     */
    public static TimeSpan between(ExtendedCalendar start, ExtendedCalendar end) {
        return new TimeSpan(start, end);
    }

    /**
     * Gets the duration of the period which in the given time unit.
     *
     * @param timeUnit The time unit to return the duration in
     */
    public long getDuration(TimeUnit timeUnit) {
        // Converts from the stored milliseconds and truncates; for example, 119999 ms in MINUTES
        // gives 1.
        return timeUnit.convert(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * @return Gets the duration of the period measured in whole days
     */
    public long getDays() {
        // Counted between calendar dates, not elapsed time: 23:59 to 00:01 the next day gives 1,
        // although only two minutes pass.
        return days;
    }
}
