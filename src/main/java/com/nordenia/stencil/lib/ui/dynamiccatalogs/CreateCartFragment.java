/*
 * Lets the user type a cart name and, on save, adds a new cart row through the content resolver,
 * but only if no cart already has that name, ignoring case. Pressing save runs
 * createNewShoppingCart. It reads the current profile for the buyer column, queries the carts URI
 * for a clash, inserts the row, then notifies whichever of the four optional listeners the host
 * has set, hides the keyboard and pops the back stack to close the form. Cancel pops the back
 * stack without writing anything. The listeners must be set before save is pressed, since each
 * unset one is simply skipped.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class CreateCartFragment extends BaseFragment implements
        View.OnClickListener {

    private LinearLayout discriminator;

    private PopupEditText nameEdit;

    private TextView retailText;

    private Button cancel;

    private Button save;

    private boolean fromDynCatList;

    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;

    private DynamicCatalogFragment.NewCartContentListener newCartContentListener;

    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;

    private DynamicCatalogListFragment.NewCartListContentListener newCartListContentListener;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__activity_newshopping_cart,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() must not be null, so the fragment has to be created with a Bundle; a
        // missing "type" key reads as 0, which leaves fromDynCatList false.
        fromDynCatList = getArguments().getInt("type") == 2;
        nameEdit = (PopupEditText) view
                .findViewById(R.id.stencil__shoppingcart_name);
        retailText = (TextView) view
                .findViewById(R.id.stencil__shoppingcart_retail);
        retailText.setOnClickListener(this);
        cancel = (Button) view
                .findViewById(R.id.stencil__shoppingcart_cancel_button);
        cancel.setOnClickListener(this);
        save = (Button) view
                .findViewById(R.id.stencil__shoppingcart_save_button);
        save.setOnClickListener(this);
        discriminator = (LinearLayout) view
                .findViewById(R.id.stencil__dynamic_catalog_buyer_type);

    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by comparing the view with the fields assigned in onViewCreated,
        // so that method must have run first.
        if (view == retailText) {

        } else if (view == cancel) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // popBackStackImmediate closes this form only when the transaction that showed it was
            // added to the back stack.
            fm.popBackStackImmediate();
        } else if (view == save) {
            try {
                // If the profile service throws, the exception is printed, a message is shown and
                // the form stays open with no cart inserted.
                createNewShoppingCart();
            } catch (LeapException e) {
                e.printStackTrace();
                this.showDialogOnTop(MyAlertDialogFragment.newInstance(
                        getResources(), "Could not create the cart."));
            }
        }
    }

    private void createNewShoppingCart() throws LeapException {

        DialogFragment nd;
        String name = nameEdit.getText().toString();

        // An empty name does nothing at all: no query, no insert, no message, and the form stays
        // open.
        if (name.length() > 0) {
            // The profile is fetched before the name check, so a LeapException from the profile
            // service reaches onClick even when the name is a duplicate.
            ProfileVO profile = mobileLibraryManager.getProfileService()
                    .getCurrentProfile();
            StencilContentUri content = new StencilContentUri(getActivity());
            // Case-insensitive lookup for a cart with the same name
            String where = "lower(name) = lower(?)";
            Cursor cursor = getActivity().getContentResolver().query(
                    content.getCartsUri(), CartsQuery.PROJECTION, where,
                    new String[] { name }, null);
            // moveToNext is true when at least one row matched, e.g. typing "Summer" while a cart
            // "summer" exists gives exists = true; only this flag is needed, so the cursor is
            // closed at once.
            boolean exists = cursor.moveToNext();
            cursor.close();
            if (!exists) {
                ContentValues values = new ContentValues();
                // The same id string is later passed to both newCart listeners so they can find
                // the new row; creation_date is read with a second clock call and may differ from
                // it.
                String id = String.valueOf(System.currentTimeMillis());
                values.put("cart_id", id);
                // A new cart starts with total "0", cart_type and buyerType "0", type_order and
                // sincronized 0 and "{}" as extra data, with the current profile's subscriber id
                // as buyer.
                values.put("cart_type", "0");
                values.put("creation_date",
                        String.valueOf(System.currentTimeMillis()));
                values.put("name", name);
                values.put("total", "0");
                values.put("buyerType", "0");
                values.put("buyer", profile.getSubscriberId());
                values.put("type_order", 0);
                values.put("sincronized", 0);
                values.put("extra_data", "{}");

                getActivity().getContentResolver().insert(
                        content.getCartsUri(), values);

                // The listeners are called only after the insert, so a refresh sees the new row;
                // the host sets whichever of the four suit its screen.
                if (refreshContentListener != null) {
                    refreshContentListener.refreshCartList();
                }
                if (newCartContentListener != null) {
                    newCartContentListener.newCart(id);
                }
                if (refreshListContentListener != null) {
                    refreshListContentListener.refreshCartList();
                }
                if (newCartListContentListener != null) {
                    newCartListContentListener.newCart(id);
                }

                // Hide the soft keyboard.
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through nameEdit's window token before the fragment is
                // popped and its views go away.
                inputManager.hideSoftInputFromWindow(
                        nameEdit.getWindowToken(), 0);

                // Let's quit this...
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStackImmediate();

            } else {
                nd = MyAlertDialogFragment
                        .newInstance(getResources(),
                                "Cart name already exists.");
                // On a name clash nothing is written and the form stays open, so the user can pick
                // another name.
                this.showDialogOnTop(nd);
            }

        }
    }

    public void setRefreshCartContentListener(
            DynamicCatalogFragment.RefreshCartContentListener refreshContentListener) {

        this.refreshContentListener = refreshContentListener;
    }

    public void seNewCartContentListener(
            DynamicCatalogFragment.NewCartContentListener newCartContentListener) {
        this.newCartContentListener = newCartContentListener;
    }

    public void setRefreshCartListContentListener(
            DynamicCatalogListFragment.RefreshCartListContentListener refreshContentListener) {

        this.refreshListContentListener = refreshContentListener;
    }

    public void setNewCartListContentListener(
            DynamicCatalogListFragment.NewCartListContentListener newCartContentListener) {
        this.newCartListContentListener = newCartContentListener;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
