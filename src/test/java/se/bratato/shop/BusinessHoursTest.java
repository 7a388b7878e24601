package se.bratato.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.efritin.R;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.bratato.api.models.response.Shop;
import se.bratato.json.Json;

/** The opening-hours rules: open now, and the next opening on a later day, across the week's end. */
@RunWith(RobolectricTestRunner.class)
public class BusinessHoursTest {
    private final TimeZone deviceZone = TimeZone.getDefault();
    // A zone where it is now between 12:00 and 13:00, so "an hour ago" and "in an hour" stay on today.
    private final int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
    private final String zone = String.format("%+03d:00", offset);
    private final int today = ZonedDateTime.now(ZoneOffset.ofHours(offset)).getDayOfWeek().getValue() % 7;

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private SortedSet<OpenPeriod> parse(String... dayFromTo) {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + zone));
        List<String> hours = new ArrayList<>();
        for (int i = 0; i < dayFromTo.length; i += 3) {
            hours.add(String.format("{\"day_of_week\":\"%s\",\"from\":\"%s%s\",\"to\":\"%s%s\"}",
                    dayFromTo[i], dayFromTo[i + 1], zone, dayFromTo[i + 2], zone));
        }
        Shop shop = Json.fromJson("{\"business_hours\":" + hours + "}", Shop.class);
        return BusinessHours.parseOpenPeriods(shop.getBusinessHours());
    }

    private String day(int plusDays) {
        return Shop.BusinessHour.DayOfWeek.values()[(today + plusDays) % 7].name().toLowerCase();
    }

    @Test
    public void openNowAndNextOpeningAcrossDays() {
        OpenPeriod now = parse(day(0), "11:00", "14:00", day(1), "08:00", "09:00").first();
        assertTrue(now.isOpenNow());
        assertEquals(today + 1, now.getStart().get(Calendar.DAY_OF_WEEK));

        // Today's hours are over: tomorrow opens next (Saturday to Sunday wraps), today's move a week on.
        SortedSet<OpenPeriod> closed = parse(day(0), "08:00", "09:00", day(1), "08:00", "09:00");
        assertFalse(closed.first().isOpenNow());
        assertTrue(closed.first().opensTomorrow());
        assertEquals(TimeUnit.DAYS.toMillis(6),
                closed.last().getStart().getTimeInMillis() - closed.first().getStart().getTimeInMillis());

        // Only later in the week: named by its short weekday.
        OpenPeriod later = parse(day(3), "08:00", "09:00", day(0), "08:00", "09:00").first();
        assertFalse(later.opensTomorrow());
        assertEquals(new int[]{R.string.sunday_short, R.string.monday_short, R.string.tuesday_short,
                R.string.wednesday_short, R.string.thursday_short, R.string.friday_short,
                R.string.saturday_short}[(today + 3) % 7], later.getWeekdayShortResId());
        assertEquals("08:00", later.getStart().formatWith("HH:mm", java.util.Locale.ENGLISH));
    }
}
