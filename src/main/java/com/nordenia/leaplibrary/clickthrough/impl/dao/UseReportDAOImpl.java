/*
 * Keeps usage reports in a local SQLite table reached through the shared DataBaseHelper database,
 * and reads them back scoped by subscriber and account. create must run first so the table exists;
 * saveUseReport then inserts or updates by id, the two getUseReport methods turn rows into
 * UseReport objects up to a record limit, the size and grouping queries count rows, and the two
 * cleanUseReport overloads delete rows by id list or by subscriber and account. Dates are stored
 * as text through one SimpleDateFormat used by both writes and reads, and each failure is rethrown
 * as DataAccessException.
 */
package com.nordenia.leaplibrary.clickthrough.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReport;
import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReportList;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;

public class UseReportDAOImpl implements UseReportDAO {
	public static final String TABLE_NAME = "UseReports";
	public static final String ID = "id";
	public static final String POSTED = "postedAt";
	public static final String VIEW = "view";
	public static final String ACTION = "action";
	public static final String ACTION_PARAMS = "actionParameters";
	public static final String ELEMENT = "elementName";
	public static final String NAVIG_TO = "navigateTo";
	public static final String NAVIG_FROM = "navigateFrom";
	public static final String LOCATION = "location";
	/**
	 * These two columns are filled from UseReport.accountCode and susbcriberId; the reads, counts
	 * and deletes below filter or group on them.
	 */
	public static final String ACC_CODE = "accountCode";
	public static final String SUBS_ID = "subscriberId";

	/**
	 * The pattern has milliseconds but no zone, so stored text is in the device's default zone;
	 * the readers parse with this same instance, so a time written here reads back to the same
	 * millisecond.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

	/**
	 * Each method fetches the database from this helper per statement rather than holding it.
	 */
	DataBaseHelper databaseHelper = DataBaseHelper.getInstance();

