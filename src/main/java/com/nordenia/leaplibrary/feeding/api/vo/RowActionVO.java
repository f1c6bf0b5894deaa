package com.nordenia.leaplibrary.feeding.api.vo;

/**
 * Which row a change touched and how (0 insert, 1 update, 2 delete, 4 clear the table).
 */
public class RowActionVO {

	private String rowId;
	private int action;

	public RowActionVO(String rowId, int action) {
		this.rowId = rowId;
		this.action = action;
	}

	public String getRowId() {
		return rowId;
	}

	public int getAction() {
		return action;
	}
}
