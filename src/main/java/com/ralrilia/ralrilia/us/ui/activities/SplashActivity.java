/*
 * Shows a splash layout, starts ad handling and the initial download, and after a fixed delay
 * opens the main activity and finishes. Meanwhile, a second delayed runnable and two local
 * broadcasts (current month changed, other resources downloaded) look up the current month and
 * show its cover bitmap in place of a placeholder view. onStart registers the receiver and posts
 * both runnables, and onStop removes all three. Leaving the screen before the timer fires
 * therefore cancels the navigation, and coming back restarts both delays from zero.
 */
package com.ralrilia.ralrilia.us.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.services.DownloadService;
import com.ralrilia.ralrilia.us.data.services.OtherDownloadService;
import com.ralrilia.ralrilia.us.utils.ActivityHelper;
import com.ralrilia.ralrilia.us.utils.Utils;

public class SplashActivity extends BaseActivity {
    private Handler mCoverHandler = new Handler();
    private Handler mCloseHandler = new Handler();

    private BroadcastReceiver mServiceFeedbackReceiver;
    /**
     * -1 means no month shown yet. handleMonthChange compares against this value so the cover is
     * reloaded only when the current month id actually differs.
     */
    private long mCurrentMonthId = -1;

    private Runnable mCloseRunnable = new Runnable() {
        @Override
        public void run() {
            ActivityHelper.openMainActivity(SplashActivity.this);
            // Finishing removes the splash from the back stack, so Back from the main screen does
            // not return here.
            finish();
        }
    };

    private Runnable mCoverRunnable = new Runnable() {
        @Override
        public void run() {
            handleMonthChange();
        }
    };

    private void handleDisplayCover() {
        // Reads the month held in mCurrentMonthId, so it has nothing new to show until
        // handleMonthChange has set that id. If the month or its cover is missing, the views are
        // left as they are.
        final Month month = DatabaseDirect.getMonth(SplashActivity.this, mCurrentMonthId);
        if (month != null && month.getCover() != null) {
            final Bitmap bitmap = Utils.getBitmap(SplashActivity.this, month.getCover().getPath());
            if (bitmap != null) {
                // The placeholder is hidden only when the cover file decoded. A failed decode
                // keeps the placeholder visible and leaves the ImageView unchanged.
                findViewById(R.id.tmp_splash).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.cover)).setImageBitmap(bitmap);
            } else {
                findViewById(R.id.tmp_splash).setVisibility(View.VISIBLE);
            }
        }
    }

    private void handleMonthChange() {
        final long currentMonthId = Utils.getCurrentMonthId(SplashActivity.this);
        // Ids of zero or below are ignored, and a repeated id does nothing: 5 followed by 5 loads
        // the cover once, while 5 followed by 6 loads it again.
        if (currentMonthId > 0 && mCurrentMonthId != currentMonthId) {
            mCurrentMonthId = currentMonthId;
            handleDisplayCover();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        OtherDownloadService.handleAds(this);
        DownloadService.initialDownload(this, false);

        mServiceFeedbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A month change goes through the id comparison. A finished resource download
                // reloads the cover for the same id, because its file may only now exist.
                if (intent.getAction().equals(Commons.BROADCAST_CURRENT_MONTH_CHANGED)) {
                    handleMonthChange();
                } else if (intent.getAction().equals(Commons.BROADCAST_OTHER_RESOURCES_DOWNLOADED)) {
                    handleDisplayCover();
                }
            }
        };

        Utils.applyRegularFont(findViewById(R.id.splash_info));
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Commons.BROADCAST_CURRENT_MONTH_CHANGED);
        intentFilter.addAction(Commons.BROADCAST_OTHER_RESOURCES_DOWNLOADED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceFeedbackReceiver, intentFilter);

        // Both timers restart on every onStart and run independently of each other and of the
        // broadcasts.
        mCloseHandler.postDelayed(mCloseRunnable, Commons.DEFAULT_SPLASH_SCREEN_TIME);
        mCoverHandler.postDelayed(mCoverRunnable, Commons.DEFAULT_COVER_DISPLAY_TIME);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mServiceFeedbackReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceFeedbackReceiver);

        // Without these removals a pending close runnable would still open the main activity after
        // the splash had gone to the background.
        mCloseHandler.removeCallbacks(mCloseRunnable);
        mCoverHandler.removeCallbacks(mCoverRunnable);
    }
}
