/*
 * Parses one sku details JSON entry and keeps only its product id. Malformed JSON throws
 * JSONException from the constructor.
 */
package com.king.store.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a sku details answer.
 */
public class SkuDetails
{
    private final String mSku;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
    }

    public String getSku()
    {
        return mSku;
    }
}
