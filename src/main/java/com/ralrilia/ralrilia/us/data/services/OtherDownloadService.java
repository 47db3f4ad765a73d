/*
 * Runs background jobs for the app on an IntentService worker thread: downloading a month's
 * missing resource files (or the unclassified ones), syncing product prices, ownership and the
 * subscription with the billing inventory, subscribing to or leaving a push topic, and fetching
 * advertisements. Each intent carries an operation code in EXTRA_TEXT that onHandleIntent
 * dispatches on, and static helpers build those intents or let callers run the month download and
 * billing check directly. A download reads unfinished resource rows, stamps their try time, shows
 * a progress notification and starts one asynchronous request per file. Each request callback
 * records its outcome in lists shared by every callback of that run, and the one that completes
 * the count writes the month state and the final notification.
 */
package com.ralrilia.ralrilia.us.data.services;

import android.accounts.NetworkErrorException;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.communication.RestClient;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.database.DatabaseHelper;
import com.ralrilia.ralrilia.us.data.model.DownloadResource;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.model.helpers.AdsResponse;
import com.ralrilia.ralrilia.us.utils.Utils;
import com.ralrilia.ralrilia.us.utils.iab.Inventory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class OtherDownloadService extends IntentService {
    private static final String TAG = OtherDownloadService.class.getSimpleName();


    /**
     * Operation codes sent in the EXTRA_TEXT extra; only the month download code is public, the
     * rest are sent through the static helpers below or used inside this class.
     */
    public static final int DOWNLOAD_MONTH_RESOURCES = 1;

    private static final int HANDLE_TOPIC_MESSAGING = 2;
    private static final int HANDLE_ADS = 3;
    private static final int CHECK_IAP_AND_SUBSCRIPTIONS = 5;

    /**
     * Read from each incoming intent; a missing extra yields 0, which matches no case and ends in
     * UnsupportedOperationException.
     */
    private int mOperationId;

    public OtherDownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        // Lowers the worker thread's priority so these jobs compete less with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        mOperationId = intent.getIntExtra(Intent.EXTRA_TEXT, 0);

        switch (mOperationId) {
            case DOWNLOAD_MONTH_RESOURCES: {
                long monthId = intent.getLongExtra("month_id", 0);
                boolean isForce = intent.getBooleanExtra("is_force", false);
                // A missing notification_id defaults to -1, which skips cancelling; a missing
                // month_id defaults to 0, which later takes the non-month notification and
                // broadcast branches.
                downloadMonthResourcesDirectly(this, intent.getIntExtra("notification_id", -1), monthId, isForce);
                return;
            }

            case HANDLE_ADS: {
                // Without a network the ads request is simply not made; nothing is queued for
                // later.
                if (Utils.isNetworkAvailable(this)) {
                    handleAds();
                }
                break;
            }

            case HANDLE_TOPIC_MESSAGING:
                handleTopicsMessaging();
                break;

            case CHECK_IAP_AND_SUBSCRIPTIONS:
                checkIapAndSubscriptionsDirectly(this);
                break;

            default: {
                throw new UnsupportedOperationException("OtherDownloadService hasn't recognized: " + mOperationId);
            }
        }
    }

    /**
     * Can be called from any thread that may block, since it queries the billing helper and writes
     * the database synchronously; every exception is handed to Utils.handleException and never
     * rethrown.
     */
    public static void checkIapAndSubscriptionsDirectly(Context context) {
        // Quits before touching the database when there is no shared billing helper or purchases
        // are unavailable.
        if (Ralrilia.sIabHelper == null || !Ralrilia.sCanMakePurchase) {
            return;
        }

        try {
            List<Month> allMonths = DatabaseDirect.getAllMonthsIap(context);
            // Months without a product id are left out, so they are never looked up in the
            // inventory and their rows are not updated below.
            List<String> skuList = new ArrayList<>();

            for (Month month : allMonths) {
                if (!TextUtils.isEmpty(month.getProductId())) {
                    skuList.add(month.getProductId());
                }
            }

            // The subscription product id from resources is passed next to the month product ids,
            // so one inventory answers both the price pass and the subscription check.
            Inventory inventory = Ralrilia.sIabHelper.queryInventory(true, skuList, Arrays.asList(context.getString(R.string.app_subscription_product_id)));

            if (inventory == null)
                return;

            SQLiteDatabase db;
            try {
                db = DatabaseHelper.getInstance(context).getWritableDatabase();
            } catch (Exception e) {
                Utils.handleException(e);
                return;
            }

            ContentValues cv;

            // set month's product prices
            for (Month month : allMonths) {
                // A month row is updated only when its product has details with a non-empty price;
                // otherwise its stored price and state stay as they were.
                if (!TextUtils.isEmpty(month.getProductId()) && inventory.hasDetails(month.getProductId()) && inventory.getSkuDetails(month.getProductId()) != null && !TextUtils.isEmpty(inventory.getSkuDetails(month.getProductId()).getPrice())) {
                    cv = new ContentValues();
                    cv.put("month_price", inventory.getSkuDetails(month.getProductId()).getPrice());
                    // State is raised to 1 only from 0, so a month already past the unowned state
                    // is never moved back or overwritten here.
                    if (month.getState() == 0 && inventory.hasPurchase(month.getProductId())) {
                        // month is already purchased, mark it as owned
                        cv.put("state", 1);
                    }
                    db.update("month", cv, "_id = ?", new String[]{String.valueOf(month.getId())});

                }
            }

            // The stored token and the subscription handling run only when the inventory holds a
            // purchase for the subscription product id.
            if (inventory.hasPurchase(context.getString(R.string.app_subscription_product_id)) && inventory.getPurchase(context.getString(R.string.app_subscription_product_id)) != null) {
                String purchaseToken = inventory.getPurchase(context.getString(R.string.app_subscription_product_id)).getToken();
                // commit writes the token synchronously, so it is stored before handleSubscription
                // runs.
                context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit()
                        .putString("settings.purchase_token", purchaseToken)
                        .commit();
                DatabaseDirect.handleSubscription(context, inventory.getPurchase(context.getString(R.string.app_subscription_product_id)).getPurchaseTime());
            }

            // Sent after the price pass whether or not a subscription was found, so listeners
            // refresh month data on every completed check.
            Utils.sendBroadcast(context, "com.ralrilia.ralrilia.fracurrent_month_changed");
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }

    /**
     * Does nothing at all without a network, including leaving any earlier notification in place.
     */
    public static void downloadMonthResourcesDirectly(final Context context, int notificationId, final long monthId, final boolean isForce) {
        if (Utils.isNetworkAvailable(context)) {
            if (notificationId >= 0) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification that started this request, such as a retry
                // notification, before new progress notifications appear.
                notificationManager.cancel(notificationId);
            }

            downloadMonthResources(context, monthId, isForce);
        }
    }

    /**
     * Returns as soon as all requests are started; the rows, counts and notifications are finished
     * later inside the request callbacks, which may run after this method and the service job have
     * ended.
     */
    private static void downloadMonthResources(final Context context, final long monthId, final boolean isForce) {
        // A one-element array lets the anonymous callbacks read and change the last progress time,
        // which a plain local variable captured by them could not allow.
        final long[] lastInfoTimestamp = new long[1];
        Cursor cr;

        // One timestamp serves both as the query cut-off and as the value stored in
        // last_download_try, so rows stamped in this run fall outside the window of the next
        // non-forced run.
        final long currentTimestamp = System.currentTimeMillis();

        SQLiteDatabase db;
        try {
            db = DatabaseHelper.getInstance(context).getWritableDatabase();
        } catch (Exception e) {
            Utils.handleException(e);
            return;
        }

        // Picks this month's rows whose size is still 0 and whose last try is older than the
        // cut-off; with isForce the cut-off is now, so any row tried before this call qualifies,
        // otherwise rows tried within the last MINIMAL_TIME_BETWEEN_DOWNLOADING_RESOURCES minutes
        // are skipped.
        cr = db.query("resource", // a. table
                null, // b. column names
                "month_id = ? AND size = ? AND last_download_try < ?", // c. selection columns
                new String[]{ // d. selection args
                        String.valueOf(monthId),
                        String.valueOf(0),
                        (isForce ? String.valueOf(currentTimestamp) : String.valueOf(currentTimestamp - TimeUnit.MINUTES.toMillis(Commons.MINIMAL_TIME_BETWEEN_DOWNLOADING_RESOURCES)))
                },
                null, // e. group by
                null, // f. having
                null); // g. order by

        // When no row matches, no notification is shown and only the cursor is closed.
        if (cr != null && !cr.isClosed() && cr.moveToFirst()) {
            final List<DownloadResource> allResourcesToBeDownloaded = new ArrayList<>();
            final List<String> downloadedPathList = new ArrayList<>();
            final List<String> errorPathList = new ArrayList<>();
            final String monthStr;
            // A random id in 0 to Short.MAX_VALUE - 1 is shared by the progress and final
            // notifications of this run so each replaces the previous one.
            final int notificationId = new Random().nextInt(Short.MAX_VALUE);

            // All rows are read before any request starts, so the total used in the progress text
            // and the completion check is fixed.
            while (!cr.isAfterLast()) {
                allResourcesToBeDownloaded.add(DownloadResource.newInstance(cr));
                cr.moveToNext();
            }

            ContentValues cv = new ContentValues();
            cv.put("last_download_try", currentTimestamp);
            // Every selected row is stamped before its request starts, so a second call inside the
            // waiting window does not fetch the same files again.
            for (DownloadResource monthResource : allResourcesToBeDownloaded) {
                db.update("resource", cv, "_id = ?", new String[]{String.valueOf(monthResource.getId())});
            }

            String monthName = "";
            // Only a positive month id looks up a month name; if the month is missing or has no
            // timestamp the name stays empty in the text.
            if (monthId > 0) {
                Month month = DatabaseDirect.getMonth(context, monthId);
                if (month != null && month.getMonthTimestamp() > 0) {
                    monthName = Commons.MONTH_FORMAT.format(new Date(month.getMonthTimestamp()));
                }
                Utils.makeSimpleNotification(context,
                        context.getString(R.string.app_name),
                        context.getString(R.string.month_downloading, monthName, 1, allResourcesToBeDownloaded.size()),
                        true,
                        notificationId,
                        -1,
                        Commons.ACTION_NONE,
                        false);
            } else {
                Utils.makeSimpleNotification(context,
                        context.getString(R.string.app_name),
                        context.getString(R.string.other_downloading, 1, allResourcesToBeDownloaded.size()),
                        true,
                        notificationId,
                        -1,
                        Commons.ACTION_NONE,
                        false);
            }
            // Copied into a final local so the callbacks can put the name into later
            // notifications.
            monthStr = monthName;

            lastInfoTimestamp[0] = System.currentTimeMillis();
            for (final DownloadResource resource : allResourcesToBeDownloaded) {
                final File file = new File(context.getFilesDir(), resource.getPath());
                // An existing file is removed so the new write starts empty; otherwise its parent
                // directories are created so writing the file can succeed.
                if (file.exists()) {
                    file.delete();
                } else if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                // The remote address is the fixed base with the resource's relative path appended,
                // matching the local path under getFilesDir.
                final String fileUrl = "https://files.publisher-sample.example:8443/app/resources/" + resource.getPath();
                try {
                    // short pause between requests
                    Thread.sleep(150);
                } catch (Exception ignored) {
                }
                // setHandler(null) keeps Ion from posting the callback to the main thread, so the
                // database, bitmap and file work inside it stays off the UI thread.
                Ion.with(context.getApplicationContext())
                        .load(fileUrl)
                        .setHandler(null)
                        .write(file)
                        .withResponse()
                        .setCallback(new FutureCallback<Response<File>>() {
                            @Override
                            public void onCompleted(Exception e, Response<File> result) {
                                // A download counts as failed on an exception, missing headers,
                                // any status other than 200, or a missing or empty file; each
                                // failure is also logged to Crashlytics with its address.
                                if (e != null || result.getHeaders() == null || result.getHeaders().code() != 200 || result.getResult() == null || !result.getResult().exists() || result.getResult().length() <= 0) {
                                    errorPathList.add(resource.getPath());
                                    Utils.handleException(new NetworkErrorException("Failed download resource: " + fileUrl));
                                    FirebaseCrashlytics.getInstance().log("Failed download resource: " + fileUrl);
                                    if (e != null) {
                                        Utils.handleException(e);
                                    }
                                } else {
                                    downloadedPathList.add(resource.getPath());
                                    ContentValues cv = new ContentValues();
                                    // Storing the real length makes size non-zero, which keeps the
                                    // row out of the size = 0 query of later runs.
                                    cv.put("size", result.getResult().length());
                                    try {
                                        context.getContentResolver().update(
                                                DatabaseContract.ResourceEntry.CONTENT_URI,
                                                cv,
                                                "_id = ? ",
                                                new String[] {
                                                        String.valueOf(resource.getId())
                                                });
                                    } catch (Exception ex) {
                                        Utils.handleException(ex);
                                    }
                                    // Only unclassified downloads get a reduced image copy, and
                                    // only for paths ending in .jpg, .jpeg or .png.
                                    if (monthId == Commons.UNCLASSIFIED_MONTH_DOWNLOAD) {
                                        if (resource.getPath().endsWith(".jpg") || resource.getPath().endsWith(".jpeg") || resource.getPath().endsWith(".png")) {
                                            try {
                                                // create a smaller copy of the image for settings
                                                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                                int dimen = context.getResources().getDimensionPixelSize(R.dimen.settings_memory_image_width);
                                                // Images no wider than the settings width are not
                                                // copied. For example, with a width of 400 px, a
                                                // 1200 x 900 image gives ratio 400 / 1200 = 0.333
                                                // and a 400 x 300 copy saved next to the original
                                                // with a _small suffix.
                                                if (bitmap != null && bitmap.getWidth() > dimen) {
                                                    float ratio = (float) dimen / bitmap.getWidth();
                                                    bitmap = Bitmap.createScaledBitmap(bitmap, dimen, (int) (bitmap.getHeight() * ratio), false);
                                                    if (bitmap != null) {
                                                        Utils.saveBitmapToFile(bitmap, new File(context.getFilesDir(), resource.getPath() + "_small"));
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Utils.handleException(ex);
                                            }
                                        }
                                    }
                                }

                                // Each callback adds to one of the two lists, so this holds in the
                                // callback that settles the last file; the earlier callbacks take
                                // the progress branch.
                                if (allResourcesToBeDownloaded.size() == errorPathList.size() + downloadedPathList.size()) {
                                    if (monthId > 0) {
                                        // update month's state
                                        ContentValues cv = new ContentValues();
                                        // The month state is set even when some files failed; the
                                        // failed rows keep size 0 and can be fetched again by the
                                        // retry action.
                                        cv.put("state", Commons.MONTH_STATE_RIGHTS_DOWNLOADED);
                                        context.getContentResolver().update(
                                                DatabaseContract.MonthEntry.CONTENT_URI,
                                                cv,
                                                "_id = ? ",
                                                new String[] {
                                                        String.valueOf(monthId)
                                                });

                                        // On failures the notification carries the month id and
                                        // the retry action and shows the success and failure
                                        // counts; a full success shows only the month name.
                                        if (errorPathList.size() > 0) {
                                            Utils.makeSimpleNotification(context,
                                                    context.getString(R.string.app_name),
                                                    context.getString(R.string.month_downloaded_failed, monthStr, downloadedPathList.size(), errorPathList.size()),
                                                    false,
                                                    notificationId,
                                                    monthId,
                                                    Commons.ACTION_RETRY_DOWNLOAD_RESOURCES,
                                                    false);
                                        } else {
                                            Utils.makeSimpleNotification(context,
                                                    context.getString(R.string.app_name),
                                                    context.getString(R.string.month_downloaded, monthStr),
                                                    false,
                                                    notificationId,
                                                    monthId,
                                                    Commons.ACTION_NONE,
                                                    false);
                                        }
                                    } else {
                                        // Downloads that are not for a positive month id announce
                                        // completion with a broadcast before the final
                                        // notification.
                                        Utils.sendBroadcast(context,
                                                Commons.BROADCAST_OTHER_RESOURCES_DOWNLOADED);

                                        if (errorPathList.size() > 0) {
                                            Utils.makeSimpleNotification(context,
                                                    context.getString(R.string.app_name),
                                                    context.getString(R.string.other_downloaded_failed, downloadedPathList.size(), errorPathList.size()),
                                                    false,
                                                    notificationId,
                                                    monthId,
                                                    Commons.ACTION_RETRY_DOWNLOAD_RESOURCES,
                                                    false);
                                        } else {
                                            Utils.makeSimpleNotification(context,
                                                    context.getString(R.string.app_name),
                                                    context.getString(R.string.other_downloaded),
                                                    false,
                                                    notificationId,
                                                    monthId,
                                                    Commons.ACTION_NONE,
                                                    false);
                                        }
                                    }
                                } else {
                                    // Progress notifications are sent at most once per 1500 ms;
                                    // callbacks arriving sooner change nothing visible.
                                    long nowTimestamp = System.currentTimeMillis();
                                    if (nowTimestamp - lastInfoTimestamp[0] > 1500L) {
                                        lastInfoTimestamp[0] = nowTimestamp;
                                        if (monthId > 0) {
                                            Utils.makeSimpleNotification(context,
                                                    context.getString(R.string.app_name),
                                                    context.getString(R.string.month_downloading, monthStr, downloadedPathList.size() + errorPathList.size() + 1, allResourcesToBeDownloaded.size()),
                                                    true,
                                                    notificationId,
                                                    -1,
                                                    Commons.ACTION_NONE,
                                                    false);
                                        } else {
                                            Utils.makeSimpleNotification(context,
                                                    context.getString(R.string.app_name),
                                                    context.getString(R.string.other_downloading, downloadedPathList.size() + errorPathList.size() + 1, allResourcesToBeDownloaded.size()),
                                                    true,
                                                    notificationId,
                                                    -1,
                                                    Commons.ACTION_NONE,
                                                    false);
                                        }
                                    }
                                }
                            }
                        });
            }
        }

        // Closing here is possible because every row was copied into DownloadResource objects
        // before the requests began.
        if (cr != null) {
            cr.close();
        }
    }

    /**
     * Starts the service with the ads code; the fetch runs only if a network is available when the
     * intent is handled.
     */
    public static void handleAds(Context context) {
        Intent intent = new Intent(context,
                OtherDownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, HANDLE_ADS);
        context.startService(intent);
    }

    /**
     * Starts the service with the topic code so the subscription reflects the notification setting
     * at the time the intent is handled.
     */
    public static void handleTopicsMessaging(Context context) {
        Intent intent = new Intent(context, OtherDownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, HANDLE_TOPIC_MESSAGING);
        context.startService(intent);
    }

    private void handleTopicsMessaging() {
        // Notifications count as enabled when the setting has never been stored.
        boolean isPushEnabled = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("settings.notifications", true);
        // The topic name is the fixed prefix and postfix from Commons, so every install uses the
        // same topic.
        subscribeToPush(Commons.FCM_TOPICS_MESSAGING_PREFIX + Commons.PUSH_TOPIC_POSTFIX, isPushEnabled);
    }

    /**
     * Subscribes when enabled and unsubscribes otherwise, so running it again with the same
     * setting leaves the same outcome; exceptions are only reported.
     */
    private void subscribeToPush(String topicName, boolean isPushEnabled) {
        try {
            if (isPushEnabled) {
                FirebaseMessaging.getInstance().subscribeToTopic(topicName);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
            }
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }

    private void handleAds() {
        // The request is queued through Retrofit, so the reply arrives in the callback after
        // onHandleIntent has already returned.
        Call<AdsResponse> call = RestClient.get().getAdvertisements();
        call.enqueue(new Callback<AdsResponse>() {
            @Override
            public void onResponse(Call<AdsResponse> call, retrofit2.Response<AdsResponse> response) {

                // Replaces the app-wide advertisement list only on a non-null body and then
                // broadcasts, so listeners reload only when new data was stored.
                if (response.body() != null) {
                    Ralrilia.sAdvertisements = response.body().getAdvertisements();
                    Utils.sendBroadcast(OtherDownloadService.this, Commons.BROADCAST_ADS_DOWNLOADED);
                } else {
                    Log.w(TAG, "failure - handleAds - empty body");
                }

            }

            @Override
            public void onFailure(Call<AdsResponse> call, Throwable t) {
                // Network failures are only logged; the earlier advertisement list is kept and
                // nothing is retried here.
                Log.w(TAG, "failure - handleAds " + t.toString());
            }
        });
    }
}
