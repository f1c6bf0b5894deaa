/*
 * Process-wide bridge from the feed service to virtual tables listeners. The first getInstance
 * call builds the instance, whose constructor registers it with FeedServiceSync; from then on the
 * feed service calls its FeedListenerDelegate methods. Entry, snapshot and on-demand events are
 * forwarded only for feeds of type "Table", while synchronization progress, cleared tables, Wi-Fi
 * and feed status events go to every listener whatever the feed. Download, row action and
 * conciliation callbacks are not forwarded. Queries and feed lists go straight to FeedServiceSync.
 */
package com.nordenia.leaplibrary.virtualtables.impl;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.delegates.FeedListenerDelegate;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.virtualtables.api.VirtualTablesService;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

import java.util.Vector;

/**
 * The one virtual tables service of the process. It listens to the feed service and passes on to
 * its own listeners what concerns table feeds, and the synchronization rounds. The feed service
 * finds it by the class name "VirtualTablesServiceImpl".
 */
public class VirtualTablesServiceImpl implements VirtualTablesService, FeedListenerDelegate {

	/**
	 * Built once by getInstance; the synchronized getter keeps two threads from each building one
	 * and registering twice with the feed service.
	 */
	private static VirtualTablesServiceImpl instance;

	/**
	 * Vector makes each add and contains call synchronized; registration refuses a listener
	 * already present by equals.
	 */
	private Vector<VirtualTablesListenerDelegate> listeners = new Vector<VirtualTablesListenerDelegate>();

	private VirtualTablesServiceImpl() {
		FeedServiceSync.getInstance().registerListener(this);
	}

	public static synchronized VirtualTablesServiceImpl getInstance() {
		if (instance == null) {
			instance = new VirtualTablesServiceImpl();
		}
		return instance;
	}

	/**
	 * Null-safe, exact and case-sensitive: "table" or a null type is not a table feed.
	 */
	private static boolean isTable(FeedVO feedVO) {
		return feedVO != null && "Table".equals(feedVO.getType());
	}

	@Override
	public void registerVitualTablesListener(VirtualTablesListenerDelegate listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public FeedVOList retrieveSubscribedTableFeeds() throws LeapException {
		// Passes the fixed key "VIRTUAL_TABLES" to the feed service, which does the selection.
		return FeedServiceSync.getInstance().retrieveSubscribedFeeds("VIRTUAL_TABLES");
	}

	@Override
	public TableVO queryTable(String select, String from, String where, String orderBy) throws LeapException {
		// Arguments go to FeedServiceSync unchanged, and its exceptions reach the caller as they
		// are.
		return FeedServiceSync.getInstance().queryTable(select, from, where, orderBy);
	}

	/**
	 * A snapshot of the listeners, so one may register while others are told.
	 */
	private VirtualTablesListenerDelegate[] listeners() {
		// The zero-length argument only sets the element type; toArray allocates a new array sized
		// to the current count.
		return listeners.toArray(new VirtualTablesListenerDelegate[0]);
	}

	@Override
	public void didReceiveChange(FeedEntryVO feedEntryVO, FeedVO feedVO) {
		// The type is taken from the entry, not the feed, so a change with a null feedVO is still
		// forwarded here.
		if ("Table".equals(feedEntryVO.getFeedType())) {
			FeedEntryVTablesVO entry = new FeedEntryVTablesVO(feedEntryVO);
			// A listener that throws stops the loop: later listeners miss the event and the
			// exception reaches the feed service.
			for (VirtualTablesListenerDelegate listener : listeners()) {
				listener.virtualTablesDidReceiveChange(entry, feedVO);
			}
		}
	}

	@Override
	public void didReceiveManagedChange(FeedVO feedVO) {
		if (isTable(feedVO)) {
			for (VirtualTablesListenerDelegate listener : listeners()) {
				listener.virtualTablesDidReceiveManagedChange(feedVO);
			}
		}
	}

	@Override
	public void didReceiveUnanagedChange(FeedEntryVO feedEntryVO, FeedVO feedVO) {
		// Unlike didReceiveChange, this filters on the feed, so an entry whose feed is null is
		// dropped.
		if (isTable(feedVO)) {
			FeedEntryVTablesVO entry = new FeedEntryVTablesVO(feedEntryVO);
			for (VirtualTablesListenerDelegate listener : listeners()) {
				listener.virtualTablesDidReceiveUnmanagedChange(entry, feedVO);
			}
		}
	}

	@Override
	public void didReceiveRowActionChange(RowActionVOList rowActionVOList) {
	}

	@Override
	public void didReceiveSnapshot(FeedVO feedVO) {
		if (isTable(feedVO)) {
			for (VirtualTablesListenerDelegate listener : listeners()) {
				listener.virtualTablesDidReceiveSnapshot(feedVO);
			}
		}
	}

	@Override
	public void didReceiveOnDemandContent(FeedVO feedVO) {
		if (isTable(feedVO)) {
			for (VirtualTablesListenerDelegate listener : listeners()) {
				listener.virtualTablesDidReceiveOnDemandContent(feedVO);
			}
		}
	}

	@Override
	public void notifyCancelDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {
	}

	@Override
	public void didDownloadProgress(float progress, AssetContentVO assetContentVO, FeedVO feedVO) {
	}

	@Override
	public void didDownloadProgress(double progress, String token) {
	}

	@Override
	public boolean confirmConciliationDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
		// Accepts every conciliation download without asking any listener.
		return true;
	}

