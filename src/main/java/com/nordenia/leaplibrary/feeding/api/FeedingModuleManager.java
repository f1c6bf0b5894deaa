package com.nordenia.leaplibrary.feeding.api;

import android.content.Context;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;

/**
 * Flags and access points that the feeding module exposes to the rest of the library.
 */
public interface FeedingModuleManager extends Module {

    /**
     * Indica si se actualiza automaticante los feeds suscritos.
     *
     * @return
     */
    boolean isRealTimeFeeds();

    /**
     * Indica si los contenidos se dabe bajar lite o full
     *
     * @return
     */
    boolean isLiteContetManagement();

    /**
     * Indica si se trabaja con virtual tables
     * @return
     */
    boolean isVirtualTables();

    /**
     * Indica si las VTs se persisten
     * @return
     */
    boolean persistVt();

    void conciliateSubscribedFeeds();

    FeedServiceSync getFeedService();

    void registerModule(int moduleHashcode);

    Context getContext();

    boolean isInitialized();

    /**
     * Batch sizes and the sleep time are returned as text. Any numeric use needs parsing by the
     * caller.
     */
    String getFeedsBatchSize();

    String getFeedsDefaultBatchSize();

    String getSleepTimeForSizeNotifications();

    /**
     * Ignoramos mensajes sin checksum.
     *
     * @return true. Ignoramos mensajes sin checksum
     */
    boolean ignoreNochecksumDowns();

}
