/*
 * Shows the autoship product list, lets the user set quantities and pick a frequency, and writes
 * the result into the shared autoship JSON before moving to the next screen. The loader selects
 * products whose custom1 starts with "A::", plus a featured set starting with "A:F". Both sets are
 * limited to the price list and custom5 matching the "MemberType" argument. The action bar's next
 * button calls moveToNextFragment, which recomputes totals, stores the toJson output through
 * AutoshipNavegationManager and passes MemberType on to the next fragment. The frequency spinner
 * is filled from the "AutoShipFrequency_en" setting in onViewCreated, before toJson reads it.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Frequency;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.enroll.ProductListFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoShipFragment extends ProductListFragment {
    
    /**
     * Assigned in onViewCreated and read by toJson, so toJson depends on the view having been
     * created first.
     */
    private Spinner spinnerFrecuency;
    
    @Inject private CommonsService commonModuleManager;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.networkbuilder__fragment_autoship_order, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);
        // The next button only advances when mTotals.autoshipOrderSubtotal is positive, so with an
        // empty cart (subtotal 0) a tap does nothing.
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTotals.autoshipOrderSubtotal > 0) {
                    moveToNextFragment();
                }
            }
        }, getActivity());
        // The spinner must be found before loadSettingsData, which sets its adapter.
        spinnerFrecuency = (Spinner) view.findViewById(R.id.limu__initialorder_frequency_spinner);
        loadSettingsData();
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String venues = "products.custom1 like 'A::%'";
        String MemberType = null;
        MemberType = getArguments().getString("MemberType");
        String venuesSelection = venues;
        // For a MemberType of "X" this appends " AND prices_lists.priceList = 'X' AND
        // products.custom5 = 'X'" to the LIKE filter.
        venuesSelection += " AND " + "prices_lists" + "." + "priceList" + " = " + "'" + MemberType + "'"
                + " AND " + "products" + "." + "custom5" + " = " + "'" + MemberType + "'";
        StencilContentUri suri = new StencilContentUri(getActivity());
        // The featured selection goes to the loader, which runs it as a separate query; both lists
        // are sorted by custom4 ascending.
        return new AutoshipProductCursorLoader(getActivity(), suri.getProductPriceUri(), Product.ProductsQuery.PROJECTION,
                venuesSelection, null, "products.custom4 ASC", getFeaturedProductsSelection());
    }
    
    @Override
    public String getFeaturedProductsSelection() {
        String MemberType = null;
        MemberType = getArguments().getString("MemberType");
        // Featured products are those whose custom1 begins with "A:F", a narrower prefix than the
        // "A::" used for the main list.
        String venuesSelection = "products.custom1 like 'A:F%'";
        venuesSelection += " AND " + "prices_lists" + "." + "priceList" + " = " + "'" + MemberType + "'"
                + " AND " + "products" + "." + "custom5" + " = " + "'" + MemberType + "'";
        return venuesSelection;
    }
    
    private void loadSettingsData() {
        JSONArray frecuencyJson = null;
        String frecuencyValue = null;
        // All settings are scanned; if the key appears more than once, the last match wins, and if
        // it is absent the spinner is left without an adapter.
        List<Setting> settings = commonModuleManager.getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.getKey().equals("AutoShipFrequency_en")) {
                frecuencyValue = setting.getValue();
            }
        }
        if (frecuencyValue != null) {
            try {
                // The value must be a JSON array of objects, each with "id" and "description";
                // malformed text or a missing key throws JSONException, which is caught below and
                // leaves the spinner unpopulated.
                frecuencyJson = new JSONArray(frecuencyValue);
                List<Frequency> frequencies = new ArrayList<Frequency>();
                for (int i = 0; i < frecuencyJson.length(); i++) {
                    JSONObject stateObj = frecuencyJson.getJSONObject(i);
                    Frequency state = new Frequency();
                    state.id = stateObj.getString("id");
                    state.description = stateObj.getString("description");
                    frequencies.add(state);
                }
                // ArrayAdapter shows each Frequency through its toString.
                ArrayAdapter<Frequency> frequencyAdapter = new ArrayAdapter<Frequency>(getActivity(),
                        R.layout.networkbuilder__dropdown_item_1line, frequencies);
                frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerFrecuency.setAdapter(frequencyAdapter);
                // The first frequency is preselected so that toJson gets a non-null item whenever
                // the list is non-empty.
                spinnerFrecuency.setSelection(0);
                spinnerFrecuency.setVisibility(View.VISIBLE);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Genera la lista de orderItems para Autoship
     */
    protected List<OrderItem> getAutoshipOrderItems() {
        // Only products with a positive quantity become order items, and each item carries just
        // Sku and Qty.
        List<OrderItem> items = new ArrayList<OrderItem>();
        List<Product> products = getOrderProducts();
        for (Product product : products) {
            if (product.Qty > 0) {
                OrderItem orderItem = new OrderItem();
                orderItem.Qty = product.Qty;
                orderItem.Sku = product.Sku;
                items.add(orderItem);
            }
        }
        return items;
    }
    
    @Override
    public String toJson() {
        // The item is null when the spinner has no adapter or no entries, in which case the
        // autoship day is left as saved.
        Frequency freq = (Frequency) spinnerFrecuency.getSelectedItem();
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        // The saved JSON is the starting point, and it is returned unchanged if any parse or put
        // below throws JSONException.
        String jsonData = enm.getJsonData();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            // If "PLACE_AUTOSHIP_TAG" is missing, getJSONObject throws JSONException, so the
            // method falls back to returning the saved jsonData.
            NBPlaceAutoship submitOrder = gson.fromJson(jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString(), NBPlaceAutoship.class);
            AutoshipOrder autoshipOrder = submitOrder.getAutoshipOrder();
            // The saved order items are replaced entirely by the current quantities, so items
            // whose quantity dropped to zero disappear.
            autoshipOrder.setOrderItems(getAutoshipOrderItems());
            // When a frequency is selected, its id is stored as the autoship day.
            if (freq != null) {
                autoshipOrder.setAutoshipDay(freq.id); // set frecuency
            }
            submitOrder.setAutoshipOrder(autoshipOrder);
            // The order is written back under the same key, so the other NBPlaceAutoship fields
            // survive the round trip.
            jsonObj.put("PLACE_AUTOSHIP_TAG", new JSONObject(gson.toJson(submitOrder)));
            
            // Guardamos los productos que se seleccionaron en el tag AutoshipOrderProducts
            JSONArray jsonProductList = new JSONArray();
            JSONObject jsonProduct;
            // Every product from getOrderProducts is written here, without the positive-quantity
            // filter used for the order items.
            List<Product> products = getOrderProducts();
            for (Product product : products) {
                jsonProduct = new JSONObject();
                jsonProduct.put("Name", product.name);
                jsonProduct.put("Price", product.Price);
                jsonProduct.put("PV", product.PV);
                jsonProduct.put("Path", product.path);
                jsonProduct.put("Sku", product.Sku);
                jsonProduct.put("Qty", product.Qty);
                jsonProductList.put(jsonProduct);
            }
            jsonObj.put("AutoshipOrderProducts", jsonProductList);
            
            // Totals
            String result = gson.toJson(mTotals);
            // The totals are saved so that AutoshipProductCursorLoader can restore mTotals when
            // the list reloads.
            jsonObj.put("TOTALS", new JSONObject(result));
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    }
    
    @Override
    public void calculateTotals() {
        // Totals are reset before summing so that repeated calls don't accumulate; for example,
        // price 10 × qty 2 plus price 5 × qty 1 gives a total of 25. With no products, the
        // subtotal stays 0.
        mTotals.autoshipOrderTotal = 0L;
        mTotals.autoshipOrderPv = 0;
        mTotals.autoshipOrderSubtotal = 0;
        List<Product> products = getOrderProducts();
        for (Product product : products) {
            mTotals.autoshipOrderTotal += product.Price * product.Qty;
            mTotals.autoshipOrderPv += product.PV * product.Qty;
            mTotals.autoshipOrderSubtotal = mTotals.autoshipOrderTotal;
        }
        mTotals.calculate();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader reruns the query and re-reads the saved JSON each time the activity is
        // created; 11 is this loader's id.
        getLoaderManager().restartLoader(11, null, this);
    }
    
    @Override
    public void moveToNextFragment() {
        try {
            // Totals are recomputed first so that the TOTALS written by toJson match the current
            // quantities.
            calculateTotals();
            AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
            enm.setJsonData(toJson());
            // The manager picks the next fragment from this one; reflection failures are caught
            // and printed, leaving the user on this screen.
            Fragment fragment = enm.next(this);
            String MemberType;
            MemberType = getArguments().getString("MemberType");
            Bundle extra = new Bundle();
            extra.putString("MemberType", MemberType);
            // The next fragment gets a fresh bundle holding only MemberType.
            fragment.setArguments(extra);
            ((MainActivity) getActivity()).addFragment(fragment);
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
    
}
