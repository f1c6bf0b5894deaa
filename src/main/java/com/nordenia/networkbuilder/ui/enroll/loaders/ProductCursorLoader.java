/*
 * Loads product rows in the background and applies quantities from an enrollment already in
 * progress. Featured products are fetched first with a separate query that uses only
 * featuredSelection. Then the main cursor is read: the saved enrollment JSON supplies TOTALS and
 * either the AutoshipOrder or the InitialOrder, depending on isAutoShipOrder. Each row becomes a
 * Product, cached by SKU, whose Qty is copied from the matching order item. Callers read
 * getOrderItems, getFeaturedProducts and getTotals only after a load has finished.
 */
package com.nordenia.networkbuilder.ui.enroll.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCursorLoader extends CursorLoader {

    protected final Gson gson = new Gson();
    /**
     * Keyed by SKU and never cleared, so a reload of the same loader reuses the earlier Product
     * objects; one with no matching order item keeps its earlier Qty.
     */
    private Hashtable<String, Product> items = new Hashtable<String, Product>();
    protected final boolean isAutoShipOrder;
    protected final String featuredSelection;
    protected List<Product> featuredProducts;
    /**
     * Starts empty and is replaced only when the saved JSON holds a TOTALS key.
     */
    protected Totals mTotals = new Totals();

    /**
     * isAutoShipOrder picks which saved order supplies quantities; featuredSelection is the only
     * filter used for the featured query.
     */
    public ProductCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder, boolean isAutoShipOrder, String featuredSelection) {

        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.isAutoShipOrder = isAutoShipOrder;
        this.featuredSelection = featuredSelection;
    }

    @Override
    public Cursor loadInBackground() {
        // Runs its own query before the main one, so featured products are ready as soon as the
        // load completes.
        featuredProducts = loadFeaturedProducts();
        Cursor cursor = super.loadInBackground();
        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getContext());
        JSONObject jsonObj = null;
        // If there is no saved data or it does not parse, jsonObj stays null and the cursor is
        // returned with no quantities applied.
        try {
            jsonObj = new JSONObject(enm.getJsonData());
        } catch (Exception e) {
            // no data in json
        }
        try {
            if ((jsonObj != null)) {

                if (jsonObj.has("TOTALS")) {
                    mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
                }

                List<OrderItem> orderItems = null;
                if (isAutoShipOrder) {
                    // A missing key makes get throw JSONException, which the catch below absorbs;
                    // totals read just above are kept.
                    AutoshipOrder order = gson.fromJson(jsonObj.get("AutoshipOrder").toString(), AutoshipOrder.class);
                    orderItems = order.getOrderItems();
                } else {
                    InitialOrder order = gson.fromJson(jsonObj.get("InitialOrder").toString(), InitialOrder.class);
                    orderItems = order.getOrderItems();
                }

                // Stops once every order item has been matched, because createItem removes each
                // match. With two order items matched on rows 1 and 2, rows 3 and later never
                // enter items. An empty list still processes the first row, because the loop is a
                // do-while.
                if (cursor.moveToFirst()) {
                    do {
                        // Column index 5 of the projection is read as the SKU cache key.
                        String sku = cursor.getString(5);
                        createItem(sku, cursor, orderItems);
                    } while (cursor.moveToNext() && orderItems.size() > 0);
                }
            }
        } catch (NullPointerException | JsonSyntaxException | JSONException e) {
            // Continue
        }
        return cursor;
    }


    /*
     * Loads featured products independently of selection criteria
     */
    protected List<Product> loadFeaturedProducts() {
        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getContext());
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(enm.getJsonData());
        } catch (Exception e) {
        }

        StencilContentUri content = new StencilContentUri(getContext());
        //for featured products we ignore all filters except for the featuredSelection
        Cursor cursorItems = getContext().getContentResolver().query(content.getProductPriceUri(),
                Product.ProductsQuery.PROJECTION, featuredSelection, null, "products.custom4 ASC");

        List<Product> returnList = new ArrayList<Product>();
        while (cursorItems.moveToNext()) {
            Product product = new Product(cursorItems, false);
            if (jsonObj != null) {
                try {
                    //IF ENROLMENT IS IN PROGRESS, SET PRESELECTED PRODUCTS
                    if (isAutoShipOrder) {
                        // A missing order key is printed and skipped; the product is still added
                        // with no preset Qty.
                        AutoshipOrder mAutoshipOrder = gson.fromJson(jsonObj.get("AutoshipOrder").toString(), AutoshipOrder.class);
                        for (OrderItem item : mAutoshipOrder.getOrderItems()) {
                            // The first order item with the same SKU wins, because of the break.
                            if (product.Sku.equals(item.Sku)) {
                                product.Qty = item.Qty;
                                break;
                            }
                        }
                    } else {
                        InitialOrder mInitialOrder = gson.fromJson(jsonObj.get("InitialOrder").toString(), InitialOrder.class);
                        for (OrderItem item : mInitialOrder.getOrderItems()) {
                            if (product.Sku.equals(item.Sku)) {
                                product.Qty = item.Qty;
                                break;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    // Continue
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            returnList.add(product);
        }

        // This cursor is local and is closed here; the main cursor goes back to the caller open.
        cursorItems.close();
        return returnList;
    }

    /**
     * Mutates the caller's orderItems list: a matched entry is removed, so each order item sets
     * Qty on one product at most. For example, with items [A, B], row A sets A's Qty and leaves
     * [B] for later rows.
     */
    protected Product createItem(String sku, Cursor cursor, List<OrderItem> orderItems) {
        Product item;

        if (items.containsKey(sku)) {
            item = items.get(sku);
        } else {
            item = new Product(cursor, false);
            items.put(sku, item);
        }

        // Find corresponding order item
        for (OrderItem oderItem : orderItems) {
            // Matching uses the cached Product's own Sku, not the sku argument.
            if (item.Sku.equals(oderItem.Sku)) {
                item.Qty = oderItem.Qty;
                // Breaking right after the removal ends the for-each before its iterator can throw
                // ConcurrentModificationException.
                orderItems.remove(oderItem); //Remove item to preserve efficiency
                break;
            }
        }
        return item;
    }

    /**
     * Returns the live cache itself, filled in as loads run.
     */
    public Hashtable<String, Product> getOrderItems() {
        return items;
    }

    /**
     * Null until the first loadInBackground has run.
     */
    public List<Product> getFeaturedProducts() {
        return featuredProducts;
    }

    public Totals getTotals() {
        return mTotals;
    }

}
