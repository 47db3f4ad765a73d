/*
 * Drives a sign-in / sign-up form with mail, password and confirm-password fields, switching
 * between a login layout and a create-account layout. mMode is the entry mode from the arguments;
 * onCreateView turns it into mCurrentMode, the layout shown, which the switch link then toggles.
 * Every text change reruns setViews, which validates all fields and enables the submit button only
 * when they all pass. loginCreate either logs in directly or first creates the account through
 * RestClient and then logs in. The result comes back as local broadcasts, which the receiver built
 * in onActivityCreated handles while it is registered between onStart and onStop.
 */
package com.ralrilia.ralrilia.us.ui.fragments.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.communication.RestClient;
import com.ralrilia.ralrilia.us.data.model.helpers.CreateAccountResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.ForgotPasswordResponse;
import com.ralrilia.ralrilia.us.data.services.DownloadService;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.fragments.BaseFragment;
import com.ralrilia.ralrilia.us.utils.ActivityHelper;
import com.ralrilia.ralrilia.us.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginCreateFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Validation rule codes. setViews switches on them for each field.
     */
    private static final int EDIT_TEXT_TYPE_ANY = 0;
    private static final int EDIT_TEXT_TYPE_MAIL = 1;
    private static final int EDIT_TEXT_TYPE_PASSWORD = 2;
    private static final int EDIT_TEXT_TYPE_CONFIRM_PASSWORD = 3;

    /**
     * EDIT_TEXT_IDS, EDIT_TEXT_LAYOUT_IDS and TYPE_IDS are parallel arrays: index i names a field,
     * its TextInputLayout and its rule. All three must keep the same order and length, because
     * setViews and onCreateView index into them with one counter.
     */
    private static final int[] EDIT_TEXT_IDS = {R.id.mail, R.id.password, R.id.password_confirm};

    private static final int[] EDIT_TEXT_LAYOUT_IDS = {R.id.mail_layout, R.id.password_layout,
            R.id.password_confirm_layout};

    private static final int[] TYPE_IDS = {EDIT_TEXT_TYPE_MAIL, EDIT_TEXT_TYPE_PASSWORD, EDIT_TEXT_TYPE_CONFIRM_PASSWORD};

    /**
     * Created in onActivityCreated, so it is still null in any onStart that runs before that.
     */
    private BroadcastReceiver mServiceFeedbackReceiver;

    // 0 = login, 1 = create, 2 = login before promo code, 3 = forced create
    private int mMode = Commons.SETTINGS_LOGIN_MODE;

    // 0 = login, 1 = create
    private int mCurrentMode = Commons.SETTINGS_LOGIN_MODE;

    /**
     * Puts the entry mode in the arguments under "mode", the same key that saveState writes and
     * restoreState reads.
     */
    public static LoginCreateFragment newInstance(int mode) {
        LoginCreateFragment loginCreateFragment = new LoginCreateFragment();

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        loginCreateFragment.setArguments(args);

        return loginCreateFragment;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // If "mode" is missing, this falls back to plain login.
        mMode = savedInstanceState.getInt("mode", Commons.SETTINGS_LOGIN_MODE);
    }

    @Override
    protected void saveState(Bundle savedState) {
        savedState.putInt("mode", mMode);
    }

    /**
     * The window token can come from any view in the window. The mail field is used because it is
     * always in the layout.
     */
    private void hideKeyboard() {
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().findViewById(R.id.mail).getWindowToken(), InputMethodManager
                    .HIDE_NOT_ALWAYS);
        }
    }

    private boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Runs only while the submit button is enabled. This keeps the keyboard's Done action, which
     * also calls this method, from sending a form that setViews has rejected.
     */
    private void loginCreate() {
        if (getView() != null && getView().findViewById(R.id.button).isEnabled()) {
            hideKeyboard();
            if (mCurrentMode == Commons.SETTINGS_CREATE_MODE) {

                final String mail = ((EditText) getView().findViewById(R.id.mail)).getText().toString();
                final String password = ((EditText) getView().findViewById(R.id.password)).getText()
                        .toString();

                // The stored purchase token is sent with the new account. It is null if none was
                // saved.
                SharedPreferences prefs = getActivity().getSharedPreferences("settings",
                        Context.MODE_PRIVATE);

                String purchaseToken = prefs.getString("settings.purchase_token", null);

                RestClient.getCreateAccount().createAccount(mail, password, purchaseToken).
                        enqueue(new Callback<CreateAccountResponse>() {
                            @Override
                            public void onResponse(Call<CreateAccountResponse> call, Response<CreateAccountResponse> response) {
                                // The response arrives asynchronously, so the fragment may be
                                // detached or have lost its view by then. Both are checked before
                                // anything touches them.
                                if (getActivity() != null && getView() != null) {
                                    if (response != null && response.body() != null && response.body().
                                            isCorrect()) {
                                        // Once the account exists, the same credentials are logged
                                        // in at once. The outcome arrives as a broadcast, not as a
                                        // return value.
                                        DownloadService.loginUser(getActivity(), mail, password);

                                    } else if (response != null && response.body() != null && !TextUtils.
                                            isEmpty(response.body().getMessage())) {
                                        // A server-supplied message takes priority over the
                                        // generic "Error" text.
                                        Snackbar.make(getView(), response.body().getMessage(),
                                                Snackbar.LENGTH_LONG).show();
                                    } else {
                                        Snackbar.make(getView(), "Error", Snackbar.LENGTH_LONG).show();
                                    }

                                }
                            }

                            @Override
                            public void onFailure(Call<CreateAccountResponse> call, Throwable t) {
                                if (getView() != null) {
                                    Snackbar.make(getView(), "Error", Snackbar.LENGTH_LONG).show();

                                }
                            }
                        });

            } else {
                // Login mode skips the account call and hands the typed credentials straight to
                // DownloadService.
                DownloadService
                        .loginUser(getActivity(), ((EditText) getView().findViewById(R.id.mail)).getText()
                                .toString(), ((EditText) getView().findViewById(R.id.password)).
                                        getText().toString());
            }
        }
    }

    /**
     * Applies mCurrentMode to the layout. Confirm-password shows only in create mode,
     * forgot-password only in login mode, and the button and switch labels swap to match. It then
     * revalidates, since the confirm rule depends on the mode.
     */
    private void makeCorrectView() {
        if (getView() != null) {
            getView().findViewById(R.id.password_confirm_layout).setVisibility
                    (mCurrentMode == Commons.SETTINGS_CREATE_MODE ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.forgot_password).setVisibility
                    (mCurrentMode == Commons.SETTINGS_LOGIN_MODE ? View.VISIBLE : View.GONE);
            ((TextView) getView().findViewById(R.id.button)).setText
                    ((mCurrentMode == Commons.SETTINGS_CREATE_MODE) ? R.string.settings_create :
                            R.string.settings_login);
            ((TextView) getView().findViewById(R.id.switch_view)).setText
                    ((mCurrentMode == Commons.SETTINGS_CREATE_MODE) ?
                            R.string
                                    .settings_switch_login
                            : R.string.settings_switch_create);
            setViews();
        }
    }

    private void setViews() {
        boolean buttonShouldBeEnabled = true;
        for (int i = 0; i < EDIT_TEXT_IDS.length; i++) {
            final String text = ((EditText) getView().findViewById(EDIT_TEXT_IDS[i])).
                    getText().toString();
            boolean isFieldCorrect = false;

            // TYPE_IDS[i] picks the rule for the field at EDIT_TEXT_IDS[i].
            switch (TYPE_IDS[i]) {
                case EDIT_TEXT_TYPE_MAIL:
                    if (!TextUtils.isEmpty(text) && isValidEmail(text)) {
                        isFieldCorrect = true;
                    }
                    break;

                case EDIT_TEXT_TYPE_PASSWORD:
                    if (!TextUtils.isEmpty(text)) {
                        isFieldCorrect = true;
                    }
                    break;

                // In create mode this needs a non-empty confirmation equal to a non-empty
                // password. Editing the password field also reruns this check through its own text
                // watcher.
                case EDIT_TEXT_TYPE_CONFIRM_PASSWORD:
                    if (mCurrentMode == Commons.SETTINGS_LOGIN_MODE) {
                        isFieldCorrect = true;
                    } else if (!TextUtils.isEmpty(text)) {
                        final String passwordText = ((EditText) getView().
                                findViewById(R.id.password)).getText().toString();
                        if (!TextUtils.isEmpty(passwordText) && text.equals(passwordText)) {
                            isFieldCorrect = true;
                        }
                    }
                    break;

                case EDIT_TEXT_TYPE_ANY:
                    if (!TextUtils.isEmpty(text)) {
                        isFieldCorrect = true;
                    }
                    break;
            }

            // Filled fields switch to the medium font and the larger size; empty fields go back to
            // the regular font and the default size.
            if (!TextUtils.isEmpty(text)) {
                Utils.applyMediumFont(getView().findViewById(EDIT_TEXT_IDS[i]));
                ((EditText) getView().findViewById(EDIT_TEXT_IDS[i])).setTextSize(TypedValue
                        .COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .font_medium_big_size));
            } else {
                Utils.applyRegularFont(getView().findViewById(EDIT_TEXT_IDS[i]));
                ((EditText) getView().findViewById(EDIT_TEXT_IDS[i])).setTextSize(TypedValue
                        .COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .font_default_size));
            }

            // A single invalid field keeps the button disabled for the whole form.
            buttonShouldBeEnabled = buttonShouldBeEnabled && isFieldCorrect;
        }

        getView().findViewById(R.id.button).setEnabled(buttonShouldBeEnabled);
    }

    /**
     * Shown when the reset link cannot be fetched or opened. Its action opens a mail composer
     * addressed to the contact address, as a fallback.
     */
    private void showErrorMessage() {
        if (getView() != null) {
            Snackbar.make(getView(), getString(R.string.settings_forgot_password_error),
                    Snackbar.LENGTH_LONG).
                    setAction(R.string.settings_forgot_password_error_action, new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email
                            // apps. The recipient goes in EXTRA_EMAIL as a string array.
                            Intent intent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                    getString(R.string.info_contact_us_mail)
                            });
                            getActivity().startActivity(intent);
                        }
                    }).show();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view exists by now, so the mode-dependent visibility and the first button state can
        // be applied.
        makeCorrectView();

        mServiceFeedbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A successful login refreshes MainActivity through updatePossiblyHP and then
                // leaves this screen. Outside MainActivity it opens the main activity and finishes
                // the current one instead.
                if (intent.getAction().equals(Commons.BROADCAST_USER_LOGGED)) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).updatePossiblyHP();

                        // Entry from the promo-code flow continues to PromoCodeFragment. Adding it
                        // to the back stack lets back return here. Every other mode simply pops
                        // this screen.
                        if (mMode == Commons.SETTINGS_LOGIN_CREATE_MODE) {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.enter_children,
                                            R.anim.exit_parent,
                                            R.anim.enter_parent,
                                            R.anim.exit_children)
                                    .replace(R.id.container, PromoCodeFragment.newInstance(),
                                            PromoCodeFragment.TAG)
                                    .addToBackStack(null).commit();
                        } else {
                            getActivity().onBackPressed();
                        }

                    } else if (getActivity() != null) {
                        ActivityHelper.openMainActivity(getActivity());
                        getActivity().finish();
                    }

                } else if (intent.getAction().equals(Commons.BROADCAST_USER_NOT_LOGGED)) {
                    // A failed login keeps the form open with its contents and only shows a
                    // notice.
                    Snackbar.make(getView(), R.string.settings_wrong_login_password,
                            Snackbar.LENGTH_LONG).show();
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // The back button is only visible inside MainActivity; onCreateView hides it
                // elsewhere.
                getActivity().onBackPressed();
                break;

            case R.id.button:
                loginCreate();
                break;

            case R.id.forgot_password:
                // Asks the server for a password-reset URL and opens it in a viewer. An empty body
                // or a failed call falls back to showErrorMessage.
                RestClient.getCreateAccount().forgotPassword().
                        enqueue(new Callback<ForgotPasswordResponse>() {
                            @Override
                            public void onResponse(Call<ForgotPasswordResponse> call, Response<ForgotPasswordResponse> response) {
                                if (response != null && response.body() != null && !TextUtils.
                                        isEmpty(response.body().getData())) {
                                    try {
                                        // Parsing or starting the activity can throw, for example
                                        // when nothing handles the URL. Any exception shows the
                                        // same fallback message.
                                        getActivity().startActivity(
                                                new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(response.body().getData())));
                                    } catch (Exception e) {
                                        showErrorMessage();
                                    }
                                } else {
                                    showErrorMessage();
                                }
                            }

                            @Override
                            public void onFailure(Call<ForgotPasswordResponse> call, Throwable t) {
                                showErrorMessage();
                            }
                        });
                break;

            case R.id.switch_view:
                // toggles between login and create
                mCurrentMode = (mCurrentMode + 1) % 2;
                makeCorrectView();

                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register, container, false);

        // Maps the entry mode to a starting layout. Create and forced create both open in create
        // mode. Login before promo code opens in login mode with an explanatory line. Plain login
        // matches no case, so mCurrentMode keeps its current value and create_info keeps its
        // layout visibility.
        switch (mMode) {
            case Commons.SETTINGS_CREATE_MODE:
                mCurrentMode = Commons.SETTINGS_CREATE_MODE;
                view.findViewById(R.id.create_info).setVisibility(View.VISIBLE);
                break;

            case Commons.SETTINGS_LOGIN_CREATE_MODE:
                mCurrentMode = Commons.SETTINGS_LOGIN_MODE;
                view.findViewById(R.id.create_info).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.create_info)).
                        setText(R.string.settings_promo_code_login);
                break;

            case Commons.SETTINGS_FORCE_CREATE_MODE:
                mCurrentMode = Commons.SETTINGS_CREATE_MODE;
                view.findViewById(R.id.create_info).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.create_info)).
                        setText(R.string.settings_force_create);
                break;
        }

        Utils.applyRegularFont(view.findViewById(R.id.switch_view));

        Utils.applyMediumFont(view.findViewById(R.id.button));
        Utils.applyMediumFont(view.findViewById(R.id.forgot_password));

        view.findViewById(R.id.button).setOnClickListener(this);
        view.findViewById(R.id.switch_view).setOnClickListener(this);
        view.findViewById(R.id.forgot_password).setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);

        // Outside MainActivity there is no earlier screen inside the app to return to, so back is
        // hidden.
        if (!(getActivity() instanceof MainActivity)) {
            view.findViewById(R.id.back).setVisibility(View.GONE);
        }

        for (int i = 0, c = EDIT_TEXT_IDS.length; i < c; i++) {
            final int id = EDIT_TEXT_IDS[i];
            // index is a final copy of i so the anonymous listeners below can capture it.
            final int index = i;

            Utils.applyRegularFont(view.findViewById(id));

            ((TextInputLayout) view.findViewById(EDIT_TEXT_LAYOUT_IDS[i])).
                    setTypeface(Ralrilia.FONT_REGULAR);

            ((EditText) view.findViewById(id)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Revalidates the whole form after each edit, because one field can change
                    // another's result, as with password and confirm.
                    setViews();
                }
            });

            ((EditText) view.findViewById(id)).setOnEditorActionListener(new TextView
                    .OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Done moves focus forward instead of submitting while a visible field
                        // remains. With three fields in login mode, index 0 moves to password and
                        // index 1 submits. In create mode, indexes 0 and 1 move forward and index
                        // 2 submits.
                        if (index < (EDIT_TEXT_IDS.length - 2) || (mCurrentMode == Commons.SETTINGS_CREATE_MODE && index <
                                (EDIT_TEXT_IDS.length - 1))) {
                            getView().findViewById(EDIT_TEXT_IDS[index + 1]).requestFocus();
                            return true;
                        }
                        // Returns false after submitting, so the IME still applies its default
                        // Done handling.
                        loginCreate();
                    }
                    return false;
                }
            });

            view.findViewById(id).setOnFocusChangeListener(new View
                    .OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The floating hint uses the regular typeface only when the field is empty and
                    // unfocused; otherwise it uses medium.
                    if (TextUtils.isEmpty(((EditText) getView().findViewById(EDIT_TEXT_IDS[index])).
                            getText().toString()) && !hasFocus) {
                        ((TextInputLayout) getView().findViewById(EDIT_TEXT_LAYOUT_IDS[index])).
                                setTypeface(Ralrilia.FONT_REGULAR);
                    } else {
                        ((TextInputLayout) getView().findViewById(EDIT_TEXT_LAYOUT_IDS[index])).
                                setTypeface(Ralrilia.FONT_MEDIUM);
                    }
                }
            });
        }

        // Adjusts the top bar for a transparent status bar.
        Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and removal to onStop, so login broadcasts are handled
        // only while the fragment is started.
        if (mServiceFeedbackReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Commons.BROADCAST_USER_LOGGED);
            intentFilter.addAction(Commons.BROADCAST_USER_NOT_LOGGED);

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver
                    (mServiceFeedbackReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mServiceFeedbackReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver
                    (mServiceFeedbackReceiver);
        }

        // Also dismisses the soft keyboard when the screen goes out of view.
        hideKeyboard();
    }
}
