package com.nordenia.leaplibrary.websocket.lfprotocol;

/**
 * A feed entry pushed by the server: the feed type ("Table" or "Document") and the entry as JSON
 * text (its content plus FId, the feed id, and SqN, the sequence number).
 */
public class LFFResponse extends MessageClass {

	private String contentType;
	private String content;

	public LFFResponse(String contentType, String content) {
		this.contentType = contentType;
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContent() {
		return content;
	}
}
