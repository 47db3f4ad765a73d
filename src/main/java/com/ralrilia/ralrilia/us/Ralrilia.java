/*
 * Application entry point that prepares process-wide static state before any screen runs. It
 * restores the saved language, fixes the device id and fonts, starts background updates and stats,
 * and registers the job creator with the job manager. It also registers a lifecycle listener. The
 * first time any activity is created, that listener creates the in-app billing helper and push
 * messaging, because both are given that Activity. Other classes read the results through these
 * static fields.
 */
package com.ralrilia.ralrilia.us;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;
import androidx.multidex.MultiDexApplication;

import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.google.gson.Gson;
import com.ralrilia.ralrilia.us.data.Stats;
import com.ralrilia.ralrilia.us.data.broadcasts.BackgroundUpdateReceiver;
import com.ralrilia.ralrilia.us.data.fcm.FcmHelper;
import com.ralrilia.ralrilia.us.data.model.Advertisement;
import com.ralrilia.ralrilia.us.data.scheduler.RalriliaScheduler;
import com.ralrilia.ralrilia.us.utils.Utils;
import com.ralrilia.ralrilia.us.utils.iab.IabHelper;
import com.ralrilia.ralrilia.us.utils.iab.IabResult;

import java.util.List;

public class Ralrilia extends MultiDexApplication {
    public static final Gson GSON = new Gson();

    /**
     * Mutable static, so any class can change the promo code for the rest of the process.
     */
    public static String PROMO_CODE = "FREE";

    public static boolean sIsLogged = false;
    /**
     * Static, so it stays false until the process dies. Recreated activities do not repeat the
     * one-time setup.
     */
    public static boolean isFirstRun = true;

    public static String sDeviceId;
    public static String sCurrentLanguage = null;

    public static IabHelper sIabHelper;
    public static boolean sCanMakePurchase;

    public static List<Advertisement> sAdvertisements;

    /**
     * These stay null until onCreate runs initializeFonts.
     */
    public static Typeface FONT_REGULAR = null;
    public static Typeface FONT_MEDIUM = null;
    public static Typeface FONT_LIGHT = null;

    private void initializeFonts() {
        FONT_REGULAR = ResourcesCompat.getFont(this, R.font.roboto_regular);
        FONT_MEDIUM = ResourcesCompat.getFont(this, R.font.roboto_medium);
        FONT_LIGHT = ResourcesCompat.getFont(this, R.font.roboto_light);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences mPref = getSharedPreferences(Commons.PREFS_SAVE, Context.MODE_PRIVATE);
        // Returns null when no language was ever saved, which skips the locale switch below.
        sCurrentLanguage = mPref.getString(Commons.PREFS_SAVE_CURRENT_LANGUAGE, null);
        // apply the saved language's locale on multi-language editions
        if (sCurrentLanguage != null && CommonsBase.LANGUAGES != null) {
            for (int i = 0; i < CommonsBase.LANGUAGES.length; i++) {
                if (sCurrentLanguage.equals(CommonsBase.LANGUAGES[i])) {
                    // Assumes LANGUAGE_LOCALES is parallel to LANGUAGES, so the same index gives
                    // the locale for the saved language code.
                    CommonsBase.EDITION_LOCALE = CommonsBase.LANGUAGE_LOCALES[i];
                    Utils.updateLocales();
                    break;
                }
            }
        }

        Utils.setDeviceId(this);

        initializeFonts();
        BackgroundUpdateReceiver.setupUpdate(this);
        // initialize stats
        Stats.initialization(this);
        registerActivityLifecycleCallbacks(new RalriliaLifecycle());

        JobConfig.setLogcatEnabled(false);
        // create must run before jobs are scheduled. Adding RalriliaScheduler here lets the
        // manager build jobs from their tags.
        JobManager.create(this).addJobCreator(new RalriliaScheduler());
    }

    private class RalriliaLifecycle implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Runs only for the first activity, because a billing helper needs an Activity, not
            // the Application context.
            if (isFirstRun) {
                isFirstRun = false;

                sIabHelper = new IabHelper(activity,
                        getString(R.string.app_base64_key));
                sIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    //called when setup done
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        // Setup finishes asynchronously. Until this callback fires,
                        // sCanMakePurchase keeps its default of false.
                        sCanMakePurchase = result.isSuccess();
                    }
                });

                FcmHelper.setupFCM(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }




}
