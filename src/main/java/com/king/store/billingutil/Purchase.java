package com.king.store.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, parsed from the purchase JSON that Google Play signs.
 */
public class Purchase
{
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
        mDeveloperPayload = json.optString("developerPayload");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getToken()
    {
        return mToken;
    }

    @Override
    public String toString()
    {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
