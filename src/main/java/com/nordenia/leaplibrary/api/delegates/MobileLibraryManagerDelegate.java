package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Receives the outcome of {@link com.nordenia.leaplibrary.api.MobileLibraryManager} startup and shutdown.
 */
public interface MobileLibraryManagerDelegate {

	public void startupSuccessful();

	public void startupFailed(LeapError error);

	public void shutdownSuccessful();

	public void shutdownFailed(LeapError error);

	/**
	 * Called when startup goes on despite an error, e.g. 318 (no network).
	 */
	public void startupDetectedNonCriticalError(LeapError error);
}
