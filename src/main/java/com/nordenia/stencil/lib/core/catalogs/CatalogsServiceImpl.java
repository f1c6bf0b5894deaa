/*
 * The service registers with the director in its constructor; prepare registers the library
 * modules and one listener given this service, and derives the three feed ids. notifyLogin then
 * records the subscriber, queues a subscription for each feed not yet subscribed and loads the
 * catalogs. The feed ids stay null until prepare runs, so login and every receive method need it
 * to have run first. The catalogs list and the downloads map are shared between feed callbacks and
 * screens under this object's lock. Observers are always notified on the main thread.
 */
package com.nordenia.stencil.lib.core.catalogs;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.PackUtils;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the catalogs feed's assets as an in-memory list of catalogs, with their read marks and
 * downloads in progress, and copies the products and price-list feeds into the products and
 * prices_lists tables that the screens read through the provider.
 *
 * A catalog's custom4 describes a book (a zip of page images): "StartAt:&lt;page&gt;" followed by
 * the flags that apply, separated by ";": Dynamic, DynamicPages, Products, Resources. The columns
 * of the products and price-list feeds are named as the columns of their tables.
 */
class CatalogsServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements CatalogsService {

	private static final int PRIORITY = 1;
	private static final Logger LOG = LoggerFactory.getLogger(CatalogsServiceImpl.class);

	/**
	 * Appended to the FEED_PREFIX string and turned into ids in prepare: a prefix "X" gives the
	 * feed name "X_Catalogs".
	 */
	private static final String SUFFIX_CATALOGS = "_Catalogs";
	private static final String SUFFIX_PRODUCTS = "_Products";
	private static final String SUFFIX_PRICES = "_Prices";

	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private FeedingModuleManager feedingModuleManager;
	@Inject
	private LiteContentMModuleManager liteContentMModuleManager;
	@Inject
	private VirtualTablesModuleManager virtualTablesModuleManager;
	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;
	@Inject
	private Executor executor;

	private final Application application;
	private final String configFeedPrefix;
	private final boolean autoAcceptOnDemand;
	private String catalogsFeedId;
	private String productsFeedId;
	private String pricesFeedId;
	private String subscriberId;

	/**
	 * Replaced whole by reloadCatalogs, never changed in place; readers take it under the lock.
	 */
	private List<Catalog> catalogs = new ArrayList<Catalog>();
	/** Catalogs still downloading, by asset id. */
	private final Map<String, Catalog> downloads = new LinkedHashMap<String, Catalog>();
	/**
	 * The first carries CatalogsNotification counts to the screens, the second StatusFeed updates
	 * of the feeds.
	 */
	private StencilObservable observable = new StencilObservable();
	private StencilObservable observableFeeds = new StencilObservable();
	/**
	 * Feed callbacks may arrive on any thread; posting through this handler runs the observers on
	 * the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Inject
	public CatalogsServiceImpl(DirectorService director, Application application) {
		super(PRIORITY);
		director.addModule(this);
		this.application = application;
		this.configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		// Boolean.valueOf gives true only for the text "true", in any case; any other text turns
		// auto-accept off.
		this.autoAcceptOnDemand = Boolean.valueOf(application.getString(R.bool.AUTOACCEPT_ONDEMAND));
	}

	@Override
	public void prepare() {
		// Both modules are registered with the library before the listener is attached to their
		// services.
		mobileLibraryManager.registerModule(liteContentMModuleManager);
		mobileLibraryManager.registerModule(virtualTablesModuleManager);
		CatalogsListener catalogsListener = new CatalogsListener(this);
		liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(catalogsListener);
		virtualTablesModuleManager.getVirtualTablesService().registerVitualTablesListener(catalogsListener);
		catalogsFeedId = FeedUtil.name2Id(configFeedPrefix + SUFFIX_CATALOGS);
		productsFeedId = FeedUtil.name2Id(configFeedPrefix + SUFFIX_PRODUCTS);
		pricesFeedId = FeedUtil.name2Id(configFeedPrefix + SUFFIX_PRICES);
	}

	@Override
	public void notifyLogin(String subscriberId) {
		this.subscriberId = subscriberId;
		FeedVOList feedVOList;
		try {
			feedVOList = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		} catch (LeapException e) {
			// A failed read counts as no subscriptions, so every missing subscription is queued
			// again.
			feedVOList = new FeedVOList();
		}
		if (!FeedUtil.isFeedIdSubscribed(catalogsFeedId, feedVOList)) {
			subscribeToFeed(catalogsFeedId, "Document");
		}
		try {
			feedVOList = virtualTablesModuleManager.getVirtualTablesService().retrieveSubscribedTableFeeds();
		} catch (LeapException e) {
			feedVOList = new FeedVOList();
		}
		for (String feedId : new String[] {productsFeedId, pricesFeedId}) {
			if (!FeedUtil.isFeedIdSubscribed(feedId, feedVOList)) {
				subscribeToFeed(feedId, "Table");
			}
		}
		// Read marks are per subscriber, so the list is rebuilt once subscriberId is set.
		reloadCatalogs();
		notifyChangeData();
	}

	private void subscribeToFeed(String feedId, String feedType) {
		FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
		// Only queued: login returns before the subscription is done.
		executor.add(new SubscribeToFeedCommand(feedServiceSync, feedId, feedType));
	}

	@Override
	public void executePoissonPill(String subscriberId) {
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		// Deletes this subscriber's catalog read marks.
		new ReadedDAOImpl(db).deleteByPoissonPill(ReadedTableInfo.CATALOG, subscriberId);
	}

	/**
	 * Inserts, updates or deletes the catalog asset (action 0, 1 or 3, 2). A book arrives once its
	 * file is downloaded, and is unpacked beside it for the page viewers.
	 */
	synchronized void receiveChange(FeedEntryLiteContentMVO feedEntry) {
		if (!catalogsFeedId.equals(feedEntry.getFeedId()))
			return;
		AssetContentVO asset = feedEntry.getDocumentContent();
		Uri uri = new StencilContentUri(application).getAssetUri();
		String where = "feedid=? AND assetid=?";
		String[] whereArgs = new String[] {feedEntry.getFeedId(), asset.getAssetId()};
		// Rows are matched on feed id and asset id; a deleted asset also loses its read mark and
		// its unpacked pages.
		switch (asset.getAction()) {
			case 0:
				application.getContentResolver().insert(uri, FeedUtil.loadAsset(feedEntry));
				break;
			case 1:
			case 3:
				application.getContentResolver().update(uri, FeedUtil.loadAsset(feedEntry), where, whereArgs);
				break;
			case 2:
				application.getContentResolver().delete(uri, where, whereArgs);
				new ReadedDAOImpl(dataBaseOpenHelper.getWritableDatabase()).removeEntity(ReadedTableInfo.CATALOG, asset.getName());
				if (asset.getContentPath() != null)
					PackUtils.removeUnpacked(asset.getContentPath());
				break;
		}
		// Action 3 updates the row but does not unpack again; a "book.zip" sent with action 1 is
		// updated, then unpacked.
		if ((asset.getAction() == 0 || asset.getAction() == 1) && asset.getName().endsWith(".zip")) {
			PackUtils.unpackFile(asset.getContentPath());
		}
		// Done for every action, so a finished catalog is not listed twice, once as downloaded and
		// once as downloading.
		downloads.remove(asset.getAssetId());
		reloadCatalogs();
		notifyChangeData();
	}

