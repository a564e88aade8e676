/*
 * Thin static wrappers over android.util.Log at info, warning and error levels; logException logs
 * at error level under the fixed tag "Logging", with the exception's stack trace.
 */
package com.king.logging;

import android.util.Log;

/**
 * Logging for the Java side of the game, onto android.util.Log.
 */
public class Logging {

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logException(String msg, Exception e) {
        Log.e("Logging", msg, e);
    }
}
