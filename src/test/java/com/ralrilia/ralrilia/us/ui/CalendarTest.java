/*
 * Drives the main activity's date picker: pickDate jumps to a date, and the tests read the pager,
 * the day fields and the no-access layout. After a fresh launch the next month is locked until its
 * "state" column is set through the content resolver. A past month is locked without a subscribe
 * offer, and a month three ahead is one the server does not publish.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.dialogs.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CalendarTest {

    private MainActivity mMain;
    /**
     * Taken when the test object is created, just before launch, so it matches the day the
     * activity opened on.
     */
    private final Calendar mToday = Calendar.getInstance();

    @Before
    public void launch() {
        ContentServer.start();
        mMain = AndroidHost.launch();
    }

    /**
     * Returns the 1st of the month that is the given number of months away; for example, -1 in
     * January gives December of the previous year. Only year and month are read by callers.
     */
    private Calendar monthsFromNow(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        return calendar;
    }

    @Test
    public void calendarOpensOnTheShownDayAndADayOfTheMonthMovesThePager() {
        mMain.findViewById(R.id.calendar).performClick();
        AndroidHost.settle();
        // The dialog is looked up by its tag after settle, because it is shown through the
        // fragment manager.
        DialogFragment picker = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(DatePickerDialog.TAG);
        DatePicker shown = ((android.app.DatePickerDialog) picker.getDialog()).getDatePicker();
        assertEquals(mToday.get(Calendar.DAY_OF_MONTH), shown.getDayOfMonth());
        assertEquals(mToday.get(Calendar.MONTH), shown.getMonth());
        picker.dismiss();

        // Chooses a day other than today so the pager has to move: the 1st, or the 2nd when today
        // is the 1st.
        int day = mToday.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        AndroidHost.pickDate(mMain, mToday.get(Calendar.YEAR), mToday.get(Calendar.MONTH), day);
        // Pages are zero-based, so day d sits at index d - 1.
        assertEquals(day - 1, ((ViewPager) mMain.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(String.valueOf(day), ((TextView) mMain.findViewById(R.id.day_number)).getText().toString());
    }

    @Test
    public void monthWithoutRightsShowsTheNoAccessLayout() {
        Calendar next = monthsFromNow(1);
        AndroidHost.pickDate(mMain, next.get(Calendar.YEAR), next.get(Calendar.MONTH), 5);

        assertEquals(View.VISIBLE, mMain.findViewById(R.id.no_access_layout).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.pager_layout).getVisibility());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.button_log_in).getVisibility());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.button_subscribe).getVisibility());
        String buy = ((TextView) mMain.findViewById(R.id.button_buy)).getText().toString();
        // The label must begin with ACHETER followed by the French month and year in upper case;
        // startsWith leaves the rest of the label unchecked.
        assertTrue(buy, buy.startsWith("ACHETER " + new SimpleDateFormat("MMMM yyyy", Locale.FRANCE).format(next.getTime()).toUpperCase()));

        Calendar previous = monthsFromNow(-1);
        AndroidHost.pickDate(mMain, previous.get(Calendar.YEAR), previous.get(Calendar.MONTH), 5);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.no_access_layout).getVisibility());
        // A past month still shows the locked layout, but without the subscribe button.
        assertEquals(View.GONE, mMain.findViewById(R.id.button_subscribe).getVisibility());
    }

    @Test
    public void monthWithRightsSwitchesAndDownloads() {
        Calendar next = monthsFromNow(1);
        ContentValues rights = new ContentValues();
        rights.put("state", 1);
        // Months in the table are 1-based, hence + 1; state 1 gives the month rights the same way
        // a login would.
        mMain.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, rights,
                "month_number = ? AND year = ?", new String[]{String.valueOf(next.get(Calendar.MONTH) + 1), String.valueOf(next.get(Calendar.YEAR))});

        AndroidHost.pickDate(mMain, next.get(Calendar.YEAR), next.get(Calendar.MONTH), 5);
        ViewPager pager = mMain.findViewById(R.id.pager);
        // Switching triggers a download, so the page count has to reach that month's length, 28 to
        // 31, before the current page can be read.
        AndroidHost.waitFor("the next month's days", () -> pager.getAdapter().getCount() == next.getActualMaximum(Calendar.DAY_OF_MONTH));
        AndroidHost.settle();
        // Day 5 is index 4.
        assertEquals(4, pager.getCurrentItem());
        assertEquals("5", ((TextView) mMain.findViewById(R.id.day_number)).getText().toString());
    }

    @Test
    public void monthTheServerDoesNotPublishShowsTheSnackbar() {
        // Three months ahead is outside the months the server publishes, so the app can only
        // report that the month is unavailable.
        Calendar later = monthsFromNow(3);
        AndroidHost.pickDate(mMain, later.get(Calendar.YEAR), later.get(Calendar.MONTH), 5);

        assertTrue(AndroidHost.visibleTexts(mMain).contains(mMain.getString(R.string.settings_manage_month_not_available)));
    }
}
