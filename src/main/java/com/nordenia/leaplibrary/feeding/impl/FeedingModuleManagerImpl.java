/*
 * Runs the feeding module's lifecycle. startup reads a config table into static fields, mirrors
 * them into the "Session" shared preferences, creates the synchronizer, the DAO tables and the
 * notification thread, and then reports to the delegate. handleEvent responds to login, account
 * change, foreground, logout and poison-pill events by stopping, starting or reconnecting the
 * synchronizer and by pausing or resuming downloads. In conciliation mode,
 * conciliateSubscribedFeeds saves each subscribed feed's sequence number and drops the feed
 * tables. A background thread then compares the saved numbers with local status rows to mark feeds
 * for resync. The getters reload a null static value from the Session preferences, so startup must
 * have set the context first.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.communication.CommunicationFeedingHubSync;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class FeedingModuleManagerImpl implements FeedingModuleManager, Module {
	
	public boolean startupFlag;
	private static String TAG = "@@@" + FeedingModuleManagerImpl.class.getSimpleName();
	private Context context;
	/**
	 * The config values are static and so are shared by every instance; they stay null until
	 * startup or a setter assigns them, and the getters below refill them from preferences when
	 * null.
	 */
	private static String urlWebSocket;
	private static String feedsBatchSize;
	private static String feedsDefaultBatchSize;
	private static String sleepTimeForSizeNotifications;
	/**
	 * Set only by registerModule; each starts false and nothing here clears it.
	 */
	private boolean virtualTables = false;
	private boolean realTimeFeeds = false;
	private boolean liteContetManagement = false;
	private static String alternativeCDN;
	private static String lfdk_ignore_nochecksumdowns;
	private static String lfdk_vt_persistence;
	/**
	 * Priority feed names from "priorityfeeds", split on ';'; conciliate uses their order, and it
	 * treats "*TABLE*" and "*ASSET*" as wildcards for feed types.
	 */
	private Vector<String> pFeeds;
	public static boolean logMode;
	private static String autoAcceptOndemand;
	
	/**
	 * Each call sets at most one flag, and flags are never reset, so registering type 0 and then
	 * type 2 leaves both liteContetManagement and realTimeFeeds true; any value other than 0, 1 or
	 * 2 changes nothing.
	 */
	public void registerModule(int moduleType) {
		if (moduleType == 0) {
			liteContetManagement = true;
		}
		if (moduleType == 1) {
			virtualTables = true;
		}
		if (moduleType == 2) {
			realTimeFeeds = true;
		}

	}

	public void startup(Context context, Hashtable<String, String> config, JSONRPCClient jSONRPCClient, ModuleManagerDelegate moduleManagerDelegate) {
		// Runs before anything else, so every startup truncates both log files on external
		// storage.
		cleanLogs();
		this.context = context;
		String logModeStr = config.get("logMode");
		// A missing or empty value gives false; otherwise Boolean.parseBoolean gives true only for
		// "true" in any case, so "yes" or "1" also gives false.
		if (logModeStr == null || logModeStr.equals("")) {
			logMode = false;
		}else{
			logMode = Boolean.parseBoolean(logModeStr);
		}
		// Missing keys get string defaults here so the preferences and the getters see "false",
		// "true" and "false" rather than null.
		autoAcceptOndemand = (String)config.get("autoacceptoondemand"); 
		if(autoAcceptOndemand==null){
			autoAcceptOndemand = "false";
		}
		lfdk_vt_persistence = (String)config.get("lfdk_vt_persistence");
		if(lfdk_vt_persistence==null){
			lfdk_vt_persistence = "true";
		}
		lfdk_ignore_nochecksumdowns = (String)config.get("lfdk_ignore_nochecksumdowns"); 
		if(lfdk_ignore_nochecksumdowns==null){
			lfdk_ignore_nochecksumdowns = "false";
		}	
		// These four values have no default and may stay null; SharedPreferences.Editor.putString
		// with a null value removes that key instead of storing it.
		alternativeCDN = (String)config.get("lfdk_fqdn_redirectdowns");	
		urlWebSocket = (String)config.get("urlwebsocket"); 
		feedsBatchSize = (String)config.get("feedsbatchsize");
		feedsDefaultBatchSize = (String)config.get("feedsdefaultbatchsize");
		sleepTimeForSizeNotifications = (String)config.get("sleeptimeforsizenotifications");
		// "-1" is the stored value when no sleep time is configured.
		if(sleepTimeForSizeNotifications == null){
			sleepTimeForSizeNotifications = "-1";
		}
		
//		Config getting
		pFeeds = new Vector<String>();
		String pFeedsStr = config.get("priorityfeeds");
		if (pFeedsStr != null && pFeedsStr.length() > 0) {
			String[] splitDevices = pFeedsStr.split(";");
			pFeeds.addAll(Arrays.asList(splitDevices));
		}
		
		// Creating parameters Session
		try {
			// Mirroring the values into "Session" lets the getters recover any value whose static
			// field is null.
			SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = session.edit();
			editor.putString("urlWebSocket", urlWebSocket);
			editor.putString("feedsBatchSize", feedsBatchSize);
			editor.putString("feedsDefaultBatchSize", feedsDefaultBatchSize);
			editor.putString("sleepTimeForSizeNotifications", sleepTimeForSizeNotifications);
			editor.putString("alternativeCDN", alternativeCDN);
			editor.putString("lfdkIgnoreNochecksumdowns", lfdk_ignore_nochecksumdowns);
			editor.putString("lfdkVtPersistence", lfdk_vt_persistence);
			editor.putBoolean("logMode", logMode);
			editor.putString("autoAcceptOnDemand", autoAcceptOndemand);
			
			// commit writes synchronously, so the values are persisted before the synchronizer is
			// created below.
			editor.commit();
			
			// isInitialized returns this flag: true after a successful startup, false after a
			// failed one.
			startupFlag = true;

			// The synchronizer is created only once; a later startup reuses it with the URL and
			// priority list it was first given, even if the config changed.
			if (SynchronizerManager.getInstance() == null) {				
				SynchronizerManager.create(urlWebSocket, pFeeds);				
			}
			
			// In conciliation mode the tables and the notification thread are skipped here;
			// conciliate starts the notification manager once it finishes.
			if (!MobileLibraryFactory.getInstance().isConciliationMode()){
				new StatusFeedDAOImpl().createTable();
				new SubscribedFeedDAOImpl().createTable();
				new AssetDownloadDAOImpl().createTable();
				new AssetVisibilityDAOImpl().createTable();
				NotificationManager notificationManager = NotificationManager
				.getInstance();
				
				// The isAlive check keeps a running notification manager from being started a
				// second time.
				if (!notificationManager.isAlive()) {
					notificationManager.start();
				}			
			}
			// The nested try keeps an exception thrown by startupSuccessful out of the outer
			// catch, so a delegate failure is only logged and startupFailed is not called.
			try {
				Log.d(TAG, "startup feeding ok ");
				moduleManagerDelegate.startupSuccessful(this);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		} catch (Exception e) {
			// Reached by any failure from the preference writes, synchronizer creation or table
			// creation; the module is then reported as failed with error code 0.
			Log.d(TAG, "startup feeding fail " + e.getMessage());
			startupFlag = false;
			LeapError error = new LeapError(0,
					"LeapFeedingModule", e);
			try {
				moduleManagerDelegate.startupFailed(this, error);
			} catch (Exception ex) {
				Logger.log(1, this, ex.toString());
			}
		}			
	}

	/**
	 * Does nothing unless the "isLogged" preference parses as true. It saves every subscribed feed
	 * as "id:seq;", so feeds A at 5 and B at 7 give "A:5;B:7;". That string is stored under
	 * "sequences" before the tables are dropped, so conciliate can read it afterwards.
	 */
	private void clearData() throws Exception{
		SharedPreferences session = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
		
		String isLogged = session.getString("isLogged", null);
		
		if(Boolean.parseBoolean(isLogged)){
			FeedVOList subscribedFeedVOList = getFeedService().retrieveSubscribedFeeds("LITE_CONTENT_MANAGEMENT");
			String sequences = "";
			Iterator<FeedVO> iterator = subscribedFeedVOList.iterator();
			while(iterator.hasNext()){
				FeedVO feedVO = iterator.next();
				sequences = sequences+feedVO.getIdFeed()+":"+feedVO.getSequenceNumber()+";";
			}
			SharedPreferences.Editor editor = session.edit();
			editor.putString("sequences", sequences);
			editor.commit();
			
			DataBaseHelper databaseHelper = DataBaseHelper.getInstance();
			// SQLite LIKE ignores ASCII case, so 'feed%' matches any table whose name begins with
			// feed or Feed, including Feeds; SubscribedFeeds does not match and is kept.
			Cursor cursor = databaseHelper.getDataBase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name like 'feed%'", null);
			while(cursor.moveToNext()){	
				String result = cursor.getString(0);		
				databaseHelper.getDataBase().execSQL("DROP TABLE IF EXISTS " + result);
			}
			cursor.close();
			// Only the status, asset download and asset visibility tables are recreated after the
			// drop.
			new StatusFeedDAOImpl().createTable();
			new AssetDownloadDAOImpl().createTable();
			new AssetVisibilityDAOImpl().createTable();
		}
	}
	
	private void conciliate(){
		// The work runs on a separate "Conciliate" thread, so conciliateSubscribedFeeds returns
		// before any feed is checked.
		Thread task = new Thread("Conciliate"){
			public void run() {
				
				StatusFeedDAO statusFeedDAO;
				try {
					
					FeedServiceSync feedingService = FeedServiceSync.getInstance();
					SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
					String sequences = session.getString("sequences", "");
					if(sequences != null && sequences.length() > 0){
						// Split on ';' drops the trailing empty piece, so "A:5;B:7;" gives two
						// entries.
						String[] feedSeqs = sequences.split(";");
						FeedList subscribedFeedsList  = FeedingModuleFactory.getInstance().getFeedService().retrieveSubscribedFeeds(3);
						FeedList feedListOrder = new FeedList();
						// Builds the processing order. For each priority name in turn, the first
						// subscribed feed with that name is added, and the wildcards add every
						// feed of type Table or Document. With priorities ["*ASSET*", "orders"]
						// and subscriptions [orders (Table), docs (Document)], the result is
						// [docs, orders]. Subscribed feeds that match no priority entry are left
						// out.
						for (int i = 0, size = pFeeds.size(); i < size; i++) {
							String feedName = pFeeds.elementAt(i);
							for (int j = 0, sizej = subscribedFeedsList.size(); j < sizej; j++) {
								Feed feed = subscribedFeedsList.get(j);
								if(feed.name.equals(feedName) && !feedListOrder.contains(feed)){
									feedListOrder.add(feed);
									break;
								}
								if((feedName.equals("*TABLE*") && feed.type.equals("Table")) || (feedName.equals("*ASSET*") && feed.type.equals("Document"))){
									if(!feedListOrder.contains(feed)){
										feedListOrder.add(feed);
									}											
								}
							}
						}
						
						// If there are no priorities, or none of them matched, every subscribed
						// feed is processed in its retrieved order.
						if(pFeeds.size() == 0 || feedListOrder.size() == 0){
							feedListOrder = subscribedFeedsList;
						}
						
						statusFeedDAO = new StatusFeedDAOImpl();
						
						// The first count is the number of feeds to process, and the second is the
						// number of saved sequence entries; the two can differ.
						feedingService.feedingSynchronizationStartedNotification(feedListOrder.size(), feedSeqs.length);
						
						for (int i = 0, size = feedListOrder.size(); i < size; i++) {
							// Reports the feeds still left, counting down; with three feeds it
							// reports 3, 2 and then 1.
							feedingService.feedingFeedsAvailableForSyncNotification(size-i);
							
							//get local feed
							Feed feed = feedListOrder.get(i);
							
							//get new sequence
							String newSequence = getSequenceNumber(feedSeqs, feed.getIdFeed());
							try {
								// A feed with no local status row gets no started or finished
								// notification.
								StatusFeed statusFeed = statusFeedDAO.find(feed.getIdFeed());
								if(statusFeed != null){
									UpdateFeedManager updateFeedManager = UpdateFeedManager.getInstance();
									updateFeedManager.setEvent("conciliate");
									// Compares the values numerically: a local "5" against a saved
									// "7" marks the feed for conciliation, while equal values
									// clear the mark.
									if (Integer.parseInt(statusFeed.sequenceNumber) < Integer.parseInt(newSequence)){
										//Sync Feed
										statusFeed.conciliate = true;
										feedingService.feedingFeedSyncStartedNotification(feed.getIdFeed(), true);
									}else{
										//already up to date
										statusFeed.conciliate = false;
										feedingService.feedingFeedSyncStartedNotification(feed.getIdFeed(), false);
									}
									statusFeedDAO.save(statusFeed);
	
									updateFeedManager.addToPendingFeeds(feed, pFeeds);
									feedingService.feedingFeedSyncFinishedNotification(feed.getIdFeed(), false, null);
								}
							} catch (Exception e) {
								Logger.log(1, this, e.toString());
								LeapException lex = new LeapException(0, "LeapFeedingModule", e);
								feedingService.feedingFeedSyncFinishedNotification(feed.getIdFeed(), false, lex);
							}							
						}
						// The saved sequences are cleared only after the loop, so a later run
						// without a new clearData takes the else branch.
						SharedPreferences.Editor editor = session.edit();					
						editor.putString("sequences", "");
						editor.commit();
						// Leaves conciliation mode and then restarts the synchronizer, the
						// notification manager and the downloads that conciliateSubscribedFeeds
						// and logout stopped.
						MobileLibraryFactory.getInstance().setInConciliationMode(false);
						SynchronizerManager synchronizerManager = SynchronizerManager.getInstance();
						synchronizerManager.setStop(false);
						if (!synchronizerManager.isAlive()) {
							synchronizerManager.start();
						}
						NotificationManager notificationManager = NotificationManager.getInstance();
						if (!notificationManager.isAlive()) {
							notificationManager.start();
						}
						DownloadManager.getInstance().resume();
						feedingService.feedingSynchronizationFinishedNotification();
					}
					else{
						// With no saved sequences, the background work resumes and the
						// conciliation-mode flag is left unchanged.
						DownloadManager.getInstance().resume();
						SynchronizerManager synchronizerManager = SynchronizerManager.getInstance();
						synchronizerManager.setStop(false);
						if (!synchronizerManager.isAlive()) {
							synchronizerManager.start();
						}
						NotificationManager notificationManager = NotificationManager.getInstance();
						if (!notificationManager.isAlive()) {
							notificationManager.start();
						}		
					}
				}
				catch (LeapException e1) {
					Logger.log(1, this, e1.toString());
					SynchronizerManager.getInstance().setStop(false);
				}
				
			}
		};
		
		task.start();
	}
	/**
	 * Each entry has the form "id:seq", and the method returns the seq of the first entry whose id
	 * matches, or "" if none match or the array is empty. For ["A:5", "B:7"] and "B" it returns
	 * "7". An entry without ':' makes substring throw.
	 */
	private String getSequenceNumber(String[] feedSeqs, String feedId) {
		String feed = "";
		String newSequence = "";
		for(int i = 0; i < feedSeqs.length; i++){
			feed = feedSeqs[i].substring(0, feedSeqs[i].indexOf(":"));
			newSequence = feedSeqs[i].substring(feedSeqs[i].indexOf(":")+1);
			if(feed.equals(feedId)){
				break;
			}else{
				newSequence = "";
			}
		}
		return newSequence;
	}
	
	/**
	 * Reports success directly; shutdownFailed is reached only if shutdownSuccessful throws and
	 * logging that exception also throws.
	 */
	public void shutdown(com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate moduleManagerDelegate) {
		try {
			moduleManagerDelegate.shutdownSuccessful(this);
		} catch (Exception e) {
			try {
				Logger.log(1, this, e.toString());
			} catch (Exception e2) {
				LeapError error = new LeapError(0, "LeapFeedingModule",
						e2);
				try {
					moduleManagerDelegate.shutdownFailed(this, error);
				} catch (Exception e3) {
					Logger.log(1, this, e3.toString());
				}
			}
		}
	}

	/**
	 * Answers every query with null.
	 */
	public Object handleQuery(String event, Object dataContainer) {
		return null;
	}

	public void handleEvent(String event, Object dataContainer) {
		// Every event is ignored until startup has set the context.
		if(context != null){
			if (event.equals("Login") || event.equals("SetCurrentAccount")) {	
				UpdateFeedManager updateFeedManager = UpdateFeedManager.getInstance();
				// Login also clears ignored downloads, starts the synchronizer thread if it is not
				// running and resumes paused updates; a DataAccessException skips the remaining
				// steps of that block and is logged.
				if (event.equals("Login")) {
					updateFeedManager.setEvent("login");
					try{
						getFeedService().resetIgnoredDownloads();
						SynchronizerManager synchronizerManager = SynchronizerManager.getInstance();					
						if (!synchronizerManager.isAlive()) {
							synchronizerManager.start();
						}
						DownloadManager.getInstance();
						// Updates paused by a logout go on with the next login.
						updateFeedManager.resume();
					}
					catch(DataAccessException e){
						Logger.log(1, this, e.toString());
					}
				}
				if (event.equals("SetCurrentAccount")) {
					updateFeedManager.setEvent("setCurrentAccount");
				}
				// Both Login and SetCurrentAccount end here: in conciliation mode the local data
				// is rebuilt, and otherwise the synchronizer is unstopped and reconnected.
				if (MobileLibraryFactory.getInstance().isConciliationMode()){
					conciliateSubscribedFeeds();
				}else{
					SynchronizerManager synchronizerManager = SynchronizerManager.getInstance();					
					synchronizerManager.setStop(false);
					synchronizerManager.reconnect();	
				}
					
			}
			else if (event.equals("PoisonPill")) {
				// dataContainer must be a List with the subscriber id at index 0 and the account
				// code at index 1; each feed subscribed under that pair is passed to poisonPill.
				List<String> params = (List<String>) dataContainer;
				String subscriberId = params.get(0);
				String accountCode = params.get(1);
				try {
					SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
					ArrayList<Feed> feeds = subscribedFeedDAO.findFeeds(subscriberId, accountCode);
					for (int i = 0; i < feeds.size(); i++) {
						Feed feed = feeds.get(i);
						FeedServiceSync.getInstance().poisonPill(feed);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}else if (event.equals("EnteredBackground")) {
				// Nothing to do when entering the background
			}			
			else if (event.equals("EnteredForeground")) {
				// Returning to the foreground only unstops and reconnects the synchronizer;
				// downloads and updates are not resumed here.
				SynchronizerManager synchronizerManager = SynchronizerManager.getInstance();					
				synchronizerManager.setStop(false);	
				synchronizerManager.reconnect();
			}			
			else if (event.equals("Logout")) {
				SynchronizerManager synchronizerManager = SynchronizerManager.getInstance();					
				// The synchronizer stop is set on the calling thread, while the download and
				// update pauses run on their own thread, so handleEvent does not wait for them.
				synchronizerManager.setStop(true);	
				Thread t = new Thread("DownloadManagerPause") {
					public void run() {
						DownloadManager.getInstance().pause();
						UpdateFeedManager.getInstance().pause();
					}
				};
				t.start();
			}
		}
	}

	public void conciliateSubscribedFeeds() {
		// The synchronizer is stopped before the local tables are dropped. If clearData throws,
		// conciliate is never started and the synchronizer is let run again.
		SynchronizerManager.getInstance().setStop(true);
		try {
			clearData();
			conciliate();
		} catch (Exception e) {
			e.printStackTrace();
			SynchronizerManager.getInstance().setStop(false);
		}
	}

	public void dependencyInjection(Object dependency) {
		// Expects a Hashtable whose "proxy" entry holds the Proxy used to create the hub sync
		// communication.
		Hashtable<String, Object> injections = (Hashtable<String, Object>) dependency;
		Proxy proxy = (Proxy) injections.get("proxy");
		CommunicationFeedingHubSync.create(proxy);
	}

	public boolean isInitialized() {
		return startupFlag;
	}

	public Module getModule() {
		return this;
	}
	
	public boolean isLiteContetManagement() {
		return liteContetManagement;
	}

	public boolean isRealTimeFeeds() {
		return realTimeFeeds;
	}

	public boolean isVirtualTables() {
		return virtualTables;
	}

	public FeedServiceSync getFeedService() {
		return FeedServiceSync.getInstance();
	}

	/**
	 * Each getter of this form reads the preference only when the static field is null and then
	 * caches the result, which may itself be null if the key was never stored.
	 */
	public String getFeedsBatchSize() {
		if(feedsBatchSize == null){
			SharedPreferences session = context
			.getSharedPreferences("Session", Context.MODE_PRIVATE);
			feedsBatchSize = session.getString("feedsBatchSize", null);
		}
		
		return feedsBatchSize;
	}

	public String getFeedsDefaultBatchSize() {
		if(feedsDefaultBatchSize == null){
			SharedPreferences session = context
			.getSharedPreferences("Session", Context.MODE_PRIVATE);
			feedsDefaultBatchSize = session.getString("feedsDefaultBatchSize", null);
		}
		
		return feedsDefaultBatchSize;
	}

	public String getSleepTimeForSizeNotifications() {
		if(sleepTimeForSizeNotifications == null){
			SharedPreferences session = context
			.getSharedPreferences("Session", Context.MODE_PRIVATE);
			sleepTimeForSizeNotifications = session.getString("sleepTimeForSizeNotifications", null);
		}
		
		return sleepTimeForSizeNotifications;
	}
	
	public String getAlternativeCDN() {
		if(alternativeCDN == null){
			SharedPreferences session = context
			.getSharedPreferences("Session", Context.MODE_PRIVATE);
			alternativeCDN = session.getString("alternativeCDN", null);
		}
		
		return alternativeCDN;
	}
	
	/**
	 * Missing, empty or non-"true" values give false; the key's default here is "false".
	 */
	public boolean ignoreNochecksumDowns() {
		if(lfdk_ignore_nochecksumdowns == null){
			SharedPreferences session = context
			.getSharedPreferences("Session", Context.MODE_PRIVATE);
			lfdk_ignore_nochecksumdowns = session.getString("lfdkIgnoreNochecksumdowns", "false");
		}			
		return Boolean.valueOf((lfdk_ignore_nochecksumdowns.equals(""))?"false":lfdk_ignore_nochecksumdowns).booleanValue();
	}	
	
	/**
	 * A missing key or an empty value gives true; any other value except "true" in any case gives
	 * false.
	 */
	public boolean persistVt() {
		if(lfdk_vt_persistence == null){
			SharedPreferences session = context
			.getSharedPreferences("Session", Context.MODE_PRIVATE);
			lfdk_vt_persistence = session.getString("lfdkVtPersistence", "true");
		}
		return Boolean.valueOf((lfdk_vt_persistence.equals(""))?"true":lfdk_vt_persistence).booleanValue();
	}

	/**
	 * Every statement uses IF NOT EXISTS, so running them again leaves existing tables and rows
	 * untouched; the composite keys allow one row per feed and subscriber, or per feed, asset and
	 * subscriber.
	 */
	public String[] getDBTableCreate() {
		String[] sqlCreate = {
				"CREATE TABLE IF NOT EXISTS Feeds (idFeed TEXT PRIMARY KEY, sequenceNumber TEXT, name TEXT, description TEXT," +
				" type TEXT, lastSynchedAt TEXT, optimized INTEGER)",
				
				"CREATE TABLE IF NOT EXISTS SubscribedFeeds (idFeed TEXT, accountCode TEXT, subscriberId TEXT, isManaged INTEGER, onDemand INTEGER, download INTEGER, onlyWifi INTEGER, " +
				" PRIMARY KEY (idFeed, subscriberId))",
				
				"CREATE TABLE IF NOT EXISTS AssetsDownload (feedId TEXT,assetId TEXT,checkIn NUMERIC ," +
				"failedCount INTEGER, url TEXT,feedEntry TEXT, onDemand INTEGER, subscriberId TEXT, accessible INTEGER, downloable INTEGER, onlyWifi INTEGER, optimized INTEGER, size NUMERIC, checksum TEXT, PRIMARY KEY (feedId, assetId, subscriberId))",

				"CREATE TABLE IF NOT EXISTS AssetsVisibility (feedId TEXT, assetId TEXT, subscriberId TEXT, visibility INTEGER, PRIMARY KEY(feedId, assetId, subscriberId))",
				
				"CREATE TABLE IF NOT EXISTS Configuration (key TEXT, value TEXT)"
				
		};

		return sqlCreate;
	}

	/**
	 * Returns null and supplies no update statements.
	 */
	public String[] getDBTableUpdate() {
		return null;
	}
	
	/**
	 * Loads "leapconfig.prop" from the app's assets; on an IOException the stack trace is printed
	 * and the Properties are returned empty or partly filled.
	 */
	public Properties loadProperties() {

		Resources resources = context.getResources();
		AssetManager assetManager = resources.getAssets();
		Properties properties = new Properties();

		try {
			InputStream inputStream = assetManager.open("leapconfig.prop");
			try {
				properties.load(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return properties;
	}

	public String getUrlWebSocket() {
		if(urlWebSocket == null){
			SharedPreferences session = context
			.getSharedPreferences("Session", Context.MODE_PRIVATE);
			urlWebSocket = session.getString("urlWebSocket", null);
		}
		
		return urlWebSocket;
	}

	/**
	 * The setters change only the static fields shared by all instances and do not write to
	 * "Session"; the next startup overwrites them from its config.
	 */
	public void setUrlWebSocket(String urlWebSocket) {
		FeedingModuleManagerImpl.urlWebSocket = urlWebSocket;
	}

	public void setFeedsBatchSize(String feedsBatchSize) {
		FeedingModuleManagerImpl.feedsBatchSize = feedsBatchSize;
	}

	public void setFeedsDefaultBatchSize(String feedsDefaultBatchSize) {
		FeedingModuleManagerImpl.feedsDefaultBatchSize = feedsDefaultBatchSize;
	}

	public void setSleepTimeForSizeNotifications(
			String sleepTimeForSizeNotifications) {
		FeedingModuleManagerImpl.sleepTimeForSizeNotifications = sleepTimeForSizeNotifications;
	}
	public void setAlternativeCDN(String alternativeCDN) {
		FeedingModuleManagerImpl.alternativeCDN = alternativeCDN;
	}
	public static void setLogMode(boolean isLogMode){
		FeedingModuleManagerImpl.logMode = isLogMode;
	}

	/**
	 * Null until startup has run.
	 */
	@Override
	public Context getContext() {
		return context;
	}
	
	/**
	 * Appends the text plus "\r\n" to sinclog.txt in the external storage root; createNewFile
	 * leaves an existing file unchanged, getBytes uses the platform default charset, and any
	 * failure is only printed.
	 */
	public static void writeSyncLog(String content){
	  try{
	    content += "\r\n";
	    String filePath = Environment.getExternalStorageDirectory() + "/sinclog.txt";
	    File file = new File(filePath);
	    file.createNewFile();
	    if(file.exists()){
	      OutputStream fo = new FileOutputStream(file,true);
	      fo.write(content.getBytes());
	      fo.close();
	    }
	  }catch (Exception e){
	    e.printStackTrace();
	  }
	}
	/**
	 * Works the same way as writeSyncLog, but appends to downlog.txt.
	 */
	public static void writeDownLog(String content){
		  try{
		    content += "\r\n";
		    String filePath = Environment.getExternalStorageDirectory() + "/downlog.txt";
		    File file = new File(filePath);
		    file.createNewFile();
		    if(file.exists()){
		      OutputStream fo = new FileOutputStream(file,true);
		      fo.write(content.getBytes());
		      fo.close();
		    }
		  }catch (Exception e){
		    e.printStackTrace();
		  }
		}
	/**
	 * Opening a PrintWriter on a path creates or truncates the file, so each log is left empty; if
	 * the first file fails, the second is not attempted.
	 */
	public static void cleanLogs(){
	  	try{
		  String filePath = Environment.getExternalStorageDirectory() + "/sinclog.txt";
		  PrintWriter writer = new PrintWriter(filePath);
		  writer.print("");
		  writer.close();
		  filePath = Environment.getExternalStorageDirectory() + "/downlog.txt";
		  writer = new PrintWriter(filePath);
		  writer.print("");
		  writer.close();
	  	}catch (Exception e){
		    e.printStackTrace();
		}
	}



}
