/*
 * Maps the use-report error codes to Android string resources and passes any other lookup on to
 * LocalizedStringBase; one lazily made instance serves the process.
 */
package com.nordenia.leaplibrary.clickthrough.impl;

import com.nordenia.leaplibrary.R;
import com.nordenia.leaplibrary.impl.LocalizedString;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;

/**
 * Texts of the use-report errors (codes 700 to 707, e.g. 701 = LFDK_ERROR__CURRENTACCOUNT_REQUIRED,
 * in code order after the server's texts); every other code is the base library's.
 */
public class LocalizedStringClickthrough extends LocalizedString {

	private static final String DOMAIN = "LeapMobileLibrary";
	private static final int FIRST_CODE = 700;
	private static final int LAST_CODE = 707;
	private static final int FIRST_CODE_OFFSET = 153;

	private static LocalizedStringClickthrough instance;

	/**
	 * Synchronized so that two first callers cannot create two instances.
	 */
	public static synchronized LocalizedString getInstance() {
		if (instance == null) {
			instance = new LocalizedStringClickthrough();
		}
		return instance;
	}

	@Override
	public String getDomain() {
		return DOMAIN;
	}

	@Override
	public String valueForCode(int code, String domain) {
		if (DOMAIN.equals(domain) && code >= FIRST_CODE && code <= LAST_CODE) {
			// Code 702 reads the id 155 past LFDK_ERROR__UNKWNOW_ERROR (153 + 702 - 700), so the
			// eight texts need the consecutive ids 153 to 160 past it.
			String text = stringForId(R.string.LFDK_ERROR__UNKWNOW_ERROR + FIRST_CODE_OFFSET + code - FIRST_CODE);
			if (text != null) {
				return text;
			}
		}
		// Reached for another domain, for a code outside 700 to 707, or when the text is missing.
		return LocalizedStringBase.getInstance().valueForCode(code, domain);
	}
}
