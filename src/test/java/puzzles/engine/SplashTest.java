/*
 * Checks the splash's asset copy over repeated starts. A start with the same version does not copy
 * again. A version change copies, and a copy that cannot write reports a toast and records false.
 * The next start retries and restores the files. start returns the recorded copy result, which
 * reads true when none is stored.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentefen.games.puzzles.offline.AppHost;
import com.zentenia.util.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The splash beyond the first start: no copy on a same-version start; a failed copy is reported, recorded and retried. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final AppHost host = new AppHost();

    private boolean start() {
        host.launch();
        host.waitFor(GalleryActivity.class);
        return host.app.getSharedPreferences("copy_files", 0).getBoolean("copy_files_result", true);
    }

    @Test
    public void copiesOnlyForANewVersionOrAfterAFailedCopy() throws Exception {
        assertTrue(start());
        File assets = new File(host.app.getExternalFilesDir(null), "assets");
        File picture = new File(assets, "sd/pictures/2.png");
        // Deleting a copied picture and starting with the same version must not bring it back, so
        // no copy ran.
        assertTrue(picture.delete());
        start();
        assertFalse(picture.exists());

        // A different stored version forces a copy on the next start.
        SettingsHelper.setString(host.app, "last_version", "1.0");
        delete(assets);
        // A plain file named assets blocks the copy's directory, so the copy fails.
        assertTrue(assets.createNewFile());
        assertFalse(start());
        assertEquals("free disk space, please!", ShadowToast.getTextOfLatestToast());

        assertTrue(assets.delete());
        // The start after a failure copies again and succeeds once the blocking file is gone.
        assertTrue(start());
        assertTrue(picture.isFile());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children go first, since File.delete fails on a non-empty directory. listFiles gives
        // null for a plain file or a missing path.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
