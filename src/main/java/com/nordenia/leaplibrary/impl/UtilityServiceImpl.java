/*
 * Handles three server-facing tasks: an asynchronous version check reported through a delegate, a
 * lookup of the last logged-in subscriber from preferences and the local profile store, and
 * push-token registration. Only checkVersion uses a busy flag. It is set on the caller's thread
 * and cleared on the worker thread before the delegate is told. Errors thrown to the caller pass
 * through processException, while errors on the worker reach the delegate instead.
 */
package com.nordenia.leaplibrary.impl;

import android.content.Context;

import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.vo.LCCheckVersionVO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.log.Logger;

/**
 * Version check, last subscriber and push registration.
 */
public class UtilityServiceImpl extends ServiceBase implements UtilityService {

	/**
	 * Static, so one version check runs at a time across all instances.
	 */
	private static boolean checkVersionFlag;

	public UtilityServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	/**
	 * Sends the application's version (startup parameter "applicationversion") to the server.
	 * Busy: 346; no network: 318 (both thrown here). The answer reaches the delegate on another
	 * thread: when a newer version exists, versionMessage is error 331 with the server's text.
	 */
	@Override
	public void checkVersion(final String accountCode, final String applicationCode,
			final String deviceType, final String model, final UtilityServiceDelegate delegate)
			throws LeapException {
		Logger.log(0, this, "checkVersion()");
		if (checkVersionFlag) {
			throw processException(346);
		}
		// The network is checked before the flag is set, so a 318 failure leaves the next call
		// free to run.
		if (!DeviceConnection.networkReachable()) {
			throw processException(318);
		}
		checkVersionFlag = true;
		new Thread("checkVersion") {
			@Override
			public void run() {
				LCCheckVersionVO answer;
				try {
					int version = MobileLibraryFactory.getInstance().getApplicationVersion();
					answer = CommunicationHubSync.getInstance().getLCUtilityService()
							.checkVersion(accountCode, applicationCode, deviceType, model, version);
				} catch (Exception e) {
					// A non-library exception is wrapped as code 0 in domain "LeapMobileLibrary",
					// so the delegate gets a LeapError either way.
					LeapException leapException = e instanceof LeapException ? (LeapException) e
							: new LeapException(0, "LeapMobileLibrary", e);
					// The flag is cleared before the delegate runs, so a delegate may start a new
					// check from its callback.
					checkVersionFlag = false;
					try {
						delegate.checkVersionFailed(processError(new LeapError(leapException)));
					} catch (Exception ex) {
						// Here this is the anonymous Thread, not the service. Delegate exceptions
						// are logged and go no further.
						Logger.log(1, this, ex.toString());
					}
					return;
				}
				checkVersionFlag = false;
				try {
					if (answer.isLocalVersionIsMinor()) {
						LeapException versionMessage = processException(331);
						String message = answer.getMessage();
						// A null or empty server message keeps the default text of error 331.
						if (message != null && message.length() != 0) {
							versionMessage.setDescription(message);
						}
						delegate.checkVersionSuccessfulILocalVersionIsMinor(true,
								answer.isNeedFullUpdate(), versionMessage);
					} else {
						delegate.checkVersionSuccessful();
					}
				} catch (Exception ex) {
					Logger.log(1, this, ex.toString());
				}
			}
		}.start();
	}

	/**
	 * @return the subscriber of the current login (kept after the app closes), or null
	 */
	@Override
	public SubscriberInfoVO getLastSubscriberLoggedIn() throws LeapException {
		try {
			Context context = MobileLibraryFactory.getInstance().getContext();
			String subscriberId = context.getSharedPreferences(SharedPreferencesKeys.PREFS_NAME,
					Context.MODE_PRIVATE).getString(SharedPreferencesKeys.CURRENT_SUBSCRIBER, "");
			// A missing key reads as "" and gives null; a saved id with no stored profile also
			// gives null below.
			if (subscriberId.length() == 0) {
				return null;
			}
			Profile profile = new ProfileDAOImp().find(subscriberId);
			return profile == null ? null : profile.toSubscriberInfoVO();
		} catch (Exception e) {
			// Any failure, including a null context, becomes code 0 with the cause attached.
			LeapException leapException = processException(0);
			leapException.setException(e);
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		}
	}

	/**
	 * Registers the device's push token for this application with the logged-in subscriber.
	 * No network: 318.
	 */
	public void registerPushToken(String token) throws LeapException {
		Logger.log(0, this, "registerPushToken()");
		// Checked outside the try, so 318 is thrown straight from processException; server errors
		// pass through processException in the catch below.
		if (!DeviceConnection.networkReachable()) {
			throw processException(318);
		}
		try {
			CommunicationHubSync.getInstance().getLCRegistrationnService().registerPushToken(token);
		} catch (LeapException e) {
			throw processException(e);
		}
	}
}
