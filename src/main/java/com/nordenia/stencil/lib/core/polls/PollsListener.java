/*
 * Receives LiteContent feeding callbacks and passes two of them on to a PollsServiceImpl: entry
 * changes go to receiveChange, and on-demand content delivered as a FeedVO goes to
 * receiveOnDemandContent. The remaining callbacks about sync progress, downloads, errors,
 * conciliation and clearance have empty bodies, and both confirmation callbacks answer false. The
 * service given to the constructor is the only state, and it is read on each forwarded callback.
 */
package com.nordenia.stencil.lib.core.polls;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.Downloader;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;

public class PollsListener implements LiteContentMListenerDelegate {
    /**
     * Set once by the constructor; if null is passed, the two forwarding callbacks throw
     * NullPointerException.
     */
    private PollsServiceImpl pollsModule;

    public PollsListener(PollsServiceImpl pollsModule) {
        this.pollsModule = pollsModule;
    }

    @Override
    public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntryLiteContentMVO) {
        // Passes the changed entry to the service unchanged.
        pollsModule.receiveChange(feedEntryLiteContentMVO);
    }

    /**
     * Sync counts and progress notifications are received here and discarded.
     */
    @Override
    public void liteContentMFeedingFeedsAvailableForSync(int i) {

    }

    @Override
    public void liteContentMDidFeedingSynchronizationStart(int i, int i1) {

    }

    @Override
    public void liteContentMDidFeedingSynchronizationFinish() {

    }

    @Override
    public void liteContentMDidFeedingFeedSyncStart(String s, boolean b) {

    }

    /**
     * A feed's sync result, including any LeapException, is dropped here, so the service never
     * learns of sync failures.
     */
    @Override
    public void liteContentMDidFeedingFeedSyncFinish(String s, boolean b, LeapException e) {

    }

    @Override
    public void liteContentMDidDetectedFeedSynchronizationError(LeapException e) {

    }

    @Override
    public void liteContentMDidReceiveDownloadProgress(float v, AssetContentVO assetContentVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidCancelDownload(AssetContentVO assetContentVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidDetectDownloadError(LeapException e, AssetContentVO assetContentVO, FeedVO feedVO) {

    }

    /**
     * Returning false answers no whenever a conciliation download is offered.
     */
    @Override
    public boolean confirmConciliationDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
        return false;
    }

    @Override
    public void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntryLiteContentMVO) {

    }

    @Override
    public void liteContentMDidDetectedDownloadError(LeapException e) {

    }

    @Override
    public void liteContentMDidDetectOnlyWiFiContent(LeapException e) {

    }

    @Override
    public void liteContentMDidDetectOnlyWiFiFeed(LeapException e) {

    }

    @Override
    public void notifyDownloadSize(int i, int i1) {

    }

    /**
     * Returning false answers no to each download confirmation request.
     */
    @Override
    public boolean doConfirmToDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {
        return false;
    }

    @Override
    public void liteContentMDidCancelDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidDetectedDownloadError(LeapException e, AssetInfoVO assetInfoVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidReceiveOnDemandContent(FeedVO feedVO) {
        // The FeedVO overload is the one on-demand path that reaches the service.
        pollsModule.receiveOnDemandContent(feedVO);
    }

    /**
     * Content arriving through this String overload is not forwarded, so the service does not see
     * it.
     */
    @Override
    public void liteContentMDidReceiveOnDemandContent(String s) {
    }

    @Override
    public void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feedEntryLiteContentMVO, FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidReceiveManagedChange(FeedVO feedVO) {

    }

    @Override
    public void liteContentMDidDetectClearanceChanges() {

    }

    @Override
    public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {

    }

    @Override
    public void didDownloadProgress(Downloader downloader, String s) {

    }

    @Override
    public void didDownloadStartWithToken(String s) {

    }

    /**
     * Download errors reported with a token are received and ignored, as are the other token
     * callbacks below.
     */
    @Override
    public void didDownloadErrorWithToken(String s, LeapError leapError) {

    }

    @Override
    public void didDownloadEndWithToken(String s, String s1) {

    }
}
