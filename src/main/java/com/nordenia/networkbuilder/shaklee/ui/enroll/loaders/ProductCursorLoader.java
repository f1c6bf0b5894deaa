/*
 * Loads the product catalog cursor for an enrollment order screen and restores ordered quantities
 * and totals from the saved enrollment JSON. loadInBackground first builds the featured product
 * list from its own query. It then runs the main query, reads TOTALS, and takes the AutoshipOrder
 * or InitialOrder items according to the constructor flag. Each main-cursor row becomes a Product
 * cached by SKU, with Qty copied from a matching order item. Callers read results through the
 * getters after a load; parse failures keep the defaults and still return the cursor.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll.loaders;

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
import com.nordenia.networkbuilder.shaklee.core.enroll.entity.Totals;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCursorLoader extends CursorLoader {

    protected final Gson gson = new Gson();
    /**
     * Products from the main cursor, keyed by SKU. The table is never cleared here, so an entry
     * from an earlier load is reused and keeps its Qty unless a new order item overwrites it.
     */
    private Hashtable<String, Product> items = new Hashtable<>();
    final boolean isAutoShipOrder;
    /**
     * Selection clause for the featured-products query, applied with no selection arguments.
     */
    final String featuredSelection;
    private List<Product> featuredProducts;
    private Totals mTotals = new Totals();

    public ProductCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean isAutoshipOrder, String featured) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.isAutoShipOrder = isAutoshipOrder;
        this.featuredSelection = featured;

    }

    @Override
    public Cursor loadInBackground() {

        // Runs first, and does not depend on the JSON parsing below, so getFeaturedProducts is
        // filled even when the saved data is unreadable.
        featuredProducts = loadFeaturedProducts();

        Cursor cursor = super.loadInBackground();
        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getContext());
        JSONObject jsonObj = null;
        try {
            // Any failure reading or parsing the saved data leaves jsonObj null, which skips all
            // order matching below.
            jsonObj = new JSONObject(enm.getJsonData());
        } catch (Exception e) {
        }

        try {
            if (jsonObj != null) {
                if (jsonObj.has("TOTALS"))
                    mTotals = this.gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);

                List<OrderItem> orderItems = new ArrayList<>();
                if (isAutoShipOrder) {
                    if (jsonObj.has("AutoshipOrder")) {
                        AutoshipOrder order = this.gson.fromJson(jsonObj.get("AutoshipOrder").toString(),
                                AutoshipOrder.class);
                        orderItems = order.getOrderItems();
                    }
                } else {
                    if (jsonObj.has("InitialOrder")) {
                        InitialOrder order = this.gson.fromJson(jsonObj.get("InitialOrder").toString(),
                                InitialOrder.class);
                        orderItems = order.getOrderItems();
                    }

                }


                boolean next = false;
                // Example: with saved items A (qty 2) and B (qty 1) and rows A, C, B, D, row A
                // gets 2, C gets nothing, and B gets 1. The list is then empty, so D is never
                // read. With no saved items, the walk stops after the first row.
                if (cursor.moveToFirst()) {
                    do {

                        // Column index 5 of the main projection is taken as the SKU.
                        String sku = cursor.getString(5);
                        createItem(sku, cursor, orderItems);

                        next = cursor.moveToNext();

                        if (!next)
                            break;
                        // stop early once every order item has been matched
                        if (orderItems.size() <= 0)
                            break;

                    } while (true);
                }


            }

        } catch (NullPointerException ne) {

        } catch (JsonSyntaxException jse) {

        } catch (JSONException jsonExp) {

        }
        // The cursor is returned positioned where the walk stopped, even when parsing failed.
        return cursor;
    }

    /**
     * Each featured product takes Qty from the first saved order item with the same SKU; the order
     * JSON is deserialized again for every row.
     */
    private List<Product> loadFeaturedProducts() {
        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getContext());
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(enm.getJsonData());
        } catch (Exception e) {
        }

        StencilContentUri scUri = new StencilContentUri(getContext());
        // Ascending products.custom4 order becomes the order of the returned list.
        Cursor cursorItems = getContext().getContentResolver().query(scUri.getProductPriceUri(), Product.ProductsQuery.PROJECTION, featuredSelection, null, "products.custom4 ASC");

        List<Product> returnList = new ArrayList<>();
        while (cursorItems.moveToNext()) {
            Product product = new Product(cursorItems, false);
            try {
                AutoshipOrder mAutoshipOrder;
                InitialOrder mInitialOrder;
                if (jsonObj != null) {
                    if (isAutoShipOrder) {
                        if (jsonObj.has("AutoshipOrder")) {
                            mAutoshipOrder = this.gson.fromJson(jsonObj.get("AutoshipOrder").toString(),
                                    AutoshipOrder.class);
                            for (OrderItem oi : mAutoshipOrder.getOrderItems()) {
                                if (product.Sku.equals(oi.Sku)) {
                                    product.Qty = oi.Qty;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (jsonObj.has("InitialOrder")) {
                            mInitialOrder = this.gson.fromJson(jsonObj.get("InitialOrder").toString(),
                                    InitialOrder.class);
                            for (OrderItem oi : mInitialOrder.getOrderItems()) {
                                if (product.Sku.equals(oi.Sku)) {
                                    product.Qty = oi.Qty;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException ne) {

            } catch (JsonSyntaxException jse) {
                jse.printStackTrace();
            } catch (JSONException jsonExp) {
                jsonExp.printStackTrace();
            }
            // Added even when matching threw, so every queried row appears in the list.
            returnList.add(product);
        }
        cursorItems.close();
        return returnList;
    }

    /**
     * Reuses the cached Product for a known SKU, or else builds one from the current row. The
     * first order item with the same SKU sets Qty and is removed, so each saved item matches at
     * most one row and the caller can stop once the list is empty.
     */
    private Product createItem(String sku, Cursor cursor, List<OrderItem> orderItems) {
        Product item = items.containsKey(sku) ? items.get(sku) : new Product(cursor, false);

        if (!items.containsKey(sku)) {
            items.put(sku, item);
        }
        for (OrderItem oderItem : orderItems) {
            if (item.Sku.equals(oderItem.Sku)) {
                item.Qty = oderItem.Qty;
                // Breaking directly after remove ends the loop before the iterator advances over
                // the changed list.
                orderItems.remove(oderItem);
                break;
            }
        }
        return item;
    }

    /**
     * Returns the live table itself, as filled by loadInBackground.
     */
    public Hashtable<String, Product> getOrderItems() {
        return items;
    }

    public List<Product> getFeaturedProducts() {
        return featuredProducts;
    }

    public Totals getTotals() {
        return this.mTotals;
    }
}
