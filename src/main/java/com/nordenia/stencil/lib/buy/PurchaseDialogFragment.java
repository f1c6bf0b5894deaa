/*
 * Shows a non-cancelable, untitled dialog about subscription expiry and, when billing is enabled,
 * lets the user choose a subscription and start buying it. onCreate builds the billing helper,
 * registers this fragment as its listener and starts it; onViewCreated picks the message and
 * whether the purchase button shows from the authenticator's grace state. When the helper reports
 * the inventory, inventoryLoaded fills the list, and a tap on a row stores selectedSKU. The
 * purchase button first reveals the list, then, once a SKU is chosen, dismisses the dialog and
 * hands that SKU to the helper. Activity results go to the helper first, and onDestroy disposes
 * it.
 */
package com.nordenia.stencil.lib.buy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.entity.Subscription;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboDialogFragment;

public class PurchaseDialogFragment extends RoboDialogFragment
        implements View.OnClickListener, BuySubscriptionHelperImpl.ItemsLoadedListener {

    /**
     * Set once in onCreate from a string resource; it decides whether a billing helper exists and
     * which messages are shown.
     */
    private boolean useBilling;
    /**
     * Null until a list row is tapped, and onClick uses that null to tell a first press of the
     * purchase button from a confirming one.
     */
    private String selectedSKU;

    private SubscriptionsAdapter adapter;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    AuthenticatorService authenticatorService;

    /**
     * Only created when useBilling is true; otherwise it stays null, which onDestroy checks before
     * disposing.
     */
    private BuySubscriptionHelper subscriptionItemHelper;

    @Inject
    private MessagingModuleManager messagingModuleManager;

    @Inject
    private Application application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        this.setStyle(STYLE_NO_TITLE, 0);

        // The comparison is exact and case-sensitive, so only the value "TRUE" turns billing on;
        // "true" or an empty value leaves it off.
        useBilling = getString(R.string.STENCIL_ENABLE_BILLING).equals("TRUE");

        if (useBilling) {
            this.subscriptionItemHelper = new BuySubscriptionHelperImpl(this.application,
                    this.mobileLibraryManager, this.messagingModuleManager);
            // The listener is set before init so that callbacks raised during start-up, such as
            // inventoryLoaded, reach this fragment.
            this.subscriptionItemHelper.setItemsLoadedListener(this);
            this.subscriptionItemHelper.init(getActivity(), true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stencil__dialog_purchase, null);
        return view;
    }

    private TextView messageDialog;
    private Button closeButton;
    private Button purchaseOKButton;
    private ListView productsList;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        messageDialog = (TextView) view.findViewById(R.id.message_dialog_text);
        closeButton = (Button) view.findViewById(R.id.close_button);
        purchaseOKButton = (Button) view.findViewById(R.id.purchase_button);

        purchaseOKButton.setOnClickListener(this);

        // With billing, a user in the grace period sees the expiration text and keeps the purchase
        // button. Without billing, they see the account text and the button is hidden. In neither
        // state, the layout's own text and a visible button remain.
        if (authenticatorService.isDelincuencyGrace()) {
            if (useBilling) {
                messageDialog.setText(getActivity().getResources().getString(
                        R.string.stencil__dialog_expiration));
            } else {
                messageDialog.setText(getActivity().getResources().getString(
                        R.string.stencil__dialog_expiration_account));
                purchaseOKButton.setVisibility(View.GONE);
            }
        } else if (authenticatorService.isBeforeDelincuencyGrace()) {
            if (useBilling) {
                messageDialog.setText(getActivity().getResources().getString(
                        R.string.stencil__dialog_expiration_problem));
            } else {
                messageDialog.setText(getActivity().getResources().getString(
                        R.string.stencil__dialog_expiration_account));
            }
            // Before the grace period the button is hidden whether or not billing is on; only the
            // message differs.
            purchaseOKButton.setVisibility(View.GONE);
        }

        closeButton.setText(getActivity().getResources().getString(R.string.stencil__dialog_close));
        closeButton.setOnClickListener(this);

        // Looked up here but only filled later in inventoryLoaded, so the list has no adapter
        // until the helper reports its inventory.
        productsList = (ListView) view.findViewById(R.id.lv_products);
    }

    @Override
    public void onClick(View view) {
        if (view == purchaseOKButton) {
            // A press with a SKU chosen closes the dialog before the purchase is started. Without
            // a choice, the press swaps the message for the product list, so a purchase takes two
            // presses.
            if (this.selectedSKU != null) {
                dismiss();
                subscriptionItemHelper.buySubscriptionForSKU(selectedSKU);
            } else {
                messageDialog.setVisibility(View.GONE);
                productsList.setVisibility(View.VISIBLE);
            }
        } else if (view == closeButton) {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        if (subscriptionItemHelper != null) {
            subscriptionItemHelper.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the first chance at the result, and the default handling runs only when
        // it returns false.
        if (!subscriptionItemHelper.handle(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public BuySubscriptionHelper getBuySubscriptionItemHelper() {
        return this.subscriptionItemHelper;
    }

    @Override
    public void iabStartedSuccess() {
        Log.d(this.getClass().toString(), "iabStartedSuccess()");
    }

    @Override
    public void iabStartedFail() {
        Log.d(this.getClass().toString(), "iabStartedFail()");
    }

    @Override
    public void purchasedProductsLoaded() {
        Log.d(this.getClass().toString(), "purchasedProductsLoaded()");
    }

    @Override
    public void inventoryLoaded() {
        Log.d(this.getClass().toString(), "inventoryLoaded()");

        // Each inventory entry is read by position: index 0 as SKU, 1 as title, 2 as price; an
        // entry shorter than three elements would throw here.
        ArrayList<Subscription> products = new ArrayList<Subscription>();
        Subscription prod;

        List<String[]> inventory = subscriptionItemHelper.getInventory();

        for (String[] item : inventory) {

            prod = new Subscription();
            prod.sku = item[0];
            prod.title = item[1];
            prod.price = item[2];
            prod.selected = false;
            products.add(prod);
        }

        adapter = new SubscriptionsAdapter(getActivity(), R.drawable.subscription_item_view,
                products);
        productsList.setAdapter(adapter);
        productsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                Subscription item = (Subscription) parent.getItemAtPosition(pos);
                // The tapped row is flagged and its SKU recorded, and notifyDataSetChanged makes
                // getView repaint it in blue.
                item.selected = true;
                PurchaseDialogFragment.this.selectedSKU = item.sku;
                PurchaseDialogFragment.this.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Renders each Subscription as a single text row on a black background, blue when selected and
     * white otherwise.
     */
    private class SubscriptionsAdapter extends ArrayAdapter<Subscription> {

        private final LayoutInflater inflater;

        public SubscriptionsAdapter(Context context, int resource, List<Subscription> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            View retval = view;

            // Only a newly inflated row looks up its TextView; the view is stored as a tag keyed
            // by its own id, so recycled rows reuse it without another findViewById.
            if (retval == null) {
                retval = inflater.inflate(R.drawable.subscription_item_view, viewGroup, false);
                retval.setTag(R.id.tvSubscription, retval.findViewById(R.id.tvSubscription));
            }

            Subscription subscription = (Subscription) getItem(position);

            TextView msg = ((TextView) retval.getTag(R.id.tvSubscription));
            msg.setBackgroundColor(Color.BLACK);
            msg.setText(subscription.toString());
            if (subscription.selected == true) {
                msg.setTextColor(Color.BLUE);
            } else {
                msg.setTextColor(Color.WHITE);
            }

            return retval;
        }
    }
}
