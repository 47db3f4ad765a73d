/*
 * Checks the memory screen opened from settings. Before each test the server starts, the app
 * launches, and the previous, current and next months are read from the database. The previous
 * month gets rights through a state of 1, and the screen is opened. The 1200dp height lets every
 * row be laid out as a recycler child, which row depends on. Day rows are counted through the
 * content resolver to see what a download or erase left.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.services.DownloadService;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.fragments.settings.LoginCreateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.stream.Collectors;

import contentserver.ContentServer;
import contentserver.Publisher;

/**
 * The list of months kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1200dp")
public class ManageMemoryTest {

    private ContentServer mServer;
    private MainActivity mMain;
    /**
     * Read before the rights change, so their state fields are out of date; tests read fresh
     * copies through getMonth whenever state matters.
     */
    private Month mPrevious, mCurrent, mNext;

    @Before
    public void openManageMemory() {
        mServer = ContentServer.start();
        mMain = AndroidHost.launch();
        mPrevious = month(-1);
        mCurrent = month(0);
        mNext = month(1);
        ContentValues rights = new ContentValues();
        rights.put("state", 1);
        // Only the previous month gets rights, so it can be downloaded and erased while the next
        // month stays locked.
        mMain.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, rights, "_id = ?", new String[]{String.valueOf(mPrevious.getId())});

        mMain.findViewById(R.id.settings).performClick();
        AndroidHost.settle();
        AndroidHost.tap(shown().getView(), mMain.getString(R.string.settings_manage_memory));
    }

    /**
     * Anchored on the 1st before adding months; the database month is 1-based, hence + 1.
     */
    private Month month(int fromNow) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, fromNow);
        return DatabaseDirect.getMonth(mMain, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
    }

    private Fragment shown() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String name(Month month) {
        // getMonths is zero-based, so month 1 maps to index 0.
        return DateFormatSymbols.getInstance(Locale.FRANCE).getMonths()[month.getMonthNumber() - 1];
    }

    /**
     * Scans only the laid-out children. Children without a month title, such as section headers,
     * are skipped, and a miss fails with the month's name.
     */
    private View row(Month month) {
        ViewGroup recycler = shown().getView().findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(R.id.month);
            if (title != null && name(month).contentEquals(title.getText())) {
                return recycler.getChildAt(i);
            }
        }
        throw new AssertionError(name(month) + " not listed");
    }

    private int rows(Month month) {
        // Counts the day rows stored for the month; try-with-resources closes the cursor.
        try (Cursor cursor = mMain.getContentResolver().query(DatabaseContract.DayEntry.CONTENT_URI, null, "month_id = ?",
                new String[]{String.valueOf(month.getId())}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void monthsAreListedDownloadedAndErased() {
        // Expected order: the downloaded header, the current month, the not-downloaded header,
        // then next and previous. Texts made only of digits, and the action label, are filtered
        // out, so only headers and names are compared.
        assertEquals(Arrays.asList(mMain.getString(R.string.settings_manage_memory_downloaded), name(mCurrent),
                mMain.getString(R.string.settings_manage_memory_not_downloaded), name(mNext), name(mPrevious)),
                AndroidHost.visibleTexts(shown().getView().findViewById(R.id.recycler)).stream()
                        .filter(text -> !text.matches("\\d+|" + mMain.getString(R.string.settings_manage_memory_action))).collect(Collectors.toList()));

        row(mPrevious).findViewById(R.id.action).performClick();
        // Waits for the state value the test treats as a finished download; settle then lets the
        // list rebind, so the action shows as selected.
        AndroidHost.waitFor("the previous month's download", () -> DatabaseDirect.getMonth(mMain, mPrevious.getId()).getState() == 3);
        AndroidHost.settle();
        assertTrue(row(mPrevious).findViewById(R.id.action).isSelected());
        // Content is stored under mediaChannels/ANDROID/FR/<year>_<month>/ with the 1-based month
        // number, not zero-padded.
        File file = new File(mMain.getFilesDir(), "mediaChannels/ANDROID/FR/" + mPrevious.getYear() + "_" + mPrevious.getMonthNumber() + "/html/matin.html");
        assertTrue(file.exists());

        // A second click on a downloaded month erases it: the state drops back to 1 and its day
        // rows and files are removed.
        row(mPrevious).findViewById(R.id.action).performClick();
        AndroidHost.settle();
        assertEquals(1, DatabaseDirect.getMonth(mMain, mPrevious.getId()).getState());
        assertEquals(0, rows(mPrevious));
        assertFalse(file.exists());
        assertFalse(row(mPrevious).findViewById(R.id.action).isSelected());

        // The current month cannot be erased: a snackbar says so and its day rows remain.
        row(mCurrent).findViewById(R.id.action).performClick();
        AndroidHost.settle();
        assertTrue(AndroidHost.visibleTexts(mMain).contains(mMain.getString(R.string.settings_manage_month_cannot_remove_month)));
        assertTrue(rows(mCurrent) > 0);
    }

    @Test
    public void updatedMonthRefreshesAndMonthWithoutRightsAsksToLogIn() {
        assertEquals(View.GONE, row(mCurrent).findViewById(R.id.month_refresh).getVisibility());
        // The published month is changed on the server, and initialDownload makes the app compare
        // again until the month reaches state 4.
        Publisher.Month published = mServer.publisher.find(mCurrent.getMonth(), mCurrent.getYear());
        mServer.publisher.update(published);
        DownloadService.initialDownload(mMain, false);
        AndroidHost.waitFor("the update", () -> DatabaseDirect.getMonth(mMain, mCurrent.getId()).getState() == 4);
        AndroidHost.settle();

        // Clearing the log means the check below sees only requests made by the refresh.
        mServer.requests.clear();
        row(mCurrent).findViewById(R.id.month_refresh).performClick();
        AndroidHost.waitFor("the new download", () -> DatabaseDirect.getMonth(mMain, mCurrent.getId()).getState() == 3);
        AndroidHost.settle();
        assertEquals(View.GONE, row(mCurrent).findViewById(R.id.month_refresh).getVisibility());
        // The file is fetched under the published month's sub-channel path.
        assertTrue(mServer.requests.contains("GET /app/resources/mediaChannels/ANDROID/FR/" + published.subChannel() + "/html/matin.html"));

        // The next month has no rights, so its action opens the login form instead of downloading.
        row(mNext).findViewById(R.id.action).performClick();
        AndroidHost.settle();
        assertTrue(shown() instanceof LoginCreateFragment);
    }

    @Test
    public void cardBoundAgainToAMonthWithoutItsSmallCoverShowsNoCover() {
        View card = row(mCurrent);
        assertNotNull(((ImageView) card.findViewById(R.id.image)).getDrawable());
        // The small cover sits beside the cover with a "_small" suffix; deleting it must succeed
        // for the test to mean anything.
        assertTrue(new File(mMain.getFilesDir(), mNext.getCover().getPath() + "_small").delete());

        RecyclerView recycler = shown().getView().findViewById(R.id.recycler);
        // Rebinds the current month's card at the next month's position, so the card, which still
        // holds an image, must clear it when the small cover is missing.
        recycler.getAdapter().bindViewHolder(recycler.getChildViewHolder(card), recycler.getChildAdapterPosition(row(mNext)));
        assertNull(((ImageView) card.findViewById(R.id.image)).getDrawable());
    }
}
