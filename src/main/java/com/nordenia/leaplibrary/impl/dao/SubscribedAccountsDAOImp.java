/*
 * Stores the accounts a subscriber belongs to in the SubscribedAccounts table, keyed by
 * accountCode and subscriberId, with the active flag written as TRUE or FALSE text.
 * findBySubscriberId maps rows back to SubscribedAccount objects created through a Profile factory
 * method. save replaces a subscriber's rows with the given list.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

class SubscribedAccountsDAOImp implements SubscribedAccountsDAO
{

	private static final String TABLE_NAME ="SubscribedAccounts";
	
	private DataBaseHelper databaseHelper;
	
	public SubscribedAccountsDAOImp()
	{
		databaseHelper = DataBaseHelper.getInstance();
	}
	
	@Override
	public void create() throws DataAccessException 
	{
		try 
		{	
			// The column is spelled corporatedId while the object field is corporateId. Both names
			// must stay as they are for reads and writes to line up.
			databaseHelper.getDataBase().execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( accountCode TEXT, corporatedId TEXT "+
					", active TEXT , subscriberId TEXT, PRIMARY KEY (accountCode, subscriberId) , FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId))");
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
	public List<SubscribedAccount> findBySubscriberId(String subscriberId)
			throws DataAccessException 
	{
		List<SubscribedAccount> answer = new ArrayList<SubscribedAccount>();
		
		Cursor c = null;
		
		try 
		{
			c = databaseHelper.getDataBase().rawQuery("SELECT "+getSelectFields()+" FROM "+TABLE_NAME+" WHERE subscriberId=?", new String[]{subscriberId});
			
			Profile tempProfile =  new Profile(); 
			
			while (c.moveToNext())
			{
				SubscribedAccount subscribedAccount = (SubscribedAccount) tempProfile.createSubscribedAccountVO();
				
				subscribedAccount.accountCode = c.getString(0);
				subscribedAccount.corporateId = c.getString(1);
				// Only a case-insensitive TRUE counts as active; anything else reads as inactive.
				subscribedAccount.active = c.getString(2).compareToIgnoreCase("TRUE") == 0 ? true : false;
				answer.add(subscribedAccount);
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
	public void removeBySubscriberId(String subscriberId) throws DataAccessException 
	{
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
	public void save(List<SubscribedAccount> subscribedAccounts,	String subscriberId) throws DataAccessException 
	{
		// After this delete the table has no rows for the subscriber, so the existence check below
		// only finds a row written earlier in this same loop.
		this.removeBySubscriberId(subscriberId);
		
		Cursor c = null;
		
		for (SubscribedAccount subscribedAccount : subscribedAccounts) 
		{
			try 
			{
				c = databaseHelper.getDataBase().rawQuery("SELECT subscriberId FROM "+TABLE_NAME+" WHERE subscriberId=? and accountCode=?", new String[]{subscriberId, subscribedAccount.accountCode});
				// This is true for the first occurrence of each accountCode. A repeat takes the
				// update branch, so the last entry wins: A active followed by A inactive stores A
				// as inactive.
				boolean newProfile = !c.moveToFirst();
				
				ContentValues values = new ContentValues();
				values.put("accountCode", subscribedAccount.accountCode);
				values.put("corporatedId", subscribedAccount.corporateId);
				values.put("active", subscribedAccount.active ? "TRUE" : "FALSE");
				values.put("subscriberId", subscriberId);
				
				if (newProfile)
				{
					databaseHelper.getDataBase().insert(TABLE_NAME, null, values) ;
				}
				else
				{
					databaseHelper.getDataBase().update(TABLE_NAME, values, "subscriberId=? and accountCode=?", new String[]{subscriberId, subscribedAccount.accountCode}) ;
				}
				
			} 
			catch (Exception e) 
			{
				throw new DataAccessException(e);
			}
			finally
			{
			    // The cursor is replaced on every pass, so it is closed at the end of each pass
			    // rather than after the loop.
			    if (c != null)
			       c.close();
			}
		}
		
	}	
	
	/**
	 * The order fixes the indices read in findBySubscriberId: accountCode at 0, corporatedId at 1,
	 * active at 2.
	 */
	private String getSelectFields()
	{
		String answer = "";
		answer += "accountCode, ";
		answer += "corporatedId, ";
		answer += "active, ";
		answer += "subscriberId";
		return answer;
	}

}
