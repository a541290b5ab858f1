package balloongame;

import sage.GameEngine;
import sage.GameObject;

/**
 * The balloon game: sends BALLOONS balloons up the screen, one every LAUNCH_INTERVAL ms, and
 * reports the end once each has popped or flown off the top.
 */
public class GameController extends GameObject {
    private static final int BALLOONS = 10;
    private static final long LAUNCH_INTERVAL = 400;

    public interface OnStopGame {
        void onStop();
    }

    private final Balloon[] mBalloons = new Balloon[BALLOONS];
    /** Used on the update thread. */
    private int mLaunched;
    private long mMillisToNextLaunch;
    /** Used on the UI thread. */
    private int mGone;
    private OnStopGame mOnStopGame;

    public GameController(GameEngine gameEngine) {
        // Built here, on the UI thread, so the update thread does not load drawables.
        for (int i = 0; i < BALLOONS; i++) {
            mBalloons[i] = new Balloon(this, gameEngine);
        }
    }

    public void setOnStopGame(OnStopGame onStopGame) {
        mOnStopGame = onStopGame;
    }

    @Override
    public void onUpdate(long millisSinceLastUpdate, GameEngine gameEngine) {
        mMillisToNextLaunch -= millisSinceLastUpdate;
        if (mLaunched < BALLOONS && mMillisToNextLaunch <= 0) {
            mBalloons[mLaunched++].addToGameEngine(gameEngine, 1);
            mMillisToNextLaunch = LAUNCH_INTERVAL;
        }
    }

    void onBalloonGone() {
        if (++mGone == BALLOONS && mOnStopGame != null) {
            mOnStopGame.onStop();
        }
    }
}
