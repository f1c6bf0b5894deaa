/*
 * Shows a searchable product list for an order and keeps running totals as quantities change.
 * Loader 201 queries products filtered by the MemberType argument and the search text, and hands
 * both the cursor and the loader's per-SKU map to ProductsAdapter. Every adapter change reaches
 * mDataSetObserver, which recomputes totals, refreshes the sliding totals panel and turns off
 * drawer navigation once the total is positive. Next either raises a purchase notice or, when the
 * total is positive, writes the chosen items and totals into the saved order JSON and opens the
 * following fragment. Callers must supply the MemberType argument.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.myorder.adapters.ProductsAdapter;
import com.nordenia.networkbuilder.ui.myorder.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;

    protected ListView productsList;

    protected Button totalsBtn;

    protected MyOrderTotalsView mTotalsView;

    /**
     * Reused across recalculations; calculateTotals resets only the initial-order fields before
     * summing.
     */
    protected Totals mTotals = new Totals();

    protected ProductsAdapter mProductsAdapter;

    private Animation slideIn;

    /**
     * Null means no search filter; onQueryTextChange maps empty text to null.
     */
    private String cursorFilter;

    private SearchView searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.networkbuilder__fragment_myorder_products, container, false);
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup views

        // Custom Actionbar
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
        // Uses the default title when the navigation manager has none for this fragment.
        String title = enm.getFragmentTitle(this);
        if (title == null)
            title = getString(R.string.myorder_title_products);
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When validatePurchaseExpiration returns true, the purchase notice is shown and
                // the user does not advance.
                if (authenticatorService.validatePurchaseExpiration()) {
                    BaseFragmentActivity.notifyPurchase();
                }else{
                    moveToNextFragment();
                }

            }
        }, getActivity());

        totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(this);

        // List
        productsList = (ListView) view.findViewById(R.id.networkbuilder__myorder_products_list);
        mProductsAdapter = new ProductsAdapter(getActivity(), null, 0);
        // Registered here and unregistered in onDestroyView, so the observer lives as long as this
        // view.
        mProductsAdapter.registerDataSetObserver(mDataSetObserver);
        productsList.setAdapter(mProductsAdapter);

        // Sliding totals view
        mTotalsView = (MyOrderTotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
        
        // Search View
        searchView = (SearchView) view.findViewById(R.id.networkbuilder__myorder_searchview);
        
        // Changing the color of the query string
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        textView.setTextColor(Color.WHITE);

        searchView.setOnQueryTextListener(this);

        // Starting the slide-in shows the panel and forces a recompute, so it never opens with
        // stale totals.
        slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Make visible and update content
                mTotalsView.setVisibility(View.VISIBLE);
                mDataSetObserver.onChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}
        });

        // The panel becomes GONE only when the animation ends; onAllButtonClick relies on that
        // state to allow reopening.
        final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Make invisible
                mTotalsView.setVisibility(View.GONE);
            }
        });

        Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTotalsView.startAnimation(slideOut);
            }
        });
    }

    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A NullPointerException anywhere in this block is swallowed, leaving the previous
            // totals on screen.
            try{
                calculateTotals();
                mTotalsView.setTotals(mTotals.total, mTotals.totalPv);
                // Once the order has a positive total, drawer navigation is turned off; nothing
                // here turns it back on.
                if (mTotals.total > 0 && mDrawerItemClickListener.isNavigationAllowed()){
                    mDrawerItemClickListener.setNavigationAllowed(false);
                }
            }catch (NullPointerException e){
            }
        };
    };

    @Override
    public void onDestroyView() {
        mProductsAdapter.unregisterDataSetObserver(mDataSetObserver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v == totalsBtn) {
            onAllButtonClick();
        }
    }

    public void moveToNextFragment() {
        try {
            calculateTotals();
            // With a zero total nothing happens and the user stays on this screen.
            if (mTotals.total > 0) {
                MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
                // The saved JSON is updated before next() so the following fragment reads the
                // current items.
                enm.setJsonData(toJson());

                Fragment fragment = enm.next(this);

               // MemberType is passed on to the next fragment; getArguments must not be null here.
               String memberType = getArguments().getString("MemberType");
               Bundle extra = new Bundle();
               extra.putString("MemberType", memberType);
               fragment.setArguments(extra);

                ((MainActivity) getActivity()).addFragment(fragment);
            }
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

    protected void onAllButtonClick() {
        // Only starts when the panel is hidden, so taps while it is shown do not restart the
        // animation.
        if (mTotalsView.getVisibility() == View.GONE)
            mTotalsView.startAnimation(slideIn);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ProductCursorLoader localProductCursorLoader = (ProductCursorLoader) loader;
        // The adapter gets the loader's SKU-to-Product map along with the cursor.
        mProductsAdapter.swapCursor(data, localProductCursorLoader.getOrderItems());

        // An empty result, including a search with no match, shows a long toast.
        int count = mProductsAdapter.getCount();
        if (count == 0) {
            Toast.makeText(getActivity(), getString(R.string.stencil__order_no_matches),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the old cursor so the adapter stops reading it once the loader resets.
        mProductsAdapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String memberType = getArguments().getString("MemberType");
        // With MemberType "Retail" this yields products.custom1 like 'o::%' AND
        // prices_lists.priceList = 'Retail' AND products.custom5 = 'Promoter'.
        String selection = "products.custom1 like 'o::%'" + " AND " + "prices_lists.priceList" + " = '"
                + memberType + "'" + " AND " + "products.custom5" + " = 'Promoter'";

        // Add search filter if needed
        if (cursorFilter != null) {
            // Escape quotes so the search text stays inside the SQL string literal
            String escapedFilter = cursorFilter.replace("'", "''");
            // Search text O'Neil becomes O''Neil, matched as a substring of either the name or the
            // SKU.
            selection = selection + " AND (" + "products" + "." + "name" + " like '%" + escapedFilter + "%'" + " OR "
                    + "products" + "." + "sku like '%" + escapedFilter + "%'" + ")";
        }

        StencilContentUri content = new StencilContentUri(getActivity());
        // Rows are sorted by products.custom4 ascending.
        return new ProductCursorLoader(getActivity(), content.getProductPriceUri(), Product.ProductsQuery.PROJECTION,
                selection, null, "products.custom4 ASC");
    }

    protected List<OrderItem> getOrderItems() {
        // Builds one OrderItem per product with a positive Qty, using createOrderItem.
        List<OrderItem> items = new ArrayList<OrderItem>();
        List<Product> products = getOrderProducts();
        for (Product product : products) {
            if (product.Qty > 0)
                items.add(product.createOrderItem());
        }
        return items;
    }

    protected List<Product> getOrderProducts() {
        List<Product> items = new ArrayList<Product>();
        List<Product> products = new ArrayList<Product>();
        // Iterates a new list that holds the adapter's items rather than the adapter's own list.
        products.addAll(mProductsAdapter.getItems());
        for (Product product : products) {
            if (product.Qty > 0) {
                items.add(product);
            }
        }
        return items;
    }

    public void calculateTotals() {
        // Reset before summing so repeated calls do not add up.
        mTotals.initialOrderTotal = 0;
        mTotals.initialOrderPv = 0;

        List<Product> products = getOrderProducts();
        for (Product product : products) {
            // A Price of 12.5 with Qty 2 adds 25.
            mTotals.initialOrderTotal += product.Price * product.Qty;
            // The running sum is cast to int at every step, so any fractional part is dropped per
            // product, not once at the end.
            mTotals.initialOrderPv = (int) (mTotals.initialOrderPv + product.PV * product.Qty);
        }
        mTotals.calculate();
    }

    public String toJson() {
        // Reads the saved order JSON, replaces its items with the current selection and adds
        // totals under TOTALS, the key the enrollment loader reads. On JSONException it returns
        // the saved data unchanged.
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
        String jsonData = enm.getJsonData();
        try {
            SubmitOrder submitOrder = gson.fromJson(jsonData, SubmitOrder.class);
            Order order = submitOrder.getOrder();
            // Starts a fresh Order when the saved data has none.
            if (order == null)
                order = new Order();

            order.setOrderItems(getOrderItems());
            submitOrder.setOrder(order);
            JSONObject jsonObj = new JSONObject(gson.toJson(submitOrder));
            String mTotalsJson = gson.toJson(mTotals);
            jsonObj.put("TOTALS", new JSONObject(mTotalsJson));
            jsonData = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader reruns the query with the current filter each time; ID 201 is shared with
        // onQueryTextChange.
        getLoaderManager().restartLoader(201, null, this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The filter is already applied on every change, so submitting only hides the keyboard.
        hideKeyboard();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke restarts the loader, so the list follows the text as it is typed.
        cursorFilter = TextUtils.isEmpty(newText) ? null : newText;
        getLoaderManager().restartLoader(201, null, this);
        return true;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

}
