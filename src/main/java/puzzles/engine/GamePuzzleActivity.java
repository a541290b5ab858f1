/*
 * Adds a touch-driven sprite game and a congratulations dialog to a puzzle screen once the puzzle
 * is finished. onCreate builds the sound manager and queues creation of the engine, which is then
 * handed to the puzzle view. The first puzzleReady call either starts the balloon game or shows
 * the dialog after 2000 ms, chosen by a boolean resource. Both paths end in the same callback: it
 * clears the back-press dialog flag, stores show_interstitial_on_back as true and calls
 * onBackPressed. During the game, each touch takes a sprite from a pool of ten, and the sprite
 * returns to the pool when the engine removes it.
 */
package puzzles.engine;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import balloongame.BalloonsSoundManager;
import balloongame.GameController;

import com.fentefen.games.puzzles.offline.R;
import com.zentenia.util.Dialogs;
import com.zentenia.util.opencv.OpenCVLoader;

import java.util.ArrayList;
import java.util.List;

import puzzles.engine.utils.ExceptionHandler;
import puzzles.engine.utils.Settings;

import sage.BodyType;
import sage.GameEngine;
import sage.Sprite;
import sage.StandardGameView;
import sage.sound.SoundManager;

public class GamePuzzleActivity extends PuzzleActivity implements View.OnTouchListener {
    private GameController gameController;
    /**
     * Caps how many touch markers can be on screen at once; a touch that arrives while all ten are
     * in use is consumed but draws nothing.
     */
    private static final int DUMMY_OBJECT_POOL_SIZE = 10;

    private List<DummyObject> mDummyObjectPool = new ArrayList<DummyObject>();
    private GameEngine mGameEngine;
    private StandardGameView gameView;
    private SoundManager mSoundManager;
    /**
     * Makes puzzleReady start the game or dialog only once per activity instance.
     */
    private boolean gameStarted = false;
    /**
     * Makes the stop handling run once, even if the controller reports a stop more than once.
     */
    private boolean stopped = false;
    private ImageView btnSound;

