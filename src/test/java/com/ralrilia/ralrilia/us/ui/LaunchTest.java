/*
 * Runs the splash activity against the content server and checks what the launch leaves behind.
 * Every month the publisher lists must be stored in the database. The current month must be the
 * free one, with rights and a non-empty cover file. After one second the splash hides its
 * placeholder and shows the cover, and what it starts next must be a main activity on the current
 * month.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import contentserver.ContentServer;
import contentserver.Publisher;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LaunchTest {

    private ContentServer mServer;

    @Before
    public void startServer() {
        mServer = ContentServer.start();
    }

    @Test
    public void launcherStoresTheMonthsGivesTheFreeMonthShowsTheCoverAndOpensHome() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = AndroidHost.startSplash();

        for (Publisher.Month published : mServer.publisher.months) {
            // The month's name is the failure message, so a missing month is named in the report.
            assertNotNull(published.name, DatabaseDirect.getMonth(context, published.number, published.year));
        }
        Calendar today = Calendar.getInstance();
        // Calendar months start at 0 and the database's at 1.
        Month current = DatabaseDirect.getMonth(context, today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR));
        assertTrue("the free month has rights", current.getState() > 0);
        assertTrue(current.isFreeVersion());
        // The cover path is relative to the app's files directory, and the file must hold some
        // bytes.
        assertTrue(new File(context.getFilesDir(), current.getCover().getPath()).length() > 0);

        // Advances the main looper by one second so the splash's delayed work runs before its
        // views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splash.get().findViewById(R.id.tmp_splash).getVisibility());
        assertNotNull(((ImageView) splash.get().findViewById(R.id.cover)).getDrawable());

        // openNext builds the activity the splash started, so this compares the month the main
        // activity opened with the free month.
        MainActivity main = AndroidHost.openNext(splash);
        assertEquals(current.getId(), main.getCurrentMonthId());
    }
}
