/*
 * Requests a PIN reset for an account identified by an email or its first part, running the
 * recovery call on a background task behind a progress dialog. doReset shapes the identifier
 * according to the LOGIN_FIELD setting. ResetPasswordTask calls the authenticator service and
 * turns the outcome into a dialog, and confirming the success dialog opens the login screen. The
 * screen also shows the installed app's version name.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;

public class ForgotPinActivity extends BaseFragmentActivity implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
	@Inject private Application application;
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private AuthenticatorService autenthicatorModule;
	
	/**
	 * ALERT_DONE marks the success dialog whose OK button leads to login; ALERT_SIMPLE and the id
	 * 0 used for service errors have no follow-up action.
	 */
	private final static int ALERT_DONE = 1;
	private final static int ALERT_SIMPLE = 2;
	private Button buttonCancel;
	private Button buttonReset;
	private TextView textViewVersion;
	private PopupEditText popupEditText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.stencil__activity_authenticator_forgotpin);
		popupEditText = (PopupEditText) findViewById(R.id.popupEditTextEmail);
		buttonCancel = (Button) findViewById(R.id.stencil__back_button);
		buttonReset = (Button) findViewById(R.id.buttonResetForgotPin);
		
		buttonReset.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		// The validator gets separate message resources for a missing email and an invalid one.
		popupEditText.setValidator(new EmailValidator(getResources(),R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
		
		String versionName = null;
		try {
			// If the package lookup fails, the stack trace is printed and versionName stays null,
			// and that null is passed to the version format string unchanged.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		textViewVersion = (TextView) findViewById(R.id.textViewVersion);
		textViewVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
	}

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
	
	@Override
	public void onClick(View view) {
		if (view.equals(buttonCancel)) {
			// Cancel closes this screen without sending any request.
			finish();
		} else if (view.equals(buttonReset)) {
			doReset();
		}
	}
	
	@Override
	public void onPositiveClick(int id) {
		if (id == ALERT_DONE) {
			Intent loginIntent = new Intent();
			loginIntent.setAction(getApplicationContext().getPackageName() + ".STENCIL.LOGIN" );
			startActivity(loginIntent);
			finish();
		}
	}

	@Override
	public void onNegativeClick(int id) {
		
	}
	
	private void doReset() {
		String username = popupEditText.getText().toString();
		// In "firstPartOfEmail" mode the user types only the part before the at sign and the
		// configured suffix is appended, so "user1" is sent as "user1" followed by the suffix.
		// Input that already contains "@" is not sent and shows a generic error dialog instead.
		if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail") ) {
			if(username.indexOf("@") == -1) {
				String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
				
				username = username.concat(loginEmailSufix);
				new ResetPasswordTask().execute(username);
			}else{
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						ALERT_SIMPLE,
						getString(R.string.stencil__dialog_Error),
						getString(R.string.stencil__authenticator_error),
						getString(android.R.string.ok),
						null);
				showDialogOnTop(dialog);
			}
		}else{
			// In any other mode the typed text is sent unchanged.
			new ResetPasswordTask().execute(username);
		}
	}
	
	private class ResetPasswordTask extends AsyncTask<String,Void,Void> {
		private DialogFragment progress;
		/**
		 * Set on the worker thread and checked on the main thread in onPostExecute; null means the
		 * recovery request succeeded.
		 */
		private LeapException exception;
		
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_forgotpin));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			String email = params[0];
			
			try {
				autenthicatorModule.recoverPassword(email);
			} catch (LeapException e) {
				exception = e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);
			
			DialogFragment dialog = null;
			if (exception == null) {
				dialog = MyAlertDialogFragment.newInstance(
						ALERT_DONE,
						getString(R.string.stencil__authenticator_forgotpin),
						getString(R.string.stencil__authenticator_forgotpin_request),
						getString(android.R.string.ok),
						null);
			} else {
				int code = exception.getCode();
				String message = exception.getDescription();
				
				if (exception.getDomain().equals("LeapMobileLibrary")) {
					// Codes 26 and 307 from the LeapMobileLibrary domain are shown as an invalid
					// username; any other error shows the library's own description.
					if (code == 26 || code == 307) {
						message = getResources().getString(R.string.stencil__authenticator_username_invalid);
					}
				}
				
				// The error dialog has no title and id 0, so its OK button only dismisses it.
				dialog = MyAlertDialogFragment.newInstance(
						0,
						null,
						message,
						getString(android.R.string.ok),
						null);
			}
			showDialogOnTop(dialog);
		}
	}

}
