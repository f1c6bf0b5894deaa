/*
 * Shows one stored cart and lets the user edit, delete or send it. onViewCreated reads the cart
 * id, name and total from the arguments, loads that cart's item rows from the content provider,
 * and binds them to the inner adapter. Tapping a row raises its quantity by one, and the row's
 * delete icon lowers it. Each change is written through DynamicCatalogService, then notifyChange
 * reloads the rows and recomputes the title count and total, and notifyRefresh tells any
 * registered listeners. The send button either stores a JSON order in the "Session" preferences
 * and goes back, or pushes a SendCartFragment, depending on a boolean resource.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields such as items, adapter, titleTv, total and cents are first set in onViewCreated, and
 * notifyChange and the adapter's click handlers use them, so those paths only work after the view
 * has been created.
 */
public class CartFragment extends BaseFragment {

    /**
     * Values expected under the EXTRA_TYPE_DYNAMICCATALOG argument.
     */
    public static final int DYNAMIC_CATALOG = 1;
    public static final int DYNAMIC_CATALOG_LIST = 2;
    /**
     * The literal "cartId" that openSendCreateCart puts in SendCartFragment's bundle is the same
     * key string as this one.
     */
    public static final String EXTRA_CART_ID = "cartId";

    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_TOTAL = "total";
    public static final String EXTRA_TYPE_DYNAMICCATALOG = "type";
    @Inject
    private AuthenticatorService authenticatorService;

    private int typeDynamicCatalog;

    private String cartId;
    private String cartName;
    /**
     * Total as text from the arguments; it is only shown until notifyChange replaces it with a sum
     * computed from the rows.
     */
    private String cartTotal;

    private TextView titleTv;

    private TextView totalTitle;

    private TextView total;
    private TextView cents;


    /**
     * Read on each onViewCreated; it hides both the cart total here and every row's price in
     * CartItemsAdapter.getView.
     */
    private boolean hidePriceCatalog;

    private ListView cartItemsList;
    private CartItemsAdapter adapter;
    /**
     * Rows last loaded from the provider. notifyChange reassigns it, the click handlers pass it to
     * the service, and getJsonItems serializes it.
     */
    private List<ProductItem> items;

    /**
     * Both listeners are optional; notifyRefresh calls whichever has been set.
     */
    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;

    @Inject
    private Application application;

    @Inject
    private DynamicCatalogService dynamicCatalogService;

    @Inject
    private TTAHelper ttaService;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart, container,
                false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The resource is read as text and parsed. Boolean.valueOf yields true only for "true" in
        // any letter case, and false for anything else.
        hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
        // These defaults stay on screen when the fragment has no arguments.
        String centsValue = "00";
        String priceValue = "0";
        Bundle arguments = getArguments();
        if (arguments != null) {
            cartId = arguments.getString(EXTRA_CART_ID);
            cartName = arguments.getString(EXTRA_CART_NAME);
            cartTotal = arguments.getString(EXTRA_CART_TOTAL);
            typeDynamicCatalog = arguments.getInt(EXTRA_TYPE_DYNAMICCATALOG);

            // Index 0 is shown as the whole part and index 1 as the cents, both here and later in
            // notifyChange.
            String[] splittedText = NumberUtils.getDecimalNumberParts(cartTotal);
            priceValue = splittedText[0];
            centsValue = splittedText[1];
        }

        // Retrieve the item from the db
        items = getCartItems(cartId);

        titleTv = (TextView) view.findViewById(R.id.stencil__title_textview);

        // hidePriceCatalog is set above this line because getView reads it when rows are bound.
        adapter = new CartItemsAdapter(getActivity(), R.layout.stencil__view_cart_item, items);

        cartItemsList = (ListView) view.findViewById(R.id.stencil_cart_items_list);
        cartItemsList.setAdapter(adapter);

