/*
 * Stand-in (stubs/) for the in-app billing helper's SkuDetails: there is no Play store here.
 * See IabHelper.
 */
package com.example.android.trivialdrivesample.util;

/** What the store tells of a SKU. */
public class SkuDetails {

    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    SkuDetails(String sku, String title, String price) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

}
