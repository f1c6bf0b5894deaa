package com.nordenia.leaplibrary.impl;

import android.content.Context;
import android.content.res.Resources;

/**
 * Turns an error code of a domain into the text shown to the user. The texts are the app's
 * string resources.
 */
public abstract class LocalizedString {

	public abstract String getDomain();

	public abstract String valueForCode(int code, String domain);

	/**
	 * @return the text of the string resource, or null when there is no context or no such string
	 */
	protected String stringForId(int id) {
		Context context = MobileLibraryFactory.getInstance().getContext();
		if (context == null) {
			return null;
		}
		try {
			return context.getString(id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
}
