/*
 * Reads and writes Profile records in the Profiles SQLite table through the shared DataBaseHelper
 * database, and carries each operation on to four child DAOs for settings, extensions, subscribed
 * accounts and hashed passwords, all keyed by subscriberId. Lookups select a fixed column list and
 * map each row by position in find(Cursor), which then loads the child lists. save inserts or
 * updates the profile row and then hands each child list to its DAO. remove, removeAll and drop
 * handle the child tables before Profiles, while create builds Profiles before them.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileDAOImp  implements ProfileDAO 
{

	/**
	 * Booleans are stored as these two strings. Reading treats only a case-insensitive match of
	 * TRUE as true, so FALSE or any other text reads as false.
	 */
	private final String boolean_true = "TRUE";
	private final String boolean_false = "FALSE";
	/**
	 * One pattern serves both writing and parsing, so dates round-trip at one-second precision.
	 * dateOfBirth is stored with a time part too, e.g. 1990-05-01 00:00:00.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	
	
	private final String TABLE_NAME ="Profiles";
	
	private DataBaseHelper databaseHelper;
	
	public ProfileDAOImp()
	{
		databaseHelper = DataBaseHelper.getInstance();
	}

	@Override
	public int getNumProfiles() throws DataAccessException 
	{
		int answer = 0;
		Cursor c = null;
		
		try 
		{
			// COUNT(subscriberId) counts only rows whose subscriberId is not null. An aggregate
			// always yields one row, so an empty table gives 0.
			c = databaseHelper.getDataBase().rawQuery("SELECT COUNT(subscriberId) FROM "+TABLE_NAME , null);
			
			if (c.moveToFirst())
			{
				answer = c.getInt(0);
			}
		} 
		catch (Exception e) 
		{
			// Any failure, SQL or otherwise, reaches callers only as a DataAccessException with
			// the cause attached.
			throw new DataAccessException(e);
		}
		finally
		{
		    if (c != null)
		       c.close();
		}
		return answer;
	}
	
	/**
	 * Maps the cursor's current row to a Profile by column position, so indices 0 to 19 must
	 * follow the order built in getSelectFields. The caller positions the cursor and closes it.
	 */
	private Profile find(Cursor c) throws ParseException, DataAccessException
	{
		Profile subscriber = new Profile();
		subscriber.subscriberId = c.getString(0);
		// Column 1 is the table's updateAt column. Text that does not fit the yyyy-MM-dd HH:mm:ss
		// pattern throws ParseException, which the public finders wrap.
		subscriber.updatedAt = dateFormat.parse(c.getString(1));
		subscriber.firstName = c.getString(2);
		subscriber.lastName = c.getString(3);
		subscriber.mobilePhone = c.getString(4);
		subscriber.homePhone = c.getString(5);
		subscriber.email = c.getString(6);
		subscriber.dateOfBirth = dateFormat.parse(c.getString(7));
		subscriber.emergencyContactName = c.getString(8);
		subscriber.emergencyContactEmail = c.getString(9);
		subscriber.emergencyContactPhone = c.getString(10);
		subscriber.gender = c.getString(11);
		subscriber.language = c.getString(12);
		subscriber.primaryZIP = c.getString(13);
		subscriber.requiresOTP = c.getString(14).compareToIgnoreCase(boolean_true) == 0 ? true : false;
		subscriber.requiresPwdChange = c.getString(15).compareToIgnoreCase(boolean_true) == 0 ? true : false;
		subscriber.rememberPin = c.getString(16).compareToIgnoreCase(boolean_true) == 0 ? true : false;
		// These three columns hold an empty string when the saved field was null, so after a save
		// and reload they come back as empty strings, not null.
		subscriber.anonymousId =c.getString(17);
		subscriber.accountCode =c.getString(18);
		subscriber.applicationCode =c.getString(19);
		
		SettingDAO settingDao = new SettingDAOImp();
		
		ExtensionsDAO extensionsDao = new ExtensionsDAOImp();
		
		SubscribedAccountsDAO subscribedAccountsDao = new SubscribedAccountsDAOImp();

		HashedPasswordsDAO hashedPasswordsDao = new HashedPasswordsDAOImp();

		// Each mapped row costs four more queries, one per child table, so findAll over n profiles
		// runs 1 + 4n queries, e.g. 3 profiles give 13.
		subscriber.settings = settingDao.findBySubscriberId(subscriber.subscriberId);
		subscriber.extensions = extensionsDao.findBySubscriberId(subscriber.subscriberId);
		subscriber.subscribedAccounts = subscribedAccountsDao.findBySubscriberId(subscriber.subscriberId);
		subscriber.hashedPasswords = hashedPasswordsDao.findBySubscriberId(subscriber.subscriberId);
		
		return subscriber;
		
	}
	
	@Override
	public Profile find(String subscriberId) throws DataAccessException 
	{
		Profile answer = null;
		Cursor c = null;
		
		try 
		{
			// subscriberId is not declared unique in the table, so only the first matching row is
			// mapped. No match leaves the result null.
			c = databaseHelper.getDataBase().rawQuery("SELECT "+getSelectFields()+" FROM "+TABLE_NAME+" WHERE subscriberId=?" , new String[]{subscriberId});
			
			if (c.moveToFirst())
			{
				answer = find(c);
			}
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}
		finally
		{
		    if (c != null)
		       c.close();
		}
		return answer;
	}
	
	@Override
	public Profile findByEmail(String email)
			throws DataAccessException {

		Profile answer = null;
		Cursor c = null;
		
		try 
		{
			// Several profiles may share an email, and only the first row returned is mapped.
			c = databaseHelper.getDataBase().rawQuery("SELECT "+getSelectFields()+" FROM "+TABLE_NAME+" WHERE email=?" , new String[]{email});
			
			if (c.moveToFirst())
			{
				answer = find(c);
			}
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}
		finally
		{
		    if (c != null)
		       c.close();
		}
		return answer;
	}
	
	@Override
	public Profile findFirstProfile() throws DataAccessException 
	{
		Profile answer = null;
		Cursor c = null;
		
		try 
		{
			// There is no ORDER BY, so which row SQLite returns first is not fixed. An empty table
			// gives null.
			c = databaseHelper.getDataBase().rawQuery("SELECT "+getSelectFields()+" FROM "+TABLE_NAME+" LIMIT 1", null);
			
			if (c.moveToFirst())
			{
				answer = find(c);
			}
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}
		finally
		{
		    if (c != null)
		       c.close();
		}
		return answer;
	}

	@Override
	public List<Profile> findAll() throws DataAccessException 
	{
		List<Profile> answer = new ArrayList<Profile>();
		
		Cursor c = null;
		
		try 
		{
			c = databaseHelper.getDataBase().rawQuery("SELECT "+getSelectFields()+" FROM "+TABLE_NAME, null);
			
			// moveToNext starts from before the first row, so this loop visits every row. An empty
			// table yields an empty list, never null.
			while (c.moveToNext())
			{
				Profile subscriber = find(c);
				
				answer.add(subscriber);
			}
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}
		finally
		{
		    if (c != null)
		       c.close();
		}
		return answer;
	}

	@Override
	public void save(Profile model) throws DataAccessException 
	{
		Cursor c = null;
		
		try 
		{
			// This existence check decides between insert and update. The cursor is only read here
			// and is closed in the finally block.
			c = databaseHelper.getDataBase().rawQuery("SELECT subscriberId FROM "+TABLE_NAME+" WHERE subscriberId=?", new String[]{model.subscriberId});
			boolean newProfile = !c.moveToFirst();
			
			ContentValues values = new ContentValues();
			
			values.put("subscriberId", model.subscriberId);
			// Some column names differ from the field names (updateAt, primaryZip). They must
			// match the CREATE TABLE statement in create().
			values.put("updateAt", new String(dateFormat.format(model.updatedAt)));
			values.put("firstName", model.firstName);
			values.put("lastName", model.lastName);
			values.put("mobilePhone", model.mobilePhone);
			values.put("homePhone", model.homePhone);
			values.put("email", model.email);
			values.put("dateOfBirth", dateFormat.format(model.dateOfBirth));
			values.put("emergencyContactName", model.emergencyContactName);
			values.put("emergencyContactEmail", model.emergencyContactEmail);
			values.put("emergencyContactPhone", model.emergencyContactPhone);
			values.put("gender", model.gender);
			values.put("language", model.language);
			values.put("primaryZip", model.primaryZIP);
			values.put("requiresOTP", model.requiresOTP ? boolean_true : boolean_false);
			// requiresPwdChange is declared INTEGER in the table. SQLite keeps non-numeric text
			// such as TRUE as text, so it reads back like the other flags.
			values.put("requiresPwdChange", model.requiresPwdChange ? boolean_true : boolean_false);
			values.put("rememberPin", model.rememberPin ? boolean_true : boolean_false);		
			values.put("anonymousId", model.anonymousId == null ? "" : model.anonymousId);
			values.put("accountCode", model.accountCode  == null ? "" : model.accountCode);
			values.put("applicationCode", model.applicationCode == null ? "" : model.applicationCode);
			
			if (newProfile)
			{
				databaseHelper.getDataBase().insert(TABLE_NAME, null, values) ;
			}
			else
			{
				// The update rewrites every column, subscriberId included, on all rows that carry
				// this id.
				databaseHelper.getDataBase().update(TABLE_NAME, values, "subscriberId=?", new String[]{model.subscriberId}) ;
			}
			
			SettingDAO settingDao = new SettingDAOImp();
			
			ExtensionsDAO extensionsDao = new ExtensionsDAOImp();
			
			SubscribedAccountsDAO subscribedAccountsDao = new SubscribedAccountsDAOImp();
		
			HashedPasswordsDAO hashedPasswordsDao = new HashedPasswordsDAOImp();
			
			// Child lists go to their DAOs after the profile row exists. The settings and
			// subscribed-account DAOs delete the subscriber's old rows first, so the saved lists
			// replace what was stored.
			extensionsDao.save(model.extensions, model.subscriberId);
			settingDao.save(model.settings, model.subscriberId);
			subscribedAccountsDao.save(model.subscribedAccounts, model.subscriberId);
			hashedPasswordsDao.save(model.hashedPasswords, model.subscriberId);						
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}
		finally
		{
		    if (c != null)
		       c.close();
		}
	}

	@Override
	public void remove(String subscriberId) throws DataAccessException 
	{
		try 
		{
			SettingDAO settingDao = new SettingDAOImp();
			
			ExtensionsDAO extensionsDao = new ExtensionsDAOImp();
			
			SubscribedAccountsDAO subscribedAccountsDao = new SubscribedAccountsDAOImp();
		
			HashedPasswordsDAO hashedPasswordsDao = new HashedPasswordsDAOImp();
			
			// Child rows are deleted before the profile row, so no child row referencing
			// Profiles(subscriberId) is left pointing at a removed profile.
			settingDao.removeBySubscriberId(subscriberId);
						
			extensionsDao.removeBySubscriberId(subscriberId);
			
			subscribedAccountsDao.removeBySubscriberId(subscriberId);
			
			hashedPasswordsDao.removeBySubscriberId(subscriberId);
			
			// Deleting an id that is not present changes nothing and raises no error.
			databaseHelper.getDataBase().delete(TABLE_NAME, "subscriberId=?", new String[]{subscriberId}) ;						
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}		
	}

	@Override
	public void removeAll() throws DataAccessException 
	{
		try 
		{
			SettingDAO settingDao = new SettingDAOImp();
			
			ExtensionsDAO extensionsDao = new ExtensionsDAOImp();
			
			SubscribedAccountsDAO subscribedAccountsDao = new SubscribedAccountsDAOImp();
		
			HashedPasswordsDAO hashedPasswordsDao = new HashedPasswordsDAOImp();
			
			settingDao.removeAll();
						
			extensionsDao.removeAll();
			
			subscribedAccountsDao.removeAll();
			
			hashedPasswordsDao.removeAll();
			
			// Clears the rows but keeps the table, unlike drop().
			databaseHelper.getDataBase().execSQL("DELETE FROM "+TABLE_NAME);
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}				
	}
	
	@Override
	public void drop() throws DataAccessException 
	{		
		try 
		{	
			SettingDAO settingDao = new SettingDAOImp();
			
			ExtensionsDAO extensionsDao = new ExtensionsDAOImp();
			
			SubscribedAccountsDAO subscribedAccountsDao = new SubscribedAccountsDAOImp();
		
			HashedPasswordsDAO hashedPasswordsDao = new HashedPasswordsDAOImp();

			// DROP TABLE has no IF EXISTS, so a missing table throws and stops the sequence there.
			// The child tables go first and Profiles goes last.
			settingDao.drop();						
			extensionsDao.drop();
			subscribedAccountsDao.drop();
			hashedPasswordsDao.drop();

			
			databaseHelper.getDataBase().execSQL("DROP TABLE "+TABLE_NAME);
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}				
	}
	
	@Override
	public void create() throws DataAccessException 
	{
		try 
		{	
			SettingDAO settingDao = new SettingDAOImp();
			
			ExtensionsDAO extensionsDao = new ExtensionsDAOImp();
			
			SubscribedAccountsDAO subscribedAccountsDao = new SubscribedAccountsDAOImp();
		
			HashedPasswordsDAO hashedPasswordsDao = new HashedPasswordsDAOImp();
			
			// IF NOT EXISTS makes repeated calls harmless. Profiles is created before the child
			// tables, whose definitions reference Profiles(subscriberId).
			databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (subscriberId TEXT, updateAt TEXT "+
					", firstName TEXT, lastName TEXT, mobilePhone TEXT, homePhone TEXT, email TEXT, dateOfBirth TEXT, emergencyContactName TEXT, emergencyContactEmail TEXT, emergencyContactPhone TEXT,"+
			        "gender TEXT, language TEXT, primaryZip TEXT, requiresOTP TEXT, requiresPwdChange INTEGER, rememberPin TEXT, "+
					"anonymousId TEXT "+
					", accountCode TEXT "+
					", applicationCode TEXT"+
					")");

			settingDao.create();						
			extensionsDao.create();
			subscribedAccountsDao.create();
			hashedPasswordsDao.create();
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}						
	}	
	
	/**
	 * Builds the comma-separated list of the 20 columns that every profile SELECT uses. Its order
	 * is the index contract for find(Cursor).
	 */
	private String getSelectFields()
	{
		String answer = "";
		answer += "subscriberId, ";
		answer += "updateAt, ";
		answer += "firstName, ";
		answer += "lastName, ";
		answer += "mobilePhone, ";
		answer += "homePhone, ";
		answer += "email, ";
		answer += "dateOfBirth, ";		
		answer += "emergencyContactName, ";
		answer += "emergencyContactEmail, ";
		answer += "emergencyContactPhone, ";
		answer += "gender, ";
		answer += "language, ";
		answer += "primaryZip, ";
        answer += "requiresOTP, ";
		answer += "requiresPwdChange, ";
        answer += "rememberPin, ";
		answer += "anonymousId, ";
		answer += "accountCode, ";
		answer += "applicationCode";
		return answer;
	}
}
