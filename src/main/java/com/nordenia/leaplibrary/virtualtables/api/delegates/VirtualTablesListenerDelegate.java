package com.nordenia.leaplibrary.virtualtables.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

/**
 * Told of what happens to the table feeds: row changes, cleared tables, on-demand content waiting
 * to be accepted, and the synchronization rounds.
 */
public interface VirtualTablesListenerDelegate {

	void notifyReceiveFeedUpdate(StatusFeed statusFeed);

	void virtualTablesDidFeedingSynchronizationStart(int feedsNumber, int feedsToReconcile);

	void virtualTablesDidFeedingSynchronizationFinish();

	void virtualTablesDidFeedingFeedSyncStart(String feedId, boolean reconcile);

	void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean reconcile, LeapException exception);

	void virtualTablesDidDetectedFeedSynchronizationError(LeapException exception);

	/**
	 * Rows of the feed changed (entry.getTableContent().getRowChanges()).
	 */
	void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntry, FeedVO feed);

	void virtualTablesDidReceiveManagedChange(FeedVO feed);

	void virtualTablesDidReceiveUnmanagedChange(FeedEntryVTablesVO feedEntry, FeedVO feed);

	void virtualTablesDidReceiveSnapshot(FeedVO feed);

	/**
	 * The feed's table was emptied.
	 */
	void virtualTablesDidReceiveVTClean(String feedId);

	void virtualTablesDidDetectOnlyWiFiContent(LeapException exception);

	void virtualTablesDidReceiveOnDemandContent(FeedVO feed);

	void virtualTablesFeedingFeedsAvailableForSync(int feedsNumber);
}
