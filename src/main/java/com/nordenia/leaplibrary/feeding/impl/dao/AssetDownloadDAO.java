/*
 * Declares the storage contract for AssetDownload records: creating and dropping the table, saving
 * a record, and looking one up by feed, asset and subscriber, plus list, next-item, count and
 * yes/no queries. Most queries come in overloads, scoped either by subscriber alone or by feed and
 * subscriber. Every operation can throw DataAccessException, so callers handle all storage
 * failures through that one type.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;

import java.util.ArrayList;

public abstract interface AssetDownloadDAO
{
    public abstract void createTable()
            throws DataAccessException;

    public abstract void save(AssetDownload assetDownload)
            throws DataAccessException;

    public abstract AssetDownload getAssetDownload(String feedId, String assetId, String subscriberId)
            throws DataAccessException;

    /**
     * Takes the same three identifiers as getAssetDownload, plus the flag to store for that
     * record.
     */
    public abstract void setDownloadAsset(String feedId, String assetId, String subscriberId, boolean download)
            throws DataAccessException;

    public abstract ArrayList<AssetDownload> getPendingDownload()
            throws DataAccessException;

    public abstract ArrayList<AssetDownload> getPendingDownload(String subscriberId)
            throws DataAccessException;

    public abstract ArrayList<AssetDownload> getFeedPendingDownload(String feedId)
            throws DataAccessException;

    public abstract ArrayList<AssetDownload> getPendingFailedDownload(String subscriberId)
            throws DataAccessException;

    public abstract ArrayList<AssetDownload> getPendingPausedDownload(String subscriberId)
            throws DataAccessException;

    /**
     * Both aggregates return int, so a total above Integer.MAX_VALUE cannot be represented.
     */
    public abstract int sumAssetsSize(String feedId)
            throws DataAccessException;

    public abstract int countAssets(String feedId)
            throws DataAccessException;

    public abstract boolean isThereAnyOnlyWifiAsset(String subscriberId)
            throws DataAccessException;

    public abstract boolean isThereAnyOnlyWifiAsset(String feedId, String subscriberId)
            throws DataAccessException;

    public abstract boolean isThereAnyOnDemandAsset(String subscriberId)
            throws DataAccessException;

    /**
     * The next-item queries return one AssetDownload, while the pending queries return lists.
     */
    public abstract AssetDownload getNextPendingDownload(String subscriberId)
            throws DataAccessException;

    public abstract AssetDownload getNextPendingDownload(String feedId, String subscriberId)
            throws DataAccessException;

    /**
     * The Optimized variants take the same parameters as getNextPendingDownload and its overload.
     */
    public abstract AssetDownload getNextPendingDownloadOptimized(String subscriberId)
            throws DataAccessException;

    public abstract AssetDownload getNextPendingDownloadOptimized(String feedId, String subscriberId)
            throws DataAccessException;

    public abstract ArrayList<AssetDownload> getPendingOnDemandDownload(String subscriberId)
            throws DataAccessException;

    public abstract ArrayList<AssetDownload> getPendingOnDemandDownload(String feedId, String subscriberId)
            throws DataAccessException;

    public abstract void dropTable()
            throws DataAccessException;

    public abstract boolean isEmpty()
            throws DataAccessException;

    public abstract void finishDownload(AssetDownload assetDownload)
            throws DataAccessException;
}
