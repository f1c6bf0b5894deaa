/*
 * Stores one visibility flag per feed, asset and subscriber in a SQLite table, reached through the
 * shared DataBaseHelper database. Lookups read rows with parameterized raw queries and always
 * close their cursor in finally. save first checks for a row, then inserts or updates it. Apart
 * from createTable, each method wraps any failure in DataAccessException.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

public class AssetVisibilityDAOImpl
        implements AssetVisibilityDAO
{
    /**
     * Name of the table that every query here uses; the SQL strings spell it out literally instead
     * of using this constant.
     */
    private static final String TABLE_NAME = "AssetsVisibility";
    private DataBaseHelper databaseHelper;

    public AssetVisibilityDAOImpl()
    {
        this.databaseHelper = DataBaseHelper.getInstance();
    }

    /**
     * True if any row exists for the feed and subscriber, whatever asset it belongs to or
     * visibility it holds.
     */
    public boolean exist(String feedId, String subscriberId)
            throws DataAccessException
    {
        boolean exist = false;
        Cursor cursor = null;

        try
        {
            String query = "SELECT visibility FROM AssetsVisibility WHERE feedId=? AND subscriberId=? ";

            cursor = this.databaseHelper.getDataBase().rawQuery(query, new String[] { feedId, subscriberId });

            if (cursor.moveToFirst()) {
                exist = true;
            }
        }
        catch (Exception e) {
            throw new DataAccessException(e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exist;
    }

    /**
     * Same check with the subscriber left out, so a row for any subscriber counts.
     */
    public boolean exist(String feedId)
            throws DataAccessException
    {
        boolean exist = false;
        Cursor cursor = null;

        try
        {
            String query = "SELECT visibility FROM AssetsVisibility WHERE feedId=? ";

            cursor = this.databaseHelper.getDataBase().rawQuery(query, new String[] { feedId });

            if (cursor.moveToFirst())
                exist = true;
        }
        catch (Exception e) {
            throw new DataAccessException(e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exist;
    }

    /**
     * Defaults to visible: an asset with no stored row returns true.
     */
    public boolean visibility(String feedId, String assetId, String subscriberId)
            throws DataAccessException
    {
        boolean visibility = true;

        Cursor cursor = null;
        try
        {
            String query = "SELECT visibility FROM AssetsVisibility WHERE feedId=? AND assetId=? AND subscriberId=? ";
            cursor = this.databaseHelper.getDataBase().rawQuery(query, new String[] { feedId, assetId, subscriberId });

            if (cursor.moveToFirst())
            {
                int v = cursor.getInt(0);
                // Only a stored 1 means visible; any other integer, 0 included, reads as hidden.
                visibility = v == 1;
            }

        }
        catch (Exception e)
        {
            throw new DataAccessException(e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return visibility;
    }

    /**
     * Works as an upsert on the (feedId, assetId, subscriberId) key, so repeated calls overwrite
     * one row instead of adding duplicates.
     */
    public void save(String feedId, String assetId, String subscriberId, boolean visibility)
            throws DataAccessException
    {
        Cursor cursor = null;

        try
        {
            String query = "SELECT visibility FROM AssetsVisibility WHERE feedId=? AND assetId=? AND subscriberId=? ";
            cursor = this.databaseHelper.getDataBase().rawQuery(query, new String[] { feedId, assetId, subscriberId });

            // Holds true when the lookup finds no row, which leads to the insert branch below.
            boolean existVisibility = !cursor.moveToFirst();

            ContentValues val = new ContentValues();
            val.put("feedId", feedId);
            val.put("assetId", assetId);
            val.put("subscriberId", subscriberId);
            val.put("visibility", Integer.valueOf(visibility ? 1 : 0));

            if (existVisibility)
                this.databaseHelper.getDataBase().insert("AssetsVisibility", null, val);
            else
                this.databaseHelper.getDataBase().update(
                        "AssetsVisibility",
                        val,
                        "feedId=? AND assetId=? AND subscriberId=?",
                        new String[] { feedId, assetId, subscriberId });
        }
        catch (Exception e)
        {
            throw new DataAccessException(e);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Removes every asset row for that feed and subscriber.
     */
    public void remove(String feedId, String subscriberId) throws DataAccessException
    {
        try
        {
            this.databaseHelper.getDataBase().delete("AssetsVisibility", "feedId=? AND subscriberId=?", new String[] { feedId, subscriberId });
        }
        catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    public void remove(String feedId, String assetId, String subscriberId)
            throws DataAccessException
    {
        try
        {
            this.databaseHelper.getDataBase().delete("AssetsVisibility", "feedId=? AND assetId=? AND subscriberId=?", new String[] { feedId, assetId, subscriberId });
        }
        catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    public void removeAll() throws DataAccessException
    {
        try
        {
            // Empties the table but keeps it, unlike dropTable.
            this.databaseHelper.getDataBase().execSQL("DELETE FROM AssetsVisibility");
        }
        catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * The composite primary key allows one row per feed, asset and subscriber; errors here are not
     * wrapped in DataAccessException.
     */
    public void createTable() throws DataAccessException
    {
        String sqlCreateTable = "CREATE TABLE IF NOT EXISTS AssetsVisibility (feedId TEXT, assetId TEXT, subscriberId TEXT, visibility INTEGER, PRIMARY KEY(feedId, assetId, subscriberId))";
        this.databaseHelper.getDataBase().execSQL(sqlCreateTable);
    }

    public void dropTable() throws DataAccessException
    {
        try
        {
            // Without IF EXISTS this fails on a missing table, and that failure surfaces as
            // DataAccessException.
            this.databaseHelper.getDataBase().execSQL("DROP TABLE AssetsVisibility");
        }
        catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Column names matching the ones in createTable.
     */
    public static abstract interface ColumnsAssetVisibility
    {
        public static final String FEED_ID = "feedId";
        public static final String ASSET_ID = "assetId";
        public static final String SUBSCRIBER_ID = "subscriberId";
        public static final String VISIBILITY = "visibility";
    }
}
