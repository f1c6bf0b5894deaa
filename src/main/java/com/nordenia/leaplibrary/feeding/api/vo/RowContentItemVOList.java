/*
 * Typed ArrayList of column values that adds nothing to ArrayList.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class RowContentItemVOList extends ArrayList<RowContentItemVO> {

	private static final long serialVersionUID = 1L;
}
