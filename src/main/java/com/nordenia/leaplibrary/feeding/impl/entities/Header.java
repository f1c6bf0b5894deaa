package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.HeaderVO;

/**
 * A column of a table feed. On the wire a header is "Name|Type", e.g. "Price|Double"; a header
 * without a type is a String column, and one without a name is left unnamed.
 */
public class Header {

	private String name;
	private String type;

	public Header() {
	}

	public Header(String raw) {
		int separator = raw.indexOf('|');
		this.name = separator < 0 ? raw : raw.substring(0, separator);
		this.type = separator < 0 ? "String" : raw.substring(separator + 1);
		if (this.name.length() == 0) {
			this.name = null;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public HeaderVO toVO() {
		return new HeaderVO(name, type);
	}
}
