/*
 * Runs a native game inside an Android activity. onCreate builds the GameView and
 * NativeApplication, stores this activity in static fields of GameLib and WebViewHelper, and then
 * starts the native side. After that, lifecycle, focus, key, memory, accelerometer and web-view
 * callbacks are forwarded to native code. Most of those calls are posted with queueEvent or
 * runOnGameThread so they run on the game thread, while keyboard work is posted with
 * runOnUiThread. The protected setters only take effect if called before onCreate reads the flags.
 * Many handlers fall back to plain Activity behaviour when isNativeLibraryLoaded returns false.
 */
package com.king.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.king.core.NativeApplication.ESystemEvent;
import com.king.core.activityhelper.ActivityHelper;
import com.king.core.openurlsystem.OpenUrlSystem;
import com.king.logging.Logging;
import com.king.web.WebViewHelper;
import com.king.web.WebViewListener;

import java.util.ArrayList;

/**
 * onCreate publishes this one instance as the game-thread runner, activity callback multiplexer
 * and web view listener, so other code reaches the game through these interfaces.
 */
public abstract class GameActivity extends Activity implements SensorEventListener, ActivityCallbackMultiplexer, WebViewListener, GameThreadRunner
{
    private final static String TAG = GameActivity.class.getSimpleName();
    
    private Sensor mAccelerometer;
    /**
     * This listener, not the activity itself, is registered with the sensor manager; it is built
     * from this activity and the default display.
     */
    private SensorEventListener mRotationCompensator;
    private SensorManager mSensorManager;
    /**
     * Read by setImmersiveMode, which only logs when it is still null.
     */
    private View mDecorView; // Need this for immersive mode
    
    private GameView mView;
    private NativeApplication mNativeApplication;
    
    /**
     * Listeners are notified in registration order. add does not check for duplicates, so a
     * listener added twice is called twice.
     */
    private ArrayList<GameActivityListener> mListeners = new ArrayList<GameActivityListener>();
    private UncaughtExceptionWriter mUncaughtExceptionWriter;
    private CrashReportDispatcher mCrashReportDispatcher;
    /**
     * When true, onCreate skips setContentView(mView), so the view is not attached there.
     */
    private boolean mHasSplashScreen = false;
    
    private Display mDisplay;
    
    /**
     * Passed to the GameView and checked in onDestroy to decide whether native code gets
     * WILL_TERMINATE and destroy().
     */
    private boolean mForceQuitWhenDone = true;
    private boolean mUseSleepInLoop = true;
    private boolean mEnableImmersiveMode = false;
    /**
     * Set from each showKeyboard call and read back through shouldAutoHideOnSubmit; it stays true
     * until the first showKeyboard call.
     */
    private boolean mAutoHideOnSubmit = true;
    private OpenUrlSystem openUrlSystem = new OpenUrlSystem();
    
    protected void setHasSplashScreen(boolean hasSplashScreen)
    {
        mHasSplashScreen = hasSplashScreen;
    }
    
    protected void setMinimizeInsteadOfForceQuit(boolean minimize)
    {
        // Stores the inverse: minimize=true turns off the forced native teardown in onDestroy.
        mForceQuitWhenDone = !minimize;
    }
    
    protected void setUseSleepInLoop(boolean useSleep)
    {
        mUseSleepInLoop = useSleep;
    }
    
    protected void setEnableImmersiveMode(boolean enableImmersiveMode)
    {
        mEnableImmersiveMode = enableImmersiveMode;
    }

    protected GameView getGameView()
    {
        return mView;
    }

    /**
     * Returns if the native library is loaded into memory
     */
    protected boolean isNativeLibraryLoaded()
    {
        // Always true here, so every native-gated branch runs; an override returning false makes
        // the handlers fall back to the base Activity.
        return true; 
    }

