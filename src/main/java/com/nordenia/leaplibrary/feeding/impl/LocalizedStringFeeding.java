/*
 * Lazily built singleton that turns error codes into texts. The constructor fills a SparseIntArray
 * from code to string resource id once. valueForCode first routes by domain, then looks up the
 * code and falls back to the unknown-error text.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.util.SparseIntArray;

import com.nordenia.leaplibrary.R;
import com.nordenia.leaplibrary.impl.LocalizedString;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;

/**
 * Texts of the feeding module's errors (domain "LeapFeedingModule", codes 601 to 635). Errors of
 * the other domains (the server's, the library's) get the library's texts; a code without a text
 * gets the unknown error's text.
 */
public class LocalizedStringFeeding extends LocalizedString {

	private static final String DOMAIN = "LeapFeedingModule";

	/**
	 * Created on first use by the synchronized getInstance and kept for the life of the process.
	 */
	private static LocalizedStringFeeding instance;

	/**
	 * Maps error code to string resource id; codes absent from it, such as 608 or 613, are treated
	 * as having no text.
	 */
	private final SparseIntArray texts = new SparseIntArray();

	private LocalizedStringFeeding() {
		texts.put(601, R.string.LFDK_ERROR__LOGIN_NEEDED);
		texts.put(602, R.string.LFDK_ERROR__NO_INTERNET_CONNECTION);
		texts.put(603, R.string.LFDK_ERROR__RETRIEVEAVAILABLE_ONGOING_REQUEST);
		texts.put(604, R.string.LFDK_ERROR__SUBSCRIBETOFEED_ONGOING_REQUEST);
		texts.put(605, R.string.LFDK_ERROR__CANCELSUBSCRIPTION_ONGOING_REQUEST);
		texts.put(606, R.string.LFDK_ERROR__RETRIEVEFEEDUPDATES_ONGOING_REQUEST);
		texts.put(607, R.string.LFDK_ERROR__RETRIEVESUBSCRIBEDFEEDS_ONGOING_REQUEST);
		texts.put(609, R.string.LFDK_ERROR__FEEDID_REQUIRED);
		texts.put(610, R.string.LFDK_ERROR__CURRENTACCOUNT_IS_NOT_ACTIVATED);
		texts.put(611, R.string.LFDK_ERROR__FEED_SUBSCRIPTION_EXISTS);
		texts.put(612, R.string.LFDK_ERROR__FEED_NOT_EXIST_OR_NOT_AVAILABLE);
		texts.put(614, R.string.LFDK_ERROR__FEED_IS_NOT_DOCUMENT);
		texts.put(615, R.string.LFDK_ERROR__FEED_IS_NOT_MANAGED);
		texts.put(616, R.string.LFDK_ERROR__DOCUMNETID_IS_REQUIRED);
		texts.put(617, R.string.LFDK_ERROR__FEED_IS_NOT_TABLE);
		texts.put(618, R.string.LFDK_ERROR__COLUMNS_NOT_EXIST);
		texts.put(619, R.string.LFDK_ERROR__INVALID_ORDER_STATEMENT);
		texts.put(620, R.string.LFDK_ERROR__INVALID_COLUMN_NAME_ORDER);
		texts.put(621, R.string.LFDK_ERROR__INVALID_SORT_OPTION_ORDER);
		texts.put(622, R.string.LFDK_ERROR__DATABASE_ERROR);
		texts.put(627, R.string.LFDK_ERROR__FEED_NOT_AVAILABLE);
		texts.put(628, R.string.LFDK_ERROR__ITS_NOT_SUSBSCRIBE_THIS_TYPE_FEED);
		texts.put(629, R.string.LFDK_ERROR__DOCUMENT_WAS_EXPIRED);
		texts.put(630, R.string.LFDK_ERROR__RETRIEVELASTENTRIES_ONGOING_REQUEST);
		texts.put(631, R.string.LFDK_ERROR__DOCUMENT_NOT_EXIST);
		texts.put(633, R.string.LFDK_ERROR__COULD_NOT_CONNECT_SERVER);
		texts.put(634, R.string.LFDK_ERROR__CONTENT_NOT_DOWNLOAD_UNTIL_HAVE_WIFI_CONNECTION);
		texts.put(635, R.string.LFDK_ERROR__FEEDS_NOT_SYNCHRONIZE_UNTIL_WIFI_CONNECTION);
	}

	/**
	 * Declared to return the base LocalizedString type, so callers use it through that type.
	 */
	public static synchronized LocalizedString getInstance() {
		if (instance == null) {
			instance = new LocalizedStringFeeding();
		}
		return instance;
	}

	@Override
	public String getDomain() {
		return DOMAIN;
	}

	@Override
	public String valueForCode(int code, String domain) {
		// A null or foreign domain goes to LocalizedStringBase with the code unchanged, so the
		// same number can mean a different error there.
		if (!DOMAIN.equals(domain)) {
			return LocalizedStringBase.getInstance().valueForCode(code, domain);
		}
		String text = null;
		// SparseIntArray.get returns 0 for a missing key, and 0 is never a valid resource id, so 0
		// here means the code has no text. For example, code 608 gives 0, text stays null, and the
		// unknown-error text is returned.
		int id = texts.get(code);
		if (id != 0) {
			text = stringForId(id);
		}
		// This also covers a mapped id for which stringForId gives null, so the method never
		// returns null from this branch.
		if (text == null) {
			text = stringForId(R.string.LFDK_ERROR__UNKWNOW_ERROR);
		}
		return text;
	}
}
