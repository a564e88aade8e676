/*
 * Reads an endpoint URL from the app's manifest meta-data, checks its format, and POSTs a
 * crash-report JSON payload to it over HTTPS on a background AsyncTask. The background step stores
 * the response body in a shared field. Back on the UI thread, the dispatcher checks that body for
 * an error object and reads a second meta-data flag. It then tells the TaskCallback whether the
 * report should be removed. No callback is made when any step fails.
 */
package com.king.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Patterns;

import com.king.logging.Logging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Dispatcher is responsible which validates the endpoint, sends the crash report, and notifies the senders with results of what it has done.
 */
class CrashReportDispatcher {
    private static final String TAG = CrashReportDispatcher.class.getSimpleName();
    // Meta-data constants
    private static final String hostMeta = "FFCrashSenderHost";
    private static final String removeReportMeta = "FFCrashSenderDeleteReport";
    private static final String errorKeyName = "error";

    private Context mContext;
    private String mEndpointResponse;
    private TaskCallback mCallback;

    /**
     * Validate the response from the endpoint server
     *
     * @param response endpoint response
     * @return true if it's a valid response otherwise false
     */
    private boolean validateEndpointResponse(String response) {
        // Stays false for an empty body, a body that is not JSON, or one with a top-level "error"
        // key.
        boolean validResponse = false;

        if (!response.isEmpty()) {
            try {
                JSONObject doc = new JSONObject(response);
                validResponse = !doc.has(errorKeyName);
                if (!validResponse) {
                    // If the error object lacks an int "code" or a string "message", the
                    // JSONException is swallowed and the result is still false.
                    JSONObject errorObject = doc.getJSONObject(errorKeyName);
                    Logging.logWarning(TAG, "code = " + errorObject.getInt("code") + " - message = " + errorObject.getString("message"));
                }
            } catch (Exception ignored) {
            }
        }

        return validResponse;
    }

    CrashReportDispatcher(Context context, TaskCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    void dispatchReport(String payload) {
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle makes this throw NullPointerException, which is caught
            // below and logged.
            String url = applicationInfo.metaData.getString(hostMeta);
            if (!TextUtils.isEmpty(url)) {
                // Only a lowercased copy is matched against WEB_URL; the original string is what
                // gets passed to the task.
                Matcher m = Patterns.WEB_URL.matcher(url.toLowerCase());
                if (m.matches()) {
                    AsyncTaskRunner runner = new AsyncTaskRunner();
                    // Argument order matters: doInBackground reads the URL from params[0] and the
                    // payload from params[1].
                    runner.execute(url, payload);
                } else {
                    Logging.logError(TAG, "Failed to process " + hostMeta + " meta-data, invalid format " + url);
                }
            } else {
                Logging.logError(TAG, "Failed to load " + hostMeta + " meta-data, no endpoint defined, crash report won't be sent");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logging.logError(TAG, "Failed to load " + hostMeta + " meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Logging.logError(TAG, "Failed to load " + hostMeta + " meta-data, NullPointer: " + e.getMessage());
        }

    }

    // Internal TaskCallback interface to communicate with the custom sender
    interface TaskCallback {
        void didCompleteTask(Context context, boolean shouldRemoveReport);
    }

    private class AsyncTaskRunner extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            String url = params[0];
            String payload = params[1];
            // 1 means not sent; it becomes 0 only after an HTTP 200 whose body was fully read.
            int sendReport = 1;

            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(payload)) {
                HttpsURLConnection conn = null;
                try {
                    URL hostUrl = new URL(url);
                    // A plain http URL opens a non-HTTPS connection, so this cast throws and the
                    // catch-all below logs it as a connection failure.
                    conn = (HttpsURLConnection) hostUrl.openConnection();

                    SSLContext sc = SSLContext.getInstance("TLS");
                    // Null key and trust managers make the context use the platform defaults.
                    sc.init(null, null, new SecureRandom());
                    conn.setSSLSocketFactory(sc.getSocketFactory());

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-Type", "application/json;  charset=UTF-8");

                    //Send request
                    OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
                    os.write(payload);
                    os.flush();
                    os.close();

                    //Read the response of the POST request
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String output;
                        while ((output = br.readLine()) != null) {
                            // Lines are joined with a newline, so the body is never empty after a
                            // 200 that returned at least one line.
                            sb.append(output + "\n");
                        }
                        br.close();
                        // This field is how the body reaches onPostExecute; it is only written on
                        // the 200 path.
                        mEndpointResponse = sb.toString();
                        sendReport = 0;
                    }
                } catch (MalformedURLException e) {
                    Logging.logInfo(TAG, "Malformed URL " + url + " - " + e.getMessage());
                } catch (Exception e) {
                    Logging.logInfo(TAG, "Cannot connect to the endpoint " + url + " - " + e.getMessage());
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                            Logging.logInfo(TAG, "Failed to close connection - " + e.getMessage());
                        }
                    }
                }
            }

            return sendReport;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Short-circuit order ensures validateEndpointResponse only runs when result is 0, the
            // only case where mEndpointResponse was assigned.
            if (mCallback != null && result == 0 && validateEndpointResponse(mEndpointResponse)) {
                // True survives only when the lookup throws, for example when the meta-data bundle
                // is null.
                boolean removeReport = true;
                try {
                    PackageManager packageManager = mContext.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                    // getBoolean returns false when the key is absent, so a manifest without this
                    // entry keeps the report.
                    removeReport = applicationInfo.metaData.getBoolean(removeReportMeta);
                } catch (PackageManager.NameNotFoundException e) {
                    Logging.logError(TAG, "Failed to load " + removeReportMeta + " meta-data, NameNotFound: " + e.getMessage());
                } catch (NullPointerException e) {
                    Logging.logError(TAG, "Failed to load " + removeReportMeta + " meta-data, NullPointer: " + e.getMessage());
                }
                // Only reached after a 200 response with a valid body; every failed send ends
                // without notifying the sender.
                mCallback.didCompleteTask(mContext, removeReport);
            }
        }
    }
}
