/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Not an Exception here, unlike the IMA SDK's AdError.
 */
public class AdError {
    public enum AdErrorType {
        LOAD,
        PLAY
    }

    private final AdErrorType mErrorType;
    private final int mErrorCodeNumber;
    private final String mMessage;

    AdError(AdErrorType errorType, int errorCodeNumber, String message) {
        mErrorType = errorType;
        mErrorCodeNumber = errorCodeNumber;
        mMessage = message;
    }

    public AdErrorType getErrorType() {
        return mErrorType;
    }

    public int getErrorCodeNumber() {
        return mErrorCodeNumber;
    }

    public String getMessage() {
        return mMessage;
    }
}
