/*
 * Constructing an instance installs it as the process-wide default handler and keeps whatever
 * handler was there before. On an uncaught exception it writes a JSON object with the thread name,
 * the exception text and the full stack trace to a fixed file under getFilesDir. NativeApplication
 * reads and deletes that same file through getCrashReportFile. The previous handler is called
 * afterwards, so normal crash handling still happens.
 */
package com.king.core;

import android.content.Context;
import android.util.Log;

import com.king.logging.Logging;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes an uncaught exception as a JSON crash report into the app's files, then passes it to the
 * handler that was installed before. The next launch sends the report.
 */
public class UncaughtExceptionWriter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = UncaughtExceptionWriter.class.getSimpleName();
    static final String CRASH_REPORT_FILE_NAME = "crash_report.json";

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public UncaughtExceptionWriter(Context context) {
        mContext = context;
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    static File getCrashReportFile(Context context) {
        return new File(context.getFilesDir(), CRASH_REPORT_FILE_NAME);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            JSONObject report = new JSONObject();
            report.put("thread", thread.getName());
            report.put("exception", throwable.toString());
            report.put("stackTrace", Log.getStackTraceString(throwable));
            // FileOutputStream truncates the file, so only the latest crash is kept.
            FileOutputStream out = new FileOutputStream(getCrashReportFile(mContext));
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            // A write failure is logged and swallowed so that the previous handler still runs.
            Logging.logException("Writing the crash report failed", e);
        }
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
