package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.communication.CommunicationFeedingHubSync;
import com.nordenia.leaplibrary.feeding.communication.LCFeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.TableDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.TableDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the methods and functions to handle updates on feeds
 *
 */

public class UpdateFeedManager extends ServiceBase{
	private String TAG = "UpdateFeedManager";
	private static UpdateFeedManager instance;
	/**
	 * Clearance levels cached
	 */
	private ClearanceLevelVOList clearanceLevelVOList = null;

	/**
	 * Pending feeds
	 */
	private List<Feed> pendingFeeds = new ArrayList<Feed>() {
		private static final long serialVersionUID = 1835035583808337912L;

		@Override
		public String toString() {
			// Comma separated list of the pending feed names
			String result = "";
			for (Iterator<Feed> iterator = iterator(); iterator.hasNext();) {
				Feed feed = iterator.next();
				// Each name is followed by a comma, e.g. "A,B,".
				result = result + feed.getName() + ",";
				
			}
			return result;
		}
	};
	private UpdaterThread thread = null;
	private boolean active = false;
	private boolean pause = false;
	
	/**
	 * Constructor
	 */
	private UpdateFeedManager(){
		super(LocalizedStringFeeding.getInstance());
	}
	
	/**
	 * Add feed to pending feed
	 * 
	 * @param feed
	 * @param priorityFeeds
	 */	
	public synchronized void addToPendingFeeds(Feed feed, List<String> priorityFeeds){
		// The queue is rebuilt from the current pending feeds plus the new one, in the order given
		// by priorityFeeds. Feeds that match no priority entry are dropped, unless nothing matched
		// at all, in which case the arrival order is kept. Example: pending [A(Table),
		// B(Document)], adding C(Table) with ["*TABLE*"] leaves [A, C] and drops B.
		List<Feed> pendingFeedsBefore = new ArrayList<Feed>(pendingFeeds);
		pendingFeedsBefore.add(feed);
		pendingFeeds.clear();
		if (priorityFeeds == null) {
			priorityFeeds = new ArrayList<String>();
		}
		// Order pendingFeedsBefore according to priorityFeeds
		for (int i = 0, size 	= priorityFeeds.size(); i < size; i++) {
			String pFeedName = priorityFeeds.get(i);
			for (int j = 0, sizej = pendingFeedsBefore.size(); j < sizej; j++) {
				Feed originalFeed = pendingFeedsBefore.get(j);
				// A named entry takes only the first unqueued feed with that name. The contains
				// checks keep a feed from being queued twice when both a name and a wildcard match
				// it.
				if (originalFeed.getName().equals(pFeedName) && !pendingFeeds.contains(originalFeed)) {
					// a feed named in the priority list is added on its own
					pendingFeeds.add(originalFeed);
					break;
				}
				// if the priority feed is "*TABLE*" or "*ASSET*" add all feeds of those types 
				if ((pFeedName.equals("*TABLE*") && originalFeed.getType().equals("Table")) 
						||
						(pFeedName.equals("*ASSET*") && originalFeed.getType().equals("Document"))) {
					if (!pendingFeeds.contains(originalFeed)) {
						pendingFeeds.add(originalFeed);
					}
				}
			}
		}
		
		if (pendingFeeds.size() == 0) {
			// This replaces the field with a plain list, so later locks use a different object and
			// the comma-separated toString no longer applies.
			pendingFeeds = pendingFeedsBefore;
		}

		// Only one worker runs. A feed added while it is running is picked up by the same loop.
		if (thread == null) {
			thread = new UpdaterThread();
			thread.start();
		}
	}
	
	/**
	 * Synchronize feedId feed
	 * @param feedId
	 */
	public void synchronize(String feedId){
		FeedServiceSync feedingService = FeedServiceSync.getInstance();
		// Notify sequential start sync
		feedingService.feedingFeedSyncStartedNotification(feedId, false);

		DownloadManager downloadManager = DownloadManager.getInstance();
		downloadManager.notityStartUpdateFeed(feedId);
		boolean failed = false;
		try {
			this.update(feedId);
		} catch(Exception e){
			// Any failure is reported with code 0 under "LeapFeedingModule".
			LeapException lex = new LeapException(0, "LeapFeedingModule", e);
			failed = true;
			// Notify sequential finish sync with error
			feedingService.feedingFeedSyncFinishedNotification(feedId, false, lex);
		}
		downloadManager.notityStopUpdateFeed(feedId);
		// Notify sequential finish sync
		if (!failed) {
			feedingService.feedingFeedSyncFinishedNotification(feedId, false, null);
		}
	}