	@Override
	public void create() throws DataAccessException {
		try {
			// id is declared INTEGER and is the single primary key column, so SQLite uses it as
			// the rowid; IF NOT EXISTS lets create run again on an existing table without error.
			databaseHelper.getDataBase().execSQL(
					"CREATE TABLE IF NOT EXISTS "
							+ TABLE_NAME + " ("
							+ ID + " INTEGER,"
							+ POSTED + " TEXT,"
							+ VIEW + " TEXT,"
							+ ACTION + " TEXT,"
							+ ACTION_PARAMS + " TEXT,"							
							+ ELEMENT + " TEXT,"							
							+ NAVIG_TO + " TEXT,"							
							+ NAVIG_FROM + " TEXT,"							
							+ LOCATION + " TEXT,"
							+ ACC_CODE + " TEXT,"
							+ SUBS_ID + " TEXT,"
							+ " PRIMARY KEY (" + ID + ")"
							+ ")");
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void saveUseReport(UseReport useReport) throws DataAccessException {
		// The save works as an upsert: a lookup by id picks insert when no row matches, otherwise
		// the whole row is overwritten.
		boolean isNewRecord = false;
		Cursor cursor = null;

		try {
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT "
							+ ID
							+ " FROM "
							+ TABLE_NAME
							+ " WHERE "
							+ ID
							+ "=?", 
							new String[] { String.valueOf(useReport.id)});

			// moveToFirst returns false on an empty result, which is what marks the id as unused.
			if(!cursor.moveToFirst()){
				isNewRecord = true;
			}

			ContentValues values = new ContentValues();
			
			values.put(ID, useReport.id);
			// A null postedAt makes format throw here, before any write, and the caller sees
			// DataAccessException.
			values.put(POSTED, dateFormat.format(useReport.postedAt));
			values.put(VIEW, useReport.view);
			values.put(ACTION, useReport.action);
			values.put(ACTION_PARAMS, useReport.actionParameters);
			values.put(ELEMENT, useReport.elementName);
			values.put(NAVIG_TO, useReport.navigateTo);
			values.put(NAVIG_FROM, useReport.navigateFrom);
			values.put(LOCATION, useReport.location);
			values.put(ACC_CODE, useReport.accountCode);
			values.put(SUBS_ID, useReport.susbcriberId);

			if(isNewRecord){
				databaseHelper.getDataBase().insert(TABLE_NAME,	null, values);
			}
			else{
				databaseHelper.getDataBase().update(TABLE_NAME, values,	ID + "=?", new String[] { String.valueOf(useReport.id) });
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns one subscriber's reports for one account in id order. The loop ends when the cursor
	 * runs out or count reaches records.
	 */
	@Override
	public UseReportList getUseReport(int records, String accountCode, String subscriberCode) throws DataAccessException {
		Cursor cursor = null;
		UseReportList response = new UseReportList();
		try {
			cursor = databaseHelper
					.getDataBase()
					.rawQuery("SELECT "
							+ ID
							+ ", "
									+ POSTED
									+ ", "
									+ VIEW
									+ ", "
									+ ACTION
									+ ", "
									+ ACTION_PARAMS
									+ ", "
									+ ELEMENT
									+ ", "
									+ NAVIG_TO
									+ ", "
									+ NAVIG_FROM
									+ ", "
									+ LOCATION
									+ " FROM "
									+ TABLE_NAME
									+ " WHERE "
									+ SUBS_ID
									+ "=? AND "
									+ ACC_CODE
									+ "=? ORDER BY "
									+ ID, new String[]{subscriberCode,accountCode});

			int count=0;
			
			// moveToNext is called before the limit check, so records of 0 or less gives an empty
			// list. A row that fails inside the inner try, such as postedAt text not matching the
			// pattern, is skipped but still counted: with records 5 and one bad row among the
			// first five, the list holds 4.
			while(cursor.moveToNext() && count < records) {
				try {
					UseReport tmp = new UseReport();
					tmp.id = cursor.getLong(0);
					tmp.postedAt = dateFormat.parse(cursor.getString(1));
					tmp.view = cursor.getString(2);
					tmp.action = cursor.getString(3);
					tmp.actionParameters = cursor.getString(4);
					tmp.elementName = cursor.getString(5);
					tmp.navigateTo = cursor.getString(6);
					tmp.navigateFrom = cursor.getString(7);
					tmp.location = cursor.getString(8);
					// The account and subscriber columns are not selected, so both come from the
					// query arguments, which every returned row matched.
					tmp.accountCode = accountCode;
					tmp.susbcriberId = subscriberCode;
					response.add(tmp);
				} catch (Exception dataOut) {
					dataOut.printStackTrace();
				}
				count++;
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return response;
	}

	/**
	 * Same paging and skipped-row counting as getUseReport, but over every account of the
	 * subscriber and with no ORDER BY, so row order is whatever SQLite returns.
	 */
	@Override
	public UseReportList getUseReportAccounts(int records, String subscriberCode) throws DataAccessException {
		Cursor cursor = null;
		UseReportList response = new UseReportList();
		try {
			cursor = databaseHelper
					.getDataBase()
					.rawQuery("SELECT "
							+ ID
							+ ", "
									+ POSTED
									+ ", "
									+ VIEW
									+ ", "
									+ ACTION
									+ ", "
									+ ACTION_PARAMS
									+ ", "
									+ ELEMENT
									+ ", "
									+ NAVIG_TO
									+ ", "
									+ NAVIG_FROM
									+ ", "
									+ LOCATION
									+ ", "
									+ ACC_CODE
									+ " FROM "
									+ TABLE_NAME
									+ " WHERE "
									+ SUBS_ID
									+ "=?", new String[]{subscriberCode});

			int count=0;
			
			while(cursor.moveToNext() && count < records) {
				try {
					UseReport tmp = new UseReport();
					tmp.id = cursor.getLong(0);
					tmp.postedAt = dateFormat.parse(cursor.getString(1));
					tmp.view = cursor.getString(2);
					tmp.action = cursor.getString(3);
					tmp.actionParameters = cursor.getString(4);
					tmp.elementName = cursor.getString(5);
					tmp.navigateTo = cursor.getString(6);
					tmp.navigateFrom = cursor.getString(7);
					tmp.location = cursor.getString(8);
					// The account column is selected tenth here, so each report carries its own
					// account code.
					tmp.accountCode = cursor.getString(9);
					tmp.susbcriberId = subscriberCode;
					response.add(tmp);
				} catch (Exception dataOut) {
					dataOut.printStackTrace();
				}
				count++;
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return response;
	}

	@Override
	public int getUseReportSize(String accountCode, String subscriberCode) throws DataAccessException {
		int response=0;
		Cursor cursor = null;
		try {
			cursor = databaseHelper
					.getDataBase()
					.rawQuery("SELECT COUNT(*) FROM "
							+ TABLE_NAME
							+ " WHERE "
							+ SUBS_ID
							+ "=?"
									+ " AND "
									+ ACC_CODE
									+ "=?", new String[]{subscriberCode,accountCode});

			// COUNT(*) returns one row even when nothing matches, so no matches gives 0 from the
			// query itself.
			if(cursor.moveToFirst()) {
				response = cursor.getInt(0);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return response;
	}

	@Override
	public int getUseReportFullSize() throws DataAccessException {
		int response=0;
		Cursor cursor = null;
		try {
			cursor = databaseHelper
					.getDataBase()
					.rawQuery("SELECT COUNT(*) FROM "
							+ TABLE_NAME, null);

			if(cursor.moveToFirst()) {
				response = cursor.getInt(0);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return response;
	}

	@Override
	public void drop() throws DataAccessException {
		try {
			// There is no IF EXISTS, so dropping a missing table throws; after a drop, create must
			// run before any other method.
			databaseHelper.getDataBase().execSQL("DROP TABLE " + TABLE_NAME);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void cleanUseReport(UseReportList useReportList) throws DataAccessException {
		try {
			// One DELETE per report, keyed by id; an id with no row deletes nothing. The deletes
			// run without a surrounding transaction, so a failure partway leaves earlier deletions
			// in place.
			int numReports = useReportList.size();
			for(int i=0; i<numReports; i++){
				UseReport tmp = useReportList.get(i);
				databaseHelper.getDataBase().delete(
						TABLE_NAME,
						ID + " = ?",
						new String[] { String.valueOf(tmp.id) });
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	@Override
	public void cleanUseReport(String account, String susbcriberId) throws DataAccessException {
		try {
			// Removes every row for this subscriber and account pair whatever its id; the array
			// order matches the two placeholders, subscriber first.
			databaseHelper.getDataBase().delete(
					TABLE_NAME,
					SUBS_ID + " = ? AND " + ACC_CODE + "=?",
					new String[] { susbcriberId, account});
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public Hashtable<String, Integer> countRecordsGroupByAccount(String subscriberCode) throws DataAccessException {
		Cursor cursor = null;
		Hashtable<String, Integer> response = new Hashtable<String, Integer>();
		try {
			cursor = databaseHelper
					.getDataBase()
					.rawQuery("SELECT "
							+ ACC_CODE
							+ ", count(*) "
							+ " FROM "
							+ TABLE_NAME
							+ " WHERE "
							+ SUBS_ID
							+ "=? GROUP BY " + ACC_CODE, new String[]{subscriberCode});

			// GROUP BY gives one row per distinct account code. A NULL account code yields a null
			// key, which Hashtable rejects with NullPointerException, so the call ends in
			// DataAccessException.
			while(cursor.moveToNext()) {
				String acc = cursor.getString(0);
				Integer count = cursor.getInt(1);
				response.put(acc, count);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return response;
	}

}
