/*
 * Drops a product from the spring catalog's product grid onto the grid's cart icon and names the
 * new cart in the form that opens. It then saves the cart and reads the provider to check the
 * stored cart and its single line. It reuses the helpers from ProductSearchTest and CartTest, with
 * a back-end server started for each test.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.ShellSession;

import backend.BackendServer;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A product dropped on the product grid's cart icon, which asks for a new cart (beside CartTest: one login a class). */
@RunWith(RobolectricTestRunner.class)
public class CartDropTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aProductDroppedOnTheCartIconGoesIntoTheNewCartItAsksFor() throws Exception {
        final DynamicCatalogActivity activity = ProductSearchTest.openSpringCatalog();
        final GridView grid = (GridView) activity.findViewById(R.id.stencil__dynamic_catalog_grid);
        // At least two products must be listed, because the test takes the second one, at position
        // 1.
        ShellSession.waitFor(() -> grid.getAdapter().getCount() > 1);
        View product = grid.getAdapter().getView(1, null, grid);
        String sku = CartTest.text(product, R.id.stencil__dynamic_catalog_detail_sku);
        // The long-click listener is called directly with position and id 1, so the grid starts
        // its drag for that product before the drop below.
        grid.getOnItemLongClickListener().onItemLongClick(grid, product, 1, 1);
        CartTest.drop(activity.findViewById(R.id.stencil__dynamic_catalog_addcart_icon), product);
        activity.getSupportFragmentManager().executePendingTransactions();
        ((EditText) activity.findViewById(R.id.stencil__shoppingcart_name)).setText("Lina Tan");
        activity.findViewById(R.id.stencil__shoppingcart_save_button).performClick();

        // stored as Save returns: the new cart with the dropped product, its total that product's price
        StencilContentUri uri = new StencilContentUri(activity);
        // The cart is found by the name typed into the form, and its cart_id then selects its
        // lines.
        Cursor cart = activity.getContentResolver().query(uri.getCartsUri(), new String[] {"cart_id", "total"}, "name=?", new String[] {"Lina Tan"}, null);
        assertTrue(cart.moveToFirst());
        Cursor items = activity.getContentResolver().query(uri.getCartItemsUri(), new String[] {"sku", "quantity", "unit_price"},
                "cart_id=?", new String[] {cart.getString(0)}, null);
        assertTrue(items.moveToFirst());
        assertEquals(sku, items.getString(0));
        assertEquals("1", items.getString(1));
        // With one unit of one product, the cart total equals that line's unit price, compared as
        // the stored strings.
        assertEquals(items.getString(2), cart.getString(1));
        cart.close();
        items.close();
    }
}
