package com.nordenia.leaplibrary.commons.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value that travels as a JSON object.
 */
public interface JSONAble {

	public JSONObject toJSON() throws JSONException;

	public void fromJSON(JSONObject jsonObject) throws JSONException;
}
