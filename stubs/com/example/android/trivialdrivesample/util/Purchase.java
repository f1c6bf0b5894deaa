/*
 * Stand-in (stubs/) for the in-app billing helper's Purchase: there is no Play store here.
 * See IabHelper.
 */
package com.example.android.trivialdrivesample.util;

/** One owned purchase: its SKU and the developer payload given when it was bought. */
public class Purchase {

    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }

}
