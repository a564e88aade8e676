package com.king.shufflecatcards;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Reads the engine stand-in's log (tag cardking), waiting for calls made on other threads. */
final class Engine {
    /**
     * Only static helpers; never instantiated.
     */
    private Engine() {
    }

    static List<String> calls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cardking")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** The first logged call that starts so, or null. */
    static String call(String callStart) {
        for (String call : calls()) {
            // Matches by prefix, so a caller can leave out trailing arguments such as an error
            // message.
            if (call.startsWith(callStart)) {
                return call;
            }
        }
        return null;
    }

    static boolean heard(String callStart) {
        return call(callStart) != null;
    }

    /** Waits, running the main looper, until the engine has logged a call that starts so. */
    static void await(String call) {
        idleUntil(() -> heard(call), () -> "engine never logged " + call + "; it logged " + calls());
    }

    /** Runs the main looper until done holds, failing with failure's message after 10 s. */
    static void idleUntil(BooleanSupplier done, Supplier<String> failure) {
        // 10 s deadline; the condition is checked before the clock, so a call already logged never
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(failure.get());
            }
            // Idling runs callbacks posted to the main thread, and yield gives worker threads time
            // to log.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    static void clear() {
        // Clears every tag's log, not only cardking.
        ShadowLog.clear();
    }
}
