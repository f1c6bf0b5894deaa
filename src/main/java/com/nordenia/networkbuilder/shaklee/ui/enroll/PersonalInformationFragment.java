/*
 * Collects and checks the personal, spouse, bank and address details for one step of an enrollment
 * flow, then asks a messaging service to validate them before moving to the next step.
 * onViewCreated binds every widget, adds formatters, selection listeners and validators, and loads
 * the title, race, bank and state lists. Form content round-trips through the JSON held by
 * EnrollmentNavegationManager: onPause writes getJsonData under "Consultant", and onResume either
 * restores it through setData or clears the form. The action-bar button runs the check methods and
 * requires a signature from SignDialgoFragment. ValidateEnrollTask then sends the message built by
 * validateEnroll off the UI thread and opens the next fragment only when the returned ErrorCode is
 * empty.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedBanks;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedCities;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedStates;
import com.nordenia.networkbuilder.shaklee.core.feeds.SharedZips;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaCity;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaZip;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.MBank;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.RaceType;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.Title;
import com.nordenia.networkbuilder.shaklee.ui.widget.BankAccountValidator;
import com.nordenia.networkbuilder.shaklee.ui.widget.DrawerTextWatcher;
import com.nordenia.networkbuilder.shaklee.ui.widget.NinValidator;
import com.nordenia.networkbuilder.shaklee.ui.widget.OinValidator;
import com.nordenia.networkbuilder.shaklee.ui.widget.PhoneTextWatcher;
import com.nordenia.networkbuilder.shaklee.ui.widget.PhoneValidator;
import com.nordenia.networkbuilder.shaklee.ui.widget.PopupEditExpDate;
import com.nordenia.networkbuilder.shaklee.ui.widget.PopupEditTextS;
import com.nordenia.networkbuilder.shaklee.ui.widget.TouchyWebView;
import com.nordenia.networkbuilder.shaklee.ui.widget.ZipValidator;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.State;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onCheckedChanged serves the sex, civil-status, correspondence and shipping radio groups,
 * telling them apart by checked id. onClick serves only the sign button, because no other view
 * registers this fragment as its click listener.
 */
