/*
 * Draws frames and routes input to native code through NativeApplication. The constructor attaches
 * a text watcher, and initialize must run before any surface or input event, because every
 * callback uses mNativeApplication. Once the renderer is set, onSurfaceChanged and onDrawFrame run
 * native code on the GL thread. Key, text and editor events arrive on the UI thread and are queued
 * with runOnGameThread, so native code only sees them on that same GL thread. When a frame reports
 * the game done, endGame either finishes the activity or sends it to the background.
 */
package com.king.core;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.king.logging.Logging;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The surface the game draws on. Its GL thread is the game thread: frames, surface changes and
 * queued events run there. It is also the text editor the soft keyboard types into.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String TAG = GameView.class.getSimpleName();

    private final GameActivity mActivity;
    private final boolean mForceQuitWhenDone;
    private final boolean mUseSleepInLoop;
    private NativeApplication mNativeApplication;
    /**
     * volatile because setTargetFps can be called off the GL thread while onDrawFrame reads the
     * value; a value of 0 or less turns the frame sleep off.
     */
    private volatile int mTargetFps = 0;
    /**
     * Latches the done state so endGame runs once per finish; a later frame that returns true
     * clears it again.
     */
    private boolean mGameDone = false;

    private int mKeyboardType = 0;
    private boolean mKeyboardShowing = false;
    /**
     * The one text buffer shared by the input connection, setEditableText and, through the
     * watcher, native code.
     */
    private final Editable mEditable = Editable.Factory.getInstance().newEditable("");

    public GameView(GameActivity activity, boolean forceQuitWhenDone, boolean useSleepInLoop) {
        super(activity);
        mActivity = activity;
        mForceQuitWhenDone = forceQuitWhenDone;
        mUseSleepInLoop = useSleepInLoop;
        // Each change of the text, typed or set, goes to native code on the game thread.
        mEditable.setSpan(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is copied to a String now because the editable can change again on the
                // UI thread before the queued task runs.
                final String text = s.toString();
                runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        mNativeApplication.onTextInput(text);
                    }
                });
            }
        }, 0, 0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    public void initialize(NativeApplication nativeApplication, PlatformSetup platformSetup) {
        mNativeApplication = nativeApplication;
        // GLSurfaceView accepts the client version and config chooser only before setRenderer,
        // which starts the GL thread, so these steps must stay in this order.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(platformSetup.getRedSize(), platformSetup.getGreenSize(), platformSetup.getBlueSize(),
                platformSetup.getAlphaSize(), platformSetup.getDepthSize(), platformSetup.getStencilSize());
        setRenderer(this);
    }

    public void runOnGameThread(Runnable runnable) {
        // queueEvent runs the task on the GL thread between frames, so it never overlaps
        // onDrawFrame.
        queueEvent(runnable);
    }

    public void setTargetFps(int targetFps) {
        mTargetFps = targetFps;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mNativeApplication.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        final long frameStart = SystemClock.uptimeMillis();
        if (mNativeApplication.onFrame()) {
            mGameDone = false;
        } else if (!mGameDone) {
            mGameDone = true;
            endGame();
        }
        if (mUseSleepInLoop && mTargetFps > 0) {
            // Example: a target of 30 gives 1000/30 = 33 ms by integer division; a frame that took
            // 12 ms then sleeps 21 ms, and a frame of 33 ms or more does not sleep.
            long sleepTime = 1000 / mTargetFps - (SystemClock.uptimeMillis() - frameStart);
            if (sleepTime > 0) {
                SystemClock.sleep(sleepTime);
            }
        }
    }

    private void endGame() {
        Logging.logInfo(TAG, "Game done, forceQuit=" + mForceQuitWhenDone);
        // finish and moveTaskToBack are activity calls, so they are posted from the GL thread to
        // the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mForceQuitWhenDone) {
                    mActivity.finish();
                } else {
                    // moveTaskToBack(true) sends the whole task to the background while the
                    // activity stays alive.
                    mActivity.moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here by returning true, so the default back handling never runs and
        // native code decides what back does; onKeyUp does the same for release.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    mNativeApplication.onBackKeyDown();
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    mNativeApplication.onBackKeyUp();
                }
            });
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Read only in onCreateInputConnection, so a new type takes effect when the keyboard next
     * connects.
     */
    public void SetKeyboardType(int keyboardType) {
        mKeyboardType = keyboardType;
    }

    public Editable getEditableText() {
        return mEditable;
    }

    public void setEditableText(String text) {
        // replace passes through the text watcher, so native code also receives text set from
        // here.
        mEditable.replace(0, mEditable.length(), text);
        // Typing goes on from the end of the text.
        Selection.setSelection(mEditable, mEditable.length());
    }

    public void notifyKeyboardVisible(boolean visible) {
        // Only records what the caller reports; the view does not detect keyboard visibility
        // itself.
        mKeyboardShowing = visible;
    }

    public boolean isKeyboardShowing() {
        return mKeyboardShowing;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets the input method treat this view as an editor and ask it for an
        // input connection.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The keyboard type is an InputType value from native code; 0 means plain text.
        outAttrs.inputType = mKeyboardType != 0 ? mKeyboardType : InputType.TYPE_CLASS_TEXT;
        // IME_FLAG_NO_EXTRACT_UI keeps the full-screen extract editor away, for example in
        // landscape, and the action key shows Done.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // With fullEditor true, BaseInputConnection edits the Editable returned by getEditable, so
        // keystrokes land in mEditable and trigger the watcher.
        return new BaseInputConnection(this, true) {
            @Override
            public Editable getEditable() {
                return mEditable;
            }

            @Override
            public boolean performEditorAction(int actionCode) {
                // Only Done is handled here; every other action takes the default path.
                if (actionCode != EditorInfo.IME_ACTION_DONE) {
                    return super.performEditorAction(actionCode);
                }
                runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        mNativeApplication.onTextSubmit();
                    }
                });
                if (mActivity.shouldAutoHideOnSubmit()) {
                    mActivity.hideKeyboard();
                }
                return true;
            }
        };
    }
}
