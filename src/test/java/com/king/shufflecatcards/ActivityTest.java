/*
 * Robolectric tests of the game activity's wiring between Android events, the ads wrapper, game
 * listeners and the engine. launch builds the activity in touch mode with one accelerometer
 * present. It then swaps the ads wrapper for a logging proxy and adds a game listener, and both
 * write into mEvents so their relative order can be asserted. Finally it clears Engine's call log,
 * so each test starts from an empty log. Engine logs call strings such as onSystemEvent(1), and
 * tests wait on Engine.await because many of those calls come from the game thread. Work the
 * activity posts to the main looper is run by idling that looper before checking.
 */
package com.king.shufflecatcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.king.adprovider.AdProvider;
import com.king.adprovider.AdProviderWrapper;
import com.king.core.GameActivityListener;
import com.king.core.GameView;
import com.king.core.activityhelper.ActivityHelper;
import com.king.web.WebViewHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    /**
     * Synchronized because a result callback is asserted to arrive on a thread other than the test
     * thread, so two threads can add to this list.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private ActivityController<ShuffleCatCardsActivity> mController;
    private ShuffleCatCardsActivity mActivity;
    private SensorManager mSensorManager;

    @Before
    public void launch() {
        mSensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before the activity is built, so the accelerometer exists throughout;
        // sendAcceleration looks it up as the default sensor.
        shadowOf(mSensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // In touch mode, as after a tap on the launcher icon.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        mController = Robolectric.buildActivity(ShuffleCatCardsActivity.class).setup();
        mActivity = mController.get();
        // Records what the ads hear, in order with the game listeners.
        AdProvider.wrapper = (AdProviderWrapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdProviderWrapper.class}, (proxy, method, args) -> {
                    mEvents.add("ads." + method.getName());
                    // Methods returning float get 0f, because a null return cannot be unboxed into
                    // a primitive; every other method returns null.
                    return method.getReturnType() == float.class ? 0f : null;
                });
        mActivity.addListener(new GameActivityListener() {
            public void onGameActivityResult(int requestCode, int resultCode, Intent data) {
                mEvents.add("result " + requestCode + " " + resultCode + " on " + Thread.currentThread().getName());
            }

            public void onGameActivityIntent(Intent intent) {
                mEvents.add("intent " + intent.getAction());
            }

            public void onGameActivityDestroy() {
                mEvents.add("destroy");
            }

            public void onGameActivityResume() {
                mEvents.add("resume");
            }
        });
        // Cleared after setup and listener registration, so calls made during launch do not show
        // up in a test's log.
        Engine.clear();
    }

    private GameView gameView() {
        // The game view is the first child of the activity's view group, and the keyboard and
        // frame tests reach it this way.
        return (GameView) mActivity.getViewGroup().getChildAt(0);
    }

    @Test
    public void lifecycleReachesNativeOnTheGameThreadAndTheAds() {
        // Pausing tells the ads the app lost focus and sends system event 1; the keyboard is not
        // showing at this point.
        mController.pause();
        Engine.await("onSystemEvent(1)");
        assertEquals(Collections.singletonList("ads.appLostFocus"), mEvents);
        assertFalse(mActivity.isKeyboardShowing());

        mController.resume();
        // On resume the ads hear appGotFocus before the game listener hears resume, and the list
        // order proves it.
        assertEquals(List.of("ads.appLostFocus", "ads.appGotFocus", "resume"), mEvents);

        // Focus loss, focus gain and low memory map to system events 0, 2 and 3, while pause was
        // 1.
        mActivity.onWindowFocusChanged(false);
        Engine.await("onSystemEvent(0)");
        mActivity.onWindowFocusChanged(true);
        Engine.await("onSystemEvent(2)");
        mActivity.onLowMemory();
        Engine.await("onSystemEvent(3)");
    }

    /** Runs destroy with System.exit turned into an exception, so this JVM lives on. */
    private void destroyCatchingExit() {
        SecurityManager previous = System.getSecurityManager();
        // checkExit turns System.exit into a SecurityException. checkPermission is left empty so
        // that installing this manager and later restoring the previous one are not refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // The exit is expected inside destroy, so reaching the next line means the process
            // never tried to exit.
            mController.pause().stop().destroy();
            fail("the process did not exit");
        } catch (RuntimeException e) {
            // The SecurityException may arrive wrapped, so the cause chain is walked until it is
            // found. Its message must be exit 0, the status passed to exit.
            Throwable cause = e;
            while (!(cause instanceof SecurityException)) {
                cause = cause.getCause();
            }
            assertEquals("exit 0", cause.getMessage());
        } finally {
            // Restored in finally so later tests run without the exit trap.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void destroyWhenMinimisingTellsListenersButNotNative() {
        // Here setMinimizeInsteadOfForceQuit is left untouched. Destroy then tells the listeners
        // but never sends system event 4 or destroy() to the engine, and the helper drops its
        // activity.
        destroyCatchingExit();
        assertTrue(mEvents.contains("destroy"));
        assertFalse(Engine.calls().contains("destroy()"));
        assertFalse(Engine.calls().contains("onSystemEvent(4)"));
        assertEquals(null, ActivityHelper.getInstance().getActivity());
    }

    @Test
    public void destroyWhenForceQuittingTerminatesAndDestroysNative() throws Exception {
        // The method is reached by reflection and made accessible; passing false selects force
        // quit.
        java.lang.reflect.Method minimize = com.king.core.GameActivity.class
                .getDeclaredMethod("setMinimizeInsteadOfForceQuit", boolean.class);
        minimize.setAccessible(true);
        minimize.invoke(mActivity, false);
        destroyCatchingExit();
        assertTrue(mEvents.contains("destroy"));
        List<String> calls = Engine.calls();
        // Both calls must be logged with event 4 first. If destroy() were missing, its index of -1
        // would fail this check.
        assertTrue(calls.indexOf("onSystemEvent(4)") < calls.indexOf("destroy()"));
        assertTrue(calls.indexOf("onSystemEvent(4)") >= 0);
    }

    @Test
    public void resultsAndIntentsReachTheHelperAndTheListenersUntilRemoved() {
        List<String> helperResults = new ArrayList<String>();
        // The helper hears the result at once on the test thread, while the game listener hears it
        // later on another thread.
        ActivityHelper.getInstance().addActivityResultListener(
                (requestCode, resultCode, data) -> helperResults.add(requestCode + " " + resultCode));
        mActivity.onActivityResult(5, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("5 -1"), helperResults);
        // Polls for up to five seconds because the listener runs on another thread. The message
        // names that thread, and the check below proves it is not this one.
        long end = System.currentTimeMillis() + 5000;
        while (mEvents.isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertEquals(1, mEvents.size());
        assertTrue(mEvents.get(0).startsWith("result 5 -1 on "));
        assertNotEquals("result 5 -1 on " + Thread.currentThread().getName(), mEvents.get(0));

        // Intents reach listeners synchronously, so mEvents can be read right away.
        mController.newIntent(new Intent("com.king.OPEN"));
        assertEquals("intent com.king.OPEN", mEvents.get(1));

        GameActivityListener removed = new GameActivityListener() {
            public void onGameActivityResult(int requestCode, int resultCode, Intent data) {
                mEvents.add("removed heard a result");
            }

            public void onGameActivityIntent(Intent intent) {
                mEvents.add("removed heard an intent");
            }

            public void onGameActivityDestroy() {
            }

            public void onGameActivityResume() {
            }
        };
        // A listener added and at once removed hears nothing: only intent again is added, three
        // entries in all.
        mActivity.addListener(removed);
        mActivity.removeListener(removed);
        mController.newIntent(new Intent("again"));
        assertEquals("intent again", mEvents.get(2));
        assertEquals(3, mEvents.size());
    }

    @Test
    public void volumeKeysStepTheMusicVolumeWithinItsRange() {
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);

        // At max, volume up is still handled and returns true, but the volume stays at max; volume
        // down then steps it to max - 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // At 0, volume down stays at 0 and volume up gives 1, so each key moves one step and the
        // volume stays within 0 to max.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void menuAndBackKeysReachNativeAndOtherKeysAreNotHandled() {
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // Menu down is consumed and, like menu up, produces an engine call.
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
        Engine.await("onMenuKeyDown()");
        mActivity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Engine.await("onMenuKeyUp()");

        // Back as the device delivers it: through the activity's window, after a touch-mode launch.
        View decor = mActivity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Engine.await("onBackKeyDown()");
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Engine.await("onBackKeyUp()");

        KeyEvent other = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // Keys other than volume, menu and back return false from both handlers, leaving them
        // unhandled by the activity.
        assertFalse(mActivity.onKeyDown(KeyEvent.KEYCODE_A, other));
        assertFalse(mActivity.onKeyUp(KeyEvent.KEYCODE_A, other));
    }

    @Test
    public void allowedOrientationsPickTheRequestedOrientation() {
        // Each row lists portrait, landscape, reverse portrait and reverse landscape as allowed or
        // not, then the expected orientation. Both directions of one axis give its sensor variant,
        // a single direction gives that fixed orientation, and none or both axes leave it
        // unspecified.
        Object[][] cases = {
                {true, false, true, false, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
                {false, true, false, true, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {true, false, false, false, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {false, true, false, false, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {false, false, true, false, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {false, false, false, true, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {false, false, false, false, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
                {true, true, false, false, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
                {true, true, true, true, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
        };
        for (Object[] c : cases) {
            mActivity.setAllowedOrientations((Boolean) c[0], (Boolean) c[1], (Boolean) c[2], (Boolean) c[3]);
            // The row is printed in the failure message, so a failing case identifies itself.
            assertEquals(java.util.Arrays.toString(c), c[4], mActivity.getRequestedOrientation());
        }
    }

    /**
     * Sends one reading, built for the default accelerometer, to every registered listener.
     */
    private void sendAcceleration(float x, float y, float z) {
        shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void accelerometerReadingsAreSmoothedAndReachNativeUntilReleased() {
        // initAccelerometer registers exactly one listener, and releaseAccelerometer removes it
        // again.
        mActivity.initAccelerometer();
        assertEquals(1, shadowOf(mSensorManager).getListeners().size());
        sendAcceleration(10, 10, 10);
        // The expected values fit each axis moving 90% of the way from its last smoothed value
        // toward the reading, starting from 0: 0 gives 9.00, then 9 gives 9.90.
        Engine.await("onAccelerometer(9.00, 9.00, 9.00)");
        sendAcceleration(10, 10, 10);
        Engine.await("onAccelerometer(9.90, 9.90, 9.90)");

        mActivity.releaseAccelerometer();
        assertTrue(shadowOf(mSensorManager).getListeners().isEmpty());
    }

    @Test
    public void accelerometerAxesFollowTheDisplayRotation() {
        // With the display turned 90 degrees, a reading of 10 on y reaches the engine as -9.00 on
        // x, after the same first smoothing step.
        shadowOf(mActivity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        mActivity.initAccelerometer();
        sendAcceleration(0, 10, 0);
        Engine.await("onAccelerometer(-9.00, 0.00, 0.00)");
    }

    @Test
    public void keyboardTextReachesNativeWithinTheLengthLimitAndDoneHidesIt() {
        mActivity.showKeyboard("ab", 5, 0, 1, 0, 0);
        // Showing the keyboard is posted to the main looper, so idling runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isKeyboardShowing());
        // The initial text is reported to the engine as input as soon as the keyboard shows.
        Engine.await("onTextInput(ab)");

        InputConnection input = gameView().onCreateInputConnection(new EditorInfo());
        // ab plus cde fills the five-character limit, so the extra f is dropped and the editable
        // stays abcde.
        input.commitText("cde", 1);
        Engine.await("onTextInput(abcde)");
        input.commitText("f", 1);
        assertEquals("abcde", gameView().getEditableText().toString());

        // Done submits the text, and with this call's settings the keyboard hides once the posted
        // work runs.
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        Engine.await("onTextSubmit()");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mActivity.isKeyboardShowing());
    }

    @Test
    public void nativeFilterDropsRefusedTextAndDoneWithoutAutoHideKeepsTheKeyboard() {
        // The last argument, 7, is passed to shouldRejectTextInputChanges together with the
        // candidate text. When it answers true the change is dropped, so a! never reaches the
        // editable.
        mActivity.showKeyboard("", 10, 0, 0, 0, 7);
        shadowOf(Looper.getMainLooper()).idle();
        InputConnection input = gameView().onCreateInputConnection(new EditorInfo());
        input.commitText("a!", 1);
        Engine.await("shouldRejectTextInputChanges(7, a!) -> true");
        input.commitText("ok", 1);
        Engine.await("onTextInput(ok)");
        assertEquals("ok", gameView().getEditableText().toString());

        // Done still submits, but here the keyboard stays up until hideKeyboard is called.
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        Engine.await("onTextSubmit()");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isKeyboardShowing());
        mActivity.hideKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mActivity.isKeyboardShowing());
    }

    @Test
    public void webViewEventsReachNative() {
        // The static listener is already set after launch, so these calls arrive as engine calls.
        // Web view back keys share onBackKeyDown and onBackKeyUp with the hardware back key.
        WebViewHelper.mWebViewListener.onWebViewPageLoadSuccess(3);
        Engine.await("onWebViewPageLoadSuccess(3)");
        WebViewHelper.mWebViewListener.onWebViewPageLoadError(4, "timeout");
        Engine.await("onWebViewPageLoadError(4, timeout)");
        WebViewHelper.mWebViewListener.onWebViewBackKeyDown();
        Engine.await("onBackKeyDown()");
        WebViewHelper.mWebViewListener.onWebViewBackKeyUp();
        Engine.await("onBackKeyUp()");
    }

    @Test
    public void gameThreadRunsFramesThatSleepToTheTargetFpsUntilTheGameIsDone() throws Exception {
        List<String> threads = Collections.synchronizedList(new ArrayList<String>());
        // At 10 frames per second a frame must last at least 100 ms. Uptime is measured around one
        // onDrawFrame run on the game thread.
        mActivity.setTargetFps(10);
        mActivity.runOnGameThread(() -> {
            threads.add(Thread.currentThread().getName());
            long start = SystemClock.uptimeMillis();
            gameView().onDrawFrame(null);
            threads.add(String.valueOf(SystemClock.uptimeMillis() - start));
        });
        // Polls for up to five seconds for both entries, the thread name and the frame time.
        long end = System.currentTimeMillis() + 5000;
        while (threads.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The frame must have run on a thread other than the test thread.
        assertNotEquals(Thread.currentThread().getName(), threads.get(0));
        assertTrue("frame took " + threads.get(1) + " ms", Long.parseLong(threads.get(1)) >= 100);
        // Not yet in the back: only the end of the game, triggered next, moves the task.
        assertFalse(shadowOf(mActivity).isTaskMovedToBack());

        // The game is done once the back key is released: the next frame minimises the app.
        gameView().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        mActivity.runOnGameThread(() -> gameView().onDrawFrame(null));
        Engine.await("onFrame() -> done");
        // endGame() posts the move after the engine has answered: idle until it has run.
        Engine.idleUntil(() -> shadowOf(mActivity).isTaskMovedToBack(), () -> "the task never moved to the back");
        // The app is moved to the back rather than finished, so the activity remains alive.
        assertTrue(shadowOf(mActivity).isTaskMovedToBack());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void immersiveFlagsKeepOtherBitsAndComeBackWhenTheBarsShow() {
        // Passing low profile in keeps that bit set in the answer, and passing the answer back in
        // returns it unchanged.
        int flags = mActivity.getSystemUiVisibilityFlags(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, flags & View.SYSTEM_UI_FLAG_LOW_PROFILE);
        assertEquals(flags, mActivity.getSystemUiVisibilityFlags(flags));

        View decor = mActivity.getWindow().getDecorView();
        // Clearing the decor's flags and reporting the change, as when the system bars appear,
        // makes the activity apply the flags again, equal to what it computes from 0.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(mActivity.getSystemUiVisibilityFlags(0), decor.getSystemUiVisibility());
    }
}
