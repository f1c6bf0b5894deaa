package com.nordenia.leaplibrary.feeding.api.vo;

/**
 * Short description of a stored asset (document) of a feed.
 */
public interface AssetInfoVO {

	String getAssetId();

	String getName();

	String getContentPath();
}
