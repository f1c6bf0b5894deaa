/*
 * Reads rows of the "assets" table, for one feed or for all, and turns each row into an Asset
 * after a clearance check. getAssetsList queries the columns in the order of COLUMNS and reads
 * them back by index, hasClearances drops rows the account may not see, and getDate turns the two
 * epoch-millisecond columns into dates. The cursor is closed in a finally block, even when
 * building an asset throws.
 */
package com.nordenia.stencil.lib.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.provider.StencilContract.AssetTableInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the assets table. An asset with clearances is kept only when one of its "realm|ring"
 * entries is among the account's clearances (compared case-insensitively); an asset without
 * clearances is kept always.
 */
public class AssetsDAOImp implements AssetsDAO {

	private static final Logger LOG = LoggerFactory
			.getLogger(AssetsDAOImp.class);

	/**
	 * getAssetsList reads the cursor by position, so this order is binding: index 4 is CLEARANCES,
	 * 19 and 20 are the dates and 21 is CATEGORY.
	 */
	private static final String[] COLUMNS = { AssetTableInfo.FEEDID,
			AssetTableInfo.ASSETID, AssetTableInfo.ASSETNAME,
			AssetTableInfo.ACL, AssetTableInfo.CLEARANCES,
			AssetTableInfo.CONTENTPATH, AssetTableInfo.CUSTOM1,
			AssetTableInfo.CUSTOM2, AssetTableInfo.CUSTOM3,
			AssetTableInfo.CUSTOM4, AssetTableInfo.CUSTOM5,
			AssetTableInfo.CUSTOM6, AssetTableInfo.CUSTOM7,
			AssetTableInfo.CUSTOM8, AssetTableInfo.CUSTOM9,
			AssetTableInfo.CUSTOM10, AssetTableInfo.CUSTOM11,
			AssetTableInfo.CUSTOM12, AssetTableInfo.CUSTOM13,
			AssetTableInfo.CREATIONDATE, AssetTableInfo.UPDATEAT,
			AssetTableInfo.CATEGORY };

	private SQLiteDatabase db;

	public AssetsDAOImp(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public List<Asset> getAssetsList(String feedId, String accountClearances) {
		LOG.trace("getAssetsList");
		List<Asset> assets = new ArrayList<Asset>();
		// A null feed id leaves both selection and arguments null, so the query returns every row
		// of the table.
		String selection = feedId == null ? null : AssetTableInfo.FEEDID + "=?";
		String[] selectionArgs = feedId == null ? null : new String[] { feedId };
		Cursor cursor = null;
		try {
			cursor = db.query("assets", COLUMNS, selection, selectionArgs, null, null, null);
			while (cursor.moveToNext()) {
				// The check runs before an Asset is built, so hidden rows cost no object.
				if (!hasClearances(cursor.getString(4), accountClearances)) {
					continue;
				}
				assets.add(Asset.create(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor.getString(4),
						cursor.getString(5), cursor.getString(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9), cursor.getString(10),
						cursor.getString(11), cursor.getString(12), cursor.getString(13),
						cursor.getString(14), cursor.getString(15), cursor.getString(16),
						cursor.getString(17), cursor.getString(18), getDate(cursor, 19),
						getDate(cursor, 20), cursor.getString(21)));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return assets;
	}

	private Date getDate(Cursor cursor, int index) {
		// A NULL column gives a null Date, not the epoch start that getLong would give for it (0).
		return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
	}

	private boolean hasClearances(String assetClearances, String accountClearances) {
		if (assetClearances == null || assetClearances.length() == 0) {
			return true;
		}
		// An asset that has clearances is hidden from an account that has none.
		if (accountClearances == null) {
			return false;
		}
		// Both lists are split on ";" (Java drops trailing empty pieces). For example, asset
		// "A|1;B|2" and account "b|2;" match on "B|2", ignoring case; empty pieces such as those
		// from ";;" are skipped by the length check.
		for (String clearance : assetClearances.split(";")) {
			for (String accountClearance : accountClearances.split(";")) {
				if (clearance.length() > 0 && clearance.equalsIgnoreCase(accountClearance)) {
					return true;
				}
			}
		}
		return false;
	}
}