	/**
	 * Copies the rows of the products and price-list feeds into their tables: action 0 and 1 write
	 * the row (the provider replaces it), 2 deletes it, 4 empties the table.
	 */
	void receiveChange(FeedEntryVTablesVO feedEntry, FeedVO feedVO) {
		Uri uri;
		StencilContentUri contentUri = new StencilContentUri(application);
		if (productsFeedId.equals(feedVO.getIdFeed())) {
			uri = contentUri.getProductUri();
		} else if (pricesFeedId.equals(feedVO.getIdFeed())) {
			uri = contentUri.getPriceUri();
		} else {
			return;
		}
		for (RowChangesVO row : feedEntry.getTableContent().getRowChanges()) {
			switch (row.getAction()) {
				case 0:
				case 1:
					ContentValues values = new ContentValues();
					// The feed's row id becomes the table key, which lets action 2 delete by it.
					values.put("_id", row.getRowId());
					for (RowContentItemVO item : row.getContent()) {
						Object value = item.getValue();
						if (value instanceof Date) {
							// Dates are stored as milliseconds since the epoch; every other value
							// as its text.
							values.put(item.getColumnName(), ((Date) value).getTime());
						} else {
							values.put(item.getColumnName(), item.stringValue());
						}
					}
					application.getContentResolver().insert(uri, values);
					break;
				case 2:
					application.getContentResolver().delete(uri, "_id=?", new String[] {row.getRowId()});
					break;
				// No selection, so every row of the table goes. Actions other than 0, 1, 2 and 4
				// are ignored.
				case 4:
					application.getContentResolver().delete(uri, null, null);
					break;
			}
		}
	}

