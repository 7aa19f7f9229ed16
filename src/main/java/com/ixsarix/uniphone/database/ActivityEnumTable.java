/*
 * Defines the activity-name lookup table and fills it. createTable builds a table of autoincrement
 * IDs and activity names, then inserts the 27 name constants one by one through
 * InsertItemIntoEnumTable. The numeric ID each name receives depends on its insertion order, and
 * PersonActivityTable refers to this table by ID. createTable must therefore run once, on a
 * database where the table does not yet exist.
 */
package com.ixsarix.uniphone.database;

import android.database.sqlite.SQLiteDatabase;

import com.ixsarix.uniphone.UniPhoneLog;

public class ActivityEnumTable
{
	public static final String NAME="EnumActivityTable";
	public static final String ID="EnumActivityID";
	public static final String ACTIVITY_NAME="ActivityName";
	
	/**
	 * These values are stored as the ActivityName text rows. The constant names are only Java
	 * handles for them.
	 */
	public static final String APPOINTMENT = "appointment";
	public static final String AWAY = "away";
	public static final String BREAKFAST = "breakfast";
	public static final String BUSY = "busy";
	public static final String DINNER = "dinner";
	public static final String HOLIDAY = "holiday";
	public static final String INTRANSIT = "in-transit";
	public static final String LOOKINGFORLUNCH = "looking-for-work";
	public static final String LUNCH = "lunch";
	public static final String MEAL = "meal";
	public static final String MEETING = "meeting";
	public static final String ONTHEPHONE = "on-the-phone";
    public static final String OTHER = "other";
    public static final String PERFORMANCE = "performance";
    public static final String PERMANENT_ABSENCE = "permanent-absence";
    public static final String PLAYING = "playing";
    public static final String PRESENTATION = "presentation";
    public static final String SHOPPING = "shopping";
    public static final String SLEEPING = "sleeping";
    public static final String SPECTATOR = "spectator";
    public static final String STEERING = "steering";
    public static final String TRAVEL = "travel";
    public static final String TV = "tv";
    public static final String UNKNOWN = "unknown";
    public static final String VACATION = "vacation";
    public static final String WORKING = "working";
    public static final String WORSHIP = "worship";
    
	public static void createTable(SQLiteDatabase aDb)
	{
		// ID is "integer primary key autoincrement", so SQLite assigns each row the next number
		// and never reuses one, even after deletes.
		String sSql="CREATE TABLE "+NAME
					+"( "
					+ID+" integer primary key autoincrement, "
					+ACTIVITY_NAME+" text"
					+");";
		aDb.execSQL(sSql);
		UniPhoneLog.d("PersonTableCreator", "Created Enum table");
		
		// appending all the enum items
		InsertItemIntoEnumTable(aDb, NAME, APPOINTMENT);
		InsertItemIntoEnumTable(aDb, NAME, AWAY);
		InsertItemIntoEnumTable(aDb, NAME, BREAKFAST);
		InsertItemIntoEnumTable(aDb, NAME, BUSY);
		InsertItemIntoEnumTable(aDb, NAME, DINNER);
		InsertItemIntoEnumTable(aDb, NAME, HOLIDAY);
		InsertItemIntoEnumTable(aDb, NAME, INTRANSIT);
		InsertItemIntoEnumTable(aDb, NAME, LOOKINGFORLUNCH);
		InsertItemIntoEnumTable(aDb, NAME, LUNCH);
		InsertItemIntoEnumTable(aDb, NAME, MEAL);
		InsertItemIntoEnumTable(aDb, NAME, MEETING);
		InsertItemIntoEnumTable(aDb, NAME, ONTHEPHONE);
		InsertItemIntoEnumTable(aDb, NAME, OTHER);
		InsertItemIntoEnumTable(aDb, NAME, PERFORMANCE);
		InsertItemIntoEnumTable(aDb, NAME, PERMANENT_ABSENCE);
		InsertItemIntoEnumTable(aDb, NAME, PLAYING);
		InsertItemIntoEnumTable(aDb, NAME, PRESENTATION);
		InsertItemIntoEnumTable(aDb, NAME, SHOPPING);
		InsertItemIntoEnumTable(aDb, NAME, SLEEPING);
		InsertItemIntoEnumTable(aDb, NAME, SPECTATOR);
		InsertItemIntoEnumTable(aDb, NAME, STEERING);
		InsertItemIntoEnumTable(aDb, NAME, TRAVEL);
		InsertItemIntoEnumTable(aDb, NAME, TV);
		InsertItemIntoEnumTable(aDb, NAME, UNKNOWN);
		InsertItemIntoEnumTable(aDb, NAME, VACATION);
		InsertItemIntoEnumTable(aDb, NAME, WORKING);
		InsertItemIntoEnumTable(aDb, NAME, WORSHIP);
		
		
		UniPhoneLog.d("PersonTableCreator", "Created Enum table");
	}
	
	public static void InsertItemIntoEnumTable(SQLiteDatabase aDb, String saTable, String saItem)
	{
		// The VALUES list is positional (ID, ActivityName). Passing null for ID makes SQLite
		// generate it, and the name goes in as a bound parameter so it needs no quoting.
		String sSql="INSERT INTO "+saTable+" values (null, ?);";
		UniPhoneLog.d("PersonTableCreator", "Adding to enum table");
		// String.valueOf turns a null item into the four-letter text "null" rather than a SQL
		// NULL.
		aDb.execSQL(sSql, new Object[]{String.valueOf(saItem)});
	}

}
