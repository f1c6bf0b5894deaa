/*
 * Recognizes errors whose domain is "LeapCentral" and maps them to one localized message, with
 * overloads for LeapException and LeapError.
 */
package com.nordenia.stencil.lib.ui.util;

import android.content.Context;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;

public class LeapErrorUtil {

	public static boolean isErrorFromLeapCentral(LeapException leapException){
		return leapException.getDomain().equals("LeapCentral");
		
	}
	
	/**
	 * The exception is not read; every error gets the same stencil__leapcentralerror text.
	 */
	public static String getErrorFromLeapCentral(Context context, LeapException leapException){
		return context.getString(R.string.stencil__leapcentralerror);
	}
	
	public static boolean isErrorFromLeapCentral(LeapError error){
		return error.getDomain().equals("LeapCentral");
		
	}
	
	public static String getErrorFromLeapCentral(Context context, LeapError leapError){
		return context.getString(R.string.stencil__leapcentralerror);
	}

}
