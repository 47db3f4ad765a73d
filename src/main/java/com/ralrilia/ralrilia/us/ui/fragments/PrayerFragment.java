/*
 * Shows one prayer's HTML in a WebView, loaded through a CursorLoader that queries the prayer
 * table by prayer id and month id. restoreState and saveState keep those two ids under the same
 * keys that newInstance writes. onActivityCreated starts the loader; onLoadFinished builds a
 * Prayer from the first row, applies the stored font size and background color, and loads the
 * downloaded file or an inline issue message. A short tap on the WebView asks a hosting
 * PrayerActivity to show its bottom layout.
 */
package com.ralrilia.ralrilia.us.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseContract;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Prayer;
import com.ralrilia.ralrilia.us.ui.activities.PrayerActivity;

/**
 * The prayer loader fragment
 */
public class PrayerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private Prayer mPrayer;

    private long mPrayerRalriliaId;
    private long mMonthId;

    /**
     * Offsets LOADER_PRAYERS by the prayer id (cast to int), so each prayer gets its own loader
     * id; callbacks compare against this value.
     */
    private int getLoaderId() {
        return (int) mPrayerRalriliaId + Commons.LOADER_PRAYERS;
    }

    public static PrayerFragment newInstance(long prayerRalriliaId, long monthId) {
        PrayerFragment fragment = new PrayerFragment();

        Bundle args = new Bundle();
        args.putLong("ralrilia_prayer_id", prayerRalriliaId);
        args.putLong("month_id", monthId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void restoreState(Bundle state) {
        // Missing keys default to 0, which onCreateLoader treats as "no query".
        mPrayerRalriliaId = state.getLong("ralrilia_prayer_id", 0);
        mMonthId = state.getLong("month_id", 0);
    }

    @Override
    protected void saveState(Bundle state) {
        state.putLong("ralrilia_prayer_id", mPrayerRalriliaId);
        state.putLong("month_id", mMonthId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prayer, container, false);

        view.findViewById(R.id.webview).setOnTouchListener(new View.OnTouchListener() {
            // A press counts as a tap when down-to-up time is at most 150 ms; for example, down at
            // 1000 and up at 1120 gives 120 and shows the bottom layout, while an up at 1200 gives
            // 200 and does not.
            private final static long MAX_TOUCH_DURATION = 150;

            private long mDownTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mDownTime = event.getEventTime();

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        long pressDuration = event.getEventTime() - mDownTime;
                        if (pressDuration <= MAX_TOUCH_DURATION) {
                            if (getActivity() instanceof PrayerActivity) {
                                ((PrayerActivity) getActivity()).showBottomLayout();
                            }
                        }

                        break;
                    }
                }

                // Returning false leaves the event to the WebView, so scrolling and links keep
                // working.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoaderManager.getInstance(this)
                    .initLoader(getLoaderId(), null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the query only for this fragment's loader id and when both ids are positive,
        // selecting rows by ralrilia_id and month_id.
        if (id == getLoaderId() && mPrayerRalriliaId > 0 && mMonthId > 0) {
            return new CursorLoader(getActivity(),
                    DatabaseContract.PrayerEntry.CONTENT_URI,
                    null,
                    "ralrilia_id = ? AND month_id = ?",
                    new String[] { String.valueOf(mPrayerRalriliaId),
                            String.valueOf(mMonthId)
                    }, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Uses only the first matching row, and skips a null, closed or empty cursor.
        if (loader.getId() == getLoaderId() && data != null && !data.isClosed() && data.moveToFirst()) {
            mPrayer = Prayer.newInstance(data);

            // The view can be gone by the time the load finishes, so the WebView is set up only
            // while it exists.
            if (getView() != null) {
                WebView webView = getView().findViewById(R.id.webview);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.setWebChromeClient(new WebChromeClient());

                int textSize = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getInt("settings.font_size", Commons.SETTINGS_DEFAULT_FONT_SIZE);
                // The zoom is ((size - default) * FONT_SIZE_SCALE + 1) * 100, cast to int; a size
                // equal to the default gives 100, and if the scale were 0.1, two steps above it
                // would give 120.
                textSize += getResources().getInteger(R.integer.font_additional_increase);
                webView.getSettings()
                        .setTextZoom((int) (((textSize - Commons.SETTINGS_DEFAULT_FONT_SIZE) * Commons.FONT_SIZE_SCALE + 1.0f) * 100.0f));

                int backgroundColor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getInt("settings.background_color", Commons.SETTINGS_DEFAULT_BACKGROUND_COLOR);
                // The stored setting is an index into PRAYER_BACKGROUND_COLOR, which maps it to a
                // color resource.
                webView.setBackgroundColor(getResources().getColor(Commons.PRAYER_BACKGROUND_COLOR[backgroundColor]));

                if (mPrayer != null
                        && !TextUtils.isEmpty(mPrayer.getFileName())
                        && DatabaseDirect.isPrayerDownloaded(getActivity(), mPrayer.getFileName())) {
                    // Downloaded prayers are read from the app's files directory by file name; a
                    // missing name or file shows the issue text instead.
                    webView.loadUrl("file://" +  getActivity().getFilesDir().getAbsolutePath() + "/" + mPrayer.getFileName());
                }
                else {
                    // Prayer file not available
                    webView.loadDataWithBaseURL(null, "<br><br><center>" + getString(R.string.prayer_issue) + "</center>",
                            "text/html", "UTF-8", null);
                }
            }
        }
    }

    /**
     * Nothing is released here; mPrayer and the page already loaded stay as they are.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }
}
