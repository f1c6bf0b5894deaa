/*
 * Connects the app to two configuration feeds named from a configured prefix: a settings table
 * feed read through the virtual tables service and a brand document feed read through the lite
 * content service. prepare registers the library modules and one shared listener and derives both
 * feed ids; notifyLogin then subscribes to whichever feed is not yet subscribed and reloads
 * settings. Change handlers filter incoming entries by feed id, write brand asset changes into the
 * asset content provider, and rebuild the in-memory settings list from the settings table. Feed
 * status updates go to a separate set of observers on the main thread, and the enrollment terms
 * file is looked up by device language among stored assets.
 */
package com.nordenia.stencil.lib.core.commons;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with the director at construction with priority 1, so the director drives prepare and
 * notifyLogin on this instance.
 */
class CommonsServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements CommonsService {

  private static final int PRIORITY = 1;
  /**
   * Read once from resources in the constructor; both feed names are this prefix plus a fixed
   * suffix.
   */
  private final String configFeedPrefix;
  private static final String SUFFIX_SETTINGS = "_Settings";
  private static final String SUFFIX_BRAND = "_Brand";
  private static final String ENROLL_TERMS_CONDITIONS_EN = "enroll_terms_conditions_en.html";
  private static final String ENROLL_TERMS_CONDITIONS_ES = "enroll_terms_conditions_es.html";
  /**
   * Null until prepare runs; isSettingsFeed and isBrandFeed call equals on these ids, so no change
   * handler may run before prepare.
   */
  private String commonsSettingsFeedId;
  private String commonsSettingsFeedName;
  private String commonsBrandFeedId;
  private String commonsBrandFeedName;
  /**
   * Parsed with Boolean.valueOf, so only the text "true" in any letter case enables it and
   * anything else leaves auto-accept off.
   */
  private boolean autoAcceptOnDemand;
  private static final Logger LOG = LoggerFactory.getLogger(CommonsServiceImpl.class);
  /**
   * Holds the settings observers; observableFeeds below is a separate set that only receives feed
   * status updates.
   */
  private StencilObservable observable = new StencilObservable();
  @Inject
  private MobileLibraryManager mobileLibraryManager;
  @Inject
  private VirtualTablesModuleManager virtualTablesModuleManager;
  @Inject
  private LiteContentMModuleManager liteContentMModuleManager;
  @Inject
  private ClickthroughModuleManager clickthroughModuleManager;
  @Inject
  private FeedingModuleManager feedingModuleManager;
  @Inject
  private Executor executor;
  private Application application;
  @Inject
  private DatabaseOpenHelper dataBaseOpenHelper;
  /**
   * Replaced as a whole by reloadSettings rather than edited in place, so a caller holding the old
   * list keeps a consistent snapshot.
   */
  private List<Setting> settings;
  // Handler for observing feeds
  private final Handler handler = new Handler(Looper.getMainLooper());
  private StencilObservable observableFeeds = new StencilObservable();

  @Inject
  public CommonsServiceImpl(DirectorService director, Application app) {
    super(PRIORITY);
    this.settings = new ArrayList<Setting>();
    director.addModule(this);
    this.application = app;
    this.configFeedPrefix = this.application.getString(R.string.FEED_PREFIX);
    // The boolean resource is read as a string, which gives "true" or "false" for Boolean.valueOf
    // to parse.
    this.autoAcceptOnDemand = Boolean.valueOf(this.application.getString(R.bool.AUTOACCEPT_ONDEMAND));
  }

  @Override
  public void prepare() {
    // Modules are registered before listeners are attached to their services, and the feed ids are
    // derived last from the prefix.
    mobileLibraryManager.registerModule(liteContentMModuleManager);
    mobileLibraryManager.registerModule(virtualTablesModuleManager);
    mobileLibraryManager.registerModule(clickthroughModuleManager);
    final CommonsListener commonsListener = new CommonsListener(this);
    liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(commonsListener);
    virtualTablesModuleManager.getVirtualTablesService().registerVitualTablesListener(commonsListener);
    // For example, a prefix of "Acme" gives "Acme_Settings" and "Acme_Brand", which
    // FeedUtil.name2Id turns into the ids compared against incoming feeds.
    this.commonsSettingsFeedName = this.configFeedPrefix + SUFFIX_SETTINGS;
    this.commonsSettingsFeedId = FeedUtil.name2Id(this.commonsSettingsFeedName);
    this.commonsBrandFeedName = this.configFeedPrefix + SUFFIX_BRAND;
    this.commonsBrandFeedId = FeedUtil.name2Id(this.commonsBrandFeedName);
  }

