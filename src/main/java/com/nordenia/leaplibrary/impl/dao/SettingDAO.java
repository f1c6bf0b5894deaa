/*
 * Declares the storage of Setting rows keyed by subscriber id. create and drop manage the table,
 * save writes one subscriber's list, and find and remove act on that id's rows or on every row.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.Setting;

import java.util.List;

/**
 * The Setting rows of the local profiles, by subscriber.
 */
interface SettingDAO {

	public void create() throws DataAccessException;

	public void drop() throws DataAccessException;

	public List<Setting> findBySubscriberId(String subscriberId) throws DataAccessException;

	public void removeAll() throws DataAccessException;

	public void removeBySubscriberId(String subscriberId) throws DataAccessException;

	public void save(List<Setting> list, String subscriberId) throws DataAccessException;
}
