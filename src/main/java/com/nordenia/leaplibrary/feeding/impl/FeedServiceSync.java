/*
 * Runs the feeding module's account-level feed operations on a single shared instance: listing
 * available and subscribed feeds, subscribing and cancelling, reading local table and asset data,
 * and switching on-demand downloads. Most calls first read login state and the current subscriber
 * from the private "Session" SharedPreferences, then check the local subscription record through
 * SubscribedFeedDAO before any other DAO or hub call. Remote work goes through
 * CommunicationFeedingHubSync, and local tables, assets and download records are kept in step
 * through the DAO classes. Feeds queued for download are handed to UpdateFeedManager, and
 * DownloadManager is paused or resumed on background threads. Events reach every registered
 * FeedListenerDelegate through the notify methods, and per-operation call flags reject overlapping
 * calls.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.StringUtil;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.delegates.FeedListenerDelegate;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetVOList;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVOList;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.HeaderVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.communication.CommunicationFeedingHubSync;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedUpdateVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVOList;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.HashTableFeed;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.TableDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.TableDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.Asset;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntryList;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.HeaderList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.log.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class FeedServiceSync.
 */
public class FeedServiceSync extends ServiceBase  {
	
	/**
	 * Each flag blocks a second overlapping call of one operation, which fails with that
	 * operation's code. The flag is set after the check and cleared in finally by the call
	 * that set it.
	 */
	private boolean retrieveAvailableFeedsCallFlag;
	private boolean subscribeToFeedCallFlag;
	private boolean retrieveSubscribedFeedsCallFlag;
	private boolean cancelSubscriptionCallFlag; 	
	private boolean retrieveLastEntriesFlag;
	private boolean downloadFlag;
	
    /**
     * Module codes taken by the int moduleType parameters: 0 selects Document feeds, 1 and 2 both
     * select Table feeds, and 3 is resolved against the registered modules only in
     * retrieveSubscribedFeedsWithoutCallFlag; in the other methods 3 selects no type.
     */
    public static final int LEAP_LITE_CONTENT_MANAGEMENT_MODULE = 0;
    public static final int LEAP_VIRTUAL_TABLE_MODULE = 1;
    public static final int LEAP_REAL_TIME_FEED_MODULE = 2;
    public static final int ALL_REGISTER_MODULES = 3;

    public static int MAX_ENTRIES_UPDATE_TABLE = 100;
    public static int MAX_ENTRIES_UPDATE_ASSET = 100;
	
	/**
	 * Singleton.
	 */
	private static FeedServiceSync instance;
	
	/** The feed listeners. */
	private Vector <FeedListenerDelegate> feedListeners = new Vector<FeedListenerDelegate>();	
		
	/**
	 * Singleton.
	 *
	 * @return the single instance of FeedServiceSync
	 */
	public static FeedServiceSync getInstance()
	{
		// Created on the first call. The constructor is private, so every object reached through
		// getInstance is this one, and the call flags read through getInstance() below are the
		// same fields as those of this.
		if (instance==null)
		{
			instance = new FeedServiceSync();
		}		
		
		return instance;
	}
	
	private FeedServiceSync()
	{
		super( LocalizedStringFeeding.getInstance() );
	}

	/**
	 * Asks the hub for the current account's available feeds and keeps only those whose FeedType
	 * equals the type chosen by moduleType. The checks run in this order: no overlapping call
	 * (603), logged in through ProfileServiceImpl (601), current account present and active in the
	 * profile (610), network reachable (602). Nothing is saved locally; each kept Feed is built
	 * field by field from its JSON object.
	 */
	public FeedList retrieveAvailableFeeds(int moduleType) throws LeapException {
		// Records whether this call set the flag, so a call rejected with 603 doesn't clear the
		// flag of the call still running when its finally block runs.
		boolean holdsCallFlag = false;
		try {	
			
			if (FeedServiceSync.getInstance().retrieveAvailableFeedsCallFlag) {
				throw processException(603);
			}
			
			FeedServiceSync.getInstance().retrieveAvailableFeedsCallFlag = true;
			holdsCallFlag = true;
			
			ProfileServiceImpl profileService= new ProfileServiceImpl();
			
			//retrieve profile
			if ( !profileService.isLogged() ) {
				throw processException(601);
			}
			
			AccountHandlingServiceImpl accountService=new AccountHandlingServiceImpl();
			String accountCode=accountService.getCurrentAccount();
			
			
			ProfileVO profileVO = profileService.getCurrentProfile();
			SubscribedAccountVO subscribedAccountVO=null;
			// Linear search for the profile's subscribed account whose code equals accountCode
			// case-sensitively; the variable is reset to null after each miss, so it stays
			// non-null only when a match broke out of the loop. Example: accounts A and B with
			// code B leaves B; code C, or an empty account list, leaves null and the call fails
			// with 610.
			for(int i=0,size=profileVO.getSubscribedAccounts().size();i<size;i++) {
				subscribedAccountVO= (SubscribedAccountVO) profileVO.getSubscribedAccounts().get(i);
				if ( subscribedAccountVO.getAccountCode().equals(accountCode) ) {
					break;
				}
				subscribedAccountVO = null;
			}
			
			if ( subscribedAccountVO == null || !subscribedAccountVO.isActive() ) {
				throw processException(610);
			}
			
			if (!com.nordenia.leaplibrary.commons.device.DeviceConnection.networkReachable()) {
				throw processException(602);
			}
			 
			// Only 0, 1 and 2 set a type. Any other moduleType, including 3, leaves type null, and
			// because no FeedType string equals null the method then returns an empty list rather
			// than failing.
			String type = null;
			
			switch(moduleType){ 
			
			case LEAP_LITE_CONTENT_MANAGEMENT_MODULE:
							type = "Document";
							break; 
			case LEAP_VIRTUAL_TABLE_MODULE:
							type = "Table";
					        break; 
			case LEAP_REAL_TIME_FEED_MODULE:
					type = "Table";
			        break; 
			
			default: 
						break; 
			}

			
			final CommunicationFeedingHubSync communication = CommunicationFeedingHubSync.getInstance();
			JSONArray JsonFeedList = communication.getLCFeedService().retrieveAvailableFeedsJson(accountCode);
			
			FeedList feedList = new FeedList();
			
			// Null slots in the array are skipped. A present entry that lacks FeedType or any key
			// read below makes getString or getBoolean throw a JSONException, which the generic
			// catch turns into a code 0 LeapException, so one malformed entry fails the whole
			// list.
			for(int i=0, size= JsonFeedList.length();i<size;i++) {
				
				if(!JsonFeedList.isNull(i)){
					
					String types = JsonFeedList.getJSONObject(i).getString("FeedType");
					if (types.equals(type)) {
						JSONObject jObject = JsonFeedList.getJSONObject(i);
						Feed feed = new Feed();
						feed.setIdFeed(jObject.getString("Id"));
						feed.setName(jObject.getString("Name"));
						feed.setDescription(jObject.getString("Description"));
						// Managed and optimized are always set to true for feeds built here;
						// on-demand and Wi-Fi-only come from the DownloadOnlyOnDemmand and
						// DownloadOnlyOnWiFi booleans of the JSON entry.
						feed.setManaged(true);
						feed.setType(jObject.getString("FeedType"));
						feed.setOnDemand(jObject.getBoolean("DownloadOnlyOnDemmand"));
						feed.setOnlyWifi(jObject.getBoolean("DownloadOnlyOnWiFi"));
						feed.setOptimized(true);
						feedList.add(feed);													
					}
				}				
			}			
			return feedList;			
			
		} catch ( LeapException lex ){
			Logger.log(1,this,"retrieveAvailableFeeds(moduleType):"+lex.toString());
			throw processException(lex);
		} catch ( Exception ex ){
			Logger.log(1,this,"retrieveAvailableFeeds(moduleType):"+ex.toString());
			LeapException lex=processException(0);
			lex.setException(ex);
			throw processException(lex);
		} finally {
			// Only the call that set the flag clears it, so a later call can proceed whether this
			// one returned or threw.
			if (holdsCallFlag) FeedServiceSync.getInstance().retrieveAvailableFeedsCallFlag = false;
		}			   
	}	

