/*
 * Lets a user ask for PIN recovery by username. The reset button runs doReset, which, depending on
 * the LOGIN_FIELD setting, may append an email suffix to the entry and then hands it to
 * ResetPasswordTask. That task shows a progress dialog, calls recoverPassword off the UI thread
 * and replaces the progress dialog with a result dialog. The id each result dialog carries decides
 * what its OK button does in onPositiveClick: only the success dialog leads back to the login
 * screen and closes this one.
 */
package com.nordenia.shaklee.ui.auth;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

public class ForgotPinActivity extends BaseFragmentActivity implements
		View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

	@Inject
	private AuthenticatorService autenthicatorModule;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private Application application;
	/**
	 * Dialog ids passed to MyAlertDialogFragment and echoed back to onPositiveClick; only
	 * ALERT_DONE triggers navigation there.
	 */
	private static final int ALERT_DONE = 1;
	private static final int ALERT_SIMPLE = 2;

	private Button resetBtn;
	private Button cancelBtn;
	private PopupEditText pinEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stencil__activity_authenticator_forgotpin);

		// Despite its name this field holds the username that is sent for recovery, not a PIN.
		pinEdit = (PopupEditText) findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__authenticator_forgot_pin_email_edit);
		cancelBtn = (Button) findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__authenticator_forgot_pin_cancel_button);
		resetBtn = (Button) findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__authenticator_forgot_pin_reset_button);

		cancelBtn.setOnClickListener(this);
		resetBtn.setOnClickListener(this);

		Resources res = getResources();
		// The validator flags an empty entry with the id-required message when
		// ValidatorUtils.check runs in doReset.
		pinEdit.setValidator(new EmptyValidator(res,
				com.nordenia.shaklee.phone.salesfactor.R.string.stencil__signup_shaklee_id_required));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with trackActivityStop in onStop so the library sees each visible period of this
		// screen.
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

	public void onClick(View view) {
		// Views are matched against the two buttons wired in onCreate; clicks from any other view
		// are ignored.
		if (view.equals(cancelBtn)) {
			finish();
		} else if (view.equals(resetBtn)) {
			doReset();
		}
	}

	public void onPositiveClick(int id) {
		switch (id) {
		case ALERT_DONE:
			Intent i = new Intent();
			// Fires the same action string that LoginActivity.LOGIN_ACTION holds, then closes this
			// screen so back does not return to it.
			i.setAction("com.nordenia.shaklee.phone.salesfactor.STENCIL.LOGIN");
			startActivity(i);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * No dialog in this screen needs handling for a negative click.
	 */
	public void onNegativeClick(int id) {
		switch (id) {
		default:
			break;
		}
	}

	private void doReset() {

		PopupEditText[] items = { pinEdit };
		boolean isValid = ValidatorUtils.check(items, true);
		if (!isValid) {
			String username = pinEdit.getText().toString();
			// With "firstPartOfEmail" users type only the part before "@": an entry "abc" becomes
			// "abc" plus LOGIN_EMAILSUFIX and is sent, while an entry already containing "@" gets
			// an error dialog and no request.
			if (application.getString(R.string.LOGIN_FIELD).equals(
					"firstPartOfEmail")) {
				// The user logs in with the first part of the email.

				if (username.indexOf("@") == -1) {
					// the username is not a valid email, so add the sufix for
					// all valid emails
					String sufix = application
							.getString(R.string.LOGIN_EMAILSUFIX);
					username = username.concat(sufix);
					new ResetPasswordTask().execute(username);
				} else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(
							ALERT_SIMPLE,
							getString(com.nordenia.shaklee.phone.salesfactor.R.string.stencil__dialog_Error),
							getString(R.string.stencil__authenticator_error),
							getString(android.R.string.ok), null);

					showDialogOnTop(dialog);
				}
			} else {
				// Any other LOGIN_FIELD value sends the entry unchanged.
				new ResetPasswordTask().execute(username);
			}
		}

	}

	private class ResetPasswordTask extends AsyncTask<String, Void, Void> {

		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground has returned.
		 */
		private LeapException exception;
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment
					.newInstance(getString(R.string.stencil__authenticator_progress_forgotpin));

			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			String email = params[0];

			try {
				// The failure is kept rather than thrown so the UI thread can report it in a
				// dialog.
				autenthicatorModule.recoverPassword(email);
			} catch (LeapException e) {
				exception = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog is dismissed first so the result dialog does not sit under it.
			dismissDialogOnTop(progress);

			DialogFragment dialog;

			if (exception == null) {
				// Uses ALERT_DONE so that OK on the success message leads back to the login
				// screen.
				dialog = MyAlertDialogFragment.newInstance(ALERT_DONE,
						getString(R.string.stencil__authenticator_forgotpin),
						getString(R.string.stencil__authenticator_forgotpin_request),
						getString(android.R.string.ok), null);
			} else {
				int code = exception.getCode();
				String desc = exception.getDescription();
				// Library codes 26 and 307 show the invalid-username text in place of the
				// library's own description; every other error shows that description as is.
				if (exception.getDomain().equals("LeapMobileLibrary")
						&& (code == 26 || code == 307)) {
					desc = getResources().getString(
							R.string.stencil__authenticator_username_invalid);
				}
				// Id 0 matches no case in onPositiveClick, so OK only closes the dialog and the
				// user stays here to retry.
				dialog = MyAlertDialogFragment.newInstance(0, null, desc,
						getString(android.R.string.ok), null);
			}

			showDialogOnTop(dialog);
		}
	}


	/**
	 * Returns null because this screen has no navigation drawer.
	 */
	public DrawerLayout getDrawerLayout() {
		return null;
	}
}
