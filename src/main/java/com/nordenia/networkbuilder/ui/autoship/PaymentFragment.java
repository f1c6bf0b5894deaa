/*
 * Collects card and billing details for an autoship order, fetches the member's saved cards, and
 * submits the order as messages through the messaging service. onViewCreated wires the form and
 * loads the state list and web-service settings. It then reads totals and the billing address from
 * JSON stored by the autoship navigation manager, and finally starts GetPayerInfoTask, whose reply
 * fills the cards list used by the card picker and by ProcessPaymentTask. The action-bar button
 * runs validateCard and then ProcessPaymentTask. That task reuses a saved card or builds a new
 * one, sends a new card through the SOAP helper first, posts the autoship message, and shows an
 * error dialog (id 1) or a success dialog (id 2). Pressing OK on dialog 2 re-enables drawer
 * navigation and restarts the flow.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.autoship.propay.RequestResult;
import com.nordenia.networkbuilder.core.autoship.propay.WebServiceHelper;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.PopupEditExpDate;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the alert-dialog listener so that the dialogs created here with ids 1 and 2 report
 * their button presses back to onPositiveClick and onNegativeClick.
 */
public class PaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    private static final String TAG = "PaymentFragment";

    /**
     * Guice fills these fields, so they are not constructed here. commonModuleManager supplies the
     * settings list, messagingModuleManager carries every outgoing request, and
     * mobileLibraryManager gives the current profile for the enroller name and member id.
     */
    @Inject private CommonsService commonModuleManager;
    @Inject private DrawerItemClickListener mDrawerItemClickListener;
    @Inject private MessagingModuleManager messagingModuleManager;
    @Inject private MobileLibraryManager mobileLibraryManager;

    /**
     * Plain TextView, not a PopupEditText; it only shows the formatted subtotal written in
     * onViewCreated.
     */
    private TextView amountPopupEditText;
    private PopupEditText cardNumberPopupEditText;
    private PopupEditText cardNamePopupEditText;
    private PopupEditText verificationPopupEditText;
    private PopupEditExpDate expDatePopupEditText;
    private PopupEditText billingAddress1PopupEditText;
    private PopupEditText billingAddress2PopupEditText;
    private PopupEditText billingCityPopupEditText;
    /**
     * Drop-down bound to adapterStates; getStatePosFromId turns a state id into the option index
     * it needs.
     */
    private PopupEditAdapter billingStatePopupEditText;
    private PopupEditText billingCountryPopupEditText;
    private PopupEditText billingZipCodePopupEditText;
    private ImageView imageVisa;
    private ImageView imageAmex;
    private ImageView imageMaster;
    private ImageView imageDiscover;
    /**
     * Built by loadSettingsData from the same settings list; ProcessPaymentTask uses it only when
     * the card was typed in rather than picked.
     */
    private WebServiceHelper mWebServiceHelper;
    private ArrayAdapter<State> adapterStates;
    private ArrayAdapter<Card> adapterCards;

    /**
     * Filled from the "States_en" setting or the default resource; the list order is the adapter
     * order, so a list index is also a drop-down position. It stays null if that JSON fails to
     * parse.
     */
    private List<State> states;
    /**
     * Written only by EnrollTask. enrolleeId is also passed as the format argument of
     * ProcessPaymentTask's success message.
     */
    private String enrolleeId;
    private String orderId;
    /**
     * Starts empty and is replaced by the payer-info reply; its PayerId goes into the SOAP call
     * and into the Payment sent with the autoship order.
     */
    private Payment mPayment = new Payment();
    /**
     * Saved cards from the payer-info reply, in the same order as adapterCards, so a picker
     * position indexes this list directly; null until that reply arrives.
     */
    private List< Card> cards;
    private PopupEditText emailPopupEditText;
    private PopupEditText phonePopupEditText;

    private PopupEditAdapter cardsPopupEditText;
    /**
     * onViewCreated declares a local of the same name, so the totals it reads go straight to the
     * TotalsView and this field keeps its initial empty Totals.
     */
    protected Totals mTotals = new Totals();
    protected TotalsView mTotalsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.networkbuilder__fragment_autoship_payment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The autoship navigation manager supplies both the screen title and the JSON left by
        // earlier steps of the flow.
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        String title = enm.getFragmentTitle(PaymentFragment.this);
        String nextText = getResources().getString(R.string.stencil__payment_done);
        // The done button gates payment only on validateCard, which checks that the number maps to
        // a known card type; the other field validators do not run on this path.
        ActionBarCustomizationUtil.makeActionBar(title, nextText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateCard()) {
                    new ProcessPaymentTask().execute();
                }
            }
        }, getActivity());


        // Each brand logo starts multiplied by gray 123, which scales every colour channel to
        // about 123/255, roughly 48%, so it looks dimmed; CreditCardsNumberWatcher brightens the
        // matching logo to 230, about 90%.
        this.imageVisa = (ImageView) v.findViewById(R.id.stencil__payment_image_visa);
        imageVisa.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
        this.imageAmex = (ImageView) v.findViewById(R.id.stencil__payment_image_amex);
        imageAmex.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
        this.imageMaster = (ImageView) v.findViewById(R.id.stencil__payment_image_mastercard);
        imageMaster.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
        this.imageDiscover = (ImageView) v.findViewById(R.id.stencil__payment_image_discover);
        imageDiscover.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
        this.amountPopupEditText = (TextView) v.findViewById(R.id.stencil__payment_amount);
        this.cardNumberPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_credit_card_number);
        this.cardNamePopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_credit_card_name);
        this.expDatePopupEditText = (PopupEditExpDate) v.findViewById(R.id.stencil__payment_exp_date);
        this.verificationPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_verification);
        this.phonePopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_credit_card_phone);
        this.emailPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_credit_card_email);
        this.billingAddress1PopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_address1);
        this.billingAddress2PopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_address2);
        this.billingCityPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_city);
        this.billingStatePopupEditText = (PopupEditAdapter) v.findViewById(R.id.stencil__payment_billing_state);
        this.cardsPopupEditText = (PopupEditAdapter) v.findViewById(R.id.networkbuilder__autoship_card);

        // Picking a saved card fills the form from cards and locks the fields; see
        // cardOnItemSelectedListener.
        this.cardsPopupEditText.setOnItemSelectedListener(cardOnItemSelectedListener);
        this.billingZipCodePopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_zip);
        this.billingCountryPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_country);
        // The new-card button blanks every field through an empty Card, unlocks them for typing,
        // and clears the picker text so no saved card appears selected.
        Button newButton=  (Button) v.findViewById(R.id.networkbuilder__autoship__new_card);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fillCardInformation(Card.createEmpty());
                setCardInfoEnabled(true);
                cardNamePopupEditText.requestFocus();
                cardsPopupEditText.setText("");
            }
        });
		/* mapping validators to fields */
        Resources res = this.getResources();
        cardNumberPopupEditText.setValidator(new CreditCardNumberValidator(res, R.string.stencil__enroll_payment_card_number_required, R.string.stencil__enroll_payment_card_number_invalid));
        cardNumberPopupEditText.addTextChangedListener(new CreditCardsNumberWatcher(cardNumberPopupEditText));
        cardNamePopupEditText.setValidator(new CardNameValidator(res, R.string.stencil__enroll_payment_name_oncard_required, R.string.stencil__enroll_payment_name_oncard_invalid));
        expDatePopupEditText.setValidator(new ExpDateValidator(res, R.string.stencil__enroll_payment_exp_date_required, R.string.stencil__enroll_payment_exp_date_invalid));
        verificationPopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_verification_required));
        phonePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_phone_required));
        emailPopupEditText.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
        billingAddress1PopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
        billingCityPopupEditText.setValidator(new NameValidator(res, R.string.stencil__enroll_city_required, R.string.stencil__enroll_city_invalid));
        billingZipCodePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
        billingCountryPopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
        billingStatePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));

        // The asterisk transformation changes only what is drawn; getText still returns the
        // digits, which the watcher, the validators and ProcessPaymentTask read.
        cardNumberPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        // Must run before fillBillAddress below, because getStatePosFromId walks the states list
        // this call builds.
        loadSettingsData();
        Totals mTotals = null;
        try {
            // Reads "TOTALS" and "Consultant"."BillAddress" from the stored JSON. Any exception
            // stops the rest of the block: if the totals parse failed, zero totals are used; if
            // only the address failed, the parsed totals are kept and the remaining billing fields
            // stay as they were.
            String jsonData = enm.getJsonData();
            JSONObject jsonObj = new JSONObject(jsonData);
             mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
            Log.d("jsonData", jsonData);
            JSONObject consultant= jsonObj.getJSONObject("Consultant");
            JSONObject billAddress = consultant.getJSONObject("BillAddress");
            fillBillAddress(billAddress);
        } catch (Exception e) {
           if (mTotals == null) {
           mTotals =new Totals();
           mTotals.total=0;
           mTotals.subtotal=0;
           }
        }
        // Fixed symbols give comma grouping and a dot decimal whatever the device locale. A
        // subtotal of 1234.5 shows as the currency symbol followed by "1,234.50"; a subtotal of 0
        // shows ".00", because the pattern has no required integer digit.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        symbols.setDecimalSeparator('.');
        String pattern = getString(R.string.stencil__currency_symbol) + " " + "#,###.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
        // The amount line shows the subtotal, not the total; the full breakdown goes to the
        // TotalsView below.
        String total = decimalFormat.format(mTotals.subtotal);
        amountPopupEditText.setText(total);



        // The totals panel gets the same Totals. The close-button lookup and both animation
        // listeners below use mTotalsView without a null check, so the layout is expected to
        // contain it.
        mTotalsView = (TotalsView) v.findViewById(R.id.networkbuilder__TotalsView);
        if (mTotalsView != null) {
            mTotalsView.setTotals(mTotals);
        }

       // slideIn makes the panel visible when the animation starts so the slide can be seen;
       // slideOut hides it only at the end, so it slides away before becoming GONE.
       final Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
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
       final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_out_down);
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

        Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mTotalsView.startAnimation(slideOut);
            }
        });
        Button totalsBtn = (Button) v.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mTotalsView.startAnimation(slideIn);
            }
        });

        // Fields stay locked until a saved card is picked or the new-card button is pressed. The
        // payer lookup starts last, after cardsPopupEditText exists, because its onPostExecute
        // sets that picker's adapter.
        setCardInfoEnabled(false);
		new GetPayerInfoTask().execute();
    }

    /**
     * Enables or disables every card and billing input together. The card picker and the amount
     * are not in the array, so a card can still be picked while the inputs are locked.
     */
    private void setCardInfoEnabled(boolean enable) {
        View[] views =new View[] {expDatePopupEditText,
                cardNamePopupEditText,
                cardNumberPopupEditText,
                verificationPopupEditText,
                billingAddress1PopupEditText,
                billingAddress2PopupEditText,
                billingCityPopupEditText,
                billingZipCodePopupEditText,
                billingCountryPopupEditText,
                billingStatePopupEditText ,
                phonePopupEditText ,
                emailPopupEditText
        };
        for (View view:views){
            view.setEnabled(enable);
        }
    }

    /**
     * getString throws JSONException on a missing key, which stops the remaining fields and lands
     * in onViewCreated's catch. An unknown state id reaches setOption as -1. Country is not filled
     * from this object.
     */
    private void fillBillAddress(JSONObject billAddress) throws JSONException {
            billingAddress1PopupEditText.setText(billAddress.getString("Address1"));
            billingAddress2PopupEditText.setText(billAddress.getString("Address2"));
            billingCityPopupEditText.setText(billAddress.getString("City"));
            billingStatePopupEditText.setOption(getStatePosFromId(billAddress.getString("State")));
            billingZipCodePopupEditText.setText(billAddress.getString("Zip"));

    }
    /**
     * Positions map directly into cards because adapterCards was built from that same list; the
     * form is locked again after filling so a saved card is submitted as stored.
     */
    private PopupEditAdapter.OnItemSelectedListener cardOnItemSelectedListener=  new PopupEditAdapter.OnItemSelectedListener() {
        @Override
        public void notifySelection(int position) {
          fillCardInformation(cards.get(position));
          setCardInfoEnabled(false);
        }

    };
    /**
     * Copies a card into the form; card.Address_2 must be non-null. Expiry is joined as month,
     * dash, year: "07" and "2027" give "07-2027", which meets ExpDateValidator (length 7, dash at
     * index 2), while a month of "7" gives "7-2027" and fails it. Verification, phone and state
     * are left untouched.
     */
    private void fillCardInformation(Card card) {
        cardNamePopupEditText.setText(card.CardName);
        cardNumberPopupEditText.setText(card.Number);
        billingAddress1PopupEditText.setText(card.Address_2.Address1);
        billingAddress2PopupEditText.setText(card.Address_2.Address2);
        billingCityPopupEditText.setText(card.Address_2.City);
        billingZipCodePopupEditText.setText(card.Address_2.Zip);
        billingCountryPopupEditText.setText(card.Address_2.Country);
         emailPopupEditText.setText(card.Email);
         String text =card.ExpirationMonth+ "-"+ card.ExpirationYear;
        expDatePopupEditText.setText(text);
    }

    /**
     * Linear search returning the list index of the first state whose id matches, or -1. If
     * loadSettingsData could not parse the states, the list is null and the exception thrown here
     * is caught by onViewCreated's broad catch.
     */
    private int getStatePosFromId(String stateId){
        for(int i=0;i<states.size();i++){
            State state = states.get(i);
            if (state.id.equals(stateId)){
                return i;
            }

        }
        return -1;
    }



    /**
     * Only the card type is checked. On INVALID the field's own validate is called so that
     * CreditCardNumberValidator shows its empty or invalid message before returning false.
     */
    private boolean validateCard() {
        CreditCardUtils.CardType type = CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString());
        if (type == CreditCardUtils.CardType.INVALID){
            cardNumberPopupEditText.validate();
            return false;
        }
        return true;
    }

    /**
     * Scans every setting, so if "States_en" appears more than once the last value wins; the
     * default resource is used when it is absent. A parse failure leaves states and the state
     * adapter unset, but the web-service helper is still built.
     */
    private void loadSettingsData() {

        String statesValue =null;
        List<Setting> settings=commonModuleManager.getSettings();
        for(int i=0;i<settings.size();i++){
            Setting setting= settings.get(i);
             if (setting.getKey().equals("States_en")) {
                statesValue = setting.getValue();
            }
        }
        if (statesValue == null){
            statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
        }
        JSONArray statesJs;
        try {
            statesJs = new JSONArray(statesValue);
            states = new ArrayList<State>();
            for (int i=0;i<statesJs.length();i++){
                JSONObject stateObj = statesJs.getJSONObject(i);
                State state = new State();
                state.id= stateObj.getString("id");
                state.description=stateObj.getString("description");
                states.add(state);
            }
            adapterStates = new ArrayAdapter<State>(getActivity(),android.R.layout.simple_dropdown_item_1line,states);
            billingStatePopupEditText.setAdapter(adapterStates);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mWebServiceHelper = WebServiceHelper.createFromSettings(settings);

    }
    /**
     * Builds and sends an "Enroll" message from the order JSON held by the my-order navigation
     * manager and returns the raw reply text; EnrollTask parses it. The enroller fields come from
     * the consultant's SponsorID and the current profile; Locale is the upper-cased language code,
     * for example "EN".
     */
    private String enroll() throws JSONException, LeapException {
        ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
        JsonObject orderObject = new JsonParser().parse(enm.getJsonData()).getAsJsonObject();
        JsonObject consultant = orderObject.getAsJsonObject("Consultant");

        // get returns null when "SponsorID" is absent, so getAsString would then throw a
        // NullPointerException.
        consultant.addProperty("EnrollerID", consultant.get("SponsorID").getAsString());
        consultant.addProperty("EnrollerFirstName", profile.getFirstName());
        consultant.addProperty("EnrollerLastName", profile.getLastName());
        consultant.addProperty("Locale", Locale.getDefault().getLanguage().toUpperCase());
        // The consultant object was already changed in place; adding it again replaces the key
        // with the same object.
        orderObject.add("Consultant", consultant);
        // PriceType comes from the "MemberType" argument, so the fragment needs arguments
        // containing that key.
        final String memberType=getArguments().getString("MemberType");
        JsonObject initialOrder = orderObject.getAsJsonObject("InitialOrder");
        initialOrder.addProperty("PriceType", memberType);
        initialOrder.addProperty("OrderType", "Initial");
        // Taking the millisecond clock modulo 2^32 keeps the id seed within the unsigned 32-bit
        // range; for example 4294967301 ms gives 5.
        final long clientId = System.currentTimeMillis() % 4294967296L;
        final String id = new GUID(clientId).toString();
        SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
        subscriberMessageVO.setId(id);
        subscriberMessageVO.setMessageType("Enroll");
        subscriberMessageVO.setTtl(0);
        subscriberMessageVO.setMessageEncoding("json");
        subscriberMessageVO.setContent(orderObject.toString());
        subscriberMessageVO.setPostedAt(new Date());
        // The cast requires the service to be the concrete MessagingServiceImpl; any other
        // implementation throws ClassCastException here.
        MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
        StagedMessageVO result = messagingService.sendMessage(subscriberMessageVO);
        final String msg = result.getMessage();
        Log.d(TAG, orderObject.toString());
        Log.d(TAG, msg);
        return msg;

    }
    /**
     * Resets the stored autoship JSON to "{}" before asking for the next fragment with no current
     * one, so the new screen starts the flow with no data. Reflection or JSON failures are only
     * printed and navigation is skipped; otherwise "MemberType" is carried to the new fragment.
     */
    private void goInitialFragment() {
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        enm.setJsonData("{}");
        Fragment fragment = null;
        try {
            fragment = enm.next(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (fragment != null) {
            final String type= getArguments().getString("MemberType");
            Bundle extra = new Bundle();
            extra.putString("MemberType", type);
            fragment.setArguments(extra);
            ((MainActivity) getActivity()).replaceFragment(fragment);

        }
    }
    /**
     * Validates in order and stops at the first failure, then validates the rest so every error
     * shows. If field 1 fails, the loop exits with i = 2, fields[1] gets focus when focus is true,
     * and fields 2 to 4 are then validated. The array type requires the date and state widgets to
     * be PopupEditText subclasses.
     */
    private boolean check(boolean focus) {
        PopupEditText[] fields = new PopupEditText[] {
                this.cardNamePopupEditText, this.cardNumberPopupEditText, this.expDatePopupEditText, this.verificationPopupEditText , this.billingStatePopupEditText
        };
        boolean isValid = true;
        int i;
        for (i = 0; i < fields.length && isValid; i++) {
            isValid = fields[i].validate();
        }
        if (!isValid) {
            if (focus) {
                fields[i - 1].requestFocus();
            }
            for (; i < fields.length; i++) {
                fields[i].validate();
            }
        }
        return isValid;
    }

    /**
     * Accepts a trimmed name that passes ValidatorUtils.isValidStringName and contains at least
     * one space: "Ann Lee" passes, "Ann" gets the invalid message, and blank text gets the empty
     * message.
     */
    class CardNameValidator implements PopupEditText.PopupEditValidator {
        private String emptyMessage;
        private String invalidMessage;

        public CardNameValidator(Resources res, int rEmptyId, int rInvalidId) {
            emptyMessage = res.getString(rEmptyId);
            invalidMessage = res.getString(rInvalidId);
        }

        public boolean validate(PopupEditText v, String text) {
            boolean result = false;
            text = text.trim();
            if (text.length() == 0) {
                v.setError(emptyMessage);
            } else if (ValidatorUtils.isValidStringName(text) && text.indexOf(" ") >= 0) {
                result = true;
            } else {
                v.setError(invalidMessage);
            }
            return result;
        }
    }

    /**
     * Emptiness is judged on the trimmed text, but the card check runs on the untrimmed text.
     */
    class CreditCardNumberValidator implements PopupEditText.PopupEditValidator {

        private String messageEmpty;
        private String messageInvalid;

        public CreditCardNumberValidator(Resources res, int rMessageEmpty, int rInvalidMessage) {
            this.messageEmpty = res.getString(rMessageEmpty);
            this.messageInvalid = res.getString(rInvalidMessage);
        }

        public boolean validate(PopupEditText v, String text) {
            boolean result = false;
            String number = text.trim();
            if (number.length() == 0) {
                v.setError(messageEmpty);
            } else if (!CreditCardUtils.isValidCardNumber(text)) {
                v.setError(messageInvalid);
            } else {
                result = true;
            }
            return result;
        }

    }

    /**
     * Lightens the brand logo of a valid number. A valid number brightens only its own logo and
     * leaves the others as they were; invalid text, or a valid number of none of the four brands,
     * resets all four to gray.
     */
    class CreditCardsNumberWatcher implements TextWatcher {

        private EditText view;

        public CreditCardsNumberWatcher(EditText view) {
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (CreditCardUtils.isValidCardNumber(text)) {
                if (CreditCardUtils.isVisa(text)) {
                    imageVisa.setColorFilter(Color.rgb(230, 230, 230), android.graphics.PorterDuff.Mode.MULTIPLY);
                } else if (CreditCardUtils.isMaster(text)) {
                    imageMaster.setColorFilter(Color.rgb(230, 230, 230), android.graphics.PorterDuff.Mode.MULTIPLY);
                } else if (CreditCardUtils.isAmex(text)) {
                    imageAmex.setColorFilter(Color.rgb(230, 230, 230), android.graphics.PorterDuff.Mode.MULTIPLY);
                } else if (CreditCardUtils.isDiscover(text)) {
                    imageDiscover.setColorFilter(Color.rgb(230, 230, 230), android.graphics.PorterDuff.Mode.MULTIPLY);
                } else {
                    imageVisa.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
                    imageMaster.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
                    imageAmex.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
                    imageDiscover.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
                }
            } else {
                imageVisa.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
                imageMaster.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
                imageAmex.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
                imageDiscover.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

        }

    }

    /**
     * Checks format only: the trimmed text must be exactly seven characters with the dash at index
     * 2, such as "07-2027". "7-2027" and "07/2027" fail. The month and year values are not
     * range-checked.
     */
    class ExpDateValidator implements PopupEditText.PopupEditValidator {
        private String emptyMessage;
        private String invalidMessage;

        public ExpDateValidator(Resources res, int rEmptyId, int rInvalidId) {
            emptyMessage = res.getString(rEmptyId);
            invalidMessage = res.getString(rInvalidId);
        }

        public boolean validate(PopupEditText v, String text) {
            boolean result = false;
            text = text.trim();
            if (text.length() == 0) {
                v.setError(emptyMessage);
            } else if (text.length() != 7 || text.indexOf("-") != 2) {
                v.setError(invalidMessage);
            } else {
                result = true;
            }
            return result;
        }
    }



    /**
     * onPreExecute runs on the UI thread and copies the form into mCard; doInBackground sends the
     * requests; onPostExecute treats an empty string as success and any other text as the error to
     * display.
     */
    private class ProcessPaymentTask extends AsyncTask<Void, Void, String> {
        private boolean newCard;
        private String cardExpDate;
        private DialogFragment progress;
        private Card mCard;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
            String cardNumber = cardNumberPopupEditText.getText().toString();
            String cardName = cardNamePopupEditText.getText().toString();
            // A saved card is reused only when both the name and the number equal the typed text
            // exactly; otherwise a new Card is built from the form.
            int cardIndex =-1;
            if (cards != null) {
                for (int i = 0; i < cards.size(); i++) {
                    Card card = cards.get(i);
                    if (card.CardName.equals(cardName) && card.Number.equals(cardNumber)) {
                        cardIndex = i;
                        mCard=card;
                        break;
                    }
                }
            }
            newCard = cardIndex ==-1;
            if (newCard){
                mCard= new Card();
                mCard.CardName = cardNamePopupEditText.getText().toString();
                mCard.Number = cardNumberPopupEditText.getText().toString();
                // Removing "-20" shortens "07-2027" to "0727".
                cardExpDate = expDatePopupEditText.getText().toString().replace("-20", "");
                String expDate = expDatePopupEditText.getText().toString();
                // Splits at the first dash: "07-2027" gives month "07" and year "2027".
                mCard.ExpirationMonth = expDate.substring(0, expDate.indexOf("-"));
                mCard.ExpirationYear = expDate.substring(expDate.indexOf("-") + 1);
                Address address=new Address();
                address.Address1=billingAddress1PopupEditText.getText().toString();
                address.Address2=billingAddress2PopupEditText.getText().toString();
                address.City=billingCityPopupEditText.getText().toString();
                address.Zip=billingZipCodePopupEditText.getText().toString();
                address.Country=billingCountryPopupEditText.getText().toString();
                address.State=billingStatePopupEditText.getText().toString();

                mCard.Address_2 = address;
                // Any type other than MASTER, AMEX or DISCOVER, Visa included, is labelled "Visa".
                CreditCardUtils.CardType type = CreditCardUtils.getCardType(mCard.Number);
                mCard.Trademark = type == CreditCardUtils.CardType.MASTER ? "MasterCard" : type == CreditCardUtils.CardType.AMEX ? "AMEX"
                        : type == CreditCardUtils.CardType.DISCOVER ? "Discover" : "Visa";
                mCard.Email=emailPopupEditText.getText().toString();
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            // Collects error text; it stays empty when every step succeeds. When
            // "PLACE_AUTOSHIP_TAG" is missing or cannot be parsed, the JSON error message is
            // returned and nothing is sent.
            String message ="";
            AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
            final String jsonData = enm.getJsonData();
            NBPlaceAutoship localNBPlaceAutoship = null;
            try {
                JSONObject jsonObj = new JSONObject(jsonData);
                localNBPlaceAutoship = gson.fromJson(jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString(), NBPlaceAutoship.class);
            } catch (JSONException e2) {
                e2.printStackTrace();
                message = e2.getMessage();
            }
            if (localNBPlaceAutoship != null) {

                if (newCard) {
                    // The SOAP call runs only for cards the user typed in. Parse failures of its
                    // response are returned as an error, and the card is not sent.
                    String result =mWebServiceHelper.sendSoapMessage(mCard, mPayment.PayerId);
                    try {
                        RequestResult localRequestResult = mWebServiceHelper.parseResponse(result);
                        localRequestResult.paymentMethodId.contains("");
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        return e.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return e.toString();
                    }
                }
                // Fills the holder name from the autoship order only where the card lacks one; the
                // new card built in onPreExecute sets neither name.
                if (mCard.FirstName == null) {
                    mCard.FirstName=localNBPlaceAutoship.getAutoshipOrder().getFirstName();
                }
                if (mCard.LastName == null) {
                    mCard.LastName=localNBPlaceAutoship.getAutoshipOrder().getLastName();
                }
                // ApprovalCode is copied from PaymentToken.
                mCard.ApprovalCode=mCard.PaymentToken;
                // A fresh Payment carries only the payer id and the one chosen card, so the rest
                // of the saved cards are not sent back.
                Payment localPayment = new Payment();
                localPayment.PayerId = mPayment.PayerId;
                localPayment.Cards.add(mCard);
                localNBPlaceAutoship.setPayment(localPayment);
                String jsonRequest = gson.toJson(localNBPlaceAutoship);
                final long clientId = System.currentTimeMillis() % 4294967296L;
                final String id = new GUID(clientId).toString();
                SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
                lookupLeadsVO.setId(id);
                lookupLeadsVO.setMessageType("NBPlaceAutoship");
                lookupLeadsVO.setTtl(0);
                lookupLeadsVO.setMessageEncoding("json");
                lookupLeadsVO.setContent(jsonRequest);
                lookupLeadsVO.setPostedAt(new Date());
                try {
                    MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
                    StagedMessageVO result = messagingService.sendMessage(lookupLeadsVO);
                    final String msg = result.getMessage();
                    // Any non-null ResponseStatus Message under "AutoshipOrder" or "Payment" is
                    // appended with a line separator; with messages "A" and "B" the result is "A",
                    // newline, "B", newline. That non-empty text makes onPostExecute show the
                    // error dialog.
                    String saltoLinea = System.getProperty("line.separator");
                    JSONObject jsonresult  =   new JSONObject(msg);
                    if (!jsonresult.isNull("AutoshipOrder")) {
                        JSONObject orderObj = jsonresult.getJSONObject("AutoshipOrder");
                        JSONObject responseStatusObj = orderObj.getJSONObject("ResponseStatus");
                        if (!responseStatusObj.isNull("Message")) {
                            message=message+responseStatusObj.getString("Message")+saltoLinea;
                            System.out.println(message);
                        }
                    }
                    if (!jsonresult.isNull("Payment")) {
                        JSONObject orderObj = jsonresult.getJSONObject("Payment");
                        JSONObject responseStatusObj = orderObj.getJSONObject("ResponseStatus");
                        if (!responseStatusObj.isNull("Message")) {
                            message=message+responseStatusObj.getString("Message")+saltoLinea;
                            System.out.println(message);
                        }
                    }

                } catch (LeapException e) {
                    message =e.getDescription();
                } catch (JSONException e) {
                    message =e.getMessage();
                }

            }
            return message;
        }





        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed first. Error text opens dialog 1. Success resets
            // the "TO_NB_INFO" session preference to "{}" and opens dialog 2, whose OK button
            // leads to onPositiveClick.
            dismissDialogOnTop(progress);

            if (result != null && !result.equals("")) {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 1, getString(R.string.stencil__dialog_Error), result, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }else{
                SharedPreferences sharedPref = PaymentFragment.this.getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
                sharedPref.edit().putString("TO_NB_INFO","{}").commit();
                DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 2, getString(R.string.stencil__enroll_enrollment), getString(R.string.stencil__enroll_success, enrolleeId), getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }

        }

    }
    /**
     * Looks up the member's saved payment data on a worker thread; the reply text is parsed as a
     * Payment on the UI thread.
     */
    private class GetPayerInfoTask extends AsyncTask<Void, Void, String> {
        private DialogFragment progress;
        private Exception exception;

        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(Void... params) {
            String result = null;
            try {
               result  = searchPayerInfo();
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A reply replaces mPayment and rebuilds cards and the picker adapter from its Cards
            // list. With no reply, the stored exception is shown, using LeapException's
            // description when it has one. The progress dialog closes in either case.
            if (result != null) {
                Gson gson = new Gson();
                mPayment = gson.fromJson(result,Payment.class);
                cards =mPayment.Cards;
                adapterCards = new ArrayAdapter<Card>(getActivity(),android.R.layout.simple_dropdown_item_1line, cards);
                cardsPopupEditText.setAdapter(adapterCards);
            } else if (exception != null) {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 1, getString(R.string.stencil__dialog_Error), exception instanceof LeapException ? ((LeapException) exception).getDescription() : exception.getMessage(), getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
            dismissDialogOnTop(progress);
        }

        private String searchPayerInfo() throws JSONException, LeapException {

            StringBuilder sb = new StringBuilder();
            // The request body is built by hand as {"MemberId":"..."}; the id is "" when no
            // matching subscribed account is found.
            sb.append("{\"MemberId\":\"").append(getCurrentMemberId()).append("\"}");
            final long clientId = System.currentTimeMillis() % 4294967296L;
            final String id = new GUID(clientId).toString();
            SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
            lookupLeadsVO.setId(id);
            lookupLeadsVO.setMessageType("NBGetPayerInfo");
            lookupLeadsVO.setTtl(0);
            lookupLeadsVO.setMessageEncoding("json");
            lookupLeadsVO.setContent(sb.toString());
            lookupLeadsVO.setPostedAt(new Date());
            MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
            StagedMessageVO result = messagingService.sendMessage(lookupLeadsVO);
            final String msg = result.getMessage();
            return msg;
        }

    }

    /**
     * Runs enroll at most once per fragment, while both enrolleeId and orderId are null. The four
     * string parameters are read but not used further. doInBackground returns null, and outcomes
     * reach onPostExecute through the exception field.
     */
    private class EnrollTask extends AsyncTask<String, Void, String> {
        private DialogFragment progress;
        private Exception exception;

        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(PaymentFragment.this.getString(R.string.stencil__enroll_progress));
            PaymentFragment.this.showDialogOnTop(progress);
        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final String... params) {
            String cyberSourceId = params[0];
            String authCode = params[1];
            String maskedCardNumber = params[2];
            String expDate = params[3];
            String error = null;
            try {
                if (enrolleeId == null && orderId == null) {
                    final String msg = enroll();
                    JSONObject jsonresult = new JSONObject(msg);
                    if (!jsonresult.isNull("Consultant")) {
                        JSONObject consultant = jsonresult.getJSONObject("Consultant");
                        error = consultant.getJSONObject("ResponseStatus").getString("Message");
                        enrolleeId = consultant.getString("EnrolleeID");
                    }
                    // An InitialOrder status message overwrites the Consultant one, so only the
                    // last present message is kept.
                    if (!jsonresult.isNull("InitialOrder")) {
                        JSONObject order = jsonresult.getJSONObject("InitialOrder");
                        error = order.getJSONObject("ResponseStatus").getString("Message");
                        orderId = order.getString("OrderID");
                    }

                }
                // org.json's getString returns the text "null" for a JSON null, so that text
                // counts as no error.
                if (error != null && !error.equals("null")) {
                    exception = new Exception(error);
                }
            } catch (final LeapException e) {
                exception = e;
                e.printStackTrace();
            } catch (JSONException e) {
                exception = e;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String error) {
            PaymentFragment.this.dismissDialogOnTop(progress);

            if (exception != null) {
                String msg = exception.getMessage();
                DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 1, PaymentFragment.this.getString(R.string.stencil__dialog_Error), msg, PaymentFragment.this.getString(android.R.string.ok), null);
                PaymentFragment.this.showDialogOnTop(dialog);
            } else if (error != null && !error.equals("")) {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 1, PaymentFragment.this.getString(R.string.stencil__dialog_Error), error, PaymentFragment.this.getString(android.R.string.ok), null);
                PaymentFragment.this.showDialogOnTop(dialog);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 2, PaymentFragment.this.getString(R.string.stencil__enroll_enrollment), PaymentFragment.this.getString(R.string.stencil__enroll_success), PaymentFragment.this.getString(android.R.string.ok), null);
                PaymentFragment.this.showDialogOnTop(dialog);
            }
        }
    }


    /**
     * Only the success dialog (id 2) acts on OK, re-enabling drawer navigation and restarting the
     * flow; error dialogs (id 1) simply close.
     */
    @Override
    public void onPositiveClick(final int identity) {
        switch (identity) {
            case 2:
                mDrawerItemClickListener.setNavigationAllowed(true);
                goInitialFragment();
                break;

        }
    }

    @Override
    public void onNegativeClick(final int identity) {

    }

    /**
     * Returns the corporate id of the first subscribed account whose code equals the ACCOUNT_CODE
     * resource, or "" when there is none or the profile lookup throws LeapException.
     */
    private String getCurrentMemberId() {
        try {
            ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            List<SubscribedAccount> suscribedAccountVOList = profile.getSubscribedAccounts();
            for (int i = 0; i < suscribedAccountVOList.size(); ++i) {
                SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(i);
                if (suscribedAccountVO.getAccountCode().equals(this.getString(R.string.ACCOUNT_CODE))) {
                    return suscribedAccountVO.getCorporateId();
                }
            }
        } catch (LeapException e) {

        }
        return "";
    }
}
