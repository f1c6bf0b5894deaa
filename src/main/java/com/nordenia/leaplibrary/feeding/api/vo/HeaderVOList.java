/*
 * Typed ArrayList of table-feed columns that adds nothing to ArrayList.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class HeaderVOList extends ArrayList<HeaderVO> {

	private static final long serialVersionUID = 1L;
}
