/*
 * Plain public static fields shared across the process; each stays null until something assigns
 * it.
 */
package com.king.core;

import android.app.Activity;

/**
 * Static hooks through which native code reaches the running activity. GameActivity.onCreate sets
 * them.
 */
public class GameLib {
    public static GameActivity mGameActivity;
    public static Activity mActivity;
    public static GameThreadRunner mGameThreadRunner;
    public static ActivityCallbackMultiplexer mActivityCallbackMultiplexer;
}
