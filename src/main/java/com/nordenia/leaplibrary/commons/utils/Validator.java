package com.nordenia.leaplibrary.commons.utils;

import java.util.regex.Pattern;

/**
 * Format checks for the values a subscriber types. A PIN is 6 digits; a masked PIN shows 3 of
 * them and has 'X' in the other 3 places, as the profile's hash masks do.
 */
public class Validator {

	private static final Pattern MAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern ACCOUNT_CODE = Pattern.compile("^[A-Za-z0-9_-]{1,50}$");
	private static final Pattern ALPHANUMERIC_WITH_SPACES = Pattern.compile("^[\\p{L}\\p{N} ]+$");
	private static final Pattern PIN = Pattern.compile("^[0-9]{6}$");
	private static final Pattern PIN_WITH_MASK = Pattern.compile("^[0-9X]{6}$");

	public static boolean isValidMail(String mail) {
		return mail != null && MAIL.matcher(mail).matches();
	}

	public static boolean isValidAccountCode(String accountCode) {
		return accountCode != null && ACCOUNT_CODE.matcher(accountCode).matches();
	}

	public static boolean isValidAlphanumericWithSpaces(String text) {
		return text != null && ALPHANUMERIC_WITH_SPACES.matcher(text).matches();
	}

	public static boolean validationPin(String pin) {
		return pin != null && PIN.matcher(pin).matches();
	}

	/**
	 * A full PIN, or one with exactly 3 of its places masked by 'X'.
	 */
	public static boolean validationPinWithMask(String pin) {
		if (pin == null || !PIN_WITH_MASK.matcher(pin).matches()) {
			return false;
		}
		int masked = pin.length() - pin.replace("X", "").length();
		return masked == 0 || masked == 3;
	}
}
