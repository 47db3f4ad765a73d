/*
 * Runs the app end to end for a person to look at, with no assertions. It starts the content
 * server and launches the main activity. It then prints each home-screen field that is shown and,
 * when the pager has pages, the visible texts of the current page. Finally it renders the whole
 * window to a PNG file.
 */
package com.ralrilia.ralrilia.us.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import contentserver.ContentServer;

/**
 * The README's start command: starts the content server stand-in, runs the app from its launcher
 * under Robolectric, prints what the home screen shows and draws it to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws IOException {
        ContentServer.start();
        MainActivity main = AndroidHost.launch();

        System.out.println("=== Home screen ===");
        // Fields that are not shown are skipped, so the printout holds only what the screen
        // displays.
        for (int id : new int[]{R.id.day_number, R.id.month, R.id.day_name, R.id.saints, R.id.info_message}) {
            TextView view = main.findViewById(id);
            if (view.isShown()) {
                System.out.println(view.getText());
            }
        }
        // A pager with no pages has no current page to read, so the page texts are listed only
        // when the adapter reports at least one page.
        if (((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount() > 0) {
            for (String title : AndroidHost.visibleTexts(AndroidHost.currentPage(main))) {
                System.out.println("  - " + title);
            }
        }

        // The decor view covers the whole window, so the bitmap takes its size and the draw fills
        // all of it. The native graphics mode on the class is what lets this draw produce real
        // pixels.
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/home-screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect; the target directory must
            // already exist, or opening the stream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(drawn to target/home-screen.png)");
    }
}
