/*
 * Walks the gallery under AppHost. The first test pages right and back, checking the page label
 * and the promo title. It also checks that each tile shows its asset, or is blank and untappable
 * past the last promo. The second test taps the promo tiles and the privacy button and checks the
 * intents the app sends out. It then checks that store tiles fail quietly when nothing can open
 * them and that a picture tile opens the piece-count screen.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentefen.games.puzzles.offline.AppHost;
import com.fentefen.games.puzzles.offline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gallery's pages, each showing its own tiles, and what each kind of tile opens. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final AppHost host = new AppHost();

    @Test
    public void eachPageShowsItsOwnTiles() throws Exception {
        host.launch();
        GalleryActivity gallery = host.waitFor(GalleryActivity.class);
        // Arrow 0 means no tap, so this just checks the first page as launched.
        page(gallery, 0, "1/2", View.INVISIBLE);
        page(gallery, R.id.ivRight, "2/2", View.VISIBLE);
        // Tiles 8–12 on page two hold the ninth picture and four promos; 13–15 are empty.
        for (int i = 8; i < 16; i++) {
            ImageView tile = (ImageView) host.tile(gallery, i);
            if (i < 13) shows(tile, i);
            else assertTrue(tile.getDrawable() == null && !tile.hasOnClickListeners());
        }
        System.out.println(AppHost.screenshot(gallery.getWindow().getDecorView(), "gallery-page2").getAbsolutePath());
        page(gallery, R.id.ivLeft, "1/2", View.INVISIBLE);
        for (int i = 1; i < 8; i++) shows((ImageView) host.tile(gallery, i), i);
    }

    /** Taps the arrow (if any), then checks the page text and the promo title's visibility. */
    private void page(GalleryActivity gallery, int arrow, String text, int promo) {
        if (arrow != 0) gallery.findViewById(arrow).performClick();
        host.step();
        assertEquals(text, ((TextView) gallery.findViewById(R.id.tvPageNumber)).getText().toString());
        assertEquals(promo, gallery.findViewById(R.id.promoTitle).getVisibility());
    }

    /** Waits until the tile shows the asset of tile index (compared by colour near the corner). */
    private void shows(ImageView tile, int index) throws Exception {
        String[] promo = {"1_rateus", "2_share", "3_com.fentefen.games.puzzles.offline", "4_null"};
        // Tile 8 maps to pictures/9, and tile 10 to the second promo asset.
        String file = index < 9 ? "pictures/" + (index + 1) : "promo/" + promo[index - 9];
        int want = corner(BitmapFactory.decodeStream(host.app.getAssets().open("sd/" + file + ".png")));
        host.until(() -> {
            if (!(tile.getDrawable() instanceof BitmapDrawable)) return false;
            int got = corner(((BitmapDrawable) tile.getDrawable()).getBitmap()), diff = 0;
            // Sums the blue, green and red differences and ignores alpha; a total under 24 counts
            // as the same colour.
            for (int bits = 0; bits < 24; bits += 8) diff += Math.abs((got >> bits & 255) - (want >> bits & 255));
            return diff < 24;
        });
    }

    private static int corner(Bitmap b) {
        // Reads the pixel 1/50 of the way in from the top-left corner, e.g. (20, 20) for a
        // 1000-pixel-square bitmap.
        return b.getPixel(b.getWidth() / 50, b.getHeight() / 50);
    }

    @Test
    public void tilesOpenWhatTheySay() {
        host.launch();
        GalleryActivity gallery = host.waitFor(GalleryActivity.class);
        String pkg = host.app.getPackageName();
        // Tiles 9–11 each send one intent out; tile 12 has no listener, so performClick returns
        // false.
        for (int i = 9; i < 12; i++) host.tile(gallery, i).performClick();
        assertFalse(host.tile(gallery, 12).performClick());
        gallery.findViewById(R.id.btnPrivacyPolicy).performClick();
        host.step();
        // The four intents arrive in tap order, the privacy link last.
        assertEquals(4, host.external.size());
        assertEquals("market://details?id=" + pkg, host.external.get(0).getDataString());
        Intent share = host.external.get(1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, host.external.get(2).getDataString());
        assertEquals(gallery.getString(R.string.privacy_policy_url), host.external.get(3).getDataString());
        // With no app to open them, the store tiles open nothing and the gallery stays.
        shadowOf(host.app).checkActivities(true);
        for (int i : new int[]{9, 11}) host.tile(gallery, i).performClick();
        shadowOf(host.app).checkActivities(false);
        // Still four: the failed starts were absorbed without recording an intent or leaving the
        // gallery.
        assertEquals(4, host.external.size());
        host.tile(gallery, 8).performClick();
        ChoosePuzzleCountActivity count = host.waitFor(ChoosePuzzleCountActivity.class);
        // Tile 8 passes puzzle number 9, one more than its index.
        assertEquals(9, count.getIntent().getIntExtra("puzzleNumber", -1));
    }
}
