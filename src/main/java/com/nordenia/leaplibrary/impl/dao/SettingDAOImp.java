/*
 * Stores a profile's settings in the Settings table, one row per application, key and
 * subscriberId, which together form the primary key. Reads build Setting objects through a
 * throwaway Profile's createSettingVO factory. save replaces a subscriber's settings wholesale by
 * deleting them and then inserting the given list.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.Setting;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

class SettingDAOImp  implements SettingDAO 
{
	private static final String TABLE_NAME ="Settings";
	
	private DataBaseHelper databaseHelper;
	
	public SettingDAOImp()
	{
		databaseHelper = DataBaseHelper.getInstance();
	}
	
	@Override
	public void create() throws DataAccessException 
	{
		try 
		{	
			// subscriberId references Profiles, so ProfileDAOImp creates this table after Profiles
			// and drops it before.
			databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (application TEXT , key TEXT, value TEXT , type TEXT , "+
					"subscriberId TEXT, PRIMARY KEY (application , key , subscriberId) , FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)) "
					);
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
			databaseHelper.getDataBase().execSQL("DROP TABLE "+TABLE_NAME);
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}				
	}
	
	@Override
	public List<Setting> findBySubscriberId(String subscriberId)
			throws DataAccessException  
	{
		List<Setting> answer = new ArrayList<Setting>();
				
		Cursor c = null;
		
		try 
		{
			c = databaseHelper.getDataBase().rawQuery("SELECT "+getSelectFields()+" FROM "+TABLE_NAME+" WHERE subscriberId=?", new String[]{subscriberId});
						
			// Serves only as a factory for Setting instances; its own fields are never read.
			Profile tempProfile =  new Profile(); 
			
			// No matching rows leave the list empty.
			while (c.moveToNext())
			{
				Setting setting = (Setting) tempProfile.createSettingVO();
				setting.application = c.getString(0);
				setting.key = c.getString(1);
				setting.value = c.getString(2);
				// Only the first four columns are mapped; the subscriberId column at index 4 is
				// not copied onto the Setting.
				setting.type = c.getString(3);
				answer.add(setting);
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
	public void removeAll() throws DataAccessException 
	{
		try 
		{
			databaseHelper.getDataBase().execSQL("DELETE FROM "+TABLE_NAME);
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}				
	}
	
	@Override
	public void removeBySubscriberId(String subscriberId)
			throws DataAccessException {
		try 
		{
			databaseHelper.getDataBase().delete(TABLE_NAME, "subscriberId=?", new String[]{subscriberId}) ;					
		} 
		catch (Exception e) 
		{
			throw new DataAccessException(e);
		}
		
	}

	@Override
	public void save(List<Setting> settings, String subscriberId)
			throws DataAccessException {
		
		// Deleting first makes save a full replacement, so an empty list leaves the subscriber
		// with no settings.
		this.removeBySubscriberId(subscriberId);
		
		Cursor c = null;
		
		for (Setting setting : settings) 
		{
			try 
			{
				ContentValues values = new ContentValues();
				values.put("application", setting.application);
				values.put("key", setting.key);
				values.put("value", setting.value);
				values.put("type", setting.type);
				values.put("subscriberId", subscriberId);
				
				// SQLiteDatabase.insert returns -1 instead of throwing on a constraint conflict. A
				// second entry with the same application and key is therefore not stored, and the
				// loop goes on.
				databaseHelper.getDataBase().insert(TABLE_NAME, null, values) ;
				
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
	}
	
	private String getSelectFields()
	{
		String answer = "";
		answer += "application, ";
		answer += "key, ";
		answer += "value, ";
		answer += "type, ";
		answer += "subscriberId";
		return answer;
	}
}
