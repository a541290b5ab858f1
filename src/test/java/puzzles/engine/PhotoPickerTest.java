/*
 * Drives the photo tile from the gallery through the media permission, the system photo picker and
 * the game. A denied answer shows a toast. A grant under another request code starts nothing. The
 * matching grant starts the picker. The picked image is copied into the app's Puzzles folder,
 * opened as puzzle 0 and cut into pieces. Mix reuses that stored file. Once the permission is
 * already held, the tile goes straight to the picker. install is public so other tests can
 * register outside handlers the same way.
 */
package puzzles.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.fentefen.games.puzzles.offline.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** The picker tile's permission request and answers; the picked photo stored, opened as puzzle 0 and cut. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    /**
     * One host per test instance, so each test starts from a fresh app and its own list of outside
     * intents.
     */
    private final AppHost host = new AppHost();
    /**
     * The single permission the tile asks for, and also what answer reports back as requested.
     */
    private final String[] media = {Manifest.permission.READ_MEDIA_IMAGES};

    @Test
    public void pickerTileAsksPermissionAndOpensThePickedPhoto() throws Exception {
        // Without an outside activity for this action and type, the picker intent would resolve to
        // nothing.
        install(new IntentFilter(MediaStore.ACTION_PICK_IMAGES, "image/*"));
        host.launch();
        GalleryActivity gallery = host.waitFor(GalleryActivity.class);

        host.tile(gallery, 0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(media, request.requestedPermissions);
        // A denial answered with the tile's own request code only shows the toast checked next.
        answer(gallery, request.requestCode, PackageManager.PERMISSION_DENIED);
        assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());
        // A grant under a request code that is not the tile's must be ignored: the outside list
        // keeps the one entry it already had.
        answer(gallery, request.requestCode + 1, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, host.external.size());
        // Only a grant under the matching code starts the picker, which becomes the second outside
        // intent.
        answer(gallery, request.requestCode, PackageManager.PERMISSION_GRANTED);
        Intent pick = host.external.get(1);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());

        // A 40×30 all-red PNG stands in for the picked photo, so the stored width and a piece's
        // colour can be checked later.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picker/0/1");
        // The supplier builds a new stream on each call, so the app can open the URI more than
        // once.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent count = host.waitFor(ChoosePuzzleCountActivity.class).getIntent();
        assertEquals(0, count.getIntExtra("puzzleNumber", -1));
        File stored = new File(count.getStringExtra("puzzleFilePath"));
        // The copy lives in the Puzzles folder under the app's external files dir, not at the
        // picker URI.
        assertEquals(new File(host.app.getExternalFilesDir(null), "Puzzles"), stored.getParentFile());
        // A width of 40 shows the stored file is the photo at its full size.
        assertEquals(40, BitmapFactory.decodeFile(stored.getPath()).getWidth());
        // btnChoosePieces4 is the 2×2 board.
        host.top().findViewById(host.id("btnChoosePieces4")).performClick();
        assertEquals(0, host.waitFor(GamePuzzleActivity.class).getIntent().getIntExtra("puzzleNumber", -1));
        // The photo is all red, so the middle of any cut piece must be close to pure red. The
        // thresholds (red above 240, green and blue below 16) allow for scaling and blending.
        Bitmap piece = BitmapFactory.decodeFile(host.app.getExternalFilesDir(null) + "/puzzle_1_1.png");
        int centre = piece.getPixel(piece.getWidth() / 2, piece.getHeight() / 2);
        assertTrue(Color.red(centre) > 240 && Color.green(centre) < 16 && Color.blue(centre) < 16);
        // Mix restarts the photo puzzle from the same file.
        Activity first = host.top();
        first.findViewById(host.id("btnMix")).performClick();
        ShadowDialog.getLatestDialog().findViewById(host.id("btnDialogYes")).performClick();
        // Mix replaces the game activity, so wait until another activity is on top.
        host.until(() -> host.top() != first);
        assertEquals(stored.getPath(), host.top().getIntent().getStringExtra("puzzleFilePath"));
        // piece1 going GONE marks the end of the intro, so the new game has finished loading.
        host.until(() -> host.top().findViewById(host.id("piece1")).getVisibility() == View.GONE);

        host.top().finish();
        host.waitFor(GalleryActivity.class);
        // With the permission already held, the next tap must skip the request and start the
        // picker again, making a third outside intent.
        shadowOf(host.app).grantPermissions(media);
        host.tile(gallery, 0).performClick();
        host.step();
        assertEquals(3, host.external.size());
        assertEquals(MediaStore.ACTION_PICK_IMAGES, host.external.get(2).getAction());
    }

    /** Registers another app's activity for the filter, as a device has one. */
    public static void install(IntentFilter filter) throws Exception {
        // The component takes the filter's first action as its class name under an outside
        // package. That is enough for the package manager to resolve it.
        ComponentName handler = new ComponentName("other.app", filter.getAction(0));
        // Implicit intents only resolve to activities whose filter has CATEGORY_DEFAULT, so the
        // category is added before registering.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(handler);
        pm.addIntentFilterForActivity(handler, filter);
    }

    /**
     * Calls the activity's permission callback directly with one result for the media permission.
     * The step then lets posted work such as the toast or the picker launch run.
     */
    private void answer(GalleryActivity gallery, int requestCode, int result) {
        gallery.onRequestPermissionsResult(requestCode, media, new int[]{result});
        host.step();
    }
}
