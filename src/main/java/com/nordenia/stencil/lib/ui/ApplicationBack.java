/*
 * Records the process id when the application starts. It also offers a one-shot delayed check that
 * shows the purchase dialog on the current activity when the subscription service reports the
 * before-grace or grace state.
 */
package com.nordenia.stencil.lib.ui;

import android.app.Application;
import android.os.Handler;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;

/**
 * The application to perform the common tasks when the application is started.
 *
 */
public class ApplicationBack extends Application {

	private static Handler mHandler = new Handler();
	public static int pid = 0;

	public static boolean init = false;

	@Override
	public void onCreate() {
		super.onCreate();
		pid = android.os.Process.myPid();
        System.out.println("Process ID "+pid);
		
	}

	public static void startCheckSubscriptionTimer(final AuthenticatorService service, final Application application) {
		// The delay in milliseconds comes from a string resource parsed as an int; a non-numeric
		// value throws NumberFormatException.
		int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_TIMER_INITIAL));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The conditions are checked when the timer fires, not when it is scheduled, and
				// the runnable runs only once.
				if (BaseFragmentActivity.hasActiveActivity() && service != null && (service.isBeforeDelincuencyGrace() || service.isDelincuencyGrace()))
					BaseFragmentActivity.notifyPurchase();
			}
		}, timerInitial);
	}

}