	/**
	 * Pauses the updates and clears the pending feeds
	 */
	public synchronized void pause(){
		pause = true;
		// Clearing under the lock drops queued feeds. A running batched update stops after its
		// current batch.
		synchronized (pendingFeeds) {
			pendingFeeds.clear();
		}
	}
	/**
	 * Resumes the updates
	 */
	public synchronized void resume(){
		pause = false;
		// With an empty queue, the new worker exits at once and only resumes downloads.
		if(thread == null){
			thread = new UpdaterThread();
			thread.start();
		}
	}

	/**
	 * @return active active
	 */
	public boolean isActive() {
		return active;
	}
	
	/**
	 * @param active active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	
	/**
	 * Singleton constructor
	 * @return
	 */
	public static UpdateFeedManager getInstance(){
		if (instance == null){
			instance = new UpdateFeedManager();
		}
		return instance;
	}
	
	/**
	 * The next feed for the worker, or null when it stops (paused or nothing pending): the worker
	 * is then cleared, under the lock that addToPendingFeeds and resume hold, so a feed added as
	 * the worker ends starts the next worker instead of waiting in the queue.
	 */
	private synchronized Feed nextPendingFeed(){
		if (pause || pendingFeeds.isEmpty()) {
			active = false;
			thread = null;
			return null;
		}
		return pendingFeeds.remove(0);
	}

	/**
	 * Thread used to updating feeds
	 */
	private class UpdaterThread extends Thread{
		
		public UpdaterThread() {
			super("UpdaterThread");
		}
		
		@Override
		public void run() {
			active = true;
			Feed feed;
			// The worker drains the queue one feed at a time. pause stops it after the current feed.
			while((feed = nextPendingFeed()) != null){
				synchronize(feed.getIdFeed());
			}
			// When the worker ends, downloads resume.
			DownloadManager.getInstance().resume();
		}
		
	}
	
