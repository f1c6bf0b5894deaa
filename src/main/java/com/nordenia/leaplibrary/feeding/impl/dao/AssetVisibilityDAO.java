/*
 * Contract for the per-asset visibility flags of each subscriber. exist and remove come in
 * overloads that narrow by feed, then by subscriber, then by asset. removeAll, createTable and
 * dropTable act on the whole table, across every feed and subscriber.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

/**
 * Storage of whether each asset of a feed is visible to a subscriber (table "AssetsVisibility").
 */
public interface AssetVisibilityDAO {

	boolean exist(String feedId, String subscriberId) throws DataAccessException;

	boolean exist(String feedId) throws DataAccessException;

	boolean visibility(String feedId, String assetId, String subscriberId) throws DataAccessException;

	void save(String feedId, String assetId, String subscriberId, boolean visibility) throws DataAccessException;

	void remove(String feedId, String subscriberId) throws DataAccessException;

	void remove(String feedId, String assetId, String subscriberId) throws DataAccessException;

	void removeAll() throws DataAccessException;

	void createTable() throws DataAccessException;

	void dropTable() throws DataAccessException;
}
