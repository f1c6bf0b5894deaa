/*
 * Login screen where the user picks or types a username, with suggestions taken from the
 * authenticator's local users. Entering a complete PIN starts a background login. Success opens
 * either the change-PIN screen or the version check and closes this activity; failure shows an
 * error dialog and clears the PIN. Buttons lead to account creation (a typed username is first
 * checked for availability in the background), PIN recovery, about and help. When billing is
 * enabled, onStart creates a subscription helper whose purchased-items callback fills the
 * inventory that the login result consults before starting the subscription check timer.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.Purchase;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;
import com.nordenia.stencil.lib.ui.ApplicationBack;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Hide non-relevant warnings
@SuppressLint("ClickableViewAccessibility")
public class LoginActivity extends BaseFragmentActivity 
implements MyAlertDialogFragment.MyAlertDialogFragmentListener, View.OnClickListener, BuySubscriptionHelperImpl.ItemsLoadedListener{

	private static final Logger LOG = LoggerFactory.getLogger(LoginActivity.class); 

	public static final String LOGIN_ACTION_SUFIX = ".STENCIL.LOGIN";

	private Button createAccountBtn;
	private Button forgotPinBtn;
	private Button aboutBtn;
	private Button helpBtn;
	private ImageView image;
	private PinView pinPinView;
	private AutoCompleteTextView usernameEdit;
	private ArrayAdapter<String> adapterUsernames;
	private String previousUsername;
	private String buyUsername;
	private BuySubscriptionHelperImpl subscriptionItemHelper;
	private List<Purchase> inventory;

	@Inject
	private AuthenticatorService authenticatorModule;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private DirectorService director;
	
	@Inject
	private Application application;
	
	@Inject
	private MessagingModuleManager messagingModuleManager;

	/**
	 * Dialog ids passed to MyAlertDialogFragment and returned through onPositiveClick; only
	 * ALERT_POISON finishes the activity.
	 */
	private static final int ALERT_SIMPLE = 1;
	private static final int ALERT_POISON = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isTablet comes from BaseFragmentActivity; tablets are fixed to landscape, and all other
		// devices to portrait.
		if (isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.stencil__activity_authenticator_login);

		image = (ImageView) findViewById(R.id.stencil__authenticator_login_logo_image);

		this.createAccountBtn = (Button) findViewById(R.id.stencil__authenticator_login_create_account_button);
		this.forgotPinBtn = (Button) findViewById(R.id.stencil__authenticator_login_forgot_button);
		this.aboutBtn = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
		this.helpBtn = (Button) findViewById(R.id.stencil__authenticator_login_help_button);
		this.pinPinView = (PinView) findViewById(R.id.stencil__authenticator_login_pin_edit);
		this.usernameEdit = (AutoCompleteTextView) findViewById(R.id.stencil__authenticator_login_username_edit);
		
		Intent intent = getIntent();
		
		
		
		// A username passed in the launching intent is prefilled into the username field further
		// down.
		if(intent!=null && intent.hasExtra("username")) {
			buyUsername = intent.getStringExtra("username");   	
		}
		
		
		this.createAccountBtn.setOnClickListener(this);
		this.forgotPinBtn.setOnClickListener(this);

		// The about and help buttons are wired only when the layout contains both of them.
		if(this.aboutBtn != null && this.helpBtn != null) {
			this.aboutBtn.setOnClickListener(this);
			this.helpBtn.setOnClickListener(this);
		}
		if(buyUsername!=null) {
			usernameEdit.setText(buyUsername);	
		}
		
		usernameEdit.setThreshold(0);
		usernameEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// On each touch-down with at least one known user, the current text is remembered
				// and the suggestion list opens. Returning false lets the field still handle the
				// touch normally.
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					if(adapterUsernames.getCount() > 0) {
						previousUsername = usernameEdit.getText().toString().trim();
						usernameEdit.showDropDown();
					}
				}

				return false;   
			}   
		});

		usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the username field hands focus straight to the PIN view.
				if(!hasFocus) {
					pinPinView.requestFocus();
				}
			}
		});
		usernameEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String left = ((String)parent.getItemAtPosition(position)).trim();
				// Picking a different user than the one shown when the list opened clears any
				// partly typed PIN; picking the same name again keeps it.
				if(!left.equals(previousUsername)) {
					pinPinView.clearPin();				
				}   
			}
		});

		pinPinView.setOnFullPinListener(new PinView.OnFullPinListener() {
			@Override
			public void onFullPin(View v, String pin) {
				
				
				// Focus moves to the logo, when the layout has one, before the login starts.
				if(image!=null) {
					image.requestFocus();	
				}			
				// The username is passed untrimmed; doLogin may extend it with the configured
				// suffix.
				String username = usernameEdit.getText().toString();
				doLogin(username,pin);
			}
		});

		List<String> userList = null; 
		// If local users cannot be read, the error is logged and an empty list is used. The
		// adapter is still built, and the touch listener then never opens the list.
		try {
			userList = authenticatorModule.localUsers();		
		} catch (LeapException e) {
			LOG.error("localUser failed", e); //NON-NLS
			userList = new ArrayList<String>();
		}

		// The version line is optional in the layout; its text is the package versionName
		// formatted into the version string.
		TextView tvVersion = (TextView)findViewById(R.id.textViewVersion);
		if(tvVersion!=null) {
			String version;
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
				tvVersion.setText(getString(R.string.stencil__myaccount_version, version));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}		
		}
		
		// The touch listener reads this adapter's count, so the adapter is created here at the end
		// of onCreate with the local user list.
		adapterUsernames = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, userList); 

		usernameEdit.setAdapter(adapterUsernames);
		usernameEdit.requestFocus();

	}

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
		
		// The inventory is reset to empty on every start, so until the helper reports purchases,
		// LoginTask treats the user as having none.
		inventory = new ArrayList<Purchase>();
		// Billing is enabled only when the resource equals TRUE exactly, in upper case.
		final boolean useBilling = getString(R.string.STENCIL_ENABLE_BILLING).equals("TRUE");
		if (useBilling) {
			subscriptionItemHelper = new BuySubscriptionHelperImpl(application, mobileLibraryManager, messagingModuleManager);
			subscriptionItemHelper.setItemsLoadedListener(this);
			subscriptionItemHelper.init(this, true, true);	
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

	@Override
	public void onBackPressed() {
		// Back does not call super. It asks the director to stop and ends the process only when
		// that succeeds; on failure the screen stays as it is.
		director.stop(new StopCallback() {
			@Override
			public void stopSucessful() {
				System.exit(0);
			}
			@Override
			public void stopFailed(LeapError error) {
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Views are matched by equality against the stored buttons; a click from any other view
		// does nothing.
		if(view.equals(createAccountBtn)) {
			doCreateAccount();
		} else if(view.equals(forgotPinBtn)) {
			doForgotPin();
		} else if(view.equals(aboutBtn)) {
			Intent intent = new Intent(this,AboutActivity.class);
			startActivity(intent);
		} else if(view.equals(helpBtn)) {
			Intent intent = new Intent(this,HelpActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onPositiveClick(int id) {
		if(id == ALERT_POISON ) {
			finish();
		}
	}

	@Override
	public void onNegativeClick(int id) {
	}

	private void doForgotPin() {
		Intent intent = new Intent(this,ForgotPinActivity.class);
		startActivity(intent);    
	}

	private void doCreateAccount() {
		
		buyUsername = "";
		String username = usernameEdit.getText().toString();

		// With a typed username, its availability is checked in the background before signup.
		// Otherwise the security code screen opens, carrying the authenticator's activation code
		// when that code needs no validation.
		if(buyUsername!=null && username.length() > 0) {
			new ValidateUsernameTask().execute(new String[]{username});
		} else if(!authenticatorModule.needValidateActivationCode()) {
			Intent intent = new Intent(this, SecurityCodeActivity.class);
			intent.putExtra("securityCode", authenticatorModule.getActivationCode()); //NON-NLS
			startActivity(intent);
		} else {
			startActivity(new Intent(this, SecurityCodeActivity.class));
		}
	}

	public void doLogin(String username, String password) {

		LOG.debug("{}", username); //NON-NLS
		String LOGIN_FIELD = application.getString(R.string.LOGIN_FIELD);
		// With LOGIN_FIELD set to firstPartOfEmail, users type only the part before the at sign
		// and LOGIN_EMAILSUFIX is appended: ana becomes ana followed by that suffix. A name that
		// already contains an at sign gets an error dialog and a cleared PIN. Any other setting
		// sends the username unchanged.
		if(LOGIN_FIELD.equals("firstPartOfEmail")) {
			int index = username.indexOf("@"); //NON-NLS
			if(index ==-1) {
				String LOGIN_EMAILSUFIX = application.getString(R.string.LOGIN_EMAILSUFIX);
				final String fullUsername = username.concat(LOGIN_EMAILSUFIX);
				new LoginTask().execute(new String[]{fullUsername, password});			
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error),getString(android.R.string.ok),null);
				showDialogOnTop(dialog);
				pinPinView.clearPin();
			}
		} else {
			new LoginTask().execute(new String[]{username, password});
			
		}
	}                

	/**
	 * Checks in the background whether the username is taken. If it is free, the signup screen
	 * opens with that username and the login closes; if it is taken, or the library throws, an
	 * error dialog is shown instead.
	 */
	private class ValidateUsernameTask extends AsyncTask<String, Void, Void> { 

		private DialogFragment progress;
		private boolean errors;
		private boolean inUse;
		private String message;
		private String username;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_check_signup));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			username = params[0];
			try {
				inUse = authenticatorModule.usernameInUse(username);
			} catch (LeapException e) {
				// errors and message carry the failure to onPostExecute on the UI thread; inUse
				// keeps its default false when the call throws.
				errors = true;
				message = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);
			if(!errors) {
				if(inUse) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_check_signup_failed),getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				} else {
					Intent intent = new Intent(LoginActivity.this,SignupActivity.class);
					intent.putExtra("username", username); //NON-NLS
					startActivity(intent);
					LoginActivity.this.finish();
				}
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}                
	}         

	/**
	 * Runs the authenticator login off the UI thread with username and PIN as params; the boolean
	 * result says whether the PIN must be changed.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> { 

		private DialogFragment progress;
		private LeapException exception;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
			showDialogOnTop(progress);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String username = params[0];
			String password = params[1];
			Boolean loggedIn = null;
			try {
				loggedIn = authenticatorModule.login(username, password);
			} catch (LeapException e) {
				// A thrown exception leaves the result null and is stored here; onPostExecute
				// checks the exception before reading the result.
				exception = e;
			}
			return loggedIn;
		}


		@Override
		protected void onPostExecute(Boolean changePin) {
			
			if(exception==null) {
				// The subscription check timer starts only when no purchases were loaded, an
				// activity is active, and the authenticator asks for purchase expiry validation.
				if(inventory.size()==0) {
					if(BaseFragmentActivity.hasActiveActivity()) {
						if(authenticatorModule.validatePurchaseExpiration()) {
							ApplicationBack.startCheckSubscriptionTimer(authenticatorModule, application);	
						}
					}
				}
				
				// True leads to the change-PIN screen and false to the version check; either way
				// this activity then finishes.
				if(changePin) {
					startActivity(new Intent(LoginActivity.this, ChangePinActivity.class));			
				} else {
					startActivity(new Intent(LoginActivity.this, CheckVersionActivity.class));

				}
				LoginActivity.this.finish();
			} else {
				dismissDialogOnTop(progress);
				DialogFragment dialog;
				// One specific code from the library's domain gets its own message string; every
				// other error shows the exception's description. The dialog uses ALERT_SIMPLE, so
				// its OK button leaves the login screen open for another try.
				if(exception.getDomain().equals("LeapMobileLibrary") && exception.getCode()==367) {
					dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
							getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_login_poison_pill),
							getString(android.R.string.ok), null);		
				} else {
					dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,getString(R.string.stencil__dialog_Error), exception.getDescription(), getString(android.R.string.ok), null);
				}
				showDialogOnTop(dialog);
				pinPinView.clearPin();

			}
		}                
	}                
	@Override
	public DrawerLayout getDrawerLayout() {
		// This screen has no navigation drawer.
		return null;
	}

	@Override
	public void iabStartedSuccess() {
		
	}

	@Override
	public void iabStartedFail() {
		
	}

	@Override
	public void purchasedProductsLoaded() {
		// Called by the billing helper once purchased items are known; it replaces the empty list
		// set in onStart.
		inventory = subscriptionItemHelper.getPurcahsedItems();
		System.out.println(inventory);
	}

	@Override
	public void inventoryLoaded() {
		
	}
	
}
