/*
 * Plays picture 2 through real touch events on the puzzle view. Positions are computed from the
 * view's width, the border dimension, the scatter points the activity keeps, and the template
 * offsets in the game's intent. drag and touch feed events to the view, and solved reads the save
 * button's visibility. The tests cover a full solve compared against the source image, touch
 * hit-testing through transparent margins, the gray hint picture, hint-piece placement, and mix,
 * which clears the saved board. They also cover leaving and resuming a saved board, and saving and
 * sharing the solved picture through a test media provider.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fentefen.games.puzzles.offline.AppHost;
import com.fentefen.games.puzzles.offline.R;
import com.zentenia.util.SettingsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** The game screen of picture 2: drags, hints, restart, leave and resume, save and share. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleGameTest {
    /**
     * game, view and n describe the board currently under test. open, loadGame and loaded reset
     * them each time a new game activity appears.
     */
    private final AppHost host = new AppHost();
    private GamePuzzleActivity game;
    private PuzzleView view;
    /**
     * Side length of the board; cell and home divide by it.
     */
    private int n;

    @Test
    public void draggingEachPieceHomeSolvesThePuzzle() throws Exception {
        // For each size, every piece's current centre is tracked in at, starting from its scatter
        // point.
        for (int side : new int[]{2, 3}) {
            game = host.openGame(2, side);
            loaded(side);
            int last = n * n - 1;
            PointF[] at = new PointF[n * n];
            for (int k = 0; k < n * n; k++) at[k] = start(k);
            // A drop 1.3 cells below home leaves the last piece loose. The loop still finds it
            // there and the puzzle stays unsolved.
            at[last] = home(last, 0, 1.3f);
            assertTrue(drag(start(last), at[last]));
            if (n == 3) {
                // The intro's placeholder pieces fly off by a view animation the host's clock never runs: end it.
                for (int k = 1; k <= 9; k++) game.findViewById(host.id("piece" + k)).clearAnimation();
                AppHost.screenshot(game.getWindow().getDecorView(), "game-3x3-start");
            }
            // Each piece is dropped 0.2 cells right and 0.15 cells above home. That still places
            // it, since the final check needs every piece placed.
            for (int k = last; k >= 0; k--) {
                assertFalse(solved());
                assertTrue(drag(at[k], home(k, .2f, -.15f)));
            }
            assertTrue(solved());
            if (n == 3) AppHost.screenshot(game.getWindow().getDecorView(), "game-3x3-solved");
            assertEquals(View.VISIBLE, game.findViewById(R.id.btnShare).getVisibility());
            for (int id : new int[]{R.id.btnRemoveAds, R.id.hintContainer, R.id.hintPieceContainer}) {
                assertEquals(View.GONE, game.findViewById(id).getVisibility());
            }
            assertNotNull(game.findViewById(R.id.ivCongratulations).getAnimation());
            Bitmap board = view.saveDraw();
            int[] a = pixels(board), b = pixels(Bitmap.createScaledBitmap(
                    BitmapFactory.decodeStream(host.app.getAssets().open("sd/pictures/2.png")), board.getWidth(), board.getHeight(), true));
            // Sums the absolute differences of all four 8-bit channels (shifts 0, 8, 16, 24) per
            // pixel. The mean per pixel must stay under 8, e.g. every channel off by 2 would
            // already reach the limit.
            long diff = 0;
            for (int i = 0; i < a.length; i++) {
                for (int s = 0; s < 32; s += 8) diff += Math.abs((a[i] >> s & 255) - (b[i] >> s & 255));
            }
            assertTrue("board differs from the picture by " + diff / a.length, diff / a.length < 8);
            // Leaving ends this size's game before the next size opens.
            game.exitGame();
        }
    }

    /** On 4×4 no scatter strip reaches the middle of the board, so pieces 15 and 14 are the only ones there. */
    @Test
    public void aTouchPicksOnlyThePieceThatShowsThere() throws Exception {
        game = host.openGame(2, 4);
        loaded(4);
        // On 4×4 the board's centre lies 2 cells in from the border on both axes.
        float c = cell(), mid = border() + 2 * c;
        assertTrue(drag(start(15), new PointF(mid, mid)));
        // Above the cell, in the image's transparent margin.
        assertFalse(touch(MotionEvent.ACTION_DOWN, mid, mid - .6f * c));
        // Piece 14 goes on top, its margin over the lower part of piece 15's cell.
        assertTrue(drag(start(14), new PointF(mid, mid + c)));
        // Touching 0.3 cells below the centre lands in piece 14's margin but on piece 15's
        // picture, so piece 15 must be picked. Dropping it 0.3 cells below home places it.
        assertTrue(drag(new PointF(mid, mid + .3f * c), home(15, 0, .3f)));
        // 16 pieces minus the one placed leaves 15.
        solvedByHints(15);
    }

    /** Solving starts the balloon game, whose thread would outlive the test. */
    @After
    public void stopBalloons() {
        // game stays null when a test fails before opening a board.
        if (game != null) game.exitGame();
    }

    @Test
    public void hintsShowTheGrayPictureAndPlacePieces() throws Exception {
        open();
        // Pixels the plain board leaves fully transparent are the empty cells.
        int[] plain = pixels(view.saveDraw());
        click(R.id.btnHint);
        assertTrue(view.isGrayImageEnabled());
        int[] hinted = pixels(view.saveDraw());
        int uncovered = 0;
        for (int i = 0; i < plain.length; i++) {
            // Only the uncovered pixels are checked: with hints on they must be opaque and gray,
            // with red, green and blue within 1 of each other.
            if (Color.alpha(plain[i]) > 0) continue;
            int c = hinted[i];
            assertTrue(Color.alpha(c) == 255 && Math.abs(Color.red(c) - Color.green(c)) <= 1 && Math.abs(Color.red(c) - Color.blue(c)) <= 1);
            uncovered++;
        }
        // Guards against a board with no empty pixel, where the loop would check nothing.
        assertTrue(uncovered > 0);
        click(R.id.btnHint);
        assertFalse(view.isGrayImageEnabled());
        assertTrue(drag(start(3), home(3, 0, 0)));
        // One piece placed by hand leaves 3 on the 2×2 board.
        solvedByHints(3);
    }

    @Test
    public void mixRestartsTheSamePuzzleWithoutItsSavedBoard() throws Exception {
        // Leaves one piece locked and one moved. Coming back to the same picture must restore that
        // board before mix is pressed.
        leaveHalfSolved();
        choose();
        GamePuzzleActivity old = game;
        click(R.id.btnMix);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        // Mix finishes the old activity and starts a new one with the same extras, so the fields
        // are loaded again.
        loadGame();
        assertTrue(old.isFinishing());
        assertNotSame(old, game);
        assertEquals(2, game.getIntent().getIntExtra("puzzleNumber", 0));
        assertEquals(2, game.getIntent().getIntExtra("cardsNumber", 0));
        // The saved board for picture 2 on side 2 is cleared, so the new game starts with all 4
        // pieces loose.
        assertEquals("", SettingsHelper.getString(host.app, "puzzle_board_2_2", ""));
        solvedByHints(4);
    }

    @Test
    public void leavingSavesTheBoardAndChoosingItAgainBringsItBack() throws Exception {
        PointF moved = leaveHalfSolved();
        // Four entries separated by semicolons, the last ending in 1 and the others in 0: only
        // piece 3, locked by the drag, is saved as placed.
        assertTrue(SettingsHelper.getString(host.app, "puzzle_board_2_2", "").matches("([^;]*,0;){3}[^;]*,1"));
        choose();
        // Piece 2 is found where it was left and, once dropped home, leaves pieces 0 and 1 for the
        // hints.
        assertTrue(drag(moved, home(2, 0, 0)));
        solvedByHints(2);
    }

    @Test
    public void saveAndShareStoreTheSolvedPicture() throws Exception {
        // Registers Media under the authority "media", so media inserts and file opens made by the
        // app land in this provider.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(host.app).grantPermissions(PuzzleActivity.permissions());
        open();
        // Four hint-piece presses place every piece of the 2×2 board.
        for (int i = 0; i < 4; i++) click(R.id.btnHintPiece);
        int side = view.saveDraw().getWidth();
        click(R.id.btnSave);
        host.until(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // The photo folder must hold exactly one file, and its bounds decode reports JPEG.
        File[] photos = new File(host.app.getExternalFilesDir(null), host.app.getString(R.string.photoFolder)).listFiles();
        assertEquals(1, photos.length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The copy written through the provider is square, with the solved board's width as its
        // side.
        Bitmap stored = BitmapFactory.decodeFile(media.file(media.last).getPath());
        assertEquals(side, stored.getWidth());
        assertEquals(side, stored.getHeight());
        // Saving starts no outside activity.
        assertTrue(host.external.isEmpty());

        click(R.id.btnShare);
        host.until(() -> !host.external.isEmpty());
        Intent send = host.external.get(0);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // On the running SDK, share sends the media row created by the save.
        assertEquals(media.last, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(media.file(media.last).isFile());

        // Below Android 10 the saved file itself is shared, through the app's FileProvider.
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is a static field and outlives this test unless restored, hence the
        // finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shadowOf(host.app).grantPermissions(PuzzleActivity.permissions());
            click(R.id.btnShare);
            host.until(() -> host.external.size() == 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The stream URI must open through the content resolver and decode at the board's size.
        Uri file = host.external.get(1).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(side, BitmapFactory.decodeStream(host.app.getContentResolver().openInputStream(file)).getWidth());
    }

    /** The host's media store: insert names a row after the file, openFile keeps its bytes in the cache dir. */
    public static class Media extends ContentProvider {
        /**
         * The URI of the last inserted row. The test reads it to find the stored file and to
         * compare the shared stream.
         */
        Uri last;

        File file(Uri uri) {
            // Maps a row to a cache-dir file named by the URI's last segment, which insert set to
            // the display name.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the display name to the table URI and remembers the result as last.
            return last = Uri.withAppendedPath(uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the mapped file in the requested mode, so writes through the resolver go to
            // the cache file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void open() {
        game = host.openGame(2, 2);
        loaded(2);
    }

    /** Locks the last piece of a 2×2 board by a drag, moves the one before it away, and leaves by the exit dialog. */
    private PointF leaveHalfSolved() throws Exception {
        open();
        assertTrue(drag(start(3), home(3, 0, 0)));
        PointF moved = home(2, 0, 1.3f);
        assertTrue(drag(start(2), moved));
        click(R.id.btnBack);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.back_text), ((TextView) dialog.findViewById(R.id.tvDialogText)).getText().toString());
        dialog.findViewById(R.id.btnDialogYes).performClick();
        assertTrue(game.isFinishing());
        host.waitFor(GalleryActivity.class);
        return moved;
    }

    /** From the gallery on top: picture 2, 2×2 again. */
    private void choose() {
        host.tile(host.waitFor(GalleryActivity.class), 1).performClick();
        host.waitFor(ChoosePuzzleCountActivity.class).findViewById(R.id.btnChoosePieces4).performClick();
        loadGame();
    }

    private void loadGame() {
        game = host.waitFor(GamePuzzleActivity.class);
        host.until(() -> game.findViewById(R.id.piece1).getVisibility() == View.GONE);
        loaded(2);
    }

    private void loaded(int side) {
        n = side;
        view = game.findViewById(R.id.puzzleView);
    }

    private float border() {
        // In pixels.
        return view.getResources().getDimension(R.dimen.border_offset);
    }

    private float cell() {
        // Board width minus the border on both sides, over n. E.g. 500 px wide with a 50 px border
        // on 2×2 gives (500 − 100) / 2 = 200 px per cell.
        return (view.getWidth() - 2 * border()) / n;
    }

    /** Centre of piece k's image at the scatter point the game gave it. */
    @SuppressWarnings("unchecked")
    private PointF start(int k) throws Exception {
        // Reads the activity's private scatter points by reflection. Each point is a fraction of
        // the view's width and height.
        PointF p = ((List<PointF>) AppHost.field(PuzzleActivity.class, "points").get(game)).get(k);
        // Adds 43/50 of a cell to reach the centre of the piece image, which is larger than its
        // cell. With a 200 px cell that is 172 px.
        return new PointF(p.x * view.getWidth() + cell() * 43 / 50, p.y * view.getHeight() + cell() * 43 / 50);
    }

    /** Centre of piece k's image at its home (border, cell, templateOffsets), moved by (ox, oy) cells. */
    private PointF home(int k, float ox, float oy) {
        // templateOffsets holds one "x,y" pair per piece, separated by semicolons, in cells.
        String[] d = game.getIntent().getStringExtra("templateOffsets").split(";")[k].split(",");
        float c = cell();
        // Column k % n and row k / n, e.g. piece 3 on 2×2 sits in column 1, row 1, plus its
        // template offset and the requested shift.
        return new PointF(border() + (k % n + Float.parseFloat(d[0]) + ox) * c + c * 43 / 50,
                border() + (k / n + Float.parseFloat(d[1]) + oy) * c + c * 43 / 50);
    }

    /** Drags from a to b with real touch events; true when a piece was picked up. */
    private boolean drag(PointF a, PointF b) {
        // Only the down event decides what is picked. The move to the midpoint and the up at b
        // then carry it.
        boolean picked = touch(MotionEvent.ACTION_DOWN, a.x, a.y);
        touch(MotionEvent.ACTION_MOVE, (a.x + b.x) / 2, (a.y + b.y) / 2);
        touch(MotionEvent.ACTION_UP, b.x, b.y);
        // Runs work posted by the drop before the caller checks the board.
        host.step();
        return picked;
    }

    private boolean touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with meta state 0. The event is recycled
        // after dispatch.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /** The puzzle stays unsolved until the last of presses hint-piece presses solves it. */
    private void solvedByHints(int presses) {
        for (int i = 0; i < presses; i++) {
            assertFalse(solved());
            click(R.id.btnHintPiece);
        }
        assertTrue(solved());
    }

    private void click(int id) {
        game.findViewById(id).performClick();
        host.step();
    }

    private boolean solved() {
        // The save button becomes visible once the puzzle is solved. The full-solve test shows
        // this together with share and the congratulations animation.
        return game.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE;
    }

    private static int[] pixels(Bitmap b) {
        int[] out = new int[b.getWidth() * b.getHeight()];
        // Row-major ARGB ints, one per pixel, with stride equal to the width.
        b.getPixels(out, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return out;
    }
}
