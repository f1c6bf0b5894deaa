package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapException;

public interface UtilityService {

	/**
	 * Asks the server whether this application version must or may be updated. The answer goes
	 * to the delegate, on another thread.
	 */
	public void checkVersion(String accountCode, String applicationCode, String deviceType,
			String model, UtilityServiceDelegate delegate) throws LeapException;

	/**
	 * @return the subscriber of the last login on this device, or null when there is none
	 */
	public SubscriberInfoVO getLastSubscriberLoggedIn() throws LeapException;
}
