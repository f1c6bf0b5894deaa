package com.nordenia.leaplibrary.messaging.api;

import com.nordenia.leaplibrary.api.Module;

/**
 * Module of the messages between the subscriber and the back end: the app registers it with the
 * library manager.
 */
public interface MessagingModuleManager extends Module {

	public MessagingService getMessagingService();

	public UserMessageService getUserMessageService();
}