	@Override
	public void notifyCancelDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
	}

	@Override
	public void notifyConciliationDetected(FeedEntryVO feedEntryVO, FeedVO feedVO) {
	}

	@Override
	public void notifyDownloaError(LeapException leapException, FeedEntryVO feedEntryVO, FeedVO feedVO) {
	}

	@Override
	public void notifyVTClean(String vtName) {
		// No table check: every cleared name is passed on.
		for (VirtualTablesListenerDelegate listener : listeners()) {
			listener.virtualTablesDidReceiveVTClean(vtName);
		}
	}

	@Override
	public void notifyDetectedClearanceChanges() {
	}

	@Override
	public void notifyFeedingSynchronizationStarted(int totalMessagesSize, int currentQueue) {
		for (VirtualTablesListenerDelegate listener : listeners()) {
			// Arguments keep their order: the total becomes feedsNumber and the current queue
			// becomes feedsToReconcile.
			listener.virtualTablesDidFeedingSynchronizationStart(totalMessagesSize, currentQueue);
		}
	}

	@Override
	public void notifyFeedingSynchronizationFinish() {
		for (VirtualTablesListenerDelegate listener : listeners()) {
			listener.virtualTablesDidFeedingSynchronizationFinish();
		}
	}

	@Override
	public void notifyFeedingFeedsAvailableForSync(int size) {
		for (VirtualTablesListenerDelegate listener : listeners()) {
			listener.virtualTablesFeedingFeedsAvailableForSync(size);
		}
	}

	@Override
	public void notifyFeedingFeedSyncStarted(String idFeed, boolean realTime) {
		for (VirtualTablesListenerDelegate listener : listeners()) {
			listener.virtualTablesDidFeedingFeedSyncStart(idFeed, realTime);
		}
	}

	@Override
	public void notifyFeedingFeedSyncFinished(String idFeed, boolean realTime, LeapException leapException) {
		for (VirtualTablesListenerDelegate listener : listeners()) {
			// For each listener the finish call comes first, then the error call; with listeners A
			// and B and an exception, the order is A finish, A error, B finish, B error.
			listener.virtualTablesDidFeedingFeedSyncFinish(idFeed, realTime, leapException);
			if (leapException != null) {
				listener.virtualTablesDidDetectedFeedSynchronizationError(leapException);
			}
		}
	}

	@Override
	public void liteContentMDidDownloadEndWithToken(String token, String id) {
	}

	@Override
	public void didDetectOnlyWiFiFeed(LeapException leapException) {
		// Both Wi-Fi feed callbacks funnel into didDetectOnlyWiFiContent, so listeners get one
		// kind of call for all three.
		didDetectOnlyWiFiContent(leapException);
	}

	@Override
	public void didReceiveOnlyWifiFeed(LeapException leapException) {
		didDetectOnlyWiFiContent(leapException);
	}

	@Override
	public void didDetectOnlyWiFiContent(LeapException leapException) {
		for (VirtualTablesListenerDelegate listener : listeners()) {
			listener.virtualTablesDidDetectOnlyWiFiContent(leapException);
		}
	}

	@Override
	public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
		for (VirtualTablesListenerDelegate listener : listeners()) {
			listener.notifyReceiveFeedUpdate(statusFeed);
		}
	}

	@Override
	public void notifyDownloadSize(int totalSize, int totalRows) {
	}
}
