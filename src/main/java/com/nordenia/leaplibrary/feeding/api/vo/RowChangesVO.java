package com.nordenia.leaplibrary.feeding.api.vo;

/**
 * A change of one row: 0 insert, 1 update, 2 delete, 4 clear the table.
 */
public class RowChangesVO {

	private String rowId;
	private int action;
	private RowContentItemVOList content;

	public RowChangesVO(String rowId, int action, RowContentItemVOList content) {
		this.rowId = rowId;
		this.action = action;
		this.content = content;
	}

	public String getRowId() {
		return rowId;
	}

	public int getAction() {
		return action;
	}

	public RowContentItemVOList getContent() {
		return content;
	}
}
