/*
 * Checks the home screen right after launch. The pager holds one page per day of the current month
 * and opens on today. The header shows the day, the French month and weekday, and a saint's line,
 * and the page lists the expected sections. An arrow then moves one day. A second test launches
 * with the server down, then checks the retry message and that clicking it loads the month once
 * the server is up.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeTest {

    /**
     * The cast fails if the id does not belong to a TextView.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTodayOfTheCurrentMonthAndTheArrowsMove() {
        ContentServer.start();
        MainActivity main = AndroidHost.launch();

        Calendar today = Calendar.getInstance();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), pager.getAdapter().getCount());
        assertEquals(today.get(Calendar.DAY_OF_MONTH) - 1, pager.getCurrentItem());
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), text(main, R.id.day_number));
        // Compared in lower case so that capitalisation on screen does not matter.
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.FRANCE).format(today.getTime()).toLowerCase(),
                text(main, R.id.month).toLowerCase());
        assertEquals(new SimpleDateFormat("EEEE", Locale.FRANCE).format(today.getTime()), text(main, R.id.day_name));
        assertTrue(text(main, R.id.saints).startsWith("Saint"));
        assertTrue(AndroidHost.visibleTexts(main).containsAll(Arrays.asList("Prière du matin", "Psaumes chantés", "Autres rubriques")));

        int day = today.get(Calendar.DAY_OF_MONTH);
        // On the 1st there is no earlier day, so the right arrow is used and the 2nd is expected.
        // Otherwise the left arrow goes back one day; for example, the 15th shows the 14th at
        // index 13.
        View arrow = main.findViewById(day > 1 ? R.id.arrow_left : R.id.arrow_right);
        arrow.performClick();
        AndroidHost.settle();
        int shown = day > 1 ? day - 1 : day + 1;
        assertEquals(shown - 1, pager.getCurrentItem());
        assertEquals(String.valueOf(shown), text(main, R.id.day_number));
    }

    @Test
    public void serverDownShowsTheRetryMessageAndTheRetryLoadsTheMonthOnceItIsUp() {
        // Stopped before launch, so the first month request fails.
        ContentServer.stop();
        MainActivity main = AndroidHost.launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.info_message).getVisibility());
        // A gone loading layout shows that the failure ended the load instead of leaving it
        // pending.
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());

        ContentServer.start();
        // The info message itself acts as the retry control.
        main.findViewById(R.id.info_message).performClick();
        AndroidHost.waitFor("the month's days", () -> ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.info_message).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager_layout).getVisibility());
    }
}
