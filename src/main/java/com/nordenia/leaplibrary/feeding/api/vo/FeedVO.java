package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.Date;

/**
 * A feed as the modules hand it to the app: what it is, how it is downloaded, and how far it has
 * been synchronized.
 */
public interface FeedVO {

	String getIdFeed();

	void setIdFeed(String idFeed);

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	boolean isManaged();

	void setManaged(boolean managed);

	/**
	 * @return "Table" or "Document"
	 */
	String getType();

	void setType(String type);

	boolean isOnDemand();

	void setOnDemand(boolean onDemand);

	boolean isDownload();

	boolean isOnlyWifi();

	void setOnlyWifi(boolean onlyWifi);

	boolean isOptimized();

	void setOptimized(boolean optimized);

	Date getUpdateAt();

	void setUpdateAt(Date updateAt);

	String getSequenceNumber();

	void setSequenceNumber(String sequenceNumber);

	boolean isShow();

	void setShow(boolean show);

	Date getLastSynchedAt();

	void setLastSynchedAt(Date lastSynchedAt);
}
