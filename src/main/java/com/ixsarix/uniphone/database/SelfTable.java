package com.ixsarix.uniphone.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsarix.uniphone.UniPhoneLog;

/**
 * 
 *
 * Class used to store information of yourself in database
 * 
 * 
 * Be very carefull with adding, removing or modifying the table
 * This class currently assumes this is a single user database, adding more users requires changes to this file
 * 
 * All calls to setMyself() should be synchronized, i.e. they are not thread safe,
 * If a call it to be made to this function, it might be prudent to do it from an aSync task since this
 * will run on the UI thread
 * 
 * TODO make this thread safe
 */
public class SelfTable
{
	private static final String SIP_ADDRESS = "SipAddress";
	/**
	 * Private, so only this class reads or writes the self row.
	 */
	private static final String NAME="SelfTable";
	private static final String ID="ID";
	
	private static final String SELF_NOT_SET_EXCEPTION="Self has not yet been set";
	
	public static void createTable(SQLiteDatabase aDb)
	{
		final String sSql="CREATE TABLE "+NAME
				+"( "
				+ID+" integer primary key autoincrement, "
				+SIP_ADDRESS+" text, FOREIGN KEY ("+SIP_ADDRESS+") REFERENCES "+BuddyTable.NAME+"("+BuddyTable.SIP_ADRESS+")"
				+");";
		aDb.execSQL(sSql);
		UniPhoneLog.d("SelfTable", "Created SelfTable");
	}

	/**
	 * Return myself in the database
	 * @param aDb
	 * @return the sip address of myself, or null if there is no row in the database
	 * @throws Exception Throws exception if the query returns no cursor
	 */
	public static String getMyself(SQLiteDatabase aDb) throws Exception
	{
		// Only the row with ID 1 is read, which setMyself ensures holds the only entry. The quoted
		// '1' still matches because the integer column's affinity converts it.
		final String sSql="SELECT "+SIP_ADDRESS+" FROM "+NAME
				+" WHERE "+ID+"='1';";
		Cursor aCursor = aDb.rawQuery(sSql, null);
		String sSipAddress = null;
		if(aCursor==null)
		{
			throw new Exception(SELF_NOT_SET_EXCEPTION);
		}
		// An empty table leaves the result null.
		if(aCursor.moveToFirst())
		{
			sSipAddress=aCursor.getString(0);
		}
		aCursor.close();
		return sSipAddress;
	}
	/**
	 * Method to set a new myself.
	 * Will drop the table and create a new one, previous information will be lost
	 */
	public static void setMyself(SQLiteDatabase aDb, String saSipAddress)
	{
		// Dropping the table also drops its autoincrement counter, so the single insert below
		// lands at ID 1, the row getMyself reads.
		final String sSql="DROP TABLE "+NAME+";";
		aDb.execSQL(sSql);
		SelfTable.createTable(aDb);
		ContentValues values = new ContentValues();
		values.put(SIP_ADDRESS, saSipAddress);
		
		//assuming we only store one person, it not really clear where the row is placed
		aDb.insert(NAME, null, values);
	}
}
