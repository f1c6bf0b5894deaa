package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.Date;

/**
 * An asset (document) of a feed with its metadata, the action of the entry that carried it and
 * the local path of its file once it is stored.
 */
public interface AssetContentVO {

	String getAssetId();

	String getName();

	String getDescription();

	long getFileLength();

	String getAutor();

	String getSource();

	Date getCreationDate();

	Date getUpdateAt();

	String getVersion();

	String getTags();

	boolean isConfidential();

	boolean isOtd();

	String getCategory();

	boolean isRemoteFile();

	int getTtl();

	String getRemoteUrl();

	String getfEntryId();

	boolean isAccessible();

	boolean isDownloadOnlyOnDemmand();

	boolean isDownloadOnlyOnWifi();

	String getContentPath();

	String[] getAcl();

	String[] getClearances();

	/**
	 * @return 0 add, 1 update, 2 delete, 3 add or update
	 */
	int getAction();

	String getChecksum();

	String getCustom1();

	String getCustom2();

	String getCustom3();

	String getCustom4();

	String getCustom5();

	String getCustom6();

	String getCustom7();

	String getCustom8();

	String getCustom9();

	String getCustom10();

	String getCustom11();

	String getCustom12();

	String getCustom13();
}
