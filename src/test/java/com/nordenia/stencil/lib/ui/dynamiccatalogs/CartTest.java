/*
 * Walks one cart through the spring catalog's product grid. A cart is created from the cart icon
 * and a product is dragged onto it. The cart is then opened and the product's line clicked to
 * raise its quantity, and finally the cart is sent by e-mail. The back-end server started for each
 * test collects outgoing mail, and the test searches that mail for the product line and the note.
 * The text and drop helpers are package-visible, so CartDropTest uses them as well.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.ShellSession;

import backend.BackendServer;
import backend.Members;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A cart built on the product grid and sent by e-mail (a sandbox of its own, as in CatalogsFragmentTest). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces")
public class CartTest {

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
    public void aCartIsCreatedFilledChangedAndSentByEmail() throws Exception {
        final DynamicCatalogActivity activity = ProductSearchTest.openSpringCatalog();
        final GridView grid = (GridView) activity.findViewById(R.id.stencil__dynamic_catalog_grid);
        // Position 0 is read below, so the test waits until the background load has listed a
        // product.
        ShellSession.waitFor(() -> grid.getAdapter().getCount() > 0);

        // a new cart, from the cart icon
        activity.findViewById(R.id.stencil__dynamic_catalog_addcart_icon).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ((EditText) activity.findViewById(R.id.stencil__shoppingcart_name)).setText("Maria Lopez");
        activity.findViewById(R.id.stencil__shoppingcart_save_button).performClick();
        final LinearLayout carts = (LinearLayout) activity.findViewById(R.id.stencil__dynamic_catalog_carts_layout);
        // Saving adds the cart to the carts strip. Waiting for one child makes sure it is there
        // before a product is dropped on it.
        ShellSession.waitFor(() -> carts.getChildCount() == 1);

        // a product dragged from the grid onto the cart
        View product = grid.getAdapter().getView(0, null, grid);
        String name = text(product, R.id.stencil__dynamic_catalog_detail_title);
        String sku = text(product, R.id.stencil__dynamic_catalog_detail_sku);
        grid.getOnItemLongClickListener().onItemLongClick(grid, product, 0, 0);
        drop(carts.getChildAt(0), product);
        // The drop takes effect in the background, and it shows as a cart total that no longer
        // reads 0.
        ShellSession.waitFor(() -> carts.getChildCount() == 1 && !text(carts.getChildAt(0), R.id.stencil__dynamic_cart_total).equals("0"));

        // the cart opened, one more of the product
        carts.getChildAt(0).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView items = (ListView) activity.findViewById(R.id.stencil_cart_items_list);
        assertEquals(1, items.getAdapter().getCount());
        View line = items.getAdapter().getView(0, null, items);
        // The product was dropped once, so one click on its line raises the quantity from 1 to 2,
        // shown as the two-digit text 02.
        line.performClick();
        assertEquals("02", text(line, R.id.stencil__dynamic_catalog_quantity));

        // sent by e-mail
        activity.findViewById(R.id.stencil__checkout_background).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ((EditText) activity.findViewById(R.id.stencil__sendlistshoppingcart_name)).setText("Maria Lopez");
        ((EditText) activity.findViewById(R.id.stencil__sendlistshoppingcart_email)).setText("maria.lopez@example.com");
        ((EditText) activity.findViewById(R.id.stencil__sendlistshoppingcart_note)).setText("Deliver on Friday");
        activity.findViewById(R.id.stencil__sendlistshoppingcart_send_button).performClick();
        ShellSession.waitFor(() -> mailTo("maria.lopez@example.com") != null);
        String mail = mailTo("maria.lopez@example.com");
        // The mail must contain a line "2 x name (sku)" for the doubled product and the typed
        // note. If the assertion fails, its message prints the whole mail.
        assertTrue(mail, mail.contains("2 x " + name + " (" + sku + ")") && mail.contains("Deliver on Friday"));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Drops the dragged view on target, as the system tells the target's drag listener (the drag
     * itself needs a window the test host doesn't have).
     */
    static void drop(View target, View dragged) {
        // The event is built by reflection and given the drop action, with the dragged view as its
        // local state, because those are the fields the listener reads.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", DragEvent.ACTION_DROP);
        ReflectionHelpers.setField(event, "mLocalState", dragged);
        // View keeps its drag listener inside its ListenerInfo holder, so the test fetches it by
        // reflection and calls it directly. The assertion requires the listener to accept the
        // drop.
        Object listeners = ReflectionHelpers.getField(target, "mListenerInfo");
        View.OnDragListener listener = ReflectionHelpers.getField(listeners, "mOnDragListener");
        assertTrue(listener.onDrag(target, event));
    }

    /**
     * Returns the text of the first outbox mail addressed exactly to address, or null while none
     * has arrived, which waitFor polls on.
     */
    private String mailTo(String address) {
        for (Members.Mail mail : server.members().outbox()) {
            if (mail.to.equals(address)) {
                return mail.text;
            }
        }
        return null;
    }
}
