/*
 * Connects native store code to Google Play in-app billing through an IabHelper. Native code
 * builds the object with a native handle and a public key. Requests for SKU details, purchases,
 * consumes and the purchase flow are posted to the activity's UI thread and handed to the helper.
 * Each completion listener maps the billing response to a compact result code and queues a
 * Runnable instead of calling native code directly. Native code must call update() to drain that
 * queue, so the native callbacks run on whichever thread calls update. A broadcast receiver queues
 * purchase-update notifications the same way, and destroy unregisters it and disposes the helper.
 */
package com.king.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.king.core.activityhelper.ActivityHelper;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;
import com.king.store.billingutil.IabHelper;
import com.king.store.billingutil.IabResult;
import com.king.store.billingutil.Purchase;
import com.king.store.billingutil.SkuDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

@UsedByNativeCode
public class GooglePlayIABv3Lib
{
    public final static String TAG = GooglePlayIABv3Lib.class.getName();
    /**
     * Passed to launchPurchaseFlow and checked again in the activity result listener, so only
     * results of our purchase flow reach the helper.
     */
    private final static int REQUEST_CODE = 20001;

    private IabHelper mHelper;
    /**
     * Billing callbacks add to this queue from their own threads and update() drains it on the
     * caller's thread, so it needs a concurrent queue.
     */
    private Queue<Runnable> mMainThreadCallbacks;

    private Activity mMainActivity;

    @UsedByNativeCode
    private long mStoreAndroidObject = 0;
    private String mBase64PublicKey;
    private IabBroadcastReceiver mPurchasesUpdatedReceiver;

