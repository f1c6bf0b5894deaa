/*
 * fromJSON parses the headers before the row changes because each row change reads its values
 * against those headers. Either key may be missing and then gives an empty list.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content of a table entry: {"Headers": ["Name|Type", ...], "RowChanges": [row change, ...]}.
 * The values of each row change are read against these headers.
 */
public class TableContent {

	private HeaderList headers = new HeaderList();
	private RowChangesList rowChanges = new RowChangesList();

	public void fromJSON(JSONObject json) throws JSONException {
		// Both lists are replaced, so calling fromJSON again does not merge with an earlier parse.
		this.headers = new HeaderList();
		this.rowChanges = new RowChangesList();
		JSONArray headersJson = json.optJSONArray("Headers");
		if (headersJson != null) {
			this.headers.fromJSON(headersJson);
		}
		// When "Headers" is missing, the row changes are still parsed, against an empty header
		// list.
		JSONArray rowChangesJson = json.optJSONArray("RowChanges");
		if (rowChangesJson != null) {
			this.rowChanges.fromJSON(this.headers, rowChangesJson);
		}
	}

	public HeaderList getHeaders() {
		return headers;
	}

	public RowChangesList getRowChanges() {
		return rowChanges;
	}

	/**
	 * Each call builds a new value object from the current lists.
	 */
	public TableContentVO toVO() {
		TableContentVO tableContentVO = new TableContentVO();
		tableContentVO.setHeaders(headers.toVO());
		tableContentVO.setRowChanges(rowChanges.toVO());
		return tableContentVO;
	}
}
