/*
 * Adapts two library listener interfaces, one for lite content and one for virtual tables, onto a
 * CatalogsServiceImpl given at construction. Most callbacks are empty and ignore their event. The
 * rest forward to the service module: changed feed entries go to receiveChange, download progress,
 * cancellation and errors go to receiveDownload, and on-demand content and feed status updates go
 * to their own receive methods. The listener keeps no state of its own beyond the module
 * reference.
 */
package com.nordenia.stencil.lib.core.catalogs;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogsListener implements LiteContentMListenerDelegate, VirtualTablesListenerDelegate {

    private static final Logger LOG = LoggerFactory.getLogger(CatalogsListener.class);

    /**
     * Receives every forwarded event. It is set once in the constructor and never replaced.
     */
    private CatalogsServiceImpl catalogsModule;

    public CatalogsListener(CatalogsServiceImpl catalogsModule) {
      this.catalogsModule = catalogsModule;
    }

    /**
     * Answers false for every asset and feed, without consulting the module.
     */
    @Override 
    public boolean doConfirmToDownload(AssetInfoVO assetInfo, FeedVO feed) {
      return false;
    }

    @Override 
    public void didDownloadEndWithToken(String token, String tempPath) {

    }

    @Override 
    public void didDownloadErrorWithToken(String token, LeapError leapError) {

    }

    @Override 
    public void didDownloadProgress(Downloader downloader, String token) {

    }

    @Override 
    public void didDownloadStartWithToken(String token) {

    }

    @Override 
    public void liteContentMDidCancelDownload(AssetContentVO asset, FeedVO feed) {
    	// A cancelled download is reported as progress -1f. Download errors use the same value, so
    	// receiveDownload cannot tell cancellation from failure.
    	catalogsModule.receiveDownload(-1f, asset, feed);
    }

    /**
     * This deprecated AssetInfoVO overload does nothing. Cancellation handling lives in the
     * AssetContentVO overload above.
     */
    @Deprecated 
    @Override 
    public void liteContentMDidCancelDownload(AssetInfoVO assetInfo, FeedVO feed) {

    }

    @Override 
    public void liteContentMDidDetectClearanceChanges() {

    }

    @Override 
    public void liteContentMDidDetectDownloadError( LeapException leapException, AssetContentVO assetInfo, FeedVO feed) {
    	// Logs the library error with its description before forwarding. The module then receives
    	// only the -1f marker, not the exception.
    	LOG.error(leapException.getDescription(), leapException);
        catalogsModule.receiveDownload(-1f, assetInfo, feed);
    }

    @Override 
    public void liteContentMDidDetectedFeedSynchronizationError( LeapException leapException) {

    }

    @Deprecated 
    @Override 
    public void liteContentMDidDetectedDownloadError( LeapException leapException) {

    }

    @Deprecated    
    @Override 
    public void liteContentMDidDetectedDownloadError( LeapException leapException, AssetInfoVO assetInfoVO, FeedVO feedVO) {

    }

    @Override 
    public void liteContentMDidDetectOnlyWiFiContent( LeapException leapException) {

    }
    
	@Override 
	public void liteContentMDidDetectOnlyWiFiFeed(LeapException leapException) {

	}

    @Override 
    public void liteContentMDidFeedingFeedSyncFinish( String feedId, boolean isConciliation, LeapException leapError) {

    }

    @Override 
    public void liteContentMDidFeedingFeedSyncStart( String feedId, boolean isConciliation) {

    }

    @Override 
    public void liteContentMDidFeedingSynchronizationFinish() {

    }
    
    /**
     * Like doConfirmToDownload, this returns false unconditionally.
     */
    @Override 
    public boolean confirmConciliationDownload(AssetContentVO asset, FeedVO feed) {
        return false;
    }

    @Override 
    public void liteContentMDidFeedingSynchronizationStart( int feedToDownloadCount, int feedToReconcileCount) {

    }

    @Override 
    public void liteContentMDidReceiveChange( FeedEntryLiteContentMVO feedEntry) {
        // Lite-content changes use the one-argument receiveChange. Virtual-table changes use the
        // overload that also takes the feed.
        catalogsModule.receiveChange(feedEntry);
    }

    @Override 
    public void liteContentMDidReceiveDownloadProgress( float progress, AssetContentVO asset, FeedVO feed) {
        // Passes the library's progress value through unchanged, together with the asset and feed
        // it belongs to.
        catalogsModule.receiveDownload(progress, asset, feed);
    }
    
    @Override 
    public void liteContentMDidReceiveManagedChange( FeedVO feed) {

    }

    @Deprecated 
    @Override 
    public void liteContentMDidReceiveOnDemandContent( String feedId) {

    }

    /**
     * Unmanaged changes are ignored here, while managed change entries arrive through
     * liteContentMDidReceiveChange.
     */
    @Override 
    public void liteContentMDidReceiveUnmanagedChange( FeedEntryLiteContentMVO entry, FeedVO feed) {
    
    }

    @Override 
    public void liteContentMFeedingFeedsAvailableForSync(int feedCount) {

    }

    @Override 
    public void notifyConciliationDetected(FeedEntryLiteContentMVO entry) {

    }

    @Override 
    public void notifyDownloadSize(int totalDownloadSize,int totalDownloadNumber) {

    }
    
    @Override 
    public void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntry, FeedVO feedVO) {
        // Forwards the entry together with its FeedVO, unlike the lite-content path, which passes
        // only the entry.
        catalogsModule.receiveChange(feedEntry,feedVO);
    }

    @Override 
    public void liteContentMDidReceiveOnDemandContent(FeedVO feed) {
        // Both the lite-content and the virtual-tables on-demand callbacks end in the same
        // receiveOnDemandContent call. The deprecated String overload does nothing.
        catalogsModule.receiveOnDemandContent(feed);
    }

    @Override 
    public void virtualTablesDidDetectedFeedSynchronizationError(LeapException leapException) {

    }

    @Override 
    public void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean isConciliation, LeapException leapError) {

    }

    @Override 
    public void virtualTablesDidFeedingFeedSyncStart(String feedId, boolean isConciliation) {

    }

    @Override 
    public void virtualTablesDidFeedingSynchronizationFinish() {

    }

    @Override 
    public void virtualTablesDidFeedingSynchronizationStart(int newFeedForDownload, int conciliationFeed) {

    }

    @Override 
    public void virtualTablesDidReceiveManagedChange(FeedVO feedVO) {

    }

    @Override 
    public void virtualTablesDidReceiveOnDemandContent(FeedVO feedVO) {
        catalogsModule.receiveOnDemandContent(feedVO);
    }

    @Override 
    public void virtualTablesDidReceiveSnapshot(FeedVO feedVO) {

    }

    @Override 
    public void virtualTablesDidReceiveUnmanagedChange(FeedEntryVTablesVO vo, FeedVO feedVO) {

    }

    @Override 
    public void virtualTablesDidReceiveVTClean(String feedId) {

    }

    @Override 
    public void virtualTablesDidDetectOnlyWiFiContent(LeapException leapException) {

    }

    @Override 
    public void virtualTablesFeedingFeedsAvailableForSync(int feedCount) {

    }

    @Override 
    public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
    	// This callback comes from neither content family specifically. It hands the raw
    	// StatusFeed to the module.
    	catalogsModule.receiveFeedUpdate(statusFeed);
    }
}
