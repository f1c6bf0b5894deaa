/*
 * Collects an enrollee's personal details and billing, shipping and autoship addresses, then hands
 * off to the next enrollment step. The state and shipping-method pickers are filled from settings
 * JSON. Leads can be looked up and copied into the form, and usernames and addresses are checked
 * by sending JSON messages through the messaging service on background tasks. On every pause the
 * form is merged into a JSON document held by the enrollment navigation manager, and it is read
 * back from there when the view is recreated with saved state. Two checkboxes decide whether the
 * shipping and autoship addresses are edited separately or copied from billing and shipping.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.ui.enroll.entity.Lead;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.TouchyWebView;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditBirthday;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the checkbox listener itself, so onCheckedChanged tells the two address checkboxes
 * apart by object identity.
 */
@SuppressWarnings("deprecation")
public class PersonalInformationFragment extends BaseFragment implements  CompoundButton.OnCheckedChangeListener{
	/**
	 * When true, the server's message from a username check is written into the validation text.
	 * Otherwise that text keeps its "validating" label.
	 */
	public static final boolean DEBUG = true; 

	/**
	 * Used only to read the current profile when resolving the sponsor's member id.
	 */
	@Inject
    private MobileLibraryManager mobileLibraryManager;
	
	/**
	 * Supplies the messaging service through which lead lookups, username checks and address
	 * checks are sent.
	 */
	@Inject
	private MessagingModuleManager messagingModuleManager;
	
	/**
	 * Source of the settings list (states and shipping methods) and of the terms-and-conditions
	 * file path.
	 */
	@Inject
	private CommonsService commonModuleManager;
	
	/**
	 * Consulted first on Next. An expired purchase triggers the purchase notice and skips every
	 * later step of the button.
	 */
	@Inject
	private AuthenticatorService authenticatorService;
	
	/**
	 * Read only for the feed prefix string used to build the terms feed id.
	 */
	@Inject
	private Application application;
	
	private PopupEditText namePopupEditText; 
	private PopupEditText lastNamePopupEditText;		
	private PopupEditText phonePopupEditText;
	private PopupEditText emailPopupEditText;
	private PopupEditText usernamePopupEditText;	
	private PopupEditBirthday birthdayPopupEditText;	
	private PopupEditAdapter shippingMethodPopupEditText;	
	/**
	 * Made visible when a username check starts; it shows the progress label and, in debug mode,
	 * the server's reply.
	 */
	private TextView usernameValidationText;	
	
	/**
	 * Billing address, which is always entered. It is copied into the shipping fields whenever the
	 * shipping checkbox is unchecked.
	 */
	private PopupEditText billingAddress1PopupEditText;
	private PopupEditText billingAddress2PopupEditText;
	private PopupEditText billingCityPopupEditText;
	private PopupEditAdapter billingStatePopupEditText;
	private PopupEditText billingZipCodePopupEditText;
	
	/**
	 * Shipping address. It is edited directly only while cbShipping is checked; otherwise it is
	 * overwritten from billing.
	 */
	private PopupEditText shippingAddress1PopupEditText;
	private PopupEditText shippingAddress2PopupEditText;
	private PopupEditText shippingCityPopupEditText;
	private PopupEditAdapter shippingStatePopupEditText;
	private PopupEditText shippingZipCodePopupEditText;
	
	/**
	 * Autoship address. It is edited directly only while cbAutoshipping is checked; otherwise it
	 * is overwritten from shipping. It is saved under AutoshipOrder, not Consultant.
	 */
	private PopupEditText autoshippingAddress1PopupEditText;
	private PopupEditText autoshippingAddress2PopupEditText;
	private PopupEditText autoshippingCityPopupEditText;
	private PopupEditAdapter autoshippingStatePopupEditText;
	private PopupEditText autoshippingZipCodePopupEditText;
	
	/**
	 * Containers for the separate address forms. They start hidden and follow the checked state of
	 * cbShipping and cbAutoshipping.
	 */
	private LinearLayout shippingAddressLayout;
	private LinearLayout autoshippingAddressLayout;
	private CheckBox cbShipping;
	private CheckBox cbAutoshipping;
	
	/**
	 * Starts the lead lookup for the current sponsorId.
	 */
	private Button lookupPopupEditText;

	/**
	 * Must be checked before Next will validate and continue.
	 */
	private CheckBox disclaimer;
	private TouchyWebView disclaimerWebView;
				
	/**
	 * States parsed from the States_en setting. A picker's option index is an index into this
	 * list, and one adapter shares the list among the billing, shipping and autoship pickers.
	 */
	private ArrayList<State> states;	
	private ArrayAdapter<State> adapterStates;	
	
	/**
	 * Parsed from the ShippingMethods setting. The selected index, not the method id, is what gets
	 * saved as ShipMethod.
	 */
	private ArrayList<ShippingMethod> shippingMethods;
	private ArrayAdapter<ShippingMethod> adapterShippingMethods;
	
	/**
	 * Rebuilt each time a non-empty lead list comes back.
	 */
	private ArrayAdapter<Lead> adapterLeads;
	
