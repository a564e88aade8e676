/*
 * Keeps the signed purchase JSON and its signature exactly as received, so they can be checked
 * against each other later. The constructor reads the sku and purchase token from that same JSON
 * once, and the getters return these stored values.
 */
package com.king.store.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, parsed from the purchase JSON that Google Play signs.
 */
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON throws JSONException here, so no Purchase is built. A missing productId
        // or purchaseToken gives optString's default rather than null.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }
}
