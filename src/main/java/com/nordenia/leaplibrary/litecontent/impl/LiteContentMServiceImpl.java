/*
 * Filters feed events for the app. The single instance registers itself with FeedServiceSync when
 * created, then forwards to each of its own listeners only the entry and feed events for feeds of
 * type "Document". Synchronization, clearance, Wi-Fi, size and status events pass through without
 * that check. Queries and download control go straight to FeedServiceSync or FeedingModuleFactory.
 * Each event walks a copy of the listener list.
 */
package com.nordenia.leaplibrary.litecontent.impl;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.delegates.FeedListenerDelegate;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMService;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Vector;

/**
 * The one lite content service of the process. It listens to the feed service and passes on to
 * its own listeners what concerns document feeds, and the synchronization rounds. The feed
 * service finds it by the class name "LiteContentMServiceImpl".
 */
public class LiteContentMServiceImpl implements LiteContentMService, FeedListenerDelegate {

	/**
	 * Created lazily by getInstance and never cleared, so the process keeps one instance and one
	 * registration with the feed service.
	 */
	private static LiteContentMServiceImpl instance;

	private Vector<LiteContentMListenerDelegate> listeners = new Vector<LiteContentMListenerDelegate>();

	/**
	 * Registering here means events start arriving as soon as getInstance is first called.
	 */
	private LiteContentMServiceImpl() {
		FeedServiceSync.getInstance().registerListener(this);
	}

	/**
	 * Synchronized so that two threads calling at once cannot create two instances that would both
	 * register with the feed service.
	 */
	public static synchronized LiteContentMServiceImpl getInstance() {
		if (instance == null) {
			instance = new LiteContentMServiceImpl();
		}
		return instance;
	}

	/**
	 * A null feed counts as not a document, so the event is dropped instead of failing.
	 */
	private static boolean isDocument(FeedVO feedVO) {
		return feedVO != null && "Document".equals(feedVO.getType());
	}

	@Override
	public void registerLiteContentMListener(LiteContentMListenerDelegate listener) {
		// contains compares with equals, so registering the same listener twice still yields one
		// entry and one call per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public FeedVOList retrieveSubscribedAssetsFeeds() throws LeapException {
		return FeedServiceSync.getInstance().retrieveSubscribedFeeds("LITE_CONTENT_MANAGEMENT");
	}

	@Override
	public AssetContentVO getAsset(String feedId, String assetId) throws LeapException {
		return FeedServiceSync.getInstance().getAsset(feedId, assetId);
	}

	@Override
	public void reconcileSubscribedFeeds() throws LeapException {
		// Any LeapException from the feeding module reaches the caller, unlike pause and resume
		// below.
		FeedingModuleFactory.getInstance().conciliateSubscribedFeeds();
	}

	@Override
	public void pauseDownloads() {
		// Failures are logged at level 1 and swallowed, so the caller gets no sign that the
		// downloads kept running.
		try {
			FeedServiceSync.getInstance().pauseDownloads();
		} catch (Exception e) {
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	public void resumeDownloads() {
		try {
			FeedServiceSync.getInstance().resumeDownloads();
		} catch (Exception e) {
			Logger.log(1, this, e.toString());
		}
	}

	/**
	 * A snapshot of the listeners, so one may register while others are told.
	 */
	private LiteContentMListenerDelegate[] listeners() {
		return listeners.toArray(new LiteContentMListenerDelegate[0]);
	}

	@Override
	public void didReceiveChange(FeedEntryVO feedEntryVO, FeedVO feedVO) {
		// Unlike the other entry events, this one tests the entry's own feed type and ignores
		// feedVO, so it fires even when feedVO is null; a null entry throws NullPointerException.
		if ("Document".equals(feedEntryVO.getFeedType())) {
			// One wrapper is built per event and the same object goes to every listener.
			FeedEntryLiteContentMVO entry = new FeedEntryLiteContentMVO(feedEntryVO);
			for (LiteContentMListenerDelegate listener : listeners()) {
				listener.liteContentMDidReceiveChange(entry);
			}
		}
	}

	@Override
	public void didReceiveManagedChange(FeedVO feedVO) {
		if (isDocument(feedVO)) {
			for (LiteContentMListenerDelegate listener : listeners()) {
				listener.liteContentMDidReceiveManagedChange(feedVO);
			}
		}
	}

	@Override
	public void didReceiveUnanagedChange(FeedEntryVO feedEntryVO, FeedVO feedVO) {
		if (isDocument(feedVO)) {
			FeedEntryLiteContentMVO entry = new FeedEntryLiteContentMVO(feedEntryVO);
			for (LiteContentMListenerDelegate listener : listeners()) {
				listener.liteContentMDidReceiveUnmanagedChange(entry, feedVO);
			}
		}
	}

	/**
	 * Row-action changes and snapshots are not passed on to lite content listeners.
	 */
	@Override
	public void didReceiveRowActionChange(RowActionVOList rowActionVOList) {
	}

	@Override
	public void didReceiveSnapshot(FeedVO feedVO) {
	}

	@Override
	public void didReceiveOnDemandContent(FeedVO feedVO) {
		if (isDocument(feedVO)) {
			for (LiteContentMListenerDelegate listener : listeners()) {
				// Each listener gets both overloads, first with the feed and then with its id, so
				// a listener that acts in both handles the event twice.
				listener.liteContentMDidReceiveOnDemandContent(feedVO);
				listener.liteContentMDidReceiveOnDemandContent(feedVO.getIdFeed());
			}
		}
	}

	@Override
	public void notifyCancelDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {
		if (isDocument(feedVO)) {
			for (LiteContentMListenerDelegate listener : listeners()) {
				listener.liteContentMDidCancelDownload(assetInfoVO, feedVO);
			}
		}
	}

	@Override
	public void didDownloadProgress(float progress, AssetContentVO assetContentVO, FeedVO feedVO) {
		if (isDocument(feedVO)) {
			for (LiteContentMListenerDelegate listener : listeners()) {
				listener.liteContentMDidReceiveDownloadProgress(progress, assetContentVO, feedVO);
			}
		}
	}

	/**
	 * Token-based progress is not forwarded; listeners get progress only through the
	 * asset-and-feed variant.
	 */
	@Override
	public void didDownloadProgress(double progress, String token) {
	}

	@Override
	public boolean confirmConciliationDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
		// Starts true when there are no listeners, so conciliation goes ahead by default; with
		// listeners the result is true if any one agrees. Example: answers false, true, false give
		// true, and all three listeners are asked because the call comes before the ||. There is
		// no feed type check here.
		boolean confirmed = listeners.isEmpty();
		for (LiteContentMListenerDelegate listener : listeners()) {
			confirmed = listener.confirmConciliationDownload(assetContentVO, feedVO) || confirmed;
		}
		return confirmed;
	}

	@Override
	public void notifyCancelDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
		if (isDocument(feedVO)) {
			for (LiteContentMListenerDelegate listener : listeners()) {
				listener.liteContentMDidCancelDownload(assetContentVO, feedVO);
			}
		}
	}

