/*
 * Shows the payment step of an enrollment flow. It pre-fills the billing address and amount from
 * JSON kept by EnrollmentNavegationManager, validates the card and address fields, and submits the
 * enrollment through the messaging service. Pressing Done first sends the billing address for
 * verification on a background task, and the result may rewrite the address fields. Local field
 * checks and a card-type check run only if that address is not reported Invalid, and a second
 * background task then submits. The state list loaded from settings is shared by the picker, the
 * address prefill, the verification results and the submitted payload.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
	
	/**
	 * Supplies the settings list that loadSettingsData scans for the state list.
	 */
	@Inject
	private CommonsService commonModuleManager;
	
	/**
	 * Provides the messaging service used both for address verification and for the enrollment
	 * submission.
	 */
	@Inject
	private MessagingModuleManager messagingModuleManager;
	
	/**
	 * Read-only display of the formatted amount. enroll parses this text back into the card
	 * amount, so the display format and that parsing must stay in step.
	 */
	private TextView amountPopupEditText;
	private PopupEditText cardNamePopupEditText;
	private PopupEditText cardNumberPopupEditText; 
	private PopupEditExpDate expDatePopupEditText;	
	private PopupEditText verificationPopupEditText;
	
	private PopupEditText billingAddress1PopupEditText;
	private PopupEditText billingAddress2PopupEditText;
	private PopupEditText billingCityPopupEditText;
	/**
	 * Picker whose option is an index into states, with -1 meaning no selection.
	 */
	private PopupEditAdapter billingStatePopupEditText;
	private PopupEditText billingZipCodePopupEditText;

	/**
	 * Filled by loadSettingsData. Positions here match picker options and map each position to the
	 * state id that is sent.
	 */
	private ArrayList<State> states;
	private ArrayAdapter<State> adapterStates;

	/**
	 * Kept across submissions. enroll clears its card list before adding the current card, so each
	 * request carries one card.
	 */
	private Payment mPayment = new Payment();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.stencil__fragment_enroll_payment, container, false);
		
		return rootView;
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
		
		// Done does not submit directly. It reads the billing fields and starts address
		// verification, whose completion decides whether enrollment runs.
		ActionBarCustomizationUtil.makeActionBar(
				title, "Done", new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						String bAddress1 = billingAddress1PopupEditText.getText().toString();
						String bZip = billingZipCodePopupEditText.getText().toString();						
						String bCity = billingCityPopupEditText.getText().toString();
						
						// An unselected picker gives -1, so an empty state id is sent instead of
						// indexing states.
						int bStateOpt = billingStatePopupEditText.getOption();
						String s = "";
						// The four task arguments must stay in this order (address line, zip,
						// city, state id) to match arg[0] to arg[3] in ValidateAddressTask.
						if( bStateOpt > -1 )
							s = states.get(bStateOpt).id;
						
						(new ValidateAddressTask()).execute(bAddress1,bZip,bCity,s);
						
					}
				}, getActivity());			
	
		amountPopupEditText 		= (TextView) view.findViewById(R.id.stencil__payment_amount);
		cardNamePopupEditText		= (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_name);
		cardNumberPopupEditText		= (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_number);
		expDatePopupEditText 		= (PopupEditExpDate) view.findViewById(R.id.stencil__payment_exp_date);
		verificationPopupEditText 	= (PopupEditText) view.findViewById(R.id.stencil__payment_verification);

		billingAddress1PopupEditText	= (PopupEditText) view.findViewById(R.id.stencil__payment_billing_adderss1);
		billingAddress2PopupEditText	= (PopupEditText) view.findViewById(R.id.stencil__payment_billing_adderss2);
		billingCityPopupEditText		= (PopupEditText) view.findViewById(R.id.stencil__payment_billing_city);
		billingStatePopupEditText	= (PopupEditAdapter)  view.findViewById(R.id.stencil__payment_billing_state);
		billingZipCodePopupEditText	= (PopupEditText) view.findViewById(R.id.stencil__payment_billing_zip);	
	
		Resources res = getResources();

		// Validators are attached here. check later runs validate on only the card fields and the
		// state picker.
		cardNamePopupEditText.setValidator(new CardNameValidator(res,
				R.string.stencil__enroll_payment_name_oncard_required,
				R.string.stencil__enroll_payment_name_oncard_invalid));
		
		cardNumberPopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_payment_card_number_required));
		
		expDatePopupEditText.setValidator(new ExpDateValidator(res,
				R.string.stencil__enroll_payment_exp_date_required,
				R.string.stencil__enroll_payment_exp_date_invalid));

		verificationPopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_payment_card_verification_required));
		
		billingAddress1PopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_address_required));
		
		billingCityPopupEditText.setValidator(new NameValidator(res,
				R.string.stencil__enroll_city_required,
				R.string.stencil__enroll_city_invalid));
		
		billingZipCodePopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_zip_required));
		
		billingStatePopupEditText.setValidator(new EmptyValidator(res, 
				R.string.stencil__enroll_state_required));

		// Masks the number on screen only; getText still returns the typed digits that
		// validateCard and enroll read.
		cardNumberPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
		
		// Must run before fillBillAddress, which looks up the saved state id in states.
		loadSettingsData();
		
		// Parses TOTALS and the consultant's billing address from the stored enrollment JSON. If
		// anything throws before totals are parsed, a Totals with total 0 is used. If only the
		// address part fails, the parsed totals are kept and the address fields stay as laid out.
		Totals mTotals = null;
		try {
			String jsonData = enm.getJsonData();
			JSONObject jsonObj = new JSONObject(jsonData);
			mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
						
			JSONObject consultant = jsonObj.getJSONObject("Consultant");
			JSONObject billAddress = consultant.getJSONObject("BillAddress");
			
			fillBillAddress(billAddress);
			
		}catch (Exception e) {
			if (mTotals == null) {
				mTotals = new Totals();
				mTotals.total = 0.0d;
			}
		}
		
		// Fixed separators keep the output independent of device locale, which matters because
		// enroll strips commas. With a currency symbol of $, a subtotal of 1234.5 shows as "$
		// 1,234.50". A subtotal of 0.5 shows as "$ .50", because the pattern has no required
		// integer digit.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(',');
		symbols.setDecimalSeparator('.');
		String pattern = getString(R.string.stencil__currency_symbol) + " #,###.00";
		DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
		String total = decimalFormat.format(mTotals.subtotal);
		
		amountPopupEditText.setText(total);
		
		TotalsView mTotalsView = (TotalsView) view
				.findViewById(R.id.networkbuilder__TotalsView);
		
		// The layout may lack a TotalsView, in which case only the amount field shows the figure.
		if (mTotalsView != null) {
			mTotalsView.setTotals(mTotals);
		}
		
	}
	
	/**
	 * A missing key throws JSONException to the caller's catch and leaves the later fields
	 * unfilled. An unknown state id sets the picker option to -1.
	 */
	private void fillBillAddress(JSONObject billAddress) throws JSONException{
		billingAddress1PopupEditText.setText(billAddress.getString("Address1"));
		billingAddress2PopupEditText.setText(billAddress.getString("Address2"));
		billingCityPopupEditText.setText(billAddress.getString("City"));
		
		billingStatePopupEditText.setOption(getStatePosFromId(billAddress.getString("State")));
		
		billingZipCodePopupEditText.setText(billAddress.getString("Zip"));

	}
	
	/**
	 * Linear search by state id that returns the first matching position, or -1 when none matches.
	 */
	private int getStatePosFromId(String stateId) {
		int i=0;
		for(i=0; i < states.size(); i++) {
			State state = states.get(i);
			if (state.id.equals(stateId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks shape only: the trimmed text must be 7 characters with a dash at index 2, meaning two
	 * characters, a dash, then four. enroll splits the text at that dash into month and year.
	 */
	class ExpDateValidator implements PopupEditText.PopupEditValidator {
		
		private String emptyMessage;
		private String invalidMessage;

		public ExpDateValidator(Resources res, int rEmptyId, int rInvalidId) {
			emptyMessage = res.getString(rEmptyId);
			invalidMessage = res.getString(rInvalidId);
		}

		@Override
		public boolean validate(PopupEditText v, String text) {
			boolean ok = false;
			text = text.trim();
			if (text.length() == 0) {
				v.setError(emptyMessage);
			} else if (text.length() != 7 || text.indexOf("-") != 2) {
				// expected format: MM-YYYY
				v.setError(invalidMessage);
			} else {
				ok = true;
			}

			return ok;
		}
	}
	
	/**
	 * Requires non-empty text that ValidatorUtils accepts and that contains a space, because
	 * enroll splits it into a first and last name at the first and last space.
	 */
	class CardNameValidator implements PopupEditText.PopupEditValidator {
		
		private String emptyMessage;
		private String invalidMessage;
		
		public CardNameValidator(Resources res, int rEmptyId, int rInvalidId) {
			emptyMessage = res.getString(rEmptyId);
			invalidMessage = res.getString(rInvalidId);
		}

		@Override
		public boolean validate(PopupEditText v, String text) {
			boolean ok = false;
			text = text.trim();
			if (text.length() == 0) {
				v.setError(emptyMessage);
			} else if (!ValidatorUtils.isValidStringName(text)||(text.indexOf(" ") < 0)) {
				// first and last name are required
				v.setError(invalidMessage);
			} else {
				ok = true;
			}

			return ok;
		}

	}


	/**
	 * Scans every setting for the key States_en; if the key appears more than once, the last value
	 * wins. The value must be a JSON array of objects that each have an id and a description.
	 */
	private void loadSettingsData() {
		String sStates = null;
		List<Setting> settings = commonModuleManager.getSettings();
		for (int i=0; i < settings.size(); i++) {
			Setting setting = settings.get(i);
			if (setting.getKey().equals("States_en")) {
				sStates = setting.getValue();
			}
		}
		
		// With no matching setting, states and the adapter stay unset.
		if (sStates != null) {
			
			JSONArray statesJs;
			try {
				statesJs = new JSONArray(sStates);
				
				// On a JSONException midway, states keeps the entries parsed so far, but the
				// adapter is not attached.
				states 			= new ArrayList<State>(); 
			
				for(int i=0; i < statesJs.length(); i++) {
					JSONObject stateObj = statesJs.getJSONObject(i);
					State state = new State();
					state.id 			= stateObj.getString("id");
					state.description 	= stateObj.getString("description");
					states.add(state);
				}
							
				// ArrayAdapter renders each State through its toString, so the dropdown text comes
				// from State's own toString.
				adapterStates = new ArrayAdapter<State>(getActivity(), android.R.layout.simple_dropdown_item_1line, states);
				billingStatePopupEditText.setAdapter(adapterStates);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Only the card fields and the state picker are in this list. The billing address line, city
	 * and zip validators are not run here.
	 */
	private boolean check(boolean takeFocus) {
		PopupEditText[] views = new PopupEditText[] {
				cardNamePopupEditText, cardNumberPopupEditText,
				expDatePopupEditText,verificationPopupEditText,
				billingStatePopupEditText
		};

		// validate until the first failure, then validate the rest to show their errors
		int i;
		boolean ok;
		// When views[k] fails, i is incremented once more before the condition stops the loop, so
		// i ends at k+1. For example, if the expiry date at index 2 fails, i ends at 3, focus goes
		// to views[2], and indexes 3 and 4 are still validated.
		for (i = 0, ok = true; i < views.length && ok; i++) {
			ok = views[i].validate();
		}

		if (!ok) {
			if (takeFocus) {
				views[i - 1].requestFocus();
			}

			for (; i < views.length; i++) {
				views[i].validate();
			}
		}

		return ok;
	}
	
	/**
	 * If the detected type is INVALID, it calls the field's validate, whose validator only tests
	 * emptiness, and returns false. The caller then shows the invalid-number dialog.
	 */
	private boolean validateCard() {
		boolean ok = true;
		CreditCardUtils.CardType type = CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString());
		
		if (type == CreditCardUtils.CardType.INVALID) {
			cardNumberPopupEditText.validate();
			ok = false;
		}
		
		return ok;
	}

	/**
	 * Dialog ids are 1 for an enroll error, 2 for enroll success, 3 for an invalid address and 4
	 * for an invalid card. Only 2 leads anywhere, and it restarts the flow.
	 */
	@Override
	public void onPositiveClick(int id) {
		switch (id) {
		case 2:
			goInitialFragment();
			break;
		}
	}
	
	@Override
	public void onNegativeClick(int id) {
	}
	
	/**
	 * Clears the stored enrollment JSON to an empty object, asks the navigation manager for the
	 * next fragment and passes the incoming MemberType argument on to it. Reflection and JSON
	 * failures are logged and leave fragment null, so nothing is added.
	 */
	private void goInitialFragment() {
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		enm.setJsonData("{}");
		Fragment fragment = null;
		try {
			fragment = enm.next(null);
		} catch (ClassNotFoundException e) {			
			e.printStackTrace();
		} catch (InstantiationException e) {			
			e.printStackTrace();
		} catch (IllegalAccessException e) {			
			e.printStackTrace();
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		
		if (fragment != null) {
			//send arguments
			String memberType = getArguments().getString("MemberType");

			Bundle arguments = new Bundle();
			
			arguments.putString("MemberType", memberType);

			fragment.setArguments(arguments);
							
			((MainActivity)getActivity()).addFragment(fragment);
		}
	}
	
	/**
	 * Runs on the EnrollTask background thread. It builds a Card from the form, merges it as
	 * Payment into the stored enrollment JSON, sends it as a SubmitEnroll message and returns the
	 * joined section messages. An empty string means no section reported a message, which the task
	 * treats as success.
	 */
	private String enroll() throws LeapException, JSONException {
	
		Address cardAddress = new Address();
		Card card = new Card();
		String nameField = cardNamePopupEditText.getText().toString().trim();
		// Splitting at the first and last space keeps only the outer words, so "First Middle Last"
		// gives FirstName First and LastName Last. The card name check ensures the trimmed text
		// holds a space.
		card.FirstName	= nameField.substring(0, nameField.indexOf(" "));
		card.LastName	= nameField.substring(nameField.lastIndexOf(" ")+1);
		card.Number 		= cardNumberPopupEditText.getText().toString();
		
		String expDate	= expDatePopupEditText.getText().toString();
		// Text of two digits, a dash and four digits splits at the dash into month and year
		// strings.
		card.ExpirationMonth = expDate.substring(0, expDate.indexOf("-"));
		card.ExpirationYear = expDate.substring(expDate.indexOf("-")+1);
		card.CVV2 		= verificationPopupEditText.getText().toString();
		
		// Undoes the display format. Removing $ and the grouping commas turns "$ 1,234.50" into "
		// 1234.50", which parseFloat reads as 1234.5 because it ignores surrounding whitespace.
		String s = amountPopupEditText.getText().toString();
		s = s.replace("$", "");
		s = s.replace(",", "");

		card.Amount = Float.parseFloat(s);
		
		cardAddress.Address1	= billingAddress1PopupEditText.getText().toString();
		cardAddress.Address2	= billingAddress2PopupEditText.getText().toString();
		// Country is fixed and County is left empty for the billing address.
		cardAddress.Country	= "USA";
		cardAddress.County	= "";
		cardAddress.State	= states.get(billingStatePopupEditText.getOption()).id;
		cardAddress.City		= billingCityPopupEditText.getText().toString();
		cardAddress.Zip		= billingZipCodePopupEditText.getText().toString();
		
		card.Address_2 = cardAddress;

		mPayment.Cards.clear();
		mPayment.Cards.add(card);
				
		JSONObject enrollObject = new JSONObject();
		
		String message = "";
		
		EnrollmentNavegationManager enm = new  EnrollmentNavegationManager(getActivity());
		
		try {
			enrollObject = new JSONObject(enm.getJsonData());
			
			// Removing these keys makes the sent payload the stored data without totals and
			// product lists, with Payment added.
			enrollObject.remove("TOTALS");
			enrollObject.remove("InitialOrderProducts");
			enrollObject.remove("AutoshipOrderProducts");
			
			// Payment is serialised with Gson and re-parsed so that it nests as a JSON object
			// rather than a string.
			enrollObject.put("Payment", new JSONObject(gson.toJson(mPayment))); 
			
			
			// The modulo keeps the timestamp between 0 and 4294967295, the range of an unsigned
			// 32-bit number, before it seeds the GUID.
			long time = System.currentTimeMillis() % 4294967296L;					
			String id = new GUID(time).toString();
			
			SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
			subscriberMessageVO.setId(id);
			subscriberMessageVO.setMessageType("SubmitEnroll");
			subscriberMessageVO.setTtl(0);
			subscriberMessageVO.setMessageEncoding("json");
			subscriberMessageVO.setContent(enrollObject.toString());
			subscriberMessageVO.setPostedAt(new Date());
			// The reply text is read from the returned StagedMessageVO right away and parsed as
			// JSON below.
			MessagingServiceImpl messagingService = (MessagingServiceImpl)
			messagingModuleManager.getMessagingService();
			StagedMessageVO stagedMessageVO = messagingService.sendMessage(subscriberMessageVO);
			String msg = stagedMessageVO.getMessage();
			 
			String lineBreak = System.getProperty("line.separator"); 
			
			// The Message of each section present is appended in the order Consultant,
			// AutoshipOrder, InitialOrder, Payment, each followed by a line separator. When a
			// JSONException occurs, it is logged and rethrown.
			JSONObject jsonresult = new JSONObject(msg);
			JSONObject section;
			JSONObject status;
			
			// collect the response message of each section
			if (!jsonresult.isNull("Consultant")) {
				// A section that is present but lacks a ResponseStatus object throws and ends the
				// collection.
				section = jsonresult.getJSONObject("Consultant");
				status = section.getJSONObject("ResponseStatus");		
				if (!status.isNull("Message")) {
					message += status.getString("Message") + lineBreak;
					System.out.println(message);
				}
			}
			
			if (!jsonresult.isNull("AutoshipOrder")) {
				section = jsonresult.getJSONObject("AutoshipOrder");
				status = section.getJSONObject("ResponseStatus");		
				if (!status.isNull("Message")) {
					message += status.getString("Message") + lineBreak;
					System.out.println(message);
				}
			}
			
			
			if (!jsonresult.isNull("InitialOrder")) {
			section = jsonresult.getJSONObject("InitialOrder");
			status = section.getJSONObject("ResponseStatus");
			if (!status.isNull("Message")) {
				message += status.getString("Message") + lineBreak;
				System.out.println(message);
			}
			}
			
			if (!jsonresult.isNull("Payment")) {
			section = jsonresult.getJSONObject("Payment");
			status = section.getJSONObject("ResponseStatus");			
			if (!status.isNull("Message")) {
				message += status.getString("Message") + lineBreak;
				System.out.println(message);
			}
			}					
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}		
		return message;		
	}
	
	/**
	 * Shows a progress dialog, runs enroll off the UI thread and reports the outcome. Checked
	 * exceptions are kept in a field for onPostExecute instead of crossing threads.
	 */
	private class EnrollTask extends AsyncTask<Void, Void, String> {
		
		private Exception exception;
		private DialogFragment progress;
				
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_progress));
			showDialogOnTop(progress);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;

			try {
			
				result = enroll();
				
			} catch (LeapException e) {
				this.exception = e;
				e.printStackTrace();
			} catch (JSONException e) {
				this.exception = e;
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String message) {
			dismissDialogOnTop(progress);
			
			// A background error leads to dialog 1. Otherwise a null or empty message leads to
			// dialog 2, the only id that onPositiveClick acts on. Dialog 1 gets no follow-up.
			if (exception != null && (message == null || message.equals(""))) {
				// The exception text replaces an empty result so that the error dialog has
				// something to show.
				message = exception.toString();
			}
			if (message != null && !message.equals("")) {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						PaymentFragment.this, 
						1, 
						getString(R.string.stencil__dialog_Error),
						message, 
						getString(android.R.string.ok), 
						null);
				
				showDialogOnTop(dialog);
			}else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						PaymentFragment.this, 
						2, 
						getString(R.string.stencil__enroll_enrollment),
						getString(R.string.stencil__enroll_success), 
						getString(android.R.string.ok), 
						null);
				
				showDialogOnTop(dialog);
			}
		}
	}
	
	/**
	 * Wraps one address under the Id BillingAddress in an Addresses array and sends it as a
	 * VerifyAddress message. It returns the reply's ResultAddr array, or an empty array when
	 * ResultAddr is absent or null.
	 */
	private JSONArray validateAddress(String sAddress1, String sZip,
			String sCity, String sState) throws JSONException,
			LeapException {
		// sends the billing address to the address validation service
		JSONArray result = new JSONArray();
		JSONArray addresses = new JSONArray();

		JSONObject addressBillingJS = new JSONObject();
		JSONObject objectBillingJS = new JSONObject();

		JSONObject addressesReq = new JSONObject();
		
			addressBillingJS.put("Address1", sAddress1);
			addressBillingJS.put("Zip", sZip);
			addressBillingJS.put("City", sCity);
			addressBillingJS.put("State", sState);			
			objectBillingJS.put("Id", "BillingAddress");
			objectBillingJS.put("Address", addressBillingJS);
			addresses.put(objectBillingJS);

			addressesReq.put("Addresses", addresses);	
			
			
			// Uses the same id scheme as enroll: a millisecond timestamp reduced modulo 2^32 seeds
			// the GUID.
			long time = System.currentTimeMillis() % 4294967296L;					
			String id = new GUID(time).toString();
			
			SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
			subscriberMessageVO.setId(id);
			subscriberMessageVO.setMessageType("VerifyAddress");
			subscriberMessageVO.setTtl(0);
			subscriberMessageVO.setMessageEncoding("json");
			subscriberMessageVO.setContent(addressesReq.toString());
			subscriberMessageVO.setPostedAt(new Date());
			MessagingServiceImpl messagingService = (MessagingServiceImpl)
			messagingModuleManager.getMessagingService();
			StagedMessageVO stagedMessageVO = messagingService.sendMessage(subscriberMessageVO);
			String msg = stagedMessageVO.getMessage();
			
			JSONObject jsonresult = new JSONObject(msg);
			if (!jsonresult.isNull("ResultAddr")) {
				result = jsonresult.getJSONArray("ResultAddr");
			}
			
		
		
		return result;
				
	}
	
	
	/**
	 * Runs validateAddress in the background. onPostExecute applies any corrected address, then
	 * either shows the Invalid dialog or goes on to the local checks and EnrollTask.
	 */
	private class ValidateAddressTask extends AsyncTask<String, Void, JSONArray> {
		private Exception exception;
		private DialogFragment progress;
				
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_validationg));
			showDialogOnTop(progress);
		}

		@Override
		protected JSONArray doInBackground(String... arg) {
			// Stays null if validateAddress throws.
			JSONArray result = null;

			try {
				
				String sAddress1 	= arg[0];
				String sZip 		= arg[1];
				String sCity 		= arg[2];
				String sState 		= arg[3];

				
				result = validateAddress(sAddress1, sZip, sCity, sState);
			
				
			} catch (LeapException e) {
				this.exception = e;
				e.printStackTrace();
			} catch (JSONException e) {
				this.exception = e;
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(JSONArray resultAddresses) {
			dismissDialogOnTop(progress);
			
			try {
				boolean ok = true;
				// A null result from a failed call, or an empty array, skips the verification
				// handling; ok stays true and the flow goes on to the local checks.
				if (resultAddresses != null && resultAddresses.length() > 0) {
					// Only the first result is examined, matching the single address that
					// validateAddress sends.
					JSONObject firstAddressResult = resultAddresses.getJSONObject(0);
					String firstAddressId  = firstAddressResult.getString("Id");
					boolean validationStatusIsnull = firstAddressResult.isNull("ValidationStatus");
					boolean addressIsnull 		   = firstAddressResult.isNull("Address");
					
					// A returned Address overwrites the fields before the status check, so
					// corrections appear even when the address is then reported Invalid. An
					// unknown state id sets the picker option to -1.
					if (!addressIsnull) {
						JSONObject correctedAddress = firstAddressResult.getJSONObject("Address");
						billingAddress1PopupEditText.setText(correctedAddress.getString("Address1"));
						billingZipCodePopupEditText.setText(correctedAddress.getString("Zip"));
						billingCityPopupEditText.setText(correctedAddress.getString("City"));
						billingStatePopupEditText.setOption(getStatePosFromId(correctedAddress.getString("State")));
					} 
					// Only the exact status Invalid blocks enrollment; a missing or different
					// status lets it proceed. ErrorCode and Message are read with getString, so a
					// missing key throws into the catch and no dialog is shown.
					if(!validationStatusIsnull && firstAddressResult.getString("ValidationStatus").equals("Invalid")) {
						String messageStatus = "";
						ok = false;
						firstAddressResult.getString("ErrorCode");
						messageStatus = firstAddressResult.getString("Message");
						
						// Id 3 has no handler in onPositiveClick, so closing this dialog leaves
						// the user on the form.
						DialogFragment dialog = MyAlertDialogFragment.newInstance(
								PaymentFragment.this, 
								3, 
								"Error",
								messageStatus + " in " + firstAddressId, 
								getString(android.R.string.ok), 
								null);
						
						showDialogOnTop(dialog);						
					}					
				}
				if (ok) {					
					//Si todos los datos correctos
					if (check(true)) {

						// A recognised card type starts enrollment; otherwise dialog 4 reports the
						// number as invalid.
						if( validateCard() ) {	
							(new EnrollTask()).execute();
						}
						else {
							DialogFragment dialog = MyAlertDialogFragment.newInstance(
									PaymentFragment.this, 
									4, 
									"Error",
									getString(R.string.stencil__enroll_payment_card_number_invalid), 
									getString(android.R.string.ok), 
									null);
							
							showDialogOnTop(dialog);
						}
					}
				}				
			} catch (JSONException e) {
				// JSON errors in the reply are only logged, so no dialog appears and no enrollment
				// starts.
				e.printStackTrace();								
			}
		}
		
		/**
		 * Same lookup as the outer method over the shared states list; returns -1 when the id is
		 * not found.
		 */
		private int getStatePosFromId(String stateId) {
			int i=0;
			for(i=0; i < states.size(); i++) {
				State state = states.get(i);
				if (state.id.equals(stateId)) {
					return i;
				}
			}
			return -1;
		}
	}	

	
}
