package com.ralrilia.ralrilia.us;

import android.Manifest;

import com.evernote.android.job.JobManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ralrilia.ralrilia.us.data.database.DatabaseHelper;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * Robolectric takes this class in place of Ralrilia. Each test is a new process: the static state
 * of the app and of its libraries starts over, the manifest's init providers are installed before
 * the application starts and its MusicService answers bindService, as Android does and
 * Robolectric does not. A test's downloads end before the next test's app starts.
 */
public class TestRalrilia extends Ralrilia {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstances", new HashMap<>());
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "sMusicService", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "sBound", false);
        sIsLogged = false;
        isFirstRun = true;
        sIabHelper = null;
        sCanMakePurchase = false;
        sAdvertisements = null;
        // the manifest's normal permissions, which Android grants at install
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
        FirebaseApp.clearInstancesForTest();
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create("com.ralrilia.ralrilia.fra.firebaseinitprovider");
        Robolectric.buildContentProvider(PicassoProvider.class).create("com.ralrilia.ralrilia.fra.com.squareup.picasso");
        super.onCreate();
        AndroidHost.provideMusicService();
    }

    /**
     * Called when the test ends. The downloads that the test started run on the libraries' threads,
     * which outlive it: they end first, so that none writes into the next test's app.
     */
    @Override
    public void onTerminate() {
        AndroidHost.waitFor("the app's downloads to end", AndroidHost::downloadsEnded);
        super.onTerminate();
    }
}
