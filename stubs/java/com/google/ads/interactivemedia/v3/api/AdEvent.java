/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    /**
     * Far fewer types than the SDK's enum, which also has SKIPPED, for one.
     */
    public enum AdEventType {
        LOADED,
        STARTED,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        CLICKED,
        PAUSED,
        RESUMED,
        COMPLETED,
        ALL_ADS_COMPLETED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType mType;
    private final Ad mAd;

    AdEvent(AdEventType type, Ad ad) {
        mType = type;
        mAd = ad;
    }

    public AdEventType getType() {
        return mType;
    }

    public Ad getAd() {
        return mAd;
    }
}
