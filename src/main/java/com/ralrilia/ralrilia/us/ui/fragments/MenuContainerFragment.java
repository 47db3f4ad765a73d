/*
 * Wraps a MenuFragment in a screen with a header title and a back button. newInstance stores the
 * month id, special-menu flag, prayer id, title and stat info under the same keys that saveState
 * and restoreState use. onCreateView passes every value except the title on to the nested
 * MenuFragment.
 */
package com.ralrilia.ralrilia.us.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.utils.Utils;

/**
 * Fragment hosting a menu with a header
 */

public class MenuContainerFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_container, container, false);

        // An empty or null title leaves the layout's header text unchanged.
        if (!TextUtils.isEmpty(mTitle)) {
            ((TextView) view.findViewById(R.id.header)).setText(mTitle);
            Utils.applyMediumFont(view.findViewById(R.id.header));
        }
        // The child menu is replaced every time the view is created. commitAllowingStateLoss lets
        // the commit go through even after state has been saved, though the commit is then lost if
        // that state is restored.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.sub_fragment, MenuFragment.newInstance(null, mMonthId, mIsSpecialMenu, mRalriliaPrayerId, mPrayerStatInfo))
                .commitAllowingStateLoss();

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Status bar handling applies only when the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));
        }

        return view;
    }

    /**
     * Read in onCreateView, and filled by restoreState from the keys that newInstance writes.
     */
    private String mTitle;
    private long mRalriliaPrayerId;
    private long mMonthId;
    private boolean mIsSpecialMenu;
    private String mPrayerStatInfo;

    /**
     * A null title or stat info is accepted, and a null title is skipped when the header is set.
     */
    public static MenuContainerFragment newInstance(long monthId, boolean isSpecialMenu, long ralriliaPrayerId, String title, String prayerStatInfo) {
        MenuContainerFragment fragment = new MenuContainerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putLong("ralrilia_prayer_id", ralriliaPrayerId);
        bundle.putLong("month_id", monthId);
        bundle.putBoolean("is_special_menu", isSpecialMenu);
        bundle.putString("stat_info", prayerStatInfo);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void saveState(Bundle bundle) {
        bundle.putString("title", mTitle);
        bundle.putLong("ralrilia_prayer_id", mRalriliaPrayerId);
        bundle.putLong("month_id", mMonthId);
        bundle.putBoolean("is_special_menu", mIsSpecialMenu);
        bundle.putString("stat_info", mPrayerStatInfo);
    }

    @Override
    protected void restoreState(Bundle bundle) {
        mTitle = bundle.getString("title");
        mRalriliaPrayerId = bundle.getLong("ralrilia_prayer_id");
        mMonthId = bundle.getLong("month_id");
        mIsSpecialMenu = bundle.getBoolean("is_special_menu");
        mPrayerStatInfo = bundle.getString("stat_info");
    }
}
