package com.fentefen.games.puzzles.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import puzzles.engine.GalleryActivity;

/**
 * The app's start (README): launches StartActivity as the launcher does, follows the app to its home screen, prints
 * that screen's texts and writes its screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startCopiesTheAssetsAndOpensTheGallery() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        Activity screen = host.waitFor(GalleryActivity.class);
        File shot = AppHost.screenshot(screen.getWindow().getDecorView(), "start-screen");
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Texts: " + AppHost.texts(screen.getWindow().getDecorView()));
        System.out.println("Screenshot: " + shot.getAbsolutePath());

        assertTrue(new File(host.app.getExternalFilesDir(null), "assets/sd/pictures/2.png").isFile());
        assertEquals("1/2", ((TextView) screen.findViewById(R.id.tvPageNumber)).getText().toString());
    }
}
