package com.king.shufflecatcards;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads the engine stand-in's log (tag cardking), waiting for calls made on other threads. */
final class Engine {
    private Engine() {
    }

    static List<String> calls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cardking")) {
            calls.add(item.msg);
        }
        return calls;
    }

    static boolean heard(String callStart) {
        for (String call : calls()) {
            if (call.startsWith(callStart)) {
                return true;
            }
        }
        return false;
    }

    /** Waits, running the main looper, until the engine has logged a call that starts so. */
    static void await(String call) {
        long end = System.currentTimeMillis() + 10000;
        while (!heard(call)) {
            if (System.currentTimeMillis() > end) {
                fail("engine never logged " + call + "; it logged " + calls());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    static void clear() {
        ShadowLog.clear();
    }
}
