package com.ixsarix.uniphone.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsarix.uniphone.UniPhoneLog;

/**
 * 
 *
 * Class used to manage the database.
 * When the database is first created, a call is made to onCreate. This method creates all the tables
 * When the database version changes, a call is made to onUpgrade
 */
public class DatabaseManager extends SQLiteOpenHelper 
{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. onUpgrade changes no
	 * tables.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * BuddyStorage.clearBuddyStorage deletes the file by this name.
	 */
	public static final String DATABASE_NAME = "uniphone.db";
	
	public DatabaseManager(Context aContext) 
	{
		super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Method called when creating the db
	 */
	@Override
	public void onCreate(SQLiteDatabase aDb) {
		// Runs only when the file does not exist, inside the helper's transaction, so one failing
		// CREATE rolls back all the tables.
		UniPhoneLog.d("DatabaseManager", "onCreate");
		//create all tables
		BuddyTable.createTable(aDb);
		SelfTable.createTable(aDb);
		
		GenericBuddyList.createTable(aDb,GenericBuddyList.BLACKLIST);
		GenericBuddyList.createTable(aDb, GenericBuddyList.WHITELIST);
		GenericBuddyList.createTable(aDb, GenericBuddyList.PENDINGINCOMINGLIST);
		GenericBuddyList.createTable(aDb, GenericBuddyList.PENDINGOUTGOINGLIST);
		GenericBuddyList.createTable(aDb, GenericBuddyList.REVOKEDLIST);
	}

	/**
	 * Method called when updating the db
	 */
	@Override
	public void onUpgrade(SQLiteDatabase aDb, int naOldVersion, int naNewVersion) {
		UniPhoneLog.d("DatabaseManager", "onUpgrade");
		
	}
}
