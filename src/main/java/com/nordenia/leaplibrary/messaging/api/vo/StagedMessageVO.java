package com.nordenia.leaplibrary.messaging.api.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back end's answer to a subscriber message: its text, JSON for most message types.
 */
public class StagedMessageVO implements JSONAble {

	private String message;

	public String getMessage() {
		return message;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Message", message);
		return json;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		message = json.getString("Message");
	}
}