@SuppressLint("SimpleDateFormat")
public class PersonalInformationFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	public static final boolean DEBUG = true;

	/**
	 * The two ID fields are paired: each validator is installed with the other field as its
	 * partner, and checkPopupS decides which of the two is validated, depending on which of them
	 * has text.
	 */
	private PopupEditTextS ninPopupEditText, oinPopupEditText;
	/**
	 * These fields are read as plain text into the Consultant JSON; the name is also copied as
	 * FirstName into each of the three address objects.
	 */
	private PopupEditText emailPopupEditText, namePopupEditText,
			preferredPopupEditText;
	private PopupEditText phonePopupEditText;

	/**
	 * Its text is sent unchanged as DateOfBirth, and by getJsonData also as BirthDate. setData
	 * restores it from BirthDate.
	 */
	private PopupEditExpDate birthdayPopupEditText;
	/**
	 * Option indexes from these pickers index into titles and raceTypes; -1 means nothing is
	 * selected and is written as an empty id by getJsonData.
	 */
	private PopupEditAdapter titlePopupEditText, raceTypePopupEditText;

	/**
	 * Starts on male in onViewCreated; the selected button is coloured green and the other grey by
	 * onCheckedChanged.
	 */
	private RadioGroup rdgSex;
	private RadioButton rdbMale, rdbFemale;

	/**
	 * Shown only while Married is checked. The spouse checks run only when Single is not checked,
	 * so hidden spouse fields never block submission.
	 */
	private LinearLayout spouceInformationLayout;
	private PopupEditTextS ninSpoucePopupEditText, oinSpoucePoputEditText;

	private PopupEditText firstNameSpuceEditText;

	/**
	 * Starts on Single. Its state is sent as the literal "Married" or "Single", and setData sets
	 * both buttons from that string.
	 */
	private RadioGroup rdgStatusCivil;
	private RadioButton rdbMarried, rdbSingle;

	/**
	 * The bank checks run only while this layout is visible. When it is hidden, checkBank is
	 * skipped and the bank values are sent as they stand.
	 */
	private LinearLayout issueTypeLayout;
	/**
	 * The selected option indexes malasyaBanks, and the bank id (not its name) is stored under the
	 * "Name" key.
	 */
	private PopupEditAdapter issueBankInformationPopupEditText;
	private PopupEditText issueAccountNumberPopupEditText;

	/**
	 * Saved only inside the AdditionalData array of getJsonData under "gstId"; validateEnroll does
	 * not send it.
	 */
	private PopupEditText gstRegisternNumberPopupEditText;

	/**
	 * Permanent address fields. They feed BillAddress and are the source copied into
	 * correspondence and shipping when "same as permanent" is chosen.
	 */
	private PopupEditText permanentAddress1PopupEditText;
	private PopupEditText permanentAddress2PopupEditText;
	private PopupEditText permanentAddress3PopupEditText;
	/**
	 * The tag of this picker holds the selected state code, and that tag is what the payloads send
	 * as "State". The displayed text holds the state name.
	 */
	private PopupEditAdapter permanentStatePopupEditText;
	private PopupEditAdapter permanentCityPopupEditText;
	private PopupEditAdapter permanentZipCodePopupEditText;

	/**
	 * Correspondence section. Its layout is visible only after "different address" is chosen, and
	 * its fields are filled from the permanent ones otherwise.
	 */
	private TextView correspondeceText;
	private RadioGroup rdgCorrespondenceAddress;
	private LinearLayout correspondenceAddressLayout;
	private PopupEditText correnpondenceAddress1PopupEditText;
	private PopupEditText correnpondenceAddress2PopupEditText;
	private PopupEditText correnpondenceAddress3PopupEditText;
	private PopupEditAdapter correnpondenceStatePopupEditText;
	private PopupEditAdapter correnpondenceCityPopupEditText;
	private PopupEditAdapter correnpondenceZipCodePopupEditText;

	/**
	 * Initial-order shipping section. It follows the same show, hide and copy rules as the
	 * correspondence section.
	 */
	private TextView initialOrderChippingText;
	private RadioGroup rdgInitialOrderShipping;
	private LinearLayout orderShippingAddressLayout;
	private PopupEditText ordershippingAddress1PopupEditText;
	private PopupEditText ordershippingAddress2PopupEditText;
	private PopupEditText ordershippingAddress3PopupEditText;
	private PopupEditAdapter ordershippingStatePopupEditText;
	private PopupEditAdapter ordershippingCityPopupEditText;
	private PopupEditAdapter ordershippingZipCodePopupEditText;

	/**
	 * Its label switches between sign and re-sign according to whether imageBase64 is set.
	 */
	private Button signButton;
	/**
	 * Corporate id of the user's subscribed account for this app's account code, or an empty
	 * string when none matches. It is sent as SponsorID, CorporateID and EnrollerID or EnrolleeID.
	 */
	private String sponsorId;

	/**
	 * Signature image returned by the sign dialog. While it is null, the Next button shows a
	 * signature-required dialog instead of submitting.
	 */
	private String imageBase64;
	private boolean isTablet;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private MessagingModuleManager messagingModuleManager;

	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;

	/**
	 * Backing lists for the adapters below. Picker option indexes are positions in these lists, so
	 * each list and its adapter must stay in step.
	 */
	private ArrayList<RaceType> raceTypes;
	private ArrayList<Title> titles;
	private ArrayList<MBank> malasyaBanks;
	private ArrayList<MalasyaCity> cities;
	private ArrayList<State> states;
	private ArrayList<MalasyaZip> zips;

	/**
	 * adapterCities and adapterStates are replaced on every load call and shared by all three
	 * sections. The state lists are never filtered, so any adapterStates gives the same positions.
	 * City lists are filtered per state, so each city picker keeps its own adapter in the
	 * permanent, correspondence and shipping fields.
	 */
	private ArrayAdapter<RaceType> adapterRaceType;
	private ArrayAdapter<Title> adapterTitle;
	private ArrayAdapter<MBank> adapterMalasyaBank;
	private ArrayAdapter<MalasyaCity> adapterCities;
	private ArrayAdapter<MalasyaCity> permanentAdapterCities;
	private ArrayAdapter<MalasyaCity> correspondenceAdapterCities;
	private ArrayAdapter<MalasyaCity> shippingAdapterCities;
	private ArrayAdapter<State> adapterStates;
	private ArrayAdapter<MalasyaZip> adapterZips;

	/**
	 * Each flag is refreshed from its widget's isDelete() at the start of every afterTextChanged,
	 * and reset right away, so it carries nothing between calls.
	 */
	private boolean isDeleteNinSpouce;
	private boolean isDeleteNin;

	/**
	 * Receives the dialog result. A null image turns the button back to "sign". A non-null one
	 * sets "re-sign" and blocks drawer navigation. On non-tablet devices the activity is then
	 * locked to portrait.
	 */
	private SignDialgoFragment.SignatureDialogListener signatureDialogListener = new SignDialgoFragment.SignatureDialogListener() {
		@Override
		public void onAcceptClick(String imageBase64Param) {
			imageBase64 = imageBase64Param;
			if (imageBase64 == null)
				signButton.setText(getResources().getString(R.string.stencil__enroll_sign));
			else {
				signButton.setText(getResources().getString(R.string.stencil__enroll_resign));
				mDrawerItemClickListener.setNavigationAllowed(false);
			}
			isTablet = getResources().getBoolean(com.nordenia.networkbuilder.R.bool.isTablet);
			if(!isTablet)
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};

	@Inject
	private Application application;

	@Inject
	private CommonsService commonModuleManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment machinery adds the view.
		return inflater
				.inflate(
						com.nordenia.stencil.lib.R.layout.stencil__fragment_enroll_personal_information,
						container, false);
	}

	/**
	 * Builds the whole form. Widgets are looked up before validators and listeners are attached,
	 * and loadSettingsData and loadMalasyaBanks run after the pickers exist because they install
	 * adapters on them.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The step title comes from the navigation manager for this fragment and is used both for
		// the activity title and for the custom action bar.
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
		getActivity().setTitle(title);

		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every check is evaluated on its own line rather than with short-circuit &&, so
				// every section shows its errors in one pass. Each failing check moves focus to
				// its first invalid field, so focus ends in the last failing section.
				boolean checkPopupShaklee = checkPopupS(true);
				boolean checkStencil = check(true);
				boolean checkCorrespondence = true;
				boolean checkOrderShipping = true;
				boolean checkBank = true;
				boolean checkSpouceNIN = checkSpouceNIN(true);
				boolean checkSpouceName = checkSpouceName(true);

				// Optional sections are validated only while visible; hidden ones keep their
				// default of true.
				if (correspondenceAddressLayout.getVisibility() == View.VISIBLE)
					checkCorrespondence = checkCorrespondence(true);
				if (orderShippingAddressLayout.getVisibility() == View.VISIBLE)
					checkOrderShipping = checkOrderShipping(true);
				if (issueTypeLayout.getVisibility() == View.VISIBLE)
					checkBank = checkBank(true);
				if (checkSpouceNIN && checkSpouceName && checkPopupShaklee && checkStencil && checkCorrespondence && checkOrderShipping && checkBank) {
					// Validation alone is not enough: submission also needs a captured signature,
					// otherwise only an OK dialog is shown.
					if (imageBase64 != null) {
						new ValidateEnrollTask().execute();

					} else {
						new AlertDialog.Builder(getActivity())
								.setMessage(getResources().getString(R.string.stencil__enroll_signature_required))
								.setPositiveButton(getResources().getString(R.string.stencil__enroll_signature_dialog_accept),new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
					}
				}
			}
		}, getActivity());

		ninPopupEditText = (PopupEditTextS) view.findViewById(R.id.stencil__enroll_personal_nin);
		// Each field gets a DrawerTextWatcher bound to the shared drawer listener.
		ninPopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		// Formats the NIN as XXXXXX-XX-XXXX while typing
		ninPopupEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// After a deletion the text is left untouched, so a removed hyphen is not put
				// straight back.
				isDeleteNin = ninPopupEditText.isDelete();
				if (isDeleteNin) {
					isDeleteNin = false;
				} else {
					String val = s.toString();

					String a = "";
					String b = "";

					// Only text of at most 10 characters is reformatted. Typing 1234567 gives
					// 123456-7, then 8 gives 123456-78-. Typing 9 makes 123456-78-9 (11
					// characters), so every later digit is appended unformatted, ending as
					// 123456-78-9012. A pasted 12-digit string is also left as typed.
					if (val != null && val.length() <= 10) {
						val = val.replace("-", "");

						// After hyphens are removed, the first six characters form group a and the
						// rest form group b.
						if (val.length() >= 6) {
							a = val.substring(0, 6);
						} else if (val.length() < 6) {
							a = val.substring(0, val.length());
						}

						if (val.length() > 6) {
							b = val.substring(6, val.length());
						}

						StringBuffer stringBuffer = new StringBuffer();

						if (a != null) {
							if (a.length() > 0) {
								stringBuffer.append(a);

								// A hyphen follows group a only once it is complete, so five
								// digits show no trailing hyphen.
								if (a.length() == 6) {
									stringBuffer.append("-");
								}
							}
						}

						if (b != null) {
							if (b.length() > 0) {

								// Group b gets its hyphen after its second character; anything
								// beyond two goes after that hyphen.
								if (b.length() < 2) {
									stringBuffer.append(b);
								} else if (b.length() == 2) {
									stringBuffer.append(b);
									stringBuffer.append("-");
								} else {
									stringBuffer.append(b.substring(0, 2));
									stringBuffer.append("-");
									stringBuffer.append(b.substring(2, b.length()));

								}
							}
						}
						// setText would fire this watcher again, so it is detached around the
						// rewrite to avoid re-entering the formatter.
						ninPopupEditText.removeTextChangedListener(this);
						ninPopupEditText.setText(stringBuffer.toString());
						// The cursor is put at the end, because setText would otherwise reset it.
						ninPopupEditText.setSelection(ninPopupEditText.getText().toString().length());
						ninPopupEditText.addTextChangedListener(this);
					}
				}
			}
		});

		oinPopupEditText = (PopupEditTextS) view
				.findViewById(R.id.stencil__enroll_personal_oin);
		oinPopupEditText.addTextChangedListener(new DrawerTextWatcher(
				mDrawerItemClickListener));

		namePopupEditText = (PopupEditText) view
				.findViewById(com.nordenia.stencil.lib.R.id.stencil__enroll_personal_firstname);
		namePopupEditText.addTextChangedListener(new DrawerTextWatcher(
				mDrawerItemClickListener));
		// The title picker gets no DrawerTextWatcher, unlike the text fields around it.
		titlePopupEditText = (PopupEditAdapter) view
				.findViewById(R.id.stencil__enroll_personal_title);

		preferredPopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__enroll_personal_preferred_name);
		preferredPopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));

		raceTypePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_personal_race_type);
		birthdayPopupEditText = (PopupEditExpDate) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__enroll_personal_birthday);
		birthdayPopupEditText.setBirthday(true);

		rdgSex = (RadioGroup) view.findViewById(R.id.stencil__enroll_personal_sex);
		rdbMale = (RadioButton) view.findViewById(R.id.stencil__enroll_personal_male);
		rdbFemale = (RadioButton) view.findViewById(R.id.stencil__enroll_personal_female);
		rdgSex.setOnCheckedChangeListener(this);
		// Checking male fires onCheckedChanged, which applies the selected and unselected colours
		// at startup.
		rdgSex.check(R.id.stencil__enroll_personal_male);

		phonePopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__enroll_personal_phone);
		phonePopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		// Phone text passes through both watchers: the drawer notifier and a phone formatter bound
		// to the same field.
		phonePopupEditText.addTextChangedListener(new PhoneTextWatcher(phonePopupEditText));

		emailPopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__enroll_personal_email);
		emailPopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));

		// Spouce NIN
		spouceInformationLayout = (LinearLayout) view.findViewById(R.id.layout_spouse_information);
		// Hidden until Married is checked in the civil-status group.
		spouceInformationLayout.setVisibility(View.GONE);

		ninSpoucePopupEditText = (PopupEditTextS) view.findViewById(R.id.stencil__enroll_spouse_nin);
		ninSpoucePopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		// Same XXXXXX-XX-XXXX formatter as the applicant's ID field, with its own deletion flag,
		// so the two fields do not share state.
		ninSpoucePopupEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				isDeleteNinSpouce = ninSpoucePopupEditText.isDelete();
				if (isDeleteNinSpouce) {
					isDeleteNinSpouce = false;
				} else {

					String val = s.toString();

					String a = "";
					String b = "";

					if (val != null && val.length() <= 10) {
						val = val.replace("-", "");

						if (val.length() >= 6) {
							a = val.substring(0, 6);
						} else if (val.length() < 6) {
							a = val.substring(0, val.length());
						}

						if (val.length() > 6) {
							b = val.substring(6, val.length());
						}

						StringBuffer stringBuffer = new StringBuffer();

						if (a != null) {
							if (a.length() > 0) {
								stringBuffer.append(a);

								if (a.length() == 6) {
									stringBuffer.append("-");
								}
							}
						}

						if (b != null) {
							if (b.length() > 0) {

								if (b.length() < 2) {
									stringBuffer.append(b);
								} else if (b.length() == 2) {
									stringBuffer.append(b);
									stringBuffer.append("-");
								} else {
									stringBuffer.append(b.substring(0, 2));
									stringBuffer.append("-");
									stringBuffer.append(b.substring(2, b.length()));

								}
							}
						}

						ninSpoucePopupEditText.removeTextChangedListener(this);
						ninSpoucePopupEditText.setText(stringBuffer.toString());
						ninSpoucePopupEditText.setSelection(ninSpoucePopupEditText
								.getText().toString().length());
						ninSpoucePopupEditText.addTextChangedListener(this);
					}
				}
			}
		});

		// Spouce OIN
		oinSpoucePoputEditText = (PopupEditTextS) view
				.findViewById(R.id.stencil__enroll_spouse_oin);
		oinSpoucePoputEditText.addTextChangedListener(new DrawerTextWatcher(
				mDrawerItemClickListener));

		// The spouse name has no DrawerTextWatcher. It is validated only while Single is not
		// checked.
		firstNameSpuceEditText = (PopupEditText) view
				.findViewById(R.id.stencil__enroll_spouse_firstname);

		rdgStatusCivil = (RadioGroup) view.findViewById(R.id.stencil__enroll_personal_status_civil);
		rdbMarried = (RadioButton) view.findViewById(R.id.stencil__enroll_personal_statuscivil_married);
		rdbSingle = (RadioButton) view.findViewById(R.id.stencil__enroll_personal_statuscivil_sing);
		rdgStatusCivil.setOnCheckedChangeListener(this);
		// Starting on Single hides the spouse section through onCheckedChanged and sets the
		// colours.
		rdgStatusCivil.check(R.id.stencil__enroll_personal_statuscivil_sing);

		// The bank fields notify the drawer listener like the other text inputs.
		issueTypeLayout = (LinearLayout) view.findViewById(R.id.layout_issue_type);
		issueBankInformationPopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_issuetype_bankinformation);
		issueBankInformationPopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));

		issueAccountNumberPopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_issuetype_accountnumber);
		issueAccountNumberPopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));

		// Only the stored draft carries this value; see getJsonData.
		gstRegisternNumberPopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_gst_register_number);
		gstRegisternNumberPopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));

		permanentAddress1PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_permanent_address1);
		permanentAddress1PopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		permanentAddress2PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_permanent_address2);
		permanentAddress2PopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		permanentAddress3PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_permanent_address3);
		permanentAddress3PopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));

		permanentStatePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_permanent_state);
		permanentStatePopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		// The tag starts as an empty string, so the payload builders can call getTag().toString()
		// before any state is picked.
		permanentStatePopupEditText.setTag("");

		// Picking a state reloads the permanent city list for that state's name, with nothing
		// preselected, and stores the state code in the tag for the payload.
		permanentStatePopupEditText.setOnItemSelectedListener( new PopupEditAdapter.OnItemSelectedListener() {
			@Override
			public void notifySelection(int position) {
				State state = adapterStates.getItem(position);
				if (state != null) {
					loadMalasyaCities(state.description,permanentCityPopupEditText, "");
					permanentStatePopupEditText.setTag(state.id);
				}
			}
		});

		permanentCityPopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_permanent_city);
		permanentCityPopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		// The city picker's tag starts as a prompt string resource; zip pickers start with the
		// city prompt.
		permanentCityPopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_state));

		// The position is looked up in permanentAdapterCities, the adapter loadMalasyaCities
		// stored for this picker. The shared adapterCities may hold another section's list.
		permanentCityPopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
			@Override
			public void notifySelection(int position) {
				MalasyaCity city = permanentAdapterCities.getItem(position);
				if (city != null) {
					loadMalasyaZip(city.getCityName(),permanentZipCodePopupEditText, "");
				}
			}
		});

		permanentZipCodePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_permanent_zip);
		permanentZipCodePopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		permanentZipCodePopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_city));

		// correnpondence
		correspondeceText = (TextView) view.findViewById(R.id.tvCorrespondece);

		rdgCorrespondenceAddress = (RadioGroup) view
				.findViewById(R.id.rdgCorrespondenceAddress);
		// Same listener as the other groups; the checked id decides whether the correspondence
		// fields are copied or cleared.
		rdgCorrespondenceAddress.setOnCheckedChangeListener(this);

		correspondenceAddressLayout = (LinearLayout) view.findViewById(R.id.correspondence_address_layout);
		// Hidden at first, so checkCorrespondence is skipped until "different address" is chosen.
		correspondenceAddressLayout.setVisibility(View.GONE);

		correnpondenceAddress1PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_correspondence_adderss1);
		correnpondenceAddress1PopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		
		correnpondenceAddress2PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_correspondence_adderss2);
		correnpondenceAddress2PopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		
		correnpondenceAddress3PopupEditText = (PopupEditText) view.findViewById(R.id.stencil__enroll_correspondence_adderss3);
		correnpondenceAddress3PopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		
		correnpondenceStatePopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_correspondence_state);
		correnpondenceStatePopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		correnpondenceStatePopupEditText.setTag("");

		// Same cascade as the permanent state: it loads correspondence cities and stores the state
		// code in the tag.
		correnpondenceStatePopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
			@Override
			public void notifySelection(int position) {
				State state = adapterStates.getItem(position);
				if (state != null) {
					loadMalasyaCities(state.description,correnpondenceCityPopupEditText, "");
					correnpondenceStatePopupEditText.setTag(state.id);
				}

			}
		});

		correnpondenceCityPopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_correspondence_city);
		correnpondenceCityPopupEditText.addTextChangedListener(new DrawerTextWatcher(mDrawerItemClickListener));
		correnpondenceCityPopupEditText.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_state));

		// Uses correspondenceAdapterCities for the same reason as the permanent city listener.
		correnpondenceCityPopupEditText.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
			@Override
			public void notifySelection(int position) {
				MalasyaCity city = correspondenceAdapterCities.getItem(position);
				if (city != null) {
					loadMalasyaZip(city.getCityName(),correnpondenceZipCodePopupEditText, "");
				}
			}
		});
		correnpondenceZipCodePopupEditText = (PopupEditAdapter) view
				.findViewById(R.id.stencil__enroll_correspondence_zip);
		correnpondenceZipCodePopupEditText
				.addTextChangedListener(new DrawerTextWatcher(
						mDrawerItemClickListener));
		correnpondenceZipCodePopupEditText
				.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_state));
		correnpondenceZipCodePopupEditText
				.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_city));

		// Label that receives focus when "same as permanent" hides the shipping fields.
		initialOrderChippingText = (TextView) view
				.findViewById(R.id.tvInitialOrderShipping);

		// Initial Order Shipping
		rdgInitialOrderShipping = (RadioGroup) view
				.findViewById(R.id.rdgInitialOrderShipping);

		// Routes shipping choices to onCheckedChanged, which copies or clears the shipping fields.
		rdgInitialOrderShipping.setOnCheckedChangeListener(this);

		orderShippingAddressLayout = (LinearLayout) view
				.findViewById(R.id.order_shipping_address_layout);
		// Hidden at first, so checkOrderShipping is skipped until a different address is chosen.
		orderShippingAddressLayout.setVisibility(View.GONE);

		ordershippingAddress1PopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__enroll_ordershipping_adderss1);
		ordershippingAddress1PopupEditText
				.addTextChangedListener(new DrawerTextWatcher(
						mDrawerItemClickListener));
		
		ordershippingAddress2PopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__enroll_ordershipping_adderss2);
		ordershippingAddress2PopupEditText
				.addTextChangedListener(new DrawerTextWatcher(
						mDrawerItemClickListener));
		
		ordershippingAddress3PopupEditText = (PopupEditText) view
				.findViewById(R.id.stencil__enroll_ordershipping_adderss3);
		ordershippingAddress3PopupEditText
				.addTextChangedListener(new DrawerTextWatcher(
						mDrawerItemClickListener));
		
		ordershippingStatePopupEditText = (PopupEditAdapter) view
				.findViewById(R.id.stencil__enroll_ordershipping_state);
		ordershippingStatePopupEditText
				.addTextChangedListener(new DrawerTextWatcher(
						mDrawerItemClickListener));
		ordershippingStatePopupEditText.setTag("");

		// Same cascade as the other state pickers: it loads shipping cities and stores the state
		// code in the tag.
		ordershippingStatePopupEditText
				.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
					@Override
					public void notifySelection(int position) {

						State state = adapterStates.getItem(position);
						if (state != null) {
							loadMalasyaCities(state.description,
									ordershippingCityPopupEditText, "");

							ordershippingStatePopupEditText.setTag(state.id);
						}

					}
				});

		ordershippingCityPopupEditText = (PopupEditAdapter) view
				.findViewById(R.id.stencil__enroll_ordershipping_city);
		ordershippingCityPopupEditText
				.addTextChangedListener(new DrawerTextWatcher(
						mDrawerItemClickListener));
		ordershippingCityPopupEditText
				.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_state));

		// Uses shippingAdapterCities, the per-section adapter, so the position matches this
		// picker's filtered list.
		ordershippingCityPopupEditText
				.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
					@Override
					public void notifySelection(int position) {
						MalasyaCity city = shippingAdapterCities.getItem(position);
						if (city != null) {
							loadMalasyaZip(city.getCityName(),
									ordershippingZipCodePopupEditText, "");
						}
					}
				});
		ordershippingZipCodePopupEditText = (PopupEditAdapter) view
				.findViewById(R.id.stencil__enroll_ordershipping_zip);
		ordershippingZipCodePopupEditText
				.addTextChangedListener(new DrawerTextWatcher(
						mDrawerItemClickListener));
		ordershippingZipCodePopupEditText
				.setTag(getString(com.nordenia.networkbuilder.R.string.stencil__select_city));

		// Validation
		Resources res = getResources();
		// Each ID validator receives the paired field as its second argument, and the spouse ID
		// fields are linked the same way.
		ninPopupEditText.setValidator(new NinValidator(res, R.string.stencil__enroll_nin_required, R.string.stencil__enroll_nin_invalid), oinPopupEditText);
		oinPopupEditText.setValidator(new OinValidator(res, R.string.stencil__enroll_oin_required, R.string.stencil__enroll_oin_invalid), ninPopupEditText);
		namePopupEditText.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
		preferredPopupEditText.setValidator(new EmptyValidator(res,R.string.stencil__enroll_preferred_name_required));

		phonePopupEditText.setValidator(new PhoneValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_payment_card_phone_required,R.string.stencil__enroll_phone_invalid));
		emailPopupEditText.setValidator(new EmailValidator(res,R.string.stencil__authenticator_email_required,R.string.stencil__authenticator_email_invalid));
		birthdayPopupEditText.setValidator(new EmptyValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_birthdate_required));
		titlePopupEditText.setValidator(new EmptyValidator(res,R.string.stencil__enroll_title_required));
		raceTypePopupEditText.setValidator(new EmptyValidator(res,R.string.stencil__enroll_race_required));

		ninSpoucePopupEditText.setValidator(new NinValidator(res, R.string.stencil__enroll_nin_required, R.string.stencil__enroll_nin_invalid), oinSpoucePoputEditText);
		oinSpoucePoputEditText.setValidator(new OinValidator(res, R.string.stencil__enroll_oin_required, R.string.stencil__enroll_oin_invalid), ninSpoucePopupEditText);

		firstNameSpuceEditText.setValidator(new EmptyValidator(res,R.string.stencil__enroll_spouse_firstname_required));

		issueBankInformationPopupEditText.setValidator(new EmptyValidator(res,R.string.stencil__enroll_information_bank_required));
		issueAccountNumberPopupEditText.setValidator(new BankAccountValidator(res,R.string.stencil__enroll_number_account_required,R.string.stencil__enroll_number_account_invalid));

		permanentAddress1PopupEditText.setValidator(new EmptyValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_address_required));
		// City pickers are checked with the name validator, while zip pickers use ZipValidator and
		// state pickers use the empty check.
		permanentCityPopupEditText.setValidator(new NameValidator(res, com.nordenia.stencil.lib.R.string.stencil__enroll_city_required,com.nordenia.stencil.lib.R.string.stencil__enroll_city_invalid));
		permanentZipCodePopupEditText.setValidator(new ZipValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_zip_required, R.string.stencil__enroll_zip_invalid));

		permanentStatePopupEditText.setValidator(new EmptyValidator(res,com.nordenia.stencil.lib.R.string.stencil__enroll_state_required));

		// For Correnpondence Address
		correnpondenceAddress1PopupEditText
				.setValidator(new EmptyValidator(res,
						com.nordenia.stencil.lib.R.string.stencil__enroll_address_required));
		
		correnpondenceZipCodePopupEditText
		.setValidator(new ZipValidator(res,
				com.nordenia.stencil.lib.R.string.stencil__enroll_zip_required,R.string.stencil__enroll_zip_invalid));
		
		correnpondenceCityPopupEditText
				.setValidator(new NameValidator(res,
						com.nordenia.stencil.lib.R.string.stencil__enroll_city_required,com.nordenia.stencil.lib.R.string.stencil__enroll_city_invalid));
		correnpondenceStatePopupEditText.setValidator(new EmptyValidator(res,
				com.nordenia.stencil.lib.R.string.stencil__enroll_state_required));

		// For Order Shipping Address
		ordershippingAddress1PopupEditText
				.setValidator(new EmptyValidator(res,
						com.nordenia.stencil.lib.R.string.stencil__enroll_address_required));
		
		ordershippingZipCodePopupEditText
		.setValidator(new ZipValidator(res,
				com.nordenia.stencil.lib.R.string.stencil__enroll_zip_required,R.string.stencil__enroll_zip_invalid));
		
		ordershippingCityPopupEditText
				.setValidator(new NameValidator(res,
						com.nordenia.stencil.lib.R.string.stencil__enroll_city_required,com.nordenia.stencil.lib.R.string.stencil__enroll_city_invalid));
		ordershippingStatePopupEditText.setValidator(new EmptyValidator(res,
				com.nordenia.stencil.lib.R.string.stencil__enroll_state_required));

		// Title and race lists come from settings and banks from a cached feed. State lists are
		// loaded later, in onResume.
		loadSettingsData();
		loadMalasyaBanks();

		// Resolved once per view creation from the current profile.
		sponsorId = getCurrentMemberId();

		signButton = (Button) view.findViewById(R.id.stencil__enroll_sign);
		signButton.setOnClickListener(this);

		// imageBase64 is a field of the fragment, not of the view. When the view is rebuilt for
		// the same instance, the button reflects an earlier signature and navigation stays
		// blocked.
		if (imageBase64 == null)
			signButton.setText(getResources().getString(R.string.stencil__enroll_sign));
		else {
			signButton.setText(getResources().getString(R.string.stencil__enroll_resign));
			mDrawerItemClickListener.setNavigationAllowed(false);
		}

		// The terms and conditions are shown in a web view with JavaScript, saved form data and
		// built-in zoom.
		disclaimerWebView = (TouchyWebView) view.findViewById(R.id.stencil__enroll_disclaimer);
		disclaimerWebView.getSettings().setJavaScriptEnabled(true);
		disclaimerWebView.getSettings().setSaveFormData(true);
		disclaimerWebView.getSettings().setBuiltInZoomControls(true);
		disclaimerWebView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		disclaimerWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// A downloaded terms file is used when the commons service reports a path; otherwise the
		// HTML bundled in assets is read.
		String pathEnrollTermsCondition = getPathEnrollTermConditions();
		InputStream is;
		try {
			if (pathEnrollTermsCondition != null)
				is = new FileInputStream(pathEnrollTermsCondition);
			else
				is = getActivity().getAssets().open("enroll_terms_conditions.html");
			// The whole stream is read into a buffer sized by available() and then closed before
			// the text is built.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			String data = new String(buffer);
			// A null base URL loads the HTML with no origin for relative links.
			disclaimerWebView.loadDataWithBaseURL(null, data, "text/html","UTF-8", null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private TouchyWebView disclaimerWebView;
	
	/**
	 * Saves a draft: the stored JSON is parsed, its "Consultant" entry is replaced with the
	 * current form, and the other keys are kept.
	 */
	@Override
	public void onPause() {
		super.onPause();
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String jsonData = enm.getJsonData();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			JSONObject jsonPersonalInfo = getJsonData();
			jsonObj.put("Consultant", jsonPersonalInfo);
			jsonData = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// The write happens in finally. If the stored text does not parse, jsonData still
			// holds the original string, which is written back unchanged.
			enm.setJsonData(jsonData);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String jsonData = enm.getJsonData();

		try {
			if (!jsonData.equals("{}")) {
				setData(jsonData);
			} else {
				clearAll();
				loadMalasyaStates(permanentStatePopupEditText,"");
				loadMalasyaStates(correnpondenceStatePopupEditText,"");
				loadMalasyaStates(ordershippingStatePopupEditText,"");
			}
		} catch (JSONException e) {
			// A JSONException from setData leaves the fields set before the failing key filled and
			// the rest as they were.
			e.printStackTrace();
		}
		// A signature dialog that the system recreated hands its result to this form again.
		SignDialgoFragment signDialogFragment = (SignDialgoFragment) getFragmentManager().findFragmentByTag("fragment_sign");
		if (signDialogFragment != null)
			signDialogFragment.setListener(signatureDialogListener);
	}
	
	/**
	 * Empties the text inputs and drops the signature. Radio groups keep their checked buttons.
	 */
	private void clearAll(){
		ninPopupEditText.setText("");
		ninSpoucePopupEditText.setText("");
		oinPopupEditText.setText("");
		oinSpoucePoputEditText.setText("");
		
		namePopupEditText.setText("");
		firstNameSpuceEditText.setText("");
		preferredPopupEditText.setText("");
		
		birthdayPopupEditText.setText("");
		
		phonePopupEditText.setText("");
		emailPopupEditText.setText("");
		
		issueAccountNumberPopupEditText.setText("");
		
		permanentAddress1PopupEditText.setText("");
		permanentAddress2PopupEditText.setText("");
		permanentAddress3PopupEditText.setText("");
		permanentCityPopupEditText.setText("");
		permanentZipCodePopupEditText.setText("");
		
		correnpondenceAddress1PopupEditText.setText("");
		correnpondenceAddress2PopupEditText.setText("");
		correnpondenceAddress3PopupEditText.setText("");
		correnpondenceCityPopupEditText.setText("");
		correnpondenceZipCodePopupEditText.setText("");
		
		ordershippingAddress1PopupEditText.setText("");
		ordershippingAddress2PopupEditText.setText("");
		ordershippingAddress3PopupEditText.setText("");
		ordershippingCityPopupEditText.setText("");
		ordershippingZipCodePopupEditText.setText("");
		
		imageBase64 = null;
		
		// Errors from resetting the three pickers are printed and ignored; the text fields above
		// are already cleared by then.
		try{
			titlePopupEditText.setOption(-1);
			raceTypePopupEditText.setOption(-1);
			issueBankInformationPopupEditText.setOption(-1);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs from ValidateEnrollTask.doInBackground. It builds {"Consultant": {...}} from the
	 * widgets, sends it as a "ValidateEnrollee" message and returns the response's
	 * "ResponseStatus" object. LeapException comes from the profile and messaging services, and
	 * JSONException from a response that does not parse or lacks that key.
	 */
	@SuppressWarnings("deprecation")
	private ResponseStatus validateEnroll() throws JSONException, LeapException {

		JSONObject jsonEnroll = new JSONObject();
		// The member type comes from the fragment arguments. org.json's put with a null value
		// removes the key, so a missing argument leaves MemberType out of the message.
		String memberType = getArguments().getString("MemberType");
		ProfileServiceImpl profileServiceImpl = (ProfileServiceImpl) mobileLibraryManager.getProfileService();

		JSONObject consultantJson = new JSONObject();
		consultantJson.put("Mobile", phonePopupEditText.getText().toString());

		consultantJson.put("MemberType", memberType);
		consultantJson.put("PreferredName", preferredPopupEditText.getText().toString());
		consultantJson.put("FirstName", namePopupEditText.getText().toString());
		consultantJson.put("SponsorID", sponsorId);
		consultantJson.put("NIN",ninPopupEditText.getText().toString());
		consultantJson.put("NIN2", oinPopupEditText.getText().toString());
		// Title and OrgUnit send the ids of the selected entries, found by option index in titles
		// and raceTypes.
		consultantJson.put("Title", titles.get(titlePopupEditText.getOption()).id);
		consultantJson.put("OrgUnit",raceTypes.get(raceTypePopupEditText.getOption()).id);
		consultantJson.put("CorporateID", sponsorId);
		consultantJson.put("MaritalStatus", rdbMarried.isChecked() ? "Married" : "Single");
		consultantJson.put("SpouseFirstName", firstNameSpuceEditText.getText().toString());
		consultantJson.put("SpouseNIN1", ninSpoucePopupEditText.getText().toString());
		consultantJson.put("SpouseNIN2", oinSpoucePoputEditText.getText().toString());
		consultantJson.put("EnrollerID", sponsorId);
		consultantJson.put("EnrollerFirstName",profileServiceImpl.getCurrentProfile().getFirstName());
		consultantJson.put("EnrollerLastName",profileServiceImpl.getCurrentProfile().getLastName());
		consultantJson.put("Gener", rdbMale.isChecked() ? "Male" : "Female");
		consultantJson.put("Email", emailPopupEditText.getText().toString());

		// PaymentType is always the fixed string "1" in both payload builders.
		consultantJson.put("PaymentType", "1");
		consultantJson.put("DateOfBirth", birthdayPopupEditText.getText().toString());

		// BillAddress comes from the permanent fields: State is the code kept in the picker tag,
		// while City and Zip are the displayed texts.
		JSONObject billAddressJson = new JSONObject();
		billAddressJson.put("FirstName", namePopupEditText.getText().toString());
		billAddressJson.put("Address1",permanentAddress1PopupEditText.getText().toString());
		billAddressJson.put("Address2",permanentAddress2PopupEditText.getText().toString());
		billAddressJson.put("Address3",permanentAddress3PopupEditText.getText().toString());
		billAddressJson.put("Zip", permanentZipCodePopupEditText.getText().toString());
		billAddressJson.put("City", permanentCityPopupEditText.getText().toString());
		billAddressJson.put("State", permanentStatePopupEditText.getTag().toString());
		billAddressJson.put("County", "");

		// MailAddress reads the correspondence widgets. When "same as permanent" is checked,
		// onPreExecute has already copied the permanent values into them.
		JSONObject mailAddressJson = new JSONObject();
		mailAddressJson.put("FirstName", namePopupEditText.getText().toString());
		mailAddressJson.put("Address1",correnpondenceAddress1PopupEditText.getText().toString());
		mailAddressJson.put("Address2", correnpondenceAddress2PopupEditText.getText().toString());
		mailAddressJson.put("Address3", correnpondenceAddress3PopupEditText.getText().toString());
		mailAddressJson.put("Zip",correnpondenceZipCodePopupEditText.getText().toString());
		mailAddressJson.put("City",correnpondenceCityPopupEditText.getText().toString());
		mailAddressJson.put("State",correnpondenceStatePopupEditText.getTag().toString());
		mailAddressJson.put("County", "");

		JSONObject shipAddressJson = new JSONObject();
		shipAddressJson.put("FirstName", namePopupEditText.getText().toString());
		shipAddressJson.put("Address1",ordershippingAddress1PopupEditText.getText().toString());
		shipAddressJson.put("Address2", ordershippingAddress2PopupEditText.getText().toString());
		shipAddressJson.put("Address3", ordershippingAddress3PopupEditText.getText().toString());
		shipAddressJson.put("Zip",ordershippingZipCodePopupEditText.getText().toString());
		shipAddressJson.put("City",ordershippingCityPopupEditText.getText().toString());
		shipAddressJson.put("State",ordershippingStatePopupEditText.getTag().toString());
		shipAddressJson.put("County", "");

		// A bank option of -1 becomes an empty "Name"; any other index sends that bank's id.
		int optb = issueBankInformationPopupEditText.getOption();
		JSONObject bankDetailJson = new JSONObject();
		bankDetailJson.put("Account", issueAccountNumberPopupEditText.getText().toString());
		bankDetailJson.put("Name", optb > -1 ? malasyaBanks.get(optb).id : "");

		consultantJson.put("BillAddress", billAddressJson);
		consultantJson.put("MailAddress", mailAddressJson);
		consultantJson.put("ShipAddress", shipAddressJson);
		consultantJson.put("BankDetail", bankDetailJson);
		jsonEnroll.put("Consultant", consultantJson);

		// The clock value is reduced modulo 2^32 (0 to 4294967295) before seeding GUID, which
		// gives the message id.
		long time = System.currentTimeMillis() % 0x100000000l;
		String id = new GUID(time).toString();
		SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();
		calculateEnrollVO.setId(id);
		calculateEnrollVO.setMessageType("ValidateEnrollee");
		// The message carries the JSON text with encoding "json" and TTL 0, and is stamped with
		// the current time.
		calculateEnrollVO.setTtl(0);
		calculateEnrollVO.setMessageEncoding("json");
		calculateEnrollVO.setContent(jsonEnroll.toString());
		calculateEnrollVO.setPostedAt(new Date());
		MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager
				.getMessagingService();
		// The send blocks until a result arrives, which is why this method must stay on the
		// background thread. The result's message text is the JSON response.
		StagedMessageVO result = messagingService
				.sendMessage(calculateEnrollVO);
		String msg = result.getMessage();
		Log.d("ValidateEnrolleeRequest", calculateEnrollVO.getContent());
		Log.d("ValidateEnrolleeResponse", msg);

		// Only the "ResponseStatus" object is kept, and gson maps it onto ResponseStatus.
		JSONObject responseJson = new JSONObject(msg);
		JSONObject statusJson = responseJson.getJSONObject("ResponseStatus");
		return gson.fromJson(statusJson.toString(), ResponseStatus.class);
	}

	/**
	 * Generic failure dialog used when the task gets no status or ErrorCode "2001". It is not
	 * cancelable, and OK dismisses it.
	 */
	private void showDialogError(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle("Error");
		// set dialog message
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
	
	/**
	 * Builds the draft saved by onPause. It must keep every key that setData reads with getString
	 * (NIN, NIN2, FirstName, PreferredName, Title, OrgUnit, BirthDate, Gener, Phone, Email,
	 * MaritalStatus, the Spouse keys, BankDetail and the three addresses). A missing key makes
	 * setData throw.
	 */
	private JSONObject getJsonData() throws JSONException {
		String memberType = getArguments().getString("MemberType");
		// Defaults to an empty string so MemberType is always present in the draft.
		if (memberType == null)
			memberType = "";

		// Unlike validateEnroll, every option index here is checked against -1, so a half-filled
		// form can still be saved.
		int optb = issueBankInformationPopupEditText.getOption();
		int optr = raceTypePopupEditText.getOption();
		int optt = titlePopupEditText.getOption();

		// BillAddressJson
		JSONObject billAddressJson = new JSONObject();
		billAddressJson.put("FirstName", namePopupEditText.getText().toString());
		billAddressJson.put("Address1",permanentAddress1PopupEditText.getText().toString());
		billAddressJson.put("Address2",permanentAddress2PopupEditText.getText().toString());
		billAddressJson.put("Address3",permanentAddress3PopupEditText.getText().toString());
		billAddressJson.put("Zip", permanentZipCodePopupEditText.getText().toString());
		billAddressJson.put("City", permanentCityPopupEditText.getText().toString());
		billAddressJson.put("State", permanentStatePopupEditText.getTag().toString());
		billAddressJson.put("County", "");

		// MailAddressJson
		JSONObject mailAddressJson = new JSONObject();
		mailAddressJson.put("FirstName", namePopupEditText.getText().toString());
		mailAddressJson.put("Address1",correnpondenceAddress1PopupEditText.getText().toString());
		mailAddressJson.put("Address2", correnpondenceAddress2PopupEditText.getText().toString());
		mailAddressJson.put("Address3", correnpondenceAddress3PopupEditText.getText().toString());
		mailAddressJson.put("Zip",correnpondenceZipCodePopupEditText.getText().toString());
		mailAddressJson.put("City",correnpondenceCityPopupEditText.getText().toString());
		mailAddressJson.put("State",correnpondenceStatePopupEditText.getTag().toString());
		mailAddressJson.put("County", "");

		// ShipDetailJSon
		JSONObject shipAddressJson = new JSONObject();
		shipAddressJson.put("FirstName", namePopupEditText.getText().toString());
		shipAddressJson.put("Address1",ordershippingAddress1PopupEditText.getText().toString());
		shipAddressJson.put("Address2", ordershippingAddress2PopupEditText.getText().toString());
		shipAddressJson.put("Address3", ordershippingAddress3PopupEditText.getText().toString());
		shipAddressJson.put("Zip",ordershippingZipCodePopupEditText.getText().toString());
		shipAddressJson.put("City",ordershippingCityPopupEditText.getText().toString());
		shipAddressJson.put("State",ordershippingStatePopupEditText.getTag().toString());
		shipAddressJson.put("County", "");

		// BankDetail
		JSONObject bankDetailJson = new JSONObject();
		bankDetailJson.put("Name", optb > -1 ? malasyaBanks.get(optb).id : "");
		bankDetailJson.put("Account", issueAccountNumberPopupEditText.getText().toString());

		// AdditionalData
		JSONArray additionalDataArray = new JSONArray();
		// AdditionalData always holds three name/value entries, gstId, gstRef and gstDate, and
		// only gstId carries a form value.
		JSONObject additionalData = new JSONObject();
		additionalData.put("Name", "gstId");
		additionalData.put("Value", gstRegisternNumberPopupEditText.getText());
		additionalDataArray.put(additionalData);

		JSONObject additionalData1 = new JSONObject();
		additionalData1.put("Name", "gstRef");
		additionalData1.put("Value", "");
		additionalDataArray.put(additionalData1);

		JSONObject additionalData2 = new JSONObject();
		additionalData2.put("Name", "gstDate");
		additionalData2.put("Value", "");

		additionalDataArray.put(additionalData2);

		/* Consultant */
		JSONObject consultantJson = new JSONObject();
		consultantJson.put("Mobile", phonePopupEditText.getText().toString());
		consultantJson.put("MemberType", memberType);
		consultantJson.put("PreferredName", preferredPopupEditText.getText().toString());
		consultantJson.put("FirstName", namePopupEditText.getText().toString());
		consultantJson.put("SponsorID", sponsorId);
		consultantJson.put("NIN2", oinPopupEditText.getText().toString());
		// Title and OrgUnit store ids, not positions; setData maps them back through
		// getTitlePosFromId and getRacePosFromId.
		consultantJson.put("Title", optt > -1 ? titles.get(optt).id : "");
		consultantJson.put("OrgUnit",optr > -1 ? raceTypes.get(optr).id : "");
		consultantJson.put("CorporateID", sponsorId);
		consultantJson.put("MaritalStatus", rdbMarried.isChecked() ? "Married" : "Single");
		consultantJson.put("EnrolleeID", sponsorId);
		consultantJson.put("Phone", phonePopupEditText.getText().toString());
		consultantJson.put("Email", emailPopupEditText.getText().toString());
		consultantJson.put("Gener", rdbMale.isChecked() ? "Male" : "Female");
		consultantJson.put("NIN",ninPopupEditText.getText().toString());
		consultantJson.put("UserName", "");
		consultantJson.put("SpouseNIN2", oinSpoucePoputEditText.getText().toString());
		consultantJson.put("SpouseNIN1", ninSpoucePopupEditText.getText().toString());
		consultantJson.put("Password", "");
		consultantJson.put("SpouseFirstName", firstNameSpuceEditText.getText().toString());
		consultantJson.put("BankAccount", issueAccountNumberPopupEditText.getText().toString());
		consultantJson.put("PaymentType", "1");
		consultantJson.put("DateOfBirth", birthdayPopupEditText.getText().toString());
		// BankName and BankDetail.Name both hold the bank id; getBankInformationPosFromName
		// accepts either an id or a name when restoring.
		consultantJson.put("BankName", optb > -1 ? malasyaBanks.get(optb).id : "");
		consultantJson.put("BillAddress", billAddressJson);
		consultantJson.put("MailAddress", mailAddressJson);
		consultantJson.put("ShipAddress", shipAddressJson);
		consultantJson.put("BankDetail", bankDetailJson);
		// BirthDate repeats DateOfBirth; setData restores the birthday from BirthDate.
		consultantJson.put("BirthDate", birthdayPopupEditText.getText().toString());
		consultantJson.put("AdditionalData", additionalDataArray);
		return consultantJson;
	}

	/**
	 * Posts the validation request. onPreExecute and onPostExecute run on the UI thread around the
	 * blocking send in doInBackground, and the outcome is carried in the returned status and the
	 * exception field.
	 */
	private class ValidateEnrollTask extends AsyncTask<String, Void, ResponseStatus> {
		private LeapException exception;
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			// Hidden sections set to "same as permanent" are copied again here, so validateEnroll
			// reads the latest permanent values even if they changed after the radio choice.
			if (rdgCorrespondenceAddress.getCheckedRadioButtonId() == R.id.rdbCASamePermanent)
				fillInitialCorrespondenceAddress();
			if (rdgInitialOrderShipping.getCheckedRadioButtonId() == R.id.rdbIOSamePermanent)
				fillInitialOrderShippingAddress();
			// The progress dialog opened here is dismissed first thing in onPostExecute, whatever
			// the outcome.
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		@Override
		protected ResponseStatus doInBackground(String... params) {

			try {
				ResponseStatus responseStatus = new ResponseStatus();
				responseStatus = validateEnroll();
				return responseStatus;
			} catch (LeapException e) {
				// A LeapException is kept for onPostExecute to show its description. A
				// JSONException is only printed and null is returned, which onPostExecute treats
				// as the generic error.
				this.exception = e;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ResponseStatus responseStatus) {
			dismissDialogOnTop(progress);
			if (exception == null) {
				// Only an empty ErrorCode counts as success. "" moves on, while a null status or
				// "2001" shows the generic error. Any other code, or a null ErrorCode on a
				// non-null status, shows the server's Message.
				if (responseStatus != null && responseStatus.ErrorCode != null && responseStatus.ErrorCode.equals("")) {

					EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
					Fragment fragment;
					try {
						// Before moving on, the keyboard is hidden. The next fragment, chosen by
						// the navigation manager, receives the same MemberType argument.
						hideKeyboard();
						fragment = enm.next(PersonalInformationFragment.this);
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
				} else {
					if(responseStatus == null || (responseStatus.ErrorCode != null && responseStatus.ErrorCode.equals("2001")))
						showDialogError();
					else
						new AlertDialog.Builder(getActivity())
							.setMessage(responseStatus.Message)
							.setPositiveButton(getResources().getString(R.string.stencil__enroll_signature_dialog_accept), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {}
							}).show();
				}
			} else {
				// Service errors are shown with their description and an OK button that does
				// nothing more.
				new AlertDialog.Builder(getActivity())
						.setMessage(exception.getDescription())
						.setPositiveButton(getResources().getString(R.string.stencil__enroll_signature_dialog_accept),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {}
						}).show();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String formatterDate(String date) {
		SimpleDateFormat fromUser = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
		String reformattedStr = "";
		try {
			reformattedStr = myFormat.format(fromUser.parse(date));
		} catch (ParseException e) {
		}
		return reformattedStr;
	}

	/**
	 * Validates the always-visible fields in order and stops at the first failure to focus it. The
	 * fields after it are still validated, without focus, so they show their errors too. If the
	 * phone (index 5) fails, i is 6, focus goes to the phone and indexes 6 to 10 are validated.
	 * The fields before the failing one are not rerun.
	 */
	private boolean check(boolean takeFocus) {
		PopupEditText[] views = { namePopupEditText, titlePopupEditText, preferredPopupEditText,
				raceTypePopupEditText, birthdayPopupEditText, phonePopupEditText, emailPopupEditText,
				permanentAddress1PopupEditText, permanentCityPopupEditText, permanentStatePopupEditText, permanentZipCodePopupEditText};

		int i = 0;
		boolean valid = true;
		if (views != null) {
			while ((i < views.length) && valid) {
				valid = views[i].validate();
				i++;
			}
			if (!valid) {
				if (takeFocus) {
					views[i - 1].requestFocus();
				}
				for (; i < views.length; i++) {
					views[i].validate();
				}
			}
		}
		return valid;

	}

	/**
	 * Same stop, focus and finish pattern as check, applied to the shipping fields; it is called
	 * only while that section is visible.
	 */
	private boolean checkOrderShipping(boolean takeFocus) {
		PopupEditText[] views = { ordershippingAddress1PopupEditText,
				ordershippingZipCodePopupEditText,
				ordershippingCityPopupEditText,
				ordershippingStatePopupEditText };

		int i = 0;
		boolean valid = true;
		if (views != null) {
			while ((i < views.length) && valid) {
				valid = views[i].validate();
				i++;
			}
			if (!valid) {
				if (takeFocus) {
					views[i - 1].requestFocus();
				}
				for (; i < views.length; i++) {
					views[i].validate();
				}
			}
		}
		return valid;

	}

	/**
	 * Same pattern for the correspondence fields, called only while their layout is visible.
	 */
	private boolean checkCorrespondence(boolean takeFocus) {
		PopupEditText[] views = {correnpondenceAddress1PopupEditText,
				correnpondenceZipCodePopupEditText,
				correnpondenceCityPopupEditText,
				correnpondenceStatePopupEditText };

		int i = 0;
		boolean valid = true;
		if (views != null) {
			while ((i < views.length) && valid) {
				valid = views[i].validate();
				i++;
			}
			if (!valid) {
				if (takeFocus) {
					views[i - 1].requestFocus();
				}
				for (; i < views.length; i++) {
					views[i].validate();
				}
			}
		}
		return valid;

	}

	/**
	 * Same pattern for the bank picker and account number, called only while the bank layout is
	 * visible.
	 */
	private boolean checkBank(boolean takeFocus) {
		PopupEditText[] views = { issueBankInformationPopupEditText,
				issueAccountNumberPopupEditText };

		int i = 0;
		boolean valid = true;
		if (views != null) {
			while ((i < views.length) && valid) {
				valid = views[i].validate();
				i++;
			}
			if (!valid) {
				if (takeFocus) {
					views[i - 1].requestFocus();
				}
				for (; i < views.length; i++) {
					views[i].validate();
				}
			}
		}
		return valid;

	}

	/**
	 * An empty first ID validates only that field, so its required error shows. When both IDs have
	 * text, both are validated. When the first has text and the second is empty, nothing is
	 * validated and the result is true.
	 */
	private boolean checkPopupS(boolean takeFocus) {
		PopupEditTextS[] viewsCheck = null;
		if (ninPopupEditText.getText().length() == 0) {
			PopupEditTextS views[] = { ninPopupEditText };
			viewsCheck = views;
		} else if ((ninPopupEditText.getText().length() > 0)
				&& (oinPopupEditText.getText().length() > 0)) {
			PopupEditTextS views[] = { ninPopupEditText, oinPopupEditText };
			viewsCheck = views;
		}

		int i = 0;
		boolean valid = true;
		if (viewsCheck != null) {
			while ((i < viewsCheck.length) && valid) {
				valid = viewsCheck[i].validate();
				i++;
			}
			if (!valid) {
				if (takeFocus) {
					viewsCheck[i - 1].requestFocus();
				}
				for (; i < viewsCheck.length; i++) {
					viewsCheck[i].validate();
				}
			}
		}

		return valid;

	}

	/**
	 * Applies the checkPopupS rules to the spouse ID pair, but only while Single is not checked;
	 * otherwise it returns true without validating.
	 */
	private boolean checkSpouceNIN(boolean takeFocus) {

		PopupEditTextS[] viewsCheck = null;
		if (!rdbSingle.isChecked()) {
			if (ninSpoucePopupEditText.getText().length() == 0) {
				PopupEditTextS views[] = { ninSpoucePopupEditText };
				viewsCheck = views;
			} else if ((ninSpoucePopupEditText.getText().length() > 0)
					&& (oinSpoucePoputEditText.getText().length() > 0)) {
				PopupEditTextS views[] = { ninSpoucePopupEditText,
						oinSpoucePoputEditText };
				viewsCheck = views;
			}
			int i = 0;
			boolean valid = true;
			if (viewsCheck != null) {
				while ((i < viewsCheck.length) && valid) {
					valid = viewsCheck[i].validate();
					i++;
				}
				if (!valid) {
					if (takeFocus) {
						viewsCheck[i - 1].requestFocus();
					}
					for (; i < viewsCheck.length; i++) {
						viewsCheck[i].validate();
					}
				}
			}

			return valid;
		} else {
			return true;
		}

	}

	/**
	 * Validates the spouse name only while Single is not checked; otherwise valid stays true.
	 */
	private boolean checkSpouceName(boolean takeFocus) {

		PopupEditText[] viewsCheck = null;
		boolean valid = true;
		if (!rdbSingle.isChecked()) {
			viewsCheck = new PopupEditText[] { firstNameSpuceEditText };

			int i = 0;
			valid = true;
			if (viewsCheck != null) {
				while ((i < viewsCheck.length) && valid) {
					valid = viewsCheck[i].validate();
					i++;
				}
				if (!valid) {
					if (takeFocus) {
						viewsCheck[i - 1].requestFocus();
					}
					for (; i < viewsCheck.length; i++) {
						viewsCheck[i].validate();
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Refills the form from the saved draft. Each address is restored in cascade order: states
	 * first, which selects the saved code and sets the tag, then cities for the state picker's
	 * displayed text, then zips for the saved city.
	 */
	private void setData(String data) throws JSONException {
		JSONObject jsonObj = new JSONObject(data);
		JSONObject jobject = jsonObj.getJSONObject("Consultant");
		
		ninPopupEditText.setText(jobject.getString("NIN"));
		oinPopupEditText.setText(jobject.getString("NIN2"));
		namePopupEditText.setText(jobject.getString("FirstName"));
		preferredPopupEditText.setText(jobject.getString("PreferredName"));
		titlePopupEditText.setOption(getTitlePosFromId(jobject.getString("Title")));
		raceTypePopupEditText.setOption(getRacePosFromId(jobject.getString("OrgUnit")));
		birthdayPopupEditText.setText(jobject.getString("BirthDate"));
		// Both buttons in each radio group are set from the stored string, so a value matching
		// neither leaves both unchecked.
		rdbMale.setChecked(jobject.getString("Gener").equals("Male"));
		rdbFemale.setChecked(jobject.getString("Gener").equals("Female"));
		phonePopupEditText.setText(jobject.getString("Phone"));
		emailPopupEditText.setText(jobject.getString("Email"));
		rdbMarried.setChecked(jobject.getString("MaritalStatus").equals("Married"));
		rdbSingle.setChecked(jobject.getString("MaritalStatus").equals("Single"));
		firstNameSpuceEditText.setText(jobject.getString("SpouseFirstName"));
		ninSpoucePopupEditText.setText(jobject.getString("SpouseNIN1"));
		oinSpoucePoputEditText.setText(jobject.getString("SpouseNIN2"));
		JSONObject bankJson = jobject.getJSONObject("BankDetail");
		// The stored bank "Name" holds an id, so the lookup also compares ids.
		issueBankInformationPopupEditText.setOption(getBankInformationPosFromName(bankJson.getString("Name")));
		issueAccountNumberPopupEditText.setText(bankJson.getString("Account"));
		permanentAddress1PopupEditText.setText(jobject.getJSONObject("BillAddress").getString("Address1"));
		permanentAddress2PopupEditText.setText(jobject.getJSONObject("BillAddress").getString("Address2"));
		permanentAddress3PopupEditText.setText(jobject.getJSONObject("BillAddress").getString("Address3"));
		loadMalasyaStates(permanentStatePopupEditText,jobject.getJSONObject("BillAddress").getString("State"));
		// The city list is filtered by the state picker's text, so this relies on the line before
		// having selected the saved state.
		loadMalasyaCities(permanentStatePopupEditText.getText().toString(),permanentCityPopupEditText,jobject.getJSONObject("BillAddress").getString("City"));
		loadMalasyaZip(jobject.getJSONObject("BillAddress").getString("City"),permanentZipCodePopupEditText,jobject.getJSONObject("BillAddress").getString("Zip"));

		correnpondenceAddress1PopupEditText.setText(jobject.getJSONObject("MailAddress").getString("Address1"));
		correnpondenceAddress2PopupEditText.setText(jobject.getJSONObject("MailAddress").getString("Address2"));
		correnpondenceAddress3PopupEditText.setText(jobject.getJSONObject("MailAddress").getString("Address3"));
		loadMalasyaStates(correnpondenceStatePopupEditText,jobject.getJSONObject("MailAddress").getString("State"));
		loadMalasyaCities(correnpondenceStatePopupEditText.getText().toString(),correnpondenceCityPopupEditText,jobject.getJSONObject("MailAddress").getString("City"));
		loadMalasyaZip(jobject.getJSONObject("MailAddress").getString("City"),correnpondenceZipCodePopupEditText,jobject.getJSONObject("MailAddress").getString("Zip"));

		ordershippingAddress1PopupEditText.setText(jobject.getJSONObject("ShipAddress").getString("Address1"));
		ordershippingAddress2PopupEditText.setText(jobject.getJSONObject("ShipAddress").getString("Address2"));
		ordershippingAddress3PopupEditText.setText(jobject.getJSONObject("ShipAddress").getString("Address3"));
		loadMalasyaStates(ordershippingStatePopupEditText,jobject.getJSONObject("ShipAddress").getString("State"));
		loadMalasyaCities(ordershippingStatePopupEditText.getText().toString(),ordershippingCityPopupEditText,jobject.getJSONObject("ShipAddress").getString("City"));
		loadMalasyaZip(jobject.getJSONObject("ShipAddress").getString("City"),ordershippingZipCodePopupEditText,jobject.getJSONObject("ShipAddress").getString("Zip"));
	}

	/**
	 * Linear search for the first race with this id; -1 when none matches, which setOption
	 * receives as no selection.
	 */
	private int getRacePosFromId(String id) {
		int result = -1;
		for (int i = 0; i < raceTypes.size(); i++) {
			RaceType r = raceTypes.get(i);
			if (r.id.equals(id)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Matches a bank by display name or by id and returns the first hit, or -1.
	 */
	private int getBankInformationPosFromName(String name) {
		int result = -1;
		for (int i = 0; i < malasyaBanks.size(); i++) {
			MBank b = malasyaBanks.get(i);
			if (b.name.equals(name) || b.id.equals(name)) {
				result = i;
				break;
			}
		}
		return result;
	}
	/**
	 * Same first-match search over titles, returning -1 when the id is absent.
	 */
	private int getTitlePosFromId(String id) {
		int result = -1;
		for (int i = 0; i < titles.size(); i++) {
			Title t = titles.get(i);
			if (t.id.equals(id)) {
				result = i;
				break;
			}
		}
		return result;
	}

	
	/**
	 * Walks the current profile's subscribed accounts and takes the corporate id of the first one
	 * whose account code equals the app's ACCOUNT_CODE string. A LeapException yields an empty
	 * string.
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
				if (suscribedAccountVO.getAccountCode().equals(getString(R.string.ACCOUNT_CODE))) {
					memberId = suscribedAccountVO.getCorporateId();
					break;
				}
			}
		} catch (LeapException e) {
		}
		return memberId;
	}

	/**
	 * Scans every setting, keeping the last value seen for each of the two keys. Each value is a
	 * JSON array that gson turns into the list behind its picker. A missing setting leaves an
	 * empty list and no adapter on that picker.
	 */
	private void loadSettingsData() {
		String raceTypeValue = null;
		String titleValue = null;
		List<Setting> settings = commonModuleManager.getSettings();
		for (int i = 0; i < settings.size(); i++) {
			Setting setting = settings.get(i);

			if (setting.getKey().equals("RaceType_en")) 
				raceTypeValue = setting.getValue();
			
			if (setting.getKey().equals("EnrolleeTitles_en")) 
				titleValue = setting.getValue();			
		}

		raceTypes = new ArrayList<RaceType>();
		if (raceTypeValue != null) {
			raceTypes.addAll(Arrays.asList(gson.fromJson(raceTypeValue,	RaceType[].class)));
			adapterRaceType = new ArrayAdapter<RaceType>(getActivity(),android.R.layout.simple_dropdown_item_1line, raceTypes);
			raceTypePopupEditText.setAdapter(adapterRaceType);
		}

		titles = new ArrayList<Title>();
		if (titleValue != null) {
			titles.addAll(Arrays.asList(gson.fromJson(titleValue, Title[].class)));
			adapterTitle = new ArrayAdapter<Title>(getActivity(),android.R.layout.simple_dropdown_item_1line, titles);
			titlePopupEditText.setAdapter(adapterTitle);
		}

	}

	/**
	 * Reads the cached bank feed. If its text does not parse, nothing changes. Otherwise each
	 * entry needs "ID" and "Name", and the adapter is installed only after the whole array is
	 * read. A missing key stops with a partial list and no adapter.
	 */
	private void loadMalasyaBanks() {
		SharedBanks sharedBank = new SharedBanks(getActivity());
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(sharedBank.getJsonBank());
		} catch (Exception e) {
		}

		if (jsonObj != null) {
			try {
				malasyaBanks = new ArrayList<MBank>();
				if (jsonObj.has("Banks")) {
					JSONArray banksArray = jsonObj.getJSONArray("Banks");

					for (int i = 0; i < banksArray.length(); i++) {
						JSONObject bankObj = banksArray.getJSONObject(i);
						MBank mBank = new MBank();
						mBank.id = bankObj.getString("ID");
						mBank.name = bankObj.getString("Name");
						malasyaBanks.add(mBank);
					}
					adapterMalasyaBank = new ArrayAdapter<MBank>(getActivity(),android.R.layout.simple_dropdown_item_1line, malasyaBanks);
					issueBankInformationPopupEditText.setAdapter(adapterMalasyaBank);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps only cities whose State_Name equals stateName, and j counts just those, so selPos is a
	 * position in the filtered list. With entries A in S1, B in S2 and C in S2, stateName S2 and
	 * selected C give [B, C] with selPos 1. The adapter is then recorded for whichever city picker
	 * was passed in.
	 */
	private void loadMalasyaCities(String stateName,PopupEditAdapter cityPopupEditText, String selected) {
		SharedCities sharedCities = new SharedCities(getActivity());
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(sharedCities.getJsonCities());
		} catch (Exception e) {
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

							if (mCity.getCityName().equals(selected)) 
								selPos = j;
							j++;
						}
					}

					adapterCities = new ArrayAdapter<MalasyaCity>(getActivity(),android.R.layout.simple_dropdown_item_1line,cities);
					cityPopupEditText.setAdapter(adapterCities);
					// Pickers are compared by identity, so each section's listener can find its
					// own list later.
					if (cityPopupEditText == permanentCityPopupEditText)
						permanentAdapterCities = adapterCities;
					else if (cityPopupEditText == correnpondenceCityPopupEditText)
						correspondenceAdapterCities = adapterCities;
					else if (cityPopupEditText == ordershippingCityPopupEditText)
						shippingAdapterCities = adapterCities;
					// With no match, for example an empty selected value, selPos stays -1 and no
					// city is selected.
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
	 * Filters zips by City_Name the same way cities are filtered by state. Zip pickers have no
	 * selection listener, so only the shared adapterZips is kept.
	 */
	private void loadMalasyaZip(String cityName,PopupEditAdapter zipPopupEditText2, String selected) {
		SharedZips sharedZips = new SharedZips(getActivity());
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(sharedZips.getJsonZips());
		} catch (Exception e) {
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

							MalasyaZip mCity = new MalasyaZip();
							mCity.setPostalCode(zipObj.getString("Postal_Code"));
							mCity.setCityName(sName);

							zips.add(mCity);
							if (mCity.getPostalCode().equals(selected)) 
								selPos = j;
							
							j++;
						}
					}
					adapterZips = new ArrayAdapter<MalasyaZip>(getActivity(),android.R.layout.simple_dropdown_item_1line, zips);
					zipPopupEditText2.setAdapter(adapterZips);
					zipPopupEditText2.setOption(selPos);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The state list is not filtered, so position i in the feed is the adapter position. A match
	 * on either code or name selects that state and puts its code in the picker's tag. When
	 * nothing matches, the tag keeps its previous value.
	 */
	private void loadMalasyaStates(PopupEditAdapter statePopupEditText,String selected) {

		SharedStates sharedStates = new SharedStates(getActivity());
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(sharedStates.getJsonStates());
		} catch (Exception e) {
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
						
						// Saved drafts store the code, and the copy helpers pass the displayed
						// name, so both forms must match.
						if (stateObj.getString("State_Code").equals(selected) || stateObj.getString("State_Name").equals(selected)) {
							selPos = i;
							statePopupEditText.setTag(mState.id);
						}
					}

					adapterStates = new ArrayAdapter<State>(getActivity(),
							android.R.layout.simple_dropdown_item_1line, states);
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
	 * Copies the permanent address into the correspondence section. The picker lists are rebuilt
	 * from the permanent picker's texts: the state name selects the state and sets its code tag,
	 * then the city and zip are preselected in the filtered lists.
	 */
	private void fillInitialCorrespondenceAddress() {
		correnpondenceAddress1PopupEditText
				.setText(permanentAddress1PopupEditText.getText().toString());
		correnpondenceAddress2PopupEditText
				.setText(permanentAddress2PopupEditText.getText().toString());
		correnpondenceAddress3PopupEditText
				.setText(permanentAddress3PopupEditText.getText().toString());

		String permState = permanentStatePopupEditText.getText().toString();
		String permCity = permanentCityPopupEditText.getText().toString();
		String permzip = permanentZipCodePopupEditText.getText().toString();
		loadMalasyaStates(correnpondenceStatePopupEditText, permState);
		loadMalasyaCities(permState,correnpondenceCityPopupEditText, permCity);
		loadMalasyaZip(permCity,correnpondenceZipCodePopupEditText, permzip);
	}

	/**
	 * Same copy for the shipping section, run when "same as permanent" is chosen and again before
	 * submission.
	 */
	private void fillInitialOrderShippingAddress() {
		ordershippingAddress1PopupEditText
				.setText(permanentAddress1PopupEditText.getText().toString());
		ordershippingAddress2PopupEditText
				.setText(permanentAddress2PopupEditText.getText().toString());
		ordershippingAddress3PopupEditText
				.setText(permanentAddress3PopupEditText.getText().toString());

		String permState = permanentStatePopupEditText.getText().toString();
		String permCity = permanentCityPopupEditText.getText().toString();
		String permzip = permanentZipCodePopupEditText.getText().toString();
		loadMalasyaStates(ordershippingStatePopupEditText, permState);
		loadMalasyaCities(permState,ordershippingCityPopupEditText, permCity);
		loadMalasyaZip(permCity,ordershippingZipCodePopupEditText, permzip);
	}

	/**
	 * Resets the shipping section for a new address. States are reloaded with no selection, but
	 * the city and zip pickers keep their earlier lists; only their text is cleared.
	 */
	private void clearOrderShippingAddress() {
		ordershippingAddress1PopupEditText.setText("");
		ordershippingAddress1PopupEditText.requestFocus();
		ordershippingAddress2PopupEditText.setText("");
		ordershippingAddress3PopupEditText.setText("");
		loadMalasyaStates(ordershippingStatePopupEditText, "");
		ordershippingCityPopupEditText.setText("");
		ordershippingZipCodePopupEditText.setText("");
	}

	/**
	 * Same reset for the correspondence section.
	 */
	private void clearCorrespondenceAddress() {
		correnpondenceAddress1PopupEditText.setText("");
		correnpondenceAddress1PopupEditText.requestFocus();
		correnpondenceAddress2PopupEditText.setText("");
		correnpondenceAddress3PopupEditText.setText("");
		loadMalasyaStates(correnpondenceStatePopupEditText, "");
		correnpondenceCityPopupEditText.setText("");
		correnpondenceZipCodePopupEditText.setText("");
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The selected button is coloured green and its sibling grey. Civil status also shows or
		// hides the spouse section.
		if (checkedId == R.id.stencil__enroll_personal_male) {
			group.check(R.id.stencil__enroll_personal_male);
			rdbMale.setTextColor(getResources().getColor(com.nordenia.networkbuilder.R.color.stencil__green));
			rdbFemale.setTextColor(getResources().getColor(com.nordenia.stencil.lib.R.color.stencil__greyhint));

		} else if (checkedId == R.id.stencil__enroll_personal_female) {
			group.check(R.id.stencil__enroll_personal_female);
			rdbMale.setTextColor(getResources().getColor(com.nordenia.stencil.lib.R.color.stencil__greyhint));
			rdbFemale.setTextColor(getResources().getColor(com.nordenia.networkbuilder.R.color.stencil__green));

		} else if (checkedId == R.id.stencil__enroll_personal_statuscivil_married) {
			spouceInformationLayout.setVisibility(View.VISIBLE);
			group.check(R.id.stencil__enroll_personal_statuscivil_married);
			rdbMarried.setTextColor(getResources().getColor(com.nordenia.networkbuilder.R.color.stencil__green));
			rdbSingle.setTextColor(getResources().getColor(com.nordenia.stencil.lib.R.color.stencil__greyhint));
		} else if (checkedId == R.id.stencil__enroll_personal_statuscivil_sing) {
			spouceInformationLayout.setVisibility(View.GONE);
			group.check(R.id.stencil__enroll_personal_statuscivil_sing);
			rdbMarried.setTextColor(getResources().getColor(com.nordenia.stencil.lib.R.color.stencil__greyhint));
			rdbSingle.setTextColor(getResources().getColor(com.nordenia.networkbuilder.R.color.stencil__green));
		} else if (checkedId == R.id.rdbCASamePermanent) {
			correspondeceText.requestFocus();
			fillInitialCorrespondenceAddress();
			correspondenceAddressLayout.setVisibility(View.GONE);
		} else if (checkedId == R.id.rdbCADifferentAddress) {
			// The fields are cleared before the layout is shown, so a different address starts
			// blank.
			clearCorrespondenceAddress();
			correspondenceAddressLayout.setVisibility(View.VISIBLE);
		} else if (checkedId == R.id.rdbIOSamePermanent) {
			initialOrderChippingText.requestFocus();
			fillInitialOrderShippingAddress();
			orderShippingAddressLayout.setVisibility(View.GONE);
		} else if (checkedId == R.id.rdbIODifferentAddress) {
			clearOrderShippingAddress();
			orderShippingAddressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Derives the brand feed id from the configured prefix plus "_Brand" and asks the commons
	 * service for the terms file path. The caller falls back to the bundled asset when this is
	 * null.
	 */
	private String getPathEnrollTermConditions() {
		String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_" + "Brand");
		return commonModuleManager.getEnrollTermsConditions(brandFeedId);
	}
	
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window gives the token, and the ID field is always present in this
		// layout.
		imm.hideSoftInputFromWindow(ninPopupEditText.getWindowToken(), 0);   
	}

	@Override
	public void onClick(View v) {
		if (v == signButton) {
			FragmentManager fm = getFragmentManager();
			// A new dialog gets the current signature. The "fragment_sign" tag is what onResume
			// uses to find a recreated dialog and attach the listener again.
			SignDialgoFragment signDialogFragment = new SignDialgoFragment(imageBase64);
			signDialogFragment.setListener(signatureDialogListener);
			signDialogFragment.show(fm, "fragment_sign");
		}
	}
}