	/**
	 * Subscribes the session subscriber to feedId on the hub, saves the matching available feed
	 * locally with the caller's managed value, and then either queues the feed for download or
	 * tells listeners it is on demand or needs Wi-Fi. It returns the saved feed as a VO, or null
	 * when the hub's available list doesn't contain feedId. The checks run in this order: no
	 * overlapping call (604), logged in (601), non-empty id (609), not already subscribed locally
	 * (611), network reachable (602).
	 */
	public FeedVO subscribeToFeed(String feedId, boolean managed, int moduleType) throws LeapException {
		boolean holdsCallFlag = false;
		try {
			
			if (FeedServiceSync.getInstance().subscribeToFeedCallFlag) {
				throw processException(604);
			}
			
			FeedServiceSync.getInstance().subscribeToFeedCallFlag = true;
			holdsCallFlag = true;
						
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			// Login state is stored in the private Session preferences as a string. A missing
			// isLogged key yields null, which Boolean.parseBoolean reads as false, so only the
			// text "true", in any case, counts as logged in. The other methods below repeat this
			// check with the same meaning.
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);	
			}
			
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);	
			}
			
			String subscriber = prefs.getString("currentSubscriber", null);

			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();				
			// A local record for this feed and subscriber fails the call with 611 before any
			// network traffic, so subscribing twice is rejected locally.
			Feed feed = subscribedFeedDAO.find(feedId, subscriber);
			
			if (feed!=null) {
				throw processException(611);
			}
			
			if (!com.nordenia.leaplibrary.commons.device.DeviceConnection.networkReachable()) {
				throw processException(602);
			}
			
			
			CommunicationFeedingHubSync communication2 = CommunicationFeedingHubSync.getInstance();
			// The remote subscription is made before any local write, so a failure here leaves the
			// local tables exactly as they were.
			communication2.getLCFeedService().subscribeToFeed(feedId, managed);
			
			//Verifies the observed field and remove records if it is unobserved
			feed = subscribedFeedDAO.find(feedId, subscriber); 
			
			// Runs only when a local record for the feed exists after the remote call. For a Table
			// feed whose table exists, or a Document feed for which existFeed is true for this
			// subscriber, processUnobserved is applied to this feed and subscriber; any other type
			// is left alone.
			if (feed != null) {
				if (feed.getType().equals("Table")){
					 TableDAO tableDAO = new TableDAOImpl(); 
					boolean exist = tableDAO.existFeed(feedId);
					if (exist) {
						tableDAO.processUnobserved(feedId, subscriber);						
					}
				} else if(feed.getType().equals("Document")) {
					AssetDAO assetDAO = new AssetDAOImpl();
					boolean exist = assetDAO.existFeed(feedId,subscriber);
					if (exist) {
						assetDAO.processUnobserved(feedId, subscriber);						
					}					
				}
			}
			
			
			//Retrieve Available Feeds
			AccountHandlingServiceImpl accountHandlingServiceImpl=new AccountHandlingServiceImpl();
			String accountCode=accountHandlingServiceImpl.getCurrentAccount();		
			
			CommunicationFeedingHubSync communication = CommunicationFeedingHubSync.getInstance();
			
			// The full available list is fetched again to get the new feed's details. feedsNumber
			// is the size of that whole list, not a count of subscribed feeds.
			LCFeedVOList lcFeedVOLIst = communication.getLCFeedService().retrieveAvailableFeeds(accountCode);
			
			int feedsNumber=0;
			int feedsToReconcile=0;
			
			feedsNumber = lcFeedVOLIst.size();
			
			//Count the feeds pending reconciliation
		    String sequences = prefs.getString("sequences", "");
			
			// The sequences preference holds entries separated by ';', and their count is reported
			// as the number to reconcile. Example: "s1;s2;s3" gives 3, "s1;s2;" gives 2 because
			// String.split drops trailing empty strings, and an empty value gives 0.
			if(sequences!=null && sequences.length()>0) {
				String [] seqArray=sequences.split(";");
				feedsToReconcile=seqArray.length;
			}
			
			// Listeners are told a synchronization has started, with the two counts computed
			// above, before anything is saved.
			this.feedingSynchronizationStartedNotification(feedsNumber, feedsToReconcile);
			Log.i("FeedServiceSync", "Sync. Started. Recolciling:"+feedsToReconcile+" Total:"+feedsNumber);
			
			FeedList feedSubscribedList = new FeedList();
			feedSubscribedList.fromLCVO(lcFeedVOLIst);
			
			// Saves only the available entry whose id equals feedId, with the caller's managed
			// flag replacing the hub's value. If the hub no longer lists the feed, nothing is
			// saved and the lookup below returns null.
			for (int i=0, size= feedSubscribedList.size();i<size;i++) {
			
				Feed availableFeed = feedSubscribedList.get(i);
				if (availableFeed.getIdFeed().equals(feedId)) {
					availableFeed.setManaged(managed);
					subscribedFeedDAO.save(availableFeed, accountCode, subscriber);				
				}					
			}
						
			
			feed = subscribedFeedDAO.find(feedId, subscriber);
			
			// Null here means no local subscription was saved. The caller then gets null instead
			// of an exception, after listeners receive the finished notification.
			if (feed==null) {
				this.feedingSynchronizationFinishedNotification();
				return null;
			}
			
			// The autoAcceptOnDemand preference, written by downloadAllOnDemand, makes an
			// on-demand feed download here as if it were marked for download.
			boolean proceedToDownload = this.onDemandAssetsAceptedAutomatically();
			
			boolean isDownload = false;
			
				if (feed.isDownload() || proceedToDownload ) {
					isDownload = true;
				}
			
			// Downloads only when the feed is marked for download or auto-accept is on, and either
			// the feed isn't Wi-Fi-only or Wi-Fi is reachable. Example: on-demand feed,
			// auto-accept on, Wi-Fi-only, no Wi-Fi: isDownload is true but the Wi-Fi test fails,
			// so the else branch runs, sends the on-demand event because the feed isn't marked for
			// download, and sends the Wi-Fi warning.
			if (isDownload && ((feed.isOnlyWifi() && DeviceConnection.networkWifiReachable()) || !feed.isOnlyWifi())) {
			
				// Listeners are told that exactly one feed is available for sync: the one just
				// subscribed.
				this.feedingFeedsAvailableForSyncNotification(1);
								
				UpdateFeedManager uf = UpdateFeedManager.getInstance();
				uf.setEvent("subscribeToFeed");
				
				try {
					this.feedingFeedSyncStartedNotification(feedId, false);
					Log.i("FeedServiceSync", "Started to Sync Feed:"+feedId+" Recolciling:"+false);
					// The feed is queued with a null priority list. A failure while queuing
					// doesn't fail the subscription; listeners get it as a code 0 error on the
					// per-feed finished notification, and the method still returns the feed.
					uf.addToPendingFeeds(feed, null);					
					this.feedingFeedSyncFinishedNotification(feedId, false, null);
					Log.i("FeedServiceSync", "Finished to Sync Feed:"+feedId+" Recolciling:"+false+" Error:"+null);
				} catch ( Exception ex ) {
					Logger.log(1,this,ex.toString());
					LeapException error=new LeapException(0,"LeapFeedingModule",ex);
					
					this.feedingFeedSyncFinishedNotification(feedId, false, error);
					Log.i("FeedServiceSync", "Finished to Sync Feed:"+feedId+" Recolciling:"+false+" Error:"+error.getDescription());
				}
				
				// The start notification sent earlier is matched by a finish notification here and
				// on the other paths after it.
				this.feedingSynchronizationFinishedNotification();	
				Log.i("FeedServiceSync", "Sync. Finished.");
				
			} else {
				
				// On this branch the on-demand event goes out only when the feed itself isn't
				// marked for download. The Wi-Fi warning goes only to the listener type that
				// matches moduleType, as routed by notifyDetectedOnlyWifiFeed.
				if (!feed.isDownload()) {
					notifyReceiveOnDemandContent(feed);
					Log.i("FeedServiceSync", "Sync. onDemand "+feed.getName());
				}
				
				if (feed.isOnlyWifi() && !DeviceConnection.networkWifiReachable()) {
					notifyDetectedOnlyWifiFeed(moduleType);
				}
				
				this.feedingSynchronizationFinishedNotification();
				
			}			
			
			// Returns the locally saved record converted to its VO form, not the object built from
			// the hub response.
			return feed.toVO();
			
			
		} catch ( LeapException lex ){
			Logger.log(1,this,"subscribeToFeed(moduleType):"+lex.toString());
			throw processException(lex);
		} catch ( Exception ex ){
			LeapException lex=processException(0);
			lex.setException(ex);
			Logger.log(1,this,"subscribeToFeed(moduleType):"+ex.toString());
			throw processException(lex);
		}
		finally {
			if (holdsCallFlag) FeedServiceSync.getInstance().subscribeToFeedCallFlag = false;
		}
	}

	/**
	 * Cancels the session subscriber's subscription to feedId on the hub, then removes this
	 * subscriber's local data for the feed, plus the shared storage when no other subscriber uses
	 * it. The checks run in this order: no overlapping call (605), logged in (601), non-empty id
	 * (609), locally subscribed (612), feed type matches moduleType (628), network reachable
	 * (602).
	 */
	public void cancelSubscription(String feedId, int moduleType) throws LeapException {
		boolean holdsCallFlag = false;
		try {
			if (FeedServiceSync.getInstance().cancelSubscriptionCallFlag) {
				throw processException(605);
			} 
			
			FeedServiceSync.getInstance().cancelSubscriptionCallFlag = true;
			holdsCallFlag = true;
			
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			if( !Boolean.parseBoolean(isLogged) ) {
				throw processException(601);
			}
			
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);
			}
			
			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
			String subscriber = prefs.getString("currentSubscriber", null);
			//Validates if Subscribed
			Feed feed = subscribedFeedDAO.find(feedId, subscriber);
			
			// 612 means the current subscriber has no local record for this feed.
			if (feed==null) {
				throw processException(612);
			} 
			
			//Feed type expected by the module
			String type = null;
			
			switch(moduleType){ 
			
			case LEAP_LITE_CONTENT_MANAGEMENT_MODULE:
							type = "Document";
							break; 
			case LEAP_VIRTUAL_TABLE_MODULE:
							type = "Table";
					        break; 
			case LEAP_REAL_TIME_FEED_MODULE:
					type = "Table";
			        break; 
			
			default: 
						break; 
			}
			
			feed = subscribedFeedDAO.find(feedId, subscriber);
			
			// The record is read again after the type is resolved; a null result at this point
			// fails with 627.
			if (feed==null) {
				throw processException(627);
			}
			
			// A moduleType outside 0 to 2 leaves type null, which no feed type equals, so the call
			// fails with 628. A Document feed cancelled from module 1 or 2, or a Table feed from
			// module 0, also fails with 628.
			if (!feed.getType().equals(type)) {
				throw processException(628);
			}
			
			if (!com.nordenia.leaplibrary.commons.device.DeviceConnection.networkReachable()) {
				throw processException(602);
			}
			 
			
			CommunicationFeedingHubSync communication2 = CommunicationFeedingHubSync.getInstance(); 
			// The hub cancellation happens before any local cleanup, so a network or service
			// failure leaves all local data in place.
			communication2.getLCFeedService().cancelSubscription(feedId);
			
			//Multisubscription
			if ( subscribedFeedDAO.find(feedId).size()>1 ) {
				if(feed.getType().equals("Table")) {
					TableDAO tableDAO = new TableDAOImpl();
					tableDAO.processCancelUnobserved(feedId, subscriber);
				} else if (feed.getType().equals("Document")) {
					AssetDAO assetDAO = new AssetDAOImpl();
					assetDAO.processCancelUnobserved(feedId, subscriber);
					assetDAO.deleteAssets(feedId,subscriber);
					
					//Update Asset Visibility
					AssetVisibilityDAO assetVisibilityDAO = new AssetVisibilityDAOImpl();
					assetVisibilityDAO.remove(feedId, subscriber);
					
				}				
			} else {				
				
				//Clean Asset															
				if(feed.getType().equals("Table")) {
					TableDAO tableDAO = new TableDAOImpl();
					tableDAO.dropTable(feedId);
					
				} else if (feed.getType().equals("Document")) {
					AssetDAO assetDAO = new AssetDAOImpl();
					assetDAO.deleteAssets(feedId,subscriber);
					assetDAO.dropTable(feedId,subscriber);
					
					//Update Asset Visibility
					AssetVisibilityDAO assetVisibilityDAO = new AssetVisibilityDAOImpl();
					assetVisibilityDAO.remove(feedId, subscriber);
				}				
				//Remove status Feed
				StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
				StatusFeed status = statusFeedDAO.find(feedId);
				if (status!=null) {
					statusFeedDAO.remove(status);
				}
			}
			
			//Remove Subscribed
			subscribedFeedDAO.remove(feedId, subscriber);
			
		} catch ( LeapException lex ){
			Logger.log(1,this,"cancelSubscription(moduleType):"+lex.toString());
			throw processException(lex);
		} catch ( Exception ex ){
			LeapException lex=processException(0);
			lex.setException(ex);
			Logger.log(1,this,"cancelSubscription(moduleType):"+ex.toString());
			throw processException(lex);
		} finally {
			if (holdsCallFlag) FeedServiceSync.getInstance().cancelSubscriptionCallFlag = false;
		}
	}

	/**
	 * Runs retrieveSubscribedFeedsWithoutCallFlag under its own flag, failing with 607 when
	 * another call is in progress. The inner method catches every Exception and rethrows a
	 * LeapException, and only LeapException is caught here.
	 */
	public FeedList retrieveSubscribedFeeds(int moduleType) throws LeapException {	
		boolean holdsCallFlag = false;
		try {
	
			if (FeedServiceSync.getInstance().retrieveSubscribedFeedsCallFlag) {
				throw processException(607);
			}
			
			
			FeedServiceSync.getInstance().retrieveSubscribedFeedsCallFlag = true;
			holdsCallFlag = true;
			
			return retrieveSubscribedFeedsWithoutCallFlag(moduleType);
			
			
		} catch ( LeapException lex ){
			Logger.log(1,this,"retrieveSubscribedFeeds(moduleType):"+lex.toString());
			throw processException(lex);
		}
		finally {
			if (holdsCallFlag) FeedServiceSync.getInstance().retrieveSubscribedFeedsCallFlag = false;
		}
	}
	
	/**
	 * Local-only lookup, with no call flag, network check or account-activity check: the DAO
	 * returns the subscriber's saved feeds for the current account, filtered by the moduleType
	 * string.
	 */
	public FeedVOList retrieveSubscribedFeeds(String moduleType) throws LeapException {	
		try {
			
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if( !Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}

			AccountHandlingServiceImpl accountService = new AccountHandlingServiceImpl();
			String accountCode=accountService.getCurrentAccount();	
			
			
			SubscribedFeedDAO suscribedFeedDAO = new SubscribedFeedDAOImpl();
			String subscriber = prefs.getString("currentSubscriber", null);
			FeedVOList feedVOList = suscribedFeedDAO.findListFeed(subscriber,accountCode, moduleType);			
			return feedVOList;
			
		} catch ( LeapException lex ) {

			Logger.log(1,this,"retrieveSubscribedFeeds(moduleType):"+lex.toString());
			throw processException(lex);
		} catch ( Exception ex ) {
			LeapException lex=processException(0);
			lex.setException(ex);
			Logger.log(1,this,"retrieveSubscribedFeeds(moduleType):"+ex.toString());
			throw processException(lex);
		}
	}
	
	/**
	 * Fetches the account's subscribed feeds from the hub, filters them by the type resolved from
	 * moduleType, and makes the local subscription table match the filtered list before returning
	 * it. It has no call flag of its own, so retrieveSubscribedFeeds(int) wraps it with one. The
	 * checks run in this order: logged in (601), account present and active (610), network
	 * reachable (602).
	 */
	public FeedList retrieveSubscribedFeedsWithoutCallFlag(int moduleType) throws LeapException {
		try { 
			ProfileServiceImpl profileService= new ProfileServiceImpl();
			
			//retrieve profile
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if ( !Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
			
			AccountHandlingServiceImpl accountService = new AccountHandlingServiceImpl();
			String accountCode =  accountService.getCurrentAccount();
			
			ProfileVO profileVO = profileService.getCurrentProfile();
			
			SubscribedAccountVO subscribedAccountVO = null;
			
			for(int i=0,size=profileVO.getSubscribedAccounts().size(); i<size; ++i) {
				subscribedAccountVO= (SubscribedAccountVO) profileVO.getSubscribedAccounts().get(i);
				// Here the account code is matched ignoring case; retrieveAvailableFeeds compares
				// it case-sensitively.
				if ( subscribedAccountVO.getAccountCode().equalsIgnoreCase(accountCode) ) {
					break;
				}
				subscribedAccountVO = null;
			}
			
			//Verifies if account is live
			if ( subscribedAccountVO == null || !subscribedAccountVO.isActive() ) {
				throw processException(610);
			}
			
			if (!com.nordenia.leaplibrary.commons.device.DeviceConnection.networkReachable()) {
				throw processException(602);
			} 
			
			//Resolves the feed type from the registered modules
			FeedingModuleManager mManager = FeedingModuleFactory.getInstance();
			
			
			String type = null;
			boolean onlyMyType  = false;

			 
			// For ALL_REGISTER_MODULES, if lite content management is registered together with
			// virtual tables or real-time feeds, onlyMyType keeps every type. Otherwise one type
			// is chosen: Document when lite content management is registered, Table in every other
			// case, including when no module is registered. Example: lite content and virtual
			// tables keep all; virtual tables alone give Table. Values outside 0 to 3 leave type
			// null and keep nothing.
			switch(moduleType){ 
			
			case LEAP_LITE_CONTENT_MANAGEMENT_MODULE:
							type = "Document";
							break; 
			case LEAP_VIRTUAL_TABLE_MODULE:
							type = "Table";
					        break; 
			case LEAP_REAL_TIME_FEED_MODULE:
					type = "Table";
			        break; 
			case ALL_REGISTER_MODULES:
							if (!( (mManager.isLiteContetManagement()) &&
								   (mManager.isVirtualTables()||mManager.isRealTimeFeeds()) 
								 ) ) {  

								if (mManager.isLiteContetManagement() ) {
									type = "Document";
								} else type = "Table";
							} else onlyMyType = true;
			        break; 
			default: 
						break; 
			}
			
			final CommunicationFeedingHubSync communication = CommunicationFeedingHubSync.getInstance();
			JSONArray JsonFeedList = communication.getLCFeedService().retrieveSubscribedFeedsJson(accountCode);
			
			FeedList feedList = new FeedList();
			
			// FeedType is read for every non-null entry even when onlyMyType keeps them all, so an
			// entry without FeedType fails the whole call with code 0. Kept entries are filled by
			// Feed.fromJson rather than field by field.
			for(int i=0, size=JsonFeedList.length(); i<size; i++) {
				if(!JsonFeedList.isNull(i)){
				
					String types = JsonFeedList.getJSONObject(i).getString("FeedType");
					
					if (onlyMyType) {
						JSONObject jObject = JsonFeedList.getJSONObject(i);
						Feed feed = new Feed();
						feed.fromJson(jObject);
						feedList.add(feed);
					} else {
						if (types.equals(type)) {
							JSONObject jObject = JsonFeedList.getJSONObject(i);
							Feed feed = new Feed();
							feed.fromJson(jObject);
							feedList.add(feed);																									
						}
					}						
				}				
			}				
			
			String subscriber = prefs.getString("currentSubscriber", null);
			SubscribedFeedDAO suscribedFeedDAO = new SubscribedFeedDAOImpl();
			// removeCanceled is given the same filtered list that is then saved for this account
			// and subscriber, and it runs before the save.
			suscribedFeedDAO.removeCanceled(feedList, subscriber,accountCode);
			suscribedFeedDAO.save(feedList, accountCode, subscriber);
			
			return feedList;
	
		} catch ( LeapException lex ) {

			Logger.log(1,this,"retrieveSubscribedFeedsWithoutCallFlag(moduleType)"+lex.toString());
			throw processException(lex);
		} catch ( Exception ex ) {
			LeapException lex=processException(0);
			lex.setException(ex);
			Logger.log(1,this,"retrieveSubscribedFeedsWithoutCallFlag(moduleType)"+ex.toString());
			throw processException(lex);
		}
	}	
	
	 /**
	  * Removes one subscriber's local subscription to feed, with no login, network or hub call,
	  * and uses the feed's own subscriber id rather than the session's. Data for that subscriber
	  * is cleared first, then the record is removed. The shared storage and the status record are
	  * dropped only when no subscriber remains. Any exception, LeapException included, is rethrown
	  * as code 0.
	  */
	 public void poisonPill(Feed feed) throws LeapException {
		 
		 String feedId = feed.getIdFeed();
		 
		try {
					
			//Verifies observed field - Table removes rows, Document update dataDownloaded field of assets.			
			SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
			// Any type other than Table or Document skips this step and goes straight to removing
			// the record.
			if (feed.getType().equals("Table")){
				TableDAO tableDAO = new TableDAOImpl();				
				tableDAO.processCancelUnobserved(feedId, feed.getSubscriberId());
			} 
			else if(feed.getType().equals("Document")) {
				AssetDAO assetDAO = new AssetDAOImpl();
				assetDAO.processCancelUnobserved(feedId, feed.getSubscriberId());
			}			
			
			//Removes the feed subscribed
			subscribedFeedDAO.remove(feedId, feed.getSubscriberId());		
			
			//Verifies if a Table has no subscribers then must drop table
			ArrayList<Feed> feedList = subscribedFeedDAO.find(feedId);
			// A null list skips the drop. When the drop runs, any type other than Document goes to
			// the table branch.
			if (feedList!=null&&feedList.size()==0) {
				if (feed.getType().equals("Document")) {
					AssetDAO assetDAO = new AssetDAOImpl();
					assetDAO.deleteAssets(feedId, feed.getSubscriberId());
					assetDAO.dropTable(feedId, feed.getSubscriberId());
					AssetVisibilityDAO assetVisibilityDAO = new AssetVisibilityDAOImpl();
					assetVisibilityDAO.remove(feedId, feed.getSubscriberId());
				} else {
					TableDAO tableDao = new TableDAOImpl();
					tableDao.dropTable(feedId);
				}
				// The status is removed through a new StatusFeed with only idFeed set, without
				// loading the stored record first.
				StatusFeed statusFeed = new StatusFeed();
				statusFeed.idFeed = feedId;
				StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
				statusFeedDAO.remove(statusFeed);
			}
			
		} catch ( Exception ex ) {
			LeapException lex=processException(0);
			lex.setException(ex);
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		} 
	}	

	 /**
	  * Returns the columns of a Table feed's local table. It uses the same session and
	  * subscription checks as the other read methods (601 not logged in, 609 empty id, 612 no
	  * local subscription for the current subscriber), then requires a Table feed (617) and a
	  * managed feed (615).
	  */
	 public HeaderVOList getColumns(String feedId) throws LeapException{
		 try {
			 //Verify if registered.
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
				
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);
			}
			
			SubscribedFeedDAO subscribedFeedDAO=new SubscribedFeedDAOImpl();
			String idSubscriber = prefs.getString("currentSubscriber", null);
			Feed subscribedFeed=subscribedFeedDAO.find(feedId, idSubscriber);			
			
			if ( subscribedFeed == null  ) {
				throw processException(612);
			}
			
			if ( !subscribedFeed.getType().equals("Table") ) {
				throw processException(617);
			}
			
			if (!subscribedFeed.isManaged()) {
				throw processException(615);
			}
			
			 TableDAO tableDAO = new TableDAOImpl();
			 HeaderList headerList = tableDAO.getColumns(feedId);
			 
			 return headerList.toVO();
		 } catch (LeapException lex) {
			 Logger.log(1, this,"getColumns()"+lex.toString());
			 throw processException(lex);
		 } catch (Exception ex) {
			 LeapException lex = processException(0);
			 lex.setException(ex);
			 Logger.log(1, this,"getColumns()"+ex.toString());
			 throw processException(lex);
		 }		 
	 }

	 /**
	  * Checks a query against the feed's local table and then runs it; from is the feed id. Feeds
	  * of any type other than Document pass the type check, the table must exist, every selected
	  * column must be known, and every ORDER BY term must be a known column followed by ASC or
	  * DESC. The where clause isn't checked here. Failures that aren't LeapExceptions become code
	  * 622 instead of 0.
	  */
	 public TableVO queryTable(String select, String from, String where, String orderBy) throws LeapException {
		try {
		 //Verify if registered.
		Context context= MobileLibraryFactory.getInstance().getContext(); 
		SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
		String isLogged = prefs.getString("isLogged",null);
		
		if(!Boolean.parseBoolean(isLogged)) {
			throw processException(601);
		}
		
		if ( from == null || from.length() == 0 ) {
			throw processException(609);
		}
				
		SubscribedFeedDAO subscribedFeedDAO=new SubscribedFeedDAOImpl();
		String idSubscriber = prefs.getString("currentSubscriber", null);
		Feed subscribedFeed=subscribedFeedDAO.find(from, idSubscriber);			
		
		if ( subscribedFeed == null  ) {
			throw processException(612);
		}
		
		if ( subscribedFeed.getType().equals("Document") ) {
			throw processException(617);
		}
		
		if (!subscribedFeed.isManaged()) {
			throw processException(615);
		}
		
		 //Check the feed table exists
		TableDAO tableDAO = new TableDAOImpl();	
		
		boolean exist = tableDAO.existFeed(from);
		if (!exist) {
			throw processException(612);
		}
		
		// select is split on commas by StringUtil.splitToVector, and getColumnsInfo returns the
		// matching column information for the feed. An empty result fails with 612.
		Vector<String> columns = StringUtil.splitToVector(select, ',');
		HashTableFeed table = tableDAO.getColumnsInfo(from,columns);
		
		if (table.size()==0) {
			throw processException(612);
			
		} else {
			for (int i=0, size=columns.size();i<size;i++) {
				
				// Quotes are stripped only when the same quote character wraps both ends of a name
				// of at least two characters. Example: "price" in double quotes becomes price,
				// 'qty' becomes qty, and a name with only an opening quote stays unchanged.
				String col = columns.elementAt(i);
				
				//Remove quotes
				if (col.length()>1 && 
					((col.charAt(0)=='"'&&col.charAt(col.length()-1)=='"') || 
					(col.charAt(0)=='\''&&col.charAt(col.length()-1)=='\''))
					) {
					col = col.substring(1,col.length()-1);
				}
				
				// Blank names and * are accepted without a lookup. Any other name must be found in
				// its bare, double-quoted or single-quoted form, or the call fails with 618. The
				// lookup uses the untrimmed name, so a space left by the split is part of the key.
				if (!col.trim().equals("") && !col.trim().equals("*")){
				
					if (table.get("\""+col+"\"")==null&&
						table.get("'"+col+"'")==null &&
						table.get(col)==null) {
						throw processException(618);
					}
				}
			}
			if (orderBy!=null && orderBy.length()>0) {
				Vector<String> ordersBy = StringUtil.splitToVector(orderBy, ',');
				
				for (int i=0, size=ordersBy.size();i<size;i++) {
					String anOrderBy = ordersBy.elementAt(i);
					// orderByParts is split from the term before it is trimmed, while the parsing
					// below uses the trimmed term.
					String [] orderByParts = anOrderBy.split(" ");
					String column = null, order = "";
					anOrderBy = anOrderBy.trim();
					
					// Quoted term: the column is the text between the opening quote and the next
					// quote, and the rest is the direction. Example: "unit price" in double quotes
					// followed by desc gives the column unit price and the order desc. A term with
					// no closing quote fails with 619.
					if (anOrderBy.startsWith("\"")) {
						int endIndex = anOrderBy.indexOf("\"", 1);
						if (endIndex<1) {
							throw processException(619);
						}
						column = anOrderBy.substring(1, endIndex);
						if (endIndex<anOrderBy.length()) {
							order = anOrderBy.substring(endIndex+1).trim();							
						}
					} else {						
						// Unquoted term: three or more space-separated parts fail with 619.
						// Otherwise the text before the first space is the column and the rest is
						// the order. Example: "price asc" gives price and asc; "price" alone gives
						// price and an empty order.
						if (orderByParts.length>=3) {
							throw processException(619);
						}
						int endIndex=anOrderBy.indexOf(" ");
						if (endIndex>=0) {
							column = anOrderBy.substring(0,endIndex);
							if (endIndex<anOrderBy.length()) {
								order = anOrderBy.substring(endIndex+1).trim();
							}
						} else {
							column = anOrderBy;
						}
					}					
				
					// The ORDER BY column is looked up only in its bare form, unlike the three
					// forms tried for selected columns; a miss fails with 620.
					if (table.get(column)==null) {
						throw processException(620);
					}	
					
					// A direction is required: an empty order, as in a bare "price", fails with
					// 621, as does any word other than ASC or DESC in any letter case.
					if (!order.equalsIgnoreCase("ASC")&&
						!order.equalsIgnoreCase("DESC")) {
						throw processException(621);						
					}
				}
			}			
		}
		
		// select, where and orderBy are passed to the DAO exactly as the caller gave them; the
		// parsed parts above are used only for the checks.
		TableVO tableVO = tableDAO.query(idSubscriber, select,from, where, orderBy);
		
		return tableVO;
		
		} catch (LeapException lex) {
			 Logger.log(1, this,"query()"+lex.toString());
			 throw processException(lex);
		} catch (Exception ex ) {
			 LeapException lex = processException(622);
			 lex.setException(ex);
			 Logger.log(1, this,"query()"+ex.toString());
			 throw processException(lex);         
		}
	}	
	 
	 /**
	  * Returns the DAO's unobserved table records for the feed and the current subscriber, after
	  * the same checks as queryTable's opening steps: any type other than Document passes, and the
	  * feed must be managed.
	  */
	 public TableVO getUnobservedTableRecords(String feedId) throws LeapException {		 
		 try {
			
			//Verify if registered.
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
			
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);
			}
			
			SubscribedFeedDAO subscribedFeedDAO=new SubscribedFeedDAOImpl();
			String idSubscriber = prefs.getString("currentSubscriber", null);
			Feed subscribedFeed=subscribedFeedDAO.find(feedId, idSubscriber);			
			
			if ( subscribedFeed == null  ) {
				throw processException(612);
			}
			
			if ( subscribedFeed.getType().equals("Document") ) {
				throw processException(617);
			}
			
			if (!subscribedFeed.isManaged()) {
				throw processException(615);
			}
			
			TableDAO tableDAO = new TableDAOImpl();
			TableVO tableVO = tableDAO.getUnobservedTableRecords(feedId,idSubscriber);
			
			return tableVO;
		 
		 } catch (LeapException lex) {
			 Logger.log(1, this,"getUnobservedTableRecords()"+lex.toString());
			 throw processException(lex);
		} catch (Exception ex) { 
			 LeapException lex = processException(0);
			 lex.setException(ex);
			 Logger.log(1, this,"getUnobservedTableRecords()"+ex.toString());
			 throw processException(lex);
		 }
	}
	
	/**
	 * Document-only read. The session and subscription checks match getColumns, except that any
	 * type other than Document fails with 614. It returns the DAO's assets for the feed and the
	 * current subscriber.
	 */
	public AssetContentVOList getAssets(String feedId) throws LeapException {		
		
		try {
			
			//Verify if registered.
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
			
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);
			}
			
			SubscribedFeedDAO subscribedFeedDAO=new SubscribedFeedDAOImpl();
			String idSubscriber = prefs.getString("currentSubscriber", null);
			Feed subscribedFeed=subscribedFeedDAO.find(feedId, idSubscriber);			
			
			if ( subscribedFeed == null  ) {
				throw processException(612);
			}
			
			if ( !subscribedFeed.getType().equals("Document") ) {
				throw processException(614);
			}
						
			if (!subscribedFeed.isManaged()) {
				throw processException(615);
			}
			
			AssetDAO assetDAO = new AssetDAOImpl();	
			AssetContentVOList assetVOList = assetDAO.getAssets(feedId, idSubscriber);			
		 return assetVOList;  
		} catch (LeapException lex) { 
				 Logger.log(1, this, "getAssets()"+lex.toString());
				 throw processException(lex);
		} catch (Exception ex) {	
			 LeapException lex = processException(0);
			 lex.setException(ex);
			 Logger.log(1, this, "getAssets()"+ex.toString());
			 throw processException(lex);
		}		
	}
	
	/**
	 * Same Document checks as getAssets. Unlike queryTable, select, where and orderby reach the
	 * DAO without any checks here, and the DAO's Cursor is returned as it is.
	 */
	public Cursor queryAssets(String feedId, String select, String where, String orderby) throws LeapException {
		try{
			//Verify if registered.
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
			
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);
			}
			
			SubscribedFeedDAO subscribedFeedDAO=new SubscribedFeedDAOImpl();
			String idSubscriber = prefs.getString("currentSubscriber", null);
			Feed subscribedFeed=subscribedFeedDAO.find(feedId, idSubscriber);			
			
			if ( subscribedFeed == null  ) {
				throw processException(612);
			}
			
			if ( !subscribedFeed.getType().equals("Document") ) {
				throw processException(614);
			}
						
			if (!subscribedFeed.isManaged()) {
				throw processException(615);
			}
			
			AssetDAO assetDAO = new AssetDAOImpl();	
			Cursor assetCursor = assetDAO.query(feedId, idSubscriber, select, where, orderby);
			return assetCursor;
		} catch (LeapException lex) { 
			 Logger.log(1, this, "getAssets()"+lex.toString());
			 throw processException(lex);
	    } catch (Exception ex) {	
			 LeapException lex = processException(0);
			 lex.setException(ex);
			 Logger.log(1, this, "getAssets()"+ex.toString());
			 throw processException(lex);
		}
	}

	/**
	 * Same Document checks as getAssets, then returns the asset info list for the feed and the
	 * current subscriber.
	 */
	public AssetInfoVOList getAssetsInfo(final String feedId) throws LeapException  {		 
		try {
			//Verify if registered
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
			
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);
			}
			
			//Verify if Subscribed
			SubscribedFeedDAO subscribedFeedDAO=new SubscribedFeedDAOImpl();
			String idSubscriber = prefs.getString("currentSubscriber", null);			
			Feed subscribedFeed=subscribedFeedDAO.find(feedId,idSubscriber);			
			
			if ( subscribedFeed == null  ) {
				throw processException(612);
			} 
			
			if ( !subscribedFeed.getType().equals("Document") ) {
				throw processException(614);
			}
			
			if ( !subscribedFeed.isManaged() ) {
				throw processException(615);
			}

			AssetDAO assetDAO = new AssetDAOImpl();
			AssetInfoVOList assetInfoVOList = assetDAO.getAssetsInfo(feedId,idSubscriber);
			
			return assetInfoVOList;
			
		} catch (LeapException lex) { 
			 Logger.log(1, this,"getAssetsInfo(String feedId) "+lex.toString());
			 throw processException(lex);
	    } catch (Exception ex) {	
			 LeapException lex = processException(0);
			 lex.setException(ex);
			 Logger.log(1, this,"getAssetsInfo(String feedId) "+lex.toString());
			 throw processException(lex);
		}
	}
	
	/**
	 * After the Document checks, adds asset checks: 616 for an empty asset id, 631 when the DAO
	 * finds no asset, and 629 when its content path is null or empty. A returned asset therefore
	 * always has a non-empty content path.
	 */
	public AssetContentVO getAsset(final String feedId, final String assetId) throws LeapException {
		try {
			//Verify if Registered
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);	
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
			
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);
			}
			
			//Verify if Subscribed 
			SubscribedFeedDAO subscribedFeedDAO=new SubscribedFeedDAOImpl();	
			String idSubscriber = prefs.getString("currentSubscriber", null);			
			Feed subscribedFeed=subscribedFeedDAO.find(feedId,idSubscriber);		
			
			if ( subscribedFeed == null ) {				
				throw processException(612);
			}		
			
			if ( !subscribedFeed.getType().equals("Document") ) {
				throw processException(614);
			}
			
			if ( !subscribedFeed.isManaged() ) {
				throw processException(615);
			}
			
			if ( assetId == null || assetId.length() == 0 ) {
				throw processException(616); 
			}
			//Verify AssetList
			AssetDAO assetDAO = new AssetDAOImpl();
			
			AssetContentVO assetVO = assetDAO.getAsset(feedId, idSubscriber,assetId);
	       
			if ( assetVO == null ) {
				throw processException(631);
			}			
			 
			if ( assetVO.getContentPath() == null || assetVO.getContentPath().length() == 0 )	{
				throw processException(629);
			}

		
			return assetVO;			

		} catch (LeapException lex) { 
			 Logger.log(1, this,"getAsset(feedId:\""+feedId+"\", assetId:\""+assetId+"\"):"+lex.toString());
			 throw processException(lex);
	    } catch (Exception ex) {	
			 LeapException lex = processException(0);
			 lex.setException(ex);
			 Logger.log(1, this,"getAsset(feedId:\""+feedId+"\", assetId:\""+assetId+"\"):"+ex.toString());
			 throw processException(lex);
		}
	}
	
	/**
	 * Same Document checks as getAssets; returns the DAO's unobserved asset info for the feed and
	 * the current subscriber.
	 */
	public AssetContentVOList getUnobservedAssetsInfo(final String feedId) throws LeapException {
		 
		try { 
			//Verify if registered
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
			
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);
			}
			
			String idSubscriber = prefs.getString("currentSubscriber", null);
			SubscribedFeedDAO subscribedFeedDAO=new SubscribedFeedDAOImpl();
			Feed subscribedFeed=subscribedFeedDAO.find(feedId,idSubscriber);			
			
			if ( subscribedFeed == null  ) {
				throw processException(612);
			}
			
			if ( !subscribedFeed.getType().equals("Document") ) {
				throw processException(614);
			}			
			
			if ( !subscribedFeed.isManaged() ) {
				throw processException(615);
			}	   
			    
			AssetDAO assetDAO = new AssetDAOImpl(); 
			AssetContentVOList assetInfoVOList = assetDAO.getUnobservedAssetsInfo(feedId,idSubscriber);		    

			return assetInfoVOList;
		} catch (LeapException lex) { 
			 Logger.log(1, this,"getUnobservedAssetsInfo():"+lex.toString());
			 throw processException(lex);
	    } catch (Exception ex) {	
			 LeapException lex = processException(0);
			 lex.setException(ex);
			 Logger.log(1, this,"getUnobservedAssetsInfo():"+lex.toString());
			 throw processException(lex);
		}
	}	 
	
	/**
	 * Same Document checks as getAssets; returns the assets the DAO lists as unobserved for the
	 * feed and the current subscriber.
	 */
	public AssetVOList getUnobservedAssents(String feedId) throws LeapException {
		try { 
			//Verify if registered
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
			
			if ( feedId == null || feedId.length() == 0 ) {
				throw processException(609);
			}
			
			SubscribedFeedDAO subscribedFeedDAO=new SubscribedFeedDAOImpl();	
			String idSubscriber = prefs.getString("currentSubscriber", null);			
			Feed subscribedFeed=subscribedFeedDAO.find(feedId,idSubscriber);			
			
			if ( subscribedFeed == null  ) {
				throw processException(612);
			}
			
			if ( !subscribedFeed.getType().equals("Document") ) {
				throw processException(614);
			}			
			
			if ( !subscribedFeed.isManaged() ) {
				throw processException(615);
			}
			
			AssetDAO assetDAO = new AssetDAOImpl(); 
			AssetVOList assetVOList = assetDAO.getUnobservedAssets(feedId,idSubscriber);
			
			return assetVOList;
		} catch (LeapException lex) { 
			 Logger.log(1, this,lex.toString());
			 throw processException(lex);
	    } catch (Exception ex) {	
			 LeapException lex = processException(0);
			 lex.setException(ex);
			 Logger.log(1, this,lex.toString());
			 throw processException(lex);
		}
	}
		
	/**
	 * Fetches the latest quantity entries of a subscribed Table feed straight from the hub;
	 * nothing is saved locally. The checks run in this order: no overlapping call (630), non-empty
	 * id (609), logged in (601), network reachable (602), feed subscribed on the hub (612), Table
	 * type (617). This method uses the factory's profile and account services rather than new
	 * instances.
	 */
	public FeedEntryVOList retrieveLastEntries(String feedId, int quantity, int moduleType) throws LeapException {
		boolean holdsCallFlag = false;
		try {
			
			if (FeedServiceSync.getInstance().retrieveLastEntriesFlag) {
				throw processException(630);
			}
			
			FeedServiceSync.getInstance().retrieveLastEntriesFlag = true;
			holdsCallFlag = true;
			
			if ( feedId == null  || feedId.length() ==0 ) {
				throw processException(609);
			}
			 
			ProfileService profileService = MobileLibraryFactory.getInstance().getProfileService();
			if ( !profileService.isLogged() ) {
				throw processException(601);
			}
			
			if (!com.nordenia.leaplibrary.commons.device.DeviceConnection.networkReachable()) {
				throw processException(602);
			}
			
			AccountHandlingService accountService =  MobileLibraryFactory.getInstance().getAccountHandlingService();
			String accountCode = accountService.getCurrentAccount();
			
			CommunicationFeedingHubSync communication = CommunicationFeedingHubSync.getInstance(); 
			LCFeedVOList response = communication.getLCFeedService().retrieveSubscribedFeeds(accountCode);
			
			LCFeedVO lcFeedVO = null;
			// Searches the hub's subscribed list for feedId, resetting the variable after each
			// miss, so it stays null when feedId isn't listed and the call fails with 612.
			for ( int i=0, size=response.size(); i<size; i++) {
				lcFeedVO = response.get(i);
				if ( lcFeedVO.getId().equals(feedId) ) {
					break;
				}
				lcFeedVO = null;
			}
			
			if ( lcFeedVO == null ) {
				throw processException(612); 
			}
			
			if ( !lcFeedVO.getFeedType().equals("Table") ) {
				throw processException(617);
			}
			
			// The start sequence is the feed's version minus quantity. Example: version "120" and
			// quantity 20 give "100", and the batch is requested with quantity 20. A version that
			// isn't a plain integer makes parseInt throw, which is reported as code 0.
			String lastSequenceNumber = Integer.toString(Integer.parseInt(lcFeedVO.getVersion())-quantity);			
			LCFeedUpdateVO lcFeedUpdateVO = communication.getLCFeedService().retrieveFeedUpdatesBatched(feedId, lastSequenceNumber, quantity);
			
			FeedEntryList feedEntryList = new FeedEntryList();
		
				feedEntryList.fromLCVO(lcFeedUpdateVO.getEntries());	
			
			return feedEntryList.toVO();
		} catch ( LeapException lex ){
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		} catch ( Exception ex ) {
			LeapException lex=processException(0);
			lex.setException(ex);
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		} finally {
			// Cleared on this object, which is the same object getInstance returns.
			if (holdsCallFlag) retrieveLastEntriesFlag = false;
		}
	}


	/**
	 * 	Register a Feed listener. 
	 *	@param listener Listener to register
	 */
	public void registerListener(FeedListenerDelegate listener){
		// A listener equal to one already registered is ignored, so registering twice still gives
		// one call per event.
		if( feedListeners.contains(listener) ) {
			return;
		}
		feedListeners.add( listener );
	}
	
	/**
	 * Every notify method here follows the same pattern: the listener count is read once,
	 * listeners are called in registration order, and an exception from one listener is logged so
	 * the rest are still called.
	 */
	public void notifyReceiveChange(final FeedEntryVO feedEntryVO, final FeedVO feedVO) 
	{
		int max=feedListeners.size();
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = (FeedListenerDelegate)feedListeners.get(i);
			try
			{
				feedListener.didReceiveChange( feedEntryVO, feedVO); 
			} 
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}
	}		
	
	public void notifyReceiveRowActionChange(final RowActionVOList rowActionsVOList) {
		int max=feedListeners.size();
		
		for(int i=0; i<max; ++i) {
			FeedListenerDelegate feedListener = feedListeners.get(i);
			try {
				feedListener.didReceiveRowActionChange(rowActionsVOList);
			} catch(Exception ex) {
				Logger.log(1,this,ex.toString());
			}
		}		
	}
	
	public void notifyReceiveUnmanagedChange(final FeedEntryVO feedEntryVO, final FeedVO feedVO) 
	{
		int max=feedListeners.size();
		for(int i=0; i<max; ++i) {
			FeedListenerDelegate feedListener = feedListeners.get(i);
			try {
				feedListener.didReceiveUnanagedChange(feedEntryVO, feedVO); 
			} catch(Exception ex) {
				Logger.log(1,this,ex.toString());
			}
		}
	}
	
	public void notifyReceiveOnDemandContent(final FeedVO feed)
	{
		int max=feedListeners.size();
		for(int i=0; i<max; ++i) {
			FeedListenerDelegate feedListener = feedListeners.get(i);
			try {
				feedListener.didReceiveOnDemandContent(feed); 
			} catch(Exception ex) {
				Logger.log(1,this,ex.toString());
			}
		}
	}
	
	/**
	 * Each listener receives a newly built code 634 exception as the event argument; it is passed
	 * to the listener, not thrown.
	 */
	public void notifyDetectedOnlyWifiContent()
	{
		int max=feedListeners.size();
		for(int i=0; i<max; ++i) {
			FeedListenerDelegate feedListener = feedListeners.get(i);
			try {
				feedListener.didDetectOnlyWiFiContent(processException(634));
			} catch(Exception ex) {
				Logger.log(1,this,ex.toString());
			}
		}
	}

	/**
	 * Routes by moduleType to the listeners whose class name contains the module's service name: 1
	 * to VirtualTablesServiceImpl, 2 to RealTimeFServiceImpl, 0 to LiteContentMServiceImpl. Each
	 * gets a code 635 exception as the argument. Any other value, such as the -1 passed by
	 * downloadOnDemandFeed, matches none of them and reaches no listener.
	 */
	public void notifyDetectedOnlyWifiFeed(int moduleType){
		int max=feedListeners.size(); 
		   
		for(int i=0; i<max; ++i) {
			FeedListenerDelegate feedListener = feedListeners.get(i); 
			try {
				if (moduleType ==1) {
					if (feedListener.getClass().getName().contains("VirtualTablesServiceImpl")) {
						feedListener.didDetectOnlyWiFiFeed(processException(635));
					} 
				} 
				
				if (moduleType ==2) {
					if (feedListener.getClass().getName().contains("RealTimeFServiceImpl")) {
						feedListener.didDetectOnlyWiFiFeed(processException(635));
					} 
				} 
					
				if (moduleType ==0) {
					if (feedListener.getClass().getName().contains("LiteContentMServiceImpl")) {
						feedListener.didDetectOnlyWiFiFeed(processException(635));
					}
				}				
			} catch(Exception ex) {
				Logger.log(1,this,ex.toString());
			}
		}
	}
	
	public void notifyDetectedClearanceChanges() {
		int max=feedListeners.size(); 
		for(int i=0; i<max; ++i) {
			FeedListenerDelegate feedListener = feedListeners.get(i); 
			try {
				feedListener.notifyDetectedClearanceChanges();
			} catch(Exception ex) {
				Logger.log(1,this,ex.toString());
			}
		}
	}

	public void notifyProgress(float percentageVal, AssetContentVO assetContentVO, FeedVO feedVO)
	{
		int max = feedListeners.size();
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i);
			try
			{
				feedListener.didDownloadProgress(percentageVal, assetContentVO, feedVO);				
			} 
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}
	}		
	
	/**
	 * Reads the session subscriber's pending downloads from local storage, with no network or
	 * subscription check.
	 */
	public ArrayList<AssetDownload> getPendingAssetsDownload() throws LeapException
	{
		
		try {
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String isLogged = prefs.getString("isLogged",null);
			
			if(!Boolean.parseBoolean(isLogged)) {
				throw processException(601);
			}
			
			String subscriber = prefs.getString("currentSubscriber", null);
			
			AssetDownloadDAO assetDAO = new AssetDownloadDAOImpl();
			return assetDAO.getPendingDownload(subscriber);
		

		} catch ( LeapException lex ) {
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		} catch ( Exception ex ) {
			LeapException lex=processException(0);
			lex.setException(ex);
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		}
		
		
	}
	
	public Hashtable getHashTokens()throws LeapException
	{
		return null;
	}
	
	@Deprecated
	private void saveToken(String feedId) throws LeapException {
	}

	@Deprecated
	public void loadHashToken() throws LeapException {
	}

	@Deprecated
	public void stopDownloadWithToken(String token ) throws LeapException {
	}

	 @Deprecated
	public void cancelDownloadWithToken(String token ) throws LeapException {
	}

	 @Deprecated
	public void stopDownloadAllWithToken() throws LeapException {
	}
	
	/**
	 * Retrieves the names of the on demand assets whose contents haven't been downloaded.
	 * @return the pending downloads as "feedName/assetId"
	 * @throws LeapException
	 */
	public String [] getPendingOnDemandDownloads() throws LeapException {
		
		// The login check is outside any try block, so its 601 reaches the caller directly,
		// without being logged.
		Context context= MobileLibraryFactory.getInstance().getContext(); 
		SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
		String isLogged = prefs.getString("isLogged",null);
		
		if(!Boolean.parseBoolean(isLogged)) {
			throw processException(601);
		}		
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();		
	    SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();		
		String subscriber = prefs.getString("currentSubscriber", null);
		ArrayList<AssetDownload> assets = new ArrayList<AssetDownload>();
		
		boolean onlyWiFiAsset = false;
		
		// A DAO failure is thrown as code 0.
		try {
			assets= assetDownloadDAO.getPendingOnDemandDownload(subscriber);			
			onlyWiFiAsset = assetDownloadDAO.isThereAnyOnlyWifiAsset(subscriber);

		} catch (DataAccessException e1) {
			e1.printStackTrace();
			LeapException lex=processException(0);
			lex.setException(e1);
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		}	
		
		// The array has one slot per pending asset, filled as feed name, "/" and asset id. A slot
		// whose feed has no local record, or whose lookup throws, stays null. Example: three
		// pending assets where the second one's feed is missing give a name, then null, then a
		// name.
		String [] names = new String [assets.size()];
		
		for (int i=0; i<assets.size(); i++) {
			
			try {
				AssetDownload asset = assets.get(i);
				Feed feed=subscribedFeedDAO.find(asset.feedId, subscriber); 
				if (feed!=null) {
					names[i]= feed.getName()+"/"+asset.assetId;
				}
			} catch (DataAccessException e) {
				Logger.log(1,this,e.toString());
				e.printStackTrace();
			}
		}
		
		// The Wi-Fi-only warning is sent after the names are built, and only when some pending
		// asset is Wi-Fi-only and Wi-Fi isn't reachable.
		if (onlyWiFiAsset && !DeviceConnection.networkWifiReachable()) {
			notifyDetectedOnlyWifiContent();
		}		
		
		return names;
	}
	
	/**
	 * Per-feed variant that returns bare asset ids, not feed names: first the feed's pending
	 * on-demand downloads, then its on-demand assets.
	 */
	public String [] getPendingOnDemandDownloads(String feedId) throws LeapException {
				
		
		Context context= MobileLibraryFactory.getInstance().getContext(); 
		SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
		String isLogged = prefs.getString("isLogged",null);
		
		if(!Boolean.parseBoolean(isLogged)) {
			throw processException(601);
		}		
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		AssetDAO assetDAO = new AssetDAOImpl();
				
		List<AssetDownload> assets= new ArrayList<AssetDownload>(); 
		AssetVOList assetsList = new AssetVOList();
		
		boolean onlyWiFiAsset = false;
		
		String subscriber = prefs.getString("currentSubscriber", null);
		
		// A data access failure is logged and thrown as code 0.
		try { 
			assets= assetDownloadDAO.getPendingOnDemandDownload(subscriber, feedId);
			assetsList = assetDAO.getOnDemandAssets(feedId, subscriber);
			
			// This Wi-Fi-only test covers all of the subscriber's assets, not only those of
			// feedId.
			onlyWiFiAsset = assetDownloadDAO.isThereAnyOnlyWifiAsset(subscriber);

		} catch (DataAccessException e1) {
			Logger.log(1,this,e1.toString());
			e1.printStackTrace();
			LeapException lex=processException(0);
			lex.setException(e1);
			throw processException(lex);
		}	
		
		// Example: 2 pending downloads and 3 on-demand assets give 5 slots, with the pending ids
		// at 0 and 1 and the asset ids at 2 to 4. Nothing removes duplicates, so an id in both
		// lists appears twice.
		String [] names = new String [assets.size() + assetsList.size()];
		for (int i=0; i<assets.size();i++) {
			AssetDownload assetDownload = assets.get(i);
			names[i] = (assetDownload.assetId);
		}
		
		// On demand assets follow the pending downloads in the result
		for (int i=assets.size(), size=assets.size() + assetsList.size(); i<size;i++) {
			Asset asset = (Asset) assetsList.get(i - assets.size());
			names[i] = (asset.assetId);
		}
		
		if (onlyWiFiAsset && !DeviceConnection.networkWifiReachable()) {
			notifyDetectedOnlyWifiContent();
		}
		
		return names;
	}
	
	/**
	 * Sets the downloadable flag of one asset in both the download table and the asset table for
	 * the session subscriber. It fails with 631 when neither table has a record for the asset.
	 */
	private void enableDownload(final String assetId, final String feedId, final boolean downloadable)throws LeapException {
		boolean holdsCallFlag = false;
		
		try {
			
			// Each call that set this flag clears it in finally before it returns. Sequential calls from the
			// loops in the download methods therefore pass, and a call overlapping another one
			// fails with 630.
			if (FeedServiceSync.getInstance().downloadFlag) {
				throw processException(630);
			}
			
			FeedServiceSync.getInstance().downloadFlag = true;
			holdsCallFlag = true;
			
			Context context= MobileLibraryFactory.getInstance().getContext(); 
			SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
			String subscriber = prefs.getString("currentSubscriber", null);			
			AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
			AssetDownload assetDownload = assetDownloadDAO.getAssetDownload(feedId, assetId, subscriber);
		
			AssetDAO assetDAO = new AssetDAOImpl();
			AssetContentVO asset = assetDAO.getAsset(feedId, subscriber, assetId);
			
			if (asset==null && assetDownload==null) {
				throw processException(631);
			}
			
			assetDownloadDAO.setDownloadAsset(feedId, assetId, subscriber, downloadable);   		
			assetDAO.setDownloadAsset(feedId, assetId, subscriber, downloadable);			
			
			
		} catch ( LeapException lex ){
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		} catch ( Exception ex ) {
			LeapException lex=processException(0);
			lex.setException(ex);
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		}
		finally {
			if (holdsCallFlag) FeedServiceSync.getInstance().downloadFlag =false;
		}
	}
	
	public void notifyReceiveSnapshot(final FeedVO feedId) { 
		int max = feedListeners.size();
		
		for(int i=0;i<max;++i) {
			FeedListenerDelegate feedListener = feedListeners.elementAt(i);
			
			try {
				feedListener.didReceiveSnapshot( feedId ); 
			} 
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}
	}
	
	/**
	 * Marks a whole feed downloadable or not for the session subscriber and queues it on
	 * UpdateFeedManager with the synchronizer's priority list, unless a Wi-Fi-only feed is being
	 * enabled without Wi-Fi. typeModule drives the type checks: "Document" requires a Document
	 * feed (614), "Table" requires a Table feed (617), and any other value skips both.
	 */
	public void downloadOnDemandFeed(String feedId, boolean downloable, String typeModule)throws LeapException {
		
		Context context= MobileLibraryFactory.getInstance().getContext(); 
		SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
		String isLogged = prefs.getString("isLogged",null);
		
		// The login and id checks are outside the try block, and LeapExceptions from the checks
		// inside it aren't caught by it, so these codes reach the caller without being logged
		// here.
		if(!Boolean.parseBoolean(isLogged)) {
			throw processException(601);
		}
		
		if ( feedId == null || feedId.length() == 0 ) {
			throw processException(609);
		}
		String subscriber = prefs.getString("currentSubscriber", null);	
		
		try {
			
			SubscribedFeedDAOImpl fdao = new SubscribedFeedDAOImpl();
			
			Feed feed = fdao.find(feedId, subscriber);
		
			if ( feed == null ) {
				throw processException(612);
			}
			
			if ( !feed.getType().equals("Document") &&  typeModule.equals("Document")) {
				throw processException(614);
				
			}
			
			if ( !feed.getType().equals("Table") &&  typeModule.equals("Table")) {
				throw processException(617);
				
			}
	
			
			// The new downloadable value is stored before the Wi-Fi check. The check below uses
			// that new value, not isDownload() from the feed object loaded above.
			fdao.setDownloable(feedId, subscriber, downloable);   
			
			// Example: downloable true, a Wi-Fi-only feed and no Wi-Fi lead to the warning only,
			// with nothing queued. When downloable is false the else branch runs, so the feed is
			// still queued.
			if ( downloable && feed.isOnlyWifi() && !DeviceConnection.networkWifiReachable() ){
				notifyDetectedOnlyWifiFeed(-1);
			} else {
				UpdateFeedManager uf = UpdateFeedManager.getInstance();
				try {
					// A failure to queue the feed is logged and thrown to the caller as code 0.
					uf.addToPendingFeeds(feed, SynchronizerManager.getInstance().getPriorityFeeds());	
				} catch ( Exception ex ) {
					Logger.log(1,this,ex.toString());
					LeapException lex=processException(0);
					lex.setException(ex);
					throw processException(lex);
				}
			}
		} catch (com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException ex) {
			LeapException lex	=	processException(0);
			lex.setException(ex);
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		}
	}
	
	/**
	 * Sets the downloadable flag for each listed asset of a feed, warns when some Wi-Fi-only asset
	 * of the feed can't be fetched without Wi-Fi, and then resumes the download manager. It uses
	 * the same type checks on moduleType as downloadOnDemandFeed.
	 */
	public void downloadOnDemandAsset(final String feedId, final String [] assetList, boolean downloable, String moduleType)throws LeapException {
		
		Context context= MobileLibraryFactory.getInstance().getContext(); 
		SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
		String isLogged = prefs.getString("isLogged",null);
		
		if(!Boolean.parseBoolean(isLogged)) {
			throw processException(601);
		}
		
		if ( feedId == null || feedId.length() == 0 ) {
			throw processException(609);
		}
		
		try 
		{
			SubscribedFeedDAOImpl fdao = new SubscribedFeedDAOImpl();
			String subscriber = prefs.getString("currentSubscriber", null);
			Feed feed = fdao.find(feedId, subscriber);
		
			if ( feed == null ) {			
				throw processException(612);
			}
			
			if ( !feed.getType().equals("Document") && moduleType.equals("Document") ) {
				throw processException(614);
				
			}
			
			if ( !feed.getType().equals("Table") &&  moduleType.equals("Table")) {
				throw processException(617);
				
			}
			
			// Only a single empty id is rejected with 616. An empty array passes, enables nothing,
			// and still resumes the download manager.
			if ( assetList.length == 1 && assetList[0].equals("") ) {
				throw processException(616);
			}
						
			AssetDAO assetDAO = new AssetDAOImpl();
			AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
			
			// Each asset is checked and then enabled in turn. A 631 on the third id leaves the
			// first two already enabled. enableDownload repeats the same existence check itself.
			for(int i=0; i<assetList.length; ++i) {
				AssetContentVO assetVO = assetDAO.getAsset(feedId,subscriber, assetList[i]);
				AssetDownload assetDownload = assetDownloadDAO.getAssetDownload(feedId, assetList[i], subscriber);
				
				if (assetVO==null&&assetDownload==null) {
					throw processException(631);
				}
				
				this.enableDownload(assetList[i], feedId, downloable);				
			}
			
			boolean onlyWiFiAsset = new AssetDownloadDAOImpl().isThereAnyOnlyWifiAsset(subscriber, feedId);	
			
			if (onlyWiFiAsset && !DeviceConnection.networkWifiReachable()) {
				notifyDetectedOnlyWifiContent();
			}
			
			// DownloadManager.resume runs on its own thread, so this method returns without
			// waiting for it.
			Thread thread = new Thread("DownloadManagerResume"){
				public void run(){
					DownloadManager.getInstance().resume();
				}
			};
			
			thread.start();
			
		} catch (com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException ex) {
			LeapException lex	=	processException(0);
			lex.setException(ex);
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		} 		
	}
	
	/**
	 * Saves the choice as autoAcceptOnDemand, as "true" or "false", applies it to every pending
	 * on-demand download of the subscriber, then resumes the download manager. Any failure,
	 * including a LeapException from enableDownload, is rethrown as code 0.
	 */
	public void downloadAllOnDemand(final boolean downloable)throws LeapException {
		Context context= MobileLibraryFactory.getInstance().getContext(); 
		SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);			
		String isLogged = prefs.getString("isLogged",null);
		
		if(!Boolean.parseBoolean(isLogged)) {
			throw processException(601);
		}
		
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		
		ArrayList<AssetDownload> pendingAssets= new ArrayList<AssetDownload>(0);
		
		try { 

			SharedPreferences.Editor editor = prefs.edit();					
		    editor.putString("autoAcceptOnDemand", downloable+"");
			// commit writes the preference before the loop runs. A later subscribeToFeed reads it
			// through onDemandAssetsAceptedAutomatically.
			editor.commit();
			
			String subscriber = prefs.getString("currentSubscriber", null);
			pendingAssets= assetDownloadDAO.getPendingOnDemandDownload(subscriber);
			for (int i=0; i<pendingAssets.size();i++) {
				AssetDownload assetDownload = pendingAssets.get(i);
				this.enableDownload(assetDownload.assetId, assetDownload.feedId, downloable);
			}
			
			Thread thread = new Thread("DownloadManagerResume"){
				public void run(){
					DownloadManager.getInstance().resume();
				}
			};
			
			thread.start();
			
		} catch (Exception ex) {
			LeapException lex	=	processException(0);
			lex.setException(ex);
			Logger.log(1,this,lex.toString());
			throw processException(lex);
		}		
	}
	
	public void notifyDownloadError(final LeapException leapException, final FeedEntryVO feedEntryVO, final FeedVO feedVO){		
		int max=feedListeners.size();
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i);
			
			try
			{
				feedListener.notifyDownloaError( leapException, feedEntryVO, feedVO );				
			} 
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}
	}
	
	public void notifyCancelDownload(final AssetContentVO assetVO, final FeedVO feedVO){		
		int max=feedListeners.size();
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i);
			
			try
			{
				feedListener.notifyCancelDownload( assetVO, feedVO);				
			} 
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}
	}
	
	/**
	 * A missing key gives null, which parses to false, so auto-accept stays off until
	 * downloadAllOnDemand stores "true".
	 */
	public boolean onDemandAssetsAceptedAutomatically()throws LeapException{
		
		Context context= MobileLibraryFactory.getInstance().getContext(); 
		SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);	
		String autoAcceptOnDemand = prefs.getString("autoAcceptOnDemand",null);
		boolean autoAccept = Boolean.parseBoolean(autoAcceptOnDemand);
		return autoAccept;
	}
	
	public void notifyVTClean(final String feedId) {
		
		int max = feedListeners.size(); 
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i);
			
			try
			{ 
				feedListener.notifyVTClean(feedId);				
			} 
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}		
	}
	public void notifyDownloadSize(final int size, final int active) {
		
		int max = feedListeners.size();
		
		for(int i=0;i<max;++i) {
			FeedListenerDelegate feedListener = feedListeners.elementAt(i);
			
			try {
				feedListener.notifyDownloadSize(size, active);				
			} catch(Exception ex) {
				Logger.log(1,  this, ex.toString());
			}
		}		
		
	}  
	
	public void notifyConciliation(final FeedEntryVO feedEntryVO, final FeedVO feedVO) {
		 
		int max = feedListeners.size();
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i); 
			
			try {
				feedListener.notifyConciliationDetected(feedEntryVO, feedVO);				
			}  
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}
	}
	
	/**
	 * The result is the AND of every listener's answer. Each listener is called before the &&
	 * test, so all are asked even after one says false. Example: answers true, false, true give
	 * false. With no listeners the result is true, and a listener that throws leaves the result
	 * unchanged.
	 */
	public boolean confirmConciliationDownload(final AssetContentVO assetVO, final FeedVO feedVO) {
		
		boolean confirmed = true;		 
		int max = feedListeners.size();		
		for(int i=0;i<max;++i) {
			FeedListenerDelegate feedListener = feedListeners.elementAt(i); 			
			try {
				confirmed=feedListener.confirmConciliationDownload(assetVO, feedVO)&&confirmed;
			}  catch(Exception ex)	{
				Logger.log(1,  this, ex.toString());
			}
		}
		return confirmed;
	}
	
	/**
	 * Reset the state of the failed downloads so they are downloaded again
	 * @throws DataAccessException 
	 */
	public void resetIgnoredDownloads() throws DataAccessException {
		
		// No login check is made here. Each failed pending download gets failedCount 0 and
		// downloable true and is saved one at a time. A DataAccessException propagates unwrapped
		// and stops the loop, leaving the records already saved as they are.
		Context context= MobileLibraryFactory.getInstance().getContext(); 
		SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);	
		String subscriberId = prefs.getString("currentSubscriber", null);
		
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		ArrayList<AssetDownload> assetList = assetDownloadDAO.getPendingFailedDownload(subscriberId);
		for(int i=0; i<assetList.size();i++){
			AssetDownload assetDownload=assetList.get(i);
			assetDownload.failedCount=0;		
			assetDownload.downloable=true;
			assetDownloadDAO.save(assetDownload); 
		}
		
	}	  
	
	/**
	 * Pause all downloads
	 * @throws DataAccessException 
	 */   
	public void pauseDownloads() throws DataAccessException {
		
		// The pause flag is set on a new thread, so it may take effect after this method has
		// returned.
		Thread thread = new Thread("DownloadManagerPause"){
			public void run(){
				DownloadManager.getInstance().setPauseAllDownload(true);
			}
		}; 
		
		thread.start();
	}      
	
	/**
	 * Resume all downloads
	 * @throws DataAccessException 
	 */
	public void resumeDownloads() throws DataAccessException { 
		
		// The pause flag is cleared on a new thread, so downloads may restart after this method
		// has returned.
		Thread thread = new Thread("DownloadManagerResume"){
			public void run(){
				DownloadManager.getInstance().setPauseAllDownload(false);
			}
		};  
			
		thread.start();
	}
	
	/**
	 * subscribeToFeed calls this with the size of the available-feed list and the count of
	 * ';'-separated reconcile sequences.
	 */
	public void feedingSynchronizationStartedNotification(final int feedsNumber, final int feedsToReconcile) {

		int max = feedListeners.size(); 
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i); 
			
			try {

				feedListener.notifyFeedingSynchronizationStarted(feedsNumber, feedsToReconcile);

			}  
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}	
			
	}
	
	public void feedingFeedSyncStartedNotification(final String feedId, final boolean isReconcile) {
		
		int max = feedListeners.size(); 
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i); 
			
			try {

				feedListener.notifyFeedingFeedSyncStarted(feedId, isReconcile);

			}  
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}	
	}
	
	public void feedingFeedSyncFinishedNotification(final String feedId, final boolean isReconcile, final LeapException error) {
		
		int max = feedListeners.size(); 
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i); 
			
			try {

				feedListener.notifyFeedingFeedSyncFinished(feedId, isReconcile, error);

			}  
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}	
	}
	
	public void feedingFeedsAvailableForSyncNotification(final int howMany) {
		
		int max = feedListeners.size(); 
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i); 
			
			try {

				feedListener.notifyFeedingFeedsAvailableForSync(howMany);

			}  
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}	
	}
	
	public void feedingSynchronizationFinishedNotification() {
		
		int max = feedListeners.size(); 
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i); 
			
			try { 

				feedListener.notifyFeedingSynchronizationFinish();

			}  
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
		}	
	}
	
	public void notifyReceiveFeedUpdate(final StatusFeed feed) {
		
		int max = feedListeners.size();
		
		for(int i=0;i<max;++i)
		{
			FeedListenerDelegate feedListener = feedListeners.elementAt(i);
			
			try
			{
				feedListener.notifyReceiveFeedUpdate( feed ); 
			} 
			catch(Exception ex)
			{
				Logger.log(1,  this, ex.toString());
			}
	} 
	
	}
}
