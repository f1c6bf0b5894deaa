/*
 * Shows the account screen: it loads the user's profile into name and email fields, saves edits,
 * changes the PIN, marks all resources and messages as read, reconciles, logs out and opens help.
 * onViewCreated binds the views, installs validators and watchers, and calls loadMyData directly
 * on the main thread. Clicks go through onClick. Logout and reconcile first ask for confirmation
 * and return through onPositiveClick, keyed by the ALERT_ constants. PIN change, profile update
 * and badge reset run in AsyncTask inner classes that show a progress dialog before the work and
 * an alert after it. The myData field is filled by doUpdatePersonalInformation before
 * UpdatePersonalInformation reads it, and isHideLastName decides which name fields take part
 * everywhere.
 */
package com.nordenia.stencil.lib.ui.myaccount;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.authenticator.HelpActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.EditTextWatcher;
import com.nordenia.stencil.lib.ui.util.LeapErrorUtil;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PinView;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance handles button clicks, full-PIN events from both PinViews and the results of its
 * own confirmation dialogs.
 */
public class MyAccountFragment extends BaseFragment implements
		View.OnClickListener, PinView.OnFullPinListener,
		MyAlertDialogFragment.MyAlertDialogFragmentListener {
	/**
	 * Operation ids passed to the confirmation dialogs and handed back to onPositiveClick to tell
	 * which action was confirmed; dialogs built with 0 lead to no follow-up action.
	 */
	private static final int ALERT_LOGOUT = 1;
	private static final int ALERT_RECONCILE = 2;

	private static final Logger LOG = LoggerFactory
			.getLogger(MyAccountFragment.class);

	/**
	 * The injected services are used from onViewCreated onward, and some of them also from the
	 * background threads of the tasks below.
	 */
	@Inject
	private Application application;


	@Inject
	private AccountService myAccountModule;

	@Inject
	private AuthenticatorService authenticatorModule;

	@Inject
	private ResourcesService resourceService;

	@Inject
	private MessagesService messageService;

	@Inject
	private MobileLibraryManager mobileLibraryModule;

	@Inject
	private CommonsService commonsModule;

	@Inject
	TTAHelper ttaService;

	/**
	 * Replaced on each valid update click in doUpdatePersonalInformation and read later by
	 * UpdatePersonalInformation.doInBackground, so it must be assigned before that task is
	 * executed.
	 */
	private MyDataInformation myData;
	
	private TextView tvVersion;
	private TextView tvLogout;
	/**
	 * Read once in onViewCreated; when true the last name field is hidden, left out of validation,
	 * and the first name is sent as both names.
	 */
	private boolean isHideLastName;

	private PopupEditText firstNameEdit;

	private PopupEditText lastNameEdit;
	
	private Space spaceView;

	private PopupEditText eMailEdit;

	private PinView pinView;

	private PinView confirmPinView;

	private Button resetBtn;

	private Button update1Btn;
	private Button helpBtn;

	private Button countToZeroBtn;

	private Button reconciliateBtn;

	/**
	 * Shared by both name fields, so every change in either field re-evaluates whether the update
	 * button may be enabled.
	 */
	private TextWatcher personalInformationWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updatePersonalInformationButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.stencil__fragment_myaccount_myaccount,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Boolean.valueOf gives true only for the text "true" in any letter case; any other text,
		// or null, gives false.
		isHideLastName = Boolean.valueOf(application
				.getString(R.bool.HIDE_LASTNAME));


		tvVersion = (TextView) view.findViewById(R.id.textViewVersion);
		tvLogout = (TextView) view.findViewById(R.id.stencil__myaccount_logout);

		firstNameEdit = (PopupEditText) view
				.findViewById(R.id.stencil__myaccount_first_name_edit);

		lastNameEdit = (PopupEditText) view
				.findViewById(R.id.stencil__myaccount_last_name_edit);
		
		spaceView = (Space)view.findViewById(R.id.stencil__myaccount_space);
		
		eMailEdit = (PopupEditText) view
				.findViewById(R.id.stencil__myaccount_email_edit);

		pinView = (PinView) view.findViewById(R.id.stencil__pin);

		confirmPinView = (PinView) view.findViewById(R.id.stencil__confirmpin);

		update1Btn = (Button) view
				.findViewById(R.id.stencil__myaccount_update1_button);
		resetBtn = (Button) view
				.findViewById(R.id.stencil__myaccount_reset_button);
		helpBtn = (Button) view
				.findViewById(R.id.stencil__myaccount_help_button);
		countToZeroBtn = (Button) view
				.findViewById(R.id.stencil__myaccount_reset_badges_button);
		reconciliateBtn = (Button) view
				.findViewById(R.id.stencil__myaccount_reconcilite_button);

		String title = getString(R.string.stencil__item_myaccount);
		ActionBarCustomizationUtil.makeActionBar(title, getActivity());

		Resources res = getResources();
		// The validators hold the required and invalid messages for each name field, which
		// ValidatorUtils.check consults.
		firstNameEdit.setValidator(new NameValidator(res,
				R.string.stencil__myaccount_firstname_required,
				R.string.stencil__myaccount_firstname_invalid));
		firstNameEdit.addTextChangedListener(personalInformationWatcher);
		firstNameEdit.addTextChangedListener(new EditTextWatcher(firstNameEdit));

		lastNameEdit.setValidator(new NameValidator(res,
				R.string.stencil__myaccount_lastname_required,
				R.string.stencil__myaccount_lastname_invalid));
		lastNameEdit.addTextChangedListener(personalInformationWatcher);
		lastNameEdit.addTextChangedListener(new EditTextWatcher(lastNameEdit));

		update1Btn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		countToZeroBtn.setOnClickListener(this);
		reconciliateBtn.setOnClickListener(this);
		pinView.setOnFullPinListener(this);
		confirmPinView.setOnFullPinListener(this);
		resetBtn.setOnClickListener(this);


		// The version label is optional in the layout; if the package lookup fails, only a stack
		// trace is printed and the label keeps its layout text.
		if (tvVersion != null) {
			try {
				String version = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(),
								0).versionName;
				tvVersion.setText(getString(R.string.stencil__myaccount_version,
						version));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}

		if (tvLogout != null) {
			tvLogout.setOnClickListener(this);
		}

		// loadMyData calls setText on the name fields, which fires personalInformationWatcher and
		// may enable update1Btn; disabling it afterwards makes the button start off until the user
		// edits.
		loadMyData();

		update1Btn.setEnabled(false);
		// Reconcile is offered only outside conciliation mode; onPositiveClick also disables it
		// after a confirmed reconcile.
		if (mobileLibraryModule.isConciliationMode()) {
			reconciliateBtn.setEnabled(false);
		} else {
			reconciliateBtn.setEnabled(true);
		}
		
		// On tablets the hidden last name field keeps its space in the layout
		if (isHideLastName) {

			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			if (isTablet == true) {
				lastNameEdit.setVisibility(View.INVISIBLE);
				// The spacer is made visible only on tablets; on phones its visibility stays as
				// the layout sets it.
				spaceView.setVisibility(View.VISIBLE);
			} else {
				lastNameEdit.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * check returns true when any given field fails validation, so the result is negated. For
	 * example, an empty first name gives true and the button is disabled. The email field is
	 * included here but not in doUpdatePersonalInformation, and false is passed where that method
	 * passes true.
	 */
	private void updatePersonalInformationButton() {
		if (isHideLastName) {
			PopupEditText[] etArray = { firstNameEdit, eMailEdit };
			update1Btn.setEnabled(!ValidatorUtils.check(etArray, false));
		} else {
			PopupEditText[] etArray = { firstNameEdit, lastNameEdit, eMailEdit };
			update1Btn.setEnabled(!ValidatorUtils.check(etArray, false));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void loadMyData() {
		LOG.info("loadMyData");

		try {

			MyData response = myAccountModule.getMyData();

			LOG.info("getMyDataSuccessful");

			
			if (isHideLastName) {
				firstNameEdit.setText(response.firstName);
			} else {
				firstNameEdit.setText(response.firstName);
				lastNameEdit.setText(response.lastName);
			}
			String eMail = response.email;

			if (application.getString(R.string.LOGIN_FIELD).equals(
					"firstPartOfEmail")) {
				int indexOfSufix = eMail.indexOf("@");
				if (indexOfSufix != -1) {
					eMail = eMail.substring(0, indexOfSufix);
				}
			}

			eMailEdit.setText(eMail);
			eMailEdit.setPoputEditEnabled(false);

		} catch (LeapException exception) {

			LOG.error("getMyDataFailed: {}", exception);

			// The exception description is the default message; for the LeapMobileLibrary domain,
			// code 6 maps to the username-in-use string and otherwise a central-server error is
			// turned into its localized text.
			String errorMessage = exception.getDescription();
			if (exception.getDomain().equals("LeapMobileLibrary")) {
				if (exception.getCode() == 6) {
					errorMessage = getString(R.string.stencil__myaccount_usernameinuse);
				} else {
					if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
						errorMessage = LeapErrorUtil.getErrorFromLeapCentral(
								getActivity(), exception);
					}
				}
			}

			DialogFragment dialogFragment = MyAlertDialogFragment
					.newInstance(getResources(), errorMessage);

			showDialogOnTop(dialogFragment);
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored fields; if tvLogout is null it never
		// gets this listener, so that branch cannot match.
		if (v == update1Btn) {
			doUpdatePersonalInformation();
		} else if (v == resetBtn) {
			doResetPin();
		} else if (v == tvLogout) {
			DialogFragment dialogFragment = MyAlertDialogFragment
					.newInstance(
							this,
							ALERT_LOGOUT,
							null,
							getString(R.string.stencil__myaccount_logout_dialog),
							getString(android.R.string.ok),
							getString(android.R.string.cancel));

			showDialogOnTop(dialogFragment);
		} else if (v == helpBtn) {
			Intent i = new Intent(getActivity(), HelpActivity.class);
			startActivity(i);
		} else if (v == countToZeroBtn) {
			// A new task object is created for each click because an AsyncTask instance can be
			// executed only once.
			new ResetBadgesTask().execute();
		} else if (v == reconciliateBtn) {
			DialogFragment dialogFragment = MyAlertDialogFragment
					.newInstance(
							this,
							ALERT_RECONCILE,
							null,
							getString(R.string.stencil__myaccount_reconcile_dialog),
							getString(android.R.string.ok),
							getString(android.R.string.cancel));

			showDialogOnTop(dialogFragment);
		}
	}

	/**
	 * Runs on the main thread; a failure shows a generic reconcile error, and the caller disables
	 * the button whether or not the call succeeded.
	 */
	private void reconciliate() {
		try {
			commonsModule.reconciliate();
		} catch (LeapException e) {
			DialogFragment dialogFragment = MyAlertDialogFragment
					.newInstance(
							0,
							getString(R.string.stencil__dialog_Error),
							getString(R.string.stencil__myaccount_reconcilite_Error),
							getString(android.R.string.ok), null);

			showDialogOnTop(dialogFragment);
		}
	}

	/**
	 * Filling the first PIN moves focus to the confirmation PIN; filling the confirmation enables
	 * and focuses the reset button.
	 */
	@Override
	public void onFullPin(View v, String pin) {
		if (v == pinView) {
			confirmPinView.requestFocus();
		} else if (v == confirmPinView) {
			resetBtn.setEnabled(true);
			resetBtn.requestFocus();
		}
	}

	/**
	 * Only the name fields are validated, with the true flag; any failure shows one generic error
	 * and stops. With a hidden last name, the first name text is copied into both firstName and
	 * lastName. When LOGIN_FIELD is firstPartOfEmail, text without "@" such as "ann" gets
	 * LOGIN_EMAILSUFIX appended before the update runs, while text that already has "@" shows an
	 * authenticator error and sends nothing.
	 */
	private void doUpdatePersonalInformation() {
		if (isHideLastName) {
			PopupEditText[] etArray = { firstNameEdit };
			if (ValidatorUtils.check(etArray, true)) {
				showError(getString(R.string.stencil__myaccount_myaccount_errors));
				return;
			}
		} else {
			PopupEditText[] etArray = { firstNameEdit, lastNameEdit };
			if (ValidatorUtils.check(etArray, true)) {
				showError(getString(R.string.stencil__myaccount_myaccount_errors));
				return;
			}
		}

		myData = new MyDataInformation();

		if (isHideLastName) {
			myData.firstName = firstNameEdit.getText().toString();
			myData.lastName = firstNameEdit.getText().toString();
		} else {
			myData.firstName = firstNameEdit.getText().toString();
			myData.lastName = lastNameEdit.getText().toString();
		}
		myData.email = eMailEdit.getText().toString();

		if (application.getString(R.string.LOGIN_FIELD).equals(
				"firstPartOfEmail")) {
			int indexOfSufix = myData.email.indexOf("@");

			if (indexOfSufix == -1) {
				String sufix = application.getString(R.string.LOGIN_EMAILSUFIX);
				myData.email = myData.email.concat(sufix);
				new UpdatePersonalInformation().execute();
			} else {
				DialogFragment dialogFragment = MyAlertDialogFragment
						.newInstance(
								0,
								getString(R.string.stencil__dialog_Error),
								getString(R.string.stencil__authenticator_error),
								getString(android.R.string.ok), null);

				showDialogOnTop(dialogFragment);
			}

		} else {
			new UpdatePersonalInformation().execute();
		}
	}

	/**
	 * Both PINs are trimmed and passed in order, new PIN first and confirmation second; whether
	 * they match is left to changePassword.
	 */
	private void doResetPin() {
		LOG.info("onClickResetPinButton");

		String pin = pinView.getPin().trim();

		String confirmPin = confirmPinView.getPin().trim();

		new ResetPinTask().execute(pin, confirmPin);
	}

	private void showError(String message) {
		DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(0,
				getString(R.string.stencil__dialog_Error), message,
				getString(android.R.string.ok), null);

		showDialogOnTop(dialogFragment);
	}

	/**
	 * The operation id chooses the confirmed action: logout, or reconcile followed by disabling
	 * the reconcile button.
	 */
	@Override
	public void onPositiveClick(int operation) {

		if (operation == ALERT_LOGOUT) {
			logout();
		} else if (operation == ALERT_RECONCILE) {
			reconciliate();
			reconciliateBtn.setEnabled(false);
		}
	}

	@Override
	public void onNegativeClick(int operation) {

	}

	/**
	 * After logout, the login screen is started through an implicit action built from the package
	 * name plus ".STENCIL.LOGIN", and the host activity is finished. Failures are logged and their
	 * description is shown without any remapping.
	 */
	private void logout() {

		try {
			ProfileService ms = (ProfileServiceImpl) MobileLibraryFactory
					.getInstance().getProfileService();
			ms.logout();

			Intent i = new Intent();
			i.setAction(getActivity().getPackageName() + ".STENCIL.LOGIN");
			startActivity(i);
			getActivity().finish();
		} catch (LeapException e) {
			LOG.error("logout()", e);
			showError(e.getDescription());
		}
	}

	/**
	 * The PINs arrive as params[0] and params[1]. A failure is stored in exception on the
	 * background thread and read in onPostExecute on the main thread. Both PIN views are cleared
	 * and focus returns to the first one whichever way the call ends.
	 */
	private class ResetPinTask extends AsyncTask<String, Void, Void> {

		private DialogFragment progress;
		private LeapException exception;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_resetpin_updating));

			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {

			String newpassword = params[0];
			String confirmpassword = params[1];
			try {
				authenticatorModule.changePassword(newpassword,
						confirmpassword);
			} catch (LeapException e) {				
				exception = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			dismissDialogOnTop(progress);

			if (exception == null) {
				DialogFragment dialogFragment = MyAlertDialogFragment
						.newInstance(
								0,
								getString(R.string.stencil__myaccount_resetpin_title),
								getString(R.string.stencil__myaccount_resetpin_reset),
								getString(android.R.string.ok), null);

				showDialogOnTop(dialogFragment);

			} else {
				String errorMessage = exception.getDescription();

				if (exception.getDomain().equals("LeapMobileLibrary")) {
					if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
						errorMessage = LeapErrorUtil.getErrorFromLeapCentral(
								getActivity(), exception);
					}
				}

				showError(errorMessage);

				// Only errors from the central server are sent to the log service, and they carry
				// the raw description rather than the localized message shown to the user.
				if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
					ttaService.sendLog("Error", exception.getDescription(), "",
							"", "", "");
				}
			}

			pinView.clearPin();
			pinView.requestFocus();
			confirmPinView.clearPin();
		}
	}

	/**
	 * Marks every resource in the DOCUMENT, VIDEO and DOCUMENT_AND_VIDEO categories, then every
	 * message, as read, one id at a time. There is no error handling here, so onPostExecute always
	 * shows the success alert, built with a null listener.
	 */
	private class ResetBadgesTask extends AsyncTask<Void, Void, Void> {

		private DialogFragment progress;

		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_reset_badges));

			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {

			List<Category> documentCategories = resourceService.getCategories(Type.DOCUMENT);

			for (Category category : documentCategories) {
				List<Resource> documents = category.getResources();

				for (Resource documentResource : documents) {
					resourceService.setAsReaded(Type.DOCUMENT, documentResource.getContent()
							.getAssetId());
				}
			}

			List<Category> videoCategories = resourceService.getCategories(Type.VIDEO);

			for (Category category : videoCategories) {
				List<Resource> videos = category.getResources();

				for (Resource videoResource : videos) {
					resourceService.setAsReaded(Type.VIDEO, videoResource.getContent()
							.getAssetId());
				}
			}

			List<Category> documentAndVideoCategories = resourceService
					.getCategories(Type.DOCUMENT_AND_VIDEO);

			for (Category category : documentAndVideoCategories) {
				List<Resource> documentAndVideos = category.getResources();

				for (Resource documentAndVideoResource : documentAndVideos) {
					resourceService.setAsReaded(Type.DOCUMENT_AND_VIDEO,
							documentAndVideoResource.getContent().getAssetId());
				}
			}

			List<Messages> messages = messageService.getMessages();

			for (Messages message : messages) {
				messageService.setAsReaded(message.getId());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			dismissDialogOnTop(progress);

			DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(null,
					0, getString(R.string.stencil__myaccount_reset_badges),
					getString(R.string.stencil__myaccount_reset_badges_success),
					getString(android.R.string.ok), null);

			showDialogOnTop(dialogFragment);
		}
	}

	/**
	 * Sends the myData object that doUpdatePersonalInformation prepared. A failure is captured in
	 * exception and reported after the progress dialog is dismissed.
	 */
	private class UpdatePersonalInformation extends AsyncTask<Void, Void, Void> {

		private DialogFragment progress;

		private LeapException exception;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_updating));

			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				myAccountModule.updateMyInformationData(myData);

				LOG.info("updateMyDataSuccessful");

			} catch (LeapException e) {
             LOG.error("updateMyInformationData", e);

				exception = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);

			if (exception != null) {
				String errorMessage = exception.getDescription();
				// The library-domain check mirrors ResetPinTask: the raw description is kept
				// unless the error comes from the central server, in which case the localized text
				// replaces it.
				if (exception.getDomain().equals("LeapMobileLibrary")) {
					if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
						errorMessage = LeapErrorUtil
								.getErrorFromLeapCentral(getActivity(),
										exception);
					}
				}

				DialogFragment dialogFragment = MyAlertDialogFragment
						.newInstance(
								0,
								getString(R.string.stencil__myaccount_update_error),
								errorMessage, getString(android.R.string.ok),
								null);

				showDialogOnTop(dialogFragment);

				if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
					ttaService.sendLog("Error", exception.getDescription(), "",
							"", "", "");
				}
			} else {
				// After a successful save the button is disabled; the next edit re-enables it
				// through personalInformationWatcher if the fields are valid.
				update1Btn.setEnabled(false);
			}
		}
	}
}
