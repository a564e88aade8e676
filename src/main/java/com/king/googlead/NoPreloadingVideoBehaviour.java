/*
 * Streaming strategy for ad video: the retrieved ad URL is set directly on the video view. Load
 * completion is reported to the controller when the SDK's loaded event arrives, and media player
 * errors go out with no extra details.
 */
package com.king.googlead;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.king.adprovider.AdProviderNativeCallbackWrapper;

public class NoPreloadingVideoBehaviour implements VideoDownloadBehaviour {

	private GoogleAdVideoPlayerController mController;
	private AdProviderNativeCallbackWrapper mNativeCallbackWrapper;
	
	public NoPreloadingVideoBehaviour(GoogleAdVideoPlayerController controller, AdProviderNativeCallbackWrapper nativeCallbackWrapper) {
		mController = controller;
		mNativeCallbackWrapper = nativeCallbackWrapper;
	}
	
	@Override
	public void onUrlRetrieved(String urlFileName, Context context, MyVideoView videoView) {
		videoView.setVideoPath(urlFileName);
	}

	@Override
	public void onAttemptToUsePreloading(AdsRenderingSettings adsRenderingSettings) {
		// No need to attempt to use preloading here
	}

	@Override
	public void onShowAd(MyVideoView videoView, String adTagUrl) {
		// No need to prepare video view here
	}

	@Override
	public void onAdEventLoaded() {
		// With no download step, the SDK's loaded event is what marks the ad ready.
		mController.loadComplete();
	}

	@Override
	public AdError.AdErrorBuilder onMediaPlayerError(AdError.AdErrorBuilder adErrorBuilder) {
		return adErrorBuilder;
	}
}