    @Override
    public void addListener(GameActivityListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(GameActivityListener listener)
    {
        // ArrayList.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        mListeners.remove(listener);
    }

    @Override
    public void runOnGameThread(Runnable runnable)
    {
        // Needs mView, which is created in onCreate only after the native-library check passes.
        mView.runOnGameThread(runnable);
    }

    public void setPlatformSetup(PlatformSetup platformSetup)
    {
        // Hands both the native application and the setup to the view, so it must follow onCreate.
        mView.initialize(mNativeApplication, platformSetup);
    }

    public NativeApplication getNativeApplication()
    {
        return mNativeApplication;
    }
    
    /**
     * Set the screen orientations the activity is allowed to use.
     * @param portraitIsOn portrait allowed
     * @param landscapeIsOn landscape allowed
     * @param reversePortraitIsOn reversed portrait allowed
     * @param reverseLandscapeIsOn reversed landscape allowed
     */
    public void setAllowedOrientations(
                boolean portraitIsOn,
                boolean landscapeIsOn,
                boolean reversePortraitIsOn,
                boolean reverseLandscapeIsOn)
    {
        // Before Android 2.3 the sensor and reverse screen orientations are not supported,
        // so default to SCREEN_ORIENTATION_PORTRAIT and SCREEN_ORIENTATION_LANDSCAPE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            // Exactly portrait plus reverse portrait maps to SENSOR_PORTRAIT, letting the device
            // flip between the two. A mix such as portrait plus landscape matches no branch and
            // falls to UNSPECIFIED.
            if(portraitIsOn && reversePortraitIsOn && !landscapeIsOn && !reverseLandscapeIsOn)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                
            }
            else if(landscapeIsOn && reverseLandscapeIsOn && !portraitIsOn && !reversePortraitIsOn)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else if(portraitIsOn && !landscapeIsOn && !reversePortraitIsOn && !reverseLandscapeIsOn)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else if(landscapeIsOn && !portraitIsOn && !reversePortraitIsOn && !reverseLandscapeIsOn)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else if(reversePortraitIsOn && !portraitIsOn && !landscapeIsOn && !reverseLandscapeIsOn)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            else if(reverseLandscapeIsOn && !portraitIsOn && !landscapeIsOn && !reversePortraitIsOn)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            else
            {
                // In all other cases let OS choose
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        else
        {
            // Without reverse modes, portrait wins when any portrait flag is set. For example,
            // reversePortrait=true with landscape=true gives PORTRAIT.
            if(portraitIsOn || reversePortraitIsOn)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else if(landscapeIsOn || reverseLandscapeIsOn)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else
            {
                // In all other cases let OS choose
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }
    
    public void setTargetFps(int targetFps)
    {
        // Forwarded to the view, so it needs mView from onCreate.
        mView.setTargetFps(targetFps);
    }
    
    /**
     * Hide navigation bar and status bar for API level >= 19 (Android 4.4),
     * except on the Sony C6903. Visibility is controlled with flags.
     */
    @SuppressLint("InlinedApi")
    private void setImmersiveMode()
    {
        // This device model and API levels below KitKat return without touching system UI flags.
        if((Build.MANUFACTURER.equals("Sony") && Build.MODEL.equals("C6903"))||Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        
        if(mDecorView != null)
        {
            // SYSTEM_UI_FLAG_VISIBLE is zero, so it only serves as the starting value for the OR
            // chain.
            int uiFlags = View.SYSTEM_UI_FLAG_VISIBLE;
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    
            // ORs with the current visibility so flags set elsewhere are kept; this only adds bits
            // and never clears any.
            mDecorView.setSystemUiVisibility(mDecorView.getSystemUiVisibility() | uiFlags);
        }
        else
        {
            Logging.logInfo(TAG, "DecorView is null! Immersive Mode not applied");
        }
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        // The framework entry uses platform proxy 0, which onCreate(Bundle, int) passes on to
        // NativeApplication.create.
        onCreate(icicle, 0);
    }

    @Override
    protected void onActivityResult(
        final int requestCode,
        final int resultCode,
        final Intent data)
    {
        // ActivityHelper sees the result first, then the base class. Listeners receive it later on
        // the game thread through the captured final parameters.
        ActivityHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (isNativeLibraryLoaded())
        {
            getGameView().queueEvent(new Runnable()
            {
                public void run()
                {
                    for (GameActivityListener listener : mListeners)
                    {
                        listener.onGameActivityResult(requestCode, resultCode, data);
                    }
                }
            });
        }
    }
    
    private void FixNoClassDefFoundErrorAsyncTask()
    {
        try
        {
            // Loads and initialises AsyncTask on the thread running onCreate. Any Throwable is
            // swallowed, so a failure here never stops startup.
            Class.forName("android.os.AsyncTask");
        }
        catch (Throwable ignore)
        {
        }
    }

    protected void onCreate(Bundle icicle, final int platformProxy)
    {
        FixNoClassDefFoundErrorAsyncTask();
        // The helper is initialised and told about onCreate before the native check, so it runs
        // even when the game does not start.
        ActivityHelper.getInstance().init(this);
        ActivityHelper.getInstance().onCreate(icicle);
        if (!isNativeLibraryLoaded())
        {
            super.onCreate(icicle);
            return;
        }

        // Created before super.onCreate, and before anything else game-related is set up.
        mUncaughtExceptionWriter = new UncaughtExceptionWriter(getApplicationContext());

        super.onCreate(icicle);
        
        mDisplay = getWindow().getWindowManager().getDefaultDisplay();
        
        // These static references let other code reach this activity. They are overwritten by each
        // newly created GameActivity.
        GameLib.mGameActivity = this;
        GameLib.mActivity = this;
        GameLib.mGameThreadRunner = this;
        GameLib.mActivityCallbackMultiplexer = this;
        
        WebViewHelper.mWebViewListener = this;

        // The view reads mForceQuitWhenDone and mUseSleepInLoop at this point, so setter calls
        // made after this are ignored by the view.
        mView = new GameView(this, mForceQuitWhenDone, mUseSleepInLoop);
        mView.setFocusable(true);
        mView.setFocusableInTouchMode(true);
        
        if(!mHasSplashScreen)
        {
            setContentView(mView);
        } 

        // Hook runs after the view exists but before native create and handleIntent, so listeners
        // added here still get the launch intent.
        addCustomGameListeners();
                
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without an accelerometer; mAccelerometer is
        // then passed on as is in resumeAccelerometer.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        // FLAG_KEEP_SCREEN_ON stops the display sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Assigned before the first setImmersiveMode call so the flags can be applied right away.
        mDecorView = getWindow().getDecorView();
        if(mEnableImmersiveMode)
        {
            setImmersiveMode();
        }
        
        mRotationCompensator = new RotationCompensatedListener(this, mDisplay);
        
        mNativeApplication = new NativeApplication();

        // Any saved crash report is read before native create runs, so it is handled before a new
        // session starts.
        String crashReportString = mNativeApplication.getCrashReportIfAvailable(getApplicationContext());
        if (crashReportString != null && !crashReportString.isEmpty())
        {
            mCrashReportDispatcher = new CrashReportDispatcher(getApplicationContext(), new CrashReportDispatcher.TaskCallback() {
				@Override
	            public void didCompleteTask(Context context, boolean dispatchSuccessful) {
            		// A saved report is removed only after a successful dispatch; a failed
            		// dispatch leaves it to be found on a later launch.
            		if (dispatchSuccessful && mNativeApplication != null)
            		{
                		mNativeApplication.removeCrashReport(context);
            		}
            		// Drops the dispatcher reference once it reports completion, whether it
            		// succeeded or not.
            		mCrashReportDispatcher = null;
	            }
            });
            mCrashReportDispatcher.dispatchReport(crashReportString);
            // Wait a second to do any background action
            try {
                // Blocks the thread running onCreate for 1000 ms before the native app is created.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Activity creation is complete
        mNativeApplication.create(platformProxy, this, getApplicationContext());

        // Delivers the launching intent to listeners. onNewIntent uses the same path for later
        // intents.
        handleIntent(getIntent());
    }
    
    protected void handleIntent(Intent intent)
    {
        // A null intent reaches no listener.
        if (intent != null)
        {
            for (GameActivityListener listener : mListeners)
            {
                Logging.logInfo(TAG, "GameActivity.handleIntent for listener");
                listener.onGameActivityIntent(intent);
            }
        }
    }

    /**
     * Empty hook for subclasses to register listeners at the right moment in onCreate.
     */
    protected void addCustomGameListeners()
    {
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // The helper is always notified; listeners only hear about the intent when the native
        // library is loaded.
        ActivityHelper.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
        if (isNativeLibraryLoaded())
        { 
            handleIntent(intent);
        }
    }

    @Override
    protected void onPause()
    {
        // Unlike onResume, super runs before the native check here.
        super.onPause();
        
        if (!isNativeLibraryLoaded())
        {
            return;
        }
        
        Logging.logInfo(TAG, "onPause() entered");
        ActivityHelper.getInstance().onPause();
        // hideKeyboard only posts to the UI thread, so the keyboard is hidden after onPause
        // returns.
        hideKeyboard();
        // The background event is queued before mView.onPause, so it is already waiting when the
        // view pauses.
        mView.queueEvent(new Runnable() {
            public void run() {
                mNativeApplication.onSystemEvent(ESystemEvent.SYSTEM_EVENT_DID_ENTER_BACKGROUND.ordinal());
            }
        });
        // Unregisters the sensor listener only when the game has turned the accelerometer on.
        pauseAccelerometer();
        mView.onPause();
        Logging.logInfo(TAG, "onPause() done");
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHelper.getInstance().onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        ActivityHelper.getInstance().onRestart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ActivityHelper.getInstance().onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The helper is shut down before the native check, so it is deinitialised either way.
        ActivityHelper.getInstance().onDestroy();
        ActivityHelper.getInstance().deinit();
        
        if(!isNativeLibraryLoaded())
        {
            super.onDestroy();
            return;
        }
        
        for (GameActivityListener listener : mListeners)
        {
            listener.onGameActivityDestroy();
        }

        if (mForceQuitWhenDone)
        {
            // The native terminate and destroy calls run on this thread while holding the view's
            // monitor. They are skipped when minimise mode cleared mForceQuitWhenDone.
            synchronized (mView)
            {
                mNativeApplication.onSystemEvent(ESystemEvent.SYSTEM_EVENT_WILL_TERMINATE.ordinal());
                mNativeApplication.destroy();
            }
        }

        super.onDestroy();
        // Ends the whole process after every destroy that passes the native check, whatever
        // mForceQuitWhenDone says.
        System.exit(0);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        if (!isNativeLibraryLoaded())
        {
            super.onWindowFocusChanged(hasWindowFocus); 
            return;
        }

        Logging.logInfo(TAG, "onWindowFocusChanged(" + hasWindowFocus + ")");
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus)
        {
            // Gaining focus reapplies immersive mode, since system bars can show again while focus
            // is elsewhere.
            if(mEnableImmersiveMode)
            {
                setImmersiveMode();
            }
            
            mView.queueEvent(new Runnable() {
                public void run() {
                    mNativeApplication.onSystemEvent(ESystemEvent.SYSTEM_EVENT_DID_BECOME_ACTIVE.ordinal());
                }
            });
        }
        else
        {
            // Losing focus is reported as WILL_RESIGN_ACTIVE, queued on the game thread like the
            // other system events.
            mView.queueEvent(new Runnable() {
                public void run() {
                    mNativeApplication.onSystemEvent(ESystemEvent.SYSTEM_EVENT_WILL_RESIGN_ACTIVE.ordinal());
                }
            });
        }
    }
    
    @Override
    protected void onResume()
    {
        // ActivityHelper is resumed before super.onResume and before the native check.
        ActivityHelper.getInstance().onResume();

        if (!isNativeLibraryLoaded())
        {
            super.onResume();
            return;
        }

        Logging.logInfo(TAG, "GameActivity.onResume() entered");
        super.onResume();

        // Sets FLAG_FULLSCREEN again on each resume, in addition to the flag added in onCreate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        if(mEnableImmersiveMode)
        {
            setImmersiveMode();
        }
        
        // Registers the sensor listener again only if initAccelerometer was called and
        // releaseAccelerometer has not been called since.
        resumeAccelerometer();
        mView.onResume();
        // Resume listeners are called on the UI thread, unlike onActivityResult listeners, which
        // run on the game thread.
        for (GameActivityListener listener : mListeners)
        {
            listener.onGameActivityResume();
        }
        Logging.logInfo(TAG, "GameActivity.onResume() done");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // Once the keyboard is hidden, reapply the immersive mode to hide the system bars
        if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES && mEnableImmersiveMode)
        {
            setImmersiveMode();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts as true so volume and menu keys count as consumed; any other key resets it to
        // false.
        boolean handled = true;
        // check if the native library is loaded
        if (!isNativeLibraryLoaded())
        {
            handled = super.onKeyDown(keyCode, event);
        }
        else
        {
            Logging.logWarning(TAG, "Key pressed");
            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Steps the music stream up by one and caps it at the maximum. For example, 15 of
                // 15 stays 15, and 7 of 15 becomes 8.
                int newVolume = Math.min(currentVolume + 1, maxVolume);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
            else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Steps down by one and floors at zero, so 0 stays 0.
                int newVolume = Math.max(currentVolume - 1, 0);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
            else if (keyCode == KeyEvent.KEYCODE_MENU)
            {
                // The menu press is forwarded to native code on the game thread and reported as
                // handled.
                runOnGameThread(new Runnable()
                {
                    @Override 
                    public void run()
                    {
                        mNativeApplication.onMenuKeyDown();
                    }
                });
            }
            else
            {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys other than menu return false without calling the base class when the library is
        // loaded.
        boolean handled = false;
        if (!isNativeLibraryLoaded()) {
            handled = super.onKeyUp(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        mNativeApplication.onMenuKeyUp();
                    }
                });
                // After queuing the native call, the result for the menu key comes from the base
                // class rather than a fixed true.
                handled = super.onKeyUp(keyCode, event);
            }
        }
        
        return handled;
    }

    @Override
    public void onLowMemory()
    {
        if (!isNativeLibraryLoaded())
        {
            super.onLowMemory();
        }
        else
        {
            // When the library is loaded the base onLowMemory is not called; only the native
            // memory warning is sent.
            runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    mNativeApplication.onSystemEvent(ESystemEvent.SYSTEM_EVENT_DID_RECEIVE_MEMORY_WARNING.ordinal());
                }
            });
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
    
    public void onSensorChanged(SensorEvent event)
    {
        // Low-pass filter that gives each new sample a weight of 0.9 and the old value 0.1. For
        // example, from 0 with readings of 10 and 10, the value becomes 9.0 and then 9.9.
        final float kFilteringFactor = 0.9f;
        mAcceleration[0] = ((event.values[0]*kFilteringFactor) + (mAcceleration[0]*(1.0f-kFilteringFactor)));
        mAcceleration[1] = ((event.values[1]*kFilteringFactor) + (mAcceleration[1]*(1.0f-kFilteringFactor)));
        mAcceleration[2] = ((event.values[2]*kFilteringFactor) + (mAcceleration[2]*(1.0f-kFilteringFactor)));
        
        // Copies the filtered values into finals so the queued runnable sends this event's values
        // even if later events change the array first.
        final float acceleration0 = mAcceleration[0];
        final float acceleration1 = mAcceleration[1];
        final float acceleration2 = mAcceleration[2];
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                mNativeApplication.onAccelerometer(acceleration0, acceleration1, acceleration2);
            }
        });
    }
    
