/*
 * Lets the user choose a new PIN by entering it twice, checks both entries on the device, then
 * submits them to the authenticator service on a background task and reports the result in a
 * dialog. Filling one PinView moves focus to the next field, and the next button starts
 * validation. The alert dialog callbacks send the user to MessageToUserActivity after a confirmed
 * success. The activity is the click listener and the full-PIN listener for its own views, so
 * onClick and onFullPin compare the incoming view against the stored fields.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.ExitAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.PinView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePinActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener, View.OnClickListener, PinView.OnFullPinListener{
	private static final Logger LOG = LoggerFactory.getLogger(ChangePinActivity.class);
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private AuthenticatorService autenthicatorModule;
	private PinView newpin;
	private PinView confirmpin;
	private EditText email;
	private Button backBtn;
	private Button nextBtn;
	
	/**
	 * Only the success alert uses this id; error alerts use 0, so onPositiveClick leaves the
	 * screen only after a successful change.
	 */
	private final static int ALERT_CHANGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isTablet comes from the base activity; tablets are locked to landscape and phones to
		// portrait.
		if(isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.stencil__activity_authenticator_changepin);

		this.newpin = (PinView) findViewById(R.id.stencil__authenticator_changepin_newpin);
		this.confirmpin = (PinView) findViewById(R.id.stencil__authenticator_changepin_confirmpin);
		this.email = (EditText) findViewById(R.id.stencil__authenticator_changepin_email);
		this.backBtn = (Button) findViewById(R.id.stencil__back_button);
		this.nextBtn = (Button) findViewById(R.id.stencil__authenticator_signup_next_button);

		this.backBtn.setOnClickListener(this);
		this.nextBtn.setOnClickListener(this);
		
		this.newpin.setOnFullPinListener(this);
		this.confirmpin.setOnFullPinListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// The hardware back key does not close the screen directly but asks for confirmation
		// through an exit dialog, while the on-screen back button goes through doBack.
		DialogFragment dialog = ExitAlertDialogFragment.newInstance();
		showDialogOnTop(dialog);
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
		if (view.equals(this.backBtn)) {
			doBack();
		} else if (view.equals(this.nextBtn)) {
			doChangePin();
		}
	}

	@Override
	public void onFullPin(View v, String pin) {
		// Comparing by identity works because this listener is registered only on these two
		// PinViews: a full new PIN moves focus to the confirmation, and a full confirmation moves
		// it to the email field.
		if (v == this.newpin) {
			confirmpin.requestFocus();
		} else if (v == confirmpin) {
			email.requestFocus();
		}
	}
	@Override
	public void onPositiveClick(int id) {
		if (id == ALERT_CHANGE) {
			startActivity(new Intent(this,MessageToUserActivity.class));
			finish();
		}
	}
	
	@Override
	public void onNegativeClick(int id) {
		
	}
	
	private void doChangePin() {
		LOG.debug("doChangePin");
		int errorCode = -1;
		String errorMessage = null;
		// Both entries are trimmed before checking, so surrounding spaces do not count toward the
		// six-character minimum; " 12345 " becomes "12345" and fails as too short.
		String newpincontent = this.newpin.getPin().trim();
		String confirpincontent = this.confirmpin.getPin().trim();
		
		
		// Checks run in a fixed order and the first failure wins: new PIN missing, new PIN shorter
		// than 6, confirmation missing, confirmation shorter than 6, then mismatch; "123456" with
		// "123457" passes every length check and stops at the mismatch.
		if (newpincontent.length() == 0) {
			errorMessage = getString(R.string.stencil__authenticator_pin_required);
			errorCode = 0;
		} else if (newpincontent.length() < 6) {
			errorMessage = getString(R.string.stencil__authenticator_pin_invalid);
			errorCode = 0;
		} else if (confirpincontent.length() == 0) {
			errorMessage = getString(R.string.stencil__authenticator_confirmpin_required);
			errorCode = 0;
		} else if (confirpincontent.length() < 6) {
			errorMessage = getString(R.string.stencil__authenticator_confirmpin_invalid);
			errorCode = 0;
		} else if (!newpincontent.equals(confirpincontent)) {
			errorMessage = getString(R.string.stencil__authenticator_pin_not_match);
			errorCode = 0;
		}
		
		if (errorMessage != null) {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					0,
					getString(R.string.stencil__dialog_Error),
					errorMessage,
					getString(android.R.string.ok),
					null);
			showDialogOnTop(dialog);
			
			// On any local error both PIN fields are emptied and focus returns to the new PIN, so
			// the user re-enters the pair.
			if (errorCode == 0) {
				confirmpin.clearPin();
				newpin.clearPin();
				newpin.requestFocus();
			} else {
				email.requestFocus();
			}
		} else {
			// Both values are passed to the service, which runs its own checks, as the empty-PIN
			// error codes handled in onPostExecute show.
			new ChangePinTask().execute(newpincontent,confirpincontent);
		}
	}
	
	public void doBack(){
		Intent loginIntent = new Intent();
		// This is an implicit intent: it opens whatever activity declares the action formed from
		// the package name plus ".STENCIL.LOGIN".
		loginIntent.setAction(getApplicationContext().getPackageName() + ".STENCIL.LOGIN" );
		startActivity(loginIntent);
		finish();
	}
	
	private class ChangePinTask extends AsyncTask<String,Void,Void> {
		private DialogFragment progress;
		/**
		 * Written on the worker thread and read in onPostExecute on the main thread; a null value
		 * after the call means the change succeeded.
		 */
		private LeapException exception;
		
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_checking));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			String newpassword = params[0];
			String confirmpassword = params[1];
			
			try {
				autenthicatorModule.changePassword(newpassword, confirmpassword);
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
						ALERT_CHANGE,
						getString(R.string.stencil__authenticator_reset_title),
						getString(R.string.stencil__authenticator_reset_pin_successful),
						getString(android.R.string.ok),
						null);
			} else {
				// The library's description is the default message, and only the listed codes from
				// the LeapMobileLibrary domain are replaced with local strings.
				int code = exception.getCode();
				String message = exception.getDescription();
				
				if (exception.getDomain().equals("LeapMobileLibrary")) {
					if (code == 327) {// pin is empty
						message = getString(R.string.stencil__authenticator_pin_required);
					} else if (code == 326) {// confirm pin is empty
						message = getString(R.string.stencil__authenticator_confirm_pin_required);
					}
					
					 dialog = MyAlertDialogFragment.newInstance(
							0,
							getString(R.string.stencil__dialog_Error),
							message,
							getString(android.R.string.ok),
							null);
				} else {
					 dialog = MyAlertDialogFragment.newInstance(
							0,
							getString(R.string.stencil__dialog_Error),
							message,
							getString(android.R.string.ok),
							null);
				}
			}
			showDialogOnTop(dialog);
				// Both fields are cleared after every result, whether the change succeeded or
				// failed.
				confirmpin.clearPin();
				newpin.clearPin();
				newpin.requestFocus();
			
		}
	}
	
	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}
	
}
