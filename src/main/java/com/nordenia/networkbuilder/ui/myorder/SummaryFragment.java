/*
 * Shows the order summary screen: a list of products fetched by SummaryLoader, a progress dialog
 * while loading, and a totals panel that slides up and down. onViewCreated builds the adapter and
 * shows the progress dialog, then onActivityCreated starts the loader. onLoadFinished fills the
 * adapter, removes the dialog, and either shows the server's error or works out the totals. The
 * action bar's next button turns the products with a quantity above zero, plus the totals, into
 * JSON. That JSON is stored in the navigation manager before the next fragment is opened.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.OrderResponse;
import com.nordenia.networkbuilder.core.myorder.entity.OrderTotal;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.myorder.adapters.SummaryAdapter;
import com.nordenia.networkbuilder.ui.myorder.loaders.SummaryLoader;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment extends BaseFragment implements  
	LoaderManager.LoaderCallbacks<CalculateOrderResponse> {
	    
	    /**
	     * Reset to a total of 0 in onViewCreated, filled in onLoadFinished, and written under the
	     * "TOTALS" key by toJson.
	     */
	    protected Totals mTotals = new Totals();
	    protected MyOrderTotalsView mTotalsView;
		private SummaryAdapter mSummaryAdapter;
	    /**
	     * Shown in onViewCreated and removed in onLoadFinished, so the loader callback depends on
	     * this being set first.
	     */
	    private DialogFragment progress;
		/**
		 * Kept as a field because onAllButtonClick starts it; slideOut is only needed by the close
		 * button listener, so it stays local.
		 */
		private Animation slideIn;
		@Inject private MobileLibraryManager mobileLibraryManager;
	    @Inject private MessagingModuleManager messagingModuleManager;

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        return inflater.inflate(R.layout.networkbuilder__fragment_myorder_summary, container, false);
	    }



	    @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);

	        // The navigation manager may have no title for this fragment; in that case the generic
	        // products title is used.
	        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
	        String title = enm.getFragmentTitle(this);
	        if (title == null) {
	        	title = getString(R.string.myorder_title_products);
	        }
	        
	        // The action bar's right button is the only way forward from this screen, via
	        // moveToNextFragment.
	        ActionBarCustomizationUtil.makeActionBar(
	        		title,
	        		getString(R.string.stencil__next), 
	        		new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							moveToNextFragment();
						}
					}, getActivity());

	        Button totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
	        totalsBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onAllButtonClick();
				}
			});

	        mTotalsView = (MyOrderTotalsView) view.findViewById(R.id.networkbuilder__TotalsView);

	        // The panel is made visible when slide-in starts so the animation can be seen.
	        // Slide-out hides it only when it ends.
	        slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
	        slideIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mTotalsView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
	        

	        final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_out_down);
	        slideOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					mTotalsView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
	        
	        Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
	        closeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mTotalsView.startAnimation(slideOut);
				}
			});


	        ListView productsList = (ListView) view.findViewById(R.id.networkbuilder__myorder_products_list);

	        
	        mSummaryAdapter = new SummaryAdapter(getActivity());
	        productsList.setAdapter(mSummaryAdapter);

	        // The dialog has an empty message and stays on screen until onLoadFinished removes it.
	        progress = MyProgressDialogFragment.newInstance("");
	        showDialogOnTop(progress);
	        mTotals.total = 0;
	    }

	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	    	super.onActivityCreated(savedInstanceState);
	    	// restartLoader throws away any earlier loader with this id, so each activity creation
	    	// reloads. It runs after onViewCreated, so mSummaryAdapter and progress already exist
	    	// when the callbacks fire.
	    	getLoaderManager().restartLoader(301, null, this);

	    }

	    /**
	     * Only a hidden panel is animated in, so tapping again while it is showing does not
	     * restart the slide.
	     */
	    protected void onAllButtonClick() {
	        if (mTotalsView.getVisibility() == View.GONE) {
	            mTotalsView.startAnimation(slideIn);
	        }
	    }
	    
	    /**
	     * The order JSON must be saved with setJsonData before next(this) builds the following
	     * fragment. That fragment's arguments are replaced by a new bundle holding only
	     * MemberType. On any of the caught exceptions the trace is printed and the screen stays
	     * where it is.
	     */
	    public void moveToNextFragment() {
	        try {
				MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
				enm.setJsonData(toJson());
				Fragment fragment = enm.next(this);
		        
		        String memberType = getArguments().getString("MemberType");
		        Bundle extra = new Bundle();
		        extra.putString("MemberType", memberType);

		        fragment.setArguments(extra);

		        ((MainActivity) getActivity()).addFragment(fragment);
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
	    
	    /**
	     * Reads the JSON already stored by the navigation manager and parses it as a SubmitOrder.
	     * It then replaces the order's items with the current ones, creating an Order if there was
	     * none, and adds the totals as a "TOTALS" object. If a JSONException occurs, the stored
	     * JSON is returned unchanged.
	     */
	    public String toJson() {

	        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
	        String jsonData = enm.getJsonData();
	        try {
	        	SubmitOrder submitOrder = gson.fromJson(jsonData, SubmitOrder.class);

	        	Order order = submitOrder.getOrder();
	        	if (order == null) order = new Order();
	        	
	            order.setOrderItems(getOrderItems());
	            
	            submitOrder.setOrder(order);

	            JSONObject jsonObj = new JSONObject(gson.toJson(submitOrder));

	            String mTotalsJson = gson.toJson(mTotals);
	            jsonObj.put("TOTALS", new JSONObject(mTotalsJson));

	            jsonData = jsonObj.toString();

	        } catch (JSONException e1) {
	        	e1.printStackTrace();
	        }

	        return jsonData;
	    }

	    /**
	     * Builds order items only from products with a quantity above zero. For example,
	     * quantities 0, 2 and 1 give two items.
	     */
	    protected List<OrderItem> getOrderItems() {
	        List<OrderItem> items = new ArrayList<OrderItem>();
	        List<Product> products = getOrderProducts();
	        for (Product product : products) {
	            if (product.Qty > 0) {
	            	items.add(product.createOrderItem());
	            }
	        }
	        return items;
	    }
	    
	    protected List<Product> getOrderProducts() {
	        List<Product> items = new ArrayList<Product>();

	        List<Product> products = new ArrayList<Product>();
	        // Copies the adapter's own list (getItems returns it directly), so the filtering loop
	        // reads a separate list.
	        products.addAll(mSummaryAdapter.getItems());
	        
	        for (Product product : products) {
	            if (product.Qty > 0) {
	            	items.add(product);
	            }
	        }
	        return items;
	    }
	    
	    
	    @Override
	    public Loader<CalculateOrderResponse> onCreateLoader(int id, Bundle args) {
	    	// The selection combines the MemberType argument with fixed conditions on
	    	// products.custom1 and products.custom5, and it is passed to SummaryLoader.
	    	String memberType = getArguments().getString("MemberType");
	        final String selection = "products.custom1 like 'o::%'"
	                + " AND prices_lists.priceList = '" + memberType + "'"
	                + " AND products.custom5 = 'Promoter'";

	        return new SummaryLoader(getActivity(), selection, null, null, messagingModuleManager, mobileLibraryManager);
	    }

	    @Override
	    public void onLoadFinished(Loader<CalculateOrderResponse> loader, CalculateOrderResponse response) {
	        // Appends the response items to whatever the adapter already holds.
	        mSummaryAdapter.addAll(response.items);
	        // commitAllowingStateLoss lets the dialog be removed even if the fragment state was
	        // already saved when the load finishes.
	        getFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();

	        OrderResponse or = response.getOrder();
	        ResponseStatus re = or.getResponseStatus();
	        OrderTotal ot = or.getOrderTotal();
	        
	        // A non-empty error code shows an alert with that code and message and leaves the
	        // totals as they were. Otherwise, if the order has a total, PV is summed over the
	        // items: PV 10 × Qty 2 plus PV 5 × Qty 1 gives 25.
	        if (re != null && re.ErrorCode != null && re.ErrorCode.length() > 0 ) {
	        	AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
	        	dialog.setTitle("Error: "+re.ErrorCode);
	        	dialog.setMessage(re.Message);
	        	dialog.show();
	        } else if (ot != null) {
	            mTotals.totalPv = 0;
	            for (Product product : response.items) {
	            	mTotals.totalPv += product.PV * product.Qty;
	            }
	            mTotals.total = ot.getTotalAmount();
	            mTotals.subtotal = ot.getSubtotalAmount();

	            // The panel shows the subtotal and PV. The total is kept only in mTotals for
	            // toJson.
	            mTotalsView.setTotals(mTotals.subtotal, mTotals.totalPv);
	        }
	    }

	    /**
	     * Nothing is held from the loader's data, so there is nothing to clear.
	     */
	    @Override
	    public void onLoaderReset(Loader<CalculateOrderResponse> loader) { }
	}
