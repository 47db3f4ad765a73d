/*
 * Builds the settings screen from the "settings" SharedPreferences file and writes each change the
 * user makes back to it straight away. onCreateView inflates the layout, fills the switches and
 * info texts through initialSetup, and only then attaches this fragment as the click and
 * checked-change listener. Switch rows are driven by parallel arrays that share one index, so the
 * same position links a switch, its label, its preference key, its default and its stats name.
 * Turning on an hour switch opens an HourPickerDialog, whose result comes back through
 * onActivityResult and is stored under the matching hour key. Clicks cycle the font size and
 * background colour, toggle login state, or replace the container with other fragments on the back
 * stack.
 */
package com.ralrilia.ralrilia.us.ui.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.data.Stats;
import com.ralrilia.ralrilia.us.data.broadcasts.BackgroundUpdateReceiver;
import com.ralrilia.ralrilia.us.ui.dialogs.HourPickerDialog;
import com.ralrilia.ralrilia.us.ui.fragments.BaseFragment;
import com.ralrilia.ralrilia.us.ui.fragments.InfoFragment;
import com.ralrilia.ralrilia.us.ui.fragments.LanguageSelectionFragment;
import com.ralrilia.ralrilia.us.utils.Utils;

/**
 * Fragment that displays settings
 * that the user may change.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Tag taken from the class's simple name.
     */
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Preference keys for the alert times, indexed like HOUR_SWITCH_IDS and HOUR_DIALOG_CODES;
     * values are minutes since midnight, kept in 0..1439 by onActivityResult.
     */
    public static final String[] HOUR_PREFERENCES = {"settings.alert_morning_time", "settings.alert_noon_time",
            "settings.alert_evening_time"};
    /**
     * Defaults for HOUR_PREFERENCES at the same index, used when the picker opens before a time
     * has been stored.
     */
    public static final int[] HOUR_PREFERENCES_DEFAULT = {Commons.SETTINGS_ALERT_MORNING_TIME_DEFAULT,
            Commons.SETTINGS_ALERT_EVENING_TIME_DEFAULT, Commons.SETTINGS_ALERT_NIGHT_TIME_DEFAULT};
    /**
     * Every switch handled by this screen; index i matches TEXT_IDS, TEXT_STATS,
     * SWITCH_PREFERENCES and SWITCH_PREFERENCES_DEFAULT, so all five arrays must keep the same
     * length and order.
     */
    private static final int[] SWITCH_IDS = {R.id.alert_switch, R.id.alert_morning_switch, R.id.alert_evening_switch,
            R.id.alert_night_switch, R.id.warning_switch, R.id.warning_wifi_switch, R.id.automatic_download_switch};
    private static final int[] TEXT_IDS = {R.id.alert_text, R.id.alert_morning_text, R.id.alert_evening_text,
            R.id.alert_night_text, R.id.warning_text, R.id.warning_wifi_text, R.id.automatic_download_text};
    /**
     * Stats labels sent when the switch at the same index changes.
     */
    private static final String[] TEXT_STATS = {"alerts", "morning_prayer", "evening_prayer", "night_prayer", "new_month", "wifi_only", "automatic_download"};
    /**
     * Boolean preference keys for the switches at the same index in SWITCH_IDS.
     */
    private static final String[] SWITCH_PREFERENCES = {"settings.notifications", "settings.alert_morning",
            "settings.alert_noon", "settings.alert_evening", "settings.warning",
            "settings.warning_wifi", "settings.automatic_download"};
    /**
     * Value used for a switch whose key has never been written, for example index 0 (alerts)
     * starts checked.
     */
    private static final boolean[] SWITCH_PREFERENCES_DEFAULT = {true, false, true, false, true, true, false};
    /**
     * Switches that show or hide a sub-layout; paired by index with LAYOUT_SPECIAL_IDS, so
     * alert_switch controls alert_sub_layout and warning_switch controls new_issue_sub_layout.
     */
    private static final int[] SWITCH_SPECIAL_IDS = {R.id.alert_switch, R.id.warning_switch};
    private static final int[] LAYOUT_SPECIAL_IDS = {R.id.alert_sub_layout, R.id.new_issue_sub_layout};
    /**
     * Switches that open the hour picker when checked; index i also selects HOUR_DIALOG_CODES[i]
     * and HOUR_PREFERENCES[i].
     */
    private static final int[] HOUR_SWITCH_IDS = {R.id.alert_morning_switch, R.id.alert_evening_switch, R.id.alert_night_switch};
    private static final int[] HOUR_DIALOG_CODES = {Commons.HOUR_CODE_MORNING, Commons.HOUR_CODE_EVENING, Commons.HOUR_CODE_NIGHT};
    private static final int[] OFFLINE_CONTENT_HIDE_IDS = {R.id.warning_layout, R.id.new_issue_sub_layout, R.id.memory_layout, R.id.login_layout, R.id.promo_code_layout};
    /**
     * Labels from R.array.font_size; mCurrentFontSize indexes into this array and its length sets
     * the cycling range.
     */
    private String[] mFontSizes;
    /**
     * Indexes of the chosen font size and background colour, loaded in initialSetup and advanced
     * in onClick.
     */
    private int mCurrentFontSize, mCurrentBackgroundColor;

    /**
     * Handles change of a text affected by a {@link android.widget.Switch} state.
     * @param text text that should be updated
     * @param selected selected state of the {@link android.widget.Switch}.
     */
    private void handleTextSwitch(View text, boolean selected) {
        // The selected state and the medium or regular font both mirror the switch, so a checked
        // row's label stands out.
        text.setSelected(selected);
        if (selected)
            Utils.applyMediumFont(text);
        else Utils.applyRegularFont(text);
    }

    /**
     * Sets up views before their first showing to the user.
     */
    private void initialSetup(View view) {
        // All reads and writes on this screen go to the same private "settings" file.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        mFontSizes = getResources().getStringArray(R.array.font_size);
        mCurrentFontSize = sharedPreferences.getInt("settings.font_size", Commons.SETTINGS_DEFAULT_FONT_SIZE);
        mCurrentBackgroundColor = sharedPreferences.getInt("settings.background_color", Commons.SETTINGS_DEFAULT_BACKGROUND_COLOR);
        boolean isEnabled;
        //switches
        for (int i = 0; i < SWITCH_IDS.length; ++i) {
            // A missing key falls back to the default at the same index.
            isEnabled = sharedPreferences.getBoolean(SWITCH_PREFERENCES[i], SWITCH_PREFERENCES_DEFAULT[i]);
            ((Switch) view.findViewById(SWITCH_IDS[i])).setChecked(isEnabled);
            handleTextSwitch(view.findViewById(TEXT_IDS[i]), isEnabled);
        }
        //special switches
        for (int i = 0; i < SWITCH_SPECIAL_IDS.length; ++i) {
            // Sub-layouts follow the switch state just set above, so a disabled alert or warning
            // switch starts with its options hidden.
            view.findViewById(LAYOUT_SPECIAL_IDS[i]).setVisibility(((Switch) view.findViewById(SWITCH_SPECIAL_IDS[i])).isChecked() ? View.VISIBLE : View.GONE);
        }
        //information
        ((TextView) view.findViewById(R.id.font_size_info)).setText(mFontSizes[mCurrentFontSize]);
        // Shows the colour text and icon for the stored index; the null check in
        // setBackgroundColor lets onClick pass getView() too.
        setBackgroundColor(view);
    }

    /**
     * Creates a new SettingsFragment.
     * @return a new SettingsFragment
     */
    public static SettingsFragment newInstance() {
        // No arguments are passed; all state is read from preferences in onCreateView.
        return new SettingsFragment();
    }

    /**
     * Shows current background color of prayers text in the view.
     */
    private void setBackgroundColor(View view) {
        // getView() can be null when called from onClick, so the check avoids touching views that
        // are not there.
        if (view != null) {
            ((TextView) view.findViewById(R.id.background_color_info)).setText(Commons.PRAYER_BACKGROUND_TEXT[mCurrentBackgroundColor]);
            ((ImageView) view.findViewById(R.id.background_color_icon)).setImageResource(Commons.PRAYER_BACKGROUND_GFX[mCurrentBackgroundColor]);
        }
    }

    /**
     * Sets proper login/log out button based on current log in state.
     */
    private void setLoginText() {
        // Reads the shared sIsLogged flag, so the label follows whatever login state the app holds
        // at the time it runs.
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.login)).setText(Ralrilia.sIsLogged ? R.string.settings_log_out : R.string.settings_login_register);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each hour dialog was shown with one of HOUR_DIALOG_CODES, so the matching index picks
        // the key to store under.
        int minutes;
        for (int i = 0; i < HOUR_DIALOG_CODES.length; ++i) {
            if (requestCode == HOUR_DIALOG_CODES[i]) {
                // The "hour" extra is read as minutes since midnight, for example 450 for 7:30; a
                // missing extra gives -1.
                minutes = data.getIntExtra("hour", -1);
                // Only values 0..1439 are saved; -1 or anything outside one day leaves the stored
                // time unchanged, and the loop returns after the first matching code either way.
                if (minutes >= 0 && minutes < 1440) {
                    getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt(HOUR_PREFERENCES[i], minutes).commit();
                }
                return;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Looks up the switch's index to store its state, update its label and send a stat with
        // "activate" or "deactivate".
        for (int i = 0; i < SWITCH_IDS.length; ++i) {
            if (compoundButton.getId() == SWITCH_IDS[i]) {
                // commit() writes synchronously, so the new value is stored before setupUpdate
                // runs below.
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(SWITCH_PREFERENCES[i], isChecked).commit();
                handleTextSwitch(getView().findViewById(TEXT_IDS[i]), isChecked);
                Stats.sendStat(TEXT_STATS[i], "change", isChecked ? "activate" : "deactivate");
                BackgroundUpdateReceiver.setupUpdate(getActivity());
                break;
            }
        }
        // A second lookup because the alert and warning switches also toggle their sub-layout.
        for (int i = 0; i < SWITCH_SPECIAL_IDS.length; ++i) {
            if (compoundButton.getId() == SWITCH_SPECIAL_IDS[i]) {
                getView().findViewById(LAYOUT_SPECIAL_IDS[i]).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            }
        }
        // The picker opens only when a time switch is turned on; turning it off just stores false.
        if (isChecked) {
            //handling picking hours
            for(int i = 0; i < HOUR_SWITCH_IDS.length; ++i) {
                if (compoundButton.getId() == HOUR_SWITCH_IDS[i]) {
                    // extracting last time and creating dialog with such time
                    HourPickerDialog hourPickerDialog = HourPickerDialog.newInstance(getActivity().getSharedPreferences("settings",
                            Context.MODE_PRIVATE).getInt(HOUR_PREFERENCES[i], HOUR_PREFERENCES_DEFAULT[i]));
                    // The request code tells onActivityResult which hour key the picked time
                    // belongs to.
                    hourPickerDialog.setTargetFragment(this, HOUR_DIALOG_CODES[i]);
                    hourPickerDialog.show(getActivity().getSupportFragmentManager(), HourPickerDialog.TAG);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.background_color:
                // Pre-increment then wrap: with three colours, index 2 becomes 3 % 3 = 0, cycling
                // back to the first.
                mCurrentBackgroundColor = ++mCurrentBackgroundColor % Commons.PRAYER_BACKGROUND_TEXT.length;
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("settings.background_color", mCurrentBackgroundColor).commit();
                Stats.sendStat("background_color", "change", Commons.PRAYER_BACKGROUND_TEXT_STRING[mCurrentBackgroundColor]);
                setBackgroundColor(getView());
                break;
            case R.id.font_size:
                // Same wrap-around as the colour, over the length of the font size array.
                mCurrentFontSize = ++mCurrentFontSize % mFontSizes.length;
                // save preference
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("settings.font_size", mCurrentFontSize).commit();
                ((TextView) getView().findViewById(R.id.font_size_info)).setText(mFontSizes[mCurrentFontSize]);
                Stats.sendStat("fontsize", "change", mFontSizes[mCurrentFontSize]);
                break;
            case R.id.promo_code:
                // Logged-in users go to the promo code screen; others are first sent to login or
                // account creation in settings mode, with no tag.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_children, R.anim.exit_parent,
                        R.anim.enter_parent, R.anim.exit_children).replace(R.id.container, Ralrilia.sIsLogged ?
                        PromoCodeFragment.newInstance() : LoginCreateFragment.newInstance(Commons.SETTINGS_LOGIN_CREATE_MODE),
                        Ralrilia.sIsLogged ? PromoCodeFragment.TAG : null).addToBackStack(null).commit();
                break;
            case R.id.tutorial:
                // The tutorial link is opened only with a network; otherwise a short toast
                // explains why nothing happens.
                if (Utils.isNetworkAvailable(getActivity()))
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.settings_tutorial_link))));
                else Toast.makeText(getActivity(), getString(R.string.settings_tutorial_lack_internet), Toast.LENGTH_SHORT).show();
                break;
            case R.id.info:
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_children, R.anim.exit_parent,
                        R.anim.enter_parent, R.anim.exit_children).replace(R.id.container, InfoFragment.newInstance()).addToBackStack(null).commit();
                break;
            case R.id.login:
                // Logging out clears the shared flag and puts null for the stored login and
                // password, which removes those keys, then relabels the button.
                if (Ralrilia.sIsLogged) {
                    Ralrilia.sIsLogged = false;
                    getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("settings.password", null).putString("settings.login", null).commit();
                    setLoginText();
                }
                else getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_children, R.anim.exit_parent,
                        R.anim.enter_parent, R.anim.exit_children).replace(R.id.container, LoginCreateFragment.newInstance(Commons.SETTINGS_LOGIN_MODE)).addToBackStack(null).commit();
                break;
            case R.id.memory:
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_children, R.anim.exit_parent,
                        R.anim.enter_parent, R.anim.exit_children).replace(R.id.container, ManageMemoryFragment.newInstance()).addToBackStack(null).commit();
                break;
            case R.id.language_selection:
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_children, R.anim.exit_parent,
                        R.anim.enter_parent, R.anim.exit_children).replace(R.id.container, LanguageSelectionFragment.newInstance()).addToBackStack(null).commit();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fonts are applied to the whole layout first so the header can then be switched to
        // medium.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        Utils.overrideRegularFonts(view);
        Utils.applyMediumFont(view.findViewById(R.id.header));
        view.findViewById(R.id.font_size).setOnClickListener(this);
        view.findViewById(R.id.background_color).setOnClickListener(this);
        view.findViewById(R.id.memory).setOnClickListener(this);
        view.findViewById(R.id.login).setOnClickListener(this);
        view.findViewById(R.id.promo_code).setOnClickListener(this);
        view.findViewById(R.id.tutorial).setOnClickListener(this);
        view.findViewById(R.id.info).setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.language_selection).setOnClickListener(this);
        // initialSetup runs before the checked-change listeners are attached, so its setChecked
        // calls do not save preferences, send stats or open hour pickers.
        initialSetup(view);
        for (int switchId : SWITCH_IDS)
            ((Switch) view.findViewById(switchId)).setOnCheckedChangeListener(this);
        Utils.handleTransparentStatusBar(view.findViewById(R.id.top_part));
        return view;
    }

    @Override
    public void onStart() {
        // Refreshing the login label here updates it each time the screen starts again, for
        // example after returning from the login fragment.
        super.onStart();
        setLoginText();
        Stats.sendPageView("/settings", "settings", null);
    }

    /**
     * Nothing is kept in the bundle, since every value is read back from preferences when the view
     * is rebuilt.
     */
    @Override
    protected void restoreState(Bundle state) {}

    @Override
    protected void saveState(Bundle state) {}
}
