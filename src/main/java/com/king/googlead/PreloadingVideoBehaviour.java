/*
 * Preloading strategy for ad video: the retrieved URL is downloaded through DownloadVideoFromURL,
 * and the controller hears loadComplete only once that download finishes. The local file is set on
 * the video view when the ad is shown. Download failures, and failure to enable the SDK's
 * preloading setting, go to videoDownloadError.
 */
package com.king.googlead;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.king.adprovider.AdProviderNativeCallbackWrapper;

import java.lang.reflect.Method;

public class PreloadingVideoBehaviour implements VideoDownloadBehaviour, DownloadVideoFromURL.OnVideoDownloadedListener {

	private String mVideoPath;
	/**
	 * Stays 0 until a download succeeds, so earlier error reports carry 0.
	 */
	private int mVideoFileSize = 0;
	private GoogleAdVideoPlayerController mController;
	private AdProviderNativeCallbackWrapper mNativeCallbackWrapper;
	
	public PreloadingVideoBehaviour(GoogleAdVideoPlayerController controller, AdProviderNativeCallbackWrapper nativeCallbackWrapper) {
		mController = controller;
		mNativeCallbackWrapper = nativeCallbackWrapper;
	}
	
	@Override
	public void onUrlRetrieved(final String urlFileName, final Context context, MyVideoView videoView) {
		DownloadVideoFromURL downloadFileFromURL = new DownloadVideoFromURL(context, this);
		// The result arrives later through onVideoDownloaded or onVideoDownloadError; the video
		// view passed in is not used.
		downloadFileFromURL.execute(urlFileName);
	}

	@Override
	public void onAttemptToUsePreloading(AdsRenderingSettings adsRenderingSettings) {
		try {
			// Found by reflection and made accessible; any exception, such as the method being
			// absent, is caught and reported as a download error.
			Method enablePreloadingMethod = AdsRenderingSettings.class.getDeclaredMethod("setEnablePreloading", boolean.class);
			enablePreloadingMethod.setAccessible(true);
			enablePreloadingMethod.invoke(adsRenderingSettings, true);
			log("using preloading");

		} catch (Exception e) {
			log("cannot use preloading - " + e.toString());
			mController.videoDownloadError(e.toString());
		}
	}

	@Override
	public void onShowAd(MyVideoView videoView, String adTagUrl) {
		// mVideoPath is the downloaded file set in onVideoDownloaded; the ad tag URL is not used.
		videoView.setVideoPath(mVideoPath);
	}

	@Override
	public void onAdEventLoaded() {
		// Not needed
	}

	@Override
	public void onVideoDownloaded(String filepath, int videoFileSize) {
		log("onVideoDownloaded");
		mVideoPath = filepath;
		mVideoFileSize = videoFileSize;
		// Load completion comes from here rather than from onAdEventLoaded.
		mController.loadComplete();
	}
	
	@Override
	public void onVideoDownloadError(String errorMessage) {
		log("onVideoDownloadError: Resetting for retry after load error");
		mController.videoDownloadError(errorMessage);
	}

	@Override
	public AdError.AdErrorBuilder onMediaPlayerError(AdError.AdErrorBuilder adErrorBuilder) {
		// Example: a size of 1048576 adds a videoFileSize entry with value "1048576".
		return adErrorBuilder.addToErrorLog("videoFileSize", Integer.toString(mVideoFileSize));
	}
	
	public static void log(String string) {
	}
}
