/*
 * Static helpers that read and update the app's month, day, prayer and download-resource tables
 * through the ContentResolver, using the URIs in DatabaseContract. Each read method runs one
 * parameterised query, turns the first row or every row into a model object through that model's
 * newInstance(Cursor), and closes its cursor in a finally block. Read failures are passed to
 * Utils.handleException and swallowed, so callers get a default value: null, false, or an empty
 * list or map. No state is shared between calls. The one write path, handleSubscription, moves
 * month rows from state 0 to state 1.
 */
package com.ralrilia.ralrilia.us.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.data.model.Day;
import com.ralrilia.ralrilia.us.data.model.DownloadResource;
import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.model.Prayer;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, so the methods can be called in any order and from any caller that has a
 * Context; each call opens and closes its own cursor.
 */
public class DatabaseDirect {
    /**
     * Returns true only when a resource row with this exact path exists and its size column is
     * above zero. A missing row, a size of 0, a null context or a failed query all give false, and
     * only the first matching row is read.
     */
    public static boolean isPrayerDownloaded(Context context, String path){
        boolean downloaded = false;
        if(context != null) {
            Cursor cursor = null;
            try {
                // Only "size" is projected, which is why the value can be read at column index 0
                // below.
                cursor = context.getContentResolver().query(DatabaseContract.ResourceEntry.CONTENT_URI, new String[]{"size"}, "path = ?",
                        new String[]{path}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    int size = cursor.getInt(0);
                    if (size > 0) {
                        downloaded = true;
                    }
                }
            } catch (Exception e) {
                // The exception is logged through the shared handler and not rethrown, so the
                // caller sees the default false rather than an error.
                Utils.handleException(e);
            } finally {
                // Runs on both the success and the failure path, so the cursor is released even
                // when the query or the read throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return downloaded;
    }
    /**
     * Looks up one month by primary key and builds it from the full row, because a null projection
     * returns every column. Gives null for a null context, no match or a failed query.
     */
    public static Month getMonth(Context context, long monthId){
        Month month = null;
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.MonthEntry.CONTENT_URI, null, "_id = ?",
                        new String[]{String.valueOf(monthId)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    month = Month.newInstance(cursor);
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return month;
    }
    /**
     * When several rows share this month_number and year, only the first row the provider returns
     * is used. handleSubscription writes month_number as Calendar.MONTH + 1, so January is 1 on
     * that path.
     */
    public static Month getMonth(Context context, int monthNumber, int year){
        Month month = null;
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.MonthEntry.CONTENT_URI, null, "month_number = ? AND year = ?",
                        new String[]{String.valueOf(monthNumber), String.valueOf(year)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    month = Month.newInstance(cursor);
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return month;
    }
    /**
     * Same lookup as the numeric overload, but it matches the stored month name text exactly
     * together with the year.
     */
    public static Month getMonth(Context context, String monthName, int year){
        Month month = null;
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.MonthEntry.CONTENT_URI, null, "month = ? AND year = ?",
                        new String[]{monthName, String.valueOf(year)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    month = Month.newInstance(cursor);
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return month;
    }
    /**
     * Builds Month objects from a cursor that holds only _id, product_id and state. Returns an
     * empty list, never null, when the context is null, nothing matches or the query fails.
     */
    public static List<Month> getAllMonthsIap(Context context){
        List<Month> months = new ArrayList<>();
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.MonthEntry.CONTENT_URI, new String[]{"_id", "product_id", "state"}, null, null, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    // The walk starts from moveToFirst, so an empty cursor adds nothing. Otherwise
                    // it adds one Month per row until the cursor passes the last row.
                    while (!cursor.isAfterLast()) {
                        months.add(Month.newInstance(cursor));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return months;
    }
    /**
     * Finds the day for one ralrilia id within one month. If more than one row matches, only the
     * first is returned, and the result is null when nothing matches.
     */
    public static Day getDay(Context context, long ralriliaId, long monthId){
        Day day = null;
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.DayEntry.CONTENT_URI, null,
                        "ralrilia_id = ? AND month_id = ?",
                        new String[]{String.valueOf(ralriliaId), String.valueOf(monthId)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    day = Day.newInstance(cursor);
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return day;
    }
    /**
     * Keyed by ralrilia id. If two rows share an id, the later row replaces the earlier one.
     */
    public static Map<Long, Day> getDays(Context context, long monthId){
        // The map is created before any check, so a null context or a failed query yields an empty
        // map, never null.
        Map<Long, Day> dayMap = new HashMap<>();
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.DayEntry.CONTENT_URI, null,
                        "month_id = ?", new String[]{String.valueOf(monthId)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Day day = Day.newInstance(cursor);
                        dayMap.put(day.getRalriliaId(), day);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return dayMap;
    }

    /**
     * Reads the month row's special_menu column, which holds JSON, and parses it with Gson into a
     * Day. A null or empty column, a missing row or a parse failure gives null.
     */
    public static Day getMonthSpecialMenu(Context context, long monthId){
        Day day = null;
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.MonthEntry.CONTENT_URI, new String[]{"special_menu"}, "_id = ?",
                        new String[]{String.valueOf(monthId)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    // Only one column is projected, so getColumnIndex resolves to that single
                    // column.
                    String dayJson = cursor.getString(cursor.getColumnIndex("special_menu"));
                    if (!TextUtils.isEmpty(dayJson)) {
                        day = Ralrilia.GSON.fromJson(dayJson, Day.class);
                    }
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return day;
    }
    /**
     * Primary-key lookup on the prayer table using the full row; returns null when no prayer has
     * this id.
     */
    public static Prayer getPrayer(Context context, long prayerId){
        Prayer prayer = null;
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.PrayerEntry.CONTENT_URI, null, "_id = ? ",
                        new String[]{String.valueOf(prayerId)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    prayer = Prayer.newInstance(cursor);
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return prayer;
    }
    /**
     * Matches on both ralrilia id and month id, so the same ralrilia id in a different month is
     * not returned.
     */
    public static Prayer getPrayer(Context context, long ralriliaId, long monthId){
        Prayer prayer = null;
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.PrayerEntry.CONTENT_URI, null,
                        "ralrilia_id = ? AND month_id = ?",
                        new String[]{String.valueOf(ralriliaId), String.valueOf(monthId)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    prayer = Prayer.newInstance(cursor);
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return prayer;
    }
    /**
     * Keyed by ralrilia id; a later row with the same id wins.
     */
    public static Map<Long, Prayer> getPrayers(Context context, long monthId){
        // Stays empty, never null, when the context is null, no prayers belong to the month, or
        // the query fails.
        Map<Long, Prayer> prayerMap = new HashMap<>();
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.PrayerEntry.CONTENT_URI, null,
                        "month_id = ?", new String[]{String.valueOf(monthId)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Prayer prayer = Prayer.newInstance(cursor);
                        prayerMap.put(prayer.getRalriliaId(), prayer);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return prayerMap;
    }
    /**
     * Gives null when monthId is 0 or less or the context is null, and a possibly empty list
     * otherwise, so callers can tell bad input from no data. The Prayer is built from a cursor
     * holding only the sub_prayers column.
     */
    public static List<MiniPrayer> getPrayerMenuInfo(Context context, long monthId, long ralriliaId){
        List<MiniPrayer> prayers = new ArrayList<>();
        if(monthId > 0 && context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.PrayerEntry.CONTENT_URI, new String[]{"sub_prayers"},
                        "month_id = ? AND ralrilia_id = ?",
                        new String[]{String.valueOf(monthId), String.valueOf(ralriliaId)}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    Prayer prayer = Prayer.newInstance(cursor);
                    if(prayer != null && prayer.getSubPrayers() != null){
                        // only sub-prayers of these types are shown in the menu
                        for(MiniPrayer p : prayer.getSubPrayers()){
                            // Example: sub-prayers of types PRAYER_PDF, PRAYER_HTML and any other
                            // type give a two-item list; null entries are skipped.
                            if(p != null && (p.getType() == Commons.PRAYER_MENU || p.getType() == Commons.PRAYER_MENU_MP3 || p.getType() == Commons.PRAYER_PDF || p.getType() == Commons.PRAYER_HTML)){
                                prayers.add(p);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }else{
            // This early return is the only way the method returns null; every path through the
            // query returns the list.
            return null;
        }
        return prayers;
    }
    /**
     * Batch form of getPrayerMenuInfo with one query per id. On valid input the outer list has
     * exactly ralriliaIds.length entries, so for ids {5, 9} with no row for 9 the result is [menu
     * items of 5, []]. An empty or null id array gives null.
     */
    public static List<List<MiniPrayer>> getPrayersMenuInfo(Context context, long monthId, long[] ralriliaIds){
        List<List<MiniPrayer>> prayersLists = null;
        if(ralriliaIds != null && ralriliaIds.length > 0 && monthId > 0 && context != null) {
            prayersLists = new ArrayList<>();
            Cursor cursor = null;
            // One query per id. Each id appends one inner list, left empty when no row matches, so
            // the lists stay in step with the ids.
            for(int i = 0; i < ralriliaIds.length; i++) {
                long ralriliaId = ralriliaIds[i];
                // The slot is added before the query, so a failed or empty query still leaves an
                // empty list at index i and later ids keep their positions.
                prayersLists.add(new ArrayList<MiniPrayer>());
                try {
                    cursor = context.getContentResolver().query(DatabaseContract.PrayerEntry.CONTENT_URI, new String[]{"sub_prayers"},
                            "month_id = ? AND ralrilia_id = ?",
                            new String[]{String.valueOf(monthId), String.valueOf(ralriliaId)}, null);
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        Prayer prayer = Prayer.newInstance(cursor);
                        if (prayer != null && prayer.getSubPrayers() != null) {
                            // only sub-prayers of these types are shown in the menu
                            for (MiniPrayer p : prayer.getSubPrayers()) {
                                if (p != null && (p.getType() == Commons.PRAYER_MENU || p.getType() == Commons.PRAYER_MENU_MP3 || p.getType() == Commons.PRAYER_PDF || p.getType() == Commons.PRAYER_HTML)) {
                                    prayersLists.get(i).add(p);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Utils.handleException(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        // Clearing the reference means that if the next iteration's query throws
                        // before it assigns the cursor, the finally block does not close this
                        // already closed cursor a second time.
                        cursor = null;
                    }
                }
            }
        }else{
            return null;
        }
        return prayersLists;
    }
    /**
     * Returns an array parallel to ralriliaIds. Slots stay null where no prayer row matches or the
     * query fails, so for ids {3, 7} with only 3 found, index 1 is null. Invalid input gives null
     * instead of an array.
     */
    public static String[] getPrayersTitles(Context context, long monthId, long[] ralriliaIds){
        String[] titles = null;
        if(ralriliaIds != null && ralriliaIds.length > 0 && monthId > 0 && context != null) {
            titles = new String[ralriliaIds.length];
            Cursor cursor = null;
            for(int i = 0; i < ralriliaIds.length; i++) {
                long ralriliaId = ralriliaIds[i];
                try {
                    cursor = context.getContentResolver().query(DatabaseContract.PrayerEntry.CONTENT_URI, new String[]{"title"},
                            "month_id = ? AND ralrilia_id = ?",
                            new String[]{String.valueOf(monthId), String.valueOf(ralriliaId)}, null);
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        // The projection holds only "title", so index 0 is that column.
                        String title = cursor.getString(0);
                        titles[i] = title;
                    }
                } catch (Exception e) {
                    Utils.handleException(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }else{
            return null;
        }
        return titles;
    }
    /**
     * Full-row lookup by exact path. Unlike isPrayerDownloaded, it returns the resource whatever
     * its size, or null when no row matches.
     */
    public static DownloadResource getDownloadResource(Context context, String path){
        DownloadResource resource = null;
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.ResourceEntry.CONTENT_URI, null, "path = ?",
                        new String[]{path}, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    resource = DownloadResource.newInstance(cursor);
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return resource;
    }
    /**
     * Loads every resource row with no selection and keys the map by path. A later row with the
     * same path replaces the earlier one, and the result is an empty map, never null, on a null
     * context or failure.
     */
    public static Map<String, DownloadResource> getDownloadResources(Context context){
        Map<String, DownloadResource> downloadResourceMap = new HashMap<>();
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DatabaseContract.ResourceEntry.CONTENT_URI, null, null, null, null);
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        DownloadResource downloadResource = DownloadResource.newInstance(cursor);
                        downloadResourceMap.put(downloadResource.getPath(), downloadResource);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return downloadResourceMap;
    }
    /**
     * Marks month rows as purchased by setting state from 0 to 1 in two updates: one for the
     * current month by the device clock, one for a window around purchaseTime. The context must
     * not be null, because nothing here checks it or catches provider errors.
     */
    public static void handleSubscription(Context context, long purchaseTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero based, so a clock in the fourth month gives 3 here and
        // month_number 4 is matched.
        int currentMonthNumber = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        ContentValues values = new ContentValues();
        // The same ContentValues object is reused by both updates below, so both write only state
        // = 1.
        values.put("state", 1);
        // Rows are changed only while their state is still 0, so rows already at another state
        // keep it.
        context.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, values,
                "state"+" = ? AND "+"month_number" + " = ? AND "+"year" + " = ?",
                new String[]{String.valueOf(0), String.valueOf(currentMonthNumber), String.valueOf(year)});
        // unlock the months from one month before the purchase up to one year later
        calendar.setTimeInMillis(purchaseTime);
        // Worked example: a purchase in the sixth month moves to the fifth month. Adding a year
        // then gives the fifth month of the next year, so the upper bound is eleven months after
        // the purchase month, not twelve.
        calendar.add(Calendar.MONTH, -1);
        long executeFrom = calendar.getTimeInMillis();
        calendar.add(Calendar.YEAR, 1);
        long executeTill = calendar.getTimeInMillis();
        // Both comparisons are strict, so a month_timestamp exactly equal to either millisecond
        // bound is not updated; rows already at state 1 from the first update are skipped by the
        // state test.
        context.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, values,
                "state"+" = ? " +
                        "AND "+"month_timestamp" + " > ? " +
                        "AND "+"month_timestamp" + " < ?",
                new String[]{String.valueOf(0), String.valueOf(executeFrom), String.valueOf(executeTill)});
    }
}
