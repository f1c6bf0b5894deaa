/*
 * Blocking send: the call goes straight to the sync client, and a LeapException passes through
 * ServiceBase.processException before it reaches the caller.
 */
package com.nordenia.leaplibrary.messaging.impl;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.messaging.api.MessagingService;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.communication.LCMessagingServiceSync;

/**
 * Sends the subscriber's messages on the calling thread; callers run it off the UI thread.
 */
public class MessagingServiceImpl extends ServiceBase implements MessagingService {

	private LCMessagingServiceSync lcMessagingService;

	MessagingServiceImpl(LCMessagingServiceSync lcMessagingService) {
		super(LocalizedStringBase.getInstance());
		this.lcMessagingService = lcMessagingService;
	}

	@Override
	public StagedMessageVO sendMessage(SubscriberMessageVO subscriberMessageVO) throws LeapException {
		// Only the message type is logged, not the content; a null message fails here with
		// NullPointerException before any network call.
		Logger.log(0, this, "sendMessage(messageType:\"" + subscriberMessageVO.getMessageType() + "\")");
		try {
			return lcMessagingService.sendMessage(subscriberMessageVO);
		} catch (LeapException leapException) {
			// Rethrows whatever processException returns for the error rather than the original
			// exception.
			throw processException(leapException);
		}
	}
}