	/**
	 * Progress of a catalog's download; -1 when it was cancelled or failed.
	 */
	void receiveDownload(final float progress, AssetContentVO asset, FeedVO feed) {
		// Preview images and other feeds give no progress entry.
		if (!catalogsFeedId.equals(feed.getIdFeed()) || isPreview(asset.getName()))
			return;
		final CatalogsNotification notification;
		synchronized (this) {
			// 0.5 stores the catalog with that progress; 1.0 or -1 takes it out of the list of
			// downloads.
			if (progress < 0 || progress >= 1f) {
				downloads.remove(asset.getAssetId());
			} else {
				downloads.put(asset.getAssetId(), Catalog.create(Asset.getAsset(catalogsFeedId, asset), progress, catalogsFeedId, liteContentMModuleManager));
			}
			// Built under the lock so the counts match the map just changed; only the posting
			// happens outside it.
			notification = CatalogsNotification.newInstance(countCatalogs(), hasUnreadedCatalog(), asset.getName(), progress);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				observable.setChanged();
				observable.notifyObservers(notification);
			}
		});
	}

	void receiveOnDemandContent(FeedVO feedVO) {
		String feedId = feedVO.getIdFeed();
		// Only with auto-accept on and only for this service's three feeds; a failure is logged
		// and not retried.
		if (autoAcceptOnDemand && (catalogsFeedId.equals(feedId) || productsFeedId.equals(feedId) || pricesFeedId.equals(feedId))) {
			try {
				feedingModuleManager.getFeedService().downloadOnDemandFeed(feedId, true, feedVO.getType());
			} catch (LeapException e) {
				LOG.error("Activation to feed '" + feedId + "' failed", e);
			}
		}
	}

	void receiveFeedUpdate(final StatusFeed statusFeed) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				observableFeeds.setChanged();
				observableFeeds.notifyObservers(statusFeed);
			}
		});
	}

	/** Preview images of the catalogs travel in the same feed: "FP_book.jpg", "--T--guide.jpg". */
	private static boolean isPreview(String assetName) {
		return assetName.startsWith("FP_") || assetName.startsWith("--T--");
	}

	private synchronized void reloadCatalogs() {
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO = new ReadedDAOImpl(db);
		String accountClearances = new SettingsDAOImp(db).getValue("clearances");
		List<Catalog> loaded = new ArrayList<Catalog>();
		for (Asset asset : new AssetsDAOImp(db).getAssetsList(catalogsFeedId, accountClearances)) {
			if (isPreview(asset.getAssetName()))
				continue;
			// String.valueOf turns a null custom4 into "null", which sets no flag.
			// "StartAt:3;Dynamic;Products" gives Dynamic and Products true; matching is exact, so
			// "DynamicPages" does not set Dynamic.
			List<String> book = Arrays.asList(String.valueOf(asset.getCustom4()).split(";"));
			// Before login subscriberId is null.
			boolean read = readedDAO.isReaded(ReadedTableInfo.CATALOG, asset.getAssetName(), subscriberId);
			loaded.add(Catalog.create(asset, read, book.contains("Dynamic"), book.contains("DynamicPages"),
					book.contains("Products"), book.contains("Resources")));
		}
		catalogs = loaded;
	}

	private void notifyChangeData() {
		// The counts are taken on the calling thread now, so observers see them as they were at
		// this change.
		final Notification notification = CatalogsNotification.newInstance(countCatalogs(), hasUnreadedCatalog());
		handler.post(new Runnable() {
			@Override
			public void run() {
				observable.setChanged();
				observable.notifyObservers(notification);
			}
		});
	}

	@Override
	public void registerFeedsObserver(Observer feedsObserver) {
		observableFeeds.addObserver(feedsObserver);
	}

	@Override
	public void unregisterFeedsObserver(Observer feedsObserver) {
		observableFeeds.deleteObserver(feedsObserver);
	}

	@Override
	public void registerObserver(Observer catalogsObserver) {
		observable.addObserver(catalogsObserver);
		// Every registered observer is notified, so the new one gets the current counts at once
		// and the others get them again.
		notifyChangeData();
	}

	@Override
	public void unregisterObserver(Observer catalogsObserver) {
		observable.deleteObserver(catalogsObserver);
	}

	/**
	 * The catalogs the subscriber has not read, as the other menu counts.
	 */
	@Override
	public synchronized int countCatalogs() {
		// Only downloaded catalogs are counted, not those still downloading.
		int unread = 0;
		for (Catalog catalog : catalogs) {
			if (!catalog.isReaded())
				unread++;
		}
		return unread;
	}

	@Override
	public synchronized Catalog getCatalog(int position) {
		// Positions past the downloaded catalogs point at downloads; an index out of range throws
		// IndexOutOfBoundsException.
		return getCatalogs().get(position);
	}

	/**
	 * The downloaded catalogs, then those still downloading.
	 */
	@Override
	public synchronized List<Catalog> getCatalogs() {
		// A new list, so later reloads do not change what the caller holds.
		List<Catalog> result = new ArrayList<Catalog>(catalogs);
		result.addAll(downloads.values());
		return result;
	}

	/**
	 * Marks the catalog read for the subscriber; the screens pass the catalog's asset name.
	 */
	@Override
	public synchronized void setAsReaded(String name) {
		new ReadedDAOImpl(dataBaseOpenHelper.getWritableDatabase()).markAsReaded(ReadedTableInfo.CATALOG, name, subscriberId);
		// Reloaded and notified so the unread count drops at once.
		reloadCatalogs();
		notifyChangeData();
	}

	@Override
	public synchronized boolean hasUnreadedCatalog() {
		return countCatalogs() > 0;
	}
}
