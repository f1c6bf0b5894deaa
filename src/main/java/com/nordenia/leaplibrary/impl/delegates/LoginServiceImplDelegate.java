/*
 * Pairs each asynchronous login operation with a success and a failure callback. The e-mail check
 * hands back whether the address is in use, the others report only completion, and every failure
 * carries a LeapError.
 */
package com.nordenia.leaplibrary.impl.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Receives the results of LoginServiceImpl's asynchronous calls.
 */
public interface LoginServiceImplDelegate {

	public void isEmailInUseSuccessful(boolean inUse);

	public void isEmailInUseFailed(LeapError error);

	public void resetPasswordSuccessful();

	public void resetPasswordFailed(LeapError error);

	public void recoverPasswordSuccessful();

	public void recoverPasswordFailed(LeapError error);

	public void loginSuccessful();

	public void loginFailed(LeapError error);
}
