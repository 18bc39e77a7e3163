/*
 * Plays the system camera-click sound from a background AsyncTask thread. Playback is skipped
 * entirely when the notification stream volume is 0.
 */
package com.fh.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

public class ShootSoundTask extends AsyncTask<Integer, Integer, Boolean> {

	private Context mContext;
	private MediaPlayer shootMP;

	public ShootSoundTask(Context c) {
		mContext = c;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		AudioManager mgr = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		int volume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		if(volume != 0) {
			if (shootMP == null) {
				// MediaPlayer.create returns null when the file cannot be prepared, so the null
				// check below is needed before use.
				shootMP = MediaPlayer.create(mContext, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			}
			if(shootMP != null) {
				// Each shot runs a new task with a new player, released once the click has played.
				shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Frees the native player once the click ends.
						mp.release();
					}
				});
				// start() returns at once, so the task finishes while the sound is still playing.
				shootMP.start();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Boolean s) {
		super.onPostExecute(s);
	}

}
