package com.nordenia.leaplibrary.feeding.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;

/**
 * Interface methods have no default bodies, so every implementer must define all of them,
 * deprecated ones included. The two notifyCancelDownload overloads differ only in the first
 * parameter type, so a bare null first argument does not compile without a cast.
 */
public interface FeedListenerDelegate {

    void didReceiveChange(FeedEntryVO feedEntryVO, FeedVO feedVO);

    /**
     * Deprecated, but it still has to be implemented.
     */
    @Deprecated
    void didReceiveManagedChange(FeedVO feedVO);

    @Deprecated
    void didReceiveUnanagedChange(FeedEntryVO feedEntryVO, FeedVO feedVO);

    void didReceiveRowActionChange(RowActionVOList rowActionVOList);

    void didReceiveSnapshot(FeedVO feedVO);

    void didReceiveOnDemandContent(FeedVO feedVO);

    /**
     * @deprecated
     * Utilizar la version nueva del metodo que recibe el AssetContent en lugar del AssetInfo
     *
     * @param assetInfoVO
     * @param feedVO
     */
    @Deprecated
    void notifyCancelDownload(AssetInfoVO assetInfoVO, FeedVO feedVO);

    /**
     * Info del progreso de la descarga de un asset
     * @param progress
     * @param assetContentVO
     * @param feedVO
     */
    void didDownloadProgress(float progress, AssetContentVO assetContentVO, FeedVO feedVO);

    /**
     * Para los que estan llamando todavia al metodo viejo
     *
     * @deprecated
     * @param progress
     * @param token
     */
    @Deprecated
    void didDownloadProgress(double progress, String token);

    /**
     * Si devuelve true el core continuara con el procesamiento del contenido y persistirá el mensaje
     * Si devuelve false, el core ni siquiera persistirá el mensaje y el proceso abortará
     * @param assetContentVO
     * @param feedVO
     * @return
     */
    boolean confirmConciliationDownload(AssetContentVO assetContentVO, FeedVO feedVO);

    /**
     * Cuando la aplicación este this esta en el proceso de conciliar un contenido, pero el contenido en cuestion está en proceso de ser descargado.
     * Debe cancelar la descarga dada se encuentra en proceso de conciliar
     * @param assetContentVO
     * @param feedVO
     */
    void notifyCancelDownload(AssetContentVO assetContentVO, FeedVO feedVO);

    /**
     * The two arguments describe the entry and the feed it belongs to.
     */
    void notifyConciliationDetected(FeedEntryVO feedEntryVO, FeedVO feedVO);

    void notifyDownloaError(LeapException leapException, FeedEntryVO feedEntryVO, FeedVO feedVO);

    void notifyVTClean(String vtName);

    void notifyDetectedClearanceChanges();

    void notifyFeedingSynchronizationStarted(int totalMessagesSize, int currentQueue);

    void notifyFeedingSynchronizationFinish();

    void notifyFeedingFeedsAvailableForSync(int size);

    void notifyFeedingFeedSyncStarted(String idFeed, boolean realTime);

    void notifyFeedingFeedSyncFinished(String idFeed, boolean realTime, LeapException leapException);

    /**
     * Deprecated lite-content callback, identified by token and id.
     */
    @Deprecated
    void liteContentMDidDownloadEndWithToken(String token, String id);

    void didDetectOnlyWiFiFeed(LeapException leapException);

    /**
     * Deprecated. didDetectOnlyWiFiFeed takes the same argument.
     */
    @Deprecated
    void didReceiveOnlyWifiFeed(LeapException leapException);

    void didDetectOnlyWiFiContent(LeapException leapException);

    void notifyReceiveFeedUpdate(StatusFeed statusFeed);

    void notifyDownloadSize(int totalSize, int totalRows);
}
