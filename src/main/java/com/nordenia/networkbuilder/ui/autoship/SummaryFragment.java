/*
 * Shows the autoship order summary. When the view is created, it reads the navigation manager's
 * JSON data and turns the AutoshipOrderProducts array into a header-plus-product list for the
 * ListView. The same data fills a Totals object, which is shown in a sliding TotalsView that a
 * button opens and the view's own close button hides, with the two animations' listeners switching
 * visibility. The action bar's next button asks the navigation manager for the following fragment
 * and passes the MemberType argument on. A separate path builds a CalculateEnroll message from
 * enrollment JSON, sends it through the messaging service and copies the returned totals into the
 * same Totals object, with an AsyncTask wrapping that call in a progress dialog.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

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
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.common.entity.Product;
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

public class SummaryFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * Shared totals: parsed from TOTALS in prepareJsons, overwritten by calculateEnroll, and
	 * pushed into mTotalsView whenever they change or the panel slides in.
	 */
	private Totals mTotals;
	private ListView initialOrderProductsList;
	private TotalsView mTotalsView;
    private Button totalsBtn;
    /**
     * Both animations are loaded in onViewCreated after the click handlers are attached; the
     * handlers read them only when clicked, so that order works.
     */
    private Animation slideIn;
    private Animation slideOut;
    
    /**
     * Injected; used only to find the current member's corporate id.
     */
    @Inject
	private MobileLibraryManager mobileLibraryManager;
    
    /** The messaging module manager. */
	@Inject
	private MessagingModuleManager messagingModuleManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.networkbuilder__fragment_autoship_summary, container, false);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// One manager supplies both the title and, at the end of this method, the JSON data that
		// fills the list and the totals.
		final AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
		
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveToNextFragment();
			}
			
			// Builds the next fragment and copies MemberType from this fragment's arguments, so
			// this fragment must have been given arguments. Any JSON or reflection error while
			// building is only printed, and the user stays on this screen.
			private void moveToNextFragment() {
				
				AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
				
				try {
					Fragment fragment = enm.next(SummaryFragment.this);
					
					String memberType = getArguments().getString("MemberType");
					Bundle extra = new Bundle();
					extra.putString("MemberType", memberType);
					fragment.setArguments(extra);
					
					((MainActivity)getActivity()).addFragment(fragment);
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				
			}
		}, getActivity());
		
		initialOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);
		
		mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
        totalsBtn = (Button) view.findViewById(R.id.limu__initialorder_totals_button);
        totalsBtn.setOnClickListener(this);
        
        // Initialize the close button on TotalsView because
        // it has to be able to hide itself.
        Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding goes through slideOut so that its end listener can remove the panel and
                // bring back the totals button.
                mTotalsView.startAnimation(slideOut);
            }
        });
        
        // Animation to show total view
        slideIn = AnimationUtils.loadAnimation(getActivity(), 
                R.animator.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the slide can be seen, and refreshed so it shows
                // the latest mTotals.
                mTotalsView.setVisibility(View.VISIBLE);
                // Modificamos mTotalsView para mostrar info
                mTotalsView.setTotals(mTotals);
            }
        });
		
		// Animation to hide total view
        slideOut = AnimationUtils.loadAnimation(getActivity(), 
        		R.animator.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is the state onClick checks before it allows the panel to slide in again.
                mTotalsView.setVisibility(View.GONE);
                totalsBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        
        // Must run after the views above are found, since prepareJsons fills the ListView and the
        // TotalsView.
        String jsonData = enm.getJsonData();
        prepareJsons(jsonData);
	}
	
	/**
	 * Expects an object with TOTALS and AutoshipOrderProducts; each product needs Name, PV, Price,
	 * Sku and Qty, while Path is optional. A missing key throws JSONException, which is only
	 * printed, so the list keeps no adapter and mTotals may be set without the per-product PV.
	 */
	private void prepareJsons(String jsonData) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonData);
			
			// Uses the gson instance available to the fragment to map the TOTALS value onto
			// Totals.
			mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
			
			JSONArray autoShipOrderItems = jsonObj.getJSONArray("AutoshipOrderProducts");
			
			List<Object> orderItems = new ArrayList<Object>();
			// The first row is a header string, so the adapter receives a mixed list: this String
			// followed by Product objects.
			orderItems.add(getString(R.string.stencil__enroll_autoship_order_detail));
			for (int i=0; i<autoShipOrderItems.length(); i++) {
				JSONObject productJson = autoShipOrderItems.getJSONObject(i);
				
				Product orderItem = new Product(productJson.getString("Name"));
				orderItem.PV = productJson.getInt("PV");
				if (productJson.has("Path"))
					orderItem.path = productJson.getString("Path");
				orderItem.Price = productJson.getDouble("Price");
				orderItem.Sku = productJson.getString("Sku");
				orderItem.Qty = productJson.getInt("Qty");
				
				orderItems.add(orderItem);
				
				// PV is added onto whatever arrived in TOTALS: an item with PV 20 and Qty 3 adds
				// 60, and a second with PV 15 and Qty 2 brings the added amount to 90.
				mTotals.autoshipOrderPv += orderItem.PV * orderItem.Qty;
			}
			// Runs once after the loop, when every item's PV has been added.
			mTotals.calculate();
			
			SummaryProductsAdapter mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), orderItems);
			initialOrderProductsList.setAdapter(mOrderProductsAdapter);
			
			mTotalsView.setTotals(mTotals);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects Consultant.ShipAddress, and InitialOrder and AutoshipOrder each with ShipMethod and
	 * OrderItems, plus AutoshipOrder.AutoshipAddress; a missing key throws JSONException to the
	 * caller. The request carries both orders with the same SponsorID, and the call waits for the
	 * messaging service's reply before parsing it.
	 */
	private void calculateEnroll(String jsonData) throws JSONException, LeapException {

		JSONObject jsonEnroll = new JSONObject(jsonData);

		JSONObject Consultant = jsonEnroll.getJSONObject("Consultant");

		JSONObject InitialOrder = jsonEnroll.getJSONObject("InitialOrder");
		JSONObject AutoshipOrder = jsonEnroll.getJSONObject("AutoshipOrder");

		JSONObject InitialOrderShipAddress = Consultant.getJSONObject("ShipAddress");
		String InitialOrderShipMethod = InitialOrder.getString("ShipMethod");
		JSONArray InitialOrderItems = InitialOrder.getJSONArray("OrderItems");

		String AutoShipOrderShipMethod = AutoshipOrder.getString("ShipMethod");
		JSONObject AutoshipAddress = AutoshipOrder.getJSONObject("AutoshipAddress");
		JSONArray AutoShipOrderItems = AutoshipOrder.getJSONArray("OrderItems");

		JSONObject jsonRequest = new JSONObject();

		JSONObject InitialOrderRequest = new JSONObject();
		// Looked up once and reused in both orders; it is an empty string when no account matches.
		String sponsorId = getCurrentMemberId();
		InitialOrderRequest.put("ShipMethod", InitialOrderShipMethod);
		InitialOrderRequest.put("ShippingAddress", InitialOrderShipAddress);
		InitialOrderRequest.put("SponsorID", sponsorId);
		InitialOrderRequest.put("OrderItems", InitialOrderItems);
		jsonRequest.put("InitialOrder", InitialOrderRequest);
		
		JSONObject AutoshipOrderRequest = new JSONObject();
		AutoshipOrderRequest.put("ShipMethod", AutoShipOrderShipMethod);
		AutoshipOrderRequest.put("AutoshipAddress", AutoshipAddress);
		AutoshipOrderRequest.put("SponsorID", sponsorId);
		AutoshipOrderRequest.put("OrderItems", AutoShipOrderItems);
		jsonRequest.put("AutoshipOrder", AutoshipOrderRequest);


		// Create a message ID for this message (unique ID)
        final long rand = System.currentTimeMillis() % 4294967296L;
        final GUID messageId = new GUID(rand);
        final String messageIdStr = messageId.toString();
        
        // Build the CalculateEnroll message
        final SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();
        
        calculateEnrollVO.setId(messageIdStr);
        calculateEnrollVO.setMessageType("CalculateEnroll");
        calculateEnrollVO.setTtl(0);
        calculateEnrollVO.setMessageEncoding("json");
        calculateEnrollVO.setContent(jsonRequest.toString());
        calculateEnrollVO.setPostedAt(new Date());

        // The service returned must be a MessagingServiceImpl, or this cast throws
        // ClassCastException and ends the method.
        MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
		String msg = messagingService.sendMessage(calculateEnrollVO).getMessage();
		
		// The reply's message must be a JSON object with InitialOrder and AutoshipOrder, each
		// holding an OrderTotal, or JSONException reaches the caller.
		JSONObject responseJson = new JSONObject(msg);

		// Initial
		JSONObject initialOrderJson = responseJson.getJSONObject("InitialOrder");

		JSONObject initialOrderTotalsJson = initialOrderJson.getJSONObject("OrderTotal");

		mTotals.initialOrderTotal = initialOrderTotalsJson.getDouble("TotalAmount");
		mTotals.initialOrderSubtotal = initialOrderTotalsJson.getDouble("SubtotalAmount");
		mTotals.initialOrderTaxesPercent = initialOrderTotalsJson.getDouble("TaxPercent");
		mTotals.initialOrderTaxesAmount = initialOrderTotalsJson.getDouble("TaxAmount");
		mTotals.initialOrderShippingCost = initialOrderTotalsJson.getDouble("ShippingCost");
		mTotals.initialOrderShipTaxPercent = initialOrderTotalsJson.getDouble("ShipTaxPercent");
		mTotals.initialOrderShippingTax = initialOrderTotalsJson.getDouble("ShippingTax");

		// Autoship
		JSONObject autoshipOrderJson = responseJson.getJSONObject("AutoshipOrder");

		JSONObject autoshipOrderTotalsJson = autoshipOrderJson.getJSONObject("OrderTotal");

		mTotals.autoshipOrderTotal = autoshipOrderTotalsJson.getDouble("TotalAmount");
		mTotals.autoshipOrderSubtotal = autoshipOrderTotalsJson.getDouble("SubtotalAmount");
		mTotals.autoshipOrderTaxesPercent = autoshipOrderTotalsJson.getDouble("TaxPercent");
		mTotals.autoshipOrderTaxesAmount = autoshipOrderTotalsJson.getDouble("TaxAmount");
		mTotals.autoshipOrderShippingCost = autoshipOrderTotalsJson.getDouble("ShippingCost");
		mTotals.autoshipOrderShipTaxPercent = autoshipOrderTotalsJson.getDouble("ShipTaxPercent");
		mTotals.autoshipOrderShippingTax = autoshipOrderTotalsJson.getDouble("ShippingTax");

		// Recomputed only after both orders' fields have been overwritten.
		mTotals.calculate();
		
		mTotalsView.setTotals(mTotals);
	}
	
	/**
	 * Returns the corporate id of the first subscribed account whose code equals the ACCOUNT_CODE
	 * string resource, or an empty string when none matches or the profile service throws
	 * LeapException.
	 */
	private String getCurrentMemberId() {
		
		String memberId = "";
		
		  
		  try {
			
				final ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
				
				final List<SubscribedAccount> suscribedAccountVOList = profile.getSubscribedAccounts();
				
				for(int index = 0; index < suscribedAccountVOList.size(); index ++) {
					
					final SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(index);
					
					if(suscribedAccountVO.getAccountCode().equals(getString(R.string.ACCOUNT_CODE))){
						
						 memberId = suscribedAccountVO.getCorporateId();
						 break;
					}
					
				}//end for
				
				
		  }catch (LeapException e) {
			
		  }
		
		return memberId;
	}

	@Override
	public void onClick(View v) {
		// Only a GONE panel is slid in; the button is hidden in either case, and slideOut's end
		// listener shows it again.
		if (mTotalsView.getVisibility() == View.GONE) {
			mTotalsView.startAnimation(slideIn);
			totalsBtn.setVisibility(View.INVISIBLE);
		} else {
			totalsBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Runs calculateEnroll on the first parameter behind a progress dialog. Exceptions are kept in
	 * the exception field and printed, and doInBackground always returns null, so onPostExecute
	 * only dismisses the dialog.
	 */
	private class CalculateEnrollTask extends AsyncTask<String, Void, JSONObject> {

		private Exception exception;
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				calculateEnroll(params[0]);
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject jsonresult) {
			dismissDialogOnTop(progress);
		}
	}
}
