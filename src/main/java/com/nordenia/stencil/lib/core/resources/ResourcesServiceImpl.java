/*
 * Keeps an in-memory catalog of documents and videos grouped into categories, built from one
 * category table feed and two asset feeds whose ids are derived from a configured prefix. prepare
 * derives those ids and registers a listener, and notifyLogin subscribes to any missing feed and
 * starts a rebuild. Feed callbacks write asset changes through the content resolver and trigger a
 * rebuild on an AsyncTask background thread. While a rebuild runs, readers get snapshots taken
 * under a shared lock. Afterwards a NotifierCommand on the Executor posts per-type notifications
 * to the main thread, and download progress and feed status are relayed to two separate
 * observables there.
 */
package com.nordenia.stencil.lib.core.resources;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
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
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Command;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.CategoryTree;
import com.nordenia.stencil.lib.core.resources.entity.MutableTree;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * prepare must run before notifyLogin or any feed callback, because those compare incoming ids
 * with the feed id fields that prepare sets and are null until then.
 */
class ResourcesServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements ResourcesService {
    private static final int PRIORITY = 1;
    private static final Logger LOG = LoggerFactory.getLogger(ResourcesServiceImpl.class);

    @Inject
    private Context context;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private FeedingModuleManager feedingModuleManager;
    @Inject
    private LiteContentMModuleManager liteContentMModuleManager;
    @Inject
    private VirtualTablesModuleManager virtualTablesModuleManager;
    @Inject
    private Executor executor;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private DatabaseOpenHelper dataBaseOpenHelper;

    /**
     * Each suffix is appended to the configured prefix to form a feed name, which FeedUtil.name2Id
     * turns into the feed id; with prefix "P" the document feed name is "P_ContentDocs".
     */
    private static final String SUFFIX_DOCUMENTS = "_ContentDocs";
    private static final String SUFFIX_VIDEOS = "_ContentVideos";
    private static final String SUFFIX_CATEGORY = "_Category";

    /**
     * Assets whose id starts with this prefix are left out of the catalog, and download
     * notifications label them "THUMBNAIL".
     */
    private static final String THUMBNAIL_PREFIX = "--T--";

    private final String configFeedPrefix;
    public String resourcesDocumentFeedId;
    private String resourcesDocumentFeedName;
    public String resourcesVideoFeedId;
    private String resourcesVideoFeedName;
    private String resourcesCategoryFeedId;
    private String resourcesCategoryFeedName;
    /**
     * Holds one observable per Type value, all created in the constructor, so get never returns
     * null for a non-null Type.
     */
    private Map<Type, StencilObservable> observers;
    /**
     * Contains the categories read from the table feed plus the clones made while assets are
     * loaded; mixedTree is built from its values.
     */
    private Map<String, Category> categories;
    /**
     * Each per-type map starts a rebuild holding only a root category keyed by that type's feed
     * id; categories with assets from that feed are added after it.
     */
    private Map<String, Category> videoCategories;
    private Map<String, Category> documentCategories;
    /**
     * A TreeMap, so entries iterate in category id order; it holds only categories that have at
     * least one non-thumbnail asset.
     */
    private Map<String, Category> documentVideoCategories;

    /**
     * A rebuild replaces each tree with a new instance rather than changing the existing one.
     */
    private CategoryTree mixedTree = new CategoryTree();
    private CategoryTree videoTree = new CategoryTree();
    private CategoryTree documentsTree = new CategoryTree();

    // Snapshots served to readers while the categories and trees are being rebuilt
    private Map<String, Category> oldDocumentCategories;
    private Map<String, Category> oldVideoCategories;
    private Map<String, Category> oldDocumentVideoCategories;
    /**
     * These are non-null only between the two synchronized blocks of reloadVideoDocuments.
     */
    private CategoryTree oldMixedTree;
    private CategoryTree oldVideoTree;
    private CategoryTree oldDocumentsTree;


    /**
     * The lock is static, so every instance shares it; it guards the snapshot fields and the
     * copying of trees in createTempTree.
     */
    private static final Object lock = new Object();

