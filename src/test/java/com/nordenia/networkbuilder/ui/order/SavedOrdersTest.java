package com.nordenia.networkbuilder.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.ShellSession;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;

import backend.BackendServer;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The saved orders, opened from the drawer as the app does, on a phone (the list, then a cart's
 * items) and on a tablet (both side by side); a saved cart checked out goes to the e-mail form.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedOrdersTest {

    /**
     * Kept so stopServer can stop the back end that startWithTwoCarts started.
     */
    private BackendServer server;
    /**
     * Builds the carts and cart-items URIs used both by the inserts in cart and by the reads in
     * query, so the seeded rows and the checked rows come from the same tables.
     */
    private final StencilContentUri uri = new StencilContentUri(RuntimeEnvironment.getApplication());
    private MainActivity act;

    @Before
    public void startWithTwoCarts() throws Exception {
        // The order matters: back end, then mounted storage, then login, then the carts, because
        // cart reads the logged-in profile's subscriber id as the buyer.
        server = TestBackend.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShellSession.startAndLogin("ana.diaz@example.com", "123456");
        // Cart 100 totals 2 × 19.90 + 22.00 = 61.80, which matches its two lines.
        cart("100", "Carla Ruiz", 0, 0, "61.80", new String[][] {
                {"1001", "Aloe day cream", "19.90", "2"}, {"1002", "Herbal night cream", "22.00", "1"}});
        // Cart 200 differs from cart 100 in type_order and sincronized, and the Customer filter in
        // the first test leaves only cart 100.
        cart("200", "MyOrder_1", 1, 1, "31.20", new String[][] {{"2001", "Protein shake", "31.20", "1"}});
        // setup() takes the activity through create, start and resume before the drawer click
        // below.
        act = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPTION, 0)).setup().get();
        ((ListView) act.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3); // row 0 is the header: item 2, Orders
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void savedOrdersAreListedFilteredEditedAndDeleted() throws Exception {
        ShellSession.waitFor(() -> shown() instanceof OrdersFragment);
        ListView carts = (ListView) shown().getView().findViewById(R.id.stencil_cart_view_listorder);
        // Both seeded carts are listed before any filter is applied.
        assertEquals(2, carts.getAdapter().getCount());

        act.getMenuListRight().performItemClick(null, 6, 6); // the filter "Customer"
        // After the filter, row 0 is cart 100, so the clicks below act on that cart.
        assertEquals(1, carts.getAdapter().getCount());
        assertEquals("Carla Ruiz", ((Cart) carts.getAdapter().getItem(0)).name);

        carts.performItemClick(null, 0, 0);
        ShellSession.waitFor(() -> shown() instanceof OrdersItemFragment);
        ListView lines = (ListView) shown().getView().findViewById(R.id.stencil__view_listorder_item_list);
        lines.getAdapter().getView(0, null, lines).performClick(); // one more day cream
        // The click raised the day cream's quantity in the provider from 2 to 3.
        assertEquals("3", query(uri.getCartItemsUri(), "quantity", "cart_id=? AND sku=?", "100", "1001"));
        // The cart's total is recomputed and stored: 3 × 19.90 + 22.00 = 81.70.
        assertEquals(3 * 19.90 + 22.00, Double.parseDouble(query(uri.getCartsUri(), "total", "cart_id=?", "100")), 0.001);
        // The item count on screen adds up quantities: 3 day creams + 1 night cream = 4.
        assertEquals("4", ((TextView) shown().getView().findViewById(R.id.stencil__view_listorder_item_totalitems_textview)).getText().toString());
        lines.getAdapter().getView(0, null, lines).performClick(); // and one more
        // A second click gives 4 × 19.90 + 22.00 = 101.60.
        assertEquals(4 * 19.90 + 22.00, Double.parseDouble(query(uri.getCartsUri(), "total", "cart_id=?", "100")), 0.001);

        // Back returns to the list, and the list view is fetched again from the fragment now shown
        // rather than reusing carts.
        act.onBackPressed();
        ShellSession.waitFor(() -> shown() instanceof OrdersFragment);
        ListView again = (ListView) shown().getView().findViewById(R.id.stencil_cart_view_listorder);
        // A long press on row 0 asks for confirmation in an alert; the positive button deletes.
        again.getOnItemLongClickListener().onItemLongClick(again, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter refreshes after the delete, so the test waits for the count to fall from 2
        // to 1.
        ShellSession.waitFor(() -> again.getAdapter().getCount() == 1);
        // query returns null when no row matches, so both null checks prove that the cart row and
        // every item row of cart 100 are gone.
        assertNull(query(uri.getCartsUri(), "name", "cart_id=?", "100"));
        assertNull(query(uri.getCartItemsUri(), "sku", "cart_id=?", "100"));
    }

    /**
     * The sw600dp qualifier makes the drawer open OrderTableFragment, which holds the items screen
     * as a child fragment beside the list.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletACartsItemsAreEditedBesideTheList() throws Exception {
        ShellSession.waitFor(() -> shown() instanceof OrderTableFragment);
        OrderTableFragment table = (OrderTableFragment) shown();
        ListView carts = (ListView) table.getView().findViewById(R.id.stencil_cart_view_listorder);
        carts.performItemClick(null, 0, 0);
        // The items fragment lives in the table's child fragment manager, not in the activity's
        // content frame.
        ShellSession.waitFor(() -> table.getChildFragmentManager().findFragmentById(R.id.networkbuilder__order_table_items) instanceof OrdersItemFragment);
        Fragment items = table.getChildFragmentManager().findFragmentById(R.id.networkbuilder__order_table_items);
        ListView lines = (ListView) items.getView().findViewById(R.id.stencil__view_listorder_item_list);
        // Row 1 is the night cream; its quantity goes from 1 to 2.
        lines.getAdapter().getView(1, null, lines).performClick(); // one more night cream
        // The total is read from the cart list's adapter rather than from the provider: 2 × 19.90
        // + 2 × 22.00 = 83.80, so the list beside the items reflects the edit.
        assertEquals(2 * 19.90 + 2 * 22.00, Double.parseDouble(((Cart) carts.getAdapter().getItem(0)).total), 0.001);
        // Editing on a tablet keeps the same table fragment in the content frame.
        assertSame(table, shown());
    }

    @Test
    public void checkoutOfASavedCartOpensTheEmailFormForThatCart() throws Exception {
        // R.bool.hasNetworkbuilder is false (the catalogs' carts are sent by e-mail), so the
        // checkout goes to the e-mail form rather than to My Order.
        ShellSession.waitFor(() -> shown() instanceof OrdersFragment);
        ((ListView) shown().getView().findViewById(R.id.stencil_cart_view_listorder)).performItemClick(null, 0, 0);
        ShellSession.waitFor(() -> shown() instanceof OrdersItemFragment);
        // Checkout is the right-hand view of the action bar's custom view.
        act.getActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick(); // Checkout

        ShellSession.waitFor(() -> shown() instanceof SendCartFragment);
        // The e-mail form receives the saved cart's id under "cartId".
        assertEquals("100", shown().getArguments().getString("cartId"));
    }

    /**
     * Returns the fragment in content_frame, or null before one has been added.
     */
    private Fragment shown() {
        return act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A saved cart as the catalogs' cart screens store it, for the logged-in subscriber. */
    private void cart(String id, String name, int typeOrder, int sincronized, String total, String[][] items) throws Exception {
        ContentValues values = new ContentValues();
        values.put("cart_id", id);
        values.put("cart_type", "0");
        // The creation date is stored as milliseconds since the epoch, written as a string.
        values.put("creation_date", String.valueOf(System.currentTimeMillis()));
        values.put("name", name);
        values.put("total", total);
        values.put("buyerType", "0");
        // Requires a logged-in session, since the buyer is the current profile's subscriber id.
        values.put("buyer", ShellSession.injector().getInstance(MobileLibraryManager.class).getProfileService()
                .getCurrentProfile().getSubscriberId());
        values.put("type_order", typeOrder);
        values.put("sincronized", sincronized);
        values.put("extra_data", "{}");
        // The cart row goes in before its item rows, and both inserts use the same id.
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri.getCartsUri(), values);
        // Each inner array is read as sku, product name, unit price and quantity, giving one
        // cart-item row per array.
        for (String[] item : items) {
            ContentValues line = new ContentValues();
            line.put("cart_id", id);
            line.put("sku", item[0]);
            line.put("product_name", item[1]);
            line.put("unit_price", item[2]);
            line.put("quantity", item[3]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(uri.getCartItemsUri(), line);
        }
    }

    /**
     * Returns the single requested column of the first matching row as a string, or null when no
     * row matches.
     */
    private static String query(Uri table, String column, String where, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[] {column}, where, args, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
