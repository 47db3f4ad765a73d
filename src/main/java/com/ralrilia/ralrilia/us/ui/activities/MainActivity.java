/*
 * Drives the home screen, which pages through the days of one month and swaps that month when the
 * user picks another date. handleMonthChange sets the current month and (re)starts a CursorLoader;
 * onLoadFinished turns the cursor into the mDays list that DaysAdapter pages over, and it picks
 * the page to show. onDateSet routes a picked date either to a page of the loaded month, to
 * another month, or to a purchase or subscribe screen for months without rights. Local broadcasts
 * from the download service drive retries, cover and ad refreshes while the activity is started. A
 * statically held music service binding backs the static playback helpers.
 */
package com.ralrilia.ralrilia.us.ui.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.CommonsBase;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.Stats;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Advertisement;
import com.ralrilia.ralrilia.us.data.model.Day;
import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.services.DownloadService;
import com.ralrilia.ralrilia.us.data.services.MusicService;
import com.ralrilia.ralrilia.us.ui.dialogs.DatePickerDialog;
import com.ralrilia.ralrilia.us.ui.fragments.CoverFragment;
import com.ralrilia.ralrilia.us.ui.fragments.MenuFragment;
import com.ralrilia.ralrilia.us.ui.fragments.settings.LoginCreateFragment;
import com.ralrilia.ralrilia.us.ui.fragments.settings.ManageMemoryFragment;
import com.ralrilia.ralrilia.us.ui.fragments.settings.PromoCodeDisplayFragment;
import com.ralrilia.ralrilia.us.ui.fragments.settings.PromoCodeFragment;
import com.ralrilia.ralrilia.us.ui.fragments.settings.SettingsFragment;
import com.ralrilia.ralrilia.us.ui.views.FocusPointImageView;
import com.ralrilia.ralrilia.us.utils.Utils;
import com.ralrilia.ralrilia.us.utils.iab.IabHelper;
import com.ralrilia.ralrilia.us.utils.iab.IabResult;
import com.ralrilia.ralrilia.us.utils.iab.Purchase;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Id of the month whose days are loaded, or -1 before any month is set; getLoaderId derives
     * the loader id from it.
     */
    private long mCurrentMonthId = -1;

    private ViewPager mViewPager;

    /**
     * Days of the current month in cursor order (month_of_year, day_of_month), so a pager position
     * is a zero-based day index: position 0 is day 1.
     */
    private List<Day> mDays = new ArrayList<>();

    /**
     * Zero-based day index saved by onDateSet when it switches month; onLoadFinished consumes it
     * once the new month's days arrive, then resets it to -1.
     */
    private int mDaySet = -1;

    /**
     * Date, in millis, of a month shown without rights; kept so a later login broadcast or
     * updatePossiblyHP can re-run onDateSet with it.
     */
    private long mDateSet = -1;

    /**
     * Pages over mDays and builds one MenuFragment per day; it must be notified whenever mDays is
     * cleared or refilled.
     */
    private class DaysAdapter extends FragmentPagerAdapter {

        public DaysAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mDays.size();
        }

        @Override
        public Fragment getItem(int position) {
            return MenuFragment.newInstance(mDays.get(position), mCurrentMonthId, false, -1, Commons.STAT_YEAR_MONTH_DAY_FORMAT.format(getDateFromPosition(position)));
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, which is
         * needed because a month change replaces the whole list.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * FragmentPagerAdapter tags its cached fragments with this id, so using the Day id keeps a
         * page of one month from being reused for a different day.
         */
        @Override
        public long getItemId(int position) {
            return mDays.get(position).getId();
        }

    }

    /**
     * Static, so the static play, pause and query helpers can reach the service from anywhere; it
     * stays null until the connection callback fires.
     */
    private static MusicService sMusicService;

    private static boolean sBound;

    /**
     * One connection shared by all instances; onCreate binds with it and onDestroy unbinds with it
     * only while sBound is true.
     */
    private static ServiceConnection sConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            sMusicService = binder.getService();
            sBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sBound = false;
        }

    };

    /**
     * Prompts for account creation when a purchase token is stored but no password is.
     */
    private void checkIfNeedToCreateAccount() {
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(sharedPreferences.getString("settings.purchase_token", ""))
            && TextUtils.isEmpty(sharedPreferences.getString("settings.password", ""))) {

            // The counter starts at 0, so the prompt shows on the first such open and then on
            // every tenth: counts 0, 10, 20.
            int counter = sharedPreferences.getInt("settings.app_open_counter", 0);
            if (counter % 10 == 0) {
                getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_fragment, 0, 0, R.anim.exit_fragment)
                    .replace(R.id.container, LoginCreateFragment.newInstance(Commons.SETTINGS_CREATE_MODE))
                    .addToBackStack(null)
                    .commit();
            }

            // Incremented only while the token-without-password condition holds; commit writes
            // synchronously so the next open reads the new count.
            sharedPreferences.edit().putInt("settings.app_open_counter", ++counter).commit();
        }
    }

    /**
     * Lets onLoadFinished move the pager to a day only once after creation or after a date pick,
     * so later reloads of the same month keep the user's page.
     */
    private boolean mCanChangeDateOnLoadFinished = false;

    /**
     * Set by the first non-empty load so onDateSet(now) runs once per activity instance.
     */
    private boolean mInitialChangeOfDate = false;

    @Override
    protected void onCreate(@Nullable Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_main);

        // Armed here so the first load positions the pager on today.
        mCanChangeDateOnLoadFinished = true;

        Utils.applyRegularFont(findViewById(R.id.day_number));
        Utils.applyRegularFont(findViewById(R.id.loading));
        Utils.applyRegularFont(findViewById(R.id.info_message));
        Utils.applyRegularFont(findViewById(R.id.saints));
        Utils.applyLightFont(findViewById(R.id.month));
        Utils.applyRegularFont(findViewById(R.id.day_name));
        Utils.applyRegularFont(findViewById(R.id.month_no_access));
        Utils.applyRegularFont(findViewById(R.id.info_no_access));
        Utils.applyMediumFont(findViewById(R.id.button_log_in));
        Utils.applyMediumFont(findViewById(R.id.button_subscribe));
        Utils.applyMediumFont(findViewById(R.id.button_buy));

        DaysAdapter adapter = new DaysAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);
        // Page changes refresh the header and send a page-view stat for the newly shown day.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // nothing
            }

            @Override
            public void onPageSelected(int position) {
                setDayInfo(position);
                sendStat();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing
            }

        });

        // Uses the stored current month; a value of 0 or less shows the retry message instead of
        // loading.
        handleMonthChange(Utils.getCurrentMonthId(this));

        // Created here and registered only between onStart and onStop, so broadcasts sent while
        // the activity is stopped are not received.
        mServiceFeedbackReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Commons.BROADCAST_CURRENT_MONTH_CHANGED)) {
                    // A month-changed broadcast is applied only when no month is loaded yet, so it
                    // never moves the user away from a month they chose.
                    if (mCurrentMonthId == -1) {
                        handleMonthChange(Utils.getCurrentMonthId(MainActivity.this));
                    }
                } else if (intent.getAction().equals(Commons.BROADCAST_OTHER_RESOURCES_DOWNLOADED)) {
                    setCover();
                } else if (intent.getAction().equals(Commons.BROADCAST_ADS_DOWNLOADED)) {
                    setAds();
                } else if (intent.getAction().equals(Commons.BROADCAST_USER_LOGGED)) {
                    // After a login, a month that was shown without rights is checked again, since
                    // the user may now have access.
                    if (mDateSet > 0) {
                        onDateSet(mDateSet);
                    }
                } else if (intent.getAction().equals(Commons.BROADCAST_DOWNLOAD_MONTH_ERROR)) {
                    // Only an error for the month on screen replaces the spinner with the retry
                    // message; errors for other months are ignored.
                    long id = intent.getLongExtra("month_id", -1);

                    if (id == mCurrentMonthId) {
                        findViewById(R.id.loading_layout).setVisibility(View.GONE);
                        findViewById(R.id.info_message).setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        findViewById(R.id.arrow_left).setOnClickListener(this);
        findViewById(R.id.arrow_right).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.calendar).setOnClickListener(this);
        findViewById(R.id.clickable).setOnClickListener(this);
        findViewById(R.id.info_message).setOnClickListener(this);

        Utils.handleTransparentStatusBar(findViewById(R.id.top_part));

        // Runs each time the activity is created, which is what the open counter counts.
        checkIfNeedToCreateAccount();

        setAds();

        Intent intent = new Intent(this, MusicService.class);
        // BIND_AUTO_CREATE starts the service if needed; the static fields are filled later in
        // onServiceConnected.
        bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns null when the service is not yet bound.
     */
    public static MiniPrayer getCurrentPlaying() {
        if (sMusicService != null) {
            return sMusicService.getCurrent();
        }

        return null;
    }

    public static boolean isPlaying() {
        if (sMusicService != null) {
            return sMusicService.isPlaying();
        }

        return false;
    }

    /**
     * play, pause and resume do nothing until the service connection has been made.
     */
    public static void play(MiniPrayer prayer) {
        if (sMusicService != null) {
            sMusicService.play(prayer);
        }
    }

    public static void pause() {
        if (sMusicService != null) {
            sMusicService.pause();
        }
    }

    public static void resume() {
        if (sMusicService != null) {
            sMusicService.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (sBound) {
            unbindService(sConnection);
            sBound = false;
            // Android destroys the unbound service and releases its player, so the static methods
            // wait for the next connection.
            sMusicService = null;
        }
    }

    @Override
    public void onBackPressed() {
        // With exactly one entry, this back press pops the last fragment and returns to the day
        // pages, so the home page view is counted before the pop.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) { // returning to the home page
            sendStat();
        } else {
            // a shown big banner is closed first
            if (findViewById(R.id.rest_big_banner) != null) {
                ((ViewGroup) findViewById(R.id.ads_container)).removeAllViews();
                return;
            }

            // From either promo code screen, back returns straight to Settings; with flags 0,
            // popBackStackImmediate keeps the Settings entry and pops everything above it.
            if (getSupportFragmentManager().findFragmentByTag(PromoCodeFragment.TAG) != null
                    || getSupportFragmentManager().findFragmentByTag(PromoCodeDisplayFragment.TAG) != null) {
                getSupportFragmentManager().popBackStackImmediate(SettingsFragment.TAG, 0);
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.arrow_left:
                if (mViewPager != null) {
                    // The arrows stop at the first and last loaded day instead of wrapping.
                    if (mViewPager.getCurrentItem() > 0) {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                    }
                }
                break;

            case R.id.arrow_right:
                if (mViewPager != null) {
                    if (mViewPager.getCurrentItem() < mDays.size() - 1) {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    }
                }
                break;

            case R.id.settings:
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_fragment, 0, 0, R.anim.exit_fragment)
                        .replace(R.id.container, SettingsFragment.newInstance())
                        .addToBackStack(SettingsFragment.TAG)
                        .commit();

                break;

            case R.id.calendar:
                // The -1 values are passed to the picker when no day is loaded.
                int year = -1;
                int month = -1;
                int day = -1;

                // Takes the date of the page on screen so the picker opens on it, and logs the
                // opened month.
                if (mViewPager != null && mDays != null && mViewPager.getCurrentItem() < mDays.size()) {
                    if (mDays.get(mViewPager.getCurrentItem()) != null) {
                        year = mDays.get(mViewPager.getCurrentItem()).getYear();
                        month = mDays.get(mViewPager.getCurrentItem()).getMonthOfYear();
                        day = mDays.get(mViewPager.getCurrentItem()).getDayOfMonth();

                        Stats.sendStat("calendar", "open_calendar", (Commons.STAT_YEAR_MONTH_FORMAT.format(getDateFromPosition(mViewPager.getCurrentItem()))));
                    }
                }

                DatePickerDialog.newInstance(year, month, day, 0L, 0L).show(getSupportFragmentManager(), DatePickerDialog.TAG);
                break;

            case R.id.clickable:
                getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_fragment, 0, 0, R.anim.exit_fragment)
                    .replace(R.id.container, CoverFragment.newInstance(mCurrentMonthId))
                    .addToBackStack(null)
                    .commit();
                break;

            case R.id.info_message:
                // Retry for a failed load: with a known month only that month is downloaded again,
                // otherwise the initial download runs.
                if (Utils.isNetworkAvailable(MainActivity.this)) {
                    if (mCurrentMonthId > 0) {
                        DownloadService.downloadMonth(this, mCurrentMonthId);
                    } else {
                        DownloadService.initialDownload(this, false);
                    }

                    findViewById(R.id.info_message).setVisibility(View.GONE);
                    findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
                } else {
                    Snackbar.make(findViewById(R.id.loading_layout), R.string.hp_no_network, Snackbar.LENGTH_LONG).show();
                }

                break;
        }
    }

    /**
     * The loader id is the base constant plus the month id cast to int, so each month gets its own
     * loader; month 7 uses LOADER_DAYS + 7.
     */
    private int getLoaderId() {
        return (int) mCurrentMonthId + Commons.LOADER_DAYS;
    }

    /**
     * Restarts an existing loader for this month so it queries again, or creates one the first
     * time; nothing happens while no month is set.
     */
    private void handleLoader() {
        if (mCurrentMonthId > 0) {
            Loader loader = LoaderManager.getInstance(this).getLoader(getLoaderId());

            if (loader != null) {
                LoaderManager.getInstance(this).restartLoader(getLoaderId(), null, MainActivity.this);
            } else {
                LoaderManager.getInstance(this).initLoader(getLoaderId(), null, MainActivity.this);
            }
        }
    }

    /**
     * Switches the screen to another month: it empties the pager, shows the spinner, replaces the
     * loader and reacts to the month's download state. A repeated id does nothing.
     */
    private void handleMonthChange(long monthId) {
        if (monthId > 0) {
            if (monthId != mCurrentMonthId) {
                mDays.clear();
                mViewPager.getAdapter().notifyDataSetChanged();

                findViewById(R.id.pager_layout).setVisibility(View.GONE);
                findViewById(R.id.no_access_layout).setVisibility(View.GONE);
                findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);

                // The previous month's loader is destroyed, so its cursor is not kept open.
                LoaderManager.getInstance(this).destroyLoader(getLoaderId());
                // Assigned only after destroyLoader above, because getLoaderId reads
                // mCurrentMonthId and must still name the old month there.
                mCurrentMonthId = monthId;
                mCurrentMonth = DatabaseDirect.getMonth(this, monthId);

                // A month whose content is not downloaded starts its download; the loader then
                // shows it once the rows exist.
                if (mCurrentMonth.getState() == Commons.MONTH_STATE_RIGHTS_NOT_DOWNLOADED) {
                    DownloadService.downloadMonth(this, mCurrentMonthId);
                } else if (mCurrentMonth.getState() == Commons.MONTH_STATE_RIGHTS_DOWNLOADED_CAN_BE_UPDATED) {
                    // Duration is given in milliseconds, so the update hint stays for 10 seconds
                    // and its action opens the memory management screen.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.main_view), R.string.settings_manage_month_can_be_updated, 10000);
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setMaxLines(Integer.MAX_VALUE);
                    snackbar.setAction(R.string.settings_header, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            MainActivity.this.getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.anim.enter_fragment, 0, 0, R.anim.exit_fragment)
                                    .replace(R.id.container, ManageMemoryFragment.newInstance())
                                    .addToBackStack(null)
                                    .commit();
                        }

                    });

                    snackbar.show();
                }

                // Cover and loader both depend on mCurrentMonth and mCurrentMonthId, so they run
                // after both are set.
                setCover();

                handleLoader();
            }
        } else {
            // Month id 0 or less means no month is known yet; the user gets the retry message, and
            // a no-network note when offline.
            findViewById(R.id.loading_layout).setVisibility(View.GONE);
            findViewById(R.id.info_message).setVisibility(View.VISIBLE);

            if (!Utils.isNetworkAvailable(this)) {
                Snackbar.make(findViewById(R.id.loading_layout), R.string.hp_no_network, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private BroadcastReceiver mServiceFeedbackReceiver;

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Commons.BROADCAST_CURRENT_MONTH_CHANGED);
        filter.addAction(Commons.BROADCAST_DOWNLOAD_MONTH_ERROR);
        filter.addAction(Commons.BROADCAST_OTHER_RESOURCES_DOWNLOADED);
        filter.addAction(Commons.BROADCAST_USER_LOGGED);
        filter.addAction(Commons.BROADCAST_ADS_DOWNLOADED);

        // Registered here and removed in onStop, matching the visible lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceFeedbackReceiver, filter);

        // Returning to the activity with fragments on the back stack does not count a home page
        // view.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) { // only when the home page is on top
            sendStat();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Guards the case where onCreate did not get as far as creating the receiver.
        if (mServiceFeedbackReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceFeedbackReceiver);
        }
    }

    /**
     * Sends a page view for the shown day, formatted as year-month-day, and only when the pager
     * position points into mDays.
     */
    private void sendStat() {
        if (mViewPager != null && mViewPager.getCurrentItem() >= 0) {
            if (mDays != null && mDays.size() > mViewPager.getCurrentItem()) {
                Stats.sendPageView("/homepage/" + (Commons.STAT_YEAR_MONTH_DAY_FORMAT.format(getDateFromPosition(mViewPager.getCurrentItem()))),
                        "homepage", (Commons.STAT_YEAR_MONTH_DAY_FORMAT.format(getDateFromPosition(mViewPager.getCurrentItem()))));
            }
        }
    }

    private Month mCurrentMonth;

    /**
     * Shows the month cover with its focus point; when the month has no cover path the cover
     * layout keeps its current visibility.
     */
    private void setCover() {
        if (mCurrentMonth != null && mCurrentMonth.getCover() != null && !TextUtils.isEmpty(mCurrentMonth.getCover().getPath())) {
            Bitmap bitmap = Utils.getBitmap(this, mCurrentMonth.getCover().getPath());

            if (bitmap != null) {
                findViewById(R.id.cover_layout).setVisibility(View.VISIBLE);
                ((FocusPointImageView)findViewById(R.id.cover)).setFocusPoint(mCurrentMonth.getCover().getFocusX(), mCurrentMonth.getCover().getFocusY());
                ((ImageView)findViewById(R.id.cover)).setImageBitmap(bitmap);
            } else {
                // A cover path that yields no bitmap hides the cover area.
                findViewById(R.id.cover_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the ad area from scratch, so calling it again after new ads are downloaded replaces
     * any banner already shown.
     */
    private void setAds() {
        final ViewGroup adsContainer = findViewById(R.id.ads_container);
        adsContainer.removeAllViews();

        // Ads are shown only while online, because the image is loaded from its URL.
        if (Ralrilia.sAdvertisements != null && Utils.isNetworkAvailable(this)) {
            long now = System.currentTimeMillis();

            // only the first currently valid advertisement is shown
            for (final Advertisement advertisement : Ralrilia.sAdvertisements) {
                // An ad qualifies only while now lies strictly between its start and end dates and
                // it has both an image URL and a redirect URL.
                if (advertisement != null && advertisement.getStartDate() < now && advertisement.getEndDate() > now
                        && !TextUtils.isEmpty(advertisement.getImageUrl()) && !TextUtils.isEmpty(advertisement.getRedirectUrl())) {
                    View banner = LayoutInflater.from(this)
                            .inflate(advertisement.isInterstitial() ? R.layout.view_banner_big : R.layout.view_banner_small, null);

                    Picasso.get().load(advertisement.getImageUrl()).into(((ImageView) banner.findViewById(R.id.banner_ad_image)));
                    banner.findViewById(R.id.open_ad_clickable).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Utils.openCustomTabs(MainActivity.this, advertisement.getRedirectUrl());
                        }

                    });
                    banner.findViewById(R.id.close_ad_clickable).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            adsContainer.removeAllViews();
                        }

                    });

                    // Only the big banner layout contains this view; tapping the area around the
                    // card closes the ad, and onBackPressed checks for the same view.
                    if (banner.findViewById(R.id.rest_big_banner) != null) {
                        banner.findViewById(R.id.rest_big_banner).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                adsContainer.removeAllViews();
                            }

                        });
                    }

                    adsContainer.addView(banner);
                    // An interstitial makes the container fill the screen; a small banner makes it
                    // wrap its content.
                    adsContainer.getLayoutParams().height = advertisement.isInterstitial() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                    adsContainer.getLayoutParams().width = !advertisement.isInterstitial() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;

                    if (!advertisement.isInterstitial()) {
                        // A small banner is sized to the configured width in pixels, or scaled
                        // down to the screen width with the same aspect ratio.
                        final int width = Utils.getScreenWidth(this);
                        final int maxWidth = Utils.dpToPx(this, Commons.BANNER_AD_WIDTH);

                        if (width > maxWidth) {
                            banner.getLayoutParams().width = maxWidth;
                            banner.getLayoutParams().height = Utils.dpToPx(this, Commons.BANNER_AD_HEIGHT);
                        } else {
                            // Example: screen 720 px and maxWidth 900 px give ratio 0.8, so the
                            // width becomes 720 px and the height 0.8 times the configured height.
                            float ratio = (float)width / maxWidth;
                            banner.getLayoutParams().width = (int) (maxWidth * ratio);
                            banner.getLayoutParams().height = (int) (Utils.dpToPx(this, Commons.BANNER_AD_HEIGHT) * ratio);
                        }
                    } else {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) banner.findViewById(R.id.big_banner_card_view).getLayoutParams();
                        // The big banner card is square on tablets and 3:4 on other devices.
                        params.dimensionRatio = getResources().getBoolean(R.bool.is_tablet) ? "1:1" : "3:4";
                    }

                    break;
                }
            }
        }
    }

    /**
     * Builds a Date for the day at a pager position; Calendar.set only changes the date fields, so
     * the time of day stays at the current time.
     */
    private Date getDateFromPosition(int position) {
        Calendar c = Calendar.getInstance(CommonsBase.EDITION_LOCALE);
        // Calendar.set treats the month argument as zero-based, and getMonthOfYear is passed to it
        // unchanged.
        c.set(mDays.get(position).getYear(), mDays.get(position).getMonthOfYear(), mDays.get(position).getDayOfMonth());

        return c.getTime();
    }

    /**
     * Updates the header (day number, month and year, weekday, saints) and shows each arrow only
     * when there is a neighbouring day; INVISIBLE keeps the arrow's space in the layout.
     */
    private void setDayInfo(int position) {
        if (mDays != null && mDays.size() > position) {
            Day day = mDays.get(position);

            Calendar c = Calendar.getInstance(CommonsBase.EDITION_LOCALE);
            c.set(day.getYear(), day.getMonthOfYear(), day.getDayOfMonth());

            Date date = c.getTime();
            ((TextView) findViewById(R.id.day_number)).setText(String.valueOf(day.getDayOfMonth()));
            ((TextView) findViewById(R.id.month)).setText(WordUtils.capitalizeFully(Commons.MONTH_YEAR_FORMAT.format(date)));
            ((TextView) findViewById(R.id.day_name)).setText(Commons.DAY_OF_WEEK_FORMAT.format(date));

            if (!TextUtils.isEmpty(day.getName())) {
                findViewById(R.id.saints_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.saints)).setText(Html.fromHtml(day.getName()));
            } else {
                findViewById(R.id.saints_layout).setVisibility(View.GONE);
            }

            // Example: in a 30-day month, position 0 hides the left arrow and position 29 hides
            // the right one.
            findViewById(R.id.arrow_left).setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.arrow_right).setVisibility(position < (mDays.size() - 1) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2810 is the request code both purchase flows below pass in, so only those results are
        // handed to the billing helper.
        if (requestCode == 2810) {
            if (Ralrilia.sIabHelper != null) {
                Ralrilia.sIabHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Shows the screen for a month the user has no rights to, with login, buy and subscribe
     * options that depend on login state, product id and how the date compares with the current
     * month.
     */
    private void handleNoRightsMonth(final long date, final Month month) {
        findViewById(R.id.pager_layout).setVisibility(View.GONE);
        findViewById(R.id.info_message).setVisibility(View.GONE);
        findViewById(R.id.no_access_layout).setVisibility(View.VISIBLE);

        // Logged-in users do not see the login button; the text differs depending on whether the
        // user ever had a subscription.
        if (Ralrilia.sIsLogged) {
            findViewById(R.id.button_log_in).setVisibility(View.GONE);

            SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            boolean hadAnySubscription = sharedPreferences.getBoolean("settings.had_any_subscription", false);

            ((TextView) findViewById(R.id.info_no_access)).setText(hadAnySubscription ? R.string.hp_no_access : R.string.hp_no_access_simple);
        } else {
            ((TextView) findViewById(R.id.info_no_access)).setText(R.string.hp_no_access_simple);
            findViewById(R.id.button_log_in).setVisibility(View.VISIBLE);
        }

        // Midnight on the first day of the current month in the device time zone, used to decide
        // whether subscribing is offered.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        final long startMonthDate = calendar.getTimeInMillis();

        ((TextView) findViewById(R.id.month_no_access)).setText(WordUtils.capitalizeFully(Commons.MONTH_YEAR_FORMAT.format(new Date(date))));
        ((TextView) findViewById(R.id.button_buy)).setText(getString(R.string.hp_buy,
                Commons.MONTH_YEAR_FORMAT.format(new Date(date)).toUpperCase(), month.getMonthPrice()));

        // Opens the login screen in mode 0.
        findViewById(R.id.button_log_in).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.this.getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_fragment, 0, 0, R.anim.exit_fragment)
                        .replace(R.id.container, LoginCreateFragment.newInstance(0))
                        .addToBackStack(null)
                        .commit();
            }

        });

        // Without a product id the month cannot be bought on its own, so the buy button is hidden.
        if (TextUtils.isEmpty(month.getProductId())) {
            findViewById(R.id.button_buy).setVisibility(View.GONE);
        } else {
            findViewById(R.id.button_buy).setVisibility(View.VISIBLE);

            findViewById(R.id.button_buy).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Ralrilia.sIabHelper.launchPurchaseFlow(MainActivity.this, month.getProductId(), 2810, new IabHelper.OnIabPurchaseFinishedListener() {

                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                if (result.isSuccess()) {
                                    Stats.sendStat("purchase", "purchase", month.getProductId());

                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("state", 1);

                                    // Marks the month as having rights only if its row is still in
                                    // state 0, then re-runs onDateSet, which now takes the state 1
                                    // branch and loads the month.
                                    getContentResolver().update(DatabaseContract.MonthEntry.CONTENT_URI, contentValues,
                                            "_id = ? AND state = ?",
                                            new String[] {String.valueOf(month.getId()), String.valueOf(0)});

                                    MainActivity.this.onDateSet(date);
                                }
                            }

                        });
                    } catch (Exception e) {
                        Utils.handleException(e);
                    }
                }

            });
        }

        // Subscribing is offered only for dates after the start of the current month; example:
        // when today is in March, a February date hides the button and a March or April date shows
        // it.
        if (startMonthDate < date) {
            findViewById(R.id.button_subscribe).setVisibility(View.VISIBLE);

            findViewById(R.id.button_subscribe).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Ralrilia.sIabHelper.launchSubscriptionPurchaseFlow(MainActivity.this, getString(R.string.app_subscription_product_id), 2810, new IabHelper.OnIabPurchaseFinishedListener() {

                            @Override
                            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                                if (result.isSuccess()) {
                                    Stats.sendStat("subscribe", "subscribe", Commons.STAT_YEAR_MONTH_FORMAT.format(new Date(startMonthDate)));

                                    // Subscription rights are recorded from the purchase time
                                    // before onDateSet re-checks the month.
                                    DatabaseDirect.handleSubscription(MainActivity.this, purchase.getPurchaseTime());
                                    MainActivity.this.onDateSet(date);

                                    // Storing the token is what makes checkIfNeedToCreateAccount
                                    // prompt for an account on later opens while no password is
                                    // stored.
                                    MainActivity.this.getSharedPreferences("settings", Context.MODE_PRIVATE)
                                            .edit()
                                            .putString("settings.purchase_token", purchase.getToken())
                                            .commit();

                                    // A logged-in user is logged in again from saved data;
                                    // otherwise the account screen opens in mode 1.
                                    if (Ralrilia.sIsLogged) {
                                        DownloadService.loginUserFromSave(MainActivity.this);
                                    } else {
                                        MainActivity.this.getSupportFragmentManager()
                                                .beginTransaction()
                                                .setCustomAnimations(R.anim.enter_fragment, 0, 0, R.anim.exit_fragment)
                                                .replace(R.id.container, LoginCreateFragment.newInstance(1))
                                                .addToBackStack(null)
                                                .commit();
                                    }
                                }
                            }

                        });
                    } catch (Exception e) {
                        Utils.handleException(e);
                    }
                }

            });
        } else {
            findViewById(R.id.button_subscribe).setVisibility(View.GONE);
        }
    }

    public long getCurrentMonthId() {
        return mCurrentMonthId;
    }

    /**
     * Entry point for a picked date from the picker, login, purchase and the first load; the date
     * is in millis and read in the device time zone.
     */
    public void onDateSet(long date) {
        // Cleared first; only the no-rights branch sets it again.
        mDateSet = -1;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);

        int yearPicked = calendar.get(Calendar.YEAR);
        int monthPicked = calendar.get(Calendar.MONTH) + 1;
        // Converted to a zero-based page index: the 1st becomes 0 and the 15th becomes 14.
        int dayOfMonthPicked = calendar.get(Calendar.DAY_OF_MONTH) - 1;

        if (mDays != null && mDays.size() > 0) {
            calendar.set(Calendar.YEAR, mDays.get(0).getYear());
            calendar.set(Calendar.MONTH, mDays.get(0).getMonthOfYear());
            calendar.set(Calendar.DAY_OF_MONTH, mDays.get(0).getDayOfMonth());

            calendar.getTimeInMillis();

            calendar.set(Calendar.YEAR, mDays.get(mDays.size() - 1).getYear());
            calendar.set(Calendar.MONTH, mDays.get(mDays.size() - 1).getMonthOfYear());
            calendar.set(Calendar.DAY_OF_MONTH, mDays.get(mDays.size() - 1).getDayOfMonth());

            calendar.getTimeInMillis();
        }

        // Same month: jump to the day if it is loaded. Another month: look it up and decide by its
        // state.
        if (mViewPager != null) {
            // the picked date is in the month already shown
            if (mCurrentMonth != null && mCurrentMonth.getYear() == yearPicked && mCurrentMonth.getMonthNumber() == monthPicked) {
                if (mDays != null) {
                    // A current month with no loaded days shows the retry message instead of a
                    // page.
                    if (mDays.size() == 0) {
                        findViewById(R.id.no_access_layout).setVisibility(View.GONE);
                        findViewById(R.id.info_message).setVisibility(View.VISIBLE);
                    } else if (dayOfMonthPicked < mDays.size()) {
                        findViewById(R.id.pager_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.no_access_layout).setVisibility(View.GONE);

                        mViewPager.setCurrentItem(dayOfMonthPicked);
                    }
                }
            } else {
                // monthPicked is 1-based here, as it is in the comparison with getMonthNumber
                // above.
                Month month = DatabaseDirect.getMonth(this, monthPicked, yearPicked);

                if (month == null) {
                    Snackbar.make(findViewById(R.id.main_view), R.string.settings_manage_month_not_available, Snackbar.LENGTH_LONG).show();
                } else {
                    // State 0 means no rights; states 1 to 4 load the month; any other state
                    // changes nothing.
                    switch (month.getState()) {
                        case 0:
                            // Remembered so a later login or updatePossiblyHP can retry this date.
                            mDateSet = date;
                            handleNoRightsMonth(date, month);
                            break;

                        case 2:
                        case 3:
                        case 4:
                            findViewById(R.id.no_access_layout).setVisibility(View.GONE);

                            // handleMonthChange starts the load; the picked day is applied by
                            // onLoadFinished through mDaySet.
                            handleMonthChange(month.getId());

                            mDaySet = dayOfMonthPicked;
                            break;

                        case 1:
                            handleMonthChange(month.getId());

                            mDaySet = dayOfMonthPicked;
                            break;

                    }
                }
            }
        }
    }

    /**
     * Builds a loader only for the current month's id; ids of earlier months return null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == getLoaderId() && mCurrentMonthId > 0) {
            return new CursorLoader(
                    this,
                    DatabaseContract.DayEntry.buildDayMonthUri(mCurrentMonthId),
                    null,
                    null,
                    null,
                    "month_of_year, day_of_month"
            );
        }

        return null;
    }

    /**
     * Re-checks a date that was shown without rights, for callers that may have changed the user's
     * access.
     */
    public void updatePossiblyHP() {
        if (mDateSet != -1) {
            onDateSet(mDateSet);
        }
    }

    /**
     * Rebuilds mDays from the cursor, refreshes the loading, retry and no-access views, then picks
     * the page to show.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == getLoaderId()) {
            if (data != null && !data.isClosed()) {
                // The list is rebuilt from the cursor on each delivery, so repeated loads never
                // duplicate days.
                mDays.clear();

                if (data.moveToFirst()) {
                    while (!data.isAfterLast()) {
                        mDays.add(Day.newInstance(data));

                        data.moveToNext();
                    }
                }

                // Must follow the list change, since the adapter reads mDays directly.
                mViewPager.getAdapter().notifyDataSetChanged();

                findViewById(R.id.pager_layout).setVisibility(mDays.size() > 0 ? View.VISIBLE : View.GONE);

                if (mDays.size() > 0) {
                    findViewById(R.id.no_access_layout).setVisibility(View.GONE);
                }

                // No days while online means the download is still in progress, so the spinner
                // stays; offline, the retry message and a no-network note are shown instead.
                findViewById(R.id.loading_layout).setVisibility(Utils.isNetworkAvailable(this) && mDays.size() == 0 ? View.VISIBLE : View.GONE);

                if (!Utils.isNetworkAvailable(this) && mDays.size() == 0) {
                    findViewById(R.id.info_message).setVisibility(View.VISIBLE);

                    Snackbar.make(findViewById(R.id.loading_layout), R.string.hp_no_network, Snackbar.LENGTH_LONG).show();
                } else {
                    findViewById(R.id.info_message).setVisibility(View.GONE);
                }

                // The default target is today's zero-based index, for example 14 on the 15th.
                Calendar calendar = Calendar.getInstance();
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH) - 1;

                // A day saved by onDateSet overrides today and re-arms repositioning for this
                // load.
                if (mDays.size() > 0 && mDaySet >= 0) {
                    mCanChangeDateOnLoadFinished = true;

                    dayOfMonth = mDaySet;

                    mDaySet = -1;
                }

                // setDayInfo is called directly because setCurrentItem on the current page does
                // not fire onPageSelected.
                if (dayOfMonth < mDays.size() && mCanChangeDateOnLoadFinished) {
                    mCanChangeDateOnLoadFinished = false;

                    mViewPager.setCurrentItem(dayOfMonth);
                    setDayInfo(dayOfMonth);
                }

                // Runs once per activity, when days first arrive, so today's date is routed
                // through onDateSet.
                if (mDays.size() > 0 && !mInitialChangeOfDate) {
                    mInitialChangeOfDate = true;

                    onDateSet(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Nothing to release, because mDays holds Day objects built from the cursor, not the cursor
     * itself.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
