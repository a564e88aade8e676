/*
 * Stand-in for the IMA SDK (video ads), which is not rebuilt: only the members the app calls.
 * AdsLoader reads the VAST document itself; see AdsLoader and AdsManager for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled when the ad has a companion of the slot's size: a plain view of that size goes into the
 * container, and a click on it reaches the click listeners.
 */
public class CompanionAdSlot {
    public interface ClickListener {
        void onCompanionAdClick();
    }

    private ViewGroup mContainer;
    int mWidth;
    int mHeight;
    private boolean mFilled = false;
    private final List<ClickListener> mClickListeners = new ArrayList<ClickListener>();

    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void addClickListener(ClickListener clickListener) {
        mClickListeners.add(clickListener);
    }

    public boolean isFilled() {
        return mFilled;
    }

    /**
     * The companion's image or HTML resource is never shown, unlike the SDK, which renders it.
     */
    void fill() {
        View companion = new View(mContainer.getContext());
        companion.setBackgroundColor(Color.DKGRAY);
        companion.setContentDescription("companion " + mWidth + "x" + mHeight);
        companion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ClickListener listener : mClickListeners) {
                    listener.onCompanionAdClick();
                }
            }
        });
        mContainer.addView(companion, new ViewGroup.LayoutParams(mWidth, mHeight));
        mFilled = true;
    }
}
