/*
 * A named list type over ArrayList of ClearanceLevelVO that adds only a serialVersionUID.
 */
package com.nordenia.leaplibrary.api.vo;

import java.util.ArrayList;

public class ClearanceLevelVOList extends ArrayList<ClearanceLevelVO> {

	private static final long serialVersionUID = 1L;
}
