/*
 * Pins down the app's core rules by writing rows through the content resolver, or parsing JSON
 * with the app's Gson, and reading the results back through Utils, DatabaseDirect and the model
 * classes. The month helper builds a month row relative to today with a given state, and setState
 * changes that state later. Together they let the tests set up the mix of past, present and future
 * months the selection and subscription rules depend on. Each test uses Robolectric's application
 * context.
 */
package com.ralrilia.ralrilia.us.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Day;
import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.model.Prayer;
import com.ralrilia.ralrilia.us.data.model.helpers.MainResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.MonthsResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.Period;
import com.ralrilia.ralrilia.us.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The rules the app rests on: which month is current, how a month's content is read, when a month
 * starts, how stored rows are read back, how long a subscription period lasts and which months a
 * subscription unlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Stores the row; returns its id. */
    private long insert(Uri uri, ContentValues values) {
        // The resolver answers with the new row's URI, whose last segment is the id, e.g. ".../5"
        // gives 5; a null URI would throw here.
        return Long.parseLong(mContext.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    /** Stores a month that many months from now, in the state given; returns its id. */
    private long month(int fromNow, int state) {
        // Starting from the epoch leaves no time of day from the current moment in the fields not
        // set below, so two calls for the same month store the same timestamp.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        Calendar today = Calendar.getInstance();
        // Day 1 is set before adding months so the day is never clamped: 31 January plus one month
        // would become 28 February, but 1 January becomes 1 February.
        calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
        calendar.add(Calendar.MONTH, fromNow);
        ContentValues values = new ContentValues();
        // The name only needs to differ between rows, e.g. "m-2" for two months ago.
        values.put("month", "m" + fromNow);
        values.put("year", calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so March, held as 2, is stored as 3.
        values.put("month_number", calendar.get(Calendar.MONTH) + 1);
        values.put("month_timestamp", calendar.getTimeInMillis());
        values.put("state", state);
        return insert(DatabaseContract.MonthEntry.CONTENT_URI, values);
    }

    private void setState(long id, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        mContext.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    @Test
    public void currentMonthIsThisMonthWithRightsElseTheNewestEarlierOneWithRights() {
        // Only months up to now count: next month has state 3 yet is never chosen, and this month
        // starts at state 0, so the newest earlier month with a nonzero state, previous (state 1),
        // is expected.
        long older = month(-2, 3);
        long previous = month(-1, 1);
        long current = month(0, 0);
        month(1, 3);
        assertEquals(previous, Utils.getCurrentMonthId(mContext));

        setState(current, 2);
        assertEquals(current, Utils.getCurrentMonthId(mContext));

        setState(current, 0);
        setState(previous, 0);
        // With this month and last month at 0, the search goes back further and finds older (state
        // 3).
        assertEquals(older, Utils.getCurrentMonthId(mContext));

        setState(older, 0);
        // When no month up to now has a nonzero state, the result is -1.
        assertEquals(-1, Utils.getCurrentMonthId(mContext));
    }

    @Test
    public void monthContentKeepsKnownItemsInOrderAndFilesEachTypeInItsFolder() {
        // One DAY element dated 2026-03-04 with four items: a menu holding one mp3 child, an html
        // page, an item with an unrecognised group 5 and ordre 0, and an image.
        String json = "{\"publications\":{\"publication\":{\"elements\":{\"element\":[{\"typeElement\":\"DAY\",\"id\":7,"
                + "\"dateElement\":\"2026-03-04 00:00:00\",\"items\":{\"item\":["
                + "{\"id\":3,\"ordre\":3,\"libelle\":\"menu\",\"itemGroup\":{\"id\":1251},\"items\":{\"item\":["
                + "{\"id\":31,\"ordre\":1,\"fileName\":\"a.mp3\",\"itemGroup\":{\"id\":1253}}]}},"
                + "{\"id\":1,\"ordre\":1,\"libelle\":\"html\",\"fileName\":\"p.html\",\"itemGroup\":{\"id\":1252}},"
                + "{\"id\":9,\"ordre\":0,\"libelle\":\"unknown\",\"fileName\":\"x.bin\",\"itemGroup\":{\"id\":5}},"
                + "{\"id\":2,\"ordre\":2,\"libelle\":\"art\",\"fileName\":\"o.jpg\",\"itemGroup\":{\"id\":444700}}]}}]}}}}";
        MainResponse response = Ralrilia.GSON.fromJson(json, MainResponse.class);
        // This sets the folder part "2026_3" that appears in every resource path checked below.
        response.formatResourcesPath("2026_3");

        Day day = response.getDays(1L, 5L).get(0);
        // The day's month counts from 0, so 2026-03-04 gives 2.
        assertEquals(2, day.getMonthOfYear());
        List<MiniPrayer> prayers = day.getPrayers();
        // The unrecognised item is left out and the rest follow ordre: html (1), image (2), menu
        // (3), giving types 1, 6 and 5.
        assertEquals(3, prayers.size());
        assertEquals(1, prayers.get(0).getType());
        assertEquals(6, prayers.get(1).getType());
        assertEquals(5, prayers.get(2).getType());
        // Four prayers: the three above plus the mp3 nested in the menu, so nested items are
        // counted.
        assertEquals(4, response.getPrayers(1L, 5L).size());

        Map<String, Long> files = new HashMap<>();
        response.getResources(files);
        // The unrecognised item still yields a file, and it is filed under html next to p.html.
        assertEquals(4, files.size());
        for (String file : new String[]{"mp3/a.mp3", "images/o.jpg", "html/p.html", "html/x.bin"}) {
            assertTrue(file, files.containsKey("mediaChannels/ANDROID/FR/2026_3/" + file));
        }
    }

    @Test
    public void periodIsWidenedByTwoDaysAndAnUnreadablePeriodHoldsNothing() {
        // Both dates are month/year; the expected values show a start two days before the first of
        // March (27 February) and an end two days after the first of May (3 May), both at
        // midnight.
        Period period = Ralrilia.GSON.fromJson("{\"started_on\":\"03/2026\",\"expires_on\":\"05/2026\"}", Period.class);
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(0);
        from.set(2026, Calendar.FEBRUARY, 27);
        assertEquals(from.getTimeInMillis(), period.getValidFrom());
        from.set(2026, Calendar.MAY, 3);
        assertEquals(from.getTimeInMillis(), period.getValidTo());

        Period unreadable = Ralrilia.GSON.fromJson("{\"started_on\":\"mars\"}", Period.class);
        // An unparseable start leaves the window inverted, from Long.MAX_VALUE to Long.MIN_VALUE,
        // so no instant falls inside it.
        assertEquals(Long.MAX_VALUE, unreadable.getValidFrom());
        assertEquals(Long.MIN_VALUE, unreadable.getValidTo());
    }

    @Test
    public void subscriptionUnlocksThisMonthAndTheYearAfterItsPurchaseOnly() {
        long before = month(-2, 0);
        long current = month(0, 0);
        long later = month(10, 0);
        long tooLate = month(13, 0);
        long downloaded = month(1, 3);

        // Purchase time is now, so the window is measured from the current month.
        DatabaseDirect.handleSubscription(mContext, System.currentTimeMillis());

        // The expected states: the month two back stays 0, this month and the one ten ahead become
        // 1, the one thirteen ahead stays 0, and next month keeps state 3 instead of being lowered
        // to 1.
        assertEquals(0, DatabaseDirect.getMonth(mContext, before).getState());
        assertEquals(1, DatabaseDirect.getMonth(mContext, current).getState());
        assertEquals(1, DatabaseDirect.getMonth(mContext, later).getState());
        assertEquals(0, DatabaseDirect.getMonth(mContext, tooLate).getState());
        assertEquals(3, DatabaseDirect.getMonth(mContext, downloaded).getState());
    }

    @Test
    public void monthStartsAtMidnightOnItsFirstDayInTheDevicesTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Setting the zone makes local midnight differ from UTC midnight, so the check catches a
        // timestamp taken in the wrong zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            Month month = Ralrilia.GSON.fromJson("{\"publicationPubliees\":{\"publicationPubliee\":[{\"month\":\"Mars\",\"monthNum\":3,\"year\":2026}]}}",
                    MonthsResponse.class).getMonths().get(0);
            Calendar midnight = Calendar.getInstance();
            // clear zeroes every field, including hour and milliseconds, so only the date set
            // below counts.
            midnight.clear();
            midnight.set(2026, Calendar.MARCH, 1);
            assertEquals(midnight.getTimeInMillis(), month.getMonthTimestamp());
        } finally {
            // The default zone is process-wide; restoring it keeps other tests from running in
            // Paris time.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void storedMonthsDaysAndPrayersReadBackEveryColumnTheySave() {
        Month month = new Month();
        month.setMonth("mars");
        month.setProductId("fr_2026_3");
        month.setMonthPrice("4,99 €");
        month.setYear(2026);
        month.setMonthNumber(3);
        month.setPosition(2);
        month.setUpdateTimestamp(1234L);
        // The id is set on each object before comparing, so both sides of the equality describe
        // the same stored row.
        month.setId(insert(DatabaseContract.MonthEntry.CONTENT_URI, month.getContentValues()));
        assertEquals(month.getContentValues(), DatabaseDirect.getMonth(mContext, month.getId()).getContentValues());

        Day day = new Day();
        day.setRalriliaId(7);
        day.setMonthId(month.getId());
        day.setDayOfMonth(4);
        day.setMonthOfYear(3);
        day.setYear(2026);
        day.setUpdateTimestamp(1234L);
        day.setId(insert(DatabaseContract.DayEntry.CONTENT_URI, day.getContentValues()));
        // The day is looked up by its Ralrilia id 7 within the month, not by its row id.
        assertEquals(day.getContentValues(), DatabaseDirect.getDay(mContext, 7, month.getId()).getContentValues());

        Prayer prayer = new Prayer();
        prayer.setRalriliaId(31);
        prayer.setType(3);
        prayer.setPosition(2);
        prayer.setMonthId(month.getId());
        prayer.setDayRalriliaId(7);
        prayer.setParentPrayerRalriliaId(3);
        prayer.setUpdateTimestamp(1234L);
        prayer.setId(insert(DatabaseContract.PrayerEntry.CONTENT_URI, prayer.getContentValues()));
        assertEquals(prayer.getContentValues(), DatabaseDirect.getPrayer(mContext, prayer.getId()).getContentValues());
    }

    @Test
    public void relatedPrayersStayInStepWithTheirIdsWhenAnIdHasNoPrayer() {
        MiniPrayer related = new MiniPrayer();
        related.setType(1);
        related.setTitle("Prière");
        Prayer prayer = new Prayer();
        prayer.setRalriliaId(31);
        prayer.setMonthId(5);
        prayer.setSubPrayers(Collections.singletonList(related));
        insert(DatabaseContract.PrayerEntry.CONTENT_URI, prayer.getContentValues());

        // Id 30 has no stored prayer; the result still holds one list per requested id, in order,
        // with an empty list for 30, so index 1 still belongs to 31.
        List<List<MiniPrayer>> lists = DatabaseDirect.getPrayersMenuInfo(mContext, 5, new long[]{30, 31});
        assertEquals(2, lists.size());
        assertTrue(lists.get(0).isEmpty());
        assertEquals("Prière", lists.get(1).get(0).getTitle());
    }
}
