package com.nordenia.stencil.lib.buy;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.example.android.trivialdrivesample.util.Purchase;

import java.util.List;

/**
 * Buys a subscription through the store's billing and credits it to the subscriber. See
 * BuySubscriptionHelperImpl.
 */
public interface BuySubscriptionHelper {

	void setItemsLoadedListener(BuySubscriptionHelperImpl.ItemsLoadedListener itemsLoadedListener);

	/**
	 * Starts the billing setup; with checkInitially the owned purchases and the SKU list are
	 * loaded once it succeeds.
	 */
	void init(FragmentActivity activity, boolean checkInitially, boolean showToast);

	/**
	 * The subscription SKUs offered, each as {sku, title, price}.
	 */
	List<String[]> getInventory();

	void dispose();

	/**
	 * Hands a purchase flow's activity result to billing; false when it is not billing's.
	 */
	boolean handle(int requestCode, int resultCode, Intent data);

	void buySubscriptionForSKU(String SKU);

	List<Purchase> getPurcahsedItems();
}
