/*
 * Copies a feed entry's ids, sequence number, dates and asset content into an object with getters
 * only, which lite content listeners receive in place of the feed entry.
 */
package com.nordenia.leaplibrary.litecontent.api.vo;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;

import java.util.Date;

/**
 * An entry of a document feed as the lite content listeners receive it.
 */
public class FeedEntryLiteContentMVO {

	private String idFeedEntry;
	private String feedId;
	private String sequenceNumber;
	private Date postedAt;
	private Date expiresAt;
	private AssetContentVO documentContent;

	/**
	 * Copies references, not values: the Date and AssetContentVO objects stay shared with the
	 * source entry. A null entry throws NullPointerException.
	 */
	public FeedEntryLiteContentMVO(FeedEntryVO feedEntryVO) {
		this.idFeedEntry = feedEntryVO.getIdFeedEntry();
		this.feedId = feedEntryVO.getFeedId();
		this.sequenceNumber = feedEntryVO.getSequenceNumber();
		this.postedAt = feedEntryVO.getPostedAt();
		this.expiresAt = feedEntryVO.getExpiresAt();
		this.documentContent = feedEntryVO.getAssetContent();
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

	public AssetContentVO getDocumentContent() {
		return documentContent;
	}
}
