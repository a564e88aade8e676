/*
 * Stand-in for Google Play's billing service, which is not rebuilt. It answers unpaid: billing is
 * supported, but nothing is owned, no sku has details and every buy is refused
 * (ITEM_UNAVAILABLE), unless a test's own call to addOwnedPurchase, addSkuDetails or setBuyable
 * sets them. Runs bind it through Robolectric's bind-service setting, as a device binds Play's.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingStandInService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final ArrayList<String> sOwnedData = new ArrayList<String>();
    private static final ArrayList<String> sOwnedSignatures = new ArrayList<String>();
    private static final ArrayList<String> sSkuDetails = new ArrayList<String>();
    private static boolean sBuyable = false;

    /** A test's own call: the user owns this signed purchase. */
    public static synchronized void addOwnedPurchase(String purchaseJson, String signature) {
        sOwnedData.add(purchaseJson);
        sOwnedSignatures.add(signature);
    }

    /** A test's own call: the store lists this sku details JSON. */
    public static synchronized void addSkuDetails(String skuDetailsJson) {
        sSkuDetails.add(skuDetailsJson);
    }

    /** A test's own call: buys are let through to the purchase screen. */
    public static synchronized void setBuyable(boolean buyable) {
        sBuyable = buyable;
    }

    /** Back to unpaid. */
    public static synchronized void reset() {
        sOwnedData.clear();
        sOwnedSignatures.clear();
        sSkuDetails.clear();
        sBuyable = false;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only API 3 with type inapp is accepted here; Play also supports subs.
            return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<String>();
            synchronized (InAppBillingStandInService.class) {
                for (String json : sSkuDetails) {
                    if (wanted != null && wanted.contains(productId(json))) {
                        details.add(json);
                    }
                }
            }
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            synchronized (InAppBillingStandInService.class) {
                if (!sBuyable) {
                    return response(RESULT_ITEM_UNAVAILABLE);
                }
            }
            // The type and developer payload are ignored, and finishing the buy never adds an
            // owned purchase here, unlike Play, where a completed buy shows up in getPurchases.
            Bundle answer = response(RESULT_OK);
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingStandInService.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The continuation token is ignored, and every owned purchase comes in one answer
            // without INAPP_CONTINUATION_TOKEN, whereas Play pages a long list.
            Bundle answer = response(RESULT_OK);
            synchronized (InAppBillingStandInService.class) {
                ArrayList<String> skus = new ArrayList<String>();
                for (String json : sOwnedData) {
                    skus.add(productId(json));
                }
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(sOwnedData));
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(sOwnedSignatures));
            }
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingStandInService.class) {
                for (int i = 0; i < sOwnedData.size(); i++) {
                    try {
                        if (new JSONObject(sOwnedData.get(i)).optString("purchaseToken").equals(purchaseToken)) {
                            sOwnedData.remove(i);
                            sOwnedSignatures.remove(i);
                            return RESULT_OK;
                        }
                    } catch (JSONException e) {
                        // not a purchase this token can name
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String productId(String json) {
        try {
            return new JSONObject(json).optString("productId");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
