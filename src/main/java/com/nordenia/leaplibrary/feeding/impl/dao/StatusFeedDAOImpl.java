/*
 * Keeps StatusFeed records in one SQLite table, keyed by feed id, through the shared database that
 * DataBaseHelper's singleton supplies. find reads a row by id into a new StatusFeed, and save
 * writes one back, choosing update or insert by first checking whether the id exists. createTable
 * must have run before the reads and writes can find the table. Every exception from the database
 * is wrapped in DataAccessException, dates are stored as text through IsoDate, and booleans are
 * stored as 1 or 0.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

public class StatusFeedDAOImpl implements StatusFeedDAO {
	
	/**
	 * Every statement in this class targets this single table name.
	 */
	private static final String TABLE_NAME = "Feeds";
	private DataBaseHelper databaseHelper;
	
	public StatusFeedDAOImpl(){
		// The helper is fetched once, but getDataBase is called again for each operation.
		this.databaseHelper = DataBaseHelper.getInstance();
	}
		
	/**
	 * Column names shared by the select list, the ContentValues keys, the where clauses and the
	 * table definition.
	 */
	public interface ColumnsStatusFeed{
		 public final static String ID_FEED = "idFeed";
		 public final static String SEQUENCE = "sequenceNumber";
		 public final static String NAME = "name";
		 public final static String TYPE = "type";
		 public final static String DESCRIPTION = "description";
		 public final static String LASTSYNCHEDAT = "lastSynchedAt";
		 public final static String OPTIMIZED = "optimized";
		 public final static String CONCILIATE = "conciliate";
	}
	
	@Override
	public StatusFeed find(String idFeed) throws DataAccessException {
		Cursor cursor = null;
		StatusFeed statusFeed = null;
		
		try {
			try{
				// The id is bound as a ? argument rather than concatenated into the SQL text.
				cursor =  this.databaseHelper.getDataBase().rawQuery(
					"SELECT " + this.getSelectFields() +" FROM " +  TABLE_NAME + " WHERE " + ColumnsStatusFeed.ID_FEED +"=?", new String[] { idFeed });
			}catch(Exception e){
				throw new DataAccessException(e);
			}
			try{
				// With no matching row the loop never runs and find returns null; with several
				// rows the last one read wins.
				if (cursor.moveToFirst()) {
					do {
	                    statusFeed = new StatusFeed();
	                    // Indexes 0 to 7 follow the column order built by getSelectFields.
	                    statusFeed.idFeed = cursor.getString(0);
	                    statusFeed.sequenceNumber = cursor.getString(1);
	                    statusFeed.name = cursor.getString(2);
	                    statusFeed.type = cursor.getString(3);
	                    statusFeed.description = cursor.getString(4);
	                    // The 3 must match the argument save passes to IsoDate.dateToString, so a
	                    // date survives the round trip.
	                    statusFeed.lastSynchedAt = IsoDate.stringToDate(cursor.getString(5), 3);
	                    // save writes 1 or 0, so any other stored value reads back as false.
	                    statusFeed.optimized = cursor.getInt(6) == 1;
	                    statusFeed.conciliate = cursor.getInt(7) == 1;
	                } while(cursor.moveToNext());
				}
			}catch(Exception e){
				throw new DataAccessException(e);
			}
		} finally {
			// cursor stays null when rawQuery itself threw, so there is nothing to close.
			if (cursor != null) {
				cursor.close();
			}
		}
		return statusFeed;
	}

	/**Inserts the feed, or updates it if it is already stored in the database
	 */
	@Override
	public void save(StatusFeed statusFeed) throws DataAccessException {
		Cursor cursor = null;
		boolean insert = false;
		
		try{
		 	cursor =  this.databaseHelper.getDataBase().rawQuery(
				    "SELECT " + ColumnsStatusFeed.ID_FEED +" FROM " +  TABLE_NAME + " WHERE " + ColumnsStatusFeed.ID_FEED +"=?", new String[] { statusFeed.idFeed });
			
			// A row already holding this id means update; none means insert.
			if(cursor.moveToFirst()){
				insert = false;
		    } else {
		       	insert = true;
			 }
		    
			ContentValues values = new ContentValues();
			values.put(ColumnsStatusFeed.ID_FEED, statusFeed.idFeed);
			values.put(ColumnsStatusFeed.SEQUENCE, statusFeed.sequenceNumber);
			values.put(ColumnsStatusFeed.NAME, statusFeed.name);
			values.put(ColumnsStatusFeed.TYPE, statusFeed.type);
			values.put(ColumnsStatusFeed.DESCRIPTION, statusFeed.description);
			values.put(ColumnsStatusFeed.LASTSYNCHEDAT, IsoDate.dateToString(statusFeed.lastSynchedAt, 3));
			values.put(ColumnsStatusFeed.OPTIMIZED, statusFeed.optimized ? 1 : 0);
			values.put(ColumnsStatusFeed.CONCILIATE, statusFeed.conciliate ? 1 : 0);
			
			if(!insert){
			    	 // Updates only the row whose id equals statusFeed.idFeed, rewriting all eight
			    	 // columns.
			    	 this.databaseHelper.getDataBase().update(TABLE_NAME, values, ColumnsStatusFeed.ID_FEED + "=?", new String[] { statusFeed.idFeed });
			 }else{
			    	this.databaseHelper.getDataBase().insert(TABLE_NAME, null, values);
			}
		}catch(Exception e){
		    	 throw new DataAccessException(e);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void remove(StatusFeed statusFeed) throws DataAccessException {
		try{
			this.databaseHelper.getDataBase().delete(TABLE_NAME, ColumnsStatusFeed.ID_FEED + "=?", new String[] { statusFeed.idFeed });
		}catch(Exception e){
			throw new DataAccessException(e);
		}
	}
	
	@Override
	public void removeAll() throws DataAccessException {
		try{
			// Empties the table but keeps its definition, unlike dropTable.
			this.databaseHelper.getDataBase().execSQL("DELETE FROM " + TABLE_NAME);
		}catch(Exception e){
			 throw new DataAccessException(e);
		}
	}
	
	@Override
	public void createTable() throws DataAccessException {
		try {
			 // IF NOT EXISTS lets this run on every start; description comes before type here,
			 // which does not matter because find names its columns explicitly.
			 this.databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
						+ ColumnsStatusFeed.ID_FEED + " TEXT PRIMARY KEY, "
						+ ColumnsStatusFeed.SEQUENCE + " TEXT, "
						+ ColumnsStatusFeed.NAME + " TEXT, "
						+ ColumnsStatusFeed.DESCRIPTION + " TEXT, " 
						+ ColumnsStatusFeed.TYPE + " TEXT, "
						+ ColumnsStatusFeed.LASTSYNCHEDAT + " TEXT, "
						+ ColumnsStatusFeed.OPTIMIZED + " INTEGER, "
						+ ColumnsStatusFeed.CONCILIATE + " INTEGER)");
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	@Override
	public void dropTable() throws DataAccessException {
		try {
			// Without IF EXISTS, dropping a table that is absent throws, which surfaces as
			// DataAccessException.
			this.databaseHelper.getDataBase().execSQL("DROP TABLE " + TABLE_NAME);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * The order here fixes the cursor indexes that find reads; adding a column means updating
	 * both.
	 */
	private String getSelectFields(){
		String fields = "";
		fields += ColumnsStatusFeed.ID_FEED  +", ";
		fields += ColumnsStatusFeed.SEQUENCE + ", ";
		fields += ColumnsStatusFeed.NAME + ", ";
		fields += ColumnsStatusFeed.TYPE + ", ";
		fields += ColumnsStatusFeed.DESCRIPTION + ", ";
		fields += ColumnsStatusFeed.LASTSYNCHEDAT + ", ";
		fields += ColumnsStatusFeed.OPTIMIZED + ", ";
		fields += ColumnsStatusFeed.CONCILIATE ;
		return fields;
	}

}
