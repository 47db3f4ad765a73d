/*
 * Sets up topic messaging only on devices where Google Play services answer SUCCESS. A failed
 * check counts as unavailable, so setupFCM skips OtherDownloadService.handleTopicsMessaging
 * without throwing.
 */
package com.ralrilia.ralrilia.us.data.fcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralrilia.ralrilia.us.data.services.OtherDownloadService;
import com.ralrilia.ralrilia.us.utils.Utils;

public class FcmHelper {

    private static boolean checkPlayServices(Context context) {
        // Any exception from the availability query goes to Utils.handleException and returns
        // false.
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            Utils.handleException(e);
            return false;
        }
    }

    public static void setupFCM(Context context) {
        if (checkPlayServices(context)) {
            OtherDownloadService.handleTopicsMessaging(context);
        }
    }
}
