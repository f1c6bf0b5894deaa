/*
 * Collects card and billing details for the last enrollment step and, when the action bar's done
 * button is tapped, validates every field and runs EnrollTask off the UI thread. EnrollTask sends
 * an Enroll message built from the navigation manager's stored JSON to obtain an enrollee id and
 * an order id. It then creates a card profile and a sale through the CyberSource client, and
 * finally sends a SubmitEnroll message carrying the masked card and the billing address.
 * enrolleeId, orderId, chargedResult and chargedToken live on the fragment, so a later run of the
 * task reuses an existing order and an already charged sale. The state, city and zip pickers
 * cascade, each one rebuilt from JSON held by the Shared* feed classes.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.TransDetail;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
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
import com.nordenia.networkbuilder.shaklee.ui.widget.SharedSign;
import com.nordenia.networkbuilder.shaklee.ui.widget.TotalsView;
import com.nordenia.networkbuilder.shaklee.ui.widget.ZipValidator;
import com.nordenia.shaklee.core.common.cybersource.CyberSource;
import com.nordenia.shaklee.core.common.cybersource.entity.CSRequestCreateProfile;
import com.nordenia.shaklee.core.common.cybersource.entity.CSRequestSaleWithProfile;
import com.nordenia.shaklee.core.common.cybersource.entity.CyberSourceResult;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the alert dialog listener so that the success dialog (id 2) can send the user back to
 * the first enrollment step; dialogs 1 and 3 only close.
 */
