package balloongame;

import com.fentefen.games.puzzles.offline.R;

import java.util.Random;

import sage.BodyType;
import sage.GameEngine;
import sage.GameEvent;
import sage.Sprite;

/**
 * A balloon that rises from below the screen at a random x. A touch marker pops it.
 */
class Balloon extends Sprite {
    private static final Random RANDOM = new Random();
    private final GameController mGameController;
    private float mPixelsPerMilli;
    private boolean mPopped;

    Balloon(GameController gameController, GameEngine gameEngine) {
        super(gameEngine, R.drawable.balloon, BodyType.Circular);
        mGameController = gameController;
    }

    @Override
    public void startGame(GameEngine gameEngine) {
        mX = mRadius + RANDOM.nextFloat() * Math.max(0, gameEngine.getWidth() - 2 * mRadius);
        mY = gameEngine.getHeight() + mRadius;
        // Crosses the screen in 2.5 to 4 s.
        mPixelsPerMilli = gameEngine.getHeight() / (2500f + RANDOM.nextInt(1500));
    }

    @Override
    public void onUpdate(long millisSinceLastUpdate, GameEngine gameEngine) {
        mY -= mPixelsPerMilli * millisSinceLastUpdate;
        if (mY < -mRadius) {
            gameEngine.removeGameObject(this);
        }
    }

    /**
     * Anything but another balloon is a touch marker.
     */
    @Override
    public void onCollision(GameEngine gameEngine, Sprite other) {
        if (!mPopped && !(other instanceof Balloon)) {
            mPopped = true;
            gameEngine.onGameEvent(GameEvent.BalloonPopped);
            gameEngine.removeGameObject(this);
        }
    }

    @Override
    public void onRemovedFromGameEngine() {
        mGameController.onBalloonGone();
    }
}
