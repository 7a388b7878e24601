/*
 * Holds one opening period within a single day as two calendar values and answers questions about
 * it relative to the current time. The ordering compares start times only, so sorted sets of
 * periods run from the earliest start to the latest.
 */
package se.bratato.shop;

import com.efritin.R;

import java.util.Calendar;

import se.bratato.date.ExtendedCalendar;

class OpenPeriod implements Comparable {

    private final ExtendedCalendar start;
    private final ExtendedCalendar end;

    @Override
    public int compareTo(Object another) {
        return compareStart((OpenPeriod) another);
    }

    OpenPeriod(ExtendedCalendar start, ExtendedCalendar end) {
        // A period may not cross midnight; start and end with different weekdays throw, for
        // example Friday 22:00 to Saturday 02:00.
        if (start.get(Calendar.DAY_OF_WEEK) != end.get(Calendar.DAY_OF_WEEK)) {
            throw new IllegalStateException(String.format("From and to on different days: %d & %d", start.get(Calendar.DAY_OF_WEEK), end.get(Calendar.DAY_OF_WEEK)));
        }
        this.start = start;
        this.end = end;
    }

    ExtendedCalendar getStart() {
        return start;
    }

    ExtendedCalendar getEnd() {
        return end;
    }

    boolean isOpenNow() {
        Calendar now = ExtendedCalendar.getInstance();
        // Open means start is at or before now and end is strictly after now, so at exactly the
        // end time it already counts as closed.
        return start.compareTo(now) <= 0 && end.compareTo(now) == 1;
    }

    /**
     * Compares only weekdays, not dates: with now on Saturday (7) and a start on Sunday (1), (1 -
     * 7 + 7) % 7 = 1 gives true.
     */
    boolean opensTomorrow() {
        Calendar now = ExtendedCalendar.getInstance();
        // Wrap around the end of the week (Saturday to Sunday)
        return (start.get(Calendar.DAY_OF_WEEK) - now.get(Calendar.DAY_OF_WEEK) + 7) % 7 == 1;
    }

    /**
     * A DAY_OF_WEEK outside 1 to 7 returns 0, which is not a string resource.
     */
    int getWeekdayShortResId() {
        switch (start.get(Calendar.DAY_OF_WEEK)) {
            case 7:
                return R.string.saturday_short;
            case 6:
                return R.string.friday_short;
            case 5:
                return R.string.thursday_short;
            case 4:
                return R.string.wednesday_short;
            case 3:
                return R.string.tuesday_short;
            case 2:
                return R.string.monday_short;
            case 1:
                return R.string.sunday_short;
            default:
                return 0;
        }

    }

    /**
     * Sets are ordered by this, so two periods with the same start compare as equal and a sorted
     * set keeps only the first added.
     */
    public int compareStart(OpenPeriod o) {
        return this.start.compareTo(o.getStart());
    }
}
