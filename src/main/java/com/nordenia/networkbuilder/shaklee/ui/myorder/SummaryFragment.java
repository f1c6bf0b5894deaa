/*
 * Shows the order summary for the current member type and lets the user edit it before moving on.
 * A loader (id 301) computes the order from a selection built from the "MemberType" argument, and
 * its result fills the product list, the alert icon and a totals panel that slides in and out. The
 * order JSON kept by MyOrderNavegationManager is the shared state: onResume reads the cart id from
 * it, each removal or quantity update rewrites its "Order.OrderItems", tells the dynamic catalog
 * service about the cart, and restarts the loader. Going forward writes the listed products and
 * the totals back into that JSON before the next fragment is added.
 */
package com.nordenia.networkbuilder.shaklee.ui.myorder;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.shaklee.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.shaklee.core.myorder.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.shaklee.core.myorder.entity.OrderResponse;
import com.nordenia.networkbuilder.shaklee.ui.enroll.pojo.OrderTotal;
import com.nordenia.networkbuilder.shaklee.ui.myorder.adapters.SummaryAdapter;
import com.nordenia.networkbuilder.shaklee.ui.myorder.loaders.SummaryLoader;
import com.nordenia.networkbuilder.shaklee.ui.widget.TotalsView;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the callback for loader 301 and the adapter's remove listener, so every edit made
 * in the list ends in a fresh calculation.
 */
public class SummaryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<CalculateOrderResponse>, SummaryAdapter.RemoveListener  {

    private SummaryAdapter mSummaryAdapter;
    protected TotalsView mTotalsView;
    /**
     * Filled from the loaded order total, shown in mTotalsView, and serialized under "TOTALS" by
     * toJson.
     */
    protected Totals mTotals = new Totals();
    private Animation slideIn;
    /**
     * Its visibility also gates navigation: the Next action only proceeds while it is INVISIBLE.
     */
    private ImageView alertImageView;
    private boolean hideDecimalPrice;
    /**
     * Set in onResume from the "CartId" key; while null or empty the cart service calls in
     * onRemove and update are skipped.
     */
    private String cartId;
    /**
     * Shown in onCreateLoader and cleared in onLoadFinished, so each loader restart shows a new
     * dialog.
     */
    private DialogFragment progress;
    @Inject
    private Application application;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private MessagingModuleManager messagingModuleManager;
    @Inject
    private DynamicCatalogService dynamicCatalogService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.networkbuilder__fragment_myorder_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyOrderNavegationManager navigationManager = new MyOrderNavegationManager(getActivity());
        String title = navigationManager.getFragmentTitle(this);

        if (title == null) {
            title = getString(R.string.myorder_title_products);
        }

