/*
 * Keeps a log as text rows in an SQLite table whose autoincrement Id gives insertion order. save
 * appends an entry, find reads the oldest entries, getLogSize counts them and cleanLogs deletes
 * the oldest ones, so a caller can read a batch and then remove the same number.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class LogDAOImp implements LogDAO{

    private DataBaseHelper databaseHelper;
    private static final String TABLE_NAME = "Logs";

    public LogDAOImp() {
        databaseHelper = DataBaseHelper.getInstance();
    }
    
    @Override
    public void cleanLogs(int amount) throws DataAccessException {
        try {
            databaseHelper.getDataBase().execSQL("DELETE FROM " + TABLE_NAME + " WHERE Id IN (SELECT Id FROM " + TABLE_NAME + " ORDER BY Id LIMIT " + String.valueOf(amount) + ")");
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void create() throws DataAccessException {
        try {
            // AUTOINCREMENT keeps Ids increasing and never reuses them, which is what makes ORDER
            // BY Id match insertion order.
            databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, Detail TEXT)");
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void drop() throws DataAccessException {
        try {
            databaseHelper.getDataBase().execSQL("DROP TABLE " + TABLE_NAME);
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public List<String> find(int amount) throws DataAccessException {
        List<String> logs = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Returns the oldest `amount` details in insertion order, matching the rows cleanLogs
            // would remove for the same amount.
            cursor = databaseHelper.getDataBase().rawQuery("SELECT Detail FROM " + TABLE_NAME + " ORDER BY Id LIMIT " + String.valueOf(amount), null);

            while (cursor.moveToNext()) {
                logs.add(cursor.getString(0));
            }

        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return logs;
    }

    @Override
    public int getLogSize() throws DataAccessException {
        Cursor cursor = null;
        int size = 0;
        try {
            cursor = databaseHelper.getDataBase().rawQuery("SELECT COUNT(Id) FROM " + TABLE_NAME, null);

            // COUNT always yields one row; the moveToFirst check leaves size at 0 otherwise.
            if (cursor.moveToFirst())
                size = cursor.getInt(0);

        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return size;
    }

    @Override
    public void save(String detail) throws DataAccessException {
        ContentValues values = new ContentValues();
        values.put("Detail", detail);
        // Not wrapped in DataAccessException, and the row id returned by insert (-1 on failure) is
        // not checked.
        databaseHelper.getDataBase().insert(TABLE_NAME, null, values);
    }
}
