/*
 * A mutable holder for one column's name, type and value. toVO passes the current fields to a new
 * RowContentItemVO, so reassigning a field afterwards does not change a value object already
 * built.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;

/**
 * The value of one column in a row change, typed by its header.
 */
public class RowContentItem {

	private String columnName;
	private String type;
	/**
	 * Typed as Object because each value's type comes from its header.
	 */
	private Object value;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public RowContentItemVO toVO() {
		return new RowContentItemVO(columnName, type, value);
	}
}
