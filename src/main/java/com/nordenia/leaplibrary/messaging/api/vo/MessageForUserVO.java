/*
 * One user message, carried as a single text field that maps to the "MessageText" key in both
 * directions.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the back end to the subscriber, shown at login.
 */
public class MessageForUserVO implements JSONAble, Serializable {

	private static final long serialVersionUID = 1L;

	private String messageText;

	public String getMessageText() {
		return messageText;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("MessageText", messageText);
		return json;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// getString throws JSONException when the key is missing, and that makes the whole list
		// read fail.
		messageText = json.getString("MessageText");
	}
}