    static {
        // Runs once when the class loads; a native loading Error is caught and passed to
        // ExceptionHandler, so class initialisation itself does not fail.
        OpenCVLoader.initDebug();
        try {
            System.loadLibrary("processing");
        } catch (Error e) {
            e.printStackTrace();
            new ExceptionHandler(e,"LoadLibrary" );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mSoundManager = createSoundManager();
        gameView = (StandardGameView) findViewById(R.id.gameView);
        // Queued on the UI thread, so it runs after onCreate returns; until it runs, mGameEngine
        // is null, and prepareAndStartGame checks for that.
        gameView.post(new Runnable() {
            @Override
            public void run() {
                mGameEngine = new GameEngine(GamePuzzleActivity.this, gameView, 4);
                mGameEngine.setSoundManager(mSoundManager);
                puzzleView.setGameEngine(mGameEngine);
            }
        });

        btnSound = (ImageView) findViewById(R.id.btnSound);

        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Music and sound effects are toggled together, but the icon is chosen from the
                // music status alone.
                mSoundManager.toggleMusicStatus();
                mSoundManager.toggleSoundStatus();
                updateSoundButton();
            }
        });
        updateSoundButton();
    }

    private void updateSoundButton() {
        if(mSoundManager.getMusicStatus()) {
            btnSound.setImageResource(R.drawable.btn_volume);
        } else {
            btnSound.setImageResource(R.drawable.btn_volume_mute);
        }
    }

    protected SoundManager createSoundManager() {
        return new BalloonsSoundManager(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background music follows the activity lifecycle: it is paused here and resumed in
        // onResume.
        mSoundManager.pauseBgMusic();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mSoundManager.resumeBgMusic();
    }

    public void puzzleReady() {
        super.puzzleReady();
        if (!gameStarted) {
            gameStarted = true;
            // The show_balloons resource chooses between playing the mini-game and going straight
            // to the delayed dialog.
            boolean showBalloons = getResources().getBoolean(R.bool.show_balloons);
            if (showBalloons) {
                prepareAndStartGame();
            } else {
                // Waits 2000 ms before showing the dialog, and the dialog is shown through
                // runOnUiThread.
                puzzleView.postDelayed(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialogs.showCongratulationsDialog(GamePuzzleActivity.this,new  Runnable() {
                                    public void run() {
                                        // Runs when the dialog's callback fires: it clears the
                                        // inherited flag and stores the setting before leaving
                                        // through onBackPressed.
                                        isNeedDialogOnBackPressed = false;
                                        Settings.setBoolean(GamePuzzleActivity.this, "show_interstitial_on_back", true);
                                        GamePuzzleActivity.this.onBackPressed();
                                    }
                                });
                            }
                        });
                    }
                }, 2000);
            }
        }
    }

    private void prepareAndStartGame() {
        // If the queued engine creation has not run yet, the game is skipped; gameStarted is
        // already true, so it is not retried.
        if (mGameEngine == null) {
            return;
        }
        try {
            gameController = new GameController(mGameEngine);
            gameController.addToGameEngine(mGameEngine, 2);
            gameController.setOnStopGame(new GameController.OnStopGame() {
                @Override
                public void onStop() {
                    // View changes are routed through runOnUiThread, whatever thread reports the
                    // stop.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!stopped) {
                                stopped = true;
                                mGameEngine.stopGame();
                                // Hides the game view at once, then shows the dialog 100 ms later.
                                gameView.setVisibility(View.GONE);
                                gameView.postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                Dialogs.showCongratulationsDialog(GamePuzzleActivity.this
                                                        ,new Runnable() {
                                                            public void run() {
                                                                isNeedDialogOnBackPressed = false;
                                                                Settings.setBoolean(GamePuzzleActivity.this, "show_interstitial_on_back", true);
                                                                GamePuzzleActivity.this.onBackPressed();
                                                            }
                                                        });
                                            }
                                        }, 100);
                            }
                        }
                    });
                }
            });

            mGameEngine.startGame();
            gameView.setVisibility(View.VISIBLE);
            gameView.postInvalidate();
            // The pool is filled only here, after the game has started, and the touch listener is
            // attached afterwards, so onTouch never runs with an empty, unfilled pool.
            for (int i = 0; i < DUMMY_OBJECT_POOL_SIZE; i++) {
                DummyObject dummyObject = new DummyObject(mGameEngine);
                mDummyObjectPool.add(dummyObject);
            }
            findViewById(R.id.gameView).setOnTouchListener(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGameEngine != null) {
            mGameEngine.stopGame();
        }
    }

    public void resumeGame() {
        mGameEngine.resumeGame();
    }

    public void exitGame() {
        mGameEngine.stopGame();
    }

    /**
     * On a first or additional finger down, takes the sprite at the head of the pool, places it
     * under that finger and adds it to the engine; every other action returns false.
     */
    public synchronized boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mDummyObjectPool.isEmpty()) {
                    DummyObject dummyObject = mDummyObjectPool.remove(0);
                    dummyObject.init(motionEvent);
                    dummyObject.addToGameEngine(mGameEngine, 0);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * A short-lived marker drawn where the screen was touched, and recycled through
     * mDummyObjectPool.
     */
    public class DummyObject extends Sprite {
        private long mTotalMilis;

        public DummyObject(GameEngine gameEngine) {
            super(gameEngine, R.drawable.touch_visual, BodyType.Circular);
        }

        @Override
        public void onRemovedFromGameEngine() {
            super.onRemovedFromGameEngine();
            // Returning itself to the pool on removal is what lets the ten instances be reused
            // without new allocations.
            mDummyObjectPool.add(this);
        }

        @Override
        public void startGame(GameEngine gameEngine) {
        }

        @Override
        public void onUpdate(long milisSinceLastUpdate, GameEngine gameEngine) {
            mTotalMilis += milisSinceLastUpdate;
            // Example: with 16 ms updates the total is 192 after twelve updates and 208 after the
            // thirteenth, so the marker is removed on the thirteenth update.
            if (mTotalMilis > 200) {
                gameEngine.removeGameObject(this);
            }
        }

        public void init(MotionEvent motionEvent) {
            // getActionIndex picks the pointer that caused this event, so on ACTION_POINTER_DOWN
            // the marker appears under the new finger and not the first one.
            mX = motionEvent.getX(motionEvent.getActionIndex());
            mY = motionEvent.getY(motionEvent.getActionIndex());
            // The timer must be reset because a recycled sprite still holds the total from its
            // previous use.
            mTotalMilis = 0;
        }
    }
}