	/**
	 * Starts as the signed-in member's id and is replaced by a chosen lead's sponsor. It is sent
	 * as both EnrollerID and SponsorID and is the lead-lookup key.
	 */
	private String sponsorId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_enroll_personal_information, container, false);		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Each handler builds its own manager from the activity. This one supplies the title and,
		// on restore, the saved JSON.
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());		
		final String title =  enm.getFragmentTitle(this);
		getActivity().setTitle(title);
		
		// The Next action runs in this order: purchase-expiration check, disclaimer check, field
		// validation, copying of addresses not edited separately, then an asynchronous address
		// check whose completion opens the next fragment.
		ActionBarCustomizationUtil.makeActionBar(title, "Next", new View.OnClickListener() {
			@Override
			public void onClick(View v) {															
				if (authenticatorService.validatePurchaseExpiration()) {
					BaseFragmentActivity.notifyPurchase();
				} else if (disclaimer.isChecked()) {
					// check(true) also moves focus to the first invalid field, so the user lands
					// on the error.
					if(check(true)){
						// An unchecked box means the address matches the previous one, so it is
						// copied just before the values are read. Autoship copying follows
						// shipping copying, so when both boxes are unchecked the billing values
						// flow through to autoship.
						if(!cbShipping.isChecked())
							fillInitialOrderShippingAddressFromBilling();
						
						if(!cbAutoshipping.isChecked())
							fillInitialOrderAutoShippingAddressFromShipping();
						
						String bAddress1 = billingAddress1PopupEditText.getText().toString();
						String bZip = billingZipCodePopupEditText.getText().toString();
						String bCity = billingCityPopupEditText.getText().toString();
						int bStateOpt = billingStatePopupEditText.getOption();
						// Option -1 means no state was chosen, and an empty id is sent instead.
						// For example, option 4 sends states.get(4).id.
						String bState = bStateOpt > -1 ? states.get(bStateOpt).id : "";
						
						String sAddress1 = shippingAddress1PopupEditText.getText().toString();
						String sZip = shippingZipCodePopupEditText.getText().toString();
						String sCity = shippingCityPopupEditText.getText().toString();
						int sStateOpt = shippingStatePopupEditText.getOption();
						String sState = sStateOpt > -1 ? states.get(sStateOpt).id : "";

						 // Shipping values go first and billing second, because
						 // ValidateAddressTask reads them by position.
						 new ValidateAddressTask().execute(sAddress1, sZip, sCity, sState,bAddress1, bZip, bCity, bState);
					}
					
				} else {
					// Shown when the legal statement checkbox is unchecked.
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PersonalInformationFragment.this, getResources(), "Please accept legal statement");
					showDialogOnTop(dialog);			
				}				
			}
		}, getActivity());
		
		shippingAddressLayout = (LinearLayout) view.findViewById(R.id.sponsorship_shipping_address_layout);
		autoshippingAddressLayout = (LinearLayout) view.findViewById(R.id.sponsorship_autoshipping_address_layout);
		
		// Hidden to match the copied-address mode; onCheckedChanged shows each form only when its
		// box gets checked.
		shippingAddressLayout.setVisibility(View.GONE);
		autoshippingAddressLayout.setVisibility(View.GONE);
		
		cbShipping = (CheckBox) view.findViewById(R.id.shipping_address_cb);
		cbAutoshipping = (CheckBox) view.findViewById(R.id.autoshipping_address_cb);
		
		cbShipping.setOnCheckedChangeListener(this);
		cbAutoshipping.setOnCheckedChangeListener(this);
		
		  lookupPopupEditText = (Button) view.findViewById(R.id.stencil__enroll_personal_lookup_leads);
		  lookupPopupEditText.setOnClickListener(new View.OnClickListener() {  
		   @Override
		   public void onClick(View v) {
		    // Uses sponsorId as it stands at click time, which may already be a previously chosen
		    // lead's sponsor.
		    new LookupLeadsTask().execute(sponsorId);
		   }
		  });
		  
		namePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_personal_firstname);		
		lastNamePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_personal_lastname);		
		phonePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_personal_phone);
		emailPopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_personal_email);				
		birthdayPopupEditText = (PopupEditBirthday) view.findViewById(R.id.stencil__enroll_personal_birthday);
		shippingMethodPopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_personal_shipping_method);
		
		usernamePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_personal_username);
		// The username is checked on the server each time the field loses focus, not on every
		// keystroke.
		usernamePopupEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String userName = usernamePopupEditText.getText().toString();
					new ValidateNamespaceTask().execute(userName);					
				}					
			}
		});
		usernameValidationText = (TextView) view.findViewById(R.id.stencil__enroll_personal_username_validation);
				
		billingAddress1PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_billing_adderss1);
		billingAddress2PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_billing_adderss2);
		billingCityPopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_billing_city);
		billingStatePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_billing_state);
		billingZipCodePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_billing_zip);

		shippingAddress1PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_shipping_adderss1);
		shippingAddress2PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_shipping_adderss2);
		shippingCityPopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_shipping_city);
		shippingStatePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_shipping_state);
		shippingZipCodePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_shipping_zip);
		
		autoshippingAddress1PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_autoshipping_adderss1);
		autoshippingAddress2PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_autoshipping_adderss2);
		autoshippingCityPopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_autoshipping_city);
		autoshippingStatePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_autoshipping_state);
		autoshippingZipCodePopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_autoshipping_zip);
		
		
		TouchyWebView tosWebView = (TouchyWebView) view.findViewById(R.id.terms_wv);
		tosWebView.loadUrl("file:///android_res/raw/promoter.htm");
				
		Resources res = getResources(); 		
		// Each validator's string resources hold the messages shown when the field is empty or
		// malformed.
		namePopupEditText.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
		lastNamePopupEditText.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
		phonePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__authenticator_firstname_required));
		// Formats the phone number as it is typed, following the device locale's conventions.
		phonePopupEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		emailPopupEditText.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));		
		usernamePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__authenticator_username_required));		
		birthdayPopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_birthdate_required));
		billingAddress1PopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
		billingCityPopupEditText.setValidator(new NameValidator(res, R.string.stencil__enroll_city_required, R.string.stencil__enroll_city_invalid));
		billingZipCodePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
		billingStatePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));
		shippingAddress1PopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
		shippingCityPopupEditText.setValidator(new NameValidator(res, R.string.stencil__enroll_city_required, R.string.stencil__enroll_city_invalid));
		shippingZipCodePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
		shippingStatePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));
		autoshippingAddress1PopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
		autoshippingCityPopupEditText.setValidator(new NameValidator(res, R.string.stencil__enroll_city_required, R.string.stencil__enroll_city_invalid));
		autoshippingZipCodePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
		autoshippingStatePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));
		
		 // WebView
	   disclaimer = (CheckBox) view.findViewById(R.id.sponsorship_disclaimer_agree_cb);
	   disclaimerWebView = (TouchyWebView) view.findViewById(R.id.stencil__enroll_disclaimer);
	   // The disclaimer is HTML, rendered with JavaScript enabled and a transparent background so
	   // it sits on the form's own background.
	   disclaimerWebView.getSettings().setJavaScriptEnabled(true);
	   disclaimerWebView.getSettings().setSaveFormData(true);
	   disclaimerWebView.getSettings().setBuiltInZoomControls(true);
	   disclaimerWebView.setBackgroundColor(getResources().getColor(android.R.color.transparent)); 
	   
	   disclaimerWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	   InputStream is;
		
	   // A terms file path from the commons service is preferred. Without one, the bundled asset
	   // enroll_terms_conditions.txt is read.
	   String pathEnrollTermsCondition = getPathEnrollTermConditions();
	   try {
		   if(pathEnrollTermsCondition != null){
			   is = new FileInputStream(pathEnrollTermsCondition);
		   }
		   else{
			   is = getActivity().getAssets().open("enroll_terms_conditions.txt");  
		   }
		   
		   int size = is.available();  
		   
		   // Read the entire asset into a local byte buffer.
	       byte[] buffer = new byte[size];  
	       is.read(buffer);  
	       is.close();  
	       // Convert the buffer into a string.
	       String data = new String(buffer);
	       // A null base URL with the text/html type renders the loaded text as an HTML page.
	       disclaimerWebView.loadDataWithBaseURL(null, data, "text/html","UTF-8", null);
		} catch (FileNotFoundException e) {
			// Read failures are only logged, and the disclaimer view is then left without content.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
	    }
	     
		// Must run after the pickers are looked up, because it attaches adapters to them. It must
		// also run before setData, which maps saved state ids back to list positions.
		loadSettingsData();
		// Defaults the sponsor to the signed-in member. It is an empty string when no matching
		// account exists.
		sponsorId = getCurrentMemberId();
		
		// The form is restored only on recreation. A first display starts blank even if the
		// navigation JSON already holds data.
		if(savedInstanceState != null ) {
			String jsonData = enm.getJsonData();
			try {
				setData(jsonData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves the form into the navigation manager's JSON on every pause, so moving between steps
	 * keeps what was typed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String jsonData = enm.getJsonData();	
		
		try {
			// The stored document must parse as a JSON object. If it does not, the exception is
			// logged and the unchanged string is written back below.
			JSONObject jsonObj = new JSONObject(jsonData);
			JSONObject jsonPersonalInfo =  getJsonData();
			jsonObj.put("Consultant", jsonPersonalInfo);			
				
			// A missing or null AutoshipOrder gets a new object. An existing one is updated in
			// place, so keys other than ShipMethod and AutoshipAddress survive.
			if(jsonObj.isNull("AutoshipOrder")){
				JSONObject jsonAutoShipOrder = getAutoShipOrderData(null);				
				jsonObj.put("AutoshipOrder", jsonAutoShipOrder);				
			}
			else{
				JSONObject autoshipOrder = jsonObj.getJSONObject("AutoshipOrder");
				JSONObject jsonAutoShipOrder = getAutoShipOrderData(autoshipOrder);
				jsonObj.put("AutoshipOrder", jsonAutoShipOrder);
			}
			
			jsonData = jsonObj.toString();
			enm.setJsonData(jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		enm.setJsonData(jsonData);		
	}

	/**
	 * Builds the Consultant object from the current field values. The addresses are nested as
	 * BillAddress and ShipAddress, with each state stored by id.
	 */
	private JSONObject getJsonData() throws JSONException{
		// MemberType comes from the fragment arguments and is also passed to the next fragment.
		// When absent it becomes an empty string.
		String memberType = getArguments().getString("MemberType");
		if(memberType == null)
			memberType = "";
		
		int billStateOpt = billingStatePopupEditText.getOption();
		int shipStateOpt = shippingStatePopupEditText.getOption();
		
	    JSONObject billAddressJson = new JSONObject();		    
	    billAddressJson.put("Address1", billingAddress1PopupEditText.getText().toString());
	    billAddressJson.put("Address2", billingAddress2PopupEditText.getText().toString());
	    // County is always empty and Country is fixed to USA. Only the picker-backed State needs
	    // converting from an option index to an id.
	    billAddressJson.put("County", "");
	    billAddressJson.put("Zip", billingZipCodePopupEditText.getText().toString());
	    billAddressJson.put("City", billingCityPopupEditText.getText().toString());
	    billAddressJson.put("State", billStateOpt > -1 ? states.get(billStateOpt).id : "");
	    billAddressJson.put("Country", "USA");	   
	    
	    JSONObject shipAddressJson = new JSONObject();		    
	    shipAddressJson.put("Address1", shippingAddress1PopupEditText.getText().toString());
	    shipAddressJson.put("Address2", shippingAddress2PopupEditText.getText().toString());
	    shipAddressJson.put("County", "");
	    shipAddressJson.put("Zip", shippingZipCodePopupEditText.getText().toString());
	    shipAddressJson.put("City", shippingCityPopupEditText.getText().toString());
	    shipAddressJson.put("State", shipStateOpt > -1 ? states.get(shipStateOpt).id : "");
	    shipAddressJson.put("Country", "USA");
	    
	    JSONObject consultantJson = new JSONObject();		    
	    consultantJson.put("FirstName", namePopupEditText.getText().toString());
	    consultantJson.put("LastName", lastNamePopupEditText.getText().toString());
	    consultantJson.put("UserName", usernamePopupEditText.getText().toString());
	    consultantJson.put("Password", "");
	    consultantJson.put("Gener", "Male");
	    consultantJson.put("MemberType", memberType);
	    consultantJson.put("Email", emailPopupEditText.getText().toString());
	    consultantJson.put("Phone", phonePopupEditText.getText().toString());	    
	    consultantJson.put("SubscriptionType", "");
	    consultantJson.put("BillAddress",billAddressJson);
	    consultantJson.put("ShipAddress",shipAddressJson);
	    // Both ids take the current sponsorId, so choosing a lead changes both.
	    consultantJson.put("EnrollerID", sponsorId);
	    consultantJson.put("SponsorID", sponsorId);
	    consultantJson.put("BirthDate", birthdayPopupEditText.getText().toString());
	    
	    return consultantJson;
	}
	
	/**
	 * The inverse of getJsonData and getAutoShipOrderData: it refills every field from the saved
	 * document. Any missing key throws JSONException and stops the restore, leaving the fields set
	 * so far in place.
	 */
	private void setData(String data) throws JSONException{
		JSONObject dataJson = new JSONObject(data);
		
		JSONObject jsonData = dataJson.getJSONObject("Consultant");
		
		namePopupEditText.setText(jsonData.getString("FirstName"));
		lastNamePopupEditText.setText(jsonData.getString("LastName"));
		phonePopupEditText.setText(jsonData.getString("Phone"));
		emailPopupEditText.setText(jsonData.getString("Email"));		
		usernamePopupEditText.setText(jsonData.getString("UserName"));
		birthdayPopupEditText.setText(jsonData.getString("BirthDate"));		
		// ShipMethod was saved as a string, and org.json's getInt converts numeric strings, so "2"
		// becomes option 2.
		shippingMethodPopupEditText.setOption(dataJson.getJSONObject("AutoshipOrder").getInt("ShipMethod"));

		billingAddress1PopupEditText.setText(jsonData.getJSONObject("BillAddress").getString("Address1"));
		billingAddress2PopupEditText.setText(jsonData.getJSONObject("BillAddress").getString("Address2"));
		// States were saved by id and are mapped back to list positions here. An unknown id gives
		// -1.
		billingStatePopupEditText.setOption(getStatePosFromId(jsonData.getJSONObject("BillAddress").getString("State")));
		billingCityPopupEditText.setText(jsonData.getJSONObject("BillAddress").getString("City"));
		billingZipCodePopupEditText.setText(jsonData.getJSONObject("BillAddress").getString("Zip"));
		
		shippingAddress1PopupEditText.setText(jsonData.getJSONObject("ShipAddress").getString("Address1"));
		shippingAddress2PopupEditText.setText(jsonData.getJSONObject("ShipAddress").getString("Address2"));
		shippingStatePopupEditText.setOption(getStatePosFromId(jsonData.getJSONObject("ShipAddress").getString("State")));
		shippingCityPopupEditText.setText(jsonData.getJSONObject("ShipAddress").getString("City"));
		shippingZipCodePopupEditText.setText(jsonData.getJSONObject("ShipAddress").getString("Zip"));
		
		JSONObject asOrder = dataJson.getJSONObject("AutoshipOrder");
		
		autoshippingAddress1PopupEditText.setText(asOrder.getJSONObject("AutoshipAddress").getString("Address1"));
		autoshippingAddress2PopupEditText.setText(asOrder.getJSONObject("AutoshipAddress").getString("Address2"));
		autoshippingStatePopupEditText.setOption(getStatePosFromId(asOrder.getJSONObject("AutoshipAddress").getString("State")));
		autoshippingCityPopupEditText.setText(asOrder.getJSONObject("AutoshipAddress").getString("City"));
		autoshippingZipCodePopupEditText.setText(asOrder.getJSONObject("AutoshipAddress").getString("Zip"));		
	}
	
	/**
	 * Linear search by id that returns the first matching position, or -1. It needs states to be
	 * loaded.
	 */
	private int getStatePosFromId(String stateId){
		State state;
		for(int i = 0; i < states.size(); i++){
			state = states.get(i);
			if(state.id.equals(stateId))
				return i;
		}
		return -1;
	}
	
/**
 * The same search by description, used for leads, whose states arrive as names rather than ids.
 */
private int getStatePosFromName(String stateName){
		
		for(int i = 0; i < states.size(); i++){
			State state = states.get(i);
			if(state.description.equals(stateName))
				return i;
		}
		return -1;
	}
	
	/**
	 * Returns the corporate id of the first subscribed account whose code equals the ACCOUNT_CODE
	 * resource. If no account matches, or the profile service throws LeapException, it returns "".
	 */
	private String getCurrentMemberId() {
		String memberId = "";
		
		try {
			ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			List<SubscribedAccount> suscribedAccountVOList = profile.getSubscribedAccounts();
			SubscribedAccountVO suscribedAccountVO;
			for(int index = 0; index < suscribedAccountVOList.size(); index++){
				suscribedAccountVO = suscribedAccountVOList.get(index);
				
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
	 * Scans the settings for States_en and ShippingMethods. The loop does not stop on a match, so
	 * with duplicate keys the later entry wins. Each value must be a JSON array of objects with id
	 * and description. A missing key or malformed JSON leaves that picker without an adapter, and
	 * parse errors are only logged.
	 */
	private void loadSettingsData(){
		String statesValue = null;
		String shippingMethodsValue = null;
		List<Setting> settings = commonModuleManager.getSettings();
		
		Setting setting;
		for(int i = 0; i < settings.size(); i++){			
			setting = settings.get(i);	
			
			if(setting.getKey().equals("States_en"))
				statesValue = setting.getValue();
			
			if(setting.getKey().equals("ShippingMethods"))
				shippingMethodsValue = setting.getValue();
		}	
		
		if(statesValue != null){
			try {
				JSONArray statesJs = new JSONArray(statesValue);
				states = new ArrayList<State>();
				
				JSONObject stateObj;
				State state;
				for(int i=0; i<statesJs.length(); i++){					
					stateObj = statesJs.getJSONObject(i);
					state = new State();
					state.id = stateObj.getString("id");
					state.description = stateObj.getString("description");
					
					states.add(state);						
				}
				
				// One adapter is shared by all three state pickers, so they list the same entries
				// in the same order. This keeps option indexes interchangeable in the copy
				// methods.
				adapterStates = new ArrayAdapter<State>(getActivity(), android.R.layout.simple_dropdown_item_1line, states);
				billingStatePopupEditText.setAdapter(adapterStates);
				shippingStatePopupEditText.setAdapter(adapterStates);
				autoshippingStatePopupEditText.setAdapter(adapterStates);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}		
		
		if(shippingMethodsValue != null){
			try {
				JSONArray shippingMethodsValueJs = new JSONArray(shippingMethodsValue);
				shippingMethods = new ArrayList<ShippingMethod>();
				
				JSONObject shippingMethodObj;
				ShippingMethod shippingMethod;
				for(int i=0; i<shippingMethodsValueJs.length(); i++){					
					shippingMethodObj = shippingMethodsValueJs.getJSONObject(i);
					shippingMethod = new ShippingMethod();
					shippingMethod.id = shippingMethodObj.getString("id");
					shippingMethod.description = shippingMethodObj.getString("description");
					
					shippingMethods.add(shippingMethod);						
				}
				
				adapterShippingMethods = new ArrayAdapter<ShippingMethod>(getActivity(), android.R.layout.simple_dropdown_item_1line, shippingMethods);
				shippingMethodPopupEditText.setAdapter(adapterShippingMethods);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}		
	}	

	/**
	 * Validates the required fields in screen order and returns false if any fails. The first loop
	 * stops at the first failure with i one past it. For example, if phone (index 2) fails, the
	 * loop exits with i = 3 and views[2] gets focus; indexes 3 to 9 are then validated too.
	 */
	private boolean check(boolean takeFocus) {
		// PopupEditBirthday and PopupEditAdapter instances go into this array, so both must be
		// PopupEditText subtypes. Shipping and autoship fields are not part of this check.
		PopupEditText [] views = new PopupEditText[] {
			namePopupEditText,
			lastNamePopupEditText,
			phonePopupEditText,
			emailPopupEditText,
			birthdayPopupEditText,
			usernamePopupEditText,
			billingAddress1PopupEditText,
			billingCityPopupEditText,
			billingStatePopupEditText,
			billingZipCodePopupEditText
		};

		boolean valid = true;
		int i = 0;
		for (; i < views.length && valid; i++) {
			valid = views[i].validate();
		}

		if (!valid) {
			// With takeFocus false, the errors are marked without moving focus.
			if (takeFocus)
				views[i-1].requestFocus();
			// Validate the remaining fields so all their errors are shown
			for (; i < views.length; i++)
				views[i].validate();
		
			return valid;
		}
		
		return valid;
	}
	
	/**
	 * Fetches leads off the main thread and, when any come back, lists them in a dialog; tapping
	 * one fills the form. The task is its own dialog click and cancel listener, and it keeps the
	 * list so a tapped position maps back to a Lead.
	 */
	private class LookupLeadsTask extends AsyncTask<String, Void, ArrayList<Lead>> implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener{
		private Exception exception;
		private DialogFragment progress;
		private ArrayList<Lead> leadsList;

		/**
		 * Shows an untitled progress dialog until onPostExecute dismisses it.
		 */
		protected void onPreExecute(){
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);						
		}
		
		@Override
        protected ArrayList<Lead> doInBackground(String... params) {
			ArrayList<Lead> list = null;
			try {
				String sponsorId = params[0];								
				list = lookupLeads(sponsorId);			
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}		 
			
			return list;
        }
     
		protected void onPostExecute(ArrayList<Lead> leadsList) {			
			    dismissDialogOnTop(progress);
			    // A null or empty result just closes the progress dialog.
			    if(leadsList != null && leadsList.size() > 0){
			    	this.leadsList = leadsList;			    	
			    	
			    	adapterLeads = new ArrayAdapter<Lead>(getActivity(), android.R.layout.simple_dropdown_item_1line, leadsList);
			    	
			    	AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setAdapter(adapterLeads, this) 
					.setOnCancelListener(this)
					.create();			

					dialog.show();
			    }				
        }

		/**
		 * Cancelling leaves the form untouched.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {		
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {						
				// which is the row position in adapterLeads. That adapter wraps this same list, so
				// which indexes leadsList directly.
				Lead value = leadsList.get(which);				
				setData(value);		
		}
	}
	
/**
 * Sends a LookupLeads message with the sponsor id and parses the reply's Leads array into Lead
 * objects. A reply without Leads gives an empty list. A JSON or messaging error is logged and
 * returns the leads parsed before it.
 */
private ArrayList<Lead> lookupLeads(String sponsorId) {
	    ArrayList<Lead> leadsList = new ArrayList<Lead>();
	    
	    JSONObject lookupLeadsJS = new JSONObject();
		try {
			lookupLeadsJS.put("SponsorId", sponsorId);			

			// Keeps the clock value below 2^32 to seed the GUID; the remainder wraps about every
			// 49.7 days.
			long time = System.currentTimeMillis() % 4294967296L;
			String id = new GUID(time).toString();

			SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
			
			lookupLeadsVO.setId(id);
			lookupLeadsVO.setMessageType("LookupLeads");
			lookupLeadsVO.setTtl(0);
			lookupLeadsVO.setMessageEncoding("json");
			lookupLeadsVO.setContent(lookupLeadsJS.toString());
			lookupLeadsVO.setPostedAt(new Date());	
			
			MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();			
			// sendMessage returns the reply directly, which is why this runs from doInBackground.
			StagedMessageVO result = messagingService.sendMessage(lookupLeadsVO);
			
			String msg = result.getMessage();
			
			JSONObject jsonresult = new JSONObject(msg);			
			
			if(!jsonresult.isNull("Leads")){
				
				JSONArray leads = jsonresult.getJSONArray("Leads");	
				
				for(int i=0; i<leads.length(); i++){					
					JSONObject leadObj = leads.getJSONObject(i);
					
					Lead lead = new Lead();
					// Every field is read with getString, so a lead missing any listed key throws
					// and ends parsing at that lead.
					lead.id = leadObj.getString("Id");
					lead.firstName = leadObj.getString("FirstName");
					lead.lastName = leadObj.getString("LastName");
					lead.email = leadObj.getString("Email");
					lead.phone = leadObj.getString("Phone");
					
					JSONObject billingAddress = leadObj.getJSONObject("BillingAddress");
					
					lead.billingAddress1 = billingAddress.getString("Address1");
					lead.billingAddress2 = billingAddress.getString("Address2");
					lead.billingAddress3 = billingAddress.getString("Address3");
					lead.billingCity = billingAddress.getString("City");
					lead.billingCountry = billingAddress.getString("Country");
					lead.billingZip = billingAddress.getString("Zip");				
					lead.billingState = billingAddress.getString("State");
					
					JSONObject shippingAddress = leadObj.getJSONObject("ShippingAddress");
					
					lead.shippingAddress1 = shippingAddress.getString("Address1");
					lead.shippingAddress2 = shippingAddress.getString("Address2");
					lead.shippingAddress3 = shippingAddress.getString("Address3");
					lead.shippingCity = shippingAddress.getString("City");
					lead.shippingCountry = shippingAddress.getString("Country");
					lead.shippingZip = shippingAddress.getString("Zip");				
					lead.shippingState = shippingAddress.getString("State");
					
					lead.sponsorId = leadObj.getString("SponsorId");
					lead.sponsorUserName = leadObj.getString("SponsorUserName");
					lead.requestedNamespace = leadObj.getString("RequestedNamespace");
					lead.enrolled= leadObj.getString("Enrolled");					
					lead.createdAt = leadObj.getString("CreatedAt");					
					
					leadsList.add(lead);	
				}				
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (LeapException e) {
			e.printStackTrace();
		}	

		return leadsList;
	}

	
	/**
	 * Copies a lead into the personal, billing and shipping fields; birthday and autoship fields
	 * are left as they are. States are matched by description, with -1 if the name is unknown. The
	 * lead's sponsor replaces sponsorId, so later saves and lookups use it.
	 */
	public void setData(Lead lead) {
		namePopupEditText.setText(lead.firstName);
		lastNamePopupEditText.setText(lead.lastName);
		phonePopupEditText.setText(lead.phone);
		emailPopupEditText.setText(lead.email);
		
		// The username field takes the lead's requested namespace.
		usernamePopupEditText.setText(lead.requestedNamespace);
		
		billingAddress1PopupEditText.setText(lead.billingAddress1);
		billingAddress2PopupEditText.setText(lead.billingAddress2);
		billingStatePopupEditText.setOption(getStatePosFromName(lead.billingState));
		billingCityPopupEditText.setText(lead.billingCity);
		billingZipCodePopupEditText.setText(lead.billingZip);
		
		shippingAddress1PopupEditText.setText(lead.shippingAddress1);
		shippingAddress2PopupEditText.setText(lead.shippingAddress2);
		shippingStatePopupEditText.setOption(getStatePosFromName(lead.shippingState));
		shippingCityPopupEditText.setText(lead.shippingCity);
		shippingZipCodePopupEditText.setText(lead.shippingZip);
		
		sponsorId = lead.sponsorId;		
	}

	/**
	 * Checks a username on the server and reports the result in usernameValidationText. Focus
	 * returns to the username field when the name is not reported as available.
	 */
	private class ValidateNamespaceTask extends AsyncTask<String, Void, JSONObject>{
		private Exception exception;		

		protected void onPreExecute(){
			usernameValidationText.setVisibility(View.VISIBLE);
			usernameValidationText.setText(getString(R.string.stencil__enroll_validationg));						
		}
		
		@Override
        protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			try {
				String userName = params[0];								
				object = validateNamespace(userName);		
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}							
			return object;
        }
     
		/**
		 * A null result, from a messaging or JSON failure, leaves the "validating" text showing.
		 */
		protected void onPostExecute(JSONObject jsonresult) {			
			if(jsonresult != null)
			try {							
				
				// A missing Available counts as 0, meaning unavailable. For example,
				// {"Available":1} leaves focus alone, while {} or {"Available":0} sends focus
				// back.
				int resultavalible = 0; 
				if(jsonresult.has("Available")){
					resultavalible = jsonresult.getInt("Available");					
				}
				
				if(resultavalible == 0)
					usernamePopupEditText.requestFocus();
				
				// Message and ResponseStatus, with its three fields, are required. If any is
				// missing, the exception is logged after focus has already moved, and the text is
				// not updated.
				String message = jsonresult.getString("Message");					
		
				JSONObject status = jsonresult.getJSONObject("ResponseStatus"); 			
				@SuppressWarnings("unused")
				String errorCode = status.getString("ErrorCode");
				@SuppressWarnings("unused")
				String messageStatus =  status.getString("Message");
				@SuppressWarnings("unused")
				String stackTree =  status.getString("StackTrace");					
				
				if(DEBUG){					
					usernameValidationText.setText(message);					
				}									
			} catch (JSONException e) {
				e.printStackTrace();
			}								
        }
	}
		
	/**
	 * Sends a NamespaceValidation message with the username and returns the parsed reply, or null
	 * when sending or parsing fails.
	 */
	private JSONObject validateNamespace(String namespaceUser) {
	    JSONObject jsonresult = null;
	    
	    JSONObject lookupLeadsJS = new JSONObject();
		try {
			lookupLeadsJS.put("NamespaceUser", namespaceUser);			

			long time = System.currentTimeMillis() % 4294967296L;
			String id = new GUID(time).toString();

			SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
			
			lookupLeadsVO.setId(id);
			lookupLeadsVO.setMessageType("NamespaceValidation");
			lookupLeadsVO.setTtl(0);
			lookupLeadsVO.setMessageEncoding("json");
			lookupLeadsVO.setContent(lookupLeadsJS.toString());
			lookupLeadsVO.setPostedAt(new Date());			
		
			MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();			
			StagedMessageVO result = messagingService.sendMessage(lookupLeadsVO);
			String msg = result.getMessage();
			
			jsonresult = new JSONObject(msg);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (LeapException e) {
			e.printStackTrace();
		}	

		return jsonresult;
	}
	
	
	/**
	 * Sends the shipping and billing addresses for verification behind a progress dialog, then
	 * moves to the next enrollment fragment.
	 */
	private class ValidateAddressTask extends AsyncTask<String, Void, JSONArray>{
		private Exception exception;
		private DialogFragment progress;

		protected void onPreExecute(){
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_validationg));
			showDialogOnTop(progress);						
		}
		
		@Override
        protected JSONArray doInBackground(String... params) {
			JSONArray result = null;
			try {
				String sAddress1 = params[0];
				String sZip = params[1];
				String sCity = params[2];
				String sState = params[3];
				// Billing values are optional and follow the shipping ones
				boolean more = params.length > 4;
				// For example, four params give empty billing strings, and eight give the billing
				// values from positions 4 to 7.
				String bAddress1 = more ? params[4]: "";
				String bZip = more ? params[5]: "";
				String bCity = more ? params[6]: "";
				String bState = more ? params[7]: "";
				
				result = validateAddress(sAddress1,sZip,sCity,sState, bAddress1,bZip,bCity,bState);
			} catch (LeapException e) {
				exception = e;
				e.printStackTrace();
			} catch (JSONException e) {
				exception = e;
				e.printStackTrace();
			}		 
			
			return result;
        }
     
		/**
		 * After the progress dialog closes, the navigation manager creates the next fragment. That
		 * fragment receives this fragment's MemberType argument before the activity adds it.
		 */
		protected void onPostExecute(JSONArray resultAddresses) {			
			    dismissDialogOnTop(progress);		
			    
			    boolean firstOk = true;
			    boolean secondOk = true;			    
			    
			    if(firstOk && secondOk){					
					EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
					
					try {
						// Failures while building the next fragment are only logged, leaving the
						// user on this screen.
						Fragment fragment = enm.next(PersonalInformationFragment.this);
						String memberType = getArguments().getString("MemberType");
						
						Bundle extra = new Bundle();
						extra.putString("MemberType", memberType);
						fragment.setArguments(extra);
						
						((MainActivity)getActivity()).addFragment(fragment);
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
	}

	
	/**
	 * Builds
	 * {"Addresses":[{"Id":"ShippingAddress","Address":{...}},{"Id":"BillingAddress","Address":{...}}]}
	 * and sends it as a VerifyAddress message. It returns the reply's ResultAddr array, or an
	 * empty array when that key is absent or null. Each address is included only when its first
	 * line is non-null, and an empty string still counts.
	 */
	private JSONArray validateAddress(String sAddress1, String sZip, String sCity, String sState, String bAddress1, String bZip, String bCity, String bState) throws JSONException, LeapException{
		JSONArray result = new JSONArray();
				
		JSONArray addresses = new JSONArray();
		
		JSONObject addressShippingJS = new JSONObject();
		JSONObject addressBillingJS = new JSONObject();
		
		JSONObject objectShippingJS = new JSONObject();
		JSONObject objectBillingJS = new JSONObject();
		
		
		JSONObject addressesReq = new JSONObject();		
		
		if(sAddress1 != null){			
			addressShippingJS.put("Address1", sAddress1);
			addressShippingJS.put("Zip", sZip);
			addressShippingJS.put("City", sCity);
			addressShippingJS.put("State", sState);
			
			objectShippingJS.put("Id", "ShippingAddress");
			objectShippingJS.put("Address", addressShippingJS);
			addresses.put(objectShippingJS);	
		}
		
		if(bAddress1 != null){			
			addressBillingJS.put("Address1", bAddress1);
			addressBillingJS.put("Zip", bZip);
			addressBillingJS.put("City", bCity);
			addressBillingJS.put("State", bState);			
			
			objectBillingJS.put("Id", "BillingAddress");
			objectBillingJS.put("Address", addressBillingJS);
			addresses.put(objectBillingJS);	
		}
		
		addressesReq.put("Addresses", addresses);
		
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
		StagedMessageVO messageResult = messagingService.sendMessage(lookupLeadsVO);
		
		String msg = messageResult.getMessage();		
		
		JSONObject jsonresult = new JSONObject(msg);
		
		if(!jsonresult.isNull("ResultAddr")){
			result = jsonresult.getJSONArray("ResultAddr");	
			
		}			
		
		return result;
	}

	/**
	 * Writes ShipMethod and AutoshipAddress into the given order object, or into a new one when it
	 * is null, and returns it. ShipMethod is the picker index as a string: the third method gives
	 * "2", and no selection gives "-1".
	 */
	private JSONObject getAutoShipOrderData(JSONObject jsonAutoShipOrder) throws JSONException{		
		int autoshipStateOpt = autoshippingStatePopupEditText.getOption();
		int shipMethodOpt = shippingMethodPopupEditText.getOption();
		
	    JSONObject autoShipAddressJson = new JSONObject();		    
	    autoShipAddressJson.put("Address1", autoshippingAddress1PopupEditText.getText().toString());
	    autoShipAddressJson.put("Address2", autoshippingAddress2PopupEditText.getText().toString());
	    autoShipAddressJson.put("County", "");
	    autoShipAddressJson.put("Zip", autoshippingZipCodePopupEditText.getText().toString());
	    autoShipAddressJson.put("City", autoshippingCityPopupEditText.getText().toString());
	    autoShipAddressJson.put("State", autoshipStateOpt > -1 ? states.get(autoshipStateOpt).id : "");
	    autoShipAddressJson.put("Country", "USA");
	    
	    if(jsonAutoShipOrder == null)
	    	jsonAutoShipOrder = new JSONObject();
	    
	    jsonAutoShipOrder.put("ShipMethod", String.valueOf(shipMethodOpt));
	    jsonAutoShipOrder.put("AutoshipAddress", autoShipAddressJson);
	    	   	    
	    return jsonAutoShipOrder;
	}
	
	
	/**
	 * Copies billing into shipping field by field. The state is copied only when billing has one;
	 * otherwise shipping keeps its previous choice. Indexes carry over because both pickers share
	 * the states adapter.
	 */
	private void fillInitialOrderShippingAddressFromBilling(){
		shippingAddress1PopupEditText.setText(billingAddress1PopupEditText.getText());
		shippingAddress2PopupEditText.setText(billingAddress2PopupEditText.getText());
		shippingCityPopupEditText.setText(billingCityPopupEditText.getText());
		shippingZipCodePopupEditText.setText(billingZipCodePopupEditText.getText());
		
		int stateOpt = billingStatePopupEditText.getOption();		
		if(stateOpt > -1)
			shippingStatePopupEditText.setOption(stateOpt);				
	}
	
	/**
	 * The same copy from shipping to autoship. On Next it runs after the shipping copy, so when
	 * both boxes are unchecked the values chain from billing through shipping to autoship.
	 */
	private void fillInitialOrderAutoShippingAddressFromShipping(){
		autoshippingAddress1PopupEditText.setText(shippingAddress1PopupEditText.getText());
		autoshippingAddress2PopupEditText.setText(shippingAddress2PopupEditText.getText());
		autoshippingCityPopupEditText.setText(shippingCityPopupEditText.getText());
		autoshippingZipCodePopupEditText.setText(shippingZipCodePopupEditText.getText());
		
		int stateOpt = shippingStatePopupEditText.getOption();
		
		if(stateOpt > -1)
			autoshippingStatePopupEditText.setOption(stateOpt);				
	}
	
	/**
	 * Empties the autoship fields so a separately entered address starts blank; the state picker
	 * is cleared through its text.
	 */
	private void clearInitialOrderAutoShippingAddress(){
		autoshippingAddress1PopupEditText.setText("");
		autoshippingAddress2PopupEditText.setText("");
		autoshippingStatePopupEditText.setText("");
		autoshippingCityPopupEditText.setText("");
		autoshippingZipCodePopupEditText.setText("");		
	}
	
	/**
	 * Empties the shipping fields. The state picker is set to the first option rather than to
	 * none.
	 */
	private void clearInitialOrderShippingAddress(){
		shippingAddress1PopupEditText.setText("");
		shippingAddress2PopupEditText.setText("");
		shippingCityPopupEditText.setText("");
		shippingZipCodePopupEditText.setText("");
		shippingStatePopupEditText.setOption(0);
	}

	/**
	 * Checking a box opens a separate address form. Unchecking hides it and refills it by copying,
	 * so hidden fields always hold the copied address.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if(buttonView == cbShipping){
			if(isChecked){
				clearInitialOrderShippingAddress();
				shippingAddressLayout.setVisibility(View.VISIBLE);
			} else {
				fillInitialOrderShippingAddressFromBilling();
				shippingAddressLayout.setVisibility(View.GONE);
			}
		} else if (buttonView == cbAutoshipping){
			if(isChecked){
				
				// With a separate shipping address, the autoship form starts from it; otherwise it
				// starts blank.
				if(cbShipping.isChecked())
					fillInitialOrderAutoShippingAddressFromShipping();
				else
					clearInitialOrderAutoShippingAddress();
														
				autoshippingAddressLayout.setVisibility(View.VISIBLE);
			} else {
				// Unchecking copies from shipping, whether shipping is separate or itself copied
				// from billing.
				fillInitialOrderAutoShippingAddressFromShipping();
				autoshippingAddressLayout.setVisibility(View.GONE);
			}			
		}
		
	}
	
	/**
	 * Builds the brand feed id from the FEED_PREFIX string plus "_Brand" and asks the commons
	 * service for that feed's terms file path. A null path makes onViewCreated use the bundled
	 * asset.
	 */
	private String getPathEnrollTermConditions(){
		final String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		final String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");
	
		return commonModuleManager.getEnrollTermsConditions(brandFeedId);
	}
}
