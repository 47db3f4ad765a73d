/*
 * Opens the app's SQLite database through SQLiteOpenHelper: either the single ralrilia.db, or a
 * per-language ralrilia_<localPath>.db. getInstance hands out one shared helper for the single
 * database. onCreate drops and rebuilds the month, day, prayer and resource tables with their
 * indexes, and onUpgrade simply reruns it. copyDataBase can overwrite a database file with the
 * asset of the same name. For the single database it writes to DB_PATH, which only the
 * single-database constructor fills in, so getInstance must have run first. getHashtable turns the
 * current row of any cursor from these tables into a column-to-string map.
 */
package com.ralrilia.ralrilia.us.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The Db helper.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The %s takes localPath as given, so localPath "en" gives "ralrilia_en.db", both as the
     * asset name and as the file name under databases/.
     */
    private static final String MULTI_LANGUAGE_DATABASE_RELEASE_NAME = "ralrilia_%s.db";
    /**
     * Name of the single database, used by the getInstance constructor and by copyDataBase when
     * localPath is null.
     */
    private static final String DATABASE_RELEASE_NAME = "ralrilia.db";
    /**
     * When a stored database has a lower version than this, onUpgrade runs, and through onCreate
     * it drops all four tables, so every stored row is lost.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Set by the single-database constructor to the full path of ralrilia.db. copyDataBase writes
     * the asset there when localPath is null.
     */
    private static String DB_PATH = "";

    /**
     * Created on the first getInstance call and returned by every later call, so all callers in
     * the process share one helper and one connection.
     */
    private static DatabaseHelper sInstance;

    private static Map<String, DatabaseHelper> sInstances = new HashMap<>();

    private static String getDatabase() {
        return DATABASE_RELEASE_NAME;
    }

    private static String getDatabase(String localPath) {
        return String.format(MULTI_LANGUAGE_DATABASE_RELEASE_NAME, localPath);
    }

    // copy files from assets to app data directory
    private static boolean copyDataBase(Context context, String localPath) {
        // Any exception from opening the asset, creating the file or copying is caught and
        // reported as false. True means the whole asset was written.
        try {
            InputStream myInput;

            String mPath;

            // A null localPath selects ralrilia.db and DB_PATH. Otherwise the per-language asset
            // is used, and its target path comes from getDatabasePath, e.g. "en" gives
            // .../databases/ralrilia_en.db.
            if (localPath == null) {
                myInput = context.getAssets().open(getDatabase());
                mPath = DB_PATH;
            } else {
                myInput = context.getAssets().open(getDatabase(localPath));
                mPath = getDatabasePath(context, localPath);
            }

            // FileOutputStream creates the file or truncates an existing one. If the databases/
            // directory does not exist yet it throws, and the method returns false.
            OutputStream myOutput = new FileOutputStream(mPath);
            byte[] buffer = new byte[1024];
            int size;
            // read returns -1 at end of stream, which ends the loop. A 2500-byte asset is copied
            // as chunks of 1024, 1024 and 452 bytes.
            while((size = myInput.read(buffer)) > 0){
                myOutput.write(buffer, 0, size);
            }

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds a full path such as "<dataDir>/databases/ralrilia_en.db". Below API 17 the data
     * directory is assumed to be /data/data/<package>.
     */
    private static String getDatabasePath(Context context, String localPath) {
        String path;

        if (Build.VERSION.SDK_INT >= 17) {
            path = context.getApplicationInfo().dataDir + "/databases/";
            path += getDatabase(localPath);
        } else {
            path = "/data/data/" + context.getPackageName() + "/databases/";
            path += getDatabase(localPath);
        }

        return path;
    }

    /**
     * Besides opening ralrilia.db, records its absolute path so copyDataBase can overwrite that
     * same file.
     */
    private DatabaseHelper(Context context) {
        // SQLiteOpenHelper resolves this bare name inside the app's database directory, which is
        // the same file that DB_PATH points to below.
        super(context, getDatabase(), null, DATABASE_VERSION);

        // Uses the same directory rule as getDatabasePath, but with ralrilia.db instead of a
        // per-language name.
        if (Build.VERSION.SDK_INT >= 17) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
            DB_PATH += getDatabase();
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
            DB_PATH += getDatabase();
        }
    }


    /**
     * Opens ralrilia_<localPath>.db at the same version. Unlike the other constructor, it leaves
     * DB_PATH as it was.
     */
    private DatabaseHelper(Context context, String localPath) {
        super(context, getDatabase(localPath), null, DATABASE_VERSION);
    }

    /**
     * Reads only the row the cursor is currently positioned on, so the caller must move the cursor
     * onto a row first. Hashtable rejects null values, which is why null columns are left out: a
     * row with _id 3 and title NULL gives {_id="3"}. Integer columns come back in string form
     * through getString.
     */
    public static Hashtable<String, String> getHashtable(Cursor cursor) {
        Hashtable<String, String> map = new Hashtable<>();

        for (String columnName : cursor.getColumnNames()) {
            String value = cursor.getString(cursor.getColumnIndex(columnName));

            if (value != null) {
                map.put(columnName, value);
            }
        }

        return map;
    }

    /**
     * Being synchronized keeps two concurrent first calls from creating two helpers. After the
     * first call, the context argument is ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context);
        }

        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first lets onUpgrade reuse onCreate as a full reset on an existing database
        // without "table already exists" errors.
        db.execSQL("DROP TABLE IF EXISTS month");
        db.execSQL("DROP TABLE IF EXISTS day");
        db.execSQL("DROP TABLE IF EXISTS prayer");
        db.execSQL("DROP TABLE IF EXISTS resource");

        db.execSQL("CREATE TABLE month ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "month TEXT NOT NULL DEFAULT '',"
                + "product_id TEXT NOT NULL DEFAULT '',"
                + "month_price TEXT NOT NULL DEFAULT '',"
                + "year INTEGER DEFAULT 0, "
                + "month_number INTEGER DEFAULT 0, "
                + "vol INTEGER DEFAULT 0, "
                + "no INTEGER DEFAULT 0, "
                + "month_timestamp INTEGER DEFAULT 0, "
                + "cover TEXT DEFAULT '', "
                + "special_menu TEXT DEFAULT '', "
                + "state INTEGER DEFAULT 0, "
                + "position INTEGER DEFAULT 0, "
                + "is_free_version INTEGER DEFAULT 0, "
                + "server_time INTEGER DEFAULT 0, "
                + "update_timestamp INTEGER NOT NULL DEFAULT 0);");

        // month_id holds a month row's _id. The provider's day/month/# URI filters on this column.
        db.execSQL("CREATE TABLE day ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ralrilia_id INTEGER DEFAULT 0, "
                + "day_of_month INTEGER DEFAULT 0, "
                + "month_of_year INTEGER DEFAULT 0, "
                + "year INTEGER DEFAULT 0, "
                + "label TEXT DEFAULT '', "
                + "name TEXT DEFAULT '', "
                + "prayers TEXT DEFAULT '', "
                + "month_id INTEGER DEFAULT 0, "
                + "update_timestamp INTEGER NOT NULL DEFAULT 0);");

        // The provider filters prayer rows by day_ralrilia_id and parent_prayer_ralrilia_id;
        // these indexes back those lookups and the ralrilia_id ones.
        db.execSQL("CREATE INDEX day_ralrilia_id_index ON day (ralrilia_id)");

        db.execSQL("CREATE TABLE prayer ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ralrilia_id INTEGER DEFAULT 0, "
                + "type INTEGER DEFAULT 0, "
                + "position INTEGER DEFAULT 0, "
                + "title TEXT DEFAULT '', "
                + "filename TEXT DEFAULT '', "
                + "description TEXT DEFAULT '', "
                + "sub_prayers TEXT DEFAULT '', "
                + "day_ralrilia_id INTEGER DEFAULT 0, "
                + "parent_prayer_ralrilia_id INTEGER DEFAULT 0, "
                + "month_id INTEGER DEFAULT 0, "
                + "update_timestamp INTEGER NOT NULL DEFAULT 0);");

        db.execSQL("CREATE INDEX prayer_ralrilia_id_index ON prayer (ralrilia_id)");

        db.execSQL("CREATE INDEX prayer_day_ralrilia_id_index ON prayer (day_ralrilia_id)");

        db.execSQL("CREATE INDEX prayer_parent_ralrilia_id_index ON prayer (parent_prayer_ralrilia_id)");

        // path is the lookup key for resources, backed by resource_path_index below.
        db.execSQL("CREATE TABLE resource ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "month_id INTEGER DEFAULT 0, "
                + "path TEXT NOT NULL DEFAULT '',"
                + "size INTEGER DEFAULT 0, "
                + "server_time INTEGER DEFAULT 0, "
                + "last_download_try INTEGER DEFAULT 0);");

        db.execSQL("CREATE INDEX resource_path_index ON resource (path)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: any upgrade replaces the schema and discards all data.
        onCreate(db);
    }

}
