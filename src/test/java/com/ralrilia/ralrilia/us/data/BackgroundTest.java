/*
 * Tests the app's background work by feeding BackgroundUpdateReceiver the intents that Android
 * would deliver, taken from the scheduled alarms or from posted notifications' actions. After each
 * delivery, AndroidHost lets the started work run, and the tests then check the posted
 * notifications, the current month's state in the database and the downloaded files. ContentServer
 * serves the content, a shadow Wi-Fi network lets the downloads start, and a test can make the
 * server refuse chosen paths to force a failure.
 */
package com.ralrilia.ralrilia.us.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrilia.ralrilia.us.data.broadcasts.BackgroundUpdateReceiver;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;

import contentserver.ContentServer;

/**
 * What the app does from its alarms and its notifications' actions.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BackgroundTest {

    /**
     * This is the test application, which is rebuilt for each test, so preferences, the database
     * and notifications start empty.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    private SharedPreferences settings() {
        return mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The intent of the alarm set for the action code, as Android delivers it. */
    private Intent alarm(int code) {
        // An alarm is matched by the command code in its intent's EXTRA_TEXT, the same extra the
        // notification actions carry. Without a match the test fails here instead of with a null
        // intent later.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getIntExtra(Intent.EXTRA_TEXT, -1) == code) {
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        throw new AssertionError("no alarm " + code);
    }

    private void deliver(Intent intent) {
        // The receiver is called directly, and settle() then runs the work it started before
        // anything is asserted.
        new BackgroundUpdateReceiver().onReceive(mContext, intent);
        AndroidHost.settle();
    }

    private Notification notification(int id) {
        return shadowOf(mNotifications).getNotification(id);
    }

    private static String text(Notification notification) {
        // This reads the body text. It throws if a notification was posted without one.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Month currentMonth() {
        Calendar today = Calendar.getInstance();
        // The month is looked up by the calendar's month from 1 and its year. It is null until a
        // check has stored it.
        return DatabaseDirect.getMonth(mContext, today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR));
    }

    private void onWifi() {
        // The shadow network is connected and of type TYPE_WIFI, the two things
        // Utils.isWifiEnabled checks.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void prayerReminderIsPostedOnlyWhenNotificationsAndItsAlertAreOn() {
        // Only the morning alert is switched on before the alarms are scheduled, so that alarms 1
        // and 2 exist.
        settings().edit().putBoolean("settings.alert_morning", true).commit();
        BackgroundUpdateReceiver.setupUpdate(mContext);
        Intent morning = alarm(1);
        Intent evening = alarm(2);

        // The morning reminder is posted with id 1 on the prayer channel.
        deliver(morning);
        Notification reminder = notification(1);
        assertEquals("C'est l'heure de la prière du matin.", text(reminder));
        assertEquals("prayer_channel_notifications", reminder.getChannelId());

        // Notifications are cleared so the final check sees only what the next two deliveries
        // post: the evening alarm with alert_noon off, then the morning alarm with notifications
        // switched off.
        mNotifications.cancelAll();
        settings().edit().putBoolean("settings.alert_noon", false).commit();
        deliver(evening);
        settings().edit().putBoolean("settings.notifications", false).commit();
        deliver(morning);
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
    }

    @Test
    public void newMonthCheckNotifiesAndTheNotificationsActionDownloadsTheMonth() {
        ContentServer.start();
        onWifi();
        // The check runs on other threads, so the test waits for notification 4. By then the month
        // is stored with state 1.
        deliver(alarm(BackgroundUpdateReceiver.CHECK_NEW_MONTH));
        AndroidHost.waitFor("the new month notification", () -> notification(4) != null);
        assertEquals("Le numéro de " + currentMonth().getMonth() + " est disponible.", text(notification(4)));
        assertEquals(1, currentMonth().getState());

        // The saved intent of the first action is delivered as if the button were tapped. Reaching
        // state 3 and the notification's removal show that the action downloaded the month.
        deliver(shadowOf(notification(4).actions[0].actionIntent).getSavedIntent());
        AndroidHost.waitFor("the month's download", () -> currentMonth().getState() == 3);
        assertNull(notification(4));
    }

    @Test
    public void newMonthCheckDownloadsAtOnceWithAutomaticDownload() {
        ContentServer.start();
        onWifi();
        settings().edit().putBoolean("settings.automatic_download", true).commit();
        deliver(alarm(BackgroundUpdateReceiver.CHECK_NEW_MONTH));
        // currentMonth() is tested for null first because the month row only appears once the
        // check has stored it.
        AndroidHost.waitFor("the month's download", () -> currentMonth() != null && currentMonth().getState() == 3);
        assertNull(notification(4));
    }

    @Test
    public void retryActionDownloadsTheFailedFilesAgain() {
        ContentServer server = ContentServer.start();
        Calendar today = Calendar.getInstance();
        // The path is built from the year and the month counted from 1, the same layout the stored
        // files use.
        String path = "mediaChannels/ANDROID/FR/" + today.get(Calendar.YEAR) + "_" + (today.get(Calendar.MONTH) + 1) + "/pdf/meditation.pdf";
        server.refused.add(path);
        AndroidHost.launch();
        Notification failed = null;
        for (Notification notification : shadowOf(mNotifications).getAllNotifications()) {
            // The last notification that says the download failed and carries an action is kept. A
            // progress or done notification has no action or a different text.
            if (text(notification).endsWith("en échec.") && notification.actions != null) {
                failed = notification;
            }
        }
        Intent retry = shadowOf(failed.actions[0].actionIntent).getSavedIntent();
        // The retry intent carries the failed notification's id, which is checked below to be
        // cancelled after a successful retry.
        int failedId = retry.getIntExtra("notification_id", -1);
        assertFalse(DatabaseDirect.isPrayerDownloaded(mContext, path));

        // The refusal is lifted before the retry, so the second download of the file can succeed.
        server.refused.clear();
        deliver(retry);
        AndroidHost.waitFor("the failed file", () -> DatabaseDirect.isPrayerDownloaded(mContext, path));
        assertNull(notification(failedId));
        // The retry targets the month that getCurrentMonthId returns.
        assertEquals(Utils.getCurrentMonthId(mContext), retry.getLongExtra("month_id", -1));
    }
}
