/*
 * Typed ArrayList of row changes that adds nothing to ArrayList.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class RowChangesVOList extends ArrayList<RowChangesVO> {

	private static final long serialVersionUID = 1L;
}
