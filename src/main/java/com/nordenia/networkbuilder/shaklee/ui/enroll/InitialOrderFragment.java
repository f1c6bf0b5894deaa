/*
 * Enrollment step that lists initial-order products for the fragment's "MemberType" argument,
 * totals the chosen items and writes them into the enrollment JSON. The loader selects products
 * whose custom1 starts with I:: and whose price list and custom5 equal the member type, plus a
 * second selection for custom1 starting I:F. calculateTotals fills mTotals, which Next checks
 * before moving on, and toJson adds the order, a product summary and the totals to the JSON held
 * by EnrollmentNavegationManager.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.shaklee.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.shaklee.ui.enroll.ProductListFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitialOrderFragment extends ProductListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(
				getActivity());
		String title = enm.getFragmentTitle(this);

		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__next), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Next does nothing until calculateTotals has produced a positive
						// subtotal.
						if (mTotals.initialOrderSubtotalAmount > 0) {
							moveToNextFragment();
						}
					}

				}, getActivity());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns a new CursorLoader
		String memberType = getArguments().getString("MemberType");

		String selection = "products.custom1 like 'I::%' AND prices_lists.priceList = '"
				+ memberType + "' AND products.custom5 = '" + memberType + "'";
		StencilContentUri scu = new StencilContentUri(getActivity());

		// Rows sort by custom4 ascending; the featured-products selection goes to the loader
		// alongside the main one.
		return new ProductCursorLoader(getActivity(),
				scu.getProductPriceUri(),
				Product.ProductsQuery.PROJECTION, selection, null,
				"products.custom4 ASC", false, getFeaturedProductsSelection());
	}
	
	@Override
	public String getFeaturedProductsSelection() {
		String memberType = getArguments().getString("MemberType");

		// Same member-type filters as the main query, but custom1 must start with I:F.
		String selection = "products.custom1 like 'I:F%'";
		return new StringBuilder(selection).append(" AND ")
				.append("prices_lists").append(".")
				.append("priceList").append(" = '")
				.append(memberType).append("' AND ")
				.append("products").append(".")
				.append("custom5").append(" = '")
				.append(memberType).append("'").toString();

	}
	
	@Override
	public String toJson() {
		InitialOrder initialOrder = new InitialOrder();
		initialOrder.setOrderItems(getOrderItems());

		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(
				getActivity());
		// Starts from the enrollment JSON already stored and adds to it, so keys written by
		// earlier steps are kept.
		String jsonData = enm.getJsonData();

		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			String result = gson.toJson(initialOrder);
			JSONObject jsonInitialOrder = new JSONObject(result);

			jsonObj.put("InitialOrder", jsonInitialOrder);

			// A flat summary of each ordered product, stored beside the Gson form under
			// InitialOrderProducts.
			JSONArray jsonProductList = new JSONArray();

			List<Product> products = getOrderProducts();

			for (Product product : products) {
				JSONObject jsonProduct = new JSONObject();
				jsonProduct.put("Price", product.Price);
				jsonProduct.put("PV", product.PV);
				jsonProduct.put("UV", product.UV);
				jsonProduct.put("Sku", product.Sku);
				jsonProduct.put("Qty", product.Qty);
				jsonProduct.put("Path", product.path);
				jsonProduct.put("Name", product.name);
				jsonProductList.put(jsonProduct);
			}

			jsonObj.put("InitialOrderProducts", jsonProductList);

			// Adding totals to order json

			result = gson.toJson(mTotals);
			// mTotals is serialized whole under TOTALS.
			jsonObj.put("TOTALS", new JSONObject(result));

			jsonData = jsonObj.toString();

		} catch (JSONException e) {
			// On a JSONException jsonData has not yet been reassigned, so the stored JSON comes
			// back without this step's additions.
			e.printStackTrace();
		}

		return jsonData;
	}

	@Override
	public void calculateTotals() {
		// Totals are reset first so that repeated calls recompute rather than add to earlier sums;
		// initialOrderTotalAmount is zeroed but not summed in this loop.
		mTotals.initialOrderTotalAmount = 0;
		mTotals.initialOrderTotalPV = 0;
		mTotals.initialOrderTotalUV = 0;
		mTotals.initialOrderSubtotalAmount = 0;

		List<Product> products = getOrderProducts();

		for (Product product : products) {
			// Each line adds unit value times quantity, e.g. PV 10 at Qty 3 adds 30.
			mTotals.initialOrderTotalPV += product.PV * product.Qty;
			mTotals.initialOrderTotalUV += product.UV * product.Qty;
			mTotals.initialOrderSubtotalAmount += product.Price * product.Qty;

		}

		mTotals.calculate();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader with id 10 discards any earlier loader under that id, so the query reruns
		// with the current MemberType.
		getLoaderManager().restartLoader(10, null, this);

	}
}
