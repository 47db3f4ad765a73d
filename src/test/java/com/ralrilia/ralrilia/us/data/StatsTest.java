/*
 * Launches the app against the content server, then checks that the home page view and a tap on
 * the calendar reach both analytics paths. One path is the tracker's log lines under tag "GAv4".
 * The other is the events Firebase Analytics stores in its local database. The log check runs
 * right after each action, while the Firebase check goes through AndroidHost.waitFor, which keeps
 * stepping the host until the entry appears or 30 s pass.
 */
package com.ralrilia.ralrilia.us.data;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StatsTest {

    /**
     * Returns true only when a single log line holds every given part; parts split across two
     * lines do not count, and no lines give false.
     */
    private static boolean trackerLogged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            boolean all = true;
            for (String part : parts) {
                // Every part is tested even after one fails, so the flag is true only if all
                // matched.
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Whether Firebase Analytics stored an event naming both texts, to upload when it can. */
    private static boolean analyticsStored(String name, String value) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("google_app_measurement_local.db");
        // Before Firebase writes its first event the file does not exist, and reporting false lets
        // waitFor keep trying.
        if (!file.exists()) {
            return false;
        }
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor messages = database.rawQuery("SELECT entry FROM messages", null)) {
            while (messages.moveToNext()) {
                // Each entry is a blob; decoding it as UTF-8 only serves to search for the two
                // names as plain text.
                String entry = new String(messages.getBlob(0), StandardCharsets.UTF_8);
                if (entry.contains(name) && entry.contains(value)) {
                    return true;
                }
            }
            return false;
        } finally {
            database.close();
        }
    }

    @Test
    public void homePageViewAndCalendarEventReachBothAnalytics() {
        ContentServer.start();
        MainActivity main = AndroidHost.launch();
        // Today's date as yyyyMMdd, e.g. 20260304, is the suffix of the screen name; its first six
        // characters, 202603, are the event label checked after the tap.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

        assertTrue(trackerLogged("&t=screenview", "&cd=/homepage/" + today));
        AndroidHost.waitFor("the page view in Firebase Analytics", () -> analyticsStored("homepage", today));

        main.findViewById(R.id.calendar).performClick();
        assertTrue(trackerLogged("&t=event", "&ec=calendar", "&ea=open_calendar", "&el=" + today.substring(0, 6)));
        AndroidHost.waitFor("the event in Firebase Analytics", () -> analyticsStored("calendar", "open_calendar"));
    }
}
