/*
 * Hooks for each stage of loading and showing a video ad; the two implementations here either
 * stream the ad URL directly or download it first.
 */
package com.king.googlead;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;

public interface VideoDownloadBehaviour {

	public void onUrlRetrieved(String urlFileName, Context context, MyVideoView videoView);
	public void onAttemptToUsePreloading(AdsRenderingSettings adsRenderingSettings);
	public void onShowAd(MyVideoView videoView, String adTagUrl);
	public void onAdEventLoaded();
	public AdError.AdErrorBuilder onMediaPlayerError(AdError.AdErrorBuilder adErrorBuilder);
}
