package com.nordenia.leaplibrary.feeding.api.vo;

/**
 * Content of a table entry: the columns, then the row changes.
 */
public class TableContentVO {

	private HeaderVOList headers;
	private RowChangesVOList rowChanges;

	public HeaderVOList getHeaders() {
		return headers;
	}

	public void setHeaders(HeaderVOList headers) {
		this.headers = headers;
	}

	public RowChangesVOList getRowChanges() {
		return rowChanges;
	}

	public void setRowChanges(RowChangesVOList rowChanges) {
		this.rowChanges = rowChanges;
	}
}
