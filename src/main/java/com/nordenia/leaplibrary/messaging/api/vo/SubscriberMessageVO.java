/*
 * An outgoing subscriber message that converts to and from JSON: each field maps to a capitalized
 * key of the same name. The posting date goes through IsoDate with the same second argument on
 * write and on read, so the two directions stay symmetric.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the subscriber to the back end. The message type names what the back end does
 * with the content (JSON text when the encoding is "json").
 */
public class SubscriberMessageVO implements JSONAble {

	private String id;
	private String messageType;
	private int ttl;
	private String messageEncoding;
	private String content;
	private Date postedAt;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public String getMessageEncoding() {
		return messageEncoding;
	}

	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getPostedAt() {
		return postedAt;
	}

	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}

	/**
	 * JSONObject.put leaves out a null field, so fromJSON on that output would throw for it; Ttl
	 * is always written, and it is 0 when never set.
	 */
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Id", id);
		json.put("MessageType", messageType);
		json.put("Ttl", ttl);
		json.put("MessageEncoding", messageEncoding);
		json.put("Content", content);
		json.put("PostedAt", IsoDate.dateToString(postedAt, 3));
		return json;
	}

	/**
	 * Every key is required: a missing one, or a Ttl that is not a number, throws JSONException
	 * after the fields read before it have already been overwritten.
	 */
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		id = json.getString("Id");
		messageType = json.getString("MessageType");
		ttl = json.getInt("Ttl");
		messageEncoding = json.getString("MessageEncoding");
		content = json.getString("Content");
		postedAt = IsoDate.stringToDate(json.getString("PostedAt"), 3);
	}
}
