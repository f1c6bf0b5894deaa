package com.nordenia.stencil.lib.core.messages;

import com.nordenia.stencil.lib.core.messages.entity.Messages;

import java.util.List;
import java.util.Observer;

/**
 * Inbox messages of the current subscriber and suggestions sent to the back end.
 */
public interface MessagesService {

	void registerObserver(Observer observer);

	void unregisterObserver(Observer observer);

	int countMessages();

	List<Messages> getMessages();

	void setAsReaded(String messageId);

	boolean hasUnreadedMessages();

	boolean sendSugesstions(String suggestions);

	void registerFeedsObserver(Observer observer);

	void unregisterFeedsObserver(Observer observer);

	/**
	 * Count, unread and download state handed to the observers.
	 */
	interface Notification {
		public int getCount();
		public boolean hasUnread();
		public boolean isDownloading();
		public String getDownloadingName();
		public float getDownloadingPercentage();
	}
}
