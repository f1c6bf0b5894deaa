/*
 * Declares the storage of HashedPassword rows keyed by subscriber id. create and drop manage the
 * table, save writes a list for one subscriber, and find and remove work on that id's rows or on
 * all of them.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.HashedPassword;

import java.util.List;

/**
 * The HashedPassword rows of the local profiles, by subscriber.
 */
interface HashedPasswordsDAO {

	public void create() throws DataAccessException;

	public void drop() throws DataAccessException;

	public List<HashedPassword> findBySubscriberId(String subscriberId) throws DataAccessException;

	public void removeAll() throws DataAccessException;

	public void removeBySubscriberId(String subscriberId) throws DataAccessException;

	public void save(List<HashedPassword> list, String subscriberId) throws DataAccessException;
}
