/*
 * Declares the storage of Extension rows keyed by subscriber id. create and drop manage the table,
 * save writes a list for one subscriber, and the find and remove calls select by that id or clear
 * every row.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.Extension;

import java.util.List;

/**
 * The Extension rows of the local profiles, by subscriber.
 */
interface ExtensionsDAO {

	public void create() throws DataAccessException;

	public void drop() throws DataAccessException;

	public List<Extension> findBySubscriberId(String subscriberId) throws DataAccessException;

	public void removeAll() throws DataAccessException;

	public void removeBySubscriberId(String subscriberId) throws DataAccessException;

	public void save(List<Extension> list, String subscriberId) throws DataAccessException;
}
