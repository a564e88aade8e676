/*
 * Runs one IMA video ad session for a native ad-provider state machine. On entering loading it
 * builds a new player wrapper, display container and companion slots, fills device values into the
 * ad tag URL, and requests ads through the single AdsLoader made at construction. The loader
 * callback keeps the AdsManager and initialises it with the wanted bitrate and the download
 * behaviour's preloading settings. IMA ad events then become state transitions and quartile events
 * on the callback wrapper. The native side calls the onEnter methods as states are entered, so
 * onEnterLoading must run before the play, pause and resume methods, which use objects it creates.
 * Errors from IMA, the media player and video download all pass through one shared error builder
 * into a load or show error state.
 */
package com.king.googlead;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.king.adprovider.AdProvider.ErrorCode;
import com.king.adprovider.AdProvider.NonStateEvent;
import com.king.adprovider.AdProvider.State;
import com.king.adprovider.AdProviderNativeCallbackWrapper;

import java.util.ArrayList;

/**
 * Listens to both the loader and the manager for errors, so one onAdError covers request failures
 * and playback failures.
 */
public class GoogleAdVideoPlayerController
        implements AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener,
        AdEvent.AdEventListener,
        GoogleAdVideoPlayerWithAdPlayback.OnUrlRetrievedListener,
        GoogleAdVideoPlayerWithAdPlayback.MediaPlayerErrorListener,
        VolumeObserver.OnAudioStreamVolumeChangedListener,
        CompanionAdSlot.ClickListener{
    /**
     * Sent as metadata when no position can be read, for example while loading, for load errors
     * and for end card clicks.
     */
    static final String VIDEO_PLAYHEAD_UNAVAILABLE = "-1";
    /**
     * Portrait companion sizes; the landscape slot uses the same pair with width and height
     * swapped.
     */
    final static int COMPANION_MOBILE_WIDTH = 320;
    final static int COMPANION_MOBILE_HEIGHT = 480;
    final static int COMPANION_TABLET_WIDTH = 768;
    final static int COMPANION_TABLET_HEIGHT = 1024;
    /**
     * Static, so it is shared by every instance; each constructor call overwrites it from the
     * current screen size.
     */
    private static int mCompanionHeight;
    private static int mCompanionWidth;
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private GoogleAdVideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
    private VideoAdViews mVideoAdViews;
    private AdProviderNativeCallbackWrapper mNativeCallbackWrapper;
    /**
     * Once an ad has loaded this holds the ad id, title, duration and trafficking parameters,
     * separated by commas; before that it holds placeholder text. It goes with most state
     * transitions.
     */
    private String mMetaData = "metadata";
    private VideoDownloadBehaviour mVideoDownloadBehaviour;
    /**
     * Stays -1 until onEnterLoading stores the requested value, which later becomes the bitrate in
     * kbps in the rendering settings.
     */
    private int mWantedBitrate = -1;
    private VolumeObserver mVolumeObserver;
    /**
     * Both slots are replaced on every request, and hasCompanions needs both to be filled.
     */
    private CompanionAdSlot mCompanionAdSlotPortrait;
    private CompanionAdSlot mCompanionAdSlotLandscape;

    /**
     * Shared across calls: mediaPlayerError only adds entries, and the next onTriggerAdError
     * builds and clears them. As a result, media player codes appear in the log of the error
     * reported after them.
     */
    private AdError.AdErrorBuilder mAdErrorBuilder = AdError.newBuilder();

    /**
     * The volume observer and the loader both need the views' context. The companion size must be
     * set here, before any ad tag URL is filled in. If the loader cannot be created,
     * onEnterLoading does nothing for the life of this object.
     */
    public GoogleAdVideoPlayerController(VideoAdViews videoAdViews, AdProviderNativeCallbackWrapper nativeCallback) {
        mVideoAdViews = videoAdViews;
        mNativeCallbackWrapper = nativeCallback;
        mVolumeObserver = new VolumeObserver(mVideoAdViews.getContext());
        createAdsLoader();
        setCompanionWidthAndHeight();
    }

    public void onEnterLoading(String adTagUrl, int wantedBitrate, boolean tryVideoDownload) {
        log("onEnterLoading()");

        // With no loader the method returns without any state change, so no load failure is
        // reported from here.
        if (mAdsLoader != null) {
            mVideoAdViews.init();
            // Has to run before requestAds, because the display container reads the player and UI
            // container from the wrapper built here.
            createPlaybackVideo();
            setCompanionClosingListeners();
            try {
                log("loaded with boolean enableVideoDownloading: " + tryVideoDownload + " and bitRate + " + wantedBitrate);
                // Drops the manager from an earlier session so it cannot be started for the new
                // request.
                destroyAndSetAdsManagerToNull();
                // Must exist before the request goes out, because onAdsManagerLoaded and
                // onUrlRetrieved both call into it.
                createVideoDownloadBehaviour(tryVideoDownload);
                mWantedBitrate = wantedBitrate;
                String adTagUrlFilled = fillInAdTagUrlDeviceSpecificParams(adTagUrl);
                log("requesting ads with url:" + adTagUrlFilled);
                requestAds(adTagUrlFilled);
            } catch (Exception e) {
                log("could not load ads: " + e.getMessage());
            }
        }
    }

    public void onEnterLoadingAd() {
        // Needs onEnterLoading to have created the download behaviour first.
        mVideoDownloadBehaviour.onAdEventLoaded();
    }

    public void onEnterAboutToPlay() {
        log("onEnterAboutToPlay()");

        // If the manager has not loaded yet or has been destroyed, nothing is shown and the state
        // does not change.
        if (mAdsManager != null && mAdsLoader != null) {
            log("onEnterAboutToPlay() mAdsManager start ad video playback");

            mVideoAdViews.show();
            mVideoDownloadBehaviour.onShowAd(mVideoAdViews.getVideoView(), mMetaData);
            // Volume watching starts here and stops in showGame. Its callback reports only while
            // the state is Playing.
            mVolumeObserver.start(AudioManager.STREAM_MUSIC, this);
            mAdsManager.start();
            // Marks the ad as displayed; pause and resume check that flag before forwarding to the
            // manager.
            mVideoPlayerWithAdPlayback.setAsDisplayed();
        }
    }

    public void onEnterPlayingPaused() {
        log("onEnterPlayingPaused()");
        // The position is saved even when no ad is on screen. Only the manager pause depends on
        // the ad being displayed.
        mVideoPlayerWithAdPlayback.savePosition();
        if (mAdsManager != null && mVideoPlayerWithAdPlayback.getIsAdDisplayed()) {
            mAdsManager.pause();
        }
    }

    public void onEnterPlayingResumed() {
        log("onEnterPlayingResumed()");
        mVideoPlayerWithAdPlayback.restorePosition();
        if (mAdsManager != null && mVideoPlayerWithAdPlayback.getIsAdDisplayed()) {
            mAdsManager.resume();
        }
    }

    public void onEnterReadyToLoad() {
        log("onEnterReadyToLoad()");
        destroyAndSetAdsManagerToNull();
        mVideoAdViews.term();
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        log("onAdsManagerLoaded() successfully loaded");
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        AdsRenderingSettings adsRenderingSettings = createAdsRenderingSettings(mWantedBitrate);
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        mAdsManager.init(adsRenderingSettings);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        log("AdEvent = " + adEvent.getType());
        // LOADED builds the metadata before the LoadingAd transition, so that transition carries
        // the new ad's details instead of the placeholder.
        switch (adEvent.getType()) {
            case LOADED:
                log("VAST LOADED");
                buildMetaDataFromAdEvent(adEvent);
                moveTo(State.LoadingAd, mMetaData);
                break;
            case STARTED:
                moveTo(State.Playing, mMetaData);
                break;
            // Unlike STARTED, this asks for Playing with tryMoveTo, then sends the quartile event
            // with the current playhead.
            case FIRST_QUARTILE:
                tryMoveTo(State.Playing, mMetaData);
                mNativeCallbackWrapper.sendAdProviderEvent(NonStateEvent.VideoFirstQuartile, getPlayHead());
                break;
            case MIDPOINT:
                mNativeCallbackWrapper.sendAdProviderEvent(NonStateEvent.VideoMidPoint, getPlayHead());
                break;
            case THIRD_QUARTILE:
                mNativeCallbackWrapper.sendAdProviderEvent(NonStateEvent.VideoThirdQuartile, getPlayHead());
                break;
            case CLICKED:
                tryMoveTo(State.LearnMoreTouched, getPlayHead());
                break;
            // The order is resumed, then play completed, then either the end card or session end.
            // A paused ad is resumed first so it can reach PlayCompleted.
            case COMPLETED:
                tryMoveTo(State.PlayingResumed, getPlayHead());
                moveTo(State.PlayCompleted, getPlayHead());
                // Shows the end card only when the network is up, both slots were filled and the
                // views report their companions as loaded; if any check fails, the session ends
                // without an end card.
                if (hasCompanions()) {
                    moveTo(State.DisplayingCompanionAd, mMetaData);
                } else {
                    moveTo(State.AdSessionCompleted, mMetaData);
                }
                break;
            // Runs the same sequence as COMPLETED, but every step uses tryMoveTo.
            case ALL_ADS_COMPLETED:
                tryMoveTo(State.PlayingResumed, getPlayHead());
                tryMoveTo(State.PlayCompleted, getPlayHead());
                if (hasCompanions()) {
                    tryMoveTo(State.DisplayingCompanionAd, mMetaData);
                } else {
                    tryMoveTo(State.AdSessionCompleted, mMetaData);
                }
                break;
            default:
                break;
        }
    }

    public void onEnterDisplayingCompanionAd() {
        mVideoAdViews.showCompanionAds();
    }

    @Override
    public void onUrlRetrieved(String url) {
        GoogleAdImplementationWrapper.log("onUrlRetrieved");
        mVideoDownloadBehaviour.onUrlRetrieved(url, mVideoAdViews.getContext(), mVideoAdViews.getVideoView());
    }

    @Override
    public void onCompanionAdClick() {
        // A click on either companion slot lands here, with no playhead because the video is no
        // longer playing.
        tryMoveTo(State.EndCardClicked, VIDEO_PLAYHEAD_UNAVAILABLE);
    }

    @Override
    public void onAudioStreamVolumeChanged(int streamType, int volume) {
        // Volume changes count only during Playing, so changes made before or after the video are
        // not reported.
        if (mNativeCallbackWrapper != null && mNativeCallbackWrapper.currentState() == State.Playing) {
            GoogleAdImplementationWrapper.log("send MOAT tracking");
            mNativeCallbackWrapper.sendAdProviderEvent(NonStateEvent.VideoVolumeChanged, getPlayHead());
        }
    }

    void loadComplete() {
        log(" loadComplete() ");
        tryMoveTo(State.ReadyToPlay, mMetaData);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        mAdErrorBuilder
                .setErrorTypeName(adErrorEvent.getError().getErrorType().name())
                .setErrorCode(adErrorEvent.getError().getErrorCodeNumber())
                .addToErrorLog("IMAAdErrorMessage", adErrorEvent.getError().getMessage());

        // The failure type depends on the state: in Loading it becomes LoadFailed with "-1" as
        // metadata, and in any other state it becomes PlayFailed with the current playhead.
        State currentState = mNativeCallbackWrapper.currentState();
        onTriggerAdError(
                currentState == State.Loading ? State.LoadFailed : State.PlayFailed,
                adErrorEvent.getError().getErrorType().name(),
                adErrorEvent.getError().getErrorCodeNumber(),
                adErrorEvent.getError().getMessage(),
                currentState == State.Loading ? VIDEO_PLAYHEAD_UNAVAILABLE : getPlayHead()
        );
    }

    void videoDownloadError(String errorMessage) {
        // The manager is destroyed before the failure is reported, so a loaded ad cannot start
        // after the download failed.
        destroyAndSetAdsManagerToNull();
        onTriggerAdError(
                State.LoadFailed,
                "LOAD_ERR_KING",
                ErrorCode.VIDEO_DOWNLOAD_FAILED.value,
                errorMessage,
                VIDEO_PLAYHEAD_UNAVAILABLE
        );
    }

    private void onTriggerAdError(State errorState, String errorTypeName, int errorCode, String errorLog, String metaData) {
        mAdErrorBuilder
                .setErrorState(errorState)
                .setErrorTypeName(errorTypeName)
                .setErrorCode(errorCode)
                .addToErrorLog("IMAAdErrorMessage", errorLog);
        // The error is built and the builder cleared at once, so the next error starts empty;
        // leftover media player entries end up in this report.
        AdError adError = mAdErrorBuilder.build();
        mAdErrorBuilder.clearBuilder();

        GoogleAdImplementationWrapper.log("Ad Error: errorState: " + adError.getErrorState()
                + ", errorType: " + adError.getErrorTypeName()
                + ", errorCode: " + adError.getErrorCode()
                + ", errorLog: " + adError.getErrorLog());

        // The built error state picks the route: LoadFailed goes to the load error path and any
        // other state goes to the show error path.
        moveToErrorState(adError.getErrorState(), adError.getErrorTypeName(), adError.getErrorCode(), adError.getErrorLog(), metaData);
    }

    @Override
    public void mediaPlayerError(int mediaPlayerErrorCodeWhat, int mediaPlayerErrorCodeExtra) {
        log("mediaPlayerError");
        // The behaviour may add its own details to the builder first. The two media player codes
        // are added after them, and nothing is reported until the next error is triggered.
        mVideoDownloadBehaviour.onMediaPlayerError(mAdErrorBuilder);
        mAdErrorBuilder
                .addToErrorLog("mediaPlayerErrorCodeWhat", Integer.toString(mediaPlayerErrorCodeWhat))
                .addToErrorLog("mediaPlayerErrorCodeExtra", Integer.toString(mediaPlayerErrorCodeExtra));
    }

    private void buildMetaDataFromAdEvent(AdEvent adEvent) {
        // For example, id 123, title Promo, duration 30.0 and no trafficking parameters give
        // "123,Promo,30.0,no_trafficking_params".
        mMetaData = adEvent.getAd().getAdId() + ",";
        mMetaData += adEvent.getAd().getTitle() + ",";
        mMetaData += adEvent.getAd().getDuration() + ",";
        mMetaData += adEvent.getAd().getTraffickingParameters().isEmpty()
                ? "no_trafficking_params"
                : adEvent.getAd().getTraffickingParameters();
        log("Setting loaded metadata: " + mMetaData);
    }

    private String fillInAdTagUrlDeviceSpecificParams(String adTagUrl) {
        // String.replace swaps every occurrence. On a phone in portrait,
        // "w=[COMPANION_WIDTH]&o=[DEVICE_ORIENTATION]" becomes "w=320&o=p".
        return adTagUrl
                .replace("[PLATFORM]", "android")
                .replace("[COMPANION_WIDTH]", Integer.toString(mCompanionWidth))
                .replace("[COMPANION_HEIGHT]", Integer.toString(mCompanionHeight))
                .replace("[DEVICE_ORIENTATION]", mVideoAdViews.isPortrait() ? "p" : "l");
    }

    private void requestAds(String adTagUrl) {
        log("requestAds");
        // Resets the metadata so events before LOADED do not carry the previous ad's details.
        mMetaData = "metadata set after requesting ads";
        AdDisplayContainer adDisplayContainer = createAdsDisplayContainer();
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        // The answer comes back asynchronously, through onAdsManagerLoaded on success or onAdError
        // on failure.
        mAdsLoader.requestAds(request);
    }

    private AdsRenderingSettings createAdsRenderingSettings(int wantedBitrate) {
        AdsRenderingSettings adsRenderingSettings = mSdkFactory.createAdsRenderingSettings();
        adsRenderingSettings.setBitrateKbps(wantedBitrate);
        // The download behaviour chosen in onEnterLoading decides whether preloading is set up on
        // these settings.
        attemptToUsePreloading(adsRenderingSettings);
        return adsRenderingSettings;
    }

    private void attemptToUsePreloading(AdsRenderingSettings adsRenderingSettings) {
        mVideoDownloadBehaviour.onAttemptToUsePreloading(adsRenderingSettings);
    }

    private AdDisplayContainer createAdsDisplayContainer() {
        AdDisplayContainer container = mSdkFactory.createAdDisplayContainer();
        container.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());
        container.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());
        // New slot objects are created for each request and overwrite the fields that
        // hasCompanions reads later.
        container.setCompanionSlots(createAndConfigureCompanionAdSlots());
        return container;
    }

    private boolean hasCompanions() {
        // The checks stop at the first false one, so with no network the slots are never asked
        // whether they are filled.
        return isInternetReachable() &&
                mCompanionAdSlotPortrait.isFilled() &&
                mCompanionAdSlotLandscape.isFilled() &&
                mVideoAdViews.hasCompanionsLoaded();
    }

    private void createVideoDownloadBehaviour(boolean tryVideoDownload) {
        if (tryVideoDownload) {
            mVideoDownloadBehaviour = new PreloadingVideoBehaviour(this, mNativeCallbackWrapper);
        } else {
            mVideoDownloadBehaviour = new NoPreloadingVideoBehaviour(this, mNativeCallbackWrapper);
        }
    }

    private void destroyAndSetAdsManagerToNull() {
        // The null check makes repeated calls harmless, because the manager is destroyed only
        // once.
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }

    private void createAdsLoader() {
        try {
            mSdkFactory = ImaSdkFactory.getInstance();
            mAdsLoader = mSdkFactory.createAdsLoader(mVideoAdViews.getContext());
            mAdsLoader.addAdErrorListener(this);
            mAdsLoader.addAdsLoadedListener(this);
        } catch (Exception e) {
            // A null loader turns onEnterLoading into a no-op for this instance.
            mAdsLoader = null;
            log("ads loader could not be created: " + e.getMessage());
        }
    }

    private void setCompanionClosingListeners() {
        setCloseButtonListener();
        setBackButtonListener();
    }

    private void setCloseButtonListener() {
        mVideoAdViews.getButtonCloseCompanion().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveTo(State.AdSessionCompleted, mMetaData);
            }
        });
    }

    private void setBackButtonListener() {
        // The listener is attached to the video view on every load.
        mVideoAdViews.getVideoView().setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // The back key is consumed on both key down and key up while the end card shows,
                // but the transition happens only on key up, so one press moves the state once.
                if (mNativeCallbackWrapper.currentState() == State.DisplayingCompanionAd &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        moveTo(State.AdSessionCompleted, mMetaData);
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void showGame() {
        log("showGame()");
        // Hides the ad views and stops volume watching; the play failure path and the session end
        // path both come here.
        mVideoAdViews.hide();
        mVolumeObserver.stop();
    }

    public void onEnterLoadFailed() {
        log("onEnterLoadFailed()");
    }

    public void onEnterPlayFailed() {
        log("onEnterPlayFailed()");
        showGame();
        // The player is forced to stop after the views are hidden, since a failed ad may still
        // hold playback.
        mVideoPlayerWithAdPlayback.forceStop();
    }

    public void onEnterAdSessionCompleted() {
        log("onEnterAdSessionCompleted()");
        showGame();
    }

    private void createPlaybackVideo() {
        // A new wrapper is built for each load, and this controller is passed in as both its URL
        // listener and its media player error listener.
        mVideoPlayerWithAdPlayback = new GoogleAdVideoPlayerWithAdPlayback(
                new GoogleAdVideoPlayer(mVideoAdViews),
                mVideoAdViews.getAdUIContainer(),
                this,
                this
        );
        mVideoPlayerWithAdPlayback.init();
    }

    private ArrayList<CompanionAdSlot> createAndConfigureCompanionAdSlots() {
        ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<>();

        // portrait
        mCompanionAdSlotPortrait = mSdkFactory.createCompanionAdSlot();
        mCompanionAdSlotPortrait.setContainer(mVideoAdViews.getCompanionViewPortrait());
        mCompanionAdSlotPortrait.setSize(mCompanionWidth, mCompanionHeight);
        mCompanionAdSlotPortrait.addClickListener(this);
        companionAdSlots.add(mCompanionAdSlotPortrait);

        // landscape
        mCompanionAdSlotLandscape = mSdkFactory.createCompanionAdSlot();
        mCompanionAdSlotLandscape.setContainer(mVideoAdViews.getCompanionViewLandscape());
        // On a phone the landscape slot is 480 by 320, and on a tablet it is 1024 by 768.
        mCompanionAdSlotLandscape.setSize(mCompanionHeight, mCompanionWidth); // we switch the rotation between portrait & land
        mCompanionAdSlotLandscape.addClickListener(this);
        companionAdSlots.add(mCompanionAdSlotLandscape);

        return companionAdSlots;
    }

    private void setCompanionWidthAndHeight() {
        if (isTablet()) {
            mCompanionWidth = COMPANION_TABLET_WIDTH;
            mCompanionHeight = COMPANION_TABLET_HEIGHT;
        } else {
            mCompanionWidth = COMPANION_MOBILE_WIDTH;
            mCompanionHeight = COMPANION_MOBILE_HEIGHT;
        }
    }

    private boolean isTablet() {
        Configuration cfg = mVideoAdViews.getContext().getResources().getConfiguration();
        // Large and extra-large screen layouts count as tablets; small and normal count as phones.
        return (cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private boolean isInternetReachable() {
        ConnectivityManager cm =
                (ConnectivityManager)mVideoAdViews.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any connected network counts as reachable. A null array or no connected entry gives
        // false.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        if (netInfo != null) {
            for (NetworkInfo ni : netInfo) {
                if (ni.isConnected()) {
                    log(" internet is reachable");
                    return true;
                }
            }
        }

        log(" internet is NOT reachable");
        return false;
    }

    private void moveTo(State state, String metaData) {
        mNativeCallbackWrapper.moveTo(state, metaData);
    }

    private void tryMoveTo(State state, String metaData) {
        mNativeCallbackWrapper.tryMoveTo(state, metaData);
    }

    private void moveToErrorState(State errorState, String errorTypeName, int errorCode, String errorLog, String metaData) {
        // Only LoadFailed goes to the load error call; PlayFailed and every other state go to the
        // show error call.
        if (errorState == State.LoadFailed) {
            mNativeCallbackWrapper.moveToLoadErrorState(errorTypeName, errorCode, errorLog, metaData);
        } else {
            mNativeCallbackWrapper.moveToShowErrorState(errorTypeName, errorCode, errorLog, metaData);
        }
    }

    private String getPlayHead() {
        // Returns the video view position as text, or "-1" if the views or video view are missing.
        return (mVideoAdViews == null || mVideoAdViews.getVideoView() == null) ?
                VIDEO_PLAYHEAD_UNAVAILABLE :
                Integer.toString(mVideoAdViews.getVideoView().getCurrentPosition());
    }

    /**
     * The body is empty, so every log call in this class does nothing.
     */
    public static void log(String msg) {
    }

    public void appGotFocus() {
        log("appGotFocus(): *** resuming app ***");
        // Focus changes use tryMoveTo with the current playhead to resume or pause. appLostFocus
        // below does the same with PlayingPaused.
        mNativeCallbackWrapper.tryMoveTo(State.PlayingResumed, getPlayHead());
    }

    public void appLostFocus() {
        log("appLostFocus(): *** pausing app ***");
        mNativeCallbackWrapper.tryMoveTo(State.PlayingPaused, getPlayHead());
    }
}
