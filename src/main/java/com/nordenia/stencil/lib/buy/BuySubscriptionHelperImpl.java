/*
 * Runs Google Play subscription purchases through IabHelper and reports verified purchases to a
 * server as a subscriber message. init reads the billing key, builds the helper and starts an
 * asynchronous setup. The setup listener records whether billing can be used and notifies the
 * ItemsLoadedListener; when checkInitially is set, it also loads SKU details and then queries
 * owned purchases. A buy builds a JSON developer payload with the subscriber, the purchase time
 * and a hash, marks a buy as in progress and launches the flow. The hosting activity must pass its
 * results to handle so the purchase listener runs. That listener re-verifies the payload for the
 * two known SKUs, sends the payment message and clears the in-progress flag.
 */
package com.nordenia.stencil.lib.buy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabException;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Designed to let do a subscription for the user, it controls the launch of
 * the google billing call for a subscription, it gives the result of the payment.
 */
public class BuySubscriptionHelperImpl implements BuySubscriptionHelper {
	/**
	 * Request code given to the purchase flow; the activity result comes back through handle.
	 */
	private static final int BILLING_REQUEST_CODE = 7010;
	
	/**
	 * Keys of the developer payload JSON. buySubscription writes them and verifyDeveloperPayload
	 * reads them back, so renaming one makes payloads from earlier purchases fail verification.
	 */
	private static final String PAYLOAD_SUBSCRIBERID = "subscriber";
	private static final String PAYLOAD_PURCHASEDON = "purchased";
	private static final String PAYLOAD_HASH = "hash";
	
	/**
	 * Fed first into every payload hash; changing it makes existing payloads fail verification.
	 */
	private static final String SEED = "YOUR_PAYLOAD_SEED";
	
	/**
	 * Keys of the JSON content sent in the subscriber payment message.
	 */
	private static final String KEY_SKU = "Sku";
	private static final String KEY_APPLICATION = "Application";
	private static final String KEY_PURCHASEDON = "PurchasedOn";
	private static final String KEY_ACCOUNTID = "SubscriberAccountId";
	private static final String KEY_EXPIRESAT = "ExpiresAt";
	
	private static final String FORMAT_DATETIME = "yyyy-MM-ddTkk:mm:ss";
	
	/**
	 * 365 days × 86,400,000 ms = 31,536,000,000; added to the purchase time to get the expiry.
	 */
	private static final long YEAR_TO_MILLIS = 31536000000L;
	/**
	 * 30 days × 86,400,000 ms = 2,592,000,000.
	 */
	private static final long MONTH_TO_MILLIS = 2592000000L;
	
	/**
	 * Only purchases of these two SKUs get a payment notification; other SKUs just end the buy.
	 */
	private static final String SKU_MONTHLYSUBSCRIPTION = "subscription_test";
	private static final String SKU_ANNUALLYSUBSCRIPTION = "annual_subscription";
	
	

	private ItemsLoadedListener itemsLoadedListener;
	
	private IabHelper mIabHelper;
	private MobileLibraryManager mobileLibraryManager;
	private MessagingModuleManager messagingModuleManager;
	
	/**
	 * checkInitially decides whether setup loads inventory and purchases; showToast gates every
	 * toast, including the success handling after a payment is sent.
	 */
	private boolean checkInitially, showToast;
	/**
	 * Stays false until setup reports success; buySubscription refuses to start while it is false.
	 */
	private boolean canUseBilling = false;
	
	private FragmentActivity mActivity;
	/**
	 * Set by flagStartBuy and cleared by flagEndBuy; waitForCheck polls it.
	 */
	private Boolean mBuyInProgress = false;
	private String mBuyOperation = "";
	
	private List<Purchase> purchasedItems;
	
	private Context application;
	
	/**
	 * Rows of {SKU, title, price}, filled during setup only when checkInitially is set; null until
	 * then.
	 */
	private List<String[]> inventory;
	
