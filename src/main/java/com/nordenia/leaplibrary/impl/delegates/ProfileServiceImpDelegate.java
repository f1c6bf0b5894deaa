/*
 * Pairs each profile operation with a success and a failure callback. Reloading and subscriber
 * login hand back the resulting Profile, updating reports only completion, and every failure
 * carries a LeapError.
 */
package com.nordenia.leaplibrary.impl.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.impl.entities.Profile;

/**
 * Receives the results of ProfileServiceImpl's delegate variants.
 */
public interface ProfileServiceImpDelegate {

	public void reloadProfileSuccessful(Profile profile);

	public void reloadProfileFailed(LeapError error);

	public void subscriberLoginSuccessful(Profile profile);

	public void subscriberLoginFailed(LeapError error);

	public void updateProfileSuccessful();

	public void updateProfileFailed(LeapError error);
}
