/*
 * Stand-in for Amazon's in-app purchasing SDK, which is not rebuilt: only the members the app
 * calls. See PurchasingService for how the stand-in answers.
 */
package com.amazon.device.iap.model;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;

    public Receipt(String receiptId, String sku) {
        mReceiptId = receiptId;
        mSku = sku;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }
}
