package com.king.adprovider;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Utility class which provides a unified way to execute Runnable right now on the UI thread or
 * post for later execution.
 *
 * Using a runnable from this class will automatically catch and log any exception thrown from the
 * main code.
 *
 * A caller that needs to block until the wrapped code has been executed should call
 * runOnMainThreadAndWait. On the UI thread the code runs immediately; on any other thread it is
 * posted to the UI thread and the calling thread waits for AdRunnable.run() to exit.
 */
public class AdRunnable implements Runnable {
  private Handler mHandler;

  // Set once run() has finished; guards the wait in runOnMainThreadAndWait.
  private boolean mFinished;

  public AdRunnable() {
    // We retrieve a handler for the UI thread once for all.
    mHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Override this function in place of the run method.
   */
  public void wrappedCode() throws Exception
  {}

  // Implementation of Runnable
  public final void run() {
    try {
      wrappedCode();
    } catch(Exception e) {
      // Only Exception is caught. If an Error escapes, the finally block still signals waiters.
      log("unexpected exception while executing wrappedCode: " + e.getMessage());
    } finally {
      synchronized (this) {
        mFinished = true;
        notify();
      }
    }
  }

  public void runOnMainThreadAndWait() {
    if(Looper.myLooper() == Looper.getMainLooper()) {
      // Already on the UI thread, so run inline. Posting and then waiting would block the thread
      // that has to run the code.
      run();
    } else {
      synchronized (this) {
        // Cleared before posting so an earlier run cannot satisfy this wait.
        mFinished = false;
      }
      postOnMainThread();

      try {
        synchronized (this) {
          // The loop also covers run() finishing before wait() starts, and spurious wakeups.
          while (!mFinished) {
            wait();
          }
        }
      } catch(Exception e) {
        log("cannot wait for UI thread to finish: " + e.getMessage());
      }
    }
  }

  public void postOnMainThread() {
    mHandler.post(this);
  }

  private void log(String message) {
    Log.d("ads_provider_ima (AdRunnable) ", message);
  }
}
