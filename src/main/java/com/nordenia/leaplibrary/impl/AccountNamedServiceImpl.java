package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AccountNamedService;
import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Subscribers of one account who log in with their e-mail and PIN (type 1, ACCOUNT_NAMED).
 * The work is done by the manager's login and sign-up services.
 */
public class AccountNamedServiceImpl implements AccountNamedService {

	public boolean isEmailInUse(String email, String accountCode) throws LeapException {
		return manager().getLoginServiceImpl().isEmailInUse(email, accountCode,
				manager().getApplicationCode(), LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
	}

	public void login(String email, String accountCode, String pin, boolean rememberPin)
			throws LeapException {
		manager().getLoginServiceImpl().login(email, accountCode, manager().getApplicationCode(),
				pin, rememberPin, LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
	}

	/**
	 * Has the server give the subscriber a new PIN (sent by e-mail); the local profile is removed.
	 */
	public void resetPassword(String email, String accountCode, String secretAnswer)
			throws LeapException {
		manager().getLoginServiceImpl().resetPassword(email, accountCode,
				manager().getApplicationCode(), secretAnswer,
				LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
	}

	/**
	 * @return the new subscriber's id
	 */
	public String signup(String email, String firstName, String lastName, String pin,
			String secretQuestion, String secretAnswer, String accountCode, String activationCode,
			String memberId) throws LeapException {
		return manager().getSignupServiceImpl().signup(email, firstName, lastName, pin,
				secretQuestion, secretAnswer, accountCode, activationCode, memberId,
				LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
	}

	private MobileLibraryManagerImpl manager() {
		return (MobileLibraryManagerImpl) MobileLibraryFactory.getInstance();
	}
}
