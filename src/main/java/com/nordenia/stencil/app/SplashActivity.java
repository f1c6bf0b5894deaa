/*
 * Shows a splash screen while a background task starts the injected director service, then opens
 * the login screen or shows an error dialog. onCreate runs startup only while the shared
 * ApplicationBack.init flag is still false, and sets it first. StartTask shows the progress dialog
 * before it runs, then blocks its worker thread until one of the start callbacks marks it done.
 * Back on the UI thread it dismisses the dialog and branches on whether the start succeeded.
 */
package com.nordenia.stencil.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.networkbuilder.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.ui.ApplicationBack;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.DialogUtil;

public class SplashActivity extends BaseFragmentActivity {
	
	@Inject private DirectorService director;
	
	private DialogFragment progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ApplicationBack.init is a static flag, so startup runs at most once per process.
		if (!ApplicationBack.init) {
			ApplicationBack.init = true;

			setContentView(R.layout.stencil__activity_splash);

			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__stencil_vanilla_starting));

			StartTask startTask = new StartTask();
			startTask.execute();
		} else {
			// Any later creation of this activity in the same process ends the process instead of
			// repeating startup.
			System.exit(0);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}

	private class StartTask extends AsyncTask<Void, Void, Void> {
		private boolean startedSuccessful;		
		private LeapError startedError;		
		/**
		 * Completion flag shared between the start callbacks and the polling loop below.
		 */
		private Boolean started = false;
		
		@Override
		protected void onPreExecute() {
			showDialogOnTop(progress);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			director.start(new StartCallback() {
				@Override
				public void startSuccess() {
					startedSuccessful = true;
					synchronized (started) {
						started = true;
					}
				}
				
				@Override
				public void startFailed(LeapError error) {
					startedError = error;
					synchronized (started) {
						started = true;
					}
				}
			});
			// Checks the flag under the lock and waits up to 100 ms between checks, so
			// doInBackground returns only after the director reports success or failure.
			// Interruptions are ignored and polling continues.
			while (true) {
				synchronized (started) {
					if (started) {
						break;
					}
					try {
						started.wait(100);
					} catch (InterruptedException e) {
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			
			dismissDialogOnTop(progress);
			
			// Only one of the start callbacks ran, so exactly one of startedSuccessful and
			// startedError is set.
			if(startedSuccessful){			
				Intent loginIntent = new Intent();
				loginIntent.setAction("com.nordenia.shaklee.phone.salesfactor.STENCIL.LOGIN");
				startActivity(loginIntent);
				finish();
				
			}else {				
				// This branch means startFailed ran, so startedError is set; for example, code 5
				// and domain "net" give the title "5 - net".
				String title = startedError.getCode() + " - " + startedError.getDomain();
				
				DialogUtil.closeDialog(SplashActivity.this, title, startedError.getDescription()).show();	
			}
		}
		
	}
}
