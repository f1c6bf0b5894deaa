/*
 * Keeps each feed's table data in SQLite as three tables sharing one base name: a data table keyed
 * by rowId, an "_info" table listing each column's name and feed type, and an "_unobserved" table
 * holding one read-state row per data row and subscriber. process first adds any new header
 * columns, then applies row changes by action code. Inserts create read-state rows for the feed's
 * current subscribers, and updates reset them to unread. The query methods build a SELECT from the
 * requested fields and set read flags for the subscriber. getUnobservedTableRecords returns unread
 * rows in a two-step cycle.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.commons.utils.StringUtil;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.Header;
import com.nordenia.leaplibrary.feeding.impl.entities.HeaderList;
import com.nordenia.leaplibrary.feeding.impl.entities.RowChanges;
import com.nordenia.leaplibrary.feeding.impl.entities.RowChangesList;
import com.nordenia.leaplibrary.feeding.impl.entities.RowContentItem;
import com.nordenia.leaplibrary.feeding.impl.entities.RowContentItemList;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.leaplibrary.log.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TableDAOImpl implements TableDAO{	
		
	/**
	 * Names are built by appending the suffixes to the prefixed feed id. For example, feedId
	 * "ab-cd" gives FeedTable_ab_cd, FeedTable_ab_cd_info and FeedTable_ab_cd_unobserved.
	 */
	private static String PREFIX_TABLE = "FeedTable_";
	
	private static String SUFIX_INFO = "_info";
	private static String SUFIX_UNOBSERVED = "_unobserved";
	
	/**
	 * These column names appear in the data and unobserved tables, but several WHERE clauses
	 * hard-code "rowId=?", so renaming this literal means changing those strings too.
	 */
	private final String rowIdLiteral = "rowId";
	private final String subscriberIdLiteral = "subscriberId";
	private final String readLiteral = "read";
	private final String readTempLiteral = "readTemp";
	
	private DataBaseHelper databaseHelper;
	/**
	 * Set to true only by processRowChanges when a clean action (4) arrives; otherwise it changes
	 * only through the constructor or setCleaned.
	 */
	private boolean cleaned = false;
	
	// Constructor
	public TableDAOImpl(){
		super();
		// Every statement fetches the database again through this shared helper rather than
		// holding its own connection.
		this.databaseHelper = DataBaseHelper.getInstance();
		this.setCleaned(false);
	}
	
	// Returns the name of the table according with the feedId
	private String getTableName(String feedId){
		// Only '-' is replaced, and the result is concatenated unquoted into SQL, so the rest of
		// the feedId must already be valid identifier text; "a-b" and "a_b" map to the same table.
		return PREFIX_TABLE + feedId.replace('-', '_');
	}
	
	// Returns the given name as a double-quoted SQL identifier
	private String quoteIdentifier(String name){
		// Doubles embedded double quotes, so my"col becomes "my""col". A null name becomes the
		// text null in quotes.
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}
	
	// Returns the given text as a single-quoted SQL string literal
	private String quoteLiteral(String text){
		// O'Neil becomes 'O''Neil'; a null value becomes the literal 'null'.
		return "'" + String.valueOf(text).replace("'", "''") + "'";
	}
	
	@Override
	public boolean isCleaned() {
		return this.cleaned;
	}
	@Override
	public void setCleaned(boolean cleaned){
		this.cleaned = cleaned;
	}
	
	// Public process method. Processes a FeedEntry object
	@Override
	public void process(FeedEntry feedEntry) throws DataAccessException {
		// Headers go first so any column named by an insert or update already exists when the row
		// changes are applied.
		this.processHeaders(feedEntry);
		if(feedEntry.getTableContent() != null){
			this.processRowChanges(feedEntry);
		}
	}
	
	// Processes the "Headers" object of the FeedEntry object
	// according with the given Feed object (FeedId)
	public void processHeaders(FeedEntry feedEntry) throws DataAccessException {
		Cursor cursor = null;
		Cursor cursor2 = null;
		try{
			String tname = this.getTableName(feedEntry.getFeedId());
			String iname = tname + SUFIX_INFO;
			String sname = tname + SUFIX_UNOBSERVED;
			
			//verifies the existence of table
			cursor = this.databaseHelper.getDataBase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name=?", new String[]{tname});
			// Only the data table is checked; if it exists, the info and unobserved tables are
			// assumed to exist, since all three are created together here.
			if (!cursor.moveToFirst()) {
				//if not exist, create the table
				this.databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS " + tname + " (" + this.rowIdLiteral + " TEXT PRIMARY KEY)");
				//if not exist, create de table info 
				this.databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS " + iname + " (id INTEGER PRIMARY KEY, name TEXT, type TEXT)");
				//if the table info is new, a control  column is written
				this.databaseHelper.getDataBase().execSQL("INSERT INTO " + iname + " (id, name, type) VALUES (0,'rowId','String')");
				// The composite key allows exactly one read-state row per data row and subscriber.
				this.databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS " + sname + " (" + this.rowIdLiteral + " TEXT, " + this.subscriberIdLiteral + " TEXT, " + this.readLiteral + " INTEGER , " + this.readTempLiteral + " INTEGER, PRIMARY KEY(" + this.rowIdLiteral + ", " + this.subscriberIdLiteral + "))");
			}
			cursor.close();
			
			//retrieves all columns of the table
			cursor2 = this.databaseHelper.getDataBase().rawQuery("SELECT name, type FROM " + iname, null);
			// Maps column name to its feed type as stored in info. Hashtable rejects null keys and
			// values, so a NULL name or type in info throws here and is wrapped below.
			Hashtable<String, String> columns = new Hashtable<String, String>();
			
			//copy this columns in a hashtable structure
			while(cursor2.moveToNext()){
				columns.put(cursor2.getString(0), cursor2.getString(1));
			}
			
			if(feedEntry.getTableContent() != null){
				//al headers of the fee entry are read
				HeaderList headers = feedEntry.getTableContent().getHeaders();
				int len = headers.size();
				// Holds the info-table inserts, one slot per header position. A slot is filled
				// only for a new header, and the null slots are skipped when the inserts run
				// below.
				String sql[] = new String[len];
				Header header;
				for(int i = 0; i < len; i++){
					
					//the header is verified in the table
					header = (Header)headers.get(i);
					
					//if the header is new (doesn't exist in the table)
					if(columns.get(header.getName()) == null){
						
						//the column is created according with the type
						String type = header.getType();
						// Maps feed types to SQLite column types. For example, "Int32" becomes
						// INTEGER, "DateTime" becomes DATETIME, and an unknown type such as
						// "Boolean" becomes TEXT. The info table keeps the original feed type
						// string.
						if(type.equalsIgnoreCase("String")){
							type = "TEXT";
						}else if(type.equalsIgnoreCase("Int16")){
							type = "INTEGER";
						}else if(type.equalsIgnoreCase("Int32")){
							type = "INTEGER";
						}else if(type.equalsIgnoreCase("Int64")){
							type = "INTEGER";
						}else if(type.equalsIgnoreCase("DateTime")){
							type = "DATETIME";
						}else if(type.equalsIgnoreCase("Float")){
							type = "FLOAT";
						}else if(type.equalsIgnoreCase("Double")){
							type = "DOUBLE";
						}else{
							type = "TEXT";
						}
						String newObject = null;
						try{
							// The id is i+1, the header's position in this entry, shifted by one
							// because id 0 holds rowId. Because id is the primary key, a position
							// already used in info makes the later execSQL throw.
							newObject = "INSERT INTO " + iname + " VALUES ('" + (i+1) + "'," + this.quoteLiteral(header.getName()) + "," + this.quoteLiteral(header.getType()) + ")";
							sql[i] = newObject;
							String nuevo = "ALTER TABLE " + tname + " ADD " + this.quoteIdentifier(header.getName()) + " " + type;
							this.databaseHelper.getDataBase().execSQL(nuevo);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				// Info rows are written only after every ALTER has run.
				for(int i = 0; i < sql.length; i++){
					String ss = sql[i];
					if(ss != null){
						this.databaseHelper.getDataBase().execSQL(ss);
					}
				}
			}
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(cursor2 != null){
				cursor2.close();
			}
		}
	}

	// Processes the "RowChanges" object of the FeedEntry object, 
	// according with the given Feed object (FeedId)
	public void processRowChanges(FeedEntry feedEntry) throws DataAccessException{
		RowChangesList changes = feedEntry.getTableContent().getRowChanges();
		int len = changes.size();
		RowChanges rowChanges;
		for(int i = 0; i < len; i++){
			rowChanges = (RowChanges)changes.get(i);
			try{
				// Action codes: 0 inserts, 1 updates, 2 deletes, 4 clears the feed and sets
				// cleaned. Any other value, such as 3, is skipped without notice.
				switch (rowChanges.getAction()) {
				case 0:
					this.insert(feedEntry.getFeedId(), rowChanges.getRowId(), rowChanges.getContent());
					break;
				case 1:
					this.update(feedEntry.getFeedId(), rowChanges.getRowId(), rowChanges.getContent());
					break;
				case 2:
					this.delete(feedEntry.getFeedId(), rowChanges.getRowId());
					break;
				case 4:
					this.clean(feedEntry.getFeedId());
					this.setCleaned(true);
					break;
				}
			}catch(Exception e){
				Logger.log(1, this, e.toString());
			}
		}
	}
	
	// Inserts a RowChanges object in the table according to the given Feed object (FeedId) 
	public void insert(String feedId, String rowId, RowContentItemList content)throws Exception{
		String tname = this.getTableName(feedId);
		String sname = tname + SUFIX_UNOBSERVED;
		// The column list, the placeholders and bindArgs are built in step. A null value is
		// written as a literal null with no bind argument, so the count of ? always matches
		// bindArgs. For content [name String "O'Hara", age Int32 30], this builds columns
		// rowId,"name","age", values ?,?,? and bindArgs [rowId, "O%27%27Hara", 30].
		StringBuffer columns = new StringBuffer();
		columns.append(this.rowIdLiteral);
		StringBuffer values = new StringBuffer();
		values.append("?");
		ArrayList<Object> bindArgs = new ArrayList<Object>();
		bindArgs.add(rowId);
		int len = content.size();
		RowContentItem object;
		for(int i = 0; i < len; i++){
			object = (RowContentItem)content.get(i);
			String colName = object.getColumnName();
			String type = object.getType();
			Object vvalue = object.getValue();
			columns.append("," + this.quoteIdentifier(colName));
			if(vvalue == null){
				values.append(",null");
			}else if(type.equalsIgnoreCase("String")){
				// Strings are trimmed, their quotes doubled, then URL-encoded in UTF-8, so readers
				// get the encoded form; spaces, for example, become '+'.
				String value = vvalue.toString().trim();
				value = value.replaceAll("'", "''");
				value = URLEncoder.encode(value, "UTF-8");
				values.append(",?");
				bindArgs.add(value);
			}else if(type.equalsIgnoreCase("Int16")){
				values.append(",?");
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("Int32")){
				values.append(",?");
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("Int64")){
				values.append(",?");
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("Float")){
				values.append(",?");
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("Double")){
				values.append(",?");
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("DateTime")){
				// A DateTime value must be a java.util.Date or the cast throws. It is stored as
				// the string from IsoDate.dateToString.
				Date d = (Date)vvalue;
				values.append(",?");
				bindArgs.add(IsoDate.dateToString(d, 3));
			}else{
				values.append(",?");
				bindArgs.add(vvalue.toString());
			}
		}
		
		// Gives every current subscriber of the feed an unread state row for the new rowId.
		SubscribedFeedDAOImpl sf = new SubscribedFeedDAOImpl();
		ArrayList<Feed> subscribers = sf.find(feedId);
		Feed subscriber;
		// One ContentValues is reused, and every key is overwritten on each pass.
		ContentValues values2 = new ContentValues();
		for(int i = 0; i < subscribers.size(); i++){
			subscriber = subscribers.get(i);
			values2.put(this.rowIdLiteral, rowId);
			values2.put(this.subscriberIdLiteral, subscriber.getSubscriberId());
			values2.put(this.readLiteral, 0);
			values2.put(this.readTempLiteral, 0);
			this.databaseHelper.getDataBase().insertWithOnConflict(sname, null, values2,SQLiteDatabase.CONFLICT_NONE);
		}
		// The data row is inserted after the state rows, so if this statement fails, those state
		// rows are already in place.
		this.databaseHelper.getDataBase().execSQL("INSERT INTO " + tname + "(" + columns + ") VALUES (" + values + ")", bindArgs.toArray());
	}

	// Updates a RowChanges object in the table according to the given Feed object (FeedId)
	public void update(String feedId, String rowId, RowContentItemList content) throws Exception{
		String tname = this.getTableName(feedId);
		String sname = tname + SUFIX_UNOBSERVED;
		// Each assignment is appended with a leading comma, which substring(1) strips below. Empty
		// content leaves this buffer empty, and substring(1) then throws; processRowChanges logs
		// that exception.
		StringBuffer values = new StringBuffer();
		ArrayList<Object> bindArgs = new ArrayList<Object>();
		int len = content.size();
		RowContentItem object;
		String buffer;
		for(int i = 0; i < len; i++){
			object = (RowContentItem)content.get(i);
			String type = object.getType();
			Object vvalue = object.getValue();
			String columnName = "," + this.quoteIdentifier(object.getColumnName());
			if(vvalue == null){
				buffer = columnName + "=" + "null";
				values.append(buffer);
			}else if(type.equalsIgnoreCase("String")){
				String value = vvalue.toString().trim();
				value = value.replaceAll("'", "''");
				value = URLEncoder.encode(value, "UTF-8");
				buffer = columnName + "=?";
				values.append(buffer);
				bindArgs.add(value);
			}else if(type.equalsIgnoreCase("Int16")){
				buffer = columnName + "=?";
				values.append(buffer);
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("Int32")){
				buffer = columnName + "=?";
				values.append(buffer);
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("Int64")){
				buffer = columnName + "=?";
				values.append(buffer);
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("Float")){
				buffer = columnName + "=?";
				values.append(buffer);
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("Double")){
				buffer = columnName + "=?";
				values.append(buffer);
				bindArgs.add(vvalue);
			}else if(type.equalsIgnoreCase("DateTime")){
				Date d = (Date)vvalue;
				buffer = columnName + "=?";
				values.append(buffer);
				bindArgs.add(IsoDate.dateToString(d, 3));
			}else{
				buffer = columnName + "=?";
				values.append(buffer);
				bindArgs.add(vvalue.toString());
			}
		}
		// rowId is bound last to match the placeholder in the WHERE clause.
		bindArgs.add(rowId);
		this.databaseHelper.getDataBase().execSQL("UPDATE " + tname + " SET " + values.toString().substring(1) + " WHERE rowId=?", bindArgs.toArray());
		
		ContentValues value = new ContentValues();
		value.put(this.rowIdLiteral, rowId);
		value.put(this.readLiteral, 0);
		value.put(this.readTempLiteral, 0);
		// Resets read and readTemp to 0 for every subscriber's state row of this rowId, so a
		// changed row counts as unobserved again.
		this.databaseHelper.getDataBase().update(sname, value, "rowId=?", new String[]{rowId});
	}

	// Deletes a RowChanges object in the table according to the given Feed object (FeedId)
	public void delete(String feedId, String rowId) throws Exception {
		String tname = this.getTableName(feedId);
		String sname = tname + SUFIX_UNOBSERVED;
		// Removes the data row and every subscriber's state row for it.
		this.databaseHelper.getDataBase().delete(tname, "rowId=?", new String[]{rowId});
		this.databaseHelper.getDataBase().delete(sname, "rowId=?", new String[]{rowId});
	}
	
	// Cleans the all the data of a table according to the given Feed object (FeedId)
	@Override
	public void clean(String feedId) throws Exception {
		String tname = this.getTableName(feedId);
		String sname = tname + SUFIX_UNOBSERVED;
		// A null where clause deletes all rows. The tables and the info column list stay, so later
		// inserts reuse the same schema.
		this.databaseHelper.getDataBase().delete(tname, null, null);
		this.databaseHelper.getDataBase().delete(sname, null, null);
	}

	// Retrieves all the columns of the table according to the given Feed object (FeedId)
	@Override
	public HeaderList getColumns(String feedId) throws DataAccessException{
		Cursor c = null;
		// Stays empty if the info table has no rows; a missing info table throws and is wrapped.
		HeaderList news = new HeaderList();
		try{
			String tname = this.getTableName(feedId);
			
			c = this.databaseHelper.getDataBase().rawQuery("SELECT name, type FROM " + tname + SUFIX_INFO, null);

			Header header; 

			if(c.moveToFirst()){
				do{
					header = new Header();
					header.setName(c.getString(0));
					header.setType(c.getString(1));
					news.add(header);
				}while(c.moveToNext());
			}
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if(c != null){
				c.close();
			}
		}
		return news;
	}
	
	// Retrieves the name and type of the requested columns of the table
	// according to the given field list and Feed object (FeedId)
	@SuppressWarnings("unchecked")
	@Override
	public HashTableFeed getColumnsInfo(String feedId, Vector<String> fields) throws DataAccessException {
		HashTableFeed results = new HashTableFeed();

		String tname = this.getTableName(feedId);
		
		String sql = "SELECT name, type FROM " + tname + SUFIX_INFO;
		Cursor cursor = this.databaseHelper.getDataBase().rawQuery(sql, null);
		try{
			if (cursor.moveToFirst()) {
				do {
					// Each info row is tested against the field list; a match stores name to type
					// in results, including rowId when a wildcard matches.
					String s = cursor.getString(0);
					//if the "field list" contains the column name,
					//or if the "field list" contains the column name, encapsulated in single quotes,
					//or if the "field list" is empty,
					//or if the "field list" contains everything,
					//or if the "field list" contains the column name, encapsulated in double quotes,
					//then, the column name is added to the results
					if(fields.contains(s) || fields.contains("'"+ s +"'") || fields.contains("") || fields.contains("*") || fields.contains("\"" + s + "\"")){
						results.put(s, cursor.getString(1));
					}
				} while (cursor.moveToNext());
			}
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return results;
	}

	// Executes a query on the table and returns a TableVO object with the results
	@Override
	public TableVO query(String subscriberId, String fields, String feedId, String conditions, String order) throws DataAccessException {
		// Stays null only if an exception occurs; otherwise TableVO is built, because a new cursor
		// is always before its first row.
		TableVO result = null;
		StringBuffer sql = new StringBuffer();
		if(fields == null){
			fields = "";
		}
		Vector<String> fieldsVector = StringUtil.splitToVector(fields, ',');
		HashTableFeed columns = this.getColumnsInfo(feedId, fieldsVector);
		if(fields == null || fields.length() == 0){
			// With no fields requested, the select list is built from the column names. For
			// example, keys [rowId, name] give ",rowId,name", and substring(1) turns that into
			// "rowId,name". With no keys, fields stays empty and substring(1) throws.
			int len = columns.getKeys().size();
			for(int i = 0; i<len; i++){
				if(columns.getKeys().get(i) != null){
					fields = fields + ","+columns.getKeys().get(i);
				}
			}
			sql.append("SELECT " + fields.substring(1));
		}else{
			// Requested fields are put into the SELECT as given, not filtered by the info lookup.
			sql.append("SELECT " + fields+ " ");
		}
		String tname = this.getTableName(feedId);
		sql.append(" FROM " + tname+ " ");
		// conditions and order are added as raw SQL text.
		if((conditions != null) && (conditions.length() > 0)){
			sql.append("WHERE " + conditions+ " ");
		}
		if((order != null) && (order.length() > 0)){
			sql.append("ORDER BY " + order);
		}
		try{
			// Before the SELECT runs, every state row of this subscriber whose row matches
			// conditions (or all rows when there are none) is set to read=1.
			StringBuffer q =  new StringBuffer("UPDATE " + tname + this.SUFIX_UNOBSERVED + " SET " + "\"" + this.readLiteral + "\" = 1 ");
			q.append(" WHERE " + this.subscriberIdLiteral+ " = ?");
			if((conditions != null) && (conditions.length() > 0)){
				
				// The subquery reuses the caller's conditions to pick the rowIds to mark.
				String queryAnidada = " SELECT " + this.rowIdLiteral + " from ( SELECT * "+ " FROM " + tname + " WHERE " +conditions + " ) ";

				q.append(" AND " + this.rowIdLiteral + " in (" + queryAnidada + " )");
			}

			this.databaseHelper.getDataBase().execSQL(q.toString(), new Object[]{subscriberId});
			
			if(columns != null){
				// The cursor is not closed here; it passes to the returned TableVO.
				Cursor c = this.databaseHelper.getDataBase().rawQuery(sql.toString(), null);
				if(c.isBeforeFirst()){
					Vector<String> identifiers = new Vector<String>();
					Enumeration<String> keys = columns.keys();
					while(keys.hasMoreElements()){
						String s = keys.nextElement();
						identifiers.add(s);
					}
					
					result = new TableVO(identifiers, c, columns);
				}
			}
			
		}catch(Exception e){
			throw new DataAccessException(e);
		}
		return result;
	}

	// Retrieves all the unobserved records in the table according to the given subscriber 
	//and given Feed object (FeedId)
	@SuppressWarnings("unchecked")
	@Override
	public TableVO getUnobservedTableRecords(String feedId, String subscriberId) throws DataAccessException {
		TableVO result = null;
		try {
			
			String fields = "";
			
			// The column list comes from getColumnsInfo with a vector split from an empty string.
			Vector<String> v = StringUtil.splitToVector("", ',');
			HashTableFeed columns = this.getColumnsInfo(feedId, v);
			int len = columns.getKeys().size();
			for(int i = 0; i<len; i++){
				if(columns.getKeys().get(i) != null){
					fields = fields + ","+columns.getKeys().get(i);
				}
			}
			
			String tname = this.getTableName(feedId);
			
			//Rows flagged with readTemp by the previous call are marked as read, then the
			//unread rows are flagged with readTemp and returned
			StringBuffer query = new StringBuffer();
			
			// Selects the data rows whose state for this subscriber has readTemp=1; the subscriber
			// id is bound at the rawQuery below.
			query.append("SELECT " + fields.substring(1) + " FROM " + tname + " where " + this.rowIdLiteral+ " in ( ");
			query.append(" SELECT " + this.rowIdLiteral + " ");
			query.append("FROM " + tname + this.SUFIX_UNOBSERVED + " WHERE " + this.readTempLiteral + " = 1 AND " + this.subscriberIdLiteral + " = ?");
			query.append(" )");

			if(columns != null){
				// Example cycle: on the first call rows A and B are unread, so this step changes
				// nothing, the next step flags A and B, and both are returned. On the second call
				// A and B become read=1 with readTemp=0, a new row C gets flagged, and only C is
				// returned.
				StringBuffer uOne = new StringBuffer("UPDATE " + tname + this.SUFIX_UNOBSERVED + " SET " + "\"" + this.readLiteral + "\" = 1 , " + 
						this.readTempLiteral +" =0 ");
					uOne.append(" WHERE " + this.subscriberIdLiteral + " = ?" + " AND " + this.readTempLiteral + " = 1 ");

					this.databaseHelper.getDataBase().execSQL(uOne.toString(), new Object[]{subscriberId});
					
					// Flags every row still unread for this subscriber; this must run after the
					// step above so the rows confirmed as read are not flagged again.
					StringBuffer q =  new StringBuffer("UPDATE " + tname + this.SUFIX_UNOBSERVED + " SET " + "\"" + this.readTempLiteral + "\" = 1 ");
					q.append(" WHERE " + this.subscriberIdLiteral + " = ?" + " AND " + this.readLiteral + "=0"  );

					this.databaseHelper.getDataBase().execSQL(q.toString(), new Object[]{subscriberId});
					

					// The cursor passes to TableVO unclosed.
					Cursor c = this.databaseHelper.getDataBase().rawQuery(query.toString(), new String[]{subscriberId});
					if(c.isBeforeFirst()){
						Vector<String> identifiers = new Vector<String>();
						Enumeration<String> keys = columns.keys();
						while(keys.hasMoreElements()){
							identifiers.addElement(keys.nextElement());
						}
						result = new TableVO(identifiers, c, columns);
					}
				
			}
			
			
		}catch (Exception e) {
			throw new DataAccessException(e);
		}
		return result;
	}
	
	// Drops the table according to the given Feed object (FeedId)
	@Override
	public void dropTable(String feedId) throws DataAccessException {
		try {
			// Drops the data, info and unobserved tables in that order; if one drop throws, the
			// later ones are not attempted.
			this.databaseHelper.getDataBase().execSQL("DROP TABLE " + this.getTableName(feedId));
			this.databaseHelper.getDataBase().execSQL("DROP TABLE " + this.getTableName(feedId) + SUFIX_INFO);
			this.databaseHelper.getDataBase().execSQL("DROP TABLE " + this.getTableName(feedId) + SUFIX_UNOBSERVED);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	// Generates the unobserved records in the table according to the given subscriber 
	//and given Feed object (FeedId)
	@Override
	public void processUnobserved(String feedId, String subscriberId)throws DataAccessException {
		// Gives the subscriber an unread state row for each existing data row.
		// SQLiteDatabase.insert returns -1 rather than throwing when the pair already exists.
		Cursor c = null;
		try{
			String tname = this.getTableName(feedId);
			c = this.databaseHelper.getDataBase().rawQuery("SELECT " + this.rowIdLiteral + " FROM " + tname ,null);
			if(c.moveToFirst()){
				do{
					ContentValues values = new ContentValues();
					values.put(this.rowIdLiteral, c.getString(0));
					values.put(this.subscriberIdLiteral, subscriberId);
					// Passed as the string "0"; the INTEGER column affinity stores it as the
					// integer 0.
					values.put(this.readLiteral, String.valueOf(0));
					values.put(this.readTempLiteral, String.valueOf(0));
					this.databaseHelper.getDataBase().insert(tname + SUFIX_UNOBSERVED, null, values);
				}while(c.moveToNext());
			}
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if(c!=null){
				c.close();
			}
		}
	}
	
	@Override
	public void processCancelUnobserved(String feedId, String subscriberId)throws DataAccessException {
		try{
			String tname = this.getTableName(feedId);
			// Removes all of the subscriber's read-state rows for this feed; data rows are kept.
			this.databaseHelper.getDataBase().execSQL("DELETE FROM " + tname + this.SUFIX_UNOBSERVED + " WHERE " + this.subscriberIdLiteral + " = ?", new Object[]{subscriberId});
		}catch(Exception e){
			throw new DataAccessException(e);
		}
	}
	
	// Verifies the existence of a table according to the given Feed object (FeedId)
	@Override
	public boolean existFeed(String feedId) throws DataAccessException {
		Cursor c = null;
		try{
			String tname = this.getTableName(feedId);
			c = this.databaseHelper.getDataBase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name=?", new String[]{tname});
			// True when the data table exists; the info and unobserved tables are not checked.
			return c.moveToFirst();
		}catch(Exception e){
			throw new DataAccessException(e);
		}finally{
			if(c != null){
				c.close();
			}
		}
	}

	@Override
	public Cursor queryCursor(String subscriberId, String fields, String feedId, String conditions, String order) throws DataAccessException {
		
		Cursor c = null;
		
		StringBuffer sql = new StringBuffer();

		if(fields == null){
			fields = "";
		}
		Vector<String> fieldsVector = StringUtil.splitToVector(fields, ',');
		HashTableFeed columns = this.getColumnsInfo(feedId, fieldsVector);
		if(fields == null || fields.length() == 0){
			int len = columns.getKeys().size();
			for(int i = 0; i<len; i++){
				if(columns.getKeys().get(i) != null){
					fields = fields + ","+columns.getKeys().get(i);
				}
			}
			sql.append("SELECT " + fields.substring(1));
		}else{
			sql.append("SELECT " + fields+ " ");
		}
		String tname = this.getTableName(feedId);
		sql.append(" FROM " + tname+ " ");
		if((conditions != null) && (conditions.length() > 0)){
			sql.append("WHERE " + conditions+ " ");
		}
		if((order != null) && (order.length() > 0)){
			sql.append("ORDER BY " + order);
		}
		
		try{
			StringBuffer q =  new StringBuffer("UPDATE " + tname + this.SUFIX_UNOBSERVED + " SET " + "\"" + this.readLiteral + "\" = 1 ");
			q.append(" WHERE " + this.subscriberIdLiteral+ " = ?");
			if((conditions != null) && (conditions.length() > 0)){
				
				String queryAnidada = " SELECT " + this.rowIdLiteral + " from ( SELECT * "+ " FROM " + tname + " WHERE " +conditions + " ) ";

				q.append(" AND " + this.rowIdLiteral + " in (" + queryAnidada + " )");
			}

			this.databaseHelper.getDataBase().execSQL(q.toString(), new Object[]{subscriberId});
			
			if(columns != null){
				c = this.databaseHelper.getDataBase().rawQuery(sql.toString(), null);
				
			}
		}catch(Exception e){
			throw new DataAccessException(e);
		}
		
		// Null only if the column lookup yielded no table.
		return c;
	}
	
}
