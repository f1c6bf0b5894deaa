/*
 * Typed ArrayList of feed entries that adds nothing to ArrayList.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class FeedEntryVOList extends ArrayList<FeedEntryVO> {

	private static final long serialVersionUID = 1L;
}
