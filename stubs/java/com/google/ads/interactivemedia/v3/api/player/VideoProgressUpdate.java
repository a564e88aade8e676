/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long mCurrentTimeMs;
    private final long mDurationMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        mCurrentTimeMs = currentTimeMs;
        mDurationMs = durationMs;
    }

    public long getCurrentTimeMs() {
        return mCurrentTimeMs;
    }

    public long getDurationMs() {
        return mDurationMs;
    }
}
