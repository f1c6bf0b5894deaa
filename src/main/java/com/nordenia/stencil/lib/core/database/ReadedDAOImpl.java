/*
 * Keeps per-subscriber read marks for entities such as polls, in whichever table a ReadedTableInfo
 * describes. Every method takes its table and column names from that object, so one class serves
 * all such tables. Marks are added one row per call and are tested and counted per subscriber.
 * They are removed either per entity for all subscribers or per subscriber for all entities.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadedDAOImpl implements ReadedDAO {

	private static final Logger LOG = LoggerFactory
	  .getLogger(ReadedDAOImpl.class);

	private SQLiteDatabase db;
	
	public ReadedDAOImpl(SQLiteDatabase db) {
		this.db = db;
	}
	
	@Override
	public long markAsReaded(ReadedTableInfo table, String entityId, String subscriberId) {
		LOG.trace("markAsReaded");
		ContentValues values = new ContentValues();
		values.put(table.getEntityIdAttribute(), entityId);
		values.put(table.getSubscriberIdAttribute(), subscriberId);
		// Returns the new row id, or -1 if the insert fails; no check for an existing mark is made
		// here.
		return db.insert(table.getTableName(), null, values);
	}

	@Override
	public boolean isReaded(ReadedTableInfo table, String entityId, String subscriberId) {
		LOG.trace("isReaded");
		String sql = "SELECT 1 FROM "+table.getTableName()
				+" WHERE "+table.getEntityIdAttribute()+" = ?"
				+" AND "+table.getSubscriberIdAttribute()+" = ?";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[]{entityId, subscriberId});
			// moveToFirst is true when at least one matching row exists, so the selected constant
			// 1 is never read.
			return cursor.moveToFirst();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	@Override
	public int countReadedEntities(ReadedTableInfo table, String subscriberId) {
		LOG.trace("countReadedEntities");
		String sql = "SELECT COUNT(*) FROM "+table.getTableName()
				+" WHERE "+table.getSubscriberIdAttribute()+" = ?";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[]{subscriberId});
			// COUNT(*) always yields one row, so moveToFirst needs no check; a subscriber with no
			// marks gives 0.
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	@Override
	public void removeEntity(ReadedTableInfo table, String entityId) {
		LOG.trace("removeEntity");
		String WHERE = table.getEntityIdAttribute()+"=?";
		// Removes the entity's marks for every subscriber, not just one.
		db.delete(table.getTableName(), WHERE, new String[]{entityId});
	}
	
	@Override
	public void deleteByPoissonPill(ReadedTableInfo table, String subscriberId) {
		LOG.trace("deleteByPoissonPill");
		db.delete(table.getTableName(), 
				  table.getSubscriberIdAttribute()+"=?", 
				  new String[]{subscriberId});
	}

}
