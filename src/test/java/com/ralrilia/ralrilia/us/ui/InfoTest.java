/*
 * Opens the information screen from settings with a purchase token stored, then taps each row and
 * checks the intent it starts. The mail row starts a chooser around a mail intent whose body
 * carries the version, device model, token, device id and edition. The other rows start view
 * intents with fixed addresses. No content server is started, so everything checked comes from
 * local data.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The information screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfoTest {

    @Test
    public void infoRowsOpenTheirTargets() {
        MainActivity main = AndroidHost.launch();
        // The token is written after launch but before the screen opens, so the mail body built on
        // tap can include "Token: jeton".
        main.getSharedPreferences("settings", 0).edit().putString("settings.purchase_token", "jeton").commit();
        main.findViewById(R.id.settings).performClick();
        AndroidHost.settle();
        AndroidHost.tap(main.getSupportFragmentManager().findFragmentById(R.id.container).getView(), main.getString(R.string.settings_info));
        View info = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("1.0.18", ((TextView) info.findViewById(R.id.version_info)).getText().toString());

        AndroidHost.tap(info, main.getString(R.string.info_contact_us));
        // The started activity is a chooser, so the mail intent is read from its EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(main.getString(R.string.info_contact_us_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each part is checked with contains, so order and surrounding text in the body are not
        // fixed.
        for (String part : new String[]{"1.0.18", android.os.Build.MODEL, "Token: jeton", "Device id: " + Ralrilia.sDeviceId, "Edition: FR"}) {
            assertTrue(part, text.contains(part));
        }

        AndroidHost.tap(info, main.getString(R.string.info_invite));
        // Each tap starts one activity, and getNextStartedActivity removes it from the queue so
        // the next assertion reads the following tap's intent.
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", shadowOf(main).getNextStartedActivity().getAction());
        AndroidHost.tap(info, main.getString(R.string.info_rate));
        assertEquals("market://details?id=com.ralrilia.ralrilia.fra", shadowOf(main).getNextStartedActivity().getDataString());
        AndroidHost.tap(info, main.getString(R.string.info_more_app));
        assertEquals("market://search?q=pub:Ralrilia", shadowOf(main).getNextStartedActivity().getDataString());
        AndroidHost.tap(info, main.getString(R.string.info_about_us));
        assertEquals(main.getString(R.string.about_url), shadowOf(main).getNextStartedActivity().getDataString());
        AndroidHost.tap(info, main.getString(R.string.info_designed));
        assertEquals("https://www.facebook.com/sample.studio", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
