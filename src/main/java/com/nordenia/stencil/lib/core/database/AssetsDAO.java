package com.nordenia.stencil.lib.core.database;

import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.List;

/**
 * Feed assets kept in the assets table.
 */
public interface AssetsDAO {

	/**
	 * Assets of the feed (of every feed when feedId is null) that the account's clearances
	 * ("Realm|Ring;Realm|Ring;") allow.
	 */
	List<Asset> getAssetsList(String feedId, String accountClearances);
}
