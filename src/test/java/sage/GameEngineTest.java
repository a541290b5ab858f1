/*
 * Drives a GameEngine frame by frame on the Robolectric main thread. A GameController adds two
 * balloons, and a marker sprite placed on the higher one must leave only the lower balloon. That
 * balloon is then stepped in 400 ms frames until its layer empties, and the stop callback must
 * have fired just once. Last, the engine runs its own loop thread, which a probe records, and is
 * stopped twice before that thread is joined.
 */
package sage;

import static org.junit.Assert.*;

import android.app.Activity;

import com.fentefen.games.puzzles.offline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import balloongame.GameController;

/** The engine's rules, stepped frame by frame on the main thread, then its own loop thread stopped. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
    @Test
    public void markerPopsOnlyTheBalloonUnderItTheGameEndsOnceAndStopIsSafe() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandardGameView view = new StandardGameView(activity, null);
        // Lays the view out at 480x800 so it has a size before the engine is built on it.
        view.layout(0, 0, 480, 800);
        GameEngine engine = new GameEngine(activity, view, 4);
        int[] stops = {0};
        GameController controller = new GameController(engine);
        // The callback only counts calls, so the test can check how many times the game stopped.
        controller.setOnStopGame(() -> stops[0]++);
        controller.addToGameEngine(engine, 2);
        engine.update(0);
        engine.update(0);
        engine.update(2000);
        List<GameObject> balloons = engine.mLayers.get(1);
        Sprite high = (Sprite) balloons.get(0), low = (Sprite) balloons.get(1);
        // A gap of more than 300 px means a marker on the higher balloon cannot also touch the
        // lower one.
        assertTrue(low.mY - high.mY > 300);
        Sprite marker = new Sprite(engine, R.drawable.touch_visual, BodyType.Circular) {
            // An empty onUpdate leaves the marker where it is placed.
            @Override
            public void onUpdate(long millis, GameEngine gameEngine) {
            }
        };
        marker.mX = high.mX;
        marker.mY = high.mY;
        marker.addToGameEngine(engine, 0);
        engine.update(0);
        engine.update(0);
        assertEquals(List.of(low), balloons);
        // Takes the marker out so the remaining balloon leaves only by stepping.
        engine.removeGameObject(marker);
        while (!balloons.isEmpty()) {
            assertEquals(0, stops[0]);
            engine.update(400);
        }
        // One extra frame after the layer empties shows the stop callback is not repeated.
        engine.update(400);
        assertEquals(1, stops[0]);

        engine.stopGame();
        AtomicReference<Thread> loop = new AtomicReference<>();
        // Records the thread its onUpdate runs on, which after startGame is the engine's loop
        // thread.
        new GameObject() {
            @Override
            public void onUpdate(long millis, GameEngine gameEngine) {
                loop.set(Thread.currentThread());
            }
        }.addToGameEngine(engine, 0);
        engine.startGame();
        // Polls every 5 ms, for up to 10 seconds, for the probe's first update.
        long end = System.currentTimeMillis() + 10000;
        while (loop.get() == null && System.currentTimeMillis() < end) Thread.sleep(5);
        engine.stopGame();
        // A second stop must not throw, and the loop thread must then end within 5 seconds.
        engine.stopGame();
        loop.get().join(5000);
        assertFalse(loop.get().isAlive());
    }
}
