/*
 * Typed ArrayList of feeds that adds nothing to ArrayList.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class FeedVOList extends ArrayList<FeedVO> {

	private static final long serialVersionUID = 1L;
}
