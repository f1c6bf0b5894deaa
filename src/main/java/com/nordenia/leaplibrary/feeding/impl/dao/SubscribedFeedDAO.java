package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;

import java.util.ArrayList;

/**
 * Storage of the feeds each subscriber is subscribed to (table "SubscribedFeeds"), read together
 * with each feed's state (table "Feeds").
 */
public interface SubscribedFeedDAO {

	/**
	 * @return the subscriber's subscription to the feed, or null
	 */
	Feed find(String feedId, String subscriberId) throws DataAccessException;

	/**
	 * @return the subscriptions of every subscriber to the feed
	 */
	ArrayList<Feed> find(String feedId) throws DataAccessException;

	ArrayList<Feed> findFeeds(String subscriberId, String accountCode) throws DataAccessException;

	/**
	 * @param moduleType "LITE_CONTENT_MANAGEMENT" for document feeds, "VIRTUAL_TABLES" or
	 *        "REAL_TIME_FEEDS" for table feeds, anything else for all
	 */
	FeedVOList findListFeed(String subscriberId, String accountCode, String moduleType) throws DataAccessException;

	void save(Feed feed, String accountCode, String subscriberId) throws DataAccessException;

	void save(FeedList feeds, String accountCode, String subscriberId) throws DataAccessException;

	/**
	 * Removes the subscriber's subscriptions in the account that are not in the list.
	 */
	void removeCanceled(FeedList current, String subscriberId, String accountCode) throws DataAccessException;

	void remove(String feedId, String subscriberId) throws DataAccessException;

	void setDownloable(String feedId, String subscriberId, boolean download) throws DataAccessException;

	void createTable() throws DataAccessException;
}
