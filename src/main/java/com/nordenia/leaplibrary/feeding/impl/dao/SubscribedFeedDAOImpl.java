/*
 * Subscription rows live in SQLite, reached through the DataBaseHelper singleton. Every read goes
 * through the private select, and findListFeed and removeCanceled build on findFeeds. save(Feed)
 * first updates the subscription row and inserts it only when no row matched. It then rewrites the
 * feed's descriptive fields in "Feeds" through StatusFeedDAOImpl and, for document feeds, hands a
 * bare FeedEntry to AssetDAOImpl.processHeaders. Exceptions from the database calls in this class
 * are wrapped in the feeding DataAccessException.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.ArrayList;

/**
 * The subscriptions are kept per subscriber in "SubscribedFeeds". What a feed is (name, type,
 * description, optimized) and how far it is synchronized live in "Feeds", one row per feed, so
 * every read joins the two.
 */
public class SubscribedFeedDAOImpl implements SubscribedFeedDAO {

	/**
	 * The table's primary key is (idFeed, subscriberId), so one feed can have one row for each
	 * subscriber but never two rows for the same pair.
	 */
	private static final String TABLE_NAME = "SubscribedFeeds";
	private DataBaseHelper databaseHelper;

	public SubscribedFeedDAOImpl() {
		// The helper is taken once at construction, but getDataBase is called again for each
		// operation.
		this.databaseHelper = DataBaseHelper.getInstance();
	}

	/**
	 * The select query writes these same column names out by hand with the alias s, so renaming a
	 * column means changing both places.
	 */
	public interface ColumnsSubscribedFeed {
		public final static String ID_FEED = "idFeed";
		public final static String ACCOUNT_CODE = "accountCode";
		public final static String SUBSCRIBER_ID = "subscriberId";
		public final static String IS_MANAGED = "isManaged";
		public final static String ON_DEMAND = "onDemand";
		public final static String DOWNLOAD = "download";
		public final static String ONLY_WIFI = "onlyWifi";
	}

	@Override
	public Feed find(String feedId, String subscriberId) throws DataAccessException {
		// The composite primary key allows at most one matching row, so the first element is the
		// only one.
		ArrayList<Feed> feeds = select("s.idFeed=? AND s.subscriberId=?", new String[] { feedId, subscriberId });
		return feeds.isEmpty() ? null : feeds.get(0);
	}

	@Override
	public ArrayList<Feed> find(String feedId) throws DataAccessException {
		// Returns one Feed for each subscriber of this feed, or an empty list when nobody is
		// subscribed.
		return select("s.idFeed=?", new String[] { feedId });
	}

	@Override
	public ArrayList<Feed> findFeeds(String subscriberId, String accountCode) throws DataAccessException {
		return select("s.subscriberId=? AND s.accountCode=?", new String[] { subscriberId, accountCode });
	}

	@Override
	public FeedVOList findListFeed(String subscriberId, String accountCode, String moduleType) throws DataAccessException {
		// A null type means no filter. For example, "VIRTUAL_TABLES" maps to "Table", so only
		// feeds whose "Feeds" row has type "Table" are kept.
		String type = null;
		if ("LITE_CONTENT_MANAGEMENT".equals(moduleType)) {
			type = "Document";
		} else if ("VIRTUAL_TABLES".equals(moduleType) || "REAL_TIME_FEEDS".equals(moduleType)) {
			type = "Table";
		}
		FeedVOList list = new FeedVOList();
		ArrayList<Feed> feeds = findFeeds(subscriberId, accountCode);
		for (int i = 0; i < feeds.size(); i++) {
			Feed feed = feeds.get(i);
			// A subscription without a "Feeds" row has a null type, so it passes only when no
			// filter applies.
			if (type == null || type.equals(feed.getType())) {
				list.add(feed.toVO());
			}
		}
		return list;
	}

