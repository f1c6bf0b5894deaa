package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVOList;

import java.util.ArrayList;

public class FeedList extends ArrayList<Feed> {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds one feed for each feed of the server's list.
	 */
	public void fromLCVO(LCFeedVOList lcFeedVOList) {
		for (int i = 0; i < lcFeedVOList.size(); i++) {
			Feed feed = new Feed();
			feed.fromLCVO(lcFeedVOList.get(i));
			add(feed);
		}
	}
}
