/*
 * Loads product rows through the CursorLoader query, then reads the stored order JSON from
 * MyOrderNavegationManager to attach order quantities to products by SKU and to capture the order
 * totals. loadInBackground walks the cursor and calls createItem for each row. createItem caches
 * one Product per SKU in items and copies the quantity of the matching order item. getOrderItems
 * and getTotals expose that state after a load, and mTotals stays a default Totals when the JSON
 * has no TOTALS key. The cursor itself is returned unchanged to the loader's consumer.
 */
package com.nordenia.networkbuilder.shaklee.ui.myorder.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCursorLoader extends CursorLoader {

    protected final Gson gson = new Gson();
    private Hashtable<String, Product> items;
    private Totals mTotals;

    public ProductCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        items = new Hashtable<String, Product>();
        mTotals = new Totals();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        MyOrderNavegationManager enm = new MyOrderNavegationManager(this.getContext());
        JSONObject jsonObj = null;
        try {
            // Any failure reading or parsing the stored JSON leaves jsonObj null, and the cursor
            // is then returned with items untouched.
            jsonObj = new JSONObject(enm.getJsonData());
        } catch (Exception e) {
        }

        if (jsonObj != null) {
            try {
                Order order;
                if (jsonObj.has("TOTALS")) {
                    mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
                }
                order = gson.fromJson(jsonObj.get("Order").toString(), Order.class);
                List<OrderItem> orderItems = order.getOrderItems();
                if (cursor.moveToFirst()) {
                    // The loop can end before the last row because createItem removes each matched
                    // order item; with 2 order items and 50 rows, it stops as soon as both SKUs
                    // have been seen.
                    do {
                        // Column 5 of the projection is used as the SKU key for the items map.
                        String sku = cursor.getString(5);
                        createItem(sku, cursor, orderItems);
                    } while (cursor.moveToNext() && orderItems.size() > 0);
                }
            } catch (NullPointerException e) {
            } catch (JsonSyntaxException e) {
            } catch (JSONException ex) {
            }

        }
        return cursor;
    }

    private Product createItem(String sku, Cursor cursor, List<OrderItem> orderItems) {
        Product item = null;
        // items is never cleared here, so a repeated load reuses and updates the same Product
        // objects.
        if (items.containsKey(sku)) {
            item = items.get(sku);
        } else {
            item = new Product(cursor, false);
            items.put(sku, item);
        }
        // Only the first order item with a matching Sku is used; the break right after remove
        // means the for-each iterator is not advanced past the removal.
        for (OrderItem oderItem : orderItems) {
            if (item.Sku.equals(oderItem.Sku)) {
                item.Qty = oderItem.Qty;
                orderItems.remove(oderItem);
                break;
            }
        }

        return item;
    }

    public Hashtable<String, Product> getOrderItems() {
        return items;
    }

    public Totals getTotals() {
        return mTotals;
    }
}
