package sage.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.zentenia.util.SettingsHelper;

import java.util.EnumMap;
import java.util.Map;

import sage.GameEvent;

/**
 * Plays a game's looping background music and its sound effects. Whether music and sound are on
 * is kept in the settings, so it survives a restart.
 */
public class SoundManager {
    private static final String MUSIC_KEY = "music_on";
    private static final String SOUND_KEY = "sound_on";

    private final Context mContext;
    private final int mMusicRes;
    private boolean mMusicOn;
    private boolean mSoundOn;
    /** Null until the music first plays, and stays null when it cannot load: then there is silence. */
    MediaPlayer mBgPlayer;
    final SoundPool mSoundPool = new SoundPool.Builder().setMaxStreams(4).build();
    private final Map<GameEvent, Integer> mSoundIds = new EnumMap<GameEvent, Integer>(GameEvent.class);

    public SoundManager(Context context, int musicRes) {
        mContext = context;
        mMusicRes = musicRes;
        mMusicOn = SettingsHelper.getBoolean(context, MUSIC_KEY, true);
        mSoundOn = SettingsHelper.getBoolean(context, SOUND_KEY, true);
    }

    protected void loadSound(GameEvent gameEvent, int soundRes) {
        mSoundIds.put(gameEvent, mSoundPool.load(mContext, soundRes, 1));
    }

    public boolean getMusicStatus() {
        return mMusicOn;
    }

    public void toggleMusicStatus() {
        mMusicOn = !mMusicOn;
        SettingsHelper.setBoolean(mContext, MUSIC_KEY, mMusicOn);
        if (mMusicOn) {
            resumeBgMusic();
        } else {
            pauseBgMusic();
        }
    }

    public void toggleSoundStatus() {
        mSoundOn = !mSoundOn;
        SettingsHelper.setBoolean(mContext, SOUND_KEY, mSoundOn);
    }

    public void pauseBgMusic() {
        if (mBgPlayer != null && mBgPlayer.isPlaying()) {
            mBgPlayer.pause();
        }
    }

    /**
     * Starts or goes on with the music while music is on.
     */
    public void resumeBgMusic() {
        if (!mMusicOn) {
            return;
        }
        try {
            if (mBgPlayer == null) {
                mBgPlayer = MediaPlayer.create(mContext, mMusicRes);
                if (mBgPlayer == null) {
                    return;
                }
                mBgPlayer.setLooping(true);
            }
            mBgPlayer.start();
        } catch (RuntimeException e) {
            // A player that cannot load or start just stays silent.
        }
    }

    /**
     * Plays the effect of the event while sound is on. Can be called from any thread.
     */
    public void playSoundForGameEvent(GameEvent gameEvent) {
        Integer soundId = mSoundIds.get(gameEvent);
        if (mSoundOn && soundId != null) {
            mSoundPool.play(soundId, 1f, 1f, 0, 0, 1f);
        }
    }
}
