/*
 * Mutable holder of one feed entry, filled field by field through its setters. It holds the
 * entry's identity (entry id, feed id, type), its timing (posted, expires), the sequence number as
 * text, and a table or asset content object. No setter checks its argument, so any field reads
 * null until it is set.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.Date;

/**
 * One entry of a feed: table rows for a table feed, an asset for a document feed.
 */
public class FeedEntryVO {

	private String idFeedEntry;
	private String feedId;
	private String feedType;
	private Date postedAt;
	private Date expiresAt;
	/**
	 * Kept as text rather than a number, so any comparison of two entries' sequence numbers has to
	 * parse them first.
	 */
	private String sequenceNumber;
	/**
	 * Nothing here keeps tableContent and assetContent exclusive, so both may be set or both may
	 * stay null.
	 */
	private TableContentVO tableContent;
	private AssetContentVO assetContent;

	public String getIdFeedEntry() {
		return idFeedEntry;
	}

	public void setIdFeedEntry(String idFeedEntry) {
		this.idFeedEntry = idFeedEntry;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getFeedType() {
		return feedType;
	}

	public void setFeedType(String feedType) {
		this.feedType = feedType;
	}

	public Date getPostedAt() {
		return postedAt;
	}

	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}

	public Date getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(Date expiresAt) {
		this.expiresAt = expiresAt;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public TableContentVO getTableContent() {
		return tableContent;
	}

	public void setTableContent(TableContentVO tableContent) {
		this.tableContent = tableContent;
	}

	public AssetContentVO getAssetContent() {
		return assetContent;
	}

	public void setAssetContent(AssetContentVO assetContent) {
		this.assetContent = assetContent;
	}
}
