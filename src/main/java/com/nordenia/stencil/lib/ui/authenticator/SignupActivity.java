/*
 * Final signup step: the user enters a PIN twice and accepts the terms, and the input is checked
 * locally before SignupTask calls AuthenticatorService.signup off the UI thread. Names and email
 * come from the launching intent's extras, and the security code comes from its "securityCode"
 * extra. The terms screen is opened for a result that ticks or clears the checkbox. Success opens
 * MessageToUserActivity, while Back or cancel reopens SignupPersonalActivity with the same extras.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.PinView;

/**
 * 
 * This class is responsible to setup and render the UI of signup
 * Setup the activity UI from "stencil__activity_authenticator_signup" layout
 *
 */

public class SignupActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	/**
	 * Request code matched in onActivityResult to recognise the terms screen's answer.
	 */
	private static final int REQUEST_TERMS = 1;
	private PinView newPin;
	private PinView confirmPin;
	private CheckBox acceptConditionsCheck;
	private TextView txtShowTermAndConditions;
	

	@Inject private Application application;
	
	@Inject private MobileLibraryManager mobileLibraryManager;

	private Button signupBtn;
	@Inject private AuthenticatorService autenthicatorModule;
	/**
	 * Stays null if the launching intent has no "securityCode" extra, and is then passed as null
	 * to signup.
	 */
	private String securityCode;
	
	private static final int ALERT_SIMPLE = 1;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.stencil__activity_authenticator_signup);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("securityCode")) {
        	securityCode = intent.getStringExtra("securityCode");
        }
    	acceptConditionsCheck = (CheckBox) findViewById(R.id.stencil__signup_terms);
    	
    	txtShowTermAndConditions = (TextView) findViewById(R.id.stencil__signup_showterms);
    	txtShowTermAndConditions.setText(Html.fromHtml(getString(R.string.stencil__authenticator_terms)));
    	txtShowTermAndConditions.setTextColor(getResources().getColor(R.color.stencil__blue));
    	txtShowTermAndConditions.setOnClickListener(this);
    	
    	signupBtn = (Button) findViewById(R.id.stencil__signup_finish);
    	
    	newPin = (PinView) findViewById(R.id.stencil__signup_pin);
    	// Focus chain: a full PIN moves focus to the confirm field, and a full confirm PIN moves
    	// it to the signup button.
    	newPin.setOnFullPinListener(new PinView.OnFullPinListener() {
			
			@Override
			public void onFullPin(View v, String pin) {
				// confirmPin is assigned further down in onCreate, but this listener only fires on
				// user input after onCreate has finished, so the field is set by then.
				confirmPin.requestFocus();
			}
		});
    	
    	confirmPin = (PinView) findViewById(R.id.stencil__signup_confirmPin);
    	confirmPin.setOnFullPinListener(new PinView.OnFullPinListener() {
			
			@Override
			public void onFullPin(View v, String pin) {
				signupBtn.requestFocus();
			}
		});
    	
    	signupBtn.setOnClickListener(this);
    	
		Button backBtn = (Button) findViewById(R.id.stencil__back_button);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doCancel();
				}
			});
		}
		
		// The version label is optional in the layout; if the package lookup fails, the label
		// keeps its layout text.
		TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
		
		if (tvVersion != null) {
			try {
				String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				tvVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}		   	
        

	}
    
    @Override
	public void onBackPressed() {
		this.doCancel();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Result codes other than OK or CANCELED leave the checkbox as it is.
    	if(requestCode == REQUEST_TERMS) {
    		
    		if (resultCode == Activity.RESULT_OK){
    			acceptConditionsCheck.setChecked(true);
    			
    		} else if (resultCode == Activity.RESULT_CANCELED){
    			acceptConditionsCheck.setChecked(false);
    			
    		}

    	}
    }
    
	@Override
	public void onClick(View view) {

	    if (view.equals(txtShowTermAndConditions)) { //user click the TextView
	    	Intent intentSignupConditions = new Intent(SignupActivity.this, SignupTermsActivity.class);
	    	startActivityForResult(intentSignupConditions, REQUEST_TERMS);
    		// Zero for both animations opens the terms screen without a transition.
    		overridePendingTransition(0, 0);
	    	
	    } else if (view.equals(signupBtn)) { //user click the signup button
	    	doSignup();
	    	
	    }
	}    
	
	public void doSignup()
	{
    	Intent intent = getIntent();

	// Read from the launching intent's extras; each is null when its key is absent.
	String firstName = intent.getStringExtra("FIRST_NAME");
	String surName = intent.getStringExtra("LAST_NAME");
	String email = intent.getStringExtra("EMAIL");
        // Trimmed before the length checks, so " 12345 " becomes "12345" with length 5 and fails
        // the six-digit minimum.
        String nPin = newPin.getPin().trim();
        String cnPin = confirmPin.getPin().trim();

        // Check if terms and conditions have bean checked
        if (!acceptConditionsCheck.isChecked()){
        	showError(getString(R.string.stencil__authenticator_signup_must_accept_terms));
        	return;
        }


        // Check if the password length has minimum six digits
        if ( nPin.length()==0) {
        	showError(getString(R.string.stencil__authenticator_pin_required));            		
        	return;
        }else if( nPin.length()<6 ) {
        	showError(getString(R.string.stencil__authenticator_invalidformat));
        	return;
        }

        // Check if the confirm password is not empty
        if ( cnPin.length()==0) {
        	showError(getString(R.string.stencil__authenticator_confirm_pin_required));
        	return;
        }else if( cnPin.length()<6 ) {
        	showError(getString(R.string.stencil__authenticator_confirm_pin_invalidformat));
        	return;
        }


        // Check password and confirm password
        // they should be the same

        if (!nPin.equals(cnPin)){
        	showError(getString(R.string.stencil__authenticator_pin_not_match));
        	return;
        }
        
        // In "firstPartOfEmail" mode the user types only the part before the @, and the configured
        // LOGIN_EMAILSUFIX string is appended; for example, "jdoe" becomes "jdoe" followed by that
        // suffix.
        if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
        	
        	if( email.indexOf("@")==-1) {
            	String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
            	email = email.concat(loginEmailSufix);
            	
            	SignupTask signupTask=new SignupTask();
            	signupTask.execute(firstName,surName,email,nPin,securityCode);
            	
        	}else {
				// Input that already contains "@" is rejected with a generic error dialog, and no
				// request is sent.
				DialogFragment dialog = MyAlertDialogFragment.
						newInstance(
								ALERT_SIMPLE,             
								getString(R.string.stencil__dialog_Error), 
								getString(R.string.stencil__authenticator_error), 
								getString(android.R.string.ok),
								null
						);
				showDialogOnTop(dialog);
	        }
        }else {
        	
        	// In any other login mode the email is sent exactly as received.
        	SignupTask signupTask=new SignupTask();
        	signupTask.execute(firstName,surName,email,nPin,securityCode);
        }
	}
	
	/**
	 * cancel the signup process
	 * and go back to the previous screen (Personal info)
	 */
	public void doCancel()
	{
        // All extras of this intent, including the names, email and security code, are copied to
        // the new SignupPersonalActivity intent.
        Intent currentIntent = getIntent();
        Bundle bundle = currentIntent.getExtras();        	        
		Intent intent = new Intent(this, SignupPersonalActivity.class);
		intent.putExtras(bundle); 		
		this.startActivity(intent);
		// Finishing stops this screen from staying on the back stack under the personal-info
		// screen.
		finish();
	}
	   
    /**
     * Display an error
     * @param error (Error Message to Display)
     */
    private void showError(String error) {
    	

		DialogFragment dialog = MyAlertDialogFragment.
				newInstance(
						0,             
						getString(R.string.stencil__dialog_Error),
						error, 
						getString(android.R.string.ok),
						null
				);

		showDialogOnTop(dialog);
    	
    }	
    
	/**
	 * Aynchronous task to do the signup request to back-end
	 *
	 */
	private class SignupTask extends AsyncTask<String, Void, Void> {

	
		
		private DialogFragment progress;
		/**
		 * Set on the background thread and read in onPostExecute; a null value means the signup
		 * succeeded.
		 */
		private LeapException exception;
		

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_signup));
			showDialogOnTop(progress);
		}


		@Override
		protected Void doInBackground(String... params) {
			
			try {
				String firstname = params[0];
				String lastname = params[1];
				String email = params[2];
				String password = params[3];
				String activationCode = params[4];
				// The username is the email, including any suffix added in doSignup. The call
				// passes the password before the email, which is a different order from the params
				// array.
				String username = email;
				autenthicatorModule.signup(firstname, lastname, password, email, activationCode, username);
			} catch (LeapException e) {
				exception = e;
			}  
			return null;


		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);
			if (exception == null) {
				// On success this screen is replaced by MessageToUserActivity.
				startActivity(new Intent(SignupActivity.this , MessageToUserActivity.class));
				finish();
			}else {
				
				int code = exception.getCode();
				String message = exception.getDescription();
				// 6: the user name is already in use
				if (exception.getDomain().equals("LeapMobileLibrary") && code == 6) {
					message = getString(R.string.stencil__authenticator_username_inuse);
				}
				// This error dialog has no title, unlike the dialogs shown by showError.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(0, null,message, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
				
			} 
	        
		}
    }

	@Override
	public DrawerLayout getDrawerLayout() {
		// This screen has no navigation drawer.
		return null;
	}
    
}
