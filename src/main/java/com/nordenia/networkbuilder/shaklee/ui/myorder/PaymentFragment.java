/*
 * Collects card and billing details for an order, charges the card, and submits the order. When
 * the view is created, billing address and totals are read from the navigation JSON, and cascading
 * state, city and zip pickers are built from cached feeds. A background message then fetches the
 * member's stored cards. Finish runs OrderPlacementTask: placement message, optional card profile
 * creation, charge, then a SubmitOrder message. The charged* fields persist across runs so a retry
 * after a successful charge only resubmits. On success the local cart tables are updated and the
 * success dialog's OK leads to goInitialFragment.
 */
package com.nordenia.networkbuilder.shaklee.ui.myorder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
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
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.TransDetail;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.shaklee.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedCities;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedStates;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedZips;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaCity;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaZip;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.State;
import com.nordenia.networkbuilder.shaklee.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.shaklee.ui.widget.PhoneTextWatcher;
import com.nordenia.networkbuilder.shaklee.ui.widget.PhoneValidator;
import com.nordenia.networkbuilder.shaklee.ui.widget.PopupEditExpDate;
import com.nordenia.networkbuilder.shaklee.ui.widget.TotalsView;
import com.nordenia.networkbuilder.shaklee.ui.widget.ZipValidator;
import com.nordenia.shaklee.core.common.cybersource.CyberSource;
import com.nordenia.shaklee.core.common.cybersource.entity.CSRequestCreateProfile;
import com.nordenia.shaklee.core.common.cybersource.entity.CSRequestSaleWithProfile;
import com.nordenia.shaklee.core.common.cybersource.entity.CyberSourceResult;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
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
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends BaseFragment implements
MyAlertDialogFragment.MyAlertDialogFragmentListener {
	/**
	 * Column projection for the product lookup in getNameProduct; SKU and NAME are indexes into
	 * PROJECTION, so they must change together with it.
	 */
	private interface ProductQuery {
        final String[] PROJECTION = {"products.sku", "products.name"};

        public final int SKU = 0;
        final int NAME = 1;
    }

	/**
	 * Built in GetPayerInfoTask from a copy of mPayment.Cards, so a dropdown position is also an
	 * index into mPayment.Cards.
	 */
	private ArrayAdapter<Card> adapterCards;
	/**
	 * Replaced on every loadMalasyaCities call; the city selection listener reads the chosen entry
	 * from whichever adapter is current.
	 */
	private ArrayAdapter<MalasyaCity> adapterCities;
	private ArrayAdapter<MalasyaZip> adapterZips;
	/**
	 * Holds State objects whose id is the state code and description the state name; the state
	 * listener passes description to the city loader.
	 */
	private ArrayAdapter<State> adapterStates;
	/**
	 * Shows the formatted total with the currency symbol; submitOrder and the success message
	 * recover the number by stripping the symbol and grouping commas.
	 */
	private TextView amountPopupEditText;
	private PopupEditText phonePopupEditText;
	private PopupEditAdapter billingStatePopupEditText;
	private PopupEditAdapter billingCityPopupEditText;
	private PopupEditAdapter billingZipCodePopupEditText;
	private PopupEditText billingAddress1PopupEditText;
	private PopupEditText billingAddress2PopupEditText;
	private PopupEditText billingAddress3PopupEditText;
	
    private PopupEditText cardNamePopupEditText;
	private PopupEditText cardNumberPopupEditText;
    private PopupEditExpDate expDatePopupEditText;
    private PopupEditText verificationPopupEditText;
    private ImageView imageVisa, imageAmex, imageMaster, imageDiscover;
    private PopupEditAdapter creditCardsPopupEditText;
    
	private Button newButton;
	private CheckBox saveCardAgreement;
	/**
	 * Rebuilt with each city load and holds only the cities of the chosen state.
	 */
	private ArrayList<MalasyaCity> cities;
	private ArrayList<MalasyaZip> zips;
	/**
	 * Indexed by billingStatePopupEditText.getOption() wherever a state code is needed, so it must
	 * stay in step with adapterStates.
	 */
	private ArrayList<State> states;
	/**
	 * Set in GetPayerInfoTask when MemberType is "Customer" and reset after a successful order;
	 * goInitialFragment uses it to choose between going home and restarting the order flow.
	 */
	private boolean fromCatalogs;
	/**
	 * Starts empty and is replaced when payer info arrives; Cards positions must match the card
	 * dropdown because the selection listener and the order task index into it.
	 */
	private Payment mPayment = new Payment();
	/**
	 * Set only after a successful charge; when non-null, OrderPlacementTask skips placement and
	 * charging and resubmits with the stored result, order id, token and card.
	 */
	private CyberSourceResult chargedResult;
	private String chargedToken;
	private String chargedOrderId;
	private Card chargedCard;
	
	/**
	 * Assigned after the totals are parsed; the slide animations and the open and close buttons
	 * all act on this field.
	 */
	protected TotalsView mTotalsView;
	/**
	 * Parsed from the TOTALS object; total is the charged amount, the displayed amount and the
	 * total written to the local cart.
	 */
	protected Totals mTotals;
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private CommonsService commonModuleManager;
	@Inject private MessagingModuleManager messagingModuleManager;

	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;

	/**
	 * Only inflates the layout; all view lookup and wiring happens in onViewCreated, which runs
	 * after this returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__fragment_myorder_payment, container, false);
	}

	/**
	 * Wires the finish action, finds and configures fields, prefills address and totals, sets up
	 * the totals popup and starts the stored-card lookup. Validators and selection listeners are
	 * attached before fillBillAddress so the prefilled pickers get adapters already connected to
	 * their listeners.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// setup actionbar
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(title, getString(com.nordenia.networkbuilder.R.string.stencil__finish), new View.OnClickListener() {
			public void onClick(View v) {
				// check(true) runs every required validator and focuses the first failing field;
				// validateCard then rejects an unrecognised card type only when a new card is
				// being entered.
				if (check(true)) {
					// do not execute api if card number is invalid
					if (validateCard()) {
						String cardNumber = cardNumberPopupEditText.getText().toString();
						// The date field holds MM-YYYY; removing "-20" turns "07-2027" into
						// "0727", so the substrings below give month "07" and two-digit year "27".
						String cardExpDate = expDatePopupEditText.getText().toString().replace("-20", "");
						String cardCVV2 = verificationPopupEditText.getText().toString();
						// The default locale may use a comma as decimal mark; %.2f adds no
						// grouping, so replacing commas turns "123,50" into "123.50" for the
						// payment request.
						String amountLeftPadded = String.format(Locale.getDefault(), "%.2f", mTotals.total);

						amountLeftPadded = amountLeftPadded.replaceAll(",",".");
						// Argument order must match doInBackground: number, month, year, CVV,
						// amount, card option; option -1 means a new card is being entered.
						new OrderPlacementTask().execute(cardNumber, cardExpDate.substring(0,2), cardExpDate.substring(2), cardCVV2, amountLeftPadded, String.valueOf(creditCardsPopupEditText.getOption()));
					}
					else {
						// Dialog id 1 has no case in onPositiveClick, so OK only closes the dialog
						// and the user stays on the form.
						DialogFragment dialog = MyAlertDialogFragment.newInstance(
								PaymentFragment.this,
								1,
								"Error",
								getString(com.nordenia.stencil.lib.R.string.stencil__enroll_payment_card_number_invalid),
								getString(android.R.string.ok), null);
						showDialogOnTop(dialog);
					}
				}
			}
		}, getActivity());

		// get ui component references
		amountPopupEditText = (TextView) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_amount);
		cardNamePopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_credit_card_name);
		cardNumberPopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_credit_card_number);
		expDatePopupEditText = (PopupEditExpDate) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_exp_date);
		expDatePopupEditText.setExpirationDate(true);
		verificationPopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_verification);
		phonePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__payment_phone);
		phonePopupEditText.addTextChangedListener(new PhoneTextWatcher(phonePopupEditText));
		billingAddress1PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address1);
		billingAddress2PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address2);
		billingAddress3PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__myorder_payment_address3);
		billingStatePopupEditText = (PopupEditAdapter) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_billing_state);
		billingStatePopupEditText.setTag(null);
		// Choosing a state reloads the city list by its name, since the cities feed is keyed by
		// State_Name, with nothing preselected.
		billingStatePopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
			@Override
			public void notifySelection(int position) {
				State state = adapterStates.getItem(position);
				if( state != null ) {
					loadMalasyaCities(state.description, billingCityPopupEditText, "");
				}
			}
		});
		billingCityPopupEditText = (PopupEditAdapter) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_billing_city);
		billingCityPopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_state));
		// Choosing a city reloads the zip list for that city name with nothing preselected.
		billingCityPopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
			@Override
			public void notifySelection(int position) {
				MalasyaCity city = adapterCities.getItem(position);
				if( city != null ) {
					loadMalasyaZip(city.getCityName(), billingZipCodePopupEditText, "");
				}
			}
		});
		billingZipCodePopupEditText = (PopupEditAdapter) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_billing_zip);
		billingZipCodePopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_city));
		imageVisa = (ImageView) view.findViewById(R.id.stencil__payment_image_visa);
		// All four brand logos start darkened by a multiply filter; CreditCardsNumberWatcher
		// brightens the one matching a recognised number.
		imageVisa.setColorFilter(Color.rgb(123,123,123), PorterDuff.Mode.MULTIPLY);
		imageAmex = (ImageView) view.findViewById(R.id.stencil__payment_image_amex);
		imageAmex.setColorFilter(Color.rgb(123,123,123), PorterDuff.Mode.MULTIPLY);
		imageMaster = (ImageView) view.findViewById(R.id.stencil__payment_image_mastercard);
		imageMaster.setColorFilter(Color.rgb(123,123,123), PorterDuff.Mode.MULTIPLY);
		imageDiscover = (ImageView) view.findViewById(R.id.stencil__payment_image_discover);
		imageDiscover.setColorFilter(Color.rgb(123,123,123), PorterDuff.Mode.MULTIPLY);
		saveCardAgreement = (CheckBox) view.findViewById(R.id.stencil__payment_confirm_save);

		// set validators
		Resources res = getResources();
		// Each validator sets its error text on the field and returns false; check calls them
		// through validate() in a fixed field order.
		cardNamePopupEditText.setValidator(new CardNameValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_payment_name_oncard_required, com.nordenia.stencil.lib.R.string.stencil__enroll_payment_name_oncard_invalid));
		cardNumberPopupEditText.setValidator(new CreditCardNumberValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_payment_card_number_required, com.nordenia.stencil.lib.R.string.stencil__enroll_payment_card_number_invalid));
		cardNumberPopupEditText.addTextChangedListener(new CreditCardsNumberWatcher(cardNumberPopupEditText));
		expDatePopupEditText.setValidator(new ExpDateValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_payment_exp_date_required, com.nordenia.stencil.lib.R.string.stencil__enroll_payment_exp_date_invalid));
		verificationPopupEditText.setValidator(new EmptyValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_payment_card_verification_required));
		verificationPopupEditText.setTransformationMethod( new AsteriskPasswordTransformationMethod() );
		phonePopupEditText.setValidator(new PhoneValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_payment_card_phone_required, R.string.stencil__enroll_phone_invalid));
		billingAddress1PopupEditText.setValidator(new EmptyValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_address_required));
		billingCityPopupEditText.setValidator(new NameValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_city_required, com.nordenia.stencil.lib.R.string.stencil__enroll_city_invalid));
		billingZipCodePopupEditText.setValidator(new ZipValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_zip_required, R.string.stencil__enroll_zip_invalid));
		billingStatePopupEditText.setValidator(new EmptyValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_state_required));
		// The card number is masked like the CVV, though getText still returns the real digits
		// used for the payment request.
		cardNumberPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
		// Order JSON carried between the order steps; it must contain Order and TOTALS, and Order
		// must hold ShippingAddress and Mobile.
		String jsonData = enm.getJsonData();
		// Default value so mTotals is never null if parsing fails before the TOTALS line.
		mTotals = new Totals();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			// Billing fields are prefilled from the order's shipping address.
			JSONObject billAddress = jsonObj.getJSONObject("Order").getJSONObject("ShippingAddress");
			fillBillAddress(billAddress);

			mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);

			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setGroupingSeparator(',');
			symbols.setDecimalSeparator('.');
			// With grouping ',' and decimal '.', a total of 1234.5 formats as the symbol followed
			// by " 1,234.50"; a total of 0.5 gives " .50" because the pattern has no required
			// integer digit.
			String pattern = getString(com.nordenia.stencil.lib.R.string.stencil__currency_symbol) + " #,###.00";
			DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
			String total = decimalFormat.format(mTotals.total);

			amountPopupEditText.setText(total);
			TotalsView mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
			if (mTotalsView != null) {
				mTotalsView.setTotals(mTotals);
			}

			// A missing mobile number may arrive as the text "null"; every "null" substring is
			// removed so the field is left empty instead.
			phonePopupEditText.setText(jsonObj.getJSONObject("Order").getString("Mobile").replace("null", ""));

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//Totals Popup
		mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);

		// Slide-in makes the totals view visible when it starts; slide-out hides it only when it
		// ends, so the view stays on screen while it animates away.
		final Animation hello = AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_in_up);
		hello.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mTotalsView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		final Animation slideout = AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_out_down);
		slideout.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTotalsView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTotalsView.startAnimation(slideout);
			}
		});

		Button totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
		totalsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTotalsView.startAnimation(hello);
			}
		});

		// Choosing a stored card fills and locks the card fields through
		// cardOnItemSelectedListener.
		creditCardsPopupEditText = (PopupEditAdapter) view.findViewById( R.id.stencil__payment_credit_cards );
		creditCardsPopupEditText.setOnItemSelectedListener(cardOnItemSelectedListener);

		newButton = (Button) view.findViewById(R.id.networkbuilder__payment__new_card);
		// A new card clears and unlocks the card fields and sets option -1, which makes check
		// validate the card fields and the order task create a card profile.
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillCardInformation(Card.createEmpty());
				setCardInfoEnabled(true);
				cardNamePopupEditText.requestFocus();
				creditCardsPopupEditText.setOption(-1);
				saveCardAgreement.setVisibility(View.VISIBLE);
			}
		});

		// Fetches stored cards; the picker and new-card button stay hidden until it completes.
		new GetPayerInfoTask().execute();
	}

	/**
	 * ExpirationMonth must not be null; an empty month clears the date field, otherwise month and
	 * year are joined as MM-YYYY for the date widget.
	 */
	private void fillCardInformation(Card card) {
		cardNamePopupEditText.setText(card.CardName);
		cardNumberPopupEditText.setText(card.Number);
		verificationPopupEditText.setText(card.CVV2);
		if (card.ExpirationMonth.equals("")) {
			expDatePopupEditText.setText("");
		}
		else {
			String text = card.ExpirationMonth + "-" + card.ExpirationYear;
			expDatePopupEditText.setText(text); // assume both are valid
		}
	}

	/**
	 * Order matters: states load first so the state field shows the selected state's text, which
	 * then selects the cities; zips are keyed by the stored city name. A missing key throws before
	 * later fields are set.
	 */
	private void fillBillAddress(JSONObject billAddress) throws JSONException {
		billingAddress1PopupEditText.setText(billAddress.getString("Address1"));
		billingAddress2PopupEditText.setText(billAddress.getString("Address2"));
		billingAddress3PopupEditText.setText(billAddress.getString("Address3"));
		loadMalasyaStates(billingStatePopupEditText, billAddress.getString("State"));
		loadMalasyaCities(billingStatePopupEditText.getText().toString(), billingCityPopupEditText, billAddress.getString("City"));
		loadMalasyaZip(billAddress.getString("City"), billingZipCodePopupEditText, billAddress.getString("Zip"));
	}
        
    /**
     * The position indexes mPayment.Cards directly, which works because adapterCards was built
     * from a copy of that list in the same order.
     */
    private PopupEditAdapter.OnItemSelectedListener cardOnItemSelectedListener = new PopupEditAdapter.OnItemSelectedListener() {
		@Override
		public void notifySelection(int position) {
			fillCardInformation(mPayment.Cards.get(position));
			// stored cards carry no CVV, so the default CVV2 value 000 is shown
			verificationPopupEditText.setText("000");
			// Locking the fields keeps the shown stored card unchanged; check then skips the card
			// validators because the option is no longer -1.
			setCardInfoEnabled(false);
		}
	};
	
	private void setCardInfoEnabled(boolean enable) {
		View[] views = {expDatePopupEditText, cardNamePopupEditText, cardNumberPopupEditText, verificationPopupEditText};
		for (View view : views) {
			view.setEnabled(enable);
		}
	}

    /**
     * Filters the cached Cities array to entries whose State_Name equals stateName and selects the
     * one whose City_Name equals selected. j counts only matches, so selPos is a position in the
     * filtered list: for cities A in X, B in Y, C in X with state X and selected C, the list is
     * [A, C] and selPos is 1.
     */
    private void loadMalasyaCities(String stateName, PopupEditAdapter cityPopupEditText, String selected) {
		
    	SharedCities sharedCities = new SharedCities(getActivity());
		JSONObject jsonObj = null;
		
		try {
			// Any parse failure leaves jsonObj null and the method returns without touching the
			// picker, which keeps its previous adapter.
			jsonObj = new JSONObject(sharedCities.getJsonCities());
		} catch (Exception e) {
		}

		if (jsonObj != null) {
			try {
				// The list is replaced even when "Cities" is absent, but the adapter is then left
				// as before.
				cities = new ArrayList<MalasyaCity>();
				if (jsonObj.has("Cities")) {
					int selPos = -1;
					JSONArray citiesArray = jsonObj.getJSONArray("Cities");
					int j=0;
					for (int i=0; i<citiesArray.length(); i++) {
						JSONObject cityObj = citiesArray.getJSONObject(i);
						String sName = cityObj.getString("State_Name");
						if (sName.equals(stateName)) {
							MalasyaCity mCity = new MalasyaCity();

							mCity.setCityName( cityObj.getString("City_Name") );
							mCity.setStateName(sName);
							cities.add(mCity);
							if (mCity.getCityName().equals(selected)) {
								selPos = j;
							}
							j++;
						}
					}

					adapterCities = new ArrayAdapter<MalasyaCity>(getActivity(), android.R.layout.simple_dropdown_item_1line, cities);
					cityPopupEditText.setAdapter(adapterCities);

					// -1 when selected is empty or matches no city in the filtered list.
					cityPopupEditText.setOption(selPos);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same pattern as loadMalasyaCities: zips are filtered by City_Name and the one whose
	 * Postal_Code equals selected is preselected, with positions counted in the filtered list.
	 */
	private void loadMalasyaZip(String cityName, PopupEditAdapter zipPopupEditText, String selected) {
    	SharedZips sharedZips = new SharedZips(getActivity());
		JSONObject jsonObj = null;
		
		try {
			// Parse failures leave jsonObj null, so the zip picker keeps its previous adapter.
			jsonObj = new JSONObject(sharedZips.getJsonZips());
		} catch (Exception e) {
		}

		if (jsonObj != null) {
			try {
				zips = new ArrayList<MalasyaZip>();
				if (jsonObj.has("Zips")) {
					int selPos = -1;
					JSONArray zipsArray = jsonObj.getJSONArray("Zips");
					int j=0;
					for (int i=0; i<zipsArray.length(); i++) {
						JSONObject zipObj = zipsArray.getJSONObject(i);
						String sName = zipObj.getString("City_Name");
						if (sName.equals(cityName)) {
							MalasyaZip mCity = new MalasyaZip();

							mCity.setPostalCode( zipObj.getString("Postal_Code") );
							mCity.setCityName(sName);
							zips.add(mCity);
							if (mCity.getPostalCode().equals(selected)) {
								selPos = j;
							}
							j++;
						}
					}

					adapterZips = new ArrayAdapter<MalasyaZip>(getActivity(), android.R.layout.simple_dropdown_item_1line, zips);
					zipPopupEditText.setAdapter(adapterZips);

					// -1 when no postal code in the filtered list equals selected.
					zipPopupEditText.setOption(selPos);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Every state in the feed is added, so the loop index i is also the adapter position. The
     * match is on State_Code, so callers must pass a code, as fillBillAddress does with the
     * address State.
     */
    private void loadMalasyaStates(PopupEditAdapter statePopupEditText, String selected) {
    	SharedStates sharedStates = new SharedStates(getActivity());
		JSONObject jsonObj = null;
		
		try {
			jsonObj = new JSONObject(sharedStates.getJsonStates());
		} catch (Exception e) {
		}

		if (jsonObj != null) {
			try {
				// Replaced before the key check; the orderPlacement, payment and submit steps
				// index this list with the picker's option.
				states = new ArrayList<State>();
				if (jsonObj.has("States")) {
					int selPos = -1;
					JSONArray statesArray = jsonObj.getJSONArray("States");
					for (int i=0; i<statesArray.length(); i++) {
						JSONObject stateObj = statesArray.getJSONObject(i);

						State mState = new State();
						mState.id = stateObj.getString("State_Code");
						mState.description = stateObj.getString("State_Name");
						states.add(mState);
						
						if (stateObj.getString("State_Code").equals(selected)) {
							selPos = i;
						}
					}

					adapterStates = new ArrayAdapter<State>(getActivity(), android.R.layout.simple_dropdown_item_1line, states);
					statePopupEditText.setAdapter(adapterStates);

					statePopupEditText.setOption(selPos);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only a new card (option -1) can fail here; stored cards skip the type check because their
	 * number comes from the server. validate() is called to show the field's error text.
	 */
	private boolean validateCard() {
        CreditCardUtils.CardType type = CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString());
        boolean result = true;
		if (type == CreditCardUtils.CardType.INVALID && creditCardsPopupEditText.getOption() == -1) {
			cardNumberPopupEditText.validate();
			result = false;
		}
		
		return result;
	}

	/**
	 * Clears the carried order JSON to "{}" and then leaves the payment step. Customers go home;
	 * others get the first fragment of the order flow with MemberType passed on. Any exception
	 * leaves fragment null, so no navigation happens.
	 */
	private void goInitialFragment() {
		Fragment fragment = null;
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
		enm.setJsonData("{}");
		
		if(fromCatalogs){
			((MainActivity)getActivity()).goHome();
		}else{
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
				String memberType = getArguments().getString("MemberType");
				Bundle extra = new Bundle();
				extra.putString("MemberType", memberType);
				fragment.setArguments(extra);
				((MainActivity) getActivity()).replaceFragment(fragment);
			}
		}
	}
	
	/**
	 * Stored cards skip the four card fields. The first loop stops at the first invalid field,
	 * leaving i one past it; for five fields with the third invalid, fields 0 to 2 are checked, i
	 * becomes 3, views[2] gets focus, and fields 3 and 4 are then validated only to show their
	 * errors.
	 */
	private boolean check(boolean scroll) {
		PopupEditText[] viewsAll = {cardNamePopupEditText, cardNumberPopupEditText, expDatePopupEditText, verificationPopupEditText, phonePopupEditText, billingAddress1PopupEditText, billingZipCodePopupEditText, billingStatePopupEditText, billingCityPopupEditText};
		PopupEditText[] viewsWithoutCards = {billingAddress1PopupEditText, billingZipCodePopupEditText, phonePopupEditText, billingStatePopupEditText, billingCityPopupEditText};
		PopupEditText[] views = (creditCardsPopupEditText.getOption() == -1) ? viewsAll : viewsWithoutCards;

		int i = 0;
		boolean valid =  true;

		for (; i<views.length && valid; i++) {
			valid = views[i].validate();
		}

		if (!valid) {
			if (scroll) {
				views[i-1].requestFocus();
			}

			// advance the rest to display errors
			for (; i<views.length; i++) {
				views[i].validate();
			}
		}
		
		return valid;
	}


	/**
	 * Trims before testing, so whitespace alone counts as empty; the empty case is reported before
	 * the name rule.
	 */
	class CardNameValidator implements PopupEditText.PopupEditValidator {
		private String emptyMessage;
		private String invalidMessage;

		public CardNameValidator(Resources res, int rEmptyId, int rInvalidId) {
			this.emptyMessage = res.getString(rEmptyId);
			this.invalidMessage = res.getString(rInvalidId);
		}

		public boolean validate(PopupEditText v, String text) {
			boolean result = false;
			String trimmed = text.trim();
			if (trimmed.length() == 0) {
				v.setError(emptyMessage);
			}
			else if (!ValidatorUtils.isValidStringName(trimmed)) {
				v.setError(invalidMessage);
			}
			else {
				result = true;
			}

			return result;
		}
	}

	
	/**
	 * Numbers shorter than 15 characters are rejected before the utility check; for example a
	 * 14-digit number gets the invalid message without a checksum test.
	 */
	class CreditCardNumberValidator implements PopupEditText.PopupEditValidator {
		private String messageEmpty;
		private String messageInvalid;

		public CreditCardNumberValidator(Resources res, int rEmptyId, int rInvalidId) {
			this.messageEmpty = res.getString(rEmptyId);
			this.messageInvalid = res.getString(rInvalidId);
		}

		public boolean validate(PopupEditText v, String text) {
			boolean result = false;
			String number = text.trim();
			if (number.length() == 0) {
				v.setError(messageEmpty);
			}
			else if (number.length() < 15) {
				v.setError(messageInvalid);
			}
			else if (!CreditCardUtils.isValidCardNumber(number)){
				v.setError(messageInvalid);
			}
			else {
				result = true;
			}

			return result;
		}
	}
	
	/**
	 * Runs after each edit of the card number field. The first brand matched, in the order Visa,
	 * Mastercard, Amex, Discover, has its logo brightened. All four are darkened when the number
	 * fails the check or matches no brand.
	 */
	class CreditCardsNumberWatcher implements TextWatcher {
		
		private EditText view;

		public CreditCardsNumberWatcher(EditText view) {
			this.view = view;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			String cardNumber = s.toString();
			if (CreditCardUtils.isValidCardNumber(cardNumber)) {
				if (CreditCardUtils.isVisa(cardNumber)) {
					imageVisa.setColorFilter(Color.rgb(230, 230, 230), PorterDuff.Mode.MULTIPLY);
				} else {
					if (CreditCardUtils.isMaster(cardNumber)) {
						imageMaster.setColorFilter(Color.rgb(230, 230, 230), PorterDuff.Mode.MULTIPLY);
					} else {
						if (CreditCardUtils.isAmex(cardNumber)) {
							imageAmex.setColorFilter(Color.rgb(230, 230, 230), PorterDuff.Mode.MULTIPLY);
						} else {
							if (CreditCardUtils.isDiscover(cardNumber)) {
								imageDiscover.setColorFilter(Color.rgb(230, 230, 230), PorterDuff.Mode.MULTIPLY);
							} else {
								imageVisa.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
								imageMaster.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
								imageAmex.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
								imageDiscover.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
							}
						}
					}
				}
			} else {
				imageVisa.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
				imageMaster.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
				imageAmex.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
				imageDiscover.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
			}
		}

	}
	
	/**
	 * Checks only the shape MM-YYYY: "07-2027" passes, while "7-2027" (length 6) and "072027" (no
	 * dash at index 2) fail. The digits themselves are not checked.
	 */
	class ExpDateValidator implements PopupEditText.PopupEditValidator {
		private String emptyMessage;
		private String invalidMessage;

		public ExpDateValidator(Resources res, int rEmptyId, int rInvalidId) {
			this.emptyMessage = res.getString(rEmptyId);
			this.invalidMessage = res.getString(rInvalidId);
		}

		public boolean validate(PopupEditText v, String text) {
			String trimmed = text.trim();
			boolean result = false;
			if (trimmed.length() == 0) {
				v.setError(emptyMessage);
			}
			// expected format: MM-YYYY
			else if (trimmed.length() != 7 || trimmed.indexOf("-") != 2) {
				v.setError(invalidMessage);
			}
			else {
				result = true;
			}

			return result;
		}
	}

	/**
	 * Only dialog 4, the success dialog, acts: it re-allows drawer navigation and leaves the
	 * payment step. Dialogs 1 and 3 do nothing here.
	 */
	@Override
	public void onPositiveClick(int dialogId) {
		switch (dialogId) {
			case 4:
				mDrawerItemClickListener.setNavigationAllowed(true);
				goInitialFragment();
				break;
		}
	}

	@Override
    public void onNegativeClick(int dialogId) {
	}
    
    /**
     * Fetches the member's payment data through the messaging service and fills the stored-card
     * picker. Both controls are hidden while it runs and stay hidden if the lookup fails.
     */
    private class GetPayerInfoTask extends AsyncTask<Void, Void, String> {

    		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			newButton.setVisibility(View.GONE);
			creditCardsPopupEditText.setVisibility(View.GONE);

			// Shown with an empty message and dismissed first thing in onPostExecute, whatever the
			// result.
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

        @Override
    	protected String doInBackground(Void... params) {
    		String result = null;
    		
    		try {
    			Bundle bundle = getArguments();
    			// Missing arguments or MemberType throw here, are caught below and yield null, so
    			// onPostExecute only dismisses the progress dialog.
    			fromCatalogs = bundle.getString("MemberType").equals("Customer");
    			return result = searchPayerInfo();
    		} catch (Exception e) {
                e.printStackTrace();
    		}

    		return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {
                dismissDialogOnTop(progress);
                if (result != null) {
                        // The response is read twice, first as ResponseStatus to check ErrorCode,
                        // then as Payment for the cards.
                        ResponseStatus responseStatus = gson.fromJson(result, ResponseStatus.class);
                        if (responseStatus.ErrorCode != null && responseStatus.ErrorCode.equals("2001")) {
                                // This error code leads to the dialog that pops back to the
                                // previous step.
                                showDialogErrorBack();
                        }
                        else {
                            mPayment = gson.fromJson(result, Payment.class);

                            // The adapter gets its own copy because submitOrder temporarily clears
                            // and refills mPayment.Cards.
                            List<Card> cards = new ArrayList<Card>(mPayment.Cards);

                            adapterCards = new ArrayAdapter<Card>(
                                            getActivity(),
                                            android.R.layout.simple_dropdown_item_1line,
                                            cards
                                            );
                            creditCardsPopupEditText.setAdapter(adapterCards);

                            // Customers get neither the stored-card picker nor the new-card
                            // button.
                            if( fromCatalogs ) {
                                    newButton.setVisibility(View.GONE);
                                    creditCardsPopupEditText.setVisibility(View.GONE);
                            } else {
                                    newButton.setVisibility(View.VISIBLE);
                                    creditCardsPopupEditText.setVisibility( View.VISIBLE );
                            }
                    }
            }
        }

    	/**
    	 * Sends an NBGetPayerInfo message whose body holds only the member id and returns the raw
    	 * reply; an empty id is sent when none is found.
    	 */
    	private String searchPayerInfo() throws org.json.JSONException, LeapException {
    		String bodyText = "{\"MemberId\":\"" + getCurrentMemberId() + "\"}";
    		// The remainder keeps the millisecond count between 0 and 4294967295 before it seeds
    		// the message GUID.
    		long time = System.currentTimeMillis()
					%
					4294967296L;
    		
    		String id = new GUID(time).toString();
    		
    		SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
			lookupLeadsVO.setId(id);
			lookupLeadsVO.setMessageType("NBGetPayerInfo");
			lookupLeadsVO.setTtl(0);
			lookupLeadsVO.setMessageEncoding("json");

			lookupLeadsVO.setContent(bodyText);
			lookupLeadsVO.setPostedAt(new Date());

			MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
			StagedMessageVO msgvo = messagingService.sendMessage(lookupLeadsVO);
			String msg = msgvo.getMessage();

			return msg;
    	}
            
            /**
             * Scans the current profile's subscribed accounts and returns the corporate id of the
             * first one whose account code equals the ACCOUNT_CODE resource. Returns "" when none
             * matches or the profile service throws LeapException.
             */
            private String getCurrentMemberId() {
                    String memberId = "";
        
                    try {
                            ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
                            List<SubscribedAccount> suscribedAccountVOList = profileVO.getSubscribedAccounts();
        
                            for ( int i = 0; i < suscribedAccountVOList.size(); i++ ) {
                                    SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(i);
        
                                    if ( suscribedAccountVO.getAccountCode().equals(getString(R.string.ACCOUNT_CODE)) ) {
                                            memberId = suscribedAccountVO.getCorporateId();
                                            break;
                                    }
                            }
                    } catch (LeapException e) {
                            // apply default value
                    }
        
                    return memberId;
            }
    }
    
    /**
     * Places, pays and submits the order in the background. doInBackground reports failure only
     * through the exception field; orderId is read by the success message and card is the payment
     * entry submitOrder fills in.
     */
    private class OrderPlacementTask extends AsyncTask<String, Void, String> {
    	
        private DialogFragment progress;
        private String orderId;
        private Card card;
        private Exception exception;
        
    	@Override
    	protected void onPreExecute() {
    		// Cleared before work starts so onPostExecute judges only this run.
    		orderId = "";
    		exception = null;
    		
    		progress = MyProgressDialogFragment.newInstance(getString(com.nordenia.stencil.lib.R.string.stencil__enroll_validationg));
            showDialogOnTop(progress);
    	}

        /**
         * Runs four steps in a fixed order: place the order to get an OrderID, create a card
         * profile when a new card is used, charge the profile with the OrderID as reference code,
         * then submit the order. Once a charge has succeeded, later runs only repeat the submit
         * with that charge. Failures are reported only through the exception field, which
         * onPostExecute checks instead of the return value.
         */
        @Override
    	protected String doInBackground(String... params) {
    		String result = null;
    		try {
    			try {
                    // SECTION 1: extract params
    			    String cardNumber = params[0];
    		        String cardExpirationMonth = params[1];
                    String cardExpirationYear = params[2];
    		        String cardCVV2 = params[3];
                    String amountLeftPadded = params[4];
                    // Parsed from the picker option passed by the finish handler; -1 selects the
                    // new-card path below.
                    int option = Integer.parseInt(params[5].trim());

    				// Retry path: the earlier charge's card gets its token back, since submitOrder
    				// may have cleared it, and only the submit runs.
    				if (chargedResult != null) {
    					orderId = chargedOrderId;
    					card = chargedCard;
    					card.Token = chargedToken;
    					return submitOrder(orderId, chargedResult);
    				}
    				// SECTION 2: order placement
    				result = orderPlacement();
    				
    				// The placement reply must have Order with a ResponseStatus inside; any
    				// missing key throws JSONException, which is recorded and shown in dialog 3.
    				JSONObject orderPlacementResponse = new JSONObject(result);
    				JSONObject orderObject = orderPlacementResponse.getJSONObject("Order");
    				JSONObject responseStatus = orderObject.getJSONObject("ResponseStatus");
    				ResponseStatus status = gson.fromJson(responseStatus.toString(), ResponseStatus.class);
    				
    				// SECTION 3: create subscription for CC number (provided by CyberSource)
		        // execute request: create subscription if needed, and then pay the order
		        String responseMessage = status.Message;
		        // A null Message, or the literal text "null", means placement was accepted; any
		        // other text is turned into an error below.
		        if (responseMessage == null || responseMessage.equals("null")) {
		            orderId = orderObject.getString("OrderID");

		            // An empty OrderID stops the run with the order-failure message before any
		            // card request is made.
		            if (orderId == null || orderId.equals("")){
		                exception = new Exception( getString(com.nordenia.networkbuilder.R.string.stencil__order_fail));
		                return null;
		            }

		            CyberSource cs = new CyberSource(getActivity(), commonModuleManager, true);
		            // prepare main request (pay order)
		            CSRequestSaleWithProfile payRequest = new CSRequestSaleWithProfile();
		
		            payRequest.merchantID = CyberSource.MERCHANT_ID;
		            payRequest.purchaseTotals_currency = "MYR";
		            // Dot-decimal text prepared in onViewCreated, for example "123.50".
		            payRequest.purchaseTotals_grandTotalAmount = amountLeftPadded;
		            // The order id is the reference code on both the profile request and the
		            // charge.
		            payRequest.merchantReferenceCode = orderId;

                    if (option == -1) { // new card

		                // separate first/last name
		                String fullName = cardNamePopupEditText.getText().toString().trim();
		                // Splits at the last space: "Ana Maria Cruz" gives first "Ana Maria" and
		                // last "Cruz". A single word is used as both first and last name.
		                int blankPos = fullName.lastIndexOf(" ");

		                String firstName;
                        String lastName;
		                if (blankPos == -1) {
		                    firstName = fullName;
		                    lastName = fullName;
		                }
		                else {
		                    firstName = fullName.substring(0, blankPos);
		                    lastName = fullName.substring(blankPos+1, fullName.length());
		                }

		                int shipStateOpt = billingStatePopupEditText.getOption();

		                // A fresh Card for a new number; it receives the profile token below.
		                card = new Card();
                        // Create a subscription in cybersource if this is a new card
	    		            CSRequestCreateProfile request = new CSRequestCreateProfile();
		
	    		            request.card_accountNumber = cardNumber;
	    		            request.card_cardCVNumber = cardCVV2;
	    		            request.card_expirationMonth = cardExpirationMonth;
	    		            request.card_expirationYear = cardExpirationYear;
	    		            request.card_cardType = CreditCardUtils.getCybersourceType(CreditCardUtils.getCardType(cardNumber));
	
		            			if (request.card_cardType == "002")
		            				request.pos_environment = "4";
		            			else
		            				request.pos_environment = "0";	

	    		            request.card_fullName = cardNamePopupEditText.getText().toString();
	    		            request.billTo_street1 = ""+billingAddress1PopupEditText.getText().toString();
	    		            request.billTo_street2 = ""+billingAddress2PopupEditText.getText().toString();
	    		            request.billTo_street3 = ""+billingAddress3PopupEditText.getText().toString();
	    		            // The picker option indexes states to get the state code; an empty
	    		            // string is sent when no state is selected.
	    		            request.billTo_state = (shipStateOpt > -1) ? states.get(shipStateOpt).id : "";
	    		            request.billTo_city = ""+billingCityPopupEditText.getText().toString();
	    		            request.billTo_postalCode = ""+billingZipCodePopupEditText.getText().toString();
	    		            request.billTo_phoneNumber = ""+phonePopupEditText.getText().toString();
	    		            request.billTo_firstName = firstName;
	    		            request.billTo_lastName = lastName;
	    		            // fixed placeholder e-mail address
	    		            request.billTo_email = "email@store.example";
	    		            // The following are hardcoded for MY
	    		            request.billTo_country = "Malaysia";
	    		            request.purchaseTotals_currency = "MYR";
	    		            request.merchantID = CyberSource.MERCHANT_ID;
	    		            request.merchantReferenceCode = orderId;
	    		            // An on-demand profile is created so this request only stores the
	    		            // card, and the sale below charges it by subscription id.
	    		            request.recurringSubscriptionInfo_frequency = "on-demand";
		
		                // execute request
		                CyberSourceResult response = cs.execute(request);
		                if ((response == null) || (response.reasonCode == null) || !response.reasonCode.equals("100")) {
		                    throw new Exception(getString(com.nordenia.networkbuilder.R.string.stencil__enroll_payment_error));
		                }

		                // extract subscription id and use it for the pay order request
		                card.Token = response.subscriptionID;
		
		                payRequest.recurringSubscriptionInfo_subscriptionID = response.subscriptionID;
		            }
		            else { // user has selected existing card
		                // This is the same Card object held in mPayment.Cards, so the fields
		                // submitOrder sets also change the stored entry.
		                card = mPayment.Cards.get(option);
		                card.Token= card.PaymentToken;

		                payRequest.recurringSubscriptionInfo_subscriptionID = card.PaymentToken;
		            }

		            // execute main request
		            // Determine POS_environment
		            if (CreditCardUtils.getCybersourceType(CreditCardUtils.getCardType(cardNumber)) == "002")
		            		payRequest.pos_environment = "4";
		            else
		            		payRequest.pos_environment = "0";
		            
		            // Same acceptance rule as the profile request: a null result or any reasonCode
		            // other than "100" aborts with the payment-error message.
		            CyberSourceResult csr = cs.execute(payRequest);
		            if ((csr == null) || (csr.reasonCode == null) || !csr.reasonCode.equals("100")) {
		                throw new Exception(getString(com.nordenia.networkbuilder.R.string.stencil__enroll_payment_error));
		            }
		            // Stored before submitting, so if the submit fails, tapping finish again takes
		            // the retry path and does not charge a second time.
		            chargedResult = csr;
		            chargedToken = card.Token;
		            chargedOrderId = orderId;
		            chargedCard = card;
		
		            // SECTION 4: submit order
		            return submitOrder(orderId, csr);
		        }
		        else {
                    // Wrapped as JSONException rather than LeapException so onPostExecute shows
                    // the server's message in dialog 3.
                    exception = new JSONException(responseMessage);
		        }
    			} catch (JSONException e) {
    	                exception = e;
                        e.printStackTrace();
    			} catch (LeapException e) {
    	                exception = e;
                        e.printStackTrace();
    			}
    		} catch (Exception e) {
                exception = e;
    			e.printStackTrace();
    		}

    		return null;
    	}

    	/**
    	 * Fills the card with name, masked number, expiry, charge results and billing address,
    	 * then sends a SubmitOrder message with the carried order JSON plus a Payment holding only
    	 * this card. Every non-null ResponseStatus Message in the reply is collected, and any
    	 * collected text counts as failure.
    	 */
    	private String submitOrder(String orderId, CyberSourceResult csr) throws LeapException, JSONException {

    		// set all values retrieved from cybersource response

            // separate first/last name
            String nameField = cardNamePopupEditText.getText().toString().trim();
            // This split differs from the profile request: "Ana Maria Cruz" gives first "Ana" and
            // last "Cruz", taking the first and last words; with no space, last name is empty.
            int pos = nameField.indexOf(" ");
            if (pos > -1) {
                card.FirstName = nameField.substring(0, pos); // first name
                card.LastName = nameField.substring(nameField.lastIndexOf(" ") + 1); // last name
            }
            else {
                card.FirstName = nameField;
                card.LastName = "";
            }

            // Keeps the characters from index 12 onward: the last four of a 16-digit number, or
            // the last three of a 15-digit one.
            card.Number = "XXXXXXXXXXXX" + cardNumberPopupEditText.getText().toString().substring(12);
            String expDate = expDatePopupEditText.getText().toString();
            // Splits the displayed MM-YYYY at the dash: "07-2027" gives month "07" and a
            // four-digit year "2027".
            card.ExpirationMonth = expDate.substring(0, expDate.indexOf("-"));
            card.ExpirationYear = expDate.substring(expDate.indexOf("-") + 1);
            // Decision, authorization code and request id come from the charge result, whether it
            // is a fresh charge or the one reused on retry.
            card.TransactionStatus = csr.decision;
            card.ApprovalCode = csr.authorizationCode;
            card.TransactionCode = csr.requestID;

            card.Trademark = CreditCardUtils.getCybersourceType(CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString()));

            TransDetail transDetail = new TransDetail();
            transDetail.ccAuthReplyAuthorizedDateTime = csr.authReplyAuthorizedDateTime;
            transDetail.ccAuthReplyAvsCode = "Y";
            transDetail.ccAuthReplyAvsCodeRaw = "Y";
            transDetail.ccAuthReplyProcessorResponse = "00";
            transDetail.ccAuthReplyReasonCode = csr.reasonCode;
            transDetail.ccAuthReplyReconciliationID = csr.reconciliationID;
            transDetail.decision = csr.decision;
            transDetail.purchaseTotalsCurrency = "MYR";
            transDetail.requestToken = csr.requestToken;
            transDetail.requestID = csr.requestID;

            card.TransDetail = transDetail;

            // update Amount field from the displayed total
            String s = amountPopupEditText.getText().toString().replaceAll(getString(com.nordenia.stencil.lib.R.string.stencil__currency_symbol), "").trim();
            s = s.replace(",", "");
            card.Amount = Double.parseDouble(s);
           
            // create address_2 object
            int shipStateOpt = billingStatePopupEditText.getOption();

            // The billing address is attached to the card using the card holder's names split
            // above and the state code from the picker.
            Address address = new Address();
    		address.FirstName = card.FirstName;
    		address.LastName = card.LastName;
    		address.Address1 = billingAddress1PopupEditText.getText().toString();
    		address.Address2 = billingAddress2PopupEditText.getText().toString();
    		address.Address3 = billingAddress3PopupEditText.getText().toString();
    		address.City = billingCityPopupEditText.getText().toString();
    		address.Country = "Malaysia";
    		address.County = "";
    		address.State = (shipStateOpt > -1) ? states.get(shipStateOpt).id : "";
    		address.Zip = billingZipCodePopupEditText.getText().toString();
    		address.Phone = phonePopupEditText.getText().toString();

            card.Address_2 = address;

            // The token is sent only when the user agreed to save the card.
            if (!saveCardAgreement.isChecked()) {
                card.Token = null;
            }

            // Only the charged card goes into the serialized Payment, so the list is swapped for
            // one entry just long enough to build the JSON.
            List<Card> storedCards = new ArrayList<Card>(mPayment.Cards);
            mPayment.Cards.clear();
            mPayment.Cards.add(card);
            mPayment.OrderID = orderId;
            String paymentJson = gson.toJson(mPayment);
            // The stored card list is restored so the dropdown positions still match it.
            mPayment.Cards.clear();
            mPayment.Cards.addAll(storedCards);

            JSONObject responseObject = new JSONObject();
            String fulltext = "";
			MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
			try {
                // The fresh order JSON from the navigation manager gets the Payment object added
                // before it is sent.
                JSONObject preConfirmObject = new JSONObject(enm.getJsonData());
				preConfirmObject.put("Payment", new JSONObject(paymentJson));

                // The remainder keeps the millisecond count between 0 and 4294967295 before it
                // seeds the message GUID.
                long time = System.currentTimeMillis()
                        %
                        4294967296L;

                String id = new GUID(time).toString();

                SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
                subscriberMessageVO.setId(id);
                subscriberMessageVO.setMessageType("SubmitOrder");
                subscriberMessageVO.setTtl(0);
                subscriberMessageVO.setMessageEncoding("json");
                subscriberMessageVO.setContent(preConfirmObject.toString());
                subscriberMessageVO.setPostedAt(new Date());

				// only the message id is logged, the content carries payment data
				Log.i("SubmitOrderRequest", id);
                MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
                StagedMessageVO stagedMessageVO = messagingService.sendMessage(subscriberMessageVO);

                String responseText = stagedMessageVO.getMessage();
                Log.i("SubmitOrderResponse", responseText);
                // Messages from the four reply sections are joined with the platform line
                // separator.
                String lineBreak = System.getProperty("line.separator");
                JSONObject jsonresult = new JSONObject(responseText);

                // Each section present must contain ResponseStatus; a missing one throws and is
                // recorded below, though any text already collected replaces that error
                // afterwards.
                if (!jsonresult.isNull("Consultant")) {
                    JSONObject consultant = jsonresult.getJSONObject("Consultant");
                    JSONObject rOrder = consultant.getJSONObject("ResponseStatus");
                    if (!rOrder.isNull("Message")) {
                        String rOrderMessage = rOrder.getString("Message");
                        fulltext += rOrderMessage + lineBreak;
                        System.out.println(fulltext);
                    }
                }
                if (!jsonresult.isNull("AutoshipOrder")) {
                    JSONObject consultant = jsonresult.getJSONObject("AutoshipOrder");
                    JSONObject rOrder = consultant.getJSONObject("ResponseStatus");
                    if (!rOrder.isNull("Message")) {
                        String rOrderMessage = rOrder.getString("Message");
                        fulltext += rOrderMessage + lineBreak;
                        System.out.println(fulltext);
                    }
                }
                if (!jsonresult.isNull("InitialOrder")) {
                    JSONObject consultant = jsonresult.getJSONObject("InitialOrder");
                    JSONObject rOrder = consultant.getJSONObject("ResponseStatus");
                    if (!rOrder.isNull("Message")) {
                        String rOrderMessage = rOrder.getString("Message");
                        fulltext += rOrderMessage + lineBreak;
                        System.out.println(fulltext);
                    }
                }
                if (!jsonresult.isNull("Payment")) {
                    JSONObject consultant = jsonresult.getJSONObject("Payment");
                    JSONObject rOrder = consultant.getJSONObject("ResponseStatus");
                    if (!rOrder.isNull("Message")) {
                        String rOrderMessage = rOrder.getString("Message");
                        fulltext += rOrderMessage + lineBreak;
                        System.out.println(fulltext);
                    }
                }
			} catch (JSONException e) {
				exception = e;
				e.printStackTrace();
			}
            // An empty result means no section reported a message, which counts as success.
            if (!fulltext.equals("")) {
                exception = new Exception(getString(com.nordenia.networkbuilder.R.string.stencil__order_fail) + ": " + fulltext);
            }
			return fulltext;
    	}

    	/**
    	 * Copies the billing fields into Order.BillingAddress, moves eight initial-order values
    	 * from TOTALS into an AdditionalData list of Name and Value pairs, removes TOTALS and
    	 * sends an OrderPlacement message. It returns the raw reply, which doInBackground parses.
    	 */
    	private String orderPlacement() throws JSONException, LeapException {
			MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
    		String jsonData = enm.getJsonData();
    		
            JSONObject orderPlacementObject = new JSONObject(jsonData);
            JSONObject orderObject = orderPlacementObject.getJSONObject("Order");
            JSONObject billingObject = orderObject.getJSONObject("BillingAddress");

            billingObject.put("Address1", billingAddress1PopupEditText.getText().toString());
            billingObject.put("Address2", billingAddress2PopupEditText.getText().toString());
            billingObject.put("Address3", billingAddress3PopupEditText.getText().toString());
            int shipStateOpt = billingStatePopupEditText.getOption();
            billingObject.put("State", (shipStateOpt > -1) ? states.get(shipStateOpt).id : "");
            billingObject.put("City", billingCityPopupEditText.getText().toString());
            billingObject.put("Zip", billingZipCodePopupEditText.getText().toString());
            orderPlacementObject.getJSONObject("Order").put("BillingAddress", billingObject);

            // The TOTALS values are read into Totals so each initial-order field can be copied in
            // a fixed Name order.
            JSONObject totalJSON = orderPlacementObject.getJSONObject("TOTALS");
            Totals tempTotal = gson.fromJson(totalJSON.toString(), Totals.class);
            JSONArray array = new JSONArray();
            JSONObject totalamount = new JSONObject();
            totalamount.put("Name", "TotalAmount");
            totalamount.put("Value", tempTotal.initialOrderTotalAmount);
            array.put(totalamount);
            totalamount = new JSONObject();
            totalamount.put("Name", "TaxAmount");
            totalamount.put("Value", tempTotal.initialOrderTaxAmount);
            array.put(totalamount);
            totalamount = new JSONObject();
            totalamount.put("Name", "TaxCode");
            totalamount.put("Value", tempTotal.initialOrderTaxCode);
            array.put(totalamount);
            totalamount = new JSONObject();
            totalamount.put("Name", "ShippingCost");
            totalamount.put("Value", tempTotal.initialOrderShippingCost);
            array.put(totalamount);
            totalamount = new JSONObject();
            totalamount.put("Name", "ShippingTax");
            totalamount.put("Value", tempTotal.initialOrderShippingTax);
            array.put(totalamount);
            totalamount = new JSONObject();
            totalamount.put("Name", "ShipTaxCode");
            totalamount.put("Value", tempTotal.initialOrderShipTaxCode);
            array.put(totalamount);
            totalamount = new JSONObject();
            totalamount.put("Name", "SubtotalAmount");
            totalamount.put("Value", tempTotal.initialOrderSubtotalAmount);
            array.put(totalamount);
            totalamount = new JSONObject();
            totalamount.put("Name", "Adjustment");
            totalamount.put("Value", tempTotal.initialOrderAdjustment);
            array.put(totalamount);
            orderPlacementObject.getJSONObject("Order").put("AdditionalData", array);
            
    		// The remainder keeps the millisecond count between 0 and 4294967295 before it seeds
    		// the message GUID.
    		long time = System.currentTimeMillis()
					%
					4294967296L;
    		
    		String id = new GUID(time).toString();

            // TOTALS is dropped from the outgoing copy only; its values already sit under
            // Order.AdditionalData.
            orderPlacementObject.remove("TOTALS");
    		SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
    		subscriberMessageVO.setId(id);
    		subscriberMessageVO.setMessageType("OrderPlacement");
    		subscriberMessageVO.setTtl(0);
    		subscriberMessageVO.setMessageEncoding("json");
    		subscriberMessageVO.setContent(orderPlacementObject.toString());
    		subscriberMessageVO.setPostedAt(new Date());

			Log.i("OrderPlacementRequest", subscriberMessageVO.getContent());

            MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
    		StagedMessageVO stagedMessageVO = messagingService.sendMessage(subscriberMessageVO);

    		String responseText = stagedMessageVO.getMessage();

			Log.i("OrderPlacementResponse", responseText);

            return responseText;
    	}
    
        /**
         * LeapException failures get the generic summary-error dialog; any other failure shows its
         * own message in dialog 3. On success the local cart is updated, session hand-off data is
         * cleared and dialog 4 is shown, whose OK runs goInitialFragment.
         */
        @Override
    	protected void onPostExecute(String result) {
            dismissDialogOnTop(progress);

            if ( exception != null ) {
                if( exception instanceof LeapException ) {
                    showDialogError();
                } else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(
							PaymentFragment.this,
							3,
							"Error",
							exception.getMessage(),
							getString(android.R.string.ok), null);
        	    	showDialogOnTop(dialog);
                }
            } else {
                try {
                    // A CartId in the session hand-off data means the order came from an existing
                    // local cart: that cart is marked synchronised and its items updated.
                    // Otherwise a new local cart is saved from the order.
                    String infoData = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getString("TO_NB_DATA", "{}");
                    JSONObject jsonObj = new JSONObject(infoData);

                    if (jsonObj.has("CartId")) {
                        String cartId = jsonObj.getString("CartId");
                        StencilContentUri content = new StencilContentUri(getActivity());

                        ContentValues valuesTotal = new ContentValues();
                        valuesTotal.put("extra_data", "{}");
                        valuesTotal.put("type_order", 0);
                        valuesTotal.put("sincronized", 1);
                        // The cart total is stored as the string form of the parsed total.
                        valuesTotal.put("total", String.valueOf(mTotals.total));

                        getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[]{cartId});
                        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
                        JSONObject current = new JSONObject(enm.getJsonData());
                        JSONObject jsonObject = current.getJSONObject("Order");
                        updateItems(jsonObject, cartId);

                        // Setting this makes goInitialFragment go home after the success dialog.
                        fromCatalogs = true;
                    } else {
                        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
                        JSONObject current = new JSONObject(enm.getJsonData());
                        JSONObject jsonObject = current.getJSONObject("Order");
                        JSONObject total = current.getJSONObject("TOTALS");
                        saveCardOrder(jsonObject, total);

                        fromCatalogs = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Clears the hand-off flag and data so a later order does not reuse this cart id.
                getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
                getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", "{}").commit();
                // The success text gets the displayed amount without the currency symbol and the
                // order id from this run.
                String text = getString(com.nordenia.networkbuilder.R.string.stencil__order_success, amountPopupEditText.getText().toString().replaceAll(getString(com.nordenia.stencil.lib.R.string.stencil__currency_symbol), "").trim(),orderId);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        PaymentFragment.this,
                        4,
                        "Submit Order",
                        text,
                        getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        }
    }
    
    /**
     * For each OrderItem, updates the row with this cart id and sku to the item's price and
     * quantity, and its drawable path only when Path is present. Items with no matching row are
     * not inserted.
     */
    private void updateItems(JSONObject json, String cartId) throws JSONException{
        StencilContentUri content = new StencilContentUri(getActivity());
        JSONArray items = json.getJSONArray("OrderItems");

        for(int k=0; k<items.length(); k++){
            ContentValues v1 = new ContentValues();
            JSONObject obj1 = (JSONObject) items.get(k);
            String sku = obj1.getString("Sku");
            v1.put("unit_price", String.valueOf(obj1.getDouble("Price")));
            v1.put("quantity", String.valueOf(obj1.getInt("Qty")));
            if (!obj1.isNull("Path")) {
                v1.put("drawable_path", obj1.getString("Path"));
            }
            getActivity().getContentResolver().update(content.getCartItemsUri(), v1, "cart_id=? AND sku =?", new String[]{cartId, sku});
        }
    }

    /**
     * Inserts one cart-item row per OrderItem and then the cart row, all under a new six-character
     * id. If the profile lookup throws, the item rows already inserted remain without a cart row.
     */
    private void saveCardOrder(JSONObject json, JSONObject total) {
        String cartId = String.valueOf(System.currentTimeMillis());
        // Keeps the last six digits of the millisecond count: a count ending in 890123 gives cart
        // id "890123".
        cartId = cartId.substring((cartId.length() - 6), cartId.length());
        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues v = new ContentValues();

        try {
            JSONArray items = json.getJSONArray("OrderItems");
            for (int k = 0; k < items.length(); k++) {
                ContentValues v1 = new ContentValues();
                JSONObject obj1 = (JSONObject) items.get(k);
                String sku = obj1.getString("Sku");
                v1.put("cart_id", cartId);
                v1.put("sku", sku);
                v1.put("product_name", getNameProduct(sku));
                v1.put("description","");
                v1.put("unit_price", String.valueOf(obj1.getDouble("Price")));
                v1.put("quantity", String.valueOf(obj1.getInt("Qty")));
                v1.put("uom", "");
                v1.put("catalog_id", "");
                v1.put("catalog_page", "");
                v1.put("customs", "");
                v1.put("drawable_path", (obj1.isNull("Path")) ? "" : obj1.getString("Path"));
                v1.put("buyerType", "");
                getActivity().getContentResolver().insert(content.getCartItemsUri(), v1);
            }

                // The total is read as text from TOTALS, unlike the update path, which writes
                // mTotals.total.
                String totalPrice = total.getString("total");
                ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();

                v.put("cart_id", cartId);
                v.put("cart_type", "0");
                v.put("creation_date", String.valueOf(System.currentTimeMillis()));
                // A second clock read, so the name's number can differ slightly from
                // creation_date.
                v.put("name", "MyOrder_" + String.valueOf(System.currentTimeMillis()));
                v.put("total", totalPrice);
                v.put("buyerType", "0");
                v.put("buyer", profileVO.getSubscriberId());
                v.put("type_order", 1);
                v.put("sincronized",1);
                getActivity().getContentResolver().insert(content.getCartsUri(), v);
        } catch (LeapException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the name of the last product row whose sku matches, or "" when none does.
     */
    private String getNameProduct(String sku) {
        String nameProduct = "";
        String selection = "sku=?";
        StencilContentUri content = new StencilContentUri(getActivity());
        Cursor c = getActivity().getContentResolver().query(content.getProductUri(), ProductQuery.PROJECTION, selection, new String[]{sku}, null);

        while (c.moveToNext())
            nameProduct = c.getString(ProductQuery.NAME);

        if (c != null)
            c.close();

        return nameProduct;
    }
    
    /**
     * Cannot be cancelled; OK pops the back stack, leaving this step for the previous screen.
     */
    private void showDialogErrorBack() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle("Error");
        // set dialog message
        alertDialogBuilder.setMessage(getString(com.nordenia.networkbuilder.R.string.stencil__enroll_summary_error)).setCancelable(false).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // close the dialog and go back to the previous screen
                dialog.dismiss();
                getFragmentManager().popBackStack();
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
    
    /**
     * Same message as showDialogErrorBack, but OK only closes the dialog and leaves the form in
     * place.
     */
    private void showDialogError() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle("Error");
        // set dialog message
        alertDialogBuilder.setMessage(getString(com.nordenia.networkbuilder.R.string.stencil__enroll_summary_error)).setCancelable(false).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
    
}
