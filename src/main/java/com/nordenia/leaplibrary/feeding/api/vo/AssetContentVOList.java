/*
 * Typed ArrayList of asset contents that adds nothing beyond serialVersionUID.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.ArrayList;

public class AssetContentVOList extends ArrayList<AssetContentVO> {

	private static final long serialVersionUID = 1L;
}
