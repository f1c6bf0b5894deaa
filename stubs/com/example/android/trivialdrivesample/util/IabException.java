/*
 * Stand-in (stubs/) for the in-app billing helper's IabException: there is no Play store here.
 * See IabHelper.
 */
package com.example.android.trivialdrivesample.util;

/** A billing operation that failed, with its result. */
public class IabException extends Exception {

    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.toString());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }

}
