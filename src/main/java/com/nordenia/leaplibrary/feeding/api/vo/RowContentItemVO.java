package com.nordenia.leaplibrary.feeding.api.vo;

/**
 * The value of one column of a row.
 */
public class RowContentItemVO {

	private String columnName;
	private String type;
	private Object value;

	public RowContentItemVO(String columnName, String type, Object value) {
		this.columnName = columnName;
		this.type = type;
		this.value = value;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * @return the value as text, or null for no value
	 */
	public String stringValue() {
		return value == null ? null : value.toString();
	}
}
