package com.nordenia.networkbuilder.ui.autoship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nordenia.networkbuilder.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.ShellSession;
import com.nordenia.stencil.lib.ui.catalogs.CatalogsFragmentTest;

import backend.BackendServer;
import backend.NetworkBuilderArea;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The autoship flow from the drawer: the standing order's address, its products, the summary and
 * a new card (stored by the card gateway) change the member's standing order on the back end.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoshipFlowTest {

    private BackendServer server;
    private MainActivity act;

    @Before
    public void start() throws Exception {
        server = TestBackend.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShellSession.startAndLogin("ana.diaz@example.com", "123456");
        // what the steps read is synced: the ship methods (a setting) and the autoship products with their prices
        CommonsService commons = ShellSession.injector().getInstance(CommonsService.class);
        ShellSession.waitFor(() -> commons.getSettings().stream().anyMatch(setting -> setting.getKey().equals("ShippingMethods_en"))
                && CatalogsFragmentTest.products("autoship") == 2);
        CatalogsFragmentTest.awaitPricedProducts("autoship");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theAutoshipFlowFromTheDrawerChangesTheStandingOrder() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_OPTION, 0)).setup();
        act = controller.get();
        ((ListView) act.findViewById(R.id.left_drawer)).performItemClick(null, 8, 8); // row 0 is the header: item 7, Autoship

        // The standing order's address and ship method, from the back end, kept when the phone
        // turns, then a new address.
        ShellSession.waitFor(() -> shown() instanceof InfoFragment && "120 Palm Drive".equals(text(R.id.networkbuilder__autoship_shipping_adderss1))
                && "Standard".equals(text(R.id.networkbuilder__autoship_personal_shipping_method)));
        Configuration turned = new Configuration(act.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertEquals("120 Palm Drive", text(R.id.networkbuilder__autoship_shipping_adderss1));
        ((EditText) shown().getView().findViewById(R.id.networkbuilder__autoship_shipping_adderss1)).setText("500 Market Street");
        ((EditText) shown().getView().findViewById(R.id.networkbuilder__autoship_shipping_zip)).setText("94105");
        next();

        // Two night creams.
        ShellSession.waitFor(() -> shown() instanceof AutoShipFragment && shown().getView() != null);
        ListView products = (ListView) shown().getView().findViewById(R.id.limu__initialorder_products_list);
        ShellSession.waitFor(() -> products.getAdapter().getCount() == 2);
        products.getAdapter().getView(1, null, products).performClick();
        products.getAdapter().getView(1, null, products).performClick();
        next();
        ShellSession.waitFor(() -> shown() instanceof SummaryFragment);
        // The stand-in's total of the standing order (2 x 22.00 at the Promoter price).
        ShellSession.waitFor(() -> "44.00".equals(text(R.id.networkbuilder__autoship_order_total)));
        next();

        // A new card.
        ShellSession.waitFor(() -> shown() instanceof PaymentFragment && shown().getView() != null);
        View payment = shown().getView();
        // The amount to pay is the standing order's subtotal.
        assertTrue(text(R.id.stencil__payment_amount).endsWith("44.00"));
        payment.findViewById(R.id.networkbuilder__autoship__new_card).performClick();
        ((EditText) payment.findViewById(R.id.stencil__payment_credit_card_name)).setText("Ana Diaz");
        ((EditText) payment.findViewById(R.id.stencil__payment_credit_card_number)).setText("5555555555554444");
        ((EditText) payment.findViewById(R.id.stencil__payment_exp_date)).setText("12-2031");
        ((EditText) payment.findViewById(R.id.stencil__payment_billing_address1)).setText("500 Market Street");
        ((EditText) payment.findViewById(R.id.stencil__payment_billing_zip)).setText("94105");
        next();

        ShellSession.waitFor(() -> "4444".equals(standingOrder().has("CardLast4") ? standingOrder().get("CardLast4").getAsString() : null));
        JsonObject standing = standingOrder();
        assertEquals("500 Market Street", standing.getAsJsonObject("AutoshipAddress").get("Address1").getAsString());
        JsonArray items = standing.getAsJsonArray("OrderItems");
        assertEquals(1, items.size());
        assertEquals("1002", items.get(0).getAsJsonObject().get("Sku").getAsString());
        assertEquals(2, items.get(0).getAsJsonObject().get("Qty").getAsInt());
        JsonArray cards = NetworkBuilderArea.of(server).member("100234").getAsJsonArray("Cards");
        assertTrue(cards.get(cards.size() - 1).getAsJsonObject().get("PaymentToken").getAsString().startsWith("PM-"));
        assertEquals("MasterCard", cards.get(cards.size() - 1).getAsJsonObject().get("Trademark").getAsString());

        // Opened again from the drawer, for a member without a standing order, the form is empty
        // once the back end's answer is in.
        NetworkBuilderArea.of(server).member("100234").remove("AutoOrder");
        ShellSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the success
        ShellSession.waitFor(() -> shown() instanceof InfoFragment);
        ((ListView) act.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2); // item 1, Messages
        ShellSession.waitFor(() -> !(shown() instanceof InfoFragment));
        ((ListView) act.findViewById(R.id.left_drawer)).performItemClick(null, 8, 8);
        ShellSession.waitFor(() -> shown() instanceof InfoFragment && shown().getView() != null && !fetching());
        assertEquals("", text(R.id.networkbuilder__autoship_shipping_adderss1));
    }

    /** Whether a step's progress dialog (its request to the back end) is up. */
    private boolean fetching() {
        return act.getSupportFragmentManager().getFragments().stream().anyMatch(fragment -> fragment instanceof MyProgressDialogFragment);
    }

    private Fragment shown() {
        return act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(int id) {
        return shown().getView() == null ? null : ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    /** The action bar's Next (or Done) of the step shown. */
    private void next() {
        act.getActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
    }

    private JsonObject standingOrder() {
        return NetworkBuilderArea.of(server).member("100234").getAsJsonObject("AutoOrder");
    }
}
