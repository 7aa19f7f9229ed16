/*
 * Creates a table linking a person to activities, with a from and until time on each row. PersonId
 * is declared as a foreign key to PersonTable's PersonId and Activity as a foreign key to
 * ActivityEnumTable's ID.
 */
package com.ixsarix.uniphone.database;

import android.database.sqlite.SQLiteDatabase;

import com.ixsarix.uniphone.UniPhoneLog;

public class PersonActivityTable
{
	public static final String NAME="PersonActivityTable";
	public static final String ID="ID";
	public static final String PERSON_ID="PersonId";
	public static final String ACTIVITY="Activity";
	public static final String ACTIVITY_FROM="FromTime";
	public static final String ACTIVITY_UNTIL="UntilTime";
	
	public static void createTable(SQLiteDatabase aDb)
	{
		String sSql="CREATE TABLE "+NAME
					+"( "
					+ID+" integer primary key autoincrement, "
					+PERSON_ID+" integer, "
					+ACTIVITY+" integer, "
					+ACTIVITY_FROM+" integer, "
					+ACTIVITY_UNTIL+" integer, "
					+"FOREIGN KEY ("+PERSON_ID+") REFERENCES "+PersonTable.NAME+"("+PersonTable.PERSONID+")"
					+"FOREIGN KEY ("+ACTIVITY+") REFERENCES "+ActivityEnumTable.NAME+"("+ActivityEnumTable.ID+")"
					+");";
		aDb.execSQL(sSql);
		UniPhoneLog.d("PersonTableCreator", "Created Person_Activities table");
	}

}
