/*
 * Schedules daily alarms that broadcast back to this receiver, and handles those broadcasts. Each
 * broadcast carries an int code in EXTRA_TEXT. That code is also the PendingIntent request code,
 * so each kind of alarm maps to one PendingIntent that FLAG_UPDATE_CURRENT reuses and cancel
 * removes. setupUpdate rebuilds the alarms from the "settings" shared preferences. onReceive reads
 * the same preferences again when an alarm fires, so an option switched off after scheduling still
 * suppresses the work. The month check schedules InitialDownloadJob, the two download codes
 * forward their extras to jobs, and the prayer codes post a notification.
 */
package com.ralrilia.ralrilia.us.data.broadcasts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.scheduler.DownloadMonthJob;
import com.ralrilia.ralrilia.us.data.scheduler.DownloadMonthResourcesJob;
import com.ralrilia.ralrilia.us.data.scheduler.InitialDownloadJob;
import com.ralrilia.ralrilia.us.ui.fragments.settings.SettingsFragment;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class BackgroundUpdateReceiver extends BroadcastReceiver {

    //Uses constants to define the action
    private static final int REMIND_MORNING_PRAYER = 1;
    private static final int REMIND_NOON_PRAYER = 2;
    private static final int REMIND_EVENING_PRAYER = 3;
    /**
     * The codes 1 to 4, 16 and 17 must stay distinct, because each selects both a switch branch
     * and a separate PendingIntent slot.
     */
    public static final int CHECK_NEW_MONTH = 4;
    /**
     * Hour of the daily new month check. This hour is in 24 hours format.
     */
    private static final int CHECK_NEW_MONTH_HOUR = 9;
    /**
     * CHECK_NEW_MONTH_DAY is a day-of-month threshold, not an intent code; from this day on, the
     * next month is checked as well.
     */
    public static final int CHECK_NEW_MONTH_DAY = 15;
    public static final int DOWNLOAD_MONTH = 16;
    public static final int DOWNLOAD_MONTH_RESOURCES = 17;

    /**
     * PRAYER_PREFERENCES, PRAYER_PREFERENCES_DEFAULT, PRAYER_CODES, PRAYER_STRING_IDS and
     * SettingsFragment's hour arrays are parallel arrays. Index 0 is morning, 1 is noon and 2 is
     * evening, so any change must keep their order and length matched.
     */
    private static final String[] PRAYER_PREFERENCES = {
            "settings.alert_morning",
            "settings.alert_noon",
            "settings.alert_evening"};
    /**
     * Only the noon reminder is on by default when its preference has never been stored.
     */
    private static final boolean[] PRAYER_PREFERENCES_DEFAULT = {
            false,
            true,
            false};

    private static final int[] PRAYER_CODES = {REMIND_MORNING_PRAYER, REMIND_NOON_PRAYER,
            REMIND_EVENING_PRAYER};
    private static final int[] PRAYER_STRING_IDS = {
            R.string.notification_prayer_morning,
            R.string.notification_prayer_noon,
            R.string.notification_prayer_evening};

    /**
     * The existing alarm is always cancelled first, so turning "settings.warning" off removes the
     * alarm and calling this again never stacks a second one.
     */
    private static void setupCheckNewMonth(Context context) {
        final Intent intentAction = new Intent(context, BackgroundUpdateReceiver.class);
        intentAction.putExtra(Intent.EXTRA_TEXT, CHECK_NEW_MONTH);
        final PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, CHECK_NEW_MONTH,
                        intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean hasToWarn = sharedPreferences.getBoolean("settings.warning", true);
        if (hasToWarn) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long offset = 0L;
            final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            // The first trigger is today at the check hour if that hour is still ahead, otherwise
            // tomorrow. At 08:30 it is today's 09:00; at 09:00 or 10:15 it is tomorrow's 09:00.
            if (hourOfDay >= CHECK_NEW_MONTH_HOUR) {
                offset = TimeUnit.DAYS.toMillis(1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, CHECK_NEW_MONTH_HOUR);
            // Inexact RTC alarms may be shifted by the system and do not wake the device, so the
            // check can run later than the set hour.
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                    calendar.getTimeInMillis() + offset,
                    TimeUnit.DAYS.toMillis(1), pendingIntent);
        }
    }

    /**
     * Each reminder needs both the master "settings.notifications" switch and its own switch.
     * Cancelling happens regardless, so switching either off removes the alarm.
     */
    private static void setupPrayerReminder(Context context) {
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean hasToNotify = sharedPreferences.getBoolean("settings.notifications", true);
        for (int i = 0; i < PRAYER_CODES.length; ++i) {
            final Intent intentAction = new Intent(context, BackgroundUpdateReceiver.class);
            intentAction.putExtra(Intent.EXTRA_TEXT, PRAYER_CODES[i]);
            final PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, PRAYER_CODES[i],
                            intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            boolean hasToWarn = sharedPreferences.getBoolean(PRAYER_PREFERENCES[i],
                    PRAYER_PREFERENCES_DEFAULT[i]);
            if (hasToNotify && hasToWarn) {
                Calendar calendar = Calendar.getInstance();
                // The stored value is minutes since midnight: 750 means 12:30.
                int minuteOfDay = sharedPreferences.getInt(SettingsFragment.HOUR_PREFERENCES[i],
                        SettingsFragment.HOUR_PREFERENCES_DEFAULT[i]);
                calendar.set(Calendar.SECOND, 0);
                long offset = 0L;
                final int minuteCurrentDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 +
                        calendar.get(Calendar.MINUTE);
                // With 750 stored and the time now 13:00 (780), 780 >= 750 moves the first trigger
                // to tomorrow's 12:30. An equal minute also moves it to tomorrow.
                if (minuteCurrentDay >= minuteOfDay) {
                    offset = TimeUnit.DAYS.toMillis(1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
                calendar.set(Calendar.MINUTE, minuteOfDay % 60);
                alarmManager.setInexactRepeating(AlarmManager.RTC,
                        calendar.getTimeInMillis() + offset,
                        TimeUnit.DAYS.toMillis(1), pendingIntent);
            }
        }
    }

    /**
     * Calling this again replaces the alarms rather than duplicating them, because both setup
     * methods cancel their PendingIntents before setting them.
     */
    public static void setupUpdate(Context context) {
        setupPrayerReminder(context);
        Utils.setupNotificationChannel(context);
        setupCheckNewMonth(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra yields -1, which matches no case and no prayer code, so the broadcast is
        // ignored.
        final int intentInfo = intent.getIntExtra(Intent.EXTRA_TEXT, -1);
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        switch (intentInfo) {
            case CHECK_NEW_MONTH:
                final boolean hasToWarn =
                        sharedPreferences.getBoolean("settings.warning", true);
                final boolean isWarningOnWifi =
                        sharedPreferences.getBoolean("settings.warning_wifi", true);
                // The check needs network access and the option switched on. When "wifi only" is
                // set, it also needs Wi-Fi: on mobile data alone it is skipped.
                if (Utils.isNetworkAvailable(context) &&
                        hasToWarn &&
                        (!isWarningOnWifi || Utils.isWifiEnabled(context))) {
                    final Calendar calendar = Calendar.getInstance();
                    int currentYear = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12 for the
                    // database lookup.
                    final int currentMonth = calendar.get(Calendar.MONTH) + 1;
                    final int dateDay = calendar.get(Calendar.DAY_OF_MONTH);
                    final Month monthCurrent =
                            DatabaseDirect.getMonth(context, currentMonth, currentYear);
                    // A month is (re)downloaded when missing or in state 1
                    if (monthCurrent == null || monthCurrent.getState() == Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED) {
                        InitialDownloadJob.scheduleJob();
                    } else if (dateDay >= CHECK_NEW_MONTH_DAY){
                        int nextMonthNumber = currentMonth + 1;
                        // Month 12 rolls over to month 1 of the following year, and currentYear is
                        // raised to match.
                        if (nextMonthNumber > 12) {
                            ++currentYear;
                            nextMonthNumber -= 12;
                        }
                        final Month monthNext =
                                DatabaseDirect.getMonth(context, nextMonthNumber, currentYear);
                        if (monthNext == null || monthNext.getState() == Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED) {
                            InitialDownloadJob.scheduleJob();
                        }
                    }
                }
                break;
            case DOWNLOAD_MONTH:
                // A missing month_id is passed on as -1 without being checked here.
                DownloadMonthJob.scheduleJob(intent.getLongExtra("month_id", -1), true);
                break;
            case DOWNLOAD_MONTH_RESOURCES:
                DownloadMonthResourcesJob.scheduleJob(intent.getLongExtra("month_id", -1),
                        intent.getIntExtra("notification_id", -1), true);
                break;
            // Any other code is matched against the prayer codes to find its index into the
            // parallel arrays.
            default: //Case PRAYER REMIND
                for (int i = 0; i < PRAYER_CODES.length; ++i) {
                    if (intentInfo == PRAYER_CODES[i]) {
                        final boolean hasToNotify =
                                sharedPreferences.getBoolean("settings.notifications", true);
                        boolean hasToRemind = sharedPreferences.getBoolean(PRAYER_PREFERENCES[i],
                                PRAYER_PREFERENCES_DEFAULT[i]);
                        // Preferences are checked again at delivery, so a reminder switched off
                        // after scheduling posts nothing.
                        if (hasToNotify && hasToRemind) {
                            Utils.makeSimpleNotification(context,
                                    context.getString(R.string.app_name),
                                    context.getString(PRAYER_STRING_IDS[i]), false,
                                    intentInfo, -1L, Commons.ACTION_NONE, true);
                        }
                        // This break leaves only the for loop; the following break leaves the
                        // switch.
                        break;
                    }
                }
                break;
        }
    }
}
