/*
 * Validates sign-up input, builds the login name and a local profile, and sends one registration
 * request to the server. A static busy flag lets only one signup run at a time. The checks run in
 * a fixed order, so the first one that fails decides the code. Anonymous types skip the e-mail and
 * name checks and register with a null login name. Failures leave as the LeapException that
 * processException gives, and unexpected exceptions come out under code 0.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberRegistrationVO;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Locale;

/**
 * Registers new subscribers of every type with the server. The profile built here (names,
 * language, secret question and answer, PIN hashes) goes with the request; the subscriber then
 * logs in to get the profile back.
 */
public class SignupServiceImpl extends ServiceBase {

	/**
	 * Static, so the busy guard covers every SignupServiceImpl instance.
	 */
	private static boolean signupFlag;

	public SignupServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	/**
	 * Busy: 335. Named types need an e-mail (308, 307) and both names (306, 305). Every type needs
	 * a 6-digit PIN (304, 303), an account code (313, 311), an activation code (312) and a
	 * network (318).
	 *
	 * @return the id the server gave the new subscriber
	 */
	public String signup(String email, String firstName, String lastName, String pin,
			String secretQuestion, String secretAnswer, String accountCode, String activationCode,
			String memberId, int subscriberType) throws LeapException {
		Logger.log(0, this, "signup()");
		// Only the call that set the flag clears it in finally; a call rejected with 335 leaves
		// the guard of the running call in place.
		boolean flagTaken = false;
		try {
			if (signupFlag) {
				throw processException(335);
			}
			signupFlag = true;
			flagTaken = true;
			// These three types count as anonymous. Every other value, including unknown ones, is
			// treated as named and must pass the e-mail and name checks.
			boolean anonymous = subscriberType == LoginServiceImpl.SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS
					|| subscriberType == LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS
					|| subscriberType == LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS;
			if (!anonymous) {
				if (email == null || email.length() == 0) {
					throw processException(308);
				}
				if (!Validator.isValidMail(email)) {
					throw processException(307);
				}
				if (firstName == null || firstName.length() == 0) {
					throw processException(306);
				}
				if (lastName == null || lastName.length() == 0) {
					throw processException(305);
				}
			}
			if (pin == null || pin.length() == 0) {
				throw processException(304);
			}
			if (!Validator.validationPin(pin)) {
				throw processException(303);
			}
			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}
			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}
			if (activationCode == null || activationCode.length() == 0) {
				throw processException(312);
			}
			if (!DeviceConnection.networkReachable()) {
				throw processException(318);
			}

			String applicationCode = MobileLibraryFactory.getInstance().getApplicationCode();
			// Stays null for anonymous types, so both the profile and the registration carry no
			// e-mail.
			String emailForLogin = null;
			if (!anonymous) {
				emailForLogin = email.toLowerCase(Locale.getDefault());
				if (subscriberType == LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED) {
					emailForLogin += "#" + accountCode;
				}
				if (subscriberType == LoginServiceImpl.SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED) {
					emailForLogin += "#" + accountCode + "#" + applicationCode;
				}
			}
			// The profile is built from the same login name and codes that go into the
			// registration, then attached below in its server form.
			Profile profile = new ProfileServiceImpl().createProfile(emailForLogin, null,
					accountCode, applicationCode, firstName, lastName, pin, secretQuestion,
					secretAnswer, subscriberType);

			LCSubscriberRegistrationVO registration = new LCSubscriberRegistrationVO();
			registration.setEmail(emailForLogin);
			registration.setPin(pin);
			registration.setAccountCode(accountCode);
			registration.setActivationCode(activationCode);
			registration.setMemberId(memberId);
			registration.setAnonymous(anonymous);
			registration.setProfile(profile.toLCVO());
			// The returned id is the one in the server's reply.
			return CommunicationHubSync.getInstance().getLCRegistrationnService()
					.registerSubscriber(registration).getSubscriberId();
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw processException(e);
		} catch (Exception e) {
			LeapException leapException = processException(0);
			leapException.setException(e);
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} finally {
			if (flagTaken) {
				signupFlag = false;
			}
		}
	}
}
