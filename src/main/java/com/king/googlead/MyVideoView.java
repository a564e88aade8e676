/*
 * VideoView subclass whose only addition is a request for audio focus on the music stream; because
 * the listener is null, nothing is called back when focus is lost.
 */
package com.king.googlead;

import android.content.Context;
import android.media.AudioManager;
import android.widget.VideoView;

/**
 * The view the ad video plays in.
 */
public class MyVideoView extends VideoView {

	public MyVideoView(Context context) {
		super(context);
	}

	/**
	 * Takes the music stream's audio focus, so the ad is heard over other sound.
	 */
	public void playMusic() {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
}
