package com.ralrilia.ralrilia.us.host;

import com.ralrilia.ralrilia.us.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The README's start command: runs the app from its launcher under Robolectric and prints what
 * the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppLauncher {

    @Test
    public void start() {
        MainActivity main = AndroidHost.launch();
        System.out.println("=== Home screen ===");
        for (String text : AndroidHost.visibleTexts(main)) {
            System.out.println(text);
        }
    }
}
