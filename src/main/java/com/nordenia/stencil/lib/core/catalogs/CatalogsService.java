/*
 * Defines the catalog service contract. Observers register separately for feed events and catalog
 * events, catalogs are read by position or as a list, and each feed's read state is tracked.
 */
package com.nordenia.stencil.lib.core.catalogs;

import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;

import java.util.List;
import java.util.Observer;

public interface CatalogsService {

    void registerFeedsObserver( Observer feedsObserver );
    void unregisterFeedsObserver( Observer feedsObserver );

    void registerObserver( Observer catalogsObserver );
    void unregisterObserver( Observer catalogsObserver );

    int countCatalogs();
    Catalog getCatalog( int position);
    List<Catalog> getCatalogs();
    void setAsReaded( String feedId);
    boolean hasUnreadedCatalog();

    /**
     * Implemented by CatalogsNotification. It exposes a read-only view of the badge state.
     */
    interface Notification {
        public int getCount();
        public boolean hasUnread();
        public boolean isDownloading();
        public float getDownloadingPercentage();
        public String getDownloadingName();
    }

}
