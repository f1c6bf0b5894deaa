/*
 * Shows the initial-order products for the enrolling member's type during enrollment.
 * onViewCreated builds the action bar's Next button, which advances only once the initial order
 * subtotal is positive. onActivityCreated restarts loader 10, which calls onCreateLoader to query
 * products whose custom1 starts with 'I::', plus a featured set starting with 'I:F'.
 * calculateTotals fills the initial-order fields of the inherited mTotals, and toJson writes the
 * order, a product summary and the totals back into the enrollment JSON held by
 * EnrollmentNavegationManager.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.enroll.ProductListFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that shows the list of initial order products.
 */
public class InitialOrderFragment extends ProductListFragment {
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		// Make the Action Bar elements
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__next), new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Next does nothing while no product gives a positive Price x Qty, because
						// the subtotal then stays 0.
						if (mTotals.initialOrderSubtotal > 0) {
							moveToNextFragment();
						}
					}
				}, getActivity());
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String filter = null;
        // Because filter is null, the selection always starts from the custom1 prefix match
        // 'I::%'.
        String selection=filter != null ? "products.catalogId=? and products.name like '%"+filter+"%'" : "products.custom1 like 'I::%'";
        // Filter the products by MemberType.
		String memberType =  getArguments().getString("MemberType");
		// The price list and custom5 must both equal the MemberType argument, so the fragment must
		// be created with that key.
		selection = selection + " AND prices_lists.priceList = '" + memberType + "'" + " AND products.custom5 = '" + memberType + "'";
        StencilContentUri contentUriAcc = new StencilContentUri(getActivity());
		// Passes false where the autoship screen passes true, and sorts by custom4.
		return new ProductCursorLoader(getActivity(), contentUriAcc.getProductPriceUri(), Product.ProductsQuery.PROJECTION, selection, null,
				"products.custom4 ASC", false, getFeaturedProductsSelection());
    }
    
    @Override
    public String getFeaturedProductsSelection() {
	  	String memberType =  getArguments().getString("MemberType");
	  	String orderItemFeaturedfilter="products.custom1 like 'I:F%'";
    	// Uses the same member-type conditions as onCreateLoader, for products whose custom1
    	// starts with 'I:F'.
    	return orderItemFeaturedfilter + " AND prices_lists.priceList = '" + memberType + "'" + " AND products.custom5 = '" + memberType + "'";
    }
    @Override
    public String toJson() {
		InitialOrder initialOrder = new InitialOrder();
		initialOrder.setOrderItems(getOrderItems());
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		// The stored JSON must already contain an AutoshipOrder object with a ShipMethod; if not,
		// the JSONException leaves jsonData unchanged and it is returned as-is.
		String jsonData = enm.getJsonData();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			JSONObject jsonAutoshipOrderOriginal = jsonObj.getJSONObject("AutoshipOrder");
            // The initial order takes its ship method from the stored autoship order.
            String jsonShipMethod = jsonAutoshipOrderOriginal.getString("ShipMethod");

			// The gson output replaces any stored InitialOrder as a whole, so the ship method has
			// to be added back onto it.
			String result = gson.toJson(initialOrder);
			JSONObject jsonInitialOrder = new JSONObject(result);
			jsonInitialOrder.put("ShipMethod", jsonShipMethod);
			jsonObj.put("InitialOrder",jsonInitialOrder);
			
			JSONArray jsonProductList = new JSONArray();
			List<Product> products = getOrderProducts();
			for (Product product : products) {
				JSONObject jsonProduct = new JSONObject();
				jsonProduct.put("Name", product.name);
				jsonProduct.put("Price", product.Price);
				jsonProduct.put("PV", product.PV);
				jsonProduct.put("Path", product.path);
				jsonProduct.put("Sku", product.Sku);
				jsonProduct.put("Qty", product.Qty);
				jsonProductList.put(jsonProduct);
			}
			// A flat per-product summary is stored under InitialOrderProducts, next to the order
			// items.
			jsonObj.put("InitialOrderProducts", jsonProductList);
			
			result = gson.toJson(mTotals);
			jsonObj.put("TOTALS", new JSONObject(result));
			jsonData = jsonObj.toString();
					
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return jsonData;
	}
	
    @Override
    public void calculateTotals(){
		// Resetting first keeps repeated calls consistent; an empty order ends with total, PV and
		// subtotal at 0.
		mTotals.initialOrderTotal = 0;
		mTotals.initialOrderPv = 0;
		mTotals.initialOrderSubtotal = 0;
		List<Product> products = getOrderProducts();
	    for (Product product: products){
	    	mTotals.initialOrderTotal = mTotals.initialOrderTotal + (product.Price*product.Qty);
	    	// The int cast truncates the running PV sum on each pass, so PV 1.5 with Qty 1 on two
	    	// products gives 1, then 2.
	    	mTotals.initialOrderPv = (int) (mTotals.initialOrderPv + product.PV*product.Qty);
	    	// Subtotal mirrors the running total: Price 8 x Qty 3 gives 24 for both.
	    	mTotals.initialOrderSubtotal = mTotals.initialOrderTotal;
	    }
	    mTotals.calculate();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Uses loader id 10; restartLoader replaces any earlier loader with that id and rebuilds
		// it through onCreateLoader.
		super.onActivityCreated(savedInstanceState);
		// calling the CursorLoader
		getLoaderManager().restartLoader(10, null, this);
	}
	
}