    /**
     * Set by notifyLogin, or fetched from the current profile by hasUnreaded; the count methods
     * return 0 while it is null.
     */
    private String subscriberId;
    /**
     * Boolean.valueOf yields true only for the text "true", ignoring case.
     */
    private boolean autoAcceptOnDemand;
    private StencilObservable observableFeeds = new StencilObservable();
    private StencilObservable observableDownloads = new StencilObservable();
    /**
     * The flag is static and shared by every TreeBuilderTask; a task that finds it set returns
     * without rebuilding, so the change that started that task is not picked up until a later
     * rebuild.
     */
    private static boolean isLoading = false;
    /**
     * Serves as a scratch list during a rebuild; readers get publishedResources instead, which is
     * replaced by a new list in one volatile write.
     */
    private List<Resource> allResources = new ArrayList<>();
    private volatile List<Resource> publishedResources = new ArrayList<>();
    /**
     * Every observer notification in this class is posted through this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Inject
    public ResourcesServiceImpl(final DirectorService director, Application application) {
        super(ResourcesServiceImpl.PRIORITY);
        this.categories = new ConcurrentHashMap<>();
        this.observers = new HashMap<>();

        this.videoCategories = new ConcurrentHashMap<>();
        this.documentCategories = new ConcurrentHashMap<>();
        this.documentVideoCategories = new TreeMap<>();
        director.addModule(this);
        // The constructor registers with the director before the prefix and the auto-accept flag
        // are read.
        this.configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        this.autoAcceptOnDemand = Boolean.valueOf(application.getString(R.bool.AUTOACCEPT_ONDEMAND));
        for (Type type : Type.values()) {
            this.observers.put(type, new StencilObservable());
        }
    }

    /**
     * Directory callbacks - {@link com.nordenia.stencil.lib.core.director}
     */
    @Override
    public void prepare() {
        this.mobileLibraryManager.registerModule(this.liteContentMModuleManager);
        this.mobileLibraryManager.registerModule(this.virtualTablesModuleManager);

        // The same listener instance is registered with both the lite content service and the
        // virtual tables service.
        ResourcesListener resourcesListener = new ResourcesListener(this);
        this.liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(resourcesListener);

        this.virtualTablesModuleManager.getVirtualTablesService().registerVitualTablesListener(resourcesListener);

        // Each feed name is built as prefix plus suffix and then converted to an id;
        // isCategoryFeed, isDocumentFeed and isVideoFeed compare against these ids.
        this.resourcesCategoryFeedName = this.configFeedPrefix + SUFFIX_CATEGORY;
        this.resourcesCategoryFeedId = FeedUtil.name2Id(this.resourcesCategoryFeedName);

        this.resourcesDocumentFeedName = this.configFeedPrefix + SUFFIX_DOCUMENTS;
        this.resourcesDocumentFeedId = FeedUtil.name2Id(this.resourcesDocumentFeedName);

        this.resourcesVideoFeedName = this.configFeedPrefix + SUFFIX_VIDEOS;
        this.resourcesVideoFeedId = FeedUtil.name2Id(this.resourcesVideoFeedName);
    }

    /**
     * Directory callbacks - {@link com.nordenia.stencil.lib.core.director}
     */
    @Override
    public void notifyLogin(final String subscriberId) {
        // The subscriber id is stored first because the rebuild started at the end reads read
        // marks for it.
        this.subscriberId = subscriberId;

        FeedVOList tableFeedSubscribedList;
        try {
            tableFeedSubscribedList = this.virtualTablesModuleManager.getVirtualTablesService().retrieveSubscribedTableFeeds();
        } catch (LeapException e) {
            // When the query fails, the empty list makes the category feed look unsubscribed, so a
            // subscribe command is queued.
            tableFeedSubscribedList = new FeedVOList();
        }

        if (!FeedUtil.isFeedIdSubscribed(this.resourcesCategoryFeedId, tableFeedSubscribedList)) {
            // The subscription runs later on the Executor, so login does not wait for it.
            subscribeToFeed(this.resourcesCategoryFeedId, "Table");
        }
        FeedVOList assetFeedSubcribedList;
        try {
            assetFeedSubcribedList = this.liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
        } catch (LeapException e) {
            assetFeedSubcribedList = new FeedVOList();
        }

        if (!FeedUtil.isFeedIdSubscribed(this.resourcesDocumentFeedId, assetFeedSubcribedList)) {
            subscribeToFeed(this.resourcesDocumentFeedId, "Document");
        }


        // Both asset feeds are checked against the same asset list and are subscribed with the
        // type "Document".
        if (!FeedUtil.isFeedIdSubscribed(this.resourcesVideoFeedId, assetFeedSubcribedList)) {
            subscribeToFeed(this.resourcesVideoFeedId, "Document");
        }

        // The flag is cleared before notifyChangeData so that a value left set cannot make this
        // login's rebuild skip.
        isLoading = false;
        this.notifyChangeData();
    }

    @Override
    public void executePoissonPill(String subscriberId) {
        // Removes this subscriber's read marks from the document, video and combined tables.
        SQLiteDatabase db = this.dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        readedDAO.deleteByPoissonPill(ReadedTableInfo.DOCUMENT, subscriberId);
        readedDAO.deleteByPoissonPill(ReadedTableInfo.VIDEO, subscriberId);
        readedDAO.deleteByPoissonPill(ReadedTableInfo.DOCUMENT_AND_VIDEO, subscriberId);
    }

    private void subscribeToFeed(final String feedId, final String feedType) {
        final FeedServiceSync feedServiceSync = this.feedingModuleManager.getFeedService();
        final SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(
                feedServiceSync, feedId, feedType);

        // The command is only queued here, and its outcome is not reported back to this class.
        this.executor.add(subscribeCmd);
    }

