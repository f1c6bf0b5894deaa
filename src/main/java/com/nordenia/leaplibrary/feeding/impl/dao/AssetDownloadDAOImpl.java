/*
 * Keeps a queue of asset downloads in one SQLite table, where each row is keyed by feed, asset and
 * subscriber. save inserts or updates a row and works out its downloable flag from the row's
 * on-demand state and a session preference. setDownloadAsset later changes only that flag, and
 * finishDownload deletes the row. The query methods filter rows on downloable, onDemand, onlyWifi,
 * optimized and a failure count threshold of 10, and most of them sort by checkIn ascending; full
 * rows are read back through getSelectFields and the positional mapper getAssetDownload(Cursor).
 * createTable has to run before the other methods, since every method addresses the table by name
 * through the shared DataBaseHelper.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;

/**
 * Holds no state besides the helper reference, so separate instances share data only through the
 * database table.
 */
public class AssetDownloadDAOImpl implements AssetDownloadDAO {

  /**
   * Package-private, so other classes in this package can address the same table name.
   */
  static final String TABLE_NAME = "AssetsDownload";

  /**
   * Column names used both by createTable and by every query; the onDemand, onlyWifi, downloable
   * and optimized columns hold integers, with 1 meaning set.
   */
  public interface ColumnsAssetDownload {
    String FEED_ID = "feedId";
    String SUBSCRIBER_ID = "subscriberId";
    String ASSET_ID = "assetId";
    String CHECKIN = "checkIn";
    String FAILED_C = "failedCount";
    String FEEDENTRY = "feedEntry";
    String URL = "url";
    String ON_DEMAND = "onDemand";
    String ONLY_WIFI = "onlyWifi";
    String DOWNLOABLE = "downloable";
    String OPTIMIZED = "optimized";
    String SIZE = "size";
    String CHECKSUM = "checksum";
  }

  /**
   * Taken once per instance from the singleton; each method asks it for the database at call time
   * instead of keeping a database reference.
   */
  private DataBaseHelper databaseHelper = DataBaseHelper.getInstance();

