/*
 * Keeps an in-memory list of inbox messages for the current subscriber, built from the asset rows
 * of one feed whose id is derived in prepare, and pushes count and unread snapshots to observers
 * on the main thread. The constructor hands this module to the director. prepare registers the
 * LiteContentM module and a MessagesListener. notifyLogin then stores the subscriber, rebuilds the
 * list and queues a subscription on the Executor if the feed is not yet subscribed. Feed entries
 * arrive through the listener into receiveChange, which writes the asset through the content
 * provider, rebuilds the list and notifies. Every access to the shared list happens in code
 * synchronized on this instance.
 */
package com.nordenia.stencil.lib.core.messages;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.Module;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MessagesServiceImpl extends Module implements MessagesService {
	
	public static final String DOMAIN = "StencilMessages";
	private static final int PRIORITY = 1;
	private static final Logger LOG = LoggerFactory.getLogger(MessagesServiceImpl.class);

	/**
	 * Appended to the configured prefix in prepare to form the feed name: prefix "Demo" gives
	 * "Demo_Messages", which FeedUtil.name2Id then turns into the feed id.
	 */
	private static final String SUFFIX_MESSAGES = "_Messages";
	
	@Inject
	private Context context;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private FeedingModuleManager feedingModuleManager;

	@Inject
	private MessagingModuleManager messagingModuleManager;

	@Inject
	private LiteContentMModuleManager liteContentMModuleManager;

	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;

	@Inject
	private Executor executor;

	/**
	 * Null until prepare runs; isMessagesFeed compares against it, so entries arriving earlier
	 * match no feed and are ignored.
	 */
	private String messagesFeedId;

	private final String configAccountCode;
	private final String configFeedPrefix;
	private String sendSuggestionMail;
	private String suggestionMessageType;
	private boolean autoAcceptOnDemand;

	private StencilObservable observable = new StencilObservable();
	/**
	 * Bound to the main looper, so every observer notification posted through it runs on the UI
	 * thread whichever thread produced the change.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Guarded by this instance's monitor: reloadMessages rebuilds it, the count and unread checks
     * read it, and getMessages hands out copies.
     */
    private List<Messages> messages = new ArrayList<Messages>();
    private StencilObservable observableFeeds = new StencilObservable();

	/**
	 * Set by notifyLogin, or filled lazily from the current profile by hasUnreadedMessages; until
	 * then the read-state queries receive null.
	 */
	private String subscriberId;

	@Inject
	public MessagesServiceImpl(DirectorService director, Application application) {
		super(PRIORITY);
		director.addModule(this);
		
		configAccountCode = application.getString(R.string.ACCOUNT_CODE);
		configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		sendSuggestionMail = application.getString(R.string.SUGGESTION_DEFAULT_EMAIL);
		suggestionMessageType = application.getString(R.string.SUGGESTION_MESSAGETYPE);
		// Boolean.valueOf is true only for the text "true" in any letter case; any other value,
		// including null, turns off auto-accept of on-demand content.
		autoAcceptOnDemand = Boolean.valueOf(application.getString(R.bool.AUTOACCEPT_ONDEMAND));
	}

	@Override
	public void prepare() {
		// Registrar el módulo LiteContentM en el MobileLibrary
		mobileLibraryManager.registerModule(liteContentMModuleManager);
			
		// Preparar el listener para los formatos de LiteContentM
		MessagesListener messagesListener = new MessagesListener(this);
		liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(messagesListener);
		
		// Calcula idFeed del buzon
		String feedName = configFeedPrefix + SUFFIX_MESSAGES;
		messagesFeedId = FeedUtil.name2Id(feedName);
	}
	
	@Override
	public void notifyLogin(String subscriberId) {
		this.subscriberId = subscriberId;
		reloadMessages();
		checkSubscriptions();
	}

	/**
	 * A failed lookup is treated as an empty list, so the feed counts as unsubscribed and a
	 * subscription is queued; a duplicate request is absorbed by the command's own error-code
	 * handling.
	 */
	private void checkSubscriptions() {
		FeedVOList subscribedFeedList;
		try {
			//Obtener los feeds suscritos
			subscribedFeedList = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		} 
		catch (LeapException e) {
			subscribedFeedList = new FeedVOList();
		}		
		//Suscribir a Mensajes
		if (!FeedUtil.isFeedIdSubscribed(messagesFeedId, subscribedFeedList)) {
			subscribeToFeed(messagesFeedId, "Document");
		}
	}

	/**
	 * Only queues the command; the subscription happens later on the Executor's thread, so this
	 * returns before the feed is actually subscribed.
	 */
	private void subscribeToFeed(String feedId, String feedType) {
		FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
		SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(feedServiceSync, feedId, feedType);
		executor.add(subscribeCmd);
	}

	/**
	 * Deletes the stored read marks of message entries for the given subscriber; it neither
	 * rebuilds the list nor notifies, so counts refresh only on the next reload.
	 */
	@Override
	public void executePoissonPill(String subscriberId) {
		SQLiteDatabase db =	dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO = new ReadedDAOImpl(db);
		readedDAO.deleteByPoissonPill(ReadedTableInfo.MESSAGE, subscriberId);
	}

	/**
	 * Notifies right away so the new observer gets current counts, though every other registered
	 * observer is notified again as well.
	 */
	@Override
	public void registerObserver(Observer observer) {
		observable.addObserver(observer);
		notifyChangeData();
	}

	@Override
	public void unregisterObserver(Observer observer) {
		observable.deleteObserver(observer);
	}
	
	/**
	 * Counts are computed on the calling thread. Only setChanged and notifyObservers are deferred
	 * to the main looper.
	 */
	private void notifyChangeData() {
		final int cnt = countMessages();
		final boolean hasUnreaded = hasUnreadedMessages();
		// The snapshot is built before posting, so observers see the values from this call even if
		// the list changes before the runnable runs.
		final Notification notification = MessagesNotification.newInstance(cnt, hasUnreaded);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				observable.setChanged();
				observable.notifyObservers(notification);
			}
		});
	}

	/**
	 * Acts only for the messages feed and only when auto-accept is configured; the download
	 * request runs synchronously on the caller's thread, and a LeapException is logged, not
	 * rethrown.
	 */
	public void receiveOnDemandContent(FeedVO feedVO) {
		String feedId = feedVO.getIdFeed();
		if(isMessagesFeed(feedId) && autoAcceptOnDemand) {
			FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();

			LOG.debug("Activation to feed '{}' successful", feedId);
			try {
				feedServiceSync.downloadOnDemandFeed(feedId, true, feedVO.getType());
			} catch (LeapException e) {
				LOG.error("Activation to feed '" + feedId + "' failed", e);
			}
		}
	}

	@Override
	public synchronized int countMessages() {
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
		// Unread count is the list size minus the stored read marks: 5 messages with 2 read gives
		// 3.
		return messages.size() - readedDAO.countReadedEntities(ReadedTableInfo.MESSAGE, subscriberId); 
	}

	private boolean isMessagesFeed(String feedId) {
		return feedId.equals(messagesFeedId);
	}

	/**
	 * Applies one library change for the messages feed to the asset table through the content
	 * provider, then rebuilds the list and notifies observers; entries for other feeds are dropped
	 * before any work.
	 */
	void receiveChange(FeedEntryLiteContentMVO feedEntry) {
		
		//¿Es mensajes?
		if (!isMessagesFeed(feedEntry.getFeedId()))
			return;
		
		//Construir Uris necesarias
		StencilContentUri uri = new StencilContentUri(context);

		//Obtiene FeedEntry
		AssetContentVO asset =  feedEntry.getDocumentContent();
		
		// A first rebuild outside the block; the block below then performs the write, the second
		// rebuild and the notification under one lock, so synchronized readers of the list cannot
		// interleave between them.
		reloadMessages();
		
		synchronized (this) {
			FeedEntryVO feedEntryVO = getFeedEntryVO(feedEntry);

			// 0 = insertar, 1 = actualizar, 2 = eliminar, 3 = actualizar metadatos
			switch(asset.getAction()) {
				// An action outside 0 to 3 matches no case: nothing is written, but the list is
				// still rebuilt and observers are notified.
				case 0: {
					
					//Agregar registro
					ContentValues valuesInsert = FeedUtil.loadAsset(feedEntry);
					context.getContentResolver().insert(uri.getAssetUri(), valuesInsert);
					break;
				}
				case 1: {
					
					//Actualizar registro
					ContentValues valuesUpdate = FeedUtil.loadAsset(feedEntry);
					String selectUpdate = "feedid=? AND assetid=?";
					String[] selectArgsUpdate = new String[] {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
					context.getContentResolver().update(uri.getAssetUri(), valuesUpdate, selectUpdate, selectArgsUpdate);
					break;
				}
				case 2: {
					
					//Eliminar registro
					String selectDelete = "feedid=? AND assetid=?";
					String[] selectArgsDelete = new String[] {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
					context.getContentResolver().delete(uri.getAssetUri(), selectDelete, selectArgsDelete);
					break;
				}
				// Metadata changes are written exactly like a full update, replacing the loaded
				// values of the row with the same feed and asset id.
				case 3: {
					
					//Actualizar registro
					ContentValues valuesMetadata = FeedUtil.loadAsset(feedEntry);
					String selectMetadata = "feedid=? AND assetid=?";
					String[] selectArgsMetadata = new String[] {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
					context.getContentResolver().update(uri.getAssetUri(), valuesMetadata, selectMetadata, selectArgsMetadata);
					break;
				}
			}
			//Una vez actualizado, solicitarla de nuevo
		    reloadMessages();
			
			notifyChangeData();
		}
	}
	
    /**
     * Clears and refills the list from the asset table for the messages feed, limited by the
     * stored clearances setting. It skips assets whose custom3 holds a future StartAt and tags
     * each kept asset with its read state for the current subscriber. Java monitors are reentrant,
     * so the other synchronized methods here can call it.
     */
    private synchronized void reloadMessages() {
    	messages.clear();
    	SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
    	AssetsDAO assetsDAO = new AssetsDAOImp(db);
    	String accountClearances = new SettingsDAOImp(db).getValue("clearances");
    	List<Asset> assets = assetsDAO.getAssetsList(messagesFeedId, accountClearances);
    	for(Asset asset: assets) {
    		if(!isStartAtUpper(asset.getCustom3())) {
	    		ReadedDAO readedDAO = new ReadedDAOImpl(db);
	    		boolean idReaded = readedDAO.isReaded(ReadedTableInfo.MESSAGE, asset.getAssetId(), subscriberId);
	    		messages.add(Messages.create(asset, idReaded));
    		}
    	}
    }

    @Override
	public synchronized List<Messages> getMessages() {
    	// Returns a copy so callers can iterate while receiveChange rebuilds the shared list.
    	return new ArrayList<Messages>(messages);
    }

	@Override
	public synchronized void setAsReaded(String messageId) {
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        readedDAO.markAsReaded(ReadedTableInfo.MESSAGE, messageId, subscriberId);
        // Rebuilds so each message's read flag reflects the new mark before observers are told.
        reloadMessages();
        notifyChangeData();
	}
	
	@Override
    public synchronized boolean hasUnreadedMessages() {
		// If the profile lookup fails, subscriberId stays null and the comparison below runs for a
		// null subscriber.
		if (subscriberId == null) {
			try {
				subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().getSubscriberId();
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
    	// True when messages outnumber read marks: 5 > 2 is true, while 2 read out of 2 gives
    	// false.
    	return messages.size() > readedDAO.countReadedEntities(ReadedTableInfo.MESSAGE, subscriberId);
    }

	/**
	 * Strips "StartAt:" and parses the rest as year-month-day, returning true only when that date
	 * is later than now. The parsed date falls at midnight, so a start date of today already
	 * counts as reached. Text that contains "StartAt" without the colon, or any unparsable date,
	 * prints a stack trace and returns false.
	 */
	private static boolean isStartAtUpper(String startAt) {
		if(startAt.contains("StartAt")) {
    		String sDate = startAt.replace("StartAt:", "");
    		sDate = sDate.trim();
    		Date currentDate = new Date();
			try {
				Date dateStartAt = new SimpleDateFormat("yyy-MM-dd").parse(sDate);
				
				if(dateStartAt.getTime() > currentDate.getTime()) {
					return true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}
		return false;
	}
	
	private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntry) {
		FeedEntryVO feedEntryVO = new FeedEntryVO();
		feedEntryVO.setIdFeedEntry(feedEntry.getIdFeedEntry());
		feedEntryVO.setFeedId(feedEntry.getFeedId());
		feedEntryVO.setAssetContent(feedEntry.getDocumentContent());
		return feedEntryVO;
	}

	@Override
	public boolean sendSugesstions(String suggestions) {
		boolean sent = false;

		// Keeps only the low 32 bits of the current time in milliseconds as the seed for the
		// message GUID.
		long uid = System.currentTimeMillis() % 0x100000000L;
		String id = new GUID(uid).toString();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sender", sendSuggestionMail);
			jsonObject.put("message", suggestions);

			SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
			subscriberMessageVO.setId(id);
			// Plain concatenation: account code "AB" and message type "SUG" give "ABSUG".
			String fullMessageType = configAccountCode + suggestionMessageType;
			subscriberMessageVO.setMessageType(fullMessageType);
			subscriberMessageVO.setTtl(0);
			subscriberMessageVO.setMessageEncoding("json");
			subscriberMessageVO.setContent(jsonObject.toString());
			subscriberMessageVO.setPostedAt(new Date());
			// Any messaging service that is not a MessagingServiceImpl throws ClassCastException
			// here, which neither catch clause handles.
			MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
			messagingService.sendMessage(subscriberMessageVO);
			// Reached only if sendMessage returned without a LeapException, so true means the send
			// call completed, not that delivery was confirmed.
			sent = true;

		} catch (JSONException e) {
			LOG.error("answerPoll: exception parsing json: {}", e.getMessage());
		} catch (LeapException e) {
			LOG.error("sendMessageFailed: {}", e.getDescription());
		}
		return sent;
	}
	
	/**
	 * Unlike registerObserver, registering here sends nothing; feed observers hear only from later
	 * receiveFeedUpdate calls.
	 */
	@Override
	public void registerFeedsObserver(java.util.Observer observer) {
		observableFeeds.addObserver(observer);
	}
	
	@Override
	public void unregisterFeedsObserver(java.util.Observer observer) {
		observableFeeds.deleteObserver(observer);
	}

	public void receiveFeedUpdate(final StatusFeed statusFeed) {
		// As in notifyChangeData: the change is flagged and delivered later on the main thread,
		// with the status object passed through unchanged.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				observableFeeds.setChanged();
				observableFeeds.notifyObservers(statusFeed);
			}
		});
	}


    /**
     * Immutable snapshot handed to observers; notifyChangeData uses only the two-argument factory.
     */
    static class MessagesNotification implements Notification {

        private int count;
        private boolean unread;
        private boolean downloading;
        private String downloadingName;
        private float downloadingPercentage;

        public MessagesNotification(int count, boolean unread, boolean downloading, String downloadingName, float downloadingPercentage) {
            this.count = count;
            this.unread = unread;
            this.downloading = downloading;
            this.downloadingName = downloadingName;
            this.downloadingPercentage = downloadingPercentage;
        }

        public static MessagesNotification newInstance(int count, boolean hasUnreaded) {
            return new MessagesNotification(count, hasUnreaded, false, null, 0);
        }

        /**
         * Sets downloading to true, while the two-argument factory sets it false with a null name
         * and zero percentage.
         */
        public static MessagesNotification newInstance(int count, boolean hasUnreaded, String downloadingName, float downloadingPercentage) {
            return new MessagesNotification(count, hasUnreaded, true, downloadingName, downloadingPercentage);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean hasUnread() {
            return unread;
        }

        @Override
        public boolean isDownloading() {
            return downloading;
        }

        @Override
        public String getDownloadingName() {
            return downloadingName;
        }

        @Override
        public float getDownloadingPercentage() {
            return downloadingPercentage;
        }

    }

}
