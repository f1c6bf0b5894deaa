/*
 * Stand-in (stubs/) for the in-app billing helper (the Play store's billing service can't be had
 * here). It always answers unpaid: setup succeeds, no purchase is owned, and a purchase flow ends
 * cancelled by the user. Only a test, by code in this package among the tests, may set
 * sPaidForTests so that a purchase flow completes and the purchase is owned from then on.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** Set by tests alone: a purchase flow then completes paid. */
    static boolean sPaidForTests = false;
    /** The purchases completed while paid, owned from then on. */
    static final List<Purchase> sOwned = new ArrayList<Purchase>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Answers on the main thread later, as the store's service does once bound. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /** No purchase screen is ever started, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result;
        final Purchase purchase;
        if (sPaidForTests) {
            purchase = new Purchase(sku, extraData);
            sOwned.add(purchase);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else {
            purchase = null;
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * @return the owned purchases, and details for the SKUs asked for (titled with the SKU, no price)
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        Inventory inventory = new Inventory();
        for (Purchase purchase : sOwned) {
            inventory.addPurchase(purchase);
        }
        if (querySkuDetails) {
            List<String> skus = new ArrayList<String>();
            if (moreItemSkus != null) {
                skus.addAll(moreItemSkus);
            }
            if (moreSubsSkus != null) {
                skus.addAll(moreSubsSkus);
            }
            for (String sku : skus) {
                inventory.addSkuDetails(new SkuDetails(sku, sku, ""));
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                            queryInventory(true, null, null));
                } catch (IabException e) {
                    listener.onQueryInventoryFinished(e.getResult(), null);
                }
            }
        });
    }

}
