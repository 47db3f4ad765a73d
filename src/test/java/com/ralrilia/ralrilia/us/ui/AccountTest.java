/*
 * Drives the login/create form against the content server. Each test starts the server and
 * launches the main activity. It reaches the form through the settings button or the month's
 * log-in button, fills it with fill and clicks its button. Results are read from the fragment in
 * the container, the "settings" preferences, the static logged flag on Ralrilia, the server's
 * request log and the activities started by the main one.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.data.database.DatabaseDirect;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.fragments.settings.LoginCreateFragment;
import com.ralrilia.ralrilia.us.ui.fragments.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Calendar;

import contentserver.ContentServer;

/**
 * Log in, create an account, forgotten password and log out.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {

    /**
     * Credentials the content server knows: login with them succeeds, and registering MAIL again
     * is refused. fill is package-visible so other tests reuse the form helper.
     */
    static final String MAIL = "abonne@ralrilia.example";
    static final String PASSWORD = "Priere2026";

    private MainActivity mMain;
    private ContentServer mServer;

    @Before
    public void launch() {
        mServer = ContentServer.start();
        mMain = AndroidHost.launch();
    }

    private Fragment shown() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private SharedPreferences settings() {
        return mMain.getSharedPreferences("settings", 0);
    }

    /**
     * The settings click swaps the container's fragment; settle runs before the tap so the
     * settings view exists to be searched for the login/register label.
     */
    private void openLogin() {
        mMain.findViewById(R.id.settings).performClick();
        AndroidHost.settle();
        AndroidHost.tap(shown().getView(), mMain.getString(R.string.settings_login_register));
    }

    /**
     * All three fields are set on every call, so each call replaces earlier text; pass "" to empty
     * a field. The confirmation is set even in login mode, where it is hidden.
     */
    static void fill(View form, String mail, String password, String confirmation) {
        ((EditText) form.findViewById(R.id.mail)).setText(mail);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.password_confirm)).setText(confirmation);
    }

    @Test
    public void formEnablesItsButtonOnlyForAValidMailAndPasswords() {
        openLogin();
        View form = shown().getView();
        View button = form.findViewById(R.id.button);

        // The button is checked after each fill because validation follows each text change. An
        // address with no domain disables it, and so does an empty password. In login mode the
        // empty confirmation does not matter.
        fill(form, "abonne@", PASSWORD, "");
        assertFalse(button.isEnabled());
        fill(form, MAIL, "", "");
        assertFalse(button.isEnabled());
        fill(form, MAIL, PASSWORD, "");
        assertTrue(button.isEnabled());

        // Create mode shows the confirmation field, and the button stays off until the
        // confirmation equals the password exactly.
        form.findViewById(R.id.switch_view).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.password_confirm_layout).getVisibility());
        assertFalse(button.isEnabled());
        fill(form, MAIL, PASSWORD, "Autre");
        assertFalse(button.isEnabled());
        fill(form, MAIL, PASSWORD, PASSWORD);
        assertTrue(button.isEnabled());
    }

    @Test
    public void loginUnlocksTheSubscribedMonthsAndOpensTheRefusedDate() {
        // Anchored on the 1st before adding a month, so the result is next month. The 3rd of that
        // month is a date the fresh install has no rights to.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        AndroidHost.pickDate(mMain, next.get(Calendar.YEAR), next.get(Calendar.MONTH), 3);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.no_access_layout).getVisibility());

        mMain.findViewById(R.id.button_log_in).performClick();
        AndroidHost.settle();
        fill(shown().getView(), MAIL, PASSWORD, "");
        shown().getView().findViewById(R.id.button).performClick();
        // The day number turning to "3" shows that the form closed and the pager opened on the
        // date refused before login.
        AndroidHost.waitFor("the next month's days", () -> "3".contentEquals(((TextView) mMain.findViewById(R.id.day_number)).getText()));

        assertTrue(Ralrilia.sIsLogged);
        assertEquals(MAIL, settings().getString("settings.login", null));
        // The database numbers months 1 to 12 while Calendar uses 0 to 11, hence the +1; a state
        // above 0 shows the login granted rights to that month.
        assertTrue(DatabaseDirect.getMonth(mMain, next.get(Calendar.MONTH) + 1, next.get(Calendar.YEAR)).getState() > 0);
        assertEquals(View.GONE, mMain.findViewById(R.id.no_access_layout).getVisibility());
        assertNull(shown());
    }

    @Test
    public void wrongCredentialsShowTheSnackbarAndTheBackControlLeaves() {
        openLogin();
        fill(shown().getView(), MAIL, "mauvais", "");
        shown().getView().findViewById(R.id.button).performClick();
        // A wrong password keeps the form open and reports the failure as snackbar text.
        AndroidHost.waitFor("the snackbar", () -> AndroidHost.visibleTexts(mMain).contains(mMain.getString(R.string.settings_wrong_login_password)));

        assertFalse(Ralrilia.sIsLogged);
        assertTrue(shown() instanceof LoginCreateFragment);

        // The back control returns to the settings screen the form was opened from.
        shown().getView().findViewById(R.id.back).performClick();
        AndroidHost.settle();
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void createRegistersThenLogsInAndATakenMailShowsTheServersMessage() {
        openLogin();
        View form = shown().getView();
        form.findViewById(R.id.switch_view).performClick();
        fill(form, MAIL, "nouveau", "nouveau");
        form.findViewById(R.id.button).performClick();
        // MAIL is already registered, so the first attempt shows the server's own message and
        // nobody is logged in.
        AndroidHost.waitFor("the server's message", () -> AndroidHost.visibleTexts(mMain).contains("Cette adresse e-mail est déjà utilisée."));
        assertFalse(Ralrilia.sIsLogged);

        // The same form is refilled in place. A new address succeeds, and the registration is
        // followed by a login that stores that address.
        fill(form, "nouveau@ralrilia.example", "nouveau", "nouveau");
        form.findViewById(R.id.button).performClick();
        AndroidHost.waitFor("the login", () -> Ralrilia.sIsLogged);
        assertEquals("nouveau@ralrilia.example", settings().getString("settings.login", null));
        assertTrue(mServer.requests.contains("POST /public/account/registration"));
    }

    @Test
    public void forgotPasswordOpensTheReturnedLinkOrShowsTheError() {
        openLogin();
        shown().getView().findViewById(R.id.forgot_password).performClick();
        // Waiting with peek leaves the intent queued, so getNextStartedActivity can take it
        // afterwards.
        AndroidHost.waitFor("the link", () -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent link = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.ralrilia.example/mot-de-passe-oublie", link.getDataString());

        // With the server stopped, the same click cannot fetch a link, and the error text is shown
        // instead.
        ContentServer.stop();
        shown().getView().findViewById(R.id.forgot_password).performClick();
        AndroidHost.waitFor("the error", () -> AndroidHost.visibleTexts(mMain).contains(mMain.getString(R.string.settings_forgot_password_error)));
    }

    @Test
    public void logOutInSettingsClearsTheCredentialsAndTheLabel() {
        // Credentials and the flag are set directly, so settings opens in its logged-in state
        // without a login round trip.
        settings().edit().putString("settings.login", MAIL).putString("settings.password", PASSWORD).commit();
        Ralrilia.sIsLogged = true;
        mMain.findViewById(R.id.settings).performClick();
        AndroidHost.settle();
        View settingsView = shown().getView();
        assertTrue(shown() instanceof SettingsFragment);

        AndroidHost.tap(settingsView, mMain.getString(R.string.settings_log_out));

        assertFalse(Ralrilia.sIsLogged);
        assertNull(settings().getString("settings.login", null));
        assertNull(settings().getString("settings.password", null));
        // settingsView was captured before the tap, so this checks that the same screen relabels
        // its row in place.
        assertEquals(mMain.getString(R.string.settings_login_register), ((TextView) settingsView.findViewById(R.id.login)).getText().toString());
    }
}
