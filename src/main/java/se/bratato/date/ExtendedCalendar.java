/*
 * Creates calendars whose time zone comes from the offset text after a timestamp. It also creates
 * calendars for the current time in a zone and for midnight of a given date. parseClock builds a
 * full timestamp and reuses parseTimestamp, so both accept the same offset text. formatWith
 * renders a calendar in its own zone.
 */
package se.bratato.date;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/*
 * A calendar parsed from timestamps of the form yyyy-MM-ddTHH:mm:ss followed by a GMT offset.
 */
public class ExtendedCalendar extends GregorianCalendar {

    /**
     * This is 5, the length of the hour-and-minute prefix that parseClock reads.
     */
    private static final int TIME_LENGTH = "HH:MM".length();

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Quotes are removed so the length matches real input: 19 characters, after which the offset
     * begins.
     */
    private static final int DATE_LENGTH = DATE_FORMAT.replaceAll("'", "").length();

    private ExtendedCalendar(TimeZone timeZone) {
        super(timeZone);
    }

    /**
     * Constructs the calendar object representing the given date.
     */
    private ExtendedCalendar(int year, int month, int dayOfMonth, TimeZone timeZone) {
        super(year, month, dayOfMonth);
        setTimeZone(timeZone);
    }

    private ExtendedCalendar(String input) {
        try {
            // Everything after the first 19 characters is appended to "GMT", so "+05:30" gives
            // GMT+05:30. Input shorter than 19 characters makes substring throw
            // StringIndexOutOfBoundsException.
            TimeZone tz = TimeZone.getTimeZone("GMT" + input.substring(DATE_LENGTH));
            setTimeZone(tz);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            simpleDateFormat.setTimeZone(tz);

            // The formatter uses the same zone, so the wall-clock text is read at the given
            // offset.
            setTime(simpleDateFormat.parse(input.substring(0, DATE_LENGTH)));
        } catch (ParseException e) {
            // A parse failure surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Constructs a calendar object representing the given date with the time zone taken from the offset that
     * follows the date in the string.
     */
    public static ExtendedCalendar parseTimestamp(String input) {
        return new ExtendedCalendar(input);
    }

    /**
     * Takes text such as "14:30+05:30" and prefixes today's date, taken in the device's default
     * zone, with zero seconds. The result is then parsed as a full timestamp.
     */
    public static ExtendedCalendar parseClock(String input) {
        final String hourAndMinute = input.substring(0, TIME_LENGTH);
        final String simpleZone = input.substring(TIME_LENGTH);

        final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                .format(Long.valueOf(new GregorianCalendar().getTimeInMillis()));
        final String timestamp = String.format("%sT%s:00%s", date, hourAndMinute, simpleZone);

        return parseTimestamp(timestamp);
    }

    /**
     * Constructs a calendar object set to the current time in the given time zone.
     */
    public static ExtendedCalendar atZone(TimeZone timeZone) {
        return new ExtendedCalendar(timeZone);
    }

    /**
     * Constructs a new instance in the same time zone as the original and with all fields, except year, month and day,
     * set to zero.
     */
    static ExtendedCalendar copyDate(ExtendedCalendar original) {
        final ExtendedCalendar date = new ExtendedCalendar(original.get(YEAR),
                original.get(MONTH), original.get(DAY_OF_MONTH), original.getTimeZone());
        return date;
    }

    public String formatWith(String formatString, Locale locale) {
        DateFormat format = new SimpleDateFormat(formatString, locale);
        // Uses the calendar's zone rather than the device's, so the output shows the wall-clock
        // time at the parsed offset.
        format.setTimeZone(getTimeZone());
        return format.format(getTimeInMillis());
    }
}
