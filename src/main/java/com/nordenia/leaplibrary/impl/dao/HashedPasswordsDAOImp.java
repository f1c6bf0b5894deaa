/*
 * Persists each subscriber's hashed password entries (sequence, mask, hash) in an SQLite table
 * through the shared DataBaseHelper. save clears a subscriber's existing rows and then inserts the
 * given list, and findBySubscriberId reads them back. create, drop, removeAll and the reads wrap
 * database errors in DataAccessException.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.impl.entities.HashedPassword;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

class HashedPasswordsDAOImp implements HashedPasswordsDAO {

    private static final String TABLE_NAME = "HashedPasswords";
    private DataBaseHelper databaseHelper;

    public HashedPasswordsDAOImp() {
        databaseHelper = DataBaseHelper.getInstance();
    }
    
    @Override
    public void create() throws DataAccessException {
        try {
            // The primary key is (sequence, subscriberId), so each sequence number can appear only
            // once per subscriber.
            databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + "sequence INTEGER, "
                    + "mask TEXT , "
                    + "hash TEXT ,"
                    + "subscriberId TEXT,"
                    + "PRIMARY KEY (sequence, subscriberId) , "
                    + "FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)) ");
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

    /**
     * Fixes the cursor indexes used when reading: sequence at 0, mask at 1, hash at 2.
     */
    private String getSelectFields() {
        String s = "";
        s += "sequence, ";
        s += "mask, ";
        s += "hash, ";
        s +=  "subscriberId";
        return s;
    }

    @Override
    public List<HashedPassword> findBySubscriberId(String subscriberId) throws DataAccessException {
        List<HashedPassword> result = new ArrayList<>();

        HashedPassword hashedPassword;
        Cursor cursor = null;
        try {
            String query;
            query = "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE subscriberId=?";
            // Rows come back in whatever order SQLite returns them, since the query has no ORDER
            // BY on sequence.
            cursor = databaseHelper.getDataBase().rawQuery(query, new String[]{subscriberId});

            while (cursor.moveToNext()) {
                hashedPassword = new HashedPassword();
                
                // Read as an int to match the INTEGER column.
                hashedPassword.sequence = cursor.getInt(0);
                hashedPassword.mask = cursor.getString(1);
                hashedPassword.hash = cursor.getString(2);
                
                result.add(hashedPassword);
            }
            return result;
        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            // Closes the cursor whether the loop completes or throws.
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void removeAll() throws DataAccessException {
        try {
            databaseHelper.getDataBase().execSQL("DELETE FROM " + TABLE_NAME);
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void removeBySubscriberId(String subscriberId) throws DataAccessException {
        try {
            // The subscriber id is bound as a parameter. Deleting for a subscriber with no rows
            // simply removes nothing.
            String whereClause = "subscriberId =?";
            databaseHelper.getDataBase().delete(TABLE_NAME, whereClause, new String[] {subscriberId});
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void save(List<HashedPassword> hashedPasswords, String subscriberId) throws DataAccessException {
        ContentValues values;
        boolean isNext = false;
        Cursor cursor = null;
        // Existing rows are removed first, so the call replaces the subscriber's whole set rather
        // than merging into it.
        removeBySubscriberId(subscriberId);
        
        for (HashedPassword hashedPassword : hashedPasswords) {
             try {

                 values = new ContentValues();

                 values.put("sequence", hashedPassword.sequence);
                 values.put("mask", hashedPassword.mask);
                 values.put("hash", hashedPassword.hash);
                 values.put("subscriberId", subscriberId);
                 
                 // Unlike the extensions table this uses plain insert. SQLiteDatabase.insert
                 // returns -1 instead of throwing on a constraint error, so a repeated sequence in
                 // the list is not stored and raises no DataAccessException.
                 databaseHelper.getDataBase().insert(TABLE_NAME, null, values);
             } catch (Exception e) {
                 throw new DataAccessException(e);
             } finally {
                 if (isNext) cursor.close();
             }
        }
    }
}