	@Override
	public void notifyConciliationDetected(FeedEntryVO feedEntryVO, FeedVO feedVO) {
		if (isDocument(feedVO)) {
			FeedEntryLiteContentMVO entry = new FeedEntryLiteContentMVO(feedEntryVO);
			for (LiteContentMListenerDelegate listener : listeners()) {
				listener.notifyConciliationDetected(entry);
			}
		}
	}

	@Override
	public void notifyDownloaError(LeapException leapException, FeedEntryVO feedEntryVO, FeedVO feedVO) {
		if (isDocument(feedVO)) {
			for (LiteContentMListenerDelegate listener : listeners()) {
				// Listeners receive the entry's asset content rather than the entry; a null entry
				// throws NullPointerException here.
				listener.liteContentMDidDetectDownloadError(leapException, feedEntryVO.getAssetContent(), feedVO);
			}
		}
	}

	@Override
	public void notifyVTClean(String vtName) {
	}

	@Override
	public void notifyDetectedClearanceChanges() {
		// The event carries no feed, so every listener is told without a type check.
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.liteContentMDidDetectClearanceChanges();
		}
	}

	@Override
	public void notifyFeedingSynchronizationStarted(int totalMessagesSize, int currentQueue) {
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.liteContentMDidFeedingSynchronizationStart(totalMessagesSize, currentQueue);
		}
	}

	@Override
	public void notifyFeedingSynchronizationFinish() {
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.liteContentMDidFeedingSynchronizationFinish();
		}
	}

	@Override
	public void notifyFeedingFeedsAvailableForSync(int size) {
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.liteContentMFeedingFeedsAvailableForSync(size);
		}
	}

	@Override
	public void notifyFeedingFeedSyncStarted(String idFeed, boolean realTime) {
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.liteContentMDidFeedingFeedSyncStart(idFeed, realTime);
		}
	}

	@Override
	public void notifyFeedingFeedSyncFinished(String idFeed, boolean realTime, LeapException leapException) {
		// A failed feed produces two calls per listener, the finish with its exception and then a
		// synchronization error; a successful feed (null exception) produces only the finish.
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.liteContentMDidFeedingFeedSyncFinish(idFeed, realTime, leapException);
			if (leapException != null) {
				listener.liteContentMDidDetectedFeedSynchronizationError(leapException);
			}
		}
	}

	@Override
	public void liteContentMDidDownloadEndWithToken(String token, String id) {
		for (LiteContentMListenerDelegate listener : listeners()) {
			// Passed through under the token callback name, with no type check.
			listener.didDownloadEndWithToken(token, id);
		}
	}

	@Override
	public void didDetectOnlyWiFiFeed(LeapException leapException) {
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.liteContentMDidDetectOnlyWiFiFeed(leapException);
		}
	}

	@Override
	public void didReceiveOnlyWifiFeed(LeapException leapException) {
		// Both Wi-Fi-only feed events from the feed service end in the same listener call.
		didDetectOnlyWiFiFeed(leapException);
	}

	@Override
	public void didDetectOnlyWiFiContent(LeapException leapException) {
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.liteContentMDidDetectOnlyWiFiContent(leapException);
		}
	}

	@Override
	public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
		// Status updates, like the download size below, reach listeners for feeds of every type.
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.notifyReceiveFeedUpdate(statusFeed);
		}
	}

	@Override
	public void notifyDownloadSize(int totalSize, int totalRows) {
		for (LiteContentMListenerDelegate listener : listeners()) {
			listener.notifyDownloadSize(totalSize, totalRows);
		}
	}
}
