/*
 * Carries a billing call's outcome as a fixed response code and message. Callers branch on
 * isSuccess and log the toString form.
 */
package com.king.store.billingutil;

/**
 * The outcome of a billing operation: a billing response code (0 is success) or one of IabHelper's
 * own negative codes, and a message.
 */
public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse()
    {
        return mResponse;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString()
    {
        // The message comes first and the code follows in brackets, so a successful call with
        // message ok logs as IabResult: ok (response: 0).
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