    @UsedByNativeCode
    public GooglePlayIABv3Lib(long storeAndroidObject, String base64PublicKey)
    {
        // The activity is read from the ActivityHelper singleton once, here, and is used for every
        // later UI-thread post and receiver call.
        mStoreAndroidObject = storeAndroidObject;
        mBase64PublicKey = base64PublicKey;
        mMainThreadCallbacks = new ConcurrentLinkedQueue<Runnable>();
        ActivityHelper activityHelper = ActivityHelper.getInstance();
        mMainActivity = activityHelper.getActivity();

        activityHelper.addActivityResultListener(new ActivityHelper.ActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent)
            {
                Logging.logInfo(TAG, "GooglePlayIABv3Lib onGameActivityResult(" + requestCode + "," + resultCode + "," + intent);
                // The listener sees every activity result of the app; the null check also drops
                // results that arrive after destroy has cleared the helper.
                if (mHelper != null && requestCode == REQUEST_CODE)
                {
                    mHelper.handleActivityResult(requestCode, resultCode, intent);
                }
            }
        });
        // mPurchasesUpdatedListener is a field initializer, so it already exists when the
        // constructor body runs.
        mPurchasesUpdatedReceiver = new IabBroadcastReceiver(mPurchasesUpdatedListener);
        IntentFilter purchasesUpdatedFilter = new IntentFilter(IabBroadcastReceiver.ACTION);
        mMainActivity.registerReceiver(mPurchasesUpdatedReceiver, purchasesUpdatedFilter);
        // Setup starts last, after the activity-result and broadcast hooks are in place.
        startBillingHelper();
    }
    
    // Passes responses 0..8 through; -1005 maps to 1, everything else to 6
    private static int getResultCode(IabResult result)
    {
        // Traced: response 7 returns 7, response -1005 returns 1, and response 9 or -1008 returns
        // 6.
        return result.getResponse() >= 0 && result.getResponse() <= 8 ? result.getResponse() :
            result.getResponse() == -1005 ? 1 : 6;
    }

    private void startBillingHelper()
    {
        // A new helper is created on each call, with debug logging under this class's tag.
        mHelper = new IabHelper(mMainActivity, mBase64PublicKey);
        mHelper.enableDebugLogging(true, TAG);

        IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(final IabResult result)
            {
                // Both the mapped code and the raw response are captured now as finals, because
                // the Runnable runs later on the thread that calls update.
                final int result_f = getResultCode(result);
                final int response = result.getResponse();
                Logging.logInfo(TAG, "Iab setup finished. " + result.isSuccess() + ": " + response);
                mMainThreadCallbacks.add(new Runnable()
                {
                    @Override 
                    public void run()
                    {
                        onSetupFinished(result_f, response);
                    }
                });
            }
        };
        // Setup completes asynchronously; native onSetupFinished is reached only once update
        // drains the queued Runnable.
        mHelper.startSetup(setupListener);
    }

    @UsedByNativeCode
    public void update()
    {
        // Polls until the queue is empty, so one call runs every callback queued so far, plus any
        // that other threads add before the queue is seen empty.
        for(;;)
        {
            Runnable callback = mMainThreadCallbacks.poll();

            if(callback == null)
                break;

            callback.run();
        }
    }

    @UsedByNativeCode
    public void querySkuDetails(final String[] skus)
    {
        // Returns at once; the result comes back through mQuerySkuDetailsFinishedListener and a
        // later update.
        mMainActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Logging.logInfo(TAG, "GooglePlayIABv3Lib querySkuDetails(" + skus.length + ")");
                mHelper.querySkuDetailsAsync(Arrays.asList(skus), mQuerySkuDetailsFinishedListener);
            }
        });
    }

    @UsedByNativeCode
    public void queryPurchases()
    {
        mMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mHelper.queryPurchasesAsync(mQueryPurchasesFinishedListener);
            }
        });

    }

    @UsedByNativeCode
    public void consume(final String jsonPurchaseInfo, final String signature)
    {
        mMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Rebuilds the purchase from the JSON and signature held by native code, with
                    // the item type fixed to "inapp".
                    Purchase purchase = new Purchase("inapp", jsonPurchaseInfo, signature);
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (JSONException e)
                {
                    Logging.logException("Error parsing json purchse info", e);
                    // A parse failure is reported through the same queue path, with result 6 and a
                    // null purchase, so native code still gets a consume completion.
                    mMainThreadCallbacks.add(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onConsumeFinished(6, null);
                        }
                    });
                }
            }
        });
    }

    public void purchase(final String sku, final String developerPayload)
    { 
        mMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The purchase result comes back through the activity result listener with
                // REQUEST_CODE, then through mPurchaseFinishedListener.
                mHelper.launchPurchaseFlow(mMainActivity, sku, REQUEST_CODE, mPurchaseFinishedListener, developerPayload);
            }
        });
    }

    public void destroy()
    {
        // Unregisters with the same activity the constructor registered on.
        mMainActivity.unregisterReceiver(mPurchasesUpdatedReceiver);
        mPurchasesUpdatedReceiver = null;

        if (mHelper != null)
        {
            mHelper.dispose();
            // Clearing the helper makes the activity result listener ignore any later results.
            mHelper = null;
        }
    }

    private IabHelper.QuerySkuDetailsFinishedListener mQuerySkuDetailsFinishedListener = new IabHelper.QuerySkuDetailsFinishedListener()
    {   
        @Override
        public void onQuerySkuDetailsFinished(IabResult result,
                List<SkuDetails> details)
        {
            Logging.logInfo(TAG, "onQuerySkuDetailsFinished(" + result.getResponse() + ", " + (details != null ? details.size() : "") + ")");
            final int result_f = getResultCode(result);
            // Native code receives an array; a null list becomes a null array.
            final SkuDetails[] details_f = details != null ? details.toArray(new SkuDetails[0]) : null;
            mMainThreadCallbacks.add(new Runnable() 
            {   
                @Override
                public void run()
                {
                    // The qualifier is needed: the listener's own onQuerySkuDetailsFinished has
                    // the same name, and without it the call would resolve against the listener.
                    GooglePlayIABv3Lib.this.onQuerySkuDetailsFinished(result_f, details_f);
                }
            });
        }
    };
    
    private IabBroadcastReceiver.IabBroadcastListener mPurchasesUpdatedListener = new IabBroadcastReceiver.IabBroadcastListener()
    {   
        @Override
        public void receivedBroadcast()
        {
            Logging.logInfo(TAG, "IabBroadcastListener.receivedBroadcast");
            // The broadcast carries no data here, so native code only learns that purchases
            // changed and must query them itself.
            mMainThreadCallbacks.add(new Runnable() 
            {   
                @Override
                public void run()
                {
                    onPurchasesUpdated();
                }
            });
        }
    };
    
    private IabHelper.QueryPurchasesFinishedListener mQueryPurchasesFinishedListener = new IabHelper.QueryPurchasesFinishedListener()
    {
        @Override
        public void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases)
        {
            Logging.logInfo(TAG, "onQueryInventoryFinished(" + result.getResponse() + ", " + (purchases != null ? purchases.size() : "") + ")");
            final int result_f = getResultCode(result);
            // An empty list gives an empty array, and a null list gives null.
            final Purchase[] purchases_f = purchases != null ? purchases.toArray(new Purchase[0]) : null;
            mMainThreadCallbacks.add(new Runnable()
            {
                @Override 
                public void run()
                {
                    // Qualified for the same reason as the SKU details callback, because the
                    // listener's method has the same name.
                    GooglePlayIABv3Lib.this.onQueryPurchasesFinished(result_f, purchases_f);
                }
            });
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Logging.logInfo(TAG, "onIabPurchaseFinished(" + result.getResponse() + ", ...)");
            final int result_f = getResultCode(result);
            final Purchase purchase_f = purchase;
            mMainThreadCallbacks.add(new Runnable()
            {
                @Override 
                public void run()
                {
                    // No qualifier is needed, since the listener's method is named
                    // onIabPurchaseFinished.
                    onPurchaseFinished(result_f, purchase_f);
                }
            });
        }
    };

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Logging.logInfo(TAG, "onConsumeFinished(..., " + result.getResponse() + ")");
            final int result_f = getResultCode(result);
            final Purchase purchase_f = purchase;
            mMainThreadCallbacks.add(new Runnable()
            {
                @Override 
                public void run()
                {
                    // Qualified because the listener's method has the same name as the outer
                    // native one.
                    GooglePlayIABv3Lib.this.onConsumeFinished(result_f, purchase_f);
                }
            });
        }
    };

    /**
     * Only the Runnables drained by update call these native methods, always with a mapped result
     * code.
     */
    private native void onSetupFinished(int result, int response);

    private native void onQueryPurchasesFinished(int result, Purchase[] purchases);

    private native void onPurchaseFinished(int result, Purchase purchase);

    private native void onConsumeFinished(int result, Purchase purchase);

    private native void onQuerySkuDetailsFinished(int result, SkuDetails[] details);

    private native void onPurchasesUpdated();
    
    /**
     * Any intent that matches the registered filter is passed on as a bare notification, and its
     * extras are ignored.
     */
    private static class IabBroadcastReceiver extends BroadcastReceiver {
        public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

        public interface IabBroadcastListener {
            void receivedBroadcast();
        }

        private final IabBroadcastListener mListener;

        public IabBroadcastReceiver(IabBroadcastListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener != null) {
                mListener.receivedBroadcast();
            }
        }
    }
}
