/*
 * Tests the promo code flow, which asks for a login before the code can be entered. Before each
 * test the settings screen is opened, the promo code row tapped, the login screen checked and
 * filled with the account credentials kept in AccountTest, and the test waits for
 * PromoCodeFragment. Each test then submits a code through submit() and waits for the screen the
 * server's answer leads to. The server is kept in a field so logins() can count the subscription
 * checks it has received, which shows a new login after a valid code.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.fragments.settings.LoginCreateFragment;
import com.ralrilia.ralrilia.us.ui.fragments.settings.PromoCodeDisplayFragment;
import com.ralrilia.ralrilia.us.ui.fragments.settings.PromoCodeFragment;
import com.ralrilia.ralrilia.us.ui.fragments.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import contentserver.ContentServer;

/**
 * A promo code, asked for after logging in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PromoCodeTest {

    private MainActivity mMain;
    private ContentServer mServer;

    @Before
    public void logInFromThePromoCodeRow() {
        // Kept because logins() reads the requests this server has recorded.
        mServer = ContentServer.start();
        mMain = AndroidHost.launch();
        mMain.findViewById(R.id.settings).performClick();
        AndroidHost.settle();
        AndroidHost.tap(shown().getView(), mMain.getString(R.string.settings_promo_code));

        assertTrue(shown() instanceof LoginCreateFragment);
        // The login screen explains, through create_info, that logging in is required for a promo
        // code.
        assertEquals(mMain.getString(R.string.settings_promo_code_login), ((TextView) shown().getView().findViewById(R.id.create_info)).getText().toString());
        // Mail and password come from AccountTest; the third field is left empty.
        AccountTest.fill(shown().getView(), AccountTest.MAIL, AccountTest.PASSWORD, "");
        shown().getView().findViewById(R.id.button).performClick();
        // The login is answered by the server off the main thread, so the test polls until the
        // code screen is shown.
        AndroidHost.waitFor("the promo code screen", () -> shown() instanceof PromoCodeFragment);
    }

    private Fragment shown() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Only fills and submits; callers wait for the answer themselves.
     */
    private void submit(String code) {
        ((EditText) shown().getView().findViewById(R.id.promo_code)).setText(code);
        shown().getView().findViewById(R.id.button).performClick();
    }

    @Test
    public void validCodeShowsItsMessageAndLogoAndLogsInAgain() {
        // Counted before submitting, so only checks made after the code was accepted raise the
        // count.
        int checks = logins();
        submit("BIENVENUE");
        AndroidHost.waitFor("the promo screen", () -> shown() instanceof PromoCodeDisplayFragment);
        View display = shown().getView();
        assertEquals("Bienvenue ! Un mois de prière vous est offert.", ((TextView) display.findViewById(R.id.promo_text)).getText().toString());
        ImageView logo = display.findViewById(R.id.promo_logo);
        // The logo and the new login both arrive later, hence the waits; back then returns
        // straight to settings, past the code screen.
        AndroidHost.waitFor("the logo", () -> logo.getDrawable() != null);
        AndroidHost.waitFor("the new login", () -> logins() > checks);

        mMain.onBackPressed();
        AndroidHost.settle();
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void validCodeAnsweredWhileTheAppIsInTheBackgroundShowsItsScreenOnReturn() {
        // The answer arrives after the activity is paused, stopped and has saved its state; the
        // promo screen must still be shown, and after restart and resume it must show the message.
        submit("BIENVENUE");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(mMain);
        instrumentation.callActivityOnStop(mMain);
        instrumentation.callActivityOnSaveInstanceState(mMain, new Bundle());

        AndroidHost.waitFor("the promo screen", () -> shown() instanceof PromoCodeDisplayFragment);
        instrumentation.callActivityOnRestart(mMain);
        instrumentation.callActivityOnStart(mMain);
        instrumentation.callActivityOnResume(mMain);
        AndroidHost.settle();
        assertEquals("Bienvenue ! Un mois de prière vous est offert.", ((TextView) shown().getView().findViewById(R.id.promo_text)).getText().toString());
    }

    @Test
    public void invalidCodeShowsTheServersMessage() {
        submit("FAUX");
        // The message comes from the server's reply, and the code screen stays open so another
        // code can be tried.
        AndroidHost.waitFor("the message", () -> AndroidHost.visibleTexts(mMain).contains("Ce code n'est pas valide."));
        assertTrue(shown() instanceof PromoCodeFragment);

        mMain.onBackPressed();
        AndroidHost.settle();
        assertTrue(shown() instanceof SettingsFragment);
    }

    private int logins() {
        int count = 0;
        // Works on an array copy of the recorded requests, so requests the server adds meanwhile
        // do not change the list being counted.
        for (String request : mServer.requests.toArray(new String[0])) {
            // A request counts when its path ends with account/checksubscription.
            if (request.endsWith("account/checksubscription")) {
                count++;
            }
        }
        return count;
    }
}
