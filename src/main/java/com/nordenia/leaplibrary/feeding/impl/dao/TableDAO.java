/*
 * Interface for the per-feed row tables. It covers applying a FeedEntry, cleaning and dropping a
 * feed's table, reading columns, running queries as a TableVO or a raw Cursor, and marking rows
 * unobserved or cancelling that mark for a subscriber.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.database.Cursor;

import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.HeaderList;

import java.util.Vector;

/**
 * Storage of the rows of table feeds, one table "FeedTable_<feedId>" each.
 */
public interface TableDAO {

	/**
	 * The cleaned flag is a plain getter and setter pair that declares no database exception.
	 */
	boolean isCleaned();

	void setCleaned(boolean cleaned);

	void process(FeedEntry feedEntry) throws DataAccessException;

	/**
	 * clean declares a plain Exception, unlike the other data methods, which declare
	 * DataAccessException.
	 */
	void clean(String feedId) throws Exception;

	HeaderList getColumns(String feedId) throws DataAccessException;

	/**
	 * The result maps each column name to its type and gives the names in insertion order through
	 * getKeys.
	 */
	HashTableFeed getColumnsInfo(String feedId, Vector<String> fields) throws DataAccessException;

	TableVO query(String subscriberId, String fields, String feedId, String conditions, String order) throws DataAccessException;

	TableVO getUnobservedTableRecords(String feedId, String subscriberId) throws DataAccessException;

	void dropTable(String feedId) throws DataAccessException;

	void processUnobserved(String feedId, String subscriberId) throws DataAccessException;

	void processCancelUnobserved(String feedId, String subscriberId) throws DataAccessException;

	boolean existFeed(String feedId) throws DataAccessException;

	Cursor queryCursor(String subscriberId, String fields, String feedId, String conditions, String order) throws DataAccessException;
}
