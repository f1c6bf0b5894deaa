/*
 * A list of FeedEntry. fromLCVO builds it from the server's list and toVO converts each entry, in
 * order, into the public FeedEntryVOList.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVOList;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedEntryVOList;

import java.util.ArrayList;

public class FeedEntryList extends ArrayList<FeedEntry> {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds one entry for each entry of the server's list.
	 */
	public void fromLCVO(LCFeedEntryVOList lcFeedEntryVOList) {
		// Entries are appended without clearing the list, so a second call adds the same entries
		// again.
		for (int i = 0; i < lcFeedEntryVOList.size(); i++) {
			FeedEntry feedEntry = new FeedEntry();
			feedEntry.fromLCVO(lcFeedEntryVOList.get(i));
			add(feedEntry);
		}
	}

	public FeedEntryVOList toVO() {
		FeedEntryVOList list = new FeedEntryVOList();
		for (int i = 0; i < size(); i++) {
			list.add(get(i).toVO());
		}
		return list;
	}
}
