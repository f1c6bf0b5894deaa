package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.Context;

/** Stored settings of the image and catalog views. */
public class Utils {

	private static final String CUSTOMER_TYPES_PREFS = "customerTypes";
	private static final String CUSTOMER_TYPES_KEY = "TO_CUSTOMER_TYPES";

	private Utils() {
	}

	/** Stores the text form of the buyer-type map. */
	public static void setCustomerTypes(Context context, String customerTypes) {
		context.getSharedPreferences(CUSTOMER_TYPES_PREFS, 0).edit().putString(CUSTOMER_TYPES_KEY, customerTypes).commit();
	}

	/** @return the stored text form of the buyer-type map, empty when none was stored */
	public static String getCustomerTypes(Context context) {
		return context.getSharedPreferences(CUSTOMER_TYPES_PREFS, 0).getString(CUSTOMER_TYPES_KEY, "");
	}

}
