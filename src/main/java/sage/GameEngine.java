package sage;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sage.sound.SoundManager;

/**
 * Runs the game objects on an update thread of its own, about every 16 ms: updates them, checks
 * collisions between sprites, applies queued adds and removes, and has the view redraw.
 */
public class GameEngine {
    private static final long FRAME_MILLIS = 16;

    /** Touched only by the update thread. */
    final List<GameObject> mGameObjects = new ArrayList<GameObject>();
    /** Copy-on-write, so the view can draw while the update thread changes them. */
    final List<List<GameObject>> mLayers = new ArrayList<List<GameObject>>();
    private final List<GameObject> mObjectsToAdd = new ArrayList<GameObject>();
    private final List<GameObject> mObjectsToRemove = new ArrayList<GameObject>();
    private final Activity mActivity;
    private final StandardGameView mGameView;
    private SoundManager mSoundManager;
    private Thread mThread;
    private volatile boolean mPaused;

    public GameEngine(Activity activity, StandardGameView gameView, int layers) {
        mActivity = activity;
        mGameView = gameView;
        for (int i = 0; i < layers; i++) {
            mLayers.add(new CopyOnWriteArrayList<GameObject>());
        }
        gameView.setGameEngine(this);
    }

    public void setSoundManager(SoundManager soundManager) {
        mSoundManager = soundManager;
    }

    public Context getContext() {
        return mActivity;
    }

    public int getWidth() {
        return mGameView.getWidth();
    }

    public int getHeight() {
        return mGameView.getHeight();
    }

    public synchronized void startGame() {
        if (mThread != null) {
            return;
        }
        mPaused = false;
        mThread = new Thread("GameEngine") {
            @Override
            public void run() {
                long last = System.nanoTime();
                while (!isInterrupted()) {
                    long now = System.nanoTime();
                    // Whole milliseconds are passed on; the remainder counts towards the next frame.
                    long elapsed = (now - last) / 1000000;
                    last += elapsed * 1000000;
                    if (mPaused) {
                        last = now;
                    } else {
                        update(elapsed);
                    }
                    try {
                        sleep(FRAME_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * Ends the update thread. Safe when the game never started or has already stopped.
     */
    public synchronized void stopGame() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    public void pauseGame() {
        mPaused = true;
    }

    public void resumeGame() {
        mPaused = false;
    }

    /**
     * Queued: the object joins at the end of the current frame.
     */
    public void addGameObject(GameObject gameObject, int layer) {
        synchronized (mObjectsToAdd) {
            gameObject.mLayer = layer;
            mObjectsToAdd.add(gameObject);
        }
    }

    /**
     * Queued: the object leaves at the end of the current frame, then its onRemovedFromGameEngine
     * runs on the UI thread. Asking again before then changes nothing.
     */
    public void removeGameObject(GameObject gameObject) {
        synchronized (mObjectsToAdd) {
            if (!mObjectsToRemove.contains(gameObject)) {
                mObjectsToRemove.add(gameObject);
            }
        }
    }

    /**
     * Can be called from any thread.
     */
    public void onGameEvent(GameEvent gameEvent) {
        if (mSoundManager != null) {
            mSoundManager.playSoundForGameEvent(gameEvent);
        }
    }

    /**
     * One frame; the update thread calls it.
     */
    void update(long millisSinceLastUpdate) {
        for (GameObject gameObject : mGameObjects) {
            gameObject.onUpdate(millisSinceLastUpdate, this);
        }
        checkCollisions();
        applyChanges();
        mGameView.postInvalidate();
    }

    private void checkCollisions() {
        for (int i = 0; i < mGameObjects.size(); i++) {
            if (!(mGameObjects.get(i) instanceof Sprite)) {
                continue;
            }
            Sprite a = (Sprite) mGameObjects.get(i);
            for (int j = i + 1; j < mGameObjects.size(); j++) {
                if (mGameObjects.get(j) instanceof Sprite && a.collidesWith((Sprite) mGameObjects.get(j))) {
                    Sprite b = (Sprite) mGameObjects.get(j);
                    a.onCollision(this, b);
                    b.onCollision(this, a);
                }
            }
        }
    }

    private void applyChanges() {
        List<GameObject> added;
        List<GameObject> removed;
        synchronized (mObjectsToAdd) {
            added = new ArrayList<GameObject>(mObjectsToAdd);
            removed = new ArrayList<GameObject>(mObjectsToRemove);
            mObjectsToAdd.clear();
            mObjectsToRemove.clear();
        }
        for (final GameObject gameObject : removed) {
            if (mGameObjects.remove(gameObject)) {
                mLayers.get(gameObject.mLayer).remove(gameObject);
                // On the UI thread, so callers may touch their own UI-side state there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gameObject.onRemovedFromGameEngine();
                    }
                });
            }
        }
        for (GameObject gameObject : added) {
            if (!mGameObjects.contains(gameObject)) {
                mGameObjects.add(gameObject);
                mLayers.get(gameObject.mLayer).add(gameObject);
                gameObject.startGame(this);
            }
        }
    }
}
