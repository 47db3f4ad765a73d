/*
 * Removes a month's stored data off the main thread as an IntentService. The static removeMonth
 * packs an operation code, the month id and two flags into an intent; onHandleIntent handles
 * intents one at a time on the worker thread and dispatches on the code to the private
 * removeMonth. That method deletes rows through the DatabaseHelper and files under getFilesDir(),
 * then notifies observers of the month content URI.
 */
package com.ralrilia.ralrilia.us.data.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.text.TextUtils;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.database.DatabaseHelper;
import com.ralrilia.ralrilia.us.data.model.DownloadResource;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.io.File;

public class DatabaseService extends IntentService {

    /**********************************************************************************************/
    /********************************************* ATTRIBUTES *************************************/
    /**********************************************************************************************/
    private static final String TAG = DatabaseService.class.getSimpleName();

    /**
     * Operation code sent in the Intent.EXTRA_TEXT extra; onHandleIntent switches on it.
     */
    private static final int REMOVE_MONTH = 1;

    private DatabaseHelper mOpenHelper;
    private int mOperationId;

    public DatabaseService() {
        super(TAG);
    }

    /**
     * removeDaysAndPrayers also deletes the month's day and prayer rows; removeFullyResources
     * deletes the month row and its cover, otherwise the row is kept and its state reset.
     */
    public static void removeMonth(Context context, long monthId, boolean removeFullyResources, boolean removeDaysAndPrayers) {
        Intent intent = new Intent(context, DatabaseService.class);
        intent.putExtra(Intent.EXTRA_TEXT, REMOVE_MONTH);
        intent.putExtra("month_id", monthId);
        intent.putExtra("remove_fully_resources", removeFullyResources);
        intent.putExtra("remove_days_and_prayers", removeDaysAndPrayers);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // An intent without the code reads 0, which matches no case, so nothing is done.
        mOperationId = intent.getIntExtra(Intent.EXTRA_TEXT, 0);
        mOpenHelper = DatabaseHelper.getInstance(DatabaseService.this);

        switch (mOperationId) {
            case REMOVE_MONTH:      {
                // A missing month id defaults to 0 and both flags to false.
                removeMonth(intent.getLongExtra("month_id", 0), intent.getBooleanExtra("remove_fully_resources",false), intent.getBooleanExtra("remove_days_and_prayers",false));
                break;
            }
        }
    }

    private void removeMonth (long monthId, boolean removeFullyResources, boolean removeDaysAndPrayers) {
        SQLiteDatabase db;

        try {
            db = mOpenHelper.getWritableDatabase();
        } catch (Exception e) {
            // If the database cannot be opened, nothing is removed, not even files, and no change
            // is notified.
            Utils.handleException(e);
            return;
        }

        if (removeDaysAndPrayers) {

            // Delete days that are in the month
            db.delete("day",
                "month_id = ?",
                new String[]{String.valueOf(monthId)}
            );

            // Delete prayers that are in the month
            db.delete("prayer",
                "month_id = ?",
                new String[]{String.valueOf(monthId)}
            );
        }

        // Get resources in the month
        Cursor resourceCursor = db.query(
            "resource",
            null,
            "month_id = ?",
            new String[]{String.valueOf(monthId)}, null, null, null
        );

        // moveToFirst is false on an empty result, so a month without resources skips the loop;
        // for each row the file is deleted before the row itself.
        if (resourceCursor != null && !resourceCursor.isClosed() && resourceCursor.moveToFirst()) {
            while (!resourceCursor.isAfterLast()) {
                DownloadResource dr = DownloadResource.newInstance(resourceCursor);
                // A resource with an empty path has no file, so only its row is deleted.
                if (!TextUtils.isEmpty(dr.getPath())) {
                    File f = new File(getFilesDir(), dr.getPath());

                    // Delete file
                    if (f.exists())
                        f.delete();
                }

                // Delete resource
                db.delete("resource",
                    "_id = ?",
                    new String[]{ String.valueOf(dr.getId()) }
                );

                resourceCursor.moveToNext(); // Go to the next resource
            }
        }
        // The cursor is closed whether or not any rows were found.
        if (resourceCursor != null) {
            resourceCursor.close(); // Close the cursor
        }

        if (removeFullyResources) {
            // The month is read before its row is deleted because its cover path is needed
            // afterwards.
            Month month = DatabaseDirect.getMonth(DatabaseService.this, monthId);
            // If the month is not found, no month row or cover is deleted and only the
            // notification follows.
            if (month != null) {
                db.delete("month", "_id = ?", new String[]{String.valueOf(monthId)});

                // The cover row is deleted by path rather than month id, so every resource row
                // with that path is removed.
                if (month.getCover() != null && !TextUtils.isEmpty(month.getCover().getPath())) {
                    File f = new File(getFilesDir(), month.getCover().getPath());

                    // Delete file
                    if (f.exists())
                        f.delete();

                    // Delete image associate to month
                    db.delete("resource",
                        "path = ?", new String[]{ month.getCover().getPath() });
                }
            }
        } else {
            // Keeping the month: its state becomes MONTH_STATE_RIGHTS_NOT_DOWNLOADED while the row
            // stays.
            ContentValues cv = new ContentValues();
            cv.put("state", Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED);
            db.update("month", cv, "_id = ?", new String[]{String.valueOf(monthId)});
        }

        // Observers are notified on every path past opening the database, even when no row
        // changed.
        getContentResolver().notifyChange(DatabaseContract.MonthEntry.CONTENT_URI, null);
    }
}