	/**
	 * A new subscription is downloaded unless its content comes on demand; an existing one keeps
	 * its download flag. The feed's row in "Feeds" is made (at sequence "-1") or updated, and a
	 * document feed gets its asset tables.
	 */
	@Override
	public void save(Feed feed, String accountCode, String subscriberId) throws DataAccessException {
		try {
			// The key columns and DOWNLOAD are left out of the update, so an existing row keeps
			// its download flag. They are added only for the insert below.
			ContentValues values = new ContentValues();
			values.put(ColumnsSubscribedFeed.ACCOUNT_CODE, accountCode);
			values.put(ColumnsSubscribedFeed.IS_MANAGED, feed.isManaged() ? 1 : 0);
			values.put(ColumnsSubscribedFeed.ON_DEMAND, feed.isOnDemand() ? 1 : 0);
			values.put(ColumnsSubscribedFeed.ONLY_WIFI, feed.isOnlyWifi() ? 1 : 0);
			int updated = this.databaseHelper.getDataBase().update(TABLE_NAME, values,
					ColumnsSubscribedFeed.ID_FEED + "=? AND " + ColumnsSubscribedFeed.SUBSCRIBER_ID + "=?",
					new String[] { feed.getIdFeed(), subscriberId });
			// An update count of zero means no row exists for this feed and subscriber pair, so a
			// new row is inserted with the same values plus the key and the download flag.
			if (updated == 0) {
				values.put(ColumnsSubscribedFeed.ID_FEED, feed.getIdFeed());
				values.put(ColumnsSubscribedFeed.SUBSCRIBER_ID, subscriberId);
				// For example, onDemand true gives download 0, and onDemand false gives download
				// 1.
				values.put(ColumnsSubscribedFeed.DOWNLOAD, feed.isOnDemand() ? 0 : 1);
				this.databaseHelper.getDataBase().insert(TABLE_NAME, null, values);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}

		// This runs outside the try, so status errors arrive as thrown by StatusFeedDAO, and by
		// then the subscription row is already written.
		StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
		StatusFeed statusFeed = statusFeedDAO.find(feed.getIdFeed());
		if (statusFeed == null) {
			// An existing status row keeps its sequenceNumber and lastSynchedAt; only name, type,
			// description and optimized are overwritten below.
			statusFeed = new StatusFeed(feed.getIdFeed(), "-1");
		}
		statusFeed.name = feed.getName();
		statusFeed.type = feed.getType();
		statusFeed.description = feed.getDescription();
		statusFeed.optimized = feed.isOptimized();
		statusFeedDAO.save(statusFeed);

		// Only feeds typed "Document" reach processHeaders, and the FeedEntry passed there carries
		// nothing but the feed id.
		if ("Document".equals(feed.getType())) {
			FeedEntry feedEntry = new FeedEntry();
			feedEntry.setFeedId(feed.getIdFeed());
			new AssetDAOImpl().processHeaders(feedEntry, subscriberId);
		}
	}

	@Override
	public void save(FeedList feeds, String accountCode, String subscriberId) throws DataAccessException {
		// Feeds are saved one by one. No transaction is shown, so a failure stops the loop and
		// leaves the earlier feeds saved.
		for (int i = 0; i < feeds.size(); i++) {
			save(feeds.get(i), accountCode, subscriberId);
		}
	}

	@Override
	public void removeCanceled(FeedList current, String subscriberId, String accountCode) throws DataAccessException {
		// Only subscriptions in this account are examined, so the subscriber's feeds in other
		// accounts stay untouched.
		ArrayList<Feed> stored = findFeeds(subscriberId, accountCode);
		for (int i = 0; i < stored.size(); i++) {
			String feedId = stored.get(i).getIdFeed();
			boolean kept = false;
			// A linear scan that stops at the first match. For example, stored {A, B} and current
			// {B, C} removes A; C is not added here.
			for (int j = 0; j < current.size() && !kept; j++) {
				kept = feedId.equals(current.get(j).getIdFeed());
			}
			if (!kept) {
				// Only the subscription row is deleted; the feed's row in "Feeds" stays.
				remove(feedId, subscriberId);
			}
		}
	}

	@Override
	public void remove(String feedId, String subscriberId) throws DataAccessException {
		try {
			// Deleting a pair that has no row affects no rows and raises nothing.
			this.databaseHelper.getDataBase().delete(TABLE_NAME,
					ColumnsSubscribedFeed.ID_FEED + "=? AND " + ColumnsSubscribedFeed.SUBSCRIBER_ID + "=?",
					new String[] { feedId, subscriberId });
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void setDownloable(String feedId, String subscriberId, boolean download) throws DataAccessException {
		try {
			ContentValues values = new ContentValues();
			values.put(ColumnsSubscribedFeed.DOWNLOAD, download ? 1 : 0);
			// If the pair has no row, nothing is updated and no row is created.
			this.databaseHelper.getDataBase().update(TABLE_NAME, values,
					ColumnsSubscribedFeed.ID_FEED + "=? AND " + ColumnsSubscribedFeed.SUBSCRIBER_ID + "=?",
					new String[] { feedId, subscriberId });
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void createTable() throws DataAccessException {
		try {
			// Because of IF NOT EXISTS, later calls leave an existing table as it is, including
			// its columns.
			this.databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ ColumnsSubscribedFeed.ID_FEED + " TEXT, "
					+ ColumnsSubscribedFeed.ACCOUNT_CODE + " TEXT, "
					+ ColumnsSubscribedFeed.SUBSCRIBER_ID + " TEXT, "
					+ ColumnsSubscribedFeed.IS_MANAGED + " INTEGER, "
					+ ColumnsSubscribedFeed.ON_DEMAND + " INTEGER, "
					+ ColumnsSubscribedFeed.DOWNLOAD + " INTEGER, "
					+ ColumnsSubscribedFeed.ONLY_WIFI + " INTEGER, "
					+ "PRIMARY KEY (" + ColumnsSubscribedFeed.ID_FEED + ", " + ColumnsSubscribedFeed.SUBSCRIBER_ID + "))");
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * The subscriptions matching the condition (on alias s), each with its feed's row of "Feeds"
	 * (alias f) when there is one.
	 */
	private ArrayList<Feed> select(String condition, String[] args) throws DataAccessException {
		// An empty list, never null, is returned when nothing matches.
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		Cursor cursor = null;
		try {
			// The condition is concatenated into the SQL while the values are bound to its "?"
			// placeholders. The LEFT JOIN keeps subscriptions with no "Feeds" row, and their f
			// columns read as null.
			cursor = this.databaseHelper.getDataBase().rawQuery(
					"SELECT s.idFeed, s.accountCode, s.subscriberId, s.isManaged, s.onDemand, s.download, s.onlyWifi,"
					+ " f.name, f.type, f.description, f.optimized, f.sequenceNumber, f.lastSynchedAt"
					+ " FROM " + TABLE_NAME + " s LEFT JOIN Feeds f ON f.idFeed = s.idFeed WHERE " + condition, args);
			while (cursor.moveToNext()) {
				Feed feed = new Feed();
				feed.idFeed = cursor.getString(0);
				feed.accountCode = cursor.getString(1);
				feed.subscriberId = cursor.getString(2);
				// Flags are stored as 1 or 0, so only 1 reads as true.
				feed.isManaged = cursor.getInt(3) == 1;
				feed.onDemand = cursor.getInt(4) == 1;
				feed.download = cursor.getInt(5) == 1;
				feed.onlyWifi = cursor.getInt(6) == 1;
				feed.name = cursor.getString(7);
				feed.type = cursor.getString(8);
				feed.description = cursor.getString(9);
				feed.optimized = cursor.getInt(10) == 1;
				// The column indexes follow the order of the SELECT list, so adding a column there
				// shifts every index after it.
				feed.sequenceNumber = cursor.getString(11);
				// The sync time is parsed from the text stored in "Feeds".
				feed.lastSynchedAt = IsoDate.stringToDate(cursor.getString(12), 3);
				feeds.add(feed);
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			// The cursor is closed on both success and failure.
			if (cursor != null) {
				cursor.close();
			}
		}
		return feeds;
	}
}