	private static String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";

	/**
	 * Constructor of class
	 */
	public BuySubscriptionHelperImpl(Context application, MobileLibraryManager mobileLibraryManager, MessagingModuleManager messagingModuleManager) {
	    super();
	    this.application = application;
	    this.mobileLibraryManager = mobileLibraryManager;
	    this.messagingModuleManager = messagingModuleManager;
    }
	
	/** (non-Javadoc)
	 * @see com.nordenia.stencil.lib.buy.BuySubscriptionHelper#setItemsLoadedListener(com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl.ItemsLoadedListener)
	 */
	public void setItemsLoadedListener(ItemsLoadedListener itemsLoadedListener) {
		this.itemsLoadedListener = itemsLoadedListener;
	}
	
	/** (non-Javadoc)
	 * @see com.nordenia.stencil.lib.buy.BuySubscriptionHelper#init(android.support.v4.app.FragmentActivity, boolean, boolean)
	 */
	public void init(FragmentActivity activity, boolean checkInitially, boolean showToast) {
		this.mActivity = activity;
		this.checkInitially = checkInitially;
		this.showToast = showToast;
		
		// Overwrites the static field, so the key read here is shared by every instance of this
		// class.
		BASE64_ENCODED_PUBLIC_KEY = activity.getString(com.nordenia.stencil.lib.R.string.STENCIL_BILLING_APP_PUBLIC_KEY);

		mIabHelper = new IabHelper(application, BASE64_ENCODED_PUBLIC_KEY);
		// Setup finishes asynchronously in mOnIabSetupFinishedListener, which sets canUseBilling.
		mIabHelper.startSetup(mOnIabSetupFinishedListener);
	}

	/** (non-Javadoc)
	 * @see com.nordenia.stencil.lib.buy.BuySubscriptionHelper#getInventory()
	 */
	public List<String[]> getInventory() {
		return inventory;
	}

	/** (non-Javadoc)
	 * @see com.nordenia.stencil.lib.buy.BuySubscriptionHelper#dispose()
	 */
	public void dispose() {
		// The null check lets dispose run before init or more than once.
		if (mIabHelper != null) {
			mIabHelper.dispose();
			mIabHelper = null;
		}
		
		// dispose must be the last call, because later methods rely on these fields.
		application = null;
		mobileLibraryManager = null;
		messagingModuleManager = null;
		
	}
	
