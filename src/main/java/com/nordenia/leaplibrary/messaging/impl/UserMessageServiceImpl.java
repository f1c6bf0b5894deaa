/*
 * Reads the user's messages on a new thread for each call: the account and application codes are
 * looked up on that thread, the sync client fetches the list, and the delegate gets the result or
 * a processed error. The call itself returns as soon as the thread starts.
 */
package com.nordenia.leaplibrary.messaging.impl;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.messaging.api.UserMessageService;
import com.nordenia.leaplibrary.messaging.api.delegates.UserMessageServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.leaplibrary.messaging.impl.communication.LCMessagingServiceSync;

public class UserMessageServiceImpl extends ServiceBase implements UserMessageService {

	private LCMessagingServiceSync lcMessagingService;

	UserMessageServiceImpl(LCMessagingServiceSync lcMessagingService) {
		super(LocalizedStringBase.getInstance());
		this.lcMessagingService = lcMessagingService;
	}

	@Override
	public void getMessagesToUser(final UserMessageServiceDelegate delegate) throws LeapException {
		Logger.log(0, this, "getMessagesToUser()");
		new Thread("getMessagesToUser") {
			@Override
			public void run() {
				MessageForUserVOList messages;
				try {
					String accountCode = new AccountHandlingServiceImpl().getCurrentAccount();
					String applicationCode = MobileLibraryFactory.getInstance().getApplicationCode();
					messages = lcMessagingService.getMessagesToUser(accountCode, applicationCode);
				} catch (LeapException e) {
					try {
						// The LeapException is wrapped in a LeapError and passed through
						// ServiceBase.processError; the return keeps the success callback from
						// running after a failure.
						delegate.getMessagesToUserFailed(processError(new LeapError(e)));
					} catch (Exception ex) {
						// Here this is the anonymous thread, so the log entry carries its class
						// name, not the service's.
						Logger.log(1, this, ex.toString());
					}
					return;
				}
				try {
					delegate.getMessagesToUserSuccessful(messages);
				} catch (Exception ex) {
					Logger.log(1, this, ex.toString());
				}
			}
		}.start();
	}
}
