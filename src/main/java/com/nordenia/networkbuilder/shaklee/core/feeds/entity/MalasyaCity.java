package com.nordenia.networkbuilder.shaklee.core.feeds.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A row of the Cities table feed; the JSON names are the feed's column names, which the screens
 * read back from the stored "Cities" list. RowId is the feed row the entry came from.
 */
public class MalasyaCity {
	@Expose
	@SerializedName("State_Name")
	private String stateName;
	@Expose
	@SerializedName("City_Name")
	private String cityName;
	@Expose
	@SerializedName("RowId")
	private String rowId;

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	/**
	 * The pickers show this text, and the picked text is what the address sends.
	 */
	@Override
	public String toString() {
		return cityName;
	}
}
