/*
 * Keeps the device's current account code in the session preferences and wraps two server calls,
 * clearances and activation-code checks, in one guard pattern. Each remote method takes a static
 * busy flag, runs its checks in a fixed order, calls a service of the shared CommunicationHubSync
 * and releases the flag in finally. Failures leave as the LeapException that processException
 * returns; exceptions from outside the library are recorded under code 0 with their cause
 * attached.
 */
package com.nordenia.leaplibrary.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVO;
import com.nordenia.leaplibrary.log.Logger;

import java.util.List;

/**
 * The current account (kept in the "Session" preferences), its clearances and activation codes.
 */
public class AccountHandlingServiceImpl extends ServiceBase implements AccountHandlingService {

	/**
	 * Static, so the guard covers every instance of this class: while one getClearances call runs,
	 * any other fails with 341.
	 */
	private static boolean getClearancesFlag;
	/**
	 * The same guard for validateActivationCode, shared across instances; a call made while it is
	 * set fails with 372.
	 */
	private static boolean validateActivationCodeFlag;

	public AccountHandlingServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	@Override
	public String getCurrentAccount() {
		// Returns "" rather than null when no account was saved.
		return session().getString(SharedPreferencesKeys.CURRENT_ACCOUNT, "");
	}

	/**
	 * Sets the current account on this device only; the server is not told.
	 */
	public void setCurrentAccountInternal(String accountCode) {
		SharedPreferences.Editor editor = session().edit();
		editor.putString(SharedPreferencesKeys.CURRENT_ACCOUNT, accountCode);
		// commit writes synchronously, so the value is stored before this method returns; its
		// boolean result is not checked.
		editor.commit();
	}

	/**
	 * The logged-in subscriber's clearances in the account.
	 * Busy: 341; not logged in: 314; account code missing 313 or wrong 311; no network: 318.
	 */
	public ClearanceLevelVOList getClearances(String accountCode) throws LeapException {
		Logger.log(0, this, "getClearances()");
		// Records whether this call set the flag. A call rejected as busy must not clear it in
		// finally, or the call still running would lose its guard.
		boolean flagTaken = false;
		try {
			if (getClearancesFlag) {
				throw processException(341);
			}
			getClearancesFlag = true;
			flagTaken = true;
			// Login is checked before the account code, so a logged-out caller passing an empty
			// code gets 314, not 313.
			if (!new ProfileServiceImpl().isLogged()) {
				throw processException(314);
			}
			checkAccountCode(accountCode);
			if (!DeviceConnection.networkReachable()) {
				throw processException(318);
			}
			List<LCClearanceLevelVO> lcClearances = CommunicationHubSync.getInstance()
					.getLCAccountService().getClearances(accountCode);
			ClearanceLevelVOList clearances = new ClearanceLevelVOList();
			// Each server clearance is converted one to one; an empty server list gives an empty
			// ClearanceLevelVOList.
			for (LCClearanceLevelVO lcClearance : lcClearances) {
				ClearanceLevelVO clearance = new ClearanceLevelVO();
				clearance.fromLCVO(lcClearance);
				clearances.add(clearance);
			}
			return clearances;
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw processException(e);
		} catch (Exception e) {
			// Anything else, such as a runtime error during conversion, becomes code 0 with the
			// cause attached.
			LeapException leapException = processException(0);
			leapException.setException(e);
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} finally {
			if (flagTaken) {
				getClearancesFlag = false;
			}
		}
	}

	/**
	 * Asks the server whether the activation code may be used to sign up in the account.
	 * Busy: 372; code missing: 312; account code missing 313 or wrong 311; no network: 318.
	 */
	public boolean validateActivationCode(String activationCode, String accountCode) throws LeapException {
		Logger.log(0, this, "validateActivationCode()");
		boolean flagTaken = false;
		try {
			if (validateActivationCodeFlag) {
				throw processException(372);
			}
			validateActivationCodeFlag = true;
			flagTaken = true;
			if (activationCode == null || activationCode.length() == 0) {
				throw processException(312);
			}
			checkAccountCode(accountCode);
			if (!DeviceConnection.networkReachable()) {
				throw processException(318);
			}
			return CommunicationHubSync.getInstance().getLCLoginService()
					.validateActivationCode(activationCode, accountCode);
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
				validateActivationCodeFlag = false;
			}
		}
	}

	private void checkAccountCode(String accountCode) throws LeapException {
		// A null or empty code gives 313 before the format check, so "" never reaches Validator.
		if (accountCode == null || accountCode.length() == 0) {
			throw processException(313);
		}
		if (!Validator.isValidAccountCode(accountCode)) {
			throw processException(311);
		}
	}

	private SharedPreferences session() {
		Context context = MobileLibraryFactory.getInstance().getContext();
		return context.getSharedPreferences(SharedPreferencesKeys.PREFS_NAME, Context.MODE_PRIVATE);
	}
}
