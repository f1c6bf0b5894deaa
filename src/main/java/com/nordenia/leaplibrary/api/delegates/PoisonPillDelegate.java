package com.nordenia.leaplibrary.api.delegates;

/**
 * Told when the server orders the data of a subscriber in an account to be wiped.
 */
public interface PoisonPillDelegate {

	public void execute(String accountCode, String subscriberId);
}
