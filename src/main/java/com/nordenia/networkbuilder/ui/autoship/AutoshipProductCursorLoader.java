/*
 * Loads the autoship product cursor and restores previously chosen quantities and totals from the
 * JSON kept by AutoshipNavegationManager. loadInBackground first builds featuredProducts, then
 * runs the base query, then walks the cursor and hands saved order items to createItem by SKU.
 * Failures while reading the saved state are swallowed, so the list still loads with default
 * quantities.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonSyntaxException;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoshipProductCursorLoader extends ProductCursorLoader {
    
    public AutoshipProductCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, String featuredSelection) {
        super(context, uri, projection, selection, selectionArgs, sortOrder, true, featuredSelection);
    }
    
    @Override
    public Cursor loadInBackground() {
        featuredProducts = loadFeaturedProducts();
        Cursor cursor = super.loadInBackground();
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getContext());
        JSONObject jsonObj = null;
        try {
            // Any failure to read or parse the saved JSON leaves jsonObj null, which skips the
            // restore step entirely.
            jsonObj = new JSONObject(enm.getJsonData());
        } catch (Exception e) {
        }
        if (jsonObj != null) {
            // Inicializamos la informacion de los productos desde los datos guardados
            try {
                if (jsonObj.has("TOTALS")) {
                    // Restoring mTotals lets the fragment's next-button subtotal check see the
                    // previously built cart.
                    mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
                }
                if (jsonObj.has("PLACE_AUTOSHIP_TAG")) {
                    AutoshipOrder order = gson.fromJson(
                            jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder").toString(),
                            AutoshipOrder.class);
                    // createItem receives a copy of the saved items, and the loop stops early once
                    // that list is empty.
                    List<OrderItem> orderItems = new ArrayList<OrderItem>(order.getOrderItems());
                    if (cursor.moveToFirst()) {
                        do {
                            // Column 5 of Product.ProductsQuery.PROJECTION is read as the SKU.
                            String sku = cursor.getString(5);
                            createItem(sku, cursor, orderItems);
                        } while (cursor.moveToNext() && orderItems.size() > 0);
                    }
                }
            } catch (NullPointerException ne) {
            } catch (JsonSyntaxException e) {
            } catch (JSONException e) {
            }
        }
        // The cursor is returned open for the caller to consume.
        return cursor;
    }
    
    @Override
    protected List<Product> loadFeaturedProducts() {
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getContext());
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(enm.getJsonData());
        } catch (Exception e) {
        }
        StencilContentUri suri = new StencilContentUri(getContext());
        // This uses the featured selection with the same sort as the main list.
        Cursor cursorItems = getContext().getContentResolver().query(suri.getProductPriceUri(),
                Product.ProductsQuery.PROJECTION, featuredSelection, null,
                "products.custom4 ASC");
        List<Product> returnList = new ArrayList<Product>();
        while (cursorItems.moveToNext()) {
            Product product = new Product(cursorItems, false);
            if (jsonObj != null) {
                try {
                    // The saved order is re-parsed for every featured row. A missing tag throws
                    // JSONException, which is caught per row, and the product keeps its default
                    // quantity.
                    AutoshipOrder mAutoshipOrder = gson.fromJson(
                            jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder").toString(),
                            AutoshipOrder.class);
                    for (OrderItem item : mAutoshipOrder.getOrderItems()) {
                        // The first saved item with a matching SKU sets the quantity; a null
                        // product SKU throws NullPointerException, which is caught silently.
                        if (product.Sku.equals(item.Sku)) {
                            product.Qty = item.Qty;
                            break;
                        }
                    }
                } catch (NullPointerException ne) {
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            returnList.add(product);
        }
        // This cursor is closed here because only the built list is returned.
        cursorItems.close();
        return returnList;
    }
    
}