        totalTitle = (TextView) view.findViewById(R.id.titleSendCartTextView);
        total = (TextView) view.findViewById(R.id.stencil__total_textview);
        cents = (TextView) view.findViewById(R.id.stencil__total_cents_textview);
        // notifyChange still writes text into these views, but while they are GONE the total stays
        // hidden.
        if (hidePriceCatalog) {
            totalTitle.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
            cents.setVisibility(View.GONE);

        } else {
            totalTitle.setVisibility(View.VISIBLE);
            total.setVisibility(View.VISIBLE);
            cents.setVisibility(View.VISIBLE);
            total.setText(priceValue);
            cents.setText(centsValue);

        }

        ImageView deleteIv = (ImageView) view.findViewById(R.id.stencil__delete_imageview);
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCart(cartId);
            }
        });

        ImageView closeIv = (ImageView) view.findViewById(R.id.stencil__close_imageview);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        Button sendBtn = (Button) view.findViewById(R.id.stencil__checkout_background);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the purchase check returns true, the host activity is cast to Gallery and
                // notified instead of sending. Otherwise sending needs a reachable network, and an
                // offline user gets only a notice.
                if(authenticatorService.validatePurchaseExpiration()) {
                    ((Gallery) getActivity()).notifyPurchase();
                }else {
                    if (DeviceConnection.networkReachable()) {
                        openSendCreateCart();
                    } else {
                        showDialog();
                    }
                }
            }
        });

        // This replaces the total taken from the arguments with one computed from the rows. With a
        // null or empty cart id nothing is recomputed and the title is left unset.
        notifyChange();

    }


    /**
     * Does nothing when the adapter holds no rows, so an empty cart is never sent.
     */
    private void openSendCreateCart() {
        if (adapter.getCount() > 0) {
            FragmentActivity context = getActivity();

            FragmentManager fragmentManager = context.getSupportFragmentManager();
            // A true value sends the order through shared preferences. A false value opens
            // SendCartFragment on top of this one.
            boolean hasNetworkBuilder = getResources().getBoolean(R.bool.hasNetworkbuilder);

            if (hasNetworkBuilder) {
                // Remove from back stack entries level
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                    fragmentManager.popBackStackImmediate(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                // The JSON is built before the preferences are written. commit() writes
                // synchronously, so both values are stored before onBackPressed runs.
                String orderObject = getJsonItems();
                context
                        .getSharedPreferences("Session", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("TO_NB", true).commit();
                context
                        .getSharedPreferences("Session", Context.MODE_PRIVATE)
                        .edit()
                        .putString("TO_NB_DATA", orderObject).commit();

                context.onBackPressed();

            } else {
                // Only the flag is cleared; any earlier TO_NB_DATA value is left in place.
                context.getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
                        .putBoolean("TO_NB", false).commit();
                // Send
                SendCartFragment sendCartFragment = new SendCartFragment();
                Bundle bundle = new Bundle();
                bundle.putString("cartId", cartId);
                // fromCatalogs marks that the send screen was opened from this cart.
                bundle.putBoolean("fromCatalogs", true);
                sendCartFragment.setArguments(bundle);

                // add() rather than replace(), together with addToBackStack, keeps this fragment
                // underneath so that Back returns to the cart.
                fragmentManager.beginTransaction()
                        .add(R.id.content_frame, sendCartFragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    /**
     * Builds {"CartId", "Order":{"OrderItems":[...]}, "TOTALS":{...}} from items. For example, sku
     * "A1" with qty "2" and price "3.50" gives Sku "A1", Qty 2, Price 3.5, and PV, AvailQty, UV
     * and BkOdrQty all 0. A qty or price that is not numeric throws NumberFormatException.
     */
    private String getJsonItems() {
        JsonObject json = new JsonObject();
        json.addProperty("CartId", cartId);

        JsonObject orderJson = new JsonObject();

        JsonArray orderItemsJsonArray = new JsonArray();
        for (ProductItem productItem : items) {
            JsonObject orderItemJson = new JsonObject();
            orderItemJson.addProperty("Sku", productItem.sku);
            orderItemJson.addProperty("Qty", Integer.parseInt(productItem.qty));
            orderItemJson.addProperty("PV", 0);
            orderItemJson.addProperty("AvailQty", 0);
            orderItemJson.addProperty("UV", 0);
            orderItemJson.addProperty("BkOdrQty", 0);
            orderItemJson.addProperty("Price", Double.parseDouble(productItem.price));

            orderItemsJsonArray.add(orderItemJson);
        }

        orderJson.add("OrderItems", orderItemsJsonArray);

        json.add("Order", orderJson);

        // Every total is written as zero; none of them is computed from the items.
        JsonObject totalsJson = new JsonObject();
        totalsJson.addProperty("initialOrderTaxesAmount", 0.00);
        totalsJson.addProperty("total", 0.00);
        totalsJson.addProperty("totalUv", 0.00);
        totalsJson.addProperty("initialOrderTaxesPercent", 0.00);
        totalsJson.addProperty("initialOrderPv", 0.00);
        totalsJson.addProperty("subtotal", 0.00);
        totalsJson.addProperty("initialOrderShippingCost", 0.00);
        totalsJson.addProperty("autoshipOrderTaxesPercent", 0.00);
        totalsJson.addProperty("autoshipOrderPv", 0.00);
        totalsJson.addProperty("initialOrderShipTaxPercent", 0.00);
        totalsJson.addProperty("initialOrderShippingTax", 0.00);
        totalsJson.addProperty("autoshipOrderShipTaxPercent", 0.00);
        totalsJson.addProperty("autoshipOrderShippingCost", 0.00);
        totalsJson.addProperty("initialOrderSubtotal", 0.00);
        totalsJson.addProperty("initialOrderTotal", 0.00);
        totalsJson.addProperty("autoshipOrderShippingTax", 0.00);
        totalsJson.addProperty("autoshipOrderUv", 0.00);
        totalsJson.addProperty("autoshipOrderSubtotal", 0.00);
        totalsJson.addProperty("initialOrderUv", 0.00);
        totalsJson.addProperty("autoshipOrderTotal", 0.00);
        totalsJson.addProperty("totalPv", 0.00);
        totalsJson.addProperty("autoshipOrderTaxesAmount", 0.00);

        json.add("TOTALS", totalsJson);

        String orderObject = json.toString();

        return orderObject;
    }

    /**
     * Each row becomes one ProductItem in cursor order, built from the SKU, name, image path, unit
     * price, quantity and buyer type columns. A cart with no rows gives an empty list.
     */
    private List<ProductItem> getCartItems(String cart_id) {

        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        List<ProductItem> cartitems = new ArrayList<ProductItem>();
        ProductItem product;
        Cursor cartCursor;

        // The id is bound as a selection argument rather than concatenated into the where clause.
        String where = "cart_id=?";
        cartCursor = getActivity().getContentResolver().query(
                stencilContentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, where,
                new String[]{cart_id}, null
        );
        while (cartCursor.moveToNext()) {
            product = new ProductItem(
                    cartCursor.getString(CartItemsQuery.SKU),
                    cartCursor.getString(CartItemsQuery.PRODUCTNAME),
                    cartCursor.getString(CartItemsQuery.PATH),
                    cartCursor.getString(CartItemsQuery.UNITPRICE),
                    cartCursor.getString(CartItemsQuery.QUANTITY),
                    cartCursor.getString(CartItemsQuery.BUYERTYPE)
            );
            cartitems.add(product);
        }

        // Closing releases the cursor once every row has been copied into the list.
        if (cartCursor != null) {
            cartCursor.close();
        }
        return cartitems;
    }

    /**
     * Nothing is removed until the user confirms; the negative button just dismisses the dialog.
     */
    private void deleteCart(final String cartId) {

        //show a dialog
        AlertDialog alertDialog =
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.stencil__catalog_delete_order)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        String where = "cart_id=?";
                                        // Item rows are deleted before the cart row, using the
                                        // same cart_id filter on both URIs.
                                        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());

                                        // deletes items for the cart
                                        getActivity().getContentResolver().delete(
                                                stencilContentUri.getCartItemsUri(), where, new String[]{cartId});

                                        // delete the cart
                                        getActivity().getContentResolver().delete(
                                                stencilContentUri.getCartsUri(), where, new String[]{cartId});

                                        //log
                                        String action = ";action=delete;";
                                        // Every delete is logged with the same fixed arguments.
                                        ttaService.sendLog("UseFeature", "List", "0", action, "", "");

                                        // Listeners are told before the pop so the previous screen
                                        // can reload its cart list while getActivity() is still
                                        // available.
                                        notifyRefresh();

                                        closeFragment();
                                    }
                                }
                        ).setNegativeButton(android.R.string.no, null).create();

        alertDialog.show();
    }


    /**
     * Only the most recent listener of each type is kept.
     */
    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
        refreshContentListener = listener;
    }

    public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener listener) {
        refreshListContentListener = listener;
    }

    /**
     * Both listeners are called if both are set, so a fragment registered under either interface
     * sees the change.
     */
    private void notifyRefresh() {
        if (refreshContentListener != null) {
            refreshContentListener.refreshCartList();
        }
        if (refreshListContentListener != null) {
            refreshListContentListener.refreshCartList();
        }
    }

    /**
     * Reloads the rows and replaces the adapter contents. Because items is reassigned before
     * clear(), the clear empties only the adapter's previous list, not the new one. lines is the
     * sum of the quantities and totals is the sum of price times quantity. For example, rows (2.50
     * × 2) and (1.00 × 3) give 5 lines and 8.0.
     */
    private void notifyChange() {
        if (cartId != null && cartId.length() > 0) {
            items = getCartItems(cartId);
            adapter.clear();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();

            int lines = 0;
            double totals = 0;
            for (ProductItem productItem : items) {
                lines += Integer.parseInt(productItem.qty);
                totals += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
            }

            // The title format takes the cart name and the summed quantity, not the number of
            // rows.
            titleTv.setText(
                    getResources()
                            .getString(R.string.stencil__catalog_dimamic_title, cartName, lines));


            // For 8.0, String.valueOf gives "8.0" before it is split into the whole and cents
            // parts.
            String[] splittedText = NumberUtils.getDecimalNumberParts(String.valueOf(totals));

            total.setText(splittedText[0]);
            cents.setText(splittedText[1]);
        }
    }

    /**
     * Pops whatever back stack entry is on top, right away rather than later.
     */
    private void closeFragment() {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();
    }

    /**
     * An offline notice whose only button dismisses it; no send is retried.
     */
    private void showDialog() {

        // no network connection available
        AlertDialog alertDialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.stencil__myoder_not_connection_title)
                        .setMessage(R.string.stencil__myoder_not_connection_message)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        ).create();

        alertDialog.show();
    }

    /**
     * Each row view caches its children as tags keyed by their own ids, in place of a holder
     * object. Row click handlers capture the bound item and change item.qty directly before saving
     * it.
     */
    private class CartItemsAdapter extends ArrayAdapter<ProductItem> {

        private final LayoutInflater inflater;

        public CartItemsAdapter(Context context, int textViewResourceId, List<ProductItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // findViewById runs only when a row is first inflated; recycled rows read their
            // children back from the tags.
            if (view == null) {
                view = inflater.inflate(R.layout.stencil__view_cart_item, parent, false);
                view.setTag(R.id.stencil__layout_parent, view.findViewById(R.id.stencil__layout_parent));
                view.setTag(R.id.stencil__dynamic_catalog_detail_title, view.findViewById(R.id.stencil__dynamic_catalog_detail_title));
                view.setTag(R.id.stencil__dynamic_catalog_detail_image, view.findViewById(R.id.stencil__dynamic_catalog_detail_image));
                view.setTag(R.id.stencil__dynamic_catalog_detail_price_title, view.findViewById(R.id.stencil__dynamic_catalog_detail_price_title));
                view.setTag(R.id.stencil__dynamic_catalog_detail_price, view.findViewById(R.id.stencil__dynamic_catalog_detail_price));
                view.setTag(R.id.stencil__dynamic_catalog_cents, view.findViewById(R.id.stencil__dynamic_catalog_cents));
                view.setTag(R.id.stencil__dynamic_catalog_detail_sku, view.findViewById(R.id.stencil__dynamic_catalog_detail_sku));
                view.setTag(R.id.stencil__dynamic_catalog_quantity, view.findViewById(R.id.stencil__dynamic_catalog_quantity));
                view.setTag(R.id.stencil__dynamic_catalog_delete, view.findViewById(R.id.stencil__dynamic_catalog_delete));
                view.setTag(R.id.stencil__dynamic_catalog_buyer_type, view.findViewById(R.id.stencil__dynamic_catalog_buyer_type));
            }

            LinearLayout layoutParent = (LinearLayout) view.getTag(R.id.stencil__layout_parent);
            ImageView picture = (ImageView) view.getTag(R.id.stencil__dynamic_catalog_detail_image);
            TextView title = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_title);
            TextView priceTitle = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_price_title);
            TextView price = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_price);
            TextView cents = (TextView) view.getTag(R.id.stencil__dynamic_catalog_cents);
            TextView sku = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_sku);
            final TextView qty = (TextView) view.getTag(R.id.stencil__dynamic_catalog_quantity);
            ImageView deletePic = (ImageView) view.getTag(R.id.stencil__dynamic_catalog_delete);
            LinearLayout buyerTypeLinearlayout = (LinearLayout) view.getTag(R.id.stencil__dynamic_catalog_buyer_type);

            // Taken from the adapter's own list, which notifyChange refills.
            final ProductItem item = getItem(i);

            String[] splittedText = NumberUtils.getDecimalNumberParts(item.price);
            CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, item.discriminator);

            String priceValue = splittedText[0];
            String centsValue = splittedText[1];

            // The image file is decoded again each time the row is bound.
            picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
            title.setText(item.title);
            if (hidePriceCatalog) {
                priceTitle.setVisibility(View.GONE);
                price.setVisibility(View.GONE);
                cents.setVisibility(View.GONE);
            } else {
                priceTitle.setVisibility(View.VISIBLE);
                price.setVisibility(View.VISIBLE);
                cents.setVisibility(View.VISIBLE);
                price.setText(priceValue);
                cents.setText(centsValue);

            }

            sku.setText(item.sku);
            // %02d pads to two digits, so 3 shows as "03" and 12 as "12".
            qty.setText(String.format("%02d", Integer.parseInt(item.qty)));

            // A tap on the row adds one. For example, "4" becomes "5" and is shown as "05", then
            // the service stores qty "5" and notifyChange reloads from the provider, replacing the
            // item objects.
            layoutParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Increment item
                    item.qty = String.valueOf(Integer.parseInt(item.qty) + 1);

                    //Change UI
                    qty.setText(String.format("%02d", Integer.parseInt(item.qty)));

                    dynamicCatalogService.updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);

                    //Update the ui with the values in memory
                    notifyChange();

                    //Tell the back fragment to refresh the list, so he can update total quantity
                    notifyRefresh();
                }
            });

            // The icon removes one unit. When the count reaches 0, for example from "1",
            // deleteCartItem is called instead of updateCartItem, and the reload that follows
            // rebuilds the list from the provider.
            deletePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Decrement item
                    item.qty = String.valueOf(Integer.parseInt(item.qty) - 1);

                    //Change UI
                    qty.setText(String.format("%02d", Integer.parseInt(item.qty)));


                    if (Integer.parseInt(item.qty) == 0) {
                        dynamicCatalogService.deleteCartItem(cartId, item.sku, item.price, "1", "0", items);

                    } else {
                        dynamicCatalogService.updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);
                    }

                    //Update the ui with the values in memory
                    notifyChange();

                    //Tell the back fragment to refresh the list, so he can update total quantity
                    notifyRefresh();
                }
            });

            return view;
        }
    }

}
