/*
 * Shows the title and HTML description either of a prayer (when the prayer id is positive) or of a
 * month's cover, with buttons to change the font size. newInstance stores both ids, and
 * BaseFragment restores them before onCreateView runs. onCreateView loads the record from
 * DatabaseDirect, fills the header and WebView, reads the saved font-size index and calls
 * handleFontSize. Each +/- click moves the index, and handleFontSize refreshes the buttons, stores
 * the index in the "settings" preferences and sets the WebView text zoom.
 */
package com.ralrilia.ralrilia.us.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.data.model.Month;
import com.ralrilia.ralrilia.us.data.model.Prayer;
import com.ralrilia.ralrilia.us.utils.Utils;

public class ContentInfoFragment extends BaseFragment implements View.OnClickListener {
    private long mMonthId;
    /**
     * Index into R.array.font_size, stored under "settings.font_size".
     */
    private int mCurrentFontSize;
    /**
     * Any value of zero or below selects the month-cover branch in onCreateView.
     */
    private long mRalriliaPrayerId = -1;
    /**
     * Number of font-size entries; the largest usable index is this minus one.
     */
    private int mFontSizeLength;

    private void handleFontSize(View view) {
        // Disabling and dimming the buttons at either end is what keeps clicks from moving the
        // index outside 0..mFontSizeLength-1.
        view.findViewById(R.id.decrease_font).setEnabled(mCurrentFontSize > 0);
        view.findViewById(R.id.decrease_font).setAlpha(mCurrentFontSize > 0 ? 1.0f : 0.5f);

        view.findViewById(R.id.increase_font).setEnabled(mCurrentFontSize < (mFontSizeLength - 1));
        view.findViewById(R.id.increase_font).setAlpha(mCurrentFontSize < (mFontSizeLength - 1) ? 1.0f : 0.5f);

        SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // commit() writes synchronously. It also runs on the first display, not only after a
        // click.
        preferences.edit().putInt("settings.font_size", mCurrentFontSize).commit();

        WebView webView = view.findViewById(R.id.webview);
        // Zoom percent is (FONT_SIZE_SCALE * (index - default + font_additional_increase) + 1) *
        // 100, truncated by the cast. With the index at the default and an extra of 0 this gives
        // 100; each step moves it by FONT_SIZE_SCALE * 100.
        webView.getSettings().setTextZoom((int) ((Commons.FONT_SIZE_SCALE * (mCurrentFontSize - Commons.SETTINGS_DEFAULT_FONT_SIZE + getResources().getInteger(R.integer.font_additional_increase)) + 1) * 100));
    }

    public static ContentInfoFragment newInstance(long monthId, long prayerId) {
        final ContentInfoFragment contentInfoFragment = new ContentInfoFragment();
        final Bundle          arguments = new Bundle();

        arguments.putLong("month_id", monthId);
        arguments.putLong("ralrilia_prayer_id", prayerId);

        contentInfoFragment.setArguments(arguments);

        return contentInfoFragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;

            case R.id.decrease_font:
                --mCurrentFontSize;
                // getView() is the root returned by onCreateView, which holds the buttons and
                // WebView that handleFontSize updates.
                handleFontSize(getView());
                break;

            case R.id.increase_font:
                ++mCurrentFontSize;
                handleFontSize(getView());
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_content_info, container, false);

        String title = "";
        String description = "";

        // A positive prayer id loads that prayer for this month; otherwise the month's cover
        // supplies the title and description.
        if (mRalriliaPrayerId > 0) {
            final Prayer prayer = DatabaseDirect.getPrayer(getActivity(), mRalriliaPrayerId, mMonthId);

            if (prayer != null) {
                // Null or empty fields become "", so the checks below leave the header and WebView
                // untouched.
                title = !TextUtils.isEmpty(prayer.getTitle()) ? prayer.getTitle() : "";
                description = !TextUtils.isEmpty(prayer.getDescription()) ? prayer.getDescription() : "";
            }
        } else {
            final Month month = DatabaseDirect.getMonth(getActivity(), mMonthId);

            if (month != null && month.getCover() != null) {
                title = !TextUtils.isEmpty(month.getCover().getName()) ? month.getCover().getName() : "";
                description = !TextUtils.isEmpty(month.getCover().getDescription()) ? month.getCover().getDescription() : "";
            }
        }

        if (!TextUtils.isEmpty(title)) {
            Utils.applyMediumFont(view.findViewById(R.id.header));
            ((TextView) view.findViewById(R.id.header)).setText(Html.fromHtml(title).toString());
        }

        if (!TextUtils.isEmpty(description)) {
            WebView webView = view.findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            // Every backslash is removed before loading, so an escaped quote \" in the stored HTML
            // becomes ".
            webView.loadDataWithBaseURL(null, description.replace("\\", ""), "text/html; charset=utf-8", "UTF-8", null);
        }

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.increase_font).setOnClickListener(this);
        view.findViewById(R.id.decrease_font).setOnClickListener(this);

        // mFontSizeLength and mCurrentFontSize must both be set before handleFontSize runs,
        // because they decide which buttons are enabled and which zoom is applied.
        SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        mCurrentFontSize = preferences.getInt("settings.font_size", Commons.SETTINGS_DEFAULT_FONT_SIZE);
        mFontSizeLength = getResources().getStringArray(R.array.font_size).length;

        Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));

        handleFontSize(view);

        return view;
    }

    @Override
    protected void restoreState(Bundle arguments) {
        mMonthId = arguments.getLong("month_id");
        // An absent prayer id reads as 0, which selects the month-cover branch.
        mRalriliaPrayerId = arguments.getLong("ralrilia_prayer_id");
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putLong("month_id", mMonthId);
        outState.putLong("ralrilia_prayer_id", mRalriliaPrayerId);
    }
}
