package com.nordenia.leaplibrary.feeding.api.vo;

/**
 * A snapshot of a whole table feed: its id ("X_<feedId>"), the sequence it was taken at and the
 * table content as JSON text.
 */
public class SnapshotVTVO {

	private String id;
	private String snapSeq;
	private String content;

	public SnapshotVTVO(String id, String snapSeq, String content) {
		this.id = id;
		this.snapSeq = snapSeq;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public String getSnapSeq() {
		return snapSeq;
	}

	public String getContent() {
		return content;
	}
}
