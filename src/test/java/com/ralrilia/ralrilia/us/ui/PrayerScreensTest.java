/*
 * Robolectric tests that launch the main screen against a local content server, tap entries on the
 * current day's page, and check which screen, player state, file path or message follows. Before
 * each test, launch() starts the server, opens MainActivity through AndroidHost and builds the
 * month's media folder from its database row, so paths of downloaded HTML, PDF and MP3 files can
 * be asserted. shown() reads whatever fragment is in R.id.container, and text() and findText()
 * read labels by id or locate a menu row by its label. Taps go through AndroidHost.tap and settle,
 * and results are read from Robolectric shadows of activities, WebViews, media players and toasts.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.services.MusicService;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.host.MediaStoreHost;
import com.ralrilia.ralrilia.us.ui.activities.ArtCommentaryActivity;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.activities.PdfActivity;
import com.ralrilia.ralrilia.us.ui.activities.PrayerActivity;
import com.ralrilia.ralrilia.us.ui.fragments.ArtCommentaryImageFragment;
import com.ralrilia.ralrilia.us.ui.fragments.ContentInfoFragment;
import com.ralrilia.ralrilia.us.ui.fragments.CoverFragment;
import com.ralrilia.ralrilia.us.ui.fragments.MenuContainerFragment;
import com.ralrilia.ralrilia.us.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import contentserver.ContentServer;

/**
 * The screens that open from the day's menu of a month downloaded from the server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PrayerScreensTest {

    /**
     * The application context; preferences, the files directory and the content resolver are all
     * reached through it rather than through an activity.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private MainActivity mMain;
    private String mFolder;

    @Before
    public void launch() {
        ContentServer.start();
        mMain = AndroidHost.launch();
        // The month shown at launch gives the folder, e.g. year Y and month number M give
        // "mediaChannels/ANDROID/FR/Y_M/", which every asset path below is relative to.
        Month month = DatabaseDirect.getMonth(mContext, mMain.getCurrentMonthId());
        mFolder = "mediaChannels/ANDROID/FR/" + month.getYear() + "_" + month.getMonthNumber() + "/";
    }

    /**
     * Read again on each call, because taps and back presses replace the fragment in the
     * container; null when the container is empty.
     */
    private Fragment shown() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void htmlPrayerPagesThroughTheDaysHtmlPrayersWithItsFontSizeBackgroundAndRelatedPrayers() {
        // Committed synchronously before the prayer screen opens so it reads value 1 at creation;
        // the assertion further down expects 1 to give the white prayer background.
        mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("settings.background_color", 1).commit();
        AndroidHost.tap(AndroidHost.currentPage(mMain), "Prière du matin");
        PrayerActivity prayer = AndroidHost.openStarted(mMain, PrayerActivity.class);

        ViewPager pager = prayer.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        WebView page = pager.findViewById(R.id.webview);
        assertEquals("file://" + mContext.getFilesDir().getAbsolutePath() + "/" + mFolder + "html/matin.html",
                shadowOf(page).getLastLoadedUrl());
        assertEquals(mContext.getColor(R.color.prayer_background_white), ((ColorDrawable) prayer.findViewById(R.id.main_view).getBackground()).getColor());

        // After two increases the stored size is 4 and the button is disabled, so 4 is the top
        // step here; the page's text zoom follows at 140.
        prayer.findViewById(R.id.increase_font).performClick();
        prayer.findViewById(R.id.increase_font).performClick();
        AndroidHost.settle();
        assertEquals(4, mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("settings.font_size", -1));
        assertFalse(prayer.findViewById(R.id.increase_font).isEnabled());
        assertEquals(140, page.getSettings().getTextZoom());

        // The related-prayers panel is pushed 200 px down, then a down/up pair 50 ms apart at the
        // same point on the page must bring it back to translation 0.
        View related = prayer.findViewById(R.id.more_prayers_layout);
        related.setTranslationY(200);
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(0f, related.getTranslationY(), 0f);

        AndroidHost.tap(related, "Méditation du matin");
        Intent pdf = shadowOf(prayer).getNextStartedActivity();
        assertEquals(mFolder + "pdf/meditation_matin.pdf", pdf.getStringExtra("file"));
    }

    @Test
    public void prayerWhoseFileIsNotDownloadedShowsTheToast() {
        // A size of 0 in the resources table marks lecture.html as not downloaded, so tapping its
        // entry must show the prayer_issue toast and start no activity.
        ContentValues notDownloaded = new ContentValues();
        notDownloaded.put("size", 0);
        mContext.getContentResolver().update(DatabaseContract.ResourceEntry.CONTENT_URI, notDownloaded, "path = ?",
                new String[]{mFolder + "html/lecture.html"});

        AndroidHost.tap(AndroidHost.currentPage(mMain), "Lecture du jour");

        assertEquals(mContext.getString(R.string.prayer_issue), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mMain).getNextStartedActivity());
    }

    @Test
    public void pdfPrayerHandsItsFileToTheViewerAndListsRelatedPrayers() {
        AndroidHost.tap(AndroidHost.currentPage(mMain), "Méditation");
        PdfActivity pdf = AndroidHost.openStarted(mMain, PdfActivity.class);

        assertFalse(pdf.isFinishing());
        // The viewer only receives the path; this checks the downloaded file itself is there and
        // not empty.
        assertTrue(new File(mContext.getFilesDir(), mFolder + "pdf/meditation.pdf").length() > 0);
        assertTrue(AndroidHost.visibleTexts(pdf.findViewById(R.id.more_prayers_layout)).contains("Prière après la méditation"));
    }

    @Test
    public void audioPrayerPlaysPausesAndResumesAndShowsItsInfo() {
        // Registers a 60 000 ms duration for chant.mp3 so the shadow player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(mContext.getFilesDir(), mFolder + "mp3/chant.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        View page = AndroidHost.currentPage(mMain);
        // The play icon sits in the same row as the label, so it is found through the label's
        // parent.
        View icon = ((View) findText(page, "Chant du jour").getParent()).findViewById(R.id.play);

        // First tap plays and opens the info fragment headed with the entry's name, second tap
        // pauses, third resumes; the icon's selected state follows each time.
        AndroidHost.tap(page, "Chant du jour");
        assertTrue(MainActivity.isPlaying());
        assertTrue(icon.isSelected());
        assertTrue(shown() instanceof ContentInfoFragment);
        assertEquals("Chant du jour", text(shown().getView(), R.id.header));

        AndroidHost.tap(page, "Chant du jour");
        assertFalse(MainActivity.isPlaying());
        assertFalse(icon.isSelected());

        AndroidHost.tap(page, "Chant du jour");
        assertTrue(MainActivity.isPlaying());
        assertTrue(icon.isSelected());
    }

    @Test
    public void audioPrayerWhoseFileIsMissingLeavesThePlayerFreeForTheNextAndForTheServiceEnd() {
        // The service and its player are private, so they are read by reflection to put the player
        // under stricter checks.
        MusicService service = ReflectionHelpers.getStaticField(MainActivity.class, "sMusicService");
        MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
        // Calls that a real player refuses in its state fail here too.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Only psaume_121 gets media info; psaume_22 is deleted so each tap on it fails to start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(mContext.getFilesDir(), mFolder + "mp3/psaume_121.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertTrue(new File(mContext.getFilesDir(), mFolder + "mp3/psaume_22.mp3").delete());
        AndroidHost.tap(AndroidHost.currentPage(mMain), "Psaumes chantés");

        // Two failed attempts, each followed by back to the menu, must leave the player able to
        // start Psaume 121; with ASSERT behaviour any call made in a wrong state would fail the
        // test.
        AndroidHost.tap(shown().getView(), "Psaume 22");
        assertFalse(MainActivity.isPlaying());
        mMain.onBackPressed();
        AndroidHost.settle();
        AndroidHost.tap(shown().getView(), "Psaume 22");
        assertFalse(MainActivity.isPlaying());
        mMain.onBackPressed();
        AndroidHost.settle();
        AndroidHost.tap(shown().getView(), "Psaume 121");
        assertTrue(MainActivity.isPlaying());

        // Idling the main looper for the track's full 60 seconds lets it complete, after which
        // nothing is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(MainActivity.isPlaying());
        // Leaving the screen unbinds the service, and Android then destroys it. The menu rows of the
        // next screen may ask before that screen's service is connected.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Ends the activity and then the service the way Android would; the player must reach END
        // and the static playing flag must stay false.
        instrumentation.callActivityOnPause(mMain);
        instrumentation.callActivityOnStop(mMain);
        instrumentation.callActivityOnDestroy(mMain);
        service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(MainActivity.isPlaying());
    }

    /**
     * Scans every R.id.item view under root for an exact text match; when none matches it throws
     * an AssertionError carrying the label, so a missing entry fails the test by name.
     */
    private static View findText(View root, String text) {
        for (View view : Utils.getViewsById(root, R.id.item)) {
            if (text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void subMenusOpenInTurnAndOtherFeaturesShowsTheSpecialMenu() {
        // Sub-menus nest: each tap pushes a MenuContainerFragment with the entry as header, and
        // each back press pops one level, from Autres litanies to Litanies and then back to the
        // day's page.
        AndroidHost.tap(AndroidHost.currentPage(mMain), "Litanies");
        assertTrue(shown() instanceof MenuContainerFragment);
        assertEquals("Litanies", text(shown().getView(), R.id.header));
        AndroidHost.tap(shown().getView(), "Autres litanies");
        assertEquals("Autres litanies", text(shown().getView(), R.id.header));
        assertTrue(AndroidHost.visibleTexts(shown().getView()).contains("Litanies des saints"));
        mMain.onBackPressed();
        AndroidHost.settle();
        assertEquals("Litanies", text(shown().getView(), R.id.header));
        mMain.onBackPressed();
        AndroidHost.settle();

        AndroidHost.tap(AndroidHost.currentPage(mMain), "Psaumes chantés");
        assertTrue(AndroidHost.visibleTexts(shown().getView()).containsAll(Arrays.asList("Psaume 22", "Psaume 121")));
        mMain.onBackPressed();
        AndroidHost.settle();

        // The special menu's header comes from a string resource rather than the tapped label; its
        // PDF entry shows a visible gray arrow as its icon.
        AndroidHost.tap(AndroidHost.currentPage(mMain), "Autres rubriques");
        View special = shown().getView();
        assertEquals(mContext.getString(R.string.other_features), text(special, R.id.header));
        ImageView pdfIcon = (ImageView) ((View) findText(special, "Calendrier liturgique").getParent()).findViewById(R.id.play);
        assertEquals(View.VISIBLE, pdfIcon.getVisibility());
        assertEquals(R.drawable.arrow_gray_small, shadowOf(pdfIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void artCommentaryShowsItsTextAndImageFullScreen() {
        AndroidHost.tap(AndroidHost.currentPage(mMain), "L'œuvre du mois");
        ArtCommentaryActivity art = AndroidHost.openStarted(mMain, ArtCommentaryActivity.class);

        // The commentary arrives as HTML data loaded with a base URL, not as a file URL; its text
        // zoom is 100.
        assertEquals("L'œuvre du mois", text(art, R.id.title));
        assertTrue(shadowOf((WebView) art.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("commentaire"));
        assertNotNull(((ImageView) art.findViewById(R.id.image)).getDrawable());
        assertEquals(100, ((WebView) art.findViewById(R.id.webview)).getSettings().getTextZoom());

        // Clicking the view with id R.id.clickable opens the image full screen; back removes that
        // fragment and leaves the container empty.
        art.findViewById(R.id.clickable).performClick();
        AndroidHost.settle();
        assertTrue(art.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ArtCommentaryImageFragment);
        art.onBackPressed();
        AndroidHost.settle();
        assertNull(art.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /**
     * Same lookup as the View overload, for ids read from a whole activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void coverOpensWithItsInfoAndShares() {
        // On the main screen the view with id R.id.clickable opens the cover fragment.
        mMain.findViewById(R.id.clickable).performClick();
        AndroidHost.settle();
        View cover = shown().getView();
        assertTrue(shown() instanceof CoverFragment);
        assertNotNull(((ImageView) cover.findViewById(R.id.cover)).getDrawable());

        // The month is read before sharing so the info header can be compared with its cover's
        // name afterwards.
        Month month = DatabaseDirect.getMonth(mContext, mMain.getCurrentMonthId());
        MediaStoreHost.install();
        cover.findViewById(R.id.share).performClick();
        // The first share asks for write access to external storage; once granted and the result
        // is passed back, the send intent carries a stream and a subject starting "Ralrilia - ".
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(mMain).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(mMain).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mMain.onRequestPermissionsResult(shadowOf(mMain).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent share = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Ralrilia - "));

        cover.findViewById(R.id.info).performClick();
        AndroidHost.settle();
        assertTrue(shown() instanceof ContentInfoFragment);
        assertEquals(month.getCover().getName(), text(shown().getView(), R.id.header));
    }
}
