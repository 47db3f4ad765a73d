/*
 * Checks that a full launch against ContentServer stores the current month and writes its files.
 * @Before starts the server, launches the app, which runs the whole download, and loads the month
 * that getCurrentMonthId picks. The tests then count rows through the content provider, look at
 * files under getFilesDir(), and follow the notifications that the download services post. Two
 * tests alter rows first, a null cover or resource sizes set to 0, and then rerun a download
 * service to see what it restores or reports.
 */
package com.ralrilia.ralrilia.us.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.services.DownloadService;
import com.ralrilia.ralrilia.us.data.services.OtherDownloadService;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import contentserver.ContentServer;

/**
 * Each test starts in a fresh app process with the month already downloaded by launch().
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MonthDownloadTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ContentServer mServer;
    private Month mMonth;

    @Before
    public void launch() {
        mServer = ContentServer.start();
        AndroidHost.launch();
        // If launch() stored no month with rights, the id is -1 and the lookup below fails.
        mMonth = DatabaseDirect.getMonth(mContext, Utils.getCurrentMonthId(mContext));
    }

    private int count(android.net.Uri uri, String selection, String... arguments) {
        // A null projection selects every column. The cursor is closed even if getCount throws.
        try (Cursor cursor = mContext.getContentResolver().query(uri, null, selection, arguments, null)) {
            return cursor.getCount();
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The only notification, after the others were cleared. */
    private Notification notification() {
        // This is correct only after cancelAll, since getAllNotifications gives no particular
        // order among several notifications.
        return notifications().get(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void monthIsStoredAndItsFilesWrittenUntilDownloaded() {
        String id = String.valueOf(mMonth.getId());
        // The stored month must have reached the state for downloaded rights.
        assertEquals(Commons.MONTH_STATE_RIGHTS_DOWNLOADED, mMonth.getState());
        // There is one day row for each day of the calendar month, for example 30 rows in a 30-day
        // month.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), count(DatabaseContract.DayEntry.CONTENT_URI, "month_id = ?", id));
        assertTrue(count(DatabaseContract.PrayerEntry.CONTENT_URI, "month_id = ?", id) > 0);
        assertNotNull(DatabaseDirect.getMonthSpecialMenu(mContext, mMonth.getId()));
        assertTrue(count(DatabaseContract.ResourceEntry.CONTENT_URI, "month_id = ?", id) > 0);
        // A resource size of 0 marks a file as not downloaded, as the last test uses, so none may
        // be left at 0.
        assertEquals(0, count(DatabaseContract.ResourceEntry.CONTENT_URI, "month_id = ? AND size = 0", id));
        assertTrue(new File(mContext.getFilesDir(), "mediaChannels/ANDROID/FR/" + mMonth.getYear() + "_" + mMonth.getMonthNumber() + "/html/matin.html").length() > 0);

        // Images get a "_small" file next to them, both for the month's cover and for the shared
        // logo.
        assertTrue(new File(mContext.getFilesDir(), mMonth.getCover().getPath() + "_small").exists());
        assertTrue(new File(mContext.getFilesDir(), "mediaChannels/ANDROID/FR/general/images/logo.png_small").exists());

        Notification done = null;
        for (Notification notification : notifications()) {
            if (text(notification).equals("Le numéro de " + mMonth.getMonth() + " est téléchargé.")) {
                done = notification;
            }
        }
        // The done notification must not be ongoing, so makeSimpleNotification made it cancel on
        // tap.
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void monthStoredWithoutACoverTakesTheOneTheServerLists() {
        // The cover column is cleared on the stored row only, so the service has to restore it
        // from the server's list.
        ContentValues noCover = new ContentValues();
        noCover.putNull("cover");
        mContext.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, noCover, "_id = ?",
                new String[]{String.valueOf(mMonth.getId())});

        // The initial download is rerun with false as its argument, and the test waits for the
        // cover. The restored cover has the same path as before.
        DownloadService.initialDownload(mContext, false);
        AndroidHost.waitFor("the month's cover", () -> DatabaseDirect.getMonth(mContext, mMonth.getId()).getCover() != null);
        assertEquals(mMonth.getCover().getPath(), DatabaseDirect.getMonth(mContext, mMonth.getId()).getCover().getPath());
    }

    @Test
    public void refusedFileEndsWithTheFailedNotificationAndItsRetryAction() {
        String path = "mediaChannels/ANDROID/FR/" + mMonth.getYear() + "_" + mMonth.getMonthNumber() + "/pdf/meditation.pdf";
        mServer.refused.add(path);
        ContentValues notDownloaded = new ContentValues();
        // Setting every resource size to 0 marks all of the month's files as not downloaded, so
        // the service fetches each one again.
        notDownloaded.put("size", 0);
        mContext.getContentResolver().update(DatabaseContract.ResourceEntry.CONTENT_URI, notDownloaded, "month_id = ?",
                new String[]{String.valueOf(mMonth.getId())});

        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll above leaves the progress notification as the only one, which notification()
        // relies on.
        OtherDownloadService.downloadMonthResourcesDirectly(mContext, -1, mMonth.getId(), true);
        Notification progress = notification();
        assertTrue(text(progress), text(progress).startsWith("Téléchargement de"));
        // While files are being downloaded, the notification is ongoing and its text starts with
        // "Téléchargement de".
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The wait ends when the same notification's text is replaced by the final message.
        AndroidHost.waitFor("the last file", () -> !text(notification()).startsWith("Téléchargement"));
        Notification failed = notification();
        // The one refused file is counted as a single failure, with a single action, the retry,
        // and that file stays not downloaded.
        assertTrue(text(failed), text(failed).endsWith("1 en échec."));
        assertEquals(1, failed.actions.length);
        assertFalse(DatabaseDirect.isPrayerDownloaded(mContext, path));
    }
}
