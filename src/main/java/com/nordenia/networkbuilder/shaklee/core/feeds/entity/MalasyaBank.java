package com.nordenia.networkbuilder.shaklee.core.feeds.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A row of the Banks table feed; the JSON names are the feed's column names, which the screens
 * read back from the stored "Banks" list. RowId is the feed row the entry came from.
 */
public class MalasyaBank {
	@Expose
	@SerializedName("ID")
	private String id;
	@Expose
	@SerializedName("Name")
	private String name;
	@Expose
	@SerializedName("RowId")
	private String rowId;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}
}
