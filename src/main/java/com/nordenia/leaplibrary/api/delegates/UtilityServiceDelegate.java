package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Service delegate for {@link com.nordenia.leaplibrary.api.UtilityService}.
 */
public interface UtilityServiceDelegate {

	public void isDeviceInUseSuccessful(boolean inUse);

	public void isDeviceInUseFailed(LeapError error);

	public void getTermsURLSuccessful(String termsUrl);

	public void getTermsURLFailed(LeapError error);

	public void getBaseURLSuccessful(String baseUrl);

	public void getBaseURLFailed(LeapError error);

	/**
	 * Called when a newer version exists. versionMessage's description holds the server's text,
	 * which may end with "AdditionalData=" and the update URL.
	 */
	public void checkVersionSuccessfulILocalVersionIsMinor(boolean localVersionIsMinor,
			boolean needFullUpdate, LeapException versionMessage);

	/**
	 * Called when this version is the current one.
	 */
	public void checkVersionSuccessful();

	public void checkVersionFailed(LeapError error);

	public void registerPushTokenSuccesful();

	public void registerPushTokenFailed(LeapError error);
}
