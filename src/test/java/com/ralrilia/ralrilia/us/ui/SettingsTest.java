/*
 * Tests the settings screen: each change made by a tap or a switch must land in the "settings"
 * shared preferences, and alert switches must change the alarms scheduled. Before each test the
 * main screen is launched without a content server and settings is opened; mSettings keeps that
 * fragment's view, since the taps here do not replace it. alarms() turns the scheduled alarms into
 * the set of integer codes their intents carry, so the tests can check which alerts are set.
 * Switches are toggled directly with setChecked, which triggers the screen's change handlers.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.dialogs.HourPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {

    private MainActivity mMain;
    private View mSettings;

    @Before
    public void openSettings() {
        mMain = AndroidHost.launch();
        mMain.findViewById(R.id.settings).performClick();
        AndroidHost.settle();
        // Taken once; the rows tapped below change preferences and labels but keep this fragment
        // shown.
        mSettings = mMain.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private SharedPreferences settings() {
        return mMain.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The action codes of the alarms set for BackgroundUpdateReceiver. */
    static Set<Integer> alarms(Context context) {
        Set<Integer> codes = new HashSet<>();
        // An alarm with no PendingIntent is read as an empty intent and skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            // Only alarms whose intent carries EXTRA_TEXT count; that extra holds the code.
            if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                codes.add(intent.getIntExtra(Intent.EXTRA_TEXT, -1));
            }
        }
        return codes;
    }

    @Test
    public void fontSizeAndBackgroundColourCycleAndAreStored() {
        // Each tap moves the size one step: three taps give 3, 4 and then 0, since size % 5 wraps
        // 5 to 0; the label then shows the first entry of the font_size array.
        for (int size = 3; size <= 5; size++) {
            AndroidHost.tap(mSettings, mMain.getString(R.string.settings_font_size));
            assertEquals(size % 5, settings().getInt("settings.font_size", -1));
        }
        assertEquals(mMain.getResources().getStringArray(R.array.font_size)[0], ((TextView) mSettings.findViewById(R.id.font_size_info)).getText().toString());

        // The background colour toggles: the first tap stores 1 with the white label, the second
        // stores 0.
        AndroidHost.tap(mSettings, mMain.getString(R.string.settings_background_color));
        assertEquals(1, settings().getInt("settings.background_color", -1));
        assertEquals(mMain.getString(R.string.settings_background_color_white), ((TextView) mSettings.findViewById(R.id.background_color_info)).getText().toString());
        AndroidHost.tap(mSettings, mMain.getString(R.string.settings_background_color));
        assertEquals(0, settings().getInt("settings.background_color", -1));
    }

    @Test
    public void switchesStoreTheirPreferenceAndRescheduleTheAlarms() {
        // By default alarms 2 and 4 are set and alarm 1 is not.
        Set<Integer> defaults = alarms(mMain);
        assertTrue(defaults.contains(2));
        assertTrue(defaults.contains(4));
        assertFalse(defaults.contains(1));

        ((Switch) mSettings.findViewById(R.id.warning_switch)).setChecked(false);
        // Turning warnings off stores false, hides the new-issue sub-options and removes alarm 4.
        assertFalse(settings().getBoolean("settings.warning", true));
        assertEquals(View.GONE, mSettings.findViewById(R.id.new_issue_sub_layout).getVisibility());
        assertFalse(alarms(mMain).contains(4));

        ((Switch) mSettings.findViewById(R.id.alert_switch)).setChecked(false);
        // Turning notifications off removes alarm 2.
        assertFalse(settings().getBoolean("settings.notifications", true));
        assertFalse(alarms(mMain).contains(2));

        ((Switch) mSettings.findViewById(R.id.automatic_download_switch)).setChecked(true);
        assertTrue(settings().getBoolean("settings.automatic_download", false));
        ((Switch) mSettings.findViewById(R.id.warning_wifi_switch)).setChecked(false);
        assertFalse(settings().getBoolean("settings.warning_wifi", true));
    }

    @Test
    public void switchingAnAlertOnAsksItsTimeAndStoresIt() {
        ((Switch) mSettings.findViewById(R.id.alert_night_switch)).setChecked(true);
        AndroidHost.settle();
        // Switching the evening alert on stores true, schedules alarm 3 and opens the hour picker.
        assertTrue(settings().getBoolean("settings.alert_evening", false));
        assertTrue(alarms(mMain).contains(3));

        DialogFragment picker = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(HourPickerDialog.TAG);
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        // The time is stored as minutes since midnight: 22:15 gives 22 * 60 + 15 = 1335.
        dialog.updateTime(22, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.settle();

        assertEquals(22 * 60 + 15, settings().getInt("settings.alert_evening_time", -1));
    }

    @Test
    public void tutorialOpensItsLinkOrTellsItNeedsTheNetwork() {
        // With a network the tutorial row starts an activity for the tutorial link.
        AndroidHost.tap(mSettings, mMain.getString(R.string.settings_tutorial));
        Intent link = shadowOf(mMain).getNextStartedActivity();
        assertEquals(mMain.getString(R.string.settings_tutorial_link), link.getDataString());

        // With no active network the same tap shows a toast instead of opening the link.
        shadowOf((ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AndroidHost.tap(mSettings, mMain.getString(R.string.settings_tutorial));
        assertEquals(mMain.getString(R.string.settings_tutorial_lack_internet), ShadowToast.getTextOfLatestToast());
    }
}
