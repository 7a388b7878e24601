/*
 * Turns a shop's list of weekly business hours into OpenPeriods dated from now on, sorted by
 * start. Each entry's clock times are moved onto its weekday and, once that period has ended, one
 * week on.
 */
package se.bratato.shop;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import se.bratato.api.models.response.Shop;
import se.bratato.date.ExtendedCalendar;

class BusinessHours {

    static SortedSet<OpenPeriod> parseOpenPeriods(List<Shop.BusinessHour> hours) {
        // A TreeSet sorts by OpenPeriod start and drops any later period with the same start.
        SortedSet<OpenPeriod> openPeriods = new TreeSet();

        for (Shop.BusinessHour businessHour : hours) {
            // Only ParseException is skipped; anything else thrown while building a period reaches
            // the caller.
            try {
                openPeriods.add(toOpenPeriod(businessHour));
            } catch (ParseException ignore) {
                // Ignore bad time formats.
            }
        }

        return openPeriods;
    }

    private static OpenPeriod toOpenPeriod(Shop.BusinessHour businessHour) throws ParseException {
        ExtendedCalendar from = ExtendedCalendar.parseClock(businessHour.getFrom());
        ExtendedCalendar to = ExtendedCalendar.parseClock(businessHour.getTo());

        Calendar now = ExtendedCalendar.getInstance();

        // Move forward to the date of the business hour's weekday
        while (to.get(Calendar.DAY_OF_WEEK) - 1 != businessHour.getDayOfWeek().ordinal()) {
            // Both ends move together until to falls on the entry's day; ordinal 0 matches
            // DAY_OF_WEEK 1, Sunday, so ordinal 3 from a Monday (2) takes two steps.
            to.add(Calendar.DATE, 1);
            from.add(Calendar.DATE, 1);
        }

        // fix open times outside this week
        if (to.compareTo(now) == -1) {
            // A period whose end is already past is moved a week on, so that day shows its next
            // opening.
            from.add(Calendar.DATE, 7);
            to.add(Calendar.DATE, 7);
        }

        return new OpenPeriod(from, to);
    }


}
