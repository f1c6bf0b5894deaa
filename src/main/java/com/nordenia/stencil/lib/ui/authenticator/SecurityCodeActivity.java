package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

/**
 * 
 * This activity is the first step of the signup process
 * 
 * It asks the user for a securitycode that will allow the
 * app to validate the user
 * 
 * The activity allow the user to request access
 * through an embedded web page
 * 
 *
 */
public class SecurityCodeActivity extends BaseFragmentActivity implements View.OnClickListener {

	
	
	private PopupEditText securityCodeEdit;
	private Button signupNextBtn;	
	@Inject private AuthenticatorService autenthicatorModule;
	private String requestAccessUrl;
	@Inject private MobileLibraryManager mobileLibraryManager;

	private Button requestBtn;
	private RadioButton nextRadioButton;
	private RadioButton requestRadioButton;
	private RadioGroup mRadioGroup;

	private TextView optionTwoTitleText;
	
	private TextView optionTwoText;

	private static final int ALERT_SIMPLE = 1;

	
	/** 
	 * OnCreate get the layout
	 * Instatiate the objects
	 * Set the validator for user input
	 * Setup UI
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// The orientation is fixed from the base class's isTablet flag: landscape on tablets,
    	// portrait on phones.
    	if (super.isTablet) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	
    	setContentView(R.layout.stencil__activity_authenticator_securitycode);
    	
    	
    	securityCodeEdit = (PopupEditText) findViewById(R.id.stencil__signup_security_code);  
    	signupNextBtn = (Button) findViewById(R.id.stencil__signup_next);
    	requestBtn = (Button) findViewById(R.id.stencil__signup_request_access);
    	// This is read once at creation. A null or empty URL hides the request-access controls
    	// below.
    	requestAccessUrl = this.autenthicatorModule.getRequestAccessUrl();
    
    	optionTwoText = (TextView) findViewById(R.id.stencil__request_access_textview);
    	signupNextBtn.setOnClickListener(this);
    	requestBtn.setOnClickListener(this);

    	Resources res = getResources(); 
    	
    	this.securityCodeEdit.setValidator(new EmptyValidator(res,R.string.stencil__authenticator_activationcode_required));
        
        mRadioGroup = (RadioGroup)findViewById(R.id.stencil__signup_request_access_radiogroup);
        // The radio group exists only in some layouts. When it is present, the code field's empty
        // validator is removed and the request option starts selected.
        if (mRadioGroup!=null) {
        	mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        	
        	
        	nextRadioButton = (RadioButton) findViewById(R.id.stencil__signup_next_radio);
        	requestRadioButton = (RadioButton)findViewById(R.id.stencil__signup_request_access_radio);
        	// The listener is attached before this call, so checking the button runs
        	// onCheckedChanged. That enables requestBtn and disables the next button and the code
        	// field.
        	requestRadioButton.setChecked(true);
            
        	
            // Define the behaviour
        	this.securityCodeEdit.setValidator(null);

            this.optionTwoText.setOnClickListener(this);       
            securityCodeEdit.setOnClickListener(this);       

   
        }

        // If no request access URL is configured
        // disable the request option
        if (requestAccessUrl==null || requestAccessUrl.equals("")) {
        	
            // Every request-access control is hidden. The optional views are null-checked because
            // not every layout has them.
            this.optionTwoText.setVisibility(View.GONE);
            if (optionTwoTitleText!=null) {
            	optionTwoTitleText.setVisibility(View.GONE);
            }
            requestBtn.setVisibility(View.GONE);
            if (mRadioGroup!=null) {
               	nextRadioButton.setChecked(true);
               	mRadioGroup.setVisibility(View.GONE);
            }
            
            
        	
        }
		
		Button backBtn = (Button) findViewById(R.id.stencil__back_button);
		if (backBtn != null) {
			backBtn.setOnClickListener(this);
		}
		
		TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
		
		if (tvVersion != null) {
			try {
				// If the package lookup fails, the version label keeps its layout text.
				String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				tvVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}		
    	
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
	public void onBackPressed() {
		// Back closes the screen the same way the back button does.
		doCancel();
	}


	/**
     * This listener is used to manage user's events over
     * a group of radio buttons 
     * 
     * In this case the use of group of radio buttons belong
     * to two different task. Here the user can select between
     * Do a signup with a security code
     * or request access
     * 
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
    	
    	@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
    		
    		
            if (checkedId == R.id.stencil__signup_request_access_radio) {
            	requestBtn.setEnabled(true);
            	signupNextBtn.setEnabled(false);
            	securityCodeEdit.setEnabled(false);
            	
            } else {
            	requestBtn.setEnabled(false);
            	signupNextBtn.setEnabled(true);
            	securityCodeEdit.setEnabled(true);
            	
            }
            
        }
	};
	
	/***
	 * Click event to manage user's actions
	 * of the buttons
	 */
	@Override
	public void onClick(View view) {

	    if (view.equals(signupNextBtn)) {
	    	doSecurityCode();
	    } else if (view.equals(requestBtn)) {
	    	doRequest();
	    } else 	if (view.getId() == R.id.stencil__back_button) {
	    	doCancel();
	    } else 	if (view.equals(optionTwoText)) { //user click the TextView
	    	requestRadioButton.setChecked(true);

	    }  else 	if (view.equals(securityCodeEdit)) { //user click the security code field
            nextRadioButton.setChecked(true);

	    } 

	}    
    
    
	/**
	 * Check the security code
	 */
	public void doSecurityCode()
	{				
		// check returns true when there are errors. Passing true moves focus to the first invalid
		// field.
		boolean errors = check(true);

        if (errors) {
        	String error = getString(R.string.stencil__authenticator_signup_reviewerrors);
			this.showError(error);
        }else {
        	
        	String securityCode = securityCodeEdit.getText().toString();
        	SecurityCodeTask securityCodeTask=new SecurityCodeTask();
        	securityCodeTask.execute(securityCode);
        	
        } 
	}   
	
