/*
 * Shows the enrollment summary: it reads the enrollment JSON from the navigation manager, lists
 * initial-order and autoship products under section headers, and sums their PV into a Totals
 * object. A background task then sends a "CalculateEnroll" message through the messaging service
 * and writes the returned monetary amounts into that same Totals object. A button slides a totals
 * panel up, and the panel's close button slides it down. The action bar's next button opens the
 * following enrollment fragment and passes on the "MemberType" argument. prepareJsons must create
 * mTotals before the task's calculateEnroll writes to it.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment  extends BaseFragment implements OnClickListener {

	private ListView initialOrderProductsList;
	private Button totalsBtn;
	/**
	 * Loaded in onViewCreated and started by the totals button and the panel's close button; their
	 * listeners show and hide the panel.
	 */
	private Animation slideIn,slideOut;
	private TotalsView mTotalsView;
	/**
	 * Shared state: prepareJsons creates and fills it on the UI thread, calculateEnroll updates it
	 * on the background thread, and TotalsView reads it.
	 */
	private Totals mTotals;

	@Inject private MessagingModuleManager messagingModuleManager;
	@Inject private MobileLibraryManager mobileLibraryManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// return view
		return inflater.inflate(R.layout.stencil__fragment_enroll_summary, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		/**
		 * ACTION BAR
		 */
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		// The navigation manager supplies the title for this step, and the same manager later
		// supplies the JSON data.
		String title = enm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(
				title,
				getString(R.string.stencil__next),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						moveToNextFragment();
					}

					private void moveToNextFragment() {
						EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
						try {
							// next resolves the following fragment and can throw JSON or
							// reflection exceptions. Each one is only printed, so a failure leaves
							// the user on this screen.
							Fragment fragment = enm.next(SummaryFragment.this);

							/**
							 * Add arguments to the fragment
							 */
							String memberType = getArguments().getString("MemberType");
							// The following fragment gets a fresh Bundle that holds only
							// MemberType, copied from this fragment's own arguments.
							Bundle extra = new Bundle();
							extra.putString("MemberType", memberType);
							fragment.setArguments(extra);
							MainActivity parent = (MainActivity) getActivity();
							parent.addFragment(fragment);

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}

					}
				}, getActivity());

		/**
		 * FIND VIEWS
		 */
		initialOrderProductsList = (ListView)view.findViewById(R.id.summary_initial_order_lv);
		mTotalsView = (TotalsView)view.findViewById(R.id.networkbuilder__TotalsView);

		totalsBtn = (Button)view.findViewById(R.id.limu__initialorder_totals_button);
		totalsBtn.setOnClickListener(this);
		// The close button sits inside the totals panel, so it is looked up through mTotalsView
		// rather than the fragment root.
		Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
		closeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The panel is not hidden here; slideOut's end listener hides it and shows the
				// totals button again.
				mTotalsView.startAnimation(slideOut);
			}
		});

		/**
		 * TOTALS VIEW ANIMATION
		 */
		slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
		// The panel is made visible when the animation starts so the slide can be seen. It is
		// refilled from mTotals each time it opens, so it shows amounts the task wrote after the
		// first fill.
		slideIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				mTotalsView.setVisibility(View.VISIBLE);
				mTotalsView.setTotals(mTotals);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});

		slideOut = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_out_down);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mTotalsView.setVisibility(View.GONE);
				totalsBtn.setVisibility(View.VISIBLE);
			}
		});

		// Get JSON
		String jsonData = enm.getJsonData();

		// Runs synchronously first so that mTotals exists and holds PV sums before the background
		// task adds the service amounts to it.
		prepareJsons(jsonData);
		new CalculateEnrollTask().execute(new String[]{jsonData});
	}


	/**
	 * Parses TOTALS into mTotals, builds the list rows and adds each item's PV times quantity to
	 * the PV that TOTALS already carried. Example: initial items with PV 50 and Qty 2 and PV 30
	 * and Qty 1 add 130 to initialOrderPv. A JSONException is only printed, so the list can stay
	 * unfilled.
	 */
	private void prepareJsons(String jsonData) {
		try {
			// Main data object
			JSONObject jsonObj = new JSONObject(jsonData);

			// Totals
			mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);

			JSONArray initialOrderItems = jsonObj.getJSONArray("InitialOrderProducts");
			JSONArray autoshipOrderItems = jsonObj.getJSONArray("AutoshipOrderProducts");

			List<Object> orderProducts = new ArrayList<Object>();
			// The list holds String headers and Product rows together: this header at index 0 and
			// the autoship header right after the last initial item. SummaryProductsAdapter
			// receives both kinds.
			orderProducts.add(getString(R.string.stencil__enroll_initial_order_detail));

			// Process initial order items
			for (int i= 0 ; i < initialOrderItems.length(); i++) {
				JSONObject jsonRow = initialOrderItems.getJSONObject(i);
				Product orderProductItem = new Product(jsonRow.getString("Name"));
				orderProductItem.PV = jsonRow.getInt("PV");
				orderProductItem.path = jsonRow.getString("Path");
				orderProductItem.Price = jsonRow.getDouble("Price");
				orderProductItem.Sku = jsonRow.getString("Sku");
				orderProductItem.Qty = jsonRow.getInt("Qty");

				orderProducts.add(orderProductItem);
				// Integer PV times Qty is accumulated per line, so an item with quantity 0 adds
				// nothing.
				mTotals.initialOrderPv += (orderProductItem.PV * orderProductItem.Qty);
			}

			// add autoship title
			orderProducts.add(getString(R.string.stencil__enroll_autoship_order_detail));
			// Process autoship order items
			for (int i= 0 ; i < autoshipOrderItems.length(); i++) {
				JSONObject jsonRow = autoshipOrderItems.getJSONObject(i);
				Product orderProductItem = new Product(jsonRow.getString("Name"));
				orderProductItem.PV = jsonRow.getInt("PV");
				orderProductItem.path = jsonRow.getString("Path");
				orderProductItem.Price = jsonRow.getDouble("Price");
				orderProductItem.Sku = jsonRow.getString("Sku");
				orderProductItem.Qty = jsonRow.getInt("Qty");

				orderProducts.add(orderProductItem);
				// Autoship PV is kept in a separate sum from the initial order PV.
				mTotals.autoshipOrderPv += (orderProductItem.PV * orderProductItem.Qty);
			}

			// Caluculate totals
			mTotals.calculate();

			// fill ListView with Totals
			SummaryProductsAdapter mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), orderProducts);
			initialOrderProductsList.setAdapter(mOrderProductsAdapter);

			// display Totals
			mTotalsView.setTotals(mTotals);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the task's background thread. It rebuilds a request from the enrollment JSON, sends
	 * it and copies the returned order totals into mTotals. Any missing key raises a
	 * JSONException, which the task catches and reports.
	 */
	private void calculateEnroll(String jsonData) throws JSONException, LeapException {

		/*
		 * JSONS
		 */
		JSONObject jsonEnroll = new JSONObject(jsonData);
		JSONObject consultant = jsonEnroll.getJSONObject("Consultant");
		JSONObject initialOrder = jsonEnroll.getJSONObject("InitialOrder");
		JSONObject autoShipOrder = jsonEnroll.getJSONObject("AutoshipOrder");

		// INITIAL
		JSONObject initialOrderShipAddress = consultant.getJSONObject("ShipAddress");
		// The initial order ships to the consultant's ShipAddress, while the autoship order uses
		// its own AutoshipAddress.
		String initialOrderShipMethod = initialOrder.getString("ShipMethod");
		JSONArray initialOrderItems = initialOrder.getJSONArray("OrderItems");

		// AUTO SHIP
		String autoShipOrderShipMethod = autoShipOrder.getString("ShipMethod");
		JSONObject autoshipAddress = autoShipOrder.getJSONObject("AutoshipAddress");
		JSONArray autoShipOrderItems = autoShipOrder.getJSONArray("OrderItems");

		/*
		 * JSON REQUEST
		 */
		JSONObject jsonRequest = new JSONObject();

		// PREPARE INITIAL ORDER
		JSONObject initialOrderRequest = new JSONObject();
		// Both orders carry the same sponsor ID. It is an empty string when no subscribed account
		// matches or the profile lookup fails.
		String sponsorId = getCurrentMemberId();
		initialOrderRequest.put("ShipMethod", initialOrderShipMethod);
		initialOrderRequest.put("ShippingAddress", initialOrderShipAddress);
		initialOrderRequest.put("SponsorID", sponsorId);
		initialOrderRequest.put("OrderItems", initialOrderItems);

		// PREPARE AUTO SHIP ORDER
		JSONObject autoshipOrderRequest = new JSONObject();
		autoshipOrderRequest.put("ShipMethod", autoShipOrderShipMethod);
		autoshipOrderRequest.put("AutoshipAddress", autoshipAddress);
		autoshipOrderRequest.put("SponsorID", sponsorId);
		autoshipOrderRequest.put("OrderItems", autoShipOrderItems);

		// REQUEST
		jsonRequest.put("InitialOrder", initialOrderRequest);
		jsonRequest.put("AutoshipOrder", autoshipOrderRequest);

		/*
		 * CALCULATE ENROLL REQUEST
		 */
		MessagingServiceImpl mService = (MessagingServiceImpl)messagingModuleManager.getMessagingService();
		// generate GUID from the current time, kept within 32 bits
		long tempIMSI = System.currentTimeMillis() % 0x100000000L;
		// The modulo wraps the millisecond clock every 4294967296 ms; for example, 4294967301
		// becomes 5.
		String guid = new GUID(tempIMSI).toString();

		// send message
		SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();
		calculateEnrollVO.setId(guid);
		calculateEnrollVO.setMessageType("CalculateEnroll");
		calculateEnrollVO.setTtl(0);
		calculateEnrollVO.setMessageEncoding("json");
		calculateEnrollVO.setContent(jsonRequest.toString());
		calculateEnrollVO.setPostedAt(new Date());

		// The send blocks on this background thread. The reply message must be JSON with
		// InitialOrder.OrderTotal and AutoshipOrder.OrderTotal, each holding all seven keys read
		// below.
		String msg  = mService.sendMessage(calculateEnrollVO).getMessage();

		// UPDATE TOTALS WITH VALUES FROM THE SERVICE
		JSONObject responseJson = new JSONObject(msg);

		// INITIAL
		JSONObject initialOrderJson = responseJson.getJSONObject("InitialOrder");
		JSONObject initialOrderTotalsJson = initialOrderJson.getJSONObject("OrderTotal");

		// These calls overwrite only the monetary fields; the PV sums from prepareJsons stay, and
		// calculate() recomputes the totals from both.
		mTotals.initialOrderTotal = initialOrderTotalsJson.getDouble("TotalAmount");
		mTotals.initialOrderSubtotal = initialOrderTotalsJson.getDouble("SubtotalAmount");
		mTotals.initialOrderTaxesPercent = initialOrderTotalsJson.getDouble("TaxPercent");
		mTotals.initialOrderTaxesAmount = initialOrderTotalsJson.getDouble("TaxAmount");
		mTotals.initialOrderShippingCost = initialOrderTotalsJson.getDouble("ShippingCost");
		mTotals.initialOrderShipTaxPercent = initialOrderTotalsJson.getDouble("ShipTaxPercent");
		mTotals.initialOrderShippingTax = initialOrderTotalsJson.getDouble("ShippingTax");

		// AUTOSHIP
		JSONObject autoshipOrderJson = responseJson.getJSONObject("AutoshipOrder");
		JSONObject autoshipOrderTotalsJson = autoshipOrderJson.getJSONObject("OrderTotal");

		mTotals.autoshipOrderTotal = autoshipOrderTotalsJson.getDouble("TotalAmount");
		mTotals.autoshipOrderSubtotal = autoshipOrderTotalsJson.getDouble("SubtotalAmount");
		mTotals.autoshipOrderTaxesPercent = autoshipOrderTotalsJson.getDouble("TaxPercent");
		mTotals.autoshipOrderTaxesAmount = autoshipOrderTotalsJson.getDouble("TaxAmount");
		mTotals.autoshipOrderShippingCost = autoshipOrderTotalsJson.getDouble("ShippingCost");
		mTotals.autoshipOrderShipTaxPercent = autoshipOrderTotalsJson.getDouble("ShipTaxPercent");
		mTotals.autoshipOrderShippingTax = autoshipOrderTotalsJson.getDouble("ShippingTax");

		// CALCULATE TOTALS
		mTotals.calculate();

	}

	// get current member ID
	private String getCurrentMemberId() {
		// The empty default is returned when no account matches or a LeapException occurs.
		String memberId = "";
		try{
			ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			List<SubscribedAccount> suscribedAccountVOList = profile.getSubscribedAccounts();
			for (int i = 0; i < suscribedAccountVOList.size(); i++) {
				SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(i);
				// An account matches when its code equals the ACCOUNT_CODE string resource, and
				// the break makes the first match win.
				if (suscribedAccountVO.getAccountCode().equals(getString(R.string.ACCOUNT_CODE))) {
					memberId = suscribedAccountVO.getCorporateId();
					break;
				}
			}
		}catch(LeapException e){}

		return memberId;
	}

	/**
	 * Shows a progress dialog, runs calculateEnroll off the UI thread, then refreshes the panel or
	 * shows a toast.
	 */
	private class CalculateEnrollTask extends AsyncTask<String,Void,JSONObject> {
		private DialogFragment progress;
		private Exception exception;
		@Override
		protected void onPreExecute() {
			// The dialog is created and shown on the UI thread before doInBackground starts.
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// The result is always null; errors are stored and logged, reported in onPostExecute,
			// and the dialog is dismissed either way.
			JSONObject jsonResult = null;
			try {
				// Calculate Enroll
				calculateEnroll(params[0]);
			} catch (Exception e) {
				// The exception is kept for onPostExecute, which shows it on the UI thread.
				this.exception = e;
				e.printStackTrace();
			}
			return jsonResult;
		}

		@Override
		protected void onPostExecute(JSONObject jsonresult) {
			// Hide dialog
			dismissDialogOnTop(progress);
			// On success the panel is refilled with the amounts from the service.
			if (exception == null) {
				// FILL TOTALS VIEW
				mTotalsView.setTotals(mTotals);
			} else if (getActivity() != null) {
				// The null check skips the toast when the fragment has detached before the task
				// ends. The text is a LeapException's description or another exception's message,
				// and String.valueOf turns a null message into "null".
				Toast.makeText(getActivity(), String.valueOf(exception instanceof LeapException ? ((LeapException) exception).getDescription() : exception.getMessage()), Toast.LENGTH_LONG).show();
			}
		}

	}

	/*
	 * BUTTON CLICK DELEGATE
	 * --------------------------
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */

	@Override
	public void onClick(View v) {
		// When the panel is gone it slides in and the button is hidden. Otherwise the button is
		// only hidden. INVISIBLE keeps the button's layout space.
		if(mTotalsView.getVisibility() == View.GONE){
			mTotalsView.startAnimation(slideIn);
			totalsBtn.setVisibility(View.INVISIBLE);
		} else{
			totalsBtn.setVisibility(View.INVISIBLE);
		}
	}
}
