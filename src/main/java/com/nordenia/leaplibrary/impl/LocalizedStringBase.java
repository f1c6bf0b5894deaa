package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.R;

/**
 * Texts of the library's own errors (domain "LeapMobileLibrary", codes 300 to 377) and of the
 * errors the server answers (domain "LeapCentral", codes 1 to 76). The string resources stand in
 * code order: code 300 is LFDK_ERROR__UNKWNOW_ERROR, and the server's code 1 follows code 377.
 * A code without a text gets the unknown error's text.
 */
public class LocalizedStringBase extends LocalizedString {

	private static final String DOMAIN = "LeapMobileLibrary";
	private static final String SERVER_DOMAIN = "LeapCentral";
	private static final int FIRST_CODE = 300;
	private static final int LAST_CODE = 377;
	private static final int LAST_SERVER_CODE = 76;

	private static LocalizedStringBase instance;

	public static synchronized LocalizedString getInstance() {
		if (instance == null) {
			instance = new LocalizedStringBase();
		}
		return instance;
	}

	@Override
	public String getDomain() {
		return DOMAIN;
	}

	@Override
	public String valueForCode(int code, String domain) {
		String text = null;
		if (SERVER_DOMAIN.equals(domain)) {
			if (code >= 1 && code <= LAST_SERVER_CODE) {
				text = stringForId(R.string.LFDK_ERROR__UNKWNOW_ERROR + LAST_CODE - FIRST_CODE + code);
			}
		} else if (code >= FIRST_CODE && code <= LAST_CODE) {
			text = stringForId(R.string.LFDK_ERROR__UNKWNOW_ERROR + code - FIRST_CODE);
		}
		if (text == null) {
			text = stringForId(R.string.LFDK_ERROR__UNKWNOW_ERROR);
		}
		return text;
	}
}
