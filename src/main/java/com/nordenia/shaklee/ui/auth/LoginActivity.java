/*
 * Runs the login screen: a username field with a dropdown of locally known users, and a PIN view
 * whose completion starts the login. A full PIN goes through doLogin, which may append a
 * configured email suffix, to LoginTask. On success that task queues subscriptions for four
 * lookup-table feeds and clears a download-pause preference. Then, only when no purchased products
 * were loaded, it routes to the PIN-change or version-check screen. onCreate registers the table
 * listeners for those feeds; onStart resets inventory and, when billing is enabled, starts a
 * helper whose purchasedProductsLoaded callback fills it for the task to read.
 */
package com.nordenia.shaklee.ui.auth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.shaklee.core.feeds.BanksFeedLFDK;
import com.nordenia.networkbuilder.shaklee.core.feeds.CitiesFeedLFDK;
import com.nordenia.networkbuilder.shaklee.core.feeds.StatesFeedLFDK;
import com.nordenia.networkbuilder.shaklee.core.feeds.ZipsFeedLFDK;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.authenticator.AboutActivity;
import com.nordenia.stencil.lib.ui.authenticator.ChangePinActivity;
import com.nordenia.stencil.lib.ui.authenticator.CheckVersionActivity;
import com.nordenia.stencil.lib.ui.authenticator.HelpActivity;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends BaseFragmentActivity implements
		MyAlertDialogFragment.MyAlertDialogFragmentListener, android.view.View.OnClickListener,
		BuySubscriptionHelperImpl.ItemsLoadedListener {

	/**
	 * ForgotPinActivity starts an intent with this same action string after a successful reset.
	 */
	public final static String LOGIN_ACTION = "com.nordenia.shaklee.phone.salesfactor.STENCIL.LOGIN";

	private static final Logger LOG = LoggerFactory
			.getLogger(LoginActivity.class);

	@Inject
	private AuthenticatorService authenticatorModule;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private VirtualTablesModuleManager virtualTablesModuleManager;
	@Inject
	private MessagingModuleManager messagingModuleManager;
	@Inject
	private DirectorService director;

	@Inject
	private Application application;

	@Inject
	private FeedingModuleManager feedingModuleManager;

	@Inject
	private Executor executor;

	/**
	 * Dialog ids echoed back to onPositiveClick; only ALERT_POISON finishes the activity there.
	 */
	private static final int ALERT_SIMPLE = 1;
	private static final int ALERT_POISON = 2;

	private Button createAccountBtn;
	private Button forgotPinBtn;

	private AutoCompleteTextView usernameEdit;
	private PinView pinPinView;
	/**
	 * Username passed in the "username" intent extra, used only to prefill the username field.
	 */
	private String buyUsername;
	private Button aboutBtn;
	private Button helpBtn;

	private ImageView image;
	private ArrayAdapter<String> adapterUsernames;
	/**
	 * Purchases reported by the billing helper; LoginTask moves on to the next screen only while
	 * this list is empty.
	 */
	private List<Purchase> inventory;
	/**
	 * Trimmed username captured when the dropdown opens, compared against the entry picked from
	 * it.
	 */
	private String previousUsername;
	private BuySubscriptionHelperImpl subscriptionItemHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers the VirtualTables Manager in the Mobile Library
		mobileLibraryManager.registerModule(virtualTablesModuleManager);

		// Registers the table listeners with the VirtualTables Service

		// Enabling banks
		BanksFeedLFDK bankListener = new BanksFeedLFDK(this);
		virtualTablesModuleManager.getVirtualTablesService()
				.registerVitualTablesListener(bankListener);

		// Enabling states
		StatesFeedLFDK statesListener = new StatesFeedLFDK(this);
		virtualTablesModuleManager.getVirtualTablesService()
				.registerVitualTablesListener(statesListener);

		// Enabling cities
		CitiesFeedLFDK citiesListener = new CitiesFeedLFDK(this);
		virtualTablesModuleManager.getVirtualTablesService()
				.registerVitualTablesListener(citiesListener);

		// Enabling ZIPs
		ZipsFeedLFDK zipsListener = new ZipsFeedLFDK(this);
		virtualTablesModuleManager.getVirtualTablesService()
				.registerVitualTablesListener(zipsListener);

		// isTablet is inherited from the base activity; tablets are locked to landscape and phones
		// to portrait.
		if (isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.stencil__activity_authenticator_login);

		image = (ImageView) findViewById(R.id.stencil__authenticator_login_logo_image);
		createAccountBtn = (Button) findViewById(R.id.stencil__authenticator_login_create_account_button);
		forgotPinBtn = (Button) findViewById(R.id.stencil__authenticator_login_forgot_button);
		aboutBtn = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
		helpBtn = (Button) findViewById(R.id.stencil__authenticator_login_help_button);
		pinPinView = (PinView) findViewById(R.id.stencil__authenticator_login_pin_edit);
		usernameEdit = (AutoCompleteTextView) findViewById(R.id.stencil__authenticator_login_username_edit);

		Intent thisIntent = getIntent();
		if (thisIntent != null && thisIntent.hasExtra("username")) {
			buyUsername = thisIntent.getStringExtra("username");
		}

		createAccountBtn.setOnClickListener(this);

		forgotPinBtn.setOnClickListener(this);

		aboutBtn.setOnClickListener(this);

		helpBtn.setOnClickListener(this);

		if (buyUsername != null) {
			usernameEdit.setText(buyUsername);
		}

		// Threshold 0 together with the touch handler lets the saved-user list open without typing
		// anything.
		usernameEdit.setThreshold(0);

		usernameEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// On press, when saved users exist, the current text is remembered and the list is
				// opened; returning false lets the field still handle the touch normally for focus
				// and cursor.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (adapterUsernames.getCount() > 0) {
						previousUsername = usernameEdit.getText().toString()
								.trim();
						usernameEdit.showDropDown();
					}
				}
				return false;
			}
		});

		usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				// Leaving the username field moves focus straight to the PIN view.
				if (!hasFocus) {
					pinPinView.requestFocus();
				}
			}

		});

		usernameEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter holds Strings, so the cast is safe here. The PIN is cleared only
				// when the pick differs from the text at open time: "abc" to "xyz" clears it,
				// while picking "abc" again keeps it.
				String selected = (String) parent
						.getItemAtPosition(position);

				String newUsername = selected.trim();

				if (!newUsername.equals(previousUsername)) {
					// Clean the pin if the username changed
					pinPinView.clearPin();
				}

			}
		});

		pinPinView.setOnFullPinListener(new PinView.OnFullPinListener() {

			@Override
			public void onFullPin(View v, String pin) {

				// Focus moves to the logo image so the PIN view no longer holds it while the login
				// runs.
				image.requestFocus();
				String username = usernameEdit.getText().toString();
				doLogin(username, pin);
			}

		});

		List<String> usernames;
		try {
			// If reading local users fails, the list stays empty, so the touch handler never opens
			// the dropdown.
			usernames = authenticatorModule.localUsers();
		} catch (LeapException e) {
			LOG.error("localUser failed", e);
			usernames = new ArrayList<String>();
		}

		TextView tvVersion = (TextView) findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.stencil__authenticator_login_version_textview);
		// The version label is optional in the layout, and a missing package entry leaves it
		// unset.
		if (tvVersion != null) {
			String versionName;
			try {
				versionName = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
				tvVersion.setText(getString(R.string.stencil__myaccount_version,
						versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}

		// Built at the end of onCreate; the touch listener reads it only on later touches, by
		// which time it is set.
		adapterUsernames = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, usernames);

		usernameEdit.setAdapter(adapterUsernames);

		usernameEdit.requestFocus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);

		// Recreated on every start, so purchases from an earlier visit are dropped until the
		// helper reports again.
		inventory = new ArrayList<Purchase>();

		// Billing is only set up when it is enabled in the configuration.
		boolean enableGooglePlay = getString(R.string.STENCIL_ENABLE_BILLING)
				.equals("TRUE");

		// The comparison is exact and case-sensitive, so only the string "TRUE" enables billing.
		if (enableGooglePlay) {
			subscriptionItemHelper = new BuySubscriptionHelperImpl(application,
					mobileLibraryManager, messagingModuleManager);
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

		// Back does not call super. It asks the director to stop and ends the process with status
		// 0 only on success; on failure the screen simply stays.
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

	public void onClick(View view) {

		// Views are matched against the buttons wired in onCreate; clicks from any other view are
		// ignored.
		if (view.equals(createAccountBtn)) {
			doCreateAccount();
		} else if (view.equals(forgotPinBtn)) {
			doForgotPin();
		} else if (view.equals(aboutBtn)) {
			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
		} else if (view.equals(helpBtn)) {
			Intent i = new Intent(this, HelpActivity.class);
			startActivity(i);
		}
	}

	public void onPositiveClick(int id) {

		switch (id) {
		// The only id that closes this screen; all others just dismiss the dialog.
		case ALERT_POISON:
			finish();
			break;
		default:

			break;
		}
	}

	public void onNegativeClick(int id) {
		switch (id) {
		default:
			break;
		}
	}

	private void doForgotPin() {
		Intent intent = new Intent(this, ForgotPinActivity.class);
		startActivity(intent);
	}

	/**
	 * Login is finished here, so back from signup does not return to it, whereas doForgotPin
	 * leaves it on the stack.
	 */
	private void doCreateAccount() {
		Intent i = new Intent(this, SignupPersonalActivity.class);
		startActivity(i);
		finish();
	}

	public void doLogin(String username, String password) {

		LOG.debug("{}", username);

		// Same rule as in ForgotPinActivity: with "firstPartOfEmail" an entry without "@" gets the
		// suffix, while one with "@" is rejected and the PIN is cleared for another try.
		if (application.getString(R.string.LOGIN_FIELD).equals(
				"firstPartOfEmail")) {
			// The user logs in with the first part of the email.

			if (username.indexOf("@") == -1) {
				// the username is not a valid email, so add the sufix for all
				// valid emails
				String sufix = application
						.getString(R.string.LOGIN_EMAILSUFIX);
				username = username.concat(sufix);
				new LoginTask().execute(username, password);
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						ALERT_SIMPLE,
						getString(com.nordenia.shaklee.phone.salesfactor.R.string.stencil__dialog_Error),
						getString(R.string.stencil__authenticator_error),
						getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
				pinPinView.clearPin();
			}
		} else {
			new LoginTask().execute(username, password);
		}

	}

	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground has returned.
		 */
		private LeapException exception;
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment
					.newInstance(getString(R.string.stencil__authenticator_progress_login));

			showDialogOnTop(progress);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Parameter order is username then password, as doLogin passes them.
			String username = params[0];
			String password = params[1];

			// Stays null when login throws; onPostExecute then takes the error branch and never
			// reads it.
			Boolean response = null;
			try {
				response = authenticatorModule.login(username, password);
			} catch (LeapException e) {
				exception = e;
			}

			return response;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			dismissDialogOnTop(progress);

			if (exception == null) {
				// Subscription of required taxonomic domains

				String feedPrefix = application
						.getString(com.nordenia.shaklee.phone.salesfactor.R.string.FEED_PREFIX);

				// These are the feeds name for the common tables
				String countryFeed = "_MalaysiaBanks";
				String stateFeed = "_States";
				String citiesFeed = "_Cities";
				String zipFeed = "_ZIP";
				// Each full name is the configured prefix plus a fixed suffix, for example prefix
				// "P" gives "P_States".
				String completeCountryFeedName = feedPrefix + countryFeed;
				String completeStateFeedName = feedPrefix + stateFeed;
				String completeCitiesFeedName = feedPrefix + citiesFeed;
				String completeZipFeedName = feedPrefix + zipFeed;

				// Each call fetches the subscribed list again and queues a subscription only for a
				// feed not yet in it.
				checkSubscription(completeCountryFeedName);
				checkSubscription(completeStateFeedName);
				checkSubscription(completeCitiesFeedName);
				checkSubscription(completeZipFeedName);

				// Reset the download pause flag after the user logs in.
				SharedPreferences prefs = application
						.getSharedPreferences("pasuseDownload",
								Context.MODE_PRIVATE);
				// commit persists the flag synchronously on the UI thread before any navigation
				// happens.
				prefs.edit().putBoolean("TO_PAUSE", false).commit();

				// Continue only when no purchased products have been loaded.
				if (inventory.size() == 0) {

					// When expiration validation applies and the delinquency grace is exceeded,
					// login is blocked with the expiration dialog and a cleared PIN. If inventory
					// is not empty, nothing further happens and the user stays on this screen.
					if (authenticatorModule.validatePurchaseExpiration()) {

						if (authenticatorModule.isDelincuencyGraceExceeded()) {
							pinPinView.clearPin();

							DialogFragment dialog = MyAlertDialogFragment
									.newInstance(
											ALERT_SIMPLE,
											null,
											getString(R.string.stencil__dialog_expiration),
											getString(android.R.string.ok),
											null);
							showDialogOnTop(dialog);
						} else {

							// A true login result opens ChangePinActivity and false opens
							// CheckVersionActivity; either way this screen is finished.
							if (response) {
								startActivity(new Intent(LoginActivity.this,
										ChangePinActivity.class));
							} else {
								startActivity(new Intent(LoginActivity.this,
										CheckVersionActivity.class));
							}
							finish();
						}
					} else {

						if (response) {
							startActivity(new Intent(LoginActivity.this,
									ChangePinActivity.class));
						} else {
							startActivity(new Intent(LoginActivity.this,
									CheckVersionActivity.class));
						}
						finish();
					}

				}

			} else {

				DialogFragment dialog;
				// Library code 367 gets the poison-pill message; every other error shows the
				// library's description. Both dialogs use ALERT_SIMPLE.
				if (exception.getDomain().equals("LeapMobileLibrary")
						&& exception.getCode() == 367) {
					// POISON PILL.
					dialog = MyAlertDialogFragment
							.newInstance(
									ALERT_SIMPLE,
									getString(com.nordenia.shaklee.phone.salesfactor.R.string.stencil__dialog_Error),
									getString(R.string.stencil__authenticator_login_poison_pill),
									getString(android.R.string.ok), null);
				} else {
					dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
							getString(com.nordenia.shaklee.phone.salesfactor.R.string.stencil__dialog_Error),
							exception.getDescription(),
							getString(android.R.string.ok), null);
				}

				showDialogOnTop(dialog);
				// The PIN is cleared after every failed attempt so a fresh one can be entered.
				pinPinView.clearPin();
			}
		}
	}

	// Generic function for performing a subscription check.
	public void checkSubscription(String feedName) {

		// Get the subscriptions
		FeedVOList subscribedTableFeeds = null;

		// If retrieval fails, an empty list stands in, so the feed counts as unsubscribed and a
		// subscription is queued anyway.
		try {
			subscribedTableFeeds = virtualTablesModuleManager
					.getVirtualTablesService().retrieveSubscribedTableFeeds();
		} catch (LeapException e) {
			// Takes the path that the feed is not subscribed
			subscribedTableFeeds = new FeedVOList();
		}

		// Now check to see if the feeds have already been subscribed.
		String feedId = FeedUtil.name2Id(feedName);

		// The feed name is first converted to an id, since the subscribed list is checked by id.
		if (!FeedUtil.isFeedIdSubscribed(feedId, subscribedTableFeeds)) {
			subscribeToFeed(feedId, "Table");
		}

	}

	/**
	 * Nothing is subscribed here directly; a command built on the feed service is handed to the
	 * injected executor.
	 */
	private void subscribeToFeed(String feedId, String feedType) {
		FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
		SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(
				feedServiceSync, feedId, feedType);
		executor.add(subscribeCmd);
	}

	public DrawerLayout getDrawerLayout() {
		// No drawer on this screen.
		return null;
	}

	/**
	 * Billing start success and failure need no action on this screen.
	 */
	@Override
	public void iabStartedSuccess() {
	}

	@Override
	public void iabStartedFail() {
	}

	/**
	 * Replaces inventory with the helper's purchased items; if this list is non-empty when
	 * LoginTask finishes, the task skips navigation.
	 */
	@Override
	public void purchasedProductsLoaded() {

		inventory = subscriptionItemHelper.getPurcahsedItems();
	}

	@Override
	public void inventoryLoaded() {
	}
}
