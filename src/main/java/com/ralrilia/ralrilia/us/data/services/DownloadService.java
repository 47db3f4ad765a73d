/*
 * Keeps the local database of months, days, prayers and downloadable resources in step with a REST
 * backend, and records the user's subscription rights on month rows. Static helpers either start
 * the service with an operation code in the EXTRA_TEXT extra, which onHandleIntent dispatches on
 * its worker thread, or do the work directly from the caller. Month content arrives in an
 * asynchronous Retrofit callback and is upserted with one shared timestamp, so rows that did not
 * get that stamp can be deleted afterwards; a resource download job is then scheduled. The initial
 * download runs a subscription check, a month list request and a resource list request in
 * parallel, applies the results in a fixed order, and then decides whether to fetch or offer the
 * current or next month. Month rows move between not-downloaded, downloading, downloaded and
 * can-be-updated states that are set across several of these methods.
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
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.communication.RestClient;
import com.ralrilia.ralrilia.us.data.broadcasts.BackgroundUpdateReceiver;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.database.DatabaseHelper;
import com.ralrilia.ralrilia.us.data.model.Cover;
import com.ralrilia.ralrilia.us.data.model.Day;
import com.ralrilia.ralrilia.us.data.model.DownloadResource;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.model.Prayer;
import com.ralrilia.ralrilia.us.data.model.helpers.CheckSubscription;
import com.ralrilia.ralrilia.us.data.model.helpers.MainResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.MonthsResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.Period;
import com.ralrilia.ralrilia.us.data.model.helpers.ResourcesResponse;
import com.ralrilia.ralrilia.us.data.scheduler.DownloadMonthJob;
import com.ralrilia.ralrilia.us.data.scheduler.DownloadMonthResourcesJob;
import com.ralrilia.ralrilia.us.data.scheduler.IABCheckJob;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;

public class DownloadService extends IntentService {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Operation codes placed in EXTRA_TEXT of the start intent and matched in onHandleIntent; any
     * other value, including the default 0 when the extra is absent, does nothing.
     */
    public static final int MONTH = 1;
    private static final int MONTHS_AVAILABLE = 2;
    private static final int LOGIN_USER = 4;
    private static final int INITIAL_DOWNLOAD = 5;

    /**
     * Holds the code of the intent being handled and is overwritten by each new intent.
     */
    private int mOperationId;

    public DownloadService() {
        super(TAG);
    }

    /**
     * Queues a login check on the service and ignores a null context. The credentials travel as
     * intent extras and are saved only later, in proceedWithLogin, when the server returns a
     * subscription list.
     */
    public static void loginUser(Context context, String login, String password) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, LOGIN_USER);
        intent.putExtra("login", login);
        intent.putExtra("password", password);
        context.startService(intent);
    }

    /**
     * Same as loginUser, but resends the login and password kept in the settings preferences by an
     * earlier login; either may be null if nothing was saved, and then proceedWithLogin does not
     * store credentials again.
     */
    public static void loginUserFromSave(Context context) {
        if (context == null) {
            return;
        }
        String login = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("settings.login", null);
        String password = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("settings.password", null);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, LOGIN_USER);
        intent.putExtra("login", login);
        intent.putExtra("password", password);
        context.startService(intent);
    }

    public static void downloadMonth(Context context, long monthId) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, MONTH);
        intent.putExtra("month_id", monthId);
        context.startService(intent);
    }

    /**
     * An id of 0 or less means there is no current month, and nothing happens. A month whose
     * content was never fetched is fetched now. Any other state only schedules that month's
     * resource job.
     */
    private static void checkIfMonthNeedDownload(Context context) {
        long monthId = Utils.getCurrentMonthId(context);
        if (monthId > 0) {
            Month currentMonth = DatabaseDirect.getMonth(context, monthId);
            if (currentMonth.getState() == Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED) {
                downloadMonthDirectly(context, monthId, false);
            }
            else {
                DownloadMonthResourcesJob.scheduleJob(monthId, -1, false);
            }
        }
    }

    /**
     * Fetches one month's days, prayers, cover, special menu and resource list, then merges them
     * into the database. It returns at once when there is no network or no stored month row.
     * Otherwise the row is marked downloading before the request, and it is reset to
     * not-downloaded with an error broadcast when the body is empty or the call fails.
     * checkingMonth only clears the new-month notification.
     */
    public static void downloadMonthDirectly(final Context context, final long monthId, boolean checkingMonth) {
        if (checkingMonth) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(BackgroundUpdateReceiver.CHECK_NEW_MONTH);
        }

        if (Utils.isNetworkAvailable(context)) {
            final Month month = DatabaseDirect.getMonth(context, monthId);
            if (month == null) {
                return;
            }

            final String monthString = month.getMonth();
            final int year = month.getYear();
            // Folder key for this month's resources, built from the year, an underscore and the
            // month number with no padding. Month 3 of year Y gives "Y_3".
            final String resourceMonthPath = year + "_" + month.getMonthNumber();

            ContentValues values = new ContentValues();
            // The downloading state is set before the request. proceedWithAvailableMonths turns a
            // leftover downloading state back into not-downloaded, so a run that never finished
            // can be retried.
            values.put("state", Commons.MONTH_STATE_RIGHTS_DOWNLOADING);
            context.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(monthId)});

            RestClient.get().getMonth(monthString, year, month.isFreeVersion()).enqueue(new Callback<MainResponse>() {
                @Override
                public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                    if (response.body() != null) {
                        SQLiteDatabase database;
                        // One timestamp stamps every day and prayer row written in this pass. Rows
                        // of this month that still carry another stamp afterwards are the ones the
                        // response did not contain, and they are deleted.
                        long serverTimestamp = System.currentTimeMillis();

                        try {
                            // If the database cannot be opened, the response is dropped and the
                            // month row stays in the downloading state.
                            database = DatabaseHelper.getInstance(context).getWritableDatabase();
                        }
                        catch (Exception e) {
                            Utils.handleException(e);
                            return;
                        }

                        // Applied to the body with the month folder key before any day, prayer,
                        // cover or resource is read from it.
                        response.body().formatResourcesPath(resourceMonthPath);
                        List<Day> days = response.body().getDays(serverTimestamp, monthId);
                        // Stored days are matched by the server id, so each incoming day reuses
                        // its local _id. With CONFLICT_REPLACE the row is then replaced in place
                        // rather than added as a second copy. A day that has no match keeps the id
                        // its model gives it.
                        Map<Long, Day> currentDays = DatabaseDirect.getDays(context, monthId);
                        for (Day day : days) {
                            if (currentDays.containsKey(day.getRalriliaId())) {
                                day.setId(currentDays.get(day.getRalriliaId()).getId());
                            }
                        }
                        try {
                            // The upserts and the stale-row delete share one transaction. If
                            // either throws, the exception is reported and the transaction ends
                            // without being marked successful, so the batch rolls back and the
                            // earlier days remain.
                            database.beginTransaction();
                            for (Day day : days) {
                                database.insertWithOnConflict("day", BaseColumns._ID, day.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                            }
                            // Removes this month's days whose update_timestamp differs from
                            // serverTimestamp.
                            database.delete("day", "month_id = ? AND update_timestamp != ?",
                                    new String[]{String.valueOf(monthId), String.valueOf(serverTimestamp)});
                            database.setTransactionSuccessful();
                        }
                        catch (Exception e) {
                            Utils.handleException(e);
                        }
                        finally {
                            database.endTransaction();
                        }

                        // Prayers go through the same match, upsert and prune steps as days, but
                        // in their own transaction, so a failure here leaves the new days in
                        // place.
                        List<Prayer> prayers = response.body().getPrayers(serverTimestamp, monthId);
                        Map<Long, Prayer> currentPrayers = DatabaseDirect.getPrayers(context, monthId);
                        for (Prayer prayer : prayers) {
                            if (currentPrayers.containsKey(prayer.getRalriliaId())) {
                                prayer.setId(currentPrayers.get(prayer.getRalriliaId()).getId());
                            }
                        }
                        try {
                            database.beginTransaction();
                            for (Prayer prayer : prayers) {
                                database.insertWithOnConflict("prayer", BaseColumns._ID, prayer.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                            }
                            database.delete("prayer", "month_id = ? AND update_timestamp != ?",
                                    new String[]{String.valueOf(monthId), String.valueOf(serverTimestamp)});
                            database.setTransactionSuccessful();
                        }
                        catch (Exception e) {
                            Utils.handleException(e);
                        }
                        finally {
                            database.endTransaction();
                        }

                        // The cover and special menu are written as JSON into the month row
                        // outside any transaction. A cover with an empty path, or a null special
                        // menu, leaves the stored value as it was.
                        Cover cover = response.body().getCover(resourceMonthPath);
                        if (cover != null && !TextUtils.isEmpty(cover.getPath())) {
                            ContentValues values = new ContentValues();
                            values.put("cover", Ralrilia.GSON.toJson(cover));
                            database.update("month", values, "_id = ?", new String[]{String.valueOf(monthId)});
                        }

                        Day specialMenu = response.body().getSpecialMenu();
                        if (specialMenu != null) {
                            ContentValues values = new ContentValues();
                            values.put("special_menu", Ralrilia.GSON.toJson(specialMenu));
                            database.update("month", values, "_id = ?", new String[]{String.valueOf(monthId)});
                        }

                        // The body fills this map of resource path to server time.
                        Map<String, Long> resources = new HashMap<>();
                        response.body().getResources(resources);
                        List<DownloadResource> serverResources = new ArrayList<>();

                        // Paths are compared with every stored resource, not only this month's. A
                        // new path is added under this month. A known path whose server time
                        // changed has its size and last download try reset to 0 so it is fetched
                        // again. An unchanged path is not written: stored 100 and server 120 is
                        // rewritten, stored 100 and server 100 is skipped.
                        Map<String, DownloadResource> downloadResources = DatabaseDirect.getDownloadResources(context);
                        for (String path : resources.keySet()) {
                            if (!downloadResources.containsKey(path)) {
                                DownloadResource downloadResource = new DownloadResource(path);
                                downloadResource.setServerTime(resources.get(path));
                                downloadResource.setMonthId(monthId);
                                serverResources.add(downloadResource);
                            }
                            else {
                                DownloadResource downloadResource = downloadResources.get(path);
                                if (downloadResource.getServerTime() != resources.get(path)) {
                                    downloadResource.setServerTime(resources.get(path));
                                    downloadResource.setSize(0);
                                    downloadResource.setLastDownloadTry(0);
                                    serverResources.add(downloadResource);
                                }
                            }
                        }

                        // Unlike days and prayers, no resource row is deleted here, so paths the
                        // server no longer lists stay recorded.
                        try {
                            database.beginTransaction();
                            for (DownloadResource downloadResource : serverResources) {
                                database.insertWithOnConflict("resource", BaseColumns._ID, downloadResource.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                            }
                            database.setTransactionSuccessful();
                        }
                        catch (Exception e) {
                            Utils.handleException(e);
                        }
                        finally {
                            database.endTransaction();
                        }

                        // The writes above went straight to SQLite rather than through the content
                        // resolver, so observers of this month's day URI are told here to reload.
                        context.getContentResolver().notifyChange(DatabaseContract.DayEntry.buildDayMonthUri(monthId), null);

                        // Scheduled only after the resource rows above are written.
                        DownloadMonthResourcesJob.scheduleJob(monthId, -1, false);
                    }
                    else {
                        // An empty body, which Retrofit gives for a non-success HTTP status, is
                        // logged, reported and handled in the same way as a failed call.
                        Log.w(TAG, "failure - downloadMonthResources - empty body " + monthString + " " + year);
                        FirebaseCrashlytics.getInstance().log("failure - downloadMonthResources - empty body " + monthString + " " + year + " FR");
                        Exception exception = new NetworkErrorException("failure - downloadMonthResources - empty body " + monthString + " " + year + " FR");
                        Utils.handleException(exception);
                        ContentValues values = new ContentValues();
                        values.put("state", Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED);
                        // Going back to not-downloaded lets a later request try again. The
                        // broadcast carries the month id so listeners can tell which month failed.
                        context.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(monthId)});
                        sendMonthErrorBroadcast(context, monthId);
                    }
                }

                @Override
                public void onFailure(Call<MainResponse> call, Throwable t) {
                    Log.w(TAG, "failure - downloadMonthResources " + monthString + " " + year + " " + t.toString());
                    FirebaseCrashlytics.getInstance().log("failure - downloadMonthResources " + monthString + " " + year + " FR " + t.toString());
                    Exception exception = new NetworkErrorException("failure - downloadMonthResources " + monthString + " " + year + " FR " + t.toString());
                    Utils.handleException(exception);
                    ContentValues values = new ContentValues();
                    values.put("state", Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED);
                    context.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(monthId)});
                    sendMonthErrorBroadcast(context, monthId);
                }
            });
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * it.
     */
    private static void sendMonthErrorBroadcast(Context context, long monthId) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction(Commons.BROADCAST_DOWNLOAD_MONTH_ERROR);
        intent.putExtra("month_id", monthId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Synchronous variant for the MONTHS_AVAILABLE operation: execute() blocks the worker thread
     * until the reply arrives. Any exception, including one from reading the error body, goes to
     * Utils.handleException.
     */
    private void downloadMonthsAvailable() {
        if (Utils.isNetworkAvailable(this)) {
            try {
                Response<MonthsResponse> response = RestClient.get().getMonthsAvailable().execute();
                if (response != null && response.body() != null) {
                    proceedWithAvailableMonths(this, response.body());
                    // Broadcast only when a month list was applied.
                    Utils.sendBroadcast(this, Commons.BROADCAST_CURRENT_MONTH_CHANGED);
                }
                else if (response.errorBody() != null) {
                    String errorBody = response.errorBody().string();
                    Log.w(TAG, "failure - downloadMonthsAvailable " + errorBody);
                }
                else {
                    Log.w(TAG, "unknown failure - downloadMonthsAvailable");
                }
            }
            catch (Exception e) {
                Utils.handleException(e);
            }
        }
    }

    /**
     * Queues the initial download. The flag picks between the new-month offer and the plain
     * current-month check in proceedWithInitialDownload.
     */
    public static void initialDownload(Context context, boolean isNewMonthChecking) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, INITIAL_DOWNLOAD);
        intent.putExtra("is_new_month_checking", isNewMonthChecking);
        context.startService(intent);
    }

    /**
     * Runs three requests at once, each subscribed on its own new thread, and passes their results
     * together to proceedWithInitialDownload on an io thread. Each stream reports an error and
     * then replaces it with an empty response object, so zip still gets three values and one
     * failed request does not stop the other two from being applied. Without network nothing
     * happens.
     */
    public static void initialDownloadDirectly(final Context context, final boolean isNewMonthChecking) {
        if (!Utils.isNetworkAvailable(context)) {
            return;
        }

        Observable<MonthsResponse> monthsObservable = RestClient.get().getMonthsAvailableObservable()
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .onErrorReturn(new Func1<Throwable, MonthsResponse>() {
                    @Override
                    public MonthsResponse call(Throwable throwable) {
                        Utils.handleException(throwable);
                        return new MonthsResponse();
                    }
                });
        Observable<ResourcesResponse> fontsObservable = RestClient.get().getNeededFonts()
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .onErrorReturn(new Func1<Throwable, ResourcesResponse>() {
                    @Override
                    public ResourcesResponse call(Throwable throwable) {
                        Utils.handleException(throwable);
                        return new ResourcesResponse();
                    }
                });
        // The stored login, password and purchase token are sent with the subscription check; any
        // of them is null if it was never saved.
        final String login = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("settings.login", null);
        String passwordTmp = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("settings.password", null);
        passwordTmp = passwordTmp != null ? passwordTmp : null;
        final String password = passwordTmp;
        final String purchaseToken = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("settings.purchase_token", null);
        // This request goes through the account client, while the other two use the main client.
        Observable<CheckSubscription> checkSubscriptionObservable = RestClient.getCreateAccount().checkSubscriptionObservable(login, password, purchaseToken)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .onErrorReturn(new Func1<Throwable, CheckSubscription>() {
                    @Override
                    public CheckSubscription call(Throwable throwable) {
                        Utils.handleException(throwable);
                        return new CheckSubscription();
                    }
                });

        // zip waits for one item from each source. The combining function returns null because
        // only its side effects are used, and subscribe() starts all three requests.
        Observable.zip(checkSubscriptionObservable, monthsObservable, fontsObservable, new Func3<CheckSubscription, MonthsResponse, ResourcesResponse, Object>() {
            @Override
            public Object call(CheckSubscription checkSubscription, MonthsResponse monthsResponse, ResourcesResponse resourcesResponse) {
                proceedWithInitialDownload(context, checkSubscription, monthsResponse, resourcesResponse, isNewMonthChecking, login, password);
                return null;
            }
        }).subscribe();
    }

    /**
     * Applies results in this order: general resources, then the month list, then free months and
     * subscription periods. The months have to be stored first, because the free-month and period
     * steps only update month rows that already exist, by number and year or by timestamp, and
     * never insert them.
     */
    private static void proceedWithInitialDownload(Context context, CheckSubscription checkSubscription, MonthsResponse monthsResponse,
                                                   ResourcesResponse resourcesResponse, boolean isNewMonthChecking, String login, String password) {
        proceedWithGeneralResources(context, resourcesResponse);
        proceedWithAvailableMonths(context, monthsResponse);

        // A failed check arrives as a new, empty CheckSubscription rather than null. Both calls
        // still run, and the null checks on their lists decide what happens.
        if (checkSubscription != null) {
            proceedWithFreeMonth(context, checkSubscription.getFreeMonths());
            proceedWithLogin(context, checkSubscription.getSubscriptions(), login, password);
        }

        Utils.sendBroadcast(context, Commons.BROADCAST_CURRENT_MONTH_CHANGED);

        // With the flag set, only a month that exists and is not downloaded is acted on. The
        // current month comes first, and the next month is looked at only when the current one is
        // missing or in another state. Automatic download schedules a job; otherwise a
        // notification is posted with the id CHECK_NEW_MONTH, which downloadMonthDirectly cancels
        // when checkingMonth is true.
        if (isNewMonthChecking) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar months count from zero, so one is added to match the 1 to 12 month numbers
            // used for month rows.
            int monthNumber = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            Month currentMonth = DatabaseDirect.getMonth(context, monthNumber, year);
            boolean automaticDownload = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("settings.automatic_download", false);

            if (currentMonth != null && currentMonth.getState() == Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED) {
                if (automaticDownload) {
                    DownloadMonthJob.scheduleJob(currentMonth.getId(), false);
                }
                else {
                    Utils.makeSimpleNotification(context, context.getString(R.string.app_name),
                            context.getString(R.string.notification_new_month, currentMonth.getMonth()),
                            false, BackgroundUpdateReceiver.CHECK_NEW_MONTH, currentMonth.getId(), Commons.ACTION_DOWNLOAD_MONTH, false);
                }
            }
            else if (day >= BackgroundUpdateReceiver.CHECK_NEW_MONTH_DAY) { // from the 15th on, the next month is offered as well
                int nextMonthNumber = monthNumber + 1;
                int nextMonthYear = year;
                // Carries December over into the next year: 12 + 1 = 13 becomes month 1 of year +
                // 1.
                if (nextMonthNumber > 12) {
                    nextMonthNumber -= 12;
                    nextMonthYear += 1;
                }
                Month nextMonth = DatabaseDirect.getMonth(context, nextMonthNumber, nextMonthYear);
                if (nextMonth != null && nextMonth.getState() == Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED) {
                    if (automaticDownload) {
                        DownloadMonthJob.scheduleJob(nextMonth.getId(), false);
                    }
                    else {
                        Utils.makeSimpleNotification(context, context.getString(R.string.app_name),
                                context.getString(R.string.notification_new_month, nextMonth.getMonth()),
                                false, BackgroundUpdateReceiver.CHECK_NEW_MONTH, nextMonth.getId(), Commons.ACTION_DOWNLOAD_MONTH, false);
                    }
                }
            }
        }
        else {
            // Without the flag, the current month is fetched or its resources are scheduled.
            checkIfMonthNeedDownload(context);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !Utils.isNetworkAvailable(this)) {
            return;
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mOperationId = intent.getIntExtra(Intent.EXTRA_TEXT, 0);

        switch (mOperationId) {
            case MONTH:
                // The intent built by downloadMonth never sets is_new_month_checking, so false is
                // passed and no notification is cancelled.
                downloadMonthDirectly(this, intent.getLongExtra("month_id", 0), intent.getBooleanExtra("is_new_month_checking", false));
                break;
            case MONTHS_AVAILABLE:
                downloadMonthsAvailable();
                break;
            case LOGIN_USER: {
                String login = intent.getStringExtra("login");
                String password = intent.getStringExtra("password");
                // Calls the two-argument instance method below, not the static starter, which
                // would queue another intent.
                loginUser(login, password);
                break;
            }
            case INITIAL_DOWNLOAD: {
                initialDownloadDirectly(this, intent.getBooleanExtra("is_new_month_checking", false));
                break;
            }
        }
    }

    /**
     * Sends the login, password and stored purchase token to the account endpoint asynchronously.
     * When a body comes back, its subscription periods and the credentials are applied, a
     * month-changed action is broadcast and the current month is checked for download. An empty
     * body or a failed call broadcasts a different action string and reports the error.
     */
    private void loginUser(final String login, final String password) {
        if (Utils.isNetworkAvailable(this)) {
            final String purchaseToken = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("settings.purchase_token", null);
            RestClient.getCreateAccount().checkSubscription(login, password, purchaseToken).enqueue(new Callback<CheckSubscription>() {
                @Override
                public void onResponse(Call<CheckSubscription> call, Response<CheckSubscription> response) {
                    if (response.body() != null) {
                        proceedWithLogin(DownloadService.this, response.body().getSubscriptions(), login, password);
                        Utils.sendBroadcast(DownloadService.this, "com.ralrilia.ralrilia.fracurrent_month_changed");
                        checkIfMonthNeedDownload(DownloadService.this);
                    }
                    else {
                        Utils.sendBroadcast(DownloadService.this, "com.ralrilia.ralrilia.frauser_not_logged");
                        Log.w(TAG, "failure - loginUser - empty body");
                        FirebaseCrashlytics.getInstance().log("failure - loginUser - empty body");
                        Exception exception = new NetworkErrorException("failure - loginUser - empty body");
                        Utils.handleException(exception);
                    }
                }

                @Override
                public void onFailure(Call<CheckSubscription> call, Throwable t) {
                    Utils.sendBroadcast(DownloadService.this, "com.ralrilia.ralrilia.frauser_not_logged");
                    Log.w(TAG, "failure - loginUser " + t.toString());
                    FirebaseCrashlytics.getInstance().log("failure - loginUser " + t.toString());
                    Exception exception = new NetworkErrorException("failure - loginUser " + t.toString());
                    Utils.handleException(exception);
                }
            });
        }
    }

    /**
     * Each non-empty date that parses sets state 1 and is_free_version 1 on the month row with
     * that month number and year, but only while the row's state is 0. The earliest parsed date is
     * saved as settings.first_month. An empty list, or one whose first entry is empty, grants the
     * current calendar month instead, and a null list changes nothing.
     */
    private static void proceedWithFreeMonth(Context context, List<String> dateList) {
        if (dateList != null) {
            if (dateList.size() != 0 && !TextUtils.isEmpty(dateList.get(0))) {
                ContentValues values = new ContentValues();
                values.put("state", 1);
                values.put("is_free_version", 1);
                // Starts at Long.MAX_VALUE, so the first parsed date always becomes the minimum.
                // For dates parsing to 300 and then 200, firstMonth ends up as the second string.
                long minimum = Long.MAX_VALUE;
                String firstMonth = "";
                for (String date : dateList) {
                    if (!TextUtils.isEmpty(date)) {
                        try {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(CheckSubscription.DATE_FORMAT.parse(date));
                            long timeMilis = calendar.getTimeInMillis();
                            if (timeMilis < minimum) {
                                firstMonth = date;
                                minimum = timeMilis;
                            }
                            context.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI,
                                    values,
                                    "month_number = ? AND year = ? AND state = ?",
                                    new String[]{String.valueOf(calendar.get(Calendar.MONTH) + 1), String.valueOf(calendar.get(Calendar.YEAR)), String.valueOf(0)});
                        }
                        catch (Exception e) {
                            // A date that fails to parse is reported and skipped, and the
                            // remaining dates are still applied.
                            Utils.handleException(e);
                        }
                    }
                }
                if (!TextUtils.isEmpty(firstMonth)) {
                    // commit() writes the preference synchronously before returning.
                    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("settings.first_month", firstMonth).commit();
                }
            }
            else {
                Calendar calendar = Calendar.getInstance();
                int monthNumber = (calendar.get(Calendar.MONTH) + 1);
                int year = calendar.get(Calendar.YEAR);
                ContentValues values = new ContentValues();
                values.put("state", 1);
                values.put("is_free_version", 1);
                context.getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI,
                        values,
                        "month_number = ? AND year = ? AND state = ?",
                        new String[]{String.valueOf(monthNumber), String.valueOf(year), String.valueOf(0)});
            }
        }
    }

    /**
     * A non-empty list sets settings.had_any_subscription. Each period then sets state 1 on month
     * rows whose month_timestamp lies within its inclusive valid range and whose state is 0, so
     * rows in any other state keep it. Any non-null list, even an empty one, then saves the
     * credentials and sets the logged flag when both are non-null. A null list only broadcasts the
     * not-logged action.
     */
    private static void proceedWithLogin(Context context, List<Period> periodList, String login, String password) {
        if (periodList != null) {
            if (periodList.size() > 0) {
                context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("settings.had_any_subscription", true).commit();
                for (Period period : periodList) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("state", 1);
                        // Each period opens the writable database and updates on its own. A failed
                        // update is reported and the next period still runs.
                        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
                        database.update("month",
                                values,
                                "month_timestamp >= ? AND month_timestamp <= ? AND state = ?",
                                new String[]{String.valueOf(period.getValidFrom()), String.valueOf(period.getValidTo()), String.valueOf(0)});
                    }
                    catch (Exception e) {
                        Utils.handleException(e);
                    }
                }
            }
            if (login != null & password != null) {
                context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit()
                        .putString("settings.login", login)
                        .putString("settings.password", password).commit();
                Ralrilia.sIsLogged = true;
                Utils.sendBroadcast(context, "com.ralrilia.ralrilia.frauser_logged");
            }
        }
        else {
            Utils.sendBroadcast(context, "com.ralrilia.ralrilia.frauser_not_logged");
        }
    }

    /**
     * Adds each listed path that is not already a resource row, with month id
     * UNCLASSIFIED_MONTH_DOWNLOAD and no server time set. Paths already stored are not touched. A
     * null response leaves the list empty, so nothing is inserted.
     */
    private static void proceedWithGeneralResources(Context context, ResourcesResponse response) {
        List<String> resources = new ArrayList<>();
        if (response != null) {
            resources.addAll(response.getResources());
        }

        SQLiteDatabase database;
        Map<String, DownloadResource> downloadResources = DatabaseDirect.getDownloadResources(context);

        try {
            database = DatabaseHelper.getInstance(context).getWritableDatabase();
        }
        catch (Exception e) {
            Utils.handleException(e);
            return;
        }

        // No job is scheduled here. When proceedWithAvailableMonths, which runs next, gets a month
        // list, it schedules the job for UNCLASSIFIED_MONTH_DOWNLOAD, the month id given to these
        // rows.
        for (String path : resources) {
            if (!downloadResources.containsKey(path)) {
                DownloadResource downloadResource = new DownloadResource(path);
                downloadResource.setMonthId(Commons.UNCLASSIFIED_MONTH_DOWNLOAD);
                database.insert("resource", null, downloadResource.getContentValues());
            }
        }
    }

    /**
     * Replaces the stored month list with the server's. Each month gets its 1-based position in
     * the response, is merged with its stored row matched by name and year, and is upserted;
     * stored rows missing from the response are then removed. Cover resources are recorded on the
     * way, and the subscription check job is scheduled at the end. A null response or month list
     * changes nothing.
     */
    private static void proceedWithAvailableMonths(Context context, MonthsResponse response) {
        if (response == null || response.getMonths() == null) {
            return;
        }

        SQLiteDatabase database;
        List<Month> months = response.getMonths();
        long serverTimestamp = System.currentTimeMillis();

        try {
            database = DatabaseHelper.getInstance(context).getWritableDatabase();
        }
        catch (Exception e) {
            Utils.handleException(e);
            return;
        }

        // The first month in the response gets 1, the second 2, and so on, whether or not it
        // matches a stored row.
        int position = 1;
        for (Month month : months) {
            month.setUpdateTimestamp(serverTimestamp);
            month.setPosition(position);
            Month oldMonth = DatabaseDirect.getMonth(context, month.getMonth(), month.getYear());
            position++;
            // A matched month keeps its local id, so the upsert replaces that row. It also keeps
            // the stored special menu, price and free flag in place of whatever the list sent.
            if (oldMonth != null) {
                month.setId(oldMonth.getId());
                // A stored cover is kept when present and takes only the new server time, so the
                // change is caught below. The new cover is used only when no cover is stored.
                Cover cover = oldMonth.getCover() != null ? oldMonth.getCover() : month.getCover();
                if (month.getCover() != null) {
                    cover.setServerTime(month.getCover().getServerTime());
                }
                month.setCover(cover);
                // A month still marked downloading, for example after a fetch that stopped early,
                // goes back to not-downloaded; any other stored state is carried over.
                if (oldMonth.getState() != Commons.MONTH_STATE_RIGHTS_DOWNLOADING) {
                    month.setState(oldMonth.getState());
                }
                else {
                    month.setState(Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED);
                }
                // This checks the stored state, not the one just set. Stored time 10, list time 12
                // and stored state downloaded give can-be-updated; equal times leave the row
                // downloaded.
                if (oldMonth.getServerTime() != month.getServerTime() && oldMonth.getState() == Commons.MONTH_STATE_RIGHTS_DOWNLOADED) {
                    month.setState(Commons.MONTH_STATE_RIGHTS_DOWNLOADED_CAN_BE_UPDATED);
                }
                month.setSpecialMenu(oldMonth.getSpecialMenu());
                month.setMonthPrice(oldMonth.getMonthPrice());
                month.setFreeVersion(oldMonth.isFreeVersion());
            }
            // A cover path not yet stored is inserted as an unclassified resource. A stored path
            // with a different server time has its size and last try reset to 0 so the file is
            // fetched again.
            Cover cover = month.getCover();
            if (cover != null && !TextUtils.isEmpty(cover.getPath())) {
                DownloadResource oldDownloadResource = DatabaseDirect.getDownloadResource(context, cover.getPath());
                if (oldDownloadResource == null) {
                    DownloadResource downloadResource = new DownloadResource(cover.getPath());
                    downloadResource.setServerTime(cover.getServerTime());
                    downloadResource.setMonthId(Commons.UNCLASSIFIED_MONTH_DOWNLOAD);
                    database.insert("resource", null, downloadResource.getContentValues());
                }
                else if (oldDownloadResource.getServerTime() != cover.getServerTime()) {
                    ContentValues values = new ContentValues();
                    values.put("size", 0);
                    values.put("last_download_try", 0);
                    values.put("server_time", cover.getServerTime());
                    database.update("resource", values, "_id = ?", new String[]{String.valueOf(oldDownloadResource.getId())});
                }
            }
        }

        // Scheduled once the cover resource rows are written, before the month rows are upserted.
        DownloadMonthResourcesJob.scheduleJob(Commons.UNCLASSIFIED_MONTH_DOWNLOAD, -1, false);

        try {
            // All month rows are written in one transaction. On an exception it is not marked
            // successful, so none of this list's rows are kept.
            database.beginTransaction();
            for (Month month : months) {
                database.insertWithOnConflict("month", BaseColumns._ID, month.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        }
        catch (Exception e) {
            Utils.handleException(e);
        }
        finally {
            database.endTransaction();
        }

        // months not returned by the server in this run are removed
        Cursor cursor = null;
        try {
            // Rows are read from the first with moveToFirst until isAfterLast, and each one is
            // removed with both flags true. The cursor is closed in finally even when a removal
            // throws.
            cursor = database.query("month", null, "update_timestamp != ?", new String[]{String.valueOf(serverTimestamp)}, null, null, null);
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Month month = Month.newInstance(cursor);
                    DatabaseService.removeMonth(context, month.getId(), true, true);
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e) {
            Utils.handleException(e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Scheduled after every month write and removal above.
        IABCheckJob.scheduleJob();
    }
}
