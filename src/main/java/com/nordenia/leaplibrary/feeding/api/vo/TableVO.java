package com.nordenia.leaplibrary.feeding.api.vo;

import android.database.Cursor;

import com.nordenia.leaplibrary.feeding.impl.dao.HashTableFeed;

import java.util.Vector;

/**
 * Result of a query on a table feed, read row by row: next() moves to the following row,
 * getValue(column) reads a column of that row as stored (texts are URL-encoded), close() ends it.
 */
public class TableVO {

	private Cursor cursor;
	private HashTableFeed columns;

	/**
	 * @param identifiers the names of the result's columns (columns holds them too)
	 */
	public TableVO(Vector<String> identifiers, Cursor cursor, HashTableFeed columns) {
		this.cursor = cursor;
		this.columns = columns;
	}

	public boolean next() {
		return cursor.moveToNext();
	}

	/**
	 * @return the column's value in the current row; its value is null when the column is null or
	 *         not in the result
	 */
	public RowContentItemVO getValue(String column) {
		int index = cursor.getColumnIndex(column);
		String value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
		return new RowContentItemVO(column, columns.get(column), value);
	}

	public void close() {
		cursor.close();
	}
}
