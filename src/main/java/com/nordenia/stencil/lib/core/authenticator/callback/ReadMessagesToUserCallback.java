package com.nordenia.stencil.lib.core.authenticator.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;

/**
 * Result of reading the messages for the user at login.
 */
public interface ReadMessagesToUserCallback {

	void readMessagesToUserSuccessful(MessageForUserVOList messageForUserVOList);

	void readMessagesToUserFailed(LeapError error);
}
