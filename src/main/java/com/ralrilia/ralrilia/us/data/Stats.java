/*
 * Reports screen views and events to both Google Analytics and Firebase Analytics. initialization
 * must run first. Until it does, or if it throws, each send method does nothing, because each
 * checks that both backends exist. Every successful send writes one hit to each backend.
 */
package com.ralrilia.ralrilia.us.data;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.utils.Utils;

public class Stats {

    private static Tracker sTracker;

    private static FirebaseAnalytics sFirebaseAnalytics;

    /**
     * Any exception is passed to Utils.handleException. A field left null, including when only the
     * tracker was created, makes both send methods skip all output.
     */
    public static void initialization(Context context) {
        try {
            sTracker = GoogleAnalytics.getInstance(context)
                    .newTracker(context.getString(R.string.google_analytics_id));
            sFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }

    /**
     * pageName is required; it sets the tracker's current screen before the screen-view hit, so
     * later tracker hits carry the same screen name.
     */
    public static void sendPageView(final String pageName, final String event, final String value) {
        if (sFirebaseAnalytics != null && sTracker != null && pageName != null) {
            sTracker.setScreenName(pageName);
            sTracker.send(new HitBuilders.ScreenViewBuilder().build());

            final Bundle bundle;
            // With no value the Firebase event is logged with a null bundle, which means no
            // parameters rather than an empty "value".
            if (value != null) {
                bundle = new Bundle();
                bundle.putString("value", value);
            } else {
                bundle = null;
            }
            sFirebaseAnalytics.logEvent(event, bundle);
        }
    }

    /**
     * All three strings are required. In Firebase the category becomes the event name, with action
     * and label as parameters.
     */
    public static void sendStat(String category, String action, String label) {
        if (sTracker != null && sFirebaseAnalytics != null &&
                category != null && action != null && label != null) {
            sTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());

            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            sFirebaseAnalytics.logEvent(category, bundle);
        }
    }
}