  @Override
  public void notifyLogin(String subscriberId) {
    FeedVOList feedVOList;
    try {
      // If the subscribed list can't be retrieved it is treated as empty, so the settings feed is
      // subscribed again rather than skipped.
      feedVOList = virtualTablesModuleManager.getVirtualTablesService().retrieveSubscribedTableFeeds();
    } catch (LeapException e) {
      feedVOList = new FeedVOList();
    }
    // The settings feed is a table feed, checked against virtual table subscriptions; the brand
    // feed below is a document feed, checked against lite content subscriptions.
    if (!FeedUtil.isFeedIdSubscribed(this.commonsSettingsFeedId, feedVOList)) {
      subscribeToFeed(this.commonsSettingsFeedId, "Table");
    }
    try {
      feedVOList = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
    } catch (LeapException e) {
      feedVOList = new FeedVOList();
    }
    if (!FeedUtil.isFeedIdSubscribed(this.commonsBrandFeedId, feedVOList)) {
      subscribeToFeed(this.commonsBrandFeedId, "Document");
    }
    // Reloads settings even when subscriptions were only just queued, so the list reflects
    // whatever the table already holds.
    notifyChangeData();
  }

  @Override
  public void executePoissonPill(String subscriberId) {
  }

  /**
   * The subscription is not made inline but handed to the executor as a command carrying the feed
   * service, id and type.
   */
  private void subscribeToFeed(String feedId, String feedType) {
    final FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
    final SubscribeToFeedCommand subscribeCmd =
        new SubscribeToFeedCommand(feedServiceSync, feedId, feedType);
    executor.add(subscribeCmd);
  }

  /**
   * The type argument is not used; every observer joins the same observable and settings are
   * reloaded at once.
   */
  public void registerObserver(final Type type, Observer observer) {
    observable.addObserver(observer);
    notifyChangeData();
  }

  public void unregisterObserver(Type type, Observer observer) {
    observable.deleteObserver(observer);
  }

  /**
   * Rebuilds the settings list from the table and then flags the settings observable as changed.
   */
  void notifyChangeData() {
    reloadSettings();
    observable.setChanged();
  }

  private boolean isSettingsFeed(String feedId) {
    return commonsSettingsFeedId.equals(feedId);
  }

  private boolean isBrandFeed(String feedId) {
    return commonsBrandFeedId.equals(feedId);
  }

  void receiveChangeTable(FeedEntryVTablesVO vo, FeedVO feedVO) {
    // Only changes on the subscribed settings feed are relevant
    if (isSettingsFeed(feedVO.getIdFeed())) {
      notifyChangeData();
    }
  }

  void receiveChangeAsset(FeedEntryLiteContentMVO voEntry) {
    // Only changes on the subscribed brand feed are relevant
    if (isBrandFeed(voEntry.getFeedId())) {
      // The asset is written to the content provider before settings are reloaded.
      receiveChange(voEntry);
      notifyChangeData();
    }
  }

  /**
   * Maps the entry's action code onto content provider calls for the asset URI, keyed by feed id
   * and asset id. Holds the lock on this, the same monitor that getSettings uses, so a change and
   * a settings read never overlap.
   */
  void receiveChange(FeedEntryLiteContentMVO feedEntry) {
    AssetContentVO asset = feedEntry.getDocumentContent();
    synchronized (this) {
      final StencilContentUri contentUri = new StencilContentUri(application);
      // Built only to supply the feed id and asset id for the where arguments of update and
      // delete.
      final FeedEntryVO feedEntryVO = getFeedEntryVO(feedEntry);
      switch (asset.getAction()) {
        case 0: // upload
          final ContentValues values = FeedUtil.loadAsset(feedEntry);
          application.getContentResolver().insert(contentUri.getAssetUri(), values);
          break;
        // Update and metadata actions run the same update with freshly loaded values; only upload
        // inserts a new row.
        case 1: // update
          final ContentValues content = FeedUtil.loadAsset(feedEntry);
          final String query = "feedid=? AND assetid=?";
          final String[] params = {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()};
          application.getContentResolver().update(contentUri.getAssetUri(), content, query, params);
          break;
        case 2: // delete
          final String queryDelete = "feedid=? AND assetid=?";
          final String paramsDelete[] = {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()};
          application.getContentResolver().delete(contentUri.getAssetUri(), queryDelete, paramsDelete);
          break;
        case 3: // metadata
          final ContentValues contentValues = FeedUtil.loadAsset(feedEntry);
          final String whereMetadata = "feedid=? AND assetid=?";
          final String[] whereArgsMetadata = {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()};
          application.getContentResolver().update(contentUri.getAssetUri(), contentValues, whereMetadata, whereArgsMetadata);
          break;
        // Unknown action codes are ignored and leave the provider unchanged.
        default:
          break;
      }
    } // synchronize
  }

