package com.nordenia.leaplibrary.messaging.api;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.delegates.UserMessageServiceDelegate;

public interface UserMessageService {

	/**
	 * Reads the back end's messages to the logged-in subscriber in the current account. The
	 * answer goes to the delegate, on another thread.
	 */
	public void getMessagesToUser(UserMessageServiceDelegate delegate) throws LeapException;
}
