/*
 * Manages five list tables (black, white, pending incoming, pending outgoing and revoked). Each
 * table holds SIP addresses that reference rows in BuddyTable. Callers name a list by an integer
 * code, which convertListIntegerToTableName turns into a table name. appendToList first removes
 * the address from all five lists, so an address added only through it sits in at most one list.
 * Reading a list joins it with BuddyTable and builds buddies through
 * BuddyTable.createCbuddyFromCursorInput. clearList deletes the listed buddies from BuddyTable as
 * well.
 */
package com.ixsarix.uniphone.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyVector;

/**
 * 
 *
 * Generic list for storing and searching for lists
 * 
 * 
 * The code is assuming that there will be only one user in the db, i.e. as long as 
 * the SelfTable only gets one row, this list won't need a column specifying id
 */
public class GenericBuddyList
{
	/**
	 * Codes 0 to 4 select a list table.
	 */
	public static final int eRcsListTypeBlacklist=0;
	public static final int eRcsListTypeWhitelist=1;
	public static final int eRcsListTypePendingIncommingList=2;
	public static final int eRcsListTypePendingOutgoingList=3;
	public static final int eRcsListTypeRevokedList=4;
	/**
	 * Not a list itself: the exclusive upper bound used when looping over every list.
	 */
	public static final int eRcsListTypeEndOfList=5;
	
	public static final String BLACKLIST="BlackList";
	public static final String WHITELIST="WhiteList";
	public static final String PENDINGINCOMINGLIST="PendingIncomingList";
	public static final String PENDINGOUTGOINGLIST="PendingOutgoingList";
	public static final String REVOKEDLIST="RevokedList";
	

	private static final String SIP_ADDRESS = "SipAddress";
	private static final String ID="ID";
	private static final String LOG_TAG="GenericBuddyList";
	
	/**
	 * Adds a buddy to a list
	 * @param aDb
	 * @param saTableName
	 * @param saSipAddress
	 */
	public static void appendToList(SQLiteDatabase aDb, String saTableName, String saSipAddress)
	{
		// Removing the address from every list first moves a buddy rather than duplicating it. An
		// address in the white list that is appended to the black list ends up only in the black
		// list.
		removeFromAnyList(aDb, saSipAddress);
		ContentValues values = new ContentValues();
		values.put(SIP_ADDRESS, saSipAddress);
		aDb.insert(saTableName, null, values);
		UniPhoneLog.d(LOG_TAG, "append sip address: "+saSipAddress
				+"to table: "+saTableName);
		
	}
	
	/**
	 * Clears a list
	 * @param aDb
	 * @param saTableName
	 */
	public static void clearList(SQLiteDatabase aDb, String saTableName)
	{
		// Wraps the three deletes in one transaction so that they are committed together.
		aDb.beginTransaction();
		
		//delete buddies from buddylist
		String sSql="DELETE FROM "
				+BuddyTable.NAME
				+" WHERE "
				+BuddyTable.SIP_ADRESS
				+" IN (SELECT "
				+SIP_ADDRESS
				+" FROM "+saTableName+");";
		// This must run before the list is emptied, because the subquery reads the list's
		// addresses to decide which buddies to delete.
		aDb.execSQL(sSql);
		
		//remove links from list
		sSql = "DELETE FROM "+saTableName+";";
		aDb.execSQL(sSql);
		
		//reset autoincrement index
		sSql = "delete from sqlite_sequence where name='"+saTableName+"';";
		// sqlite_sequence holds the last autoincrement value per table. Removing the entry makes
		// new IDs in this list start again at 1.
		aDb.execSQL(sSql);
		
		aDb.setTransactionSuccessful();
		aDb.endTransaction();
	}
	
	public static String convertListIntegerToTableName(final int naListType)
	{
		String sTableName=null;
		// Any code outside 0 to 4, including eRcsListTypeEndOfList, matches no case and yields
		// null.
		switch(naListType)
		{
			case eRcsListTypeBlacklist:
			{
				sTableName=BLACKLIST;
				break;
			}
			case eRcsListTypeWhitelist:
			{
				sTableName=WHITELIST;
				break;
			}
			case eRcsListTypePendingIncommingList:
			{
				sTableName=PENDINGINCOMINGLIST;
				break;
			}
			case eRcsListTypePendingOutgoingList:
			{
				sTableName=PENDINGOUTGOINGLIST;
				break;
			}
			case eRcsListTypeRevokedList:
			{
				sTableName=REVOKEDLIST;
				break;
			}

		}
		
		return sTableName;
	}
	
	public static void createTable(SQLiteDatabase aDb, String saTableName)
	{
		// IDs autoincrement in insertion order. SipAddress is declared as a foreign key to
		// BuddyTable's address column.
		final String sSql="CREATE TABLE "+saTableName
				+"( "
				+ID+" integer primary key autoincrement, "
				+SIP_ADDRESS+" text, FOREIGN KEY ("+SIP_ADDRESS+") REFERENCES "+BuddyTable.NAME+"("+BuddyTable.SIP_ADRESS+")"
				+");";
		aDb.execSQL(sSql);
		UniPhoneLog.d("SelfTable", "Created"+saTableName);
	}
	
	public static CbuddyVector getBuddiesFromList(SQLiteDatabase aDb, int naListType)
	{
		CbuddyVector aReturnVector=new CbuddyVector();
		final String saTableName=convertListIntegerToTableName(naListType);
		// The selected columns follow the order BuddyTable's cursor position constants expect.
		// There is no ORDER BY, so row order is whatever SQLite returns.
		String sSql="SELECT "
				+BuddyTable.SIP_ADRESS+", "
				+BuddyTable.SIP_USER_NAME+", "
				+BuddyTable.SIP_DISPLAY_NAME+", "
                +BuddyTable.FAVORITE_URL+", "
                +BuddyTable.GROUP+", "
                +BuddyTable.GROUP_ID
				+" FROM "
				+BuddyTable.NAME
				+" JOIN "+saTableName
				+" ON "+saTableName+"."+SIP_ADDRESS+"="+BuddyTable.NAME+"."+BuddyTable.SIP_ADRESS
				+";";
		System.out.println("SQL: "+sSql);
		Cursor aCursor = aDb.rawQuery(sSql, null);
		// An empty list, or a null cursor, gives an empty vector rather than null.
		if(aCursor != null)
		{
			if(aCursor.moveToFirst())
			{
				do
				{
					Cbuddy aBuddy=BuddyTable.createCbuddyFromCursorInput(aCursor);
					aReturnVector.addBuddy(aBuddy);
				}
				while(aCursor.moveToNext());
			}
			aCursor.close();
		}
		return aReturnVector;
	}
	
	public static void removeFromAnyList(SQLiteDatabase aDb, String saSipAddress)
	{
		// Runs one delete per list type, 0 through 4.
		for(int i=0;i<eRcsListTypeEndOfList;i++)
		{
			removeFromList(aDb, convertListIntegerToTableName(i), saSipAddress);
		}
	}
	
	public static void removeFromList(SQLiteDatabase aDb, String saTableName, String saSipAddress)
	{
		// Deletes every row for that address in the table, not just the first.
		String sSql="DELETE FROM "+saTableName+" WHERE "+SIP_ADDRESS+"=?;";
		aDb.execSQL(sSql, new Object[]{String.valueOf(saSipAddress)});
	}
	
	
}
