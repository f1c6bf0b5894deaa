/*
 * Contract for asset storage, scoped per feed and subscriber. Methods that touch the database
 * declare DataAccessException, saveAssetContent declares IOException for file writing, and the
 * others declare no checked exception. The parameter order is not uniform: getAsset takes
 * subscriberId before assetId, while getAssetInfo and setDownloadAsset take assetId first, so
 * callers must check the order at each use.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.database.Cursor;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;

import java.io.IOException;

/**
 * Storage of the assets of document feeds, one table "FeedAsset_<feedId>" each, and of their
 * files.
 */
public interface AssetDAO {

	AssetContentVO getAsset(String feedId, String subscriberId, String assetId) throws DataAccessException;

	AssetContentVOList getAssets(String feedId, String subscriberId) throws DataAccessException;

	/**
	 * Returns a raw Cursor built from caller-supplied select, where and orderBy clauses; whoever
	 * reads it must close it.
	 */
	Cursor query(String feedId, String subscriberId, String select, String where, String orderBy) throws DataAccessException;

	/**
	 * Returns AssetVOList, which holds AssetInfoVO items, so only the short description of each
	 * asset comes back.
	 */
	AssetVOList getOnDemandAssets(String feedId, String subscriberId) throws DataAccessException;

	AssetInfoVOList getAssetsInfo(String feedId, String subscriberId) throws DataAccessException;

	AssetInfoVO getAssetInfo(String feedId, String assetId, String subscriberId) throws DataAccessException;

	/**
	 * Despite its name, this returns full AssetContentVO items, while getUnobservedAssets returns
	 * the short AssetInfoVO form.
	 */
	AssetContentVOList getUnobservedAssetsInfo(String feedId, String subscriberId) throws DataAccessException;

	AssetVOList getUnobservedAssets(String feedId, String subscriberId) throws DataAccessException;

	boolean accessible(FeedEntry feedEntry, String subscriberId);

	/**
	 * Returns a boolean result; the meaning of true is left to the implementation.
	 */
	boolean applyPermissions(String feedId, String subscriberId, ClearanceLevelVOList clearanceLevelVOList) throws DataAccessException;

	void process(FeedEntry feedEntry, String subscriberId) throws DataAccessException;

	void saveAssetContent(FeedEntry feedEntry, String subscriberId) throws IOException;

	boolean isDownloable(FeedEntry feedEntry, String subscriberId, boolean onDemand);

	void setDownloadAsset(String feedId, String assetId, String subscriberId, boolean download);

	void deleteAsset(String feedId, AssetContent assetContent, String subscriberId);

	void deleteAssets(String feedId, String subscriberId);

	void dropTable(String feedId, String subscriberId) throws DataAccessException;

	void processUnobserved(String feedId, String subscriberId) throws DataAccessException;

	void processCancelUnobserved(String feedId, String subscriberId) throws DataAccessException;

	boolean existFeed(String feedId, String subscriberId) throws DataAccessException;
}
