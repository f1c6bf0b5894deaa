/*
 * Stores feed assets on the device: one SQLite table per feed, and sometimes per subscriber,
 * holding asset metadata. A companion table with the unobserved suffix holds each subscriber's
 * read state for every asset. Asset bodies arrive as Base64 text and are written as files under
 * the feed's download directory. Incoming entries flow through process, which calls processHeaders
 * to create both tables on first use and processRowChanges to apply an add, update or delete
 * through insert, update, delete and saveAssetContent, then acknowledges one-time entries to the
 * hub. Most reads filter on the accessible flag that applyPermissions recomputes, and many of them
 * also mark the returned rows as read for the subscriber.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVOList;
import com.nordenia.leaplibrary.feeding.api.vo.AssetVOList;
import com.nordenia.leaplibrary.feeding.communication.CommunicationFeedingHubSync;
import com.nordenia.leaplibrary.feeding.impl.DownloadManager;
import com.nordenia.leaplibrary.feeding.impl.entities.Asset;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetInfo;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.leaplibrary.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

public class AssetDAOImpl implements AssetDAO {
	/**
	 * Every asset table name starts with this prefix, and getTableName appends the sanitised feed
	 * key. For example, feed "ab-cd" becomes "FeedAsset_ab_cd".
	 */
	private static String PREFIX_TABLE = "FeedAsset_";
	/**
	 * Appended to an asset table name to get its read-state table. getUnobservedAssets spells
	 * "_unobserved" out literally, so changing this value means editing those statements as well.
	 */
	private static String SUFIX_UNOBSERVED = "_unobserved";
	/**
	 * Size of the chunk used by saveAssetContent when it copies decoded content to the file.
	 */
	private static int BUFFER_SIZE = 4096;
	/**
	 * Shared helper from DataBaseHelper.getInstance(); every statement calls getDataBase() on it
	 * rather than caching a database handle.
	 */
	private DataBaseHelper databaseHelper;

	// constructor
	public AssetDAOImpl() {
		databaseHelper = DataBaseHelper.getInstance();
	}

	/****************************************************************************
	 * Get the Table FeedAsset_ plus the subscribers or feed Id
	 *****************************************************************************/
	private String getTableName(String feedId, String subscriberId) {
		// we cannot have '-' characters on sql table
		// we have to change the Id feed (if we are using the optimized version
		// or full version)
		StatusFeedDAOImpl feedDAO = new StatusFeedDAOImpl();
		// Resolves the physical table for a feed. If the feed has a StatusFeed record, its
		// optimized flag picks the per-feed or per-subscriber key. Otherwise the raw feedId is
		// used. Every query in the class goes through this method, so both readers and writers
		// must agree on the StatusFeed state.
		String idFeed = null;
		try {
			StatusFeed feed = feedDAO.find(feedId);
			if (feed != null){
				idFeed = getTableName(feedId, subscriberId, feed.optimized);

			}else{
				idFeed = feedId;
			}
		} catch (DataAccessException e) {
			// The checked lookup failure becomes unchecked here. Methods without their own catch,
			// such as accessible and setDownloadAsset, therefore let it reach their callers.
			throw new IllegalStateException(e);
		}
	
		// Dashes are replaced because they are not valid in an unquoted SQLite identifier. Feed
		// "x-1" with no status record yields "FeedAsset_x_1".
		return new StringBuilder(PREFIX_TABLE).append(idFeed.replace('-', '_'))
				.toString();
	}

	/****************************************************************************
	 * Plus the subscribers or feed Id depend if it is an optimized table or not
	 *****************************************************************************/
	private String getTableName(String feedId, String subscriberId,
			boolean optimized) {
		String idFeed = feedId;
		// A non-optimized feed gets a GUID built from feedId followed by subscriberId, so each
		// subscriber has separate tables. An optimized feed shares one table among all subscribers
		// and tells them apart only through the subscriberId column of the unobserved table.
		if (!optimized) {
			idFeed = GUID.string2GUID(new StringBuilder(String.valueOf(feedId))
					.append(subscriberId).toString());
		}
		return idFeed.replace('-', '_');

	}

	/****************************************************************************
	 * Get Extension from the name of the file
	 *****************************************************************************/
	private String getExtension(String name) {
		// The text after the last dot, or empty when there is none. "report.v2.pdf" gives "pdf",
		// "README" gives "", and ".hidden" gives "hidden".
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot + 1) : "";
		return extension;
	}

	/****************************************************************************
	 * Whether the file lies inside the given directory
	 *****************************************************************************/
	private boolean isInsideDirectory(File directory, File file) {
		try {
			// Canonical paths resolve "..", "." and symbolic links before the comparison. A null
			// directory is measured against the current working directory.
			String base = (directory != null ? directory : new File(""))
					.getCanonicalPath();
			// A trailing separator stops a sibling with a common prefix from matching. With base
			// "/sd/feed/", the file "/sd/feed2/a.pdf" is rejected while "/sd/feed/a.pdf" passes.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the directory, so callers
			// refuse or skip it.
			return false;
		}
	}

	@Override
	public AssetContentVO getAsset(String feedId, String subscriberId,
			String assetId) throws DataAccessException {
		Cursor cursor = null;
		AssetContentVO assetContentVO = null;
		try {
			// The subscriber's read flag for this asset is set before the lookup and whether or
			// not the asset is accessible. A call for a hidden or missing asset still returns null
			// but has already marked it read.
			String tableName = getTableName(feedId, subscriberId);
			// never insert string, always the contentValue
			ContentValues values = new ContentValues();
			values.put(ColumnsAssetUnobserved.READ, String.valueOf(1));
			databaseHelper.getDataBase().update(
					tableName + SUFIX_UNOBSERVED,
					values,
					ColumnsAssetUnobserved.SUBSCRIBER_ID + "=? AND "
							+ ColumnsAsset.DOC_ID + "=?",
					new String[] { subscriberId, assetId });

			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + getSelectColumns() + " FROM " + tableName
							+ " WHERE " + ColumnsAsset.DOC_ID
							+ "=? and accessible=1",
					new String[] { assetId });

			// docId is the primary key, so at most one row matches and only the first is mapped.
			if (cursor.moveToFirst()) {
				assetContentVO = getAssetContent(cursor, subscriberId, feedId);
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Null when no accessible row has this docId.
		return assetContentVO;
	}

	@Override
	public AssetContentVOList getAssets(String feedId, String subscriberId)
			throws DataAccessException {
		Cursor cursor = null;
		AssetContentVOList assetContentVOList = new AssetContentVOList();
		try {
			String tableName = getTableName(feedId, subscriberId);
			// never insert string, always the contentValue
			ContentValues values = new ContentValues();
			values.put(ColumnsAssetUnobserved.READ, String.valueOf(1));
			// Every row of this subscriber is marked read, including rows for inaccessible assets
			// that the select below leaves out.
			databaseHelper.getDataBase().update(
					tableName + SUFIX_UNOBSERVED,
					values,
					ColumnsAssetUnobserved.SUBSCRIBER_ID + "=?",
					new String[] { subscriberId });

			// There is no ORDER BY, so the list order is whatever SQLite returns.
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + getSelectColumns() + "  FROM " + tableName
							+ " where accessible=1", null);
			AssetContentVO assetContentVO = null;
			if (cursor.moveToFirst()) {
				do {
					assetContentVO = getAssetContent(cursor, subscriberId,
							feedId);
					// The mapper yields null for an asset it deems inactive, and such rows are
					// left out of the list.
					if (assetContentVO != null) {
						assetContentVOList.add(assetContentVO);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return assetContentVOList;
	}
	
	@Override
	public Cursor query(String feedId, String subscriberId, String select, String where, String orderBy) throws DataAccessException {
		Cursor cursor = null;
		try {
			// Lets a caller supply its own column list, filter and ordering. The rows the filter
			// selects are marked read for the subscriber first, then an open cursor over them is
			// returned.
			String tableName = getTableName(feedId, subscriberId);
			
			// where and orderBy must be non-null because length() is called on them. An empty
			// string means no extra filter or no ordering. A non-empty filter is joined to
			// accessible=1 with AND, so "category='news'" yields "accessible=1 AND
			// category='news'".
			if(where.length() > 0)
				where = " AND " + where;
			
			if(orderBy.length() > 0)
				orderBy = " ORDER BY " + orderBy;

			// The subquery reuses the caller's filter, so only the assets the returned cursor will
			// show are marked read. The ordering plays no part in it.
			String updateSQL = "UPDATE " + tableName + SUFIX_UNOBSERVED +
					" SET read = 1" +
					" WHERE subscriberId=? AND docId in (" +
					" SELECT docId FROM " + tableName + " WHERE accessible=1" + where + 
						" )";
			databaseHelper.getDataBase().execSQL(updateSQL, new String[] {subscriberId});
					

			// select, where and orderBy are spliced into the statement verbatim and must therefore
			// be valid SQL fragments for this table.
			String selectSQL = "SELECT " + select + "  FROM " + tableName + " WHERE accessible=1" + where + orderBy;

			cursor = databaseHelper.getDataBase().rawQuery(selectSQL, null);
			// The cursor is handed back open. The caller owns it and must close it, since this
			// method closes nothing on success.
			return cursor;

		} catch (Exception e) {
			throw new DataAccessException(e);
			
		} 
		
	}

	@Override
	public AssetVOList getOnDemandAssets(String feedId, String subscriberId)
			throws DataAccessException {
		Cursor cursor = null;
		AssetVOList assetVOList = new AssetVOList();
		try {
			String tableName = getTableName(feedId, subscriberId);
			// never insert string, always the contentValue
			ContentValues values = new ContentValues();
			values.put("read", String.valueOf(1));
			// As in getAssets, every row of the subscriber is marked read, not only the on-demand
			// rows returned below.
			databaseHelper.getDataBase().update(
					tableName + SUFIX_UNOBSERVED,
					values,
					ColumnsAssetUnobserved.SUBSCRIBER_ID + "=?",
					new String[] { subscriberId });
			// Selects assets flagged for on-demand download that have not yet been accepted for
			// download, that is, download is still 0.
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + getSelectColumns() + " FROM " + tableName
							+ " where accessible=1 and onDemand=1 and download=0",
					null);
			Asset assetVO = null;
			if (cursor.moveToFirst()) {
				do {
					assetVO = getAsset(cursor, subscriberId, feedId);
					if (assetVO != null) {
						assetVOList.add(assetVO);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assetVOList;
	}

	/**
	 * Return the accessible and downloaded assets from a Feed
	 */
	@Override
	public AssetInfoVOList getAssetsInfo(String feedId, String subscriberId)
			throws DataAccessException {

		Cursor cursor = null;
		AssetInfoVOList assetInfoVOList = new AssetInfoVOList();
		try {
			String tableName = getTableName(feedId, subscriberId);
			// Unlike the content readers, this one changes no read state. It lists only assets
			// that are both accessible and marked for download.
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + getSelectColumns() + " FROM " + tableName
							+ " where accessible=1 and download=1", null);
			AssetInfo assetInfoVO = null;
			if (cursor.moveToFirst()) {
				do {
					assetInfoVO = getAssetInfo(cursor, subscriberId, feedId);
					if (assetInfoVO != null) {
						assetInfoVOList.add(assetInfoVO);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assetInfoVOList;
	}

	/**
	 * Return the asset info from the assetId received
	 */
	@Override
	public AssetInfoVO getAssetInfo(String feedId, String assetId,
			String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		AssetInfoVO assetInfoVO = null;
		try {
			// assetId comes before subscriberId in this signature, the reverse of getAsset.
			// Callers must pass them in this order.
			String tableName = getTableName(feedId, subscriberId);
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + getSelectColumns() + " FROM " + tableName
							+ " where accessible=1 and " + ColumnsAsset.DOC_ID
							+ "=?", new String[] { assetId });
			if (cursor.moveToFirst()) {
				assetInfoVO = getAssetInfo(cursor, subscriberId, feedId);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assetInfoVO;
	}

	/**
	 * return an getUnobservedAssetsInfo
	 */
	@Override
	public AssetContentVOList getUnobservedAssetsInfo(String feedId,
			String subscriberId) throws DataAccessException {

		Cursor cursor = null;
		AssetContentVOList assetContentVOList;
		try {
			// Two-phase read tracking. Rows flagged readTemp by the previous call are made read.
			// Rows still unread are then flagged readTemp, and those flagged rows are returned. An
			// asset first returned here is therefore marked read on the next call for the same
			// subscriber, not on this one.
			String tableName = getTableName(feedId, subscriberId);
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT " + getSelectColumns() + " FROM " + tableName
					+ " where accessible=1 and docId in ( ");
			sql.append(" SELECT docId from ( SELECT * ");
			sql.append("FROM " + tableName + SUFIX_UNOBSERVED + " WHERE readTemp = 1 AND subscriberId = ?");
			sql.append("))");

			// Phase one settles the previous call's batch: read=1, readTemp=0. This must run
			// before phase two, or the new batch would be marked read immediately.
			StringBuffer sqlUpdateAll = new StringBuffer("UPDATE " + tableName
					+ SUFIX_UNOBSERVED + " SET \"read\" = 1 , readTemp = 0");
			sqlUpdateAll.append(" WHERE subscriberId = ? AND readTemp = 1 ");
			databaseHelper.getDataBase().execSQL(sqlUpdateAll.toString(), new Object[] { subscriberId });

			StringBuffer sqlUpdateTemp = new StringBuffer("UPDATE " + tableName
					+ SUFIX_UNOBSERVED + " SET \"readTemp\" = 1 ");
			sqlUpdateTemp.append(" WHERE subscriberId = ? AND read = 0");
			// Phase two flags every asset still unread for this subscriber. Example: assets A
			// (read=0) and B (read=1) leave only A with readTemp=1, and the select then returns A
			// alone.
			databaseHelper.getDataBase().execSQL(sqlUpdateTemp.toString(), new Object[] { subscriberId });

			// The select runs after both updates, so it sees exactly the batch flagged in phase
			// two, limited to accessible assets.
			cursor = databaseHelper.getDataBase().rawQuery(sql.toString(), new String[] { subscriberId });
			AssetContentVO assetContentVO = null;
			assetContentVOList = new AssetContentVOList();
			if (cursor.moveToFirst()) {
				do {
					assetContentVO = getAssetContent(cursor, subscriberId,
							feedId);
					if (assetContentVO != null) {
						assetContentVOList.add(assetContentVO);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return assetContentVOList;
	}

	/**
	 * Return the unobserverd Assets
	 */
	@Override
	public AssetVOList getUnobservedAssets(String feedId, String subscriberId)
			throws DataAccessException {
		AssetVOList assetVOList = new AssetVOList();  
		Cursor cursor = null;
		try {
			// Same two-phase readTemp scheme as getUnobservedAssetsInfo, but the rows are mapped
			// to the lighter Asset objects.
			String tableName = getTableName(feedId, subscriberId);
			StringBuffer sql = new StringBuffer();
			// SELECT * returns columns in table order, not in getSelectColumns order. getAsset
			// reads only indices 0 to 14, which are the same in both orders, so columns after ttl
			// must not be read from this cursor without adjusting.
			sql.append("SELECT * FROM " + tableName
					+ " where accessible=1 and  docId in ( ");
			sql.append(" SELECT docId from ( SELECT * ");
			sql.append("FROM " + tableName + SUFIX_UNOBSERVED + " WHERE readTemp = 1 AND subscriberId = ?");
			sql.append("))");

			StringBuffer sqlUpdateAll = new StringBuffer("UPDATE " + tableName
					+ "_unobserved SET \"read\" = 1 , readTemp =0 ");
			sqlUpdateAll.append(" WHERE subscriberId = ? AND readTemp = 1 ");
			databaseHelper.getDataBase().execSQL(sqlUpdateAll.toString(), new Object[] { subscriberId });

			StringBuffer sqlUpdateTemp = new StringBuffer("UPDATE " + tableName
					+ "_unobserved SET \"readTemp\" = 1 ");
			sqlUpdateTemp.append(" WHERE subscriberId = ? AND read=0");
			databaseHelper.getDataBase().execSQL(sqlUpdateTemp.toString(), new Object[] { subscriberId });

			cursor = databaseHelper.getDataBase().rawQuery(sql.toString(), new String[] { subscriberId });
			Asset assetVO = null; 
			if (cursor.moveToFirst()) {
				do {
					assetVO = getAsset(cursor, subscriberId, feedId);
					if (assetVO != null) {
						assetVOList.add(assetVO);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return assetVOList;
	}

	@Override
	public boolean accessible(FeedEntry feedEntry, String subscriberId) {
		Cursor cursor = null;
		Cursor cursor2 = null;
		try {
			// Three outcomes. An accessible row gives true, a row that exists but is not
			// accessible gives false, and no row at all gives true. An entry the table does not
			// yet know about is therefore treated as accessible.
			String tableName = getTableName(feedEntry.getFeedId(), subscriberId);

			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + ColumnsAsset.DOC_ID + "  FROM " + tableName + " where accessible=1 and "
					+ ColumnsAsset.DOC_ID + "=?", new String[] {feedEntry.getAssetContent().getAssetId()});
			if (cursor.moveToFirst()) {
				return true;
			} else {
				cursor2 = databaseHelper.getDataBase().rawQuery(
					"SELECT " + ColumnsAsset.DOC_ID + "  FROM " + tableName + " where "
					+ ColumnsAsset.DOC_ID + "=?", new String[] {feedEntry.getAssetContent().getAssetId()});
				if(cursor2.moveToFirst()){
					return false;
				}
			
				// Reached only when no row has this docId at all.
				return true;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor2 != null) {
				cursor2.close();
			}
		}
	}

	@Override
	public boolean applyPermissions(String feedId, String subscriberId,
			ClearanceLevelVOList clearanceLevelVOList)
			throws DataAccessException {
		try {
			// A failure of the existence check is only printed, and processing carries on as if
			// the table exists.
			if (!existFeed(feedId, subscriberId))
				return false;
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		String tableName = getTableName(feedId, subscriberId);
		// Reads every asset row, whatever its current accessible flag, with docId, acl, clearances
		// and accessible at indices 0 to 3.
		Cursor cursor = databaseHelper.getDataBase().rawQuery(
				new StringBuilder("SELECT docId, acl, clearances, accessible  FROM ")
						.append(tableName).toString(), null);
		boolean feedWithPermissions = false;
		String currentSubscriber = "";
		try {
			// The current subscriber's identity is a GUID of the account code and subscriberId in
			// a fixed pattern. ACL entries must hold the same GUID to match. If the account lookup
			// throws, the value stays "" and only an empty ACL, which defaults to this same value,
			// can still match.
			currentSubscriber = GUID.string2GUID(new StringBuilder(
					"SubscriberAccount:AccountCode")
					.append(MobileLibraryFactory.getInstance()
							.getAccountHandlingService().getCurrentAccount())
					.append(":SubscriberId")
					.append(subscriberId).toString());
		} catch (LeapException e) {
			e.printStackTrace();
		}

		while (cursor.moveToNext()) {

			boolean ACLCorrect = false;
			String ACLs = cursor.getString(1);
			// An empty or null ACL means no restriction: it is replaced with the current
			// subscriber, so the ACL check passes.
			if (ACLs == null || ACLs.equals(""))
				ACLs = currentSubscriber;

			// The ACL is a ';'-separated list compared by exact string equality. "g1;g2" passes
			// only if the current subscriber GUID equals "g1" or "g2".
			String[] ACL = ACLs.split(";");

			for (int i = 0; i < ACL.length; i++) {
				String subscriber = ACL[i];

				if (subscriber.equals(currentSubscriber))
					ACLCorrect = true;
			}

			boolean clearancesCorrect = true;
			String clearances = cursor.getString(2);
			// The clearance check runs when the user holds any clearance levels or the asset lists
			// any clearances. If both are empty, the asset passes.
			if (clearanceLevelVOList.size() != 0
					|| (clearances != null && !clearances.equals(""))) {
				clearancesCorrect = false;
				String[] clearancesUser;
				// A null clearances column gives an empty array. The loop below is then skipped,
				// idx stays -1, and the asset passes.
				if (clearances == null) {
					clearancesUser = new String[0];
				} else {
					clearancesUser = clearances.split(";");
				}
				int idx = -1;

				for (int j = 0; j < clearancesUser.length; j++) {
					String clearenceNumber = clearancesUser[j];
					// Each entry is expected as "realm|ring". The first entry without '|' ends the
					// scan.
					idx = clearenceNumber.indexOf("|");
					if (idx <= -1) {
						break;
					} else {
						String realm = clearenceNumber.substring(0, idx);
						String ring = clearenceNumber.substring(idx + 1,
								clearenceNumber.length());
						for (int k = 0; k < clearanceLevelVOList.size(); k++) {
							ClearanceLevelVO clearanceLevel = clearanceLevelVOList
									.get(k);
							// The realm is compared case-insensitively and the ring as its decimal
							// string. Asset "Sales|2" matches a level with realm "sales" and ring
							// 2, but not one with ring 3.
							if (clearanceLevel.getRealm()
									.equalsIgnoreCase(realm)
									&& ("" + clearanceLevel.getRing())
											.equalsIgnoreCase(ring))
								clearancesCorrect = true;
						}
					}
				}

				// idx reflects only the last entry examined. For "A|2;B" the scan stops at "B"
				// with idx -1, so the asset passes even though "A|2" matched nothing.
				if (idx == -1) // no clearance in realm|ring form: accept
								// everything
					clearancesCorrect = true;
			}

			ContentValues values = new ContentValues();
			String docId = cursor.getString(0);
			// feedWithPermissions records whether any row's flag actually flips. Column 3 holds
			// the stored value before this update.
			if (ACLCorrect && clearancesCorrect) {
				values.put(ColumnsAsset.ACCESSIBLE, 1);
				if (cursor.getInt(3) == 0)
					feedWithPermissions = true;
			} else {
				values.put(ColumnsAsset.ACCESSIBLE, 0);
				if (cursor.getInt(3) == 1)
					feedWithPermissions = true;
			}
			// Each row is rewritten with its new flag while the select cursor is still open.
			databaseHelper.getDataBase().update(tableName, values,
					ColumnsAsset.DOC_ID + "=?", new String[] { docId });

		}
		cursor.close();
		// True when at least one asset gained or lost access in this pass, so callers can tell
		// whether visible content changed.
		return feedWithPermissions;
	}

	/*****************************************************************************
	 * Creates the feed tables if needed and applies the row change carried by
	 * the entry
	 *******************************************************************************/
	@Override
	public void process(FeedEntry feedEntry, String subscriberId)
			throws DataAccessException {

		// The tables must exist before any row change is applied, so headers are always processed
		// first. An entry without asset content only ensures the tables.
		processHeaders(feedEntry, subscriberId);
		if (feedEntry.getAssetContent() != null) {

			processRowChanges(feedEntry, subscriberId);
		}

	}

	/*****************************************************************************
	 * 
	 * @category Method Asset
	 * @result void
	 * @param FeedEntry
	 *            , String
	 * @throws DataAccessException
	 *******************************************************************************/
	public void processHeaders(FeedEntry feedEntry, String subscriberId)
			throws DataAccessException {

		Cursor cursor = null;
		try {
			// The lookup uses sqlite_master, so only the asset table's existence decides whether
			// both tables are created.
			String tableName = getTableName(feedEntry.getFeedId(), subscriberId);
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT name FROM sqlite_master "
							+ "WHERE type='table' and name=?",
					new String[] { tableName });

			String unobservedTable = new StringBuilder(tableName).append(
					SUFIX_UNOBSERVED).toString();

			boolean doesntExist = (cursor.moveToFirst()) ? false : true;
			if (doesntExist) {
				// The column order here fixes the order SELECT * returns in getUnobservedAssets.
				// Adding a column anywhere but the end shifts those positions.
				databaseHelper
						.getDataBase()
						.execSQL(
								"CREATE TABLE IF NOT EXISTS "
										+ tableName
										+ " ("
										+ ColumnsAsset.DOC_ID
										+ " TEXT PRIMARY KEY, "
										+ ColumnsAsset.DESCRIPTION
										+ " TEXT, "
										+ ColumnsAsset.NAME
										+ " TEXT, "
										+ ColumnsAsset.SIZE
										+ " INTEGER, "
										+ ColumnsAsset.AUTHOR
										+ " TEXT, "
										+ ColumnsAsset.SOURCE
										+ " TEXT, "
										+ ColumnsAsset.CREATION_DATE
										+ " TEXT, "
										+ ColumnsAsset.UPDATE_AT
										+ " TEXT, "
										+ ColumnsAsset.VERSION
										+ " TEXT, "
										+ ColumnsAsset.TAGS
										+ " TEXT, "
										+ ColumnsAsset.CONFIDENTIAL
										+ " INTEGER, "
										+ ColumnsAsset.OTD
										+ " INTEGER, "
										+ ColumnsAsset.CATEGORY
										+ " TEXT, "
										+ ColumnsAsset.REMOTE_FILE
										+ " INTEGER, "
										+ ColumnsAsset.TTL
										+ " INTEGER, "
										+ ColumnsAsset.REMOTE_URL
										+ " TEXT, "
										+ ColumnsAsset.FEEDENTRY_ID
										+ " TEXT, "
										+ ColumnsAsset.ACCESSIBLE
										+ " INTEGER, "
										+ ColumnsAsset.ACL
										+ " TEXT, "
										+ ColumnsAsset.CLEARANCES
										+ " TEXT, "
										+ ColumnsAsset.ON_DEMAND
										+ " INTEGER, "
										+ ColumnsAsset.DOWNLOAD
										+ " INTEGER, "
										+ ColumnsAsset.CUSTOM01
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM02
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM03
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM04
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM05
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM06
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM07
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM08
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM09
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM10
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM11
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM12
										+ " TEXT, "
										+ ColumnsAsset.CUSTOM13
										+ " TEXT"
										+ ")");
				/**
				 * Create the unobserved table with the read and not read
				 * articles about the feed
				 * 
				 */
				databaseHelper
						.getDataBase()
						.execSQL(
								"CREATE TABLE "
										+ unobservedTable
										+ " ("
										+ ColumnsAssetUnobserved.DOC_ID
										+ " TEXT,"
										+ ColumnsAssetUnobserved.SUBSCRIBER_ID
										+ " TEXT," + ColumnsAssetUnobserved.READ
										+ " INTEGER,"
										+ ColumnsAssetUnobserved.READ_TEMP
										+ " INTEGER,"
										+ " PRIMARY KEY("
										+ ColumnsAssetUnobserved.DOC_ID + ", "
										+ ColumnsAssetUnobserved.SUBSCRIBER_ID
										+ ")" + ")");
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/*****************************************************************************
	 * 
	 * @category Method FeedEntry
	 * @result void
	 * @param FeedEntry
	 * @throws DataAccessException
	 *******************************************************************************/
	public void processRowChanges(FeedEntry feedEntry, String subscriberId)
			throws DataAccessException {

		AssetContent assetContent = feedEntry.getAssetContent();
		try {
			// Action codes are 0 add, 1 update, 2 delete and 3 add-or-update. Any other value
			// changes no row but still reaches the acknowledgement below.
			switch (assetContent.getAction()) {
			// ADD
			case 0:
				try {
					insert(feedEntry, assetContent, subscriberId);
				} catch (Exception e) {
					// A failed insert, for example one whose docId already exists as primary key,
					// is retried after delete has removed the old file and both rows. A second
					// failure propagates.
					delete(feedEntry.getFeedId(), assetContent, subscriberId);
					insert(feedEntry, assetContent, subscriberId);
				}
				// Only local assets carry a body to write. Remote files keep just their metadata
				// row.
				if (!assetContent.isRemoteFile())
					saveAssetContent(feedEntry, subscriberId);

				break;
			// UPDATE
			case 1:
				// A plain update rewrites metadata only: no file is written. If no row with this
				// docId exists yet, nothing is stored.
				update(feedEntry, assetContent, subscriberId);
				break;
			// DELETE
			case 2:
				delete(feedEntry.getFeedId(), assetContent, subscriberId);
				break;
			// ADD_OR_UPDATE
			case 3:
				try {
					insert(feedEntry, assetContent, subscriberId);
				} catch (Exception e) {
					// When the insert throws, the existing row is updated instead. Unlike action
					// 0, the unobserved row is reset by update rather than recreated.
					update(feedEntry, assetContent, subscriberId);
				}
				if (!assetContent.isRemoteFile())
					saveAssetContent(feedEntry, subscriberId);
				break;

			default:
				break;
			}

			// One-time entries are acknowledged to the hub with the current account and the
			// present time, after the local change has succeeded.
			if (assetContent.isOtd()) {

				// Get the current Account.
				AccountHandlingService accountService = MobileLibraryFactory
						.getInstance().getAccountHandlingService();
				String currentAccount = accountService.getCurrentAccount();

				CommunicationFeedingHubSync comunicationFeedingHubSync = CommunicationFeedingHubSync
						.getInstance();
				// Send the ACK information to the Hub.
				comunicationFeedingHubSync
						.getLCFeedService()
						.registerFeedEntryACK(feedEntry.getFeedId(),
								feedEntry.getIdFeedEntry(), currentAccount,
								new Date());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(1, this, e.toString());
			// Every failure, including a file write error from saveAssetContent and a failed
			// acknowledgement, is logged and rethrown as DataAccessException.
			throw new DataAccessException(e);
		}
	}

	@Override
	public void saveAssetContent(FeedEntry feedEntry, String subscriberId)
			throws IOException {
		OutputStream out = null;
		InputStream in = null;
		File createdFile = null;
		try {
			String state = Environment.getExternalStorageState();
			// With external storage not mounted nothing is written, no error is raised, and
			// contentPath is left as it was.
			if (Environment.MEDIA_MOUNTED.equals(state)) {

				String feedId = feedEntry.getFeedId();
				File directory = DownloadManager.getInstance()
						.getFeedDirectory(feedId, subscriberId);

				String fileName = feedEntry.getAssetContent().getName();
				File mediaFile = new File(directory, fileName);
				// The asset name comes from the feed. A name such as "../other/x.pdf" resolves
				// outside the feed directory and is refused before any file is opened.
				if (!isInsideDirectory(directory, mediaFile)) {
					throw new IOException("Invalid asset name: " + fileName);
				}

				// contentPath is set before writing so the entry points at the file on success.
				// The catch block clears it again if anything fails.
				feedEntry.getAssetContent().setContentPath(
						mediaFile.getAbsolutePath());

				if (mediaFile.exists()) {
					mediaFile.delete();
				}
				out = new FileOutputStream(mediaFile);
				createdFile = mediaFile;

				// Tabs are turned into spaces before the UTF-8 bytes are Base64-decoded. insert
				// and update apply the same replacement when computing the size, so the stored
				// size matches the written file.
				byte[] code = feedEntry.getAssetContent().getContent()
						.replace('\t', ' ').getBytes("UTF-8");
				byte[] bytes = new byte[BUFFER_SIZE];
				byte[] decoded = Base64.decode(code);
				in = new ByteArrayInputStream(decoded);
				int read;
				// The decoded bytes are copied in BUFFER_SIZE chunks. 10000 bytes are written as
				// 4096, 4096 and 1808.
				while ((read = in.read(bytes)) > 0) {
					out.write(bytes, 0, read);
				}
			}
		} catch (Exception e) {
			if (out != null) {
				try {
					out.close();
				} catch (IOException closeError) {
				}
				out = null;
			}
			// A partially written file is removed so no truncated asset remains. It is only
			// deleted if this call created it.
			if (createdFile != null) {
				createdFile.delete();
			}
			feedEntry.getAssetContent().setContentPath(null);
			// a content that cannot be written is reported to the caller
			throw new IOException(e.toString(), e);
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Check if the asset is active; every asset is currently treated as active
	 * 
	 * @return true if the Asset is active
	 */
	public boolean isAssetContentActive(int ttl, Date creationDate) {
		return true;
	}

	/*****************************************************************************
	 * 
	 * @category Method FeedEntry
	 * @result void
	 * @param FeedEntry
	 *            , AssetContent
	 * @throws DataAccessException
	 *******************************************************************************/
	public void insert(FeedEntry feedEntry, AssetContent assetContent,
			String subscriberId) throws DataAccessException {
		try {
			// Builds a complete row from the entry. The ACL and clearances come from the feed
			// entry itself, not from the asset content.
			String table = getTableName(feedEntry.getFeedId(), subscriberId);
			ContentValues values = new ContentValues();
			values.put(ColumnsAsset.DOC_ID, assetContent.getAssetId());
			values.put(ColumnsAsset.DESCRIPTION, assetContent.getDescription());
			values.put(ColumnsAsset.NAME, assetContent.getName());
			// The stored size is the decoded byte count, not the length of the Base64 text: eight
			// Base64 characters without padding decode to 6 bytes. getContent() is dereferenced,
			// so a null body makes the insert fail.
			values.put(ColumnsAsset.SIZE,
					String.valueOf(Base64.decode(assetContent.getContent()
							.replace('\t', ' ').getBytes("UTF-8")).length));
			values.put(ColumnsAsset.AUTHOR, assetContent.getAutor());
			values.put(ColumnsAsset.SOURCE, assetContent.getSource());
			// Format code 3 must match the one the cursor mappers pass to IsoDate.stringToDate
			// when reading the dates back.
			values.put(ColumnsAsset.CREATION_DATE,
					IsoDate.dateToString(assetContent.getCreationDate(), 3));
			values.put(ColumnsAsset.UPDATE_AT,
					IsoDate.dateToString(assetContent.getUpdateAt(), 3));
			values.put(ColumnsAsset.VERSION, assetContent.getVersion());
			values.put(ColumnsAsset.TAGS, assetContent.getTags());
			if (assetContent.isConfidential()) {
				values.put(ColumnsAsset.CONFIDENTIAL, 1);
			} else {
				values.put(ColumnsAsset.CONFIDENTIAL, 0);
			}
			if (assetContent.isOtd()) {
				values.put(ColumnsAsset.OTD, 1);
			} else {
				values.put(ColumnsAsset.OTD, 0);
			}
			values.put(ColumnsAsset.CATEGORY, assetContent.getCategory());
			if (assetContent.isRemoteFile()) {
				values.put(ColumnsAsset.REMOTE_FILE, 1);
			} else {
				values.put(ColumnsAsset.REMOTE_FILE, 0);
			}
			values.put(ColumnsAsset.TTL, String.valueOf(assetContent.getTtl()));
			values.put(ColumnsAsset.REMOTE_URL, assetContent.getRemoteUrl());
			values.put(ColumnsAsset.FEEDENTRY_ID, assetContent.getfEntryId());
			// The accessible flag starts from the entry's own value. applyPermissions may
			// overwrite it later.
			values.put(ColumnsAsset.ACCESSIBLE,
					assetContent.isAccessible() ? 1 : 0);
			values.put(ColumnsAsset.ACL, feedEntry.getAcl());
			values.put(ColumnsAsset.CLEARANCES, feedEntry.getClearances());
			values.put(ColumnsAsset.ON_DEMAND,
					assetContent.isDownloadOnlyOnDemmand() ? 1 : 0);

			// autoAcceptOnDemand: If this is a On Demand article. Should this
			// be automatically downloaded?
			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences pref = context.getSharedPreferences(
					"Session", Context.MODE_PRIVATE);
			String autoAcceptOnDemand = pref.getString(
					"autoAcceptOnDemand", null);
			// Boolean.parseBoolean yields true only for "true" in any letter case. A missing
			// preference (null) or any other text means no auto-accept.
			boolean isAutoAccept = Boolean.parseBoolean(autoAcceptOnDemand);
			// With auto-accept every new asset is marked for download. Otherwise only on-demand
			// assets start at 0, and all others start at 1.
			if (isAutoAccept) {
				values.put(ColumnsAsset.DOWNLOAD, 1);
			} else {
				values.put(ColumnsAsset.DOWNLOAD,
						assetContent.isDownloadOnlyOnDemmand() ? 0 : 1);
			}
			/***** Custom *******************/
			values.put(ColumnsAsset.CUSTOM01, assetContent.getCustom1());
			values.put(ColumnsAsset.CUSTOM02, assetContent.getCustom2());
			values.put(ColumnsAsset.CUSTOM03, assetContent.getCustom3());
			values.put(ColumnsAsset.CUSTOM04, assetContent.getCustom4());
			values.put(ColumnsAsset.CUSTOM05, assetContent.getCustom5());
			values.put(ColumnsAsset.CUSTOM06, assetContent.getCustom6());
			values.put(ColumnsAsset.CUSTOM07, assetContent.getCustom7());
			values.put(ColumnsAsset.CUSTOM08, assetContent.getCustom8());
			values.put(ColumnsAsset.CUSTOM09, assetContent.getCustom9());
			values.put(ColumnsAsset.CUSTOM10, assetContent.getCustom10());
			values.put(ColumnsAsset.CUSTOM11, assetContent.getCustom11());
			values.put(ColumnsAsset.CUSTOM12, assetContent.getCustom12());
			values.put(ColumnsAsset.CUSTOM13, assetContent.getCustom13());
			/*******************************/
			databaseHelper.getDataBase().insertWithOnConflict(table, null,
					values, SQLiteDatabase.CONFLICT_NONE);

			// The read-state row is added only when the subscriber has a subscription record for
			// this feed. It starts with read=0 and readTemp=0, so the asset shows as unobserved.
			SubscribedFeedDAOImpl subscribedFeedDAOImpl = new SubscribedFeedDAOImpl();
			Feed feed = subscribedFeedDAOImpl.find(feedEntry.getFeedId(),
					subscriberId);
			String unobservedTable = new StringBuilder(table).append(
					SUFIX_UNOBSERVED).toString();
			if (feed != null) {

				ContentValues valuesFeed = new ContentValues();
				valuesFeed.put(ColumnsAssetUnobserved.DOC_ID,
						assetContent.getAssetId());
				valuesFeed.put(ColumnsAssetUnobserved.SUBSCRIBER_ID,
						subscriberId);
				valuesFeed.put(ColumnsAssetUnobserved.READ, String.valueOf(0));
				valuesFeed.put(ColumnsAssetUnobserved.READ_TEMP,
						String.valueOf(0));
				// CONFLICT_NONE lets a duplicate (docId, subscriberId) pair throw. Inside insert
				// that surfaces as DataAccessException, which processRowChanges then handles.
				databaseHelper.getDataBase().insertWithOnConflict(
						unobservedTable, null, valuesFeed,
						SQLiteDatabase.CONFLICT_NONE);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public boolean isDownloable(FeedEntry feedEntry, String subscriberId,
			boolean onDemand) {
		// With onDemand true, the answer is the stored download flag of an accessible row, and
		// false when there is no such row. With onDemand false, the answer is always true,
		// whatever the table holds.
		boolean downloable = false;
		Cursor cursor = null;
		try {
			String tableName = getTableName(feedEntry.getFeedId(), subscriberId);
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + ColumnsAsset.DOWNLOAD + "  FROM " + tableName
							+ " where accessible=1 and "
							+ ColumnsAsset.DOC_ID + "=?",
					new String[] { feedEntry.getAssetContent().getAssetId() });
			if (cursor.moveToFirst()) {
				if (onDemand == true) {
					if (cursor.getInt(0) == 1) {
						return true;
					}
					else {
						return false;
					}
				}
			} 
			// Also reached when onDemand is true but no accessible row matched; downloable then
			// stays false.
			if (onDemand == false){
				downloable = true;
			} 

			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloable;
	}

	@Override
	public void setDownloadAsset(String feedId, String assetId, String subscriberId, boolean download) {
		// Sets only the download flag of one asset. docId is rewritten with the same value, and an
		// unknown assetId changes no row.
		String tableName = getTableName(feedId, subscriberId);
		ContentValues values = new ContentValues();
		values.put(ColumnsAsset.DOC_ID, assetId);
		values.put(ColumnsAsset.DOWNLOAD, download ? 1 : 0);
		databaseHelper.getDataBase().update(tableName, values,
				ColumnsAsset.DOC_ID + "=?", new String[] { assetId });
	}

	/*****************************************************************************
	 * 
	 * @category Method FeedEntry
	 * @result void
	 * @param FeedEntry
	 *            , AssetContent
	 * @throws DataAccessException
	 *******************************************************************************/
	public void update(FeedEntry feedEntry, AssetContent assetContent,
			String subscriberId) throws DataAccessException {
		Cursor cursor = null;
		try {
			// Recomputes every metadata column as insert does. The download flag is left out
			// unless one of the on-demand transitions below sets it.
			String table = getTableName(feedEntry.getFeedId(), subscriberId);
			ContentValues values = new ContentValues();
			values.put(ColumnsAsset.DOC_ID, assetContent.getAssetId());
			values.put(ColumnsAsset.DESCRIPTION, assetContent.getDescription());
			values.put(ColumnsAsset.NAME, assetContent.getName());
			// Same decoded-size rule as insert, so the body must be non-null here as well.
			values.put(ColumnsAsset.SIZE,
					String.valueOf(Base64.decode(assetContent.getContent()
							.replace('\t', ' ').getBytes("UTF-8")).length));
			values.put(ColumnsAsset.AUTHOR, assetContent.getAutor());
			values.put(ColumnsAsset.SOURCE, assetContent.getSource());
			values.put(ColumnsAsset.CREATION_DATE,
					IsoDate.dateToString(assetContent.getCreationDate(), 3));
			values.put(ColumnsAsset.UPDATE_AT,
					IsoDate.dateToString(assetContent.getUpdateAt(), 3));
			values.put(ColumnsAsset.VERSION, assetContent.getVersion());
			values.put(ColumnsAsset.TAGS, assetContent.getTags());
			if (assetContent.isConfidential()) {
				values.put(ColumnsAsset.CONFIDENTIAL, 1);
			} else {
				values.put(ColumnsAsset.CONFIDENTIAL, 0);
			}
			if (assetContent.isOtd()) {
				values.put(ColumnsAsset.OTD, 1);
			} else {
				values.put(ColumnsAsset.OTD, 0);
			}
			values.put(ColumnsAsset.CATEGORY, assetContent.getCategory());
			if (assetContent.isRemoteFile()) {
				values.put(ColumnsAsset.REMOTE_FILE, 1);
			} else {
				values.put(ColumnsAsset.REMOTE_FILE, 0);
			}
			values.put(ColumnsAsset.TTL, String.valueOf(assetContent.getTtl()));
			values.put(ColumnsAsset.REMOTE_URL, assetContent.getRemoteUrl());
			values.put(ColumnsAsset.FEEDENTRY_ID, assetContent.getfEntryId());
			values.put(ColumnsAsset.ACCESSIBLE,
					assetContent.isAccessible() ? 1 : 0);
			

			values.put(ColumnsAsset.ACL, feedEntry.getAcl());
			values.put(ColumnsAsset.CLEARANCES, feedEntry.getClearances());
			values.put(ColumnsAsset.ON_DEMAND,
					assetContent.isDownloadOnlyOnDemmand() ? 1 : 0);

			/**
			 * Set the column if it is the first Time the Asset it is downloaded
			 * and autoAcceptOnDemand Or not
			 */
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + ColumnsAsset.DOC_ID + ", " + ColumnsAsset.DOWNLOAD + ", "
							+ ColumnsAsset.ON_DEMAND + ", "
							+ ColumnsAsset.ACCESSIBLE + "  FROM " + table
							+ " where " + ColumnsAsset.DOC_ID + "=?",
					new String[] { feedEntry.getAssetContent().getAssetId() });
			// The stored row is read before it is overwritten so that the old onDemand value
			// (index 2) can be compared with the new one. Rows that are missing or not accessible
			// keep their download flag unchanged.
			if (cursor.moveToFirst() && cursor.getInt(3) == 1) {
				/**
				 * This if statement means: If was download on Demmand and now
				 * it is not anymore we set as downloaded to be completely
				 * correct on local databases
				 */
				if (cursor.getInt(2) == 1
						&& !assetContent.isDownloadOnlyOnDemmand()) {
					// Example: stored onDemand=1 and the entry no longer on demand gives
					// download=1.
					values.put(ColumnsAsset.DOWNLOAD, 1);
				}

				/**
				 * This if statement means: If was not download on Demmand and
				 * now it is on Demmand then we set the feedEntry to be
				 * downloaded or not depending if autoAcceptOnDemand is set. If
				 * it was not download on Demmand we do not change it as
				 * downloaded
				 */
				if (cursor.getInt(2) == 0
						&& assetContent.isDownloadOnlyOnDemmand()) {
					// autoAcceptOnDemand: If this is a On Demand article.
					// Should this be automatically downloaded?
					Context context = MobileLibraryFactory.getInstance()
							.getContext();
					SharedPreferences pref = context.getSharedPreferences(
							"Session", 0);
					String autoAcceptOnDemand = pref.getString(
							"autoAcceptOnDemand", null);
					boolean isAutoAccept = Boolean
							.parseBoolean(autoAcceptOnDemand);
					// Example: stored onDemand=0, the entry now on demand and no auto-accept gives
					// download=0, so the asset must be accepted again before it is downloaded.
					if (isAutoAccept) {
						values.put(ColumnsAsset.DOWNLOAD, 1);
					} else {
						values.put(ColumnsAsset.DOWNLOAD, 0);
					}
				}
			}
			/***** Custom *******************/
			values.put(ColumnsAsset.CUSTOM01, assetContent.getCustom1());
			values.put(ColumnsAsset.CUSTOM02, assetContent.getCustom2());
			values.put(ColumnsAsset.CUSTOM03, assetContent.getCustom3());
			values.put(ColumnsAsset.CUSTOM04, assetContent.getCustom4());
			values.put(ColumnsAsset.CUSTOM05, assetContent.getCustom5());
			values.put(ColumnsAsset.CUSTOM06, assetContent.getCustom6());
			values.put(ColumnsAsset.CUSTOM07, assetContent.getCustom7());
			values.put(ColumnsAsset.CUSTOM08, assetContent.getCustom8());
			values.put(ColumnsAsset.CUSTOM09, assetContent.getCustom9());
			values.put(ColumnsAsset.CUSTOM10, assetContent.getCustom10());
			values.put(ColumnsAsset.CUSTOM11, assetContent.getCustom11());
			values.put(ColumnsAsset.CUSTOM12, assetContent.getCustom12());
			values.put(ColumnsAsset.CUSTOM13, assetContent.getCustom13());
			/*******************************/

			databaseHelper.getDataBase().update(table, values,
					ColumnsAsset.DOC_ID + "=?",
					new String[] { assetContent.getAssetId() });
		
			SubscribedFeedDAOImpl subscribedFeedDAOImpl = new SubscribedFeedDAOImpl();
			// Subscriptions are looked up by feed only. The read-state reset below runs once per
			// subscription found, and never when there are none.
			ArrayList<Feed> feedAux = subscribedFeedDAOImpl.find(feedEntry
					.getFeedId());

			String unobservedTable = new StringBuilder(table).append(
					SUFIX_UNOBSERVED).toString();

			// Each pass issues the identical update for the same docId and subscriberId, so the
			// result is the same as a single pass.
			for (int i = 0; i < feedAux.size(); i++) {
				String docId = assetContent.getAssetId();
				ContentValues valuesFeed = new ContentValues();
				valuesFeed.put(ColumnsAssetUnobserved.DOC_ID, docId);
				valuesFeed.put(ColumnsAssetUnobserved.SUBSCRIBER_ID,
						subscriberId);
				valuesFeed.put(ColumnsAssetUnobserved.READ, String.valueOf(0));
				valuesFeed.put(ColumnsAssetUnobserved.READ_TEMP,
						String.valueOf(0));
				// Only an existing read-state row is reset to unread. If the subscriber has no row
				// for this asset, none is created.
				databaseHelper.getDataBase().update(
						unobservedTable,
						valuesFeed,
						ColumnsAssetUnobserved.DOC_ID + "=? AND "
								+ ColumnsAssetUnobserved.SUBSCRIBER_ID + "=?",
						new String[] { docId, subscriberId });
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	

	/*****************************************************************************
	 * 
	 * @category Method FeedEntry
	 * @result void
	 * @param String
	 *            , AssetContent
	 * @throws DataAccessException
	 *******************************************************************************/
	public void delete(String feedId, AssetContent assetContent,
			String subscriberId) throws DataAccessException {
		try {
			// The file is removed first, then the asset row, then this subscriber's read-state
			// row. The read-state rows of other subscribers remain.
			deleteAsset(feedId, assetContent, subscriberId);
			String tableName = getTableName(feedId, subscriberId);
			String unobservedTable = new StringBuilder(tableName).append(
					SUFIX_UNOBSERVED).toString();
			databaseHelper.getDataBase().delete(tableName,
					ColumnsAsset.DOC_ID + "=?",
					new String[] { assetContent.getAssetId() });
			/*** Remove in the unobserved table as well ***/
			databaseHelper.getDataBase().delete(
					unobservedTable,
					ColumnsAssetUnobserved.DOC_ID + "=? AND "
							+ ColumnsAssetUnobserved.SUBSCRIBER_ID + "=?",
					new String[] { assetContent.getAssetId(), subscriberId });
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Delete each asset file or directory Asset
	 **/
	@Override
	public void deleteAsset(String feedId, AssetContent assetContent,
			String subscriberId) {
		// Only the asset's file is touched, and only while external storage is mounted. The
		// database rows stay as they are.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			File directory = DownloadManager
					.getInstance().getFeedDirectory(feedId, subscriberId);

			String fileName = assetContent.getName();
			File mediaFile = new File(directory, fileName);

			// The same confinement check as saveAssetContent, so a name that leaves the feed
			// directory is skipped silently.
			if (isInsideDirectory(directory, mediaFile) && mediaFile.exists()) {
				mediaFile.delete();
			}
		}
	}

	/**
	 * Delete all the assets from a feed
	 **/
	@Override
	public void deleteAssets(String feedId, String subscriberId) {
		AssetInfoVOList assetInfoVOList;
		try {
			// Only assets that are accessible and marked for download are listed, so files of
			// other assets stay on disk. Table rows are not removed.
			assetInfoVOList = getAssetsInfo(feedId, subscriberId);

			for (AssetInfoVO assetInf : assetInfoVOList) {
				AssetContent assetContent = new AssetContent();
				assetContent.setName(assetInf.getName());
				deleteAsset(feedId, assetContent, subscriberId);
			}
		} catch (DataAccessException e) {
			// A lookup failure is printed and swallowed, and no file is deleted.
			e.printStackTrace();
		}

	}

	/*****************************************************************************
	 * 
	 * @category Method Table
	 * @result void
	 * @param String
	 * @throws DataAccessException
	 *******************************************************************************/
	@Override
	public void dropTable(String feedId, String subscriberId)
			throws DataAccessException {
		try {
			// The asset table is dropped first. If that fails, the read-state table is not
			// attempted.
			databaseHelper.getDataBase().execSQL(
					"DROP TABLE " + getTableName(feedId, subscriberId));
			databaseHelper.getDataBase().execSQL(
					"DROP TABLE " + getTableName(feedId, subscriberId)
							+ SUFIX_UNOBSERVED);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void processUnobserved(String feedId, String subscriberId)
			throws DataAccessException {

		Cursor cursor = null;
		// All read-state rows are inserted in one transaction, which commits only if
		// setTransactionSuccessful is reached before endTransaction.
		databaseHelper.getDataBase().beginTransaction();
		try {
			// Seeds read-state rows, as unread, for every asset already accessible when the
			// subscriber starts observing the feed.
			String tableName = getTableName(feedId, subscriberId);
			// You need to add the feedEntries already in the table
			// The unobserved table was created just at the moment when the feed
			// was subscribed.
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + ColumnsAsset.DOC_ID + " FROM " + tableName
							+ " where accessible=1", null);
			if (cursor.moveToFirst()) {
				do {
					ContentValues valuesFeed = new ContentValues();
					valuesFeed.put(ColumnsAssetUnobserved.DOC_ID,
							cursor.getString(0));
					valuesFeed.put(ColumnsAssetUnobserved.SUBSCRIBER_ID,
							subscriberId);
					valuesFeed.put(ColumnsAssetUnobserved.READ,
							String.valueOf(0));
					// SQLiteDatabase.insert returns -1 on a conflict instead of throwing, so
					// assets that already have a row for this subscriber are skipped. readTemp is
					// left null.
					databaseHelper.getDataBase().insert(
							tableName + SUFIX_UNOBSERVED, null, valuesFeed);
				} while (cursor.moveToNext());
			}
			databaseHelper.getDataBase().setTransactionSuccessful();
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// endTransaction rolls back when an exception skipped setTransactionSuccessful.
			databaseHelper.getDataBase().endTransaction();
		}

	}

	@Override
	public void processCancelUnobserved(String feedId, String subscriberId)
			throws DataAccessException {
		try {
			// Removes every read-state row of this subscriber, so later unobserved queries return
			// nothing for them until processUnobserved seeds the rows again.
			String tableName = getTableName(feedId, subscriberId);
			/*
			 * Remove all rows that belongs to the subscriber from the
			 * unobserved table
			 */
			databaseHelper.getDataBase().execSQL(
					"DELETE FROM " + tableName + SUFIX_UNOBSERVED
							+ " WHERE subscriberId =?",
					new Object[] { subscriberId });
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/*****************************************************************************
	 * Whether the table of the feed exists
	 *****************************************************************************/
	@Override
	public boolean existFeed(String feedId, String subscriberId)
			throws DataAccessException {

		Cursor cursor = null;
		try {
			// Checks only the asset table name, not the read-state table.
			String tableName = getTableName(feedId, subscriberId);
			cursor = databaseHelper
					.getDataBase()
					.rawQuery(
							"SELECT name FROM sqlite_master "
									+ "WHERE type='table' and name=?",
							new String[] { tableName });
			// True when the table exists, regardless of whether it holds any rows.
			boolean exist = cursor.moveToFirst();
			return exist;
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Create de String of columns usefull for a select
	 */
	private String getSelectColumns() {
		// Column positions in this string are the indices the three cursor mappers read. The order
		// is docId 0, description 1, name 2, size 3 through category 12, remoteFile 13, ttl 14,
		// remoteUrl 15, fEntryId 16, accessible 17, onDemand 18, custom1 to custom13 at 19 to 31,
		// acl 32, clearances 33 and download 34.
		String columns = "";
		columns += ColumnsAsset.DOC_ID + ", ";
		columns += ColumnsAsset.DESCRIPTION + ", ";
		columns += ColumnsAsset.NAME + ", ";
		columns += ColumnsAsset.SIZE + ", ";
		columns += ColumnsAsset.AUTHOR + ", ";
		columns += ColumnsAsset.SOURCE + ", ";
		columns += ColumnsAsset.CREATION_DATE + ", ";
		columns += ColumnsAsset.UPDATE_AT + ", ";
		columns += ColumnsAsset.VERSION + ", ";
		columns += ColumnsAsset.TAGS + ", ";
		columns += ColumnsAsset.CONFIDENTIAL + ", ";
		columns += ColumnsAsset.OTD + ", ";
		columns += ColumnsAsset.CATEGORY + ", ";
		columns += ColumnsAsset.REMOTE_FILE + ", ";
		columns += ColumnsAsset.TTL + ", ";
		columns += ColumnsAsset.REMOTE_URL + ", ";
		columns += ColumnsAsset.FEEDENTRY_ID + ", ";
		columns += ColumnsAsset.ACCESSIBLE + ", ";
		columns += ColumnsAsset.ON_DEMAND + ", ";
		columns += ColumnsAsset.CUSTOM01 + ", ";
		columns += ColumnsAsset.CUSTOM02 + ", ";
		columns += ColumnsAsset.CUSTOM03 + ", ";
		columns += ColumnsAsset.CUSTOM04 + ", ";
		columns += ColumnsAsset.CUSTOM05 + ", ";
		columns += ColumnsAsset.CUSTOM06 + ", ";
		columns += ColumnsAsset.CUSTOM07 + ", ";
		columns += ColumnsAsset.CUSTOM08 + ", ";
		columns += ColumnsAsset.CUSTOM09 + ", ";
		columns += ColumnsAsset.CUSTOM10 + ", ";
		columns += ColumnsAsset.CUSTOM11 + ", ";
		columns += ColumnsAsset.CUSTOM12 + ", ";
		columns += ColumnsAsset.CUSTOM13 + ", ";
		// acl and clearances sit after the custom columns here but before onDemand in the table.
		// Positions from 18 on therefore differ from SELECT * order.
		columns += ColumnsAsset.ACL + ", ";
		columns += ColumnsAsset.CLEARANCES + ", ";
		columns += ColumnsAsset.DOWNLOAD;
		return columns;
	}

	/**
	 * Pasing the cursor
	 */
	private AssetContent getAssetContent(Cursor cursor, String subscriberId,
			String feedId) {

		// Maps one row selected with getSelectColumns. The file path is the feed directory joined
		// with the stored name, whether or not that file exists.
		Date creationDate = IsoDate.stringToDate(cursor.getString(6), 3);

		// Build Content Path
		String directoryPath = DownloadManager.getInstance()
				.getFeedDirectory(feedId, subscriberId).getAbsolutePath();

		// Builder
		AssetContent assetContent = new AssetContent();
		assetContent.assetId = cursor.getString(0);
		assetContent.description = cursor.getString(1);
		assetContent.name = cursor.getString(2);
		// The size column holds the decoded byte count stored by insert or update.
		assetContent.fileLength = cursor.getLong(3);
		assetContent.autor = cursor.getString(4);
		assetContent.source = cursor.getString(5);
		assetContent.creationDate = creationDate;
		assetContent.updateAt = IsoDate.stringToDate(cursor.getString(7), 3);
		assetContent.version = cursor.getString(8);
		assetContent.tags = cursor.getString(9);
		assetContent.confidential = cursor.getInt(10) == 1;
		assetContent.otd = cursor.getInt(11) == 1;
		assetContent.category = cursor.getString(12);
		assetContent.remoteFile = cursor.getInt(13) == 1;
		int ttl = cursor.getInt(14);
		assetContent.ttl = ttl;
		assetContent.remoteUrl = cursor.getString(15);
		assetContent.fEntryId = cursor.getString(16);
		assetContent.accessible = cursor.getInt(17) == 1;
		assetContent.downloadOnlyOnDemmand = cursor.getInt(18) == 1;

		String fileName = cursor.getString(2);
		if (!isAssetContentActive(ttl, creationDate)) {

			File file = new File(directoryPath, fileName);
			if (file.exists()) {
				file.delete();
			}
			assetContent.contentPath = null;
			// Delete the objectAsset
			assetContent = null;
		} else {
			// The path is built with "/" rather than File.separator, giving for example
			// "<feedDir>/report.pdf".
			assetContent.contentPath = directoryPath + "/" + fileName;
			/***** Custom *******************/
			assetContent.custom1 = cursor.getString(19);
			assetContent.custom2 = cursor.getString(20);
			assetContent.custom3 = cursor.getString(21);
			assetContent.custom4 = cursor.getString(22);
			assetContent.custom5 = cursor.getString(23);
			assetContent.custom6 = cursor.getString(24);
			assetContent.custom7 = cursor.getString(25);
			assetContent.custom8 = cursor.getString(26);
			assetContent.custom9 = cursor.getString(27);
			assetContent.custom10 = cursor.getString(28);
			assetContent.custom11 = cursor.getString(29);
			assetContent.custom12 = cursor.getString(30);
			assetContent.custom13 = cursor.getString(31);
			/*******************************/
		}
		return assetContent;
	}

	/**
	 * Return the asset info
	 */
	private AssetInfo getAssetInfo(Cursor cursor, String subscriberId,
			String feedId) {

		// Maps the metadata subset, with the extension derived from the stored name, for example
		// "pdf" from "report.pdf".
		Date creationDate = IsoDate.stringToDate(cursor.getString(6), 3);

		String fileName = cursor.getString(2);
		String directoryPath = DownloadManager
				.getInstance().getFeedDirectory(feedId, subscriberId).getAbsolutePath();

		// Builder
		AssetInfo assetInfoVO = new AssetInfo();
		assetInfoVO.assetId = cursor.getString(0);
		assetInfoVO.name = fileName;
		assetInfoVO.extension = getExtension(fileName);
		// Here size is kept as the string SQLite returns for the integer column, for example
		// "1808".
		assetInfoVO.size = cursor.getString(3);
		assetInfoVO.autor = cursor.getString(4);
		assetInfoVO.source = cursor.getString(5);
		assetInfoVO.creationDate = creationDate;
		assetInfoVO.updateAt = IsoDate.stringToDate(cursor.getString(7), 3);
		assetInfoVO.version = cursor.getString(8);
		assetInfoVO.tags = cursor.getString(9);
		assetInfoVO.confidential = cursor.getInt(10) == 1;
		assetInfoVO.otd = cursor.getInt(11) == 1;
		assetInfoVO.category = cursor.getString(12);
		int ttl = cursor.getInt(14);
		// The index for the column RemoteUrl
		// 15
		// The index for the column FeedEntryId
		// 16

		if (!isAssetContentActive(ttl, creationDate)) {
			File file = new File(directoryPath, fileName);
			if (file.exists()) {
				file.delete();
			}
			assetInfoVO.contentPath = null;
			assetInfoVO = null;
		} else {
			assetInfoVO.contentPath = directoryPath + "/" + fileName;
		}

		return assetInfoVO;
	}

	/**
	 * Get the Asset from the cursor
	 */
	private Asset getAsset(Cursor cursor, String subscriberId, String feedId) {

		// Reads only indices 0 to 14, which is what makes it usable on both getSelectColumns
		// cursors and SELECT * cursors.
		Date creationDate = IsoDate.stringToDate(cursor.getString(6), 3);

		String fileName = cursor.getString(2);
		String directoryPath = DownloadManager
				.getInstance().getFeedDirectory(feedId, subscriberId).getAbsolutePath();

		// Builder
		Asset assetVO = new Asset();
		assetVO.assetId = cursor.getString(0);
		assetVO.name = fileName;
		assetVO.extension = getExtension(fileName);
		assetVO.size = cursor.getString(3);
		assetVO.autor = cursor.getString(4);
		assetVO.source = cursor.getString(5);
		assetVO.creationDate = creationDate;
		assetVO.updateAt = IsoDate.stringToDate(cursor.getString(7), 3);
		assetVO.version = cursor.getString(8);
		assetVO.tags = cursor.getString(9);
		assetVO.confidential = cursor.getInt(10) == 1;
		assetVO.otd = cursor.getInt(11) == 1;
		assetVO.category = cursor.getString(12);
		// The index for the column Remote File
		// 13
		int ttl = cursor.getInt(14);
		// The index for the column RemoteUrl
		// 15
		// The index for the column FeedEntryId
		// 16
		// The index for Accessible
		// 17

		if (!isAssetContentActive(ttl, creationDate)) {
			File file = new File(directoryPath, fileName);
			if (file.exists()) {
				file.delete();
			}
			assetVO.contentPath = null;
			assetVO = null;
		} else {
			assetVO.contentPath = directoryPath + "/" + fileName;
		}

		return assetVO;
	}

	/*****************************************************************************
	 * 
	 * @category Inner Interface
	 *******************************************************************************/
	private interface ColumnsAsset {
		/**
		 * Column names of the asset table. Several SQL strings hard-code "docId", "accessible",
		 * "download" and "onDemand" directly, so renaming a value here also means editing those
		 * strings.
		 */
		public static final String DOC_ID = "docId";
		public static final String DESCRIPTION = "description";
		public static final String NAME = "name";
		public static final String SIZE = "size";
		public static final String AUTHOR = "author";
		public static final String SOURCE = "source";
		public static final String CREATION_DATE = "creationDate";
		public static final String UPDATE_AT = "updateAt";
		public static final String VERSION = "version";
		public static final String TAGS = "tags";
		public static final String CONFIDENTIAL = "confidential";
		public static final String OTD = "otd";
		public static final String CATEGORY = "category";
		public static final String REMOTE_FILE = "remoteFile";
		public static final String TTL = "ttl";
		public static final String REMOTE_URL = "remoteUrl";
		public static final String FEEDENTRY_ID = "fEntryId";
		/**
		 * 1 when the asset may be shown. applyPermissions rewrites it from the ACL and clearance
		 * checks, and nearly every query filters on it.
		 */
		public static final String ACCESSIBLE = "accessible";
		public static final String ACL = "acl";
		public static final String CLEARANCES = "clearances";
		/**
		 * 1 when the asset is delivered only on demand. update compares the stored value with the
		 * incoming one to decide the download flag.
		 */
		public static final String ON_DEMAND = "onDemand";
		/**
		 * 1 when the body should be or has been downloaded. It is set by insert, update and
		 * setDownloadAsset.
		 */
		public static final String DOWNLOAD = "download";
		/***** Custom *******************/
		public static final String CUSTOM01 = "custom1";
		public static final String CUSTOM02 = "custom2";
		public static final String CUSTOM03 = "custom3";
		public static final String CUSTOM04 = "custom4";
		public static final String CUSTOM05 = "custom5";
		public static final String CUSTOM06 = "custom6";
		public static final String CUSTOM07 = "custom7";
		public static final String CUSTOM08 = "custom8";
		public static final String CUSTOM09 = "custom9";
		public static final String CUSTOM10 = "custom10";
		public static final String CUSTOM11 = "custom11";
		public static final String CUSTOM12 = "custom12";
		public static final String CUSTOM13 = "custom13";
		/*******************************/

	}

	/*****************************************************************************
	 * 
	 * @category Inner Interface
	 *******************************************************************************/
	private interface ColumnsAssetUnobserved {
		/**
		 * Column names of the read-state table, keyed by (docId, subscriberId) so each subscriber
		 * has its own state for an asset.
		 */
		public static final String DOC_ID = "docId";
		public static final String SUBSCRIBER_ID = "subscriberId";
		/**
		 * 1 once the subscriber has been shown the asset. The content readers and query set it
		 * directly.
		 */
		public static final String READ = "read";
		/**
		 * Marks the batch handed out by the two unobserved readers. It is turned into read=1 on
		 * the next such call.
		 */
		public static final String READ_TEMP = "readTemp";
	}

}