	/**
	 * display a embed webview to the access request
	 */
	private void doRequest(){
	
		Intent launchBrowser = new Intent(this, RequestAccessActivity.class);        
        startActivity(launchBrowser);
	}
	
	/**
	 * Cancel the signup process
	 * and close this screen
	 */
	public void doCancel()
	{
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
     * check the form fields for errors
     * as view is the form
     * 
     * @return true if errors exists. false otherwise
     */
	private boolean check(boolean takeFocus) {

		boolean errors = false;
		PopupEditText[] views = { 
				securityCodeEdit
				};
        boolean ok=true;
        int i=0;
        // The loop stops at the first invalid field, leaving i one past it, so views[i-1] is that
        // field. The fields after it are still validated, so each can show its own error.
        while (i < views.length && ok) {
            ok=views[i].validate();
        	i++;
        }
        
        
        if (ok==false) {
        	errors=true;
        	if (takeFocus) {views[i-1].requestFocus();}
            while (i < views.length) {
                views[i].validate();
            	i++;
            }
        }

        return errors;

	}	
	
	/**
	 * Enable / disable a given view / viewgroup from user's interaction
	 * @param view
	 * @param enabled
	 */
	private void enableDisableView(View view, boolean enabled) { 
		view.setEnabled(enabled);
		if ( view instanceof ViewGroup ) { 
			ViewGroup group = (ViewGroup)view; 
			for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
				enableDisableView(group.getChildAt(idx), enabled); 
			} 
		} 
	}
	
	/**
	 * AsyncTask to request to the backend if the SecurityCode is valid
	 */
	private class SecurityCodeTask extends AsyncTask<String, Void, Boolean> {
	     
		
		private DialogFragment progress;
		private LeapException exception;
		private String securityCode;
		
		@Override
        protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_check_securytcode));
			showDialogOnTop(progress);
			
        }
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean securityCodeValid=null;
			
			// The code is kept on the task so onPostExecute can forward exactly what was
			// validated.
			securityCode = params[0];
			
			try {
				securityCodeValid = autenthicatorModule.validateActivationCode(securityCode);
				
			} catch (LeapException e) {
				// The exception is stored rather than thrown so the UI thread can report it.
				// securityCodeValid stays null in that case, and onPostExecute checks exception
				// first.
				exception = e;
			}  
			
			return securityCodeValid;
		}
		

		@Override
		protected void onPostExecute(Boolean securityCodeValid) {
			// The progress dialog is dismissed first on every path, before any result or error
			// dialog is shown.
			dismissDialogOnTop(progress);
			
			if (exception == null) {
				if (securityCodeValid){
					Intent intent = new Intent(SecurityCodeActivity.this, SignupPersonalActivity.class);
					intent.putExtra("securityCode",securityCode);
					startActivity(intent);
					// The code travels to SignupPersonalActivity as the securityCode extra. finish
					// removes this step from the back stack.
					finish();
					
				}else {
					String error = getString(R.string.stencil__authenticator_securitycode_invalid);
					showError(error);
				}
			}else {
				
				DialogFragment dialog = null;
				
				// 367: poison pill error from the library
				if (exception.getDomain().equals("LeapMobileLibrary") && exception.getCode() == 367) {
					dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,getString(R.string.stencil__dialog_Error),getString(R.string.stencil__authenticator_login_poison_pill), getString(android.R.string.ok), null);
				}else {
					dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,getString(R.string.stencil__dialog_Error),exception.getDescription(), getString(android.R.string.ok), null);
				}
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
