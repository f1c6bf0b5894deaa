/*
 * Shows the items of one stored cart, lets the user change quantities, and starts checkout.
 * Arguments read in onViewCreated fix the cart id, the header values and a synchronized flag.
 * Items are read from the cart items content provider and shown by an inner ArrayAdapter: tapping
 * a row adds one unit and tapping its delete icon removes one. Each change writes the item and the
 * cart total back through the content resolver, then notifyChange reloads the rows, refreshTotal
 * recomputes the header from the stored rows, and an optional listener is told to refresh.
 * Checkout either opens a send-cart screen or hands a JSON copy of the cart to an order flow,
 * depending on a boolean resource.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OrdersItemFragment extends BaseFragment {

    /**
     * Injected through Guice and read only in onViewCreated, to get the HIDE_PRICE setting.
     */
    @Inject private Application application;

    /**
     * Cart whose rows are queried, updated and deleted; it stays 0 when the fragment has no
     * arguments.
     */
    private long cartId;
    private String cartName;
    /**
     * Total as passed in the arguments; it is shown in the header only until the first change,
     * after which refreshTotal overwrites the header from the stored rows.
     */
    private String cartTotal;
    private int totalItems;
    /**
     * Forwarded unchanged under "MemberType" to the products fragment opened at checkout.
     */
    private String memeberType;
    /**
     * Read from the "cartType" argument and forwarded under the same key at checkout.
     */
    private int cardType;
    /**
     * When 1, the screen is read-only: it gets no checkout button and no quantity listeners on its
     * rows.
     */
    private int syncronized;
    /**
     * Current rows, reassigned with a fresh list on each reload. After notifyChange it still holds
     * the same CartItem objects the adapter shows, so quantity edits made in a row show up here.
     */
    private List<CartItem> items;
    private ListView orderItemsList;
    private OrderItemsAdapter adapter;
    private TextView priceTv;

    private TextView priceTvTitle;
    private TextView centsTv;
    private TextView totalItemsTv;
    /**
     * Set once in onViewCreated and read both there and by every row the adapter builds.
     */
    private Boolean hidePriceCatalog;
    /**
     * Optional; notifyRefresh does nothing while it is null.
     */
    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__view_listorder_itemlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Boolean.valueOf yields true only for the text "true" in any letter case, so any other
        // resource text leaves prices shown.
        this.hidePriceCatalog = Boolean.valueOf(this.application
                .getString(R.bool.HIDE_PRICE));

        Bundle args = this.getArguments();

        // Without arguments every field keeps its default, so the item query below runs for cart
        // id 0.
        if (args != null) {
            this.cartId = args.getLong("cartId");
            this.cartName = args.getString("cartName");
            this.cartTotal = args.getString("total");
            this.totalItems = args.getInt("totalItems");
            this.memeberType = args.getString("MemberType");
            this.cardType = args.getInt("cartType");
            // The argument key is spelled "sincronized".
            this.syncronized = args.getInt("sincronized");
        }

        // Items must be loaded before the adapter is built below, because the adapter is created
        // over this very list.
        this.items = this.getOrderItems(this.cartId);

        // Unsynchronized carts get a checkout action that calls sendOrder; synchronized ones get
        // only the back action.
        if (this.syncronized != 1) {
            ActionBarCustomizationUtil.makeActionBar(this.cartName,
                    this.getResources().getString(R.string.order_checkout),
                    0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OrdersItemFragment.this.sendOrder();
                        }
                    },
                    "",
                    R.drawable.back_big,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OrdersItemFragment.this.backFragment();
                        }
                    },
                    this.getActivity());
        } else {
            ActionBarCustomizationUtil.makeActionBar(this.cartName,
                    "",
                    0,
                    null,
                    "",
                    R.drawable.back_big,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OrdersItemFragment.this.backFragment();
                        }
                    },
                    this.getActivity());

        }


        // The adapter starts over the same list object as items, so its rows are the same CartItem
        // instances held in that list.
        this.adapter = new OrderItemsAdapter(this.getActivity(),
                R.layout.stencil__view_listorder_itemlist_item, items);

        this.orderItemsList = (ListView) view.findViewById(R.id.stencil__view_listorder_item_list);
        this.orderItemsList.setAdapter(adapter);

        this.priceTvTitle = (TextView) view.findViewById(R.id.stencil__view_listorder_item_price_title);

        this.priceTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_price);
        this.centsTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_fractional);

        // Splits the passed total string into integer and fraction parts for the two text views;
        // this runs before the branch, even when prices are hidden.
        String[] numberParts = NumberUtils.getDecimalNumberParts(this.cartTotal);
        String priceValue = numberParts[0];
        String centsValue = numberParts[1];

        // INVISIBLE rather than GONE keeps the space of the price views in the layout.
        if (this.hidePriceCatalog) {
            this.priceTvTitle.setVisibility(View.INVISIBLE);
            this.priceTv.setVisibility(View.INVISIBLE);
            this.centsTv.setVisibility(View.INVISIBLE);
        } else {
            this.priceTvTitle.setVisibility(View.VISIBLE);
            this.priceTv.setVisibility(View.VISIBLE);
            this.centsTv.setVisibility(View.VISIBLE);

            this.priceTv.setText(priceValue);
            this.centsTv.setText(centsValue);
        }

        this.totalItemsTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_totalitems_textview);
        // Zero-padded to at least two digits: 5 shows as "05" and 123 as "123".
        this.totalItemsTv.setText(String.format("%02d", this.totalItems));
    }

    /**
     * Pops the top back-stack entry at once, returning to the screen that added this fragment.
     */
    private void backFragment() {
        FragmentActivity activity = this.getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.popBackStackImmediate();
    }

    /**
     * With no network reachable the user only sees the no-connection dialog. Otherwise the
     * hasNetworkbuilder boolean resource picks one of two checkout paths, and the "TO_NB" flag in
     * the "Session" preferences records which path was taken.
     */
    private void sendOrder() {
        if (DeviceConnection.networkReachable()) {
            FragmentActivity ctx = this.getActivity();
            FragmentManager fm = ctx.getSupportFragmentManager();

            boolean hasNB = this.getResources().getBoolean(R.bool.hasNetworkbuilder);
            if (!hasNB) {
                SendCartFragment sendCartFragment;

                // commit writes the preference synchronously before returning.
                ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
                        .putBoolean("TO_NB", false).commit();

                sendCartFragment = new SendCartFragment();

                Bundle bundle = new Bundle();
                // The cart id is passed as a String, not a long, to SendCartFragment.
                bundle.putString("cartId", this.cartId + "");
                bundle.putBoolean("fromCatalogs", true);

                sendCartFragment.setArguments(bundle);

                // Added over content_frame and put on the back stack, so pressing back returns
                // here.
                fm.beginTransaction().add(R.id.content_frame, sendCartFragment).addToBackStack(null).commit();
            } else {
                // The same JSON snapshot of the current items is both stored under "TO_NB_DATA"
                // and given to the navigation manager.
                String goNbCheckinData = this.getJsonItems();

                ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
                        .putBoolean("TO_NB", true).commit();

                // A separate edit and commit after the flag; both values land in the same
                // "Session" preferences.
                ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
                        .putString("TO_NB_DATA", goNbCheckinData).commit();

                Bundle extra = new Bundle();

                MyOrderNavegationManager enm = new MyOrderNavegationManager(ctx);
                enm.setJsonData(goNbCheckinData);
                try {
                    String products_fragment_class = null;
                    // Scans the configured order fragment class names and stops at the first one
                    // ending in "ProductsFragment". If none matches, the loop ends holding the
                    // last entry, which is then used; only an empty array leaves it null.
                    String[] order_fragments = this.getResources().getStringArray(R.array.myorder_fragments);
                    for (int i = 0; i < order_fragments.length; i++) {
                        products_fragment_class = order_fragments[i];
                        if (products_fragment_class.endsWith("ProductsFragment"))
                            break;
                    }

                    // Nothing is opened for an empty cart.
                    if (products_fragment_class != null && this.items.size() > 0) {
                        // The class is loaded by name and built through its no-argument
                        // constructor; failures are caught below and only printed, leaving this
                        // screen in place.
                        Class<?> fragmentClassName = Class.forName(products_fragment_class);
                        Fragment fragment = (Fragment) fragmentClassName.newInstance();
                        // The fragment returned by enm.next, not the new instance itself, is the
                        // one that gets the arguments and is shown.
                        fragment = enm.next(fragment);
                        extra.putString("MemberType", this.memeberType);
                        extra.putInt("cartType", this.cardType);
                        fragment.setArguments(extra);
                        ((MainActivity) this.getActivity()).addFragment(fragment);
                    }
                } catch (ClassNotFoundException e) {
                    // Each caught failure only prints its stack trace; the preferences written
                    // above stay set.
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.showDialog();
        }
    }

    /**
     * Builds a JSON string with "CartId", "Order" holding an "OrderItems" array, and "TOTALS". Per
     * item only Sku, Qty and Price carry data; PV, availQty, UV and BkOdrQty are 0, and every
     * TOTALS field is 0.0. For sku "A1", quantity 2 and basePrice "3.5" the entry is
     * {"Sku":"A1","Qty":2,"PV":0,"availQty":0,"UV":0,"BkOdrQty":0,"Price":3.5}.
     */
    private String getJsonItems() {
        JsonObject json = new JsonObject();
        json.addProperty("CartId", this.cartId);

        JsonObject orderJson = new JsonObject();
        JsonArray orderItemsJsonArray = new JsonArray();

        for (CartItem productItem : this.items) {
            JsonObject orderItemJson = new JsonObject();
            orderItemJson.addProperty("Sku", productItem.sku);
            orderItemJson.addProperty("Qty", productItem.quantity);
            orderItemJson.addProperty("PV", 0);
            orderItemJson.addProperty("availQty", 0);
            orderItemJson.addProperty("UV", 0);
            orderItemJson.addProperty("BkOdrQty", 0);
            // Double.parseDouble throws NumberFormatException for non-numeric text and
            // NullPointerException for null, and sendOrder catches neither.
            orderItemJson.addProperty("Price", Double.parseDouble(productItem.basePrice));

            orderItemsJsonArray.add(orderItemJson);
        }
        orderJson.add("OrderItems", orderItemsJsonArray);

        json.add("Order", orderJson);

        JsonObject totalsJson = new JsonObject();
        totalsJson.addProperty("initialOrderTaxesAmount", 0.0);
        totalsJson.addProperty("total", 0.0);
        totalsJson.addProperty("totalUv", 0.0);
        totalsJson.addProperty("initialOrderTaxesPercent", 0.0);
        totalsJson.addProperty("initialOrderPv", 0.0);
        totalsJson.addProperty("subtotal", 0.0);
        totalsJson.addProperty("initialOrderShippingCost", 0.0);
        totalsJson.addProperty("autoshipOrderTaxesPercent", 0.0);
        totalsJson.addProperty("autoshipOrderPv", 0.0);
        totalsJson.addProperty("initialOrderShipTaxPercent", 0.0);
        totalsJson.addProperty("initialOrderShippingTax", 0.0);
        totalsJson.addProperty("autoshipOrderShipTaxPercent", 0.0);
        totalsJson.addProperty("autoshipOrderShippingCost", 0.0);
        totalsJson.addProperty("initialOrderSubtotal", 0.0);
        totalsJson.addProperty("initialOrderTotal", 0.0);
        totalsJson.addProperty("autoshipOrderShippingTax", 0.0);
        totalsJson.addProperty("autoshipOrderUv", 0.0);
        totalsJson.addProperty("autoshipOrderSubtotal", 0.0);
        totalsJson.addProperty("initialOrderUv", 0.0);
        totalsJson.addProperty("autoshipOrderTotal", 0.0);
        totalsJson.addProperty("totalPv", 0.0);
        totalsJson.addProperty("autoshipOrderTaxesAmount", 0.0);

        json.add("TOTALS", totalsJson);

        return json.toString();
    }

    /**
     * Queries the cart items provider for the rows with this cart_id, using the projection and
     * column indexes of CartItemsQuery. It returns a new list in the provider's default order. A
     * null cursor gives an empty list, and the cursor is closed after reading.
     */
    private List<CartItem> getOrderItems(long cartId) {
        StencilContentUri stencilContentUri = new StencilContentUri(this.getActivity());

        List<CartItem> list = new ArrayList<CartItem>();
        String selection = "cart_id=?";

        Cursor cursor = this.getActivity().getContentResolver()
                .query(stencilContentUri.getCartItemsUri(),
                        CartItemsQuery.PROJECTION,
                        selection,
                        new String[]{String.valueOf(cartId)},
                        null);

        while (cursor != null && cursor.moveToNext()) {
            CartItem item = new CartItem();
            item.sku = cursor.getString(CartItemsQuery.SKU);
            item.basePrice = cursor.getString(CartItemsQuery.UNITPRICE);
            item.description = cursor.getString(CartItemsQuery.PRODUCTNAME);
            // Quantity is read as an int, while the price stays as text in basePrice and is parsed
            // wherever totals are made.
            item.quantity = cursor.getInt(CartItemsQuery.QUANTITY);
            item.drawablePath = cursor.getString(CartItemsQuery.PATH);
            item.discriminator = cursor.getString(CartItemsQuery.BUYERTYPE);
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Deletes one row, reloads items, then stores the sum of quantity × price over the remaining
     * rows as the cart total. Example: rows of 3 × "2.5" and 1 × "4" give mult results "7.50" and
     * "4.00", for a total of 11.5.
     */
    private void deleteOrderItem(long cartId, String sku) {
        StencilContentUri stencilContentUri = new StencilContentUri(this.getActivity());

        String whereDelete = "cart_id=? AND sku=?";
        this.getActivity().getContentResolver()
                .delete(stencilContentUri.getCartItemsUri(), whereDelete,
                        new String[]{String.valueOf(cartId), sku});

        // Reloading first keeps the deleted row out of the sum.
        this.items = this.getOrderItems(cartId);
        double total = 0;
        for (CartItem cartItem : this.items) {
            total += Double.parseDouble(this.mult(String.valueOf(cartItem.quantity),
                    cartItem.basePrice));
        }

        String whereUpdate = "cart_id=?";
        ContentValues values = new ContentValues();
        // String.valueOf on a double stores 11.5 as "11.5" and 12 as "12.0".
        values.put("total", String.valueOf(total));
        this.getActivity().getContentResolver()
                .update(stencilContentUri.getCartsUri(), values, whereUpdate,
                        new String[]{String.valueOf(cartId)});
    }

    /**
     * Stores qty for the row matching cart_id and sku, then sets the cart total to the sum of
     * price × quantity over items, or, without items, to cartTotal + qty × price (cartTotal "10",
     * qty "3", price "2.5" stores "17.50").
     */
    public String updateCartItem(String cartId, String sku, String price, String qty,
                                 String cartTotal, List<CartItem> items) {
        String newCartTotal;
        StencilContentUri stencilContentUri = new StencilContentUri(this.getActivity());

        String whereUpdateItem = "cart_id=? AND sku=?";
        ContentValues cartItem = new ContentValues();
        // Every minus sign is removed, so "-2" is stored as "2".
        cartItem.put("quantity", qty.replace("-", ""));
        this.getActivity().getContentResolver()
                .update(stencilContentUri.getCartItemsUri(), cartItem,
                        whereUpdateItem, new String[]{cartId, sku});

        // Calculates the new cart total
        String newValue = this.mult(qty, price);
        // With cartTotal "0", as the row listeners pass it, this is just qty × price.
        newCartTotal = this.sum(cartTotal, newValue);
        // With the items at hand, the stored total is rebuilt from all of them, as on delete.
        double totalProducts = 0;
        // Only when items is null does newCartTotal get stored. Example with items 3 × "2.5" and 1
        // × "4": the stored total is "11.5", while the return value is still cartTotal + qty ×
        // price. Prices here are parsed with parseDouble, not DecimalFormat.
        if (items != null) {
            for (CartItem productItem : items) {
                totalProducts += Double.parseDouble(productItem.basePrice) * productItem.quantity;
            }
        }

        String where = "cart_id=?";
        ContentValues values = new ContentValues();
        values.put("total", items != null ? String.valueOf(totalProducts) : newCartTotal);
        this.getActivity().getContentResolver()
                .update(stencilContentUri.getCartsUri(), values, where,
                        new String[]{cartId});

        // When items is given, the return value is not the stored total; both row listeners ignore
        // it.
        return newCartTotal;
    }

    /**
     * Parses both strings with '.' as the decimal separator and adds them. If valueA can't be
     * parsed both stay 0; if only valueB fails, valueA alone is kept. The result has two decimals
     * formatted in the default locale: sum("10", "7.50") is "17.50" where the locale uses '.' and
     * "17,50" where it uses ','.
     */
    private String sum(String valueA, String valueB) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(java.util.Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');

        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
        double valueAd = 0, valueBd = 0;
        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format("%.2f", valueAd + valueBd);
    }

    /**
     * Deletes the row for cartId and sku, then stores as the cart total the sum of price ×
     * quantity over items other than that sku. With items null it stores cartTotal − qty × price
     * instead. Either way it returns the subtraction result.
     */
    public String deleteCartItem(String cartId, String sku, String price, String qty,
                                 String cartTotal, List<CartItem> items) {
        String newCartTotal;

        StencilContentUri stencilContentUri = new StencilContentUri(this.getActivity());

        String whereDelete = "cart_id=? AND sku=?";
        this.getActivity().getContentResolver()
                .delete(stencilContentUri.getCartItemsUri(), whereDelete,
                        new String[]{cartId, sku});

        // The delete icon passes qty "1" and cartTotal "0", so with price "2.5" this gives "-2.50"
        // in a '.' locale; the caller ignores it.
        newCartTotal = this.rest(cartTotal, this.mult(qty, price));
        double totalProducts = 0;
        if (items != null) {
            for (CartItem productItem : items) {
                // Filtering by sku leaves out the deleted row even though items still holds it;
                // when called from the delete icon, that row already has quantity 0.
                if (!productItem.sku.equals(sku)) {
                    totalProducts += Double.parseDouble(productItem.basePrice)
                            * productItem.quantity;
                }
            }
        }

        String where = "cart_id=?";
        ContentValues values = new ContentValues();

        values.put("total", items != null ? String.valueOf(totalProducts) :
                newCartTotal);
        this.getActivity().getContentResolver()
                .update(stencilContentUri.getCartsUri(), values, where,
                        new String[]{cartId});

        return newCartTotal;
    }

    /**
     * Same parsing rules as sum(), but the result always uses '.' as its decimal separator.
     * Example: mult("3", "2.5") returns "7.50".
     */
    private String mult(String valueA, String valueB) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(java.util.Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');

        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
        double valueAd = 0, valueBd = 0;
        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Formatter rounds the product half-up to two decimals, and Locale.US fixes the separator
        // whatever the device locale is.
        String mult = String.format(java.util.Locale.US, "%.2f", valueAd * valueBd);
        if (this.countDecimal(mult) > 1) {
            int index = mult.indexOf(",");
            if (index > 0) {
                mult = mult.substring(0, index + 2);
            }

        }
        return mult;
    }

    /**
     * Counts the ',' characters in the text.
     */
    private int countDecimal(String mult) {
        int counter = 0;
        for (int i = 0; i < mult.length(); i++) {
            if (mult.charAt(i) == ',') {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Builds each row from the CartItem at its position and, for unsynchronized carts, wires the
     * controls that change its quantity.
     */
    private class OrderItemsAdapter extends ArrayAdapter<CartItem> {
        private final LayoutInflater inflater;

        public OrderItemsAdapter(Context context, int textViewResourceId,
                                 List<CartItem> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused when one is given; only a new row is inflated.
            View v = view;
            if (v == null) {
                v = this.inflater.inflate(
                        R.layout.stencil__view_listorder_itemlist_item, viewGroup, false);
                // Each child view is stored as a tag on the row, keyed by its own id, so a
                // recycled row gets its views with getTag instead of findViewById.
                v.setTag(R.id.stencil__layout_parent, v.findViewById(R.id.stencil__layout_parent));
                v.setTag(R.id.stencil__view_listorder_item_listitem_title,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_title));
                v.setTag(R.id.stencil__view_listorder_item_listitem_image,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_image));
                v.setTag(R.id.stencil__view_listorder_item_listitem_price_title,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_price_title));
                v.setTag(R.id.stencil__view_listorder_item_listitem_price,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_price));
                v.setTag(R.id.stencil__view_listorder_item_listitem_cents,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_cents));
                v.setTag(R.id.stencil__view_listorder_item_listitem_sku,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_sku));
                v.setTag(R.id.stencil__view_listorder_item_listitem_quantity,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_quantity));
                v.setTag(R.id.stencil__view_listorder_item_listitem_delete,
                        v.findViewById(R.id.stencil__view_listorder_item_listitem_delete));
                v.setTag(R.id.stencil__view_listorder_item_discriminator,
                        v.findViewById(R.id.stencil__view_listorder_item_discriminator));
            }

            LinearLayout layoutParent = (LinearLayout) v
                    .getTag(R.id.stencil__layout_parent);
            final ImageView picture = (ImageView) v
                    .getTag(R.id.stencil__view_listorder_item_listitem_image);
            final TextView title = (TextView) v
                    .getTag(R.id.stencil__view_listorder_item_listitem_title);
            final TextView priceTitle = (TextView) v
                    .getTag(R.id.stencil__view_listorder_item_listitem_price_title);
            final TextView price = (TextView) v
                    .getTag(R.id.stencil__view_listorder_item_listitem_price);
            final TextView cents = (TextView) v
                    .getTag(R.id.stencil__view_listorder_item_listitem_cents);
            final TextView sku = (TextView) v
                    .getTag(R.id.stencil__view_listorder_item_listitem_sku);
            final TextView qty = (TextView) v
                    .getTag(R.id.stencil__view_listorder_item_listitem_quantity);

            ImageView deletePic = (ImageView) v
                    .getTag(R.id.stencil__view_listorder_item_listitem_delete);
            LinearLayout discriminatorView = (LinearLayout) v
                    .getTag(R.id.stencil__view_listorder_item_discriminator);

            // The adapter's list holds the same CartItem objects as the fragment's items, so the
            // quantity edits below change those items too.
            final CartItem item = getItem(i);
            CustomerTypes.fillBuyerTypeLinearlayout(discriminatorView, item.discriminator);

            String[] numberParts = NumberUtils.getDecimalNumberParts(item.basePrice);
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];

            // decodeFile returns null when the path can't be decoded, and a null bitmap leaves the
            // image empty.
            picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
            title.setText(item.description);

            if (OrdersItemFragment.this.hidePriceCatalog) {
                priceTitle.setVisibility(View.INVISIBLE);
                price.setVisibility(View.INVISIBLE);
                cents.setVisibility(View.INVISIBLE);
            } else {
                priceTitle.setVisibility(View.VISIBLE);
                price.setVisibility(View.VISIBLE);
                cents.setVisibility(View.VISIBLE);

                price.setText(priceValue);
                cents.setText(centsValue);
            }
            sku.setText(item.sku);
            // Zero-padded like the header count: 7 shows as "07".
            qty.setText(String.format("%02d", item.quantity));

            // Listeners are attached only here, so in read-only mode the row has none.
            if (OrdersItemFragment.this.syncronized != 1) {
                layoutParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The quantity is raised on the shared object before the write, so the
                        // total that updateCartItem builds over items already counts it.
                        item.quantity = item.quantity + 1;
                        qty.setText(String.format("%02d", item.quantity));
                        // The stored cart total is rebuilt from the items passed; the on-screen
                        // total is then recomputed from all rows by notifyChange.
                        OrdersItemFragment.this.updateCartItem(String.valueOf(OrdersItemFragment.this.cartId),
                                item.sku, item.basePrice, String.valueOf(item.quantity), "0",
                                OrdersItemFragment.this.items);
                        OrdersItemFragment.this.notifyChange();
                        OrdersItemFragment.this.notifyRefresh();
                    }

                });


                deletePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At zero the row is deleted rather than stored with quantity 0; the "1"
                        // and "0" passed only affect deleteCartItem's ignored return value.
                        item.quantity = item.quantity - 1;
                        qty.setText(String.format("%02d", item.quantity));

                        if (item.quantity == 0) {
                            OrdersItemFragment.this.deleteCartItem(String.valueOf(OrdersItemFragment.this.cartId),
                                    item.sku, item.basePrice, "1",
                                    "0", OrdersItemFragment.this.items);
                        } else {
                            OrdersItemFragment.this.updateCartItem(String.valueOf(OrdersItemFragment.this.cartId),
                                    item.sku, item.basePrice, String.valueOf(item.quantity),
                                    "0", OrdersItemFragment.this.items);
                        }

                        // The reload runs after the provider write so the rebuilt list reflects
                        // it, and only then is the listener told.
                        OrdersItemFragment.this.notifyChange();
                        OrdersItemFragment.this.notifyRefresh();
                    }
                });
            }
            return v;
        }
    }

    /**
     * Set by the host; notifyRefresh calls refreshCartList on it after every quantity change.
     */
    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener refreshContentListener) {
        this.refreshContentListener = refreshContentListener;
    }

    private void notifyRefresh() {
        if (this.refreshContentListener != null) {
            this.refreshContentListener.refreshCartList();
        }
    }

    /**
     * items is replaced by a fresh query result. clear and addAll then copy its references into
     * the adapter's own list, which is still the list the adapter was created with, and the header
     * is recomputed last.
     */
    private void notifyChange() {
        this.items = this.getOrderItems(this.cartId);
        this.adapter.clear();
        this.adapter.addAll(this.items);
        this.adapter.notifyDataSetChanged();
        this.refreshTotal();
    }

    /**
     * Subtracts valueB from valueA with the same parsing and default-locale formatting as sum:
     * rest("10", "2.50") is "7.50" in a '.' locale.
     */
    private String rest(String valueA, String valueB) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(java.util.Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');

        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
        double valueAd = 0, valueBd = 0;
        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format("%.2f", valueAd - valueBd);
    }

    /**
     * Queries the stored rows again and recomputes both header values from them, ignoring
     * cartTotal and the totalItems field. Example: rows 3 × "2.5" and 2 × "4" give a total of 15.5
     * and a count of 5.
     */
    private void refreshTotal() {
        List<CartItem> storedItems = this.getOrderItems(this.cartId);

        double total = 0;
        int totalItems = 0;

        for (CartItem cartItem : storedItems) {
            total += Double.parseDouble(cartItem.basePrice) * cartItem.quantity;
            totalItems += cartItem.quantity;
        }

        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
        String priceValue = numberParts[0];
        String centsValue = numberParts[1];

        this.priceTv.setText(priceValue);
        this.centsTv.setText(centsValue);
        // Here the count goes through String.valueOf, so 5 shows as "5".
        this.totalItemsTv.setText(String.valueOf(totalItems));
    }

    /**
     * Single-button alert that sendOrder shows when no network is reachable; its button only
     * dismisses it.
     */
    private void showDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.stencil__myoder_not_connection_title)
                .setMessage(R.string.stencil__myoder_not_connection_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }
}
