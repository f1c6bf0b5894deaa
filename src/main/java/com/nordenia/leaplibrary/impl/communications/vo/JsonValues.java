package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading and writing of the values the wire objects share: a missing key or a JSON null reads
 * as null, dates travel as ISO text with 3 fraction digits, lists as arrays of objects.
 */
class JsonValues {

	static String getString(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}

	static Date getDate(JSONObject json, String key) throws JSONException {
		try {
			return IsoDate.stringToDate(getString(json, key), 3);
		} catch (IllegalArgumentException e) {
			throw new JSONException(e.getMessage());
		}
	}

	static String date(Date date) {
		return IsoDate.dateToString(date, 3);
	}

	static JSONArray array(List<? extends JSONAble> list)
			throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0, size = list.size(); i < size; i++) {
			array.put(list.get(i).toJSON());
		}
		return array;
	}
}
