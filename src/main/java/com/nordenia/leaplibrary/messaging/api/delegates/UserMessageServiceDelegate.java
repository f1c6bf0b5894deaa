/*
 * Answers to one getMessagesToUser request, called on that request's own thread: the message list
 * on success, a LeapError on failure.
 */
package com.nordenia.leaplibrary.messaging.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;

/**
 * Service delegate for {@link com.nordenia.leaplibrary.messaging.api.UserMessageService}.
 */
public interface UserMessageServiceDelegate {

	public void getMessagesToUserSuccessful(MessageForUserVOList messageForUserVOList);

	public void getMessagesToUserFailed(LeapError leapError);
}
