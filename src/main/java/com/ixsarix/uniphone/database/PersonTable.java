/*
 * Creates the person table, with one row per PersonId holding presence-style fields: willingness,
 * activity note, location, timezone, mood, icon, class, geographical location, note and timestamp.
 */
package com.ixsarix.uniphone.database;

import android.database.sqlite.SQLiteDatabase;

import com.ixsarix.uniphone.UniPhoneLog;

public class PersonTable
{
	public static final String NAME="PersonTable";
	public static final String ID="ID";
	public static final String PERSONID="PersonId";
	
	public static final String OVERRIDING_WILLINGNESS="OverridingWillingness";
	public static final String ACTIVITY_NOTE="ActivityNote";
	public static final String TEXTUAL_LOCATION="TextualLocation";
	public static final String TIMEZONE="Timezone";
	public static final String MOOD="Mood";
	public static final String ICON="Icon";
	public static final String CLASS="Class";

	//----- Geographical Location Node
	public static final String GEOGRAPHICAL_LOCATION="GeographicalLocation";
	public static final String NOTE="Note";
	public static final String TIMESTAMP="Timestamp";
	
	
	
	
	public static void createTable(SQLiteDatabase aDb)
	{
		String sSql="create table "+NAME
					+"( "
					+PERSONID+" text primary key, "
					+OVERRIDING_WILLINGNESS+" integer default 0, "
					+ACTIVITY_NOTE+" text, "
					+TEXTUAL_LOCATION+" integer, "
					+TIMEZONE+" integer, "
					+MOOD+" integer, "
					+ICON+" text, "
					+CLASS+" integer, "
					+GEOGRAPHICAL_LOCATION+" text,"
					+NOTE+" text,"
					+TIMESTAMP+" integer"
					+");";
		aDb.execSQL(sSql);
		UniPhoneLog.d("PersonTableCreator", "Created Person table");
	}

}
