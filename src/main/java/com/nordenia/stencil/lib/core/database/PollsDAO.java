/*
 * Stores, replaces and removes the polls of an asset given as JSON together with its acl and
 * clearances, and finds a subscriber's poll filtered by clearance levels.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.stencil.lib.core.polls.entity.Poll;

import org.json.JSONObject;

/**
 * Polls and their options kept in the local database.
 */
public interface PollsDAO {

	void insert(String assetId, JSONObject jsonPolls, String acl, String clearances);

	void update(String assetId, JSONObject jsonPolls, String acl, String clearances);

	void delete(String assetId, String subscriberId);

	Poll findPolls(String subscriberId, ClearanceLevelVOList clearanceLevelVOList);
}
