package com.nordenia.networkbuilder.shaklee.core.feeds;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

/**
 * Gives an empty body for every VirtualTablesListenerDelegate callback, so a feed handler
 * overrides only the callbacks it needs. BanksFeedLFDK and CitiesFeedLFDK override only
 * virtualTablesDidReceiveChange, which means every other event is silently dropped for them. A
 * subclass that overrides a callback here does not need to call super, because each body is empty.
 */
public class LFDKListenerDelegates implements VirtualTablesListenerDelegate {

  /**
   * This method notifies that the LFDK found an update for the feedStatusVTablesVO
   *
   * @param feedStatusVTablesVO indicating the feed whose data has changed
   */
  @Override
  public void notifyReceiveFeedUpdate(StatusFeed feedStatusVTablesVO) {
  }

  /**
   * This method notifies that the feed synchronization with the server has started.
   *
   * @param tablesCount   number of feeds that requires synchronization
   * @param unsubscribeTo number of feeds that requires unsubscription
   */
  @Override
  public void virtualTablesDidFeedingSynchronizationStart(int tablesCount, int unsubscribeTo) {

  }

  /**
   * This method notifies that the feed synchronization with the server has finished.
   */
  @Override
  public void virtualTablesDidFeedingSynchronizationFinish() {

  }

  /**
   * This method notifies that the feed synchronization with the server has started. The notification
   * includes data about the main control of the block in question.
   *
   * @param mainControlName Feed main control name.
   * @param postPoneSync    boolean that indicates whether the synchronization got postponed.
   */
  @Override
  public void virtualTablesDidFeedingFeedSyncStart(String mainControlName, boolean postPoneSync) {

  }

  /**
   * This method notifies that the feed synchronization with the server has finished. The
   * notification includes data about the main control of the block in question and the status of
   * the synchronization.
   *
   * @param idFeed            Feed identifier.
   * @param synced            boolean that indicates whether the synchronization worked correctly or
   *                          not.
   * @param synchronizeError  exception describing the error. null if error didn't apear.
   */
  @Override
  public void virtualTablesDidFeedingFeedSyncFinish(String idFeed, boolean synced, LeapException synchronizeError) {

  }

  /**
   * This method is used to notify the application about an error on the synchronization. The field
   * description is internal-only and should not be displayed to the end user.
   *
   * @param error exception describing the error . null if error didn't apear.
   */
  @Override
  public void virtualTablesDidDetectedFeedSynchronizationError(LeapException error) {

  }

  /**
   * This method is used to notify the application that a change was received. This method is called
   * during the synchronization of the server for unmanaged feeds and for managed feeds when they
   * are submitted.
   *
   * @param feedChange      notification received
   * @param notificationFeed feed
   */
  @Override
  public void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedChange, FeedVO notificationFeed) {

  }

  /**
   * This method is used to notify the application that a change was received. This method is
   * with commited changes during the synchronization with the ACS ,
   *
   * @param feedVO feed that changed
   */
  @Override
  public void virtualTablesDidReceiveManagedChange(FeedVO feedVO) {

  }

  /**
   * This method is used to notify the application that a change was received. This method is
   * with uncommited changes during the synchronization with the ACS ,
   *
   * @param feedEntryVTablesVO change received
   * @param feedVO feed that changed
   */
  @Override
  public void virtualTablesDidReceiveUnmanagedChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {

  }

  /**
   * This method is used to notify the application that a snapshot was received this method is
   * called during the synchronization of the server and in the feed administration when the
   * snapshot button is pressed.
   *
   * @param snapShVO push feed from which the snapshop was received.
   */
  @Override
  public void virtualTablesDidReceiveSnapshot(FeedVO snapShVO) {

  }

  /**
   * <p>This method is used to notify the application that a vtclean  was received , this occur
   * when we are into a persistent memory.</p>
   *
   * <p>This does not occur when the table is kept in memory .</p>
   *
   * @param tableName name of the cleaned table
   */
  @Override
  public void virtualTablesDidReceiveVTClean(String tableName) {

  }

  public void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntry) {
    
  }

  /**
   * Empty by default, so the error passed in is discarded unless a subclass overrides this method.
   */
  @Override
  public void virtualTablesDidDetectOnlyWiFiContent(LeapException error) {
    
  }

  /**
   * Empty by default, so a subclass must override this method to react to the feed passed in.
   */
  @Override
  public void virtualTablesDidReceiveOnDemandContent(FeedVO feedVO) {
    
  }

  /**
   * Empty by default, so the feed count passed in is ignored unless a subclass overrides this
   * method.
   */
  @Override
  public void virtualTablesFeedingFeedsAvailableForSync(int feedsCount) {
    
  }
}
