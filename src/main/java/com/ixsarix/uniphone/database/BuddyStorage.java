/*
 * Gives callers one static entry point for stored buddies, list membership, the self entry and
 * per-list etags. Each method picks a database with getDatabase and passes it to BuddyTable,
 * GenericBuddyList or SelfTable. Etags are kept outside the database, as string preferences of the
 * running UniPhoneService, keyed by the list's table name. List types are the integer codes from
 * GenericBuddyList.
 */
package com.ixsarix.uniphone.database;

import android.database.sqlite.SQLiteDatabase;

import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyVector;

/**
 * Single interface for storing/receiving Buddies to/from DB
 *
 */
public class BuddyStorage 
{
	/**
	 * Static, so a database handed to any constructor is shared by every static call that follows.
	 */
	private static SQLiteDatabase m_Database = null;
	
	public BuddyStorage()
	{
	}
	
	/**
	 * Even though this is a constructor, it overwrites the shared static field for all callers.
	 */
	public BuddyStorage(SQLiteDatabase aDatabase)
	{
		m_Database = aDatabase;
	}
	
	/*
	 * Static methods from here on
	 */
	public static void addBuddy(Cbuddy aBuddy)
	{
		BuddyTable.addBuddy(getDatabase(), aBuddy);
	}
	
	public static void appendBuddyToList(final int naListType, final String saSipAddress)
	{
		// An unknown list type maps to a null table name.
		final String saTableName=GenericBuddyList.convertListIntegerToTableName(naListType);
		GenericBuddyList.appendToList(getDatabase(), saTableName, saSipAddress);
	}
	
	public static void clearBuddyStorage()
	{	
		// The database is closed before its file is deleted, and the stored etags are then reset
		// to "" so they do not outlive the deleted data.
		getDatabase().close();
		UniPhoneService.getInstance().deleteDatabase(DatabaseManager.DATABASE_NAME);
		clearEtags();
	}
	
	public static void clearList(final int naListType)
	{
		String sTableName=GenericBuddyList.convertListIntegerToTableName(naListType);
		GenericBuddyList.clearList(getDatabase(), sTableName);
		// The etag for the list is reset to "" once its rows are gone.
		BuddyStorage.setEtagOnList(naListType, "");
		
	}
	
	public static void deleteBuddy(final String saSipAddress)
	{
		// Links in every list are removed first, then the buddy row that those list tables
		// reference.
		GenericBuddyList.removeFromAnyList(getDatabase(), saSipAddress);
		BuddyTable.deleteBuddy(getDatabase(), saSipAddress);
	}
	
	public static CbuddyVector getBuddiesFromList(int naListType)
	{
		return GenericBuddyList.getBuddiesFromList(getDatabase(), naListType);
		
	}
	
	public static Cbuddy getBuddyFromAddress(String saSipAddress) throws Exception
	{
		return BuddyTable.getBuddyFromAddress(getDatabase(), saSipAddress);
	}
	
	public static String getEtagOnList(int naListType)
	{
		// Returns "" when no etag has been stored for the list's table name.
		String sReturnValue=UniPhoneService.getInstance().getStringPreference(GenericBuddyList.convertListIntegerToTableName(naListType), "");
		return sReturnValue;
	}
	
	public static Cbuddy getMyself() throws Exception
	{
		// When no self row exists this address is null. getBuddyFromAddress then binds the text
		// "null", which normally matches no row, so null is returned.
		String sSelfSipAddress = SelfTable.getMyself(getDatabase());
		return getBuddyFromAddress(sSelfSipAddress);
	}
	
	public static void removeBuddyFromList(final int naListType, final String saSipAddress)
	{
		String sTableName=GenericBuddyList.convertListIntegerToTableName(naListType);
		GenericBuddyList.removeFromList(getDatabase(), sTableName, saSipAddress);
	}
	
	public static void setAsMyself(Cbuddy aBuddy)
	{
		SelfTable.setMyself(getDatabase(), aBuddy.getSipAddress());
	}
	
	public static void setEtagOnList(int naListType, String saEtag)
	{
		UniPhoneService.getInstance().setStringPreference(GenericBuddyList.convertListIntegerToTableName(naListType), saEtag);
	}
	
	public static void updateBuddy(Cbuddy aBuddy) throws Exception
	{
		BuddyTable.updateBuddy(getDatabase(), aBuddy);
	}
	
	private static void clearEtags()
	{
		// Covers list types 0 to 4, with eRcsListTypeEndOfList (5) as the exclusive bound.
		for(int i=0; i<GenericBuddyList.eRcsListTypeEndOfList; i++)
		{
			BuddyStorage.setEtagOnList(i, "");
		}
	}
	
	private static SQLiteDatabase getDatabase()
	{
		// Uses the database given to a constructor if there is one, otherwise the service's
		// database.
		return (m_Database != null) ? m_Database : UniPhoneService.getInstance().getDatabase();
	}

}
