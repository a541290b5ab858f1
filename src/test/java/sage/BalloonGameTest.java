/*
 * Starts the app, solves a 2×2 board by hint presses and follows what comes after. The balloon
 * layer rises, each touch pops one balloon with a sound, and when the game view hides the
 * congratulations dialog leads back to the gallery. With show_balloons turned off by the
 * NoBalloons shadow, the dialog comes after two seconds instead. A third test checks that the
 * sound button mutes music and effects, that the muted state carries into the next game, and that
 * pause and resume stop and restart the music. Private engine and sound fields are reached by
 * reflection.
 */
package sage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Resources;
import android.media.*;
import android.os.Looper;
import android.util.TypedValue;
import android.view.*;
import android.widget.*;

import com.fentefen.games.puzzles.offline.AppHost;
import com.fentefen.games.puzzles.offline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import puzzles.engine.GalleryActivity;
import puzzles.engine.GamePuzzleActivity;
import sage.sound.SoundManager;

/** From the app's start: the balloon game after solving, and the sound button. */
@RunWith(RobolectricTestRunner.class)
public class BalloonGameTest {
    @Test
    public void solvingStartsBalloonsTouchesPopThemAndTheDialogLeadsHome() throws Exception {
        AppHost host = new AppHost();
        GamePuzzleActivity game = host.openGame(2, 2);
        View gameView = game.findViewById(R.id.gameView);
        solve(host, game);
        assertEquals(View.VISIBLE, gameView.getVisibility());
        // Layer 1 of the game engine holds the balloons. The list is live, so later checks see
        // balloons as they move.
        List<GameObject> balloons = ((GameEngine) AppHost.field(GamePuzzleActivity.class, "mGameEngine").get(game)).mLayers.get(1);
        // Waits until some balloon has risen into the top 150 pixels.
        host.until(() -> balloons.stream().anyMatch(b -> ((Sprite) b).mY < 150));
        AppHost.screenshot(game.getWindow().getDecorView(), "balloons");
        Set<Object> touched = new HashSet<>();
        host.until(() -> {
            for (Object o : balloons) {
                Sprite b = (Sprite) o;
                // Each balloon gets one down event, and only once its whole circle is above the
                // view's bottom edge. The set stops it being touched again on later polls.
                if (b.mY < gameView.getHeight() - b.mRadius && touched.add(b)) {
                    gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, b.mX, b.mY, 0));
                }
            }
            return gameView.getVisibility() == View.GONE;
        });
        // Ten pop sounds: one per balloon touched before the game view hid.
        assertEquals(10, pool(game).getResourcePlaybacks(R.raw.balloon_pop).size());
        Dialog dialog = congratulations(game, 100);
        dialog.findViewById(R.id.btnDialogYes).performClick();
        host.waitFor(GalleryActivity.class);
        // Yes leads home without opening another dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = NoBalloons.class)
    public void withoutBalloonsTheDialogShowsAfterTwoSeconds() throws Exception {
        AppHost host = new AppHost();
        GamePuzzleActivity game = host.openGame(2, 2);
        solve(host, game);
        // No dialog at 1000 ms, and one showing at 2000 ms.
        congratulations(game, 2000);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.gameView).getVisibility());
    }

    @Test
    public void soundButtonSwitchesMusicAndEffectsAndIsRemembered() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Gives every media source a default info so players can prepare, and collects each player
        // created, in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppHost host = new AppHost();
        GamePuzzleActivity game = host.openGame(2, 3);
        // The first game creates the music player and starts it.
        MediaPlayer music = players.get(0);
        assertTrue(music.isPlaying());
        View hint = game.findViewById(R.id.btnHintPiece);
        ShadowSoundPool pool = pool(game);
        hint.performClick();
        assertEquals(1, pool.getResourcePlaybacks(R.raw.piece_locked).size());
        assertIcon(R.drawable.btn_volume, game);
        game.findViewById(R.id.btnSound).performClick();
        assertIcon(R.drawable.btn_volume_mute, game);
        // Muting stops the music, and the next hint press adds no piece_locked playback.
        assertFalse(music.isPlaying());
        hint.performClick();
        assertEquals(1, pool.getResourcePlaybacks(R.raw.piece_locked).size());
        GamePuzzleActivity next = host.openGame(2, 2);
        assertIcon(R.drawable.btn_volume_mute, next);
        // The next game starts muted and creates no player.
        assertEquals(1, players.size());
        next.findViewById(R.id.btnSound).performClick();
        assertIcon(R.drawable.btn_volume, next);
        // Unmuting creates a new player and plays it.
        music = players.get(1);
        assertTrue(music.isPlaying());
        // Pausing the activity stops the music, and resuming starts it again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(next);
        assertFalse(music.isPlaying());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(next);
        assertTrue(music.isPlaying());
    }

    /** Resources with show_balloons off. */
    @Implements(Resources.class)
    public static class NoBalloons extends ShadowResources {
        @RealObject
        Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Resolves the value through the real resources. A boolean is true when its data is
            // nonzero. show_balloons alone is forced to false.
            TypedValue value = new TypedValue();
            real.getValue(id, value, true);
            return id != R.bool.show_balloons && value.data != 0;
        }
    }

    private static void solve(AppHost host, GamePuzzleActivity game) {
        // until calls the lambda on each poll, so hints are pressed until the hint-piece container
        // hides.
        host.until(() -> {
            game.findViewById(R.id.btnHintPiece).performClick();
            return game.findViewById(R.id.hintPieceContainer).getVisibility() == View.GONE;
        });
    }

    private static Dialog congratulations(GamePuzzleActivity game, long delay) {
        // The delay is idled in two halves: no dialog may exist after the first half, and one must
        // be showing after the second. E.g. 2000 ms gives 1000 + 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay / 2));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay / 2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(R.string.congratulations_text), ((TextView) dialog.findViewById(R.id.tvDialogText)).getText().toString());
        return dialog;
    }

    private static void assertIcon(int drawable, GamePuzzleActivity game) {
        // Compares the resource id the sound button's current drawable was created from.
        assertEquals(drawable, shadowOf(((ImageView) game.findViewById(R.id.btnSound)).getDrawable()).getCreatedFromResId());
    }

    private static ShadowSoundPool pool(GamePuzzleActivity game) throws Exception {
        // Reads the activity's private sound manager, then that manager's private SoundPool, and
        // returns its shadow so playbacks per resource can be counted.
        return shadowOf((SoundPool) AppHost.field(SoundManager.class, "mSoundPool").get(AppHost.field(GamePuzzleActivity.class, "mSoundManager").get(game)));
    }
}
