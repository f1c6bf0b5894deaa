/*
 * ArrayList of AssetInfoVO, the same element type that AssetInfoVOList holds.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class AssetVOList extends ArrayList<AssetInfoVO> {

	private static final long serialVersionUID = 1L;
}
