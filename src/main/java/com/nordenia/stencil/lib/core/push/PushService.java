/*
 * Gives the push notification registration id, or throws LeapException.
 */
package com.nordenia.stencil.lib.core.push;

import com.nordenia.leaplibrary.commons.error.LeapException;

/**
 * Push notifications registration.
 */
public interface PushService {

	String getRegistrationId() throws LeapException;
}
