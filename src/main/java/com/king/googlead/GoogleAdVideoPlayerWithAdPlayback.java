/*
 * Adapts a VideoPlayer to the IMA SDK's VideoAdPlayer interface. init builds the VideoAdPlayer
 * whose calls drive the player. It also registers a PlayerCallback that relays the player's play,
 * pause, resume, error and completion events to the SDK callbacks in mAdCallbacks. Both sides
 * share the mIsAdDisplayed flag: loadAd, playAd or setAsDisplayed set it, only while it is set are
 * player events relayed, and an error or completion clears it once relayed. init must run before
 * getVideoAdPlayer returns a player; savePosition and restorePosition stop and later seek the
 * player.
 */
package com.king.googlead;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a VideoPlayer to be used along with the IMA SDK.
 */
public class GoogleAdVideoPlayerWithAdPlayback {

    private VideoPlayer mVideoPlayer;
    private VideoAdPlayer mVideoAdPlayer;
    private ContentProgressProvider mContentProgressProvider;
    private ViewGroup mAdUiContainer;
    /**
     * Gates relaying: while false, player events other than onUrlRetrieved are dropped and
     * getAdProgress reports not ready.
     */
    private boolean mIsAdDisplayed;
    /**
     * Captured by savePosition and reset to 0 by init, so restorePosition without a prior save
     * seeks to the start.
     */
    private int mSavedVideoPosition;
    private OnUrlRetrievedListener mOnUrlRetrievedListener;
    private MediaPlayerErrorListener mMediaPlayerErrorListener;

    /**
     * VideoAdPlayer callbacks.
     */
    private final List<VideoAdPlayerCallback> mAdCallbacks =
            new ArrayList<VideoAdPlayerCallback>(1);

    public GoogleAdVideoPlayerWithAdPlayback(GoogleAdVideoPlayer videoPlayer, ViewGroup adUiContainer, OnUrlRetrievedListener onUrlRetrievedListener,
            MediaPlayerErrorListener mediaPlayerErrorListener) {
        mVideoPlayer = videoPlayer;
        mAdUiContainer = adUiContainer;
        mOnUrlRetrievedListener = onUrlRetrievedListener;
        mMediaPlayerErrorListener = mediaPlayerErrorListener;
    }

    /**
     * Marks an ad as showing without loadAd or playAd, so later player events reach the SDK
     * callbacks.
     */
    public void setAsDisplayed() {
        mIsAdDisplayed = true;
    }

    /**
     * Sets up the ad player and registers the player callbacks.
     */
    public void init() {
        log("INIT!!! ");
        // Re-running init therefore starts with no ad showing and no saved position.
        mIsAdDisplayed = false;
        mSavedVideoPosition = 0;

        mVideoAdPlayer = new VideoAdPlayer() {
            @Override
            public void playAd() {
                // Set before play so that, once the player reports onPlay, the event already
                // passes the flag check.
                mIsAdDisplayed = true;
                mVideoPlayer.play();
                log("Play!!! ");
            }

            @Override
            public void loadAd(String url) {
                // Only points the player at the URL; playback waits for playAd. The flag is set so
                // errors while loading reach the SDK.
                mVideoPlayer.setVideoPath(url);
                mIsAdDisplayed = true;
                log("loadAd " + url);
            }

            @Override
            public void stopAd() {
                mVideoPlayer.stopPlayback();
                log("stopAd!!! ");
            }

            @Override
            public void pauseAd() {
                mVideoPlayer.pause();
                log("pauseAd!!! ");
            }

            @Override
            public void resumeAd() {
                // Play the ad.
                playAd();
                log("resumeAd!!! ");
            }

            @Override
            public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                // An ArrayList keeps duplicates, so a callback added twice gets each event twice,
                // and removeCallback drops only one occurrence.
                mAdCallbacks.add(videoAdPlayerCallback);
                log("addCallback!!! ");
            }

            @Override
            public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.remove(videoAdPlayerCallback);
                log("removeCallback!!! ");
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Not ready when no ad is flagged or the player has no positive duration yet, e.g.
                // a duration of 0 or -1.
                if (!mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                // Example: position 5000 and duration 30000 report 5 seconds into a 30-second ad,
                // in the milliseconds VideoProgressUpdate takes.
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(),
                        mVideoPlayer.getDuration());
            }
        };

        mVideoPlayer.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onUrlRetrieved(String resolvedFileName) {
                log("onUrlRetrieved");
                // Passed on whether or not an ad is showing; the listener may be null.
                if (mOnUrlRetrievedListener != null) {
                    mOnUrlRetrievedListener.onUrlRetrieved(resolvedFileName);
                }
            }

            @Override
            public void onPlay() {
                log("onPlay");
                if (mIsAdDisplayed) {
                    for (VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPlay();
                    }
                }
            }

            @Override
            public void onPause() {
                log("onPause");
                if (mIsAdDisplayed) {
                    for (VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPause();
                    }
                }
            }

            @Override
            public void onResume() {
                log("onResume ");
                if (mIsAdDisplayed) {
                    for (VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onResume();
                    }
                }
            }

            @Override
            public void onError(int mediaPlayerErrorCodeWhat, int mediaPlayerErrorCodeExtra) {
                log("onError");
                // Only the first error of a flagged ad is relayed: the flag is cleared at the end,
                // so repeats are ignored until the next loadAd or playAd.
                if (!mIsAdDisplayed) {
                    return;
                }

                for (VideoAdPlayerCallback callback : mAdCallbacks) {
                    callback.onError();
                }

                // SDK callbacks are told first, then the optional listener gets the raw what and
                // extra codes.
                if (mMediaPlayerErrorListener != null) {
                    mMediaPlayerErrorListener.mediaPlayerError(mediaPlayerErrorCodeWhat, mediaPlayerErrorCodeExtra);
                }

                mIsAdDisplayed = false;
            }

            @Override
            public void onCompleted() {
                log("onCompleted");
                // Same guard as onError: completion is ignored unless flagged, and the flag is
                // cleared after onEnded goes out.
                if (!mIsAdDisplayed) {
                    return;
                }

                for (VideoAdPlayerCallback callback : mAdCallbacks) {
                    callback.onEnded();
                }

                mIsAdDisplayed = false;
            }
        });
    }

    /**
     * Returns the SDK defined {@link com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer}
     * interface to be used by the SDK to control ad playback.
     */
    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    /**
     * Get {@code true} if an ad is playing else {@code false}
     */
    public boolean getIsAdDisplayed() {
        return mIsAdDisplayed;
    }

    /**
     * Returns the ContentProgressProvider; it is never assigned in this class.
     */
    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    /**
     * Stops playback so the player can be released when there is an error.
     */
    public void forceStop() {
        mVideoPlayer.stopPlayback();
    }

    /**
     * The position is read before the stop that follows ends playback.
     */
    public void savePosition() {
        mSavedVideoPosition = mVideoPlayer.getCurrentPosition();
        mVideoPlayer.stopPlayback();
    }

    public void restorePosition() {
        mVideoPlayer.seekTo(mSavedVideoPosition);
    }

    public static void log(String text) {
    }


    public static interface OnUrlRetrievedListener {
        public void onUrlRetrieved(String resolvedFileName);
    }

    /**
     * Called only for player errors raised while an ad is flagged as showing.
     */
    public static interface MediaPlayerErrorListener {
        public void mediaPlayerError(int errorCodeWhat, int errorCodeExtra);

    }
}
