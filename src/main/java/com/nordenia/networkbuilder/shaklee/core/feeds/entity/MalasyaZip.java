package com.nordenia.networkbuilder.shaklee.core.feeds.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A row of the ZIP table feed; the JSON names are the feed's column names, which the screens
 * read back from the stored "Zips" list. RowId is the feed row the entry came from.
 */
public class MalasyaZip {
	@Expose
	@SerializedName("Postal_Code")
	private String postalCode;
	@Expose
	@SerializedName("City_Name")
	private String cityName;
	@Expose
	@SerializedName("RowId")
	private String rowId;

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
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
		return postalCode;
	}
}
