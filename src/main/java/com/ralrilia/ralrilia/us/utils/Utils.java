/*
 * Static helpers that the screens, services and receivers share, with no state of their own beyond
 * what they write into Commons and Ralrilia statics. updateLocales and setDeviceId fill statics
 * that other code reads later, so they must run before that code. The notification helper pairs
 * with BackgroundUpdateReceiver: its action buttons send broadcasts carrying a command code in
 * EXTRA_TEXT together with the month and notification ids. getCurrentMonthId picks the month the
 * app shows from the database. The remaining methods are self-contained view, intent, network and
 * file helpers.
 */
package com.ralrilia.ralrilia.us.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.data.broadcasts.BackgroundUpdateReceiver;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.ui.activities.SplashActivity;
import com.ralrilia.ralrilia.us.ui.fragments.MenuContainerFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Shared helpers: errors, locale, device id, notifications, network, files, fonts and the small
 * view and intent helpers the screens call.
 */
public class Utils {

    /**
     * This is the log tag for every exception that handleException reports.
     */
    private static final String TAG = "Ralrilia";

    /**
     * Exceptions are only logged at warning level and never rethrown, so callers go on with their
     * fallback value. For example, getCurrentMonthId returns -1.
     */
    public static void handleException(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    /**
     * Rebuilds Commons' date formats with the current EDITION_LOCALE.
     */
    public static void updateLocales() {
        // A SimpleDateFormat keeps the locale it was built with. The formats must therefore be
        // rebuilt after EDITION_LOCALE changes, or month and weekday names stay in the old
        // language.
        Locale locale = Commons.EDITION_LOCALE;
        Commons.STAT_YEAR_MONTH_DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", locale);
        Commons.STAT_YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyyMM", locale);
        Commons.MONTH_YEAR_FORMAT = new SimpleDateFormat("MMMM yyyy", locale);
        Commons.MONTH_FORMAT = new SimpleDateFormat("MMMM", locale);
        Commons.DAY_OF_WEEK_FORMAT = new SimpleDateFormat("EEEE", locale);
    }

    /**
     * Keeps one random id per installation; RestClient sends it with every request.
     */
    public static void setDeviceId(Context context) {
        // The id is read from the data preferences file, not the settings file, so clearing the
        // settings keeps the id.
        SharedPreferences preferences = context.getSharedPreferences(Commons.PREFS_DATA_SAVE, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(Commons.PREFS_DATA_SAVE_DEVICE_ID, null);
        // Only the first call creates an id. Later calls reuse the stored one, so the id is stable
        // across launches until the app's data is cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(Commons.PREFS_DATA_SAVE_DEVICE_ID, deviceId).apply();
        }
        // The static is set on every call, including when the id was only just generated. apply()
        // writes to disk asynchronously, but the value is already in memory.
        Ralrilia.sDeviceId = deviceId;
    }

    public static void setupNotificationChannel(Context context) {
        // Notification channels exist only from API 26. Older versions post without one, and the
        // channel id passed to the builder is ignored there.
        if (hasOreo()) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Prayer reminders use default importance and info messages use low importance.
            // Creating a channel whose id already exists does not reset the user's choices for it.
            manager.createNotificationChannel(new NotificationChannel(Commons.CHANNEL_PRAYER_NOTIFICATIONS,
                    context.getString(R.string.channel_prayer_notifications), NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(Commons.CHANNEL_INFO_NOTIFICATIONS,
                    context.getString(R.string.channel_info_notifications), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * A network that is present but not connected, for example while it is still connecting,
     * counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True only for a connected Wi-Fi network. Mobile data and other types give false.
     */
    public static boolean isWifiEnabled(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the connectivity service is missing, the result is null, which makes both checks
        // above return false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Posts a notification on the prayer or the info channel; a tap opens the app. The action
     * ACTION_DOWNLOAD_MONTH adds a button that downloads monthId, ACTION_RETRY_DOWNLOAD_RESOURCES
     * one that downloads the month's failed files again and clears this notification.
     */
    public static void makeSimpleNotification(Context context, String title, String text, boolean ongoing,
                                              int notificationId, long monthId, int action, boolean isPrayerReminder) {
        // CLEAR_TASK makes a tap restart the app from the splash screen instead of bringing back
        // the last screen.
        Intent openIntent = new Intent(context, SplashActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The channel follows isPrayerReminder. AutoCancel is the opposite of ongoing: a progress
        // notification stays until it is replaced or cancelled, while any other notification
        // disappears on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                isPrayerReminder ? Commons.CHANNEL_PRAYER_NOTIFICATIONS : Commons.CHANNEL_INFO_NOTIFICATIONS)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(getColor(context.getResources(), R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setContentIntent(PendingIntent.getActivity(context, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Any other action value posts the notification with no button.
        if (action == Commons.ACTION_DOWNLOAD_MONTH || action == Commons.ACTION_RETRY_DOWNLOAD_RESOURCES) {
            Intent actionIntent = new Intent(context, BackgroundUpdateReceiver.class);
            // EXTRA_TEXT carries the command code that BackgroundUpdateReceiver switches on, the
            // same extra its alarms use.
            actionIntent.putExtra(Intent.EXTRA_TEXT, action == Commons.ACTION_DOWNLOAD_MONTH
                    ? BackgroundUpdateReceiver.DOWNLOAD_MONTH : BackgroundUpdateReceiver.DOWNLOAD_MONTH_RESOURCES);
            actionIntent.putExtra(Commons.PARAM_MONTH_ID, monthId);
            // The notification id goes with the broadcast so the receiver can cancel this
            // notification. The retry test checks that it is gone once the files are downloaded.
            actionIntent.putExtra(Commons.PARAM_NOTIFICATION_ID, notificationId);
            builder.addAction(0, context.getString(action == Commons.ACTION_DOWNLOAD_MONTH ? R.string.notification_download : R.string.notification_retry),
                    PendingIntent.getBroadcast(context, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification. This is how a progress
        // message is turned into a done or failed message.
        manager.notify(notificationId, builder.build());
    }

    /**
     * A null theme resolves the color without theme attributes.
     */
    public static int getColor(Resources resources, int colorId) {
        return ResourcesCompat.getColor(resources, colorId, null);
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Reads the 1 or 0 that the database stores for a flag.
     */
    public static boolean getBooleanFromString(String value) {
        // Only "1" or "true" in any case gives true. Null, "0" and any other text give false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * This calendar month's row when it has rights, else the newest month with rights that is not
     * after today, else -1.
     */
    public static long getCurrentMonthId(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, while the database stores months from 1.
        int monthNumber = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        long id = -1;
        Cursor cursor = null;
        try {
            // The query keeps months with state above 0 that are not after the current month,
            // newest first, so the first row is the answer. For example, if the current month is 5
            // and the rows are (month 6, state 2), (month 5, state 0) and (month 4, state 1),
            // month 6 is in the future and month 5 has state 0, so month 4 is returned.
            cursor = context.getContentResolver().query(DatabaseContract.MonthEntry.CONTENT_URI, new String[]{"_id", "month_number", "year"},
                    "state > ? AND (year < ? OR (year = ? AND month_number <= ?))",
                    new String[]{String.valueOf(0), String.valueOf(year), String.valueOf(year), String.valueOf(monthNumber)},
                    "year DESC, month_number DESC");
            // When there is no matching row or no cursor, the id stays -1.
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
            handleException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    public static void sendBroadcast(Context context, String action) {
        // The broadcast is local, so only receivers registered through LocalBroadcastManager in
        // this process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    public static void saveBitmapToFile(Bitmap bitmap, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // The format is chosen by a substring test, so "logo.png_small" is also saved as PNG.
            // Other names are saved as JPEG at quality 90, a value PNG ignores. The stream is
            // closed even when compress fails, and any exception goes to the caller.
            bitmap.compress(file.getName().contains(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Decodes a file that the downloads wrote under getFilesDir(); null when it is missing.
     */
    public static Bitmap getBitmap(Context context, String path) {
        // The path is relative to the app's files directory, where the downloads write.
        File file = new File(context.getFilesDir(), path);
        // decodeFile can also return null for a file that exists but cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void applyRegularFont(View view) {
        applyFont(view, Ralrilia.FONT_REGULAR);
    }

    public static void applyMediumFont(View view) {
        applyFont(view, Ralrilia.FONT_MEDIUM);
    }

    public static void applyLightFont(View view) {
        applyFont(view, Ralrilia.FONT_LIGHT);
    }

    private static void applyFont(View view, Typeface typeface) {
        // Views that are not TextViews, such as images, are skipped. Subclasses such as Button and
        // EditText are changed. If a font failed to load and is null, the view keeps its current
        // font.
        if (view instanceof TextView && typeface != null) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    /**
     * Gives every text view under the view the regular font.
     */
    public static void overrideRegularFonts(View view) {
        // The walk is depth-first and only leaves get the font, since a TextView is not a
        // ViewGroup.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                overrideRegularFonts(group.getChildAt(i));
            }
        } else {
            // applyRegularFont ignores leaves that are not text views.
            applyRegularFont(view);
        }
    }

    /**
     * The screens draw under a transparent status bar: their top bar is moved below it.
     */
    public static void handleTransparentStatusBar(View view) {
        if (view == null) {
            return;
        }
        Resources resources = view.getResources();
        // getIdentifier returns 0 when the platform has no such dimension, and then the view is
        // left as is.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            // The height is added to the current padding, so calling this twice on the same view
            // adds it twice.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + resources.getDimensionPixelSize(id),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * A related-prayer row of PrayerActivity or PdfActivity: the same targets as the day menu, with
     * sub-menus in that activity's container.
     */
    public static void handleMorePrayersClick(FragmentActivity activity, MiniPrayer miniPrayer, long monthId, String statInfo) {
        // Row types other than these four do nothing.
        switch (miniPrayer.getType()) {
            case Commons.PRAYER_HTML:
            case Commons.PRAYER_PDF:
                // HTML and PDF rows both need their file downloaded first; otherwise only a toast
                // is shown.
                if (!DatabaseDirect.isPrayerDownloaded(activity, miniPrayer.getFileName())) {
                    Toast.makeText(activity, activity.getString(R.string.prayer_issue), Toast.LENGTH_SHORT).show();
                } else if (miniPrayer.getType() == Commons.PRAYER_HTML) {
                    // The row is passed as a one-item list, so PrayerActivity gets a single page
                    // and cannot swipe to other prayers.
                    ActivityHelper.openPrayerActivity(activity, miniPrayer.getRalriliaId(), monthId,
                            Collections.singletonList(miniPrayer), statInfo);
                } else {
                    // The event value is the stat path with the row's title appended after a
                    // slash.
                    ActivityHelper.openPdfActivity(activity, miniPrayer.getFileName(), "prayer",
                            statInfo + "/" + miniPrayer.getTitle(), monthId, miniPrayer.getRalriliaId());
                }
                break;
            case Commons.PRAYER_MENU:
            case Commons.PRAYER_MENU_MP3:
                // The sub-menu replaces the activity's container and is added to the back stack,
                // so Back returns to the prayer. The four animations are enter, exit, pop enter
                // and pop exit, in that order.
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_children, R.anim.exit_parent, R.anim.enter_parent, R.anim.exit_children)
                        .replace(R.id.container, MenuContainerFragment.newInstance(monthId, false,
                                miniPrayer.getRalriliaId(), miniPrayer.getTitle(), statInfo))
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    public static Context wrap(Context context, Locale locale) {
        // The configuration is copied so the context's own resources keep their locale. The locale
        // applies only to the returned context.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static void openCustomTabs(Context context, String url) {
        // The link opens in a Custom Tab, so the browser stays on top of the app's task.
        new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // The product is rounded to the nearest pixel. For example, 10 dp at density 1.5 gives 15
        // px, and 3 dp gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Every view under root, root included, that has the id.
     */
    public static List<View> getViewsById(View root, int id) {
        List<View> views = new ArrayList<>();
        // The root is tested before its children and the children in index order. This gives a
        // pre-order list that can hold several views with the same id, while findViewById returns
        // only the first.
        if (root.getId() == id) {
            views.add(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                views.addAll(getViewsById(group.getChildAt(i), id));
            }
        }
        return views;
    }

    public static void sendMail(Context context, String[] addresses, String subject, String text) {
        // The mailto: URI limits the chooser to apps that handle email. The subject is also used
        // as the chooser's title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static void openGooglePlay(Context context, String packageName) {
        // The store app link is tried first and the web page is the fallback.
        openStore(context, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void openGooglePlayPublisher(Context context, String publisherName) {
        openStore(context, "market://search?q=pub:" + publisherName,
                "https://play.google.com/store/apps/developer?id=" + publisherName);
    }

    /**
     * ActivityNotFoundException means no app handles the market: scheme, so the web URL is opened
     * in a browser instead. If that fails too, the exception reaches the caller.
     */
    private static void openStore(Context context, String storeUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
