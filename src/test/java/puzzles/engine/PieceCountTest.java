/*
 * Checks the piece-count screen for picture 1. Back returns to the same gallery instance. Each of
 * the eight side lengths then cuts the picture into n×n piece files plus a gray image and opens
 * the game with that side. Leaving through the back dialog returns to the gallery before the next
 * size.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fentefen.games.puzzles.offline.AppHost;
import com.fentefen.games.puzzles.offline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The piece-count screen's eight buttons cut the picture and open the game; back returns to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PieceCountTest {
    @Test
    public void eachButtonCutsThePictureAndOpensTheGame() {
        AppHost host = new AppHost();
        host.launch();
        GalleryActivity gallery = host.waitFor(GalleryActivity.class);
        File dir = host.app.getExternalFilesDir(null);
        host.tile(gallery, 1).performClick();
        // Back must return to the gallery already running rather than start a new one, which
        // assertSame checks by identity.
        host.waitFor(ChoosePuzzleCountActivity.class).findViewById(R.id.btnBack).performClick();
        assertSame(gallery, host.waitFor(GalleryActivity.class));

        // Each button id is btnChoosePieces followed by n*n, e.g. n = 3 → btnChoosePieces9.
        for (int n : new int[]{2, 3, 4, 5, 6, 8, 9, 10}) {
            // Old piece files are removed first, so the count below only sees files from this cut.
            // A 10×10 cut would otherwise still show 100 files on a smaller board.
            for (File f : dir.listFiles()) {
                if (f.getName().endsWith(".png")) f.delete();
            }
            host.tile(gallery, 1).performClick();
            host.waitFor(ChoosePuzzleCountActivity.class).findViewById(host.id("btnChoosePieces" + n * n)).performClick();
            GamePuzzleActivity game = host.waitFor(GamePuzzleActivity.class);
            // The game is ready once the intro's placeholder piece1 is hidden.
            host.until(() -> game.findViewById(R.id.piece1).getVisibility() == View.GONE);
            assertEquals(n, game.getIntent().getIntExtra("cardsNumber", 0));
            // Exactly n*n files named puzzle_1_<number>.png must exist, with numbers running from
            // 1 to n*n as the next check samples.
            assertEquals(n * n, dir.list((d, name) -> name.matches("puzzle_1_\\d+\\.png")).length);
            assertTrue(new File(dir, "puzzle_1_1.png").isFile() && new File(dir, "puzzle_1_" + n * n + ".png").isFile());
            assertTrue(new File(dir, "gray.png").isFile());
            // Back asks first. Yes in its dialog leaves the game.
            game.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
            assertSame(gallery, host.waitFor(GalleryActivity.class));
        }
    }
}
