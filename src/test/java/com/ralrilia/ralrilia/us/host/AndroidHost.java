package com.ralrilia.ralrilia.us.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.services.MusicService;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.activities.SplashActivity;
import com.ralrilia.ralrilia.us.ui.dialogs.DatePickerDialog;
import com.ralrilia.ralrilia.us.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: runs the services the app starts, the jobs
 * it schedules and the main looper, and starts the app from its launcher.
 */
public final class AndroidHost {

    private static final long TIMEOUT_MS = 30000;

    private AndroidHost() {
    }

    /**
     * Runs the started IntentServices, the pending jobs and the main looper's due tasks once.
     * Returns whether anything ran.
     */
    public static boolean step() {
        boolean ran = false;
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            ran |= runService(intent);
        }
        JobManager jobManager = JobManager.instance();
        for (JobRequest request : jobManager.getAllJobRequests()) {
            Service service = Robolectric.buildService(PlatformJobService.class).create().get();
            new JobProxy.Common(service, new JobCat("host"), request.getJobId()).executeJobRequest(request, null);
            ran = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    @SuppressWarnings("unchecked")
    private static boolean runService(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(serviceClass)) {
                return false;
            }
            Service service = Robolectric.buildService((Class<? extends Service>) serviceClass, intent).create().get();
            ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                    ClassParameter.from(Intent.class, intent));
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Steps until the condition holds; the app's network calls and loaders answer on their own
     * threads meanwhile.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (!step()) {
                pass20ms();
            }
        }
    }

    /**
     * Lets 20 ms pass, on the clock of the app's loopers too.
     */
    private static void pass20ms() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Lets the app's background work finish: steps until nothing has run for a while.
     */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + TIMEOUT_MS;
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                pass20ms();
            }
        }
    }

    /**
     * Whether the app's downloads have ended: no month is downloading (state 2) and no download
     * notification is still in progress, each file having been written or having failed.
     */
    public static boolean downloadsEnded() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                return false;
            }
        }
        try (Cursor downloading = RuntimeEnvironment.getApplication().getContentResolver().query(
                DatabaseContract.MonthEntry.CONTENT_URI, null, "state = ?", new String[]{String.valueOf(Commons.MONTH_STATE_RIGHTS_DOWNLOADING)}, null)) {
            return downloading.getCount() == 0;
        }
    }

    /**
     * Starts the app from its launcher: the splash screen, its downloads, then the activity that
     * it opens once its 4 s have passed, and lets the current month's days show and the downloads
     * end.
     */
    public static MainActivity launch() {
        MainActivity main = openNext(startSplash());
        long monthId = Utils.getCurrentMonthId(main);
        if (monthId > 0) {
            waitFor("the current month's download", () -> DatabaseDirect.getMonth(main, monthId).getState() >= 3);
            waitFor("the current month's days", () -> ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount() > 0);
            settle();
            waitFor("the downloads to end", AndroidHost::downloadsEnded);
        }
        return main;
    }

    /**
     * The splash screen, started from the launcher, once the downloads it started are done.
     */
    public static ActivityController<SplashActivity> startSplash() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        return splash;
    }

    /**
     * Lets the splash screen's 4 s pass and starts the activity it opens.
     */
    public static MainActivity openNext(ActivityController<SplashActivity> splash) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null || !splash.get().isFinishing()) {
            throw new AssertionError("the splash screen did not open the next screen");
        }
        splash.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        return main;
    }

    /**
     * Answers bindService for the app's MusicService with a created one, as Android would.
     */
    public static void provideMusicService() {
        Service service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), MusicService.class)));
    }

    /**
     * The view of the home page that the pager shows.
     */
    public static View currentPage(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
                + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem()));
        return page.getView();
    }

    /**
     * Taps the shown text under the view, as a person would: the nearest view that takes the tap
     * gets it. Then lets the app's work finish.
     */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" shown in " + visibleTexts(root));
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Picks a date in the home screen's calendar; month counts from 0, as in Calendar.
     */
    public static void pickDate(MainActivity main, int year, int month, int day) {
        main.findViewById(R.id.calendar).performClick();
        settle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(DatePickerDialog.TAG);
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Starts the activity that the given one asked for, as Android would.
     */
    public static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * The texts of the visible text views under the view, in layout order.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
