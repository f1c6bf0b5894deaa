package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AccountAnonymousService;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Anonymous subscribers of one account (type 4, ACCOUNT_ANONYMOUS): the server names them at
 * sign-up, and they log in with that id and their PIN. Their login key is "anonymous" + id.
 */
public class AccountAnonymousServiceImpl implements AccountAnonymousService {

	/**
	 * @return the id the server gave the new subscriber
	 */
	public String signup(String pin, String accountCode, String activationCode) throws LeapException {
		return manager().getSignupServiceImpl().signup(null, null, null, pin, null, null,
				accountCode, activationCode, null, LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS);
	}

	public void login(String subscriberId, String accountCode, String pin, boolean rememberPin)
			throws LeapException {
		manager().getLoginServiceImpl().login("anonymous" + subscriberId, accountCode,
				manager().getApplicationCode(), pin, rememberPin,
				LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS);
	}

	private MobileLibraryManagerImpl manager() {
		return (MobileLibraryManagerImpl) MobileLibraryFactory.getInstance();
	}
}
