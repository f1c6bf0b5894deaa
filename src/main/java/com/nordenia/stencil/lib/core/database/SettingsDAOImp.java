/*
 * Stores string settings as key and value rows in the settings table. insert adds a row without
 * checking for an existing key, while update changes only the value of rows already present, so
 * callers must pick the right one. getValue and getValues read a key back and fall back to empty
 * strings when it is absent.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsDAOImp implements SettingsDAO {
	private static final Logger LOG = LoggerFactory
			.getLogger(SettingsDAOImp.class);
	private SQLiteDatabase db;

	public SettingsDAOImp(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public void insert(String key, String value) {
		LOG.trace("insert");

		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);

		db.insert("settings", null, values);
	}

	@Override
	public void update(String key, String value) {
		LOG.trace("update");

		ContentValues values = new ContentValues();
		values.put("value", value);

		db.update("settings", values,
				"key" + "=?", new String[] { key });
	}

	@Override
	public void delete(String key) {
		System.out.println();
		db.delete("settings", "key"
				+ "=?", new String[] { key });
	}

	@Override
	public String getValue(String key) {
		LOG.trace("getValue");
		String res = "";
		Cursor cursor = null;
		try {
			String stmtSetting = "SELECT " + "value";
			stmtSetting += " FROM " + "settings";
			stmtSetting += " WHERE " + "key" + " = ?";

			cursor = db.rawQuery(stmtSetting, new String[] { key });

			// If several rows share the key, the last one read wins; with no rows the empty
			// default is returned.
			while (cursor.moveToNext())
				res = cursor.getString(0);

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return res;
	}

	@Override
	public String[] getValues(String key) {
		LOG.trace("getValue");
		// Slot 0 holds the key and slot 1 the value; with no matching row both become empty
		// strings rather than nulls.
		String[] values = new String[2];
		Cursor cursor = null;
		try {
			String stmtSetting = "SELECT " + "key"+"," + "value";
			stmtSetting += " FROM " + "settings";
			stmtSetting += " WHERE " + "key" + " = ?";
			

			cursor = db.rawQuery(stmtSetting, new String[] { key });

			if(cursor.getCount()!=0){
				while (cursor.moveToNext()){
					values[0] = cursor.getString(0);
					values[1] = cursor.getString(1);
				}
			}else{
				values[0] = "";
				values[1] = "";
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return values;
	}

}
