/*
 * Holds one feed asset as a serializable value object. The long create factory fills every field
 * at once, and the getters only read them back. getAsset builds an Asset from a library
 * AssetContentVO: it copies the scalar values across and flattens the ACL and clearance arrays
 * into single strings. Nothing here changes a field after creation except category, which is a
 * public field and can be assigned directly.
 */
package com.nordenia.stencil.lib.core.assets.entity;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;

import java.io.Serializable;
import java.util.Date;

public  class Asset implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/* FEEDINGS PROPERTY */
	private String feedId;
	/**
	 * Unlike feedId, this comes from the content VO in getAsset, so it identifies the asset within
	 * its feed.
	 */
	private String assetId;
	private String assetname;
	
	/**
	 * Joined form of the VO's ACL array, with each entry followed by ";", so ["a","b"] is stored
	 * as "a;b;" and an empty array gives "".
	 */
	private String acl;
	/**
	 * Joined the same way as acl, from the VO's clearances array.
	 */
	private String clearences;
	private String contentPath;
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String custom6;
	private String custom7;
	private String custom8;
	private String custom9;
	private String custom10;
	private String custom11;
	private String custom12;
	private String custom13;
	private Date creationDate;
	private Date updateAt;

	public String category;

	/**
	 * Sets each field from the argument in the same position, with no checks, so null or empty
	 * values are stored as given. Callers must keep the argument order exact, because most
	 * parameters are Strings and a swap would still compile.
	 */
	public static Asset create(String feedId, String assetId, String assetname, String acl, String clearences, String contentPath, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10, String custom11, String custom12, String custom13, Date creationDate, Date updateAt, String category) {
		Asset asset = new Asset();
		asset.feedId = feedId;
		asset.assetId = assetId;
		asset.assetname = assetname;
		asset.acl = acl;
		asset.clearences = clearences;
		asset.contentPath = contentPath;
		asset.custom1 = custom1;
		asset.custom2 = custom2;
		asset.custom3 = custom3;
		asset.custom4 = custom4;
		asset.custom5 = custom5;
		asset.custom6 = custom6;
		asset.custom7 = custom7;
		asset.custom8 = custom8;
		asset.custom9 = custom9;
		asset.custom10 = custom10;
		asset.custom11 = custom11;
		asset.custom12 = custom12;
		asset.custom13 = custom13;
		asset.creationDate = creationDate;
		asset.updateAt = updateAt;
		asset.category = category;
		return asset;
	}

	public String getFeedId() {
		return feedId;
	}

	public String getAssetId() {
		return assetId;
	}

	/**
	 * The field is spelled assetname, but this getter exposes it as getAssetName.
	 */
	public String getAssetName() {
		return assetname;
	}

	public String getAcl() {
		return acl;
	}

	public String getClearences() {
		return clearences;
	}

	public String getContentPath() {
		return contentPath;
	}

	public String getCustom1() {
		return custom1;
	}

	public String getCustom2() {
		return custom2;
	}

	public String getCustom3() {
		return custom3;
	}

	public String getCustom4() {
		return custom4;
	}

	public String getCustom5() {
		return custom5;
	}

	public String getCustom6() {
		return custom6;
	}

	public String getCustom7() {
		return custom7;
	}

	public String getCustom8() {
		return custom8;
	}

	public String getCustom9() {
		return custom9;
	}

	public String getCustom10() {
		return custom10;
	}

	public String getCustom11() {
		return custom11;
	}

	public String getCustom12() {
		return custom12;
	}

	public String getCustom13() {
		return custom13;
	}

	public Date getUpdateAt() {
		return updateAt;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * The feedId is supplied by the caller, and every other value comes from the VO.
	 */
	public static Asset getAsset(String feedId, AssetContentVO assetContentVO) {
		String[] acls = assetContentVO.getAcl();
		String acl = "";
		String[] clearances = assetContentVO.getClearances();
		String clearance = "";
		int index;
		// Appends a ";" after every entry, including the last one. A single entry "x" therefore
		// becomes "x;".
		for (index = 0; index < acls.length; index++) {
			acl = acl + acls[index] + ";";
		}
		
		for (index = 0; index< clearances.length; index++) {
			clearance = clearance + clearances[index] + ";";
		}
		
		// The two joined strings go in the acl and clearences slots. The remaining VO getters
		// follow the parameter order of create.
		Asset asset = Asset.create(feedId, assetContentVO.getAssetId(), assetContentVO.getName(), acl, clearance, assetContentVO.getContentPath(),
					assetContentVO.getCustom1(), assetContentVO.getCustom2(), assetContentVO.getCustom3(), assetContentVO.getCustom4(), assetContentVO.getCustom5(),
					assetContentVO.getCustom6(), assetContentVO.getCustom7(), assetContentVO.getCustom8(), assetContentVO.getCustom9(), assetContentVO.getCustom10(),
					assetContentVO.getCustom11(), assetContentVO.getCustom12(), assetContentVO.getCustom13(), assetContentVO.getCreationDate(), assetContentVO.getUpdateAt(),
					assetContentVO.getCategory());
		return asset;
	}
}
