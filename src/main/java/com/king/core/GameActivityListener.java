/*
 * Listener type that ActivityCallbackMultiplexer accepts; onGameActivityResult carries the request
 * code, result code and intent.
 */
package com.king.core;

import android.content.Intent;

/**
 * Receives the activity's results, intents, destroy and resume.
 */
public interface GameActivityListener {
    void onGameActivityResult(int requestCode, int resultCode, Intent data);

    void onGameActivityIntent(Intent intent);

    void onGameActivityDestroy();

    void onGameActivityResume();
}
