package com.nordenia.leaplibrary.virtualtables.api;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;

/**
 * The app's access to table feeds: their row changes (through listeners), the subscribed feeds
 * and queries on their stored rows.
 */
public interface VirtualTablesService {

	void registerVitualTablesListener(VirtualTablesListenerDelegate listener);

	/**
	 * @return the current subscriber's table feeds, as stored on the device
	 */
	FeedVOList retrieveSubscribedTableFeeds() throws LeapException;

	/**
	 * SELECT select FROM the table of feed "from" WHERE where ORDER BY orderBy.
	 */
	TableVO queryTable(String select, String from, String where, String orderBy) throws LeapException;
}
