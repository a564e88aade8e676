/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one ad through the display container's VideoAdPlayer. init fills the companion slots of a
 * matching size, loads the media URL into the player and fires LOADED; start plays it. The
 * player's callbacks become STARTED, PAUSED/RESUMED, COMPLETED then ALL_ADS_COMPLETED, and an
 * error becomes a PLAY error; while playing, the player's progress gives the quartile events.
 */
public class AdsManager {
    static final int VIDEO_PLAY_ERROR = 400;
    private static final long PROGRESS_INTERVAL_MS = 250;
    private static final AdEvent.AdEventType[] QUARTILES = {AdEvent.AdEventType.FIRST_QUARTILE,
            AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE};

    private final AdDisplayContainer mContainer;
    private final Ad mAd;
    private final String mMediaUrl;
    private final List<int[]> mCompanionSizes;
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted = false;
    private int mQuartilesSent = 0;

    AdsManager(AdDisplayContainer container, Ad ad, String mediaUrl, List<int[]> companionSizes) {
        mContainer = container;
        mAd = ad;
        mMediaUrl = mediaUrl;
        mCompanionSizes = companionSizes;
    }

    private final VideoAdPlayer.VideoAdPlayerCallback mPlayerCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay() {
            fire(mStarted ? AdEvent.AdEventType.RESUMED : AdEvent.AdEventType.STARTED);
            mStarted = true;
            mHandler.removeCallbacks(mProgressCheck);
            mHandler.postDelayed(mProgressCheck, PROGRESS_INTERVAL_MS);
        }

        @Override
        public void onPause() {
            fire(AdEvent.AdEventType.PAUSED);
        }

        @Override
        public void onResume() {
            fire(AdEvent.AdEventType.RESUMED);
        }

        @Override
        public void onError() {
            mHandler.removeCallbacks(mProgressCheck);
            final AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.PLAY, VIDEO_PLAY_ERROR,
                    "The media file could not be played"));
            // Reported later on the main thread, after the player has finished its own error handling.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners)) {
                        listener.onAdError(event);
                    }
                }
            });
        }

        @Override
        public void onEnded() {
            mHandler.removeCallbacks(mProgressCheck);
            fire(AdEvent.AdEventType.COMPLETED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    };

    private final Runnable mProgressCheck = new Runnable() {
        @Override
        public void run() {
            VideoProgressUpdate progress = mContainer.mPlayer.getAdProgress();
            while (progress.getDurationMs() > 0 && mQuartilesSent < QUARTILES.length
                    && progress.getCurrentTimeMs() * 4 >= (mQuartilesSent + 1) * progress.getDurationMs()) {
                fire(QUARTILES[mQuartilesSent++]);
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.add(listener);
    }

    /**
     * The rendering settings are ignored here, whereas the SDK applies their bitrate and
     * preloading choices.
     */
    public void init(AdsRenderingSettings settings) {
        for (CompanionAdSlot slot : mContainer.mCompanionSlots) {
            for (int[] size : mCompanionSizes) {
                if (!slot.isFilled() && size[0] == slot.mWidth && size[1] == slot.mHeight) {
                    slot.fill();
                }
            }
        }
        mContainer.mPlayer.addCallback(mPlayerCallback);
        mContainer.mPlayer.loadAd(mMediaUrl);
        fire(AdEvent.AdEventType.LOADED);
    }

    /**
     * No CONTENT_PAUSE_REQUESTED or CONTENT_RESUME_REQUESTED events are ever sent, unlike the SDK,
     * which sends them around ad playback.
     */
    public void start() {
        mContainer.mPlayer.playAd();
    }

    public void pause() {
        mContainer.mPlayer.pauseAd();
    }

    public void resume() {
        mContainer.mPlayer.resumeAd();
    }

    public void destroy() {
        mHandler.removeCallbacks(mProgressCheck);
        mContainer.mPlayer.removeCallback(mPlayerCallback);
        mContainer.mPlayer.stopAd();
        mEventListeners.clear();
        mErrorListeners.clear();
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type, mAd);
        for (AdEvent.AdEventListener listener : new ArrayList<AdEvent.AdEventListener>(mEventListeners)) {
            listener.onAdEvent(event);
        }
    }
}
