/*
 * Checks when the login/create form appears on its own. The first test stores a purchase token
 * without a login and builds the main activity eleven times; the form must appear, in create mode,
 * on the first and eleventh builds only. The second test opens the account-creation activity and
 * checks the forced-creation text and the hidden back control. It then submits a new account and
 * expects the activity to finish and start the main activity.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.CreateAccountActivity;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;
import com.ralrilia.ralrilia.us.ui.fragments.settings.LoginCreateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import contentserver.ContentServer;

/**
 * A subscription bought without an account asks for one.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountPromptTest {

    /**
     * The fragment currently in the container, or null when it is empty.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void subscriberWithoutAccountIsAskedOnTheFirstStartAndEveryTenth() {
        Context context = RuntimeEnvironment.getApplication();
        // A purchase token with no "settings.login" entry is what makes this a subscriber without
        // an account; commit writes it before the first activity reads it.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("settings.purchase_token", "jeton").commit();

        // start counts builds from 0, so 0 and 10 are the two builds where the prompt is due.
        // Every build shares one application and its preferences, so the count of starts must
        // survive across activities for the else branch to hold.
        for (int start = 0; start <= 10; start++) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AndroidHost.settle();
            if (start % 10 == 0) {
                assertTrue("start " + start, shown(main) instanceof LoginCreateFragment);
                // A visible confirmation field shows that the form opened in create mode rather
                // than login mode.
                assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.password_confirm_layout).getVisibility());
            } else {
                assertNull("start " + start, shown(main));
            }
        }
    }

    @Test
    public void createAccountActivityForcesCreationThenOpensHome() {
        ContentServer.start();
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        AndroidHost.settle();
        View form = shown(create).getView();
        assertEquals(create.getString(R.string.settings_force_create), ((TextView) form.findViewById(R.id.create_info)).getText().toString());
        // With creation forced, the form offers no way back out.
        assertEquals(View.GONE, form.findViewById(R.id.back).getVisibility());

        AccountTest.fill(form, "nouveau@ralrilia.example", "nouveau", "nouveau");
        form.findViewById(R.id.button).performClick();
        // The activity finishing is the signal that the account was accepted; openStarted then
        // checks that it started the main activity.
        AndroidHost.waitFor("the home screen", create::isFinishing);
        AndroidHost.openStarted(create, MainActivity.class);
    }
}