        // Boolean.valueOf yields true only for the text "true" in any case; any other resource
        // text gives false.
        hideDecimalPrice = Boolean.valueOf(application.getString(R.bool.ValuesDecimalDigits));

        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while the list is empty or the conflict alert is visible.
                if (mSummaryAdapter.getCount() > 0 && alertImageView.getVisibility() == View.INVISIBLE) {
                    moveToNextFragment();
                }
            }
        }, getActivity());

        Button totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAllButtonClick();
            }
        });

        mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);

        // slideIn makes the panel visible as it starts so it is seen while sliding up; slideOut
        // sets GONE only at its end, which is the state onAllButtonClick checks.
        slideIn = AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_in_up);

        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTotalsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}
        });

        final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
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

        ListView productsList = (ListView) view.findViewById(R.id.networkbuilder__myorder_products_list);
        mSummaryAdapter = new SummaryAdapter(getActivity(), hideDecimalPrice);
        productsList.setAdapter(mSummaryAdapter);
        mSummaryAdapter.setRemoveListener(this);

        // Totals start at zero until a loaded order total replaces them.
        mTotals.total = 0;
        alertImageView = (ImageView) view.findViewById(R.id.summary_enroll_alert_iv);
    }

    @Override
    public void onResume() {
        super.onResume();

        MyOrderNavegationManager navigationManager = new MyOrderNavegationManager(getActivity());
        String jsonData = navigationManager.getJsonData();

        // A bad or missing stored JSON is only printed, and cartId keeps its previous value.
        try {
            JSONObject jsonObj = new JSONObject(jsonData);

            if (jsonObj.has("CartId")) {
                cartId = jsonObj.getString("CartId");
            }
        } catch(NullPointerException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader rather than initLoader forces a fresh calculation each time; onRemove and
        // update reuse the same id 301.
        getLoaderManager().restartLoader(301, null, this);
    }

    protected void onAllButtonClick() {
        // The slide-in only starts from GONE, so taps while the panel is shown or sliding do not
        // restart it.
        if (mTotalsView.getVisibility() == View.GONE) {
            mTotalsView.startAnimation(slideIn);
        }
    }

    /**
     * Any of the caught checked exceptions is printed and navigation simply does not happen.
     */
    public void moveToNextFragment(){
        try {
            MyOrderNavegationManager navigationManager = new MyOrderNavegationManager(getActivity());
            // The updated JSON is stored before next() so the following fragment reads the current
            // items and totals.
            navigationManager.setJsonData(toJson());
            Fragment fragment = navigationManager.next(this);

            // MemberType is copied so the next fragment receives the same member type.
            String memberType = getArguments().getString("MemberType");
            Bundle extra = new Bundle();
            extra.putString("MemberType", memberType);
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

    /**
     * Parses the stored JSON as a SubmitOrder, replaces its order items with the listed products,
     * and adds the totals; on any exception the text read from the navigation manager is returned
     * unchanged.
     */
    public String toJson() {
        MyOrderNavegationManager navigationManager = new MyOrderNavegationManager(getActivity());
        String jsonData = navigationManager.getJsonData();
        try {
            SubmitOrder submitOrder = gson.fromJson(jsonData, SubmitOrder.class);
            Order order = submitOrder.getOrder();
            if (order == null) {
                order = new Order();
            }
            order.setOrderItems(getOrderItems());
            submitOrder.setOrder(order);
            String submitOrderJson = gson.toJson(submitOrder);
            JsonElement jsonElement = new JsonParser().parse(submitOrderJson);
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            String mTotalsJson = gson.toJson(mTotals);
            JsonElement mTotalsElement = new JsonParser().parse(mTotalsJson);
            JsonObject mTotalsObject = mTotalsElement.getAsJsonObject();
            // Totals are serialized on their own and merged into the JSON tree as "TOTALS" next to
            // the SubmitOrder fields.
            jsonObject.add("TOTALS", mTotalsObject);
            jsonData = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonData;
    }

    /**
     * Converts each product with a positive quantity through createOrderItem; for quantities 2, 0
     * and 1 the result holds two items.
     */
    protected List<OrderItem> getOrderItems(){
        List<OrderItem> items = new ArrayList<OrderItem>();
        List<Product> products = getOrderProducts();

        for (Product product : products) {
            if (product.Qty > 0) {
                items.add(product.createOrderItem());
            }
        }
        return items;
    }

    /**
     * Copies the adapter's items before filtering, so the result is a new list and not the
     * adapter's.
     */
    protected List<Product> getOrderProducts(){
        List<Product> items = new ArrayList<Product>();
        List<Product> products = new ArrayList<Product>();
        products.addAll(mSummaryAdapter.getItems());

        for (Product product : products) {
            if (product.Qty > 0) {
                items.add(product);
            }
        }
        return items;
    }

    /**
     * The "MemberType" argument is required, since equals is called on it directly.
     */
    @Override
    public Loader<CalculateOrderResponse> onCreateLoader(int arg0, Bundle arg1) {
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);
        String selection = null;
        String memberType = getArguments().getString("MemberType");
        // "Promoter" adds a custom1 prefix filter to the price-list and custom5 match, "Customer"
        // loads with no selection, and any other type matches price list and custom5 only.
        if (memberType.equals("Promoter")) {
            selection = "products.custom1 like 'o::%' AND prices_lists.priceList = '" + memberType +"' AND products.custom5 = '" + memberType + "'";
        } else if (memberType.equals("Customer")) {
            selection = null;
            memberType = "Customer";
        } else {
            selection = "prices_lists.priceList = '" + memberType + "' AND products.custom5 = '" + memberType + "'";
        }
        return new SummaryLoader(getActivity(), selection, null, null, messagingModuleManager, mobileLibraryManager, memberType);
    }

    @Override
    public void onLoadFinished(Loader<CalculateOrderResponse> arg0, CalculateOrderResponse response) {
        // Dismissal is posted so the dialog fragment transaction runs after this loader callback
        // returns rather than inside it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                dismissDialogOnTop(progress);
                progress = null;
            }
        });
        mSummaryAdapter.clear();
        // Null lists are replaced with empty ones so addAll and the conflict loop below always
        // have a list to work with.
        if(response.items == null){
            response.items =  new ArrayList<Product>();
        }
        if(response.getOrder().items == null){
            response.getOrder().items = new ArrayList<>();
        }
        mSummaryAdapter.addAll(response.items);

        //Get information about of OrderTotal from CalculateOrderResponse
        OrderResponse orderResponse = response.getOrder();
        OrderTotal orderTotal = orderResponse.getOrderTotal();
        ResponseStatus responseStatus = orderResponse.getResponseStatus();

        // On error code "2001" only the error dialog is shown; the alert icon and totals are left
        // as they were.
        if (responseStatus != null && responseStatus.ErrorCode != null && responseStatus.ErrorCode.equals("2001")) {
            showDialogError();
        } else {
            boolean hasConflict = false;

            // A product counts as a conflict only if flagged and its Sku is not among the
            // adapter's back-order skus.
            for(Product product : response.items){
                if(product.hasConflict && !mSummaryAdapter.getBckOrderSkus().contains(product.Sku)){
                    hasConflict = true;
                }
            }

            // The alert needs both a conflict and a non-empty error code: one conflicting product
            // with code "X" shows it and blocks Next, while the same product with an empty code
            // hides it.
            if (hasConflict && responseStatus != null && responseStatus.ErrorCode != null && responseStatus.ErrorCode.length() > 0) {
                alertImageView.setVisibility(View.VISIBLE);
            } else {
                alertImageView.setVisibility(View.INVISIBLE);
            }

            // With no order total the previous totals stay in the panel.
            if (orderTotal != null) {
                //Set information by TotalsView
                mTotals.initialOrderTotalAmount = orderTotal.getTotalAmount();
                mTotals.initialOrderSubtotalAmount = orderTotal.getSubtotalAmount();
                mTotals.initialOrderTaxPercent = orderTotal.getTaxPercent();
                mTotals.initialOrderTaxAmount = orderTotal.getTaxAmount();
                mTotals.initialOrderShippingCost = orderTotal.getShippingCost();
                mTotals.initialOrderShipTaxPercent = orderTotal.getShipTaxPercent();
                mTotals.initialOrderShippingTax = orderTotal.getShippingTax();
                mTotals.initialOrderAdjustment = orderTotal.getAdjustment();
                // The (int) casts drop any fractional part of PV and UV.
                mTotals.initialOrderTotalPV = (int) orderTotal.getTotalPV();
                mTotals.initialOrderTotalUV = (int) orderTotal.getTotalUV();
                mTotals.initialOrderTaxCode = orderTotal.getTaxCode();
                mTotals.initialOrderShipTaxCode = orderTotal.getShipTaxCode();
                mTotals.initialOrderSalesTaxableAmount = orderTotal.getSalesTaxableAmount();
                mTotals.calculate();
                mTotalsView.setTotals(mTotals);
            }
        }

    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it leaves this screen.
     */
    private void showDialogError(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder
                .setMessage(getString(com.nordenia.networkbuilder.R.string.stencil__enroll_summary_error))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                                getFragmentManager().popBackStack();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onLoaderReset(Loader<CalculateOrderResponse> arg0) {}

    @Override
    public void onRemove(Product item) {
        // If parsing fails, jsonData still holds the text read here, so that text is saved back
        // and the loader still restarts.
        MyOrderNavegationManager navegationManager = new MyOrderNavegationManager(getActivity());
        String jsonData = navegationManager.getJsonData();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            JSONObject jsonOrder = jsonObj.getJSONObject("Order");
            double total = 0;

            // Parsed into an Order to work with typed items; only the resulting "OrderItems" array
            // is written back into the original JSON, so the other fields of "Order" keep their
            // values.
            Order order = gson.fromJson(jsonOrder.toString(), Order.class);

            for (OrderItem localItem : order.getOrderItems()) {
                // Only the first item with the same Sku is removed, and break ends the loop right
                // after the removal so it doesn't go on over the changed list.
                if(localItem.Sku.equals(item.Sku)){
                    order.getOrderItems().remove(localItem);
                    break;
                }
            }

            // Sums the items left after the removal plus the removed item, which the delete call
            // subtracts again. For example, 10.0 × 2 left and 5.0 × 1 removed sends 25.0.
            for (OrderItem localItem : order.getOrderItems()) {
                total += (localItem.Price * localItem.Qty);
            }
            total += item.Price * item.Qty;

            String jsonOrders = gson.toJson(order);
            JSONArray array = new JSONObject(jsonOrders).getJSONArray("OrderItems");

            jsonOrder.put("OrderItems", array);
            jsonObj.put("Order", jsonOrder);
            jsonData = jsonObj.toString();

            // Without a cart id only the local JSON changes.
            if (cartId != null && cartId.length() > 0) {
                dynamicCatalogService.deleteCartItem(cartId, item.Sku, String.valueOf(item.Price), String.valueOf(item.Qty), String.valueOf(total), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Saving before the restart lets the loader compute from the list without the removed
        // item.
        navegationManager.setJsonData(jsonData);
        getLoaderManager().restartLoader(301, null, this);
    }

    @Override
    public void update(Product item) {
        MyOrderNavegationManager navegationManager = new MyOrderNavegationManager(getActivity());
        String jsonData = navegationManager.getJsonData();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            JSONObject jsonOrder = jsonObj.getJSONObject("Order");

            Order order = gson.fromJson(jsonOrder.toString(), Order.class);

            // Removing and re-adding the same object moves it to the end of the list; for a
            // conflicting product its quantity becomes the available quantity first.
            for (OrderItem localItem : order.getOrderItems()) {
                if(localItem.Sku.equals(item.Sku)){
                    order.getOrderItems().remove(localItem);
                    if(item.hasConflict){
                        localItem.Qty = item.availQty;
                    }
                    order.getOrderItems().add(localItem);
                    break;
                }
            }

            double total = 0;
            // The total covers only the other SKUs: with 10.0 × 2 and 4.0 × 1 besides the edited
            // item, 24.0 is sent.
            for (OrderItem localItem : order.getOrderItems()) {
                if(!localItem.Sku.equals(item.Sku)){
                    total += (localItem.Price * localItem.Qty);
                }
            }

            String jsonOrders = gson.toJson(order);
            JSONArray array = new JSONObject(jsonOrders).getJSONArray("OrderItems");

            jsonOrder.put("OrderItems", array);
            jsonObj.put("Order", jsonOrder);
            jsonData = jsonObj.toString();

            // The product's own Qty is sent, not the available quantity set on the stored item.
            if (cartId != null && cartId.length() > 0) {
                dynamicCatalogService.updateCartItem(cartId, item.Sku, String.valueOf(item.Price), String.valueOf(item.Qty), String.valueOf(total), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        navegationManager.setJsonData(jsonData);
        getLoaderManager().restartLoader(301, null, this);
    }

}
