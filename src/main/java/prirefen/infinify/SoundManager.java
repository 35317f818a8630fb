package prirefen.infinify;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

/**
 * The app's short sounds in one SoundPool: the key click (CLICK) and the chair's beeps, which the
 * caller loads under its own keys. Clicks and beeps can each be switched off; both play at the
 * volume last set, as a share of the music stream's maximum.
 */
public class SoundManager {
	public static final int CLICK = 1;

	public SparseArray<Integer> soundIdArray = new SparseArray<Integer>();
	public volatile SoundPool mSoundPool;
	/** How often the current beep request has played; the caller counts and resets it. */
	public int soundPlayCount = 0;

	private boolean soundEnable = true;
	private boolean beepEnable = true;
	private float volume = 1.0f;
	private int maxVolume = 1;

	public void init(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		SoundPool pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundIdArray.put(CLICK, pool.load(context, R.raw.sound_view_clicked, 1));
		mSoundPool = pool;
	}

	public void setSoundEnable(boolean enable) {
		soundEnable = enable;
	}

	public void setBeepEnable(boolean enable) {
		beepEnable = enable;
	}

	/** volume is a level of the music stream, 0 to its maximum. */
	public void setVolume(int volume) {
		this.volume = Math.min(1.0f, (float) volume / maxVolume);
	}

	public void playClick() {
		if (soundEnable) play(CLICK);
	}

	/** Plays the beep loaded under key, unless beeps are off. */
	public void playSound(int key) {
		if (beepEnable) play(key);
	}

	private void play(int key) {
		Integer soundId = soundIdArray.get(key);
		if (mSoundPool != null && soundId != null) mSoundPool.play(soundId, volume, volume, 1, 0, 1.0f);
	}

	public void release() {
		if (mSoundPool != null) mSoundPool.release();
		mSoundPool = null;
	}
}
