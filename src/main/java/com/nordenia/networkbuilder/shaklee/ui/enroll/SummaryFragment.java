/*
 * Shows the enrollment order summary and keeps it in step with the server. The enrollment JSON
 * string held by EnrollmentNavegationManager is the shared state: each edit (removing a product,
 * changing a quantity, adding a special) rewrites that string and starts a new
 * CalculateEnrollTask. The task sends a CalculateEnroll request through the messaging service off
 * the UI thread. It then either resolves the already chosen special from the reply or fetches
 * offered specials with a GetSpecials request. Its result rebuilds the product list and totals and
 * writes server prices back into the JSON. The Next action stores the totals under "TOTALS" and
 * moves on only when the list holds a special and the alert icon is hidden.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.core.common.entity.SpecialProduct;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.shaklee.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.shaklee.ui.enroll.pojo.EnrollEspecialsResponse;
import com.nordenia.networkbuilder.shaklee.ui.enroll.pojo.EnrollResponse;
import com.nordenia.networkbuilder.shaklee.ui.enroll.pojo.EnrollSummaryResponse;
import com.nordenia.networkbuilder.shaklee.ui.enroll.pojo.OrderTotal;
import com.nordenia.networkbuilder.shaklee.ui.enroll.pojo.ResponseOrderItem;
import com.nordenia.networkbuilder.shaklee.ui.widget.TotalsView;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.shaklee.ui.enroll.adapters.SpecialsAdapter;
import com.nordenia.stencil.lib.shaklee.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order summary fragment.
 * 
 */

public class SummaryFragment extends BaseFragment implements android.view.View.OnClickListener,android.view.View.OnFocusChangeListener, SpecialsAdapter.AddSpecialListener,SummaryProductsAdapter.RemoveListener{
		
	/**
	 * Product list of the summary; its adapter is replaced on each successful recalculation in
	 * reloadItems.
	 */
	private ListView initialOrderProductsList;
	private TotalsView mTotalsView;
	private Button totalsBtn;
	/**
	 * Totals first parsed from the "TOTALS" entry of the shared JSON, then overwritten by
	 * reloadItems and calculateTotals, and written back by toJson before navigating.
	 */
	private Totals mTotals;
	
	/**
	 * Warning icon; onPostExecute shows it unless a special was resolved with no server error
	 * code, and while it is visible the Next action does nothing.
	 */
	private ImageView alertImageView;
	
	/**
	 * Holds both regular Product rows and SpecialProduct rows; calculateTotals and the Next check
	 * read it.
	 */
	private SummaryProductsAdapter mOrderProductsAdapter;

	/**
	 * Stays invisible until a GetSpecials reply supplies specials; its query text is then routed
	 * to the SpecialsAdapter for filtering.
	 */
	private SearchView mSearchView;
	
	/**
	 * Offered specials; shown when the search view gains focus and hidden again by closeSearch.
	 */
	private ListView specialsList;
	
	private ImageView mCloseButton;
	
	/**
	 * Slides the totals panel in; its listener fills and shows the panel when the animation
	 * starts, so the panel is visible while it moves.
	 */
	private Animation slideIn;
	/**
	 * Slides the totals panel out; its listener hides the panel and brings back the totals button
	 * only when the animation ends.
	 */
	private Animation slideOut;

    @Inject
    private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private MessagingModuleManager messagingModuleManager;

    @Inject
    private Application application;
    
    /**
     * Passed to every SummaryProductsAdapter built here, so the list and the reloaded list format
     * prices the same way.
     */
    private boolean hideDecimalPrice;