  private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntry) {
    final FeedEntryVO feedEntryVO = new FeedEntryVO();
    feedEntryVO.setIdFeedEntry(feedEntry.getIdFeedEntry());
    feedEntryVO.setFeedId(feedEntry.getFeedId());
    feedEntryVO.setAssetContent(feedEntry.getDocumentContent());
    return feedEntryVO;
  }


  /**
   * Accept on-demand content
   */
  public void receiveOnDemandContent(FeedVO feedVO) {
    final String feedId = feedVO.getIdFeed();
    // Only the two feeds this module owns are handled; on-demand content for any other feed is
    // ignored here.
    if (isBrandFeed(feedId) || isSettingsFeed(feedId)) {
      // On-demand content is only downloaded automatically when auto-accept is configured
      if(autoAcceptOnDemand) {
        final FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
        LOG.debug("Activation to feed '{}' successful", feedId);
        try {
          // A download failure is logged and swallowed, so the caller never sees the exception.
          feedServiceSync.downloadOnDemandFeed(feedId, true, feedVO.getType());
        } catch (LeapException e) {
          LOG.error("Activation to feed '" + feedId + "' failed", e);
        }
      }
    }
  }

  /**
   * The list is replaced, so if the query fails, settings stay empty until the next reload.
   */
  private void reloadSettings() {
    // Rows are collected in a new list and assigned only once the table has been fully read, so
    // readers never see a half-built list.
    final List<Setting> newSettings = new ArrayList<Setting>();
    TableVO table;
    try {
      table = virtualTablesModuleManager.getVirtualTablesService().queryTable(
          "key,value,type", commonsSettingsFeedId, null, null);
    } catch (LeapException e) {
      LOG.error("Can't query categories", e);
      // On a failed query the settings become an empty list, not null, so callers can iterate
      // without a null check.
      settings = newSettings;
      return;
    }
    while (table.next()) {
      final String key = table.getValue("key").stringValue();
      // Values are URL-encoded to support accented characters
      String value = table.getValue("value").stringValue();
      if(value!=null) {
          // The one-argument decode uses the platform default charset, UTF-8 on Android; for
          // example "Espa%C3%B1a" becomes "España", and any plus sign becomes a space.
          value = URLDecoder.decode(value);
      }
      final String type = table.getValue("type").stringValue();
      newSettings.add(Setting.create(key, value, type));
    }
    // The table is closed only after every row is read, and only on the success path.
    table.close();
    settings = newSettings;
  }

  @Override
  public synchronized List<Setting> getSettings() {
    return settings;
  }


  @Override
  public String getEnrollTermsConditions(String feedId) {
    // The clearances setting is read from the same database and passed on to filter the assets
    // listed for the feed.
    SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
    AssetsDAO assetsDAO = new AssetsDAOImp(db);
    final SettingsDAOImp settingsDAOImp = new SettingsDAOImp(db);
    final String clearances = settingsDAOImp.getValue("clearances");
    List<Asset> assetList = assetsDAO.getAssetsList(feedId, clearances);
    String enrollTermsConditionsFile = null;
    for (Asset asset : assetList) {
      // custom1 holds the file name, optionally prefixed with "key:"
      String value = asset.getCustom1();
      // For example, "terms:enroll_terms_conditions_es.html" has its colon at index 5, so the
      // substring from 6 leaves "enroll_terms_conditions_es.html"; a value without a colon is used
      // as is.
      int index = value.indexOf(":");
      if (index >= 0) {
        value = value.substring(index + 1, value.length());
      }
      // The language is uppercased with the English locale so that "es" and "en" compare as "ES"
      // and "EN" on any device locale.
      String lang = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);
      // The first asset whose file name matches the current language wins and the loop stops
      // there.
      if (lang.equals("ES") && value.equals(ENROLL_TERMS_CONDITIONS_ES)) {
        enrollTermsConditionsFile = asset.getContentPath();
        break;
      } else {
        if (lang.equals("EN") && value.equals(ENROLL_TERMS_CONDITIONS_EN)) {
          enrollTermsConditionsFile = asset.getContentPath();
          break;
        }
      }
    }
    // Null when no asset matches, including on any device language other than Spanish or English.
    return enrollTermsConditionsFile;
  }

  /**
   * Receives a feed update and forwards it to the registered feed observers.
   */
  public void receiveFeedUpdate(final StatusFeed statusFeed) {
    // The changed flag is set and observers are notified on the main looper, so they always run
    // on the UI thread.
    // Callback observable triggers a Runnable. We don't know in what thread the callback is triggered.
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Both calls run inside the posted Runnable, so the changed flag and the notification
        // happen together on the main thread.
        observableFeeds.setChanged();
        observableFeeds.notifyObservers(statusFeed);
      }
    });
  }

  /**
   * Registers a component to receive feed updates.
   * Many components can be registered to receive a feed update.
   */
  @Override
  public void registerFeedsObserver(Observer observer) {
    observableFeeds.addObserver(observer);
  }

  /**
   * Unregisters a component from receiving feed updates.
   */
  @Override
  public void unregisterFeedsObserver(Observer observer) {
    observableFeeds.deleteObserver(observer);
  }

  /**
   * Reconciliation mechanism set the subscription data (feeds data) in the same state that the back-end is.
   *
   * @throws LeapException if the feeds can't be reconciled
   */
  @Override
  public void reconciliate() throws LeapException {
    // Delegates to the lite content service; any LeapException goes straight to the caller.
    liteContentMModuleManager.getLiteContentMService().reconcileSubscribedFeeds();
  }
}