	/**
	 * Check if the entry has valid ACL or Clearances to process
	 */
	private boolean feedEntryHasValidACLOrClearances(FeedEntry feedEntry, ClearanceLevelVOList clearanceLevelVOList) {
		
		// Only Document entries can pass. Every other feed type always yields false.
		if (feedEntry.getFeedType().equals("Document") ){
			
			AssetContent asset = feedEntry.getAssetContent();
			String accountCode = "";
			try {
				accountCode = MobileLibraryFactory.getInstance()
						.getAccountHandlingService().getCurrentAccount();
			} catch (LeapException e) {
				Logger.log(1, this,
						"feedEntryHasValidACLOrClearances(): "
								+ e.getMessage());
				e.printStackTrace();
			}
			String[] acl = asset.acl;
			String[] clearances = asset.clearances;

			// If the entry doesnt have acl or clearances is accessible for all
			if ( (acl == null || acl.length == 0)
					&& (clearances == null || clearances.length == 0)) {
				return true;
			}

			String aclString = "";
			// Implements ACL checking
			if (acl != null && acl.length != 0) {
				boolean checkACL = false;				
				// Obtain subscriber account
				Context context = MobileLibraryFactory.getInstance().getContext();
				// Obtain current subscription
				SharedPreferences session = context.getSharedPreferences(
								"Session", Context.MODE_PRIVATE);
				String subscriberId = session.getString(
								"currentSubscriber", null);

				// ACL entries are compared with the GUID of the current account code and
				// subscriber id. If the account lookup fails, it is logged and the check goes on
				// with an empty account code.
				String subscriberAccount = GUID
						.string2GUID("SubscriberAccount:AccountCode"
								+ accountCode + ":SubscriberId"
								+ subscriberId);
				for (int i = 0; i < acl.length; i++) {
					String acl_element = acl[i];
					aclString = aclString + acl_element + ";";
					if (acl_element.equals(subscriberAccount)) {
						checkACL = true;
					}
				}

				// The joined ACL, e.g. "a;b;", is stored on the entry before the result is
				// returned.
				feedEntry.setAcl(aclString);

				if (checkACL) {
					// If there is a permission it is accessible
					return true;
				}
			}

			// Implements Clearances checking

			String clearancesString = "";
			if (clearances != null && clearances.length != 0) {
				boolean checkClearances = false;		
				for (int i = 0; i < clearances.length; i++) {
					String clearance = clearances[i];
					// A clearance must have the form "realm|ring", split at the first '|'. The
					// realm is compared ignoring case, and the ring as text against
					// String.valueOf(getRing()). Example: "Sales|2" matches realm "sales" with
					// ring 2.
					int idx = clearance.indexOf("|");
					if (idx > -1) {// is ok with the format "real|ring"
						clearancesString = clearancesString + clearance + ";";
						String real = clearance.substring(0, idx);
						String ring = clearance.substring(idx + 1,clearance.length());
						for (int j = 0; j < clearanceLevelVOList.size(); j++) {
							ClearanceLevelVO clearanceVO = clearanceLevelVOList.get(j);
							if (clearanceVO.getRealm().equalsIgnoreCase(real)
									&& String.valueOf(clearanceVO.getRing())
											.equalsIgnoreCase(ring)) {
								checkClearances = true;
							}
						}
					} else {
						// Incorrect path to the clearances, so Constraints is not respected
						checkClearances = false;
						break;
					}

				}
				
				feedEntry.setClearances(clearancesString);
				
				if (checkClearances) {
					// If there is a permission it is accessible
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Perform the update of a feed
	 * 
	 * @param feedId
	 * @throws Exception
	 */
	public void update(String feedId) throws Exception {
		// Implements the loop on update feeds
		StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
		
		SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
		
		// Obtain subscribed feed
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		String subscriberId = session.getString("currentSubscriber", null);

		StatusFeed statusFeed = statusFeedDAO.find(feedId);
		Feed subscribedFeed = subscribedFeedDAO.find(feedId, subscriberId);

		int maxEntriesUpdate = FeedServiceSync.MAX_ENTRIES_UPDATE_TABLE;
		// Document feeds use their own batch size, table feeds the configured one
		if (subscribedFeed.getType().equals("Document")) {
			maxEntriesUpdate = FeedServiceSync.MAX_ENTRIES_UPDATE_ASSET;
			// Notifications are requested only for feeds that are not managed.
			processFeedUpdateBatched(feedId, maxEntriesUpdate, statusFeed, !subscribedFeed.isManaged);
		} else {
			FeedingModuleManager feedingModuleManager = FeedingModuleFactory.getInstance();
			if (feedingModuleManager.getFeedsBatchSize() == null) {
				if (feedingModuleManager.getFeedsDefaultBatchSize() != null) {
					maxEntriesUpdate = Integer.parseInt(feedingModuleManager.getFeedsDefaultBatchSize());
				}
			} else {
				maxEntriesUpdate = Integer.parseInt(feedingModuleManager.getFeedsBatchSize());
			}
			processFeedUpdateBatched(feedId, maxEntriesUpdate, statusFeed, !subscribedFeed.isManaged);
		}
	}


	/**
	 * Upgrades a feed batched with a preset limit of entries
	 * 
	 * @param feedId
	 * @param statusFeed 
	 * @param notificate 
	 * @param maxEntriesUpdate
	 * @throws Exception
	 */
	private void processFeedUpdateBatched(String feedId, int maxEntriesUpdate, StatusFeed statusFeed, boolean notificate) throws Exception {
		// Notify the start of a sequential sync
		FeedServiceSync.getInstance().notifyReceiveFeedUpdate(statusFeed);
		
		// Obtain LCFeed Service
		LCFeedServiceSync lcFeedService = CommunicationFeedingHubSync.getInstance().getLCFeedService();
				
		StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
		SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
		AssetVisibilityDAO assetVisibilityDAO = new AssetVisibilityDAOImpl();
		boolean pendingNotifications = false;
		boolean pendingNotificationsOnDemand = false;
		boolean pendingNotificationsOnlyWifi = false;
		boolean remaining = true;

		// Obtain subscribed feed
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		
		String subscriberId = session.getString("currentSubscriber", null);
		String accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();
		// Update Clearances before to process Content
		clearanceLevelVOList = new AccountHandlingServiceImpl().getClearances(accountCode);
		// Update visibilities before to process Content
		AssetDAO assetDAO = new AssetDAOImpl();
		Feed subscribedFeed = new Feed();
		try {
			// Now, at least, process permissions or visibilities of feed assets all in once.
			boolean notifyPermissionsChange = assetDAO.applyPermissions(
					feedId,
					subscriberId, clearanceLevelVOList);
			subscribedFeed = subscribedFeedDAO.find(feedId, subscriberId);
			if (!subscribedFeed.isManaged && notifyPermissionsChange) {
				// If non-managed it notify the change of asset visibility
				FeedServiceSync.getInstance().notifyDetectedClearanceChanges();
			}
			
		} catch (Exception ex) {
			Logger.log(1, this,
					"processFeedUpdateBatched():" + ex.getMessage());
			ex.printStackTrace();
		}
		
		do{
			// Get feed update 
			JSONObject lcFeedUpdateJson = lcFeedService.retrieveFeedUpdatesBatchedJson(feedId, statusFeed.sequenceNumber, maxEntriesUpdate);
			
			// Entries are requested after statusFeed.sequenceNumber. The loop repeats while the
			// server reports more remaining and no pause was requested.
			remaining = lcFeedUpdateJson.getBoolean("Remaining");
			JSONArray lcFeddEntryArray = lcFeedUpdateJson.getJSONArray("Entries");
			// Entries are sorted by ascending sequence before processing, so sequenceNumber, which
			// process advances per entry, ends at the highest entry processed.
			quicksort(lcFeddEntryArray,0,lcFeddEntryArray.length()-1);

			for (int index = 0, size = lcFeddEntryArray.length(); index < size; index++ ) {
				
				JSONObject feedEntryJsonObject = lcFeddEntryArray.getJSONObject(index);
				
				FeedEntry feedEntry = new FeedEntry();
				feedEntry.fromJson(feedEntryJsonObject);

				boolean inACL = feedEntryHasValidACLOrClearances(
						feedEntry, this.clearanceLevelVOList);
				
				if (feedEntry.getFeedType().equals("Document")){

					if (FeedingModuleManagerImpl.logMode) {
						FeedingModuleManagerImpl.writeSyncLog("TYPE:"
								+ feedEntry.getFeedType()
								+ "\tFEED:" + statusFeed.name + "\tSEQ:"
								+ feedEntry.getSequenceNumber()
								+ "\tASSET:"
								+ feedEntry.getAssetContent().name
								+ "\tREMOTE:"
								+ feedEntry.getAssetContent().remoteFile
								+ "\tACTION: "
								+ feedEntry.getAssetContent().action
								+ "\tMANAGED:" + subscribedFeed.isManaged
								+ "\tOTD:" + feedEntry.getAssetContent().otd
								+ "\tURL:"
								+ feedEntry.getAssetContent().remoteUrl
								+ "\tACL_CLE:" + inACL
								+ "\tALL:"
								+ feedEntry.getAssetContent().toString());
					}

					// Get accessible
					feedEntry.getAssetContent().setAccessible(inACL);

					// Save visibility of asset
					assetVisibilityDAO.save(feedId, feedEntry.getAssetContent().assetId, subscriberId, feedEntry.getAssetContent().accessible);
				}

				try {
					if (feedEntry.getFeedType().equals("Document")){
						boolean accessible = assetDAO.accessible(feedEntry, subscriberId);
						
						// The process is performed always in a batched way. 
						// The information processed is the asset visibility  throughout this process asset and feed once perfomed.
						process(feedEntry, statusFeed, notificate);

						// The entry counts as accessible if it was accessible either before or
						// after processing.
						if ((!accessible && !assetDAO.accessible(feedEntry, subscriberId))) {
							accessible = false;
						} else {
							accessible = true;
						}

						AssetContent assetContent = feedEntry.getAssetContent();
						if (pendingNotifications || (accessible
								&& !(feedEntry.getFeedType().equals(
										"Document") && assetContent.isRemoteFile() && 
								(assetContent.action == 0 || assetContent.action == 1)))) {
							pendingNotifications = true;
						} else {
							pendingNotifications = false;
						}
						// These flags only ever switch on. One on-demand or Wi-Fi-only entry in
						// any batch is enough to trigger the notices after the loop.
						if (pendingNotificationsOnDemand || feedEntry.getAssetContent().downloadOnlyOnDemmand) {
							pendingNotificationsOnDemand = true;
						} else {
							pendingNotificationsOnDemand = false;
						}
						if (pendingNotificationsOnlyWifi || feedEntry.getAssetContent().downloadOnlyOnWifi) {
							pendingNotificationsOnlyWifi = true;
						} else {
							pendingNotificationsOnlyWifi = false;
						}
					}
					else {
						
						FeedingModuleManagerImpl.writeSyncLog("UPDATEBATCHED\t"
								+ "TYPE:" + feedEntry.getFeedType()
								+ "\tSEQ:"
								+ feedEntry.getSequenceNumber()
								+ "\tFEED:" + statusFeed.name + "\tHEADERS:" + feedEntry.getTableContent().getHeaders().toString()
								+ "\tCHANGES: "+ feedEntry.getTableContent().getRowChanges().toString()
								+ "\tACL:" + inACL);
						
						process(feedEntry, statusFeed, true);
					}
				}catch (Exception ex) {
					Logger.log(1, this,
							"processFeedUpdateBatched():" + ex.getMessage());
					// The failed entry is not skipped: the status keeps the last entry processed,
					// so the next sync of the feed starts again from the failed one.
					statusFeedDAO.save(statusFeed);
					throw ex;
				}
				
			}
			
			Log.d(TAG, ">> Feed: " + statusFeed.name);

			// Update lastSynchedAt
			statusFeed.lastSynchedAt = new Date();
			
			// The status is saved after every batch, so a pause or a failure in a later batch
			// resumes from the last saved sequence.
			statusFeedDAO.save(statusFeed);
		}
		// If there are no changes remaining is not need to process anymore
		while (remaining && !pause);
		
		// Only in the case that the sequential thread is not stopped
		if (!pause) {
			if (statusFeed.conciliate) {
				DownloadManager manager = DownloadManager.getInstance();
				manager.conciliateFeed(statusFeed.idFeed);
			}

			Feed feed = subscribedFeedDAO.find(feedId, subscriberId);

			if (pendingNotificationsOnDemand) {
				FeedServiceSync.getInstance().notifyReceiveOnDemandContent(feed);
			}


			if (pendingNotificationsOnlyWifi) {
				// The Wi-Fi-only notice is sent only while Wi-Fi is not reachable.
				if (!DeviceConnection.networkWifiReachable()) {
					FeedServiceSync.getInstance().notifyDetectedOnlyWifiContent();
				}
			}
		}
	}
	
	public void process(FeedEntry feedEntry) throws Exception {
		// Obtain status feed
		StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
		StatusFeed statusFeed = statusFeedDAO.find(feedEntry.getFeedId());
		if (statusFeed == null) {
			// A feed without a stored status starts at sequence "-1".
			statusFeed = new StatusFeed(feedEntry.getFeedId(), "-1");
		}

		// Obtain subscribed feed
		try {

			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences session = context.getSharedPreferences("Session",
					Context.MODE_PRIVATE);

			String subscriberId = session.getString(
					"currentSubscriber", null);
			String accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();

			// Check Clearances before to process Content
			if (this.clearanceLevelVOList == null) {
				// If empty get clearances for current subscriber
				this.clearanceLevelVOList = new AccountHandlingServiceImpl()
						.getClearances(accountCode);
			}

			boolean inACL = feedEntryHasValidACLOrClearances(feedEntry,
					this.clearanceLevelVOList);

			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
			Feed subscribedFeed = subscribedFeedDAO.find(
					feedEntry.getFeedId(), subscriberId);
			

			if (feedEntry.getFeedType().equals("Document")) {
			
				if (FeedingModuleManagerImpl.logMode){
					FeedingModuleManagerImpl.writeSyncLog("TYPE:"+ feedEntry.getFeedType() 
										+ "\tFEED:" + statusFeed.name 
										+ "\tSEQ:" + feedEntry.getSequenceNumber()
										+"\tASSET:" + feedEntry.getAssetContent().name
										+"\tREMOTE:"+ feedEntry.getAssetContent().remoteFile
										+"\tACTION: " + feedEntry.getAssetContent().action
										+"\tMANAGED:"+subscribedFeed.isManaged
										+"\tOTD:"+feedEntry.getAssetContent().otd
										+"\tACL_CLE:"+inACL);
				}
	
				AssetDAO assetDAO = new AssetDAOImpl();
				// Save visibility of asset
				AssetVisibilityDAOImpl assetVisibilityDAOImpl = new AssetVisibilityDAOImpl();
				// This path can only turn accessibility off. It never sets it to true.
				if (!inACL){
					feedEntry.getAssetContent().setAccessible(false);
				}
				assetVisibilityDAOImpl.save(feedEntry.getFeedId(), feedEntry
						.getAssetContent().assetId, subscriberId, feedEntry
						.getAssetContent().accessible);
	
				boolean accessible = assetDAO.accessible(feedEntry, subscriberId);
				// For optimized feeds the status takes the entry's sequence before processing. An
				// accessible entry with a sequence other than -1 is saved directly, with no
				// download queue and no notification.
				if (statusFeed.optimized) {
					// When adding entry, check sequence number to process
					statusFeed.sequenceNumber = feedEntry.getSequenceNumber();
	
					// Sequence numbers must be numeric strings, or parseInt throws.
					if (Integer.parseInt(statusFeed.sequenceNumber) != -1
							&& accessible) {
						assetDAO.process(feedEntry, subscriberId);
					} else {
						// The processing of the entry is performed
						process(feedEntry, statusFeed, true);
					}
				} else {
					// The processing of the entry is performed
					process(feedEntry, statusFeed, true);
				}
			} else {
				FeedingModuleManagerImpl.writeSyncLog("UPDATEBATCHED\t"
							+ "TYPE:" + feedEntry.getFeedType()
							+ "\tSEQ:"	+ feedEntry.getSequenceNumber()
							+ "\tFEED:" + statusFeed.name 
							+ "\tHEADERS:" + feedEntry.getTableContent().getHeaders().toString()
							+ "\tCHANGES: "+ feedEntry.getTableContent().getRowChanges().toString()
							+ "\tACL:" + inACL);
				
				if (inACL || !feedEntry.getFeedType().equals("Document")) {
					process(feedEntry, statusFeed, true);
				}
			}
		} catch (Exception ex) {
			Logger.log(1, this,
					"process(FeedEntry):" + ex.getMessage());
			throw ex;
		}

		// Updating the feed status before to updating the feed
		statusFeedDAO.save(statusFeed);
	}

	/**
	 * Process feedEntryVO from the feed, saves it and generates notifications
	 * 
	 * @param feedEntry
	 * @param statusFeed
	 * @param notificate 
	 * @throws Exception
	 */
	private void process(FeedEntry feedEntry, StatusFeed statusFeed, boolean notificate)
			throws Exception {

		if (feedEntry.getFeedType().equals("Document")) {

			AssetContent assetContent = feedEntry.getAssetContent();
			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences session = context.getSharedPreferences("Session",
					Context.MODE_PRIVATE);
			String subscriberId = session.getString("currentSubscriber", null);
			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
			Feed feedAsset = subscribedFeedDAO.find(feedEntry.getFeedId(), subscriberId);

			// On demand content is added to the processing queque
			if (assetContent.remoteFile || (feedAsset.isManaged && assetContent.action == 2)
					|| (assetContent.action == 3)) {

				// Add the download to queue only in case that the feed is managed
				if (feedAsset.isManaged) {
					DownloadManager.getInstance().processQueue(feedEntry, feedAsset.isOptimized());
				}
			} else {
				
				AssetDAO assetDAO = new AssetDAOImpl();
				// Asset is saved in case that is a non-managed asset
				if (feedAsset.isManaged) {
					assetDAO.process(feedEntry, subscriberId);
				} else { 
					if (assetContent.action == 0 || assetContent.action == 1) {
						assetDAO.saveAssetContent(feedEntry, subscriberId);
					} else if (assetContent.action == 2) {
						assetDAO.deleteAsset(feedEntry.getFeedId(), assetContent, subscriberId);
					} else if (assetContent.action == 3){
						// get content path
						String feedId = feedEntry.getFeedId();
						File optimizedDir = DownloadManager.getInstance().getFeedDirectory(feedId, subscriberId);
						String filename = assetContent.getName();
						File localPath = new File(optimizedDir, filename);
						assetContent.setContentPath(localPath.getAbsolutePath());					
					}
				}

				notifyFeedEntry(feedEntry);
			}

			// Once a feed entry is correctly processed the client acknowledges it
			if (assetContent.otd) {
				AccountHandlingServiceImpl accountHandlingServiceSync = new AccountHandlingServiceImpl();
				String accountCode = accountHandlingServiceSync.getCurrentAccount();
				LCFeedServiceSync lcFeedService = CommunicationFeedingHubSync.getInstance().getLCFeedService();
				lcFeedService.registerFeedEntryACK(feedEntry.getFeedId(), feedEntry.getIdFeedEntry(), accountCode, new Date());
			}
		} else {
			TableDAO tableDAO = new TableDAOImpl();
			// Table rows are stored only when persistVt is on, but the entry is notified either
			// way.
			if (FeedingModuleFactory.getInstance().persistVt()) {
				tableDAO.process(feedEntry);
				if (tableDAO.isCleaned()) {
					notifyVTClean(feedEntry.getFeedId());
					// The cleaned flag is reset so the next entry does not repeat the clean
					// notice.
					tableDAO.setCleaned(false);
				}
			} else {
				Log.d(TAG, "Not persist table data for " + statusFeed.name);
			}

			notifyFeedEntry(feedEntry);
		}

		// The sequence advances only when processing reached this point without an exception.
		statusFeed.sequenceNumber = feedEntry.getSequenceNumber();
	}


	/**
	 * Notify feed entry change
	 * 
	 * @param feedEntryVO entry to notify
	 */
	
	public void notifyFeedEntry(FeedEntry feedEntryVO) throws DataAccessException {
		// Obtain current subscription
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		String subscriberId = session.getString("currentSubscriber", null);

		SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
		Feed subscribedFeed = subscribedFeedDAO.find(feedEntryVO.getFeedId(),
				subscriberId);

		if (feedEntryVO.getFeedType().equals("Table")) {
			// Table entries send their row actions before the generic change notification.
			RowActionVOList actionsVOList = feedEntryVO.getTableContent().getRowChanges().toActionsVOList();
			FeedServiceSync.getInstance().notifyReceiveRowActionChange(actionsVOList);
		}
		FeedServiceSync.getInstance().notifyReceiveChange(feedEntryVO.toVO(), subscribedFeed.toVO());
	}

	/**
	 * Notifies VT AutoCleanup
	 * 
	 * @param string feedId
	 */
	
	public void notifyVTClean(String feedId) {
		FeedServiceSync.getInstance().notifyVTClean(feedId);
	}

	@Override
	public void setEvent(String event) {
	}

	/**
	 * Sorts the entries of data between inf and sup by their "Sequence" value
	 */
	public void quicksort(JSONArray data,  int inf, int sup) throws JSONException{
		int i, j;
		if (inf>=0 && sup>=0){
			i = inf;
			j = sup;
			int hSeq = Integer.parseInt(data.getJSONObject((i+j)/2).getString("Sequence")); //pivote

			while (i<j) {
				int lSeq =  Integer.parseInt(data.getJSONObject(i).getString("Sequence")); //valor a la izquierda del elemento en la posicion i
				while(lSeq < hSeq && i<sup){
					//avazamos a la siguiente direccion y se actualiza el valor de la izquierda
					i++;
					lSeq = Integer.parseInt(data.getJSONObject(i).getString("Sequence"));
				}
				int rSeq = Integer.parseInt(data.getJSONObject(j).getString("Sequence"));
				while(hSeq < rSeq && j>inf){
					j--;
					rSeq = Integer.parseInt(data.getJSONObject(j).getString("Sequence"));
				}
				if (i<=j){
					JSONObject temp = data.getJSONObject(i);
					data.put(i, data.getJSONObject(j));
					data.put(j, temp);
					i++;
					j--;
				}
			}
			if (inf<j){
				quicksort(data, inf, j);
			}
			if (i<sup){
				quicksort(data, i, sup);
			}
		}
	}
			
}