	private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			canUseBilling = result.isSuccess();
			// With no listener set, nothing is reported and the initial inventory and purchase
			// loads are skipped even if checkInitially is true.
			if (itemsLoadedListener != null) {
				if (canUseBilling) {
					itemsLoadedListener.iabStartedSuccess();
				} else {
					itemsLoadedListener.iabStartedFail();
				}
				if (canUseBilling && checkInitially) {
					// queryInventory blocks until SKU details return; then owned purchases are
					// requested asynchronously, so purchasedProductsLoaded follows
					// inventoryLoaded.
					inventory = queryInventory();
					itemsLoadedListener.inventoryLoaded();
					queryPurchasedItems();
				}
			}
		}
	};
	
	private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			// Both branches clear the buy flag, so waitForCheck returns whether the purchase
			// succeeded or failed.
			if (result.isSuccess()) {
				String sku = info.getSku();
				
				if(SKU_MONTHLYSUBSCRIPTION.equals(sku)) {
					assignSubscriptionPayment(info, sku, MONTH_TO_MILLIS);
				} else if(SKU_ANNUALLYSUBSCRIPTION.equals(sku)) {
					assignSubscriptionPayment(info, sku, YEAR_TO_MILLIS);
				}
				
				flagEndBuy();
			} else {
				flagEndBuy();
			}
		}
	};

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			// Query result: failure
			System.out.println("mGotInventoryListener: result:" + result.isFailure());
			// A failed query also clears any buy in progress.
			if (result.isFailure()) {
				flagEndBuy();
				return;
			}
			
			// Replaces the stored list with every purchase the user owns, which getPurcahsedItems
			// then returns.
			purchasedItems = inventory.getAllPurchases();
			
			if(itemsLoadedListener!= null){
				itemsLoadedListener.purchasedProductsLoaded();
			}
			
			System.out.println("mGotInventoryListener: inventory:" + purchasedItems);
			// Looks up one fixed SKU only to print its details.
			SkuDetails det = inventory.getSkuDetails("subscription_test");
			System.out.println("mGotInventoryListener: det:" + det);
			if (det != null) {
				System.out.println("mGotInventoryListener: det:" + det.getTitle());
			}

			
		}
		
	};
	
	/**
	 * Callback order: one of the iabStarted methods, then, when the initial check runs,
	 * inventoryLoaded and later purchasedProductsLoaded.
	 */
	public interface ItemsLoadedListener {
		public void iabStartedFail();
		public void iabStartedSuccess();
		public void inventoryLoaded();
		public void purchasedProductsLoaded();
	}
	
	/** (non-Javadoc)
	 * @see com.nordenia.stencil.lib.buy.BuySubscriptionHelper#handle(int, int, android.content.Intent)
	 */
	public boolean handle(int requestCode, int resultCode, Intent data) {
		// Returns true when the helper consumed the result; init must have run first.
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void buyMonthlySubscription() {
		buySubscription(SKU_MONTHLYSUBSCRIPTION);
	}
	
	public void buyAnnuallySubscription() {
		buySubscription(SKU_ANNUALLYSUBSCRIPTION);
	}

	/** (non-Javadoc)
	 * @see com.nordenia.stencil.lib.buy.BuySubscriptionHelper#buySubscriptionForSKU(java.lang.String)
	 */
	public void buySubscriptionForSKU(String SKU) {
		buySubscription(SKU);
	}
	
	/**
	 * Method that starts execution of the buy of the product
	 */
	private void buySubscription(String skuItemId) {
		// Example: if setup failed and showToast is true, the user sees "Can't use billing" and no
		// flow starts.
		if (!canUseBilling) {
			if (showToast) {
				Toast.makeText(mActivity, "Can't use billing", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		String subscriberId = getCurrentSubscriber();
		// getCurrentSubscriber returns "" on failure, so an empty ID means the lookup failed; the
		// buy flag is not set in this case.
		if (subscriberId.length() == 0) {
			if (showToast) {
				Toast.makeText(mActivity, "Can't retrieve subscriberId", Toast.LENGTH_SHORT).show();
			}
		} else {
			long purchased = System.currentTimeMillis();
			// Throws IllegalStateException if another buy is still in progress, before any payload
			// is built.
			flagStartBuy("buy");
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put(PAYLOAD_SUBSCRIBERID, subscriberId);
				jsonData.put(PAYLOAD_PURCHASEDON, purchased);
				// Hash of seed, subscriber and purchase time; verifyDeveloperPayload recomputes it
				// from the same three values.
				jsonData.put(PAYLOAD_HASH, generatePayloadHash(SEED, subscriberId, purchased));
			} catch (JSONException e) {
			}
			String extraData = jsonData.toString();
			
			mIabHelper.launchSubscriptionPurchaseFlow(mActivity, skuItemId, BILLING_REQUEST_CODE, mOnIabPurchaseFinishedListener, extraData);
		}
	}
	
	/**
	 * Method that waits for finishing the execution of the buy of the product
	 */
	public void waitForCheck() {
		// Blocks the caller, checking once per second, until the buy flag is cleared;
		// interruptions are ignored.
		while (true) {
			synchronized (mBuyInProgress) {
				if (!mBuyInProgress) {
					return;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}
	
	
	/**
	 * Queries the purchased items asynchronously
	 */
	public void queryPurchasedItems() {
		mIabHelper.queryInventoryAsync(mGotInventoryListener);
	}
	
	/** (non-Javadoc)
	 * @see com.nordenia.stencil.lib.buy.BuySubscriptionHelper#getPurcahsedItems()
	 */
	public List<Purchase> getPurcahsedItems() {
		return purchasedItems;
	}
	
	/**
	 * Generates the developer payload hash
	 */
	private String generatePayloadHash(String seed, String subscriber, long purchased) {
		// The digest covers seed, subscriber and the decimal purchase time in that order; for
		// example, purchased 1234 contributes the bytes of "1234". The digest bytes are decoded as
		// UTF-8 into a string, and any exception is rethrown as RuntimeException.
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(seed.getBytes("UTF-8"));
			digester.update(subscriber.getBytes("UTF-8"));
			digester.update(String.valueOf(purchased).getBytes("UTF-8"));
			String hash = new String(digester.digest(), "UTF-8");
			return hash;
		} catch (Exception ex) {
			throw new RuntimeException("Error generating payload hash", ex);
		}
	}
	
	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		// True only when the payload parses, names the current subscriber and its stored hash
		// matches the recomputed one; any exception, such as a missing key, gives false.
		boolean verified = false;
		try {
			String payload = p.getDeveloperPayload();
			JSONObject parser = new JSONObject(payload);
			String hash = parser.getString(PAYLOAD_HASH);
			String subscriber = parser.getString(PAYLOAD_SUBSCRIBERID);
			long purchased = parser.getLong(PAYLOAD_PURCHASEDON);
			String rehash = generatePayloadHash(SEED, subscriber, purchased);
			if (getCurrentSubscriber().equals(subscriber) && rehash.equals(hash)) {
				verified = true;
			}
		} catch (Exception e) {
			
		}
		return verified;
	}
	
	/**
	 * Verifies the purchase payload and notifies the payment
	 */
	private void assignSubscriptionPayment(Purchase item, String sku, long period) {	
		// Verify developer payload
		if (verifyDeveloperPayload(item)) {
			
			// After verification the payload is parsed again to pull out the buyer and purchase
			// time.
			String buyerSubscriberId = null;
			long purchased = 0L;
			try {
				String payload = item.getDeveloperPayload();
				JSONObject jsonPayload = new JSONObject(payload);
				buyerSubscriberId = jsonPayload.getString(PAYLOAD_SUBSCRIBERID);
				purchased = jsonPayload.getLong(PAYLOAD_PURCHASEDON);
			} catch (JSONException e) {
				return;
			}
			
			// Any failure while building or starting the notification is reported by toast only if
			// showToast is set.
			try {
				notifyPaymentToNordenia(buyerSubscriberId, purchased, period, sku);
			} catch (Exception e) {
				if (showToast) {
					Toast.makeText(mActivity, "Error assigning payment", Toast.LENGTH_SHORT).show();
				}
			}
			
		}
	}
	
	/**
	 * Marks a buy operation as in progress.
	 */
	private void flagStartBuy(String operation) {
		// A second start without an intervening flagEndBuy throws, so only one buy runs at a time.
		synchronized (mBuyInProgress) {
			if(mBuyInProgress)
				throw new IllegalStateException("Can't start buy operation (" + operation + ") because another buy operation(" + mBuyOperation + ") is in progress.");
			mBuyOperation = operation;
			mBuyInProgress = true;
		}
	}
	
	/**
	 * Method that sets in the buy process flag that finishes the buy process
	 */
	private void flagEndBuy() {
		synchronized (mBuyInProgress) {
			mBuyOperation = "";
			mBuyInProgress = false;
		}
	}
	
	/**
	 * Retrieves the current subsciber ID from the Leap Library.
	 * 
	 * @return Current subsciber ID
	 */
	private String getCurrentSubscriber() {
		// Falls back to "" when the profile service throws LeapException.
		String result = "";
		try {
			result = mobileLibraryManager.getProfileService().getCurrentSubscriber();
		} catch (LeapException e) {
		}
		return result;
	}
	
	/**
	 * Notifies the payment to the server
	 */
	private void notifyPaymentToNordenia(String buyerSubscriberId, long purchased, long period, String sku) throws Exception {
		// Example: purchased 1000 with the monthly period gives "/Date(1000+0000)/" here and
		// "/Date(2592001000+0000)/" for the expiry.
		String purchasedOn = "/Date("+purchased+"+0000)/";		

		String expiresAt = "/Date("+(purchased+period)+"+0000)/";		
		
		JSONObject content = new JSONObject();
		content.put(KEY_APPLICATION, application.getString(com.nordenia.stencil.lib.R.string.APPLICATION_CODE));
		content.put(KEY_SKU, sku);
		content.put(KEY_PURCHASEDON, purchasedOn);		
		content.put(KEY_EXPIRESAT, expiresAt);
				
		SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
		long time = System.currentTimeMillis();
		// consider only the 32 lowest bits
		time %= 4294967296L;
		String id = new GUID(time).toString();		
		subscriberMessageVO.setId(id);
		subscriberMessageVO.setMessageType(application.getString(com.nordenia.stencil.lib.R.string.STENCIL_MESSAGETYPE_SUBSCRIPTION));
		subscriberMessageVO.setTtl(0);
		subscriberMessageVO.setMessageEncoding("json");
		subscriberMessageVO.setContent(content.toString());
		subscriberMessageVO.setPostedAt(new Date());

		// The message is sent on a background thread, and the result is reported on the UI thread.
		final MessagingServiceImpl messagingService = (MessagingServiceImpl)messagingModuleManager.getMessagingService();
		
		new AsyncTask<Void, Void, Void>() {
			private Exception exception;

			protected Void doInBackground(Void... params) {
				try {
					messagingService.sendMessage(subscriberMessageVO);
				} catch (Exception e) {
					// The exception is kept so onPostExecute can choose the toast text.
					this.exception = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (showToast) {
					String msg = "Error assigning payment";
					if (exception == null) {
					    
					    // safudam la informaci√≥ de caducitat
						msg = "Payment assigned";
						// Writing null removes these stored keys; this happens only after a
						// successful send with showToast set.
						application.getSharedPreferences("dateDelincuencyInit", 0).edit().putString("TO_DELINCUENCY_INIT", null).commit();
						application.getSharedPreferences("dateDelincuency", 0).edit().putString("TO_DELINCUENCY", null).commit();

					}
					Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
				}
			}
		
		}.execute();
		
	}
	
	/**
	 * Queries product information to be shown to the user.
	 * 
	 * String array:
	 *  [0] SKU code
	 *  [1] Title
	 *  [2] Price
	 *  
	 * @return the available products, empty if the query fails
	 */
	public List<String[]> queryInventory() {
		// The resource string is split on ";", so "a;b" queries SKUs a and b; rows keep that order
		// and SKUs without details are skipped.
		String[] skuList = application.getString(com.nordenia.stencil.lib.R.string.STENCIL_SUBSCRIPTION_SKU).split(";");
		List<String[]> result = new ArrayList<String[]>(skuList.length);
		try {
			// Asks for details of these SKUs as subscriptions; an IabException leaves the result
			// empty.
			Inventory inv = mIabHelper.queryInventory(true, null, Arrays.asList(skuList));
			for (String sku : skuList) {
				SkuDetails details = inv.getSkuDetails(sku);
				if (details != null) {
					result.add(new String[] { sku, details.getTitle(), details.getPrice() });
				}
			}
		} catch (IabException ignored) {}
		return result;
	}
	
	/** (non-Javadoc)
	 * @see com.nordenia.stencil.lib.buy.BuySubscriptionHelper#isCanUseBilling()
	 */
	public boolean isCanUseBilling() {
		return canUseBilling;
	}
	
}
