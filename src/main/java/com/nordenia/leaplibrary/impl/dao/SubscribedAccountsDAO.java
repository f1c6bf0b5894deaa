/*
 * Declares the storage of SubscribedAccount rows keyed by subscriber id. create and drop manage
 * the table, save writes a list for one subscriber, and the find and remove calls act on that id's
 * rows or clear them all.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;

import java.util.List;

/**
 * The SubscribedAccount rows of the local profiles, by subscriber.
 */
interface SubscribedAccountsDAO {

	public void create() throws DataAccessException;

	public void drop() throws DataAccessException;

	public List<SubscribedAccount> findBySubscriberId(String subscriberId) throws DataAccessException;

	public void removeAll() throws DataAccessException;

	public void removeBySubscriberId(String subscriberId) throws DataAccessException;

	public void save(List<SubscribedAccount> list, String subscriberId) throws DataAccessException;
}
