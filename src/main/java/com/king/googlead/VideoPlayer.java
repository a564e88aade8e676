/*
 * Playback contract for ad video: control and position calls, plus PlayerCallback listeners for
 * URL, play, pause, resume, completion and errors; onError carries MediaPlayer's what and extra
 * codes.
 */
package com.king.googlead;

/**
 * A video player whose playback events go to the registered callbacks.
 */
public interface VideoPlayer {

	public void play();
	public void pause();
	public void stopPlayback();
	public void seekTo(int videoPosition);
	public int getDuration();
	public int getCurrentPosition();
	public void setVideoPath(String path);
	public void addPlayerCallback(PlayerCallback playerCallback);

	public interface PlayerCallback {
		public void onUrlRetrieved(String url);
		public void onPlay();
		public void onPause();
		public void onResume();
		public void onError(int mediaPlayerErrorCodeWhat, int mediaPlayerErrorCodeExtra);
		public void onCompleted();
	}
}
