/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A class here; the IMA SDK's AdDisplayContainer is an interface made by ImaSdkFactory.
 */
public class AdDisplayContainer {
    VideoAdPlayer mPlayer;
    ViewGroup mAdContainer;
    Collection<CompanionAdSlot> mCompanionSlots = new ArrayList<CompanionAdSlot>();

    public void setPlayer(VideoAdPlayer player) {
        mPlayer = player;
    }

    public void setAdContainer(ViewGroup adContainer) {
        mAdContainer = adContainer;
    }

    public void setCompanionSlots(Collection<CompanionAdSlot> companionSlots) {
        mCompanionSlots = companionSlots;
    }
}
