/*
 * Collects the contact details and the shipping and billing addresses for an order, then carries
 * them through the order flow as JSON. onViewCreated wires the fields, validators, cascading
 * state, city and zip dropdowns, the address radio group and the totals panel. onResume restores
 * the fields from the navigation manager's JSON, from the session payload or cart row, or from a
 * member search. onPause writes them back through toJson. The Next action validates with check
 * and, for a separate billing address, checkBilling, before nextFragment opens the following
 * screen.
 */
package com.nordenia.networkbuilder.shaklee.ui.myorder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.ShippingAddress;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.shaklee.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedCities;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedStates;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedZips;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaCity;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaZip;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.State;
import com.nordenia.networkbuilder.shaklee.ui.widget.PhoneTextWatcher;
import com.nordenia.networkbuilder.shaklee.ui.widget.PhoneValidator;
import com.nordenia.networkbuilder.shaklee.ui.widget.TotalsView;
import com.nordenia.networkbuilder.shaklee.ui.widget.ZipValidator;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.app.SharedMenu;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment contains the orders information for the
 * contact and the billing information.
 */
public class MyOrderInfoFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Contact fields. Email and phone are shown only when onViewCreated enables the customer
     * search, and check validates them only while the phone field is visible.
     */
    private PopupEditText namePopupEditText;
    private PopupEditText emailPopupEditText;
    private PopupEditText phonePopupEditText;
    private PopupEditText shippingAddress1PopupEditText;
    private PopupEditText shippingAddress2PopupEditText;
    private PopupEditText shippingAddress3PopupEditText;
    /**
     * City, state and zip use PopupEditAdapter, a dropdown field with a selected option index
     * where -1 means nothing is selected. The check arrays store these in PopupEditText slots, so
     * PopupEditAdapter is a PopupEditText subtype.
     */
    private PopupEditAdapter shippingCityPopupEditText;
    private PopupEditAdapter shippingStatePopupEditText;
    private PopupEditAdapter shippingZipCodePopupEditText;

    private PopupEditText billingAddress1PopupEditText;
    private PopupEditText billingAddress2PopupEditText;
    private PopupEditText billingAddress3PopupEditText;
    private PopupEditAdapter billingCityPopupEditText;
    private PopupEditAdapter billingStatePopupEditText;
    private PopupEditAdapter billingZipCodePopupEditText;
    /**
     * Holds the billing fields. It starts hidden and onCheckedChanged shows it only for the
     * different-address choice.
     */
    private LinearLayout billingAddressLayout;

    protected TotalsView mTotalsView;
    /**
     * Replaced in onResume by the parsed TOTALS object, then shown in mTotalsView.
     */
    protected Totals mTotals = new Totals();
    private RadioGroup rdgGrupoAddress;
    private Button searchCustomerButton;
    /**
     * Set by searchMember to the current member's id, then overwritten by a single search result's
     * CorporateID. toJson writes it as the order's CorporateID, or "" while it is null.
     */
    private String corporateID;

    /**
     * Rebuilt on every loadMalasyaStates call. getShippingAddress and getBillingAddress index it
     * with a dropdown's option, which works because both state dropdowns are filled from the same
     * stored states JSON.
     */
    private ArrayList<State> states;
    /**
     * Rebuilt on each loadMalasyaCities call and holds only the cities of the last state loaded.
     */
    private ArrayList<MalasyaCity> cities;
    private ArrayList<MalasyaZip> zips;

    /**
     * The adapter from the latest loadMalasyaStates call. Both state listeners resolve their
     * selected position against it.
     */
    private ArrayAdapter<State> adapterStates;
    /**
     * The adapter from the latest loadMalasyaCities call. The billing and shipping copies below
     * let each city listener resolve a position against the list its own dropdown shows.
     */
    private ArrayAdapter<MalasyaCity> adapterCities;
    private ArrayAdapter<MalasyaCity> billingAdapterCities;
    private ArrayAdapter<MalasyaCity> shippingAdapterCities;
    private ArrayAdapter<MalasyaZip> adapterZips;
    /**
     * Read from the "TO_NB" session flag once per view creation. It stays true for this instance
     * even after onViewCreated clears the flag, so onResume and onPause keep using the cart-backed
     * path.
     */
    private boolean fromNbCheckin;
    /**
     * Taken from the session payload in onResume. When non-empty, onPause writes the order JSON
     * into that cart row and toJson adds it as CartId.
     */
    private String cartId;
    RadioButton rbSameShipping;
    RadioButton rbDifferent;
    /**
     * True only after a member search returned a non-null BillAddress. It is reset on view
     * creation and whenever the different-address option is chosen.
     */
    private boolean isExistBillingAddress;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private MessagingModuleManager messagingModuleManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated view to the fragment manager.
        return inflater.inflate(R.layout.stencil__fragment_myorder_shippig_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts false so fillBillingFromTag clears the billing fields until a search supplies an
        // address.
        isExistBillingAddress = false;
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());

        String title = enm.getFragmentTitle(this);
        // The argument key is "cartType". A value of 0 together with the "orders" menu enables the
        // customer search UI below.
        int cardType = getArguments().getInt("cartType");

        // The "Session" preferences carry the checkin flag (TO_NB) and its payload (TO_NB_DATA).
        SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        fromNbCheckin = preferences.getBoolean("TO_NB", false);

        SharedMenu sharedMenu = new SharedMenu(getActivity());
        // A plain Next bar is used only outside a checkin and outside the "orders" menu. Otherwise
        // the bar also gets a Cancel action that clears the session checkin state.
        if (!fromNbCheckin && !sharedMenu.getMenuShared().equals("orders")) {
            ActionBarCustomizationUtil
                .makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With "same as shipping" checked, the shipping address lines and state
                        // option are copied into billing before validating. City and zip are not
                        // copied.
                        final int id = rdgGrupoAddress.getCheckedRadioButtonId();
                        if (id == R.id.rdbSameShipping){
                            fillInitialOrderBillingAddressFromShipping();
                        }
                        // This branch validates only the contact and shipping fields. The billing
                        // fields are never checked here, whichever radio is selected.
                        if (check(true)) {
                            MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
                            try {
                                // The navigation manager picks the next fragment, and the
                                // MemberType argument is forwarded to it. Any lookup or
                                // instantiation exception is only printed, so the user stays on
                                // this screen.
                                Fragment fragment = enm.next(MyOrderInfoFragment.this);
                                String memberType = getArguments().getString("MemberType");
                                Bundle extra = new Bundle();
                                extra.putString("MemberType", memberType);
                                fragment.setArguments(extra);
                                ((MainActivity) getActivity()).addFragment(fragment);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (java.lang.InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, getActivity());
        } else {
            ActionBarCustomizationUtil
                    .makeActionBar(title, getString(R.string.stencil__next),0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same shipping: copy to billing, then validate contact and shipping.
                            // Different address: checkBilling runs only if check passed because &&
                            // short-circuits. With neither radio checked, Next does nothing.
                            if (rbSameShipping.isChecked()){
                                fillInitialOrderBillingAddressFromShipping();
                                if (check(true)) {
                                    nextFragment();
                                }
                            }else if (rbDifferent.isChecked() && check(true) && checkBilling(true)){
                                nextFragment();
                            }
                        }
                    }, getString(com.nordenia.networkbuilder.R.string.stencil__cancel), 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel clears the checkin flag and resets its payload to an empty
                            // JSON object before returning home, so the next visit does not
                            // restore this checkin's order.
                            SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
                            preferences.edit().putBoolean("TO_NB", false).commit();
                            preferences.edit().putString("TO_NB_DATA", "{}").commit();
                            ((MainActivity) getActivity()).goHome();
                        }
                    }, getActivity());
        }

        // Billing stays hidden until the different-address radio is chosen, because "same as
        // shipping" fills billing from shipping.
        billingAddressLayout = (LinearLayout) view.findViewById(R.id.permanent_address_layout);
        billingAddressLayout.setVisibility(View.GONE);

        namePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_personal_firstname);
        emailPopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_personal_email);
        phonePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_personal_phone);
        phonePopupEditText.addTextChangedListener(new PhoneTextWatcher(phonePopupEditText));
        searchCustomerButton = (Button) view.findViewById(com.nordenia.networkbuilder.R.id.stencil__myorder_personal_search_btn);
        // onClick dispatches on this tag, which toggles between "Search" and "Clear".
        searchCustomerButton.setTag("Search");
        searchCustomerButton.setOnClickListener(this);

        TextView emailInfoText = (TextView) view.findViewById(R.id.stencil__myorder_personal_email_info_text);

        // The search UI is enabled for a checkin, or for the orders menu with cart type 0. The
        // checkin flag is then cleared and the menu set to "orders", so a later view creation
        // reaches this branch through fromOrders instead.
        boolean fromOrders = sharedMenu.getMenuShared().equals("orders");
        if(fromNbCheckin || (fromOrders && cardType == 0)){
            emailPopupEditText.setVisibility(View.VISIBLE);
            phonePopupEditText.setVisibility(View.VISIBLE);
            searchCustomerButton.setVisibility(View.VISIBLE);
            emailInfoText.setVisibility(View.GONE);

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("TO_NB", false).commit();
            sharedMenu.setJMenuShared("orders");

        } else {
            // Without search, the name is read-only and email, phone and search are hidden.
            // Because phone is then GONE, check validates the shorter field list.
            namePopupEditText.setFocusable(false);
            namePopupEditText.setFocusableInTouchMode(false);
            namePopupEditText.setClickable(false);

            emailPopupEditText.requestFocus();
            emailPopupEditText.setVisibility(View.GONE);
            phonePopupEditText.setVisibility(View.GONE);
            searchCustomerButton.setVisibility(View.GONE);
            emailInfoText.setVisibility(View.VISIBLE);
        }

        shippingAddress1PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_shipping_address1);
        shippingAddress2PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_shipping_address2);
        shippingAddress3PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_shipping_address3);

        shippingStatePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_shipping_state);
        // The state dropdowns get no tag. The city and zip tags are set to the select-state and
        // select-city strings.
        shippingStatePopupEditText.setTag(null);
        shippingCityPopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_shipping_city);
        shippingCityPopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_state));
        shippingZipCodePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_shipping_zip);
        shippingZipCodePopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_city));


        billingAddress1PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_billing_adderss1);
        billingAddress2PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_billing_adderss2);
        billingAddress3PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_billing_address3);

        billingStatePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_billing_state);
        billingStatePopupEditText.setTag(null);
        billingCityPopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_billing_city);
        billingCityPopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_state));

        billingZipCodePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_billing_zip);
        billingZipCodePopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_city));


        // Both state dropdowns get the full list with no preselection. The second call leaves
        // states and adapterStates built from the same data for both dropdowns.
        loadMalasyaStates(billingStatePopupEditText,"");
        loadMalasyaStates(shippingStatePopupEditText,"");

        Resources res = getResources();
        namePopupEditText.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required,
                R.string.stencil__authenticator_firstname_invalid));
        phonePopupEditText.setValidator(new PhoneValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_payment_card_phone_required, R.string.stencil__enroll_phone_invalid));

        emailPopupEditText.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required,
                R.string.stencil__authenticator_email_invalid));
        //Billing Address
        billingAddress1PopupEditText.setValidator(new EmptyValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_address_required));

        billingCityPopupEditText.setValidator(new EmptyValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_city_required));
        billingZipCodePopupEditText.setValidator(new ZipValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_zip_required, R.string.stencil__enroll_zip_invalid));
        billingStatePopupEditText.setValidator(new EmptyValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_state_required));

        // Choosing a billing state reloads the billing city list, filtered by that state's
        // description, with no city preselected.
        billingStatePopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
            @Override
            public void notifySelection(int position) {
                State state = adapterStates.getItem(position);
                if (state != null) {
                    loadMalasyaCities(state.description,billingCityPopupEditText,"");
                }
            }
        });


        // Choosing a billing city reloads the billing zip list for that city name. The position is
        // resolved against billingAdapterCities, the list the billing dropdown actually shows.
        billingCityPopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
            @Override
            public void notifySelection(int position) {
                MalasyaCity city = billingAdapterCities.getItem(position);
                if (city != null) {
                    loadMalasyaZip(city.getCityName(),billingZipCodePopupEditText,"");
                }
            }
        });

        //Shipping Address
        shippingAddress1PopupEditText.setValidator(new EmptyValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_address_required));
        shippingCityPopupEditText.setValidator(new EmptyValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_city_required));
        shippingZipCodePopupEditText.setValidator(new ZipValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_zip_required, R.string.stencil__enroll_zip_invalid));
        shippingStatePopupEditText.setValidator(new EmptyValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_state_required));

        // Same cascade for shipping: the state choice reloads the shipping city list.
        shippingStatePopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
            @Override
            public void notifySelection(int position) {

                State state = adapterStates.getItem(position);
                if (state != null) {
                    loadMalasyaCities(state.description,shippingCityPopupEditText,"");
                }


            }
            });

            // The shipping city choice reloads the shipping zip list, resolved against
            // shippingAdapterCities.
            shippingCityPopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
                @Override
                public void notifySelection(int position) {
                    MalasyaCity city = shippingAdapterCities.getItem(position);
                    if (city != null) {
                        loadMalasyaZip(city.getCityName(),shippingZipCodePopupEditText,"");
                    }

                }
            });

        // Radio changes go to onCheckedChanged. The two buttons are kept for the isChecked tests
        // in the action bar and for the search result's same-or-different choice.
        rdgGrupoAddress = (RadioGroup) view.findViewById(R.id.rdgAddress);
        rdgGrupoAddress.setOnCheckedChangeListener(this);
        rbSameShipping = (RadioButton) view.findViewById(R.id.rdbSameShipping);
        rbDifferent =(RadioButton) view.findViewById(com.nordenia.stencil.lib.R.id.rdbDifferentAddress);

        mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);

        // The panel is made visible when the slide-in starts and hidden only when the slide-out
        // ends, so it stays on screen during both animations.
        final Animation slideIn = AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTotalsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTotalsView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The close button lives inside the totals panel and slides it out. The totals button
        // below lives in the form and slides it in.
        Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTotalsView.startAnimation(slideOut);
            }
        });

        Button totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTotalsView.startAnimation(slideIn);
            }
        });

    }

    /**
     * Opens the next fragment of the order flow with the MemberType argument forwarded. Its
     * exception handling matches the inline Next handler: failures are printed and the screen
     * stays.
     */
    private void nextFragment() {
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
        try {
            Fragment fragment = enm.next(MyOrderInfoFragment.this);
            String memberType = getArguments().getString("MemberType");
            Bundle extra = new Bundle();
            extra.putString("MemberType", memberType);
            fragment.setArguments(extra);
            ((MainActivity) getActivity()).addFragment(fragment);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The navigation manager's JSON must contain an "Order" object. If it does not, the
        // JSONException is caught at the end and the totals are not refreshed either.
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
        String jsonData = enm.getJsonData();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            JSONObject order = jsonObj.getJSONObject("Order");
            SharedMenu sharedMenu = new SharedMenu(getActivity());

            // In checkin or orders mode, jsonObj is replaced by the session payload. TOTALS below
            // are then read from that payload, and a missing TOTALS key ends the method through
            // the outer catch.
            if (fromNbCheckin || sharedMenu.getMenuShared().equals("orders")) {
                try {
                    SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
                    String infoData = preferences.getString("TO_NB_DATA", "{}");
                    jsonObj = new JSONObject(infoData);

                    // With a CartId, the carts provider row for that id is queried. Its extras'
                    // "Order", as written by onPause, replaces the default order. With no row or
                    // no "Order" there, the navigation manager's order is kept.
                    if(jsonObj.has("CartId")){
                        cartId = jsonObj.getString("CartId");
                        StencilContentUri content = new StencilContentUri(getActivity());
                        Cursor cartCursor = getActivity().getContentResolver().query(
                                content.getCartsUri(),
                                CartsQuery.PROJECTION,
                                "cart_id=?"
                                , new String[]{
                                        cartId
                                }
                                ,null);


                        if (cartCursor.moveToNext()) {
                            // column 7 of the carts projection holds the extra data
                            String jsonExtras = cartCursor.getString(7);
                            JSONObject extras = new JSONObject(jsonExtras);
                            if(extras.has("Order")){
                                order = extras.getJSONObject("Order");
                            }
                        }

                    } else {
                        // Without a CartId, the payload itself must carry "Order". Otherwise the
                        // inner catch prints the error and no field is filled.
                        order = jsonObj.getJSONObject("Order");
                    }


                    if (order != null) {
                        fillData(order);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Outside checkin, an order that has no shipping address yet (missing or JSON
                // null) starts a member search using the current field values. Otherwise the saved
                // order fills the form.
                if (order.isNull("ShippingAddress")) {
                    new SearchMemberTask().execute();
                } else {
                    fillData(order);
                }
            }


            // If the stored subtotal is 0, the totals are recomputed from the order's items before
            // display.
            mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
            if (mTotals.initialOrderSubtotalAmount == 0) {
                calculateTotals(jsonObj);
            }
            mTotalsView.setTotals(mTotals);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets amounts, PV and UV, then sums Price times Qty over the items read from the given
     * JSON's "Order". For example, 2 × 10.0 plus 1 × 5.5 gives a subtotal and total of 25.5 before
     * mTotals.calculate() runs.
     */
    public void calculateTotals(JSONObject jsonObj) throws com.google.gson.JsonSyntaxException, JSONException {
        Order order = gson.fromJson(jsonObj.get("Order").toString(), Order.class);

        mTotals.initialOrderTotalAmount = 0.0d;
        mTotals.initialOrderSubtotalAmount = 0.0d;
        mTotals.initialOrderTotalPV = 0;
        mTotals.initialOrderTotalUV = 0;

        List<OrderItem> products = (List<OrderItem>) order.getOrderItems();
        for (OrderItem product : products) {
            mTotals.initialOrderSubtotalAmount += (product.Price * product.Qty);
        }
        mTotals.initialOrderTotalAmount = mTotals.initialOrderSubtotalAmount;
        mTotals.calculate();
    }

    /**
     * getString and getJSONObject throw JSONException for a missing key, so FirstName, Email,
     * Mobile and ShippingAddress with all its fields are required. Any throw stops the fill
     * partway.
     */
    private void fillData(JSONObject order)
            throws JSONException {
        namePopupEditText.setText(order.getString("FirstName"));
        emailPopupEditText.setText(order.getString("Email"));
        phonePopupEditText.setText(order.getString("Mobile"));
        JSONObject shipAddress = order.getJSONObject("ShippingAddress");

        shippingAddress1PopupEditText.setText(shipAddress.getString("Address1"));
        shippingAddress2PopupEditText.setText(shipAddress.getString("Address2"));
        shippingAddress3PopupEditText.setText(shipAddress.getString("Address3"));

        // The state must be loaded and selected first, because the city list is filtered by the
        // state dropdown's current text. Zips are filtered by the City value from the JSON
        // directly.
        loadMalasyaStates(shippingStatePopupEditText,shipAddress.getString("State"));
        loadMalasyaCities(shippingStatePopupEditText.getText().toString(),shippingCityPopupEditText,shipAddress.getString("City"));
        loadMalasyaZip(shipAddress.getString("City"),shippingZipCodePopupEditText,shipAddress.getString("Zip"));

        // isNull is true both for a missing key and for JSON null, so an order without a billing
        // address leaves the billing fields as they are.
        if (!order.isNull("BillingAddress")) {
            JSONObject billingAddress = order.getJSONObject("BillingAddress");
            billingAddress1PopupEditText.setText(billingAddress.getString("Address1"));
            billingAddress2PopupEditText.setText(billingAddress.getString("Address2"));
            billingAddress3PopupEditText.setText(billingAddress.getString("Address3"));
            loadMalasyaStates(billingStatePopupEditText,billingAddress.getString("State"));
            loadMalasyaCities(billingStatePopupEditText.getText().toString(),billingCityPopupEditText,billingAddress.getString("City"));
            loadMalasyaZip(billingAddress.getString("City"),billingZipCodePopupEditText,billingAddress.getString("Zip"));
        }

    }

    /**
     * Serializes the form through toJson and stores it back in the navigation manager. In checkin
     * or orders mode with a cart id, the same JSON goes into that cart's extra_data, which
     * onResume reads back. A NullPointerException is swallowed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
            String jsonInfo = toJson();
            enm.setJsonData(jsonInfo);
            SharedMenu sharedMenu = new SharedMenu(getActivity());

            if (fromNbCheckin || sharedMenu.getMenuShared().equals("orders")) {
                if(cartId != null && cartId.length() > 0){

                    StencilContentUri content = new StencilContentUri(getActivity());
                    ContentValues valuesTotal = new ContentValues();
                    valuesTotal.put("extra_data", jsonInfo);

                    getActivity().getContentResolver().update(
                            content.getCartsUri(),
                            valuesTotal,
                            "cart_id=?",
                            new String[]{
                                    cartId
                            });
                }
            }

        }catch(NullPointerException e){

        }
    }

    /**
     * The phone field's visibility decides which list is validated: hidden gives name plus
     * shipping, visible adds phone and email. Validation stops at the first failure, focuses that
     * field, then validates the rest so their errors show too. With a failing city in the short
     * list, i ends at 3, index 2 gets focus, and indexes 3 and 4 are still validated.
     */
    private boolean check(boolean takeFocus) {
        boolean valid = true;
        PopupEditText[] viewsInvisible = {
            namePopupEditText,
            shippingAddress1PopupEditText,
            shippingCityPopupEditText,
            shippingStatePopupEditText,
            shippingZipCodePopupEditText

        };
        PopupEditText[] viewsVisible = {
                namePopupEditText,
                phonePopupEditText,
                emailPopupEditText,
                shippingAddress1PopupEditText,
                shippingCityPopupEditText,
                shippingStatePopupEditText,
                shippingZipCodePopupEditText

        };

        int i = 0;

        // A phone field in any other visibility state skips both branches and returns true.
        if (phonePopupEditText.getVisibility() == View.INVISIBLE || phonePopupEditText.getVisibility() == View.GONE) {
            while (i < viewsInvisible.length && valid) {
                valid = viewsInvisible[i].validate();
                i++;
            }
            if (!valid) {
                if (takeFocus) {
                    // i was already incremented past the failing field, so i - 1 indexes it.
                    viewsInvisible[i - 1].requestFocus();
                }
                while (i < viewsInvisible.length) {
                    viewsInvisible[i].validate();
                    i++;
                }
                return  valid;
            }
        } else if (phonePopupEditText.getVisibility() == View.VISIBLE){
            while (i < viewsVisible.length && valid) {
                valid = viewsVisible[i].validate();
                i++;
            }
            if (!valid) {
                if (takeFocus) {
                    viewsVisible[i - 1].requestFocus();
                }
                while (i < viewsVisible.length) {
                    viewsVisible[i].validate();
                    i++;
                }
            }
        }
        return valid;
    }

    /**
     * Uses the same first-failure focus and validate-the-rest scheme as check, over the billing
     * fields in the order address, state, city and zip.
     */
    private boolean checkBilling(boolean takeFocus) {
        boolean valid = true;
        PopupEditText[] views = {
                billingAddress1PopupEditText,
                billingStatePopupEditText,
                billingCityPopupEditText,
                billingZipCodePopupEditText

        };

        int i = 0;

        while (i < views.length && valid) {
            valid = views[i].validate();
            i++;
        }




        if (!valid) {
            if (takeFocus) {
                views[i - 1].requestFocus();
            }
            while (i < views.length) {
                views[i].validate();
                i++;
            }
            return valid;
        }

        return valid;
    }

    /**
     * Copies only the three address lines and the state option index. The index maps to the same
     * state in both dropdowns because both lists come from the same stored data. City and zip are
     * left unchanged.
     */
    private void fillInitialOrderShippingAddressFromBilling(){
        shippingAddress1PopupEditText.setText(billingAddress1PopupEditText.getText());
        shippingAddress2PopupEditText.setText(billingAddress2PopupEditText.getText());
        shippingAddress3PopupEditText.setText(billingAddress3PopupEditText.getText());
        shippingStatePopupEditText.setOption(billingStatePopupEditText.getOption());

    }

    /**
     * Mirror of the method above, run for "same as shipping" before validating. City and zip are
     * likewise not copied.
     */
    private void fillInitialOrderBillingAddressFromShipping(){
        billingAddress1PopupEditText.setText(shippingAddress1PopupEditText.getText());
        billingAddress2PopupEditText.setText(shippingAddress2PopupEditText.getText());
        billingAddress3PopupEditText.setText(shippingAddress3PopupEditText.getText());
        billingStatePopupEditText.setOption(shippingStatePopupEditText.getOption());

    }
    /**
     * Clears contact and both addresses. Setting option -1 deselects a dropdown, and the billing
     * line tags are reset to empty strings.
     */
    private void clearAllField(){
        namePopupEditText.setText("");
        emailPopupEditText.setText("");
        phonePopupEditText.setText("");

        shippingAddress1PopupEditText.setText("");
        shippingAddress2PopupEditText.setText("");
        shippingAddress3PopupEditText.setText("");
        shippingStatePopupEditText.setOption(-1);
        shippingCityPopupEditText.setOption(-1);
        shippingZipCodePopupEditText.setOption(-1);

        billingAddress1PopupEditText.setText("");
        billingAddress2PopupEditText.setText("");
        billingAddress3PopupEditText.setText("");
        billingStatePopupEditText.setOption(-1);
        billingCityPopupEditText.setOption(-1);
        billingZipCodePopupEditText.setOption(-1);

        billingAddress1PopupEditText.setTag("");
        billingAddress2PopupEditText.setTag("");
        billingAddress3PopupEditText.setTag("");


    }

    /**
     * Runs searchMember off the UI thread behind a progress dialog, then fills the form on the UI
     * thread in onPostExecute.
     */
    private class SearchMemberTask extends AsyncTask<String, Void, String> {

        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);

        }

        /**
         * Any exception, including LeapException or a JSON error, is stored and printed, and null
         * is returned. onPostExecute then only dismisses the dialog.
         */
        @Override
        protected String doInBackground(String... params) {
            String message = null;
            try {
                message = searchMember();
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();

            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            // The dialog is dismissed before parsing, so it closes even when the response is
            // malformed.
            dismissDialogOnTop(progress);
            try {
                if (message != null) {
                    JSONObject jsonResult = new JSONObject(message);
                    ResponseStatus responseStatus = gson.fromJson(jsonResult.getJSONObject("ResponseStatus").toString(),
                            ResponseStatus.class);

                    // An ErrorCode of "2001" shows the blocking error dialog. A response without
                    // Consumers, or with zero or several of them, changes nothing.
                    if (responseStatus.ErrorCode != null && responseStatus.ErrorCode.equals("2001")) {
                        showDialogError();
                    } else if (!jsonResult.isNull("Consumers")) {
                        JSONArray consumers = jsonResult.getJSONArray("Consumers");

                        if (consumers.length() == 1) {
                            JSONObject consumer = consumers.getJSONObject(0);
                            // A single match supplies corporateID and the contact fields. The
                            // first name is also kept in the name field's tag.
                            corporateID = consumer.getString("CorporateID");
                            namePopupEditText.setText(consumer.getString("FirstName"));
                            namePopupEditText.setTag(consumer.getString("FirstName"));
                            emailPopupEditText.setText(consumer.getString("Email"));
                            phonePopupEditText.setText(consumer.getString("Mobile"));
                            // The flag is set only for a non-null BillAddress. When BillAddress is
                            // missing or null, getJSONObject throws, and the catch skips the rest
                            // of the fill, including shipping.
                            if(!consumer.isNull("BillAddress")){
                                isExistBillingAddress  = true;
                            }
                            JSONObject billAddress = consumer.getJSONObject("BillAddress");
                            billingAddress1PopupEditText.setText(billAddress.getString("Address1"));
                            billingAddress2PopupEditText.setText(billAddress.getString("Address2"));
                            billingAddress3PopupEditText.setText(billAddress.getString("Address3"));
                            loadMalasyaStates(billingStatePopupEditText,billAddress.getString("State"));
                            loadMalasyaCities(billingStatePopupEditText.getText().toString(),billingCityPopupEditText,billAddress.getString("City"));
                            loadMalasyaZip(billAddress.getString("City"),billingZipCodePopupEditText,billAddress.getString("Zip"));
                            // These tags keep the searched billing lines for fillBillingFromTag to
                            // restore.
                            billingAddress1PopupEditText.setTag(billAddress.getString("Address1"));
                            billingAddress2PopupEditText.setTag(billAddress.getString("Address2"));
                            billingAddress3PopupEditText.setTag(billAddress.getString("Address3"));
                            billingStatePopupEditText.setTag(billAddress.getString("State"));
                            billingStatePopupEditText.setTag(billAddress.getString("City"));
                            billingStatePopupEditText.setTag(billAddress.getString("Zip"));

                            JSONObject shipAddress = consumer.getJSONObject("ShipAddress");
                            shippingAddress1PopupEditText.setText(shipAddress.getString("Address1"));
                            shippingAddress2PopupEditText.setText(shipAddress.getString("Address2"));
                            shippingAddress3PopupEditText.setText(shipAddress.getString("Address3"));
                            loadMalasyaStates(shippingStatePopupEditText,shipAddress.getString("State"));
                            loadMalasyaCities(shippingStatePopupEditText.getText().toString(),shippingCityPopupEditText,shipAddress.getString("City"));
                            loadMalasyaZip(shipAddress.getString("City"),shippingZipCodePopupEditText,shipAddress.getString("Zip"));

                            // When the searched shipping address has both an empty first line and
                            // an empty zip, it is filled from the billing fields just set.
                            if(shipAddress.getString("Address1").equals("") && shipAddress.getString("Zip").equals("")){
                                fillInitialOrderShippingAddressFromBilling();
                            }

                            // "Same" is chosen only when both first lines are non-empty and equal.
                            // For example, "12 Jalan A" on both gives same, while an empty
                            // shipping line gives different. Checking a button fires
                            // onCheckedChanged, which then rewrites or clears the billing fields.
                            if(!shipAddress.getString("Address1").equals("") && shipAddress.getString("Address1").equals(billAddress.getString("Address1"))){
                                rbSameShipping.setChecked(true);
                            }else{
                                rbDifferent.setChecked(true);
                            }
                            String name = namePopupEditText.getText().toString();
                            String lastName = namePopupEditText.getText().toString();
                            String address1 = shippingAddress1PopupEditText.getText().toString();

                            // Once the name and the first shipping line are filled, the button
                            // switches to Clear, so the next tap runs clearAllField instead of
                            // another search.
                            if(name.length() > 0 && lastName.length() > 0 && address1.length() > 0){
                                searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
                                searchCustomerButton.setTag("Clear");

                            }


                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs on the task's background thread and sends the request synchronously. A null MemberType
     * argument throws here and ends up in the task's catch.
     */
    private String searchMember() throws JSONException, LeapException {

        JSONObject lookupLeadsJS = new JSONObject();
        // The request's CorporateID is the signed-in member's id, and this also overwrites the
        // field until a search result replaces it.
        corporateID = getCurrentMemberId();
        String memberType = getArguments().getString("MemberType");
        String email = emailPopupEditText.getText().toString();
        String name = namePopupEditText.getText().toString();
        // The "Base" member type is sent to the service as "Customer". Any other type is sent
        // unchanged.
        if (memberType.equals("Base")) {
            memberType = "Customer";
        }

        lookupLeadsJS.put("MemberType", memberType);
        lookupLeadsJS.put("CorporateID", corporateID);
        lookupLeadsJS.put("FirstName", name);
        lookupLeadsJS.put("Email", email);

        String jsonRequest = lookupLeadsJS.toString();

        // The GUID seed is the current time in milliseconds reduced into 0 to 2^32 - 1. For
        // example, 4,294,967,300 becomes 4.
        long time = System.currentTimeMillis() % (long) (Math.pow(2,32));
        String id = new GUID(time).toString();
        SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
        lookupLeadsVO.setId(id);
        lookupLeadsVO.setMessageType("SearchMember");
        // A TTL of 0 and "json" encoding go with the "SearchMember" message type. The reply text
        // returned by sendMessage is what onPostExecute parses.
        lookupLeadsVO.setTtl(0);
        lookupLeadsVO.setMessageEncoding("json");
        lookupLeadsVO.setContent(jsonRequest);
        lookupLeadsVO.setPostedAt(new Date());

        Log.i("SearchMemberRequest", jsonRequest);
        MessagingServiceImpl messagingService = (MessagingServiceImpl)this.messagingModuleManager.getMessagingService();
        StagedMessageVO result = messagingService.sendMessage(lookupLeadsVO);

        String msg = result.getMessage();
        Log.i("SearchMemberResponse", msg);

        return msg;
    }




    /**
     * Returns the corporate id of the first subscribed account whose code equals the ACCOUNT_CODE
     * string. It returns "" when none matches or the profile lookup throws LeapException.
     */
    private String getCurrentMemberId(){
        String memberId = "";
        try {
            ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            List<SubscribedAccount> suscribedAccountVOList = (List<SubscribedAccount>)profile.getSubscribedAccounts();
            for (int index = 0; index < suscribedAccountVOList.size(); index++) {
                SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(index);
                if(suscribedAccountVO.getAccountCode().equals(getString(R.string.ACCOUNT_CODE))){
                    memberId = suscribedAccountVO.getCorporateId();
                    break;
                }
            }
        } catch (LeapException e) {

        }
        return memberId;
    }


    /**
     * City and zip are taken as typed text, while State is the code (id) of the selected entry in
     * states, or "" when no option is selected.
     */
    protected ShippingAddress getShippingAddress() {
        final ShippingAddress shippingAdresss = new ShippingAddress();

        final int shipStateOpt = shippingStatePopupEditText.getOption();
        shippingAdresss.Address1 = shippingAddress1PopupEditText.getText().toString();
        shippingAdresss.Address2 = shippingAddress2PopupEditText.getText().toString();
        shippingAdresss.Address3 = shippingAddress3PopupEditText.getText().toString();
        shippingAdresss.City = shippingCityPopupEditText.getText().toString();

        shippingAdresss.State = shipStateOpt > -1 ? states.get(shipStateOpt).id : "";

        shippingAdresss.Zip = shippingZipCodePopupEditText.getText().toString();
        return shippingAdresss;
    }

    /**
     * Same mapping as getShippingAddress, into the billing Address type.
     */
    protected Address getBillingAddress() {
        final Address billAdresss = new Address();

        final int billStateOpt = billingStatePopupEditText.getOption();
        billAdresss.Address1 = billingAddress1PopupEditText.getText().toString();
        billAdresss.Address2 = billingAddress2PopupEditText.getText().toString();
        billAdresss.Address3 = billingAddress3PopupEditText.getText().toString();

        billAdresss.City = billingCityPopupEditText.getText().toString();

        billAdresss.State = billStateOpt > -1 ? states.get(billStateOpt).id : "";

        billAdresss.Zip = billingZipCodePopupEditText.getText().toString();
        return billAdresss;
    }

    /**
     * Needs TOTALS in the navigation JSON. On any JSONException, the JSON is returned unchanged.
     */
    public String toJson() {

        String memberType = getArguments().getString("MemberType");
        JSONObject jsonObj;
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
        String jsonData = enm.getJsonData();
        try {
            jsonObj = new JSONObject(jsonData);
            JSONObject totals = jsonObj.getJSONObject("TOTALS");

            // The whole stored JSON is deserialized as a SubmitOrder. Contact, addresses, ids,
            // type and price type are overwritten from the form and the MemberType argument, then
            // the object is re-serialized with the original TOTALS object copied back in.
            final SubmitOrder submitOrder = gson.fromJson(jsonData, SubmitOrder.class);
            if (submitOrder != null) {
                submitOrder.getOrder().setShippingAddress(getShippingAddress());
                submitOrder.getOrder().setBillingAddress(getBillingAddress());
                submitOrder.getOrder().setFirstName(namePopupEditText.getText().toString());
                submitOrder.getOrder().setCorporateID(corporateID == null ? "" : corporateID);
                // The sponsor is always the signed-in member, while CorporateID is the searched
                // customer, when there is one.
                submitOrder.getOrder().setSponsorID(getCurrentMemberId());
                submitOrder.getOrder().setOrderType("Order");
                submitOrder.getOrder().setPriceType(memberType);
                submitOrder.getOrder().setEmail(emailPopupEditText.getText().toString());
                submitOrder.getOrder().setMobile(phonePopupEditText.getText().toString());
                jsonObj = new JSONObject(gson.toJson(submitOrder));
                jsonObj.put("TOTALS", totals);

                if(cartId != null && cartId.length() > 0){
                    jsonObj.put("CartId", cartId);
                }
                jsonData = jsonObj.toString();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonData;
    }

    /**
     * "Same" copies shipping into billing and hides the billing block. "Different" resets the flag
     * before fillBillingFromTag and shows the block.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (checkedId == R.id.rdbSameShipping) {
            rbSameShipping.setChecked(true);
            rbDifferent.setChecked(false);

            fillInitialOrderBillingAddressFromShipping();
            billingAddressLayout.setVisibility(View.GONE);


        } else if (checkedId == com.nordenia.stencil.lib.R.id.rdbDifferentAddress) {
            rbDifferent.setChecked(true);
            rbSameShipping.setChecked(false);
            isExistBillingAddress = false;
            fillBillingFromTag();


            billingAddressLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * With the flag false, the billing fields and their line tags are cleared and the state
     * deselected. Otherwise the fields are restored from their tags, with the state tag parsed as
     * an integer option. Any exception, such as NumberFormatException, is printed and ends the
     * restore partway.
     */
    private void fillBillingFromTag(){
        try {

            if (isExistBillingAddress == false) {
                billingAddress1PopupEditText.setText("");
                billingAddress1PopupEditText.setTag("");
                billingAddress2PopupEditText.setText("");
                billingAddress2PopupEditText.setTag("");
                billingAddress3PopupEditText.setText("");
                billingAddress3PopupEditText.setTag("");
                billingStatePopupEditText.setOption(-1);
                billingCityPopupEditText.setText("");
                billingZipCodePopupEditText.setText("");

            } else {

                billingAddress1PopupEditText.setText(billingAddress1PopupEditText.getTag().toString());
                billingAddress2PopupEditText.setText(billingAddress2PopupEditText.getTag().toString());
                billingAddress3PopupEditText.setText(billingAddress3PopupEditText.getTag().toString());
                billingStatePopupEditText.setOption(Integer.parseInt(billingStatePopupEditText.getTag().toString()));
                billingCityPopupEditText.setText(billingCityPopupEditText.getTag().toString());
                billingZipCodePopupEditText.setText(billingZipCodePopupEditText.getTag().toString());

            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {

        // The tag is compared by reference. This matches because the tag is only ever set from the
        // same string literals, and Java interns literals.
        if (view == searchCustomerButton) {
            if(searchCustomerButton.getTag() == "Search"){
                new SearchMemberTask().execute();

            } else if(searchCustomerButton.getTag() == "Clear"){
                searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_search_customer));
                searchCustomerButton.setTag("Search");
                clearAllField();
            }
        }
    }




    /**
     * Parse failures of the stored cities JSON are swallowed and the dropdown is left untouched.
     * Only entries whose State_Name equals stateName are kept, and selPos counts within that
     * filtered list. For example, with [A in S1, B in S2, C in S2], state S2 and selected C, the
     * list is [B, C] and selPos is 1.
     */
    private void loadMalasyaCities(String stateName,PopupEditAdapter cityPopupEditText, String selected){
        SharedCities sharedCities = new SharedCities(getActivity());
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(sharedCities.getJsonCities());
        }catch (Exception e){

        }

        if (jsonObj != null) {
            try {
                cities = new ArrayList<MalasyaCity>();

                if (jsonObj.has("Cities")) {
                    JSONArray citiesArray = jsonObj.getJSONArray("Cities");
                    int j = 0;
                    int selPos = -1;
                    for (int i = 0; i < citiesArray.length(); i++) {
                        JSONObject cityObj = citiesArray.getJSONObject(i);

                        String sName = cityObj.getString("State_Name");
                        if (sName.equals(stateName)) {
                            MalasyaCity mCity = new MalasyaCity();
                            mCity.setCityName(cityObj.getString("City_Name"));
                            mCity.setStateName(sName);
                            cities.add(mCity);
                            // If several kept cities share the selected name, the last one wins.
                            // No match leaves selPos at -1, so nothing is selected.
                            if (cityObj.getString("City_Name").equals(selected)) {
                                selPos = j;
                            }
                            j++;
                        }
                    }

                    adapterCities = new ArrayAdapter<MalasyaCity>(getActivity(), android.R.layout.simple_dropdown_item_1line, cities);
                    cityPopupEditText.setAdapter(adapterCities);
                    // Records which adapter each dropdown now shows, so the city listeners resolve
                    // positions against the right list.
                    if (cityPopupEditText == billingCityPopupEditText)
                        billingAdapterCities = adapterCities;
                    else if (cityPopupEditText == shippingCityPopupEditText)
                        shippingAdapterCities = adapterCities;
                    cityPopupEditText.setOption(selPos);
                }
            } catch (com.google.gson.JsonSyntaxException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Works like loadMalasyaCities, but filters zips by City_Name and selects by Postal_Code. A
     * missing "Zips" key empties the zips field but leaves the dropdown as it was.
     */
    private void loadMalasyaZip(String cityName,PopupEditAdapter zipPopupEditText,String selected){
        SharedZips sharedZips = new SharedZips(getActivity());
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(sharedZips.getJsonZips());
        }catch (Exception e){

        }

        if (jsonObj != null) {
            try {
                zips = new ArrayList<MalasyaZip>();

                if (jsonObj.has("Zips")) {
                    JSONArray zipsArray = jsonObj.getJSONArray("Zips");
                    int j = 0;
                    int selPos = -1;
                    for (int i = 0; i < zipsArray.length(); i++) {
                        JSONObject zipObj = zipsArray.getJSONObject(i);

                        String sName = zipObj.getString("City_Name");
                        if (sName.equals(cityName)) {
                            MalasyaZip mZip = new MalasyaZip();
                            mZip.setPostalCode(zipObj.getString("Postal_Code"));
                            mZip.setCityName(sName);
                            zips.add(mZip);
                            if (mZip.getPostalCode().equals(selected)) {
                                selPos = j;
                            }
                            j++;
                        }
                    }

                    adapterZips = new ArrayAdapter<MalasyaZip>(getActivity(), android.R.layout.simple_dropdown_item_1line, zips);
                    zipPopupEditText.setAdapter(adapterZips);
                    zipPopupEditText.setOption(selPos);
                }
            } catch (com.google.gson.JsonSyntaxException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * States are not filtered, so selPos is the index in the source array. An entry matches the
     * selection by either its name or its code, and the last match wins.
     */
    private void loadMalasyaStates(PopupEditAdapter statePopupEditText,String selected){
        SharedStates sharedStates = new SharedStates(getActivity());
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(sharedStates.getJsonStates());
        }catch (Exception e){

        }

        if (jsonObj != null) {
            try {
                states = new ArrayList<State>();

                if (jsonObj.has("States")) {
                    JSONArray statesArray = jsonObj.getJSONArray("States");

                    int selPos = -1;
                    for (int i = 0; i < statesArray.length(); i++) {
                        JSONObject stateObj = statesArray.getJSONObject(i);

                        State mState = new State();
                        mState.id = stateObj.getString("State_Code");
                        mState.description = stateObj.getString("State_Name");

                        states.add(mState);
                        if (stateObj.getString("State_Name").equals(selected) ||
                                stateObj.getString("State_Code").equals(selected)) {
                            selPos = i;
                        }

                    }
                    adapterStates = new ArrayAdapter<State>(getActivity(), android.R.layout.simple_dropdown_item_1line, states);
                    statePopupEditText.setAdapter(adapterStates);
                    statePopupEditText.setOption(selPos);
                }
            } catch (com.google.gson.JsonSyntaxException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps. OK dismisses it and, outside a
     * checkin, pops the back stack to leave this screen.
     */
    private void showDialogError(){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder
                .setMessage(getString(R.string.stencil__enroll_search_error))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        if(!fromNbCheckin) {
                            getFragmentManager().popBackStack();
                    }
                    }
                });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
}
