package com.nordenia.networkbuilder.shaklee.core.feeds.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A row of the States table feed; the JSON names are the feed's column names, which the screens
 * read back from the stored "States" list. RowId is the feed row the entry came from.
 */
public class MalasyaState {
	@Expose
	@SerializedName("Country_Code")
	private String countryCode;
	@Expose
	@SerializedName("State_Code")
	private String stateCode;
	@Expose
	@SerializedName("State_Name")
	private String stateName;
	@Expose
	@SerializedName("RowId")
	private String rowId;

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}
}
