/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * A class here; in the IMA SDK, Ad is an interface.
 */
public class Ad {
    private final String mAdId;
    private final String mTitle;
    private final double mDuration;
    private final String mTraffickingParameters;

    Ad(String adId, String title, double duration, String traffickingParameters) {
        mAdId = adId;
        mTitle = title;
        mDuration = duration;
        mTraffickingParameters = traffickingParameters;
    }

    public String getAdId() {
        return mAdId;
    }

    public String getTitle() {
        return mTitle;
    }

    /** In seconds. */
    public double getDuration() {
        return mDuration;
    }

    public String getTraffickingParameters() {
        return mTraffickingParameters;
    }
}