public class PaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
	private static final String TAG = "PaymentFragment";
	
	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;
	
	private PopupEditText cardNumberPopupEditText;
	private PopupEditText cardNamePopupEditText;
	private PopupEditExpDate expDatePopupEditText;
	private PopupEditText verificationPopupEditText;
	private TextView amountPopupEditText;
	private PopupEditText phonePopupEditText;
	
	private ImageView imageVisa;
	private ImageView imageAmex;
	private ImageView imageMaster;
	private ImageView imageDiscover;
	
	private CheckBox saveCardAgreement;
	/**
	 * Rebuilt on every state load; its index order matches the state picker's option, so the
	 * billing state code is read as states.get(option).id.
	 */
	private ArrayList<State> states;
	/**
	 * Cities and zips are rebuilt on each load and hold only the entries that match the chosen
	 * state or city.
	 */
	private ArrayList<MalasyaCity> cities;
	private ArrayList<MalasyaZip> zips;	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private CommonsService commonModuleManager;
	
	@Inject
	private MessagingModuleManager messagingModuleManager;
	
	/**
	 * Reused across submits; its Cards list is cleared before the new card is added, so each
	 * SubmitEnroll carries one card.
	 */
	private Payment mPayment = new Payment();
	/**
	 * Parsed from the TOTALS object in the stored enrollment JSON; set back to zero totals when
	 * that parsing or the later address fill throws.
	 */
	protected Totals mTotals = new Totals();
	/**
	 * Set only after a sale succeeds; while it is non-null, EnrollTask skips profile creation and
	 * the charge and goes straight to submitEnroll with these values.
	 */
	private CyberSourceResult chargedResult;
	private String chargedToken;
		
	private PopupEditText billingAddress1PopupEditText;
	private PopupEditText billingAddress2PopupEditText;
	private PopupEditText billingAddress3PopupEditText;
	private PopupEditAdapter billingStatePopupEditText;
	private PopupEditAdapter billingCityPopupEditText;
	private PopupEditAdapter billingZipCodePopupEditText;
	
	private ArrayAdapter<MalasyaZip> adapterZips;
	private ArrayAdapter<State> adapterStates;
	private ArrayAdapter<MalasyaCity> adapterCities;
	protected TotalsView mTotalsView;
	

	/**
	 * Filled from the Enroll response; once both ids are non-null, EnrollTask no longer sends
	 * Enroll again.
	 */
	private String enrolleeId; 
	private String orderId; 
	
	public PaymentFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.stencil__fragment_enroll_payment, container, false);
		return rootView;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The navigation manager supplies both the title for this step and the stored enrollment
		// JSON read below.
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(this.getActivity());
		String title = enm.getFragmentTitle(this);
		String nextText = getResources().getString(com.nordenia.shaklee.phone.salesfactor.R.string.stencil__enroll_payment_done);
		
		ActionBarCustomizationUtil.makeActionBar(title, nextText, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// check(true) runs first so that every field shows its own error; validateCard
				// then also rejects a number whose detected card type is INVALID, even if it
				// passed the field validator.
				if (check(true)) {
					if (validateCard()) {					
						String cardNumber = cardNumberPopupEditText.getText().toString();
						// The date field holds "MM-YYYY"; removing "-20" gives "MMYY", for example
						// "08-2027" becomes "0827", which doInBackground splits into month "08"
						// and year "27".
						String cardExpDate = expDatePopupEditText.getText().toString().replace("-20","");
						String cardCVV2 = verificationPopupEditText.getText().toString();
						// Formats with two decimals in the default locale, then turns commas into
						// dots for locales that use a comma decimal separator; a total of 1234.5
						// formatted as "1234,50" is sent as "1234.50".
						String amountLeftPadded = String.format(Locale.getDefault(), "%.2f", mTotals.total).replaceAll(",", ".");
						EnrollTask task = new EnrollTask();
						// doInBackground reads these by position, so the order number, expiry,
						// CVV, amount must stay as it is.
						task.execute(new String[] { cardNumber,cardExpDate,cardCVV2,amountLeftPadded });
					}
				}
			}
		}, getActivity());	
		
		imageVisa = (ImageView) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__payment_image_visa);
		// A multiply filter of gray 123 dims every brand logo at start; CreditCardsNumberWatcher
		// lightens the matching logo to 230.
		imageVisa.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
		imageAmex = (ImageView) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__payment_image_amex);
		imageAmex.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
		imageMaster = (ImageView) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__payment_image_mastercard);
		imageMaster.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
		imageDiscover = (ImageView) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__payment_image_discover);
		imageDiscover.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
		amountPopupEditText = (TextView) view.findViewById(R.id.stencil__payment_amount);
		cardNumberPopupEditText = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_number);	
		cardNamePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_name);
		expDatePopupEditText = (PopupEditExpDate) view.findViewById(R.id.stencil__payment_exp_date);
		expDatePopupEditText.setExpirationDate(true);
		verificationPopupEditText = (PopupEditText) view.findViewById(R.id.stencil__payment_verification);
		
		phonePopupEditText = (PopupEditText) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__payment_credit_card_phone);
		phonePopupEditText.addTextChangedListener(new PhoneTextWatcher(phonePopupEditText));

		billingAddress1PopupEditText = (PopupEditText) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__payment_billing_address1);
		billingAddress2PopupEditText = (PopupEditText) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__payment_billing_address2);
		billingAddress3PopupEditText = (PopupEditText) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__payment_billing_address3);
		billingStatePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_billing_state);
		
		// Cities are keyed by State_Name in the feed, so the picked state's description, not its
		// code, is passed on; the empty current city leaves no city preselected.
		billingStatePopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {						
			@Override
			public void notifySelection(int id) {
				// The id given here is the option index into adapterStates.
				State mState = (State) adapterStates.getItem(id);
				if (mState != null) {
					loadMalasyaCities(mState.description, billingCityPopupEditText, "");
				}
			}
		});
		
		billingCityPopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_billing_city);
		billingCityPopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_state));
		billingCityPopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {						
			@Override
			public void notifySelection(int id) {
				// Picking a city reloads the zip list for that city name, with no zip preselected.
				MalasyaCity mCity = (MalasyaCity) adapterCities.getItem(id);
				if (mCity != null) {
					loadMalasyaZip(mCity.getCityName(), billingZipCodePopupEditText, "");
				}
			}
		});
		
		billingZipCodePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_billing_zip);
		billingZipCodePopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_city));
		
		saveCardAgreement = (CheckBox) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__payment_confirm_save);
				
		Resources res = this.getResources();
		// The card number gets a validator for empty, short and invalid input, a watcher that
		// lights the brand logo, and asterisk masking of the typed digits.
		cardNumberPopupEditText.setValidator(new CreditCardNumberValidator(res, R.string.stencil__enroll_payment_card_number_required, R.string.stencil__enroll_payment_card_number_invalid));
		cardNumberPopupEditText.addTextChangedListener(new CreditCardsNumberWatcher(cardNumberPopupEditText));
		cardNumberPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
		cardNamePopupEditText.setValidator(new CardNameValidator(res, R.string.stencil__enroll_payment_name_oncard_required, R.string.stencil__enroll_payment_name_oncard_invalid));
		expDatePopupEditText.setValidator(new ExpDateValidator(res, R.string.stencil__enroll_payment_exp_date_required, R.string.stencil__enroll_payment_exp_date_invalid));
		verificationPopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_verification_required));
		verificationPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
	
		// Phone Billing
		phonePopupEditText.setValidator(new PhoneValidator(res, R.string.stencil__enroll_payment_card_phone_required, com.nordenia.shaklee.phone.salesfactor.R.string.stencil__enroll_phone_invalid));
        // Address
		billingAddress1PopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
		// City
		billingCityPopupEditText.setValidator(new NameValidator(res, R.string.stencil__enroll_city_required, R.string.stencil__enroll_city_invalid));
        // Zip
		billingZipCodePopupEditText.setValidator(new ZipValidator(res, R.string.stencil__enroll_zip_required, com.nordenia.shaklee.phone.salesfactor.R.string.stencil__enroll_zip_invalid));
		// Each billing picker has its own validator; check() decides the order in which they run.
		billingStatePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));

		
		
		// Any exception in this block, including one raised after TOTALS parsed, such as a missing
		// Consultant, BillAddress or Mobile key, lands in the catch and resets the totals to zero;
		// fields filled before the failure keep their text.
		try {
			String data = enm.getJsonData();
			JSONObject aux = new JSONObject(data);
			mTotals = gson.fromJson(aux.get("TOTALS").toString(), Totals.class);	
		
			Log.d("jsonData", data);
		
			//"Consultant.BillAddress"
			JSONObject addr = aux.getJSONObject("Consultant").getJSONObject("BillAddress");
		    // Fills the address lines and preselects state, city and zip from the consultant's
		    // saved billing address.
		    fillBillAddress(addr);
		    String mobile = aux.getJSONObject("Consultant").getString("Mobile");
		    phonePopupEditText.setText(mobile);
		} catch (Exception e) {
			mTotals = new Totals();
			mTotals.total = 0;
			mTotals.subtotal = 0;
		}
		
		
		// Fixed symbols make the label use ',' for grouping and '.' for decimals whatever the
		// locale, which submitEnroll relies on when it parses the label back; 1234.5 shows as the
		// currency symbol then "1,234.50", and 0 shows as ".00".
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(',');
		symbols.setDecimalSeparator('.');
		String pattern = "" + getString(R.string.stencil__currency_symbol) + " #,###.00";

		DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
		String formatted = decimalFormat.format(mTotals.total);
		
		amountPopupEditText.setText(formatted);
		
		
		mTotalsView = (TotalsView) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.networkbuilder__TotalsView);
		// setTotals is called only when the layout contains the totals view.
		if (mTotalsView != null) {
			mTotalsView.setTotals(mTotals);
		}

		
		// The view is made visible when slide-in starts so that it shows during the animation;
		// slide-out hides it only when its animation ends.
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
		   slideOut.setAnimationListener (new Animation.AnimationListener()  {
		   public void onAnimationStart(Animation animation) {}
		   public void onAnimationRepeat(Animation animation) {}
		   public void onAnimationEnd(Animation animation) {
			   mTotalsView.setVisibility(View.GONE);
		   }
		   });
		   
		// The close button inside the totals view plays the slide-out, and the totals button below
		// plays the slide-in.
		Button closeBtn = (Button)mTotalsView.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.networkbuilder__totals_close_button);  
	       closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTotalsView.startAnimation(slideOut);
			}

		});
	       
	    Button totalsBtn = (Button)view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.networkbuilder__myorder_totals_button);  
        totalsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTotalsView.startAnimation(slideIn);
			}

		});
	}
	
	/**
	 * States must load first because the state picker's current text is then used as the state
	 * name for filtering cities; zips are filtered by the saved City value. A missing key throws
	 * JSONException back to onViewCreated.
	 */
	private void fillBillAddress(JSONObject address) throws JSONException {
		billingAddress1PopupEditText.setText(address.getString("Address1"));
		billingAddress2PopupEditText.setText(address.getString("Address2"));
		billingAddress3PopupEditText.setText(address.getString("Address3"));
		
		loadMalasyaStates(billingStatePopupEditText, address.getString("State"));
		loadMalasyaCities(billingStatePopupEditText.getText().toString(), billingCityPopupEditText, address.getString("City"));
		loadMalasyaZip(address.getString("City"), billingZipCodePopupEditText, address.getString("Zip"));
	}
	
	/**
	 * Calls validate() on the card field only to show its error text when the detected type is
	 * INVALID.
	 */
	private boolean validateCard() {
		String cardNumberStr = cardNumberPopupEditText.getText().toString();
		CreditCardUtils.CardType cardType = CreditCardUtils.getCardType(cardNumberStr);

		if ((cardType == CreditCardUtils.CardType.INVALID)) {
			cardNumberPopupEditText.validate();
			return false;
		}

		return true;
	}

	/**
	 * Rebuilds the city list from the shared city feed; if the feed text does not parse, json
	 * stays null and the current adapter is left as it is.
	 */
	private void loadMalasyaCities(String name, PopupEditAdapter cCityPopupEditText, String currentCity) {
		SharedCities sCities = new SharedCities(getActivity());

		JSONObject json = null;
		try {
			json = new JSONObject(sCities.getJsonCities());
		} catch (Exception e) {
		}

		if (json != null) {
			try {
				cities = new ArrayList<MalasyaCity>();

				// Without a "Cities" key the list is emptied but the picker keeps its old adapter.
				if (json.has("Cities")) {
					int found = -1;
					JSONArray tmp = json.getJSONArray("Cities");
					// i walks the whole feed while j counts only matches, so found is an index in
					// the filtered list; feed [A in S1, B in S2, C in S1] with name S1 and current
					// city C gives [A, C] and found 1.
					for (int i = 0, j = 0; i < tmp.length(); i++) {
						JSONObject auxJ = tmp.getJSONObject(i);
						String sName = auxJ.getString("State_Name");
						
						if (sName.equals(name)) {
							MalasyaCity auxC = new MalasyaCity();
							auxC.setCityName(auxJ.getString("City_Name"));
							auxC.setStateName(sName);
							cities.add(auxC);
							
							if (auxC.getCityName().equals(currentCity)) {
								found = j;
							}
							j++;
						}
					}					
			        adapterCities = new ArrayAdapter<MalasyaCity>(getActivity(), android.R.layout.simple_dropdown_item_1line, cities);
			        cCityPopupEditText.setAdapter(adapterCities);
			        // found stays -1 when no city matches, such as the empty current city passed
			        // from the selection listener.
			        cCityPopupEditText.setOption(found);	
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same steps as loadMalasyaCities, filtering the Zips feed by City_Name and preselecting the
	 * entry whose Postal_Code equals currentZip.
	 */
	private void loadMalasyaZip(String name, PopupEditAdapter sZipPopupEditText, String currentZip) {
		SharedZips sZips = new SharedZips(getActivity());

		JSONObject json = null;
		try {
			json = new JSONObject(sZips.getJsonZips());
		} catch (Exception e) {
		}

		if (json != null) {
			try {
				zips = new ArrayList<MalasyaZip>();

				if (json.has("Zips")) {
					int found = -1;
					JSONArray tmp = json.getJSONArray("Zips");
					for (int i=0, j=0; i < tmp.length(); i++) {
						JSONObject auxJ = tmp.getJSONObject(i);
						String sName = auxJ.getString("City_Name");
						
						if (sName.equals(name)) {
							MalasyaZip auxC = new MalasyaZip();
							auxC.setPostalCode(auxJ.getString("Postal_Code"));
							auxC.setCityName(sName);
							zips.add(auxC);
							if (auxC.getPostalCode().equals(currentZip)) {
								found = j;
							}
							j++;
						}
					}					
			        adapterZips = new ArrayAdapter<MalasyaZip>(getActivity(), android.R.layout.simple_dropdown_item_1line, zips);
			        sZipPopupEditText.setAdapter(adapterZips);
			        sZipPopupEditText.setOption(found);	
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads every state without filtering, so j always equals i; the preselection matches on
	 * State_Code, while the city filter later uses State_Name.
	 */
	private void loadMalasyaStates(PopupEditAdapter sStatePopupEditText, String currentState) {
		SharedStates sStates = new SharedStates(getActivity());
		JSONObject json = null;
		try {
			json = new JSONObject(sStates.getJsonStates());
		} catch (Exception e) {
		}

		if (json != null) {
			try {
				states = new ArrayList<State>();

				if (json.has("States")) {
					int found = -1;
					JSONArray tmp = json.getJSONArray("States");
					int j = 0;
					for (int i = 0; i < tmp.length(); i++) {
						JSONObject auxJ = tmp.getJSONObject(i);
						State auxS = new State();
						auxS.id = auxJ.getString("State_Code");
						auxS.description = auxJ.getString("State_Name");
						states.add(auxS);
						if (auxJ.getString("State_Code").equals(currentState)) {
							found = j;
						}
						j++;
					}				
					
			        adapterStates = new ArrayAdapter<State>(getActivity(), android.R.layout.simple_dropdown_item_1line, states);
			        sStatePopupEditText.setAdapter(adapterStates);
			        // Option -1 is passed when no state code matches currentState.
			        sStatePopupEditText.setOption(found);	
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears the stored enrollment JSON to "{}" and asks the navigation manager for the first
	 * step; if any lookup throws, fragment stays null and nothing is replaced.
	 */
	private void goInitialFragment(){
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		enm.setJsonData("{}");
		
		Fragment fragment=null;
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
			// The MemberType argument is carried into the new first step so the next enrollment
			// keeps the same price type.
			String memberType = getArguments().getString("MemberType");
			Bundle args = new Bundle();
			args.putString("MemberType", memberType);
			fragment.setArguments(args);

			MainActivity activity = (MainActivity) getActivity();
			activity.replaceFragment(fragment);
		}				
	}
			
	/**
	 * Accepts any trimmed text of exactly seven characters with '-' at index 2, such as "08-2027";
	 * other characters are not checked here.
	 */
	class ExpDateValidator implements PopupEditText.PopupEditValidator {
		private String emptyMessage;
		private String invalidMessage;

		public ExpDateValidator(Resources res, int rEmptyId, int rInvalidId) {
			emptyMessage = res.getString(rEmptyId);
			invalidMessage = res.getString(rInvalidId);
		}

		@Override
		public boolean validate(PopupEditText popupEditText, String text) {
			boolean valid = false;

			String expDate = text.trim();

			if (expDate.length() == 0) {
				popupEditText.setError(emptyMessage);
			} else if ((expDate.length() != 7) || (expDate.indexOf("-") != 2)) {
				popupEditText.setError(invalidMessage);
			} else {
				valid = true;
			}

			return valid;
		}
	}
	
	/**
	 * Rejects an empty name first, then any name ValidatorUtils.isValidStringName refuses, each
	 * with its own message.
	 */
	class CardNameValidator implements PopupEditText.PopupEditValidator {
		private String emptyMessage;
		private String invalidMessage;

		public CardNameValidator(Resources res, int rEmptyId, int rInvalidId) {
			emptyMessage = res.getString(rEmptyId);
			invalidMessage = res.getString(rInvalidId);
		}

		@Override
		public boolean validate(PopupEditText popupEditText, String text) {
			boolean valid = false;

			String name = text.trim();

			if (name.length() == 0) {
				popupEditText.setError(emptyMessage);
			} else if (!ValidatorUtils.isValidStringName(name)) {
				popupEditText.setError(invalidMessage);
			} else {
				valid = true;
			}

			return valid;
		}
	}

	/**
	 * Trimmed numbers shorter than 15 characters get the invalid message before
	 * CreditCardUtils.isValidCardNumber is even tried.
	 */
	class CreditCardNumberValidator implements PopupEditText.PopupEditValidator {
		private String messageEmpty;
		private String messageInvalid;

		public CreditCardNumberValidator(Resources res, int rEmptyId, int rInvalidId) {
			messageEmpty = res.getString(rEmptyId);
			messageInvalid = res.getString(rInvalidId);
		}

		@Override
		public boolean validate(PopupEditText popupEditText, String text) {
			boolean valid = false;

			String cardNumberStr = text.trim();

			if (cardNumberStr.length() == 0) {
				popupEditText.setError(messageEmpty);
			} else if (cardNumberStr.length() < 15) {
				popupEditText.setError(messageInvalid);
			} else if (!CreditCardUtils.isValidCardNumber(cardNumberStr)) {
				popupEditText.setError(messageInvalid);
			} else {
				valid = true;
			}

			return valid;
		}
	}

	/**
	 * Only afterTextChanged does work; it runs on every edit of the card number.
	 */
	class CreditCardsNumberWatcher implements TextWatcher {
		private EditText view;

		public CreditCardsNumberWatcher(EditText view) {
			this.view = view;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {				
		}

		@Override
		public void afterTextChanged(Editable s) {
			// When the number is valid, the first brand matched in the order Visa, Master, Amex,
			// Discover gets the lighter filter; a valid number with no brand match, or an invalid
			// one, sets all four logos back to gray.
			String cardNumberStr = s.toString();
			
			if (CreditCardUtils.isValidCardNumber(cardNumberStr)) {
				if (CreditCardUtils.isVisa(cardNumberStr)) {
					imageVisa.setColorFilter( Color.rgb(230, 230, 230),  android.graphics.PorterDuff.Mode.MULTIPLY);
				} else
				if (CreditCardUtils.isMaster(cardNumberStr)) {
					imageMaster.setColorFilter( Color.rgb(230, 230, 230),  android.graphics.PorterDuff.Mode.MULTIPLY);
				} else 
				if (CreditCardUtils.isAmex(cardNumberStr)) {
					imageAmex.setColorFilter( Color.rgb(230, 230, 230),  android.graphics.PorterDuff.Mode.MULTIPLY);
				} else
				if (CreditCardUtils.isDiscover(cardNumberStr)) {
					imageDiscover.setColorFilter( Color.rgb(230, 230, 230),  android.graphics.PorterDuff.Mode.MULTIPLY);
				} else {
					imageVisa.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
					imageMaster.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
					imageAmex.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
					imageDiscover.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
				}
			} else {
				imageVisa.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
				imageMaster.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
				imageAmex.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
				imageDiscover.setColorFilter( Color.rgb(123, 123, 123),  android.graphics.PorterDuff.Mode.MULTIPLY);
			}
		}
	}
	
	/**
	 * Validates the fields in array order until the first failure, focuses that field when asked,
	 * then validates the rest so each shows its error; if the expiry (index 2) fails, the loop
	 * exits with i at 3, index 2 gets focus, and indexes 3 to 8 still run.
	 */
	private boolean check(boolean showValidationError) {
		
		PopupEditText[] viewsToBeValidated = { cardNumberPopupEditText, cardNamePopupEditText, expDatePopupEditText, verificationPopupEditText, phonePopupEditText, billingAddress1PopupEditText, billingZipCodePopupEditText, billingStatePopupEditText, billingCityPopupEditText };
		
		boolean result = true;
		int i = 0;
		while(i < viewsToBeValidated.length && result) {
			result = viewsToBeValidated[i].validate();
			i++;
		}
		
		if (!result) {
			if (showValidationError) {
				viewsToBeValidated[i-1].requestFocus();
			}
			
			while(i < viewsToBeValidated.length) {
				viewsToBeValidated[i].validate();
				i++;
			}
		}

		return result;
	}
	

	/**
	 * Runs the Enroll call, the card profile and sale, and SubmitEnroll in the background; any
	 * failure is kept in exception for onPostExecute, and a null or empty result with no exception
	 * means success.
	 */
	private class EnrollTask extends AsyncTask<String, Void, String> {
		private DialogFragment progress;
		private Exception exception;
		private Card card;
		
		@Override
		protected void onPreExecute() {
			// The progress dialog is shown before the background work starts and dismissed first
			// thing in onPostExecute.
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_progress));
			showDialogOnTop(progress);
		}

		@Override
		protected String doInBackground(String... params) {
			EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
			String cardNumber = params[0];
			String cardExpDate = params[1];
			String cardCVV2 = params[2];
			String amountLeftPadded = params[3];
			
			SubmitEnroll mSubmitEnroll = gson.fromJson(enm.getJsonData(), SubmitEnroll.class);
			try { 
				String responseStatusMsg = null;
				
				// Enroll is sent only while one of the ids is missing, so after a failed payment a
				// retry keeps the order already created.
				if ((enrolleeId == null) || (orderId == null)) {
					String jsonResponse = enroll(enm.getJsonData());
					
					JSONObject jsonObject = new JSONObject(jsonResponse);
					// When both parts are present, the InitialOrder message overwrites the
					// Consultant one; getString on a JSON null yields "null", which the check
					// below treats like no message.
					if (!jsonObject.isNull("Consultant")) {
						JSONObject Consultant = jsonObject.getJSONObject("Consultant");
						responseStatusMsg = Consultant.getJSONObject("ResponseStatus").getString("Message");
						enrolleeId = Consultant.isNull("EnrolleeID") ? null : Consultant.getString("EnrolleeID");
					}
					if (!jsonObject.isNull("InitialOrder")) {
						JSONObject InitialOrder = jsonObject.getJSONObject("InitialOrder");
						responseStatusMsg = InitialOrder.getJSONObject("ResponseStatus").getString("Message");
						orderId = InitialOrder.isNull("OrderID") ? null : InitialOrder.getString("OrderID");
					}	
				}
		
				// Payment runs only when there is no server message and orderId is non-empty; when
				// Enroll was skipped, responseStatusMsg stays null and only the order id decides.
				if ((responseStatusMsg == null || responseStatusMsg.equals("null")) && orderId != null && !orderId.equals("")) {
						// A sale already charged on an earlier run is resubmitted with its stored
						// token and result, so the card is not charged twice.
						if (chargedResult != null) {
							card = new Card();
							card.Token = chargedToken;
							return submitEnroll(orderId, chargedResult);
						}
						String cardNameAux = cardNamePopupEditText.getText().toString().trim();
						
						String cardFirstName; 
						String cardLastName;
						
						// Splits at the last space, so "A B C" gives first name "A B" and last
						// name "C"; a single word is used as both.
						int pos = cardNameAux.lastIndexOf(" ");
						if (pos == -1) {
							cardFirstName = cardNameAux;
							cardLastName = cardNameAux;
						} else {
							cardFirstName = cardNameAux.substring(0, pos);
							cardLastName = cardNameAux.substring(pos+1, cardNameAux.length());
						}
						
						card = new Card();
						CyberSource cs = new CyberSource(getActivity(), commonModuleManager, true);
						
						CSRequestCreateProfile request = new CSRequestCreateProfile();
						request.card_accountNumber = cardNumber;
						request.card_cardCVNumber = cardCVV2;					
						// cardExpDate is "MMYY" here, so month is its first two characters and
						// year its last two.
						request.card_expirationMonth = cardExpDate.substring(0,2); 
						request.card_expirationYear = cardExpDate.substring(2);
						request.card_cardType = CreditCardUtils.getCybersourceType(CreditCardUtils.getCardType(cardNumber));
						// pos_environment is chosen from the card type code returned by
						// CreditCardUtils; the same rule is repeated for the charge request below.
						if (request.card_cardType == "002") {
							request.pos_environment = "4";
						} else {
							request.pos_environment = "0"; 
						}
						request.card_fullName = cardNamePopupEditText.getText().toString();
						request.billTo_street1 = billingAddress1PopupEditText.getText().toString();
						request.billTo_street2 = billingAddress2PopupEditText.getText().toString();
						request.billTo_street3 = billingAddress3PopupEditText.getText().toString();
						int shipStateOpt = billingStatePopupEditText.getOption();
						// The state code comes from the states list at the picker's option; option
						// -1 sends an empty state.
						request.billTo_state = (shipStateOpt > -1) ? states.get(shipStateOpt).id : "";						
						request.billTo_city = billingCityPopupEditText.getText().toString();
						request.billTo_postalCode = billingZipCodePopupEditText.getText().toString();
						request.billTo_phoneNumber = phonePopupEditText.getText().toString();
						request.billTo_firstName = cardFirstName;
						request.billTo_lastName = cardLastName;
						request.billTo_country = "Malaysia";
						request.purchaseTotals_currency = "MYR";
						request.billTo_email = "email@merchant.example";
						request.merchantID = CyberSource.MERCHANT_ID;
						request.merchantReferenceCode = orderId;
						request.recurringSubscriptionInfo_frequency = "on-demand";
			
						// Only reason code "100" is taken as success here; its subscriptionID
						// becomes the card token used for the charge and for SubmitEnroll.
						CyberSourceResult csr = cs.execute(request);
						
						if ((csr != null) && (csr.reasonCode != null) && (csr.reasonCode.equals("100")) ) {
							card.Token = csr.subscriptionID;
							
							// Charges the stored profile for the amount string built in
							// onViewCreated, with the order id as the merchant reference.
							CSRequestSaleWithProfile requestCharge = new CSRequestSaleWithProfile();
							requestCharge.merchantID = CyberSource.MERCHANT_ID; 
							requestCharge.purchaseTotals_currency = "MYR";
							requestCharge.purchaseTotals_grandTotalAmount = amountLeftPadded;
							requestCharge.recurringSubscriptionInfo_subscriptionID = csr.subscriptionID;
							requestCharge.merchantReferenceCode = orderId;
							if (CreditCardUtils.getCybersourceType(CreditCardUtils.getCardType(cardNumber)) == "002") {
								requestCharge.pos_environment = "4";
							} else {
								requestCharge.pos_environment = "0";
							}
							csr = cs.execute(requestCharge);
							// A failed charge throws with the payment error text, which
							// onPostExecute shows in dialog 3.
							if ((csr == null) || (csr.reasonCode == null) || !csr.reasonCode.equals("100")) {
								throw new Exception(getString(com.nordenia.networkbuilder.R.string.stencil__enroll_payment_error));
							}
							// Stored before submitEnroll so that, if the submit throws, the next
							// run skips profile creation and charging.
							chargedResult = csr;
							chargedToken = card.Token;
							String resp = submitEnroll(orderId, csr);		
							return resp;
						} else{
							throw new Exception(getString(com.nordenia.networkbuilder.R.string.stencil__enroll_payment_error));
						}																	
				} else {
					// A server message from Enroll becomes the exception whose text is shown to
					// the user.
					exception = new Exception(responseStatusMsg);
				}
			} catch (LeapException le) {
				exception = le;
				le.printStackTrace();
			} catch (JSONException e) {
				exception = e;
				e.printStackTrace();
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * Builds the card, transaction detail and billing address, sends SubmitEnroll, and returns
		 * every ResponseStatus message joined by line separators; an empty string is what
		 * onPostExecute treats as success.
		 */
		private String submitEnroll(String orderId, CyberSourceResult csr) throws LeapException, JSONException {
			String cardNameAux = cardNamePopupEditText.getText().toString().trim();
			
			// Unlike the split used for the CyberSource request, the first name ends at the first
			// space and the last name starts after the last one, so "A B C" gives "A" and "C"; a
			// single word leaves the last name empty.
			int pos = cardNameAux.indexOf(" "); 
			if (pos > -1) {
				card.FirstName = cardNameAux.substring(0, pos);
				card.LastName = cardNameAux.substring(cardNameAux.lastIndexOf(" ")+1);
			} else {
				card.FirstName = cardNameAux;
				card.LastName = "";
			}
						
			// Keeps the characters from index 12 on behind twelve X's, so a 16-digit number keeps
			// its last four digits.
			card.Number = "XXXXXXXXXXXX" + cardNumberPopupEditText.getText().toString().substring(12); 
			String expDate = expDatePopupEditText.getText().toString();
			// The field text is "MM-YYYY", so here the year keeps all four digits, unlike the
			// two-digit year sent to CyberSource.
			card.ExpirationMonth = expDate.substring(0,expDate.indexOf("-"));
			card.ExpirationYear = expDate.substring(expDate.indexOf("-")+1);
	
			card.TransactionStatus = csr.decision;
			card.ApprovalCode = csr.authorizationCode;
			card.TransactionCode = csr.requestID;
			card.Trademark = CreditCardUtils.getCybersourceType(CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString()));
			
			TransDetail aux = new TransDetail();
			aux.ccAuthReplyAuthorizedDateTime = csr.authReplyAuthorizedDateTime;
			aux.ccAuthReplyAvsCode = "Y"; 
			aux.ccAuthReplyAvsCodeRaw = "Y";
			aux.ccAuthReplyProcessorResponse = "00";
			aux.ccAuthReplyReasonCode = csr.reasonCode;
			aux.ccAuthReplyReconciliationID = csr.reconciliationID;
			aux.decision = csr.decision;
			aux.purchaseTotalsCurrency = "MYR";
			aux.requestToken = csr.requestToken;
			aux.requestID = csr.requestID;
			card.TransDetail = aux;
			
			// Turns the formatted label back into a number by removing the currency symbol and
			// commas; "1,234.50" after the symbol becomes 1234.5, and ".00" parses to 0.0.
			String amountText = amountPopupEditText.getText().toString();
			amountText = amountText.replaceAll(getString(R.string.stencil__currency_symbol), "").trim();
			amountText = amountText.replace(",", "");
			card.Amount = Double.parseDouble(amountText);
			
			Address addr = new Address();
			addr.FirstName = card.FirstName;
			addr.LastName = card.LastName;
			addr.Address1 = billingAddress1PopupEditText.getText().toString(); 
			addr.Address2 = billingAddress2PopupEditText.getText().toString();
			addr.Address3 = billingAddress3PopupEditText.getText().toString();
			addr.City = billingCityPopupEditText.getText().toString();
			addr.Country = "Malaysia";
			addr.County = "";
			int shipStateOpt = billingStatePopupEditText.getOption();
			addr.State = (shipStateOpt > -1) ? states.get(shipStateOpt).id : "";
			addr.Zip = billingZipCodePopupEditText.getText().toString();
			addr.Phone = phonePopupEditText.getText().toString();
			card.Address_2 = addr;
			
			// The token is sent only when the user ticks the save box; chargedToken still holds it
			// for a later retry.
			if (!saveCardAgreement.isChecked()) {
				card.Token = null;
			}
			
			mPayment.Cards.clear();
			mPayment.Cards.add(card);
			mPayment.OrderID = orderId;
		
			JSONObject json = new JSONObject();
			String responseStatus = "";
			
			EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());

			try {
				// The stored enrollment JSON, minus TOTALS and both product lists, gets the
				// Payment object and the EnrolleeID from the Enroll step before it is sent.
				JSONObject jsonObjectSubmitEnroll = new JSONObject(enm.getJsonData());
				jsonObjectSubmitEnroll.remove("TOTALS");
				jsonObjectSubmitEnroll.remove("InitialOrderProducts");
				jsonObjectSubmitEnroll.remove("AutoshipOrderProducts");

				jsonObjectSubmitEnroll.put("Payment", new JSONObject(gson.toJson(mPayment)) );
				JSONObject mConsultant = jsonObjectSubmitEnroll.getJSONObject("Consultant");
				mConsultant.put("EnrolleeID", enrolleeId);
				jsonObjectSubmitEnroll.put("Consultant", mConsultant);
				
				// The current time in milliseconds modulo 2^32 keeps its lower 32 bits, which seed
				// the GUID used as the message id.
				long localMessageId = System.currentTimeMillis();
				long ttl = 0;
				long modMessageId = localMessageId % 4294967296L; 
				String messageId = new GUID(modMessageId).toString();

				SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
				subscriberMessageVO.setId(messageId);
				subscriberMessageVO.setMessageType("SubmitEnroll");
				subscriberMessageVO.setTtl((int)ttl);
				subscriberMessageVO.setMessageEncoding("json");
				subscriberMessageVO.setContent(jsonObjectSubmitEnroll.toString());
				subscriberMessageVO.setPostedAt(new Date());
				
				// The content carries the stored card token, so only the message id is logged
				Log.i("SubmitEnrollRequest", subscriberMessageVO.getId());
			
				// sendMessage returns a staged message whose text is the JSON response parsed
				// below.
				MessagingServiceImpl messagingsService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
				StagedMessageVO rawResult = messagingsService.sendMessage(subscriberMessageVO);
				String jsonResponse = rawResult.getMessage();
				Log.i("ValidateEnrolleeResponse", jsonResponse);
				
				// Each non-null Message from Consultant, AutoshipOrder, InitialOrder and Payment
				// is appended in that order, so any single message makes the result non-empty and
				// the enrollment is reported as failed.
				String lineSeparator = System.getProperty("line.separator"); 
				JSONObject jsonObject = new JSONObject(jsonResponse);
	
				if (!jsonObject.isNull("Consultant")) {
					JSONObject Consultant = jsonObject.getJSONObject("Consultant");
					JSONObject ResponseStatus = Consultant.getJSONObject("ResponseStatus");
					if (!ResponseStatus.isNull("Message")) {
						responseStatus += ResponseStatus.getString("Message") + lineSeparator;
						System.out.println(responseStatus);
					}
				}
				
				if (!jsonObject.isNull("AutoshipOrder")) {
					JSONObject AutoshipOrder = jsonObject.getJSONObject("AutoshipOrder");

					JSONObject ResponseStatus = AutoshipOrder.getJSONObject("ResponseStatus");
					if (!ResponseStatus.isNull("Message")) {
						responseStatus += ResponseStatus.getString("Message") + lineSeparator;
						System.out.println(responseStatus);
					}
				}
				
				if (!jsonObject.isNull("InitialOrder")) {
					JSONObject InitialOrder = jsonObject.getJSONObject("InitialOrder");
					JSONObject ResponseStatus = InitialOrder.getJSONObject("ResponseStatus");
					if (!ResponseStatus.isNull("Message")) {
						responseStatus += ResponseStatus.getString("Message") + lineSeparator;
						System.out.println(responseStatus);
					}
				}
				
				if (!jsonObject.isNull("Payment")) {
					JSONObject Payment = jsonObject.getJSONObject("Payment");
					JSONObject ResponseStatus = Payment.getJSONObject("ResponseStatus");
					if (!ResponseStatus.isNull("Message")) {
						responseStatus += ResponseStatus.getString("Message") + lineSeparator;
						System.out.println(responseStatus);
					}
				}
			} catch (JSONException e) {					
				e.printStackTrace();
				// Rethrown so that doInBackground records it as the task's exception.
				throw e;
			}

			return responseStatus;		
		}
		
		/**
		 * Adds enroller data from SponsorID and the current profile, the upper-case language, the
		 * stored signature, and the initial order's totals as name/value pairs; it then drops
		 * TOTALS, sets the price and order types, sends an Enroll message and returns the raw JSON
		 * response. A missing Consultant, SponsorID, AdditionalData, TOTALS or InitialOrder key
		 * throws JSONException.
		 */
		private String enroll(String jsonData) throws JSONException, LeapException {
			
			ProfileVO profile  = mobileLibraryManager.getProfileService().getCurrentProfile();
			JSONObject jsonObject = new JSONObject(jsonData);
			SharedSign sharedSign = new SharedSign(getActivity());
			
			JSONObject Consultant = jsonObject.getJSONObject("Consultant");
			Consultant.put("EnrollerID", Consultant.getString("SponsorID"));
			Consultant.put("EnrollerFirstName",  profile.getFirstName());
			Consultant.put("EnrollerLastName",  profile.getLastName());
			Consultant.put("Locale",  Locale.getDefault().getLanguage().toUpperCase());
			Consultant.put("AdditionalData",  Consultant.getJSONArray("AdditionalData"));
			Consultant.put("Signature",  sharedSign.getJsonSign());
			jsonObject.put("Consultant", Consultant);
			
			JSONObject TOTALS = jsonObject.getJSONObject("TOTALS");
			// This local mTotals hides the field, so parsing here does not change the totals on
			// screen.
			Totals mTotals = gson.fromJson(TOTALS.toString(), Totals.class);
			
			// Eight name/value entries are built in a fixed order and stored as
			// InitialOrder.AdditionalData.
			JSONArray jsonArray = new JSONArray();
			JSONObject tmpJson = new JSONObject();
			tmpJson.put("Name", "TotalAmount");
			tmpJson.put("Value", mTotals.initialOrderTotalAmount);
			jsonArray.put(tmpJson);
			
			tmpJson = new JSONObject();
			tmpJson.put("Name", "TaxAmount");
			tmpJson.put("Value", mTotals.initialOrderTaxAmount);
			jsonArray.put(tmpJson);
			
			tmpJson = new JSONObject();
			tmpJson.put("Name", "TaxCode");
			tmpJson.put("Value", mTotals.initialOrderTaxCode);
			jsonArray.put(tmpJson);
			
			tmpJson = new JSONObject();
			tmpJson.put("Name", "ShippingCost");
			tmpJson.put("Value", mTotals.initialOrderShippingCost);
			jsonArray.put(tmpJson);
			
			tmpJson = new JSONObject();
			tmpJson.put("Name", "ShippingTax");
			tmpJson.put("Value", mTotals.initialOrderShippingTax);
			jsonArray.put(tmpJson);
			
			tmpJson = new JSONObject();
			tmpJson.put("Name", "ShipTaxCode");
			tmpJson.put("Value", mTotals.initialOrderShipTaxCode);
			jsonArray.put(tmpJson);
			
			tmpJson = new JSONObject();
			tmpJson.put("Name", "SubtotalAmount");
			tmpJson.put("Value", mTotals.initialOrderSubtotalAmount);
			jsonArray.put(tmpJson);
			
			tmpJson = new JSONObject();
			tmpJson.put("Name", "Adjustment");
			tmpJson.put("Value", mTotals.initialOrderAdjustment);
			jsonArray.put(tmpJson);
			
			jsonObject.getJSONObject("InitialOrder").put("AdditionalData", jsonArray);
			
			jsonObject.remove("TOTALS");
			
			// The price type of the initial order comes from the fragment's MemberType argument.
			String MemberType = PaymentFragment.this.getArguments().getString("MemberType");
			JSONObject obj = jsonObject.getJSONObject("InitialOrder");
			obj.put("PriceType", MemberType);
			obj.put("OrderType", "Initial");
			
			long localMessageId = System.currentTimeMillis();
			long ttl = 0;
			long modMessageId = localMessageId % 4294967296L; 
			String messageId = new GUID(modMessageId).toString();
			
			SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
			subscriberMessageVO.setId(messageId);
			subscriberMessageVO.setMessageType("Enroll");
			subscriberMessageVO.setTtl((int)ttl);
			subscriberMessageVO.setMessageEncoding("json");
			subscriberMessageVO.setContent(jsonObject.toString());
			subscriberMessageVO.setPostedAt(new Date());
			
			Log.i("PaymentFragment", jsonObject.toString());
			
			MessagingServiceImpl messagingsService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
			StagedMessageVO rawResult = messagingsService.sendMessage(subscriberMessageVO);
			String jsonResponse = rawResult.getMessage();
			
			Log.i("PaymentFragment", jsonResponse);
			
			return jsonResponse;
		}
		
		/**
		 * Picks the dialog: a LeapException shows the summary error, any other exception shows its
		 * message in dialog 3, an empty result shows success in dialog 2, a result containing
		 * "Server Error" shows the summary error, and other text shows the failure dialog 1.
		 */
		@Override
		protected void onPostExecute(String result) {
			dismissDialogOnTop(progress);
			if (exception != null) {
				if (exception instanceof LeapException) {
					showDialogError();
				} else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 3, "Error", exception.getMessage(), getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}
			} else if ((result == null) || (result.equals(""))) {
				// On success the Session entry TO_NB_INFO is reset to "{}" before the success
				// dialog appears; commit writes it synchronously.
				SharedPreferences sessionData = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
				Editor editor = sessionData.edit();
				editor.putString("TO_NB_INFO", "{}");
				editor.commit();
				
				// The success text is formatted with the enrollee id taken from the Enroll
				// response.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 2, getString(R.string.stencil__enroll_enrollment), getString(R.string.stencil__enroll_success, enrolleeId), getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			} else {
				if (result.contains("Server Error")) {
					showDialogError();
				} else {
					String error = getString(com.nordenia.networkbuilder.R.string.stencil__enroll_fail);
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 1, getString(com.nordenia.shaklee.phone.salesfactor.R.string.stencil__dialog_Error), error, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}
			}
		}
	}
		
	/**
	 * Only the success dialog (id 2) acts on OK: it allows drawer navigation again and returns to
	 * the first enrollment step.
	 */
	@Override
	public void onPositiveClick(int which){
		switch(which){	
			case 2:
				mDrawerItemClickListener.setNavigationAllowed(true);
				goInitialFragment();
				break;	
		}
	}
	@Override
	public void onNegativeClick(int which) {} 
	
	
	/**
	 * Shows a non-cancelable error dialog with the summary error text; its OK button only
	 * dismisses it.
	 */
	private void showDialogError(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
 
			alertDialogBuilder.setTitle("Error");			
			alertDialogBuilder.setMessage(getString(com.nordenia.networkbuilder.R.string.stencil__enroll_summary_error))
			.setCancelable(false)
			.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

}
