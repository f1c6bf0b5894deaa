/*
 * Collects the buyer's name, contact details, shipping method and shipping and billing addresses
 * for an order, then checks the addresses with the server before moving to the next order step.
 * The order itself lives as a JSON string held by MyOrderNavegationManager: onResume reads it back
 * into the form, and onPause writes the form into it through toJson. If that JSON has no saved
 * shipping address, SearchMemberTask asks the server for the member's details and fills the form.
 * Pressing Next runs check, then ValidateAddressTask, which can rewrite address fields from the
 * server's corrections and only advances when no address comes back "Invalid".
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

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
import com.nordenia.networkbuilder.core.common.entity.ShippingAddress;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to the "different address" check box, which decides whether the billing block is
 * shown or mirrored from the shipping block.
 */
public class MyOrderInfoFragment extends BaseFragment implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * The three injected services are used only from background tasks and helpers: messaging for
	 * the SearchMember and VerifyAddress requests, commons for the settings lists, and the mobile
	 * library for the member's profile.
	 */
	@Inject
	private MessagingModuleManager messagingModuleManager;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private MobileLibraryManager mobileLibraryManager;

	/**
	 * Slide-up panel showing the order total and PV; it is filled from the stored JSON's TOTALS
	 * entry on every resume.
	 */
	protected MyOrderTotalsView mTotalsView;
	protected Totals mTotals = new Totals();
	private PopupEditText namePopupEditText;
	private PopupEditText lastNamePopupEditText;
	private PopupEditText emailPopupEditText;
	private PopupEditText phonePopupEditText;
	private PopupEditAdapter shippingMethodPopupEditText;
	private PopupEditText shippingAddress1PopupEditText;
	private PopupEditText shippingAddress2PopupEditText;
	private PopupEditText shippingCityPopupEditText;
	private PopupEditAdapter shippingStatePopupEditText;
	private PopupEditText shippingZipCodePopupEditText;
	private PopupEditText billingAddress1PopupEditText;
	private PopupEditText billingAddress2PopupEditText;
	private PopupEditText billingCityPopupEditText;
	private PopupEditAdapter billingStatePopupEditText;
	private PopupEditText billingZipCodePopupEditText;
	private ArrayAdapter<ShippingMethod> adapterShippingMethods;
	private ArrayAdapter<State> adapterStates;
	/**
	 * Parsed from the "States_en" setting; both state pickers share one adapter over this list, so
	 * a picker option is an index into it and stays null if that setting is absent.
	 */
	private ArrayList<State> states;
	/**
	 * Parsed from the "ShippingMethods" setting; the shipping method picker's option indexes this
	 * list when toJson stores the chosen method id.
	 */
	private ArrayList<ShippingMethod> shippingMethods;
	/**
	 * Checked means the billing block is visible and edited separately; unchecked means the
	 * billing block is hidden and kept as a copy of the shipping block.
	 */
	private CheckBox rgAutoshipping;
	private LinearLayout billingAddressLayout;
	/**
	 * Set by searchMember from the current profile and written into the order by toJson, so it
	 * stays null until a member search has run.
	 */
	private String corporateID;

	/**
	 * Only inflates the layout; all views are found and wired in onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_myorder_shippig_information,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
		// The Next button in the action bar starts the hand-off: it syncs billing when it is
		// hidden, validates the visible fields, and only then sends both addresses to the server.
		ActionBarCustomizationUtil.makeActionBar(title, "Next", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the box unchecked the billing fields are hidden, so they are refreshed from
				// shipping before being sent for verification.
				if (!rgAutoshipping.isChecked()) {
					fillInitialOrderBillingAddressFromShipping();
				}
				// Passing true moves focus to the first field that fails; the order of the two
				// addresses matters because doInBackground reads shipping from index 0 and billing
				// from index 1.
				if (check(true)) {
					new ValidateAddressTask().execute(
							getShippingAddress(), 
							getBillingAddress());
				}

			}
		}, getActivity());

		billingAddressLayout = (LinearLayout) view
				.findViewById(R.id.sponsorship_billing_address_layout);
		// Starts hidden to match the unchecked box; onCheckedChanged toggles it later.
		billingAddressLayout.setVisibility(View.GONE);

		namePopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_personal_firstname);
		lastNamePopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_personal_lastname);
		phonePopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_personal_phone);
		emailPopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_personal_email);
		// Email and phone are shown only when the "TO_NB" session flag is set; the flag is cleared
		// right away, and "TO_NB_DATA" is reset to "{}", so the fields show only on the first view
		// after it was set.
		String fromNb = "TO_NB";
		boolean fromNbCheckin = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getBoolean(fromNb, false);
		if(fromNbCheckin) {
			emailPopupEditText.setVisibility(View.VISIBLE);
			phonePopupEditText.setVisibility(View.VISIBLE);
			getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean(fromNb, false).commit();
			getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", "{}").commit();
		} else {
			emailPopupEditText.setVisibility(View.GONE);
			phonePopupEditText.setVisibility(View.GONE);
		}
		shippingMethodPopupEditText = (PopupEditAdapter) view
				.findViewById(R.id.stencil__myorder_personal_shipping_method);
		shippingAddress1PopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_shipping_adderss1);
		shippingAddress2PopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_shipping_adderss2);
		shippingCityPopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_shipping_city);
		shippingStatePopupEditText = (PopupEditAdapter) view
				.findViewById(R.id.stencil__myorder_shipping_state);
		shippingZipCodePopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_shipping_zip);
		billingAddress1PopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_billing_adderss1);
		billingAddress2PopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_billing_adderss2);
		billingCityPopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_billing_city);
		billingStatePopupEditText = (PopupEditAdapter) view
				.findViewById(R.id.stencil__myorder_billing_state);
		billingZipCodePopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__myorder_billing_zip);

		// Validators
		Resources res = getResources();
		// Billing validators are attached here even though check does not run them; only the
		// shipping, name, phone, email and method fields are checked on Next.
		billingAddress1PopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_address_required));
		billingCityPopupEditText.setValidator(new NameValidator(res,
				R.string.stencil__enroll_city_required,
				R.string.stencil__enroll_city_invalid));
		billingZipCodePopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_zip_required));
		billingStatePopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_state_required));
		shippingAddress1PopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_address_required));
		shippingCityPopupEditText.setValidator(new NameValidator(res,
				R.string.stencil__enroll_city_required,
				R.string.stencil__enroll_city_invalid));
		shippingZipCodePopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_zip_required));
		shippingStatePopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_state_required));
		shippingMethodPopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__enroll_shipping_method_required));
		phonePopupEditText.setValidator(new EmptyValidator(res,
				R.string.stencil__authenticator_firstname_required));
		// Reformats the typed digits as a phone number while the user types.
		phonePopupEditText
				.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		// Setting the differente address of shipping.
		rgAutoshipping = (CheckBox) view
				.findViewById(R.id.cbDifferentAddress);
		// Registered after the view lookups because onCheckedChanged uses the billing layout and
		// both address blocks.
		rgAutoshipping.setOnCheckedChangeListener(this);
		// Must run after the state and shipping method pickers are found, since it attaches their
		// adapters.
		loadSettingsData();
		
		
		
		mTotalsView = (MyOrderTotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
		
		// slideIn makes the totals panel visible as soon as it starts, so the panel is on screen
		// while it animates up.
		final Animation slideIn = AnimationUtils.loadAnimation(getActivity(),
				R.animator.slide_in_up);
		slideIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mTotalsView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		// slideOut hides the panel only when it ends, so it stays visible while it animates down.
		final Animation slideOut = AnimationUtils.loadAnimation(getActivity(),
				R.animator.slide_out_down);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mTotalsView.setVisibility(View.GONE);
			}
		});

		Button closeBtn = (Button)mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTotalsView.startAnimation(slideOut);
			}
		});

		Button totalsBtn = (Button)view.findViewById(R.id.networkbuilder__myorder_totals_button);
		totalsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTotalsView.startAnimation(slideIn);
			}
		});
	}

	/**
	 * Restores the form from the stored order JSON each time the fragment comes back to the
	 * foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
		String jsonData = enm.getJsonData();
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonData);
			JSONObject order = jsonObj.getJSONObject("Order");
			// No saved shipping address means the form has never been filled for this order, so
			// the member's details are fetched from the server instead of read back.
			if (order.isNull("ShippingAddress")) {
				new SearchMemberTask().execute();
			} else {
				fillData(order);
			}
			// Reads totals into a local variable, so the mTotals field is not updated here; only
			// the totals view receives the values.
			Totals mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
			mTotalsView.setTotals(mTotals.total, mTotals.totalPv);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Each key read with getString must be present or JSONException ends the fill; the state id is
	 * turned into a picker index, and an unknown id gives -1.
	 */
	private void fillData(JSONObject order) throws JSONException {
		namePopupEditText.setText(order.getString("FirstName"));
		lastNamePopupEditText.setText(order.getString("LastName"));
		emailPopupEditText.setText(order.getString("Email"));
		phonePopupEditText.setText(order.getString("Phone"));
		JSONObject shipAddress = order.getJSONObject("ShippingAddress");
		shippingAddress1PopupEditText.setText(shipAddress.getString("Address1"));
		shippingAddress2PopupEditText.setText(shipAddress.getString("Address2"));
		shippingStatePopupEditText.setOption(getStatePosFromId(shipAddress
				.getString("State")));
		shippingCityPopupEditText.setText(shipAddress.getString("City"));
		shippingZipCodePopupEditText.setText(shipAddress.getString("Zip"));
		// Billing is hidden on first load, so it is mirrored from the restored shipping address.
		fillInitialOrderBillingAddressFromShipping();
	}

	/**
	 * Saves the form into the shared order JSON so the next step, or a later onResume, sees the
	 * edits; a NullPointerException while the fragment is torn down is ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
			enm.setJsonData(toJson());
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Scans every setting; if a key appears more than once, the last value wins.
	 */
	private void loadSettingsData() {
		JSONArray statesJs = null;
		JSONArray shippingMethodsValueJs = null;
		String statesValue = null;
		String shippingMethodsValue = null;
		List<Setting> settings = commonModuleManager.getSettings();
		for (int i = 0; i < settings.size(); i++) {
			Setting setting = settings.get(i);
			if (setting.getKey().equals("States_en")) {
				statesValue = setting.getValue();
			}
			if (setting.getKey().equals("ShippingMethods")) {
				shippingMethodsValue = setting.getValue();
			}
		}
		// A parse error partway through leaves the list partly filled but no adapter attached to
		// the pickers.
		if (statesValue != null) {
			try {
				statesJs = new JSONArray(statesValue);
				states = new ArrayList<State>();
				for (int i = 0; i < statesJs.length(); i++) {
					JSONObject stateObj = statesJs.getJSONObject(i);
					State state = new State();
					state.id = stateObj.getString("id");
					state.description = stateObj.getString("description");
					states.add(state);
				}
				// The same adapter backs both state pickers, so an index taken from one picker can
				// be set on the other, as the copy helpers do.
				adapterStates = new ArrayAdapter<State>(getActivity(),
						android.R.layout.simple_dropdown_item_1line, states);
				billingStatePopupEditText.setAdapter(adapterStates);
				shippingStatePopupEditText.setAdapter(adapterStates);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (shippingMethodsValue != null) {
			try {
				shippingMethodsValueJs = new JSONArray(shippingMethodsValue);
				shippingMethods = new ArrayList<ShippingMethod>();
				for (int i = 0; i < shippingMethodsValueJs.length(); i++) {
					JSONObject shippingMethodObj = shippingMethodsValueJs
							.getJSONObject(i);
					ShippingMethod shippingMethod = new ShippingMethod();
					shippingMethod.id = shippingMethodObj.getString("id");
					shippingMethod.description = shippingMethodObj
							.getString("description");
					shippingMethods.add(shippingMethod);
				}
				adapterShippingMethods = new ArrayAdapter<ShippingMethod>(
						getActivity(),
						android.R.layout.simple_dropdown_item_1line,
						shippingMethods);
				shippingMethodPopupEditText
						.setAdapter(adapterShippingMethods);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks the fields in list order, stopping at the first failure.
	 */
	private boolean check(boolean takeFocus) {
		PopupEditText views[] = {
				namePopupEditText, 
				lastNamePopupEditText, 
				phonePopupEditText,
				emailPopupEditText, 
				shippingMethodPopupEditText,
				shippingAddress1PopupEditText, 
				shippingCityPopupEditText,
				shippingStatePopupEditText, 
				shippingZipCodePopupEditText };
		boolean valid = true;
		int i = 0;
		// Stops at the first failure, so i ends one past the failing field: if views[2] fails, i
		// becomes 3 and focus goes to views[2].
		while ((i < views.length) && valid) {
			valid = views[i].validate();
			i++;
		}
		if (!valid) {
			if (takeFocus) {
				views[i - 1].requestFocus();
			}
			// The remaining fields are still validated, so every invalid field shows its error,
			// not just the first one.
			for (; i < views.length; i++)
				views[i].validate();
			return valid;
		}
		return valid;
	}

	/**
	 * Copies the billing block into the shipping block, and the state by option index, which both
	 * pickers share.
	 */
	private void fillInitialOrderShippingAddressFromBilling() {
		shippingAddress1PopupEditText.setText(billingAddress1PopupEditText
				.getText());
		shippingAddress2PopupEditText.setText(billingAddress2PopupEditText
				.getText());
		shippingStatePopupEditText
				.setOption(billingStatePopupEditText.getOption());
		shippingCityPopupEditText.setText(billingCityPopupEditText.getText());
		shippingZipCodePopupEditText.setText(billingZipCodePopupEditText
				.getText());
	}

	/**
	 * Copies the shipping block into the hidden billing block so both addresses sent for
	 * verification match when the user has not entered a separate one.
	 */
	private void fillInitialOrderBillingAddressFromShipping() {
		billingAddress1PopupEditText.setText(shippingAddress1PopupEditText
				.getText());
		billingAddress2PopupEditText.setText(shippingAddress2PopupEditText
				.getText());
		billingStatePopupEditText
				.setOption(shippingStatePopupEditText.getOption());
		billingCityPopupEditText.setText(shippingCityPopupEditText.getText());
		billingZipCodePopupEditText.setText(shippingZipCodePopupEditText
				.getText());
	}

	/**
	 * Resets the state picker to option 0, which is the first state in the list, not an empty
	 * choice.
	 */
	private void clearInitialOrderShippingAddress() {
		shippingAddress1PopupEditText.setText("");
		shippingAddress2PopupEditText.setText("");
		shippingStatePopupEditText.setOption(0);
		shippingCityPopupEditText.setText("");
		shippingZipCodePopupEditText.setText("");
	}

	/**
	 * Builds {"Addresses":[...]} with a "ShippingAddress" entry and then a "BillingAddress" entry;
	 * each entry is skipped only when its Address1 is null, and an empty string still adds it.
	 */
	private JSONArray validateAddress(String sAddress1, String sZip,
			String sCity, String sState, String bAddress1, String bZip,
			String bCity, String bState) throws JSONException, LeapException {
		JSONArray result = new JSONArray();
		JSONArray addresses = new JSONArray();
		JSONObject addressShippingJS = new JSONObject();
		JSONObject addressBillingJS = new JSONObject();
		JSONObject objectShippingJS = new JSONObject();
		JSONObject objectBillingJS = new JSONObject();
		JSONObject addressesReq = new JSONObject();
		if (sAddress1 != null) {
			addressShippingJS.put("Address1", sAddress1);
			addressShippingJS.put("Zip", sZip);
			addressShippingJS.put("City", sCity);
			addressShippingJS.put("State", sState);
			objectShippingJS.put("Id", "ShippingAddress");
			objectShippingJS.put("Address", addressShippingJS);
			addresses.put(objectShippingJS);
		}
		if (bAddress1 != null) {
			addressBillingJS.put("Address1", bAddress1);
			addressBillingJS.put("Zip", bZip);
			addressBillingJS.put("City", bCity);
			addressBillingJS.put("State", bState);
			objectBillingJS.put("Id", "BillingAddress");
			objectBillingJS.put("Address", addressBillingJS);
			addresses.put(objectBillingJS);
		}
		addressesReq.put("Addresses", addresses);
		// Reducing the time modulo 2^32 keeps the GUID seed within 32 bits, so a reading of
		// 4294967300 ms becomes 4.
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
		// Blocking network call, so this method must run off the main thread; it is called only
		// from ValidateAddressTask.doInBackground.
		StagedMessageVO messageResult = messagingService.sendMessage(lookupLeadsVO);
		String msg = messageResult.getMessage();
		JSONObject jsonresult = new JSONObject(msg);
		// A reply without "ResultAddr" gives an empty array, which the caller treats as nothing to
		// correct or reject.
		if (!jsonresult.isNull("ResultAddr")) {
			result = jsonresult.getJSONArray("ResultAddr");
		}
		return result;
	}

	/**
	 * Returns the list position of the state whose id matches, or -1 when none does; for example,
	 * an id at position 4 of states returns 4.
	 */
	private int getStatePosFromId(String stateId) {
		for (int i = 0; i < states.size(); i++) {
			State state = states.get(i);
			if (state.id.equals(stateId))
				return i;
		}
		return -1;
	}

	/**
	 * Sends a SearchMember request built from the form's name and email and the current member's
	 * corporate id, and returns the raw reply text.
	 */
	private String searchMember() throws JSONException, LeapException {
		JSONObject lookupLeadsJS = new JSONObject();
		// setting the corporate ID.
		corporateID = getCurrentMemberId();
		// Requires the fragment arguments to contain "MemberType"; ValidateAddressTask passes the
		// same value on to the next step.
		String memberType = getArguments().getString("MemberType");
		String email = emailPopupEditText.getText().toString();
		String name = namePopupEditText.getText().toString();
		String lastName = lastNamePopupEditText.getText().toString();
		lookupLeadsJS.put("MemberType", memberType);
		lookupLeadsJS.put("CorporateID", corporateID);
		lookupLeadsJS.put("FirstName", name);
		lookupLeadsJS.put("LastName", lastName);
		lookupLeadsJS.put("Email", email);
		String jsonRequest = lookupLeadsJS.toString();
		Log.d("SearchMemberRequest", jsonRequest);
		long time = System.currentTimeMillis() % 4294967296L;
		String id = new GUID(time).toString();
		SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
		lookupLeadsVO.setId(id);
		lookupLeadsVO.setMessageType("SearchMember");
		lookupLeadsVO.setTtl(0);
		lookupLeadsVO.setMessageEncoding("json");
		lookupLeadsVO.setContent(jsonRequest);
		lookupLeadsVO.setPostedAt(new Date());
		MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
		StagedMessageVO result = messagingService.sendMessage(lookupLeadsVO);
		String msg = result.getMessage();
		Log.d("SearchMemberResponse", msg);
		return msg;
	}

	/**
	 * Runs searchMember in the background behind a progress dialog and fills the form from the
	 * reply.
	 */
	private class SearchMemberTask extends
			AsyncTask<String, Void, String> {

		private DialogFragment progress;
		private Exception exception;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Any failure is kept in exception and turns into a null result, which
				// onPostExecute skips.
				return searchMember();
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * The progress dialog is dismissed before parsing, so it closes even if parsing fails.
		 */
		@Override
		protected void onPostExecute(String message) {
			dismissDialogOnTop(progress);
			try {
				if (message != null) {
					JSONObject jsonResult = new JSONObject(message);
					if (!jsonResult.isNull("Consumers")) {
						JSONArray consumers = jsonResult
								.getJSONArray("Consumers");
						// The form is filled only when exactly one consumer matches; zero or
						// several matches leave the fields as they were.
						if (consumers.length() == 1) {
							JSONObject consumer = consumers.getJSONObject(0);
							namePopupEditText.setText(consumer
									.getString("FirstName"));
							lastNamePopupEditText.setText(consumer
									.getString("LastName"));
							emailPopupEditText.setText(consumer
									.getString("Email"));
							phonePopupEditText.setText(consumer
									.getString("Phone"));
							JSONObject billAddress = consumer
									.getJSONObject("BillAddress");
							billingAddress1PopupEditText
									.setText(billAddress.getString("Address1"));
							billingAddress2PopupEditText
									.setText(billAddress.getString("Address2"));
							billingStatePopupEditText
									.setOption(getStatePosFromId(billAddress
											.getString("State")));
							billingCityPopupEditText.setText(billAddress
									.getString("City"));
							billingZipCodePopupEditText.setText(billAddress
									.getString("Zip"));
							JSONObject shipAddress = consumer
									.getJSONObject("ShipAddress");
							shippingAddress1PopupEditText.setText(shipAddress
									.getString("Address1"));
							shippingAddress2PopupEditText.setText(shipAddress
									.getString("Address2"));
							shippingStatePopupEditText
									.setOption(getStatePosFromId(shipAddress
											.getString("State")));
							shippingCityPopupEditText.setText(shipAddress
									.getString("City"));
							shippingZipCodePopupEditText.setText(shipAddress
									.getString("Zip"));
							// A consumer with no shipping street and zip gets the billing address
							// copied into shipping, so the shipping block is not left empty.
							if (shipAddress.getString("Address1").equals("")
									&& shipAddress.getString("Zip").equals("")) {
								fillInitialOrderShippingAddressFromBilling();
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
	 * Sends the shipping and billing addresses to VerifyAddress in the background, applies any
	 * corrected addresses to the form, and advances to the next step only if no result is
	 * "Invalid".
	 */
	private class ValidateAddressTask extends
			AsyncTask<ShippingAddress, Void, JSONArray> {
		private DialogFragment progress;
		private Exception exception;

		@Override
		protected void onPreExecute() {
			String message = getString(R.string.stencil__enroll_validationg);
			progress = MyProgressDialogFragment.newInstance(message);
			showDialogOnTop(progress);
		}

		@Override
		protected JSONArray doInBackground(ShippingAddress... params) {
			try {
				String sAddress1 = params[0].Address1;
				String sZip = params[0].Zip;
				String sCity = params[0].City;
				String sState = params[0].State;
				// With one parameter the billing values are empty strings, not null, so
				// validateAddress still adds a billing entry.
				String bAddress1 = params.length > 1 ? params[1].Address1 : "";
				String bZip = params.length > 1 ? params[1].Zip : "";
				String bCity = params.length > 1 ? params[1].City : "";
				String bState = params.length > 1 ? params[1].State : "";
				return validateAddress(sAddress1, sZip, sCity, sState,
						bAddress1, bZip, bCity, bState);
			} catch (LeapException e2) {
				exception = e2;
				e2.printStackTrace();
			} catch (JSONException e2) {
				exception = e2;
				e2.printStackTrace();
			}
			return null;
		}

		/**
		 * Each result is handled by its position in the array: a non-null "Address" overwrites the
		 * form's street, zip, city and state, and a "ValidationStatus" of "Invalid" shows an alert
		 * built from "ErrorCode" and "Message".
		 */
		@Override
		protected void onPostExecute(JSONArray resultAddresses) {
			dismissDialogOnTop(progress);
			// The flags start true and are cleared only by an "Invalid" status, so a result
			// without a status, or any other status, does not block moving on.
			boolean firstOk = true;
			boolean secondOk = true;
			try {
				if (resultAddresses != null && resultAddresses.length() > 0) {
					JSONObject firstAddressResult = resultAddresses
							.getJSONObject(0);
					String firstAddressId = firstAddressResult.getString("Id");
					boolean validationStatusIsnull = firstAddressResult
							.isNull("ValidationStatus");
					boolean addressIsnull = firstAddressResult.isNull("Address");
					if (!addressIsnull) {
						JSONObject correctedAddress = firstAddressResult
								.getJSONObject("Address");
						billingAddress1PopupEditText.setText(correctedAddress
								.getString("Address1"));
						billingZipCodePopupEditText.setText(correctedAddress
								.getString("Zip"));
						billingCityPopupEditText.setText(correctedAddress
								.getString("City"));
						billingStatePopupEditText.setText(correctedAddress
								.getString("State"));
					}
					if (!validationStatusIsnull) {
						String firstAddressStatus = firstAddressResult
								.getString("ValidationStatus");
						if (firstAddressStatus.equals("Invalid")) {
							firstOk = false;
							String firstAddressErrorCode = firstAddressResult
									.getString("ErrorCode");
							String firstAddressMessage = firstAddressResult
									.getString("Message");
							// Request code 1 with the result's Id as the title; the message joins
							// error code and text with "-", such as "E12-Bad zip" from "E12" and
							// "Bad zip".
							DialogFragment dialog = MyAlertDialogFragment
									.newInstance(
											MyOrderInfoFragment.this,
											1,
											firstAddressId,
											firstAddressErrorCode + "-"
													+ firstAddressMessage,
											getString(android.R.string.ok),
											null);
							showDialogOnTop(dialog);
						}
					}
				}
				if (resultAddresses != null && resultAddresses.length() > 1) {
					JSONObject secondAddressResult = resultAddresses
							.getJSONObject(1);
					String secondddressId = secondAddressResult.getString("Id");
					boolean validationStatusIsnull = secondAddressResult
							.isNull("ValidationStatus");
					boolean addressIsnull = secondAddressResult
							.isNull("Address");
					if (!addressIsnull) {
						JSONObject correctedAddress = secondAddressResult
								.getJSONObject("Address");
						shippingAddress1PopupEditText
								.setText(correctedAddress
										.getString("Address1"));
						shippingZipCodePopupEditText
								.setText(correctedAddress.getString("Zip"));
						shippingCityPopupEditText.setText(correctedAddress
								.getString("City"));
						shippingStatePopupEditText.setText(correctedAddress
								.getString("State"));
					}
					if (!validationStatusIsnull) {
						String secondAddressStatus = secondAddressResult
								.getString("ValidationStatus");
						if (secondAddressStatus.equals("Invalid")) {
							secondOk = false;
							String secondAddressErrorCode = secondAddressResult
									.getString("ErrorCode");
							String secondAddressMessage = secondAddressResult
									.getString("Message");
							DialogFragment dialog = MyAlertDialogFragment
									.newInstance(
											MyOrderInfoFragment.this,
											1,
											secondddressId,
											secondAddressErrorCode
													+ "-"
													+ secondAddressMessage,
											getString(android.R.string.ok),
											null);
							showDialogOnTop(dialog);
						}
					}
				}
				// Both results must pass before the next fragment is created and given the same
				// "MemberType" argument.
				if (firstOk && secondOk) {
					MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
					Fragment fragment;
					try {
						fragment = enm.next(MyOrderInfoFragment.this);
						String memberType = getArguments().getString(
								"MemberType");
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
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the corporate id of the first subscribed account whose code equals the app's
	 * ACCOUNT_CODE string, or an empty string when none matches or the profile lookup throws
	 * LeapException.
	 */
	private String getCurrentMemberId() {
		String memberId = "";
		try {
			ProfileVO profile = mobileLibraryManager.getProfileService()
					.getCurrentProfile();
			List<SubscribedAccount> suscribedAccountVOList = profile
					.getSubscribedAccounts();
			for (int index = 0; index < suscribedAccountVOList.size(); index++) {
				SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList
						.get(index);
				if (suscribedAccountVO.getAccountCode().equals(
						getString(R.string.ACCOUNT_CODE))) {
					memberId = suscribedAccountVO.getCorporateId();
					break;
				}
			}
		} catch (LeapException e) {
		}

		return memberId;
	}

	/**
	 * Get shipping address.
	 */
	protected ShippingAddress getShippingAddress() {

		// Builds the address from the shipping fields; the state option is turned into a state id
		// through the states list.
		ShippingAddress shippingAdresss = new ShippingAddress();

		// Set shipping address
		int shipStateOpt = shippingStatePopupEditText.getOption();
		shippingAdresss.Address1 = shippingAddress1PopupEditText.getText().toString();
		shippingAdresss.Address2 = shippingAddress2PopupEditText.getText().toString();
		shippingAdresss.City = shippingCityPopupEditText.getText().toString();
		// An option of -1 means no state is chosen and gives an empty id; otherwise the option
		// indexes states, such as option 2 giving states.get(2).id.
		shippingAdresss.State = shipStateOpt > -1 ? states.get(shipStateOpt).id : "";
		shippingAdresss.Zip = shippingZipCodePopupEditText.getText().toString();
		// The country is always set to "USA" for both addresses.
		shippingAdresss.Country = "USA";
		
		return shippingAdresss;

	}

	/**
	 * Mirrors getShippingAddress for the billing fields, using the same states list for the state
	 * option.
	 */
	protected ShippingAddress getBillingAddress() {

		ShippingAddress shippingAdresss = new ShippingAddress();

		// Set billing address
		int billStateOpt = billingStatePopupEditText.getOption();
		shippingAdresss.Address1 = billingAddress1PopupEditText.getText().toString();
		shippingAdresss.Address2 = billingAddress2PopupEditText.getText().toString();
		shippingAdresss.City = billingCityPopupEditText.getText().toString();
		shippingAdresss.State = billStateOpt > -1 ? states.get(billStateOpt).id : "";
		shippingAdresss.Zip = billingZipCodePopupEditText.getText().toString();
		shippingAdresss.Country = "USA";

		return shippingAdresss;

	}

	/**
	 * Merges the form into the stored order JSON and returns the new string; on a JSON error the
	 * stored string is returned unchanged.
	 */
	public String toJson() {
		getArguments().getString("MemberType");
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
		String jsonData = enm.getJsonData();
		JSONObject totals;
		try {
			// TOTALS is taken out before the Gson round trip and put back afterwards, so it
			// appears in the returned JSON whatever SubmitOrder keeps.
			totals = new JSONObject(jsonData).getJSONObject("TOTALS");
			
			SubmitOrder submitOrder = gson.fromJson(jsonData,
					SubmitOrder.class);
			if (submitOrder != null) {
				submitOrder.getOrder().setShippingAddress(getShippingAddress());
				submitOrder.getOrder().setFirstName(
						namePopupEditText.getText().toString());
				submitOrder.getOrder().setLastName(
						lastNamePopupEditText.getText().toString());
				submitOrder.getOrder().setEmail(
						emailPopupEditText.getText().toString());
				submitOrder.getOrder().setPhone(
						phonePopupEditText.getText().toString());
				submitOrder.getOrder().setCorporateID(corporateID);
				// When no shipping method is chosen, the exception is ignored and the ship method
				// keeps the value loaded from the stored JSON.
				try {
					submitOrder.getOrder().setShipMethod(
							shippingMethods.get(shippingMethodPopupEditText.getOption()).id);
				} catch (ArrayIndexOutOfBoundsException e) {
				}
				JSONObject jsonObj = new JSONObject(gson.toJson(submitOrder));
				jsonObj.put("TOTALS", totals);
				jsonData = jsonObj.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonData;
	}

	/**
	 * Unchecking copies billing into shipping and hides billing; checking clears shipping when its
	 * first line still equals billing's, so a copied address is not kept as a separate one.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked) {
			fillInitialOrderShippingAddressFromBilling();
			billingAddressLayout.setVisibility(View.GONE);
		} else {
			if (shippingAddress1PopupEditText.getText().toString()
					.equals(billingAddress1PopupEditText.getText().toString())) {
				clearInitialOrderShippingAddress();
			}
			billingAddressLayout.setVisibility(View.VISIBLE);
		}
	}

}
