/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {
    String mAdTagUrl;
    AdDisplayContainer mAdDisplayContainer;

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        mAdDisplayContainer = adDisplayContainer;
    }
}
