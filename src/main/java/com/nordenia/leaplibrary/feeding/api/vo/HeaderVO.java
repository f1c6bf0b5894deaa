package com.nordenia.leaplibrary.feeding.api.vo;

/**
 * A column of a table feed: its name and type (String, Int16, Int32, Int64, DateTime, Float,
 * Double).
 */
public class HeaderVO {

	private String name;
	private String type;

	public HeaderVO(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
