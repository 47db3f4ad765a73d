/*
 * Defines the content provider contract: one authority, a base content URI, and four nested
 * entries (month, day, prayer, resource), each giving a table name, column names, MIME types and
 * URI builders. Each entry's CONTENT_URI is the base URI plus that entry's path segment. Builders
 * append ids or extra segments, and the getters read those segments back by fixed position, so
 * builders and getters must keep the same segment layout. Because each entry implements
 * BaseColumns, each table also has the standard _ID and _COUNT column names.
 */
package com.ralrilia.ralrilia.us.data.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class DatabaseContract {

    /**
     * Content URIs built from this authority resolve only to a provider registered under the same
     * authority string.
     */
    public static final String CONTENT_AUTHORITY = "com.ralrilia.ralrilia.fra";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_MONTH = "month";
    public static final String PATH_DAY = "day";
    public static final String PATH_PRAYER = "prayer";
    public static final String PATH_RESOURCE = "resource";

    public static final class MonthEntry implements BaseColumns {

        /**
         * Resolves to the base URI with one segment, "month", so its path segment list is just
         * [month].
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_MONTH)
                .build();

        /**
         * This yields "vnd.android.cursor.dir/com.ralrilia.ralrilia.fra/month" for many rows.
         * CONTENT_ITEM_TYPE is the "vnd.android.cursor.item" form for a single row.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_MONTH;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_MONTH;

        public static final String TABLE_NAME = "month";

        public static final String COLUMN_YEAR = "year";
        public static final String COLUMN_MONTH = "month";
        public static final String COLUMN_VOL = "vol";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_NO = "no";
        public static final String COLUMN_IS_FREE_VERSION = "is_free_version";
        public static final String COLUMN_COVER = "cover";
        public static final String COLUMN_UPDATE_TIMESTAMP = "update_timestamp";
        public static final String COLUMN_SERVER_TIME = "server_time";
        public static final String COLUMN_MONTH_TIMESTAMP = "month_timestamp";
        public static final String COLUMN_MONTH_NUMBER = "month_number";
        public static final String COLUMN_MONTH_PRICE = "month_price";
        public static final String COLUMN_SPECIAL_MENU = "special_menu";
        public static final String COLUMN_PRODUCT_ID = "product_id";
        public static final String COLUMN_POSITION = "position";

        /**
         * ContentUris.withAppendedId adds the id as a last segment, so monthId 7 gives .../month/7
         * with segments [month, 7].
         */
        public static Uri buildMonthUri(long monthId) {
            return ContentUris.withAppendedId(CONTENT_URI, monthId);
        }
    }

    public static final class DayEntry implements BaseColumns {

        /**
         * Path segments of this URI are [day]; the builders below add segments after it, and the
         * getters index into that list.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_DAY)
                .build();

        /**
         * Same MIME pattern as MonthEntry, with "day" as the last part, for multi-row and
         * single-row results.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_DAY;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_DAY;

        public static final String TABLE_NAME = "day";

        public static final String COLUMN_DAY_OF_MONTH = "day_of_month";
        public static final String COLUMN_MONTH_OF_YEAR = "month_of_year";
        public static final String COLUMN_YEAR = "year";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_LABEL = "label";
        public static final String COLUMN_PRAYERS = "prayers";
        public static final String COLUMN_MONTH_ID = "month_id";
        public static final String COLUMN_UPDATE_TIMESTAMP = "update_timestamp";
        public static final String COLUMN_RALRILIA_ID = "ralrilia_id";

        /**
         * Gives .../day/<dayId>, two segments, so getMonthFromUri and getYearFromUri cannot read
         * it.
         */
        public static Uri buildDayUri(long dayId) {
            return ContentUris.withAppendedId(CONTENT_URI, dayId);
        }

        /**
         * With monthId 3 this gives .../day/month/3, segments [day, month, 3], so getMonthFromUri
         * returns "3".
         */
        public static Uri buildDayMonthUri(long monthId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_MONTH)
                    .appendPath(String.valueOf(monthId))
                    .build();
        }

        /**
         * With monthOfYear 5 the segments are [day, month, 5, year]; index 2 holds the month and
         * index 3 the year.
         */
        public static Uri buildDayMonthYearUri(int monthOfYear, int year) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_MONTH)
                    .appendPath(String.valueOf(monthOfYear))
                    .appendPath(String.valueOf(year))
                    .build();
        }

        /**
         * Returns segment index 2 as a String, which is the monthId from buildDayMonthUri or the
         * monthOfYear from buildDayMonthYearUri, so the caller must know which form it holds. A
         * URI with fewer than three segments makes List.get throw IndexOutOfBoundsException.
         */
        public static String getMonthFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Index 3 exists only in URIs from buildDayMonthYearUri; other day URIs are too short and
         * List.get throws IndexOutOfBoundsException.
         */
        public static String getYearFromUri(Uri uri) {
            return uri.getPathSegments().get(3);
        }
    }

    public static final class PrayerEntry implements BaseColumns {

        /**
         * Path segments of this URI are [prayer]; the day-based builders below extend it.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PRAYER)
                .build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PRAYER;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PRAYER;

        public static final String TABLE_NAME = "prayer";

        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_FILENAME = "filename";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_DAY_RALRILIA_ID = "day_ralrilia_id";
        public static final String COLUMN_RALRILIA_ID = "ralrilia_id";
        public static final String COLUMN_MONTH_ID = "month_id";
        public static final String COLUMN_PARENT_PRAYER_RALRILIA_ID = "parent_prayer_ralrilia_id";
        public static final String COLUMN_UPDATE_TIMESTAMP = "update_timestamp";
        public static final String COLUMN_SUB_PRAYERS = "sub_prayers";
        public static final String COLUMN_POSITION = "position";

        /**
         * Appends the row id, giving .../prayer/<prayerId>.
         */
        public static Uri buildPrayerUri(long prayerId) {
            return ContentUris.withAppendedId(CONTENT_URI, prayerId);
        }

        /**
         * With dayId 4 this gives .../prayer/day/4, segments [prayer, day, 4].
         */
        public static Uri buildPrayerDayUri(long dayId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_DAY)
                    .appendPath(String.valueOf(dayId))
                    .build();
        }

        /**
         * Adds parentId as a fourth segment: dayId 4 and parentId 9 give segments [prayer, day, 4,
         * 9].
         */
        public static Uri buildPrayerDayParentUri(long dayId, long parentId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_DAY)
                    .appendPath(String.valueOf(dayId))
                    .appendPath(String.valueOf(parentId))
                    .build();
        }

        /**
         * Reads index 2, the dayId, and works for URIs from both day-based prayer builders.
         */
        public static String getDayFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Index 3 is present only in URIs from buildPrayerDayParentUri; shorter URIs make List.get
         * throw IndexOutOfBoundsException.
         */
        public static String getParentFromUri(Uri uri) {
            return uri.getPathSegments().get(3);
        }
    }

    public static final class ResourceEntry implements BaseColumns {

        /**
         * Path segments of this URI are [resource]; unlike the day and prayer entries, only the id
         * builder extends it.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_RESOURCE)
                .build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RESOURCE;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RESOURCE;

        public static final String TABLE_NAME = "resource";

        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_MONTH_ID = "month_id";
        public static final String COLUMN_SERVER_TIME = "server_time";
        public static final String COLUMN_LAST_DOWNLOAD_TRY = "last_download_try";

        /**
         * Gives .../resource/<_id>; this entry defines no segment getters.
         */
        public static Uri buildResourceUri(long _id) {
            return ContentUris.withAppendedId(CONTENT_URI, _id);
        }

    }
}
