/*
 * Stand-in for Amazon's in-app purchasing SDK, which is not rebuilt: only the members the app
 * calls. See PurchasingService for how the stand-in answers.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;
    private final Receipt mReceipt;

    /**
     * Lacks the SDK response's RequestId and UserData.
     */
    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        mRequestStatus = requestStatus;
        mReceipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }
}
