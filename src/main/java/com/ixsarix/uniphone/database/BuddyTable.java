/*
 * Creates the buddy table and reads and writes single rows in it, keyed by SIP address. addBuddy
 * inserts through ContentValues. getBuddyFromAddress and GenericBuddyList.getBuddiesFromList both
 * select six columns in a fixed order and turn each row into a Cbuddy through
 * createCbuddyFromCursorInput, so the two queries and the cursor position constants must stay in
 * step. Presence is never stored: every Cbuddy read back gets a new empty CbuddyPresence.
 */
package com.ixsarix.uniphone.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyInfo;
import com.ixsarix.uniphone.wrappers.CbuddyPresence;

/**
 * 
 *
 * Class used to create and communicate with Buddy table in database
 * All communication with database is using the SQLiteDatabase object
 * 
 * Be very carefull with adding, removing or modifying the table. 
 */
public class BuddyTable 
{

	private static final String LOG_TAG="BuddyTable";
	/**
	 * SQLiteDatabase.insert returns -1 when the row could not be inserted.
	 */
	private static final int INVALID_ROW= -1;
	private static final String BUDDY_DOES_NOT_EXIST_1 = "Buddy with address: ";
	private static final String BUDDY_DOES_NOT_EXIST_2 = " did not exist in DB";
	
	/**
	 * These indexes follow the column order of the SELECT in getBuddyFromAddress and
	 * GenericBuddyList.getBuddiesFromList: address 0, user name 1, display name 2, favourite URL
	 * 3, group 4, group id 5.
	 */
	private static final int SIP_ADDRESS_CURSOR_POSITION=0;
	private static final int SIP_USERNAME_CURSOR_POSITION=1;
	private static final int DISPLAY_NAME_CURSOR_POSITION=2;
	private static final int FAVORITE_LINK_CURSOR_POSITION=3;
	private static final int GROUP_CURSOR_POSITION=4;
	private static final int GROUP_ID_CURSOR_POSITION=5;
	
	public static final String NAME="BuddyTable";
	public static final String SIP_ADRESS = "SipAdress";
	public static final String SIP_USER_NAME = "UserName";
	public static final String SIP_DISPLAY_NAME = "DisplayName";
	
	public static final String FAVORITE_URL = "FavoriteUrl";
	public static final String GROUP = "GroupName";
	public static final String GROUP_ID = "GroupIdName";
	
	public static final String CONTACT_ID ="ContactID";
	
	/**
	 * Method to add a buddy to DB
	 * @param aDb
	 * @param aBuddy 
	 */
	public static void addBuddy(SQLiteDatabase aDb, Cbuddy aBuddy)
	{	
		ContentValues values = new ContentValues();
		values.put(SIP_ADRESS, aBuddy.getSipAddress());
		values.put(SIP_USER_NAME, aBuddy.getUserName());
		values.put(SIP_DISPLAY_NAME, aBuddy.getDisplayName());
		
		values.put(FAVORITE_URL, aBuddy.getBuddyInfo().getFavoriteLink());
		values.put(GROUP, aBuddy.getBuddyInfo().getGroup());
		values.put(GROUP_ID, aBuddy.getBuddyInfo().getGroupId());
	
		// SipAdress is the primary key, so adding an address that is already stored fails here.
		// The existing row stays unchanged and no exception reaches the caller, only a log line.
		long lRowId = aDb.insert(NAME, null, values);
		if(lRowId==INVALID_ROW)
		{
			UniPhoneLog.d(LOG_TAG, "Buddy with address: "+aBuddy.getSipAddress()+" already exists in database, ignore");
		}
	}
	
	/**
	 * Expects the cursor to already sit on a row with the six columns in the order of the position
	 * constants.
	 */
	public static Cbuddy createCbuddyFromCursorInput(Cursor aCursor)
	{
		String sSipAdress = aCursor.getString(SIP_ADDRESS_CURSOR_POSITION);
		String sUserName = aCursor.getString(SIP_USERNAME_CURSOR_POSITION);
		String sDisplayName = aCursor.getString(DISPLAY_NAME_CURSOR_POSITION);
		String sFavoriteUrl = aCursor.getString(FAVORITE_LINK_CURSOR_POSITION);
		String sGroup = aCursor.getString(GROUP_CURSOR_POSITION);
		String sGroupId = aCursor.getString(GROUP_ID_CURSOR_POSITION);
		
		CbuddyInfo aBuddyInfo = new CbuddyInfo(sFavoriteUrl, sGroup, sGroupId);
		// Presence has no column, so a fresh CbuddyPresence is attached to each buddy built from a
		// row.
		CbuddyPresence aBuddyPresence = new CbuddyPresence();
				
		Cbuddy aBuddy = new Cbuddy(sSipAdress, sUserName, sDisplayName,aBuddyInfo,aBuddyPresence);
		return aBuddy;
	}
	
