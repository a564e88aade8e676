/*
 * Stand-in for Amazon's in-app purchasing SDK, which is not rebuilt: only the members the app
 * calls. See PurchasingService for how the stand-in answers.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
