package com.nordenia.leaplibrary.litecontent.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.Downloader;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;

/**
 * Told of what happens to the document feeds: changed assets, on-demand content waiting to be
 * accepted, download progress and errors, and the synchronization rounds. The token callbacks
 * and doConfirmToDownload belong to an older interface and are no longer called.
 */
public interface LiteContentMListenerDelegate {

	void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntry);

	void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feedEntry, FeedVO feed);

	void liteContentMDidReceiveManagedChange(FeedVO feed);

	/**
	 * The feed's content comes on demand: it is synchronized once accepted
	 * (FeedServiceSync.downloadOnDemandFeed).
	 */
	void liteContentMDidReceiveOnDemandContent(FeedVO feed);

	void liteContentMDidReceiveOnDemandContent(String feedId);

	void liteContentMDidReceiveDownloadProgress(float progress, AssetContentVO asset, FeedVO feed);

	void liteContentMDidCancelDownload(AssetContentVO asset, FeedVO feed);

	void liteContentMDidCancelDownload(AssetInfoVO asset, FeedVO feed);

	void liteContentMDidDetectDownloadError(LeapException exception, AssetContentVO asset, FeedVO feed);

	void liteContentMDidDetectedDownloadError(LeapException exception);

	void liteContentMDidDetectedDownloadError(LeapException exception, AssetInfoVO asset, FeedVO feed);

	void liteContentMDidDetectedFeedSynchronizationError(LeapException exception);

	void liteContentMDidDetectOnlyWiFiFeed(LeapException exception);

	void liteContentMDidDetectOnlyWiFiContent(LeapException exception);

	void liteContentMDidDetectClearanceChanges();

	void liteContentMDidFeedingSynchronizationStart(int feedsNumber, int feedsToReconcile);

	void liteContentMDidFeedingSynchronizationFinish();

	void liteContentMFeedingFeedsAvailableForSync(int feedsNumber);

	void liteContentMDidFeedingFeedSyncStart(String feedId, boolean reconcile);

	void liteContentMDidFeedingFeedSyncFinish(String feedId, boolean reconcile, LeapException exception);

	/**
	 * @return whether an asset found again while reconciling is processed
	 */
	boolean confirmConciliationDownload(AssetContentVO asset, FeedVO feed);

	boolean doConfirmToDownload(AssetInfoVO asset, FeedVO feed);

	void didDownloadStartWithToken(String token);

	void didDownloadProgress(Downloader downloader, String token);

	void didDownloadEndWithToken(String token, String id);

	void didDownloadErrorWithToken(String token, LeapError error);

	void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntry);

	void notifyDownloadSize(int totalSize, int totalRows);

	void notifyReceiveFeedUpdate(StatusFeed statusFeed);
}
