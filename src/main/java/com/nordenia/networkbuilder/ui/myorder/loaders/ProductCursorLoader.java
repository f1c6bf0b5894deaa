/*
 * Loads product rows through the inherited CursorLoader query and, on the background thread,
 * merges them with the order JSON held by MyOrderNavegationManager. Totals come from the TOTALS
 * key when present. Each cursor row becomes a cached Product whose quantity is copied from the
 * matching order item. The cursor is returned unchanged, and the merged products and totals are
 * read through getters once a load has run.
 */
package com.nordenia.networkbuilder.ui.myorder.loaders;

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

    /**
     * Products keyed by the SKU from cursor column 5; kept across loads, so a SKU seen before
     * reuses its Product.
     */
    private Hashtable<String, Product> items = new Hashtable<String, Product>();
    private Totals mTotals = new Totals();
    public ProductCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        String sku;
        Order order;
        List<OrderItem> orderItems;
        JSONObject jsonObj = null;
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getContext());
        try {
            jsonObj = new JSONObject(enm.getJsonData());

        } catch (Exception e) {
            // Any failure reading or parsing the stored JSON skips the merge, but the cursor is
            // still returned.
            jsonObj = null;
        }
        if (jsonObj != null) {

                try {

                    if (jsonObj.has("TOTALS")) {
                        mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
                    }

                    order = gson.fromJson(jsonObj.get("Order").toString(), Order.class);
                    orderItems = order.getOrderItems();

                    if (cursor.moveToFirst()) {
                        // Scanning stops at the last row or once every order item is matched,
                        // since createItem removes matches; two order items matched on rows one
                        // and three end the loop after row three.
                        do {
                            sku = cursor.getString(5);
                            createItem(sku, cursor,orderItems);
                        } while (cursor.moveToNext() && orderItems.size() > 0);
                    }
                } catch (NullPointerException | JsonSyntaxException | JSONException  e){
                        //problem parsing the data
                    }

            }


        return cursor;



    }

    private Product createItem(String sku, Cursor cursor,List<OrderItem> orderItems) {
        Product item;

        if (items.containsKey(sku)) {
            item = items.get(sku);
        } else {
            item = new Product(cursor,false);
            items.put(sku, item);
        }
        for (com.nordenia.networkbuilder.core.common.entity.OrderItem oderItem : orderItems) {
            if (item.Sku.equals(oderItem.Sku)) {
                item.Qty = oderItem.Qty;
                // The break right after the removal keeps the for-each from iterating the changed
                // list.
                orderItems.remove(oderItem);
                break;
            }
        }
        return item;
    }
    public Hashtable<String, Product> getOrderItems() {
        return items;
    }

    public Totals getTotals(){
        return mTotals;
    }
}
