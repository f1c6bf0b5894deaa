/*
 * Runs the payment step of an order flow: it collects card and billing-address input, checks the
 * address with a remote service, submits the order and, on success, stores the order as a local
 * cart. Pressing Done runs the field checks and the card-type check, then ValidateAddressTask
 * sends a "VerifyAddress" message in the background. Its result may overwrite the billing fields
 * and, unless the status is "Invalid", starts SubmitOrderTask, which merges the card into the
 * order JSON held by MyOrderNavegationManager and sends a "SubmitOrder" message. The state list
 * loaded from settings is shared by every step that maps a state id to a list position, so it must
 * be loaded before the billing fields are filled.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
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
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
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
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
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

/**
 * Dialogs shown here carry ids 1 to 4 (submission error, success, invalid address, invalid card);
 * the listener methods at the bottom receive these ids.
 */
public class PaymentFragment extends BaseFragment implements  MyAlertDialogFragment.MyAlertDialogFragmentListener {

	/**
	 * Injected services: settings that hold the state list, the current profile used when saving
	 * the cart, and the messaging service that carries both the address check and the order
	 * submission.
	 */
	@Inject private CommonsService commonModuleManager;
    @Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private MessagingModuleManager messagingModuleManager;
	/**
	 * Shows the formatted order total; submitOrder later parses this text back into the card
	 * amount.
	 */
	private TextView amountPopupEditText;
	private PopupEditText cardNamePopupEditText;
	private PopupEditText cardNumberPopupEditText;
	private PopupEditText expDatePopupEditText;
	private PopupEditText verificationPopupEditText;
	
	private PopupEditText billingAddress1PopupEditText;
	private PopupEditText billingAddress2PopupEditText;
	private PopupEditText billingCityPopupEditText;
	/**
	 * Its option is an index into states, with -1 meaning no state is selected.
	 */
	private PopupEditAdapter billingStatePopupEditText;
	private PopupEditText billingZipCodePopupEditText;
	private ArrayAdapter<State> adapterStates;
    /**
     * Filled by loadSettingsData; it stays null when no "States_en" setting exists.
     */
    private ArrayList<State> states;
	
	
	
