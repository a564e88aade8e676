package com.king.store.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a sku details answer.
 */
public class SkuDetails
{
    private final String mItemType;
    private final String mJson;
    private final String mSku;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
    }

    public String getSku()
    {
        return mSku;
    }

    @Override
    public String toString()
    {
        return "SkuDetails(type:" + mItemType + "):" + mJson;
    }
}
