/*
 * Holds a stored asset's description in public fields that callers fill in. Only assetId, name and
 * contentPath are given getters here.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;

import java.util.Date;

/**
 * Short description of a stored asset, read from its feed's asset table.
 */
public class AssetInfo implements AssetInfoVO {

	public String assetId;
	public String name;
	public String extension;
	/**
	 * Size is kept as text.
	 */
	public String size;
	public String autor;
	public String source;
	public Date creationDate;
	public Date updateAt;
	public String version;
	public String tags;
	public boolean confidential;
	public boolean otd;
	public String category;
	public String contentPath;

	@Override
	public String getAssetId() {
		return assetId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getContentPath() {
		return contentPath;
	}
}
