/*
 * Collects a promo code, checks it with the server and, when it is accepted, moves on to
 * PromoCodeDisplayFragment. setViews runs once in onActivityCreated and again after every edit. It
 * sets the field's font and size and enables the submit button only when the field is non-empty.
 * checkCode sends the code through Retrofit. On success it stores the code in Ralrilia.PROMO_CODE,
 * starts DownloadService.loginUserFromSave and replaces this screen. The keyboard is hidden before
 * each request and whenever the fragment stops.
 */
package com.ralrilia.ralrilia.us.ui.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.communication.RestClient;
import com.ralrilia.ralrilia.us.data.model.helpers.PromoCodeResponse;
import com.ralrilia.ralrilia.us.data.services.DownloadService;
import com.ralrilia.ralrilia.us.ui.fragments.BaseFragment;
import com.ralrilia.ralrilia.us.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PromoCodeFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = PromoCodeFragment.class.getSimpleName();

    public static PromoCodeFragment newInstance() {
        return new PromoCodeFragment();
    }

    /**
     * Assigned in onCreateView. setViews, checkCode and the focus listener read it, so none of
     * them may run before the view is created.
     */
    private EditText mPromoText;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This first pass disables the button for an empty field, because the text watcher fires
        // only on later edits.
        setViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;

            case R.id.button:
                checkCode();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promo_code, container, false);

        Utils.applyMediumFont(view.findViewById(R.id.button));
        view.findViewById(R.id.button).setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);

        mPromoText = view.findViewById(R.id.promo_code);
        Utils.applyRegularFont(mPromoText);
        ((TextInputLayout) view.findViewById(R.id.promo_code_layout)).setTypeface(Ralrilia.FONT_REGULAR);

        // Each edit reruns setViews, so the button state and font always follow the current text.
        mPromoText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setViews();
            }
        });

        mPromoText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The layout gets the regular typeface only when the field is empty and has lost
                // focus. A focused field or any text switches it to the medium one.
                if (TextUtils.isEmpty(mPromoText.getText().toString()) && !hasFocus) {
                    ((TextInputLayout) getView().findViewById(R.id.promo_code_layout)).setTypeface(Ralrilia.FONT_REGULAR);
                } else {
                    ((TextInputLayout) getView().findViewById(R.id.promo_code_layout)).setTypeface(Ralrilia.FONT_MEDIUM);
                }
            }
        });

        Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The keyboard is hidden whenever the fragment stops, so it does not stay open after the
        // screen is left.
        hideKeyboard();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    private void checkCode() {
        // Taps are ignored once the view is gone or while the button is disabled, which happens
        // while the field is empty.
        if (getView() == null || !getView().findViewById(R.id.button).isEnabled()) {
            return;
        }

        hideKeyboard();

        // The text is captured before the async call, so the callback stores exactly the code that
        // was sent even if the field is edited while waiting.
        final String code = mPromoText.getText().toString();
        RestClient.getCreateAccount()
                .checkPromoCode(code)
                .enqueue(new Callback<PromoCodeResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<PromoCodeResponse> call, Response<PromoCodeResponse> response) {
                        // Retrofit may call back after the view is destroyed, so the UI work is
                        // skipped when getView() is null.
                        if (getView() != null) {
                            // Retrofit gives a null body for non-success HTTP responses, so those
                            // responses and empty replies both show the generic error.
                            if (response == null || response.body() == null) {
                                Snackbar.make(getView(), "Error", Snackbar.LENGTH_LONG).show();
                            } else {
                                if (response.body().isCorrect()) {
                                    // The code sent is stored globally before the login starts.
                                    Ralrilia.PROMO_CODE = code;

                                    DownloadService.loginUserFromSave(getActivity());

                                    // commitAllowingStateLoss is used because the reply can arrive
                                    // after the activity has saved its state, where a plain commit
                                    // would throw IllegalStateException.
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(R.anim.enter_children, R.anim.exit_parent, R.anim.enter_parent, R.anim.exit_children)
                                            .replace(R.id.container, PromoCodeDisplayFragment.newInstance(response.body()), PromoCodeDisplayFragment.TAG)
                                            .addToBackStack(null)
                                            .commitAllowingStateLoss();
                                } else {
                                    // A rejected code shows the server's own error message.
                                    Snackbar.make(getView(), response.body().getErrorMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<PromoCodeResponse> call, Throwable t) {
                        // Network failures and errors turning the reply into a response object end
                        // up here and show the generic error.
                        if (getView() != null) {
                            Snackbar.make(getView(), "Error", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void setViews() {
        String text = mPromoText.getText().toString();

        // The button is enabled only when the text is non-empty. For example, "" disables it and
        // uses the regular font at font_default_size, while "A1" enables it and uses the medium
        // font at font_medium_big_size.
        boolean correctData = true;

        if (TextUtils.isEmpty(text)) {
            correctData = false;
        }

        if (!TextUtils.isEmpty(text)) {
            Utils.applyMediumFont(mPromoText);
           // getDimensionPixelSize already returns pixels, so the size is applied in
           // COMPLEX_UNIT_PX to avoid scaling it a second time.
           mPromoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_medium_big_size));
        } else {
           Utils.applyRegularFont(mPromoText);
           mPromoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_default_size));
        }

        // This needs a non-null view. Both callers, onActivityCreated and the text watcher, run
        // only after onCreateView.
        getView().findViewById(R.id.button).setEnabled(correctData);
    }

    private void hideKeyboard() {
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(getView().findViewById(R.id.promo_code).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