	public static void createTable(SQLiteDatabase aDb)
	{
		// The address is the primary key. ContactID is created here but is not written by addBuddy
		// or updateBuddy.
		final String sSql="create table "+NAME
				+"( "
				+SIP_ADRESS+" text primary key,"
				+SIP_USER_NAME+" text,"
				+SIP_DISPLAY_NAME+" text,"
				+FAVORITE_URL + " text,"
				+GROUP + " text,"
				+GROUP_ID + " ,"
				+CONTACT_ID + " text"
				+");";
		aDb.execSQL(sSql);
		UniPhoneLog.d("PersonTableCreator", "Created Person table");
	}
	
	
	public static void deleteBuddy(SQLiteDatabase aDb,final String saSipAddress)
	{
		final String sSql="DELETE FROM "
				+NAME
				+" WHERE "
				+SIP_ADRESS
				+"=?;";
		// Deleting an address with no row does nothing and raises no error.
		aDb.execSQL(sSql, new Object[]{String.valueOf(saSipAddress)});
	}
	

	/**
	 * Returns true only when a row for the address was read. Both "no row" and any exception from
	 * the lookup give false.
	 */
	public static boolean doesBuddyExist(SQLiteDatabase aDb, String saSipAddress)
	{
		boolean bReturnValue = false;
		try
		{
			bReturnValue = getBuddyFromAddress(aDb, saSipAddress) != null;
		}
		catch(Exception e)
		{
			//nothing to do at a exception here
		}
		
		return bReturnValue;
	}
	
	public static Cbuddy getBuddyFromAddress(SQLiteDatabase aDb,String saSipAddress) throws Exception
	{
		final String sSql="SELECT "+SIP_ADRESS+", "+SIP_USER_NAME+", "+SIP_DISPLAY_NAME+","
				+FAVORITE_URL+", "+GROUP+", "+GROUP_ID+" FROM "+NAME
				+" WHERE "
				+SIP_ADRESS
				+"=?;";
		System.out.println(sSql);
		Cursor aCursor = aDb.rawQuery(sSql, new String[]{String.valueOf(saSipAddress)});
		Cbuddy aBuddy =null;
		
		// Only a null cursor throws. A valid query that finds no row falls through and returns
		// null.
		if(aCursor==null)
		{
			throw new Exception(BUDDY_DOES_NOT_EXIST_1+saSipAddress+BUDDY_DOES_NOT_EXIST_2);
		}
		
		// The address is the primary key, so at most one row can match and only the first is read.
		if(aCursor.moveToFirst()) 
		{	
			aBuddy = createCbuddyFromCursorInput(aCursor);
			
		}
		aCursor.close();
		return aBuddy;
		
	}
	
	public static void updateBuddy(SQLiteDatabase aDb,Cbuddy aBuddy) throws Exception
	{ 
		getBuddyFromAddress(aDb,aBuddy.getSipAddress());
		
		// Only the address, user name and display name are rewritten. Favourite URL, group and
		// group id keep their stored values. The WHERE uses the same address, so the key itself
		// does not change.
		final String sSql="UPDATE "+NAME+" SET "
					+SIP_ADRESS+"=?"
					+" , "+ SIP_USER_NAME+"=?"
					+" , "+SIP_DISPLAY_NAME+"=? "
					+"WHERE "+SIP_ADRESS+"=?;";
		// A null getter value is stored as the text "null" because of String.valueOf.
		aDb.execSQL(sSql, new Object[]{
				String.valueOf(aBuddy.getSipAddress()),
				String.valueOf(aBuddy.getUserName()),
				String.valueOf(aBuddy.getDisplayName()),
				String.valueOf(aBuddy.getSipAddress())});
		
	}
	

}
