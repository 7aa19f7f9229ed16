/*
 * Holds a DatabaseManager passed to its constructor. Its four methods return fixed values (0,
 * true, null, true) without reading or writing any database.
 */
package com.ixsarix.uniphone.database;

import com.ixsarix.uniphone.wrappers.CcomHistoryItem;

public class ComHistoryStorage 
{

	private DatabaseManager m_DatabaseManager = null;
	
	public ComHistoryStorage()
	{
	}
	
	public ComHistoryStorage(DatabaseManager aDatabaseManager)
	{
		m_DatabaseManager = aDatabaseManager;
	}
	
	public long addComHistoryItem(CcomHistoryItem aComHistoryItem)
	{
		// Not implemented.
		return 0;
	}
	
	public boolean deleteComHistoryItem(long laComHistoryItemId)
	{
		// Not implemented.
		return true;
	}
	
	public CcomHistoryItem getComHistoryItem(long laComHistoryItemId)
	{
		// Not implemented.
		return null;
	}
	
	public boolean updateComHistoryItem(long laComHistoryItemId)
	{
		// Not implemented.
		return true;
	}
}
