/*
 * Wraps the Google Play billing service's bound interface for one-time in-app items. startSetup
 * binds the service and answers its listener once isBillingSupported replies. Until then, and
 * after dispose or a disconnect, mService is null and every call fails through getService. Queries
 * and consumption each run on a new thread and call their listener there. launchPurchaseFlow calls
 * the service on the caller's thread, and its outcome arrives later through handleActivityResult.
 * Purchase data is accepted only when verifyPurchase confirms its signature.
 */
package com.king.store.billingutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.king.logging.Logging;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3): setup, sku details, owned purchases,
 * the purchase flow and consumption. Each purchase is checked against the app's public key.
 * The *Async calls answer on a background thread.
 */
public class IabHelper
{
    /**
     * Codes of 0 and above are the service's own response codes passed through; the negative
     * IABHELPER codes are produced here for local failures, and both kinds travel in IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;
    /**
     * Keys of the service's response Bundles and Intent extras.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QuerySkuDetailsFinishedListener
    {
        void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> details);
    }

    public interface QueryPurchasesFinishedListener
    {
        void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private String mDebugTag = "IabHelper";
    private boolean mDebugLog = false;
    /**
     * volatile because the service connection writes it on the main thread while the query threads
     * read it.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the one pending purchase flow; a new launch replaces both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey)
    {
        // The application context outlives any activity, so the service binding is not tied to one
        // activity.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * The tag is also used for the signature warnings, which are logged even when debug logging is
     * off.
     */
    public void enableDebugLogging(boolean enable, String tag)
    {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Other calls only work after this reports OK; before that, getService throws and each call
     * reports IABHELPER_REMOTE_EXCEPTION.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // asInterface yields null for a null binder, and that case is reported as billing
                // unavailable.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null)
                {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try
                {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any non-OK code from isBillingSupported goes to the listener unchanged.
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
                }
                catch (RemoteException e)
                {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the reference is cleared, so calls fail in getService until
                // onServiceConnected sets it again.
                mService = null;
            }
        };
        // Setting the package makes the intent explicit, which newer Android requires for binding
        // a service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returning false means no callback will come, so the listener is answered
        // here.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose()
    {
        logDebug("Disposing.");
        // Unbinding only after a successful bind, because unbinding an unknown connection throws.
        if (mServiceConn != null)
        {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        // Clearing the listener makes a late handleActivityResult return false.
        mPurchaseListener = null;
    }

    public void querySkuDetailsAsync(final List<String> skus, final QuerySkuDetailsFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<SkuDetails> details = new ArrayList<SkuDetails>();
                IabResult result;
                try
                {
                    Bundle query = new Bundle();
                    // The Bundle needs an ArrayList, so the skus are copied into one.
                    query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
                    Bundle answer = getService().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                    int response = answer.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK)
                    {
                        // An OK response without DETAILS_LIST yields an empty list, not null.
                        ArrayList<String> list = answer.getStringArrayList(DETAILS_LIST);
                        if (list != null)
                        {
                            for (String json : list)
                            {
                                details.add(new SkuDetails(ITEM_TYPE_INAPP, json));
                            }
                        }
                        result = new IabResult(response, "Sku details received.");
                    }
                    else
                    {
                        // Every failure hands the listener null details, so callers must test the
                        // result before using the list.
                        details = null;
                        result = new IabResult(response, "Error querying sku details.");
                    }
                }
                catch (RemoteException e)
                {
                    details = null;
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying sku details.");
                }
                catch (JSONException e)
                {
                    details = null;
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing sku details.");
                }
                listener.onQuerySkuDetailsFinished(result, details);
            }
        }).start();
    }

    public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<Purchase> purchases = new ArrayList<Purchase>();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchases received.");
                try
                {
                    String continuationToken = null;
                    // Pages through owned items: a response may carry a continuation token, and
                    // the loop repeats until the token is empty or absent. Example: two pages of
                    // 100 and 20 items, where only the first has a token, take two calls and give
                    // at most 120 purchases.
                    do
                    {
                        Bundle owned = getService().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                        int response = owned.getInt(RESPONSE_CODE);
                        if (response != BILLING_RESPONSE_RESULT_OK)
                        {
                            // An error on any page discards purchases gathered from earlier pages
                            // and reports null.
                            listener.onQueryPurchasesFinished(new IabResult(response, "Error querying purchases."), null);
                            return;
                        }
                        ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                        for (int i = 0; dataList != null && i < dataList.size(); i++)
                        {
                            // An unverified item is logged and left out instead of failing the
                            // whole query.
                            if (verifyPurchase(dataList.get(i), signatureList.get(i)))
                            {
                                // The JSONException caught below can only come from the Purchase
                                // constructor.
                                purchases.add(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                            }
                            else
                            {
                                Logging.logWarning(mDebugTag, "Purchase signature verification failed, purchase skipped: " + dataList.get(i));
                            }
                        }
                        continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
                    } while (!TextUtils.isEmpty(continuationToken));
                }
                catch (RemoteException e)
                {
                    purchases = null;
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases.");
                }
                catch (JSONException e)
                {
                    purchases = null;
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchases.");
                }
                listener.onQueryPurchasesFinished(result, purchases);
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                IabResult result;
                try
                {
                    // Consumption goes by the purchase token, and the listener gets the same
                    // Purchase back together with the result.
                    int response = getService().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                listener.onConsumeFinished(purchase, result);
            }
        }).start();
    }

    /**
     * The service call runs on the calling thread. On success, the purchase screen is started for
     * a result, and the outcome reaches the listener only when that result is passed to
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
    {
        try
        {
            Bundle buyIntentBundle = getService().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                // Fails at once with the service's own code, and no activity is started.
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Stored before launching so that handleActivityResult can match the returned result
            // to this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
        catch (RemoteException e)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Finishes the purchase flow started for requestCode. Returns false for other results.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with other request codes, or results arriving with no flow pending, are left for
        // other handlers.
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback so each flow reports once, even if the listener starts
        // another flow.
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Checks run in this order: canceled, no data, non-OK result code, non-OK response code,
        // then signature. Example: RESULT_OK with a response code of 1 reports "Problem purchasing
        // item." with code 1.
        if (resultCode != Activity.RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        else if (responseCode != BILLING_RESPONSE_RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        }
        else
        {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            try
            {
                // Empty data or an empty signature also fails here and is reported as
                // IABHELPER_VERIFICATION_FAILED.
                if (!verifyPurchase(purchaseData, signature))
                {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                    return true;
                }
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            }
            catch (JSONException e)
            {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    private IInAppBillingService getService() throws RemoteException
    {
        // Reads the volatile field once, so a disconnect between the check and the return cannot
        // hand back null.
        IInAppBillingService service = mService;
        if (service == null)
        {
            // Reporting "not connected" as a RemoteException sends every caller down its existing
            // IABHELPER_REMOTE_EXCEPTION branch.
            throw new RemoteException("Billing service not connected");
        }
        return service;
    }

    /**
     * True when signature is the SHA1withRSA signature of data under the app's public key.
     */
    private boolean verifyPurchase(String data, String signature)
    {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature))
        {
            return false;
        }
        try
        {
            // The Base64 X.509 key passed to the constructor is decoded again on every call; a
            // malformed key lands in the catch and fails verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, so it is checked on
            // the raw string before any parsing.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Any error, such as bad Base64 or a wrong key, counts as unverified instead of being
            // thrown.
            Logging.logWarning(mDebugTag, "Signature verification error: " + e);
            return false;
        }
    }

    private void logDebug(String msg)
    {
        // Only logDebug depends on enableDebugLogging; warnings are logged regardless.
        if (mDebugLog)
        {
            Logging.logInfo(mDebugTag, msg);
        }
    }
}
