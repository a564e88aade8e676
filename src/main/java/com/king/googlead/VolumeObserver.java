/*
 * Turns settings changes into volume events. start registers a ContentObserver on all of
 * Settings.System with a main-looper handler, so the listener runs on the main thread. Any system
 * setting change wakes the observer, so it rereads the stream's volume and reports only when the
 * value differs from the last one.
 */
package com.king.googlead;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches the system volume settings and reports a stream's new volume when it changes.
 */
public class VolumeObserver {

	public interface OnAudioStreamVolumeChangedListener {
		public void onAudioStreamVolumeChanged(int streamType, int volume);
	}

	private Context mContext;
	private AudioManager mAudioManager;
	private ContentObserver mContentObserver;

	public VolumeObserver(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void start(final int streamType, final OnAudioStreamVolumeChangedListener listener) {
		// Stopping first keeps at most one observer registered.
		stop();
		mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			private int mLastVolume = mAudioManager.getStreamVolume(streamType);

			@Override
			public void onChange(boolean selfChange) {
				int volume = mAudioManager.getStreamVolume(streamType);
				// Example: the volume is 7 and an unrelated setting changes, so it reads 7 and
				// reports nothing; later it reads 8 and reports (streamType, 8).
				if (volume != mLastVolume) {
					mLastVolume = volume;
					listener.onAudioStreamVolumeChanged(streamType, volume);
				}
			}
		};
		mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mContentObserver);
	}

	public void stop() {
		if (mContentObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
	}
}
