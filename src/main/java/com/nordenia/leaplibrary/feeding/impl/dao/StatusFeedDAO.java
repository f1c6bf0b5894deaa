/*
 * Interface for the "Feeds" table of StatusFeed rows looked up by feed id. It covers lookup, save,
 * removal of one row or all rows, and creating and dropping the table, and every method declares
 * the feeding DataAccessException.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;

/**
 * Storage of each feed's synchronization state (table "Feeds").
 */
public interface StatusFeedDAO {

	StatusFeed find(String idFeed) throws DataAccessException;

	void save(StatusFeed statusFeed) throws DataAccessException;

	void remove(StatusFeed statusFeed) throws DataAccessException;

	void removeAll() throws DataAccessException;

	void createTable() throws DataAccessException;

	void dropTable() throws DataAccessException;
}
