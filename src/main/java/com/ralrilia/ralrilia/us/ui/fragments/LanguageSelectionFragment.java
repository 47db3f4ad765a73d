/*
 * Lets the user pick one of the editions in CommonsBase.LANGUAGES from a list of tappable items
 * and applies the choice. The host decides how it behaves. Inside MainActivity it shows a back bar
 * and preselects the current language. Elsewhere the confirm button stays disabled until an item
 * is tapped. Taps update mCurrentSelection, dim the other items and recolor the background.
 * Confirm calls save, which stores and applies the language only if it differs from the
 * preselected one.
 */
package com.ralrilia.ralrilia.us.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.CommonsBase;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.utils.ActivityHelper;
import com.ralrilia.ralrilia.us.utils.Utils;

/**
 * Fragment for language selection
 */

public class LanguageSelectionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds one item view per language in LANGUAGES order. Index i also indexes LANGUAGE_GFXS,
     * LANGUAGE_COLORS and both string arrays, so those must be at least as long as LANGUAGES.
     */
    private View[] mViews = new View[CommonsBase.LANGUAGES.length];

    /**
     * -1 means nothing is chosen yet. mInitialSelection keeps the preselected index so save can
     * tell whether the choice changed.
     */
    private int mCurrentSelection = -1;
    private int mInitialSelection = -1;

    /**
     * Views whose selected state turns on through selectViews once any language is chosen.
     */
    private static final int[] SELECT_VIEWS = {
            R.id.language_selection_logo,
            R.id.language_selection_text_1,
            R.id.language_selection_text_2,
            R.id.language_selection_text_3
    };

    public static LanguageSelectionFragment newInstance() {
        return new LanguageSelectionFragment();
    }

    /**
     * Example: with the current language at index 1, tapping item 2 makes 2 differ from 1. The new
     * language is then written to the static fields and the "settings.current_language" preference
     * and applied. Confirming with item 1 still chosen only goes back.
     */
    private void save() {
        if (mCurrentSelection != mInitialSelection) {
            // Outside MainActivity mInitialSelection is -1 and confirm is enabled only after a
            // tap, so mCurrentSelection is a valid index here.
            Ralrilia.sCurrentLanguage = CommonsBase.LANGUAGES[mCurrentSelection];
            CommonsBase.EDITION_LOCALE = CommonsBase.LANGUAGE_LOCALES[mCurrentSelection];

            // Called only after both static fields hold the new choice.
            Utils.updateLocales();

            getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("settings.current_language", Ralrilia.sCurrentLanguage).apply();

            // In MainActivity the back press removes this screen before recreate rebuilds the
            // activity. Other hosts restart through the splash screen instead.
            if (getActivity() instanceof MainActivity) {
                getActivity().onBackPressed();
                getActivity().recreate();
            } else {
                ActivityHelper.openSplashScreenActivity(getActivity());
            }

        } else {
            // Outside MainActivity confirm cannot reach this branch, so it only goes back inside
            // MainActivity.
            if (getActivity() instanceof MainActivity) {
                getActivity().onBackPressed();
            }
        }
    }

    private void selectViews() {
        if (getView() != null) {
            for (int v : SELECT_VIEWS) {
                // True for every header view once any item is chosen, and false while
                // mCurrentSelection is -1.
                getView().findViewById(v).setSelected(mCurrentSelection != -1);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here rather than in onCreateView, since getView is non-null only after onCreateView
        // has returned. This applies the preselection made there.
        selectViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                getActivity().onBackPressed();
            }
            break;
            case R.id.language_selection_confirm: {
                save();
            }
            break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language_selection, container, false);

        view.findViewById(R.id.language_selection_confirm).setOnClickListener(this);
        if (getActivity() instanceof MainActivity) {
            view.findViewById(R.id.appBar).setVisibility(View.VISIBLE);
            view.findViewById(R.id.back).setOnClickListener(this);
            Utils.applyMediumFont(view.findViewById(R.id.header));
        } else {
            // A first-time pick is required before confirming, and the item click handler
            // re-enables the button.
            view.findViewById(R.id.language_selection_confirm).setEnabled(false);
        }

        ViewGroup viewGroup = view.findViewById(R.id.language_selection_items);
        // Cleared so that only the generated items remain in the container.
        viewGroup.removeAllViews();

        for (int i = 0; i < CommonsBase.LANGUAGES.length; i++) {
            View v = inflater.inflate(R.layout.view_language_selection_item, viewGroup, false);
            ((ImageView) v.findViewById(R.id.language_selection_gfx)).setImageResource(CommonsBase.LANGUAGE_GFXS[i]);
            ((TextView) v.findViewById(R.id.language_selection_title)).setText(getResources().getStringArray(R.array.language_selection_edition_titles)[i]);
            ((TextView) v.findViewById(R.id.language_selection_info)).setText(getResources().getStringArray(R.array.language_selection_edition_infos)[i]);

            // Captured for the click handler, which records it as the choice, enables confirm and
            // shows that language's color.
            final int position = i;
            v.findViewById(R.id.language_selection_clickable).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentSelection = position;
                    if (getView() != null) {
                        getView().findViewById(R.id.language_selection_confirm).setEnabled(true);
                        getView().findViewById(R.id.language_selection_background).setBackgroundColor(Utils.getColor(getResources(), CommonsBase.LANGUAGE_COLORS[mCurrentSelection]));
                    }
                    // The tapped item gets full opacity and every other item half, matching the
                    // initial dimming below.
                    for (int i = 0; i < mViews.length; i++) {
                        if (i == position) {
                            mViews[i].setAlpha(1f);
                        } else {
                            mViews[i].setAlpha(0.5f);
                        }
                    }

                    selectViews();
                }
            });

            // Preselection happens only in MainActivity, so elsewhere no item is dimmed and
            // nothing is chosen until a tap.
            if (getActivity() instanceof MainActivity) {
                if (CommonsBase.LANGUAGES[i].equals(Ralrilia.sCurrentLanguage)) {
                    mCurrentSelection = i;
                    mInitialSelection = i;
                    view.findViewById(R.id.language_selection_background).setBackgroundColor(Utils.getColor(getResources(), CommonsBase.LANGUAGE_COLORS[mCurrentSelection]));
                } else {
                    v.setAlpha(0.5f);
                }
            }

            mViews[i] = v;
            viewGroup.addView(v);
        }

        Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));

        return view;
    }

    @Override
    protected void saveState(Bundle bundle) {

    }

    @Override
    protected void restoreState(Bundle bundle) {

    }
}
