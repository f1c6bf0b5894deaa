/*
 * Adapter that receives callbacks from both the lite content and virtual tables libraries and
 * forwards four kinds of event to a CommonsServiceImpl. These are a table entry change, an asset
 * entry change, on-demand content arriving from either library, and a feed status update. The two
 * confirmation callbacks both return false. Every other callback, including progress, errors, sync
 * start and finish and the deprecated ones, has an empty body, so those events are dropped here.
 * The only state held is the module reference given to the constructor.
 */
package com.nordenia.stencil.lib.core.commons;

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

public class CommonsListener implements LiteContentMListenerDelegate, VirtualTablesListenerDelegate
{

  /**
   * Receives every forwarded event; it is set once by the constructor and never replaced.
   */
  private CommonsServiceImpl commonsModule;

  public CommonsListener(CommonsServiceImpl commonsModule)
  {
    this.commonsModule = commonsModule;
  }

  /**
   * Unmanaged and managed table changes are ignored here; table edits reach the module only
   * through virtualTablesDidReceiveChange.
   */
  @Override
  @Deprecated
  public void virtualTablesDidReceiveUnmanagedChange(
      FeedEntryVTablesVO entry, FeedVO feed) {
  }

  @Override
  @Deprecated
  public void virtualTablesDidReceiveManagedChange(FeedVO feed) {
  }

  @Override
  public void virtualTablesDidReceiveSnapshot(FeedVO feed) {
  }

  /**
   * Virtual tables sync errors are swallowed; nothing is logged or forwarded to the module.
   */
  @Override
  public void virtualTablesDidDetectedFeedSynchronizationError(LeapException ex) {
  }

  @Override
  public void virtualTablesDidDetectOnlyWiFiContent(LeapException ex) {
  }

  /**
   * A table clean for a feed is not passed on, so the module is not told when a feed's tables are
   * cleared.
   */
  @Override
  public void virtualTablesDidReceiveVTClean(String feedId) {
  }

  @Override
  public void virtualTablesDidReceiveChange(FeedEntryVTablesVO entry,
      FeedVO source) {
    // Passes both the changed entry and its source feed to the module unchanged.
    commonsModule.receiveChangeTable(entry, source);
  }

  @Override
  public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO entry) {
    // Asset changes carry no feed argument here; only the entry reaches the module.
    commonsModule.receiveChangeAsset(entry);
  }

  @Override
  public void liteContentMDidReceiveDownloadProgress(
      float progress, AssetContentVO asset, FeedVO feed) {
  }

  @Override
  public void liteContentMDidDetectDownloadError(
      LeapException ex, AssetContentVO asset, FeedVO feed) {
  }

  @Override
  public void liteContentMDidCancelDownload(AssetContentVO asset, FeedVO feed) {
  }

  @Override
  public void liteContentMDidReceiveOnDemandContent(FeedVO feed) {
    // Both libraries send on-demand notifications into this same module method, so the module
    // cannot tell which library reported the feed.
    commonsModule.receiveOnDemandContent(feed);
  }
  
  @Override
  public void virtualTablesDidReceiveOnDemandContent(FeedVO feed) {
    commonsModule.receiveOnDemandContent(feed);
  }  

  @Override
  public void liteContentMDidDetectOnlyWiFiContent(LeapException ex) {
  }

  @Override
  public void liteContentMDidDetectClearanceChanges() {
  }

  @Override
  public boolean confirmConciliationDownload(AssetContentVO asset, FeedVO feed) {
    // Answers false for every asset and feed; neither argument is inspected.
    return false;
  }

  @Override
  @Deprecated
  public void liteContentMDidReceiveUnmanagedChange(
      FeedEntryLiteContentMVO entry, FeedVO feed) {
  }

  @Override
  @Deprecated
  public void liteContentMDidReceiveManagedChange(FeedVO feed) {
  }

  @Override
  @Deprecated
  public void liteContentMDidReceiveOnDemandContent(String feed) {
  }

  @Override
  public boolean doConfirmToDownload(AssetInfoVO asset, FeedVO feed) {
    // Also answers false whatever asset info and feed are passed.
    return false;
  }

  @Override
  @Deprecated
  public void liteContentMDidDetectedDownloadError(LeapException ex) {
  }

  @Override
  @Deprecated
  public void liteContentMDidDetectedDownloadError(
      LeapException ex, AssetInfoVO asset, FeedVO feed) {
  }

  @Override
  @Deprecated
  public void liteContentMDidCancelDownload(AssetInfoVO asset, FeedVO feed) {
  }

  @Override
  public void liteContentMDidDetectedFeedSynchronizationError(
      LeapException ex) {
  }

  @Override
  @Deprecated
  public void didDownloadStartWithToken(String token) {
  }

  @Override
  @Deprecated
  public void didDownloadProgress(Downloader download, String akey) {
  }

  @Override
  @Deprecated
  public void didDownloadEndWithToken(String token, String arg1) {
  }

  @Override
  @Deprecated
  public void didDownloadErrorWithToken(String token, LeapError ex) {
  }

  @Override
  public void liteContentMDidDetectOnlyWiFiFeed(LeapException ex) {
  }
  
  @Override
  public void notifyDownloadSize(int downloadCount, int totalCount) {
  }

  @Override
  public void liteContentMDidFeedingFeedSyncFinish(String feedId, boolean withError,
      LeapException error) {
  }

  @Override
  public void liteContentMDidFeedingFeedSyncStart(String feedId, boolean isOnDemand) {
  }

  @Override
  public void liteContentMDidFeedingSynchronizationFinish() {
  }

  @Override
  public void liteContentMDidFeedingSynchronizationStart(int totalOnDemand, int totalDownload) {
  }

  @Override
  public void liteContentMFeedingFeedsAvailableForSync(int onDemandFeedsToSync) {
  }

  @Override
  public void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean withError,
      LeapException error) {
  }

  @Override
  public void virtualTablesDidFeedingFeedSyncStart(String feedId, boolean isOnDemand) {
  }

  @Override
  public void virtualTablesDidFeedingSynchronizationFinish() {
  }

  @Override
  public void virtualTablesDidFeedingSynchronizationStart(int totalOnDemand,
      int totalDownload) {
  }

  @Override
  public void virtualTablesFeedingFeedsAvailableForSync(int onDemandFeedsToSync) {
  }
  
  @Override
  public void notifyConciliationDetected(FeedEntryLiteContentMVO entry) {
  }

  @Override
  public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
    // The feed status update is the only sync-related event that reaches the module.
    commonsModule.receiveFeedUpdate(statusFeed);
  }
}
