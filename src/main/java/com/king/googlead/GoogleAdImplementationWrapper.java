/*
 * Adapts the native ad state machine's state-entry callbacks onto a GoogleAdVideoPlayerController.
 * onEnterInit must come first: it builds the native callback wrapper from the state machine
 * address. onEnterLoading then builds a fresh controller inside an AdRunnable handed to
 * postOnMainThread. Every later state callback is forwarded to that controller the same way. The
 * views sit in a static field shared by all instances. The focus callbacks call the controller
 * directly on the caller's thread and skip the call when no controller exists yet.
 */
package com.king.googlead;

import android.os.Build;

import com.king.adprovider.AdProviderNativeCallbackWrapper;
import com.king.adprovider.AdProviderWrapper;
import com.king.adprovider.AdRunnable;

public class GoogleAdImplementationWrapper implements AdProviderWrapper {
	private GoogleAdVideoPlayerController mGoogleAdVideoPlayerController;
	/**
	 * Static, so each new wrapper overwrites the views seen by every instance and by any code
	 * reading this field.
	 */
	public static VideoAdViews mVideoAdViews;

	public GoogleAdImplementationWrapper(final VideoAdViews videoAdViews) {
		mVideoAdViews = videoAdViews;
	}

	private AdProviderNativeCallbackWrapper mAdProviderNativeCallbackWrapper;

	@Override
	public void onEnterInit(final long adStateMachineAddress) {
		log("onEnterInit()");
		// The controller built in onEnterLoading receives this wrapper, so this must happen first.
		mAdProviderNativeCallbackWrapper = new AdProviderNativeCallbackWrapper(
				adStateMachineAddress);
	}

	@Override
	public void onEnterLoading(final String incompleteAdTagUrl,
			final int bitRate, final boolean isVideoDownloadEnabled, float minOsVersion) {
		log("onEnterLoading(" + incompleteAdTagUrl + "\n , " + bitRate + ", "
				+ isVideoDownloadEnabled + ")");

		// A new controller replaces any previous one on each loading entry; the fields are read
		// when the runnable runs, not when it is posted.
		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				mGoogleAdVideoPlayerController = new GoogleAdVideoPlayerController(
						mVideoAdViews, mAdProviderNativeCallbackWrapper);
				mGoogleAdVideoPlayerController.onEnterLoading(
						incompleteAdTagUrl, bitRate, isVideoDownloadEnabled);
			}
		};

		myRunnable.postOnMainThread();
	}

	@Override
	public void onEnterLoadingAd() {
		log("onEnterLoadingAd()");

		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				// Like most forwards here, this has no null check and relies on an earlier
				// onEnterLoading runnable having created the controller.
				mGoogleAdVideoPlayerController.onEnterLoadingAd();
			}
		};

		myRunnable.postOnMainThread();
	}

	@Override
	public void onEnterPlayFailed() {
		log("onEnterPlayFailed()");

		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				mGoogleAdVideoPlayerController.onEnterPlayFailed();
			}
		};

		myRunnable.postOnMainThread();
	}

	@Override
	public void onEnterAboutToPlay() {
		log("onEnterAboutToPlay()");

		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				mGoogleAdVideoPlayerController.onEnterAboutToPlay();
			}
		};

		myRunnable.postOnMainThread();
	}

	@Override
	public void onEnterReadyToLoad() {
		log("onEnterReadyToLoad(): *** RESETTING!");

		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				// Unlike the other state forwards, this one checks for null, so a reset before any
				// load does nothing.
				if (mGoogleAdVideoPlayerController != null) {
					mGoogleAdVideoPlayerController.onEnterReadyToLoad();
				}
			}
		};

		myRunnable.postOnMainThread();
	}

	@Override
	public void onEnterPlayingPaused() {
		log("onEnterPlayingPaused()");
		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				mGoogleAdVideoPlayerController.onEnterPlayingPaused();
			}
		};

		myRunnable.postOnMainThread();
	}

	@Override
	public void onEnterPlayingResumed() {
		log("onEnterPlayingResumed()");
		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				mGoogleAdVideoPlayerController.onEnterPlayingResumed();
			}
		};

		myRunnable.postOnMainThread();
	}

	@Override
	public void onEnterDisplayingCompanionAd() {
		log("onEnterDisplayingCompanionAd()");
		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				mGoogleAdVideoPlayerController.onEnterDisplayingCompanionAd();
			}
		};

		myRunnable.postOnMainThread();
	}

	@Override
	public void onEnterAdSessionCompleted() {
		log("onEnterAdSessionCompleted()");

		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				mGoogleAdVideoPlayerController.onEnterAdSessionCompleted();
			}
		};

		myRunnable.postOnMainThread();
	}

	@Override
	public float getOSVersion() {
		float version = 0;
		try {
			// Returns the API level as a float, for example 28 becomes 28.0, or 0 if reading it
			// throws.
			version = Build.VERSION.SDK_INT;
		} catch (Exception e) {
			log("exception trying to get os version");
		}
		return version;
	}

	@Override
	public void onEnterLoadFailed() {
		log("onEnterLoadFailed()");

		AdRunnable myRunnable = new AdRunnable() {
			public void wrappedCode() {
				mGoogleAdVideoPlayerController.onEnterLoadFailed();
			}
		};

		myRunnable.postOnMainThread();
	}

	public static void log(final String text) {
	}

	@Override
	public void appGotFocus() {
		// Not posted through AdRunnable, so this runs on whichever thread delivers the focus
		// change.
		if (mGoogleAdVideoPlayerController != null) {
			mGoogleAdVideoPlayerController.appGotFocus();
		}
	}

	@Override
	public void appLostFocus() {
		if (mGoogleAdVideoPlayerController != null) {
			mGoogleAdVideoPlayerController.appLostFocus();
		}
	}

}