    // Resume accelerometer sensor (for activity resume or when the accelerometer is initialized)
    private void resumeAccelerometer()
    {
        // Does nothing until initAccelerometer sets the flag, so onResume does not register
        // sensors the game never asked for.
        if (mAccelerometerActive)
        {
            mSensorManager.registerListener(mRotationCompensator, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }
    
    // Pause accelerometer sensor (for activity pause or when the accelerometer is released)
    private void pauseAccelerometer()
    {
        if (mAccelerometerActive)
        {
            mSensorManager.unregisterListener(mRotationCompensator);
        }
    }
    
    // Accelerometer state
    private boolean mAccelerometerActive = false; 
    /**
     * Holds the filtered x, y and z values across sensor events, starting from zero.
     */
    private float[] mAcceleration = new float[3];
    
    public void initAccelerometer()
    {
        // The flag must be set first, or resumeAccelerometer would return without registering.
        mAccelerometerActive = true;
        resumeAccelerometer();
    }
    
    public void releaseAccelerometer()
    {
        // The listener is unregistered before the flag is cleared, or pauseAccelerometer would
        // skip the unregister.
        pauseAccelerometer();
        mAccelerometerActive = false;
    }

    public void showKeyboard(final String text, final int maxTextLength, final int allCaps, final int autoHideOnSubmit, int keyboardType, final long filterObject)
    {
        Logging.logInfo(TAG, "showKeyboard: " + text + ", numChars=" + maxTextLength + ", autoCaps=" + allCaps + ", keyboardType=" + keyboardType + ", autoHideOnSubmit=" + autoHideOnSubmit);
        // The keyboard type is set on the calling thread; the rest of the setup is posted to the
        // UI thread.
        mView.SetKeyboardType(keyboardType);
    	
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Logging.logInfo(TAG, "showKeyboard event");

                Editable edit = mView.getEditableText();
                InputFilter[] editFilters;
                // LengthFilter caps the edit text at maxTextLength characters.
                final InputFilter maxLengthFilter = new InputFilter.LengthFilter(maxTextLength);
                InputFilter inputFilter = null;
                
                // A filterObject of 0 means no native filter, so only the length limit applies.
                if (filterObject != 0)
                {
                	inputFilter = new InputFilter()
                    {
			            public CharSequence filter(CharSequence source, int start, 
			            		int end, Spanned dest, int dstart, int dend)
			            {            
			                String textChunk = source.toString();		                
			                // Empty chunks, such as deletions, always pass without asking native
			                // code.
			                if (!textChunk.isEmpty())
			                {
			                    final boolean shouldRejectInput = mNativeApplication.shouldRejectTextInputChanges(filterObject, textChunk);
			                    if (shouldRejectInput)
			                    {
			                        // Returning an empty string discards the typed chunk;
			                        // returning source keeps it unchanged.
			                        return "";
			                    }
			                }
			                return source;
			            }
                    };	    	
                }

                if (inputFilter != null)
                {
            		// The length filter goes first in the array, and the native filter runs after
            		// it.
            		editFilters= new InputFilter[2];
            		editFilters[0] = maxLengthFilter;
            		editFilters[1] = inputFilter;
            		
                }
                else
                {
                	editFilters= new InputFilter[1];
            		editFilters[0] = maxLengthFilter;
                }
            	
                edit.setFilters(editFilters);
                
                
                mView.requestFocus();
                mView.requestFocusFromTouch();
                mView.setEditableText(text);
                mView.notifyKeyboardVisible(true);

                // Any non-zero value means the keyboard hides itself on submit;
                // shouldAutoHideOnSubmit reports the last value set.
                mAutoHideOnSubmit = (autoHideOnSubmit != 0);
                justShowKeyboard();
            }
        });
    }

    public void justShowKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the input method manager to show the keyboard even when the view lacks
        // focus from direct user input.
        imm.showSoftInput(mView, InputMethodManager.SHOW_FORCED);
    }
    
    public void hideKeyboard()
    {
        Logging.logInfo(TAG, "hideKeyboard");
        // Posted to the UI thread, so it can be called from any thread, including onPause.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Logging.logInfo(TAG, "hideKeyboard event");
                mView.notifyKeyboardVisible(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                // Hiding the keyboard reapplies immersive mode so the system bars hide again.
                if(mEnableImmersiveMode)
                {
                    setImmersiveMode();
                }
            }
        });
    }

    public boolean isKeyboardShowing()
    {
        // Asks the view, so it needs mView from onCreate.
        return mView.isKeyboardShowing();
    }

    public void onWebViewPageLoadSuccess(final int tag) {
        // Web view callbacks reach this class because onCreate set WebViewHelper.mWebViewListener
        // to it; the tag is passed to native code unchanged.
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                mNativeApplication.onWebViewPageLoadSuccess(tag);
            }
        });
    }

    public void onWebViewPageLoadError(final int tag, final String error) {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                mNativeApplication.onWebViewPageLoadError(tag, error);
            }
        });
    }

    public void onWebViewBackKeyDown() {
        runOnGameThread(new Runnable() {
            // A back key pressed in the web view is reported as the native back key, on the game
            // thread.
            @Override
            public void run() {
                mNativeApplication.onBackKeyDown();
            }
        });
    }

    public void onWebViewBackKeyUp() {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                mNativeApplication.onBackKeyUp();
            }
        });
    }
    
    public boolean shouldAutoHideOnSubmit()
    {
        // Returns the value from the last showKeyboard call, or true when no keyboard has been
        // shown yet.
        return mAutoHideOnSubmit;
    }
}
