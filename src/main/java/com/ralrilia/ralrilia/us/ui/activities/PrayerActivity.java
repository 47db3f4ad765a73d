/*
 * Pages through a month's prayers in a ViewPager, one PrayerFragment per id in the
 * "ralrilia_prayer_id_array" extra, opening on the page whose id equals the "ralrilia_prayer_id"
 * extra. Titles and mini prayer lists for all pages are read from the database once in onCreate,
 * and mCurrentPosition ties the pager, the bottom menu and the page view stats together. The font
 * buttons change the shared "settings.font_size" index and notify observers of the prayer content
 * URI rather than resizing views here. Page views are sent on start, on each page change and when
 * the last back-stack fragment is popped.
 */
package com.ralrilia.ralrilia.us.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.Stats;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.ui.fragments.PrayerFragment;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.util.List;

public class PrayerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * -1 until onCreate picks the start page; sendStat and setSubPrayerMenu use it as an index
     * into the per-page lists.
     */
    private int mCurrentPosition = -1;
    /**
     * One list per pager page; an entry may be null or empty, which hides the menu for that page.
     */
    private List<List<MiniPrayer>> mMiniPrayers;
    private String[] mPrayersTitles;

    private long mPrayerRalriliaId;
    private long[] mPrayersRalriliaId;
    private long mMonthId;

    private int mCurrentFontSize;
    private int mFontSizeLength;

    private String mStatInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        } else {
            getSavedValues(savedInstanceState);
        }
        // All three inputs must be present and positive or non-empty; otherwise the activity
        // finishes without a layout.
        if (mPrayerRalriliaId > 0 && mMonthId > 0 && mPrayersRalriliaId != null && mPrayersRalriliaId.length > 0) {
            setContentView(R.layout.activity_prayer);
            // Both results are indexed by pager position, in parallel with mPrayersRalriliaId.
            mMiniPrayers = DatabaseDirect.getPrayersMenuInfo(this, mMonthId, mPrayersRalriliaId);
            mPrayersTitles = DatabaseDirect.getPrayersTitles(this, mMonthId, mPrayersRalriliaId);
            ViewPager viewPager = findViewById(R.id.pager);
            viewPager.setAdapter(new PrayersAdapter(getSupportFragmentManager()));
            findViewById(R.id.back).setOnClickListener(this);
            findViewById(R.id.increase_font).setOnClickListener(this);
            findViewById(R.id.decrease_font).setOnClickListener(this);
            mCurrentFontSize = getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("settings.font_size", Commons.SETTINGS_DEFAULT_FONT_SIZE);
            mFontSizeLength = getResources().getStringArray(R.array.font_size).length;
            // Starts at the page whose id matches mPrayerRalriliaId, and falls back to the first
            // page when none matches.
            mCurrentPosition = 0;
            for (int i = 0; i < mPrayersRalriliaId.length; i++) {
                if (mPrayersRalriliaId[i] == mPrayerRalriliaId) {
                    mCurrentPosition = i;
                    break;
                }
            }
            // The page listener is added after this call, so the jump to the start page does not
            // trigger onPageSelected; the first page view comes from onStart instead.
            viewPager.setCurrentItem(mCurrentPosition);
            setSubPrayerMenu();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // The position is stored first because both the menu rebuild and the stat read
                    // mCurrentPosition.
                    mCurrentPosition = i;
                    setSubPrayerMenu();
                    sendStat();
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // true skips the content notification and the font stat, which run only after a button
            // click.
            handleFontSize(true);
        } else {
            finish();
            // No layout was set, so there are no views to color
            return;
        }
        // Both colors come from the same saved index, looked up in PRAYER_MORE_BACKGROUND_COLOR
        // and PRAYER_BACKGROUND_COLOR.
        findViewById(R.id.more_prayers_layout).setBackgroundColor(getResources().getColor(Commons.PRAYER_MORE_BACKGROUND_COLOR[getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("settings.background_color", Commons.SETTINGS_DEFAULT_BACKGROUND_COLOR)]));
        findViewById(R.id.main_view).setBackgroundColor(getResources().getColor(Commons.PRAYER_BACKGROUND_COLOR[getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("settings.background_color", Commons.SETTINGS_DEFAULT_BACKGROUND_COLOR)]));
    }

    private void getSavedValues(Bundle savedInstanceState) {
        mPrayerRalriliaId = savedInstanceState.getLong("ralrilia_prayer_id", 0);
        mMonthId = savedInstanceState.getLong("month_id", 0);
        // Null when the state has no array, which makes onCreate finish.
        mPrayersRalriliaId = savedInstanceState.getLongArray("ralrilia_prayer_id_array");
        mStatInfo = savedInstanceState.getString("stat_info");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A non-empty back stack means a fragment is shown over the pager, so the current page is
        // not reported.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            sendStat();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            mPrayerRalriliaId = intent.getLongExtra("ralrilia_prayer_id", 0);
            mMonthId = intent.getLongExtra("month_id", 0);
            mStatInfo = intent.getStringExtra("stat_info");
            mPrayersRalriliaId = intent.getLongArrayExtra("ralrilia_prayer_id_array");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("ralrilia_prayer_id", mPrayerRalriliaId);
        outState.putLong("month_id", mMonthId);
        outState.putLongArray("ralrilia_prayer_id_array", mPrayersRalriliaId);
        outState.putString("stat_info", mStatInfo);
    }

    @Override
    public void onBackPressed() {
        // With exactly one entry, this back press pops it and returns to the pager, so the page
        // view is sent just before the pop.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            sendStat();
        }
        super.onBackPressed();
    }

    private void sendStat() {
        // Every guard must hold: non-empty stat info, a titles array long enough for a
        // non-negative position, and a non-empty title for that page; example: stat info "a" and
        // title "b" give the page path "/prayer/a/b" and the value "a/b".
        if (!TextUtils.isEmpty(mStatInfo) && mPrayersTitles != null && mPrayersTitles.length > mCurrentPosition && mCurrentPosition >= 0
                && mPrayersTitles[mCurrentPosition] != null && !TextUtils.isEmpty(mPrayersTitles[mCurrentPosition])) {
            Stats.sendPageView("/prayer/" + mStatInfo + "/" + mPrayersTitles[mCurrentPosition] ,"prayer", mStatInfo + "/" + mPrayersTitles[mCurrentPosition]);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.decrease_font:
                mCurrentFontSize--;
                handleFontSize(false);
                break;
            case R.id.increase_font:
                mCurrentFontSize++;
                handleFontSize(false);
                break;
        }
    }

    private void setSubPrayerMenu() {
        // When no list exists for the position, the container keeps whatever it showed before.
        if (mMiniPrayers != null && mMiniPrayers.size() > mCurrentPosition) {
            ViewGroup container = findViewById(R.id.more_prayers_layout);
            if (mMiniPrayers.get(mCurrentPosition) != null && mMiniPrayers.get(mCurrentPosition).size() > 0) {
                container.setVisibility(View.VISIBLE);
                // Rows from the previous page are removed before this page's rows are added.
                container.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(this);
                for (int j = 0; j < mMiniPrayers.get(mCurrentPosition).size(); j++) {
                    final View view = inflater.inflate(R.layout.view_single_mini_prayer, null);
                    final MiniPrayer miniPrayer = mMiniPrayers.get(mCurrentPosition).get(j);
                    Utils.applyMediumFont(view.findViewById(R.id.prayer));
                    ((TextView) view.findViewById(R.id.prayer)).setText(miniPrayer.getTitle());
                    view.findViewById(R.id.prayer).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.handleMorePrayersClick(PrayerActivity.this, miniPrayer, mMonthId, mStatInfo);
                        }
                    });
                    // The last row hides its separator.
                    if (j == mMiniPrayers.get(mCurrentPosition).size() - 1) {
                        view.findViewById(R.id.separator).setVisibility(View.GONE);
                    }
                    container.addView(view);
                }
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    private void handleFontSize(boolean initial) {
        // Each button is disabled at half alpha once its end of R.array.font_size is reached
        // (index 0 or length-1), so clicks keep the index inside the array.
        findViewById(R.id.decrease_font).setEnabled(mCurrentFontSize > 0);
        findViewById(R.id.decrease_font).setAlpha(mCurrentFontSize > 0 ? 1.0f : 0.5f);
        findViewById(R.id.increase_font).setEnabled(mCurrentFontSize < (mFontSizeLength - 1));
        findViewById(R.id.increase_font).setAlpha(mCurrentFontSize >= (mFontSizeLength - 1) ? 0.5f : 1.0f);
        // commit() writes synchronously, so the new size is stored before observers are notified
        // below.
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("settings.font_size", mCurrentFontSize).commit();
        if (!initial) {
            // The text is not resized here; anything observing PrayerEntry.CONTENT_URI is told of
            // the change, and the stat label is the font_size entry at the new index.
            getContentResolver().notifyChange(DatabaseContract.PrayerEntry.CONTENT_URI, null);
            Stats.sendStat("fontsize", "change", getResources().getStringArray(R.array.font_size)[mCurrentFontSize]);
        }
    }

    /**
     * Builds pages on demand from the id array; the page count is that array's length.
     */
    private class PrayersAdapter extends FragmentStatePagerAdapter {

        public PrayersAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPrayersRalriliaId.length;
        }

        @Override
        public Fragment getItem(int i) {
            return PrayerFragment.newInstance(mPrayersRalriliaId[i], mMonthId);
        }
    }

    public void showBottomLayout() {
        // The cast needs appBar's layout params to be CoordinatorLayout.LayoutParams, so appBar
        // must sit directly in a CoordinatorLayout.
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) findViewById(R.id.appBar).getLayoutParams();
        CoordinatorLayout.Behavior behavior = p.getBehavior();
        if (behavior != null) {
            // Hands the behavior a fling of -10000 on the y axis, marked as consumed, with the
            // coordinator and app bar as arguments and no target view.
            behavior.onNestedFling((CoordinatorLayout) findViewById(R.id.coordinator_layout), findViewById(R.id.appBar), null, 0, -10000, true);
            View viewGroup = findViewById(R.id.more_prayers_layout);
            // A menu that is GONE (no rows for this page) stays hidden; otherwise it is made
            // visible and its translation is reset to 0.
            if (viewGroup.getVisibility() != View.GONE) {
                viewGroup.setVisibility(View.VISIBLE);
                viewGroup.setTranslationY(0);
            }
        }
    }
}