  @Override
  public boolean isEmpty() throws DataAccessException {
    // Counts rows of every subscriber: it fetches only the feedId column and reports empty when
    // the cursor has no first row.
    Cursor c = null;
    boolean isEmpty = true;
    try {
      c = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAssetDownload.FEED_ID + " FROM " + TABLE_NAME, null);
      isEmpty = !c.moveToFirst();
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null)
        c.close();
    }
    return isEmpty;
  }

  // ================================================================================================
  // DML Commands
  // ================================================================================================

  @Override
  public void save(AssetDownload assetDownload) throws DataAccessException {
    // Insert-or-update on the three-column key: it looks the row up first, builds the full set of
    // values, and then either inserts them or overwrites the existing row, choosing downloable
    // differently in each branch.
    Cursor c = null;
    try {
      boolean isInsert = true;
      // The lookup also reads the stored onDemand value so the update branch can compare the old
      // and new on-demand state; the cursor stays open until the finally block for that reason.
      c = databaseHelper.getDataBase().rawQuery("SELECT " + ColumnsAssetDownload.FEED_ID + ", " + ColumnsAssetDownload.ON_DEMAND + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.FEED_ID
              + "=? " + " AND " + ColumnsAssetDownload.ASSET_ID + "=? AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[] { assetDownload.feedId,
              assetDownload.assetId, assetDownload.subscriberId });
      isInsert = !c.moveToFirst();

      ContentValues cv = new ContentValues();
      cv.put(ColumnsAssetDownload.FEED_ID, assetDownload.feedId);
      cv.put(ColumnsAssetDownload.ASSET_ID, assetDownload.assetId);
      cv.put(ColumnsAssetDownload.CHECKIN, assetDownload.checkIn);
      cv.put(ColumnsAssetDownload.FAILED_C, assetDownload.failedCount);
      cv.put(ColumnsAssetDownload.FEEDENTRY, assetDownload.feedEntry);
      cv.put(ColumnsAssetDownload.URL, assetDownload.url);

      cv.put(ColumnsAssetDownload.ON_DEMAND, assetDownload.onDemand);
      cv.put(ColumnsAssetDownload.SUBSCRIBER_ID, assetDownload.subscriberId);
      cv.put(ColumnsAssetDownload.ONLY_WIFI, assetDownload.onlyWifi);
      // Stored as 1 or 0, and read back by the mapper as true only when the value is 1.
      cv.put(ColumnsAssetDownload.OPTIMIZED, (assetDownload.optimized ? 1 : 0));
      cv.put(ColumnsAssetDownload.SIZE, assetDownload.size);
      cv.put(ColumnsAssetDownload.CHECKSUM, assetDownload.checksum);
      Context context = MobileLibraryFactory.getInstance().getContext();
      String AUTO_ACCEPT_ON_DEMAND = "autoAcceptOnDemand";
      SharedPreferences sharedPreferencesSession = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
      // The value is a string in the "Session" preferences; Boolean.parseBoolean is true only for
      // "true" in any letter case, so a missing value (null) or any other text turns auto-accept
      // off.
      String onDemandAutoAccept = sharedPreferencesSession.getString(AUTO_ACCEPT_ON_DEMAND, null);
      boolean autoAccept = Boolean.parseBoolean(onDemandAutoAccept);
      if (isInsert) { // Insert
        // Worked cases: downloable true with onDemand 0 stores 1; downloable true with onDemand 1
        // stores 0 unless autoAccept is true, in which case it stores 1; downloable false stores 0
        // in every case.
        cv.put(ColumnsAssetDownload.DOWNLOABLE, (assetDownload.downloable && (assetDownload.onDemand != 1 || (assetDownload.onDemand == 1 && autoAccept)) ? 1 : 0));

        databaseHelper.getDataBase().insert(TABLE_NAME, null, cv);
      } else { // Update
        // Update rules by stored onDemand, then new onDemand: 1 then 0 takes downloable as given;
        // 0 then 1 is checked against autoAccept below; every other pair, including a row that
        // stays on-demand, takes downloable as given without looking at autoAccept.
        if (c.getInt(c.getColumnIndexOrThrow(ColumnsAssetDownload.ON_DEMAND)) == 1 && assetDownload.onDemand == 0)
          cv.put(ColumnsAssetDownload.DOWNLOABLE, (assetDownload.downloable ? 1 : 0));
        else if (c.getInt(c.getColumnIndexOrThrow(ColumnsAssetDownload.ON_DEMAND)) == 0 && assetDownload.onDemand == 1) {
          // A row that just became on-demand stays at 0 until auto-accept is on, so it shows up in
          // the not-yet-accepted on-demand queries.
          if (autoAccept)
            cv.put(ColumnsAssetDownload.DOWNLOABLE, (assetDownload.downloable ? 1 : 0));
          else
            cv.put(ColumnsAssetDownload.DOWNLOABLE, 0);
        } else
          cv.put(ColumnsAssetDownload.DOWNLOABLE, (assetDownload.downloable ? 1 : 0));

        // Rewrites every column, including the key columns, which are set to the same values they
        // are matched on.
        databaseHelper.getDataBase().update(
                TABLE_NAME,
                cv,
                ColumnsAssetDownload.FEED_ID + "=? " + " AND " + ColumnsAssetDownload.ASSET_ID + "=? AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?",
                new String[] { assetDownload.feedId, assetDownload.assetId, assetDownload.subscriberId });
      }
    } catch (Exception e) {
      // Failures from the query, the preference lookup or the write all reach the caller as
      // DataAccessException.
      throw new DataAccessException(e);
    } finally {
      if (c != null)
        c.close();
    }
  }

  @Override
  public void setDownloadAsset(String feedId, String assetId, String subscriberId, boolean downloable) throws DataAccessException {
    // Changes only the downloable flag of an existing row. When no row matches, nothing is written
    // and no error is raised, so this method never creates rows.
    Cursor c = null;
    try {
      c = databaseHelper.getDataBase().rawQuery(
              "SELECT " + ColumnsAssetDownload.FEED_ID + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.FEED_ID + "=? " + " AND " + ColumnsAssetDownload.ASSET_ID
                      + "=? AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[] { feedId, assetId, subscriberId });

      ContentValues cv = new ContentValues();

      if (downloable) {
        cv.put(ColumnsAssetDownload.DOWNLOABLE, 1);
      } else {
        cv.put(ColumnsAssetDownload.DOWNLOABLE, 0);

      }
      // The existence check decides whether the update runs; the values built above are discarded
      // when there is no row.
      if (c.moveToFirst()) {
        databaseHelper.getDataBase().update(
                TABLE_NAME,
                cv,
                ColumnsAssetDownload.FEED_ID + "=? " + " AND " + ColumnsAssetDownload.ASSET_ID + "=? AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?",
                new String[] { feedId, assetId, subscriberId });
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null)
        c.close();
    }
  }

  @Override
  public void finishDownload(AssetDownload assetDownload) throws DataAccessException {
    // Deletes the row with this key; a key with no row is a no-op. getAssetDownload(String,
    // String, String) also calls it to prune rows.
    try {
      databaseHelper.getDataBase().delete(
              TABLE_NAME,
              ColumnsAssetDownload.FEED_ID + "=? " + " AND " + ColumnsAssetDownload.ASSET_ID + "=? AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?",
              new String[] { assetDownload.feedId, assetDownload.assetId, assetDownload.subscriberId });
    } catch (Exception e) {
      throw new DataAccessException(e);
    }
  }

  // ================================================================================================
  // DDL Commands
  // ================================================================================================

  @Override
  public void createTable() throws DataAccessException {
    try {
      // IF NOT EXISTS makes repeated calls harmless. The composite primary key is the same triple
      // that save, setDownloadAsset and finishDownload match on. The column order here differs
      // from getSelectFields; the mapper depends only on the select list.
      databaseHelper.getDataBase().execSQL(
              "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ColumnsAssetDownload.FEED_ID + " TEXT," + ColumnsAssetDownload.ASSET_ID + " TEXT,"
                      + ColumnsAssetDownload.CHECKIN + " NUMERIC ," + ColumnsAssetDownload.FAILED_C + " INTEGER, " + ColumnsAssetDownload.URL + " TEXT,"
                      + ColumnsAssetDownload.FEEDENTRY + " TEXT, " + ColumnsAssetDownload.ON_DEMAND + " INTEGER, " + ColumnsAssetDownload.SUBSCRIBER_ID + " TEXT, "
                      + ColumnsAssetDownload.DOWNLOABLE + " INTEGER, " + ColumnsAssetDownload.ONLY_WIFI + " INTEGER, " + ColumnsAssetDownload.OPTIMIZED + " INTEGER, "
                      + ColumnsAssetDownload.SIZE + " NUMERIC, " + ColumnsAssetDownload.CHECKSUM + " TEXT, " + "PRIMARY KEY (" + ColumnsAssetDownload.FEED_ID + ", "
                      + ColumnsAssetDownload.ASSET_ID + ", " + ColumnsAssetDownload.SUBSCRIBER_ID + "))");
    } catch (Exception e) {
      throw new DataAccessException(e);
    }
  }

  @Override
  public void dropTable() throws DataAccessException {
    try {
      // Has no IF EXISTS, so calling it when the table is absent fails, and the failure is
      // rethrown as DataAccessException.
      databaseHelper.getDataBase().execSQL("DROP TABLE " + TABLE_NAME);
    } catch (Exception e) {
      throw new DataAccessException(e);
    }
  }

  // ================================================================================================
  // Queries
  // ================================================================================================

  private AssetDownload getAssetDownload(Cursor c) {
    // Reads columns by position, so the cursor must come from a select built with getSelectFields.
    // For the two booleans, 0 and any other value except 1 read as false.
    AssetDownload assetWithExtraInfo = new AssetDownload();

    assetWithExtraInfo.feedId = c.getString(0);
    assetWithExtraInfo.subscriberId = c.getString(1);
    assetWithExtraInfo.assetId = c.getString(2);
    assetWithExtraInfo.checkIn = c.getLong(3);
    assetWithExtraInfo.failedCount = c.getInt(4);
    assetWithExtraInfo.feedEntry = c.getString(5);
    assetWithExtraInfo.url = c.getString(6);
    assetWithExtraInfo.onDemand = c.getInt(7);
    assetWithExtraInfo.onlyWifi = c.getInt(8);
    assetWithExtraInfo.downloable = c.getInt(9) == 1;
    assetWithExtraInfo.optimized = c.getInt(10) == 1;
    assetWithExtraInfo.size = c.getLong(11);
    assetWithExtraInfo.checksum = c.getString(12);

    return assetWithExtraInfo;
  }

  /**
   * Returns the last matching row and deletes every earlier one through finishDownload. Errors are
   * thrown as DataAccessException.
   */
  @Override
  public AssetDownload getAssetDownload(String feedId, String assetId, String subscriberId) throws DataAccessException {
    AssetDownload assetWithExtraInfo = null;
    Cursor c = null;
    try {
      // Matches on the full key, so every row it finds carries the same feedId, assetId and
      // subscriberId.
      c = databaseHelper.getDataBase().rawQuery(
              "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.FEED_ID + "=? " + " AND " + ColumnsAssetDownload.ASSET_ID
                      + "=? AND " + ColumnsAssetDownload.SUBSCRIBER_ID + "=?", new String[] { feedId, assetId, subscriberId });
      boolean isEmpty = !c.moveToFirst();
      // The second moveToFirst only repeats the positioning already done. When nothing matches,
      // the loop is skipped and the method returns null.
      if (!isEmpty && c.moveToFirst()) {
        boolean isFinish = false;
        do {
          assetWithExtraInfo = getAssetDownload(c);
          isFinish = c.isLast();
          // hay que dejar solo el ultimo
          if (!isFinish) {
            finishDownload(assetWithExtraInfo);
          }
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return assetWithExtraInfo;
  }

  @Override
  public AssetDownload getNextPendingDownload(String subscriberId) throws DataAccessException {
    Cursor c = null;
    AssetDownload assetWithExtraInfo = null;
    // A null subscriber returns null without touching the database.
    if (subscriberId == null) {
      return null;
    }
    try {
      // LIMIT 1 with ascending checkIn picks the oldest downloadable row, so the loop below runs
      // at most once.
      c = databaseHelper.getDataBase().rawQuery(
              "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND  " + ColumnsAssetDownload.DOWNLOABLE + "=1"
                      + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", new String[] { subscriberId });

    } catch (Exception e) {
      throw new DataAccessException(e);

    }

    // When rawQuery threw, the method has already left through the first catch, so c is not null
    // here.
    try {
      if (c.moveToFirst()) {
        do {
          assetWithExtraInfo = getAssetDownload(c);
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return assetWithExtraInfo;

  }

  @Override
  public AssetDownload getNextPendingDownload(String subscriberId, String doNotIncludeFeedId) throws DataAccessException {
    // A null exclusion goes to the single-argument optimized variant. That variant can also return
    // optimized rows belonging to other subscribers, so the two branches do not select from the
    // same rows.
    if (doNotIncludeFeedId == null) {
      return getNextPendingDownloadOptimized(subscriberId);
    }

    Cursor c = null;
    AssetDownload assetWithExtraInfo = null;
    if (subscriberId == null) {
      return null;
    }
    try {
      // The <> comparison also drops rows whose feedId is NULL, because a comparison with NULL
      // never matches in SQL.
      c = databaseHelper.getDataBase().rawQuery(
              "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FEED_ID
                      + " <> ? AND " + ColumnsAssetDownload.DOWNLOABLE + "=1"
                      + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", new String[] { subscriberId, doNotIncludeFeedId });

    } catch (Exception e) {
      throw new DataAccessException(e);

    }

    try {
      if (c.moveToFirst()) {
        do {
          assetWithExtraInfo = getAssetDownload(c);
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return assetWithExtraInfo;
  }

  @Override
  public AssetDownload getNextPendingDownloadOptimized(String subscriberId) throws DataAccessException {
    // Runs two LIMIT 1 queries and prefers the first one: the oldest downloadable optimized row
    // from any subscriber, and otherwise the subscriber's own oldest downloadable row.
    Cursor c = null;
    Cursor optMobile = null;
    AssetDownload assetWithExtraInfo = null;
    if (subscriberId == null) {
      return null;
    }
    try {
      // This query has no subscriber filter. Example: an optimized downloadable row of subscriber
      // B with checkIn 5, and a row of subscriber A with checkIn 1; a call for A returns B's row.
      optMobile = databaseHelper.getDataBase().rawQuery(
              "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.OPTIMIZED + " = 1 AND  " + ColumnsAssetDownload.DOWNLOABLE + "=1"
                      + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", null);
      boolean emptyopt = !optMobile.moveToFirst();
      if (!emptyopt) {
        do {
          assetWithExtraInfo = getAssetDownload(optMobile);
        } while (optMobile.moveToNext());
      }
      // This query runs even when an optimized row was found; its row is used only when the
      // optimized query came back empty.
      c = databaseHelper.getDataBase().rawQuery(
              "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND  " + ColumnsAssetDownload.DOWNLOABLE + "=1"
                      + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", new String[] { subscriberId });
      boolean empty = !c.moveToFirst();
      // optimized downloads take precedence over the subscriber's own queue
      if (!empty && emptyopt) {
        do {
          assetWithExtraInfo = getAssetDownload(c);
        } while (c.moveToNext());
      }

    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (optMobile != null) {
        optMobile.close();
      }
      if (c != null) {
        c.close();
      }
    }

    return assetWithExtraInfo;

  }

  @Override
  public AssetDownload getNextPendingDownloadOptimized(String subscriberId, String doNotIncludeFeedId) throws DataAccessException {
    // The subscriber is checked before either query; doNotIncludeFeedId is bound into both.
    if (subscriberId == null) {
      return null;
    }
    Cursor c = null;
    Cursor optMobile = null;
    AssetDownload assetWithExtraInfo = null;
    try {
      // Same two-step choice as the single-argument variant, with rows of the excluded feed
      // removed from both queries.
      optMobile = databaseHelper.getDataBase().rawQuery(
              "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.OPTIMIZED + " = 1 AND " + ColumnsAssetDownload.FEED_ID + " <> ? AND  "
                      + ColumnsAssetDownload.DOWNLOABLE + "=1" + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1", new String[] { doNotIncludeFeedId });
      boolean emptyopt = !optMobile.moveToFirst();
      if (!emptyopt) {
        do {
          assetWithExtraInfo = getAssetDownload(optMobile);
        } while (optMobile.moveToNext());
      }
      c = databaseHelper.getDataBase().rawQuery(
              "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FEED_ID + " <> ? AND "
                      + ColumnsAssetDownload.DOWNLOABLE + "=1" + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC LIMIT 1",
              new String[] { subscriberId, doNotIncludeFeedId });

      boolean empty = !c.moveToFirst();
      // Example: no optimized row outside the excluded feed, and subscriber rows with checkIn 3 in
      // the excluded feed and checkIn 7 elsewhere; the result is the row with checkIn 7.
      if (!empty && emptyopt) {
        do {
          assetWithExtraInfo = getAssetDownload(c);

        } while (c.moveToNext());
      }

    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (optMobile != null) {
        optMobile.close();
      }
      if (c != null) {
        c.close();
      }
    }

    return assetWithExtraInfo;
  }

  @Override
  public ArrayList<AssetDownload> getPendingDownload(String subscriberId) throws DataAccessException {
    // Returns null rather than an empty list for a null subscriber; otherwise the list holds the
    // subscriber's downloadable rows with failedCount at most 10, oldest first.
    ArrayList<AssetDownload> pendings = new ArrayList<AssetDownload>();
    Cursor c = null;
    if (subscriberId == null) {
      return null;
    }
    // The query runs outside the try, so an error it raises reaches the caller as it is, not
    // wrapped in DataAccessException.
    c = databaseHelper.getDataBase().rawQuery(
            "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND  " + ColumnsAssetDownload.DOWNLOABLE + "=1"
                    + " AND " + ColumnsAssetDownload.FAILED_C + "<=10" + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[] { subscriberId });
    try {
      if (c.moveToFirst()) {
        do {
          AssetDownload assetWithExtraInfo = getAssetDownload(c);
          pendings.add(assetWithExtraInfo);
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return pendings;
  }

  @Override
  public ArrayList<AssetDownload> getFeedPendingDownload(String feedId) throws DataAccessException {
    ArrayList<AssetDownload> pendings = new ArrayList<AssetDownload>();
    Cursor c = null;
    // Covers every subscriber and ignores downloable and failedCount, so every queued row of the
    // feed is listed, oldest first.
    c = databaseHelper.getDataBase().rawQuery(
            "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.FEED_ID + "=? ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC",
            new String[] { feedId });
    try {
      if (c.moveToFirst()) {
        do {
          AssetDownload assetWithExtraInfo = getAssetDownload(c);
          pendings.add(assetWithExtraInfo);
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return pendings;
  }

  @Override
  public ArrayList<AssetDownload> getPendingOnDemandDownload(String subscriberId) throws DataAccessException {
    // Lists the subscriber's on-demand rows with failedCount at most 10, whether or not they have
    // been accepted (downloable set).
    ArrayList<AssetDownload> onDemandPendings = new ArrayList<AssetDownload>();
    if (subscriberId == null) {
      return null;
    }
    Cursor coDemand = null;
    coDemand = databaseHelper.getDataBase().rawQuery(
            "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FAILED_C + "<=10 AND "
                    + ColumnsAssetDownload.ON_DEMAND + "=1 ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[] { subscriberId });
    try {
      if (coDemand.moveToFirst()) {
        do {
          AssetDownload assetWithExtraInfo = getAssetDownload(coDemand);
          onDemandPendings.add(assetWithExtraInfo);
        } while (coDemand.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (coDemand != null) {
        coDemand.close();
      }
    }
    return onDemandPendings;
  }

  @Override
  public ArrayList<AssetDownload> getPendingOnDemandDownload(String subscriberId, String feedId) throws DataAccessException {
    ArrayList<AssetDownload> onDemandPendings = new ArrayList<AssetDownload>();
    Cursor c = null;
    if (subscriberId == null) {
      return null;
    }
    // Only on-demand rows of one feed that have not yet been accepted (downloable 0), oldest
    // first.
    c = databaseHelper.getDataBase().rawQuery(
            "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FEED_ID + "=? AND "
                    + ColumnsAssetDownload.DOWNLOABLE + "=0 AND " + ColumnsAssetDownload.ON_DEMAND + "=1 ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[] {
                    subscriberId, feedId });

    try {
      if (c.moveToFirst()) {
        do {
          AssetDownload assetWithExtraInfo = getAssetDownload(c);
          onDemandPendings.add(assetWithExtraInfo);
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return onDemandPendings;
  }

  @Override
  public boolean isThereAnyOnDemandAsset(String subscriberId) throws DataAccessException {
    // True when at least one on-demand row is waiting for acceptance; the query has no LIMIT, but
    // only the first row is looked at.
    boolean containsKey = false;
    Cursor c = null;
    c = databaseHelper.getDataBase().rawQuery(
            "SELECT " + ColumnsAssetDownload.ON_DEMAND + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.ON_DEMAND
                    + "=1 AND " + ColumnsAssetDownload.DOWNLOABLE + "=0 ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[] { subscriberId });

    try {
      if (c.moveToFirst()) {
        containsKey = true;
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return containsKey;
  }

  @Override
  public boolean isThereAnyOnlyWifiAsset(String subscriberId) throws DataAccessException {
    // True when the subscriber has any onlyWifi row, whatever its downloable flag or failure
    // count.
    boolean containsKey = false;
    Cursor c = null;
    c = databaseHelper.getDataBase().rawQuery(
            "SELECT " + ColumnsAssetDownload.ONLY_WIFI + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.ONLY_WIFI
                    + "=1 ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[] { subscriberId });

    try {
      if (c.moveToFirst()) {
        containsKey = true;
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return containsKey;
  }

  @Override
  public boolean isThereAnyOnlyWifiAsset(String subscriberId, String feedId) throws DataAccessException {
    // Same test as the subscriber-wide overload, limited to one feed.
    boolean containsKey = false;
    Cursor c = null;
    c = databaseHelper.getDataBase().rawQuery(
            "SELECT " + ColumnsAssetDownload.ONLY_WIFI + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND " + ColumnsAssetDownload.FEED_ID
                    + "=? AND " + ColumnsAssetDownload.ONLY_WIFI + "=1" + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[] { subscriberId, feedId });
    try {
      if (c.moveToFirst()) {
        containsKey = true;
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return containsKey;
  }

  @Override
  public int countAssets(String subscriberId) throws DataAccessException {
    int count = 0;
    Cursor c = null;
    try {
      // count(*) always returns exactly one row, so the result is 0, never missing, when the
      // subscriber has no rows.
      c = databaseHelper.getDataBase().rawQuery("SELECT count(*) FROM " + TABLE_NAME + " WHERE subscriberId=?", new String[] { subscriberId });
      if (c.moveToFirst()) {
        count = c.getInt(0);
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return count;
  }

  @Override
  public int sumAssetsSize(String subscriberId) throws DataAccessException {
    int count = 0;
    Cursor c = null;
    try {
      // Returns from inside the try, and the finally block still closes the cursor; the local
      // count is returned only when the cursor has no row.
      c = databaseHelper.getDataBase().rawQuery("SELECT sum(size) FROM " + TABLE_NAME + " WHERE subscriberId=?", new String[] { subscriberId });
      if (c.moveToFirst()) {
        return c.getInt(0);
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return count;
  }

  @Override
  public ArrayList<AssetDownload> getPendingFailedDownload(String subscriberId) throws DataAccessException {
    // Failed rows are those held at downloable 0 with failedCount above 10. Example: failedCount
    // 11 appears here, while a downloadable row with failedCount 10 still appears in
    // getPendingDownload.
    ArrayList<AssetDownload> pendings = new ArrayList<AssetDownload>();
    Cursor c = null;
    if (subscriberId == null) {
      return null;
    }
    c = databaseHelper.getDataBase().rawQuery(
            "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND  " + ColumnsAssetDownload.DOWNLOABLE + "=0"
                    + " AND " + ColumnsAssetDownload.FAILED_C + ">10" + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC", new String[] { subscriberId });
    try {
      if (c.moveToFirst()) {
        do {
          AssetDownload assetWithExtraInfo = getAssetDownload(c);
          pendings.add(assetWithExtraInfo);
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return pendings;
  }

  @Override
  public ArrayList<AssetDownload> getPendingPausedDownload(String subscriberId) throws DataAccessException {
    ArrayList<AssetDownload> pendings = new ArrayList<AssetDownload>();
    Cursor c = null;
    if (subscriberId == null) {
      return null;
    }
    // Held-back rows (downloable 0) that are neither on-demand nor past the failure threshold of
    // 10.
    c = databaseHelper.getDataBase().rawQuery(
            "SELECT " + getSelectFields() + " FROM " + TABLE_NAME + " WHERE " + ColumnsAssetDownload.SUBSCRIBER_ID + " = ? AND  " + ColumnsAssetDownload.DOWNLOABLE + "=0"
                    + " AND " + ColumnsAssetDownload.FAILED_C + "<=10" + " AND " + ColumnsAssetDownload.ON_DEMAND + "=0" + " ORDER BY " + ColumnsAssetDownload.CHECKIN + " ASC",
            new String[] { subscriberId });

    try {
      if (c.moveToFirst()) {
        do {
          AssetDownload assetWithExtraInfo = getAssetDownload(c);
          pendings.add(assetWithExtraInfo);
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return pendings;
  }

  // Column order must match the indexes read in getAssetDownload(Cursor)
  private String getSelectFields() {
    // Builds 13 comma-separated names for indexes 0 to 12, with no comma after the last one.
    String statement = "";
    statement += ColumnsAssetDownload.FEED_ID + ", ";
    statement += ColumnsAssetDownload.SUBSCRIBER_ID + ", ";
    statement += ColumnsAssetDownload.ASSET_ID + ", ";
    statement += ColumnsAssetDownload.CHECKIN + ", ";
    statement += ColumnsAssetDownload.FAILED_C + ", ";
    statement += ColumnsAssetDownload.FEEDENTRY + ", ";
    statement += ColumnsAssetDownload.URL + ", ";
    statement += ColumnsAssetDownload.ON_DEMAND + ", ";
    statement += ColumnsAssetDownload.ONLY_WIFI + ", ";
    statement += ColumnsAssetDownload.DOWNLOABLE + ", ";
    statement += ColumnsAssetDownload.OPTIMIZED + ", ";
    statement += ColumnsAssetDownload.SIZE + ", ";
    statement += ColumnsAssetDownload.CHECKSUM;
    return statement;
  }

  @Override
  public ArrayList<AssetDownload> getPendingDownload() throws DataAccessException {
    // Every row of every subscriber; with no ORDER BY, the order is whatever SQLite returns.
    ArrayList<AssetDownload> pendings = new ArrayList<AssetDownload>();
    Cursor c = null;
    c = databaseHelper.getDataBase().rawQuery("SELECT " + getSelectFields() + " FROM " + TABLE_NAME, null);
    try {
      if (c.moveToFirst()) {
        do {
          AssetDownload assetWithExtraInfo = getAssetDownload(c);
          pendings.add(assetWithExtraInfo);
        } while (c.moveToNext());
      }
    } catch (Exception e) {
      throw new DataAccessException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return pendings;
  }
}
