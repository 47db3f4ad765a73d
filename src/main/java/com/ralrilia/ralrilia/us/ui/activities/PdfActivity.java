/*
 * Shows a PDF from the app's internal files directory, named by the "file" extra, with a list of
 * related mini prayers for the same month and prayer id below it. The file name, stat fields and
 * ids come from the intent on first launch and from the saved state after recreation, and the
 * screen finishes when the name is empty or the file is missing. Each mini prayer row passes its
 * click to Utils.handleMorePrayersClick, and a page view is sent on every start when an event name
 * is present.
 */
package com.ralrilia.ralrilia.us.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.barteksc.pdfviewer.PDFView;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.Stats;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.io.File;
import java.util.List;

public class PdfActivity extends BaseActivity implements View.OnClickListener {

    private String mFile;
    private String mStatInfo;
    /**
     * Related prayers for mMonthId and mPrayerRalriliaId, loaded once in onCreate.
     */
    private List<MiniPrayer> mMiniPrayer;
    private long mMonthId;
    private long mPrayerRalriliaId;
    private String mEventName;
    private String mEventValue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, so the back button and menu views exist on every path,
        // including those that finish.
        setContentView(R.layout.activity_pdf);

        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        } else {
            mFile = savedInstanceState.getString("file");
            mStatInfo = savedInstanceState.getString("stat_info");
            mEventName = savedInstanceState.getString("event_name");
            mEventValue = savedInstanceState.getString("event_value");
            mMonthId = savedInstanceState.getLong("month_id");
            mPrayerRalriliaId = savedInstanceState.getLong("ralrilia_prayer_id");
        }

        findViewById(R.id.back).setOnClickListener(this);
        if (!TextUtils.isEmpty(mFile)) {
            // The name is resolved against getFilesDir(), so only files in the app's private
            // storage are opened.
            File file = new File(getFilesDir(), mFile);
            if (file.exists()) {
                PDFView pdfView = findViewById(R.id.pdfView);
                pdfView.fromFile(file).load();
            } else {
                // finish() does not return from onCreate, so the mini prayer menu below is still
                // loaded and built.
                finish();
            }
        } else {
            finish();
        }

        mMiniPrayer = DatabaseDirect.getPrayerMenuInfo(this, mMonthId, mPrayerRalriliaId);
        setSubPrayerMenu();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Missing extras leave the strings null and both ids 0.
        if (intent != null) {
            mFile = intent.getStringExtra("file");
            mStatInfo = intent.getStringExtra("stat_info");
            mEventName = intent.getStringExtra("event_name");
            mEventValue = intent.getStringExtra("event_value");
            mMonthId = intent.getLongExtra("month_id", 0);
            mPrayerRalriliaId = intent.getLongExtra("ralrilia_prayer_id", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("file", mFile);
        outState.putString("stat_info", mStatInfo);
        outState.putString("event_name", mEventName);
        outState.putString("event_value", mEventValue);
        outState.putLong("month_id", mMonthId);
        outState.putLong("ralrilia_prayer_id", mPrayerRalriliaId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }


    private void sendStat() {
        if (!TextUtils.isEmpty(mEventName)) {
            // Example: event name "a" and value "b" send the page path "a/b" with "a" and "b" as
            // the other two arguments.
            Stats.sendPageView(mEventName + "/" + mEventValue, mEventName, mEventValue);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        sendStat();
    }

    private void setSubPrayerMenu() {
        ViewGroup container = findViewById(R.id.more_prayers_layout);
        if (mMiniPrayer != null && mMiniPrayer.size() > 0) {
            container.setVisibility(View.VISIBLE);
            // Clearing first keeps rows from piling up if the menu is built again.
            container.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int j = 0; j < mMiniPrayer.size(); j++) {
                final View view = inflater.inflate(R.layout.view_single_mini_prayer, null);
                final MiniPrayer miniPrayer = mMiniPrayer.get(j);
                Utils.applyMediumFont(view.findViewById(R.id.prayer));
                ((TextView) view.findViewById(R.id.prayer)).setText(miniPrayer.getTitle());
                view.findViewById(R.id.prayer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.handleMorePrayersClick(PdfActivity.this, miniPrayer, mMonthId, mStatInfo);
                    }
                });
                // The last row hides its separator so no line is drawn under the final entry.
                if (j == mMiniPrayer.size() - 1) {
                    view.findViewById(R.id.separator).setVisibility(View.GONE);
                }
                container.addView(view);
            }
        } else {
            // A null or empty list hides the whole block.
            container.setVisibility(View.GONE);
        }
    }
}
