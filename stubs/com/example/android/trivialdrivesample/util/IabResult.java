/*
 * Stand-in (stubs/) for the in-app billing helper's IabResult: there is no Play store here.
 * See IabHelper.
 */
package com.example.android.trivialdrivesample.util;

/** The outcome of a billing operation: a response code (0 is success) and a message. */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }

}
