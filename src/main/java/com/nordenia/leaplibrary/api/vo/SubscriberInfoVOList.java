/*
 * A named list type over ArrayList of SubscriberInfoVO that adds only a serialVersionUID.
 */
package com.nordenia.leaplibrary.api.vo;

import java.util.ArrayList;

public class SubscriberInfoVOList extends ArrayList<SubscriberInfoVO> {

	private static final long serialVersionUID = 1L;
}
