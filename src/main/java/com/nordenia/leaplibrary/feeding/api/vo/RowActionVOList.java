/*
 * Typed ArrayList of row actions that adds nothing to ArrayList.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class RowActionVOList extends ArrayList<RowActionVO> {

	private static final long serialVersionUID = 1L;
}