    /**
     * {@link ResourcesService#registerObserver}
     */
    @Override
    public void registerObserver(final Type type, final Observer observer) {
        this.observers.get(type).addObserver(observer);
        // The queued command notifies every observer of this type with the current counts, so a
        // new observer does not wait for the next change.
        this.executor.add(new NotifierCommand(type));
    }

    /**
     * {@link ResourcesService#unregisterObserver}
     */
    @Override
    public void unregisterObserver(final Type type, final Observer observer) {
        this.observers.get(type).deleteObserver(observer);
    }

    /**
     * Notify change data to all {@link ResourcesService.Type}
     * See {@link NotifierCommand}.
     */
    void notifyChangeData() {
        // No notification is sent directly; it starts a rebuild, and TreeBuilderTask queues the
        // notifications once the rebuild has finished.
        reloadResources();
    }

    /**
     * Notify observers for {@code type}. It will be called inside {@link Executor} thread
     */
    void notifyChangeData(Type type) {
        // Runs on the Executor thread: the count and unread flag are computed here, and only the
        // notify step is posted to the main thread. Every type other than DOCUMENT, including
        // DOCUMENT_AND_VIDEO, is labelled "Video".
        StencilObservable observer = this.observers.get(type);
        String notificationObject = Type.DOCUMENT == type
                ? "Document"
                : "Video";
        ResourcesService.Notification notification = new ResourcesNotification(
                this.count(type), this.hasUnreaded(type), false, null, 0, notificationObject);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // setChanged has to run in the same runnable because Observable only calls
                // observers when the changed flag is set, and notifyObservers clears it again.
                observer.setChanged();
                observer.notifyObservers(notification);
            }
        });
    }

    /**
     * Categories, resources and trees are rebuilt on the AsyncTask background thread.
     */
    private synchronized void reloadResources() {
        // The synchronized modifier only serializes the creation of tasks; the work runs in
        // doInBackground, where overlapping rebuilds are dropped by isLoading.
        new TreeBuilderTask().execute();
    }

    /**
     * Order matters here: take snapshots, rebuild the live maps, publish the trees and resources,
     * then drop the snapshots. Between the two locked blocks createTempMap and createTempTree
     * serve the snapshots, so readers never see the maps while they are cleared.
     */
    private void reloadVideoDocuments() {
        synchronized (lock) {
            // The snapshots are new maps holding the same Category objects, so the clear calls
            // made later on the live maps leave them intact.
            this.oldDocumentVideoCategories = new TreeMap<>(this.documentVideoCategories);
            this.oldDocumentCategories = new TreeMap<>(this.documentCategories);
            this.oldVideoCategories = new TreeMap<>(this.videoCategories);
            this.oldMixedTree = new CategoryTree(this.mixedTree);
            this.oldVideoTree = new CategoryTree(this.videoTree);
            this.oldDocumentsTree = new CategoryTree(this.documentsTree);
        }
        // reloadCategories has to come first, because the resource loop looks up names in
        // categories and adds resources to the per-type maps seeded there.
        reloadCategories();
        // allResources is emptied here and refilled by the loop below. getResources hands out a
        // copy taken once it is refilled.
        this.allResources.clear();
        // Passes null as the feed id and fills documentVideoCategories; the same loop also adds
        // entries to categories, videoCategories and documentCategories.
        reloadResources(null, Type.DOCUMENT_AND_VIDEO, this.documentVideoCategories);
        // The trees are built only after every resource has been attached, so their counts include
        // the new resources.
        this.mixedTree = new CategoryTree(this.categories.values());
        this.videoTree = new CategoryTree(this.videoCategories.values());
        this.documentsTree = new CategoryTree(this.documentCategories.values());
        this.publishedResources = new ArrayList<>(this.allResources);

        synchronized (lock) {
            // Once the snapshots are cleared, readers switch to the rebuilt live structures.
            this.oldDocumentVideoCategories = null;
            this.oldVideoCategories = null;
            this.oldDocumentCategories = null;
            this.oldMixedTree = null;
            this.oldVideoTree = null;
            this.oldDocumentsTree = null;
        }
    }

    private void reloadCategories() {
        // The maps are cleared before the query runs, so if the query fails the method returns
        // with them empty, without even the root categories.
        this.categories.clear();
        this.videoCategories.clear();
        this.documentCategories.clear();
        TableVO tableVO;
        try {
            // Rows come back sorted by the Hierarchy string, ascending.
            String select = "Id,Name,Hierarchy";
            String from = this.resourcesCategoryFeedId;
            String where = null;
            String orderby = "Hierarchy ASC";
            tableVO = this.virtualTablesModuleManager.getVirtualTablesService().
                    queryTable(select, from, where, orderby);
        } catch (LeapException e) {
            ResourcesServiceImpl.LOG.error("Can't query categories", e);
            return;
        }
        while (tableVO.next()) {
            String catId = tableVO.getValue("Id").stringValue();
            // The one-argument URLDecoder.decode uses the platform default encoding.
            String name = URLDecoder.decode(tableVO.getValue("Name").stringValue());
            String hierarchy = tableVO.getValue("Hierarchy").stringValue();
            Category category = Category.create(catId, name, hierarchy);
            this.categories.put(catId, category);
        }
        tableVO.close();

        // Each per-type root has hierarchy "root", and the per-type categories created later get
        // "root." in front of their hierarchy.
        Category tmpCategory = Category.create(this.resourcesVideoFeedId, "Videos", "root");
        this.videoCategories.put(this.resourcesVideoFeedId, tmpCategory);
        tmpCategory = Category.create(this.resourcesDocumentFeedId, "Documents", "root");
        this.documentCategories.put(this.resourcesDocumentFeedId, tmpCategory);
    }

    @Override
    public String getCategoryNameByHierarchy(Type type, String hierarchyName) {
        Category category = getCategoryByHierarchy(type, hierarchyName);
        // Returns an empty string, not null, when no category matches.
        return category != null ? category.getName() : "";
    }

    @Override
    public Category getCategoryByHierarchy(Type type, String hierarchyName) {
        MutableTree<Category> localTree = createTempTree(type);
        // Per-type hierarchies start with "root.", so "a.b" becomes "root.a.b" for DOCUMENT or
        // VIDEO. A name that already contains "root." anywhere, or any name looked up for
        // DOCUMENT_AND_VIDEO, is left unchanged.
        if (type != Type.DOCUMENT_AND_VIDEO && !hierarchyName.contains("root.")) {
            hierarchyName = "root." + hierarchyName;
        }
        // The probe uses the same string as id, name and hierarchy; which of these find matches on
        // is up to CategoryTree.
        Category tmpCat = Category.create(hierarchyName, hierarchyName, hierarchyName);
        return localTree.find(tmpCat);
    }

    @Override
    public List<ResourceTreeItem> getChildren(final Type type, Category paretCategory) {

        List<ResourceTreeItem> values = new ArrayList<>();

        CategoryTree localTree = createTempTree(type);
        Category category = localTree.find(paretCategory);
        // An unknown parent yields an empty list. Otherwise the parent's own resources are added
        // first and its child categories after them, and the sort below decides the final order.
        if (category != null) {
            fillResources(values, category);
            fillCategory(localTree, category, values, type);
        }
        // Items without a category, such as resources, come first. Any other pair whose hierarchy
        // can't be read is logged and compares as equal.
        Collections.sort(values, new Comparator<ResourceTreeItem>() {
            @Override
            public int compare(ResourceTreeItem lhs, ResourceTreeItem rhs) {
                int result = 0;
                if (lhs.category == null || rhs.category == null) {
                    // When lhs has no category and rhs has one, this gives 0 - 1 = -1, so lhs
                    // sorts first; when neither has a category the result is 0.
                    return (lhs.category == null ? 0 : 1) - (rhs.category == null ? 0 : 1);
                }
                try {
                    result = lhs.category.getHierarchy().compareTo(rhs.category.getHierarchy());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        });
        return values;
    }

    private void fillCategory(CategoryTree localTree, Category paretCategory, List<ResourceTreeItem> values, Type type) {
        ResourceTreeItem resourceTreeItem;
        for (Category category : localTree.getChildren(paretCategory)) {
            // Child categories with no resources in this tree are left out of the list.
            int count = localTree.resourcesCount(category.getHierarchy(), category.getId());
            // The type stamp stays on the Category object across calls. A category first listed
            // for VIDEO is therefore skipped when the same object is later listed for DOCUMENT.
            if (!(category.type != null && category.type != type) && count > 0) {
                category.type = type;
                resourceTreeItem = new ResourceTreeItem();
                resourceTreeItem.category = category;
                resourceTreeItem.type = ItemType.ITEM_CATEGORY;
                values.add(resourceTreeItem);
            }
        }
    }

    private void fillResources(List<ResourceTreeItem> values, Category category) {
        ResourceTreeItem resourceTreeItem;
        for (Resource resource : category.getResources()) {
            resourceTreeItem = new ResourceTreeItem();
            resourceTreeItem.resource = resource;
            resourceTreeItem.type = ItemType.ITEM_RESOURCE;
            values.add(resourceTreeItem);
        }
    }

    /**
     * Returns the snapshot while a rebuild is running and the live map otherwise, without copying
     * it. A null type falls through to the exception.
     */
    private Map<String, Category> createTempMap(Type type) {
        Map<String, Category> categories;
        if (type == Type.DOCUMENT) {
            synchronized (lock) {
                categories = this.oldDocumentCategories != null ? this.oldDocumentCategories : this.documentCategories;
            }
        } else if (type == Type.VIDEO) {
            synchronized (lock) {
                categories = this.oldVideoCategories != null ? this.oldVideoCategories : this.videoCategories;
            }
        } else if (type == Type.DOCUMENT_AND_VIDEO) {
            synchronized (lock) {
                categories = this.oldDocumentVideoCategories != null ?
                        this.oldDocumentVideoCategories : this.documentVideoCategories;
            }
        } else {
            throw new RuntimeException("Unknown type '" + type + "'");
        }
        return categories;
    }

    /**
     * Any type other than VIDEO or DOCUMENT, null included, gets the mixed tree. The new
     * CategoryTree is built while the lock is held, so it never mixes a snapshot with a live tree.
     */
    private CategoryTree createTempTree(Type type) {
        CategoryTree localTree;
        synchronized (lock) {
            if (type == Type.VIDEO) {
                localTree = this.oldVideoTree != null ? new CategoryTree(this.oldVideoTree) :
                        new CategoryTree(this.videoTree);
            } else if (type == Type.DOCUMENT) {
                localTree = this.oldDocumentsTree != null ? new CategoryTree(this.oldDocumentsTree) :
                        new CategoryTree(this.documentsTree);
            } else {
                localTree = this.oldMixedTree != null ? new CategoryTree(this.oldMixedTree) :
                        new CategoryTree(this.mixedTree);
            }
        }
        return localTree;
    }

    @Override
    public List<Category> getCategories(Type type) {
        Map<String, Category> categories = createTempMap(type);
        // The values are copied into a new list, so the caller's list stays unchanged when the map
        // is rebuilt later.
        return new ArrayList<>(categories.values());
    }

    @Override
    public Category getCategory(Type type, String categoryId) {
        Map<String, Category> categories = createTempMap(type);
        return categories.get(categoryId);
    }

    /**
     * Walks the stored assets filtered by the account's clearances. Thumbnails and assets without
     * a category are skipped, and each remaining asset becomes a Resource attached to its category
     * in the target map, in categories, and in the per-type map for its feed.
     */
    private void reloadResources(String feedId, Type type, final Map<String, Category> resourceCategory) {
        resourceCategory.clear();
        SQLiteDatabase db = this.dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        AssetsDAO assetsDAO = new AssetsDAOImp(db);

        String accountClearences = new SettingsDAOImp(db).getValue("clearances");
        List<Asset> assets = assetsDAO.getAssetsList(feedId, accountClearences);
        for (Asset asset : assets) {
            if (isThumbnail(asset.getAssetId())) continue;
            String categoryId = asset.getCategory();
            if (categoryId == null) {
                continue;
            }

            Category category = resourceCategory.get(categoryId);
            // The first asset in a category clones that category, taking the table entry if there
            // is one. The clone replaces the entry in categories, so the mixed tree is built from
            // the copy that holds the resources.
            if (category == null) {
                Category tmpCategory = this.categories.get(categoryId);
                if (tmpCategory == null) {
                    // Used when the table has no entry for the id: the name is custom1 without its
                    // first five characters, so custom1 must be at least five characters long, and
                    // the category id doubles as its hierarchy.
                    tmpCategory = Category.create(categoryId, asset.getCustom1().substring(5), categoryId);
                }
                category = new Category(tmpCategory); //clone
                resourceCategory.put(categoryId, category);
                this.categories.put(categoryId, category);
            }

            // Read state comes from the combined table for the current subscriber, the same table
            // that setAsReaded writes.
            boolean isReaded = readedDAO.isReaded(ReadedTableInfo.DOCUMENT_AND_VIDEO, asset.getAssetId(), this.subscriberId);
            // An asset from the document feed becomes a DOCUMENT; an asset from any other feed
            // becomes a VIDEO.
            Resource resource = Resource.create(
                    (asset.getFeedId().equals(this.resourcesDocumentFeedId))
                            ? Type.DOCUMENT
                            : Type.VIDEO,
                    asset, isReaded, category.getName());
            category.add(resource);

            // Only associated resources whose content custom3 is longer than four characters are
            // published; with a custom3 of "abcd" the resource stays in its category but is left
            // out of getResources.
            if (resource.isAssociated() && resource.getContent().getCustom3().length() > 4) {
                this.allResources.add(resource);
            }

            // The same Resource object is added to the per-type map. A category missing there is
            // created with "root." in front of its hierarchy, so "a.b" becomes "root.a.b".
            if (asset.getFeedId().equals(this.resourcesVideoFeedId)) {
                Category videoCategory = this.videoCategories.get(categoryId);
                if (videoCategory == null) {
                    videoCategory = Category.create(categoryId, category.getName(), "root." + category.getHierarchy());
                }
                videoCategory.add(resource);
                this.videoCategories.put(categoryId, videoCategory);
            }

            if (asset.getFeedId().equals(this.resourcesDocumentFeedId)) {
                Category videoCategory = this.documentCategories.get(categoryId);
                if (videoCategory == null) {
                    videoCategory = Category.create(categoryId, category.getName(), "root." + category.getHierarchy());
                }
                videoCategory.add(resource);
                this.documentCategories.put(categoryId, videoCategory);
            }
        }
    }

    boolean isThumbnail(String assetId) {
        // Expects a non-null id, because startsWith is called on it.
        return assetId.startsWith(ResourcesServiceImpl.THUMBNAIL_PREFIX);
    }

    @Override
    public void setAsReaded(Type type, String resourceId) {
        SQLiteDatabase db = this.dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        // Marks the resource read for the current subscriber in the combined table, then rebuilds
        // so the counts are refreshed.
        readedDAO.markAsReaded(ReadedTableInfo.DOCUMENT_AND_VIDEO, resourceId, this.subscriberId);
        this.notifyChangeData();
    }

    @Override
    public boolean hasUnreaded(Type type) {
        // The subscriber id is fetched lazily from the current profile; if that fails, the error
        // is printed and the id stays null. Unlike count, this method carries on either way and
        // reports whether the tree's count is positive.
        if (this.subscriberId == null) {
            try {
                this.subscriberId = this.mobileLibraryManager.getProfileService().getCurrentProfile().getSubscriberId();
            } catch (LeapException e) {
                e.printStackTrace();
            }
        }
        CategoryTree localTree = createTempTree(type);
        return localTree.count() > 0;
    }

    @Override
    public boolean hasUnreaded(Type type, String node) {
        if (this.subscriberId == null) {
            try {
                this.subscriberId = this.mobileLibraryManager.getProfileService().getCurrentProfile().getSubscriberId();
            } catch (LeapException e) {
                e.printStackTrace();
            }
        }
        CategoryTree localTree = createTempTree(type);
        // Asks the tree for the not-read count under the given node and reports whether it is
        // above zero.
        int count = localTree.countNotReaded(node);
        return count > 0;
    }

    @Override
    public int count(Type type) {
        // Before login this returns 0 without building a tree.
        if (this.subscriberId == null) {
            return 0;
        }
        CategoryTree localTree = createTempTree(type);
        return localTree.count();
    }

    @Override
    public int count(Type type, String node) {
        if (this.subscriberId == null) {
            return 0;
        }
        CategoryTree localTree = createTempTree(type);
        return localTree.countNotReaded(node);
    }

    @Override
    public int countAll(Type type, String node) {
        if (this.subscriberId == null) {
            return 0;
        }
        return createTempTree(type).countAll(node);
    }

    private boolean isCategoryFeed(String feedId) {
        // Each check calls equals on the field, so the field has to be set by prepare before these
        // are used.
        return this.resourcesCategoryFeedId.equals(feedId);
    }

    private boolean isDocumentFeed(String feedId) {
        return this.resourcesDocumentFeedId.equals(feedId);
    }

    private boolean isVideoFeed(String feedId) {
        return this.resourcesVideoFeedId.equals(feedId);
    }

    /**
     * Received tables changes
     */
    void receiveChangeTable(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
        // Only changes to the category table feed trigger a rebuild; the entry's content is not
        // read here.
        if (this.isCategoryFeed(feedVO.getIdFeed())) {
            this.notifyChangeData();
        }
    }

    /**
     * Received assets changes.
     */
    void receiveChangeAsset(FeedEntryLiteContentMVO feedEntry) {
        // Both handlers are called; each one checks the feed id itself and returns unless it
        // matches its own feed.
        this.receiveChangeAssetDocument(feedEntry);
        this.receiveChangeAssetVideo(feedEntry);
    }

    /******************************************************************************************************
     * Received assets changes.
     *****************************************************************************************************/
    private void receiveChangeAssetDocument(FeedEntryLiteContentMVO feedEntry) {
        String feedId;
        AssetContentVO asset = feedEntry.getDocumentContent();
        // Thumbnail changes are ignored and do not trigger a reload.
        if (!this.isDocumentFeed(feedEntry.getFeedId()) || this.isThumbnail(asset.getAssetId())) {
            return;
        }
        // Wraps the entry so that the where clause below uses its feed id and asset id.
        FeedEntryVO feedEntryVO = this.getFeedEntryVO(feedEntry);
        String whereClause;
        String[] args;
        ContentValues values;
        StencilContentUri cUri = new StencilContentUri(this.context);
        // Action 0 inserts the asset. Actions 1 and 3 update it by feed and asset id. Action 2
        // deletes it and its read mark. Any action then triggers a full reload.
        switch (asset.getAction()) {
            case 0:
                values = FeedUtil.loadAsset(feedEntry);
                this.context.getContentResolver().insert(cUri.getAssetUri(), values);
                break;
            case 1:
                values = FeedUtil.loadAsset(feedEntry);
                whereClause = "feedid=? AND assetid=?";
                feedId = feedEntryVO.getFeedId();
                args = new String[]{feedId, feedEntryVO.getAssetContent().getAssetId()};
                this.context.getContentResolver().update(cUri.getAssetUri(), values, whereClause, args);
                break;
            case 2:
                whereClause = "feedid=? AND assetid=?";
                feedId = feedEntryVO.getFeedId();
                args = new String[]{feedId, feedEntryVO.getAssetContent().getAssetId()};
                this.context.getContentResolver().delete(cUri.getAssetUri(), whereClause, args);
                SQLiteDatabase db = this.dataBaseOpenHelper.getWritableDatabase();
                ReadedDAO readedDAO = new ReadedDAOImpl(db);
                readedDAO.removeEntity(ReadedTableInfo.DOCUMENT_AND_VIDEO, asset.getAssetId());
                break;
            case 3:
                values = FeedUtil.loadAsset(feedEntry);
                whereClause = "feedid=? AND assetid=?";
                feedId = feedEntryVO.getFeedId();
                args = new String[]{feedId, feedEntryVO.getAssetContent().getAssetId()};
                this.context.getContentResolver().update(cUri.getAssetUri(), values, whereClause, args);
                break;
        }
        this.notifyChangeData();
    }

    /******************************************************************************************************
     * Received assets changes.
     *****************************************************************************************************/
    private void receiveChangeAssetVideo(FeedEntryLiteContentMVO feedEntry) {
        String feedId;
        AssetContentVO asset = feedEntry.getDocumentContent();
        if (!this.isVideoFeed(feedEntry.getFeedId()) || this.isThumbnail(asset.getAssetId())) {
            return;
        }
        FeedEntryVO feedEntryVO = this.getFeedEntryVO(feedEntry);
        String whereClause;
        String[] args;
        ContentValues values;
        StencilContentUri cUri = new StencilContentUri(this.context);
        // In the video handler only insert (0) and delete (2) trigger a rebuild. Updates (1 and 3)
        // only rewrite the stored asset, and the catalog shows them at the next rebuild; any other
        // action does nothing.
        switch (asset.getAction()) {
            case 0:
                values = FeedUtil.loadAsset(feedEntry);
                this.context.getContentResolver().insert(cUri.getAssetUri(), values);
                this.notifyChangeData();
                break;
            case 1:
                values = FeedUtil.loadAsset(feedEntry);
                whereClause = "feedid=? AND assetid=?";
                feedId = feedEntryVO.getFeedId();
                args = new String[]{feedId, feedEntryVO.getAssetContent().getAssetId()};
                this.context.getContentResolver().update(cUri.getAssetUri(), values, whereClause, args);
                break;
            case 2:
                whereClause = "feedid=? AND assetid=?";
                feedId = feedEntryVO.getFeedId();
                args = new String[]{feedId, feedEntryVO.getAssetContent().getAssetId()};
                this.context.getContentResolver().delete(cUri.getAssetUri(), whereClause, args);
                SQLiteDatabase db = this.dataBaseOpenHelper.getWritableDatabase();
                ReadedDAO readedDAO = new ReadedDAOImpl(db);
                // The read mark is removed by asset id alone, whatever the subscriber.
                readedDAO.removeEntity(ReadedTableInfo.DOCUMENT_AND_VIDEO, asset.getAssetId());

                this.notifyChangeData();
                break;
            case 3:
                values = FeedUtil.loadAsset(feedEntry);
                whereClause = "feedid=? AND assetid=?";
                feedId = feedEntryVO.getFeedId();
                args = new String[]{feedId, feedEntryVO.getAssetContent().getAssetId()};
                this.context.getContentResolver().update(cUri.getAssetUri(), values, whereClause, args);
                break;
        }
    }

    /**
     * Called when there is an incoming ondemand feed to be activated
     */
    public void receiveOnDemandContent(FeedVO feedVO) {
        String feedId = feedVO.getIdFeed();

        // On-demand feeds other than the three configured ones are ignored.
        if (!this.isDocumentFeed(feedId) && !this.isVideoFeed(feedId) && !this.isCategoryFeed(feedId)) {
            return;
        }

        if (this.autoAcceptOnDemand) {
            FeedServiceSync feedServiceSync = this.feedingModuleManager.getFeedService();
            LOG.debug("Activation to feed '{}' successful", feedId);
            try {
                // With auto-accept on, the download request is made here and a failure is only
                // logged; when auto-accept is off, nothing happens.
                feedServiceSync.downloadOnDemandFeed(feedId, true, feedVO.getType());
            } catch (LeapException e) {
                LOG.error("Activation to feed '" + feedId + "' failed", e);
            }
        }
    }

    private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntry) {
        FeedEntryVO feedEntryVO = new FeedEntryVO();
        feedEntryVO.setIdFeedEntry(feedEntry.getIdFeedEntry());
        feedEntryVO.setFeedId(feedEntry.getFeedId());
        feedEntryVO.setAssetContent(feedEntry.getDocumentContent());
        return feedEntryVO;
    }

    /***
     * Get all resources (includes documents and videos).
     * @return List
     */
    @Override
    public List<Resource> getResources() {
        // Returns the copy taken at the end of the last rebuild.
        return this.publishedResources;
    }

    /**
     * The feed status object is forwarded unchanged to the feed observers on the main thread.
     */
    public void receiveFeedUpdate(final StatusFeed statusFeed) {
        // setChanged runs and observers are called on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResourcesServiceImpl.this.observableFeeds.setChanged();
                ResourcesServiceImpl.this.observableFeeds.notifyObservers(statusFeed);
            }
        });
    }

    @Override
    public void registerFeedsObserver(Observer observer) {
        this.observableFeeds.addObserver(observer);
    }

    @Override
    public void unregisterFeedsObserver(Observer observer) {
        this.observableFeeds.deleteObserver(observer);
    }

    @Override
    public void registerDownloadsObserver(Observer observer) {
        this.observableDownloads.addObserver(observer);
    }

    @Override
    public void unregisterDownloadsObserver(Observer observer) {
        this.observableDownloads.deleteObserver(observer);
    }

    public void receiveDownload(final float aDownloadProgress, final AssetContentVO assetVO, final FeedVO feedVO) {

        // While the authenticator reports downloads disabled, progress updates are dropped.
        boolean delincuent = this.authenticatorService.isDisableDownload();
        if (delincuent)
            return;

        String feedId = feedVO.getIdFeed();
        // An update is forwarded when its feed is one of the three configured feeds, or when its
        // asset is a thumbnail from any feed.
        if (!this.isDocumentFeed(feedId) && !this.isVideoFeed(feedId) &&
                !this.isCategoryFeed(feedId) && !this.isThumbnail(assetVO.getAssetId())) {
            return;
        }
        // The notifyChangeData call runs on the main thread and posts the notify step again, so
        // observers are called on a later main-thread turn, after setChanged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResourcesServiceImpl.this.notifyChangeData(aDownloadProgress, assetVO, feedVO);
            }
        });
    }

    private void notifyChangeData(float downloadProgress, AssetContentVO assetContentVO, FeedVO feedVO) {
        this.observableDownloads.setChanged();
        String downloadingName = assetContentVO.getAssetId();
        boolean isDocument = this.isDocumentFeed(feedVO.getIdFeed());
        boolean isVideo = this.isVideoFeed(feedVO.getIdFeed());
        boolean isThumbnail = this.isThumbnail(assetContentVO.getAssetId());
        // A thumbnail wins over the feed check; an asset from the category feed gets an empty type
        // string.
        String type = "";
        if (isThumbnail) type = "THUMBNAIL";
        else if (isDocument) type = "DOCUMENT";
        else if (isVideo) type = "VIDEO";
        // Download notifications always carry a count of 0 and no unread flag, along with the
        // asset id and the progress.
        final ResourcesService.Notification notification = new ResourcesNotification(0,
                false, false, downloadingName, downloadProgress, type);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResourcesServiceImpl.this.observableDownloads.notifyObservers(notification);
            }
        });
    }


    /*****************************************************************************************************
     * Notify changes in data
     ****************************************************************************************************/
    private class NotifierCommand implements Command {

        /**
         * When this is null, execute notifies every Type.
         */
        private Type mType;

        NotifierCommand(final Type type) {
            mType = type;
        }

        /**
         * The no-argument form is the one onPostExecute queues after a full rebuild.
         */
        public NotifierCommand() {
        }

        @Override
        public void execute() {
            if (mType != null) {
                ResourcesServiceImpl.this.notifyChangeData(mType);
            } else {
                for (Type type : Type.values()) {
                    ResourcesServiceImpl.this.notifyChangeData(type);
                }
            }
        }
    }

    private class TreeBuilderTask extends AsyncTask<Void, Type, Boolean> {

        @Override
        protected Boolean doInBackground(final Void... params) {
            // The flag is checked and then set in two steps, and being static it is shared with
            // tasks of other instances.
            if (isLoading) {
                return false;
            }
            isLoading = true;
            ResourcesServiceImpl.this.reloadVideoDocuments();
            isLoading = false;
            return true;
        }

        @Override
        protected void onProgressUpdate(Type... progress) {
            ResourcesServiceImpl.this.executor.add(new NotifierCommand(progress[0]));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A skipped rebuild returns false, and in that case no notification is queued.
            if (result) {
                // After a rebuild, every Type is notified.
                ResourcesServiceImpl.this.executor.add(new NotifierCommand());
                isLoading = false;
            }
        }
    }
}
