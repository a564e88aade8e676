/*
 * Bridges Java and the native engine. Most members are native methods that Java callers use to
 * pass creation, lifecycle, input, web view, surface and frame events in. The two Java methods
 * manage the crash report saved by UncaughtExceptionWriter: one reads the report as a string and
 * the other deletes the file, so a report stays available until it is removed.
 */
package com.king.core;

import android.content.Context;

import com.king.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * The Java face of the native game engine (libcardking).
 */
public class NativeApplication {
    private static final String TAG = NativeApplication.class.getSimpleName();

    /** System events; the ordinal goes to native code. */
    public enum ESystemEvent {
        /**
         * Ordinals are the values native code receives: WILL_RESIGN_ACTIVE is 0 and WILL_TERMINATE
         * is 4, so reordering or inserting entries changes what native code sees.
         */
        SYSTEM_EVENT_WILL_RESIGN_ACTIVE,
        SYSTEM_EVENT_DID_ENTER_BACKGROUND,
        SYSTEM_EVENT_DID_BECOME_ACTIVE,
        SYSTEM_EVENT_DID_RECEIVE_MEMORY_WARNING,
        SYSTEM_EVENT_WILL_TERMINATE,
    }

    /**
     * The report that UncaughtExceptionWriter left, or null when there is none.
     */
    public String getCrashReportIfAvailable(Context context) {
        File file = UncaughtExceptionWriter.getCrashReportFile(context);
        // No file means there has been no crash since the last removal; this returns null without
        // logging.
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks until read returns -1, then decodes the whole buffer as UTF-8,
            // the encoding the writer uses.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Any read or decode failure yields null, the same as having no report.
            Logging.logException("Reading the crash report failed", e);
            return null;
        }
    }

    public void removeCrashReport(Context context) {
        Logging.logInfo(TAG, "removeCrashReport");
        // The result of delete is ignored, so a missing file is not an error here.
        UncaughtExceptionWriter.getCrashReportFile(context).delete();
    }

    public native void create(int platformProxy, GameActivity activity, Context context);

    public native void destroy();

    public native void onSystemEvent(int systemEvent);

    public native void onMenuKeyDown();

    public native void onMenuKeyUp();

    public native void onBackKeyDown();

    public native void onBackKeyUp();

    public native void onAccelerometer(float x, float y, float z);

    public native boolean shouldRejectTextInputChanges(long filterObject, String text);

    public native void onWebViewPageLoadSuccess(int tag);

    public native void onWebViewPageLoadError(int tag, String error);

    /** Surface size, on the game thread. */
    public native void onSurfaceChanged(int width, int height);

    /** One frame, on the game thread; false when the game is done. */
    public native boolean onFrame();

    /** The keyboard's text after each change. */
    public native void onTextInput(String text);

    /** The keyboard's done action. */
    public native void onTextSubmit();
}
