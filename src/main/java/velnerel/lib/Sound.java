/*
 * Static audio front end. Short effects are played through a SoundPool, and looping background
 * music through a MediaPlayer. init must run before any play or stop call, because it creates the
 * pool and the id table. Each id row holds the pool's load id in slot 0 and the active stream id
 * in slot 1, with -1 meaning silent. Every play path returns at once when var_.bSnd is false.
 */
package velnerel.lib;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import velnerel.game.Taxi.GG.R;
import velnerel.game.Taxi.var_;

public class Sound {
	public static int ridLast, ridBg;
	public static boolean isVib;
	public static final int MAX_VOLUME = 5;
	public static MainViewT m;
	static MediaPlayer bgm, mp;
	static SoundPool sp;
	static int volume;
	static int[][] id;

	public static int getVolume() {
		return volume;
	}

	public static void init(MainViewT mainView_) {
		m = mainView_;
		sp = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
		id = new int[20][3];

		// Loads 20 effects from consecutive raw resource ids starting at sfx00, so the effect
		// index equals the offset from sfx00.
		for (int i = 0; i < id.length; i++) {
			id[i][0] = sp.load(m.getContext(),
					R.raw.sfx00 + i, 1);
			id[i][1] = -1;
		}
	}

	public static void pause() {
		if (bgm != null) {
			bgm.pause();
		}

		for (int i = 0; i < id.length; i++) {
			if (id[i][1] != -1) {
				sp.stop(id[i][1]);
				id[i][1] = -1;
			}
		}
	}

	public static void play(int r, boolean isLoop) {
		if (var_.bSnd == false)
			return;
		if (isLoop) {
			// A loop that is already running is not started again, so calling this every frame
			// still keeps a single stream.
			if (id[r][1] == -1) {
				id[r][1] = sp.play(id[r][0], 1, 1, 0, -1, 1);
			}
		} else {
			id[r][1] = sp.play(id[r][0], 1, 1, 0, 0, 1);
		}
		
	}

	public static void playRate(int r, boolean isLoop, float rate) {
		if (var_.bSnd == false)
			return;
		if (isLoop) {
			// For a running loop only the playback rate changes; a rate of 1.5, for example, plays
			// the same stream faster.
			if (id[r][1] != -1) {
				sp.setRate(id[r][1], rate);
			}else{
				id[r][1] = sp.play(id[r][0], 1, 1, 0, -1, rate);
			}
		} else {
			id[r][1] = sp.play(id[r][0], 1, 1, 0, 0, rate);
		}
	}

	public static void playbg(int rid) {
		if (var_.bSnd == false)
			return;
		// Asking for the track that is already playing leaves it running instead of restarting it.
		if (bgm != null && bgm.isPlaying() && rid == ridBg)
			return;
		// Besides releasing the old track, stopbg also stops every effect stream.
		stopbg();
		try {
			// If creation throws or returns null, bgm stays null and nothing plays.
			bgm = MediaPlayer.create(Gcanvas.mC, R.raw.theme0 + rid);
		} catch (Exception e) {
			return;
		}
		if (bgm == null)
			return;
		ridBg = rid;
		Sound.setVolume(volume);
		bgm.setLooping(true);
		bgm.start();
	}

	public static void resume() {
		if (bgm != null) {
			bgm.start();
		}
	}

	public static void setVolume(int vol) {
		volume = vol;

		if (volume < 0)
			volume = 0;
		else if (volume > MAX_VOLUME)
			volume = MAX_VOLUME;

		// The volume is clamped to 0..5 and then mapped linearly, so a volume of 3 gives 0.6 for
		// both channels.
		float pct = volume * 1F / MAX_VOLUME;
		if (mp != null) {
			mp.setVolume(pct, pct);
		}
		if (bgm != null) {
			bgm.setVolume(pct, pct);
		}
	}

	public static void stop() {
		for (int i = 0; i < id.length; i++) {
			if (id[i][1] != -1) {
				sp.stop(id[i][1]);
				id[i][1] = -1;
			}
		}
	}

	public static void stop(int i) {
		if (id[i][1] != -1) {
			sp.stop(id[i][1]);
			id[i][1] = -1;
		}
	}

	public static void stopbg() {
		if (bgm != null) {
			bgm.stop();
			bgm.release();
			bgm = null;
			// Clearing ridBg means the next playbg call starts a track whatever its id.
			ridBg = -1;
		}

		for (int i = 0; i < id.length; i++) {
			if (id[i][1] != -1) {
				sp.stop(id[i][1]);
				id[i][1] = -1;
			}
		}
	}

	public static void vib(int msec) {
	}
}
// sound class of mana
