/*
 * Shows one prayer's artwork commentary: a title, an HTML description in a WebView and an optional
 * image, looked up by prayer id and month id. The ids and a stat label come from the intent on
 * first launch or from the saved state after recreation, and onCreate finishes the screen unless
 * both ids are positive. Text size is a shared index stored under "settings.font_size" that the
 * two font buttons move and handleFontSize turns into a WebView text zoom. Tapping the image area
 * opens ArtCommentaryImageFragment over the screen, and a page view is sent on each start when a
 * stat path could be built.
 */
package com.ralrilia.ralrilia.us.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.Stats;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Prayer;
import com.ralrilia.ralrilia.us.ui.fragments.ArtCommentaryImageFragment;
import com.ralrilia.ralrilia.us.utils.Utils;

public class ArtCommentaryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts at -1 so a launch whose intent has no extras fails the positive-id check in onCreate
     * and finishes.
     */
    private long mPrayerRalriliaId = -1;
    private long mMonthId;

    /**
     * Kept so the full-screen image fragment opens the same file; stays null when the prayer has
     * no file name.
     */
    private String mFileName;
    /**
     * Index into R.array.font_size; mFontSizeLength holds that array's length and bounds the index
     * through the font buttons.
     */
    private int mCurrentFontSize;
    private int mFontSizeLength;

    private String mStatInfo;
    /**
     * Built in onCreate only when both the title and mStatInfo are non-empty; sendStat sends
     * nothing while it is null or empty.
     */
    private String mFullStat;
    private String mEventValue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch reads the ids through onNewIntent; a recreated activity restores the
        // values written by onSaveInstanceState.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        } else {
            getSavedValues(savedInstanceState);
        }
        if (mPrayerRalriliaId > 0 && mMonthId > 0) {
            setContentView(R.layout.activity_art_comment);
            Prayer prayer = DatabaseDirect.getPrayer(this, mPrayerRalriliaId, mMonthId);
            if (prayer != null) {
                if (!TextUtils.isEmpty(prayer.getTitle())) {
                    ((TextView) findViewById(R.id.title)).setText(prayer.getTitle());
                    Utils.applyMediumFont(findViewById(R.id.title));
                    if (!TextUtils.isEmpty(mStatInfo)) {
                        // Example: stat info "a" and title "b" give the page path "/prayer/a/b"
                        // and the event value "a/b".
                        mFullStat = "/prayer/" + mStatInfo + "/" + prayer.getTitle();
                        mEventValue = mStatInfo + "/" + prayer.getTitle();
                    }
                }
                if (!TextUtils.isEmpty(prayer.getDescription())) {
                    WebView webView = findViewById(R.id.webview);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebChromeClient(new WebChromeClient());
                    // The saved background setting is an index into
                    // Commons.PRAYER_BACKGROUND_COLOR; the same color goes on the WebView and on
                    // the main view so the HTML sits on a matching background.
                    int color = getResources().getColor(Commons.PRAYER_BACKGROUND_COLOR[getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("settings.background_color", Commons.SETTINGS_DEFAULT_BACKGROUND_COLOR)]);
                    webView.setBackgroundColor(color);
                    findViewById(R.id.main_view).setBackgroundColor(color);
                    // Every backslash is stripped from the stored HTML before it is loaded, with
                    // no base URL.
                    webView.loadDataWithBaseURL(null, prayer.getDescription().replace("\\", ""), "text/html; charset=utf-8", "UTF-8", null);
                }
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(prayer.getFileName())) {
                    mFileName = prayer.getFileName();
                    bitmap = Utils.getBitmap(this, prayer.getFileName());
                }
                // The image block is hidden both when the prayer has no file name and when
                // Utils.getBitmap returns null.
                if (bitmap != null) {
                    findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.image)).setImageBitmap(bitmap);
                } else {
                    findViewById(R.id.image_layout).setVisibility(View.GONE);
                }

                findViewById(R.id.back).setOnClickListener(this);
                findViewById(R.id.increase_font).setOnClickListener(this);
                findViewById(R.id.decrease_font).setOnClickListener(this);
                findViewById(R.id.clickable).setOnClickListener(this);
                mCurrentFontSize = getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("settings.font_size", Commons.SETTINGS_DEFAULT_FONT_SIZE);
                mFontSizeLength = getResources().getStringArray(R.array.font_size).length;
                Utils.handleTransparentStatusBar(findViewById(R.id.my_toolbar));
                handleFontSize();
            }
        } else {
            finish();
        }
    }

    private void getSavedValues(Bundle savedInstanceState) {
        // The fallback 0 fails the positive-id check, so saved state without ids also finishes the
        // screen.
        mPrayerRalriliaId = savedInstanceState.getLong("ralrilia_prayer_id", 0);
        mMonthId = savedInstanceState.getLong("month_id", 0);
        mStatInfo = savedInstanceState.getString("stat_info");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mFullStat is set in onCreate, which runs before the first onStart, so the first start
        // already reports.
        sendStat();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            mPrayerRalriliaId = intent.getLongExtra("ralrilia_prayer_id", 0);
            mMonthId = intent.getLongExtra("month_id", 0);
            mStatInfo = intent.getStringExtra("stat_info");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("ralrilia_prayer_id", mPrayerRalriliaId);
        outState.putLong("month_id", mMonthId);
        outState.putString("stat_info", mStatInfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.clickable:
                // Puts the full-screen image fragment into R.id.container with an enter animation
                // and a pop-exit animation; adding it to the back stack lets back return to the
                // commentary.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_fragment, 0, 0, R.anim.exit_fragment).replace(R.id.container, ArtCommentaryImageFragment.newInstance(mFileName)).addToBackStack(null).commit();
                break;
            case R.id.decrease_font:
                mCurrentFontSize--;
                handleFontSize();
                break;
            case R.id.increase_font:
                mCurrentFontSize++;
                handleFontSize();
                break;
            default:
                break;
        }
    }

    private void handleFontSize() {
        // A button is enabled and fully opaque only while a step remains in its direction; at
        // index 0 or at mFontSizeLength-1 it is disabled at half alpha, so clicks cannot move the
        // index outside the array.
        findViewById(R.id.decrease_font).setEnabled(mCurrentFontSize > 0);
        findViewById(R.id.decrease_font).setAlpha(mCurrentFontSize > 0 ? 1.0f : 0.5f);
        findViewById(R.id.increase_font).setEnabled(mCurrentFontSize < (mFontSizeLength - 1));
        findViewById(R.id.increase_font).setAlpha(mCurrentFontSize < (mFontSizeLength - 1) ? 1.0f : 0.5f);
        // commit() writes synchronously, so other screens reading "settings.font_size" see the new
        // size at once.
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("settings.font_size", mCurrentFontSize).commit();
        WebView webView = findViewById(R.id.webview);
        // Each font size step away from the default changes the text zoom by 20%
        float percentage = (mCurrentFontSize - Commons.SETTINGS_DEFAULT_FONT_SIZE + getResources().getInteger(R.integer.font_additional_increase)) * Commons.FONT_SIZE_SCALE;
        // Example: at the default size with a font_additional_increase of 0, percentage is 0 and
        // the zoom is 100.
        webView.getSettings().setTextZoom((int) ((1 + percentage) * 100));
    }

    private void sendStat() {
        // Nothing is sent when the title or stat info was empty or the prayer was not found.
        if (!TextUtils.isEmpty(mFullStat)) {
            Stats.sendPageView(mFullStat, "prayer", mEventValue);
        }
    }
}
