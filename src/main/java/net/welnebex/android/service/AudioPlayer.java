/*
 * Keeps one app-wide MediaPlayer wrapper for previewing audio. execute releases any earlier
 * player, creates a new one with this object as its prepared, completion and error listener, and
 * loads the URI asynchronously; onPrepared then starts playback. The started and prepared flags
 * follow that lifecycle, so pause and resume act only on a prepared player. stop, the end of the
 * file and errors all return to idle by releasing the player.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays one audio file at a time (the audio upload preview). Loading is asynchronous; playback
 * starts once the file is prepared.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioPlayer";
	/**
	 * Static, so every screen shares one player per process.
	 */
	private static AudioPlayer player;

	private Context context;
	private MediaPlayer mediaPlayer;
	private String audioPath;
	private boolean started = false;
	private boolean prepared = false;

	/**
	 * The one player of the app, now bound to the given context.
	 */
	public static AudioPlayer getPlayer(Context context) {
		if (player == null) {
			player = new AudioPlayer();
		}
		// Each call rebinds to the latest caller's application context, which setDataSource then
		// uses.
		player.context = context.getApplicationContext();
		return player;
	}

	/**
	 * Stops whatever plays and starts the file at audioPath (a content or file URI).
	 */
	public void execute(String audioPath) {
		// Releases any earlier player first, so there is never more than one MediaPlayer.
		stop();
		this.audioPath = audioPath;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			mediaPlayer.setDataSource(context, Uri.parse(audioPath));
			mediaPlayer.prepareAsync();
			// Set only after both calls succeed; a failure goes to the catch, where stop leaves
			// started false.
			started = true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot play " + audioPath, e);
			stop();
		}
	}

	/**
	 * True from execute until stop, the end of the file or an error; pausing keeps it true.
	 */
	public boolean isAudioStarted() {
		return started;
	}

	public void pause() {
		// prepared is true only while a prepared player exists, since stop resets it, so this
		// never touches a null or still-loading player.
		if (prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public void resume() {
		if (prepared && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}

	/**
	 * Another file than the loaded one is started at once; the same file is kept.
	 */
	public void setAudioPath(String path) {
		// After stop, audioPath is null, so any path starts again, even the one that just
		// finished.
		if (!path.equals(audioPath)) {
			execute(path);
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			// stop is only valid on a prepared player; release is always needed to free the
			// player.
			if (prepared) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		started = false;
		prepared = false;
		// Clearing the path lets setAudioPath play the same file again after it ended.
		audioPath = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Playback error " + what + "/" + extra);
		stop();
		// Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion
		// afterwards.
		return true;
	}
}
