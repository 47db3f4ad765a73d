/*
 * Shows the result of an accepted promo code: its message, its logo, or both, or a fixed text when
 * the response has nothing to show. newInstance stores the response as GSON JSON in the arguments.
 * restoreState and saveState read and write the response field as JSON under the same key. The OK
 * button just goes back.
 */
package com.ralrilia.ralrilia.us.ui.fragments.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.model.helpers.PromoCodeResponse;
import com.ralrilia.ralrilia.us.ui.fragments.BaseFragment;
import com.ralrilia.ralrilia.us.utils.Utils;
import com.squareup.picasso.Picasso;

public class PromoCodeDisplayFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = PromoCodeDisplayFragment.class.getSimpleName();

    /**
     * This key is used both for the newInstance arguments and for the saved state Bundle.
     */
    private static final String PROMO = "promo_code";

    private PromoCodeResponse response;

    public static PromoCodeDisplayFragment newInstance(PromoCodeResponse response) {
        Bundle args = new Bundle();

        // The response is stored as a JSON string, so the Bundle needs only a String and not a
        // Parcelable.
        args.putString(PROMO, Ralrilia.GSON.toJson(response));

        PromoCodeDisplayFragment fragment = new PromoCodeDisplayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ok:
                getActivity().onBackPressed();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promo_code_display, container, false);

        view.findViewById(R.id.button_ok).setOnClickListener(this);

        // The message view and the logo view are each made visible only when their field is
        // non-empty. A null response, or one with nothing to display, falls through to the fixed
        // text.
        if (response != null && response.hasSomethingToDisplay()) {
            if (!TextUtils.isEmpty(response.getMessage())) {
                Utils.applyRegularFont(view.findViewById(R.id.promo_text));
                view.findViewById(R.id.promo_text).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.promo_text)).setText(response.getMessage());
            }

            if (!TextUtils.isEmpty(response.getLogo())) {
                view.findViewById(R.id.promo_logo).setVisibility(View.VISIBLE);
                // Picasso fetches the logo from the given address in the background and fills the
                // ImageView when it arrives.
                Picasso.get()
                        .load(response.getLogo())
                        .into(((ImageView) view.findViewById(R.id.promo_logo)));
            }
        } else {
            view.findViewById(R.id.promo_text).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.promo_text)).setText("Empty");
        }

        return view;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Replaces response with whatever JSON is stored under PROMO in the given Bundle.
        response = Ralrilia.GSON.fromJson(savedInstanceState.getString(PROMO), PromoCodeResponse.class);
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putString(PROMO, Ralrilia.GSON.toJson(response));
    }
}
