package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.RowActionVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change of one row of a table feed: {"RowId": "...", "Action": 0 insert | 1 update | 2 delete |
 * 4 clear the table, "Content": [values in header order]}. Deletes and clears carry no content.
 */
public class RowChanges {

	private String rowId;
	private int action;
	private RowContentItemList content = new RowContentItemList();

	public void fromJSON(HeaderList headers, JSONObject json) throws JSONException {
		this.rowId = json.optString("RowId", null);
		this.action = json.getInt("Action");
		this.content = new RowContentItemList();
		JSONArray values = json.optJSONArray("Content");
		if (values != null) {
			this.content.fromJSON(headers, values);
		}
	}

	public String getRowId() {
		return rowId;
	}

	public int getAction() {
		return action;
	}

	public RowContentItemList getContent() {
		return content;
	}

	public RowChangesVO toVO() {
		return new RowChangesVO(rowId, action, content.toVO());
	}

	public RowActionVO toActionsVO() {
		return new RowActionVO(rowId, action);
	}
}
