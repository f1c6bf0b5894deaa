/*
 * Shows the autoship products for the enrolling member's type and lets the user pick a shipping
 * frequency read from the app settings. onViewCreated builds the action bar's Next button, finds
 * the frequency spinner and fills it. onActivityCreated restarts loader 11, which calls
 * onCreateLoader to query products whose custom1 starts with 'A::', plus a featured set starting
 * with 'A:F'. calculateTotals fills the autoship fields of the inherited mTotals, and Next only
 * advances once the autoship subtotal is positive. toJson merges the chosen items, the frequency
 * id, a product summary and the totals into the enrollment JSON held by
 * EnrollmentNavegationManager.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Frequency;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.enroll.ProductListFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that shows the list of autoship order products.
 */
public class AutoShipFragment extends ProductListFragment {

	/**
	 * Frequency chooser, filled by loadSettingsData and read by toJson, so it must be found before
	 * either runs.
	 */
	private Spinner spinnerFrecuency;
	/**
	 * Supplies the settings list that loadSettingsData scans for the frequency options.
	 */
	@Inject
	private CommonsService commonModuleManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.stencil__fragment_enroll_autoshiporder,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Make the Action Bar elements
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__next), new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Advancing is blocked while the autoship subtotal is 0; calculateTotals
						// leaves it at 0 for an empty order.
						if (mTotals.autoshipOrderSubtotal > 0) {
							moveToNextFragment();
						}
					}
				}, getActivity());

		// The field must be set before loadSettingsData runs, because that method installs the
		// spinner's adapter.
		spinnerFrecuency = (Spinner) view.findViewById(R.id.limu__initialorder_frequency_spinner);
		loadSettingsData();

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String filter = null;
		// Because filter is null, the selection always starts from the custom1 prefix match
		// 'A::%'.
		String selection=filter != null ? "products.catalogId=? and products.name like '%"+filter+"%'" : "products.custom1 like 'A::%'";
		
		// Filter the products by MemberType.
		String memberType =  getArguments().getString("MemberType");
		// The price list and custom5 must both equal the MemberType argument, so the fragment
		// needs arguments that carry that key.
		selection = selection + " AND prices_lists.priceList = '" + memberType + "'" + " AND products.custom5 = '" + memberType + "'";
        StencilContentUri contentUriAcc = new StencilContentUri(getActivity());
		// Rows are sorted by custom4, and the featured selection is passed alongside the main one.
		return new ProductCursorLoader(getActivity(), contentUriAcc.getProductPriceUri(), Product.ProductsQuery.PROJECTION, selection, null,
				"products.custom4 ASC", true, getFeaturedProductsSelection());
	}
	

    @Override
    public String getFeaturedProductsSelection() {
	  	String memberType =  getArguments().getString("MemberType");
	  	String orderItemFeaturedfilter="products.custom1 like 'A:F%'";
    	// Uses the same member-type conditions as onCreateLoader, but for products whose custom1
    	// starts with 'A:F'.
    	return orderItemFeaturedfilter + " AND prices_lists.priceList = '" + memberType + "'" + " AND products.custom5 = '" + memberType + "'";
    }

	// Loads the autoship frequency options from the settings into the spinner.
	private void loadSettingsData(){
		String frecuecySetting = null;
		
		List<Setting> settings = commonModuleManager.getSettings();
		// There is no break, so if several settings share the key the last one wins; if none
		// matches, the spinner is left without an adapter.
		for (int i=0; i< settings.size(); i++){
			Setting setting = settings.get(i);
			if (setting.getKey().equals("AutoShipFrequency_en")){
				frecuecySetting = setting.getValue();
			}
		}
		

		if (frecuecySetting != null){
			try {
				// The value must be a JSON array of objects, each with string fields id and
				// description; a missing field throws, which skips the whole adapter setup.
				JSONArray jsonArray = new JSONArray(frecuecySetting);
				List<Frequency> shippingStatesCollection = new ArrayList<Frequency>();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					Frequency shippingState = new Frequency();
					shippingState.id= jsonObj.getString("id");
					shippingState.description = jsonObj.getString("description");
					shippingStatesCollection.add(shippingState);
				}

				ArrayAdapter<Frequency> frequencyAdapter = new ArrayAdapter<Frequency>(getActivity(), R.layout.networkbuilder__dropdown_item_1line, shippingStatesCollection);
				frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerFrecuency.setAdapter(frequencyAdapter);
				// The first option is preselected, so toJson finds a Frequency whenever the list
				// is non-empty.
				spinnerFrecuency.setSelection(0);
				spinnerFrecuency.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public String toJson() {
		// getSelectedItem returns null when no adapter was installed, so with missing or
		// unparsable settings no autoship day is set.
		Object selectedFrequency = spinnerFrecuency.getSelectedItem();
		Frequency freq = selectedFrequency instanceof Frequency ? (Frequency) selectedFrequency : null;
		AutoshipOrder autoshipOrder = new AutoshipOrder();
		autoshipOrder.setOrderItems(getOrderItems());
        if (freq != null) {
            autoshipOrder.setAutoshipDay(freq.id);
        }
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		// The stored JSON must contain an AutoshipOrder object with AutoshipAddress and
		// ShipMethod; otherwise the JSONException below fires before jsonData is reassigned, and
		// the earlier JSON is returned unchanged.
		String jsonData = enm.getJsonData();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			JSONObject jsonAutoshipOrderOriginal = jsonObj.getJSONObject("AutoshipOrder");
			JSONObject jsonAutoshipAddress = jsonAutoshipOrderOriginal.getJSONObject("AutoshipAddress");
            String jsonShipMethod = jsonAutoshipOrderOriginal.getString("ShipMethod");

			// The gson output replaces the stored AutoshipOrder as a whole, so the address and
			// ship method read above are copied into it to keep them.
			String result = gson.toJson(autoshipOrder);
			JSONObject jsonAutoshipOrder = new JSONObject(result);
			jsonAutoshipOrder.put("AutoshipAddress", jsonAutoshipAddress);
            jsonAutoshipOrder.put("ShipMethod", jsonShipMethod);
            jsonObj.put("AutoshipOrder",jsonAutoshipOrder);
			
			JSONArray jsonProductList = new JSONArray();
			List<Product> products = getOrderProducts();
			// A flat per-product summary is stored under AutoshipOrderProducts, alongside the
			// order items.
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
			jsonObj.put("AutoshipOrderProducts", jsonProductList);
			
			result = gson.toJson(mTotals);
			// TOTALS receives the whole mTotals object, not just the autoship fields.
			jsonObj.put("TOTALS", new JSONObject(result));
			jsonData = jsonObj.toString();
					
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return jsonData;
	}
	
	@Override
	public void calculateTotals(){
		// Resetting first lets repeated calls give the same result; an empty order ends with
		// total, PV and subtotal all at 0.
		mTotals.autoshipOrderTotal = 0;
		mTotals.autoshipOrderPv = 0;
		mTotals.autoshipOrderSubtotal = 0;
		List<Product> products = getOrderProducts();
	    for (Product product: products){
	    	mTotals.autoshipOrderTotal = mTotals.autoshipOrderTotal + (product.Price*product.Qty);
	    	// The int cast applies to the running sum on each pass, so a fractional PV is
	    	// truncated per product: two products with PV 2.5 and Qty 1 give 2, then 4, not 5.
	    	mTotals.autoshipOrderPv = (int) (mTotals.autoshipOrderPv + product.PV*product.Qty);
	    	// Subtotal mirrors the running total: Price 10 x Qty 2 plus Price 5 x Qty 1 gives 25
	    	// for both.
	    	mTotals.autoshipOrderSubtotal = mTotals.autoshipOrderTotal;
	    }
	    // Runs only after the loop, so it sees the final autoship figures.
	    mTotals.calculate();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The loader is restarted here with id 11; restartLoader replaces any earlier loader with
		// that id and calls onCreateLoader again.
		super.onActivityCreated(savedInstanceState);
		// calling the CursorLoader
		getLoaderManager().restartLoader(11, null, this);
	}
	
}
