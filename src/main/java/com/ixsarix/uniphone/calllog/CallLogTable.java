/*
 * Defines the call_log SQLite table's column names, call-type codes and schema, with static hooks
 * that take an open SQLiteDatabase to create the table or, on a version change, drop and rebuild
 * it.
 */
package com.ixsarix.uniphone.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

// a helper class called table that will work with our database 
public class CallLogTable 
{

	  /**
	   * Android cursor adapters expect an _id column; here it is an autoincrement primary key.
	   */
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_NAME = "name";
	  public static final String COLUMN_NUMBER = "number";
	  public static final String COLUMN_DATE = "date";
	  public static final String COLUMN_DURATION = "duration";
	  public static final String COLUMN_CALL_TYPE = "calltype";
	  
	  /**
	   * Codes for the calltype column: 0 incoming, 1 missed, 2 outgoing.
	   */
	  public static final int CALL_LOG_TYPE_INCOMING = 0;
	  public static final int CALL_LOG_TYPE_MISSED = 1;
	  public static final int CALL_LOG_TYPE_OUTGOING = 2;
	  
	  public static final String TABLE_CALL_LOG = "call_log";
	  
	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_CALL_LOG + "(" 
	      + COLUMN_ID + " integer primary key autoincrement, "
	      + COLUMN_NAME + " TEXT, "
	      + COLUMN_NUMBER + " TEXT, "
	      + COLUMN_DATE + " INTEGER, "
	      + COLUMN_DURATION + " INTEGER, "
	      + COLUMN_CALL_TYPE + " INTEGER "
	      + ");";
	  

	  // actual creation of the db if one doesn't exist
	  public static void onCreate(SQLiteDatabase database) 
	  {
		  database.execSQL(DATABASE_CREATE);
	  }

	  // On upgrade drop older tables and recreate
	  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	  {
	    Log.w(CallLogTable.class.getSimpleName(), "Upgrading database from version " 
	        + oldVersion + " to " + newVersion + ", which will destroy all old data");
	        // Nothing is migrated: every row is lost. IF EXISTS keeps this from failing when the
	        // table is missing, and onCreate then rebuilds an empty table.
	        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_LOG);
	        onCreate(database);
	  }

}
