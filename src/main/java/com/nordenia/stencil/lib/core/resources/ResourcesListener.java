/*
 * Bridges two library callback interfaces, the lite-content (asset) listener and the
 * virtual-tables listener, onto one ResourcesServiceImpl. Six callbacks pass their data on: table
 * changes, asset changes, download progress, on-demand content from either library, and feed
 * status updates. Each of these calls a matching receive method on the module given to the
 * constructor. Both download-confirmation queries answer false. Every other callback, including
 * all the deprecated ones, does nothing. The module reference is the only state the listener
 * holds, and it keeps no copy of any event.
 */
package com.nordenia.stencil.lib.core.resources;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.Downloader;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

/**
 * One instance can act as the delegate for both libraries, so events from either side end up in
 * the same module.
 */
public class ResourcesListener implements LiteContentMListenerDelegate, VirtualTablesListenerDelegate {
    /**
     * Target for every forwarded event; it is set once in the constructor and never reassigned. A
     * null module would not fail at construction, only when a forwarding callback fires.
     */
    private ResourcesServiceImpl resourceModule;

    public ResourcesListener(ResourcesServiceImpl resourceModule) {
        this.resourceModule = resourceModule;
    }

    @Override
    @Deprecated
    public void virtualTablesDidReceiveUnmanagedChange(FeedEntryVTablesVO feedEntry, FeedVO feedVO) {

    }

    @Override
    @Deprecated
    public void virtualTablesDidReceiveManagedChange(FeedVO feedVO) {

    }

    @Override
    public void virtualTablesDidReceiveSnapshot(FeedVO feedVO) {

    }

    @Override
    public void virtualTablesDidDetectedFeedSynchronizationError(LeapException leapException) {

    }

    @Override
    public void virtualTablesDidDetectOnlyWiFiContent(LeapException leapException) {

    }


    @Override
    public void virtualTablesDidReceiveVTClean(String feedId) {

    }

    @Override
    public void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
        // Passes the changed table entry and its feed on unchanged; nothing is filtered here, so
        // every virtual-table change reaches the module.
        resourceModule.receiveChangeTable(feedEntryVTablesVO, feedVO);
    }


    @Override
    public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntry) {
        // Unlike table changes, asset changes arrive without a FeedVO, so the module gets only the
        // entry.
        resourceModule.receiveChangeAsset(feedEntry);
    }

    @Override
    public void liteContentMDidReceiveDownloadProgress(float downloadProgress, AssetContentVO assetVO, FeedVO feedVO) {
        // Progress is passed on as received, with no scaling or clamping, so the module sees
        // whatever range the library reports.
        resourceModule.receiveDownload(downloadProgress, assetVO, feedVO);
    }

    /**
     * Download errors and cancellations are dropped, so this listener never tells the module about
     * failed or cancelled downloads.
     */
    @Override
    public void liteContentMDidDetectDownloadError(LeapException leapException, AssetContentVO assetInfoVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidCancelDownload(AssetContentVO assetVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidReceiveOnDemandContent(FeedVO feedVO) {
        // Shares receiveOnDemandContent with virtualTablesDidReceiveOnDemandContent, so from this
        // call alone the module cannot tell which library raised the event.
        resourceModule.receiveOnDemandContent(feedVO);
    }

    @Override
    public void liteContentMDidDetectOnlyWiFiContent(LeapException leapException) {

    }

    @Override
    public void liteContentMDidDetectClearanceChanges() {

    }

    @Override
    public boolean confirmConciliationDownload(AssetContentVO assetVO, FeedVO feedVO) {
        // Answers false for every asset and feed without consulting the module.
        return false;
    }

    @Override
    @Deprecated
    public void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feedEntry, FeedVO feedVO) {

    }

    @Override
    @Deprecated
    public void liteContentMDidReceiveManagedChange(FeedVO feedVO) {

    }

    @Override
    @Deprecated
    public void liteContentMDidReceiveOnDemandContent(String feedId) {

    }

    @Override
    public boolean doConfirmToDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {
        // Like confirmConciliationDownload, this gives false for every asset and feed without
        // asking the module.
        return false;
    }

    @Override
    @Deprecated
    public void liteContentMDidDetectedDownloadError(LeapException leapException) {

    }

    @Override
    @Deprecated
    public void liteContentMDidDetectedDownloadError(LeapException leapException, AssetInfoVO assetInfoVO, FeedVO feedVO) {

    }

    @Override
    @Deprecated
    public void liteContentMDidCancelDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidDetectedFeedSynchronizationError(LeapException leapException) {

    }

    /**
     * The token-based downloader callbacks are ignored; within this listener, progress reaches the
     * module only through liteContentMDidReceiveDownloadProgress.
     */
    @Override
    @Deprecated
    public void didDownloadStartWithToken(String transferToken) {

    }

    @Override
    @Deprecated
    public void didDownloadProgress(Downloader downloader, String transferToken) {

    }

    @Override
    @Deprecated
    public void didDownloadEndWithToken(String transferToken, String uri) {

    }

    @Override
    @Deprecated
    public void didDownloadErrorWithToken(String transferToken, LeapError error) {

    }

    @Override
    public void liteContentMDidDetectOnlyWiFiFeed(LeapException leapException) {

    }

    @Override
    public void notifyDownloadSize(int contentsFound, int onDemandContent) {

    }


    /**
     * The synchronization start and finish events from both libraries are ignored, so any error
     * carried in leapException goes no further from here.
     */
    @Override
    public void liteContentMDidFeedingFeedSyncFinish(String feedId, boolean feedsSuccessfullySynchronized, LeapException leapException) {

    }


    @Override
    public void liteContentMDidFeedingFeedSyncStart(String feedId, boolean feedsAvailableForSync) {

    }


    @Override
    public void liteContentMDidFeedingSynchronizationFinish() {

    }


    @Override
    public void liteContentMDidFeedingSynchronizationStart(int feedsSuccesfullySynchronized, int feedsAvailableCount) {

    }


    @Override
    public void liteContentMFeedingFeedsAvailableForSync(int feedCountAvailableForSync) {

    }


    @Override
    public void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean feedsSuccessfullySynchronized, LeapException leapException) {

    }


    @Override
    public void virtualTablesDidFeedingFeedSyncStart(String feedId, boolean feedsAvailableForSync) {

    }


    @Override
    public void virtualTablesDidFeedingSynchronizationFinish() {

    }


    @Override
    public void virtualTablesDidFeedingSynchronizationStart(int feedsSuccesfullySynchronized, int feedsAvailableCount) {

    }


    @Override
    public void virtualTablesDidReceiveOnDemandContent(FeedVO feedVO) {
        // Same entry point as the lite-content on-demand callback.
        resourceModule.receiveOnDemandContent(feedVO);
    }


    @Override
    public void virtualTablesFeedingFeedsAvailableForSync(int feedCountAvailableForSync) {

    }


    @Override
    public void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntryLiteContentMVO) {

    }


    @Override
    public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
        // Feed status updates go to the module whichever library raised them.
        resourceModule.receiveFeedUpdate(statusFeed);
    }

}