   /**
    * True until the search view first gains focus; that first focus hides the keyboard and moves
    * focus to the close button instead.
    */
   private boolean isFistTime;
   
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.stencil__fragment_enroll_summary, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Boolean.valueOf yields true only for the text "true" (any case); any other text,
        // including null, gives false.
        hideDecimalPrice =Boolean.valueOf(application.getString(R.bool.ValuesDecimalDigits));
        isFistTime=true;
        EnrollmentNavegationManager enm=new EnrollmentNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Navigation needs both a special in the product list and the alert icon in
				// INVISIBLE or GONE state; otherwise the click is ignored.
				if(mOrderProductsAdapter.containsSpecials()&&
						(alertImageView.getVisibility()==View.INVISIBLE||alertImageView.getVisibility()==View.GONE))
					moveToNextFragment();
			}
			
			// Saves the current totals into the shared JSON via toJson before navigating, so the
			// next fragment reads them under "TOTALS".
			private void moveToNextFragment() {
				
				toJson();
				EnrollmentNavegationManager enm=new EnrollmentNavegationManager(getActivity());

				try {
					// Any of the four caught exceptions is only printed, leaving the user on this
					// screen.
					Fragment fragment=(Fragment)enm.next(SummaryFragment.this);
					
					// Copies the "MemberType" argument of this fragment into a fresh Bundle for
					// the next fragment.
					String memberType=SummaryFragment.this.getArguments().getString("MemberType");
					
					Bundle extra=new Bundle();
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
        totalsBtn = (Button) view.findViewById(R.id.initialorder_totals_button);
        // The totals button and the specials close button share this fragment's onClick, which
        // tells them apart by reference.
        totalsBtn.setOnClickListener(this);

        // The close button lives inside the totals panel, so it is looked up on mTotalsView rather
        // than on the root view.
        Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
					mTotalsView.startAnimation(slideOut);
				}
        });
        slideIn = AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener(){
        	@Override
			public void onAnimationEnd(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				mTotalsView.setVisibility(View.VISIBLE);
				mTotalsView.setTotals(mTotals);
			}
        });
        
        slideOut = AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener(){
        	@Override
			public void onAnimationEnd(Animation animation) {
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
        
        // Get calculated items
        try{
	        String jsonData=enm.getJsonData();
			JSONObject jsonObj = new JSONObject(jsonData);
			// The stored totals are the starting values; reloadItems later overwrites most of
			// these fields with the server's figures.
			mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
			// Starts with an empty list so that the Next handler and calculateTotals have an
			// adapter before the first server reply arrives.
			mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), (List<Object>) new ArrayList<Object>(), this.hideDecimalPrice);
			// Recalculation runs in the background on the current JSON; the screen is filled in
			// onPostExecute.
			new CalculateEnrollTask().execute(jsonData);
        }
        catch (JsonSyntaxException e){
        	e.printStackTrace();
        }
        catch (JSONException e) {
			e.printStackTrace();
		}
        
        mSearchView = (SearchView) view.findViewById(R.id.summary_initial_specials_sv);
        // Hidden until specials are known; onPostExecute makes it visible when a GetSpecials reply
        // arrives.
        mSearchView.setVisibility(View.INVISIBLE);
        mSearchView.setOnQueryTextFocusChangeListener(this);
		// SearchView does not expose its inner text field, so the platform id is resolved by name
		// at runtime to set the query text white.
		int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) mSearchView.findViewById(id);
		textView.setTextColor(Color.WHITE);
        
       mCloseButton=(ImageView) view.findViewById(R.id.summary_close_specials_iv);
       mCloseButton.setOnClickListener(this);
        
       specialsList=(ListView) view.findViewById(R.id.summary_initial_special_lv);
       
       alertImageView=(ImageView) view.findViewById(R.id.summary_initial_order_alert_iv);

    }

    @Override
	public void onClick(View v) {
		// The close button closes the search; any other click comes from the totals button and
		// hides it, sliding the panel in first only when the panel is GONE.
		if(v== mCloseButton)
			closeSearch();
		else
		if(mTotalsView.getVisibility()==View.GONE)
		{
			mTotalsView.startAnimation(slideIn);
			totalsBtn.setVisibility(View.INVISIBLE);
		}
		else
			totalsBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clears the query without submitting it (false), then hides the keyboard and drops focus, so
	 * reopening starts from an empty filter.
	 */
	private void closeSearch() {
		specialsList.setVisibility(View.GONE);
		mCloseButton.setVisibility(View.GONE);
		mSearchView.setQuery("", false);
		hideKeyboard();
		mSearchView.clearFocus();		
	}
    private void hideKeyboard() {
		// The window token of the search view identifies the input it owns, which is what the
		// keyboard is hidden from.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
	}	
    
  	//show an error dialog and go back when it is closed
  	private void showDialogError() {
          // The dialog is not cancelable, so the only way out is OK, which pops the back stack to
          // the previous enrollment step.
          AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(getActivity());
          alertDialogBuilder.setTitle("Error");
          alertDialogBuilder
                  .setMessage(getString(com.nordenia.networkbuilder.R.string.stencil__enroll_summary_error))
                  .setCancelable(false)
                  .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                         dialog.dismiss();					
                         getFragmentManager().popBackStack();
                      }
                  });
          // create alert dialog
          AlertDialog alertDialog = alertDialogBuilder.create();
          alertDialog.show();	
  	}
	
	/**
	 * 
	 * @param lEnrollSummaryResponse response
	 * @param initialOrderItems original
	 */
    private void reloadItems(EnrollSummaryResponse lEnrollSummaryResponse,
    		JSONArray initialOrderItems) {
		// Turns the server reply into display rows: each reply item becomes a Product named from
		// InitialOrderProducts by Sku, or by its Sku when no name is found, then totals are copied
		// and recalculated.
		try {
			// PV and UV are zeroed because the reply's totals are added with += below; e.g. a
			// reply of 120 PV gives 120 on every reload rather than 240 on the second.
			mTotals.initialOrderTotalPV=0;
			mTotals.initialOrderTotalUV=0;
			
	    	List<Object> orderItems = new ArrayList<Object>();
	    	List<ResponseOrderItem> responseItems= (List<ResponseOrderItem>) lEnrollSummaryResponse.getOrderItems();
	    	
	    	// A reply with no items yields an empty list, but totals are still taken from the
	    	// reply when present.
	    	if(responseItems!=null){
				for (ResponseOrderItem item : responseItems) {
					
					String nameProduct=getNameProduct(initialOrderItems,item.getSku());
					
					Product orderItem;;
					
					if(nameProduct!=null)
						orderItem = new Product(nameProduct);
					else
						orderItem = new Product(item.getSku());
					
					orderItem.Sku=item.getSku();
					orderItem.Qty = item.getQty();
					orderItem.Price = item.getPrice();
					orderItem.PV = item.getPV();
					orderItem.UV = item.getUV();
					orderItem.availQty = item.getAvailQty();
					orderItem.bkOdrQty = item.getBkOdrQty();
					orderItem.tax = item.getTax();
					
					// Scans every entry with no break, so duplicate Sku entries all receive the
					// server values.
					for(int i = 0; i < initialOrderItems.length(); i++) {
						JSONObject localOrderItem = initialOrderItems.getJSONObject(i);
						String localSku = localOrderItem.getString("Sku");
						if (localSku.equals(orderItem.Sku)){
							// Path is copied only when present and not JSON null; otherwise the
							// product keeps its default path.
							if(!localOrderItem.isNull("Path"))
								orderItem.path = localOrderItem.getString("Path");
							
							// These writes change the caller's array in place; onPostExecute later
							// saves that array as part of the whole enrollment JSON.
							localOrderItem.put("Price",item.getPrice());
							localOrderItem.put("Qty",item.getQty());
							localOrderItem.put("PV",item.getPV());
							localOrderItem.put("UV", item.getUV());									
						}
					}
					orderItems.add(orderItem);
				}	    		
	    	}
    			
			OrderTotal orderTotals= lEnrollSummaryResponse.getOrderTotal();
			// Without an order total the list adapter is not replaced and the panel is not
			// refreshed, while PV and UV remain at the zero set above.
			if (orderTotals != null) {
				mTotals.initialOrderTotalAmount=orderTotals.getTotalAmount();
				mTotals.initialOrderSubtotalAmount=orderTotals.getSubtotalAmount();
				mTotals.initialOrderTaxPercent=orderTotals.getTaxPercent();
				mTotals.initialOrderTaxAmount=orderTotals.getTaxAmount();
				mTotals.initialOrderShippingCost=orderTotals.getShippingCost();
				mTotals.initialOrderShipTaxPercent=orderTotals.getShipTaxPercent();
				mTotals.initialOrderShippingTax=orderTotals.getShippingTax();
				mTotals.initialOrderAdjustment=orderTotals.getAdjustment();
				
				mTotals.initialOrderTotalPV +=orderTotals.getTotalPV();
				mTotals.initialOrderTotalUV +=orderTotals.getTotalUV();
				mTotals.initialOrderTaxCode=orderTotals.getTaxCode();
				mTotals.initialOrderShipTaxCode=orderTotals.getShipTaxCode();
				mTotals.initialOrderSalesTaxableAmount=orderTotals.getSalesTaxableAmount();

				// Derived figures are computed before the panel is given the totals, so it shows
				// the recalculated values.
				mTotals.calculate();
				mTotalsView.setTotals(mTotals);

			    // The new adapter replaces the one made in onViewCreated and gets this fragment as
			    // its listener, so removals and quantity updates come back to onRemove and update.
			    mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), orderItems, this.hideDecimalPrice);
				initialOrderProductsList.setAdapter(mOrderProductsAdapter);
				mOrderProductsAdapter.setRemoveListener(this);			
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	
	}	    
   	 
	 /**
	  * Returns the "Name" of the first entry whose Sku matches, or null when none does; a
	  * malformed entry is printed and skipped rather than ending the scan.
	  */
	 private String getNameProduct(JSONArray initialOrderItems,String sku) {
			String nameProduct=null;
			for (int i = 0; i < initialOrderItems.length(); i++) {
				try{
	 				JSONObject localOrderItem = initialOrderItems.getJSONObject(i);
	 				String localSku = localOrderItem.getString("Sku");
	 				if (localSku.equals(sku)){
	 					nameProduct=localOrderItem.getString("Name");
	 					break;
	 				}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		  
			return nameProduct;
 	 }
	 
    /**
     * Replaces InitialOrder.OrderItems with a new array of server values (Qty, PV, UV, Sku, Price,
     * Tax, TaxCode); fields of the old items not in this set are dropped, and a null item list
     * leaves the array unchanged.
     */
    private void updateProductValues(EnrollSummaryResponse lEnrollSummaryResponse, JSONObject initialOrder) {
		try {
	    	List<ResponseOrderItem> responseItems= lEnrollSummaryResponse.getOrderItems();
	    	if(responseItems!=null){
	    		JSONArray newItems = new JSONArray();
	    		for (ResponseOrderItem item : responseItems) {
					JSONObject newItem = new JSONObject();
					newItem.put("Qty",item.getQty());
					newItem.put("PV",item.getPV());
					newItem.put("UV",item.getUV());
					newItem.put("Sku", item.getSku());
					newItem.put("Price", item.getPrice());
					newItem.put("Tax", item.getTax());
					newItem.put("TaxCode", item.getTaxCode());
					newItems.put(newItem);
				}
	    		initialOrder.put("OrderItems", newItems);
	    	}
		}catch (JsonSyntaxException e){
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Needs Consultant with ShipAddress, BillAddress, FirstName, Phone and MemberType, and
     * InitialOrder.OrderItems; any missing key throws JSONException to the task, which then shows
     * the error dialog.
     */
    private EnrollSummaryResponse calculateEnroll(String jsonData) throws JSONException, LeapException{
		JSONObject jsonEnroll = new JSONObject(jsonData);
		
		JSONObject consultant = jsonEnroll.getJSONObject("Consultant");
		JSONObject initialOrder = jsonEnroll.getJSONObject("InitialOrder");
		
		JSONObject initialOrderShipAddress = consultant.getJSONObject("ShipAddress");
		JSONObject initialOrderBillAddress = consultant.getJSONObject("BillAddress");
		
		JSONArray initialOrderItems = initialOrder.getJSONArray("OrderItems");
		JSONArray specialItems = null;
		// Specials are optional and are sent only when present and not JSON null.
		if (!initialOrder.isNull("Specials"))
			specialItems = initialOrder.getJSONArray("Specials");
		
		
		JSONObject jsonRequest = new JSONObject();
		
		JSONObject initialOrderRequest = new JSONObject();
		// The current member's corporate id fills both CorporateID and SponsorID; it is an empty
		// string when no matching account exists.
		String sponsorId = getCurrentMemberId();
		initialOrderRequest.put("CorporateID",sponsorId);
		initialOrderRequest.put("FirstName", consultant.getString("FirstName"));
		initialOrderRequest.put("OrgUnitID","");
		initialOrderRequest.put("Mobile", "");
		initialOrderRequest.put("ShipMethod","");
		initialOrderRequest.put("OrderID", "");
		initialOrderRequest.put("Email", "");
		initialOrderRequest.put("OrderType","");
		initialOrderRequest.put("SponsorID", sponsorId);
		initialOrderRequest.put("Phone", consultant.getString("Phone"));
		initialOrderRequest.put("PriceType",consultant.getString("MemberType"));
		initialOrderRequest.put("ShippingAddress",initialOrderShipAddress);
		initialOrderRequest.put("BillingAddress",initialOrderBillAddress);
		initialOrderRequest.put("OrderItems", initialOrderItems);
		if(specialItems!=null)
			initialOrderRequest.put("Specials", specialItems);
		
		jsonRequest.put("InitialOrder", initialOrderRequest);
		
		// Keeps only the low 32 bits of the millisecond clock for the message id; e.g. a clock
		// value of 0x100000005 becomes 5.
		long time = System.currentTimeMillis() % 0x100000000L;
        String id = new GUID(time).toString();
        
        SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();
        calculateEnrollVO.setId(id);
        calculateEnrollVO.setMessageType("CalculateEnroll");
        calculateEnrollVO.setTtl(0);
        calculateEnrollVO.setMessageEncoding("json");
        calculateEnrollVO.setContent(jsonRequest.toString());
        calculateEnrollVO.setPostedAt(new Date());
        
        Log.i("CalculateEnrollRequest", calculateEnrollVO.getContent());

        MessagingServiceImpl messagingService = (MessagingServiceImpl)this.messagingModuleManager.getMessagingService();        
        
		// Runs only from doInBackground, so this call happens off the UI thread; the reply text is
		// read from the returned message.
		StagedMessageVO result = messagingService.sendMessage(calculateEnrollVO);
		
        String msg=result.getMessage();
        
		Log.i("CalculateEnrollResponse", msg);
	
		
		// The reply's "InitialOrder" object is what maps onto EnrollSummaryResponse; a reply
		// without it throws JSONException.
		JSONObject responseJson = new JSONObject(msg);
		JSONObject initialOrderJson = responseJson.getJSONObject("InitialOrder");
		EnrollSummaryResponse responseEnrollSummary=
        		gson.fromJson(initialOrderJson.toString(), EnrollSummaryResponse.class);
        	
		return responseEnrollSummary;
		
	}
    
    /**
     * Builds a GetSpecials request like calculateEnroll but with OrgUnit, Mobile and Email taken
     * from the consultant, OrderType "Initial", no billing address or specials, and the order
     * wrapped in an "Orders" array.
     */
    private EnrollEspecialsResponse getSpecials(String jsonData) throws JSONException, LeapException{
    	JSONObject jsonEnroll = new JSONObject(jsonData);
    	
		JSONObject consultant = jsonEnroll.getJSONObject("Consultant");
		JSONObject initialOrder = jsonEnroll.getJSONObject("InitialOrder");
		
		JSONObject initialOrderShipAddress = consultant.getJSONObject("ShipAddress");
		
		JSONArray initialOrderItems = initialOrder.getJSONArray("OrderItems");
		
		JSONObject jsonRequest = new JSONObject();
		
		JSONObject ordersRequest = new JSONObject();
		String sponsorId = getCurrentMemberId();
		ordersRequest.put("CorporateID",sponsorId);
		ordersRequest.put("FirstName", consultant.getString("FirstName"));
		ordersRequest.put("OrgUnitID",consultant.getString("OrgUnit"));
		ordersRequest.put("Mobile", consultant.getString("Mobile"));
		ordersRequest.put("ShipMethod","");
		ordersRequest.put("OrderID", "");
		ordersRequest.put("Email", consultant.getString("Email"));
		ordersRequest.put("OrderType","Initial");
		ordersRequest.put("SponsorID", sponsorId);
		ordersRequest.put("Phone", consultant.getString("Phone"));
		ordersRequest.put("PriceType",consultant.getString("MemberType"));
		ordersRequest.put("ShippingAddress",initialOrderShipAddress);
		ordersRequest.put("OrderItems", initialOrderItems);
		
		JSONArray orders = new JSONArray();
		orders.put(ordersRequest);
		
		jsonRequest.put("Orders", orders);
		
		
		long time = System.currentTimeMillis() % 0x100000000L;
        String id = new GUID(time).toString();
        
        SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();
        calculateEnrollVO.setId(id);
        calculateEnrollVO.setMessageType("GetSpecials");
        calculateEnrollVO.setTtl(0);
        calculateEnrollVO.setMessageEncoding("json");
        calculateEnrollVO.setContent(jsonRequest.toString());
        calculateEnrollVO.setPostedAt(new Date());

        Log.i("GetSpecialsRequest", calculateEnrollVO.getContent());

        MessagingServiceImpl messagingService = (MessagingServiceImpl)this.messagingModuleManager.getMessagingService();        
        
		StagedMessageVO result = messagingService.sendMessage(calculateEnrollVO);
		
        String msg=result.getMessage();
        
        Log.i("GetSpecialsResponse", msg);
		
        // Unlike calculateEnroll, the whole reply is parsed, not one nested object.
        EnrollEspecialsResponse responseJson = gson.fromJson(msg, EnrollEspecialsResponse.class);
        
		return responseJson;
		
	}

    /**
     * Scans the profile's subscribed accounts for the one whose account code equals the
     * ACCOUNT_CODE string and returns its corporate id; without a match or on LeapException the
     * result is an empty string.
     */
    private String getCurrentMemberId() {
		String memberId="";
		try {
    		ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            List<SubscribedAccount> suscribedAccountVOList = profile.getSubscribedAccounts();
            for (int index = 0; index< suscribedAccountVOList.size();index++){
            	SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(index);
            	if (suscribedAccountVO.getAccountCode().equals(getString(R.string.ACCOUNT_CODE))){
           		 	memberId=suscribedAccountVO.getCorporateId();
           		 	break;
           	 	}
            }
		}catch (LeapException e){}
		
		return memberId;
	}

           
	    /**
	     * Recalculates the order on the server and refreshes the screen. Any failure in the
	     * background returns null, and then the progress dialog is dismissed and the error dialog shown.
	     */
	    private class CalculateEnrollTask extends AsyncTask<String, Void, EnrollResponse> {
	
	    	private Exception exception;
	    	/**
	    	 * Shown in onPreExecute and dismissed first thing in onPostExecute, so the spinner
	    	 * closes on success and on failure.
	    	 */
	    	private DialogFragment progress;
	    	
			@Override
		    protected void onPreExecute() {
		    	  progress= MyProgressDialogFragment.newInstance("");
		          showDialogOnTop(progress);
		    }
	
			@Override
		    protected EnrollResponse doInBackground(String... params) {
		           try {
		        	EnrollResponse response = new EnrollResponse();
		           
					String jsonData=params[0];
					
					response.summary=calculateEnroll(jsonData);
					
					JSONObject jsonEnroll = new JSONObject(jsonData);
					
					JSONObject jsonInitialOrder = jsonEnroll.getJSONObject("InitialOrder");
					
					InitialOrder initialOrder = 
				        	gson.fromJson(jsonInitialOrder.toString(), InitialOrder.class);
					
				    // E.g. after onAdd stores one special, size is 1 and the special is resolved
				    // from the reply; a fresh order with no specials asks the server for offers.
				    if(initialOrder.getSpecials().size()>0)
				    	response.specialProduct=getSpecialFromJson(jsonData,response.summary.getSpecials());
				    else
				    	response.especials=getSpecials(jsonData);
				    
					return response;
				
					
				} catch (Exception e) {
					this.exception=e;
					e.printStackTrace();
				}
				return null;
		    }
	
			@Override
		    protected void onPostExecute(EnrollResponse pEnrollResponse) {
				dismissDialogOnTop(progress);
				try{
					if(pEnrollResponse!=null) {
						ResponseStatus status=pEnrollResponse.summary.getResponseStatus();
						
						// The icon is hidden only for a resolved special with no error code, so an
						// order still waiting for a special keeps it visible and blocks Next.
						if(pEnrollResponse.specialProduct!=null&&
								(status==null||status.ErrorCode==null))
							alertImageView.setVisibility(View.GONE);
						else
							alertImageView.setVisibility(View.VISIBLE);
						
						// Error code "2001" shows the error dialog and skips the refresh; any
						// other error code still refreshes the screen but keeps the alert visible.
						if(status!=null&&status.ErrorCode!=null&&status.ErrorCode.equals("2001"))
							showDialogError();
						else
						{
							
							EnrollmentNavegationManager enm=new EnrollmentNavegationManager(getActivity());
					        
							// Re-reads the JSON from the manager so the refresh builds on the
							// latest saved state rather than the task's input.
							String jsonData=enm.getJsonData();
					        //update data of orderItems on original json of OrderItems
							JSONObject jsonObj = new JSONObject(jsonData);
							// InitialOrderProducts supplies display names and paths; reloadItems
							// updates its prices and quantities in place before the whole object
							// is saved below.
							JSONArray initialOrderItems = jsonObj.getJSONArray("InitialOrderProducts");
							reloadItems(pEnrollResponse.summary,initialOrderItems);
							JSONObject initialOrder = jsonObj.getJSONObject("InitialOrder");
							updateProductValues(pEnrollResponse.summary,initialOrder);
							jsonObj.put("InitialOrder",initialOrder);
							enm.setJsonData(jsonObj.toString());
							
							// Collects the products of every special in every returned order into
							// one flat list for the searchable specials adapter.
							if(pEnrollResponse.especials!=null)
							{
								List<SpecialProduct>products = new ArrayList<SpecialProduct>();
								
								List<Order> orders=(List<Order>) pEnrollResponse.especials.getOrders();
								
								for(Order order:orders)
									if(order.getSpecials()!=null)
										for(Special special:order.getSpecials())
											products.addAll(special.Products);
								
								SpecialsAdapter lSpecialsAdapter = new SpecialsAdapter(getActivity(),  products,
										  SummaryFragment.this);  
	                            specialsList.setAdapter(lSpecialsAdapter);
	                            mSearchView.setOnQueryTextListener(lSpecialsAdapter);
	                            mSearchView.setVisibility(View.VISIBLE);
								
							}
							// A resolved special is added to the list and written back as the
							// order's only special.
							if(pEnrollResponse.specialProduct!=null)
								asureSpecial(pEnrollResponse.specialProduct);
												
						}
					} else
						showDialogError();
				} catch (JSONException e){
					// A JSON error stops the rest of the refresh, leaving whatever was updated
					// before it, and is only printed.
					e.printStackTrace();
				}
			}
	    }
	    

	
	private void asureSpecial(SpecialProduct eProduct) {
		// Updates the list first and then the shared JSON, so the row and the stored special
		// describe the same product.
		mOrderProductsAdapter.addSpecial(eProduct);
		addToSpecialsJson(eProduct);
	}
	/**
	 * Recomputes PV, UV and subtotal from the list; a SpecialProduct adds Price once, a Product
	 * adds Price*Qty, e.g. Price 10 with Qty 2 adds 10 for a special and 20 for a product.
	 */
	public void calculateTotals(){
		mTotals.initialOrderTotalAmount = 0;
		mTotals.initialOrderTotalPV = 0;
		mTotals.initialOrderTotalUV = 0;
		mTotals.initialOrderSubtotalAmount = 0;
		
		List<Object> products = mOrderProductsAdapter.getItems();
		for (Object product: products){
			if (product instanceof SpecialProduct){
				SpecialProduct prod= (SpecialProduct) product;
				mTotals.initialOrderTotalPV+= prod.PV*prod.Qty;
				mTotals.initialOrderTotalUV+= prod.UV*prod.Qty;
				mTotals.initialOrderSubtotalAmount += prod.Price;
			}
			else{
				if (product instanceof Product){
					Product prod= (Product) product;
					mTotals.initialOrderTotalPV+= prod.PV*prod.Qty;
					mTotals.initialOrderTotalUV+= prod.UV*prod.Qty;
					mTotals.initialOrderSubtotalAmount += prod.Price*prod.Qty;
				}
			}
		}
		// The amount fields zeroed above are left for Totals.calculate to derive.
		mTotals.calculate();
	}
	
		/**
		 * Replaces InitialOrder.Specials with a single special holding one product at Qty 1, so
		 * any earlier special is dropped; on a JSON error the unchanged JSON is saved and
		 * returned.
		 */
		private String addToSpecialsJson(SpecialProduct eProduct) {

		EnrollmentNavegationManager enm=new EnrollmentNavegationManager(getActivity());
        
		String jsonData=enm.getJsonData();
        
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			JSONObject jsonInitialOrder = jsonObj.getJSONObject("InitialOrder");
	        
			JSONArray jsonSpecials = new JSONArray();
	        JSONArray jsonSpecialsProducts = new JSONArray();
	        JSONObject jsonProduct = new JSONObject();
	        jsonProduct.put("PromoPrice",eProduct.PromoPrice);
	        jsonProduct.put("Qty", 1);
	        jsonProduct.put("Sku", eProduct.Sku);
	        jsonProduct.put("PromoItemId", eProduct.PromoItemId);
	        jsonProduct.put("Description", eProduct.Description);
	        jsonProduct.put("Price", eProduct.Price);
	        jsonProduct.put("PV", eProduct.PV);
	        jsonProduct.put("UV", eProduct.UV);
	        jsonProduct.put("Tax", eProduct.Tax);
	        jsonProduct.put("TaxCode", eProduct.TaxCode);
	
	        jsonSpecialsProducts.put(jsonProduct);
	
	        JSONObject jsonSpecial = new JSONObject();
	        jsonSpecial.put("Description", eProduct.Description);
	        // PromotionId and Type are sent as empty strings.
	        jsonSpecial.put("PromotionId", "");
	        jsonSpecial.put("Type", "");
	        jsonSpecial.put("Products", jsonSpecialsProducts);
	
	        jsonSpecials.put(jsonSpecial);
	
	        jsonInitialOrder.put("Specials",jsonSpecials);
	        jsonObj.put("InitialOrder", jsonInitialOrder);
	        jsonData=jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
       
        enm.setJsonData(jsonData);
        
        return jsonData;
	        
	}
		
		/**
		 * Reads the first product of the first saved special and copies the matching Sku from the
		 * server's specials; with no match an empty SpecialProduct is returned, and with several
		 * matches the last wins because the loop never breaks.
		 */
		private SpecialProduct getSpecialFromJson(String jsonData, List<Special> specials){
				
	        try {
	        	
	        	JSONObject jsonInitialOrder = new JSONObject(jsonData).getJSONObject("InitialOrder");

	        	JSONArray jsonSpecials = jsonInitialOrder.getJSONArray("Specials");
	        	
	        	JSONObject jsonProduct = jsonSpecials.getJSONObject(0).getJSONArray("Products").getJSONObject(0);
	        	
	        	SpecialProduct lSpecialProduct=new SpecialProduct();
	
	        
		        for(Special special:specials)
		        	for(SpecialProduct specialProduct:special.Products)
		        		if(specialProduct.Sku.equals(jsonProduct.getString("Sku"))){
		        			lSpecialProduct.PromoPrice=specialProduct.PromoPrice;
			     	        lSpecialProduct.Qty=specialProduct.Qty;
			     	        lSpecialProduct.PromoItemId=specialProduct.PromoItemId;
			     	        lSpecialProduct.Sku=specialProduct.Sku;
			     	        lSpecialProduct.Price=specialProduct.Price;
			     	        // The server's description is preferred; the saved one is used only
			     	        // when the server's is null.
			     	        lSpecialProduct.Description=
			     	        		specialProduct.Description==null?jsonProduct.getString("Description"):specialProduct.Description;
			     	        lSpecialProduct.Tax=specialProduct.Tax;
			     	        lSpecialProduct.TaxCode=specialProduct.TaxCode;
			     	        lSpecialProduct.PV=specialProduct.PV;
			     	        lSpecialProduct.UV=specialProduct.UV;
		        		}
		        		
		        return lSpecialProduct;
	        
	        }catch (JSONException e){
	        	e.printStackTrace();
			}

			// Reached only on a JSON error, e.g. a missing "Specials" array; a null special in
			// onPostExecute keeps the alert visible.
			return null;
	        
		}
		
		/**
		 * Serializes mTotals with Gson and stores it under "TOTALS", replacing the previous value;
		 * on a JSON error the JSON is saved unchanged.
		 */
		public String toJson(){
			EnrollmentNavegationManager enm=new EnrollmentNavegationManager(getActivity());
	        
			String jsonData=enm.getJsonData();
	        
	        JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonData);
				 
		        String result = gson.toJson(mTotals);
		         
	            jsonObj.put("TOTALS", new JSONObject(result));
		        
		        jsonData = jsonObj.toString();
		        
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	        enm.setJsonData(jsonData);
	        
	        return jsonData;
	        
		}
		
		@Override
		public void onAdd(SpecialProduct eProduct) {
			closeSearch();
			mSearchView.setVisibility(View.INVISIBLE);
			String jsonData = addToSpecialsJson(eProduct);
			new CalculateEnrollTask().execute(jsonData);			
		}


		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Only gaining focus is handled; losing focus changes nothing.
			if(hasFocus) {
	           	mCloseButton.setVisibility(View.VISIBLE);
                specialsList.setVisibility(View.VISIBLE);
                // On the first focus the keyboard is hidden and focus moves to the close button;
                // later focuses keep the search view focused for typing.
                if(isFistTime){
                	hideKeyboard();
                	isFistTime=false;
                	mCloseButton.requestFocus();
                } else
                	mSearchView.requestFocus();				
			}
		}

 		@Override
		public void onRemove(Product item) {
			Gson gson = new Gson();
			EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());	        
			String jsonData = enm.getJsonData();
			//update data of orderItems on original json of OrderItems
			try {
				JSONObject jsonObj = new JSONObject(jsonData);
				JSONObject jsonInitialOrder = jsonObj.getJSONObject("InitialOrder");
				InitialOrder initialOrder = gson.fromJson(jsonInitialOrder.toString(), InitialOrder.class);
				for (OrderItem localItem : initialOrder.getOrderItems()) {
					if (localItem.Sku.equals(item.Sku)){
						initialOrder.getOrderItems().remove(localItem);
						break;
					}
				}
				// Only the OrderItems array is taken from the Gson round trip; the rest of
				// InitialOrder stays as stored.
				JSONArray jsonOrders = new JSONObject(gson.toJson(initialOrder)).getJSONArray("OrderItems");				
					
				jsonInitialOrder.put("OrderItems", jsonOrders);
				jsonObj.put("InitialOrder", jsonInitialOrder);
				jsonData = jsonObj.toString();
			   
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Saved even after a JSON error, in which case the unchanged JSON is stored and
			// recalculated.
			enm.setJsonData(jsonData);
			new CalculateEnrollTask().execute(jsonData);			
		}

		@Override
		public void update(Product item) {
			Gson gson = new Gson();
			EnrollmentNavegationManager enm=new EnrollmentNavegationManager(getActivity());	        
			String jsonData=enm.getJsonData();
			//update data of orderItems on original json of OrderItems
			try {
				JSONObject jsonObj = new JSONObject(jsonData);
				JSONObject jsonInitialOrder = jsonObj.getJSONObject("InitialOrder");
				InitialOrder initialOrder = gson.fromJson(jsonInitialOrder.toString(), InitialOrder.class);
				// The break right after the remove and re-add ends the loop before its iterator
				// sees the modified list.
				for (OrderItem localItem : initialOrder.getOrderItems()) {
					if (localItem.Sku.equals(item.Sku)){
						initialOrder.getOrderItems().remove(localItem);
						localItem.Qty = item.availQty;
						initialOrder.getOrderItems().add(localItem);
						break;
					}
				}
				JSONArray jsonOrders = new JSONObject(gson.toJson(initialOrder)).getJSONArray("OrderItems");				
					
				jsonInitialOrder.put("OrderItems", jsonOrders);
				
				jsonObj.put("InitialOrder", jsonInitialOrder);
				jsonData = jsonObj.toString();
			   
			} catch (JSONException e) {
				e.printStackTrace();
			}
			enm.setJsonData(jsonData);
			new CalculateEnrollTask().execute(jsonData);			
			
		}

}