	/**
	 * Reused across submissions; submitOrder clears its Cards list before adding, so it holds
	 * exactly one card when serialized.
	 */
	private Payment mPayment = new Payment();
	
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__fragment_myorder_payment, container, false);
	}
	
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		MyOrderNavegationManager navigationManager = new MyOrderNavegationManager(getActivity());
		
		
		String title = navigationManager.getFragmentTitle(this);
		// Done runs a chain of checks: required fields, then card type, then an asynchronous
		// address check that itself starts the submission.
		ActionBarCustomizationUtil.makeActionBar(title, "Done", new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Passing true moves focus to the first field that fails.
				if(check(true)){
					
					// Only rejects numbers whose type CreditCardUtils cannot recognise; format
					// rules beyond that come from the field validators.
					if(validateCard())
					{
						//Validate
						String bAddress1 = billingAddress1PopupEditText.getText().toString();
						String bZip = billingZipCodePopupEditText.getText().toString();
						String bCity = billingCityPopupEditText.getText().toString();
						String bState = "";
						// With no state chosen the option is -1 and an empty state id is sent for
						// verification.
						int bStateOpt = billingStatePopupEditText.getOption();
						if(bStateOpt> -1)
						{
							State state = states.get(bStateOpt);
					        bState = state.id;
						}
						// The array order must match the indices read in
						// ValidateAddressTask.doInBackground: address1, zip, city, state.
						new ValidateAddressTask().execute(new String[] {bAddress1,bZip,bCity,bState});
					}else
					{
						// Dialog id 4 has no case in onPositiveClick, so OK only closes it.
						DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 4, "Error",
								getString(R.string.stencil__enroll_payment_card_number_invalid),
								getString(android.R.string.ok), null);
						showDialogOnTop(dialog);				
					}
				
				}
			}
		}, getActivity());
		

		
		amountPopupEditText = (TextView)view.findViewById(R.id.stencil__payment_amount);
		
		cardNamePopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_credit_card_name);
		cardNumberPopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_credit_card_number);
		expDatePopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_exp_date);
		verificationPopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_verification);

		
		billingAddress1PopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_adderss1);
		billingAddress2PopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_adderss2);
		billingCityPopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_city);
		billingStatePopupEditText = (PopupEditAdapter)view.findViewById(R.id.stencil__payment_billing_state);
		billingZipCodePopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_zip);
		
		
		Resources res = getResources();
		// This validator also requires a space in the name, which submitOrder relies on to split
		// first and last names.
		cardNamePopupEditText.setValidator(new CardNameValidator(res, R.string.stencil__enroll_payment_name_oncard_required, R.string.stencil__enroll_payment_name_oncard_invalid));
		cardNumberPopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_number_required));
		// Accepts only seven characters with a dash at index 2, the MM-YYYY shape that submitOrder
		// splits at the dash.
		expDatePopupEditText.setValidator(new ExpDateValidator(res, R.string.stencil__enroll_payment_exp_date_required, R.string.stencil__enroll_payment_exp_date_invalid));
		
		verificationPopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_verification_required));
		
		
		billingAddress1PopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
		
		billingCityPopupEditText.setValidator(new NameValidator(res, R.string.stencil__enroll_city_required, R.string.stencil__enroll_city_invalid));
		

		billingZipCodePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
		
		
		billingStatePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));

		
		// Masks the card number on screen without changing the text that getText returns.
		cardNumberPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
		
		
		// Must run before fillBillAddress below, since mapping the saved state id to a list
		// position searches states.
		loadSettingsData();
		

		
		// The order JSON assembled by earlier steps; billing fields default to its shipping
		// address and the totals come from its "TOTALS" entry.
		String jsonData = navigationManager.getJsonData();
		Totals mTotals = new Totals();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonData);	
			JSONObject billAddress = jsonObj.getJSONObject("Order").getJSONObject("ShippingAddress");
			fillBillAddress(billAddress); 
			mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
			
			MyOrderTotalsView mTotalsView = (MyOrderTotalsView)view.findViewById(R.id.networkbuilder__TotalsView);
			if(mTotalsView!=null)
			{
				mTotalsView.setTotals(mTotals.total, mTotals.totalPv);
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		

		// Fixed separators keep the output independent of the device locale, e.g. 1234.5 becomes
		// the currency symbol followed by " 1,234.50"; with this pattern 0.5 gives ".50", with no
		// leading digit.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();   
        symbols.setGroupingSeparator(',');   
        symbols.setDecimalSeparator('.');   
		

        DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.stencil__currency_symbol) + " #,###.00", symbols );   
		
		String total = decimalFormat.format(mTotals.total);		
		amountPopupEditText.setText(total);
		
	}

	/**
	 * Each getString throws if its key is missing, which aborts the remaining fields; Address2 is
	 * never prefilled.
	 */
	private void fillBillAddress(JSONObject billAddress) throws JSONException {
			billingAddress1PopupEditText.setText(billAddress.getString("Address1"));
			billingCityPopupEditText.setText(billAddress.getString("City"));
			billingStatePopupEditText.setOption(getStatePosFromId(billAddress.getString("State")));
			billingZipCodePopupEditText.setText(billAddress.getString("Zip"));		
		
	}

	/**
	 * Returns the index of the first state whose id equals stateId, or -1 when none matches.
	 */
	private int getStatePosFromId(String stateId) {
		int result = -1;
		for(int i=0; i< states.size();i++)
		{
			State state = states.get(i);
	        if(state.id.equals(stateId)){
	        	result = i;
	        	break;
	        }
		}
		
		return result;
	}
	
	/**
	 * Trims the text first; empty text gets the empty message, and text that fails
	 * ValidatorUtils.isValidStringName or has no space gets the invalid message, so "Ann Lee" can
	 * pass while "Ann" cannot.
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
    		boolean result = false;
    		String name = text.trim();
    		if (name.length() == 0) {
    			v.setError(emptyMessage);
    		} else if (!ValidatorUtils.isValidStringName(name) || name.indexOf(" ")<0) {
    			v.setError(invalidMessage);
    		} else {
    			result = true;
    		}

    		return result;
    	}
    }
	
	/**
	 * Checks shape only: after trimming, length 7 with the first dash at index 2, so
	 * "05-2030"-style text passes while "5-20300" fails because its dash is at index 1.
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
    		boolean result = false;
    		String name = text.trim();
    		if (name.length() == 0) {
    			v.setError(emptyMessage);
    		} else if (name.length() != 7 || name.indexOf("-")!= 2) {
    			v.setError(invalidMessage);
    		} else {
    			result = true;
    		}

    		return result;
    	}
    }
	
	/**
	 * When the type is INVALID it re-runs the number field's own validator so that field shows its
	 * state, and reports false so the caller shows the invalid-card dialog.
	 */
	private boolean validateCard() {
		boolean isValid = true;
		CreditCardUtils.CardType type = CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString());
		if(type == CreditCardUtils.CardType.INVALID)
		{
			isValid = false;
			cardNumberPopupEditText.validate();
		}
		return isValid;
	}

	/**
	 * Scans every setting and keeps the value of the last one keyed "States_en", a JSON array of
	 * objects with "id" and "description".
	 */
	private void loadSettingsData() {
		String statesValue = null;
		List<Setting> settings = commonModuleManager.getSettings();
		for(int i=0; i<settings.size(); i++) {
			Setting setting = settings.get(i);
			String key = setting.getKey();
			if (key.equals("States_en")){
				statesValue = setting.getValue();
			}
		}
		
        if(statesValue!=null)
        {
        	
        	try {
    			JSONArray statesJs = new JSONArray(statesValue);
    			// The list is assigned before parsing, so a parse error partway through leaves a
    			// partial list and no adapter on the state field.
    			states = new ArrayList<State>();
    			for(int i=0; i<statesJs.length();i++){
    				JSONObject stateObj = statesJs.getJSONObject(i);
    		        State state = new State();
    		        state.id = stateObj.getString("id");
    		        state.description = stateObj.getString("description");
    		        states.add(state);
    			}
    			// ArrayAdapter renders each State through its toString.
    			adapterStates = new ArrayAdapter<State>(getActivity(),
    					android.R.layout.simple_dropdown_item_1line, states);
    			
    			
    			
    			billingStatePopupEditText.setAdapter(adapterStates);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        	
        	
        }
	}

	/**
	 * Resets the stored order JSON to "{}" and asks the navigation manager for the first step,
	 * passing on this fragment's "MemberType" argument so the new flow keeps the member type.
	 */
	private void goInitialFragment(){
		MyOrderNavegationManager navigationManager = new MyOrderNavegationManager(getActivity());
		navigationManager.setJsonData("{}");
		Fragment fragment=null;
		try {
			fragment = navigationManager.next(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		if (fragment!=null) {
			String memberType = getArguments().getString("MemberType");
			
			
			Bundle extra = new Bundle();
			extra.putString("MemberType", memberType);
			fragment.setArguments(extra);
			
			((MainActivity)getActivity()).addFragment(fragment);
		}
	}
	
	
	/**
	 * Shows a progress dialog, runs submitOrder off the UI thread, then shows either the returned
	 * server messages or the success dialog.
	 */
	private class SubmitOrderTask extends AsyncTask<Void, Void, String> {
		private Exception exception;
		private DialogFragment progress;
	     
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_progress));
			showDialogOnTop(progress);
		}
		
		@Override protected String doInBackground(Void... params) {
	    	try {
				return submitOrder();
			} catch (LeapException e) {
				exception = e;
				e.printStackTrace();
			} catch (JSONException e) {
				exception = e;
				e.printStackTrace();
			} 
	        return null;
		}
	     
	     /**
	      * A non-empty message opens error dialog id 1; a null or empty one opens dialog id 2,
	      * whose OK restarts the flow via onPositiveClick.
	      */
	     @Override protected void onPostExecute(String message) {
	    	 	dismissDialogOnTop(progress);
	            if(message != null && !message.equals("")){
	    			DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 1, getString(R.string.stencil__dialog_Error), message,
	    					getString(android.R.string.ok), null);
	    			showDialogOnTop(dialog);
	    		}else{
	    			DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 2, getString(R.string.stencil__myorder_order), getString(R.string.stencil__myorder_success),
	    					getString(android.R.string.ok), null);
	    			showDialogOnTop(dialog);	    			
	    		}	        
	     }
	 }
	
	/**
	 * Sends the billing address for verification and decides from the reply whether to continue to
	 * SubmitOrderTask.
	 */
	private class ValidateAddressTask extends AsyncTask<String, Void, JSONArray> {
		private Exception exception;
		private DialogFragment progress;
	     
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_validationg));
			showDialogOnTop(progress);
		}
		
		@Override protected JSONArray doInBackground(String... params) {
	    	try {
	    		String sAddress1 = params[0];
	    		String sZip = params[1];
	    		String sCity = params[2];
	    		String sState = params[3];
				return validateAddress(sAddress1,sZip,sCity,sState);
			} catch (LeapException e) {
				exception = e;
				e.printStackTrace();
			} catch (JSONException e) {
				exception = e;
				e.printStackTrace();
			} 
	        return null;
		}
	     
	     /**
	      * Reads only the first result; a null or empty array skips the checks and submits
	      * directly, while a JSONException anywhere stops before submission.
	      */
	     @Override protected void onPostExecute(JSONArray resultAddresses) {
	    	 	dismissDialogOnTop(progress);
	    	 	boolean doSubmit = true;
	    	 	try {
	    	 		if(resultAddresses != null && resultAddresses.length()>0){
	    	 				    	 			
		    	 			JSONObject firstAddressResult = resultAddresses.getJSONObject(0);
		    	 			String firstAddressId = firstAddressResult.getString("Id");
		    	 			boolean validationStatusIsnull = firstAddressResult.isNull("ValidationStatus");
		    	 			boolean addressIsnull = firstAddressResult.isNull("Address");
		    	 			// A returned "Address" replaces the billing fields with the corrected
		    	 			// values before the order is built from them.
		    	 			if(!addressIsnull)
		    	 			{
			    	 			JSONObject correctedAddress = firstAddressResult.getJSONObject("Address");
			    	 			billingAddress1PopupEditText.setText(correctedAddress.getString("Address1"));
			    	 			billingZipCodePopupEditText.setText(correctedAddress.getString("Zip"));
			    	 			billingCityPopupEditText.setText(correctedAddress.getString("City"));
			    	 			billingStatePopupEditText.setOption(getStatePosFromId(correctedAddress.getString("State")));
		    	 			}
		    	 			
		    	 			
		    	 			if(!validationStatusIsnull){	    	 			
			    	 			String validationStatus = firstAddressResult.getString("ValidationStatus");	
			    				// Only the exact status "Invalid" blocks submission; the dialog
			    				// reads like "<Message> in <Id>", using the Id of the result
			    				// entry.
			    				if(validationStatus.equals("Invalid")){
			    	 				doSubmit = false;
			    	 				String errorCode = firstAddressResult.getString("ErrorCode");
			    	 				String firstAddressMessage = firstAddressResult.getString("Message");
				    				DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 3, "Error",firstAddressMessage+" in " +firstAddressId,
				    						getString(android.R.string.ok), null);
				    				showDialogOnTop(dialog);	    	 				
			    	 			}
		    	 			}
	    	 		}
					 if(doSubmit)
					 {
						 new SubmitOrderTask().execute( new Void[] {});
					 }
						    	 		
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	 	
	        
	     }
	     
		/**
		 * Same lookup as the fragment's method: first matching index, else -1.
		 */
		private int getStatePosFromId(String stateId) {
			int result = -1;
			for(int i=0; i< states.size();i++)
			{
				State state = states.get(i);
		        if(state.id.equals(stateId)){
		        	result = i;
		        	break;
		        }
			}
			
			return result;
		}
	     
	     
     
	 }
	
	/**
	 * Builds a Card from the form, stores it as the only card in mPayment, adds the payment to the
	 * order JSON and sends it; it returns the concatenated server messages, with "" meaning
	 * success.
	 */
	private String submitOrder() throws LeapException, JSONException{
		Address card_address_2 = new Address();
		Card mCard = new Card();			
		String card_name = cardNamePopupEditText.getText().toString().trim();
		// Splits at the first and last spaces, so "Mary Ann Lee" gives FirstName "Mary" and
		// LastName "Lee"; CardNameValidator guarantees a space.
		mCard.FirstName = card_name.substring(0, card_name.indexOf(" "));
		mCard.LastName = card_name.substring(card_name.lastIndexOf(" ")+1);				
		mCard.Number = cardNumberPopupEditText.getText().toString();
		String card_date = expDatePopupEditText.getText().toString();
		// Month is the text before the dash and year the text after it.
		mCard.ExpirationMonth = card_date.substring(0, card_date.indexOf("-"));
		mCard.ExpirationYear = card_date.substring(card_date.indexOf("-")+1);				
		mCard.CVV2 = verificationPopupEditText.getText().toString();				
		String amount_str = amountPopupEditText.getText().toString();
		// Strips "$" and grouping commas: "$ 1,234.50" becomes " 1234.50", and Float.parseFloat
		// ignores the surrounding whitespace, giving 1234.5.
		amount_str = amount_str.replace("$", "");
		amount_str = amount_str.replace(",", "");				
		mCard.Amount= Float.parseFloat(amount_str);
		card_address_2.Address1 = billingAddress1PopupEditText.getText().toString();
		card_address_2.Address2 = billingAddress2PopupEditText.getText().toString();		
		card_address_2.Country = "USA";
		card_address_2.County = "";
		// Expects a selected state; check() validated the state field before the flow got here.
		State state = states.get(billingStatePopupEditText.getOption());		
		card_address_2.State = state.id;
		card_address_2.City = billingCityPopupEditText.getText().toString();
		card_address_2.Zip = billingZipCodePopupEditText.getText().toString();
		
		mCard.Address_2 = card_address_2;
			
		mPayment.Cards.clear();
		mPayment.Cards.add(mCard);
		//Let do Json Request	
		JSONObject request = new JSONObject();
		String result = "";
		MyOrderNavegationManager navigationManager = new MyOrderNavegationManager(getActivity());
		try {
		// The order JSON from earlier steps gains a "Payment" entry holding the gson form of
		// mPayment.
		JSONObject orderObject = new JSONObject(navigationManager.getJsonData());	
		orderObject.put("Payment", new JSONObject(gson.toJson(mPayment)));
				
		
		

			
			// Keeps the time within 32 bits, the range of 0 to 4294967295, before building the
			// message id.
			long time = System.currentTimeMillis()%4294967296L;
			String id = new GUID(time).toString();
			SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
			subscriberMessageVO.setId(id);
			subscriberMessageVO.setMessageType("SubmitOrder");
			subscriberMessageVO.setTtl(0);
			subscriberMessageVO.setMessageEncoding("json");
			subscriberMessageVO.setContent(orderObject.toString());
			subscriberMessageVO.setPostedAt(new Date());

			MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
			StagedMessageVO messageResult  = messagingService.sendMessage(subscriberMessageVO);
			
			
			String msg = messageResult.getMessage();
			String lineBreak = System.getProperty("line.separator");
			
			result = "";
			
			
			// Each of the four response sections may carry a ResponseStatus.Message; every message
			// found is appended with a line separator, so any message marks the order as failed.
			JSONObject jsonresult = new JSONObject(msg);
			
            if(!jsonresult.isNull("Consultant")) {	            	
            	JSONObject consultanObject = jsonresult.getJSONObject("Consultant");
            	JSONObject responseStatus = consultanObject.getJSONObject("ResponseStatus");
            	if(!responseStatus.isNull("Message")) {
            		result += responseStatus.getString("Message")+lineBreak;
            		System.out.println(result);	    		
            	}
            }            
            if(!jsonresult.isNull("AutoshipOrder")) {	            	
            	JSONObject autoshipOrderObject = jsonresult.getJSONObject("AutoshipOrder");
            	JSONObject responseStatus = autoshipOrderObject.getJSONObject("ResponseStatus");
            	if(!responseStatus.isNull("Message")) {
            		result += responseStatus.getString("Message")+lineBreak;
            		System.out.println(result);	    		
            	}
            }            
            if(!jsonresult.isNull("InitialOrder")) {	            	
            	JSONObject initialOrderObject = jsonresult.getJSONObject("InitialOrder");
            	JSONObject responseStatus = initialOrderObject.getJSONObject("ResponseStatus");
            	if(!responseStatus.isNull("Message")) {
            		result += responseStatus.getString("Message")+lineBreak;
            		System.out.println(result);	    		
            	}
            }
            if(!jsonresult.isNull("Payment")) {
            	JSONObject paymentObject = jsonresult.getJSONObject("Payment");	            	
            	JSONObject responseStatus = paymentObject.getJSONObject("ResponseStatus");
            	if(!responseStatus.isNull("Message")) {
            		result += responseStatus.getString("Message")+lineBreak;
            		System.out.println(result);	    		
            	}
            }
          
            // Only when no section reported a message is the order saved locally.
            if(result.equals(""))
            {
            	JSONObject order = orderObject.getJSONObject("Order");
            	saveCardOrder(order);
            }
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	/**
	 * Writes one cart-items row per order item, keyed by the full millisecond string, then one
	 * cart row whose cart_id is only the last six digits of that string.
	 */
	private void saveCardOrder(JSONObject orderObject) {
		String cartId = String.valueOf(System.currentTimeMillis());
		
		String cartIdName=cartId.substring(cartId.length()-6, cartId.length());
		
		StencilContentUri content=new StencilContentUri(getActivity());				
		ContentValues values = new ContentValues();	
		long total = 0;
		try {
			
			JSONArray items = orderObject.getJSONArray("OrderItems");
			for(int index = 0; index< items.length(); index ++ )
			{
				ContentValues valuesItems = new ContentValues();
				JSONObject itemObject = (JSONObject) items.get(index);
				String sku = itemObject.getString("Sku");
				// Integer product per line, e.g. Qty 2 at Price 15 adds 30 to the cart total.
				total += itemObject.getInt("Qty") * itemObject.getInt("Price");
				
				
				valuesItems.put("cart_id", cartId);
				valuesItems.put("sku", sku);
				valuesItems.put("product_name", getNameProduct(sku));
				valuesItems.put("description", "");
				valuesItems.put("unit_price", String.valueOf(itemObject.getInt("Price")));
				valuesItems.put("quantity", String.valueOf(itemObject.getInt("Qty")));
				valuesItems.put("uom", "");
				valuesItems.put("catalog_id", "");
				valuesItems.put("catalog_page", "");
				valuesItems.put("customs","");
				valuesItems.put("drawable_path", "");
				valuesItems.put("buyerType","" );
				
				getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesItems);
			}
			
			
			
			// The current profile supplies the subscriber id recorded as the buyer.
			ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			
				
			values.put("cart_id", cartIdName);
			values.put("cart_type", "0");
			values.put("creation_date", String.valueOf(System.currentTimeMillis()));
			values.put("name", "MyOrder_" + String.valueOf(System.currentTimeMillis()));
			values.put("total", String.valueOf(total));
			values.put("buyerType", "0");
			values.put("buyer", profile.getSubscriberId());
			
			values.put("type_order", 1);
			// The cart is flagged as synchronized because the server already accepted the order.
			values.put("sincronized", 1);//SYNCHRONIZED
			
			getActivity().getContentResolver().insert(content.getCartsUri(), values);
				
		} catch (LeapException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the product name by SKU; if several rows match, the last one's name wins, and "" is
	 * returned when none match or the cursor is null.
	 */
	private String getNameProduct(String sku) {        
		String nameProduct = "";
		String selection = "sku=?";
		StencilContentUri content=new StencilContentUri(getActivity());
		Cursor cursor = getActivity().getContentResolver().query(content.getProductUri(), ProductQuery.PROJECTION, selection, new String[] {sku}, null);				
		if (cursor != null) {
			while (cursor.moveToNext()) {
				nameProduct = cursor.getString(ProductQuery.NAME);			
			}
			cursor.close();
		}
		return nameProduct;
	}
	
	/**
	 * Column indexes follow the PROJECTION order.
	 */
	private interface ProductQuery {
		int SKU = 0;
		int NAME = 1;		
		
		String[] PROJECTION = {
				"products.sku",
				"products.name"
		};
	}

	/**
	 * Validates the fields in order and stops at the first failure; if gotoError is set that field
	 * gets focus, and the remaining fields are still validated so they show their errors too. E.g.
	 * if the expiry field (index 2) fails, i ends at 3, focus goes to views[2], and indices 3 and
	 * 4 are validated afterwards.
	 */
	private boolean check(boolean gotoError) {
		PopupEditText[] views = { 
									
									cardNamePopupEditText,  
									cardNumberPopupEditText, 
									expDatePopupEditText, 
									verificationPopupEditText,
									billingStatePopupEditText 

								};

		boolean result = true;
		
		int i = 0;
		while(i < views.length && result) {
			result = views[i].validate();
			i++;
		}
		
		if (!result) {
			if (gotoError) {
				views[i-1].requestFocus();
			}
			
			for(; i<views.length; i++) {
				views[i].validate();
			}
		}
		
		return result;
	}
	
	/**
	 * Sends {"Addresses":[{"Id":"BillingAddress","Address":{...}}]} as a "VerifyAddress" message
	 * and returns the reply's "ResultAddr" array, or an empty array when that key is missing or
	 * null.
	 */
	private JSONArray validateAddress(	String sAddress1,
										String sZip,
										String sCity,
										String sState) throws JSONException, LeapException

	{		
		JSONArray result = new JSONArray();
		//Let do Json ValidateAddress Request	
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
		
		// Same 32-bit reduction as in submitOrder before building the message id.
		long time = System.currentTimeMillis() % 4294967296L;
		String id = new GUID(time).toString();
		SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
		lookupLeadsVO.setId(id);
		lookupLeadsVO.setMessageType("VerifyAddress");
		lookupLeadsVO.setTtl(0);
		lookupLeadsVO.setMessageEncoding("json");
		lookupLeadsVO.setContent(addressesReq.toString());
		lookupLeadsVO.setPostedAt(new Date());

		MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
		StagedMessageVO messageResult  = messagingService.sendMessage(lookupLeadsVO);
		String msg = messageResult.getMessage();
		
		
		JSONObject jsonresult = new JSONObject(msg);
		if (!jsonresult.isNull("ResultAddr")) {
				result = jsonresult.getJSONArray("ResultAddr");
		}
		
		return 	result;
	}
	

	
	
	/**
	 * Only the success dialog (id 2) acts on OK, returning to the first step of the order flow.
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
		// Do nothing
	}

	

	
}
