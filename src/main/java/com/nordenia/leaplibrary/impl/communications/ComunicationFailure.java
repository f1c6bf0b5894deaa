package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.log.Logger;

/**
 * Reports that the server could not be reached.
 */
public class ComunicationFailure {

	public static void sendNotification() {
		Logger.log(1, new ComunicationFailure(), "Could not connect to the server");
	}
}
