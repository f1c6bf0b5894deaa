/*
 * Runs a version check through the director service while a progress dialog covers a splash
 * layout, then either continues to MessageToUserActivity or shows an update dialog. The callback
 * picks one of four alert ids based on whether the update is forced and whether a download URL
 * came back. The dialog listener methods act on that id by opening the URL, closing the app, or
 * continuing. checkUrl and dialog are shared between the callback and the click handlers.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;

public class CheckVersionActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private DirectorService director;
	
	private DialogFragment progress;
	private DialogFragment dialog;
	/**
	 * Set only when the server returns a non-empty URL, and read only for ids 1 and 3, which are
	 * the URL cases.
	 */
	private String checkUrl;
	
	private final static int ALERT_UPDATE_WITHURL = 1;
	private final static int ALERT_UPDATE_WITHOUTURL = 2;
	private final static int ALERT_NOUPDATE_WITHURL = 3;
	private final static int ALERT_NOUPDATE_WITHOUTURL = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_splash);
		progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));
		// The progress dialog appears before the check starts and is dismissed on every callback
		// path.
		showDialogOnTop(progress);

		executeCheckVersion();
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

	private void executeCheckVersion() {
		director.checkVersion(new CheckVersionCallback() {
			@Override
			public void sendCheckVersionSuccessfulWithoutUpdate() {
				dismissDialogOnTop(progress);
				startNextActivity();
			}
			@Override
			public void sendCheckVersionSuccessfulWithUpdate(boolean forceUpdate, String msg, String strUrl) {
				// A forced update with a URL gives id 1 (update button only), forced without a URL
				// gives id 2 (accept only), optional with a URL gives id 3 (update and cancel),
				// and optional without a URL gives id 4 (accept only).
				if (forceUpdate) {
					if (strUrl.length() > 0) {
						checkUrl = strUrl;
						dialog = MyAlertDialogFragment.newInstance(
								ALERT_UPDATE_WITHURL,
								getString(R.string.stencil__version_error),
								msg,
								getString(R.string.stencil__version_dialog_update),
								null);
					} else {
						dialog = MyAlertDialogFragment.newInstance(
								ALERT_UPDATE_WITHOUTURL, 
								getString(R.string.stencil__version_error),
								msg,
								getString(R.string.stencil__version_dialog_accept),
								null);
					}
				} else {
					if (strUrl.length() > 0) {
						checkUrl = strUrl;
						dialog = MyAlertDialogFragment.newInstance(
								ALERT_NOUPDATE_WITHURL,
								getString(R.string.stencil__version_error),
								msg,
								getString(R.string.stencil__version_dialog_update),
								getString(R.string.stencil__version_dialog_cancel));
					} else {
						dialog = MyAlertDialogFragment.newInstance(
								ALERT_NOUPDATE_WITHOUTURL,
								getString(R.string.stencil__version_error),
								msg,
								getString(R.string.stencil__version_dialog_accept),
								null);
					}
				}

				dismissDialogOnTop(progress);
				showDialogOnTop(dialog);
			}
			
			@Override
			public void sendCheckVersionFailed(LeapError error) {
				dismissDialogOnTop(progress);
				startNextActivity();
			}
		});
	}
	
	@Override
	public void onPositiveClick(int id) {
		// For ids 1 and 3 the URL opens in a viewer app and the process exits; id 2 exits without
		// opening anything, and id 4 continues into the app.
		if (id == ALERT_UPDATE_WITHURL) { // ID:1
			Uri uri = Uri.parse(checkUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			finish();
			System.exit(0);
		} else if (id == ALERT_UPDATE_WITHOUTURL) { // ID:2
			finish();
			System.exit(0);
		} else if (id == ALERT_NOUPDATE_WITHURL) { // ID:3
			Uri uri = Uri.parse(checkUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			finish();
			System.exit(0);
		} else if (id == ALERT_NOUPDATE_WITHOUTURL) { // ID:4
			startNextActivity();
		}
	}
	
	@Override
	public void onNegativeClick(int id) {
		// Only id 3 has a cancel button, so it is the only id that continues on a negative click.
		if (id == ALERT_NOUPDATE_WITHURL) {
			startNextActivity();
		}
	}
	
	private void startNextActivity() {
		startActivity(new Intent(CheckVersionActivity.this, MessageToUserActivity.class));
		finish();
	}
	
	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}
	
}
