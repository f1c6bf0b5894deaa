package com.nordenia.leaplibrary.api;

/**
 * Service for the account the subscriber works in.
 */
public interface AccountHandlingService {

	/**
	 * @return the account code set at the last login, "" when none
	 */
	public String getCurrentAccount();
}
