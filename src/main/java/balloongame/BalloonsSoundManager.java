/*
 * Passes the balloon music resource to SoundManager and registers one effect resource for each of
 * two game events, BalloonPopped and PieceLocked, at construction.
 */
package balloongame;

import android.content.Context;

import com.fentefen.games.puzzles.offline.R;

import sage.GameEvent;
import sage.sound.SoundManager;

/**
 * The balloon game's music and effects.
 */
public class BalloonsSoundManager extends SoundManager {
    public BalloonsSoundManager(Context context) {
        super(context, R.raw.balloons_music);
        loadSound(GameEvent.BalloonPopped, R.raw.balloon_pop);
        loadSound(GameEvent.PieceLocked, R.raw.piece_locked);
    }
}
