/*
 * Adapts the LiteContentM listener interface to the messages module. Of its many callbacks,
 * exactly three forward to MessagesServiceImpl: entry changes, on-demand content given as a
 * FeedVO, and feed status updates. The rest do nothing, and both confirmation callbacks answer
 * false. No feed filtering happens here, so every change the library reports reaches
 * receiveChange, which decides whether it belongs to the messages feed.
 */
package com.nordenia.stencil.lib.core.messages;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.Downloader;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;

public class MessagesListener implements LiteContentMListenerDelegate {

	/**
	 * Set once in the constructor and the listener's only state, so prepare can simply create a
	 * fresh listener when it registers one.
	 */
	private MessagesServiceImpl messagesModule;

	public MessagesListener(MessagesServiceImpl messagesModule) {
		this.messagesModule = messagesModule;
	}

	@Override
	public void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO arg0, FeedVO arg1) {
	}

	/**
	 * This String overload is a no-op and only the FeedVO overload further down forwards, so which
	 * overload the library invokes decides whether on-demand content is handled.
	 */
	@Override
	public void liteContentMDidReceiveOnDemandContent(String feedId) {
	}
	
	@Override
	public void liteContentMDidFeedingSynchronizationStart(int amountOfFeeds, int typeSync) {
	}


	@Override
	public void liteContentMDidReceiveDownloadProgress(float arg0, AssetContentVO arg1, FeedVO arg2) {
	}
	
	/**
	 * Returning false declines every conciliation download offered to this listener.
	 */
	@Override
	public boolean confirmConciliationDownload(AssetContentVO arg0, FeedVO arg1) {
		return false;
	}

	@Override
	public void didDownloadProgress(Downloader d, String iddownload) {
		
	}

	@Override
	public void didDownloadStartWithToken(String idDesc) {
		
	}

	@Override
	public void didDownloadErrorWithToken(String idDesc, LeapError error) {
		
	}
	
	/**
	 * Likewise declines every download confirmation request.
	 */
	@Override
	public boolean doConfirmToDownload(AssetInfoVO arg0, FeedVO arg1) {
		return false;
	}

	@Override
	public void liteContentMDidReceiveManagedChange(FeedVO feedVO) {
	}

	/**
	 * Forwarded unfiltered; receiveChange returns at once for entries outside the messages feed.
	 */
	@Override
	public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntry) {
		messagesModule.receiveChange(feedEntry);
	}

	@Override
	public void liteContentMDidReceiveOnDemandContent(FeedVO feedId) {
		messagesModule.receiveOnDemandContent(feedId);
	}

	@Override
	public void liteContentMDidFeedingFeedSyncStart(String arg0, boolean arg1) {
	}

	@Override
	public void liteContentMDidFeedingFeedSyncFinish(String arg0, boolean arg1, LeapException leapException) {
	}

	@Override
	public void liteContentMFeedingFeedsAvailableForSync(int amountOfFeeds) {
	}

	@Override
	public void liteContentMDidDetectedFeedSynchronizationError(LeapException leapException) {
	}

	@Override
	public void liteContentMDidFeedingSynchronizationFinish() {
	}

	@Override
	public void liteContentMDidDetectOnlyWiFiFeed(LeapException arg0) {
	}

	@Override
	public void liteContentMDidDetectDownloadError(LeapException arg0, AssetContentVO arg1, FeedVO arg2) {
	}

	@Override
	public void liteContentMDidDetectOnlyWiFiContent(LeapException arg0) {
	}

	@Override
	public void liteContentMDidDetectClearanceChanges() {
	}

	@Override
	public void liteContentMDidCancelDownload(AssetContentVO arg0, FeedVO arg1) {
	}

	@Override
	public void liteContentMDidCancelDownload(AssetInfoVO arg0, FeedVO arg1) {
	}

	@Override
	public void liteContentMDidDetectedDownloadError(LeapException arg0, AssetInfoVO arg1, FeedVO arg2) {	
	}

	@Override
	public void liteContentMDidDetectedDownloadError(LeapException exception) {
	}

	@Override
	public void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntry) {
	}

	@Override
	public void didDownloadEndWithToken(String idDesc, String filePath) {
		
	}

	@Override
	public void notifyDownloadSize(int downloadCounter, int downloadSize) {
	}

	/**
	 * Passed through as is; the service re-posts it to the main looper for its feed observers.
	 */
	@Override
	public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
		messagesModule.receiveFeedUpdate(statusFeed);
	}

}
