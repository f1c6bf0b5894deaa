/*
 * Stores polls and their options from JSON in the polls and polls_options tables, and reads back
 * one poll for a subscriber. insert and update each run in one transaction and turn the JSON date
 * strings into millisecond longs through getDateLong, so findPolls can compare them directly with
 * the current time. findPolls applies three filters: the subscriber's read marks in the
 * ReadedTableInfo.POLL table, the start-to-expiry window, and assetHasValidACLOrClearances. That
 * last check matches the stored acl and clearences strings against the current account and the
 * given clearance list. delete clears an asset's polls along with one subscriber's read marks.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollsDAOImp implements PollsDAO {
	private static final Logger LOG = LoggerFactory
			.getLogger(PollsDAOImp.class);
	/**
	 * Given by the caller; every method works on it directly and none closes it.
	 */
	private SQLiteDatabase db;

	public PollsDAOImp(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * A missing or mistyped JSON key stops the method where it occurs. Rows already inserted are
	 * rolled back, and the JSONException is only printed. All four dates are required here, unlike in update.
	 */
	@Override
	public void insert(String assetId, JSONObject jsonPolls, String acl,
			String clearances) {
		LOG.trace("insert");

		ContentValues valuesPoll = new ContentValues();
		// polls
		db.beginTransaction();
		try {
			// Id is read first because each option row below is linked to the poll through its
			// pollid column.
			String pollsId = jsonPolls.getString("Id");
			valuesPoll.put("assetid", assetId);
			valuesPoll.put("id", pollsId);
			valuesPoll.put("body",
					jsonPolls.getString("Body"));
			valuesPoll.put(
					"expiresat",
					getDateLong(jsonPolls.getString("ExpiresAt")));
			valuesPoll.put("multiplechoice",
					jsonPolls.getInt("MultipleChoice"));
			valuesPoll.put(
					"publishedat",
					getDateLong(jsonPolls.getString("PublishedAt")));
			valuesPoll.put("startat",
					getDateLong(jsonPolls.getString("StartAt")));
			valuesPoll.put("subject",
					jsonPolls.getString("Subject"));
			valuesPoll.put(
					"updatedat",
					getDateLong(jsonPolls.getString("UpdatedAt")));
			valuesPoll.put("acl", acl);
			valuesPoll.put("clearences", clearances);
			// SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so
			// such a row does not stop the commit.
			db.insert("polls", null, valuesPoll);

			// polls_options
			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");
			for (int i = 0; i < jsonArrayOptions.length(); i++) {
				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);
				ContentValues valuesPollOption = new ContentValues();

				valuesPollOption.put("pollid",
						pollsId);
				valuesPollOption.put("id",
						jsonOption.getString("Id"));
				valuesPollOption.put("body",
						jsonOption.getString("Body"));
				valuesPollOption.put("assetid",
						assetId);
				valuesPollOption.put("sequence",
						jsonOption.getInt("Sequence"));

				// Stored as 1 or 0, since SQLite has no boolean type; findPolls treats only 1 as
				// true.
				if (jsonOption.getBoolean("ShowTextBox")) {
					valuesPollOption.put(
							"showTextBox", 1);
				} else {
					valuesPollOption.put(
							"showTextBox", 0);
				}

				db.insert("polls_options", null,
						valuesPollOption);
			}
			// Reached only when every key was read; otherwise endTransaction rolls back all rows
			// inserted so far.
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rewrites an existing poll, found by Id, and its options, found by poll id plus option id, in
	 * one transaction that a JSONException rolls back. Only rows already present change: an option
	 * in the JSON with no row is not added, and a stored option absent from the JSON stays.
	 */
	@Override
	public void update(String assetId, JSONObject jsonPolls, String acl,
			String clearances) {
		LOG.trace("update");

		ContentValues valuesPoll = new ContentValues();
		// polls
		db.beginTransaction();
		try {
			String pollsId = jsonPolls.getString("Id");
			valuesPoll.put("assetid", assetId);
			valuesPoll.put("body",
					jsonPolls.getString("Body"));
			valuesPoll.put(
					"expiresat",
					getDateLong(jsonPolls.getString("ExpiresAt")));
			valuesPoll.put("multiplechoice",
					jsonPolls.getInt("MultipleChoice"));
			valuesPoll.put(
					"publishedat",
					getDateLong(jsonPolls.getString("PublishedAt")));
			valuesPoll.put("startat",
					getDateLong(jsonPolls.getString("StartAt")));
			valuesPoll.put("subject",
					jsonPolls.getString("Subject"));
			// UpdatedAt is optional here, and a missing key stores 0, the same value getDateLong
			// gives for the text "null".
			if (jsonPolls.has("UpdatedAt"))
				valuesPoll.put(
						"updatedat",
						getDateLong(jsonPolls.getString("UpdatedAt")));
			else
				valuesPoll.put("updatedat", 0);
			valuesPoll.put("acl", acl);
			valuesPoll.put("clearences", clearances);
			// Matched on id alone, so assetid is overwritten with the given asset.
			db.update("polls", valuesPoll, "id"+"=?",new String[]{pollsId});

			// polls_options
			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");
			for (int i = 0; i < jsonArrayOptions.length(); i++) {
				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);
				ContentValues valuesPollOption = new ContentValues();

				String id = jsonOption.getString("Id");
				valuesPollOption.put("pollid",
						pollsId);
				valuesPollOption.put("id", id);
				valuesPollOption.put("body",
						jsonOption.getString("Body"));
				valuesPollOption.put("assetid",
						assetId);
				valuesPollOption.put("sequence",
						jsonOption.getInt("Sequence"));

				if (jsonOption.getBoolean("ShowTextBox")) {
					valuesPollOption.put(
							"showTextBox", 1);
				} else {
					valuesPollOption.put(
							"showTextBox", 0);
				}

				db.update(
						"polls_options", 
						valuesPollOption,
						"pollid"+"=? AND "
						+ "id"+"=?", 
						new String[]{pollsId, id
					});
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes every poll and option of the asset. Read marks are removed only for the given
	 * subscriber, matched by the ids of the asset's polls.
	 */
	@Override
	public void delete(String assetId, String subscriberId) {
		LOG.trace("delete");
		// The read marks are deleted first because the subquery finds the poll ids through the
		// polls rows, which would already be gone if polls were deleted before it.
		final String WHERE_POLLSREADED = ReadedTableInfo.POLL.getEntityIdAttribute()
				+ " IN (SELECT id FROM polls WHERE assetid=?)"
				+" AND "
				+ReadedTableInfo.POLL.getSubscriberIdAttribute()
				+ "=?";
		
		db.delete(ReadedTableInfo.POLL.getTableName(),
				  WHERE_POLLSREADED,
				  new String[] { assetId, subscriberId });
		
		db.delete("polls_options",
				"assetid" + "=?",
				new String[] { assetId });
		
		db.delete("polls",
				"assetid" + "=?",
				new String[] { assetId });
		
	}

	/**
	 * Returns at most one poll, or null: the earliest-starting poll that is open now and unread by
	 * the subscriber and passes the ACL check. Polls failing that check are skipped in favour of
	 * later ones.
	 */
	@Override
	public Poll findPolls(String subscriberId,
			ClearanceLevelVOList clearanceLevelVOList) {
		LOG.trace("findPolls");
		Poll poll = null;
		Cursor pollCursor = null, pollOptionCursor = null;
		List<PollOption> pollOptions = null;

		// Milliseconds, the same unit getDateLong stores, so the stored columns compare directly.
		long currentDate = new Date().getTime();

		final String[] columnsPoll = { 
									   "id",
									   "body",
									   "assetid",
									   "expiresat",
									   "multiplechoice",
									   "publishedat",
									   "startat",
									   "subject",
									   "updatedat",
									   "acl",
									   "clearences"
									};

		final String[] columnsPollOption = { 
											 "id",
											 "body",
										     "sequence",
										     "showTextBox"
										   };

		try {
			// The order of columnsPoll fixes the cursor indexes used below: 0 is id and 9 and 10
			// are acl and clearences.
			String sColumnPoll = columnsPoll[0];
			for (int i = 1; i < columnsPoll.length; i++)
					sColumnPoll += "," + columnsPoll[i];

			// Oldest active poll the subscriber has not read yet
			String stmtColumnsPoll= "SELECT "+sColumnPoll;
			stmtColumnsPoll += " FROM "+"polls";
			stmtColumnsPoll += " WHERE "+"id"+" NOT IN (SELECT "
									    +ReadedTableInfo.POLL.getEntityIdAttribute()
									    +" FROM "+ReadedTableInfo.POLL.getTableName()
									    +" WHERE "+ReadedTableInfo.POLL.getSubscriberIdAttribute()
									    +"=?"
									    +")";
			// Both bounds are inclusive: with startat 1000 and expiresat 2000, a current time of
			// 2000 still matches. A poll whose expiresat was stored as 0 never matches.
			stmtColumnsPoll += " AND "+"startat" 
									  +" <= "+currentDate
									  +" AND "+currentDate
									  +" <= "+"expiresat";
			stmtColumnsPoll += " ORDER BY "+"startat"
									       +" ASC";
			pollCursor = this.db.rawQuery(  stmtColumnsPoll,
					                        new String[] {subscriberId});

			// Stops at the first row that passes the check, so rows are read only until one poll
			// is built.
			while (poll == null && pollCursor.moveToNext()) {
				
				// Columns 9 and 10 are acl and clearences.
				if(assetHasValidACLOrClearances(pollCursor.getString(9), pollCursor.getString(10), clearanceLevelVOList)){
					String sColumnPollOption = columnsPollOption[0];
					for (int i = 1; i < columnsPollOption.length; i++)
							sColumnPollOption += "," + columnsPollOption[i];

					String stmtColumnsOption = "SELECT "+sColumnPollOption;
					stmtColumnsOption += " FROM "+"polls_options";
					stmtColumnsOption += " WHERE "+"pollid"+"=?";
					// At most one options cursor is opened, because poll is set right after, which
					// ends the loop; the single close in finally covers it.
					pollOptionCursor = this.db.rawQuery(stmtColumnsOption,
							new String[] {pollCursor.getString(0)});

					pollOptions = new ArrayList<PollOption>();
					while (pollOptionCursor.moveToNext()) {
						boolean showtetbox = pollOptionCursor.getInt(3) == 1;
						PollOption pollOptionItem = PollOption.create(pollOptionCursor
								.getString(0), pollOptionCursor.getString(1),
								pollOptionCursor.getInt(2), showtetbox);
						pollOptions.add(pollOptionItem);
					}
					// acl and clearences serve only the check above and are not passed to the
					// Poll.
					poll = Poll.create(pollCursor.getString(0), pollCursor
							.getString(1), pollCursor.getString(2),
							pollCursor.getLong(3), pollCursor.getInt(4),
							pollCursor.getLong(5), pollCursor.getLong(6),
							pollCursor.getString(7), pollCursor.getLong(8),
							pollOptions);
				}
			}

		} finally {
			if (pollCursor != null)
				pollCursor.close();
			if (pollOptionCursor != null)
				pollOptionCursor.close();
		}

		return poll;
	}

	// Parses "/Date(millis)/" or "/Date(millis-HHMM)/" into milliseconds
	private long getDateLong(String date) {
		// "/Date(1000)/" cuts between "(" and the last two characters, giving 1000.
		// "/Date(1000-0500)/" and "/Date(1000+0500)/" give 1000; the millisecond value is already
		// UTC, so the offset is ignored. A malformed number throws
		// NumberFormatException, which the callers' JSONException handlers do not catch.
		long l = 0;

		if (!date.equals("null")) {
			// Math.max picks whichever of '-' or '+' is present, because the absent one gives -1.
			int index = Math.max(date.indexOf("-"), date.indexOf("+"));
			if (index != -1) {
				l = Long
						.valueOf(date.substring(date.indexOf("(") + 1, index));
			} else {
				l = Long.valueOf(date.substring(date.indexOf("(") + 1, date
						.length() - 2));
			}
		}
		return l;
	}
	
	/**
	 * Both parts must pass, and an empty string passes its part. For the ACL part, a non-empty
	 * list passes only if one entry equals the GUID built from the current account and subscriber.
	 * For the clearance part, with entries "HR|2;Sales|1" and a list holding realm sales at ring
	 * 1, Sales|1 matches and the check passes.
	 */
	private boolean assetHasValidACLOrClearances(String assetAcl, String assetClearances,ClearanceLevelVOList clearanceLevelVOList){
		boolean checkACL = true;
		boolean checkClearances = true;
		String accountCode = "";
		
		try{
			// On failure accountCode stays empty and is still used to build the GUID below.
			accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();
		}catch (LeapException e) {
			LOG.error("feedEntryHasValidACLOrClearances() failed", e);
		}
		
		
		if(assetAcl.length()>0){
			String acls[] = assetAcl.split(";");
			// split never returns null, and an acl of only separators such as ";;" gives an empty
			// array, which leaves checkACL true.
			if(acls != null && acls.length != 0){
				checkACL = false;
				Context context = MobileLibraryFactory.getInstance().getContext();
				// Get SharedPreferences
				SharedPreferences session = context.getSharedPreferences(
						"Session",
						0
				);
				// A missing preference gives null, which the concatenation below writes as the
				// text "null".
				String subscriberId = session.getString(
						"currentSubscriber", 
						null
				);
				// For account A1 and subscriber S9, the hashed input is
				// "SubscriberAccount:AccountCodeA1:SubscriberIdS9".
				String subscriberAccount = GUID.string2GUID(
						"SubscriberAccount:" + "AccountCode"+accountCode + ":" + "SubscriberId"+subscriberId
				);
				for(int i=0; i<acls.length;i++){
					String acl_element = acls[i];
					if(acl_element.equals(subscriberAccount)){
						checkACL = true;
					}
				}
			}
		}
		if(assetClearances.length()>0){
			String clearances[] = assetClearances.split(";");
			// Passes outright only when the caller has no clearances and the stored string splits
			// into nothing, as ";" does.
			if((clearanceLevelVOList.size() == 0) && 
				(clearances == null || clearances.length == 0)){
				checkClearances = true;
			}else{
				checkClearances = false;
				// checkClearances is not reset per entry, so one matching realm and ring is
				// enough.
				for(int i=0;i<clearances.length;i++){
					String clearance = clearances[i];
					int idx = clearance.indexOf("|");
					if(idx > -1){
						String real = clearance.substring(0,idx);
						String ring = clearance.substring(idx+1,clearance.length());
						for(int j=0;j<clearanceLevelVOList.size();j++){
							ClearanceLevelVO clearanceVO = clearanceLevelVOList.get(j);
							if (clearanceVO.getRealm().equalsIgnoreCase(real) && 
								(""+clearanceVO.getRing())
											  .equalsIgnoreCase(ring) 
							) {
								checkClearances = true;
							}
						}
					}else{
						// An entry without '|' fails the whole check and ends the loop, even after
						// an earlier match: "Sales|1;X" fails.
						checkClearances = false;
						break;
					}
				}
			}
		}

		return checkACL && checkClearances;
	}
}
