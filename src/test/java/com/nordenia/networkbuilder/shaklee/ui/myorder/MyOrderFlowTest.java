/*
 * Drives the my-order flow: products are tapped into the cart, shipping is filled through the
 * synced pickers, the summary waits for its priced lines, and a new card pays. Setup starts the
 * test back end and logs in; teardown stops it. The result is read from the back end's recorded
 * orders filtered to Paid, and its total and member id are asserted.
 */
package com.nordenia.networkbuilder.shaklee.ui.myorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.nordenia.networkbuilder.shaklee.ui.ShakleeSession;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.ShellSession;

import backend.BackendServer;
import backend.ShakleeArea;
import backend.TestBackend;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Place my order: products, customer and shipping, summary priced by the server, card payment and submit. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderFlowTest {

    /**
     * Shared by setup, teardown and paidOrders, which reads this server's orders.
     */
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
        ShakleeSession.login("ana.diaz@example.com", "123456");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anOrderGoesFromProductsToPaymentAndIsPaid() throws Exception {
        // Drawer item 5 is my order; ShakleeSession.main adds one for the header row.
        MainActivity main = ShakleeSession.main(5);
        ProductsFragment products = ShakleeSession.shown(main, ProductsFragment.class);
        final ListView list = (ListView) products.getView().findViewById(R.id.networkbuilder__myorder_products_list);
        // All three product rows must be loaded before tap searches them.
        ShellSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Two taps on 1001 and one on 1002 give quantities 2 and 1, that is 2 x 19.90 + 22.00 =
        // 61.80 of goods.
        tap(list, "1001");
        tap(list, "1001");
        tap(list, "1002");
        ShakleeSession.next(main);

        MyOrderInfoFragment info = ShakleeSession.shown(main, MyOrderInfoFragment.class);
        View form = info.getView();
        ShakleeSession.type(form, R.id.stencil__myorder_shipping_address1, "12 Jalan Kenari");
        ShakleeSession.pick(form, R.id.stencil__myorder_shipping_state, "Selangor");
        ShakleeSession.pick(form, R.id.stencil__myorder_shipping_city, "Shah Alam");
        ShakleeSession.pick(form, R.id.stencil__myorder_shipping_zip, "40000");
        ((RadioButton) form.findViewById(R.id.rdbSameShipping)).setChecked(true);
        ShakleeSession.next(main);

        SummaryFragment summary = ShakleeSession.shown(main, SummaryFragment.class);
        final ListView lines = (ListView) summary.getView().findViewById(R.id.networkbuilder__myorder_products_list);
        // Two summary lines, one per distinct SKU, mark the cart as priced before moving on.
        ShellSession.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 2);
        ShakleeSession.next(main);

        PaymentFragment payment = ShakleeSession.shown(main, PaymentFragment.class);
        final View pay = payment.getView();
        // The wait keeps the click from landing before the new-card button is visible.
        ShellSession.waitFor(() -> pay.findViewById(R.id.networkbuilder__payment__new_card).getVisibility() == View.VISIBLE);
        pay.findViewById(R.id.networkbuilder__payment__new_card).performClick();
        ShakleeSession.type(pay, R.id.stencil__payment_credit_card_name, "Ana Diaz");
        ShakleeSession.type(pay, R.id.stencil__payment_credit_card_number, "4111111111111111");
        ShakleeSession.type(pay, R.id.stencil__payment_exp_date, "12-2030");
        ShakleeSession.type(pay, R.id.stencil__payment_verification, "123");
        ShakleeSession.type(pay, R.id.stencil__payment_phone, "0123456789");
        ShakleeSession.next(main);

        // Both must hold: the dialog shown after submit and exactly one Paid order on the back
        // end.
        ShellSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && paidOrders().size() == 1);
        // The expected total is 61.80 + 3.70 + 10.00 + 0.60 = 76.10, within 0.001.
        JsonObject order = paidOrders().get(0);
        // 2 x 19.90 + 22.00 = 61.80, GST 6% on goods and on the 10.00 shipping
        assertEquals(61.80 + 3.70 + 10.00 + 0.60, order.getAsJsonObject("OrderTotal").get("TotalAmount").getAsDouble(), 0.001);
        assertEquals("100234", order.get("MemberId").getAsString());
    }

    /**
     * Builds a new list on each call holding only the orders whose Status is Paid, so orders in
     * any other state never count.
     */
    private List<JsonObject> paidOrders() {
        List<JsonObject> paid = new java.util.ArrayList<>();
        for (JsonObject order : ShakleeArea.of(server).orders()) {
            if ("Paid".equals(order.get("Status").getAsString())) {
                paid.add(order);
            }
        }
        return paid;
    }

    /** Taps the product row of this SKU (a tap adds one). */
    private static void tap(ListView list, String sku) {
        // Same lookup as in the enroll test: column 5 of each row's cursor is compared with the
        // SKU, and a freshly built row view is clicked on the first match.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (sku.equals(((Cursor) adapter.getItem(i)).getString(5))) {
                adapter.getView(i, null, list).performClick();
                return;
            }
        }
        // Fails with the missing SKU when no row matches.
        assertTrue("no product " + sku, false);
    }
}
