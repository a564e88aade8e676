/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Nothing reads these values, unlike the SDK, which applies them.
 */
public class AdsRenderingSettings {
    int mBitrateKbps = -1;
    boolean mEnablePreloading = false;

    public void setBitrateKbps(int bitrateKbps) {
        mBitrateKbps = bitrateKbps;
    }

    public void setEnablePreloading(boolean enablePreloading) {
        mEnablePreloading = enablePreloading;
    }
}
