/*
 * Process-wide singleton. init stores the activity and deinit clears it, so getActivity returns
 * null before init and after deinit. Every registered ActivityResultListener receives every result
 * passed into onActivityResult, with no filtering by request code. The lifecycle methods do
 * nothing.
 */
package com.king.core.activityhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Holds the running activity for code that has no reference to it, and hands activity results on
 * to the listeners registered for them.
 */
public class ActivityHelper {

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final ActivityHelper sInstance = new ActivityHelper();

    private Activity mActivity;
    private final ArrayList<ActivityResultListener> mActivityResultListeners = new ArrayList<ActivityResultListener>();

    public static ActivityHelper getInstance() {
        return sInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public void deinit() {
        mActivity = null;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        mActivityResultListeners.add(listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Iterates over a copy, so a listener that registers another during dispatch causes no
        // ConcurrentModificationException; the new listener first hears the next result.
        for (ActivityResultListener listener : new ArrayList<ActivityResultListener>(mActivityResultListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }
}
