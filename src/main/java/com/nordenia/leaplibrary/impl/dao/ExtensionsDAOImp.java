/*
 * Stores the profile extensions of each subscriber in an SQLite table reached through the shared
 * DataBaseHelper instance. create and drop manage the table, findBySubscriberId reads a
 * subscriber's rows back into Extension objects, and save replaces a subscriber's whole set. save
 * first calls removeBySubscriberId and then inserts each item, so the stored set matches the given
 * list. Every database error except a failed insert is rethrown as DataAccessException.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

class ExtensionsDAOImp implements ExtensionsDAO {

    private static final String TABLE_NAME = "Extensions";
    private DataBaseHelper databaseHelper;

    public ExtensionsDAOImp() {
        databaseHelper = DataBaseHelper.getInstance();
    }

    @Override
    public void create() throws DataAccessException {
        try {
            // IF NOT EXISTS makes repeated calls harmless. The composite primary key allows one
            // value per application, key, account code and subscriber.
            databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS  Extensions ("
                    + "application TEXT , "
                    + "key TEXT, "
                    + "value TEXT , "
                    + "type TEXT , "
                    + "accountCode TEXT , "
                    + "subscriberId TEXT, "
                    + "PRIMARY KEY (application , key , accountCode, subscriberId) , "
                    + "FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)) ");
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void drop() throws DataAccessException {
        try {
            // There is no IF EXISTS, so dropping a table that does not exist fails and surfaces as
            // DataAccessException.
            databaseHelper.getDataBase().execSQL("DROP TABLE " + TABLE_NAME);
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * The column order here fixes the cursor indexes used in findBySubscriberId: application is 0
     * and accountCode is 4.
     */
    private String getSelectFields() {
        String s = "";
        s +=  "application, ";
        s +=  "key, ";
        s +=  "value, ";
        s +=  "type, ";
        s +=  "accountCode, ";
        s +=  "subscriberId";
        return s;
    }

    @Override
    public List<Extension> findBySubscriberId(String subscriberId) throws DataAccessException {
        List<Extension> extensions = new ArrayList<>();

        Extension extension;
        Cursor cursor = null;
        try {
            String query;
            // The subscriber id is bound as a parameter rather than concatenated. A subscriber
            // with no rows yields an empty list.
            query = "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE subscriberId=?";
            cursor = databaseHelper.getDataBase().rawQuery(query, new String[] {subscriberId});
            Profile profile = new Profile();

            while (cursor.moveToNext()) {
                // Each row gets a fresh object from the profile's extension factory, cast to the
                // concrete Extension type.
                extension = (Extension) profile.createExtensionVO();

                extension.application = cursor.getString(0);
                extension.key = cursor.getString(1);
                extension.value = cursor.getString(2);
                extension.type = cursor.getString(3);
                extension.accountCode = cursor.getString(4);

                extensions.add(extension);
            }
            return extensions;
        } catch (Exception e) {
            throw new DataAccessException(e);
        } finally {
            // Runs on both the success and the failure path, so the cursor is released even when
            // reading a row throws.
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
            String whereClause = "subscriberId=?";
            databaseHelper.getDataBase().delete(TABLE_NAME, whereClause, new String[] {subscriberId});
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void save(List<Extension> extensions, String subscriberId) throws DataAccessException {
        ContentValues values;
        boolean isNext = false;
        Cursor cursor = null;
        // The subscriber's existing rows are deleted before any insert. No transaction is opened
        // here, so a failure partway leaves the old rows gone and only the earlier items of this
        // list stored.
        removeBySubscriberId(subscriberId);

        for (Extension anExtension : extensions) {
            try {
                 values = new ContentValues();
                values.put("application", anExtension.application);
                values.put("key", anExtension.key);
                values.put("value", anExtension.value);
                values.put("type", anExtension.type);
                values.put("accountCode", anExtension.accountCode);
                values.put("subscriberId", subscriberId);

                databaseHelper.getDataBase();
                // CONFLICT_REPLACE overwrites a row with the same primary key. If the list holds
                // two items with the same application, key and accountCode, only the later one
                // remains.
                databaseHelper.getDataBase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                throw new DataAccessException(e);
            } finally {
                if (isNext)
                    cursor.close();
            }
        }
    }
}
