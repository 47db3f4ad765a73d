/*
 * Exposes the month, day, prayer and resource tables of the shared ralrilia.db as a
 * ContentProvider. URI_MATCHER maps each URI path to an integer code, and every method switches on
 * that code to choose a table and a filter. Each call gets its database from
 * DatabaseHelper.getInstance, so all calls share one helper. query applies the caller's selection
 * only on collection URIs; id and filter URIs build their own WHERE clause from URI segments.
 * Writes notify observers of the URI they were called with, and query registers each cursor on its
 * URI so those notifications reach it.
 */
package com.ralrilia.ralrilia.us.data.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Content provider over the four tables of DatabaseHelper's shared ralrilia.db. Only collection
 * URIs accept insert, bulkInsert, update and delete. Id and filter URIs are read-only.
 */
public class  DatabaseProvider extends ContentProvider {

    /**
     * The codes below are compile-time constants, so they already hold their values when
     * buildUriMatcher runs in this static initializer, even though they are declared after it.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    private static final int MONTH = 100;
    private static final int MONTH_ID = 101;

    private static final int DAY = 200;
    private static final int DAY_ID = 201;
    private static final int DAY_MONTH_ID = 203;
    private static final int DAY_MONTH_YEAR = 204;

    private static final int PRAYER = 300;
    private static final int PRAYER_ID = 301;
    private static final int PRAYER_DAY = 302;
    private static final int PRAYER_DAY_PARENT = 303;

    private static final int RESOURCE = 400;
    private static final int RESOURCE_ID = 401;

    /**
     * "#" matches one numeric segment. For example, day/5 gives DAY_ID, day/month/3 gives
     * DAY_MONTH_ID and day/month/3/2024 gives DAY_MONTH_YEAR. Any URI not added here gives
     * NO_MATCH, which every method sends to its default branch.
     */
    private static UriMatcher buildUriMatcher() {
        // Build a UriMatcher by adding a specific code to return based on a match
        // It's common to use NO_MATCH as the code for this case.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only URIs with this authority can match. Any other authority yields NO_MATCH.
        final String authority = DatabaseContract.CONTENT_AUTHORITY;

        // add a code for each type of URI you want
        matcher.addURI(authority, "month", MONTH);
        matcher.addURI(authority, "month/#", MONTH_ID);

        matcher.addURI(authority, "day", DAY);
        matcher.addURI(authority, "day/#", DAY_ID);
        matcher.addURI(authority, "day/month/#", DAY_MONTH_ID);
        matcher.addURI(authority, "day/month/#/#", DAY_MONTH_YEAR);

        matcher.addURI(authority, "prayer", PRAYER);
        matcher.addURI(authority, "prayer/#", PRAYER_ID);
        matcher.addURI(authority, "prayer/day/#", PRAYER_DAY);
        matcher.addURI(authority, "prayer/day/#/#", PRAYER_DAY_PARENT);

        matcher.addURI(authority, "resource", RESOURCE);
        matcher.addURI(authority, "resource/#", RESOURCE_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here. Each method fetches the shared helper when it is
        // called.
        return true;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        final SQLiteDatabase database = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        String table;

        switch (URI_MATCHER.match(uri)) {
            case MONTH:
                table = "month";
                break;
            case DAY:
                table = "day";
                break;
            case PRAYER:
                table = "prayer";
                break;
            case RESOURCE:
                table = "resource";
                break;
            default:
                // The default ContentProvider.bulkInsert calls insert once per value. For id and
                // filter URIs, insert throws UnsupportedOperationException.
                return super.bulkInsert(uri, values);
        }

        int rowsInserted = 0;
        // One transaction covers the whole batch. A row that insert rejects with -1 is skipped and
        // not counted: with 5 values and 1 rejected, the method returns 4 and commits those 4.
        database.beginTransaction();

        try {
            for (ContentValues value : values) {
                if (database.insert(table, null, value) != -1) {
                    rowsInserted++;
                }
            }

            // If an exception escapes the loop, this line is skipped and endTransaction rolls back
            // every row of the batch.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Observers are notified even when no rows were inserted.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsInserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor;

        final SQLiteOpenHelper helper = DatabaseHelper.getInstance(getContext());

        switch (URI_MATCHER.match(uri)) {
            case MONTH:
                cursor = helper.getReadableDatabase().query("month",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case MONTH_ID:
                // Id URIs ignore the caller's selection and arguments. parseId takes the last
                // segment, so month/7 becomes "_id = '7'".
                cursor = helper.getReadableDatabase().query("month",
                        projection, "_id = '" + ContentUris.parseId(uri) + "'", null, null, null, sortOrder);
                break;

            case DAY:
                cursor = helper.getReadableDatabase().query("day",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case DAY_ID:
                cursor = helper.getReadableDatabase().query("day",
                        projection, "_id = '" + ContentUris.parseId(uri) + "'", null, null, null, sortOrder);
                break;

            // The segment is matched against month_id, the _id of a month row, not against a
            // calendar month number.
            case DAY_MONTH_ID:
                cursor = helper.getReadableDatabase().query("day",
                        projection, "month_id = ?", new String[] { DatabaseContract.DayEntry.getMonthFromUri(uri) }, null, null, sortOrder);
                break;

            // Unlike DAY_MONTH_ID, this filters on the calendar fields month_of_year and year,
            // each bound as an argument.
            case DAY_MONTH_YEAR:
                cursor = helper.getReadableDatabase().query("day",
                        projection, "month_of_year =  ? AND year = ?", new String[] { DatabaseContract.DayEntry.getMonthFromUri(uri), DatabaseContract.DayEntry.getYearFromUri(uri) }, null, null, sortOrder);
                break;

            case PRAYER:
                cursor = helper.getReadableDatabase().query("prayer",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case PRAYER_ID:
                cursor = helper.getReadableDatabase().query("prayer",
                        projection, "_id = '" + ContentUris.parseId(uri) + "'", null, null, null, sortOrder);
                break;

            // Selects all prayers of one day. PRAYER_DAY_PARENT adds a second condition on
            // parent_prayer_ralrilia_id.
            case PRAYER_DAY:
                cursor = helper.getReadableDatabase().query("prayer",
                        projection, "day_ralrilia_id = ?", new String[] { DatabaseContract.PrayerEntry.getDayFromUri(uri) }, null, null, sortOrder);
                break;

            case PRAYER_DAY_PARENT:
                cursor = helper.getReadableDatabase().query("prayer",
                        projection, "day_ralrilia_id =  ? AND parent_prayer_ralrilia_id = ?", new String[] { DatabaseContract.PrayerEntry.getDayFromUri(uri), DatabaseContract.PrayerEntry.getParentFromUri(uri) }, null, null, sortOrder);
                break;

            case RESOURCE:
                cursor = helper.getReadableDatabase().query("resource",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case RESOURCE_ID:
                cursor = helper.getReadableDatabase().query("resource",
                        projection, "_id = '" + ContentUris.parseId(uri) + "'", null, null, null, sortOrder);
                break;

            default:
                // An unmatched URI throws rather than returning a null cursor, so the notification
                // line below always has a cursor.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Once registered, the cursor hears a notifyChange from insert, bulkInsert, update or
        // delete made on this same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    @Nullable
    public String getType(Uri uri) {
        // Filter URIs report the collection type because they can return many rows. Only the id
        // URIs report the single-item type.
        switch (URI_MATCHER.match(uri)) {
            case MONTH:
                return DatabaseContract.MonthEntry.CONTENT_TYPE;
            case MONTH_ID:
                return DatabaseContract.MonthEntry.CONTENT_ITEM_TYPE;

            case DAY:
            case DAY_MONTH_ID:
            case DAY_MONTH_YEAR:
                return DatabaseContract.DayEntry.CONTENT_TYPE;
            case DAY_ID:
                return DatabaseContract.DayEntry.CONTENT_ITEM_TYPE;

            case PRAYER:
            case PRAYER_DAY:
            case PRAYER_DAY_PARENT:
                return DatabaseContract.PrayerEntry.CONTENT_TYPE;
            case PRAYER_ID:
                return DatabaseContract.PrayerEntry.CONTENT_ITEM_TYPE;
            case RESOURCE:
                return DatabaseContract.ResourceEntry.CONTENT_TYPE;
            case RESOURCE_ID:
                return DatabaseContract.ResourceEntry.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    @Nullable
    public Uri insert(Uri uri, ContentValues values) {
        Uri uriResult;

        final SQLiteDatabase database = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

            long id;
            // Only the four collection URIs accept an insert.
            switch (URI_MATCHER.match(uri)) {
            case MONTH:
                id = database.insert("month", null, values);

                // insert returns -1 on failure. A successful AUTOINCREMENT id starts at 1, so any
                // id of 0 or below is treated as a failure, which throws and sends no
                // notification.
                if (id > 0) {
                    uriResult = DatabaseContract.MonthEntry.buildMonthUri(id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case DAY:
                id = database.insert("day", null, values);

                if (id > 0) {
                    uriResult = DatabaseContract.DayEntry.buildDayUri(id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case PRAYER:
                id = database.insert("prayer", null, values);

                if (id > 0) {
                    uriResult = DatabaseContract.PrayerEntry.buildPrayerUri(id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case RESOURCE:
                id = database.insert("resource", null, values);

                if (id > 0) {
                    uriResult = DatabaseContract.ResourceEntry.buildResourceUri(id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notifies the collection URI passed in, not the new row's URI.
        getContext().getContentResolver().notifyChange(uri, null);

        return uriResult;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;

        final SQLiteDatabase database = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        // Only collection URIs accept a delete, and the caller's selection and arguments are
        // passed through unchanged.
        switch (URI_MATCHER.match(uri)) {
            case MONTH:
                rowsDeleted = database.delete("month", selection, selectionArgs);
                break;
            case DAY:
                rowsDeleted = database.delete("day", selection, selectionArgs);
                break;
            case PRAYER:
                rowsDeleted = database.delete("prayer", selection, selectionArgs);
                break;
            case RESOURCE:
                rowsDeleted = database.delete("resource", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // A null selection deletes all rows, so listeners are notified in that case too.
        if ( selection == null || rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated;

        final SQLiteDatabase database = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        // Same routing as delete: only collection URIs accept an update, with the caller's
        // selection passed through.
        switch (URI_MATCHER.match(uri)) {
            case MONTH:
                rowsUpdated = database.update("month", values, selection, selectionArgs);
                break;
            case DAY:
                rowsUpdated = database.update("day", values, selection, selectionArgs);
                break;
            case PRAYER:
                rowsUpdated = database.update("prayer", values, selection, selectionArgs);
                break;
            case RESOURCE:
                rowsUpdated = database.update("resource", values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Unlike delete, a count of zero never notifies, even when the selection is null.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }
}
