package com.nordenia.leaplibrary.messaging.api;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;

public interface MessagingService {

	/**
	 * Sends a message to the back end and waits for its answer.
	 */
	public StagedMessageVO sendMessage(SubscriberMessageVO subscriberMessageVO) throws LeapException;
}
