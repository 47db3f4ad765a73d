/*
 * Builds the intents for the app's screens and starts them from the given context. Each method
 * puts the extras its target screen reads under the Commons.PARAM_* keys, so a key changed here
 * must be changed in that screen too. openMainActivity decides between the main screen and account
 * creation, and openPrayerActivity turns a menu list into the page ids that PrayerActivity pages
 * through.
 */
package com.ralrilia.ralrilia.us.utils;

import android.content.Context;
import android.content.Intent;

import com.ralrilia.ralrilia.us.BuildConfig;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.ui.activities.ArtCommentaryActivity;
import com.ralrilia.ralrilia.us.ui.activities.CreateAccountActivity;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.activities.PdfActivity;
import com.ralrilia.ralrilia.us.ui.activities.PrayerActivity;
import com.ralrilia.ralrilia.us.ui.activities.SplashActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's screens with the extras each one reads.
 */
public class ActivityHelper {

    /**
     * NEW_TASK together with CLEAR_TASK ends every activity of the app's current task, so the
     * splash screen becomes the only screen. NEW_TASK also lets this be called from a context that
     * is not an activity.
     */
    public static void openSplashScreenActivity(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Editions that force an account open account creation first, until it was shown once.
     */
    public static void openMainActivity(Context context) {
        // The skipped flag defaults to false when it was never written, so account creation is
        // shown until something stores true.
        boolean createSkipped = context.getSharedPreferences(Commons.PREFS_SAVE, Context.MODE_PRIVATE)
                .getBoolean(Commons.PREFS_SAVE_FIRST_CREATE_WAS_SKIPPED, false);
        // Account creation is chosen only when all three hold: the build flag is on, no user is
        // logged in and the skip flag is false. Any one of them failing opens MainActivity.
        boolean forceCreate = BuildConfig.IS_FORCE_CREATE_ACCOUNT && !Ralrilia.sIsLogged && !createSkipped;
        context.startActivity(new Intent(context, forceCreate ? CreateAccountActivity.class : MainActivity.class));
    }

    /**
     * The HTML prayers of the list are the pages, starting at ralriliaId.
     */
    public static void openPrayerActivity(Context context, long ralriliaId, long monthId, List<MiniPrayer> prayers, String statInfo) {
        // Non-HTML rows are left out but the list's order is kept. For example, rows [HTML id 5,
        // PDF id 6, HTML id 9] give pages {5, 9}.
        List<Long> ids = new ArrayList<>();
        for (MiniPrayer prayer : prayers) {
            if (prayer.getType() == Commons.PRAYER_HTML) {
                ids.add(prayer.getRalriliaId());
            }
        }
        // The ids are copied into a long[] because the intent extra is stored as a primitive
        // array.
        long[] pages = new long[ids.size()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = ids.get(i);
        }
        Intent intent = new Intent(context, PrayerActivity.class);
        // The starting prayer goes in its own extra, apart from the page array.
        intent.putExtra(Commons.PARAM_RALRILIA_PRAYER_ID, ralriliaId);
        intent.putExtra(Commons.PARAM_MONTH_ID, monthId);
        intent.putExtra(Commons.PARAM_RALRILIA_PRAYER_ID_ARRAY, pages);
        intent.putExtra(Commons.PARAM_STAT_INFO, statInfo);
        context.startActivity(intent);
    }

    /**
     * The event name and value are passed on to PdfActivity, which reads them under these keys.
     */
    public static void openPdfActivity(Context context, String file, String eventName, String eventValue, long monthId, long ralriliaId) {
        Intent intent = new Intent(context, PdfActivity.class);
        intent.putExtra(Commons.PARAM_FILE, file);
        intent.putExtra(Commons.PARAM_EVENT_NAME, eventName);
        intent.putExtra(Commons.PARAM_EVENT_VALUE, eventValue);
        intent.putExtra(Commons.PARAM_MONTH_ID, monthId);
        intent.putExtra(Commons.PARAM_RALRILIA_PRAYER_ID, ralriliaId);
        context.startActivity(intent);
    }

    /**
     * This takes the same ids and stat info as openPrayerActivity, but no page list.
     */
    public static void openArtCommentActivity(Context context, long ralriliaId, long monthId, String statInfo) {
        Intent intent = new Intent(context, ArtCommentaryActivity.class);
        intent.putExtra(Commons.PARAM_RALRILIA_PRAYER_ID, ralriliaId);
        intent.putExtra(Commons.PARAM_MONTH_ID, monthId);
        intent.putExtra(Commons.PARAM_STAT_INFO, statInfo);
        context.startActivity(intent);
    }
}
