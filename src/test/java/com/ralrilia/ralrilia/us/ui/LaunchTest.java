package com.ralrilia.ralrilia.us.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LaunchTest {

    @Test
    public void launcherOpensHomeWithRetryMessageWhenNoServerAnswers() {
        MainActivity main = AndroidHost.launch();

        assertEquals(View.VISIBLE, main.findViewById(R.id.info_message).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
    }
}
