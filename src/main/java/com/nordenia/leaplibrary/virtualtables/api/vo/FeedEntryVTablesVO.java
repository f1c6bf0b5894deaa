/*
 * Read-only view of a feed entry for virtual tables listeners: the constructor takes each value
 * from the FeedEntryVO's getters once, and there are no setters.
 */
package com.nordenia.leaplibrary.virtualtables.api.vo;

import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;

import java.util.Date;

/**
 * An entry of a table feed as the virtual tables listeners receive it.
 */
public class FeedEntryVTablesVO {

	private String idFeedEntry;
	private String feedId;
	private String sequenceNumber;
	private Date postedAt;
	private Date expiresAt;
	private TableContentVO tableContent;

	/**
	 * A null entry throws NullPointerException; the entry's feed type is not kept.
	 */
	public FeedEntryVTablesVO(FeedEntryVO feedEntryVO) {
		this.idFeedEntry = feedEntryVO.getIdFeedEntry();
		this.feedId = feedEntryVO.getFeedId();
		this.sequenceNumber = feedEntryVO.getSequenceNumber();
		this.postedAt = feedEntryVO.getPostedAt();
		this.expiresAt = feedEntryVO.getExpiresAt();
		this.tableContent = feedEntryVO.getTableContent();
	}

	public String getIdFeedEntry() {
		return idFeedEntry;
	}

	public String getFeedId() {
		return feedId;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public Date getPostedAt() {
		return postedAt;
	}

	public Date getExpiresAt() {
		return expiresAt;
	}

	/**
	 * The row changes that listeners read come from this content.
	 */
	public TableContentVO getTableContent() {
		return tableContent;
	}
}
