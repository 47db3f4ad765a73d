/*
 * Checks the two ad formats served by the content server. With the ad list untouched, one banner
 * shows: its image loads, its click opens the ad's link and its close control removes it. With the
 * first ad removed before launch, a full-screen banner appears instead, and back closes it without
 * finishing the activity.
 */
package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdsTest {

    @Test
    public void bannerShowsItsImageOpensItsLinkAndCloses() {
        ContentServer server = ContentServer.start();
        MainActivity main = AndroidHost.launch();

        ViewGroup ads = main.findViewById(R.id.ads_container);
        // The server's first ad puts exactly one view in the container.
        assertEquals(1, ads.getChildCount());
        ImageView image = ads.findViewById(R.id.banner_ad_image);
        AndroidHost.waitFor("the banner's image", () -> image.getDrawable() != null);

        ads.findViewById(R.id.open_ad_clickable).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened data must equal the "link" field of the first ad in the server's list.
        assertEquals(server.ads.get(0).get("link"), opened.getDataString());

        ads.findViewById(R.id.close_ad_clickable).performClick();
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void fullScreenBannerClosesOnBack() {
        ContentServer server = ContentServer.start();
        // Removing the first entry before launch changes which ad the app receives, and the test
        // expects the full-screen layout for it.
        server.ads.remove(0);
        MainActivity main = AndroidHost.launch();

        assertNotNull(main.findViewById(R.id.rest_big_banner));
        main.onBackPressed();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ads_container)).getChildCount());
        // Back is used up by closing the banner, so the activity stays open.
        assertEquals(false, main.isFinishing());
    }
}
