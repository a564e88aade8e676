/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * requestAds reads the VAST document at the ad tag URL off the main thread (ad id, title,
 * duration, ad parameters, first media file, companion sizes), then hands an AdsManager to the
 * loaded listeners, or a LOAD error to the error listeners, on the main thread.
 */
public class AdsLoader {
    static final int VAST_LOAD_FAILED = 1010;

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<AdsLoadedListener>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AdsManager adsManager = readVast(request);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (AdsLoadedListener listener : mLoadedListeners) {
                                listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(adsManager));
                            }
                        }
                    });
                } catch (Exception e) {
                    final AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.LOAD,
                            VAST_LOAD_FAILED, "VAST could not be read: " + e));
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (AdErrorEvent.AdErrorListener listener : mErrorListeners) {
                                listener.onAdError(event);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private static AdsManager readVast(AdsRequest request) throws Exception {
        InputStream in = new URL(request.mAdTagUrl).openStream();
        Document vast;
        try {
            vast = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
        NodeList ads = vast.getElementsByTagName("Ad");
        if (ads.getLength() == 0) {
            throw new IOException("no Ad in the VAST document");
        }
        // Only the first Ad is used and a Wrapper's redirect is never followed, unlike the SDK,
        // which follows VAST wrappers to the inline ad.
        Element ad = (Element) ads.item(0);
        // The first MediaFile is taken as is, with none of the SDK's choosing by type or bitrate.
        String mediaUrl = text(ad, "MediaFile");
        if (mediaUrl.isEmpty()) {
            throw new IOException("no MediaFile in the VAST document");
        }
        List<int[]> companionSizes = new ArrayList<int[]>();
        NodeList companions = ad.getElementsByTagName("Companion");
        for (int i = 0; i < companions.getLength(); i++) {
            Element companion = (Element) companions.item(i);
            companionSizes.add(new int[] {Integer.parseInt(companion.getAttribute("width")),
                    Integer.parseInt(companion.getAttribute("height"))});
        }
        Ad parsed = new Ad(ad.getAttribute("id"), text(ad, "AdTitle"), seconds(text(ad, "Duration")), text(ad, "AdParameters"));
        return new AdsManager(request.mAdDisplayContainer, parsed, mediaUrl, companionSizes);
    }

    /** The trimmed text of the first element of that name, or "". */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" in seconds; 0 when absent. */
    private static double seconds(String duration) {
        if (duration.isEmpty()) {
            return 0;
        }
        String[] parts = duration.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
    }
}
