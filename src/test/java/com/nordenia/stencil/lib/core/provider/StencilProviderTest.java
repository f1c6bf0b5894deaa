/*
 * Drives the app's content provider through the Robolectric ContentResolver, using the URIs that
 * StencilContentUri builds. One test inserts the same product key twice, plus a price and an image
 * asset. It then reads the joined product-price URI and expects a single row that carries the
 * later product values together with that price and image path. The other test inserts two carts,
 * updates one and deletes the other through URIs that carry their row ids, and then lists what
 * remains.
 */
package com.nordenia.stencil.lib.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StencilProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final StencilContentUri uris = new StencilContentUri(app);

    @Test
    public void productsReplaceByKeyAndJoinTheirPriceAndImage() {
        resolver.insert(uris.getProductUri(), product("p1", "Vitamin C", 5));
        // This is the same _id p1 with a new name and quantity. The query below expects one row
        // holding these values, so the second insert replaces the first instead of adding a row.
        resolver.insert(uris.getProductUri(), product("p1", "Vitamin C 60", 7));
        ContentValues price = new ContentValues();
        price.put("_id", "p1");
        price.put("catalogId", "c1");
        price.put("sku", "SKU1");
        price.put("priceList", "retail");
        price.put("ammount", 12.5);
        resolver.insert(uris.getPriceUri(), price);
        ContentValues asset = new ContentValues();
        asset.put("feedid", "f1");
        // The only value this asset shares with product p1 is the SKU, given here as assetid, and
        // the joined query still returns its contentpath for that product.
        asset.put("assetid", "SKU1");
        asset.put("contentpath", "/files/SKU1.jpg");
        resolver.insert(uris.getAssetUri(), asset);

        // The columns are table-qualified because the joined URI spans products, prices_lists and
        // assets, and the selection keeps catalog c1.
        Cursor c = resolver.query(uris.getProductPriceUri(),
                new String[] {"products.name", "products.quantity", "prices_lists.ammount", "assets.contentpath"},
                "products.catalogId=?", new String[] {"c1"}, null);
        try {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("Vitamin C 60", c.getString(0));
            assertEquals(7, c.getInt(1));
            assertEquals(12.5, c.getDouble(2), 0.001);
            assertEquals("/files/SKU1.jpg", c.getString(3));
        } finally {
            c.close();
        }
    }

    @Test
    public void aCartIsUpdatedAndDeletedByTheIdInItsUri() {
        long first = cart("cart-1");
        long second = cart("cart-2");
        // The URI carries the row id parsed from insert's result, so the update and the delete
        // below each touch just that cart and report 1 row.
        Uri firstUri = uris.getCartsUri(first);
        ContentValues synced = new ContentValues();
        synced.put("sincronized", 1);

        assertEquals(1, resolver.update(firstUri, synced, null, null));
        assertEquals(1, resolver.delete(uris.getCartsUri(second), null, null));

        Cursor c = resolver.query(uris.getCartsUri(), new String[] {"cart_id", "sincronized"}, null, null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("cart-1", c.getString(0));
            assertEquals(1, c.getInt(1));
        } finally {
            c.close();
        }
    }

    private ContentValues product(String id, String name, int quantity) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("catalogId", "c1");
        values.put("sku", "SKU1");
        values.put("name", name);
        values.put("quantity", quantity);
        return values;
    }

    /**
     * Inserts a cart row with every field given here and returns its row id, parsed from the URI
     * that insert returns.
     */
    private long cart(String cartId) {
        ContentValues values = new ContentValues();
        values.put("cart_id", cartId);
        values.put("cart_type", "0");
        values.put("buyer", "Jane");
        values.put("buyerType", "Customer");
        values.put("creation_date", "2024-01-01");
        values.put("name", cartId);
        values.put("total", "0");
        values.put("sincronized", 0);
        return ContentUris.parseId(resolver.insert(uris.getCartsUri(), values));
    }
}
