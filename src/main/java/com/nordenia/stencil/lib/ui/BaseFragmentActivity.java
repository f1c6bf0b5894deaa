package com.nordenia.stencil.lib.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.impl.MobileLibraryManagerImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.PurchaseDialogFragment;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.List;

import roboguice.activity.RoboFragmentActivity;

/**
 * The base activity that inherits all the tasks or characteristic those will be applied for all activities of this application.
 * 
 *
 */
public abstract class BaseFragmentActivity extends RoboFragmentActivity implements IMenuActivity, MobileLibraryManagerImpl.TimeOutListener {

	protected DrawerLayout mDrawerLayout;
	protected ListView mLeftDrawerList;
	protected ListView mRightDrawerList;
	protected ActionBarDrawerToggle mDrawerToggle;

	protected List<MenuItem> items;

	@Inject
	protected MobileLibraryManager mobileLibraryManager;

	// tablet flag
	protected boolean isTablet;

	/**
	 * The last activity created, resumed or paused. hasActiveActivity and notifyPurchase read it
	 * from static code.
	 */
	private static BaseFragmentActivity currentActivity;
	private boolean activityIsVisible, activityIsCreated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		activityIsCreated = true;

		// Registered once here and unregistered in onDestroy.
		registerExternalStorageListener();

		isTablet = getResources().getBoolean(R.bool.isTablet);
		
		// RoboGuice injects mobileLibraryManager during super.onCreate, so this call must come
		// after it.
		mobileLibraryManager.setTimeoutListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		activityIsVisible = true;
		currentActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityIsVisible = false;
		currentActivity = this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityIsCreated = false;
		
		if (mUnmountReceiver != null) {
			// The receiver is non-null only if it was registered, so each register is paired with
			// exactly one unregister.
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
	}
	
	public static boolean hasActiveActivity() {
		return currentActivity != null;
	}
	
	public static void notifyPurchase() {
		if (currentActivity != null) {
			DialogFragment newFragment = new PurchaseDialogFragment();
			// Added to the back stack so Back dismisses the purchase dialog.
			FragmentTransaction ft = currentActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null);
			newFragment.show(ft, null);
		}
	}
	
	@Override
	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}
	
	@Override
	public void closeApp(){
	}
	
	/**
	 * Show a dialog fragment on top of the active fragment in the activity in the back stack. A onResume
	 * called before the activity does a onPause is the only safe moment to do a fragment transaction.
	 * @param dialog
	 */
	protected final void showDialogOnTop(DialogFragment dialog) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction().add(dialog, null);
		// Commits normally only while resumed. After onPause it falls back to state-loss commit,
		// and once destroyed the dialog is dropped.
		if (activityIsVisible)
			ft.commit();
		else if (activityIsCreated)
			ft.commitAllowingStateLoss();
	}
	
	/**
	 * Dismiss a dialog fragment on top of the active fragment in the activity in the back stack. A onResume
	 * called before the activity does a onPause is the only safe moment to do a fragment transaction.
	 * @param dialog
	 */
	protected final void dismissDialogOnTop(DialogFragment dialog) {
		if (activityIsVisible)
			dialog.dismiss();
		else
			dialog.dismissAllowingStateLoss();
	}

	/** 
	 * The receiver for external storage eject and mount events
	 */
	private BroadcastReceiver mUnmountReceiver = null;

	@SuppressLint("NewApi")
	private void registerExternalStorageListener() {
		final boolean isExternalStorageRemovable;
		// Before Gingerbread the removability check does not exist, so storage is assumed
		// removable. SuppressLint covers the newer call.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			isExternalStorageRemovable = true;
		} else {
			isExternalStorageRemovable = Environment.isExternalStorageRemovable();
		}
		// Registers at most once per activity, and only when the storage can be removed.
		if (mUnmountReceiver == null && isExternalStorageRemovable) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Eject reports true and mount reports false. Other actions are ignored.
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
						notifyExternalStorageChange(true);
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						notifyExternalStorageChange(false);
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry a file: URI. Without this data scheme the filter would match
			// none of them.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}

	protected void notifyExternalStorageChange(boolean ejected) {
	}

	/**
	 * Get the state of a external storage
	 * if the external storage is mounted, return true else false
	 * @return
	 */
	protected boolean isMountedExternalStorage() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Answer whether the application is running in a tablet or not according to the isTablet resource in order to easily
	 * branch the flow according to the device.
	 * @return return true if the application is running on tablet otherwise mobile.
	 */
	public boolean isTablet() {
		return isTablet;
	}


	/**
	 * Build an intent for the activity declared in the {@code <application>} metadata, provided the value
	 * contains a package name plus class name, for example "com.example.packagename.CurrentTestActivity" 
	 * @param ctx the context.
	 * @param metaDataKey the metadata tag which value contains the destination activity to route to.
	 * @return the intent to pass to a standard android startActivity method
	 */
	public static Intent loadActivityFromMetadata(Context ctx, String metaDataKey) {
		Intent intent = null;
		// Returns null when ctx is null, the package lookup fails, there is no metadata, or the
		// key is missing.
		if (ctx != null) {
			ApplicationInfo ai = null;
			try {
				ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				return intent;
			}
			if (ai != null && ai.metaData != null) {
				String activity = ai.metaData.getString(metaDataKey);
				if (activity != null) {
					intent = new Intent(Intent.ACTION_MAIN);
					// The value must be a fully qualified class name. It is not checked here, so a
					// wrong name fails only at startActivity.
					intent.setComponent(new ComponentName(ctx.getApplicationContext(), activity));
				}
			}
		}
		return intent;
	}
	
	
}
